/*
 * Counts executions and sums their time for one SQL text identified by sqlUid.
 */
package pl.dormezo.hyperon.runtime.profiler.jdbc;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * SQL statistics value object.
 */
@Getter
@EqualsAndHashCode(exclude = {"sql", "totalTime"})
public class QueryStat implements Comparable<QueryStat> {

    // Equality and hash code leave out sql and totalTime, so two stats are equal when sqlUid and
    // count match.
    private String sql;
    private int sqlUid;
    private int count;
    private long totalTime;

    public QueryStat(String sql, int sqlUid) {
        this.sql = sql;
        this.sqlUid = sqlUid;
    }


    public void addMeasure(long time) {
        count++;
        totalTime += time;
    }

    public String getSqlTrim() {
        return sql.trim();
    }

    public double getAvg() {
        // Gives NaN when count is 0; toString then prints avg=NaN.
        return ((double) totalTime) / count;
    }

    @Override
    public String toString() {
        return "QueryAggregate[sqlUid=" + sqlUid + ", count=" + count + ", time=" + totalTime
                + String.format(", avg=%.2f", ((double) totalTime) / count) + "]";
    }


    @Override
    public int compareTo(QueryStat o) {
        // Arguments are reversed to sort by descending total, e.g. 500 vs 200 returns a negative
        // value, so 500 comes first.
        return Long.compare(o.totalTime, this.totalTime);
    }
}
