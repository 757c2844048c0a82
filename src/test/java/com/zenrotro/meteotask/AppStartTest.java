package com.zenrotro.meteotask;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.zenrotro.meteotask.core.MeteoTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsMeteoTaskWithItsDatabaseHelper() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MeteoTask);
        assertNotNull(((MeteoTask) app).getComponent());
    }
}
