/*
 * Collects a table and an ANDed WHERE clause with positional arguments across chained calls, then
 * hands them to SQLiteDatabase's query, update or delete. table() must be called before any of
 * those three, or assertTable throws IllegalStateException. Nothing is ever reset, so each further
 * where() narrows the same builder. toString feeds the verbose log line of every database call.
 */
package io.avocado.android.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Builds a table name and a WHERE clause with its arguments, one call at a time, then runs a
 * query, update or delete with them. Clauses from several where() calls are joined with AND.
 */
public class SelectionBuilder {
    private static final String LOG_TAG = LogUtils.makeLogTag(SelectionBuilder.class);

    private String mTable = null;
    private StringBuilder mSelection = new StringBuilder();
    private ArrayList<String> mSelectionArgs = Lists.newArrayList();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Appends a clause; an empty clause is skipped and must come with no arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // A null or empty clause adds nothing, and giving arguments with it throws, since those
        // arguments would have no placeholder to fill.
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Each clause is wrapped in parentheses so an OR inside it stays inside it: where("a=?",
        // "1") then where("b=? OR c=?", "2", "3") gives "(a=?) AND (b=? OR c=?)" with arguments 1,
        // 2, 3 in call order.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    public String getSelection() {
        return mSelection.toString();
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having,
            String orderBy, String limit) {
        assertTable();
        LogUtils.LOGV(LOG_TAG, "query(columns=" + Arrays.toString(columns) + ") " + this);
        // With no where() call the selection is an empty string with no arguments, which the
        // database call treats as no WHERE clause, so every row matches.
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        LogUtils.LOGV(LOG_TAG, "update() " + this);
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        LogUtils.LOGV(LOG_TAG, "delete() " + this);
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
                + ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
    }
}
