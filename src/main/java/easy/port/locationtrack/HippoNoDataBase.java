/*
 * SQLite helper for the HippoNodb database. Its one table, hippodtls, keeps each hippo number as
 * text under an autoincrement _id, so _id gives the order of insertion. onUpgrade is empty, so
 * raising DATABASE_VERSION leaves the existing table and data unchanged.
 */
package easy.port.locationtrack;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the hippo numbers of this device; the login screen shows the latest one.
 */
public class HippoNoDataBase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "HippoNodb";
    private static final int DATABASE_VERSION = 1;

    public HippoNoDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE hippodtls (_id INTEGER PRIMARY KEY AUTOINCREMENT, HIPPONO TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
