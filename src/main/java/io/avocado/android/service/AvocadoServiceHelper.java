package io.avocado.android.service;

import android.content.Context;
import android.content.Intent;

import io.avocado.android.util.DetachableResultReceiver;

import java.util.Date;

/**
 * Helper class for starting {@link AvocadoService} APIs.
 */
public class AvocadoServiceHelper {
    /**
     * Holds the application context, never the caller's, so the static singleton below cannot keep
     * an Activity alive after it is destroyed.
     */
    private Context mContext;
    private static AvocadoServiceHelper sServiceHelper = null;

    /**
     * Private so instances come only from getServiceHelper, which keeps a single shared helper.
     */
    private AvocadoServiceHelper(Context packageContext) {
        // Let's make sure that we use the application context only
        mContext = packageContext.getApplicationContext();
    }

    /**
     * Obtains and instance of the {@link AvocadoServiceHelper}.
     *
     * @param packageContext - a {@link Context} instance of the calling class.
     * @return - instance of the {@link AvocadoServiceHelper}.
     */
    public static AvocadoServiceHelper getServiceHelper(Context packageContext) {
        // Only the first call builds the helper. Later calls ignore their context argument, which
        // is harmless because the stored context is the application one.
        if (sServiceHelper == null) {
            sServiceHelper = new AvocadoServiceHelper(packageContext);
        }

        return sServiceHelper;
    }

    /**
     * Cancels all requests sent to the service.
     */
    public void cancelAllRequests() {
        // This request carries no receiver and no METHOD_ID. The action string alone sets it apart
        // from the SYNC requests below, so it must match the service's check exactly.
        final Intent intent = new Intent("android.intent.action.CANCELL_ALL",
                null, mContext, AvocadoService.class);
        mContext.startService(intent);
    }

    /**
     * Obtains the latest lists.
     *
     * @param rec - {@link DetachableResultReceiver}.
     */
    public void getLatestLists(DetachableResultReceiver rec) {
        // Every SYNC request follows the same pattern: a status receiver plus a METHOD_ID that
        // tells the service which call to run. The ids used here are 1 to 15, each once. A new
        // method needs an unused id.
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        // The receiver goes into the intent so the service can report back to it. Passing null
        // means no one hears the result.
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        // The METHOD_ID values are not in method order: getListById uses 12. Look up the number
        // before reusing one.
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_GET_LATESTS_LISTS);
        mContext.startService(intent);
    }

    /**
     * Deletes list by specified sid.
     *
     * @param listSid - {@link String} sid (id) of the list.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void deleteList(String listSid, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_DELETE_LIST);
        // Here the list's sid goes under SID. getListById sends a list sid under LIST_SID instead.
        // Which key holds what depends on the METHOD_ID, so the service must read each id's keys
        // as sent here.
        intent.putExtra("io.avocado.android.extra.SID", listSid);
        mContext.startService(intent);
    }

    /**
     * Creates list with given name.
     *
     * @param name - {@link String} name of the list.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void createList(String name, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_CREATE_LIST);
        intent.putExtra("io.avocado.android.extra.NAME", name);
        mContext.startService(intent);
    }

    /**
     * Obtains list by specified sid.
     *
     * @param listSid - {@link String} sid (id) of the list.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getListById(String listSid, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        // A list sid is sent under LIST_SID here but under SID in deleteList. Keep this pairing in
        // step with the service.
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_GET_LIST_BY_ID);
        intent.putExtra("io.avocado.android.extra.LIST_SID", listSid);
        mContext.startService(intent);
    }
    
    /**
     * Delete list item specified by its sid.
     * @param listSid - list identifier.
     * @param itemSid - item identifier.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void deleteListItem(String listSid, String itemSid, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_DELETE_LIST_ITEM);
        intent.putExtra("io.avocado.android.extra.LIST_SID", listSid);
        // In item requests, LIST_SID names the list and SID names the item inside it.
        intent.putExtra("io.avocado.android.extra.SID", itemSid);
        mContext.startService(intent);
    }

    /**
     * Sets list item complete attribute.
     * @param listSid - list identifier.
     * @param itemSid - item identifier.
     * @param flag - boolean attribute.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void setListItemComplete(String listSid, String itemSid, boolean flag, DetachableResultReceiver rec) {
        // Passes -1 as the position when the caller has none. The five-argument overload always
        // puts a POSITION extra, so the service sees -1 rather than a missing key.
        setListItemComplete(listSid, itemSid, flag, -1, rec);
    }

    public void setListItemComplete(String listSid, String itemSid, boolean flag, int pos, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_SET_LIST_ITEM_COMPLETE);
        intent.putExtra("io.avocado.android.extra.LIST_SID", listSid);
        intent.putExtra("io.avocado.android.extra.SID", itemSid);
        intent.putExtra("io.avocado.android.extra.BOOLEAN_FLAG", flag);
        intent.putExtra("io.avocado.android.extra.POSITION", pos);
        mContext.startService(intent);
    }

    /**
     * Sets list item important attribute.
     * @param listSid - list identifier.
     * @param itemSid - item identifier.
     * @param flag - boolean attribute.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void setListItemImportant(String listSid, String itemSid, boolean flag, DetachableResultReceiver rec) {
        // Same -1 default for the position as setListItemComplete.
        setListItemImportant(listSid, itemSid, flag, -1, rec);
    }

    /**
     * Sets list item important attribute.
     * @param listSid - list identifier.
     * @param itemSid - item identifier.
     * @param flag - boolean attribute.
     * @param pos - position
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void setListItemImportant(String listSid, String itemSid, boolean flag, int pos, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_SET_LIST_ITEM_IMPORTANT);
        intent.putExtra("io.avocado.android.extra.LIST_SID", listSid);
        intent.putExtra("io.avocado.android.extra.SID", itemSid);
        intent.putExtra("io.avocado.android.extra.BOOLEAN_FLAG", flag);
        intent.putExtra("io.avocado.android.extra.POSITION", pos);
        mContext.startService(intent);
    }

    /**
     * Changes name of the list.
     *
     * @param listSid - id of the list.
     * @param name - new name for the list.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void updateListName(String listSid, String name, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_UPDATE_LIST_NAME);
        intent.putExtra("io.avocado.android.extra.LIST_SID", listSid);
        intent.putExtra("io.avocado.android.extra.NAME", name);
        mContext.startService(intent);
    }
    
    /**
     * Changes the position properties of the list item.
     *
     * @param listSid - {@link String} sid (id) of the list.
     * @param itemId - {@link String} id of the item.
     * @param toIndex - {@link Integer} to which index we need to move item.
     * @param rec - {@link DetachableResultReceiver}.
     */
    public void moveListItemToIndex(String listSid, String itemId, int toIndex, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_MOVE_LIST_ITEM_TO_INDEX);
        intent.putExtra("io.avocado.android.extra.LIST_SID", listSid);
        // itemId goes under SID like the other item calls. toIndex reuses the POSITION key that
        // the flag setters also send.
        intent.putExtra("io.avocado.android.extra.SID", itemId);
        intent.putExtra("io.avocado.android.extra.POSITION", toIndex);
        mContext.startService(intent);
    }

    /**
     * Requests media without date restrictions.
     *
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getMedia(DetachableResultReceiver rec) {
        // 0L on both bounds means no date limit, as the callers below rely on: each named variant
        // sets one bound and leaves the other at 0L.
        getMedia(0L, 0L, rec);
    }

    /**
     * Requests media before specified date.
     *
     * @param dateBefore - {@link long} value of date.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getMediaBeforeDate(long dateBefore, DetachableResultReceiver rec) {
        getMedia(dateBefore, 0L, rec);
    }

    /**
     * Requests media after specified date.
     *
     * @param dateAfter - {@link long} value of date.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getMediaAfterDate(long dateAfter, DetachableResultReceiver rec) {
        getMedia(0L, dateAfter, rec);
    }

    /**
     * Retrieves media files according to the specified parameters.
     *
     * @param dateBefore - {@link long} value of the date property.
     * @param dateAfter - {@link long} value of the date property.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    private void getMedia(long dateBefore, long dateAfter, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_GET_MEDIA);
        // Both bounds are always put as longs, even when 0L. Compare method 14, which sends Date
        // objects under these same keys.
        intent.putExtra("io.avocado.android.extra.DATE_BEFORE", dateBefore);
        intent.putExtra("io.avocado.android.extra.DATE_AFTER", dateAfter);
        mContext.startService(intent);
    }

    /**
     * Deletes media specified by the sid.
     *
     * @param sid - {@link String} id of the media object.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void deleteMedia(String sid, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_DELETE_MEDIA);
        intent.putExtra("io.avocado.android.extra.SID", sid);
        mContext.startService(intent);
    }

    /**
     * Requests total number of media files.
     *
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void retrieveTotalMediaCount(DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_GET_MEDIA_TOTAL_COUNT);
        mContext.startService(intent);
    }

    /**
     * Requests events without a start date or sid.
     *
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getCalendarEvents(DetachableResultReceiver rec) {
        // No start date, zero days and no sid. The full overload still puts all three extras, with
        // null for the two objects.
        getCalendarEvents(null, 0, null, rec);
    }

    /**
     * Requests events
     *
     * @param startDate - date that request is made for
     * @param days - how many days after the start date should be included
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getCalendarEvents(Date startDate, int days, DetachableResultReceiver rec) {
        getCalendarEvents(startDate, days, null, rec);
    }

    /**
     * Requests a single calendar event by sid
     *
     * @param eventSid - String containing the event sid
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getCalendarEvents(String eventSid, DetachableResultReceiver rec) {
        getCalendarEvents(null, 0, eventSid, rec);
    }

    /**
     * Shared by the three overloads above. Both startDate and eventSid may be null.
     */
    public void getCalendarEvents(Date startDate, int days, String eventSid, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_GET_CALENDAR_EVENTS);
        // Date is Serializable, so this resolves to the Serializable overload. The service must
        // read it back as a Serializable, not as a long.
        intent.putExtra("io.avocado.android.extra.DATE_START_AT", startDate);
        intent.putExtra("io.avocado.android.extra.DAYS", days);
        intent.putExtra("io.avocado.android.extra.SID", eventSid);
        mContext.startService(intent);
    }

    /**
     * Requests activities and bookmarked activities within the specified dates.
     *
     * @param before - upper date bound.
     * @param after - lower date bound.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void getActivitiesAndBookmarkedActivities(Date before, Date after, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_GET_ACTIVITIES);
        // DATE_BEFORE and DATE_AFTER hold Date objects here but longs for method 9. The service
        // must read each key with the type that matches the METHOD_ID. Either Date may be null.
        intent.putExtra("io.avocado.android.extra.DATE_BEFORE", before);
        intent.putExtra("io.avocado.android.extra.DATE_AFTER", after);
        mContext.startService(intent);
    }
    /**
     * Deletes activity by the specified sid.
     *
     * @param sid - {@link String} id of the activity object.
     * @param rec - {@link DetachableResultReceiver} instance.
     */
    public void deleteActivity(String sid, DetachableResultReceiver rec) {
        final Intent intent = new Intent("android.intent.action.SYNC",
                null, mContext, AvocadoService.class);
        intent.putExtra("io.avocado.android.extra.STATUS_RECEIVER", rec);
        intent.putExtra("io.avocado.android.extra.METHOD_ID", AvocadoService.METHOD_DELETE_ACTIVITY);
        intent.putExtra("io.avocado.android.extra.SID", sid);
        mContext.startService(intent);
    }
}
