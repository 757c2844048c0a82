package com.zenrotro.meteotask.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider serves the weather icons that %mticon names. */
@RunWith(RobolectricTestRunner.class)
public class MeteoTaskProviderTest {
    private AssetFileDescriptor open(String name) throws FileNotFoundException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return resolver.openAssetFileDescriptor(Uri.parse("content://com.zenrotro.meteotask.provider/" + name), "r");
    }

    @Test
    public void servesTheIconAssets() throws Exception {
        for (String icon : new String[] {"01d.png", "10n.png"}) {
            try (AssetFileDescriptor fd = open(icon)) {
                assertNotNull(icon, fd);
                assertTrue(fd.getLength() > 0);
            }
        }
        assertThrows(FileNotFoundException.class, () -> open("unknown.png"));
    }
}
