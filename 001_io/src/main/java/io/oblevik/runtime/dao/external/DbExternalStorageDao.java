/*
 * Replaces level values of parameter entries that hold an "@<number>" address with values read
 * from an external storage table. resolveExternalValues checks every level of a parameter and, for
 * each level flagged external, hands the rows to resolveExternalLevel with that level's index.
 * resolveExternalLevel collects one ResolveRequest per address in a map keyed by external id and
 * flushes it to fetchExternalValues every 1000 ids, before an id already in it, and once more at
 * the end. fetchExternalValues
 * runs one IN query per batch, passes the result rows and the buffer to ExternalValueSetter, then
 * empties the buffer so the same map can be reused.
 */
package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbExternalStorageDao extends ExternalStorageDao {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final MpHelper helper = new MpHelper();
    /**
     * Fetched once per DAO instance from DialectRegistry and used in fetchExternalValues to parse
     * the query template before it runs.
     */
    private final DialectTemplate dialectTemplate = DialectRegistry.getDialectTemplate();


    public DbExternalStorageDao( DataSource dataSource, ConnectionInterceptor connectionInterceptor ){
        super(dataSource, connectionInterceptor);
    }

    /**
     * Method retrieves values from external storage for addresses stored in
     * level columns.
     * @param parameter parameter with optional external classified levels
     */
    @Override
    public void resolveExternalValues(Parameter parameter) {
         resolveExternalValues(parameter, parameter.getEntries());
    }

    @Override
    public void resolveExternalValues(Parameter parameter, Collection<ParameterEntry> rows) {
        log.trace("enter resolveExternalValues");
        long t = System.currentTimeMillis();
        // Levels are walked by index because resolveExternalLevel reads the external level from
        // each entry's levels array by position.
        for (int i = 0; i< parameter.getLevelCount(); ++i) {
            ParameterLevel parameterLevel = parameter.getLevel(i);
            if (parameterLevel.isExternal()) {
                resolveExternalLevel(rows, i);
            }
        }
        log.trace("leave resolveExternalValues, time={}", System.currentTimeMillis()-t);
    }

    /**
     * Method modifies parameter entries by replacing level values
     * pointing to external value (starting in '@') with values
     * from external storage source.
     * @param rows parameter entries to resolve
     * @param levelIndex index of the external level
     */
    @Override
    public void resolveExternalLevel(Collection<? extends ParameterEntry> rows, int levelIndex) {
        log.trace("resolving external values for {} rows on level: {}", rows.size(), levelIndex);

        // Maps external id to its pending request and is shared with fetchExternalValues, which
        // empties it after each query.
        Map<Integer, ResolveRequest> buffer = new HashMap<Integer, ResolveRequest>();
        
        for (ParameterEntry pe: rows) {
            String[] row = pe.getLevels();
            String addr = row[levelIndex];
            // Null values and values without a leading '@' are left untouched.
            if (addr != null && addr.startsWith("@")) {
                // For "@42" this yields 42; a suffix that is not an integer makes parseInt throw
                // NumberFormatException, which ends the whole call.
                int externalId = Integer.parseInt(addr.substring("@".length()));
                if (buffer.containsKey(externalId)) {
                    fetchExternalValues(buffer);
                }
                buffer.put(externalId, new ResolveRequest(pe, levelIndex, externalId));
                // Flushing at 1000 ids bounds the size of the IN list, and because
                // fetchExternalValues clears the map the count starts again from zero.
                if (buffer.size() == 1000) {
                    fetchExternalValues(buffer);
                }
            }
        }
        // Flushes the remainder, so 2500 distinct addresses go out as batches of 1000, 1000 and 500; an
        // empty map returns at once.
        fetchExternalValues(buffer);
    }


    @Override
    public void fetchExternalValues(Map<Integer, ResolveRequest> buffer) {
        // Returning early avoids building a query with an empty IN list.
        if (buffer.isEmpty()) {
            return;
        }
        int n = buffer.size();
        int i = 0;
        // One id per request, in the map's iteration order, passed as the JDBC arguments for the n
        // placeholders of the IN list.
        Object[] ids = new Integer[n];
        for (ResolveRequest request : buffer.values()) {
            ids[i++] = request.externalId;
        }

        String template = " select id, value from @externalstorage where id in (" + helper.createInListPattern(n) + ")";
        String sql = dialectTemplate.parse(template);
        log.trace("using sql: {}", sql);
        jdbcTemplate().query(sql, ids, new ExternalValueSetter(buffer));
        // Clearing lets resolveExternalLevel keep filling the same map for its next batch.
        buffer.clear();
    }



}
