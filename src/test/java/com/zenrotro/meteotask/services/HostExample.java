package com.zenrotro.meteotask.services;

import com.zenrotro.meteotask.TestWeather;
import com.zenrotro.meteotask.core.MeteoTask;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weather.request.QueryWeatherRequest;
import weather.request.WeatherCondition;
import weather.request.WeatherRequest;

/**
 * The plug-in host's part (Tasker or another Locale host, which is not rebuilt), run by the
 * README's command: it stores some weather, fires the "get weather" action for the current
 * weather with a completion intent, queries the weather condition, and prints what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        MeteoTask app = (MeteoTask) RuntimeEnvironment.getApplication();
        TestWeather.store(app);
        System.out.println("Stored: light rain, 20 °C, humidity 81 %, at 51.51, -0.13");

        Host.Answer fired = Host.fire(WeatherRequest.createWeatherBundle(app, 0));
        System.out.println("FIRE_SETTING get weather (current): answered " + fired.code);
        Host.runStartedServices();
        Host.Answer completed = Host.completion();
        System.out.println("Completion intent: result " + completed.code);
        for (String name : new java.util.TreeSet<>(completed.variables.keySet()))
            System.out.println("  " + name + " = " + completed.get(name));

        ArrayList<String> rain = new ArrayList<>(Collections.singletonList(WeatherCondition.RAIN.getCode().toString()));
        Host.Answer queried = Host.query(QueryWeatherRequest.createQueryWeatherBundle(app, 99999, rain));
        System.out.println("QUERY_CONDITION weather is rain (current): answered " + queried.code
                + (queried.code == 16 ? " (satisfied)" : " (unsatisfied)"));
        System.out.println("  %mtcondition = " + queried.get("%mtcondition") + ", %mttemp = " + queried.get("%mttemp"));
    }
}
