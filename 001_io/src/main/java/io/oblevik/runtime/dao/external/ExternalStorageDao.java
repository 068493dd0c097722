/*
 * Replaces external references in parameter entry levels with values from the externalstorage
 * table. On each level marked external, a value written as @ followed by an integer id is
 * collected into a buffer from id to ResolveRequest. The buffer is sent as one in-list query when
 * it reaches 1000 ids, before a repeated id would overwrite an entry, and once at the end.
 * ExternalValueSetter writes each returned value back through its request.
 */
package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.dao.BaseDao;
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

public class ExternalStorageDao extends BaseDao {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final MpHelper helper = new MpHelper();
    private final DialectTemplate dialectTemplate;

    public static final String EXTERNAL_VALUE_POINTER = "@";

    public ExternalStorageDao(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        super(dataSource, connectionInterceptor);
        dialectTemplate = DialectRegistry.getDialectTemplate();
    }

    public void resolveExternalValues(Parameter p) {
        resolveExternalValues(p, p.getEntries());
    }
    /**
     * Only levels whose ParameterLevel is external are resolved, each in its own pass over all
     * rows.
     */
    public void resolveExternalValues(Parameter p, Collection<ParameterEntry> rows) {
        log.trace("enter resolveExternalValues");
        long t = System.currentTimeMillis();
        for (int i = 0; i < p.getLevelCount(); i++) {
            ParameterLevel parameterLevel = p.getLevel(i);
            if (parameterLevel.isExternal()) {
                resolveExternalLevel(rows, i);
            }
        }
        log.trace("leave resolveExternalValues, time={}", System.currentTimeMillis()-t);
    }

    /**
     * Values that are null or lack the prefix are left unchanged.
     */
    public void resolveExternalLevel(Collection<? extends ParameterEntry> rows, int levelIndex) {
        log.trace("resolving external values for {} rows on level: {}", rows.size(), levelIndex);

        Map<Integer, ResolveRequest> buffer = new HashMap<>();

        // build request map: external id -> target row/level
        for (ParameterEntry pe : rows) {
            String[] row = pe.getLevels();
            String addr = row[levelIndex];
            if (addr != null && addr.startsWith(EXTERNAL_VALUE_POINTER)) {
                // The text after the prefix must parse as an int, or NumberFormatException stops
                // the whole level. A repeated id flushes the buffer first so every row is resolved.
                int externalId = Integer.parseInt(addr.substring(EXTERNAL_VALUE_POINTER.length()));
                if (buffer.containsKey(externalId)) {
                    fetchExternalValues(buffer);
                }
                buffer.put(externalId, new ResolveRequest(pe, levelIndex, externalId));
                // Caps each query at 1000 ids; the flush leaves the buffer empty again.
                if (buffer.size() == 1000) {
                    fetchExternalValues(buffer);
                }
            }
        }
        // Sends the remainder; an empty buffer causes no query.
        fetchExternalValues(buffer);
    }

    /**
     * Fetches all buffered ids in one query, then clears the buffer so the caller can refill it.
     * An id with no row in externalstorage is never resolved, so its level keeps the @ text.
     */
    void fetchExternalValues(Map<Integer, ResolveRequest> buffer) {
        if (buffer.isEmpty()) {
            return;
        }
        int n = buffer.size();
        int i=0;
        Object[] ids = new Integer[n];
        for (ResolveRequest request : buffer.values()) {
            ids[i++] = request.externalId;
        }

        String sb = " select id, value from @externalstorage where id in (" +
                            helper.createInListPattern(n) +
                            ")";
        String sql = dialectTemplate.parse(sb);
        log.trace("using sql: {}", sql);

        jdbcTemplate().query(sql, ids, new ExternalValueSetter(buffer));

        // ready to next batch
        buffer.clear();
    }

}
