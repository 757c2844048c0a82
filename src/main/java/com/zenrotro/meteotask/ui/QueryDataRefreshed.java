/*
 * A plugin query screen for the "weather data refreshed" condition. It has no options:
 * onFormCreate finishes at once, and the request bundle comes entirely from
 * WeatherRefreshedRequest.
 */
package com.zenrotro.meteotask.ui;

import android.os.Bundle;

import com.zenrotro.meteotask.R;

import weather.request.WeatherRefreshedRequest;

import plugin.BaseQueryActivity;

public class QueryDataRefreshed extends BaseQueryActivity {
    public QueryDataRefreshed() {
        super(WeatherRefreshedRequest.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_data_refreshed);
    }

    @Override
    protected Bundle buildRequestBundle() {
        return WeatherRefreshedRequest.createWeatherRefreshedBundle();
    }

    @Override
    protected void onFormCreate(Bundle savedInstanceState, Bundle intentExtras) {
        // There is nothing to choose, so no layout is set and the screen closes immediately.
        finish();
    }

    @Override
    public boolean closeOnDismiss() {
        return true;
    }
}
