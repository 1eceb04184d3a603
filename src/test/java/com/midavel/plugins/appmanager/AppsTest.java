/*
 * Exercises the AppManager plugin's jobs on installed packages, deep links, launching, permission
 * checks and this app's settings screens, all through the bridge. Robolectric's package-manager
 * shadow is set up per case. Tests install packages built by app(), add resolve infos or launcher
 * filters, or switch permission state. They then check what the plugin resolves or rejects and
 * which intent the activity started.
 */
package com.midavel.plugins.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.midavel.appmanager.BridgeTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The jobs on installed apps, permissions and settings screens. */
public class AppsTest extends BridgeTest {

    private ShadowPackageManager packageManager() {
        return shadowOf(activity.getPackageManager());
    }

    /**
     * Version 1.2.3, code 7 and a label derived from the package name are fixed. sourceDir is the
     * file whose size the plugin reports as apkSize. flags mark a package as a system app or not.
     */
    private static PackageInfo app(String packageName, String sourceDir, int flags) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionName = "1.2.3";
        app.setLongVersionCode(7);
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        app.applicationInfo.sourceDir = sourceDir;
        app.applicationInfo.flags = flags;
        return app;
    }

    @Test
    public void getInstalledAppsListsEachPackageWithIconsForUserApps() throws Exception {
        byte[] apk = resource("apks/base.apk");
        // The user app points at a real APK on storage. The system app points at a path where no
        // file was written.
        packageManager().installPackage(app("com.example.game", write("game.apk", apk).getPath(), 0));
        packageManager().installPackage(app("com.example.system", "/system/app/none.apk", ApplicationInfo.FLAG_SYSTEM));

        JSONArray apps = resolve("AppManager", "getInstalledApps", options()).getJSONArray("installedApps");
        // Every installed package is listed, including ones the test framework installed itself,
        // so the count is compared with the package manager's own count rather than with 2.
        assertEquals(activity.getPackageManager().getInstalledPackages(0).size(), apps.length());
        JSONObject game = null;
        JSONObject system = null;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("appCode").equals("com.example.game")) game = app;
            if (app.getString("appCode").equals("com.example.system")) system = app;
        }
        assertEquals("Label of com.example.game", game.getString("appTitle"));
        assertEquals("1.2.3", game.getString("versionName"));
        assertEquals(7, game.getLong("versionCode"));
        assertEquals(apk.length, game.getLong("apkSize"));
        // No installer was recorded for the package, so the plugin reports "unknown".
        assertEquals("unknown", game.getString("installer"));
        assertFalse(game.getBoolean("isSystemApp"));
        assertTrue(game.getString("icon").startsWith("data:image/webp;base64,"));
        assertTrue(system.getBoolean("isSystemApp"));
        // System apps get no icon key at all, not an empty value.
        assertFalse(system.has("icon"));
    }

    @Test
    public void isDeepLinkAvailableWhenAnInstalledAppHandlesTheLink() throws Exception {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.game";
        handler.activityInfo.name = "com.example.game.GameActivity";
        packageManager().addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/1")), handler);

        assertTrue(resolve("AppManager", "isDeepLinkAvailable", options("uri", "game://level/1")).getBoolean("isAvailable"));
        assertFalse(resolve("AppManager", "isDeepLinkAvailable", options("uri", "other://level/1")).getBoolean("isAvailable"));
        assertEquals("URI string is required.", reject("AppManager", "isDeepLinkAvailable", options("uri", "")));
    }

    @Test
    public void openAppStartsTheAppsLaunchIntent() throws Exception {
        ComponentName launcher = new ComponentName("com.example.game", "com.example.game.GameActivity");
        packageManager().addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets the package manager return a launch intent for
        // com.example.game. The unknown package below has none and is rejected.
        packageManager().addIntentFilterForActivity(launcher, filter);

        resolve("AppManager", "openApp", options("appCode", "com.example.game"));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("App could not be opened. No launch intent found.",
                reject("AppManager", "openApp", options("appCode", "com.example.none")));
    }

    @Test
    public void permissionChecksFollowTheDevicesSettings() throws Exception {
        for (boolean granted : new boolean[] {true, false}) {
            // Both settings are tried, so the answer has to follow the package manager and can't
            // be a fixed value.
            packageManager().setCanRequestPackageInstalls(granted);
            assertEquals(granted, resolve("AppManager", "checkManageUnknownAppSourcesPermission", options()).getBoolean("isGranted"));
        }
        // With an external directory registered, the all-files check reports granted until the
        // MANAGE_EXTERNAL_STORAGE app-op is set to errored for this uid and package.
        ShadowEnvironment.addExternalDir("storage");
        assertTrue(resolve("AppManager", "checkManageAllFilesAccessPermission", options()).getBoolean("isGranted"));
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(resolve("AppManager", "checkManageAllFilesAccessPermission", options()).getBoolean("isGranted"));
    }

    @Test
    public void settingsScreensOpenForThisApp() throws Exception {
        String[][] screens = {
            {"openManageUnknownAppSourcesSettings", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES},
            {"openManageAllFilesAccessPermission", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION},
            {"openSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
        };
        for (String[] screen : screens) {
            resolve("AppManager", screen[0], options());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen[1], started.getAction());
            // Each screen targets this app through a package: URI carrying the app's own id.
            assertEquals("package:com.midavel.appmanager", started.getDataString());
        }
    }
}
