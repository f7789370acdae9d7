package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The numbers the call timer watches (callTimer.db): one CALL_TIMER row per number, the fields of
 * model.Account2. ContactUtils reads and writes it.
 */
public final class CallTimerHelper extends SQLiteOpenHelper {

    public CallTimerHelper(Context context) {
        super(context, "callTimer.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CALL_TIMER(_id INTEGER PRIMARY KEY, NAME TEXT, TYPE TEXT, CALL_NUMBER TEXT, COUNT INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
