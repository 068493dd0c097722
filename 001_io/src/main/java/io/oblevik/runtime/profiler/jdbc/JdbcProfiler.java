/*
 * Collects per-statement JDBC timing statistics in one shared instance and renders them as text
 * tables, log lines or an HTML page. Each distinct SQL text gets a sequential integer uid, and
 * measurements build up into a QueryStat per uid. The uid map and the stats map are guarded by
 * their own monitors, so recording can run from many threads. Taking a snapshot with
 * getCurrentStats before a workload and passing it to printDiff afterwards reports only what that
 * workload executed.
 */
package io.oblevik.runtime.profiler.jdbc;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.SqlUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jdbc profiler component.
 */
public class JdbcProfiler {

    /**
     * Dedicated logger name used for per-statement lines, new-uid notices and the default summary.
     */
    private static final Logger log = LoggerFactory.getLogger("jdbc_profiler");
    private static final Logger defLog = LoggerFactory.getLogger(JdbcProfiler.class);
    private static final int SUMMARY_INIT_SIZE = 2_000;
    private static final int SQL_PART_LEN = 110;
    private static final int INITIAL_CAPACITY = 256;
    private static final String NL = System.lineSeparator();
    @Getter
    private static final JdbcProfiler singleton = new JdbcProfiler();


    @Setter
    private boolean logEachSql;
    /**
     * Never cleared, so a statement keeps its uid across clear() and uids keep growing for the
     * instance's lifetime.
     */
    private final Map<String, Integer> sql2uid = new HashMap<>(INITIAL_CAPACITY);
    private final Map<Integer, QueryStat> queryStatMap = new HashMap<>(INITIAL_CAPACITY);
    private int eventCount;
    private int nextSqlUid;

    /**
     * The uid is resolved under the sql2uid lock before the stats lock is taken, so the two locks
     * are never held together. Identical SQL text, for example the same statement run twice, adds
     * to one QueryStat.
     */
    public void sqlExecuted(String sql, long time) {
        if (logEachSql && log.isInfoEnabled()) {
            log.info(String.format("[%5dms] %s", time, sql));
        }
        Integer sqlUid = getSqlUid(sql);
        synchronized (queryStatMap) {
            QueryStat qa = queryStatMap.computeIfAbsent(sqlUid, uid -> new QueryStat(sql, uid));
            qa.addMeasure(time);
            eventCount++;
        }
    }

    private Integer getSqlUid(String sql) {
        synchronized (sql2uid) {
            Integer uid = sql2uid.get(sql);
            if (uid == null) {
                // Uids start at 0 and rise by one per new distinct SQL string.
                uid = nextSqlUid++;
                sql2uid.put(sql, uid);
                if (log.isInfoEnabled()) {
                    log.info("generated sql uid: {} for sql:\n{}\n", uidToStr(uid), sql);
                }
            }
            return uid;
        }
    }

    public List<QueryStat> getQueryStats() {
        ArrayList<QueryStat> sqlList;
        synchronized (queryStatMap) {
            // Only the copy is made under the lock; sorting outside it keeps recording threads
            // from waiting, and the order is descending total time as QueryStat.compareTo defines.
            sqlList = new ArrayList<>(queryStatMap.values());
        }
        Collections.sort(sqlList);
        return sqlList;
    }

    /**
     * Each value is copied, so later measures do not change the returned map; this is what makes
     * it usable as the before state for printDiff.
     */
    public Map<Integer, QueryStat> getCurrentStats() {
        synchronized (queryStatMap) {
            return queryStatMap.entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().copy()));
        }
    }

    public int getEventsCount() {
        synchronized (queryStatMap) {
            return eventCount;
        }
    }

    /**
     * Resets counts but keeps the uid assignments in sql2uid.
     */
    public void clear() {
        synchronized (queryStatMap) {
            queryStatMap.clear();
            eventCount = 0;
        }
    }

    /**
     * Returns the first stat whose SQL contains the fragment in hash map iteration order, so with
     * several matches the chosen one is not predictable; null when none match.
     */
    public QueryStat findQueryWithFragment(String fragment) {
        synchronized (queryStatMap) {
            for (QueryStat stat : queryStatMap.values()) {
                if (stat.getSql().contains(fragment)) {
                    return stat;
                }
            }
        }
        return null;
    }

    public QueryStat getStat(String sql) {
        synchronized (queryStatMap) {
            return queryStatMap.values().stream().filter(stat -> stat.getSql().equals(sql)).findFirst().orElse(null);
        }
    }

    /**
     * The log parameter shadows the jdbc_profiler field here. Stats are expected sorted descending
     * by time, so the first topQueries entries are the costliest; zero or less skips the top list.
     */
    public void printSummary(Logger log, List<QueryStat> stats, int topQueries) {
        StringBuilder sb = printSummaryToBuffer(stats, SQL_PART_LEN);
        log.info("profiler summary: {}", NL + NL + sb);
        log.info("total count : {}", getTotalCount(stats));
        log.info("total time  : {}", getTotalTime(stats));

        if (topQueries > 0) {
            List<QueryStat> top = stats.size() > topQueries ? stats.subList(0, topQueries) : stats;
            StringBuilder buf = new StringBuilder(SUMMARY_INIT_SIZE);
            for (QueryStat qs : top) {
                buf.append(String.format("uid: %s sql: %s %n", qs.getSqlUid(), qs.getSql()));
            }
            log.info("top queries: {}{}", NL, buf);
        }
    }

    private int getTotalCount(List<QueryStat> stats) {
        return stats.stream().mapToInt(QueryStat::getCount).sum();
    }

    private long getTotalTime(List<QueryStat> stats) {
        return stats.stream().mapToLong(QueryStat::getTotalTime).sum();
    }

    public void printSummaryDef() {
        printSummary(defLog);
    }

    public void printSummary() {
        printSummary(log);
    }

    public void printSummary(Logger log) {
        StringBuilder sb = printSummaryToBuffer(SQL_PART_LEN);
        log.info("profiler summary: {}", NL  + NL  + sb);
        log.info("profiler summary end");
    }


    /**
     * Stats absent from beforeState count in full, and statements that ran nothing since the
     * snapshot are left out.
     */
    public void printDiff(Logger log, Map<Integer, QueryStat> beforeState, int topQueries) {
        Map<Integer, QueryStat> currentState = getCurrentStats();
        List<QueryStat> diff = getDiff(beforeState, currentState);
        printSummary(log, diff, topQueries);
    }

    /**
     * Columns are right-aligned to widths 4, 10, 7 and 9, then the SQL part is right-padded to
     * sqlPartLen so the closing bars line up; for example uid 7, total 50 ms and count 4 give
     * "0007", "50", "4" and "12.50".
     */
    public StringBuilder printSummaryToBuffer(List<QueryStat> sqlList, int sqlPartLen) {
        StringBuilder sb = new StringBuilder(SUMMARY_INIT_SIZE);
        addLine(sb, " UID | totalTime |  count |  avgTime | sql fragment" + lpad("|", sqlPartLen - 10));
        for (QueryStat qs : sqlList) {
            String sql = qs.getSql().trim();
            append(sb, lpad(uidToStr(qs.getSqlUid()), 4)).append(" |");
            append(sb, lpad(qs.getTotalTime(), 10)).append(" |");
            append(sb, lpad(qs.getCount(), 7)).append(" |");
            append(sb, lpad(String.format("%2.2f", qs.getAvg()), 9)).append(" | ");
            append(sb, rpad(SqlUtil.getPart(sql, sqlPartLen), sqlPartLen)).append(" |");
            newline(sb);
        }
        return sb;
    }

    public StringBuilder printSummaryToBuffer(int sqlPartLen) {
        return printSummaryToBuffer(getQueryStats(), sqlPartLen);
    }

    public String printSummaryAsHtml() {
        StringWriter writer = new StringWriter(SUMMARY_INIT_SIZE);
        writeSummaryAsHtml(writer);
        return writer.toString();
    }

    public void writeSummaryAsHtml(Writer w) {
        write(w, "<html>");
        write(w, "<pre>");
        // Uses a fragment 20 characters wider than the text summary's.
        write(w, escapeHtml(printSummaryToBuffer(SQL_PART_LEN + 20).toString()));
        write(w, "</pre>");
        write(w, "<br /> <br />");
        // Full SQL for each uid follows the table so the truncated fragments can be matched to
        // their complete text.
        for (QueryStat qs : getQueryStats()) {
            write(w, "<br />");
            write(w, "UID: <b>" + uidToStr(qs.getSqlUid()) + "</b>");
            write(w, "<br/>");
            write(w, "<pre>");
            write(w, escapeHtml(qs.getSql()));
            write(w, "</pre>");
            write(w, "<br />");
        }
        write(w, "</html>");
    }

    /**
     * Per uid in state2, subtracts the state1 values: before count 3 and time 30, after count 5
     * and time 80, gives count 2 and time 50. Entries with count 0 are dropped, and Stream.toList
     * returns an unmodifiable list.
     */
    public List<QueryStat> getDiff(Map<Integer, QueryStat> state1, Map<Integer, QueryStat> state2) {
        return state2.values().stream()
                    .map(afterStat -> createDiffStat(state1.get(afterStat.getSqlUid()), afterStat))
                    .filter(qs -> qs.getCount() > 0)
                    .sorted()
                    .toList();
    }

    private QueryStat createDiffStat(QueryStat before, QueryStat after) {
        if (before != null) {
            int count = after.getCount() - before.getCount();
            long totalTime = after.getTotalTime() - before.getTotalTime();
            return new QueryStat(after.getSql(), after.getSqlUid(), count, totalTime);
        } else {
            return after.copy();
        }
    }

    private void write(Writer writer, String str) {
        try {
            writer.write(str);
        } catch (IOException e) {
            // Converts the checked IOException into the runtime's unchecked exception so the HTML
            // methods need no throws clause.
            throw new OblevikRuntimeException("writing to stream failed", e);
        }
    }

    private String escapeHtml(String text) {
        return StringUtils.replaceEach(text,
                new String[] {"&", "<", ">", "\"", "'"},
                new String[] {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"});
    }

    private void addLine(StringBuilder sb, String line) {
        sb.append(line).append(NL);
    }

    private StringBuilder append(StringBuilder sb, String text) {
        return sb.append(text);
    }

    private void newline(StringBuilder sb) {
        sb.append(NL);
    }

    public static void logEachStatement(boolean each) {
        getSingleton().setLogEachSql(each);
    }

    private String lpad(String text, int size) {
        return StringUtils.leftPad(text, size);
    }

    private String lpad(Object obj, int size) {
        return lpad(String.valueOf(obj), size);
    }

    private String rpad(String text, int size) {
        return StringUtils.rightPad(text, size);
    }

    /**
     * Zero-pads to four digits, so 7 becomes "0007"; uids of 10000 or more are printed at full
     * length.
     */
    private String uidToStr(int uid) {
        return StringUtils.leftPad(String.valueOf(uid), 4, '0');
    }
}
