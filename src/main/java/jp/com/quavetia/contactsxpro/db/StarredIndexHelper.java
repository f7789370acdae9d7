/*
 * Gives the whole process one SQLiteOpenHelper for the indexStarred.db file at schema version 1,
 * whose creation step builds a single cache table of name, number and type columns keyed by _id.
 */
package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StarredIndexHelper extends SQLiteOpenHelper {

    private static StarredIndexHelper instance = null;

    /**
     * Synchronized so that concurrent first calls build only one helper; the context given on any
     * later call is ignored.
     */
    public static synchronized StarredIndexHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StarredIndexHelper(context);
        }
        return instance;
    }

    private StarredIndexHelper(Context context) {
        super(context, "indexStarred.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE INDEX_STARRED_CACHE(_id INTEGER PRIMARY KEY, INDEX_NAME TEXT, INDEX_NO INTEGER, TYPE INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
