/*
 * Shows the login screen, loads the most recent hippo number from the local hippodtls table into
 * StaticData, and refreshes the local site and user tables from two JSON endpoints on a background
 * task while MyService runs. Pressing login stops MyService and runs the login task, which matches
 * the trimmed user id and password against active rows of the local users table. On a match it
 * fills the StaticData identity fields, records a LOGIN entry and replaces this screen with
 * SiteSelectActivity; otherwise it toasts the error message. The background and main-thread halves
 * of the login task share their outcome only through the ErrorCode and ErrorMsg fields.
 */
package easy.port.locationtrack;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * One parser instance serves both SyncSite and SyncUsers, which run one after the other on the
     * siteList background thread.
     */
    JSONParser jsonParser = new JSONParser();
    /**
     * Overwritten by each sync call, so after siteList finishes it holds the user list response.
     */
    JSONObject jsonObject;
    /**
     * Written in login.doInBackground and read in onPostExecute: "0" means a matching user was
     * found, "1" means no match or an exception, with ErrorMsg saying which.
     */
    String ErrorCode, ErrorMsg;
    String Message;
    EditText et_userId,et_password;
    TextView tv_hippoNo;
    /**
     * Stays a single space when hippodtls has no rows, so the label then reads "Hippo No: "
     * followed by that space.
     */
    String hippoNo =" ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        Button btn_login = findViewById(R.id.btn_login);
        et_userId = findViewById(R.id.et_userId);
        et_password = findViewById(R.id.et_password);
        tv_hippoNo = findViewById(R.id.tv_hippoNo);


        HippoNoDataBase hippoNoDataBase = new HippoNoDataBase(this);
        SQLiteDatabase sqLiteDatabase = hippoNoDataBase.getReadableDatabase();

        // latest stored hippo number comes first
        String sql = "SELECT HIPPONO FROM hippodtls ORDER BY _id DESC";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{});

        // On an empty table moveToFirst returns false and the default value is kept.
        if(cursor.moveToFirst()){
            hippoNo = cursor.getString(cursor.getColumnIndex("HIPPONO"));
        }
        cursor.close();
        // Publishing through StaticData lets code outside this activity read the same number
        // without querying hippodtls again.
        StaticData.HippoNo =hippoNo;
        tv_hippoNo.setText("Hippo No: "+StaticData.HippoNo);

        // The site and user sync runs off the main thread and in parallel with user input, so a
        // login attempted early checks whatever the users table holds at that moment.
        new siteList().execute();
        startMyService();
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stopping the service triggers MyService.onDestroy, which sets its stopped flag
                // and interrupts its sync loop before the login query starts.
                stopMyService();
                new login().execute();
            }
        });
    }

    /**
     * Checks credentials against the local users table only; no network call is made during login.
     */
    public class login extends AsyncTask<String, Integer, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(LogInActivity.this);
            dialog.setMessage("Submitting....");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Both inputs are trimmed, so " bob " is matched as "bob".
                String UserId = et_userId.getText().toString().trim();
                String Password = et_password.getText().toString().trim();
                TripDetailsDataBase tripDetailsDataBase = new TripDetailsDataBase(LogInActivity.this);
                SQLiteDatabase sqLiteDatabase = tripDetailsDataBase.getReadableDatabase();

                String columns[] = {"ECode", "EmpId", "Name"};
                // Only rows whose Aflag is 1 can match, so a user synced with any other Aflag
                // value is rejected with "Login failed".
                String selection = "UName=? and UPass=? and Aflag=?";
                String selectionArgs[] = {UserId, Password, "1"};
                Cursor cursor = sqLiteDatabase.query("users", columns, selection, selectionArgs, null, null, null);

                // If several rows match, only the first returned row is used.
                if (cursor.moveToFirst()) {
                    StaticData.Id = cursor.getString(cursor.getColumnIndex("ECode"));
                    // EmpId is stored both as UserName and as PassId, while ECode becomes the Id.
                    StaticData.UserName = cursor.getString(cursor.getColumnIndex("EmpId"));
                    StaticData.FullName = cursor.getString(cursor.getColumnIndex("Name"));
                    StaticData.PassId = cursor.getString(cursor.getColumnIndex("EmpId"));
                    // The LOGIN entry is written while the database helper is still open, before
                    // it is closed below.
                    tripDetailsDataBase.insertUserHist("LOGIN");
                    ErrorCode = "0";
                } else {
                    ErrorCode = "1";
                    ErrorMsg = "Login failed";
                }
                cursor.close();
                tripDetailsDataBase.close();
            }catch(Exception ex){
                ErrorCode = "1";
                ErrorMsg = "Login exception";
                ex.printStackTrace();
            }

            // The result value is not used; the outcome travels through the ErrorCode and ErrorMsg
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dialog.dismiss();
            // ErrorCode is always set before this runs, because the match branch, the no-match
            // branch and the catch block each assign it.
            if (ErrorCode.equals("0")) {
                Intent intent = new Intent(LogInActivity.this, SiteSelectActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so pressing back from the site screen does
                // not return here.
                finish();
            } else {

                Toast toast = Toast.makeText(LogInActivity.this, "" + ErrorMsg, Toast.LENGTH_SHORT);
                // Reaches into the toast's default layout to enlarge and centre the message text
                // before showing it.
                TextView textView = toast.getView().findViewById(android.R.id.message);
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                toast.show();
            }
        }
    }

    /**
     * Both selection callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Runs SyncSite then SyncUsers in sequence on a background thread; no dialog is shown while it
     * works.
     */
    public class siteList extends AsyncTask<String, Integer, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {


            try {
                // SyncSite catches its own exceptions, so a failed site sync still lets the user
                // sync run.
                SyncSite();
                SyncUsers();
            }catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Expects a response whose "data" array holds objects with SiteID and SiteName. The list is
     * passed to insertSites only after the whole array is read, so if the third entry lacks
     * SiteName the JSONException skips the insert and no site from this response is stored.
     */
    public void SyncSite(){
        try{
            TripDetailsDataBase tripDetailsDataBase = new TripDetailsDataBase(LogInActivity.this);
            ArrayList<site> siteList = new ArrayList<>();


            this.jsonObject = jsonParser.getJsonFromURL("http://sync.example/sitelist.php");

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for(int i =0;i<jsonArray.length();i++){
                // This local variable shadows the field; each array element is read from it.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                site site = new site();
                site.id = jsonObject.getInt("SiteID");
                site.Name = jsonObject.getString("SiteName");

                siteList.add(site);
            }
            tripDetailsDataBase.insertSites(siteList);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as SyncSite for user rows: ECode and Aflag must be integers and the other four
     * keys strings, and one bad entry stops the whole list from reaching insertUsers.
     */
    public void SyncUsers(){
        try{
            TripDetailsDataBase tripDetailsDataBase = new TripDetailsDataBase(LogInActivity.this);
            ArrayList<user> userList = new ArrayList<>();

            this.jsonObject = jsonParser.getJsonFromURL("http://sync.example/userlist.php");

            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for(int i =0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                user user = new user();
                user.ECode = jsonObject.getInt("ECode");
                user.EmpId = jsonObject.getString("EmpId");
                user.Name = jsonObject.getString("Name");
                user.UName = jsonObject.getString("UName");
                user.UPass = jsonObject.getString("UPass");
                user.Aflag = jsonObject.getInt("Aflag");

                userList.add(user);
            }
            tripDetailsDataBase.insertUsers(userList);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Starts MyService with a plain intent; stopMyService sends the same intent to stop it.
     */
    public void startMyService(){
        Intent intent = new Intent(LogInActivity.this,MyService.class);
        startService(intent);
    }

    public void stopMyService(){
        Intent intent = new Intent(LogInActivity.this,MyService.class);
        stopService(intent);
    }
}
