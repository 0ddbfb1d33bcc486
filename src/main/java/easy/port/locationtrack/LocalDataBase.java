/*
 * Keeps captured coordinates in the coordinate table of LocalDataBasedb as a queue with a status
 * flag. insertLocationIfNew adds a row with status N, stamped with the employee id, hippo number
 * and trip id held in StaticData and with the current local time. updateData flips one row to Y by
 * its id after it has been sent, and deleteSyncedData then removes every Y row. Rows still marked
 * N stay in the table for the next pass.
 */
package easy.port.locationtrack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Captured coordinates waiting for MyService to send them to the backend.
 */
public class LocalDataBase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LocalDataBasedb";
    private static final int DATABASE_VERSION = 1;

    public LocalDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE coordinate (id INTEGER PRIMARY KEY AUTOINCREMENT, ecode TEXT, hippono TEXT," +
                " tripid INTEGER, latitude REAL, longitude REAL, dtime TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns how many rows already hold this coordinate. When none do, it is stored for the
     * current trip, so 0 means "inserted".
     */
    public int insertLocationIfNew(double longitude, double latitude) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Any row with the same latitude and longitude counts, whatever its trip, and values must
        // match exactly, so a fix that differs in any digit is treated as new.
        Cursor cursor = db.rawQuery("SELECT id FROM coordinate WHERE latitude =? AND longitude =?",
                new String[]{String.valueOf(latitude), String.valueOf(longitude)});
        int count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("ecode", StaticData.Id);
            values.put("hippono", StaticData.HippoNo);
            values.put("tripid", StaticData.LastTripId);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            // Uses the device's default time zone and gives a 19-character text in the pattern
            // shown.
            values.put("dtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            values.put("status", "N");
            db.insert("coordinate", null, values);
        }
        return count;
    }

    /**
     * Returns the number of rows changed: 1 when recid exists, 0 when it does not.
     */
    public long updateData(int recid) {
        ContentValues values = new ContentValues();
        values.put("status", "Y");
        return this.getWritableDatabase().update("coordinate", values, "id =?", new String[]{String.valueOf(recid)});
    }

    /**
     * Returns how many sent rows were removed, or 0 when no row is marked Y.
     */
    public long deleteSyncedData() {
        return this.getWritableDatabase().delete("coordinate", "status =?", new String[]{"Y"});
    }
}
