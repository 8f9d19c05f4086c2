/*
 * Maps content URIs under the io.avocado.android authority onto tables and views of the SQLite
 * database opened through AvocadoDatabase. A static UriMatcher turns each URI into an integer
 * code. getType maps that code to a MIME type, insert maps it to a table and writes through
 * insertOrUpdate, and query, update and delete share buildSimpleSelection to pick a table or view
 * plus an _id or list_id filter. Writes notify the ContentResolver and ask for a network sync
 * unless the URI carries the sync-adapter caller parameter. applyBatch runs a list of operations
 * inside one transaction, and deleting the base content URI wipes and reopens the whole database.
 */
package io.avocado.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import io.avocado.android.util.LogUtils;
import io.avocado.android.util.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider that stores {@link AvocadoContract} data.
 */
public class AvocadoProvider extends ContentProvider {
    /**
     * Tag used by the verbose log lines in query, insert, update and delete.
     */
    private static final String LOG_TAG = LogUtils.makeLogTag(AvocadoProvider.class);

    /**
     * Set in onCreate and replaced by deleteDatabase; every data method asks this field for its
     * database on each call, so after a reset the next call uses the new file.
     */
    private AvocadoDatabase mOpenHelper;

    /**
     * Built during static initialisation above the match codes, which still works because those
     * codes are compile-time constants whose values buildUriMatcher sees directly.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Match codes returned by sUriMatcher; getType, insert and buildSimpleSelection all switch on
     * them, so each must stay unique.
     */
    private static final int LISTS = 100;
    private static final int LISTS_WITH_ITEMS_COUNT = 101;
    private static final int LISTS_ID = 102;
    private static final int LISTS_ID_ITEMS = 103;

    private static final int LIST_ITEMS = 104;
    private static final int LIST_ITEMS_ID = 105;

    private static final int MEDIA_ITEMS = 106;
    private static final int MEDIA_ITEMS_ID = 107;

    private static final int CALENDAR_EVENTS = 108;
    private static final int CALENDAR_EVENTS_ID = 109;
    private static final int CALENDAR_EVENT_USERS = 110;
    private static final int CALENDAR_EVENT_USERS_ID = 111;
    private static final int CALENDAR_EVENT_REMINDERS = 112;
    private static final int CALENDAR_EVENT_REMINDERS_ID = 113;
    private static final int CALENDAR_EVENTS_WITH_REMINDERS = 114;

    private static final int MESSAGE_ITEMS = 115;
    private static final int MESSAGE_ITEMS_ID = 116;


    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // Root code NO_MATCH makes unknown URIs return -1, which lands in the default branch of
        // every switch and throws UnsupportedOperationException.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // If this differs from the authority in the URIs the contract builds, none of them will
        // match.
        final String authority = "io.avocado.android";

        matcher.addURI(authority, "lists", LISTS);
        matcher.addURI(authority, "lists/with_items_count", LISTS_WITH_ITEMS_COUNT);
        // The wildcard matches any text, not only digits, so ids are read back as strings through
        // getStringId.
        matcher.addURI(authority, "lists/*", LISTS_ID);
        // Selects the items of one list; buildSimpleSelection filters list_items on list_id rather
        // than reading the lists table.
        matcher.addURI(authority, "lists/*/items", LISTS_ID_ITEMS);

        matcher.addURI(authority, "list_items", LIST_ITEMS);
        matcher.addURI(authority, "list_items/*", LIST_ITEMS_ID);

        matcher.addURI(authority, "media", MEDIA_ITEMS);
        matcher.addURI(authority, "media/*", MEDIA_ITEMS_ID);

        matcher.addURI(authority, "calendar_events", CALENDAR_EVENTS);
        matcher.addURI(authority, "calendar_events/with_reminders", CALENDAR_EVENTS_WITH_REMINDERS);
        matcher.addURI(authority, "calendar_events/*", CALENDAR_EVENTS_ID);
        matcher.addURI(authority, "calendar_event_users", CALENDAR_EVENT_USERS);
        matcher.addURI(authority, "calendar_event_users/*", CALENDAR_EVENT_USERS_ID);
        matcher.addURI(authority, "calendar_event_reminders", CALENDAR_EVENT_REMINDERS);
        matcher.addURI(authority, "calendar_event_reminders/*", CALENDAR_EVENT_REMINDERS_ID);

        matcher.addURI(authority, "message_items", MESSAGE_ITEMS);
        matcher.addURI(authority, "message_items/*", MESSAGE_ITEMS_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database itself is fetched inside query, insert, update,
        // delete and applyBatch.
        mOpenHelper = new AvocadoDatabase(getContext());
        return true;
    }

    /**
     * Deletes the currently opened database and opens a fresh one.
     */
    private void deleteDatabase() {
        // The open helper is closed before its file is removed so no connection still points at
        // the deleted database.
        mOpenHelper.close();
        Context context = getContext();
        AvocadoDatabase.deleteDatabase(context);
        // Swapping in a new helper means the next getWritableDatabase call opens the recreated
        // database.
        mOpenHelper = new AvocadoDatabase(getContext());
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // Collection codes yield a dir type and single-row codes an item type; the two view-backed
        // codes report the same type as their base tables.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case LISTS:
                return "vnd.android.cursor.dir/vnd.avocado.list";
            case LISTS_WITH_ITEMS_COUNT:
                return "vnd.android.cursor.dir/vnd.avocado.list";
            case LISTS_ID:
                return "vnd.android.cursor.item/vnd.avocado.list";
            case LISTS_ID_ITEMS:
                return "vnd.android.cursor.dir/vnd.avocado.list_items";
            case LIST_ITEMS:
                return "vnd.android.cursor.dir/vnd.avocado.list_items";
            case LIST_ITEMS_ID:
                return "vnd.android.cursor.item/vnd.avocado.list_items";
            case MEDIA_ITEMS:
                return "vnd.android.cursor.dir/vnd.avocado.media";
            case MEDIA_ITEMS_ID:
                return "vnd.android.cursor.item/vnd.avocado.media";

            case CALENDAR_EVENTS:
                return "vnd.android.cursor.dir/vnd.avocado.calendar_events";
            case CALENDAR_EVENTS_ID:
                return "vnd.android.cursor.item/vnd.avocado.calendar_events";
            case CALENDAR_EVENT_USERS:
                return "vnd.android.cursor.dir/vnd.avocado.calendar_event_users";
            case CALENDAR_EVENT_USERS_ID:
                return "vnd.android.cursor.item/vnd.avocado.calendar_event_users";
            case CALENDAR_EVENT_REMINDERS:
                return "vnd.android.cursor.dir/vnd.avocado.calendar_event_reminders";
            case CALENDAR_EVENT_REMINDERS_ID:
                return "vnd.android.cursor.item/vnd.avocado.calendar_event_reminders";
            case CALENDAR_EVENTS_WITH_REMINDERS:
                return "vnd.android.cursor.dir/vnd.avocado.calendar_events";

            case MESSAGE_ITEMS:
                return "vnd.android.cursor.dir/vnd.avocado.message_items";
            case MESSAGE_ITEMS_ID:
                return "vnd.android.cursor.item/vnd.avocado.message_items";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        LogUtils.LOGV(LOG_TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        // A readable database suffices because query never writes.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final SelectionBuilder builder = buildSimpleSelection(uri);
        // The caller's selection and arguments are added to the table and id filter taken from the
        // URI, then projection and sort order go to the query.
        return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtils.LOGV(LOG_TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        // Any URI reaching insert gets a writable database, but only collection codes are handled
        // below; id URIs and the two views fall to the default branch and throw.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        Uri retUri = null;
        long id;
        // Changes from a sync adapter are flagged so notifyChange does not request another upload.
        boolean syncToNetwork = !AvocadoContract.hasCallerIsSyncAdapterParameter(uri);

        switch (match) {
            case LISTS: {
                // For example, if a lists row with sid "abc" already exists as _id 7,
                // insertOrUpdate updates row 7 and returns 7, so the returned URI points at the
                // updated row.
                id = insertOrUpdate(db, "lists", null, values);
                // This branch notifies the collection URI the caller passed, while the other
                // branches notify the URI of the new or updated row.
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retUri = AvocadoContract.Lists.buildListUri(id);
                break;
            }
            case LIST_ITEMS: {
                id = insertOrUpdate(db, "list_items", null, values);
                retUri = AvocadoContract.ListItems.buildListItemUri(id);
                getContext().getContentResolver().notifyChange(retUri, null, syncToNetwork);
                break;
            }
            case MEDIA_ITEMS: {
                id = insertOrUpdate(db, "media_items", null, values);
                retUri = AvocadoContract.MediaItems.buildMediaItemUri(id);
                getContext().getContentResolver().notifyChange(retUri, null, syncToNetwork);
                break;
            }
            case CALENDAR_EVENTS: {
                id = insertOrUpdate(db, "calendar_events", null, values);
                retUri = AvocadoContract.CalendarEvents.buildCalendarEventUri(id);
                getContext().getContentResolver().notifyChange(retUri, null, syncToNetwork);
                break;
            }
            case CALENDAR_EVENT_USERS: {
                id = insertOrUpdate(db, "calendar_event_users", null, values);
                retUri = AvocadoContract.CalendarEventUsers.buildCalendarEventUsersUri(id);
                getContext().getContentResolver().notifyChange(retUri, null, syncToNetwork);
                break;
            }
            case CALENDAR_EVENT_REMINDERS: {
                id = insertOrUpdate(db, "calendar_event_reminders", null, values);
                retUri = AvocadoContract.CalendarEventReminders.buildCalendarEventRemindersUri(id);
                getContext().getContentResolver().notifyChange(retUri, null, syncToNetwork);
                break;
            }
            case MESSAGE_ITEMS: {
                id = insertOrUpdate(db, "message_items", null, values);
                retUri = AvocadoContract.MessageItems.buildMessageItemUri(id);
                getContext().getContentResolver().notifyChange(retUri, null, syncToNetwork);
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Holds the id of the inserted row or of the existing row with the same sid.
        return retUri;

    }

    /**
     * Inserts the row; on a constraint conflict, updates the existing row with the same sid instead.
     */
    private static long insertOrUpdate(final SQLiteDatabase db, final String tableName,
                                       final String nullColumnHack, final ContentValues values) {

        // Holds the new row id from insertOrThrow or the existing row's id found by sid; any
        // exception other than a constraint failure leaves the method before it is returned.
        long id = -1;
        Cursor cursor = null;

        try {
            // insertOrThrow is used instead of insert so a constraint failure arrives as
            // SQLiteConstraintException and can trigger the update path.
            id = db.insertOrThrow(tableName, nullColumnHack, values);
        } catch (SQLiteConstraintException e) {
            try {
                // Looks up at most one row whose sid equals the sid in the incoming values,
                // reading only its _id.
                cursor = db.query(tableName, new String[]{BaseColumns._ID}, "sid"
                                + "=?", new String[]{values.getAsString(
                                 "sid"
                        )},
                        null, null, null, "1");

                // If no row has this sid, the conflict came from another constraint, so the
                // exception is rethrown.
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                } else {
                    throw e;
                }

                // The whole value set, sid included, overwrites the row; the count of updated rows
                // is not checked, and a constraint failure here propagates.
                db.update(tableName, values, BaseColumns._ID + "=?", new String[]{String.valueOf(id)});

            } finally {
                // Runs on both the success and the rethrow paths, so the cursor is closed either
                // way.
                if (cursor != null)
                    cursor.close();
            }
        }
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtils.LOGV(LOG_TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int retVal = 0;
        // An unknown URI throws here before anything is written.
        final SelectionBuilder builder = buildSimpleSelection(uri);

        // Holds the number of rows the database reports as changed.
        retVal = builder.where(selection, selectionArgs).update(db, values);
        boolean syncToNetwork = !AvocadoContract.hasCallerIsSyncAdapterParameter(uri);
        // The URI is notified as given, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtils.LOGV(LOG_TAG, "delete(uri=" + uri + ")");
        // Compared by equality before matching because the base URI has no code in sUriMatcher and
        // would otherwise throw.
        if (AvocadoContract.BASE_CONTENT_URI.equals(uri)) {
            // Handle whole database deletes
            deleteDatabase();
            // A full reset never asks for a network sync, whoever the caller is.
            getContext().getContentResolver().notifyChange(uri, null, false);
            // Reports 1 whatever number of rows the wiped database held.
            return 1;
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int retVal = 0;
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Holds the number of rows deleted through the URI's filter plus the caller's selection.
        retVal = builder.where(selection, selectionArgs).delete(db);

        getContext().getContentResolver().notifyChange(uri, null,
                !AvocadoContract.hasCallerIsSyncAdapterParameter(uri));

        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation calls back into this provider's insert, update or delete, which open the
        // database from the same helper on their own.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Wrapping the loop makes the batch all-or-nothing for the database: an exception from any
        // operation skips setTransactionSuccessful and endTransaction rolls back the earlier ones,
        // though their change notifications have already gone out.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The results array and index are passed so an operation can use back-references
                // to ids produced by earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Only reached after every operation returns, which is what lets endTransaction
            // commit.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested {@link android.net.Uri}. It is
     * used by {@link #query}, {@link #update}, and {@link #delete}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();

        // An unknown code throws, so query, update and delete reject the same URIs.
        int uriMatch = sUriMatcher.match(uri);
        switch (uriMatch) {
            case LISTS: {
                return builder.table("lists");
            }
            case LISTS_WITH_ITEMS_COUNT: {
                // Returns a view rather than a table, so the rows come from the view's definition.
                return builder.table("view_lists_with_item_counts");
            }
            case LISTS_ID: {
                // The id segment is read as a string and bound as a selection argument instead of
                // being pasted into SQL.
                final String id = AvocadoContract.Lists.getStringId(uri);
                return builder.table("lists")
                        .where("_id=?", id);
            }
            case LISTS_ID_ITEMS: {
                // The id in this URI is a list's _id, used to filter list_items by their list_id.
                final String id = AvocadoContract.Lists.getStringId(uri);
                return builder.table("list_items")
                        .where("list_id=?", id);
            }
            case LIST_ITEMS: {
                return builder.table("list_items");
            }
            case LIST_ITEMS_ID: {
                final String id = AvocadoContract.ListItems.getStringId(uri);
                return builder.table("list_items")
                        .where("_id=?", id);
            }
            case MEDIA_ITEMS: {
                return builder.table("media_items");
            }
            case MEDIA_ITEMS_ID: {
                final String id = AvocadoContract.MediaItems.getStringId(uri);
                return builder.table("media_items")
                        .where("_id=?", id);
            }

            case CALENDAR_EVENTS: {
                return builder.table("calendar_events");
            }
            case CALENDAR_EVENTS_ID: {
                final String id = AvocadoContract.CalendarEvents.getStringId(uri);
                return builder.table("calendar_events")
                        .where("_id=?", id);
            }
            case CALENDAR_EVENT_USERS: {
                return builder.table("calendar_event_users");
            }
            case CALENDAR_EVENT_USERS_ID: {
                // The id is read through BaseContent rather than a contract class for this table;
                // the same happens for reminders and message items.
                final String id = AvocadoContract.BaseContent.getStringId(uri);
                return builder.table("calendar_event_users")
                        .where("_id=?", id);
            }
            case CALENDAR_EVENT_REMINDERS: {
                return builder.table("calendar_event_reminders");
            }
            case CALENDAR_EVENT_REMINDERS_ID: {
                final String id = AvocadoContract.BaseContent.getStringId(uri);
                return builder.table("calendar_event_reminders")
                        .where("_id=?", id);
            }
            case CALENDAR_EVENTS_WITH_REMINDERS: {
                return builder.table("view_calendar_events_with_reminders");
            }

            case MESSAGE_ITEMS: {
                return builder.table("message_items");
            }
            case MESSAGE_ITEMS_ID: {
                final String id = AvocadoContract.BaseContent.getStringId(uri);
                return builder.table("message_items")
                        .where("_id=?", id);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // No case handles any code, so every URI, registered or not, reaches the default branch
        // and throws UnsupportedOperationException.
        int uriMatch = sUriMatcher.match(uri);
        switch (uriMatch) {
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
