/*
 * Wraps the platform LocationManager. The constructor registers this object for updates from GPS
 * when it is enabled. It also registers for network updates when GPS gave no last known fix, and
 * it seeds the current fix from the provider's last known location. onLocationChanged then
 * replaces the fix with each update that arrives. Callers check canGetLocation before reading
 * coordinates and call stopListener to end the updates. showSettingsAlert lets the user open the
 * system location settings.
 */
package easy.port.locationtrack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * Reads the device location from the GPS or network provider and keeps listening for updates
 * until stopListener is called.
 */
public class LocationTrack implements LocationListener {
    private final Context mContext;
    private final LocationManager locationManager;
    private Location location;

    public LocationTrack(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Network is tried only while no fix exists. So with GPS enabled but no last known
                // GPS fix, both providers end up registered.
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    // At most one update a second, with no minimum distance between updates.
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // Location permission not granted: no location can be read.
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * location is null until a fix exists, so this method and getLongitude need canGetLocation to
     * be true first.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext).setTitle("Location is not enabled")
                .setMessage("Do you want to open the location settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

    /**
     * Without this call the listener stays registered with the platform after the caller is done.
     */
    public void stopListener() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
