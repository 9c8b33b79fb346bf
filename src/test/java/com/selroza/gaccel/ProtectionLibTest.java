/*
 * Checks that when a library listed under protect_libs exists in the app's native library
 * directory, the SDK starts without hooks and records which library stopped them.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtectionLibTest {

    @Test public void aProtectionLibListedByTheServerKeepsTheHooksOut() throws Exception {
        File libs = Files.createTempDirectory("libs").toFile();
        assertTrue(new File(libs, "libguard.so").createNewFile());
        // The empty libguard.so only needs to exist in the directory that the app info names.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
        try (BootstrapServer server = BootstrapServer.start(new JSONObject().put("protect_libs", new JSONArray().put("libguard.so")))) {
            BootstrapServer.readyHost();
        }
        GAStatus s = GAccel.getStatus();
        assertFalse(s.hooksInstalled);
        assertEquals("protection:libguard.so", s.hookSkipReason);
    }
}
