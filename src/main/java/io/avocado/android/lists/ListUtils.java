/*
 * Formats server timestamps as relative "time ago" strings for lists and list items, using
 * Android's DateUtils with one-second granularity. Each overload subtracts the server clock drift
 * reported by AvocadoAPIRequest before comparing against the device clock. Each returns an empty
 * string when formatting throws.
 */
package io.avocado.android.lists;

import android.text.format.DateUtils;

import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;

public class ListUtils
{
    public static String getRelativeTimeCreated (long timeUpdated)
    {
        // Zero or negative times are treated as unknown and mapped to the Long.MAX_VALUE sentinel.
        // The sentinel skips the drift correction and is then clamped to now, so the string
        // describes the present moment.
        if (timeUpdated <= 0)
            timeUpdated = Long.MAX_VALUE;
        
        if (timeUpdated != Long.MAX_VALUE)
            timeUpdated -= AvocadoAPIRequest.getServerTimeDrift ();
        long now = System.currentTimeMillis ();
        // A corrected time later than the device clock is pulled back to now, so small clock skew
        // never produces a future span.
        if (timeUpdated > now)
            timeUpdated = now;
        
        String relTime;
        try {
            relTime = DateUtils.getRelativeTimeSpanString (timeUpdated, now, DateUtils.SECOND_IN_MILLIS).toString ();
        } catch (Exception e) {
            relTime = "";
            e.printStackTrace ();
        }
        return relTime;
    }


    public static String getRelativeTimeCreated (final AvocadoList list)
    {
        String relTime = "";
        // A null list or a missing update time yields an empty string. Unlike the other two
        // overloads, this one does not clamp future times to now.
        if (list == null || list.getTimeUpdated () == null)
            return relTime;

        try {
            relTime = DateUtils.getRelativeTimeSpanString (list.getTimeUpdated ().getTime () - AvocadoAPIRequest.getServerTimeDrift (), System.currentTimeMillis (), DateUtils.SECOND_IN_MILLIS).toString ();
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return relTime;
    }


    public static String getRelativeTimeCreated (final AvocadoListItem listItem)
    {
        // A missing update time falls back to the same sentinel as the millisecond overload, so it
        // ends up formatted as the present moment.
        long timeUpdated = listItem.getTimeUpdated () != null ? listItem.getTimeUpdated ().getTime () : Long.MAX_VALUE;
        if (timeUpdated != Long.MAX_VALUE)
            timeUpdated -= AvocadoAPIRequest.getServerTimeDrift ();

        long now = System.currentTimeMillis ();
        if (timeUpdated > now)
            timeUpdated = now;

        String relTime;

        try {
            relTime = DateUtils.getRelativeTimeSpanString (timeUpdated, now, DateUtils.SECOND_IN_MILLIS).toString ();
        } catch (Exception e) {
            relTime = "";
            e.printStackTrace ();
        }
        return relTime;
    }
}
