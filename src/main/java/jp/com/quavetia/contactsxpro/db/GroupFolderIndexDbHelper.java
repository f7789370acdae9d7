package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide single helper for indexGroupFolder.db: a folder's cached side index, TYPE 0
 * for a section row and 1 for a member row.
 */
public final class GroupFolderIndexDbHelper extends SQLiteOpenHelper {

    private static GroupFolderIndexDbHelper instance = null;

    public static synchronized GroupFolderIndexDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GroupFolderIndexDbHelper(context);
        }
        return instance;
    }

    private GroupFolderIndexDbHelper(Context context) {
        super(context, "indexGroupFolder.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE INDEX_GROUP_FOLDER_CACHE(_id INTEGER PRIMARY KEY, FOLDER_ID INTEGER, INDEX_NAME TEXT, INDEX_NO INTEGER, TYPE INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
