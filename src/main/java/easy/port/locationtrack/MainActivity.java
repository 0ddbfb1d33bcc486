/*
 * Requests fine location permission when needed and lets the user sample the device position on
 * demand. The start button runs a 30-second countdown whose one-second ticks each create a
 * LocationTrack, read longitude and latitude, and pass them to LocalDataBase.insertLocationIfNew,
 * toasting which outcome the returned count signals; when no location is available the settings
 * alert is shown instead. The stop button cancels the countdown, and onDestroy cancels it and
 * stops the most recent tracker. Rejected permissions are collected in the permission callback
 * and, when the system says a rationale is due, asked for again after an OK/Cancel dialog.
 */
package easy.port.locationtrack;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MainActivity extends AppCompatActivity{

    LocationTrack locationTrack;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int ALL_PERMISSIONS_RESULT = 101;
    /**
     * 1000 * 60 * 5 = 300000 milliseconds, five minutes.
     */
    private static final int HANDLER_DELAY = 1000 * 60 * 5;
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    public int counter;
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        permissions.add(ACCESS_FINE_LOCATION);


        // Holds the permissions not yet granted; onRequestPermissionsResult re-checks this same
        // list.
        permissionsToRequest = findUnAskedPermissions(permissions);
        //get the permissions that are not granted yet..
        //we will store this in a global list to access later.

        if (Build.VERSION.SDK_INT >= 23) {
            // The request is made only when something is missing, so with the permission already
            // granted no system dialog appears.
            if (permissionsToRequest.size() > 0)
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        }

        Button btn_getLoc = findViewById(R.id.btn);
        Button btn_stop = findViewById(R.id.btn_stop);
        // 30000 ms total with a 1000 ms interval gives about thirty ticks, one per second, each
        // running getlocation.
        countDownTimer = new CountDownTimer(30000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                getlocation();
            }

            @Override
            public void onFinish() {

            }
        };

        btn_getLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                countDownTimer.start();

            }
        });

        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countDownTimer.cancel();
            }
        });

    }

    private void getlocation(){
        // A new tracker is made on every tick and the field keeps only the latest, which is the
        // one onDestroy stops.
        locationTrack = new LocationTrack(MainActivity.this);

        if(locationTrack.canGetLocation()){
            double longitude = locationTrack.getLongitude();
            double latitude = locationTrack.getLatitude();

            LocalDataBase localDataBase = new LocalDataBase(this);
            // The returned handle is discarded; the call only makes sure the database is opened or
            // created before the insert.
            localDataBase.getWritableDatabase();
            int count = localDataBase.insertLocationIfNew(longitude,latitude);
            // A returned count of 0 is reported as a new insert, any other value as an existing
            // entry.
            if(count == 0) {
                Toast.makeText(this, "Successfuly Insert", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(this,"Data is Exist",Toast.LENGTH_SHORT).show();
            }

        }else{

            locationTrack.showSettingsAlert();

        }
    }

    /**
     * Keeps each wanted permission that hasPermission reports as not granted; it does not track
     * whether a permission was asked for before.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();
        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Below API 23 permissions are granted at install time, so they are treated as held.
     */
    private boolean hasPermission(String permission) {
        if (usesRuntimePermissions()) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;

    }

    private boolean usesRuntimePermissions() {
        // Greater than LOLLIPOP_MR1 (API 22) means API 23 or newer.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                // Grant state is re-read with hasPermission for each requested permission instead
                // of reading grantResults.
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }

                if (permissionsRejected.size() > 0) {
                    //Need Rationale


                    if (Build.VERSION.SDK_INT >= 23) {
                        // Only the first rejected permission decides whether the rationale dialog
                        // is shown.
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // Asking again brings the result back into this same
                                                // callback with the same request code.
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                            }
                                        }
                                    });

                            return;
                        }
                    }

                }

                break;
        }

    }

    /**
     * Cancel has no listener, so it just closes the dialog and nothing is requested again.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

   @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps ticks from creating trackers and showing toasts after the activity is
        // gone.
        countDownTimer.cancel();
        // Null when no tick has run yet.
        if (locationTrack != null) {
            locationTrack.stopListener();
        }
    }
}
