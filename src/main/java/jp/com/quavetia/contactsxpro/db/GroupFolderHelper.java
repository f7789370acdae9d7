package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own group data (groupFolder.db), beside the Contacts Provider's groups: GROUP_SETTING
 * holds a group's icon, icon colour and sort number; GROUP_FOLDER the folders (model.GroupFolder);
 * FOLDER_GROUP links a group to its folder (model.CountStat). ContactUtils reads and writes it.
 */
public final class GroupFolderHelper extends SQLiteOpenHelper {

    public GroupFolderHelper(Context context) {
        super(context, "groupFolder.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE GROUP_SETTING(GROUP_ID INTEGER PRIMARY KEY, ICON_NO INTEGER, ICON_COLOR INTEGER, SORT_NO INTEGER)");
        db.execSQL("CREATE TABLE GROUP_FOLDER(_id INTEGER PRIMARY KEY, TITLE TEXT, GROUP_VISIBLE INTEGER, ICON_COLOR INTEGER, SORT_NO INTEGER)");
        db.execSQL("CREATE TABLE FOLDER_GROUP(_id INTEGER PRIMARY KEY, GROUP_ID INTEGER, FOLDER_ID INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
