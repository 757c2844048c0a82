/*
 * Turns one switch into an auto update request. onFormCreate inflates the layout and restores the
 * switch from the AUTO_UPDATE extra, buildRequestBundle passes the switch's checked state to
 * AutoUpdateRequest, and getBlurb reports that same state.
 */
package com.zenrotro.meteotask.ui;

import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.meteotask.R;

import weather.request.AutoUpdateRequest;

import plugin.BaseQueryActivity;

/**
 * Plugin settings screen for enabling and disabling the auto update.
 */

public class FireAutoUpdate extends BaseQueryActivity {

    private Switch autoUpdateSwitch;

    public FireAutoUpdate() {
        super(AutoUpdateRequest.class);
    }

    @Override
    public boolean validateInput() {
        return true;
    }

    @Override
    protected Bundle buildRequestBundle() {
        // Any input is accepted, so the bundle carries only whether the switch is on at the moment
        // it is built.
        return AutoUpdateRequest.createAutoUpdateBundle(this, autoUpdateSwitch.isChecked());
    }

    @Override
    protected void onFormCreate(Bundle savedInstance, Bundle initialData) {
        setContentView(R.layout.fire_enable_update);

        autoUpdateSwitch = (Switch) findViewById(R.id.switchEnabled);

        // The switch is restored from the extras only on a first creation that has extras; on
        // recreation savedInstance is non-null and this step is skipped.
        if (savedInstance == null && hasExtras(initialData)) {
            boolean switchValue = initialData.getBoolean("com.zenrotro.meteotask.extra.AUTO_UPDATE");
            autoUpdateSwitch.setChecked(switchValue);
        }
    }

    @Override
    protected String getBlurb() {
        return autoUpdateSwitch.isChecked() ? getString(R.string.blurb_auto_enabled) : getString(R.string.blurb_auto_disabled);
    }
}
