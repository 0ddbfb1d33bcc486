/*
 * Keeps a local SQLite store of trips, two hippo state flags, hippo and user activity logs, and
 * cached site and user lists. onCreate builds six tables and seeds HippoState with 'breakdown' and
 * 'rest', both 'N'. insertTable opens a trip with a start time and a time-based trip id, also kept
 * in StaticData.LastTripId, and updateData(String, long, String, String) later adds the
 * destination and end time. Trip and log rows start with status 'N'; the per-row update methods
 * set 'Y', and the delete methods then remove every 'Y' row. Site and user lists are replaced
 * whole inside a transaction.
 */
package easy.port.locationtrack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TripDetailsDataBase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "TripDetailsdb";
    /**
     * onUpgrade below does nothing, so raising this number leaves existing tables and rows
     * unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase mDataBase;
    /**
     * Holds the value last read by lastinsertid and keeps it between calls, so a read from an
     * empty table returns the earlier value, or null before any read.
     */
    private String tripId;
    private Context mContext;

    public TripDetailsDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the row key that updateData(int) matches; tripid is the shared trip number that
        // updateData(String, long, String, String) matches together with hippono and ecode.
        String CREATE_TABLE_TRIPDETAILS = "CREATE TABLE tripDetails (id INTEGER PRIMARY KEY AUTOINCREMENT" +
                " , tripid INTEGER, ecode TEXT, hippono TEXT, fromsite TEXT, tripstrdtime TEXT," +
                "conttype TEXT, contdesc1 TEXT, contdesc2 TEXT, tosite TEXT, tripendtime TEXT, status TEXT, SendInd INT)";
        db.execSQL(CREATE_TABLE_TRIPDETAILS);


        // Key/value table whose seeded rows let updateHippoState find something to change; a
        // property with no row is never added and its update returns 0.
        String CREATE_TABLE_HIPPOSTATE = "CREATE TABLE HippoState(property TEXT, value TEXT)";
        db.execSQL(CREATE_TABLE_HIPPOSTATE);
        String INSERT_TABLE_HIPPOSTATE1 = "INSERT INTO HippoState(property, value) VALUES('breakdown', 'N')";
        db.execSQL(INSERT_TABLE_HIPPOSTATE1);
        String INSERT_TABLE_HIPPOSTATE2 = "INSERT INTO HippoState(property, value) VALUES('rest', 'N')";
        db.execSQL(INSERT_TABLE_HIPPOSTATE2);

        // HippoHist and UserHist have the same columns and are filled the same way by
        // insertHippoState and insertUserHist.
        String CREATE_TABLE_HIPPOHIST = "CREATE TABLE HippoHist (id INTEGER PRIMARY KEY AUTOINCREMENT" +
                " , ecode TEXT, hippono TEXT, logtype TEXT, dtime TEXT, status TEXT)";
        db.execSQL(CREATE_TABLE_HIPPOHIST);

        // sitename and users have no key, so insertSites and insertUsers clear them before
        // refilling to avoid duplicate rows.
        String CREATE_TABLE_SITENAME = "CREATE TABLE sitename (siteid INTEGER, Name TEXT )";
        db.execSQL(CREATE_TABLE_SITENAME);

        String CREATE_TABLE_USER = "CREATE TABLE users (ECode INTEGER, EmpId TEXT, Name TEXT, UName TEXT, UPass TEXT, Aflag INTEGER)";
        db.execSQL(CREATE_TABLE_USER);


        String CREATE_TABLE_USERHIST = "CREATE TABLE UserHist (id INTEGER PRIMARY KEY AUTOINCREMENT" +
                " , ecode TEXT, hippono TEXT, logtype TEXT, dtime TEXT, status TEXT)";
        db.execSQL(CREATE_TABLE_USERHIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Replaces all sitename rows with the list in one transaction and returns the row id of the
     * last insert. An empty list leaves the table untouched and returns 0. If any step throws, the
     * delete and inserts roll back, but the id of the last completed insert is still returned.
     */
    public long insertSites(ArrayList<site> listSites) {

        long result = 0;
        int i;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if (listSites.size() > 0) {
                // A delete with no where clause removes every row and returns the count, which is
                // never negative, so the inserts always follow.
                if (db.delete("sitename", null, null) >= 0) {
                    for (i = 0; i < listSites.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("siteid", listSites.get(i).id);
                        values.put("Name", listSites.get(i).Name);
                        // Only the last insert's result is kept, so a -1 from an earlier row does
                        // not show in the return value.
                        result = db.insert("sitename", null, values);
                    }
                }

            }

            // endTransaction in the finally block commits only if this line was reached; otherwise
            // all changes are rolled back.
            db.setTransactionSuccessful();

            return result;

        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Same replace-all transaction as insertSites, copying each user field to the column of the
     * same name; the return value follows the same rules.
     */
    public  long insertUsers(ArrayList<user> listUsers) {

        long result = 0;
        int i;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if (listUsers.size() > 0) {
                if (db.delete("users", null, null) >= 0) {
                    for (i = 0; i < listUsers.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("ECode", listUsers.get(i).ECode);
                        values.put("EmpId", listUsers.get(i).EmpId);
                        values.put("Name", listUsers.get(i).Name);
                        values.put("UName", listUsers.get(i).UName);
                        values.put("UPass", listUsers.get(i).UPass);
                        values.put("Aflag", listUsers.get(i).Aflag);
                        result = db.insert("users", null, values);
                    }
                }

            }

            db.setTransactionSuccessful();

            return result;

        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Appends a row to HippoHist, not HippoState, with the current local time, StaticData.Id,
     * StaticData.HippoNo and status 'N'; returns the new row id, or -1 if the insert fails.
     */
    public long insertHippoState(String hipporestaction) {
        Date d = new Date();
        SimpleDateFormat sdfforstart = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String logtimestamp = sdfforstart.format(d);

        ContentValues values = new ContentValues();
        values.put("ecode", StaticData.Id);
        values.put("hippono", StaticData.HippoNo);
        values.put("logtype", hipporestaction);
        values.put("dtime", logtimestamp);
        values.put("status", "N");
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert("HippoHist", null, values);

    }

    /**
     * Same as insertHippoState but writes to UserHist.
     */
    public long insertUserHist(String userlogaction) {
        Date d = new Date();
        SimpleDateFormat sdfforstart = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String logtimestamp = sdfforstart.format(d);

        ContentValues values = new ContentValues();
        values.put("ecode", StaticData.Id);
        values.put("hippono", StaticData.HippoNo);
        values.put("logtype", userlogaction);
        values.put("dtime", logtimestamp);
        values.put("status", "N");
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert("UserHist", null, values);

    }

    /**
     * Starts a trip row with status 'N' and returns its row id; tosite and tripendtime stay empty
     * until the trip is closed.
     */
    public long insertTable(String ecode, String hippoNo, String fromSite,
                            String containerType, String containerDesc1,
                            String containerDesc2) {

        Date d = new Date();
        SimpleDateFormat sdfforstart = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String stringDate = sdfforstart.format(d);

        // The trip id is the start time as a yyyyMMddHHmmss number
        long tripid;
        // Formatting the same Date twice keeps tripid and tripstrdtime on the same second; two
        // trips started within one second get the same tripid.
        SimpleDateFormat sdfTripId = new SimpleDateFormat("yyyyMMddHHmmss");

        String tripidstring = sdfTripId.format(d);
        // The 14-digit value fits easily in a long.
        tripid = Long.parseLong(tripidstring);
        StaticData.LastTripId = tripid;

        ContentValues values = new ContentValues();
        values.put("tripid", tripid);
        values.put("ecode", ecode);
        // The key differs in case from the column hippono, which SQLite accepts because column
        // names are case-insensitive.
        values.put("hippoNo", hippoNo);
        values.put("fromsite", fromSite);
        values.put("conttype", containerType);
        values.put("contdesc1", containerDesc1);
        values.put("contdesc2", containerDesc2);
        values.put("tripstrdtime", stringDate);
        values.put("status", "N");
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert("tripDetails", null, values);

    }

    /**
     * Returns the number of rows changed: 1 for a seeded property, 0 for an unknown one or when
     * the update throws.
     */
    public long updateHippoState(String property, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;

        ContentValues values = new ContentValues();
        values.put("value", value);

        try {
            result = db.update("HippoState", values, "property =?", new String[]{String.valueOf(property)});
        } catch (Exception e) {
            String err = e.getMessage();
        }

        return result;


    }

    /**
     * AUTOINCREMENT ids only grow, so the first row by descending id is the latest insert; returns
     * its tripid as text.
     */
    public String lastinsertid() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor last = db.rawQuery("SELECT tripid FROM tripDetails ORDER BY id DESC", new String[]{});

        if (last.moveToFirst()) {
            tripId = last.getString(last.getColumnIndex("tripid"));
        }
        last.close();
        return tripId;
    }

    /**
     * Closes a trip by setting tosite and the current time as tripendtime on rows matching tripid,
     * hippono and ecode; returns the count changed, or 0 on no match or an exception.
     */
    public long updateData(String tosite, long tripid, String hippoNo, String ecode) {

        SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;
        ContentValues values = new ContentValues();
        values.put("tosite", tosite);

        Date d = new Date();
        SimpleDateFormat sdftripendtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tripendTimestr = sdftripendtime.format(d);
        values.put("tripendtime", tripendTimestr);
        try {
            result = db.update("tripDetails", values, "tripid =" + tripid + " and hippoNo=? and ecode =?",
                    new String[]{String.valueOf(hippoNo), String.valueOf(ecode)});
        } catch (Exception e) {
            String err = e.getMessage();
        }

        return result;
    }

    /**
     * Sets status 'Y' on the single tripDetails row with this id so deleteSyncedData will remove
     * it; returns 1, or 0 if no row matches.
     */
    public long updateData(int recid) {
        SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;
        ContentValues values = new ContentValues();
        values.put("status", "Y");
        try {
            result = db.update("tripDetails", values, "id =" + recid, null);
        } catch (Exception e) {
            String err = e.getMessage();
        }
        return result;
    }

    /**
     * Same as updateData(int) for HippoHist rows.
     */
    public long updateHippoHistData(int recid) {
        SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;
        ContentValues values = new ContentValues();
        values.put("status", "Y");
        try {
            result = db.update("HippoHist", values, "id =" + recid, null);
        } catch (Exception e) {
            String err = e.getMessage();
        }
        return result;
    }

    /**
     * Removes every HippoHist row marked 'Y' and returns how many; rows still 'N' stay.
     */
    public long deleteHippoHistSyncedData() {
        long result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            result = db.delete("HippoHist", "status ='Y'", null);
        } catch (Exception e) {
            String err = e.getMessage();
        }

        return result;
    }

    /**
     * Same as updateData(int) for UserHist rows.
     */
    public long updateUserHistData(int recid) {
        SQLiteDatabase db = this.getWritableDatabase();

        long result = 0;
        ContentValues values = new ContentValues();
        values.put("status", "Y");
        try {
            result = db.update("UserHist", values, "id =" + recid, null);
        } catch (Exception e) {
            String err = e.getMessage();
        }
        return result;
    }

    /**
     * Removes every UserHist row marked 'Y' and returns how many.
     */
    public long deleteUserHistSyncedData() {
        long result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            result = db.delete("UserHist", "status ='Y'", null);
        } catch (Exception e) {
            String err = e.getMessage();
        }

        return result;
    }

    /**
     * Removes every tripDetails row marked 'Y'; returns the count, or 0 if the delete throws.
     */
    public long deleteSyncedData() {
        long result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            result = db.delete("tripDetails", "status ='Y'", null);
        } catch (Exception e) {
            String err = e.getMessage();
        }

        return result;
    }
}
