/*
 * Provides the shared SQLite read and write plumbing. A subclass supplies the SQL text and bind
 * arguments through the get...Params hooks, and maps one cursor row to an item in
 * createFromCursor. This class opens the database from the shared DatabaseHelper, runs the
 * statement and releases the cursor and database. Reads go through getListByArgs or getByArgs,
 * while insert, delete and update all funnel into executeDML. SQLExceptions are printed and
 * swallowed, so callers see null instead of an exception.
 */
package com.taobao.mobile.taoaddictive.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.taobao.mobile.taoaddictive.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsBaseDao<T> {
    protected DatabaseHelper dbHelper;

    public AbsBaseDao(Context ctx) {
        dbHelper = DatabaseHelper.getInstance(ctx);
    }

    public List<T> getAll() {
        return getListByArgs();
    }

    /**
     * Returns null, not an empty list, when the query matches no rows or fails; otherwise it
     * returns one item per row in cursor order. The varargs go untouched to getQueryParamsForList,
     * so the empty call from getAll lets a subclass pick a default query.
     */
    public List<T> getListByArgs(String... args) {
        ArrayList<T> ret = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            RawQueryParams params = getQueryParamsForList(args);
            c = db.rawQuery(params.sql, params.args);
            if (c != null && c.getCount() > 0) {
                ret = new ArrayList<T>();
                // The capacity is preset to the row count, so adding the items never resizes the
                // list.
                ret.ensureCapacity(c.getCount());
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    T item = createFromCursor(c);
                    ret.add(item);
                    c.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, closing both the cursor and the database that
            // was opened above.
            finallizeSQL(c, db);
        }

        return ret;
    }

    /**
     * Maps only the first row of the result and ignores any others; returns null when there are no
     * rows or the query fails.
     */
    public T getByArgs(String... args) {
        T ret = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            RawQueryParams params = getQueryParamsForItem(args);
            c = db.rawQuery(params.sql, params.args);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ret = createFromCursor(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            finallizeSQL(c, db);
        }
        return ret;
    }

    /**
     * An SQLException from execSQL is logged here and never reaches the caller.
     */
    private void executeDML(RawQueryParams p) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL(p.sql, p.args);
        } catch (SQLException e) {
            e.printStackTrace();
            finallizeSQL(null, db);
        }
    }

    protected void insert(T t) {
        RawQueryParams p = getInsertParamsForItem(t);
        executeDML(p);
    }

    protected void delete(T t) {
        RawQueryParams p = getDeleteParamsForItem(t);
        executeDML(p);
    }

    protected void update(T t) {
        RawQueryParams p = getUpdateParamsForItem(t);
        executeDML(p);
    }

    protected void finallizeSQL(Cursor c, SQLiteDatabase db) {
        if (c != null && !c.isClosed()) {
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        if (db != null && db.isOpen()) {
            try {
                db.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called with the cursor already positioned on a row; it must read that row only and must not
     * move the cursor, because the caller steps through the rows.
     */
    protected abstract T createFromCursor(Cursor c) throws SQLException;

    protected abstract RawQueryParams getQueryParamsForList(String... args);

    protected abstract RawQueryParams getQueryParamsForItem(String... args);

    /**
     * These defaults return params with null sql and args; a subclass that supports a given write
     * overrides the matching hook.
     */
    protected RawQueryParams getInsertParamsForItem(T t) {
        return new RawQueryParams();
    }

    protected RawQueryParams getDeleteParamsForItem(T t) {
        return new RawQueryParams();
    }

    protected RawQueryParams getUpdateParamsForItem(T t) {
        return new RawQueryParams();
    }

    /**
     * Pairs a statement with its bind values; args may be null or empty when the SQL has no
     * placeholders.
     */
    public class RawQueryParams {
        public String sql;
        public String[] args;
    }
}
