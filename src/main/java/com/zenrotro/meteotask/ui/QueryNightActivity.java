/*
 * A plugin query screen where the user picks day or night for a night-state condition. The spinner
 * holds OptionPositions with values 0 (day) and 1 (night). It is preselected from the STATE extra
 * on first creation. Both the blurb and the request bundle are built from the selected item. A
 * warning is shown when no Geocoder is available or no position is stored, and the user is asked
 * to exempt the app from battery optimization.
 */
package com.zenrotro.meteotask.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.receivers.TwilightReceiver;

import weather.request.NightStateRequest;

import plugin.BaseQueryActivity;
import plugin.OptionPositions;

public class QueryNightActivity extends BaseQueryActivity {
    private AlertDialog dialog;
    private Spinner spinner;

    public QueryNightActivity() {
        super(NightStateRequest.class);
    }

    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimization() {
        // Same exemption prompt as MainActivity's, but failures are ignored and no result is
        // handled for request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent();
            final String pkg = getPackageName();
            final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if ((pm != null) && !pm.isIgnoringBatteryOptimizations(pkg)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));

                try {
                    startActivityForResult(intent, 1);
                } catch (Exception exc) {}
            }
        }
    }

    @Override
    protected String getBlurb() {
        final OptionPositions p = (OptionPositions)spinner.getSelectedItem();
        // The selected label is lowercased before it goes into the blurb text.
        return getString(R.string.blurb_query_night, p.getLabel().toLowerCase());
    }

    @Override
    protected void onFormCreate(Bundle savedInstanceState, Bundle intentExtras) {
        setContentView(R.layout.query_night);

        spinner = findViewById(R.id.spinner);
        // Item values: 0 for day, 1 for night. buildRequestBundle passes the selected value to
        // NightStateRequest.
        OptionPositions daynight[] = new OptionPositions[] {
                new OptionPositions(getString(R.string.day), 0),
                new OptionPositions(getString(R.string.night), 1)
        };

        ArrayAdapter<OptionPositions> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, daynight);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        spinner.setAdapter(adapter);

        // At most one warning is shown; a missing Geocoder takes priority over a missing stored
        // position.
        if (!Geocoder.isPresent()) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.geocoder_error)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.show();
        } else if (TwilightReceiver.getStoredPosition(this) == null) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.no_position_error)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.show();
        }

        // The extra is applied only on a fresh start, so after recreation the spinner keeps the
        // user's current choice. findPosition turns the stored value into an adapter index.
        if ((savedInstanceState == null) && hasExtras(intentExtras))
            spinner.setSelection(OptionPositions
                    .findPosition(adapter, intentExtras.getInt("com.zenrotro.meteotask.extra.STATE")));

        requestIgnoreBatteryOptimization();
    }

    @Override
    public boolean closeOnDismiss() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes a warning still on screen so its window does not leak.
        if ((dialog != null) && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    protected Bundle buildRequestBundle() {
        final OptionPositions p = (OptionPositions)spinner.getSelectedItem();
        return NightStateRequest.createNightStateBundle(this, p.getValue());
    }
}
