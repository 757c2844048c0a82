/*
 * Runs the first-launch setup and keeps background work in step with the location settings. Until
 * the location policy is accepted, a dialog is shown. After that, foreground and then background
 * location permissions are requested through the PermissionHelper, Google Play services and the
 * device location settings are checked, and the user is asked to exempt the app from battery
 * optimization. The flags inResolution, locResolution, noLocationPermission, dozeResolution and
 * policyShowing mark a prompt that is still open. onPause does nothing while any of them is set.
 * Otherwise it schedules the first setup, restarts the update when the position changed, and
 * starts or reconfigures LocationService.
 */
package com.zenrotro.meteotask.ui;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.receivers.AlarmCheckReceiver;
import com.zenrotro.meteotask.receivers.BootReceiver;
import com.zenrotro.meteotask.receivers.TwilightReceiver;
import com.zenrotro.meteotask.services.LocationService;
import com.zenrotro.meteotask.services.UpdateService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import compat.PermissionCompat;

import permission.PermissionHelper;
import permission.PermissionHost;

import common.RequestLimiter;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, PermissionHost,
        OnCompleteListener<LocationSettingsResponse>, DialogInterface.OnCancelListener {
    /**
     * Request codes for results. The first three come back through onActivityResult.
     * REQUEST_SILENT_PERMISSIONS (foreground set) and REQUEST_LOCATION_PERMISSIONS (background)
     * come back through onRequestPermissionsResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1;
    private static final int REQUEST_LOCATION_RESOLUTION = 2;
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 3;
    private static final int REQUEST_SILENT_PERMISSIONS = 1;
    private static final int REQUEST_LOCATION_PERMISSIONS = 4;

    private SharedPreferences prefs;
    /**
     * position is read once in onCreate, while lastPosition follows the "position" preference
     * through the change listener. onPause compares the two, ignoring case, to decide whether to
     * restart the update.
     */
    private String position;
    private String lastPosition;

    /**
     * Each flag is true while its prompt is open. This keeps the pause caused by the prompt's own
     * window from running the setup in onPause.
     */
    private boolean inResolution;
    private boolean locResolution;
    /**
     * Holds PermissionHelper's return value for the latest request. onStart runs requestLocation
     * whenever it is true.
     */
    private boolean locationPending;
    private boolean noLocationPermission;
    private boolean dozeResolution;
    private boolean policyShowing;

    private AlertDialog alertDialog;
    private final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * Save the last detected location by GooglePlayService
     *
     * @param loc Location to save
     */
    private void saveLastLocation(Location loc) {
        // A null location means the provider has none cached, and the stored lastlon/lastlat are
        // left unchanged. The coordinates are stored as floats, so precision beyond float is
        // dropped.
        if (loc != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("lastlon", (float) loc.getLongitude());
            editor.putFloat("lastlat", (float) loc.getLatitude());
            editor.apply();
        }
    }

    private void onPolicyAccepted(DialogInterface dialog, int which) {
        // The acceptance is saved before asking for permissions, so the next onCreate skips the
        // dialog and goes straight to requestLocationPermission.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("location_policy_accepted", true);
        editor.apply();

        requestLocationPermission();
    }

    private void openPolicyPage(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(SettingsFragment.PRIVACY_POLICY_URI);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Any failure to open the page, such as no app handling ACTION_VIEW, is swallowed.
        try {
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Refusing the policy closes the activity, so none of the location or scheduling steps run.
     */
    private void exitOnRefuse(DialogInterface dialog, int which) {
        finish();
    }

    private void onPolicyDismissed(DialogInterface dialog) {
        // This runs on any dismissal, including the one after the accept button, and lets onPause
        // go ahead.
        policyShowing = false;
    }

    private void onGpsErrorDismissed(DialogInterface dialog) {
        // Once the user has seen that automatic positioning was rejected, setup moves on to the
        // battery-optimization prompt.
        requestBatteryOptimization();
    }

    private void onNetworkErrorDismissed(DialogInterface dialog) {
        // Once the settings error has been shown, setup still moves on to the battery-optimization
        // prompt.
        requestBatteryOptimization();
    }

    /**
     * Handle the result of requests made to the user:
     * - location resolution requires to start the location update procedure
     * - battery optimization will schedule the update tasks
     *
     * @param requestCode Request code to identify the request
     * @param resultCode The result of the request
     * @param data Extra data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // Trying to resolve location error done?
                inResolution = false;
                break;

            // RESULT_OK means the user enabled the settings, so requestLocation runs again and
            // re-checks them. RESULT_CANCELED shows an info dialog whose dismissal leads to the
            // battery prompt. Any other result only clears the flag.
            case REQUEST_LOCATION_RESOLUTION:
                locResolution = false;
                if (resultCode == RESULT_OK) {
                    requestLocation();
                } else if (resultCode == RESULT_CANCELED) {
                    // The dialog already showing is closed before the field is replaced, so no
                    // dialog is left on screen without a reference.
                    if (alertDialog != null && alertDialog.isShowing())
                        alertDialog.dismiss();

                    alertDialog = new AlertDialog.Builder(this)
                            .setMessage(R.string.rejected_auto_position).setCancelable(false)
                            .setTitle(R.string.info)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(this::onGpsErrorDismissed)
                            .create();

                    alertDialog.show();
                }

                break;

            case REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                // Cleared whatever the user chose; onPause can then run the setup.
                dozeResolution = false;
                break;

            default:
                // Codes this class does not know are passed on to the parent.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reset error resolution flag on dialog cancel and ask to ignore the battery optimization
     *
     * @param dialog The dialog being cancelled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Registered as the cancel listener of the Play services error dialog in requestLocation.
        // Cancelling abandons the fix and goes on to the battery prompt.
        inResolution = false;
        dialog.dismiss();
        requestBatteryOptimization();
    }

    /**
     * Save GPS state:
     * - ok: remember whether the location is available and ask to ignore the battery optimization
     * - resolution required: ask the user to change the location settings
     * - settings change unavailable: show an error dialog
     *
     * @param task onComplete task of the SettingsClient class
     */
    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
        try {
            // getResult(ApiException.class) rethrows a failed task's ApiException directly, so the
            // status code can be inspected in the catch block.
            LocationSettingsResponse response = task.getResult(ApiException.class);

            // A missing response is handled like absent location support: nolocation is set to
            // true and setup continues.
            if (response == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("nolocation", true);
                editor.apply();

                requestBatteryOptimization();
                return;
            }

            LocationSettingsStates
                    states = response.getLocationSettingsStates();

            SharedPreferences.Editor editor = prefs.edit();
            // nolocation becomes true only when the states are known and either location or
            // network location is absent. Example: location present but network location absent
            // gives true. Null states give false.
            editor.putBoolean("nolocation",
                    states != null && (!states.isLocationPresent() || !states.isNetworkLocationPresent()));

            editor.apply();
            requestBatteryOptimization();
        } catch (ApiException exc) {
            // Status codes other than these two change nothing, and no battery prompt follows.
            switch (exc.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Set before launching the resolution, so the pause it causes skips the setup
                    // in onPause. It is cleared in onActivityResult.
                    locResolution = true;
                    try {
                        // Cast to a resolvable exception.
                        ResolvableApiException resolvable = (ResolvableApiException) exc;
                        // Show the dialog by calling startResolutionForResult(), and check the
                        // result in onActivityResult().
                        resolvable.startResolutionForResult(
                                MainActivity.this,
                                REQUEST_LOCATION_RESOLUTION);

                    } catch (Exception ignored) {}
                    break;

                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    if (alertDialog != null && alertDialog.isShowing())
                        alertDialog.dismiss();

                    // Dismissing this error continues to the battery prompt through
                    // onNetworkErrorDismissed.
                    alertDialog = new AlertDialog.Builder(this)
                            .setMessage(R.string.error_no_network)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(this::onNetworkErrorDismissed)
                            .create();

                    alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Restore the resolution flags, then show the location policy or request the
     * location permissions if the policy has already been accepted
     *
     * @param state Status of the activity
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_main);

        // Restores the flags after recreation, so prompts still on screen keep holding back
        // onPause. policyShowing is not saved; it is derived again below from the stored
        // acceptance.
        if (state != null) {
            inResolution = state.getBoolean("is_in_resolution", false);
            locResolution = state.getBoolean("is_loc_in_resolution", false);
            dozeResolution = state.getBoolean("is_doze_resolution", false);
        }

        // With readAgain false, the XML defaults are applied only on the first run and never
        // overwrite values the user set.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Reset first; requestLocationPermission may set it again from the helper's result.
        locationPending = false;
        if (prefs.getBoolean("location_policy_accepted", false)) {
            policyShowing = false;
            requestLocationPermission();
        } else {
            policyShowing = true;
            showLocationPolicyDialog();
        }

        // Both start equal, so onPause sees no change until the preference listener updates
        // lastPosition.
        lastPosition = position = prefs.getString("position", "");
    }

    private void showLocationPolicyDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_alert_title);
        builder.setMessage(R.string.location_alert_text)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, this::onPolicyAccepted)
                .setNegativeButton(R.string.refuse, this::exitOnRefuse)
                .setNeutralButton(R.string.policy, this::openPolicyPage)
                .setOnDismissListener(this::onPolicyDismissed);

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * Check GooglePlayService availability, retrieve and save the last known
     * location (if any) and check the location settings if no custom position is set
     *
     */
    public void requestLocation() {
        // Check if we have permission to find the location
        if (PermissionCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // If there is something wrong with Google Play try to fix it
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // When Play services are not usable, an error dialog is shown and this call ends without
        // reading the location or checking settings. Cancelling leads to onCancel; finishing the
        // resolution returns to onActivityResult with REQUEST_RESOLVE_ERROR.
        final int result = api.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            inResolution = true;
            api.showErrorDialogFragment(this, result, REQUEST_RESOLVE_ERROR, this);
            return;
        }

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        // Asynchronous. The last known location is saved whenever it arrives, independently of the
        // settings check below.
        client.getLastLocation().addOnSuccessListener(this::saveLastLocation);

        // If there is no custom location, check for activated Location setting
        if ("".equals(prefs.getString("position", ""))) {
            // The check uses LocationService's own request, so the settings are judged against
            // what the service will ask for. The outcome arrives in onComplete.
            LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(LocationService.createLocationRequest());
            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            settingsClient.checkLocationSettings(settingsBuilder.build()).addOnCompleteListener(this);
        }
    }

    /**
     * Request to give up the OS optimization in order for the task to work
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryOptimization() {
        // Below API level M nothing happens and dozeResolution keeps its value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent();
            final String pkg = getPackageName();
            final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            // If the app is already exempt, no prompt is shown and the flag is cleared.
            if (power != null && !power.isIgnoringBatteryOptimizations(pkg)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));

                try {
                    // The flag is set only if the settings screen actually started. It is cleared
                    // again when REQUEST_IGNORE_BATTERY_OPTIMIZATIONS returns.
                    startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    dozeResolution = true;
                } catch (Exception exc) {
                    dozeResolution = false;
                }
            } else {
                dozeResolution = false;
            }
        }
    }

    private void requestLocationPermission() {
        // Coarse and fine location are requested together under REQUEST_SILENT_PERMISSIONS. A
        // false result from the helper sets noLocationPermission, which holds back onPause. On Q
        // and above, background location is requested right away as well.
        HashMap<String,Integer> perms = new HashMap<>();
        perms.put(ACCESS_COARSE_LOCATION, 0);
        perms.put(ACCESS_FINE_LOCATION, R.string.reason_coarse_location);
        locationPending = permissionHelper.requestPermissions(perms, REQUEST_SILENT_PERMISSIONS);

        if (!locationPending) {
            noLocationPermission = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestBackgroundLocation();
        }
    }

    /**
     * Continue with the background location request or the location check if the
     * permissions have been granted, otherwise ask to ignore the battery optimization
     *
     * @param requestCode The identifier of the permission request
     * @param permissions The requested permissions
     * @param grantResults If the permission has been granted or not
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Result of the background request. Only a denied fine-location entry diverts the flow to
        // the battery prompt. Other denials, such as background location, still continue to
        // requestLocation. Example: results [BACKGROUND denied] lead to requestLocation.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            noLocationPermission = false;
            // An empty result (an interrupted request) ends here with the flag already cleared.
            if (grantResults.length == 0) return;

            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;

                if (ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    requestBatteryOptimization();
                    return;
                }
            }

            requestLocation();
        } else if (requestCode == REQUEST_SILENT_PERMISSIONS) {
            // Cleared as for the background result; requestBackgroundLocation sets it again while
            // its prompt is up, so onPause waits for that prompt.
            noLocationPermission = false;
            if (grantResults.length == 0) return;

            // The same check for the foreground set. When fine location is granted, Q and above go
            // on to the background request. Below Q nothing more happens here; onStart picks up
            // locationPending instead.
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;

                if (ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    requestBatteryOptimization();
                    return;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                requestBackgroundLocation();
        }
    }

    private void requestBackgroundLocation() {
        HashMap<String, Integer> perms = new HashMap<>();
        perms.put(ACCESS_BACKGROUND_LOCATION, 0);
        // Background location is asked for alone, under REQUEST_LOCATION_PERMISSIONS. A false
        // result marks the permission as missing, as in requestLocationPermission.
        locationPending = permissionHelper.requestPermissions(perms, REQUEST_LOCATION_PERMISSIONS);
        if (!locationPending)
            noLocationPermission = true;
    }

    /**
     * Check the location settings if the location permissions are available
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (locationPending) {
            // requestLocation returns early without the fine-location permission, so calling it on
            // every start is harmless before the grant.
            requestLocation();
        }
    }

    /**
     * Save error resolution flag
     *
     * @param bundle State save by Android
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // These keys must match the ones read back in onCreate.
        bundle.putBoolean("is_in_resolution", inResolution);
        bundle.putBoolean("is_loc_in_resolution", locResolution);
        bundle.putBoolean("is_doze_resolution", dozeResolution);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int id, MenuItem mi) {
        // A manual sync starts only when RequestLimiter allows it. Otherwise a toast tells the
        // user there were too many requests. The item is consumed either way.
        if (R.id.sync == mi.getItemId()) {
            if (RequestLimiter.isRequestAllowed(this)) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null)
                    nm.cancel(3);

                UpdateService.startUpdate(this, false, true);
                Toast.makeText(this, R.string.sync_started, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.too_many_requests, Toast.LENGTH_SHORT).show();
            }

            return true;
        } else {
            return super.onMenuItemSelected(id, mi);
        }
    }

    /**
     * Dismiss any open dialog and stop listening for preference changes
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An AlertDialog still showing when the activity is destroyed would leak its window.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("position"))
            lastPosition = sharedPreferences.getString("position", "");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        // Setup and service changes wait until no prompt is open and the policy dialog is gone.
        if (inResolution || noLocationPermission || locResolution || dozeResolution || policyShowing) return;

        // "setup" defaults to true. It is written false first, so later pauses take the
        // position-change branch. Auto-update falls back to 3 when no value is stored.
        if (prefs.getBoolean("setup", true)) {
            prefs.edit().putBoolean("setup", false).apply();
            AlarmCheckReceiver.scheduleCheck(this);
            BootReceiver.scheduleAutoUpdate(this, prefs.getInt("auto_update", 3));
            UpdateService.startUpdate(this, false, false);
            TwilightReceiver.scheduleTwilightAlarm(this);
        } else if (!position.equalsIgnoreCase(lastPosition)) {
            UpdateService.startUpdate(this, true, false);
            TwilightReceiver.scheduleTwilightAlarm(this);
        }

        // When location support is marked absent, LocationService is left as it is.
        if (prefs.getBoolean("nolocation", false)) return;

        // An empty custom position means automatic positioning: the stored poslon/poslat are
        // removed and the service is set up if it is not running. When a custom position exists
        // and the service is running, enqueueSetup is called with false.
        if ("".equals(prefs.getString("position", ""))) {
            prefs.edit().remove("poslon").remove("poslat").apply();
            if (!LocationService.isRunning(this))
                LocationService.enqueueSetup(this, true);
        } else if (LocationService.isRunning(this)) {
            LocationService.enqueueSetup(this, false);
        }
    }
}
