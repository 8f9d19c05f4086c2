/*
 * Wraps an AvocadoMedia record and formats its update time, corrected for server clock drift, as a
 * relative span. Unlike ListUtils, it has no null check, no clamping and no exception handling.
 */
package io.avocado.android.media;

import android.text.format.DateUtils;

import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoMedia;

public class MediaItem
{
    public AvocadoMedia media;
    
    
    public MediaItem (AvocadoMedia _media)
    {
        media = _media;
    }


    public String getRelativeTimeCreated ()
    {
        return DateUtils.getRelativeTimeSpanString (media.getTimeUpdated ().getTime () - AvocadoAPIRequest.getServerTimeDrift (), System.currentTimeMillis (), DateUtils.SECOND_IN_MILLIS).toString ();
    }
}
