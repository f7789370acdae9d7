package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide single helper for contactsGroup.db: a group's cached members in list order (NO).
 * The column names keep the spelling their callers use.
 */
public final class ContactsGroupDbHelper extends SQLiteOpenHelper {

    private static ContactsGroupDbHelper instance = null;

    public static synchronized ContactsGroupDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsGroupDbHelper(context);
        }
        return instance;
    }

    private ContactsGroupDbHelper(Context context) {
        super(context, "contactsGroup.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CONTACTS_GROUP(_id INTEGER PRIMARY KEY, GROUP_ID INTEGER, CONTACT_ID INTEGER, DATA_ID INTEGER, GROUP_DATA_ID INTEGER, CONTACT_URI TEXT, THUMNAIL_DATA TEXT, NAME TEXT, FURIGANA_SEI TEXT, FURIGANA_NA TEXT, NICKNAME TEXT, PHONE_NUMBER TEXT, MAIL_ADDRESS TEXT, ARGANIZATION TEXT, SORT_STRING TEXT, STARRED INTEGER, NO INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
