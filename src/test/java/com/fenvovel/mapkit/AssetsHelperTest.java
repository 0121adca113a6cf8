/*
 * Checks that the bundled map configuration tree is copied into the app's config folder, kept as
 * it is while its version file matches the SDK version, and deleted and copied again when the
 * version file names an older one. The three copy calls run in order, and each one depends on what
 * the previous call left on disk.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsHelperTest {

    /**
     * Overwrites the file with the given text and closes the writer even if the write fails.
     */
    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void copiesBundledConfigsOnceAndReplacesAnOutdatedTree() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(AssetsHelper.getConfigPath(context));
        assertEquals("5.0.0", AssetsHelper.getSdkVersion(context));

        AssetsHelper.copyMapConfigs(context);
        assertTrue(new File(dir, "config_default.json").isFile());
        assertEquals("5.0.0", AssetsHelper.readVersionFile(context));

        // A file that is not bundled shows whether a later copy wiped the tree.
        File local = new File(dir, "local.json");
        write(local, "{}");
        AssetsHelper.copyMapConfigs(context);
        assertTrue("same version: the tree is left alone", local.exists());

        // Writing an older version into the version file makes the tree look outdated to the next
        // copy.
        write(new File(dir, "version.properties"), "version=4.0.0\n");
        AssetsHelper.copyMapConfigs(context);
        assertFalse("outdated tree is replaced", local.exists());
        assertEquals("5.0.0", AssetsHelper.readVersionFile(context));
        assertTrue(new File(dir, "config_night.json").isFile());
    }
}
