/*
 * Runs as an IntentService that repeatedly pushes pending local records to remote sync endpoints.
 * onHandleIntent, on the service's worker thread, calls syncData and then waits 30 seconds, for up
 * to 10000 rounds or until onDestroy sets the stopped flag and interrupts the thread. Each
 * syncData pass takes small batches of rows with status 'N' from the trip details, coordinate,
 * HippoHist and UserHist tables, joins them into a JSON array string, and sends it URL-encoded in
 * the query of a GET request through JSONParser. The sent rows are passed to the database update
 * methods only when the matching save method reports success; the delete-synced methods run after
 * every attempt.
 */
package easy.port.locationtrack;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService extends IntentService
{
    /**
     * Each save method replaces this with a new parser before its request.
     */
    JSONParser jsonParser = new JSONParser();
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it in
     * the loop condition.
     */
    private volatile boolean stopped;
    /**
     * Set by onHandleIntent so that onDestroy, on another thread, can interrupt the running loop.
     */
    private volatile Thread worker;

    public MyService(){
        // The name is given to the IntentService worker thread.
        super("DB_Push");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Shows a toast for each start request before handing the intent to IntentService's queue.
        Toast.makeText(this, "Sync started...", Toast.LENGTH_SHORT).show();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before the interrupt, so a worker that is inside syncData rather than
        // waiting still stops at the next loop check.
        stopped = true;
        if (worker != null) {
            worker.interrupt();
        }
        Toast.makeText(this,"Sync terminated...",Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        worker = Thread.currentThread();
        // wait requires holding this object's monitor, so the whole loop runs inside the
        // synchronized block.
        synchronized (this) {
            // stopping the service interrupts the wait and ends the loop
            for (int i = 0; i < 10000 && !stopped; ) {
                try {
                    syncData();
                    wait(30000);
                    i++;
                } catch (InterruptedException e) {
                    // Returning ends onHandleIntent; no further sync round is started.
                    return;
                }
            }
        }
    }

    /**
     * Each of the four sections opens its own cursor and closes it in a finally block; an
     * exception thrown inside a section still propagates out of syncData and skips the later
     * sections.
     */
    private void syncData(){
        //SYNC tripdetails table
        TripDetailsDataBase tripDetailsDataBase = new TripDetailsDataBase(MyService.this);
        SQLiteDatabase sqLiteDatabase = tripDetailsDataBase.getReadableDatabase();
        // Sends at most the three oldest pending trips per round, so a backlog drains three rows
        // each 30-second cycle.
        String sql = "SELECT id,tripid,ecode,hippono,fromsite,tripstrdtime,conttype,contdesc1,contdesc2,tosite,tripendtime,status from tripDetails where status ='N' ORDER BY id ASC LIMIT 3";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{});

        try {
            String json = "[";

            String json_temp;
            String delimiter = "";
            // temp_row is 1 only for the first row, so the delimiter stays empty there and is ","
            // for every later row, giving [{...},{...}].
            int temp_row=1;

            // On an empty result moveToFirst fails and isAfterLast is true, so no objects are
            // built and "[]" is still sent.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {

                if(temp_row!=1)
                    delimiter=",";

                json_temp=json+delimiter+"{";
                // Text columns go through JSONObject.quote, which adds the quotes and escapes
                // special characters; id, tripid, times, conttype and status are wrapped in
                // literal quotes without escaping, so every value is sent as a JSON string, e.g.
                // "id":"5".
                json_temp = json_temp + "\"ecode\":" + JSONObject.quote(cursor.getString(cursor.getColumnIndex("ecode")));
                json_temp = json_temp + ",\"id\":\"" + cursor.getString(cursor.getColumnIndex("id")) + "\"";
                json_temp = json_temp + ",\"hippono\":" + JSONObject.quote(cursor.getString(cursor.getColumnIndex("hippono")));
                json_temp = json_temp + ",\"tripid\":\"" + cursor.getString(cursor.getColumnIndex("tripid")) + "\"";
                json_temp = json_temp + ",\"fromsite\":" + JSONObject.quote(cursor.getString(cursor.getColumnIndex("fromsite")));
                json_temp = json_temp + ",\"tripstrdtime\":\"" + cursor.getString(cursor.getColumnIndex("tripstrdtime")) + "\"";
                json_temp = json_temp + ",\"conttype\":\"" + cursor.getString(cursor.getColumnIndex("conttype")) + "\"";
                json_temp = json_temp + ",\"contdesc1\":" + JSONObject.quote(cursor.getString(cursor.getColumnIndex("contdesc1")));
                json_temp = json_temp + ",\"contdesc2\":" + JSONObject.quote(cursor.getString(cursor.getColumnIndex("contdesc2")));
                // trip end data is only sent once the trip is finished
                if (cursor.getString(cursor.getColumnIndex("tripendtime")) != null) {
                    json_temp = json_temp + ",\"tosite\":" + JSONObject.quote(cursor.getString(cursor.getColumnIndex("tosite")));
                    json_temp = json_temp + ",\"tripendtime\":\"" + cursor.getString(cursor.getColumnIndex("tripendtime")) + "\"";
                }
                json_temp = json_temp + ",\"status\":\"" + cursor.getString(cursor.getColumnIndex("status")) + "\"";
                json_temp = json_temp + "}";

                json=json_temp;
                cursor.moveToNext();

                temp_row++;
            }
            json=json+"]";

            // TripDetailsSave returns 1 only when the response's last ErrorCode is 0.
            int result = TripDetailsSave(json);
            if(result==1){ //Success


                // The same cursor is rewound to mark sent rows, and only trips with an end time
                // are passed to updateData; an unfinished trip is sent again on later rounds for
                // as long as its status stays 'N'.
                cursor.moveToFirst(); {
                    while (!cursor.isAfterLast()) {
                        if (cursor.getString(cursor.getColumnIndex("tripendtime")) != null) {
                            tripDetailsDataBase.updateData(cursor.getInt(cursor.getColumnIndex("id")));
                        }
                        cursor.moveToNext();
                    }

                }
            }
            // Runs whether or not the save succeeded.
            tripDetailsDataBase.deleteSyncedData();

        }finally{
            // Closing in finally releases the cursor even if building the JSON or the update calls
            // throw.
            cursor.close();
        }
       //SYNC location table
        LocalDataBase localDataBase = new LocalDataBase(MyService.this);
        SQLiteDatabase sqLiteDatabase1 = localDataBase.getReadableDatabase();
        // Location rows go out in batches of up to six.
        String sql1 = "SELECT id,ecode,hippono,tripid,latitude,longitude,dtime,status from coordinate where status ='N' ORDER BY id ASC LIMIT 6";
        Cursor cursor1 = sqLiteDatabase1.rawQuery(sql1, new String[]{});
        try {
            String json1 = "[";

            String json_temp1;
            String delimiter ="";
            int temp_row=1;
            cursor1.moveToFirst();
            while(!cursor1.isAfterLast()) {

                if(temp_row!=1)
                    delimiter=",";

                json_temp1 = json1+delimiter+"{";
                json_temp1 = json_temp1 + "\"ecode\":" + JSONObject.quote(cursor1.getString(cursor1.getColumnIndex("ecode")));
                // id is read with getInt here but still written inside quotes, so it is sent as a
                // string like the other tables' ids.
                json_temp1 = json_temp1 + ",\"id\":\"" + cursor1.getInt(cursor1.getColumnIndex("id")) + "\"";
                json_temp1 = json_temp1 + ",\"hippono\":" + JSONObject.quote(cursor1.getString(cursor1.getColumnIndex("hippono")));
                json_temp1 = json_temp1 + ",\"tripid\":\"" + cursor1.getString(cursor1.getColumnIndex("tripid")) + "\"";
                json_temp1 = json_temp1 + ",\"latitude\":\"" + cursor1.getString(cursor1.getColumnIndex("latitude")) + "\"";
                json_temp1 = json_temp1 + ",\"longitude\":\"" + cursor1.getString(cursor1.getColumnIndex("longitude")) + "\"";
                json_temp1 = json_temp1 + ",\"dtime\":\"" + cursor1.getString(cursor1.getColumnIndex("dtime")) + "\"";
                json_temp1 = json_temp1 + ",\"status\":\"" + cursor1.getString(cursor1.getColumnIndex("status")) + "\"";
                json_temp1 = json_temp1 + "}";

                json1=json_temp1;
                cursor1.moveToNext();

                temp_row++;
            }
            json1=json1+"]";
            int result1 = LocationSave(json1);
            if(result1==1){
                cursor1.moveToFirst();
                {
                    while (!cursor1.isAfterLast()) {

                        // Unlike trips, every row that was sent is passed to updateData after a
                        // successful save.
                        localDataBase.updateData(cursor1.getInt(cursor1.getColumnIndex("id")));
                        cursor1.moveToNext();
                    }
                }
            }
            localDataBase.deleteSyncedData();

        }finally{
            cursor1.close();
        }
        //SYNC HippoHist table

        String sql2 = "SELECT id,ecode,hippono,logtype,dtime,status from HippoHist where status ='N' ORDER BY id ASC LIMIT 3";

        // HippoHist is read through the trip details database handle, so this table lives in that
        // database, not in LocalDataBase.
        Cursor cursor2 = sqLiteDatabase.rawQuery(sql2, new String[]{});

        try {
            String json2 = "[";

            String json_temp2;
            String delimiter="";
            int temp_row=1;
            cursor2.moveToFirst();
            while(!cursor2.isAfterLast()) {

                if(temp_row!=1)
                    delimiter=",";

                json_temp2 = json2+delimiter+"{";
                json_temp2 = json_temp2 + "\"ecode\":" + JSONObject.quote(cursor2.getString(cursor2.getColumnIndex("ecode")));
                json_temp2 = json_temp2 + ",\"id\":\"" + cursor2.getString(cursor2.getColumnIndex("id")) + "\"";
                json_temp2 = json_temp2 + ",\"hippono\":" + JSONObject.quote(cursor2.getString(cursor2.getColumnIndex("hippono")));
                json_temp2 = json_temp2 + ",\"logtype\":\"" + cursor2.getString(cursor2.getColumnIndex("logtype")) + "\"";
                json_temp2 = json_temp2 + ",\"dtime\":\"" + cursor2.getString(cursor2.getColumnIndex("dtime")) + "\"";
                json_temp2 = json_temp2 + ",\"status\":\"" + cursor2.getString(cursor2.getColumnIndex("status")) + "\"";
                json_temp2 = json_temp2 + "}";

                json2=json_temp2;
                cursor2.moveToNext();
                temp_row++;
            }
            json2=json2+"]";
            int result2 = HippoHistSave(json2);
            if(result2 == 1) {
                cursor2.moveToFirst();{
                while (!cursor2.isAfterLast()) {

                    tripDetailsDataBase.updateHippoHistData(cursor2.getInt(cursor2.getColumnIndex("id")));
                    cursor2.moveToNext();
                }}
            }
            tripDetailsDataBase.deleteHippoHistSyncedData();

        }finally{
            cursor2.close();
        }
        //Sync UserHist table

        String sql3 = "SELECT id,ecode,hippono,logtype,dtime,status from UserHist where status ='N' ORDER BY id ASC LIMIT 3";
        // UserHist is also read from the trip details database; its updates and deletes go through
        // tripDetailsDataBase below.
        Cursor cursor3= sqLiteDatabase.rawQuery(sql3, new String[]{});

        try {

            String json3 = "[";

            String json_temp3;
            String delimiter = "";
            int temp_row = 1;
            cursor3.moveToFirst();
            while (!cursor3.isAfterLast()) {

                if (temp_row != 1)
                    delimiter = ",";

                json_temp3 = json3 + delimiter + "{";
                json_temp3 = json_temp3 + "\"ecode\":" + JSONObject.quote(cursor3.getString(cursor3.getColumnIndex("ecode")));
                json_temp3 = json_temp3 + ",\"id\":\"" + cursor3.getString(cursor3.getColumnIndex("id")) + "\"";
                json_temp3 = json_temp3 + ",\"hippono\":" + JSONObject.quote(cursor3.getString(cursor3.getColumnIndex("hippono")));
                json_temp3 = json_temp3 + ",\"logtype\":\"" + cursor3.getString(cursor3.getColumnIndex("logtype")) + "\"";
                json_temp3 = json_temp3 + ",\"dtime\":\"" + cursor3.getString(cursor3.getColumnIndex("dtime")) + "\"";
                json_temp3 = json_temp3 + ",\"status\":\"" + cursor3.getString(cursor3.getColumnIndex("status")) + "\"";
                json_temp3 = json_temp3 + "}";

                json3 = json_temp3;
                cursor3.moveToNext();
                temp_row++;
            }
            json3 = json3 + "]";
            int result3 = UserHistSave(json3);
            if (result3 == 1) {
                cursor3.moveToFirst(); {
                    while (!cursor3.isAfterLast()) {

                        tripDetailsDataBase.updateUserHistData(cursor3.getInt(cursor3.getColumnIndex("id")));
                        cursor3.moveToNext();
                    }
                }
            }
            tripDetailsDataBase.deleteUserHistSyncedData();

        }finally{
            cursor3.close();
        }
        // Both helpers are closed only after all four sections, because the HippoHist and UserHist
        // queries reuse the trip details handle opened at the start.
        localDataBase.close();
        tripDetailsDataBase.close();

    }

    /**
     * Returns 1 for success and 0 otherwise. ErrorCode starts at 1, so a failed request, a missing
     * "data" array or an empty array all give 0. Each element overwrites ErrorCode, so the last
     * one decides: [{ErrorCode:0},{ErrorCode:1}] returns 0. A missing ErrorMsg or Message throws
     * after that element's ErrorCode is stored, so that value still decides.
     */
    public int LocationSave(String json) {
        int ErrorCode = 1;
        JSONObject jsonObject;
        // Uri.encode percent-escapes the JSON so its brackets, quotes and commas survive as a
        // single query parameter.
        String Url = "http://sync.example/locations_insupd.php?p_locations=" + Uri.encode(json);
        try {
            jsonParser = new JSONParser();

            jsonObject = jsonParser.getJsonFromURL(Url);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_obj = jsonArray.getJSONObject(i);
                ErrorCode = json_obj.getInt("ErrorCode");
                json_obj.getString("ErrorMsg");
                json_obj.getString("Message");

            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(ErrorCode == 0){
            return 1;
        }
        return 0;
    }

    /**
     * Same response handling as LocationSave, for the trip batch built in syncData.
     */
    public int TripDetailsSave(String json) {
        int ErrorCode = 1;
        JSONObject jsonObject;
        String Url = "http://sync.example/trip_insupd.php?p_trips=" + Uri.encode(json);
        try {
            jsonParser = new JSONParser();

            jsonObject = jsonParser.getJsonFromURL(Url);

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_obj = jsonArray.getJSONObject(i);

                ErrorCode = json_obj.getInt("ErrorCode");
                json_obj.getString("ErrorMsg");
                json_obj.getString("Message");

            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(ErrorCode == 0){
            return 1;
        }
        return 0;
    }

    /**
     * Same response handling as LocationSave, for the HippoHist batch, sent under the p_hist
     * parameter.
     */
    public int HippoHistSave(String json) {
        int ErrorCode = 1;
        JSONObject jsonObject;
        String Url = "http://sync.example/hippohist_insupd.php?p_hist=" + Uri.encode(json);
        try {
            jsonParser = new JSONParser();

            jsonObject = jsonParser.getJsonFromURL(Url);

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_obj = jsonArray.getJSONObject(i);

                ErrorCode = json_obj.getInt("ErrorCode");
                json_obj.getString("ErrorMsg");
                json_obj.getString("Message");

            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(ErrorCode == 0){
            return 1;
        }
        return 0;
    }

    /**
     * Same response handling as LocationSave, for the UserHist batch; it uses the p_hist parameter
     * name on its own endpoint.
     */
    public int UserHistSave(String json) {
        int ErrorCode = 1;
        JSONObject jsonObject;
        String Url = "http://sync.example/userhist_insupd.php?p_hist=" + Uri.encode(json);
        try {
            jsonParser = new JSONParser();

            jsonObject = jsonParser.getJsonFromURL(Url);

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_obj = jsonArray.getJSONObject(i);

                ErrorCode = json_obj.getInt("ErrorCode");
                json_obj.getString("ErrorMsg");
                json_obj.getString("Message");

            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(ErrorCode == 0){
            return 1;
        }
        return 0;
    }
}
