/*
 * Replaces placeholder cells in parameter rows with values read from the external storage table.
 * For each level a parameter marks as external, cells of the form "@<id>" are collected into a
 * buffer keyed by id. Each batch of at most 1000 ids is fetched in one query and handed to an
 * ExternalValueSetter together with that buffer. The buffer is cleared after each fetch, so it is
 * reused through the whole pass over a level.
 */
package pl.dormezo.hyperon.runtime.dao.external;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.parameter.ParameterEntry;

import pl.dormezo.hyperon.runtime.dao.BaseDao;
import pl.dormezo.hyperon.runtime.dao.util.ConnectionInterceptor;
import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.model.ParameterLevel;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

public class ExternalStorageDao extends BaseDao {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final MpHelper helper = new MpHelper();

    private final DialectTemplate dialectTemplate = DialectRegistry.getDialectTemplate();

    public ExternalStorageDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
    }

    public void resolveExternalValues(Parameter parameter) {
        resolveExternalValues(parameter, parameter.getEntries());
    }

    public void resolveExternalValues(Parameter parameter, Collection<ParameterEntry> rows) {
        log.trace("enter resolveExternalValues");
        long startTime = System.currentTimeMillis();

        // Each external level is resolved in its own pass over the rows; other levels are left
        // untouched.
        for (int i = 0; i < parameter.getLevelCount(); i++) {
            ParameterLevel parameterLevel = parameter.getLevel(i);
            if (parameterLevel.isExternal()) {
                resolveExternalLevel(rows, i);
            }
        }

        log.trace("leave resolveExternalValues, time={}", System.currentTimeMillis() - startTime);
    }

    public void resolveExternalLevel(Collection<? extends ParameterEntry> rows, int levelIndex) {
        log.trace("resolving external values for {} rows on level: {}", rows.size(), levelIndex);
        Map<Integer, ResolveRequest> buffer = new HashMap<>();

        for (ParameterEntry entry : rows) {
            String[] row = entry.getLevels();
            String addr = row[levelIndex];

            if (addr != null && addr.startsWith("@")) {
                // The text after "@" must be an integer, so "@42" gives id 42; anything else
                // throws NumberFormatException. A later row with the same id replaces the earlier
                // request in the buffer.
                int externalId = Integer.parseInt(addr.substring(1));
                buffer.put(externalId, new ResolveRequest(entry, levelIndex, externalId));

                // fetchExternalValues clears the buffer, so a batch is flushed each time it
                // reaches 1000 ids.
                if (buffer.size() == 1000) {
                    fetchExternalValues(buffer);
                }
            }
        }

        // Flushes the remainder; an empty buffer returns without querying.
        fetchExternalValues(buffer);
    }

    void fetchExternalValues(Map<Integer, ResolveRequest> buffer) {
        if (buffer.isEmpty()) {
            return;
        }

        int n = buffer.size();
        int i = 0;
        // Typed as Object[] because it is passed as the query's bind arguments, one per id.
        Object[] ids = new Integer[n];
        for (ResolveRequest request : buffer.values()) {
            ids[i++] = request.externalId;
        }

        String rawSql = " select id, value"
            + " from @externalstorage"
            + " where id in (" + helper.createInListPattern(n) + ")";
        String sql = dialectTemplate.parse(rawSql);

        log.trace("using sql: {}", sql);

        jdbcTemplate().query(sql, ids, new ExternalValueSetter(buffer));

        // Cleared only after the query, because the setter was given this same map while reading
        // the rows.
        buffer.clear();
    }
}
