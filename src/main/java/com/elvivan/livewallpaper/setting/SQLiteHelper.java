/*
 * Stores image entries, each a parent path and a path, in one SQLite table keyed by an
 * autoincrementing _id, with a unique index on path and a plain index on parent_path. onCreate
 * builds the table and both indexes when the database is first created. Each read or write method
 * then fetches the database from SQLiteOpenHelper on every call. insertAll goes through insert,
 * and queryAll turns rows back into ImageListItem objects carrying the _id that delete later
 * matches on.
 */
package com.elvivan.livewallpaper.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvivan.livewallpaper.backup.ImageListItem;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "image_list";
    public static final String PARENT_PATH = "parent_path";
    public static final String PATH = "path";

    public static final int VERSION = 1;
    public static final String DATABASE_NAME = "mine";
    /**
     * _id is AUTOINCREMENT, so SQLite keeps the highest id used in sqlite_sequence; deleteAll
     * resets that counter.
     */
    public static final String CREATE_TABLE =
                            "\n            CREATE TABLE \"" +
                            TABLE_NAME +
                            "\" (\n            \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                            "            \"" + PARENT_PATH + "\" TEXT,\n" +
                            "            \"" + PATH + "\" TEXT\n" +
                            "            );\n\n        ";
    public static final String CREATE_INDEX_1 = "\n            CREATE INDEX \"ppath_index\" ON \"" + TABLE_NAME + "\" (\"" + PARENT_PATH + "\" ASC);\n        ";
    /**
     * Being unique, this index makes a second insert of the same path fail, so insert returns -1
     * for it.
     */
    public static final String CREATE_INDEX_2 = "\n            CREATE UNIQUE INDEX \"path_index\" ON \"" + TABLE_NAME + "\" (\"" + PATH + "\" ASC);\n        ";
    public static final String ADD_ROW = "\n            INSERT INTO \"" +
        TABLE_NAME + "\"(\"" + PARENT_PATH + "\", \"" + PATH +
        "\") VALUES " + "('%1', " + "'%2');\n        ";
    /**
     * COUNT(*) yields exactly one row even on an empty table.
     */
    public static final String SQL_COUNT = "SELECT COUNT(*) FROM \"" + TABLE_NAME + "\"";

    /**
     * The loop returns on the first row, so the 0 fallback is reached only if the cursor yields no
     * row; closeFinally closes the cursor on both return and exception.
     */
    public final long count() {
        SQLiteDatabase sdb = getReadableDatabase();
        Cursor cursor = sdb.rawQuery(SQL_COUNT, null);
        Throwable error = null;
        try {
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // close the cursor, handing over any failure that occurred while reading
            CloseableKt.closeFinally(cursor, error);
        }

    }

    /**
     * Returns the new row's _id, or -1 when SQLite rejects the row, such as a path already stored.
     * The item's own _id is not written; SQLite assigns a fresh one.
     */
    public final long insert(ImageListItem item) {
        if (item == null) {
            Intrinsics.checkNotNullParameter(item, "item");
            throw null;
        }
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(PARENT_PATH, item.getParentPath());
        v.put(PATH, item.getPath());
        return sdb.insert(TABLE_NAME, null, v);
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. A NULL
     * parent_path or path fails the not-null check and throws, and the cursor is still closed.
     */
    public final List<ImageListItem> queryAll() {
        SQLiteDatabase sdb = getReadableDatabase();
        List<ImageListItem> result = new ArrayList<ImageListItem>();
        Cursor cursor = sdb.query(TABLE_NAME, null, null, null, null, null, null);
        Throwable error = null;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String parent = cursor.getString(cursor.getColumnIndex(PARENT_PATH));
                Intrinsics.checkNotNullExpressionValue(parent, "it.getString(it.getColumnIndex(PARENT_PATH))");
                String path = cursor.getString(cursor.getColumnIndex(PATH));
                Intrinsics.checkNotNullExpressionValue(path, "it.getString(it.getColumnIndex(PATH))");
                result.add(new ImageListItem(id, parent, path));
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(cursor, error);
        }
        return result;
    }

    /**
     * Each item is inserted in its own call and counted only if it got a row id; for paths [a, b,
     * a] the second a hits the unique index and the result is 2. An empty list returns 0.
     */
    public final int insertAll(List<ImageListItem> list) {
        if (list == null) {
            Intrinsics.checkNotNullParameter(list, "list");
            throw null;
        }
        Iterator<ImageListItem> it = list.iterator();
        int result = 0;
        while (it.hasNext()) {
            if (insert(it.next()) != -1L) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Matches on _id alone and ignores both paths; an id with no matching row deletes nothing.
     */
    public final void delete(ImageListItem item) {
        if (item == null) {
            Intrinsics.checkNotNullParameter(item, "item");
            throw null;
        }
        SQLiteDatabase sdb = getWritableDatabase();
        String where = "_id=?";
        String arg = String.valueOf(item.get_id());
        sdb.delete(TABLE_NAME, where, new String[] {arg});
    }

    /**
     * After emptying the table, setting its sqlite_sequence entry to 0 makes the next insert get
     * _id 1 again.
     */
    public final void deleteAll() {
        SQLiteDatabase sdb = getWritableDatabase();
        sdb.execSQL("delete from " + TABLE_NAME);
        sdb.execSQL("update sqlite_sequence set seq = 0 where name = '" + TABLE_NAME + '\'');
    }

    public void onCreate(SQLiteDatabase db) {
        if (db == null) {
            Intrinsics.checkNotNullParameter(db, "db");
            throw null;
        }
        // The table must exist before the two CREATE INDEX statements reference it.
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_INDEX_1);
        db.execSQL(CREATE_INDEX_2);
    }

    /**
     * Beyond the null check, a change of VERSION leaves the existing table and indexes as they
     * are.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            Intrinsics.checkNotNullParameter(db, "db");
            throw null;
        }
    }


    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        public Companion() {}
    }
}
