/*
 * Runs Avocado API calls off the main thread, one intent at a time, and reports progress back to
 * the caller. onHandleIntent first reports RUNNING, and executeMethod then picks a helper from the
 * intent's method id. Most helpers call the API client and pass the response body to a handler
 * that parses it, writes changes through the content resolver and returns a Serializable.
 * executeMethod packs that value under EXTRA_DATA, and the run ends with FINISHED and that bundle,
 * or ERROR with the thrown exception. deleteMedia updates the provider before the server call and
 * then either keeps or reverts that change.
 */
package io.avocado.android.service;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.io.CalendarEventsHandler;
import io.avocado.android.io.ListCreateHandler;
import io.avocado.android.io.ListDeleteHandler;
import io.avocado.android.io.ListOpHandler;
import io.avocado.android.io.ListsHandler;
import io.avocado.android.io.MediaDeleteHandler;
import io.avocado.android.io.MediaGetHandler;
import io.avocado.android.io.MessageNotificationsHandler;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIResponse;
import io.avocado.apiclient.AvocadoNotLoggedInException;

import java.io.Serializable;
import java.util.Date;

/**
 * Service that runs Avocado API calls requested through intents. The method to
 * run is chosen by {@link #EXTRA_METHOD_ID}; progress and results are reported
 * back through the {@link ResultReceiver} supplied in the intent, using
 * {@link ResultReceiver#send(int, Bundle)}.
 */

public class AvocadoService extends CancellableIntentService {
    /**
     * Passed to the superclass constructor as the worker name, and used for every log line in this
     * service.
     */
    private static final String LOG_TAG = LogUtils.makeLogTag(AvocadoService.class);

    /**
     * Sent as the result code of ResultReceiver.send; a handled intent yields RUNNING and then one
     * of ERROR or FINISHED, while a cancelled one yields FINISHED only.
     */
    public static final int STATUS_RUNNING = 0x1;
    public static final int STATUS_ERROR = 0x2;
    public static final int STATUS_FINISHED = 0x3;

    //methods
    public static final int METHOD_GET_LATESTS_LISTS = 0x1;
    /**
     * No method id uses 0, so an intent without EXTRA_METHOD_ID falls through the switch and
     * finishes with an empty bundle.
     */
    public static final int METHOD_DELETE_LIST = 0x2;
    public static final int METHOD_CREATE_LIST = 0x3;
    public static final int METHOD_DELETE_LIST_ITEM = 0x4;
    public static final int METHOD_SET_LIST_ITEM_COMPLETE = 0x5;
    public static final int METHOD_SET_LIST_ITEM_IMPORTANT = 0x6;
    public static final int METHOD_UPDATE_LIST_NAME = 0x7;
    public static final int METHOD_MOVE_LIST_ITEM_TO_INDEX = 0x8;
    public static final int METHOD_GET_MEDIA = 0x9;
    public static final int METHOD_DELETE_MEDIA = 0xA;
    public static final int METHOD_GET_MEDIA_TOTAL_COUNT = 0xB;
    public static final int METHOD_GET_LIST_BY_ID = 0xC;
    public static final int METHOD_GET_CALENDAR_EVENTS = 0xD;
    public static final int METHOD_GET_ACTIVITIES = 0xE;
    public static final int METHOD_DELETE_ACTIVITY = 0xF;


    //common parameters
    public static final String EXTRA_METHOD_ID = "io.avocado.android.extra.METHOD_ID";
    /**
     * Key for the ResultReceiver; if the intent has none, StatusNotificator silently drops every
     * status.
     */
    public static final String EXTRA_STATUS_RECEIVER = "io.avocado.android.extra.STATUS_RECEIVER";
    /**
     * Set only by fireCancel, so receivers tell a cancelled FINISHED from a normal one by this
     * key.
     */
    public static final String EXTRA_CANCELED = "io.avocado.android.extra.CANCELED";
    /**
     * Shared by setListItemComplete (the complete value) and setListItemImportant (the important
     * value); an absent key reads as false.
     */
    public static final String EXTRA_BOOLEAN_FLAG = "io.avocado.android.extra.BOOLEAN_FLAG";
    /**
     * Holds a different id per method: the list for deleteList, the list item for the item
     * operations, the media item for deleteMedia, the activity for deleteActivity, and the extra
     * id argument for getCalendarEvents.
     */
    public static final String EXTRA_SID = "io.avocado.android.extra.SID";
    public static final String EXTRA_EXCEPTION = "io.avocado.android.extra.EXCEPTION";
    /**
     * Result key; only present when the chosen helper returned a non-null value.
     */
    public static final String EXTRA_DATA = "io.avocado.android.extra.DATA";
    public static final String EXTRA_LIST_SID = "io.avocado.android.extra.LIST_SID";
    public static final String EXTRA_NAME = "io.avocado.android.extra.NAME";
    public static final String EXTRA_POSITION = "io.avocado.android.extra.POSITION";
    /**
     * Read as a long timestamp by getMedia but as a Date by getActivities, so its type depends on
     * the method id.
     */
    public static final String EXTRA_DATE_BEFORE = "io.avocado.android.extra.DATE_BEFORE";
    public static final String EXTRA_DATE_AFTER = "io.avocado.android.extra.DATE_AFTER";
    /**
     * Must hold a Date, because getCalendarEvents casts it; getInt on EXTRA_DAYS gives 0 when
     * absent.
     */
    public static final String EXTRA_DATE_START_AT = "io.avocado.android.extra.DATE_START_AT";
    public static final String EXTRA_DAYS = "io.avocado.android.extra.DAYS";


    public AvocadoService() {
        super(LOG_TAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent, boolean isCancelled) {
        LogUtils.LOGD(LOG_TAG, "onHandleIntent(intent=" + intent.toString() + ")");

        // The receiver may be null; StatusNotificator checks for that, so no step below needs to.
        final StatusNotificator status = new StatusNotificator(
                (ResultReceiver) intent.getParcelableExtra(EXTRA_STATUS_RECEIVER));

        // A cancelled intent makes no API call and is reported as FINISHED carrying EXTRA_CANCELED
        // rather than as a separate status code.
        if (isCancelled) {
            status.fireCancel();
        } else {
            // Sent with Bundle.EMPTY through the one-argument overload.
            status.fireStatus(STATUS_RUNNING);

            try {
                // Any exception, including runtime ones such as a ClassCastException from a
                // wrongly typed extra, lands in the catch and is sent as ERROR with the exception
                // serialized in the bundle.
                Bundle data = executeMethod(intent);
                status.fireStatus(STATUS_FINISHED, data);

            } catch (Exception e) {
                status.fireStatus(STATUS_ERROR, e);
            }
        }
    }

    /**
     * Runs the method named by {@link #EXTRA_METHOD_ID} with the intent's extras
     * and returns a bundle holding its result under {@link #EXTRA_DATA}, if any.
     */
    private Bundle executeMethod(Intent methodIntent) throws AvocadoAPIException, AvocadoNotLoggedInException {
        // Defaults to 0, which matches no case.
        int methodId = methodIntent.getIntExtra(EXTRA_METHOD_ID, 0);
        Bundle resultData = new Bundle();
        Serializable result = null;

        // Each case passes the whole extras bundle, and each helper reads only its own keys;
        // absent keys read as null strings, 0 numbers or false.
        switch (methodId) {
            case METHOD_GET_LATESTS_LISTS:
                result = getLatestLists(methodIntent.getExtras());
                break;

            case METHOD_DELETE_LIST:
                result = deleteList(methodIntent.getExtras());
                break;

            case METHOD_GET_LIST_BY_ID:
                result = getListById(methodIntent.getExtras());
                break;

            case METHOD_CREATE_LIST:
                result = createList(methodIntent.getExtras());
                break;

            case METHOD_DELETE_LIST_ITEM:
                result = deleteListItem(methodIntent.getExtras());
                break;

            case METHOD_SET_LIST_ITEM_COMPLETE:
                result = setListItemComplete(methodIntent.getExtras());
                break;

            case METHOD_SET_LIST_ITEM_IMPORTANT:
                result = setListItemImportant(methodIntent.getExtras());
                break;

            case METHOD_UPDATE_LIST_NAME:
                result = updateListName(methodIntent.getExtras());
                break;
            case METHOD_MOVE_LIST_ITEM_TO_INDEX:
                result = moveListItemToIndex(methodIntent.getExtras());
                break;
            case METHOD_GET_MEDIA:
                result = getMedia(methodIntent.getExtras());
                break;

            case METHOD_DELETE_MEDIA:
                result = deleteMedia(methodIntent.getExtras());
                break;

            case METHOD_GET_MEDIA_TOTAL_COUNT:
                result = getMediaTotalCount(methodIntent.getExtras());
                break;

            case METHOD_GET_CALENDAR_EVENTS:
                result = getCalendarEvents(methodIntent.getExtras());
                break;

            case METHOD_GET_ACTIVITIES:
                result = getActivities(methodIntent.getExtras());
                break;

            case METHOD_DELETE_ACTIVITY:
                result = deleteActivity(methodIntent.getExtras());
                break;
        }

        // A null result leaves EXTRA_DATA out of the bundle, as with deleteActivity every time or
        // deleteList after a failed delete.
        if (result != null) {
            resultData.putSerializable(EXTRA_DATA, result);
        }

        return resultData;
    }

    /**
     * Fetched from the application on each call, so all helpers share the application's client.
     */
    private AvocadoAPIClient getApiClient() {
        return getAvocadoApp().getApiClient();
    }

    public AvocadoApplication getAvocadoApp() {
        // The cast holds only while the manifest's application class is AvocadoApplication.
        return (AvocadoApplication) getApplicationContext();
    }

    /**
     * AvocadoAPIClient#getLatestLists method
     */
    private Serializable getLatestLists(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        // The raw response body goes to ListsHandler, which applies it through the content
        // resolver and returns the value sent back as EXTRA_DATA.
        return new ListsHandler(this).parseAndApply(apiClient.getLatestLists().getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#deleteList method
     */
    private Serializable deleteList(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        String result = null;
        AvocadoAPIClient apiClient = getApiClient();
        String sid = methodParams.getString(EXTRA_SID);
        AvocadoAPIResponse apiResponse = apiClient.deleteList(sid);
        // The handler runs only on server success and is given a null body, working from the sid
        // passed to its constructor; on failure the method returns null, so the caller sees
        // FINISHED with no data rather than ERROR.
        if (apiResponse.wasSuccess()) {
            result = (String) new ListDeleteHandler(this, sid).parseAndApply(null, getContentResolver());
        }
        return result;
    }

    /**
     * AvocadoAPIClient#getListById method
     */
    private Serializable getListById(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        // Reads the list id from EXTRA_LIST_SID, whereas deleteList reads it from EXTRA_SID.
        String sid = methodParams.getString(EXTRA_LIST_SID);
        return new ListOpHandler(this).parseAndApply(
                apiClient.getListById(sid).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#createList method
     */
    private Serializable createList(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String listName = methodParams.getString(EXTRA_NAME);
        // The name goes to the server as given; a missing EXTRA_NAME is sent as null.
        return new ListCreateHandler(this).parseAndApply(
                apiClient.createList(listName).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#deleteListItem method
     */
    public Serializable deleteListItem(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String listSid = methodParams.getString(EXTRA_LIST_SID);
        // The list id and the item id come from two separate keys, and both are needed to address
        // the item.
        String sidListItem = methodParams.getString(EXTRA_SID);
        return new ListOpHandler(this).parseAndApply(
                apiClient.deleteListItem(listSid, sidListItem).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#setListItemComplete method
     */
    public Serializable setListItemComplete(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String listSid = methodParams.getString(EXTRA_LIST_SID);
        String sidListItem = methodParams.getString(EXTRA_SID);
        boolean complete = methodParams.getBoolean(EXTRA_BOOLEAN_FLAG);

        final AvocadoAPIResponse apiResponse = apiClient.setListItemComplete(listSid, sidListItem, complete);
        // On success the first response body is dropped and a second call, moveListItemToIndex,
        // runs with the same bundle, so the caller must also set EXTRA_POSITION; without it getInt
        // yields 0 and the item is moved to index 0. Only the second response is parsed.
        if (apiResponse.wasSuccess()) {
            return moveListItemToIndex(methodParams);
        } else {
            // On failure the server's response body is still parsed and applied, so whatever the
            // handler does with an error reply reaches the provider.
            return new ListOpHandler(this).parseAndApply(apiResponse.getResponse(), getContentResolver());
        }
    }

    /**
     * AvocadoAPIClient#setListItemImportant method
     */
    public Serializable setListItemImportant(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String listSid = methodParams.getString(EXTRA_LIST_SID);
        String sidListItem = methodParams.getString(EXTRA_SID);
        boolean important = methodParams.getBoolean(EXTRA_BOOLEAN_FLAG);

        final AvocadoAPIResponse apiResponse = apiClient.setListItemImportant(listSid, sidListItem, important);
        // Same two-call sequence as setListItemComplete: success triggers a move to EXTRA_POSITION
        // and parses that reply instead.
        if (apiResponse.wasSuccess()) {
            return moveListItemToIndex(methodParams);
        } else {
            return new ListOpHandler(this).parseAndApply(apiResponse.getResponse(), getContentResolver());
        }
    }

    /**
     * AvocadoAPIClient#updateListName method
     */
    public Serializable updateListName(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String listSid = methodParams.getString(EXTRA_LIST_SID);
        String name = methodParams.getString(EXTRA_NAME);

        return new ListOpHandler(this).parseAndApply(
                apiClient.updateListName(listSid, name).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#moveListItemToIndex method
     */
    public Serializable moveListItemToIndex(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String listSid = methodParams.getString(EXTRA_LIST_SID);
        String sidListItem = methodParams.getString(EXTRA_SID);
        // Defaults to 0 when EXTRA_POSITION is absent.
        int position = methodParams.getInt(EXTRA_POSITION);

        return new ListOpHandler(this).parseAndApply(
                apiClient.moveListItemToIndex(listSid, sidListItem, position).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#getMedia method
     */
    public Serializable getMedia(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        // Both default to 0 when absent; the before timestamp is also handed to MediaGetHandler's
        // constructor.
        long beforeTimestamp = methodParams.getLong(EXTRA_DATE_BEFORE);
        long afterTimestamp = methodParams.getLong(EXTRA_DATE_AFTER);

        return new MediaGetHandler(this, beforeTimestamp).parseAndApply(
                apiClient.getMedia(beforeTimestamp, afterTimestamp).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#deleteMedia method
     */
    public Serializable deleteMedia(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        String result = null;
        String mediaSid = methodParams.getString(EXTRA_SID);
        ContentValues optimisticValues = new ContentValues();
        // Stamping the current time as the deletion time hides the row before the server replies.
        optimisticValues.put("time_deleted", System.currentTimeMillis());
        // Mark it deleted in the Content Provider immediately. We assume this request
        // will be successful. If not, we set it to null (not deleted) again in the
        // finally block.
        getContentResolver()
                .update(AvocadoContract.MediaItems.CONTENT_URI, optimisticValues,
                        "sid=?", new String[]{mediaSid});
        AvocadoAPIClient apiClient = getApiClient();
        // Stays false unless the call returns a non-null successful response; if deleteMedia
        // throws, the finally block reverts the row and the exception still reaches onHandleIntent
        // as ERROR.
        boolean successfullyCommitted = false;
        AvocadoAPIResponse apiResponse = null;
        try {
            apiResponse = apiClient.deleteMedia(mediaSid);
            successfullyCommitted = apiResponse != null && apiResponse.wasSuccess();
        } finally {
            if (!successfullyCommitted) {
                // Either there was an error thrown from the web client, or the
                // server failed to process the deletion, either way, unmark the
                // item as deleted in the database, allowing it to reappear in the UI.
                optimisticValues.putNull("time_deleted");
                getContentResolver()
                        .update(AvocadoContract.MediaItems.CONTENT_URI, optimisticValues,
                                "sid=?", new String[]{mediaSid});
            } else {
                    /* The item was successfully deleted on the server, so go
                     * ahead and delete from the database and notify the provider.
                     */
                getContentResolver()
                        .delete(AvocadoContract.MediaItems.CONTENT_URI,
                                "sid=?",
                                new String[]{mediaSid});
                // Runs after the row is deleted, with a null body; the handler works from mediaSid
                // and its String result becomes EXTRA_DATA. A server failure without an exception
                // leaves result null.
                result = (String) new MediaDeleteHandler(this, mediaSid).parseAndApply(null, getContentResolver());
            }
        }

        return result;
    }


    /**
     * AvocadoAPIClient#retrieveTotalMediaCount method
     */
    public Serializable getMediaTotalCount(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        // The count is autoboxed and returned as is, with no handler and no provider writes.
        Integer result = apiClient.retrieveTotalMediaCount();

        return result;
    }

    /**
     * AvocadoAPIClient#getCalendarEvents method
     */
    private Serializable getCalendarEvents(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        // Null when absent; a value of another type throws ClassCastException, which is reported
        // as ERROR.
        Date startAt = (Date) methodParams.getSerializable(EXTRA_DATE_START_AT);
        int days = methodParams.getInt(EXTRA_DAYS);
        String sid = methodParams.getString(EXTRA_SID);

        return new CalendarEventsHandler(this).parseAndApply(
                apiClient.getCalendarEvents(startAt, days, sid).getResponse(), getContentResolver());
    }

    /**
     * AvocadoAPIClient#getActivitiesAndBookmarkedActivities method
     */
    public Serializable getActivities(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        // EXTRA_DATE_BEFORE supplies the start and EXTRA_DATE_AFTER the end of the requested
        // range.
        Date startAt = (Date) methodParams.getSerializable(EXTRA_DATE_BEFORE);
        Date endAt = (Date) methodParams.getSerializable(EXTRA_DATE_AFTER);
        final String response = apiClient.getActivitiesAndBookmarkedActivities(startAt, endAt).getResponse();
        // The whole response body is logged at debug level before parsing.
        Log.d(LOG_TAG, "Messages received:\n\n" + response);
        return new MessageNotificationsHandler(this).parseAndApply(response, getContentResolver());
    }

    /**
     * AvocadoAPIClient#deleteActivity method
     */
    public Serializable deleteActivity(Bundle methodParams) throws AvocadoAPIException, AvocadoNotLoggedInException {
        AvocadoAPIClient apiClient = getApiClient();
        String sid = methodParams.getString(EXTRA_SID);

        // The response is ignored, so only a thrown exception reports a failure; the method
        // returns null, and no EXTRA_DATA is ever sent.
        apiClient.deleteActivity(sid);

        return null;
    }

    /**
     * Wraps the possibly null receiver from the intent so callers can fire statuses without
     * checking it.
     */
    private class StatusNotificator {
        private ResultReceiver mReceiver;

        public StatusNotificator(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        /**
         * With no receiver, the status is dropped without error.
         */
        public void fireStatus(int status, Bundle data) {
            if (mReceiver != null) {
                mReceiver.send(status, data);
            }
        }

        public void fireStatus(int status) {
            fireStatus(status, Bundle.EMPTY);
        }

        /**
         * Builds and sends a bundle only when both the receiver and the exception are non-null; a
         * null exception sends nothing at all.
         */
        public void fireStatus(int status, Exception e) {
            if (mReceiver != null) {
                Bundle data = new Bundle();
                if (e != null) {
                    data.putSerializable(EXTRA_EXCEPTION, e);
                    fireStatus(status, data);
                }
            }
        }

        /**
         * Cancellation reuses the FINISHED code, marked by EXTRA_CANCELED set to true.
         */
        public void fireCancel() {
            Bundle data = new Bundle();
            data.putBoolean(EXTRA_CANCELED, true);
            fireStatus(STATUS_FINISHED, data);
        }
    }
}
