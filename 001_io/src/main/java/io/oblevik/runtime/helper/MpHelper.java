package io.oblevik.runtime.helper;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.exception.InvalidInputLevelsSizeRuntimeException;
import io.oblevik.runtime.model.MpParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Parameter loading helper methods
 *
 */
public class MpHelper
{
    private static final String HIGHER_LEVEL_SEPARATOR = "#col#";
    private static final Pattern HIGHER_LEVEL_SEPARATOR_PATTERN = Pattern.compile(HIGHER_LEVEL_SEPARATOR);

    /**
     * Number of level columns stored in the database; extra logical levels get packed into the
     * last column.
     */
    public static final int MAX_LEVELS = 8;

    public MpHelper()
    {
    }

    /**
     * Creates entry according to actual parameter.
     *
     * @param p    parameter that is creating entry
     * @param cols column values
     * @return entry with levels split according to the parameter level count
     */
    public MpParameterEntry createEntry(final Parameter p, final String... cols)
    {
        return createEntry(p.getLevelCount(), cols);
    }

    /**
     * When the parameter has more levels than there are columns, the last column holds the
     * remaining levels joined by the separator. For example 4 levels with columns [a,
     * b#col#c#col#d] give [a, b, c, d].
     */
    public MpParameterEntry createEntry(final int levelCnt, final String... columns) {
        String[] levels = columns;
        int colCnt = columns.length;
        if (levelCnt > colCnt) {
            // a b c d#col#e
            // a b c d e -> split last col
            levels = new String[levelCnt];
            // Assumes at least one column; an empty column array makes this copy length negative
            // and it throws.
            System.arraycopy(columns, 0, levels, 0, colCnt - 1);
            String varCell = columns[columns.length - 1];
            if (varCell != null) {
                // A limit of -1 keeps trailing empty pieces, so "x#col#" gives two levels instead
                // of one.
                String[] varLevel = HIGHER_LEVEL_SEPARATOR_PATTERN.split(varCell, -1);
                // copy
                int j = 0;
                // Pieces beyond levelCnt are dropped, and when there are too few the remaining
                // levels stay null.
                for (int i = colCnt - 1; i < levelCnt && j < varLevel.length; i++, j++)
                    levels[i] = varLevel[j];
            }
        }

        // Blank levels become null, so "" and whitespace are treated like a missing value.
        unify(levels);

        return new MpParameterEntry(levels);
    }
    
    /**
     * Create entry and apply levelMapper
     * 
     * @param mapper level mapper applied to the created entry
     * @param cells column values, the last one may hold multiple levels
     * @return entry with level mapper applied
     */
    public MpParameterEntry createEntry(final LevelMapper mapper, final String... cells)
    {
        // The entry is built with the master's level count, and only after that is the mapper
        // applied.
        int sourceLevelCnt = mapper.getMasterLevelCnt();
        MpParameterEntry entry = createEntry(sourceLevelCnt, cells);
        entry.applyLevelMapper(mapper);
        return entry;
    }

    /**
     * create entry and normalize cell strings replacing '#col#'
     *
     * @param cells column values
     * @return created entry
     */
    public MpParameterEntry createEntry(final String... cells)
    {
        return new MpParameterEntry(normalize(cells));
    }

    /**
     * Split last cell by '#col#' 
     *
     * @param cells column values
     * @return cells with the last one split into separate levels
     */
    public String[] normalize(final String... cells)
    {
        final int cnt = cells.length;
        // An empty cells array throws ArrayIndexOutOfBoundsException here.
        final String lastCell = cells[cnt - 1];
        if (lastCell != null && lastCell.contains(HIGHER_LEVEL_SEPARATOR))
        {
            // String.split takes a regex, which works here because the separator contains no regex
            // metacharacters.
            String[] varLevel = lastCell.split(HIGHER_LEVEL_SEPARATOR, -1);
            String[] all = new String[cnt - 1 + varLevel.length];
            System.arraycopy(cells, 0, all, 0, cnt - 1);
            System.arraycopy(varLevel, 0, all, cnt - 1, varLevel.length);
            return all;
        }
        return cells;
    }

    /**
     * Converts data from logical note to database representation,
     * Logical levels from maxLevels onwards are joined into last one.
     * <pre>
     *     API LEVELS: [AAA] [BBB] [CCC] [DDDDDD] [EEE] [XX]
     *     RAW LEVELS: [AAA] [BBB] [CCC] [DDDDDD#col#EEE#col#XX#col#%]
     * </pre>
     *
     * @param logicalCells logical level values
     * @param maxLevels number of database level columns
     * @return database level columns
     */
    public String[][] toDatabaseColumns(final String[][] logicalCells, final int maxLevels)
    {
        // With fewer logical levels than columns no packing is needed, and the input array itself
        // is returned.
        if (logicalCells.length < maxLevels)
            return logicalCells;
        String[][] cols = new String[maxLevels][];
        // The first maxLevels-1 levels are copied one by one so the result does not share inner
        // arrays with the input.
        for (int i = 0; i < maxLevels - 1; i++)
        {
            cols[i] = new String[logicalCells[i].length];
            System.arraycopy(logicalCells[i], 0, cols[i], 0, logicalCells[i].length);
        }

        String[] extraLevels = new String[logicalCells.length - maxLevels + 1];
        for (int i = maxLevels - 1; i < logicalCells.length; i++)
        {
            // A packed level can store just one value, so multi-valued levels beyond the last
            // column are rejected.
            if (logicalCells[i].length != 1)
            {
                throw new InvalidInputLevelsSizeRuntimeException(i + "th level must contain only 1 value");
            }

            extraLevels[i - (maxLevels - 1)] = logicalCells[i][0];
        }

        // A trailing "#col#%" is always appended. With 8 columns and 10 logical levels, levels 8
        // to 10 become "H#col#I#col#J#col#%".
        String strings = StringUtils.join(Arrays.copyOfRange(extraLevels, 0, extraLevels.length), HIGHER_LEVEL_SEPARATOR) + HIGHER_LEVEL_SEPARATOR + "%";
        cols[maxLevels - 1] = new String[]{strings};

        return cols;
    }

    /**
     * Converts from business representation to database representation
     * 
     * @return database level columns
     *      
     */
    public String[][] toDatabaseColumns(final String[][] logicalCells)
    {
        return toDatabaseColumns(logicalCells, MAX_LEVELS);
    }

    /**
     * Pads with nulls at the end and never truncates; when the row is long enough it is returned
     * as it is.
     */
    public String[] ensureLength(final String[] row, final int length) {
        if (row.length < length) {
            String[] r = new String[length];
            System.arraycopy(row, 0, r, 0, row.length);
            return r;
        }

        return row;
    }

    /**
     * copy & cleanup parameter
     * @param src source
     * @return copy of the parameter without entries
     */
    public Parameter copyDefinition(final Parameter src) {
        Parameter p = new Parameter();
        p.setId(src.getId());
        p.setName(src.getName());
        p.setInputLevels(src.getInputLevels());
        p.setNullable(src.isNullable());
        p.setDictionary(src.isDictionary());
        p.setCacheable(src.isCacheable());
        p.setArraySeparator(src.getArraySeparator());
        p.setSort(src.getSort());
        p.setLastUpdate(src.getLastUpdate());
        for (int i = 0; i < src.getLevelCount(); i++) {
            ParameterLevel level = src.getLevel(i);
            p.addLevel(level.copy());
        }

        p.setEntriesCount(src.getEntries().size());

        p.setMid(src.getMid());
        p.setSlave(src.isSlave());
        p.setMasterName(src.getMasterName());
        p.setDistinct(src.isDistinct());
        p.setDigest(src.getDigest());

        p.setExternalSource(src.isExternalSource());
        p.setExternalInMemQuery(src.getExternalInMemQuery());
        p.setExternalNonMemQuery(src.getExternalNonMemQuery());
        p.setExternalDataSource(src.getExternalDataSource());
        p.setExternalFingerprintQuery(src.getExternalFingerprintQuery());
        p.setExtMatrixFingerprint(src.getExtMatrixFingerprint());

        p.setAutoRefresh(src.isAutoRefresh());
        p.setAutoRefreshPeriod(src.getAutoRefreshPeriod());

        p.setLoadedAt(src.getLoadedAt());

        p.setAiModelSource(src.isAiModelSource());
        p.setAiSourceSession(src.getAiSourceSession());
        p.setEagerReload(src.isEagerReload());
        p.setHotswapReload(src.isHotswapReload());
        p.setLinkedParamId(src.getLinkedParamId());

        // Runs after every field and level is set, so it sees the complete definition.
        p.postprocess();

        return p;
    }

    /**
     * For example n=3 gives "?,?,?"; n=0 gives an empty string.
     */
    public String createInListPattern(final int n)
    {
        return StringUtils.repeat("?", ",", n);
    }

    public void unify(final String[] strings)
    {
        for (int i = 0; i < strings.length; i++)
            strings[i] = unify(strings[i]);
    }

    public String unify(final String str)
    {
        return StringUtils.isBlank(str) ? null: str;
    }
}
