/*
 * Holds shared constants for snapshot data sources: sentinel ids, a date one year back and path
 * separators.
 */
package io.oblevik.runtime.core.datasource.snapshot.helper;

import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

public final class SnapshotDataSourceConstants {
    public static final int NO_SESSION_ID = 0;
    public static final int NO_REGION_ID = 0;
    /**
     * Computed once when the class loads, so it lags behind later calls.
     */
    public static final Date YEAR_AGO = DateUtils.addYears(new Date(), -1);
    public static final String PATH_SEPARATOR = File.separator;
    public static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile("[/\\\\]");
}
