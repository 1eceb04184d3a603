/*
 * Checks that the launched app answers bridge calls from both registered plugins: an AppManager
 * permission check and a VideoCamera stop.
 */
package com.midavel.appmanager;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startsWithBothPluginsAnsweringTheBridge() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        assertTrue(resolve("AppManager", "checkManageAllFilesAccessPermission", options()).getBoolean("isGranted"));
        resolve("VideoCamera", "stopCamera", options());
    }
}
