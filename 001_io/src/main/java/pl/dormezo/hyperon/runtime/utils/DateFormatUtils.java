/*
 * Formats a date as local text with millisecond precision, using a formatter taken from a shared
 * pool keyed by pattern.
 */
package pl.dormezo.hyperon.runtime.utils;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.tordetra.engine.types.date.SimpleDateFormatPool;

public class DateFormatUtils {
  private DateFormatUtils() {
    // Throwing here blocks instantiation even through reflection, so the class only offers static
    // helpers.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a string such as "yyyy-MM-dd HH:mm:ss.SSS" filled in, e.g. a 23-character value with
   * zero-padded fields.
   */
  public static String formatDateTimeWithMillis(@NotNull Date date) {
    return SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss.SSS").format(date);
  }
}
