package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide single helper for indexGroup.db: a group's cached side index, TYPE 0 for a
 * section row and 1 for a member row.
 */
public final class GroupIndexDbHelper extends SQLiteOpenHelper {

    private static GroupIndexDbHelper instance = null;

    public static synchronized GroupIndexDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GroupIndexDbHelper(context);
        }
        return instance;
    }

    private GroupIndexDbHelper(Context context) {
        super(context, "indexGroup.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE INDEX_GROUP_CACHE(_id INTEGER PRIMARY KEY, GROUP_ID INTEGER, INDEX_NAME TEXT, INDEX_NO INTEGER, TYPE INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
