/*
 * Checks that GuidManager keeps its GUID both in the private "GuidManager" preferences and in
 * GuidManager/GUID on external storage. After the preferences are cleared, a second init must read
 * the same GUID back from the file. Storage permissions are granted first because the file copy
 * needs them.
 */
package com.tds.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuidManagerTest {

    @Test
    public void guidSurvivesARestartThatLostItsPrefs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GuidManager.INSTANCE.init(app);
        String guid = GuidManager.INSTANCE.getUID();
        assertFalse(guid.isEmpty());
        File file = new File(Environment.getExternalStorageDirectory(), "GuidManager/GUID");
        // The file holds the bare GUID text with nothing around it, read back in the default
        // charset.
        assertEquals(guid, new String(Files.readAllBytes(file.toPath())));

        // commit() rather than apply(), so the clear is finished before init runs again.
        app.getSharedPreferences("GuidManager", Context.MODE_PRIVATE).edit().clear().commit();
        GuidManager.INSTANCE.init(app);
        assertEquals(guid, GuidManager.INSTANCE.getUID());
    }
}
