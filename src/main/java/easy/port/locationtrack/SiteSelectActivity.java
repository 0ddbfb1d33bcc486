/*
 * Runs the screen where a logged-in driver picks a site and container size to start a trip, and
 * switches the rest and breakdown states that are kept in the local HippoState table. onCreate
 * fills the site spinner from the sitename table, starts MyService, wires the buttons and calls
 * getHippoState to restore labels and background colour. The rest and breakdown buttons confirm,
 * then call setHippoState, which writes the state and logs the event before calling getHippoState
 * again, so the button text always mirrors what is stored. Starting a trip is refused while either
 * state is active; otherwise datainsert validates the inputs, stops the service, writes the trip
 * row and opens EndTripActivity.
 */
package easy.port.locationtrack;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSelectActivity extends AppCompatActivity {
    Button btn_ts;
    TextView tv_con1, tv_con2;
    EditText et_con1, et_con2;
    Button iv_reset_time, iv_break_down;
    TextView tv_user_Dtls, tv_user_Dtls2;
    RelativeLayout rl;
    Button iv_logout;
    JSONParser jsonParser = new JSONParser();
    Spinner spinner1;
    /**
     * Container size from the radio buttons: "20", "40/45", or null until one is checked;
     * datainsert branches on it and stores it in the trip row.
     */
    String qty;
    /**
     * Backs the spinner adapter, which is built on this same list; it is filled once in onCreate.
     */
    ArrayList<String> siteNameList = new ArrayList<>();
    JSONObject jsonObject;
    /**
     * "Y" or "N" as read from HippoState by getHippoState, defaulting to "N" when the row is
     * missing.
     */
    String isBreakDown, isRest;
    /**
     * These labels double as state markers: the click handlers branch on the button's current
     * text, so a label shown on screen and the text matched in code must stay the same string.
     */
    String restTxt = "REST", resumeWorkTxt = "RESUME WORK", breakDownTxt = "BREAKDOWN", resumeHippoTxt = "RESUME HIPPO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_select);
        btn_ts = findViewById(R.id.btn_ts);
        tv_con1 = findViewById(R.id.tv_cointainer_one);
        tv_con2 = findViewById(R.id.tv_cointainer_two);
        et_con1 = findViewById(R.id.et_cointainer_one);
        // Container numbers are forced to upper case as typed, so they are stored that way.
        et_con1.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        et_con2 = findViewById(R.id.et_cointainer_two);
        et_con2.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        iv_reset_time = findViewById(R.id.iv_reset_time);
        iv_break_down = findViewById(R.id.iv_break_down);
        tv_user_Dtls = findViewById(R.id.tv_user_Dtls);
        tv_user_Dtls2 = findViewById(R.id.tv_user_Dtls2);
        iv_logout = findViewById(R.id.iv_logout);
        spinner1 = findViewById(R.id.spinner1);
        rl = findViewById(R.id.rl);
        // StaticData holds the values shared across screens. They are blank after a logout Reset.
        tv_user_Dtls.setText(StaticData.FullName);
        tv_user_Dtls2.setText("Pass Id: " + StaticData.PassId);
        TripDetailsDataBase helper = new TripDetailsDataBase(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        // No ORDER BY, so the spinner lists sites in whatever order SQLite returns them.
        String sql = "SELECT Name FROM sitename";
        String[] fields = new String[]{};
        Cursor cursor = db.rawQuery(sql, fields);
        // On an empty table moveToFirst is false, the list stays empty and the spinner has no
        // selection.
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                siteNameList.add(name);
            } while (cursor.moveToNext());
        }
        cursor.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, siteNameList);
        spinner1.setAdapter(adapter);

        // The service is started each time this screen is created and is stopped here only by
        // datainsert, after its checks pass.
        startMyService();
        btn_ts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A resume label on either button means rest or breakdown is active (getHippoState
                // sets these), so a trip cannot start until the driver resumes.
                if (iv_break_down.getText().toString().equals(resumeHippoTxt) || iv_reset_time.getText().toString().equals(resumeWorkTxt)) {
                    Toast.makeText(SiteSelectActivity.this, "Enable Hippo/Resume Work", Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(SiteSelectActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Start Trip?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // datainsert stops the service once the inputs are valid, just
                                    // before the trip row is written.
                                    datainsert();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }

            }
        });

        iv_reset_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                // One button toggles both ways; its text picks the action, and any other text does
                // nothing.
                String buttonText = b.getText().toString();

                if (buttonText.equals(restTxt)) {
                    new AlertDialog.Builder(SiteSelectActivity.this).setTitle("Take Rest ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The rest label goes in the first argument with an empty
                                    // second one, so setHippoState matches one of its rest
                                    // branches.
                                    setHippoState(restTxt, "");
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else if (buttonText.equals(resumeWorkTxt)) {
                    new AlertDialog.Builder(SiteSelectActivity.this).setTitle("Resume Work?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    setHippoState(resumeWorkTxt, "");
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }

            }
        });
        iv_break_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button b = (Button) v;
                String buttonText = b.getText().toString();
                if (buttonText.equals(breakDownTxt)) {
                    new AlertDialog.Builder(SiteSelectActivity.this).setTitle("Mark Breakdown ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // An empty first argument makes setHippoState skip its rest
                                    // branches and reach the breakdown ones.
                                    setHippoState("", breakDownTxt);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else if (buttonText.equals(resumeHippoTxt)) {

                    new AlertDialog.Builder(SiteSelectActivity.this).setTitle("Resume Hippo?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    setHippoState("", resumeHippoTxt);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });
        iv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SiteSelectActivity.this).setTitle("Log out?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The LOGOUT history row is written before StaticData is cleared;
                                // finish removes this screen so the login screen cannot go back to
                                // it, and with back disabled here this is the only way out.
                                TripDetailsDataBase helper = new TripDetailsDataBase(SiteSelectActivity.this);
                                helper.insertUserHist("LOGOUT");
                                StaticData.Reset();
                                Intent intent = new Intent(SiteSelectActivity.this, LogInActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
        // Called after every view is bound, because it sets button text and the root layout's
        // colour from the stored state.
        getHippoState();
    }

    /**
     * Hides both container fields first, then shows one field for "40/45" or both for "20"; qty
     * changes only when the tapped button is checked.
     */
    public void onRadioButtongender(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        tv_con1.setVisibility(View.GONE);
        et_con1.setVisibility(View.GONE);
        tv_con2.setVisibility(View.GONE);
        et_con2.setVisibility(View.GONE);
        switch (view.getId()) {

            case R.id.radio_n:
                if (checked) {
                    qty = "40/45";
                }
                tv_con1.setVisibility(View.VISIBLE);
                et_con1.setVisibility(View.VISIBLE);

                break;
            case R.id.radio_y:
                if (checked) {
                    qty = "20";
                }
                tv_con1.setVisibility(View.VISIBLE);
                et_con1.setVisibility(View.VISIBLE);
                tv_con2.setVisibility(View.VISIBLE);
                et_con2.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Checks run in order: container size, then container fields, then site; each failure shows a
     * dialog and returns before the service is stopped or anything is written. Example: size "20"
     * with only Container2 filled passes, while "40/45" with an empty Container1 stops at the
     * second check.
     */
    public void datainsert(){
        // qty only ever holds one of the two literals assigned in onRadioButtongender, or null,
        // which falls through to the last branch.
        if (qty == "20") {
            if (et_con1.getText().toString().trim().isEmpty() && et_con2.getText().toString().trim().isEmpty()) {
                new AlertDialog.Builder(this).
                        setTitle("Please Enter Container1 or Container2").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                return;
            }
        } else if (qty == "40/45") {
            if (et_con1.getText().toString().trim().isEmpty()) {
                new AlertDialog.Builder(this).
                        setTitle("Please Enter Container1")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();

                return;
            }
        } else {
            new AlertDialog.Builder(this).
                    setTitle("Select a container size")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            return;
        }
        // With no sites stored, the spinner has nothing selected.
        if (spinner1.getSelectedItem() == null) {
            new AlertDialog.Builder(this).
                    setTitle("Select a site")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            return;
        }
        stopMyService();
        TripDetailsDataBase Helper = new TripDetailsDataBase(this);
        // The container texts are stored as typed, untrimmed; with size "40/45" the hidden second
        // field may still hold earlier text and is stored too.
        long id = Helper.insertTable(StaticData.Id, StaticData.HippoNo, spinner1.getSelectedItem().toString(), qty, et_con1.getText().toString(), et_con2.getText().toString());
        // A result of -1 counts as failure: the toast shows and this screen stays, with the
        // service already stopped.
        if (id != -1) {
            // This screen is not finished, so it stays beneath EndTripActivity.
            startActivity(new Intent(SiteSelectActivity.this, EndTripActivity.class));
        } else {
            Toast.makeText(this, "Data is Exist 1", Toast.LENGTH_SHORT).show();
        }
    }

    public class siteList extends AsyncTask<String, Integer, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SiteSelectActivity.this);
            dialog.setMessage("Submitting....");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... jsonObj) {
            String url = "http://tracker-backend.example/sitelist.php";
            try {
                jsonObject = jsonParser.getJsonFromURL(url);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String name = obj.getString("SiteName");
                    siteNameList.add(name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            dialog.dismiss();
        }
    }

    /**
     * Reads the breakdown and rest rows, counting a missing row as "N", then updates the labels
     * and the root colour. Rest is checked after breakdown, so when both are "Y" the rest colour
     * wins; a stored value other than "Y" or "N" leaves that button's label as it was.
     */
    public void getHippoState() {
        TripDetailsDataBase Helper = new TripDetailsDataBase(this);
        SQLiteDatabase db = Helper.getReadableDatabase();
        String SQL = "SELECT value from HippoState WHERE property = 'breakdown'";
        String[] fields = new String[]{};
        Cursor cr = db.rawQuery(SQL, fields);
        if (cr.moveToFirst()) {
            isBreakDown = cr.getString(cr.getColumnIndex("value"));
        } else {
            isBreakDown = "N";
        }
        cr.close();

        SQL = "SELECT value from HippoState WHERE property = 'rest'";
        fields = new String[]{};
        cr = db.rawQuery(SQL, fields);
        if (cr.moveToFirst()) {
            isRest = cr.getString(cr.getColumnIndex("value"));
        } else {
            isRest = "N";
        }
        cr.close();
        // Both cursors are closed before the helper, whose database they read from.
        Helper.close();
        // The breakdown label and colour are set on every call while broken down, so resuming work
        // brings the breakdown colour back. The BREAKDOWN label is set only when it differs.
        if (isBreakDown.equals("Y")) {
            iv_break_down.setText(resumeHippoTxt);
            rl.setBackgroundColor(ContextCompat.getColor(this, R.color.breakdown));
        } else if (isBreakDown.equals("N") && !iv_break_down.getText().toString().equals(breakDownTxt)) {
            iv_break_down.setText(breakDownTxt);

        }
        if (isRest.equals("Y")) {
            iv_reset_time.setText(resumeWorkTxt);
            rl.setBackgroundColor(ContextCompat.getColor(this, R.color.rest));
        } else if (isRest.equals("N") && !iv_reset_time.getText().toString().equals(restTxt)) {
            iv_reset_time.setText(restTxt);
        }
        // The default background comes back only when both are "N"; otherwise the colour set above
        // stays.
        if (isRest.equals("N") && isBreakDown.equals("N")) {
            rl.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        }


    }

    /**
     * Only the first matching branch runs, rest labels before breakdown ones; it sets the property
     * to "Y" or "N" and logs the label through insertHippoState. Example: REST sets rest to "Y"
     * and logs REST, and the following getHippoState shows RESUME WORK on the rest colour.
     * Unmatched arguments write nothing but still refresh the screen.
     */
    public void setHippoState(String rest, String breakDown) {
        TripDetailsDataBase Helper = new TripDetailsDataBase(this);

        if (rest.equals(restTxt)) {
            Helper.updateHippoState("rest", "Y");
            Helper.insertHippoState(restTxt);
        } else if (rest.equals(resumeWorkTxt)) {
            Helper.updateHippoState("rest", "N");
            Helper.insertHippoState(resumeWorkTxt);
        } else if (breakDown.equals(breakDownTxt)) {
            Helper.updateHippoState("breakdown", "Y");
            Helper.insertHippoState(breakDownTxt);
        } else if (breakDown.equals(resumeHippoTxt)) {
            Helper.updateHippoState("breakdown", "N");
            Helper.insertHippoState(resumeHippoTxt);
        }
        // Refreshing from the database rather than from the arguments keeps the buttons in line
        // with what was actually stored.
        getHippoState();
    }

    /**
     * Calling this while the service already runs does not create a second instance; Android
     * delivers the start to the running one.
     */
    public void startMyService() {
        Intent intent = new Intent(this, MyService.class);
        this.startService(intent);
    }

    public void stopMyService() {
        Intent intent = new Intent(this, MyService.class);
        stopService(intent);
    }


    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

}
