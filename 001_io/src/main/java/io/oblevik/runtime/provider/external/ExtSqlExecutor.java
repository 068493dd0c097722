package io.oblevik.runtime.provider.external;

import io.oblevik.runtime.core.extdatasource.ExternalDataSourceProvider;
import io.oblevik.runtime.dao.MiniJdbcTemplate;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.diagnostic.InternalEvent;
import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

import java.sql.ResultSetMetaData;
import java.util.Collection;

import javax.sql.DataSource;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the SQL of parameters whose matrix lives in an external data source, registered by code in
 * the {@link ExternalDataSourceProvider}. Each result row is one matrix row, column i+1 feeding
 * level i. The non-memory query names its arguments after input levels, e.g.
 * {@code where code = :code}; each becomes a JDBC placeholder bound to the value of that level.
 */
@Slf4j
public class ExtSqlExecutor {

    public static final char ARG_SYMBOL = ':';

    private final ExternalDataSourceProvider dataSourceProvider;
    private final ConnectionInterceptor connectionInterceptor;
    private final OblevikFlightRecorder flightRecorder;
    private final MpHelper helper = new MpHelper();

    @Setter
    private boolean normalizeMatcherCells;
    @Setter
    private Clock clock = new SystemClock();

    public ExtSqlExecutor(ExternalDataSourceProvider dataSourceProvider, ConnectionInterceptor connectionInterceptor,
                          OblevikFlightRecorder flightRecorder) {
        this.dataSourceProvider = dataSourceProvider;
        this.connectionInterceptor = connectionInterceptor;
        this.flightRecorder = flightRecorder;
    }

    /**
     * Loads the whole matrix with the in-memory query into the parameter. With a fingerprint query
     * the fingerprint is taken first, so a change made while the matrix loads is seen on the next
     * check.
     */
    public void fetchMatrixExt(Parameter p) {
        log.debug("fetching external matrix of {} from {}", p.getName(), p.getExternalDataSource());
        if (StringUtils.isNotBlank(p.getExternalFingerprintQuery())) {
            p.setExtMatrixFingerprint(fetchMatrixFingerprint(p));
        }
        template(p).query(p.getExternalInMemQuery(), new ExtRowCallbackHandler(p, normalizeMatcherCells));
    }

    /**
     * Runs the fingerprint query and hashes every cell of its result, row by row.
     */
    public ExtMatrixFingerprint fetchMatrixFingerprint(Parameter p) {
        String sql = p.getExternalFingerprintQuery();
        ExtMatrixFingerprintBuilder builder = new ExtMatrixFingerprintBuilder();
        template(p).query(sql, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                builder.add(rs.getString(i));
            }
        });
        if (flightRecorder != null) {
            flightRecorder.addEvent(InternalEvent.EXT_FINGERPRINT_FETCHED, p.getName());
        }
        return builder.build(sql, clock.getTime());
    }

    /**
     * Runs the non-memory query for one set of input values.
     *
     * @param flattenInput one value for each input level, in level order
     * @return the rows found, as entries of the parameter
     */
    public Collection<ParameterEntry> findEntries(Parameter p, String[] flattenInput) {
        ExtSql extSql = parse(p.getExternalNonMemQuery());
        Object[] args = new Object[extSql.getArgNumber()];
        for (int i = 0; i < args.length; i++) {
            args[i] = flattenInput[p.getInputLevelIndex(extSql.getArg(i))];
        }
        Parameter result = helper.copyDefinition(p);
        template(p).query(extSql.getSql(), new ExtRowCallbackHandler(result, normalizeMatcherCells), args);
        return result.getEntries();
    }

    private MiniJdbcTemplate template(Parameter p) {
        DataSource dataSource = dataSourceProvider.getDataSource(p.getExternalDataSource());
        if (dataSource == null) {
            throw new OblevikRuntimeException("Unknown external data source [" + p.getExternalDataSource()
                    + "] of parameter " + p.getName());
        }
        return new MiniJdbcTemplate(dataSource, connectionInterceptor);
    }

    /**
     * Replaces each argument (the symbol followed by a name) with '?', outside quoted text. A
     * doubled symbol, such as a PostgreSQL cast "::int", is left as it is.
     */
    static ExtSql parse(String text) {
        ExtSql extSql = new ExtSql(text, ARG_SYMBOL);
        StringBuilder sql = new StringBuilder(text.length());
        char quote = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ARG_SYMBOL && i + 1 < text.length() && text.charAt(i + 1) == ARG_SYMBOL) {
                sql.append(c).append(c);
                i += 2;
                continue;
            } else if (c == ARG_SYMBOL && i + 1 < text.length() && isNameStart(text.charAt(i + 1))) {
                int end = i + 1;
                while (end < text.length() && isNamePart(text.charAt(end))) {
                    end++;
                }
                extSql.addArgument(text.substring(i + 1, end));
                sql.append('?');
                i = end;
                continue;
            }
            sql.append(c);
            i++;
        }
        extSql.setSql(sql.toString());
        return extSql;
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
