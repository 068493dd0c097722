package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.utils.HprDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RhinoDate {

	private static Logger log = LoggerFactory.getLogger(RhinoDate.class);

	public static final RhinoDate INSTANCE = new RhinoDate();

	public static final String YMD = "yyyy-MM-dd";
	public static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";
	public static final String YMDHMSMS = "yyyy-MM-dd HH:mm:ss.SSS";

	public static final String DMY = "dd-MM-yyyy";
	public static final String DMYHMS = "dd-MM-yyyy HH:mm:ss";
	public static final String DMYHMSMS = "dd-MM-yyyy HH:mm:ss.SSS";

	public static final int CAL_MONTHS_IN_YEAR = 12;
	public static final int CAL_MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	public static final int CAL_MILLIS_IN_HOUR = 60 * 60 * 1000;
	public static final int CAL_MILLIS_IN_MINUTE = 60 * 1000;
	public static final int CAL_LEAP_YEAR_DAYS = 366;

	private static final int N3 = 3;
	private static final int N4 = 4;
	private static final int N5 = 5;
	private static final int N6 = 6;
	private static final int N7 = 7;
	private static final int N8 = 8;
	private static final int N11 = 11;
	private static final int N12 = 12;
	private static final int N15 = 15;
	private static final int N19 = 19;
	private static final int N22 = 22;
	private static final int N25 = 25;
	private static final int N26 = 26;
	private static final int N30 = 30;
	private static final int N31 = 31;
	private static final int N32 = 32;
	private static final int N59 = 59;
	private static final int N100 = 100;
	private static final int N114 = 114;
	private static final int N451 = 451;

	private static final TypeConverter type = TypeConverter.getInstance();

	private RhinoDate() {
	}

	// parse ----------------------------------------------------------------------
	/**
	 * This method tries to guess format of date, looking at format pattern.
	 * Date is not required to be strictly one of formats.
	 *
	 * @param dateStr date string
	 */
	@FetchSuggestion("suggester.date.parse_str")
	public static Date parse(String dateStr) {
		return HprDate.guess(dateStr);
	}

	@FetchSuggestion("suggester.date.parse_dateStr_pattern")
	public static Date parse(String dateStr, String pattern)  {
		try {
			return SimpleDateFormatPool.get(pattern).parse(dateStr);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot parse date String [" + dateStr + "]", e);
		}
	}

	@Deprecated
	@FetchSuggestion("suggester.date.current")
	public static Date current() {
		return new Date();
	}

	@FetchSuggestion("suggester.date.currentDate")
	public static Date currentDate() {
		// trim sets the local time to midnight, so this gives today's date at 00:00:00.000.
		return trim(System.currentTimeMillis());
	}

	@FetchSuggestion("suggester.date.currentDatetime")
	public static Date currentDatetime() {
		return new Date();
	}

	@FetchSuggestion("suggester.date.getSimpleDateFormat")
	public static SimpleDateFormat getSimpleDateFormat(String pattern) {
		return HprDate.getSimpleDateFormat(pattern);
	}

	@FetchSuggestion("suggester.date.parseDMY")
	public static Date parseDMY(String dateString) {
		return parse(dateString, DMY);
	}

	@FetchSuggestion("suggester.date.parseYMD")
	public static Date parseYMD(String dateString) {
		return parse(dateString, YMD);
	}

	/**
	 * This method tries to guess format of date, looking at format pattern.
	 * If date is not in one of this formats, it returns null.
	 *
	 * @param date date in format (yyyy-MM-dd HH:mm:ss) or (yyyy-MM-dd)
	 */
	@FetchSuggestion("suggester.date.parseLong")
	public static Date parseLong(Object date) {
		if (date != null) {
			Date result = parse(date, YMDHMS);
			if (result == null) {
				return parse(date, YMD);
			} else {
				return result;
			}
		} else {
			return null;
		}
	}

	@FetchSuggestion("suggester.date.parse_obj")
	public static Date parse(Object date) {
		if (date != null) {
			return parse(date, YMD);
		} else {
			return null;
		}
	}


	@FetchSuggestion("suggester.date.parse_obj_pattern")
	public static Date parse(Object date, Object pattern) {
		if (date instanceof Date) {
			return (Date) date;
		} else if (date != null) {
			try {
				DateFormat df = getDateFormat(pattern);
				// Strict parsing rejects dates such as 2006-02-30 instead of rolling them over. A
				// ParseException gives null, while a bad pattern rethrows
				// IllegalArgumentException. setLenient changes the shared instance when pattern is
				// already a DateFormat.
				df.setLenient(false);
				return df.parse(date.toString());
			} catch (IllegalArgumentException e) {
				log.warn("IllegalArgumentException occurred, format {} probably not valid.", pattern);
				throw e;
			} catch (ParseException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@FetchSuggestion("suggester.date.parseNoEx")
	public static Date parseNoEx(String date) {
		return parse((Object) date);
	}

	@FetchSuggestion("suggester.date.parseNoEx_str_pattern")
	public static Date parseNoEx(String date, String pattern) {
		return parse((Object) date, (Object) pattern);
	}

	// format ---------------------------------------------------------------------

	@FetchSuggestion("suggester.date.format_date")
	public static String format(Date date) {
		return HprDate.format(date);
	}

	@FetchSuggestion("suggester.date.formatTimestamp_date")
	public static String formatTimestamp(Date date) {
		return HprDate.formatTimestamp(date);
	}

	@FetchSuggestion("suggester.date.formatTimestamp_long")
	public static String formatTimestamp(long timestamp) {
		return HprDate.formatTimestamp(timestamp);
	}

	@FetchSuggestion("suggester.date.format_date_str")
	public static String format(Date date, String pattern) {
		return HprDate.format(date, pattern);
	}

	@FetchSuggestion("suggester.date.formatDMY")
	public static String formatDMY(Date date) {
		return format(date, DMY);
	}

	// get ------------------------------------------------------------------------

	/**
	 * @param date string or date
	 * @return "2006" for date: 2006-04-01
	 */
	@FetchSuggestion("suggester.date.getYear")
	public static int getYear(Object date) {
		return getDateField(date, Calendar.YEAR);
	}

	@FetchSuggestion("suggester.date.getMonth")
	/**
	 * WARNING: January has value of 1 like on normal calendar, not like in java calendar, where it's 0
	 *
	 * @param date string or date
	 * @return "1" for date: 2006-01-01
	 */
	public static int getMonth(Object date) {
		return getDateField(date, Calendar.MONTH);
	}

	@FetchSuggestion("suggester.date.getDay")
	public static int getDay(Object date) {
		return getDateField(date, Calendar.DAY_OF_MONTH);
	}

	@FetchSuggestion("suggester.date.getHour")
	public static int getHour(Object date) {
		return getDateField(date, Calendar.HOUR_OF_DAY);
	}

	@FetchSuggestion("suggester.date.getMinute")
	public static int getMinute(Object date) {
		return getDateField(date, Calendar.MINUTE);
	}

	@FetchSuggestion("suggester.date.getSecond")
	public static int getSecond(Object date) {
		return getDateField(date, Calendar.SECOND);
	}

	// add ------------------------------------------------------------------------

	/**
	 * Adds up to a Date object the number of Year specified
	 */
	@FetchSuggestion("suggester.date.addYear_obj_obj")
	public static Date addYear(Object date, Object amount) {
		return addField(date, amount, GregorianCalendar.YEAR);
	}

	@FetchSuggestion("suggester.date.addYear_obj_int")
	public static Date addYear(Object date, int amount) {
		return addField(date, amount, GregorianCalendar.YEAR);
	}

	@FetchSuggestion("suggester.date.addYear_date_int")
	public static Date addYear(Date date, int amount) {
		return addField(date, amount, GregorianCalendar.YEAR);
	}

	/**
	 * Adds up to a Date object the number of Month specified
	 */
	@FetchSuggestion("suggester.date.addMonth_obj_obj")
	public static Date addMonth(Object date, Object amount) {
		return addField(date, amount, GregorianCalendar.MONTH);
	}

	@FetchSuggestion("suggester.date.addMonth_obj_int")
	public static Date addMonth(Object date, int amount) {
		return addField(date, amount, GregorianCalendar.MONTH);
	}

	@FetchSuggestion("suggester.date.addMonth_date_int")
	public static Date addMonth(Date date, int amount) {
		return addField(date, amount, GregorianCalendar.MONTH);
	}

	/**
	 * Adds up to a Date object the number of Day specified
	 */
	@FetchSuggestion("suggester.date.addDay_obj_obj")
	public static Date addDay(Object date, Object amount) {
		return addField(date, amount, GregorianCalendar.DATE);
	}

	@FetchSuggestion("suggester.date.addDay_obj_int")
	public static Date addDay(Object date, int amount) {
		return addField(date, amount, GregorianCalendar.DATE);
	}

	@FetchSuggestion("suggester.date.addDay_date_int")
	public static Date addDay(Date date, int amount) {
		return addField(date, amount, GregorianCalendar.DATE);
	}

	/**
	 * Adds up to a Date object the number of Hour specified
	 */
	@FetchSuggestion("suggester.date.addHour_obj_obj")
	public static Date addHour(Object date, Object amount) {
		return addField(date, amount, GregorianCalendar.HOUR_OF_DAY);
	}

	@FetchSuggestion("suggester.date.addHour_obj_int")
	public static Date addHour(Object date, int amount) {
		return addField(date, amount, GregorianCalendar.HOUR_OF_DAY);
	}

	@FetchSuggestion("suggester.date.addHour_date_int")
	public static Date addHour(Date date, int amount) {
		return addField(date, amount, GregorianCalendar.HOUR_OF_DAY);
	}

	/**
	 * Adds up to a Date object the number of Minute specified
	 */
	@FetchSuggestion("suggester.date.addMinute_obj_obj")
	public static Date addMinute(Object date, Object amount) {
		return addField(date, amount, GregorianCalendar.MINUTE);
	}

	@FetchSuggestion("suggester.date.addMinute_obj_int")
	public static Date addMinute(Object date, int amount) {
		return addField(date, amount, GregorianCalendar.MINUTE);
	}

	@FetchSuggestion("suggester.date.addMinute_date_int")
	public static Date addMinute(Date date, int amount) {
		return addField(date, amount, GregorianCalendar.MINUTE);
	}

	/**
	 * Adds up to a Date object the number of Second specified
	 */
	@FetchSuggestion("suggester.date.addSecond_obj_obj")
	public static Date addSecond(Object date, Object amount) {
		return addField(date, amount, GregorianCalendar.SECOND);
	}

	@FetchSuggestion("suggester.date.addSecond_obj_int")
	public static Date addSecond(Object date, int amount) {
		return addField(date, amount, GregorianCalendar.SECOND);
	}

	@FetchSuggestion("suggester.date.addSecond_date_int")
	public static Date addSecond(Date date, int amount) {
		return addField(date, amount, GregorianCalendar.SECOND);
	}

	// set ------------------------------------------------------------------------

	/**
	 * Sets date as provided year
	 */
	@FetchSuggestion("suggester.date.setYear")
	public static Date setYear(Object date, Object amount) {
		return setField(date, amount, GregorianCalendar.YEAR);
	}

	/**
	 * Sets date as provided month
	 */
	@FetchSuggestion("suggester.date.setMonth")
	public static Date setMonth(Object date, Object amount) {
		return setField(date, amount, GregorianCalendar.MONTH);
	}

	/**
	 * Sets date as provided day
	 */
	@FetchSuggestion("suggester.date.setDay")
	public static Date setDay(Object date, Object amount) {
		return setField(date, amount, GregorianCalendar.DATE);
	}

	/**
	 * Sets date as provided hour
	 */
	@FetchSuggestion("suggester.date.setHour")
	public static Date setHour(Object date, Object amount) {
		return setField(date, amount, GregorianCalendar.HOUR_OF_DAY);
	}

	/**
	 * Sets date as provided minute
	 */
	@FetchSuggestion("suggester.date.setMinute")
	public static Date setMinute(Object date, Object amount) {
		return setField(date, amount, GregorianCalendar.MINUTE);
	}

	/**
	 * Sets date as provided second
	 */
	@FetchSuggestion("suggester.date.setSecond")
	public static Date setSecond(Object date, Object amount) {
		return setField(date, amount, GregorianCalendar.SECOND);
	}

	// roll -----------------------------------------------------------------------

	/**
	 * Rolls the year field of the date by the given amount.
	 */
	@FetchSuggestion("suggester.date.rollYear")
	public static Date rollYear(Object date, Object amount) {
		return rollField(date, amount, GregorianCalendar.YEAR);
	}

	@FetchSuggestion("suggester.date.rollMonth")
	public static Date rollMonth(Object date, Object amount) {
		return rollField(date, amount, GregorianCalendar.MONTH);
	}

	@FetchSuggestion("suggester.date.rollDay")
	public static Date rollDay(Object date, Object amount) {
		return rollField(date, amount, GregorianCalendar.DATE);
	}

	@FetchSuggestion("suggester.date.rollHour")
	public static Date rollHour(Object date, Object amount) {
		return rollField(date, amount, GregorianCalendar.HOUR_OF_DAY);
	}

	@FetchSuggestion("suggester.date.rollMinute")
	public static Date rollMinute(Object date, Object amount) {
		return rollField(date, amount, GregorianCalendar.MINUTE);
	}

	@FetchSuggestion("suggester.date.rollSecond")
	public static Date rollSecond(Object date, Object amount) {
		return rollField(date, amount, GregorianCalendar.SECOND);
	}

	// other ----------------------------------------------------------------------

	/**
	 * Returns the Year aproximation
	 * @param date1
	 * @param date2
	 * @return For date1 = 2006-08-01 date2 = 2006-01-01 it returns 0
	 * For date1 = 2005-01-01 date2 = 2006-01-01 it returns 1
	 */
	@FetchSuggestion("suggester.date.getYearDiff")
	public static int getYearDiff(Object date1, Object date2) {
		if (date1 != null && date2 != null) {
			Date d1 = type.getDate(date1);
			Date d2 = type.getDate(date2);
			return getYearDiffInner(d1, d2);
		} else {
			return 0;
		}
	}

	/**
	 * Returns the closest Year approximation not less than 0
	 * @param date1
	 * @param date2
	 * @return For date1 = 2006-08-01 date2 = 2006-01-01 it returns 0
	 * For date1 = 2005-01-01 date2 = 2006-01-01 it returns 1
	 */
	@FetchSuggestion("suggester.date.getFullYearDiff")
	public static int getFullYearDiff(Date date1, Date date2) {
		return getYearsBetween(date1, date2);
	}

	/**
	 * Returns the Month diff approximation
	 * @param date1
	 * @param date2
	 * @return For date1 = 2006-08-01 date2 = 2006-07-01 it returns -1
	 * For date1 = 2005-01-01 date2 = 2006-02-01 it returns 13
	 */
	@FetchSuggestion("suggester.date.getMonthDiff")
	public static int getMonthDiff(Object date1, Object date2) {
		if (date1 != null && date2 != null) {
			Date d1 = type.getDate(date1);
			Date d2 = type.getDate(date2);
			return getMonthDiffInner(d1, d2);
		} else {
			return 0;
		}
	}

	/**
	 * Returns the Month diff approximation
	 * @param date1
	 * @param date2
	 * @return For date1 = 2006-08-01 date2 = 2006-07-01 it returns -1
	 * For date1 = 2005-01-01 date2 = 2006-02-01 it returns 13
	 */
	@Deprecated
	@FetchSuggestion("suggester.date.getMonthDiffDeprecated")
	public static int getMonthDiffDeprecated(Object date1, Object date2) {
		Date d1 = parseLong(date1);
		Date d2 = parseLong(date2);
		if (d1 != null && d2 != null) {
			int yearDiff = getDateField(d2, Calendar.YEAR) - getDateField(d1, Calendar.YEAR);
			return getDateField(d2, Calendar.MONTH) - getDateField(d1, Calendar.MONTH) + yearDiff * CAL_MONTHS_IN_YEAR;
		} else {
			return 0;
		}
	}

	@Deprecated
	@FetchSuggestion("suggester.date.getDayDiffDeprecated")
	public static int getDayDiffDeprecated(Object date1, Object date2) {
		return getDiff(date1, date2, CAL_MILLIS_IN_DAY);
	}

	/**
	 * returns difference between data1 and date2 in calendar days.
	 *
	 * @param date1
	 * @param date2
	 */
	@FetchSuggestion("suggester.date.getDayDiff_obj_obj")
	public static int getDayDiff(Object date1, Object date2) {
		Date d1 = type.getDatetime(date1);
		Date d2 = type.getDatetime(date2);
		return getDayDiffInner(d1, d2);
	}

	/**
	 * returns difference between data1 and date2 in full days.
	 *
	 * @param date1 first date
	 * @param date2 second date
	 * @return For date1 = 2006-08-01 date2 = 2006-07-31 it returns 1 <br>
	 * For date1 = 2005-01-01 date2 = 2006-02-02 it returns 397 <br>
	 * For date1 = 2006-08-01 12:05:05 date2 = 2006-08-02 12:05:04 it returns 0 <br>
	 * For date1 = 2006W30 date2 =  2006W31 it returns 7 <br>
	 */
	@FetchSuggestion("suggester.date.getDayDiff_obj_obj_str")
	public static int getDayDiff(Object date1, Object date2, String pattern) {
		Date d1 = parse(date1, pattern);
		Date d2 = parse(date2, pattern);

		return getDaysBetween(d1, d2);
	}

	@Deprecated
	@FetchSuggestion("suggester.date.getHourDiff")
	public static int getHourDiff(Object date1, Object date2) {
		return getDiff(date1, date2, CAL_MILLIS_IN_HOUR);
	}

	@Deprecated
	@FetchSuggestion("suggester.date.getMinuteDiff")
	public static int getMinuteDiff(Object date1, Object date2) {
		return getDiff(date1, date2, CAL_MILLIS_IN_MINUTE);
	}

	@Deprecated
	@FetchSuggestion("suggester.date.getTime")
	public static Date getTime(Calendar cal) {
		return cal == null ? null : cal.getTime();
	}

	/**
	 * @param div time unit
	 * @return Internal method
	 */
	@Deprecated
	private static int getDiff(Object date1, Object date2, int div) {
		Date d1 = parseLong(date1);
		Date d2 = parseLong(date2);
		if (d1 != null && d2 != null) {
			// Each instant is divided before subtracting, so the result counts unit boundaries
			// crossed, not elapsed time. 23:59 to 00:01 the next day gives 1 for the day unit.
			// Boundaries are UTC-based because epoch millis are used.
			return (int) (Math.floorDiv(d2.getTime(), div) - Math.floorDiv(d1.getTime(), div));
		} else {
			return 0;
		}
	}

	/**
	 * @param field field
	 * @param dateo object of type date or of type string
	 * @return result
	 */
	private static int getDateField(Object dateo, int field) {
		// parseLong first tries yyyy-MM-dd HH:mm:ss and then yyyy-MM-dd, both strict. Date objects
		// are returned as they are.
		Date d = parseLong(dateo);
		if (d != null) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			int f = gc.get(field);
			// Calendar.MONTH is 0-based, so it is shifted to give 1 for January. A null or
			// unparsable input returns 0 for every field.
			return field == Calendar.MONTH ? f + 1 : f;
		} else {
			return 0;
		}
	}

	/**
	 * @param dateo object of type date or of type string
	 * @param amount number of field
	 * @return sum
	 */
	private static Date addField(Object dateo, Object amount, int field) {
		if (amount == null) {
			return null;
		}
		int f;
		try {
			f = getIntValue(amount);
		} catch (NumberFormatException e) {
			return null;
		}
		return addField(dateo, f, field);
	}

	/**
	 * @param dateo object of type date or of type string
	 * @param amount number of field
	 * @return sum
	 */
	private static Date addField(Object dateo, int amount, int field) {
		Date d = type.getDate(dateo);
		return addField(d, amount, field);
	}

	/**
	 * @param date date
	 * @param amount number of field
	 * @return sum
	 */
	private static Date addField(Date date, int amount, int field) {
		if (date == null) {
			return null;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		gc.add(field, amount);
		return gc.getTime();
	}

	@FetchSuggestion("suggester.date.addMonthOracle_obj_obj")
	public static Date addMonthOracle(Object date, Object amount) {
		if (amount == null) {
			return null;
		}
		int f;
		try {
			f = getIntValue(amount);
		} catch (NumberFormatException e) {
			return null;
		}
		return addMonthOracle(date, f);
	}

	@FetchSuggestion("suggester.date.addMonthOracle_obj_number")
	public static Date addMonthOracle(Object date, int amount) {
		Date d = type.getDate(date);
		return addMonthOracle(d, amount);
	}

	@FetchSuggestion("suggester.date.addMonthOracle_date_number")
	public static Date addMonthOracle(Date date, int amount) {
		if (date == null) {
			return null;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		int actualMaximum = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
		int actualDayOfMonth = gc.get(Calendar.DAY_OF_MONTH);
		gc.add(Calendar.MONTH, amount);
		// When the source date is the last day of its month, the result is moved to the last day
		// of the target month. Example: 02-28 (non-leap year) plus 1 month gives 03-31, not 03-28.
		// Otherwise GregorianCalendar.add clamps, so 01-31 plus 1 month gives 02-28 or 02-29.
		if (actualDayOfMonth == actualMaximum) {
			gc.set(Calendar.DAY_OF_MONTH, gc.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return gc.getTime();
	}

	/**
	 * @param dateo object of type date or of type string
	 * @param amount number of field
	 * @return sum
	 */
	private static Date setField(Object dateo, Object amount, int field) {
		Date d = parseLong(dateo);
		if (d == null || amount == null) {
			return null;
		}
		int f;
		try {
			f = getIntValue(amount);
		} catch (NumberFormatException e) {
			return null;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(d);
		// The month argument is 1-based, so 1 is taken away before it is passed to Calendar. The
		// calendar is lenient: out-of-range values such as month 13 or day 0 carry over into the
		// next or previous unit.
		gc.set(field, field == Calendar.MONTH ? f - 1 : f);
		return gc.getTime();
	}

	/**
	 * @param dateo object of type date or of type string
	 * @param amount number of field
	 * @return roll date
	 */
	private static Date rollField(Object dateo, Object amount, int field) {
		Date d = parseLong(dateo);
		if (d == null || amount == null) {
			return null;
		}
		int f;
		try {
			f = getIntValue(amount);
		} catch (NumberFormatException e) {
			return null;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(d);
		// roll changes only this field and never carries into larger ones. Example: rolling month
		// 12 by +1 gives January of the same year.
		gc.roll(field, f);
		return gc.getTime();
	}

	private static int getIntValue(Object amount) {
		if (amount instanceof Number) {
			return ((Number) amount).intValue();
		}
		// Number values are truncated with intValue, so 2.9 becomes 2. Non-numeric text throws
		// NumberFormatException, which the callers turn into null.
		return Integer.parseInt(amount.toString());
	}

	private static DateFormat getDateFormat(Object pattern) {
		if (pattern instanceof DateFormat) {
			return (DateFormat) pattern;
		}
		return getSimpleDateFormat(pattern.toString());
	}

	@FetchSuggestion("suggester.date.trim")
	public static Date trim(Date date) {
		return date != null ? trim(date.getTime()) : null;
	}

	private static Date trim(long time) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(time);
		// HOUR is the 12-hour field, so AM_PM must also be set to AM to reach midnight. Setting
		// HOUR to 0 alone would leave afternoon times at noon.
		gc.set(Calendar.AM_PM, Calendar.AM);
		gc.set(Calendar.HOUR, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTime();
	}

	@FetchSuggestion("suggester.date.getDate_fullTime")
	public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
		return cal.getTime();
	}

	@FetchSuggestion("suggester.date.getDate_smallerTime")
	public static Date getDate(int year, int month, int day, int hour, int minute) {
		Calendar cal = new GregorianCalendar(year, month - 1, day, hour, minute);
		return cal.getTime();
	}

	@FetchSuggestion("suggester.date.getDate_date")
	public static Date getDate(int year, int month, int day) {
		Calendar cal = new GregorianCalendar(year, month - 1, day);
		return cal.getTime();
	}

	@FetchSuggestion("suggester.date.getFirstDayOfMonth")
	public static Date getFirstDayOfMonth(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	@FetchSuggestion("suggester.date.getFirstDayOfYear")
	public static Date getFirstDayOfYear(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, 0);
		return cal.getTime();
	}

	@FetchSuggestion("suggester.date.getLastDayOfMonth")
	public static Date getLastDayOfMonth(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	@FetchSuggestion("suggester.date.getLastDayOfYear")
	public static Date getLastDayOfYear(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * @param date start date
	 * @return next day after date which is not a Saturday or Sunday
	 */
	@FetchSuggestion("suggester.date.getNextWorkDay")
	public static Date getNextWorkDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Friday and Saturday skip to Monday
		int day = cal.get(Calendar.DAY_OF_WEEK);

		// Friday needs +3 and Saturday +2 to land on Monday. Every other day, including Sunday,
		// moves +1. The start date itself is never returned.
		if (day == Calendar.FRIDAY) {
			return addDay(date,3);
		}

		if (day == Calendar.SATURDAY) {
			return addDay(date,2);
		}
		return addDay(date, 1);
	}

	/**
	 * @param date start date
	 * @return Day nearest date which is not a Saturday or Sunday
	 */
	@FetchSuggestion("suggester.date.getNearestWorkDay")
	public static Date getNearestWorkDay(Date date) {
		if (isWorkDay(date)) {
			return date;
		}
		return getNextWorkDay(date);
	}

	@FetchSuggestion("suggester.date.isWorkDay")
	public static boolean isWorkDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// check if day is Saturday or Sunday
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
	}

	@FetchSuggestion("suggester.date.isLastDayOfMonth")
	public static boolean isLastDayOfMonth(Date date) {
		// Only a date at exactly the same time of day as its month's last day matches, because
		// getLastDayOfMonth keeps the time part.
		return date != null && date.equals(getLastDayOfMonth(date));
	}

	@FetchSuggestion("suggester.date.isFirstWorkDayOfMonth")
	public static boolean isFirstWorkDayOfMonth(Date date) {
		Date firstDayOfMonth = getFirstDayOfMonth(date);
		Date firstWorkDayOfMonth = getNearestWorkDayExcludingPolishHolidays(firstDayOfMonth);
		// Equality is by exact millisecond, so only the nearest working day at the same time of
		// day as the first of the month matches.
		return date.equals(firstWorkDayOfMonth);
	}

	@Deprecated
	@FetchSuggestion("suggester.date.subtractYear")
	public static Date subtractYear(Date date) {
		GregorianCalendar dateCal = new GregorianCalendar();
		dateCal.setTime(date);

		// This method uses the same last-day rule as addMonthOracle. 2024-02-29 minus one year
		// gives 2023-02-28, and 2023-02-28 minus one year gives 2022-02-28.
		boolean lastDay = dateCal.get(Calendar.DAY_OF_MONTH) == dateCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		dateCal.add(Calendar.YEAR, -1);
		if (lastDay) dateCal.set(Calendar.DAY_OF_MONTH, dateCal.getActualMaximum(Calendar.DAY_OF_MONTH));

		return dateCal.getTime();
	}

	@FetchSuggestion("suggester.date.copy")
	public static Date copy(Date date) {
		return date != null ? new Date(date.getTime()) : null;
	}

	/**
	 * @return pierwszy dzien w roku
	 */
	@FetchSuggestion("suggester.date.getFirstDayOfYear_int")
	public static Date getFirstDayOfYear(int year) {
		return getDate(year, 1, 1);
	}

	@FetchSuggestion("suggester.date.getFirstWorkingDayOfYear")
	public static Date getFirstWorkingDayOfYear(int year) {
		// This returns the first working day after January 1. January 1 is never chosen, even when
		// it falls on a weekday.
		return getNextWorkDay(getFirstDayOfYear(year));
	}

	@FetchSuggestion("suggester.date.isInPeriod")
	public static boolean isInPeriod(Date dateToCheck, Date minDateInclusive, Date maxDateExclusive) {
		return isInPeriod(dateToCheck.getTime(), minDateInclusive != null ? minDateInclusive.getTime() : 0L, maxDateExclusive != null ? maxDateExclusive.getTime() : 0L);
	}

	@FetchSuggestion("suggester.date.isInPeriod_longs")
	public static boolean isInPeriod(long d, long d1, long d2) {
		// A bound of 0 or less means that side is open. Null bounds are mapped to 0 above, which
		// also makes an epoch or pre-1970 bound count as unbounded.
		long lower = (d1 > 0) ? d1 : Long.MIN_VALUE;
		long upper = (d2 > 0) ? d2 : Long.MAX_VALUE;
		return (lower <= d) && (d < upper);
	}

	@FetchSuggestion("suggester.date.isInPeriodInclusive")
	public static boolean isInPeriodInclusive(Date dateToCheck, Date minDateInclusive, Date maxDateInclusive) {
		return isInPeriodInclusive(dateToCheck.getTime(), minDateInclusive != null ? minDateInclusive.getTime() : 0L, maxDateInclusive != null ? maxDateInclusive.getTime() : 0L);
	}

	@FetchSuggestion("suggester.date.isInPeriodInclusive_longs")
	public static boolean isInPeriodInclusive(long d, long d1, long d2) {
		long lower = (d1 > 0) ? d1 : Long.MIN_VALUE;
		long upper = (d2 > 0) ? d2 : Long.MAX_VALUE;
		return (lower <= d) && (d <= upper);
	}

	/**
	 * @return date that is the greatest date, or null if two dates are null
	 */
	@FetchSuggestion("suggester.date.max")
	public static Date max(Date d1, Date d2) {
		if (d1 == null) {
			return d2;
		} else if (d2 == null) {
			return d1;
		} else {
			// On equal times d2 is returned.
			return d1.getTime() > d2.getTime() ? d1 : d2;
		}
	}

	@FetchSuggestion("suggester.date.max_three_dates")
	public static Date max(Date d1, Date d2, Date d3) {
		return max(d1, max(d2, d3));
	}

	/**
	 * @return date that is the least date, or null if any date is null
	 */
	@FetchSuggestion("suggester.date.min")
	public static Date min(Date d1, Date d2) {
		// Unlike max, a single null makes the result null.
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return d1.getTime() < d2.getTime() ? d1 : d2;
		}
	}

	@FetchSuggestion("suggester.date.min_three_dates")
	public static Date min(Date d1, Date d2, Date d3) {
		return min(d1, min(d2, d3));
	}

	/**
	 * @return polish holidays for given year
	 */
	@FetchSuggestion("suggester.date.getPolishHolidays")
	public static Set<Date> getPolishHolidays(int year) {
		// Every entry is built with getDate, so it sits at local midnight. Lookups with contains
		// only match Date values whose time part is exactly midnight.
		Set<Date> result = new HashSet<>();
		//static holidays:
		result.add(getDate(year, 1, 1));
		result.add(getDate(year, 1, 6));
		result.add(getDate(year, 5, 1));
		result.add(getDate(year, 5, 3));
		result.add(getDate(year, 8, 15));
		result.add(getDate(year, 11, 1));
		result.add(getDate(year, 11, 11));
		result.add(getDate(year, 12, 25));
		result.add(getDate(year, 12, 26));

		//dynamic holidays:

		//calculating Easter
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int p = (h + l - 7 * m + 114) % 31;
		// Easter Sunday by the anonymous Gregorian computus. The month from (h + l - 7m + 114) /
		// 31 is 1-based (3 or 4), hence the -1 for Calendar, and p is 0-based, hence p + 1.
		// Example: year 2024 gives month 3 and p=30, so March 31.
		Calendar cal = new GregorianCalendar(year, (h + l - 7 * m + 114) / 31 - 1, p + 1);

		// The Calendar now moves from Easter Sunday to Easter Monday. Sunday itself is never added
		// to the set.
		cal.add(Calendar.DATE, 1);//easter monday

		result.add(cal.getTime());

		// Corpus Christi is 60 days after Easter Sunday. The Calendar already stands on Monday
		// (+1), so 59 more days are added here.
		cal.add(Calendar.DATE, 59);//corpus christi
		result.add(cal.getTime());

		return result;
	}

	/**
	 * @param date start date
	 * @return nearest date which is not a Saturday, Sunday or polish holiday
	 */
	@FetchSuggestion("suggester.date.getNearestWorkDayExcludingPolishHolidays")
	public static Date getNearestWorkDayExcludingPolishHolidays(Date date) {
		// The holiday set is rebuilt on each recursive step for the year of the current date. A
		// step that crosses into the next year therefore checks against that year's holidays.
		Set<Date> polishHolidays = getPolishHolidays(getYear(date));

		// Equality is by exact millisecond, so a date with a time part other than midnight never
		// matches a holiday and is only tested for being a weekday.
		if (!polishHolidays.contains(date) && isWorkDay(date)) {
			return date;
		}
		// Recursion advances with getNextWorkDay, which always moves at least one day forward, so
		// every step makes progress.
		return getNearestWorkDayExcludingPolishHolidays(getNextWorkDay(date));
	}

	/**
	 * @param date1 date 1
	 * @param date2 date 2
	 * @return 0 if the dates are represent the same dates
	 * 			positive integer if date1 is later than date2
	 * 			negative integer if date1 is earlier than date2
	 */
	@FetchSuggestion("suggester.date.compareYMD")
	public static int compareYMD(Date date1, Date date2) {
		GregorianCalendar gc1 = new GregorianCalendar();
		gc1.setTime(date1);

		GregorianCalendar gc2 = new GregorianCalendar();
		gc2.setTime(date2);

		// Only year, month and day in the default time zone are compared, so times on the same
		// local day compare as 0.
		int yearCompare = Integer.compare(gc1.get(Calendar.YEAR), gc2.get(Calendar.YEAR));
		if (yearCompare == 0) {
			int monthCompare = Integer.compare(gc1.get(Calendar.MONTH), gc2.get(Calendar.MONTH));
			if (monthCompare == 0) {
				return Integer.compare(gc1.get(Calendar.DATE), gc2.get(Calendar.DATE));
			} else {
				return monthCompare;
			}
		} else {
			return yearCompare;
		}
	}

	/**
	 * Determines if the given year is a leap year.
	 * Returns true if the given year is a leap year.
	 *
	 * @param year the given year.
	 * @return true if the given year is a leap year; false otherwise.
	 */
	@FetchSuggestion("suggester.date.isLeapYear")
	public static boolean isLeapYear(int year) {
		return new GregorianCalendar().isLeapYear(year);
	}

	@FetchSuggestion("suggester.date.getDaysInYear")
	public static int getDaysInYear(int year) {
		return isLeapYear(year) ? CAL_LEAP_YEAR_DAYS : 365;
	}

	@FetchSuggestion("suggester.date.toInt")
	public static int toInt(Date date) {
		// The yyyyMMdd string of a four-digit year fits in an int. Example: 2024-03-05 gives
		// 20240305.
		return Integer.parseInt(format(date, "yyyyMMdd"));
	}

	@FetchSuggestion("suggester.date.fromInt")
	public static Date fromInt(int date) {
		// A value not parsable as yyyyMMdd gives null rather than an exception.
		return parseNoEx("" + date, "yyyyMMdd");
	}

	/**
	 *
	 * for 2008-09-09 2009-09-10 it returns 12, this means that there is full 12 months
	 * difference between dates. For 2008-09-09 2009-09-09 it return 12.
	 *
	 * @param date1 the first date
	 * @param date2 the second date
	 * @return number of full months between date1 and date2
	 */
	@FetchSuggestion("suggester.date.getMonthsBetween")
	public static int getMonthsBetween(Date date1, Date date2) {

		if (date1 == null || date2 == null) {
			throw new OblevikRuntimeException("getMonthsBetween: argument is null");
		}

		// The arguments are put in order first, so the result is never negative whatever the
		// argument order.
		Date d1 = date1.getTime() < date2.getTime() ? date1 : date2;
		Date d2 = date1.getTime() < date2.getTime() ? date2 : date1;

		int y1 = getYear(d1);
		int y2 = getYear(d2);
		int m1 = getMonth(d1);
		int m2 = getMonth(d2);
		int day1 = getDay(d1);
		// 32 is larger than any day of month. When d2 is the last day of its month, the day check
		// can never take a month away: 01-31 to 02-28 counts as one full month.
		int day2 = isLastDayOfMonth(d2) ? 32 : getDay(d2);

		// One month is taken away when the later date's day has not yet reached the earlier date's
		// day. Example: 2008-09-09 to 2009-09-08 gives 12 - 1 = 11.
		int dd = day1 > day2 ? -1 : 0;
		return y2 * CAL_MONTHS_IN_YEAR + m2 - (y1 * CAL_MONTHS_IN_YEAR + m1) + dd;
	}

	/**
	 * returns difference between dates in days
	 */
	@FetchSuggestion("suggester.date.getDaysBetween")
	public static int getDaysBetween(Date date1, Date date2) {

		if (date1 == null || date2 == null) {
			throw new OblevikRuntimeException("getDaysBetween: argument is null");
		}

		Date d1 = date1.getTime() < date2.getTime() ? date1 : date2;
		Date d2 = date1.getTime() < date2.getTime() ? date2 : date1;

		int diff = getDayDiffInner(d1, d2);
		// Days.daysBetween counts calendar days. When the earlier date's time of day is later than
		// the later date's, the last day is not full, so one is taken away. Example: 08-01
		// 12:05:05 to 08-02 12:05:04 gives 0.
		if (getTimeComponent(d1) > getTimeComponent(d2)) {
			diff--;
		}
		return diff;
	}

	@FetchSuggestion("suggester.date.getAbsoluteYearDiff")
	public static int getAbsoluteYearDiff(Object date1, Object date2) {
		if (date1 != null && date2 != null) {
			Date d1 = type.getDate(date1);
			Date d2 = type.getDate(date2);
			return getYearsBetween(d1, d2);
		} else {
			return 0;
		}
	}

	/**
	 * returns the closest not less than 0 year difference in full years
	 */
	@FetchSuggestion("suggester.date.getYearsBetween")
	public static int getYearsBetween(Date date1, Date date2) {

		if (date1 == null || date2 == null) {
			throw new OblevikRuntimeException("getYearsBetween: argument is null");
		}

		// Integer division truncates, so 23 full months gives 1 year. The value is never negative
		// because getMonthsBetween orders its arguments.
		return getMonthsBetween(date1, date2) / CAL_MONTHS_IN_YEAR;
	}

	// Julian Day Number for a Gregorian calendar date
	@FetchSuggestion("suggester.date.julianDay")
	public static int julianDay(int year, int month, int day) {
		// Julian Day Number for a proleptic Gregorian date, month 1-based. a is 1 for January and
		// February and 0 otherwise, so the year is counted from March and the leap day falls at
		// its end. Example: 2000-01-01 gives a=1, Y=6799, M=10, result 2451545.
		int a = (14 - month) / N12,
			Y = year + 4800 - a,
			M = month + N12 * a - N3;

		return day +
				(153 * M + 2) / N5 +
				365 * Y +
				Y / N4 -
				Y / N100 +
				Y / 400 -
				32045;
	}

	@FetchSuggestion("suggester.date.julianDay_date")
	public static int julianDay(Date date) {
		int y = getYear(date), m = getMonth(date), d = getDay(date);
		return julianDay(y, m, d);
	}

	@FetchSuggestion("suggester.date.julianDayDiff")
	public static int julianDayDiff(Date date1, Date date2) {
		return julianDay(date2) - julianDay(date1);
	}

	/**
	 * @return internal method
	 */
	private static int getDayDiffInner(Date date1, Date date2) {
		if (date1 != null && date2 != null) {
			LocalDate date1d = new LocalDate(date1.getTime());
			LocalDate date2d = new LocalDate(date2.getTime());
			return Days.daysBetween(date1d, date2d).getDays();
		} else {
			return 0;
		}
	}

	/**
	 * @return internal method
	 */
	private static int getYearDiffInner(Date d1, Date d2) {
		if (d1 != null && d2 != null) {
			return getYear(d2) - getYear(d1);
		} else {
			return 0;
		}
	}

	/**
	 * @return internal method
	 */
	private static int getMonthDiffInner(Date d1, Date d2) {
			// There is no null check here. Null dates make getYear and getMonth return 0, so the
			// result is not guarded against null. The public caller checks its arguments for null
			// first.
			int y1 = getYear(d1);
			int y2 = getYear(d2);
			int m1 = getMonth(d1);
			int m2 = getMonth(d2);
			return y2 * CAL_MONTHS_IN_YEAR + m2 - (y1 * CAL_MONTHS_IN_YEAR + m1);
	}

	private static long getTimeComponent(Date d) {
		Objects.requireNonNull(d);
		long h = getHour(d);
		long m = getMinute(d);
		long s = getSecond(d);
		// floorMod keeps the millisecond part in 0-999, also for instants before 1970.
		long ms = Math.floorMod(d.getTime(), 1000L);

		return TimeUnit.HOURS.toMillis(h) +
				TimeUnit.MINUTES.toMillis(m) +
				TimeUnit.SECONDS.toMillis(s) +
				ms;
	}
}
