/*
 * Builds and maintains the app's local SQLite schema through SQLiteOpenHelper: seven tables, two
 * read-only views, triggers, and indexes. The triggers stamp julian-day created/updated times and
 * resolve local integer ids from server sids. On first open, onCreate issues every statement. When
 * the stored version differs from DATABASE_VERSION, onUpgrade drops all triggers, views and tables
 * and calls onCreate again, so any schema change discards local data. deleteDatabase removes the
 * file outright, and the next open of the database rebuilds it through onCreate. Table and view
 * names live in package-visible nested interfaces so other classes in the provider package can
 * build queries against them.
 */
package io.avocado.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.avocado.android.util.LogUtils;

/**
 * The helper opens the database lazily. The first getWritableDatabase or getReadableDatabase call
 * runs onCreate or onUpgrade, and SQLiteOpenHelper runs that call inside a transaction, so a
 * failing statement rolls the whole step back.
 */
public class AvocadoDatabase extends SQLiteOpenHelper {

    /**
     * Tag used only by the debug and warning logs in onUpgrade.
     */
    private static final String LOG_TAG = LogUtils.makeLogTag(AvocadoDatabase.class);

    /**
     * Shared by the constructor and deleteDatabase, so both always refer to the same file;
     * renaming it makes the helper open a new, empty file.
     */
    private static final String DATABASE_NAME = "avocado.db";

    // IMPORTANT: Remember to increment whenever you make changes to the schema!
    private static final int DATABASE_VERSION = 11;

    /**
     * Interface fields are implicitly public static final, so these names are compile-time
     * constants readable from anywhere in the package.
     */
    interface Tables {

        String LISTS = "lists";
        String LIST_ITEMS = "list_items";
        String MEDIA_ITEMS = "media_items";
        String CALENDAR_EVENT_USERS = "calendar_event_users";
        String CALENDAR_EVENT_REMINDERS = "calendar_event_reminders";
        String CALENDAR_EVENTS = "calendar_events";
        String MESSAGE_ITEMS = "message_items";
    }

    /**
     * Views are read-only query shapes built from the tables above; they are rebuilt, not
     * migrated, whenever the schema is recreated.
     */
    interface TableViews {

        String VIEW_LISTS_WITH_ITEM_COUNTS = "view_lists_with_item_counts";
        String VIEW_CALENDAR_EVENTS_WITH_REMINDERS = "view_calendar_events_with_reminders";
    }

    /**
     * Names are kept so onUpgrade can drop each trigger by the same string onCreate used to create
     * it.
     */
    private interface Triggers {

        // List triggers
        String LIST_INSERT = "TR_lists_INSERT";
        String LIST_UPDATE = "TR_lists_UPDATE";
        String LIST_DELETE = "TR_lists_DELETE";

        // List item triggers
        String LIST_ITEM_INSERT = "TR_list_items_INSERT";
        String LIST_ITEM_UPDATE = "TR_list_items_UPDATE";

        // Media triggers
        String MEDIA_ITEMS_INSERT = "TR_media_items_INSERT";
        String MEDIA_ITEMS_UPDATE = "TR_media_items_UPDATE";

        // Calendar event triggers
        String CALENDAR_EVENT_INSERT = "TR_calendar_events_INSERT";
        String CALENDAR_EVENT_UPDATE = "TR_calendar_events_UPDATE";
        String CALENDAR_EVENT_DELETE = "TR_calendar_events_DELETE";
        String CALENDAR_EVENT_USERS_INSERT = "TR_calendar_event_users_INSERT";
        String CALENDAR_EVENT_REMINDERS_INSERT = "TR_calendar_event_reminders_INSERT";

        // Message items triggers
        String MESSAGE_ITEMS_INSERT = "TR_message_items_INSERT";
        String MESSAGE_ITEMS_UPDATE = "TR_message_items_UPDATE";
        String MESSAGE_ITEMS_DELETE = "TR_message_items_DELETE";
    }

    /**
     * onUpgrade never drops these by name; SQLite removes a table's indexes when the table itself
     * is dropped.
     */
    private interface Indexes {

        // List Indexes
        String LIST_TIME_UPDATED = "IDX_lists_time_updated";
        String LIST_NAME = "IDX_lists_name";

        // List item indexes
        String LIST_ITEM_LIST_ID = "IDX_list_items_list_id";
        String LIST_ITEM_LIST_SID = "IDX_list_items_list_sid";
        String LIST_ITEM_POSITION = "IDX_list_items_position";
        String LIST_ITEM_UPDATE_TIME = "IDX_list_items_update_time";

        // Media Indexes
        String MEDIA_TIME_UPDATED = "IDX_media_items_time_updated";
        String MEDIA_TIME_DELETED = "IDX_media_items_time_deleted";

        // Calendar Event Indexes
        String CALENDAR_EVENT_START_TIME = "IDX_calendar_events_start_time";
        String CALENDAR_EVENT_USERS_CALENDAR_EVENT_ID = "IDX_calendar_event_users_calendar_event_id";
        String CALENDAR_EVENT_REMINDERS_CALENDAR_EVENT_ID = "IDX_calendar_event_reminders_calendar_event_id";

        // Message Indexes
        String MESSAGE_TIME_CREATED = "IDX_message_items_time_created";
    }

    /**
     * Passing null as the cursor factory makes queries return the platform's default cursor type.
     */
    public AvocadoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Tables are created first because each trigger and index names a table that must already
     * exist when its CREATE statement runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // created and updated hold julian-day REALs written by the triggers below, while
        // time_created and time_updated are plain integers the caller supplies. UNIQUE(sid) makes
        // a second insert with an existing non-null sid fail with a constraint error, but several
        // NULL sids are allowed.
        db.execSQL("CREATE TABLE " + Tables.LISTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created REAL NULL,"
                + "updated REAL NULL,"
                + "sid TEXT,"
                + "name TEXT,"
                + "time_created INTEGER,"
                + "time_updated INTEGER,"
                + "UNIQUE (sid))");

        // list_id is overwritten by the insert trigger from list_sid. complete and important are
        // NOT NULL with default 0, so omitting them stores 0, but inserting an explicit null
        // fails.
        db.execSQL("CREATE TABLE " + Tables.LIST_ITEMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created REAL NULL,"
                + "updated REAL NULL,"
                + "sid TEXT,"
                + "list_id INTEGER,"
                + "list_sid TEXT,"
                + "name TEXT,"
                + "position INTEGER,"
                + "complete INTEGER DEFAULT 0 NOT NULL,"
                + "important INTEGER DEFAULT 0 NOT NULL,"
                + "user_sid TEXT,"
                + "update_time INTEGER,"
                + "image_url_tiny TEXT,"
                + "image_url_full_size TEXT,"
                + "image_url_small TEXT,"
                + "image_url_large TEXT,"
                + "image_url_medium TEXT,"
                + "image_info_width INTEGER,"
                + "image_info_height INTEGER,"
                + "image_info_aspect_ratio REAL,"
                + "image_info_format TEXT,"
                + "image_info_size INTEGER,"
                + "UNIQUE (sid))");

        // time_deleted is a plain nullable column with its own index, so queries can filter or
        // order on it.
        db.execSQL("CREATE TABLE " + Tables.MEDIA_ITEMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created REAL NULL,"
                + "updated REAL NULL,"
                + "sid TEXT,"
                + "user_sid TEXT,"
                + "caption TEXT,"
                + "file_name TEXT,"
                + "image_url_tiny TEXT,"
                + "image_url_full_size TEXT,"
                + "image_url_small TEXT,"
                + "image_url_large TEXT,"
                + "image_url_medium TEXT,"
                + "image_info_width INTEGER,"
                + "image_info_height INTEGER,"
                + "image_info_aspect_ratio REAL,"
                + "image_info_format TEXT,"
                + "image_info_size INTEGER,"
                + "time_created INTEGER,"
                + "time_updated INTEGER,"
                + "time_deleted INTEGER,"
                + "video_url TEXT,"
                + "video_width INTEGER,"
                + "video_height INTEGER,"
                + "UNIQUE (sid))");

        // all_day and is_google are INTEGER columns; SQLite has no boolean type, so callers store
        // 0 or 1 here.
        db.execSQL("CREATE TABLE " + Tables.CALENDAR_EVENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created REAL NULL,"
                + "updated REAL NULL,"
                + "sid TEXT,"
                + "start_time INTEGER,"
                + "end_time INTEGER,"
                + "title TEXT,"
                + "description TEXT,"
                + "location TEXT,"
                + "repeat TEXT,"
                + "time_created INTEGER,"
                + "time_updated INTEGER,"
                + "all_day INTEGER,"
                + "is_google INTEGER,"
                + "timezone TEXT,"
                + "recurring_event_id TEXT,"
                + "UNIQUE (sid))");

        // Each row links one user_sid to one event. Callers supply calendar_event_sid, and
        // calendar_event_id is filled from it by the insert trigger below.
        db.execSQL("CREATE TABLE " + Tables.CALENDAR_EVENT_USERS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sid TEXT,"
                + "calendar_event_id INTEGER,"
                + "calendar_event_sid TEXT,"
                + "user_sid TEXT,"
                + "UNIQUE (sid))");

        // Like the users table, a reminder carries the event's sid, and the integer
        // calendar_event_id is resolved after insert by a trigger.
        db.execSQL("CREATE TABLE " + Tables.CALENDAR_EVENT_REMINDERS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sid TEXT,"
                + "calendar_event_id INTEGER,"
                + "calendar_event_sid TEXT,"
                + "user_sid TEXT,"
                + "interval INTEGER,"
                + "type TEXT,"
                + "UNIQUE (sid))");

        // Message rows carry no integer link to other tables; image, video and location fields are
        // stored flat in the row rather than in separate tables.
        db.execSQL("CREATE TABLE " + Tables.MESSAGE_ITEMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created REAL NULL,"
                + "updated REAL NULL,"
                + "sid TEXT,"
                + "action TEXT,"
                + "time_created INTEGER,"
                + "type TEXT,"
                + "user_id TEXT,"
                + "bookmarked TEXT,"
                + "text_or_caption TEXT,"
                + "thumbnail_url TEXT,"
                + "activity_id TEXT,"
                + "activity_name TEXT,"
                + "image_url_tiny TEXT,"
                + "image_url_small TEXT,"
                + "image_url_medium TEXT,"
                + "image_url_large TEXT,"
                + "image_width INTEGER,"
                + "image_height INTEGER,"
                + "kisses TEXT,"
                + "video_url TEXT,"
                + "add_behavior TEXT,"
                + "status_type TEXT,"
                + "location_address TEXT,"
                + "location_name TEXT,"
                + "location_lat FLOAT,"
                + "location_lng FLOAT,"
                + "send_state TEXT,"
                + "media_uri TEXT,"
                + "UNIQUE (sid))");

        // A correlated subquery counts items per list row. count(*) over no rows is 0, so an empty
        // list shows items_count 0. Items whose list_id stayed NULL are not counted. Example: list
        // _id 3 with two items having list_id 3 yields items_count 2.
        db.execSQL("CREATE VIEW " + TableViews.VIEW_LISTS_WITH_ITEM_COUNTS + " AS SELECT "
                + Tables.LISTS + ".*," + " (select count(*) from " + Tables.LIST_ITEMS + " where "
                + Tables.LIST_ITEMS + ".list_id = "
                + Tables.LISTS + "._id)"
                + " AS items_count"
                + " FROM " + Tables.LISTS);

        // The left outer join yields one row per reminder, so an event with two reminders appears
        // twice and an event with none appears once with null reminder columns. attending
        // comma-joins the event's user_sids and is null when it has none. Example: users a and b
        // with two reminders give two rows, each with attending "a,b"; the order of names inside
        // the string is not fixed.
        db.execSQL("CREATE VIEW " + TableViews.VIEW_CALENDAR_EVENTS_WITH_REMINDERS + " AS "
                + "select " + Tables.CALENDAR_EVENTS + ".*, "
                + Tables.CALENDAR_EVENT_REMINDERS + ".sid"
                + " as reminder_sid, "
                + Tables.CALENDAR_EVENT_REMINDERS + ".user_sid"
                + " as reminder_user_sid, "
                + Tables.CALENDAR_EVENT_REMINDERS + ".interval"
                + " as reminder_interval, "
                + Tables.CALENDAR_EVENT_REMINDERS + ".type"
                + " as reminder_type, "
                + "(select group_concat(" + Tables.CALENDAR_EVENT_USERS + ".user_sid, ',')"
                + " from " + Tables.CALENDAR_EVENT_USERS + " where " + Tables.CALENDAR_EVENT_USERS + ".calendar_event_id = " +
                Tables.CALENDAR_EVENTS + "._id GROUP BY " + Tables.CALENDAR_EVENT_USERS + ".calendar_event_id)"
                + " as attending"
                + " from " + Tables.CALENDAR_EVENTS + " left outer join " + Tables.CALENDAR_EVENT_REMINDERS + " on "
                + Tables.CALENDAR_EVENTS + "._id = " + Tables.CALENDAR_EVENT_REMINDERS + ".calendar_event_id;"
        );

        // Runs after the row exists, so any created or updated values the caller passed are
        // replaced. The inner UPDATE also fires the update trigger, but with SQLite's
        // recursive_triggers off by default, that trigger's own write does not re-fire it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.LIST_INSERT + " AFTER INSERT ON "
                + Tables.LISTS + " begin update " + Tables.LISTS + " set created=julianday(),"
                + "updated=julianday() " + "where " + Tables.LISTS + "._id = new._id; end;");

        // Fires on any column change, so even a position or name edit refreshes updated.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.LIST_UPDATE + " AFTER UPDATE ON "
                + Tables.LISTS + " begin update " + Tables.LISTS + " set updated=julianday()"
                + " where " + Tables.LISTS + "._id = old._id; end;");

        // Cascades by list_id only. Items whose list_id was never resolved, because it is NULL,
        // survive the parent list's deletion.
        db.execSQL("CREATE TRIGGER " + Triggers.LIST_DELETE + " AFTER DELETE ON " + Tables.LISTS
                + " BEGIN DELETE FROM " + Tables.LIST_ITEMS + " "
                + " WHERE " + Tables.LIST_ITEMS + ".list_id=old._id; END;");

        // Descending order matches a most-recently-updated-first listing.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LIST_TIME_UPDATED + " on " + Tables.LISTS + " ("
                + "time_updated desc);");

        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LIST_NAME + " on " + Tables.LISTS + " ("
                + "name desc);");

        // Replaces list_id with the _id of the list whose sid equals the item's list_sid,
        // discarding any list_id the caller gave. If that list is not inserted yet, the subquery
        // yields NULL and nothing backfills it later. Example: list sid L1 stored with _id 5 gives
        // each new item with list_sid L1 a list_id of 5.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.LIST_ITEM_INSERT + " AFTER INSERT ON "
                + Tables.LIST_ITEMS + " begin update " + Tables.LIST_ITEMS + " set created=julianday(),"
                + "updated=julianday(),list_id=" + " (select _id from " + Tables.LISTS
                + " where sid=new.list_sid)"
                + " where " + Tables.LIST_ITEMS + "._id = new._id; end;");

        // Only updated changes; list_id is not re-resolved when list_sid is edited.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.LIST_ITEM_UPDATE + " AFTER UPDATE ON "
                + Tables.LIST_ITEMS + " begin update " + Tables.LIST_ITEMS + " set updated=julianday()"
                + " where " + Tables.LIST_ITEMS + "._id = old._id; end;");

        // Serves the view's count subquery and the LIST_DELETE cascade, both of which filter on
        // list_id.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LIST_ITEM_LIST_ID + " on " + Tables.LIST_ITEMS + " ("
                + "list_id asc);");

        // Covers lookups of items by the server-side list sid before list_id is known.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LIST_ITEM_LIST_SID + " on " + Tables.LIST_ITEMS + " ("
                + "list_sid asc);");

        // Supports ordering items by position within a list.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LIST_ITEM_POSITION + " on " + Tables.LIST_ITEMS + " ("
                + "position asc);");

        // Supports filtering or sorting items on the caller-supplied update_time.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.LIST_ITEM_UPDATE_TIME + " on " + Tables.LIST_ITEMS + " ("
                + "update_time asc);");

        // Same stamping pattern as lists: both julian-day columns are set after insert, overriding
        // caller values.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.MEDIA_ITEMS_INSERT + " AFTER INSERT ON "
                + Tables.MEDIA_ITEMS + " begin update " + Tables.MEDIA_ITEMS + " set created=julianday(),"
                + "updated=julianday()" + " where " + Tables.MEDIA_ITEMS + "._id = new._id; end;");

        // Any update to a media row refreshes its updated column.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.MEDIA_ITEMS_UPDATE + " AFTER UPDATE ON "
                + Tables.MEDIA_ITEMS + " begin update " + Tables.MEDIA_ITEMS + " set updated=julianday()"
                + " where " + Tables.MEDIA_ITEMS + "._id = old._id; end;");

        // Descending order suits newest-updated-first queries on media.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.MEDIA_TIME_UPDATED + " on " + Tables.MEDIA_ITEMS + " ("
                + "time_updated desc);");

        // Lets queries that filter on time_deleted avoid a full scan of the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.MEDIA_TIME_DELETED + " on " + Tables.MEDIA_ITEMS + " ("
                + "time_deleted asc);");

        // Stamps created and updated on new events, the same as the other content tables.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.CALENDAR_EVENT_INSERT + " AFTER INSERT ON "
                + Tables.CALENDAR_EVENTS + " begin update " + Tables.CALENDAR_EVENTS + " set created=julianday(),"
                + "updated=julianday()" + " where " + Tables.CALENDAR_EVENTS + "._id = new._id; end;");

        // Any update to an event refreshes its updated column.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.CALENDAR_EVENT_UPDATE + " AFTER UPDATE ON "
                + Tables.CALENDAR_EVENTS + " begin update " + Tables.CALENDAR_EVENTS + " set updated=julianday()"
                + " where " + Tables.CALENDAR_EVENTS + "._id = old._id; end;");

        // Removes attendees and reminders tied to the deleted event's _id. Rows whose
        // calendar_event_id stayed NULL are left behind.
        db.execSQL("CREATE TRIGGER " + Triggers.CALENDAR_EVENT_DELETE + " AFTER DELETE ON " + Tables.CALENDAR_EVENTS
                + " BEGIN DELETE FROM " + Tables.CALENDAR_EVENT_USERS + " "
                + " WHERE " + Tables.CALENDAR_EVENT_USERS + ".calendar_event_id=old._id;"
                + " DELETE FROM " + Tables.CALENDAR_EVENT_REMINDERS + " "
                + " WHERE " + Tables.CALENDAR_EVENT_REMINDERS + ".calendar_event_id=old._id; END;");

        // Resolves calendar_event_id from calendar_event_sid. Callers must insert the event first,
        // or the id is stored as NULL and the row drops out of the view's attending list and the
        // delete cascade.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.CALENDAR_EVENT_USERS_INSERT + " AFTER INSERT ON "
                + Tables.CALENDAR_EVENT_USERS + " begin update " + Tables.CALENDAR_EVENT_USERS + " set calendar_event_id=" + " (select _id from " + Tables.CALENDAR_EVENTS
                + " where sid=new.calendar_event_sid)"
                + " where " + Tables.CALENDAR_EVENT_USERS + "._id = new._id; end;");

        // Same sid-to-id resolution as for users. A reminder inserted before its event gets a NULL
        // calendar_event_id, so the view's join and the delete cascade never see it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.CALENDAR_EVENT_REMINDERS_INSERT + " AFTER INSERT ON "
                + Tables.CALENDAR_EVENT_REMINDERS + " begin update " + Tables.CALENDAR_EVENT_REMINDERS + " set calendar_event_id=" + " (select _id from " + Tables.CALENDAR_EVENTS
                + " where sid=new.calendar_event_sid)"
                + " where " + Tables.CALENDAR_EVENT_REMINDERS + "._id = new._id; end;");

        // Supports range queries and sorting of events by start_time.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.CALENDAR_EVENT_START_TIME + " on " + Tables.CALENDAR_EVENTS + " ("
                + "start_time asc);");

        // Serves the view's attending subquery and the event-delete cascade.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.CALENDAR_EVENT_USERS_CALENDAR_EVENT_ID + " on " + Tables.CALENDAR_EVENT_USERS + " ("
                + "calendar_event_id asc);");

        // Serves the view's left join and the event-delete cascade on reminders.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.CALENDAR_EVENT_REMINDERS_CALENDAR_EVENT_ID + " on " + Tables.CALENDAR_EVENT_REMINDERS + " ("
                + "calendar_event_id asc);");

        // Stamps created and updated on new messages, the same as the other content tables.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.MESSAGE_ITEMS_INSERT + " AFTER INSERT ON "
                + Tables.MESSAGE_ITEMS + " begin update " + Tables.MESSAGE_ITEMS + " set created=julianday(),"
                + "updated=julianday()" + " where " + Tables.MESSAGE_ITEMS + "._id = new._id; end;");

        // Any update to a message refreshes its updated column.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.MESSAGE_ITEMS_UPDATE + " AFTER UPDATE ON "
                + Tables.MESSAGE_ITEMS + " begin update " + Tables.MESSAGE_ITEMS + " set updated=julianday()"
                + " where " + Tables.MESSAGE_ITEMS + "._id = old._id; end;");

        db.execSQL("CREATE TRIGGER " + Triggers.MESSAGE_ITEMS_DELETE + " AFTER DELETE ON " + Tables.MESSAGE_ITEMS
                + " BEGIN DELETE FROM " + Tables.MESSAGE_ITEMS + " "
                + " WHERE " + Tables.MESSAGE_ITEMS + ".sid=old._id; END;");

        // Descending order suits newest-first message listings.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.MESSAGE_TIME_CREATED + " on " + Tables.MESSAGE_ITEMS + " ("
                + "time_created desc);");
    }

    /**
     * Performs no incremental migration. SQLiteOpenHelper calls this only when the stored version
     * is lower than DATABASE_VERSION, so in practice the destructive rebuild below runs on every
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGD(LOG_TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // version is never advanced, so the following log always reports oldVersion.
        int version = oldVersion;

        LogUtils.LOGD(LOG_TAG, "after upgrade logic, at version " + version);
        if (version != DATABASE_VERSION) {
            LogUtils.LOGW(LOG_TAG, "Destroying old data during upgrade");

            // Trigger names are dropped one by one; dropping a table also removes its triggers and
            // indexes in SQLite, so the IF EXISTS forms keep this step harmless either way.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIST_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIST_UPDATE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIST_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIST_ITEM_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIST_ITEM_UPDATE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MEDIA_ITEMS_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MEDIA_ITEMS_UPDATE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CALENDAR_EVENT_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CALENDAR_EVENT_UPDATE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CALENDAR_EVENT_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CALENDAR_EVENT_USERS_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CALENDAR_EVENT_REMINDERS_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MESSAGE_ITEMS_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MESSAGE_ITEMS_UPDATE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MESSAGE_ITEMS_DELETE);

            // Views are dropped by name because dropping their underlying tables does not remove
            // them.
            db.execSQL("DROP VIEW IF EXISTS " + TableViews.VIEW_LISTS_WITH_ITEM_COUNTS);

            // Each drop uses IF EXISTS, so a table absent from an older schema does not abort the
            // rebuild.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LIST_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LISTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MEDIA_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CALENDAR_EVENT_USERS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CALENDAR_EVENT_REMINDERS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CALENDAR_EVENTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGE_ITEMS);

            // SQLite allows a view to outlive its tables, so dropping it last still succeeds.
            db.execSQL("DROP VIEW IF EXISTS " + TableViews.VIEW_CALENDAR_EVENTS_WITH_REMINDERS);

            // onCreate uses plain CREATE TABLE and CREATE VIEW without IF NOT EXISTS, so every
            // table and both views must already be gone when it runs.
            onCreate(db);
        }
    }

    /**
     * Deletes the avocado.db file from the app's internal data directory. If a call to this method
     * is followed by a call to getWritableDatabase() or getReadableDatabase(), the database will
     * be recreated using the onCreate() command and will be "fresh".
     */
    public static void deleteDatabase(Context context) {

        // Context.deleteDatabase returns false when nothing was deleted, for example if the file
        // does not exist, and that result is ignored here.
        context.deleteDatabase(DATABASE_NAME);
    }
}
