/*
 * Provides date helpers. getCalendarDifference splits the time until the next anniversary into
 * years, months, weeks, days and a raw day count, and the index constants name the positions in
 * its result. The other methods compare dates by calendar day or build 23:59:00 times in the
 * default time zone.
 */
package io.avocado.android.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarUtils {

    /**
     * Positions in the array returned by getCalendarDifference.
     */
    public static final int yearIndex = 0; 
    public static final int monthIndex = 1; 
    public static final int weekIndex = 2; 
    public static final int dayIndex = 3; 
    public static final int rawDaysIndex = 4; 
    
    public static int[] getCalendarDifference(Calendar now, Calendar anniversary) {
        
        // returns an int array [#years, #months, #weeks, #days, #rawDays]

        int nowYear = now.get(Calendar.YEAR);
        // yearsDiff is a plain calendar-year difference clamped at 0, no matter whether the
        // anniversary has passed this year.
        int anniversaryYear = anniversary.get(Calendar.YEAR);
        
        int yearsDiff = nowYear - anniversaryYear;
        if (yearsDiff <= 0) {
            yearsDiff = 0;
        }

        // An earlier month, or an earlier day in the same month, moves the anniversary into next
        // year.
        if (anniversary.get(Calendar.MONTH) < now.get(Calendar.MONTH)
                || (anniversary.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && anniversary.get(Calendar.DAY_OF_MONTH) < now.get(Calendar.DAY_OF_MONTH))) {
            // The anniversary argument itself is changed, so the caller's Calendar gets a new
            // year.
            anniversary.set(Calendar.YEAR, nowYear+1);
        } else {
            anniversary.set(Calendar.YEAR, nowYear);
        }

        int monthsDiff = 0;
        int weeksDiff = 0;
        int daysDiff = 0;
        int rawDaysDiff = 0;
        // On the anniversary day itself this block is skipped, and months, weeks, days and raw
        // days all stay 0.
        if (now.get(Calendar.MONTH) != anniversary.get(Calendar.MONTH) || now.get(Calendar.DAY_OF_MONTH) != anniversary.get(Calendar.DAY_OF_MONTH)) {

            GregorianCalendar incrementDateCalendar = new GregorianCalendar();

            incrementDateCalendar.setTime(now.getTime());
            incrementDateCalendar.setTimeZone(now.getTimeZone());
            // Counting starts one day after now, and the +1 in the remainders below makes up for
            // that day.
            incrementDateCalendar.add(Calendar.DAY_OF_MONTH, 1);

            int anniversaryMonth = anniversary.get(Calendar.MONTH);
            int anniversaryDay = anniversary.get(Calendar.DAY_OF_MONTH);
            boolean foundMonth = false;
            while (!foundMonth) {
                int month = incrementDateCalendar.get(Calendar.MONTH);
                if (month == anniversaryMonth
                        && incrementDateCalendar.get(Calendar.YEAR) == anniversary.get(Calendar.YEAR)) {
                    foundMonth = true;
                } else {
                    incrementDateCalendar.add(Calendar.MONTH, 1);
                    monthsDiff++;
                }
            }

            int day = incrementDateCalendar.get(Calendar.DAY_OF_MONTH);
            // Example: now March 10 2024, anniversary May 5. The loop reaches May 11 with
            // monthsDiff 2. Because 11 > 5 it steps back to April 11 with monthsDiff 1, and
            // daysDiff is 30 - 11 + 5 + 1 = 25.
            if (day > anniversaryDay) {
                monthsDiff--;
                incrementDateCalendar.add(Calendar.MONTH, -1);
                daysDiff = incrementDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) - day + anniversaryDay + 1; // the remainder
            } else {
                // Example: now March 2, anniversary May 5. The loop reaches May 3 with monthsDiff
                // 2, and daysDiff is 5 - 3 + 1 = 3.
                daysDiff = anniversaryDay - day + 1; // remainder
            }

            GregorianCalendar rawDaysCalendar = new GregorianCalendar();
            rawDaysCalendar.setTime(now.getTime());
            rawDaysCalendar.setTimeZone(now.getTimeZone());

            boolean foundDate = false;
            // Walks one day at a time from now until the month and day match. For March 10 to May
            // 5 2024 that is 21 + 30 + 5 = 56 days.
            while (!foundDate) {

                int m = rawDaysCalendar.get(Calendar.MONTH);
                int d = rawDaysCalendar.get(Calendar.DAY_OF_MONTH);

                if (m == anniversaryMonth && d == anniversaryDay) {
                    foundDate = true;
                } else {
                    rawDaysCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    rawDaysDiff++;
                }
            }
        }

        // Splits the day remainder, so 25 days become 3 weeks and 4 days. The March 10 example
        // gives {14, 1, 3, 4, 56} for a 2010 anniversary.
        weeksDiff = daysDiff / 7;
        daysDiff = daysDiff - weeksDiff * 7;

        return new int[] {yearsDiff, monthsDiff, weeksDiff, daysDiff, rawDaysDiff};
    }

    public static boolean isSameDay(Date date1, Date date2) {
        
        if (date1 == null || date2 == null) {
            // A null on either side counts as the same day.
            return true;
        }
        
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        
        cal1.setTime(date1);
        cal2.setTime(date2);
        
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && 
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
    
    public static Date endOfTodayTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        // Gives 23:59:00 today, not the last second of the day.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfTomorrowTime() {
        
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    public static boolean isOneDayInFuture(Date today, Date futureDate) {
        // is futureDate just one day ahead of today???
        
        Calendar oneDayAheadCal = Calendar.getInstance();
        oneDayAheadCal.setTime(today);
        // Adding to DAY_OF_YEAR rolls into the next year, so December 31 followed by January 1
        // gives true. The time of day is ignored.
        oneDayAheadCal.add(Calendar.DAY_OF_YEAR, 1);

        Calendar c = Calendar.getInstance();
        c.setTime(futureDate);
        
        return (oneDayAheadCal.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
                oneDayAheadCal.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isMoreThanOneDayInFuture(Date today, Date futureDate) {
        // is futureDate more than one day after today???
        
        Calendar oneDayAheadCal = Calendar.getInstance();
        oneDayAheadCal.setTime(today);
        oneDayAheadCal.add(Calendar.DAY_OF_YEAR, 1);
        oneDayAheadCal.set(Calendar.HOUR_OF_DAY, 23);
        oneDayAheadCal.set(Calendar.MINUTE, 59);
        oneDayAheadCal.set(Calendar.SECOND, 0);
        oneDayAheadCal.set(Calendar.MILLISECOND, 0);

        Calendar c = Calendar.getInstance();
        c.setTime(futureDate);
        
        // True only when futureDate is strictly after 23:59:00 tomorrow.
        return (c.after(oneDayAheadCal));
    }    
    

    public static int getAnniversaryYears(long anniversaryTimeMilliseconds) {

        Calendar anniversaryCal = Calendar.getInstance();
        anniversaryCal.setTimeInMillis(anniversaryTimeMilliseconds);

        Calendar currentCal = Calendar.getInstance();
        
        // Counts calendar years only, so the result is negative when the timestamp lies in a later
        // year.
        int years = currentCal.get(Calendar.YEAR) - anniversaryCal.get(Calendar.YEAR);
        
        return years;
    }
}
