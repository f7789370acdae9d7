package jp.com.quavetia.contactsxpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The block list (blockCall.db): one BLOCK_CALL row per blocked number with its block rule, the
 * fields of model.Settings. ContactUtils reads and writes it.
 */
public final class BlockCallHelper extends SQLiteOpenHelper {

    public BlockCallHelper(Context context) {
        super(context, "blockCall.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BLOCK_CALL(_id INTEGER PRIMARY KEY, NAME TEXT, CALL_NUMBER TEXT, DISALLOW_CALL INTEGER,"
                + " REJECT_CALL INTEGER, SKIP_NOTIFICATION INTEGER, SKIP_CALL_LOG INTEGER, BLOCK_METHOD INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
