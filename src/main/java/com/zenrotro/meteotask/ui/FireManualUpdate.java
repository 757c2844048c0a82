/*
 * Builds a manual update request that takes no arguments. Validation always passes, onFormCreate
 * sets no layout and closes the screen straight away, and both the blurb and the 30-second timeout
 * are fixed.
 */
package com.zenrotro.meteotask.ui;

import android.os.Bundle;

import com.zenrotro.meteotask.R;

import weather.request.ManualUpdateRequest;

import plugin.BaseQueryActivity;

/**
 * Plugin settings screen for a manual update. It needs no input
 * and finishes at once.
 */

public class FireManualUpdate extends BaseQueryActivity {

    public FireManualUpdate() {
        super(ManualUpdateRequest.class);
    }

    @Override
    public boolean validateInput() {
        return true;
    }

    @Override
    protected Bundle buildRequestBundle() {
        return ManualUpdateRequest.createManualUpdateBundle();
    }

    @Override
    protected void onFormCreate(Bundle savedInstance, Bundle initialData) {
        // No layout is set, because the request has no fields to show.
        finish();
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_manual_update);
    }

    @Override
    protected int getTimeoutMillis() {
        return 30000;
    }
}
