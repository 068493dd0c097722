/*
 * Formats a list of stats as a plain-text table: a title line, a header row and one row per stat,
 * with every cell followed by " | ". The key column is padded on the right to the longest key, at
 * least four characters, and each numeric column is padded on the left to eight. The HTML variants
 * wrap the same text in html and pre tags, and printSummary, which AbstractProfiler calls, returns
 * that HTML form. Every write goes through write, which turns an IOException into an
 * OblevikRuntimeException.
 */
package io.oblevik.runtime.profiler;

import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * With a private constructor on an abstract class, the class cannot be instantiated and is used
 * only through its static methods.
 */
public abstract class ProfilerHelper {

    /**
     * Initial capacity of each StringWriter buffer; the buffer grows past this when the output is
     * longer.
     */
    private static final int SUMMARY_INIT_SIZE = 2000;

    private static final int COL_SIZE = 8;
    private static final int MIN_KEY_LENGTH = 4;
    private static final String NL = Separator.DEFAULT.getValue();
    private static final String COLUMN_SEPARATOR = " | ";

    private ProfilerHelper() {
    }

    public static <S extends AbstractProfilerStat<?>> String printSummaryAsHtml(List<S> stats, String title) {
        StringWriter writer = new StringWriter(SUMMARY_INIT_SIZE);
        writeSummaryAsHtml(writer, stats, title);

        return writer.toString();
    }

    public static <S extends AbstractProfilerStat<?>> String printSummaryAsText(List<S> stats, String title) {
        StringWriter writer = new StringWriter(SUMMARY_INIT_SIZE);
        writeSummary(writer, stats, title);

        return writer.toString();
    }

    public static <S extends AbstractProfilerStat<?>> void writeSummaryAsHtml(Writer w, List<S> stats, String title) {
        write(w, "<html>");
        write(w, "<pre>");
        writeSummary(w, stats, title);
        write(w, "</pre>");
        write(w, "</html>");
    }

    public static <S extends AbstractProfilerStat<?>> void writeSummary(Writer w, List<S> stats, String title) {
        // An empty list gives a width of 4, so the output is then just the title and the header
        // row.
        int maxKeyLen = getMaxKeyLength(stats);
        write(w, NL + title + NL);
        writeHeader(w, maxKeyLen);
        for (S stat : stats) {
            writeLine(w, maxKeyLen, stat);
        }
    }

    public static void writeln(Writer w, String str) {
        write(w, str + NL);
    }

    private static void write(Writer writer, String str) {
        try {
            writer.write(str);
        }
        catch (IOException e) {
            // Turns the checked IOException into an unchecked OblevikRuntimeException so the
            // formatting methods need no throws clause.
            throw new OblevikRuntimeException("writing to stream failed", e);
        }
    }

    public static <S extends AbstractProfilerStat<?>> String printSummary(List<S> statistics, String title) {
        return printSummaryAsHtml(statistics, title);
    }

    private static <S extends AbstractProfilerStat<?>> int getMaxKeyLength(List<S> stats) {
        int maxKeyLen = MIN_KEY_LENGTH;
        for (final S stat : stats) {
            // Example: keys "db:" and "cache:read:" give 11. The key's toString is used, so a null
            // key throws NullPointerException here.
            maxKeyLen = Math.max(stat.getKey().toString().length(), maxKeyLen);
        }
        return maxKeyLen;
    }

    private static void writeHeader(Writer w, int len) {

        // The header goes through the same row layout via the string constructor, so its labels
        // line up with the data columns.
        writeLine(w, new Header(len, "key", "count", "total", "avg").withMin("min").withMax("max"));
    }

    private static <S extends AbstractProfilerStat<?>> void writeLine(Writer w, int len, S stat) {
        // Min and max are written as raw numbers, so a stat with no samples shows
        // 9223372036854775807 and -1.
        writeLine(w, new Header(len, stat.getKey().toString(), stat.getCount(), stat.getTotalTime(), stat.getAvgTime())
                .withMin(""+stat.getMinTime()).withMax(""+stat.getMaxTime()));
    }

    private static void writeLine(Writer w, Header header) {
        write(w, StringUtils.rightPad(header.key, header.len) + COLUMN_SEPARATOR);
        // leftPad and rightPad never truncate, so a value longer than eight characters, such as a
        // large total, pushes the rest of its row to the right.
        write(w, StringUtils.leftPad(header.count, COL_SIZE) + COLUMN_SEPARATOR);
        write(w, StringUtils.leftPad(header.total, COL_SIZE) + COLUMN_SEPARATOR);
        write(w, StringUtils.leftPad(header.avg, COL_SIZE) + COLUMN_SEPARATOR);
        write(w, StringUtils.leftPad(header.min, COL_SIZE) + COLUMN_SEPARATOR);
        write(w, StringUtils.leftPad(header.max, COL_SIZE) + COLUMN_SEPARATOR);
        write(w, NL);
    }

    /**
     * Holds one row's cell text plus the key column width. Min and max are set after construction
     * by the with methods, which return the same object so the calls can be chained.
     */
    private static final class Header {
        private int len;
        private String key;
        private String count;
        private String total;
        private String avg;
        private String min;
        private String max;

        private Header(int len, String key, String count, String total, String avg) {
            this.len = len;
            this.key = key;
            this.count = count;
            this.total = total;
            this.avg = avg;
        }

        private Header(int len, String key, long count, long total, double avg) {
            this.len = len;
            this.key = key;
            this.count = ""+count;
            this.total = ""+total;
            // The format uses the default locale, so the decimal separator may be a comma, and a
            // NaN average prints as "NaN".
            this.avg = String.format("%.2f", avg);
        }

        private Header withMin(String min) {
            this.min = min; return this;
        }

        private Header withMax(String max) {
            this.max = max; return this;
        }
    }
}
