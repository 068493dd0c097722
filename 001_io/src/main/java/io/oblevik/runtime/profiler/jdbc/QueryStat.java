/*
 * Accumulates execution count and total time for one SQL statement identified by its uid.
 * Instances are mutated by addMeasure while JdbcProfiler holds its stats lock, and copy produces
 * detached snapshots for diffs. Natural ordering puts the largest total time first, which drives
 * the sorting of summaries.
 */
package io.oblevik.runtime.profiler.jdbc;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Query statistic data.
 */
@Getter
@EqualsAndHashCode(of = {"sqlUid", "count"})
public class QueryStat implements Comparable<QueryStat> {

    private final String sql;
    private final int sqlUid;
    private int count;
    private long totalTime;

    public QueryStat(String sql, int sqlUid) {
        this.sql = sql;
        this.sqlUid = sqlUid;
    }

    public QueryStat(String sql, int sqlUid, int count, long totalTime) {
        this.sql = sql;
        this.sqlUid = sqlUid;
        this.count = count;
        this.totalTime = totalTime;
    }

    public void addMeasure(long time) {
        count++;
        totalTime += time;
    }

    public String getSqlTrim() {
        return sql.trim();
    }

    // Plain double division: total 50 and count 4 give 12.5; with count 0 it gives NaN or Infinity
    // instead of throwing.
    public double getAvg() {
        return ((double) totalTime / count);
    }

    @Override
    public String toString() {
        return "QueryAggregate[" +
                "sqlUid=" + sqlUid +
                ", count=" + count +
                ", time=" + totalTime +
                String.format(", avg=%.2f", (double) totalTime / count) +
                "]";
    }


    @Override
    public int compareTo(QueryStat o) {
        // Comparing the other's total against this one sorts in descending order of total time.
        return Long.compare(o.totalTime, totalTime);
    }

    public QueryStat copy() {
        return new QueryStat(sql, sqlUid, count, totalTime);
    }

}
