/*
 * Turns each row of a query result into a parameter entry. Column i+1 fills level i, each non-null
 * cell is normalised according to its level's settings, and the finished row is added to the
 * parameter. Between-matcher cells are reformatted only when normalisation is switched on;
 * otherwise matcher cells keep their raw text.
 */
package io.oblevik.runtime.provider.external;

import io.oblevik.runtime.dao.util.RowCallbackHandler;
import io.oblevik.runtime.engine.matchers.BetweenMatcherTokenSeparator;
import io.oblevik.runtime.engine.matchers.RangeToken;
import io.oblevik.runtime.helper.ConstantsUtil;
import io.oblevik.runtime.helper.LevelConstants;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.MpParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

class ExtRowCallbackHandler implements RowCallbackHandler {

    private final Parameter parameter;
    private final TypeConverter typeConverter;
    private final MpHelper helper;
    private final BetweenMatcherTokenSeparator separator;
    private final boolean normalizeMatcherCells;

    ExtRowCallbackHandler(final Parameter parameter, final boolean normalizeMatcherCells) {
        this.parameter = parameter;
        this.typeConverter = TypeConverter.getInstance();
        this.helper = new MpHelper();

        this.normalizeMatcherCells = normalizeMatcherCells;
        // The separator is created only when normalisation is on, because only that path uses it.
        separator = normalizeMatcherCells ? new BetweenMatcherTokenSeparator() : null;
    }

    ExtRowCallbackHandler(final Parameter parameter) {
        this(parameter, false);
    }

    @Override
    public void processRow(final ResultSet rs) throws SQLException {
        // The result set needs at least as many columns as the parameter has levels. Extra columns
        // are ignored, and a null cell leaves its slot null.
        final int levelCnt = parameter.getLevelCount();
        final String[] row = new String[levelCnt];

        for (int i = 0; i < levelCnt; ++i) {
            Object obj = rs.getObject(i + 1);

            if (obj != null) {
                final ParameterLevel parameterLevel = parameter.getLevel(i);
                final var type = parameterLevel.getType();
                final var matcher = parameterLevel.getMatcher();

                // The checks run in order. The asterisk wildcard is kept verbatim before any
                // matcher or type handling, then matcher levels are handled, then array levels,
                // then plain typed levels.
                if (LevelConstants.ASTERISK.getValue().equals(obj.toString())) {
                    row[i] = LevelConstants.ASTERISK.getValue();
                } else if (matcher != null) {
                    row[i] = normalizeMatcherCell(obj, type, matcher);
                } else if (parameterLevel.isArray()) {
                    row[i] = obj.toString();
                } else {
                    row[i] = normalizeCell(obj, type);
                }
            }
        }

        MpParameterEntry entry = helper.createEntry(parameter, row);
        parameter.addEntry(entry);
    }

    private String normalizeCell(final Object obj, final String type) {
        try {
            return typeConverter.toHolder(obj, type).getString();
        } catch (RuntimeException ex) {
            return obj.toString();
        }
    }

    private String normalizeMatcherCell(final Object obj, final String type, final String matcher) {
        // Only between matchers are converted, and only when normalisation is on. Every other
        // matcher value passes through as text.
        return normalizeMatcherCells && isBetweenMatcher(matcher)
                ? getBetweenMatcherConvertedValue(obj, type)
                : obj.toString();
    }

    private boolean isBetweenMatcher(final String matcher) {
        return StringUtils.isNotEmpty(matcher) && ConstantsUtil.BETWEEN_MATCHERS.contains(matcher);
    }

    private String getBetweenMatcherConvertedValue(final Object value, final String type) {
        final String parsedRangeValues = typeConverter.getString(value);
        final RangeToken rangeToken = separator.separate(parsedRangeValues, typeConverter.getType(type));

        // Each bound is converted on its own and then rejoined with the separator found in the
        // cell. Unlike normalizeCell, conversion errors here are not caught.
        final String convertedLowerRange = typeConverter.toHolder(rangeToken.getLower(), type).getString();
        final String convertedUpperRange = typeConverter.toHolder(rangeToken.getUpper(), type).getString();

        return convertedLowerRange + rangeToken.getSeparator() + convertedUpperRange;
    }
}
