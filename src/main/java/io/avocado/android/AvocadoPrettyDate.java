package io.avocado.android;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility for formatting a time in milliseconds since January 1, 1970 into a pretty date String which makes sense to everyday people. :)
 */
public class AvocadoPrettyDate {

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before widening to long.
	 */
	public final static long ONE_DAY_MS = 1000 * 60 * 60 * 24;

	/**
	 * Creates a pretty String for the given time in milliseconds
	 * @param timeInMilliseconds
	 * @return Pretty date string
	 */
	public static String getPrettyDate(long timeInMilliseconds) {
		// The pattern depends on how the time relates to now, in the default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat(getTemplate(timeInMilliseconds), Locale.getDefault());
		String prettyDate = sdf.format(new Date(timeInMilliseconds));
		// Lower-casing runs before zero stripping. For example, "09:05 AM" becomes "09:05 am" and
		// then "9:05 am".
		return removeLeadingZeros(makeLowerCaseAmPm(prettyDate));
	}

	/**
	 * Indicates whether the given time is today
	 * @param timeInMilliseconds
	 * @return True if this is today
	 */
	public static boolean isToday(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		// All three fields must match, because a day of month alone recurs every month.
		return  timeCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH)
			&& timeCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
			&& timeCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR);
	}

	/**
	 * Indicates whether the given time is in this week
	 * @param timeInMilliseconds
	 * @return True if this is this week
	 */
	public static boolean isThisWeek(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		// The month must also match, so a week that spans two months counts as two weeks. Where a
		// week starts follows the default locale.
		return  timeCal.get(Calendar.WEEK_OF_MONTH) == nowCal.get(Calendar.WEEK_OF_MONTH)
			&& timeCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
			&& timeCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR);
	}

	/**
	 * Indicates whether the given time is this month
	 * @param timeInMilliseconds
	 * @return True if this is this month
	 */
	public static boolean isThisMonth(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		return timeCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
			&& timeCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR);
	}

	/**
	 * Indicates whether the given time is this year
	 * @param timeInMilliseconds
	 * @return True if this is this year
	 */
	public static boolean isThisYear(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		return timeCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR);
	}

	/**
	 * Indicates whether the given time is tomorrow
	 * @param timeInMilliseconds
	 * @return True if this is tomorrow
	 */
	public static boolean isTomorrow(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		int timeDayOfWeek = timeCal.get(Calendar.DAY_OF_WEEK);
		int nowDayOfWeek = nowCal.get(Calendar.DAY_OF_WEEK);

		// A time on the same weekday as now is never tomorrow.
		if (timeDayOfWeek == nowDayOfWeek) {
			return false;
		}
		// Any other weekday passes when this difference is positive and under ONE_DAY_MS.
		long deltaMs = timeCal.getTimeInMillis() - nowCal.getTimeInMillis();
		return deltaMs > 0 && deltaMs < ONE_DAY_MS;
	}

	/**
	 * Gets the number of days in the future, accounting for intervening years
	 * For example, between January 1, 2012 and January 2, 2012 this should return 1
	 *       January 1, 2012 to March 15, 2012     74
	 *       January 1, 2012 to January 1, 2013    366 (because 2012 is a leap year)
	 * @param timeInMilliseconds The future time
	 * @return Number of days in the future
	 */
	public static int getNumberOfDaysInFuture(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		int timeYear = timeCal.get(Calendar.YEAR);
		int nowYear = nowCal.get(Calendar.YEAR);
		int timeDayOfYear = timeCal.get(Calendar.DAY_OF_YEAR);
		int nowDayOfYear = nowCal.get(Calendar.DAY_OF_YEAR);
		int daysInFuture;

		// Within one year this is a plain difference of day-of-year. It is negative when the time
		// is earlier than now.
		if (timeYear == nowYear) {
			// Same year
			daysInFuture = timeDayOfYear - nowDayOfYear;
		} else {
			// Example: now is December 31, 2012 (day 366) and the time is January 2, 2014 (day 2).
			// That gives 366 - 366 + 2 + 365 for 2013, which is 367.
			daysInFuture = 0;
			// Remaining days this year
			daysInFuture += nowCal.getActualMaximum(Calendar.DAY_OF_YEAR) - nowDayOfYear;
			daysInFuture += timeDayOfYear;
			// Add in years between
			for (int year = nowYear + 1; year < timeYear; year ++) {
				Calendar yearCal = Calendar.getInstance();
				// Jumping to January 1 of each year makes getActualMaximum give that year's
				// length, 365 or 366.
				yearCal.set(year, Calendar.JANUARY, 1);
				daysInFuture += yearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
		}
		return daysInFuture;
	}

	/**
	 * Gets the number of days in the past, accounting for intervening years
	 * For example, between January 2, 2012 and January 1, 2012 this should return 1
	 *       January 14, 2012 to January 1, 2012    13
	 *       January 1, 2013 to January 1, 2012     366 (because 2012 is a leap year)
	 * @param timeInMilliseconds The past time
	 * @return Number of days in the past
	 */
	public static int getNumberOfDaysInPast(long timeInMilliseconds) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(timeInMilliseconds);
		Calendar nowCal = Calendar.getInstance();
		int timeYear = timeCal.get(Calendar.YEAR);
		int nowYear = nowCal.get(Calendar.YEAR);
		int timeDayOfYear = timeCal.get(Calendar.DAY_OF_YEAR);
		int nowDayOfYear = nowCal.get(Calendar.DAY_OF_YEAR);
		int daysInPast;

		// Within one year this is negative when the time is later than now.
		if (timeYear == nowYear) {
			// Same year
			daysInPast = nowDayOfYear - timeDayOfYear;
		} else {
			// Example: now is January 2, 2014 (day 2) and the time is December 31, 2012 (day 366).
			// That gives 2 + 366 - 366 + 365 for 2013, which is 367.
			daysInPast = 0;
			// Days so far this year, plus the remaining days of the past time's year
			daysInPast += nowDayOfYear;
			daysInPast += timeCal.getActualMaximum(Calendar.DAY_OF_YEAR) - timeDayOfYear;
			// Add in years between
			for (int year = nowYear - 1; year > timeYear; year --) {
				Calendar yearCal = Calendar.getInstance();
				yearCal.set(year, Calendar.JANUARY, 1);
				daysInPast += yearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
		}
		return daysInPast;
	}

	/**
	 * The checks run from narrowest to widest, so isThisWeek must stay ahead of isThisYear.
	 */
	private static String getTemplate(long timeInMilliseconds) {

		String template;
		if (isToday(timeInMilliseconds)) {
			// A 12-hour clock with a marker, lowered later by makeLowerCaseAmPm.
			template = "hh:mm aa";
		}
		else if (isThisWeek(timeInMilliseconds)) {
			template = "EEEE";
		}
		else if (isThisYear(timeInMilliseconds)) {
			template = "MMMM dd";
		}
		else {
			template = "MMMM dd, yyyy";
		}
		return template;
	}

	private static String makeLowerCaseAmPm(String dateString) {
		// Only uppercase AM or PM is changed, and at most one of them. Markers in other locales
		// pass through unchanged.
		if (dateString.contains("AM")) {
			dateString = dateString.replace("AM", "am");
		} else if (dateString.contains("PM")) {
			dateString = dateString.replace("PM", "pm");
		}
		return dateString;
	}

	private static String removeLeadingZeros(String dateString) {
		// Strips a zero-padded hour, such as "09:05" to "9:05".
		if (dateString.charAt(0) == '0') {
			dateString = dateString.substring(1);
		}
		// Strips a zero-padded day after a space, such as "March 05, 2012" to "March 5, 2012".
		if (dateString.contains(" 0")) {
			dateString = dateString.replace(" 0", " ");
		}
		return dateString;
	}
}
