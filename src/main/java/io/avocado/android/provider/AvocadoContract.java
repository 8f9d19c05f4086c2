package io.avocado.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import io.avocado.android.util.LogUtils;

import java.util.List;

public class AvocadoContract {

    /**
     * Content URIs resolve to the provider registered under this authority, and every URI below is
     * built from it.
     */
    public static final String CONTENT_AUTHORITY = "io.avocado.android";

    /**
     * Both are negative, so they differ from each other and from any non-negative time value.
     */
    public static final long UPDATED_UNKNOWN = -1;
    public static final long UPDATED_NEVER = -2;

    /**
     * Package-visible tag used when getId fails to parse an id.
     */
    static final String LOG_TAG = LogUtils.makeLogTag(AvocadoContract.class);

    /**
     * Path segments are private; outside code reaches tables only through the CONTENT_URI
     * constants and build methods below.
     */
    private static final String PATH_LISTS = "lists";
    private static final String PATH_LIST_ITEMS = "list_items";
    private static final String PATH_MEDIA = "media";
    private static final String PATH_CALENDAR_EVENTS = "calendar_events";
    private static final String PATH_CALENDAR_EVENT_USERS = "calendar_event_users";
    private static final String PATH_CALENDAR_EVENT_REMINDERS = "calendar_event_reminders";
    private static final String PATH_MESSAGE_ITEMS = "message_items";

    public static final Uri BASE_CONTENT_URI = Uri
            .parse("content://" + CONTENT_AUTHORITY);

    /**
     * Inherited by every column interface below, directly or through CalendarEventsColumns, so all
     * tables name these three columns the same way.
     */
    public interface SyncColumns {

        /**
         * String ID from server.
         */
        String SID = "sid";

        /**
         * Checks whether model was created on server
         */
        String CREATED = "created";

        /**
         * Checks whether model was updated on server
         */
        String UPDATED = "updated";
    }

    public interface ListsColumns extends SyncColumns {

        String NAME = "name";

        String TIME_UPDATED = "time_updated";

        String TIME_CREATED = "time_created";

        /**
         * Items count, available only when using with_items_count cursor.
         */
        String ITEMS_COUNT = "items_count";
    }

    /**
     * An item points to its list twice, by local row id in LIST_ID and by server string id in
     * LIST_SID.
     */
    public interface ListItemsColumns extends SyncColumns {

        String LIST_ID = "list_id";

        String LIST_SID = "list_sid";

        String NAME = "name";

        String COMPLETE = "complete";

        String IMPORTANT = "important";

        String POSITION = "position";

        String UPDATE_TIME = "update_time";

        String USER_SID = "user_sid";

        /**
         * These image column names match those in MediaItemsColumns; the two interfaces are
         * unrelated, so each declares its own copy.
         */
        String IMAGE_URL_SMALL = "image_url_small";
        String IMAGE_URL_MEDIUM = "image_url_medium";
        String IMAGE_URL_LARGE = "image_url_large";
        String IMAGE_URL_TINY = "image_url_tiny";
        String IMAGE_URL_FULL_SIZE = "image_url_full_size";
        String IMAGE_INFO_SIZE = "image_info_size";
        String IMAGE_INFO_FORMAT = "image_info_format";
        String IMAGE_INFO_WIDTH = "image_info_width";
        String IMAGE_INFO_HEIGHT = "image_info_height";
        String IMAGE_INFO_ASPECT_RATIO = "image_info_aspect_ratio";

    }

    /**
     * Holds the same image columns as list items, plus video URL and size.
     */
    public interface MediaItemsColumns extends SyncColumns {
        String USER_SID = "user_sid";
        String CAPTION = "caption";
        String TIME_CREATED = "time_created";
        String TIME_DELETED = "time_deleted";
        String TIME_UPDATED = "time_updated";
        String FILE_NAME = "file_name";
        String IMAGE_URL_SMALL = "image_url_small";
        String IMAGE_URL_MEDIUM = "image_url_medium";
        String IMAGE_URL_LARGE = "image_url_large";
        String IMAGE_URL_TINY = "image_url_tiny";
        String IMAGE_INFO_ASPECT_RATIO = "image_info_aspect_ratio";
        String IMAGE_INFO_FORMAT = "image_info_format";
        String IMAGE_INFO_HEIGHT = "image_info_height";
        String IMAGE_INFO_SIZE = "image_info_size";
        String IMAGE_INFO_WIDTH = "image_info_width";
        String VIDEO_URL = "video_url";
        String VIDEO_HEIGHT = "video_height";
        String VIDEO_WIDTH = "video_width";
        String IMAGE_URL_FULL_SIZE = "image_url_full_size";
    }

    public interface CalendarEventsColumns extends SyncColumns {

        String TITLE = "title";
        String END_TIME = "end_time";
        String START_TIME = "start_time";
        String ALL_DAY = "all_day";
        String DESCRIPTION = "description";
        String LOCATION = "location";
        String TIMEZONE = "timezone";
        String REPEAT = "repeat";
        String IS_GOOGLE = "is_google";
        String TIME_UPDATED = "time_updated";
        String TIME_CREATED = "time_created";
        String RECURRING_EVENT_ID = "recurring_event_id";
        String ATTENDING = "attending";

    }

    /**
     * Like reminders, a user row names its event by both local id and server sid.
     */
    public interface CalendarEventUsersColumns extends SyncColumns {

        String USER_SID = "user_sid";
        String CALENDAR_EVENT_ID = "calendar_event_id";
        String CALENDAR_EVENT_SID = "calendar_event_sid";

    }

    public interface CalendarEventRemindersColumns extends SyncColumns {

        String USER_SID = "user_sid";
        String CALENDAR_EVENT_ID = "calendar_event_id";
        String CALENDAR_EVENT_SID = "calendar_event_sid";
        String TYPE = "type";
        String INTERVAL = "interval";

    }

    /**
     * Adds reminder fields to the event columns, each prefixed reminder_ so they cannot clash with
     * the event's own SID or with the TYPE and INTERVAL names in CalendarEventRemindersColumns.
     */
    public interface CalendarEventWithRemindersColumns extends CalendarEventsColumns {

        String REMINDER_SID = "reminder_sid";
        String REMINDER_TYPE = "reminder_type";
        String REMINDER_INTERVAL = "reminder_interval";
        String REMINDER_USER_SID = "reminder_user_sid";

    }

    /**
     * Declares no TIME_UPDATED, so the MessageItems sorts use TIME_CREATED with _ID as tie-break.
     */
    public interface MessageItemsColumns extends SyncColumns {

        String ACTIVITY_ID = "activity_id";
        String ACTIVITY_NAME = "activity_name";
        String TEXT_OR_CAPTION = "text_or_caption";
        String TIME_CREATED = "time_created";
        String USER_ID = "user_id";
        String BOOKMARKED = "bookmarked";
        String KISSES = "kisses";
        String MEDIA_URI = "media_uri";
        String IMAGE_URL_LARGE = "image_url_large";
        String IMAGE_URL_MEDIUM = "image_url_medium";
        String IMAGE_URL_SMALL = "image_url_small";
        String IMAGE_URL_TINY = "image_url_tiny";
        String IMAGE_WIDTH = "image_width";
        String IMAGE_HEIGHT = "image_height";
        String THUMBNAIL_URL = "thumbnail_url";
        String VIDEO_URL = "video_url";
        String TYPE = "type";
        String STATUS_TYPE = "status_type";
        String ACTION = "action";
        String SEND_STATE = "send_state";
        String ADD_BEHAVIOR = "add_behavior";
        String LOCATION_NAME = "location_name";
        String LOCATION_ADDRESS = "location_address";
        String LOCATION_LAT = "location_lat";
        String LOCATION_LNG = "location_lng";

    }

    /**
     * True only when the ContactsContract.CALLER_IS_SYNCADAPTER query parameter is exactly "true";
     * a missing parameter yields null and false, and so do "TRUE" or "1".
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
                uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /**
     * Superclass of every table class, giving each one static helpers that pull the id segment out
     * of an item URI.
     */
    public static class BaseContent {

        public static String getStringId(Uri uri) {

            String res = null;

            List<String> segments = uri.getPathSegments();
            if (segments.size() > 1) {
                res = uri.getPathSegments().get(1);
            }

            return res;
        }

        /**
         * Returns 0 both when there is no second segment and when that segment is not a valid
         * long, including values too large for a long, which Long.parseLong rejects. For example,
         * .../lists/42 gives 42, .../lists gives 0, and .../lists/7/list_items gives 7, the list's
         * id. A result of 0 therefore cannot be told apart from a row whose id is 0.
         */
        public static long getId(Uri uri) {

            long res = 0l;

            String id = getStringId(uri);

            if (id != null) {
                try {
                    res = Long.parseLong(id);
                } catch (Exception ex) {

                    LogUtils.LOGD(LOG_TAG, "Unable to parse the id", ex);
                }
            }

            return res;
        }

    }

    /**
     * Lists table contains info about lists
     */
    public static class Lists extends BaseContent implements ListsColumns,
            BaseColumns {

        /**
         * Sort strings are ORDER BY fragments made of the column, a direction and a trailing
         * space, e.g. "time_updated ASC ".
         */
        public static final String TIME_UPDATED_ASC_SORT = TIME_UPDATED
                + " ASC ";

        public static final String TIME_UPDATED_DESC_SORT = TIME_UPDATED
                + " DESC ";

        public static final String NAME_ASC_SORT = NAME + " ASC ";

        public static final String NAME_DESC_SORT = NAME + " DESC ";

        /**
         * Same text as TIME_UPDATED_DESC_SORT: the most recently updated lists come first.
         */
        public static final String DEFAULT_SORT = TIME_UPDATED + " DESC ";

        /**
         * MIME type for lists.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.list";

        /**
         * MIME type for individual list.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.list";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LISTS).build();

        /**
         * Its second segment is the fixed word with_items_count, so getId on this URI logs a parse
         * failure and returns 0.
         */
        public static final Uri CONTENT_WITH_ITEMS_COUNT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_LISTS).appendPath("with_items_count")
                .build();

        public static Uri buildListUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }

        /**
         * Nests the items of one list under it: listId 7 gives .../lists/7/list_items, unlike the
         * top-level ListItems.CONTENT_URI at .../list_items.
         */
        public static Uri buildListItemsUri(long listId) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(listId))
                    .appendPath(AvocadoContract.PATH_LIST_ITEMS).build();
        }

    }

    /**
     * Items addressed by their own id at the top-level list_items path, e.g. buildListItemUri(5)
     * gives .../list_items/5.
     */
    public static class ListItems extends BaseContent implements
            ListItemsColumns, BaseColumns {

        /**
         * Sorts by smaller COMPLETE first, then larger IMPORTANT, then ascending POSITION; so a
         * row with complete 0 and important 1 precedes one with 0 and 0, and both precede any row
         * with complete 1.
         */
        public static final String DEFAULT_SORT = COMPLETE + " ASC, " + IMPORTANT
                + " DESC, " + POSITION + " ASC ";

        /**
         * MIME type for list items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.list_items";

        /**
         * MIME type for individual list item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.list_items";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LIST_ITEMS).build();

        public static Uri buildListItemUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }
    }

    public static class MediaItems extends BaseContent implements
            MediaItemsColumns, BaseColumns {

        /**
         * Most recently updated media first.
         */
        public static final String DEFAULT_SORT = TIME_UPDATED + " DESC ";

        /**
         * MIME type for media items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.media";

        /**
         * MIME type for individual media item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.media";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MEDIA).build();

        public static Uri buildMediaItemUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }
    }

    public static class CalendarEvents extends BaseContent implements
            CalendarEventsColumns, BaseColumns {

        /**
         * Earliest start time first.
         */
        public static final String DEFAULT_SORT = START_TIME + " ASC ";

        /**
         * MIME type for calendar events.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.calendar_events";

        /**
         * MIME type for individual calendar event.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.calendar_events";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CALENDAR_EVENTS).build();

        /**
         * Like the lists count URI, its fixed second segment makes getId return 0.
         */
        public static final Uri CONTENT_WITH_REMINDERS_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_CALENDAR_EVENTS)
                .appendPath("with_reminders").build();

        public static Uri buildCalendarEventUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }
    }

    /**
     * Declares no DEFAULT_SORT, unlike the lists, media, event and message classes.
     */
    public static class CalendarEventUsers extends BaseContent implements
            CalendarEventUsersColumns, BaseColumns {

        /**
         * MIME type for calendar event users.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.calendar_event_users";

        /**
         * MIME type for individual calendar event user.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.calendar_event_users";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CALENDAR_EVENT_USERS).build();

        /**
         * For example, id 3 gives .../calendar_event_users/3, one row, built the same way as the
         * other item builders.
         */
        public static Uri buildCalendarEventUsersUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }
    }

    public static class CalendarEventReminders extends BaseContent implements
            CalendarEventRemindersColumns, BaseColumns {

        /**
         * MIME type for calendar event reminders.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.calendar_event_reminders";

        /**
         * MIME type for individual calendar event reminder.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.calendar_event_reminders";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CALENDAR_EVENT_REMINDERS).build();

        /**
         * For example, id 3 gives .../calendar_event_reminders/3.
         */
        public static Uri buildCalendarEventRemindersUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }
    }

    public static class MessageItems extends BaseContent implements
            MessageItemsColumns, BaseColumns {

        /**
         * Oldest message first; _ID breaks ties between rows with equal TIME_CREATED, so the order
         * stays stable.
         */
        public static final String DEFAULT_SORT = TIME_CREATED + " ASC, " + _ID + " ASC ";

        /**
         * Both keys descending: newest first, with the _ID tie-break reversed as well.
         */
        public static final String REVERSE_SORT = TIME_CREATED + " DESC, " + _ID + " DESC ";

        /**
         * MIME type for message items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.avocado.message_items";

        /**
         * MIME type for individual message item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.avocado.message_items";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MESSAGE_ITEMS).build();

        public static Uri buildMessageItemUri(long id) {

            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                    .build();
        }
    }

}
