/*
 * Runs install, split install and uninstall through the bridge while the test plays the system
 * installer. A session shadow records every stream the plugin writes and captures the IntentSender
 * it commits with. Each test sends a call and waits for the commit or uninstall request. It then
 * sends a status intent to the captured receiver and checks what the plugin resolves. The shadow's
 * static state is cleared before each test so writes and receivers from one test don't carry into
 * the next.
 */
package com.midavel.plugins.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;

import com.midavel.appmanager.BridgeTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Install, install split APKs and uninstall, with the test answering as the system's installer. */
@Config(shadows = InstallTest.SystemInstallerSession.class)
public class InstallTest extends BridgeTest {

    /** The system's install session: keeps what is written to it, and where its status goes. */
    @Implements(PackageInstaller.Session.class)
    public static class SystemInstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Keyed by the entry name the plugin opens, in opening order. A repeated name replaces the
         * earlier stream.
         */
        static final Map<String, ByteArrayOutputStream> written = new LinkedHashMap<>();
        /**
         * volatile because the plugin commits from its own thread while await polls from the test
         * thread.
         */
        static volatile IntentSender statusReceiver;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            // Each entry gets an in-memory stream, so its bytes can be compared with the source
            // file afterwards.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(name, out);
            return out;
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            SystemInstallerSession.statusReceiver = statusReceiver;
            super.commit(statusReceiver);
        }
    }

    private byte[] baseApk;
    private ShadowPackageInstaller systemInstaller;

    @Before
    public void clearSessions() throws Exception {
        // Taken before any call: the package manager makes its installer lazily, unsynchronized.
        systemInstaller = shadowOf(activity.getApplication().getPackageManager().getPackageInstaller());
        // Static fields outlive a test, so they are reset here.
        SystemInstallerSession.written.clear();
        SystemInstallerSession.statusReceiver = null;
        baseApk = resource("apks/base.apk");
    }

    /** Waits for the app to commit its install session, then reports a status as the system does. */
    private void systemAnswersInstall(int status, String message) throws Exception {
        // await polls until statusReceiver is non-null, which happens only once the plugin has
        // committed.
        report(await(() -> SystemInstallerSession.statusReceiver), status, message);
    }

    private IntentSender uninstallStatusReceiver() {
        return await(() -> systemInstaller.getLastUninstalledStatusReceiver("com.example.game"));
    }

    private void report(IntentSender statusReceiver, int status, String message) throws Exception {
        Intent intent = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        // The message extra is left out when null, as in the success cases.
        if (message != null) intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        // Request code 0, with no completion callback and no handler.
        statusReceiver.sendIntent(activity, 0, intent, null, null);
    }

    @Test
    public void installApkWritesTheApkAndAnswersWithItsPackage() throws Exception {
        File apk = write("game.apk", baseApk);
        String callbackId = send("AppManager", "installApk", options("uri", Uri.fromFile(apk).toString(), "backupAppFile", true));
        systemAnswersInstall(PackageInstaller.STATUS_SUCCESS, null);

        JSONObject result = resolved(callbackId);
        assertTrue(result.getBoolean("isInstalled"));
        assertEquals("com.example.game", result.getString("appCode"));
        assertEquals("Installation successful.", result.getString("message"));
        // The single recorded stream holds exactly the APK's bytes.
        assertArrayEquals(baseApk, SystemInstallerSession.written.values().iterator().next().toByteArray());
        String[] backups = new File(activity.getExternalFilesDir(null), "backup").list();
        assertEquals(1, backups.length);
        // The backup name is the source base name, then eight digits and six digits joined by
        // underscores, then .apk.
        assertTrue(backups[0], backups[0].matches("game_\\d{8}_\\d{6}\\.apk"));
    }

    @Test
    public void installApkAnswersFailures() throws Exception {
        File apk = write("game.apk", baseApk);
        String callbackId = send("AppManager", "installApk", options("uri", Uri.fromFile(apk).toString()));
        systemAnswersInstall(PackageInstaller.STATUS_FAILURE_STORAGE, "Not enough space.");

        // A failure status still resolves, with isInstalled false and the system's message passed
        // through.
        JSONObject result = resolved(callbackId);
        assertFalse(result.getBoolean("isInstalled"));
        assertEquals("Not enough space.", result.getString("message"));

        // A file that can't be read fails the session before the plugin listens to it.
        File missing = new File(apk.getParent(), "missing.apk");
        // Resolved, not rejected: the read error shows up as isInstalled false, with the exception
        // name in the message.
        result = resolve("AppManager", "installApk", options("uri", Uri.fromFile(missing).toString()));
        assertFalse(result.getBoolean("isInstalled"));
        assertTrue(result.getString("message"), result.getString("message").contains("FileNotFoundException"));
    }

    @Test
    public void installSplitApksInstallsBaseAndSplitsAndPlacesTheObb() throws Exception {
        byte[] split = resource("apks/split.apk");
        byte[] obb = "expansion data".getBytes();
        // The archive holds manifest.json, the base APK, a config split and an OBB under
        // Android/obb.
        File archive = write("game.xapk", zip("manifest.json", "{}".getBytes(), "com.example.game.apk", baseApk,
                "config.en.apk", split, "Android/obb/com.example.game/main.7.com.example.game.obb", obb));
        String callbackId = send("AppManager", "installSplitAPKs", options("uri", Uri.fromFile(archive).toString()));
        systemAnswersInstall(PackageInstaller.STATUS_SUCCESS, null);

        JSONObject result = resolved(callbackId);
        assertTrue(result.getBoolean("isInstalled"));
        assertEquals("com.example.game", result.getString("appCode"));
        // Only the two APK entries reach the session, named 0.apk and 1.apk with the base first.
        // manifest.json and the OBB are not written to it.
        assertEquals(2, SystemInstallerSession.written.size());
        assertArrayEquals(baseApk, SystemInstallerSession.written.get("0.apk").toByteArray());
        assertArrayEquals(split, SystemInstallerSession.written.get("1.apk").toByteArray());
        // The OBB is extracted to the same relative path under external storage.
        File placed = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game/main.7.com.example.game.obb");
        assertArrayEquals(obb, Files.readAllBytes(placed.toPath()));
        // No splits_extract_ folder is left in the cache once the install has finished.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("splits_extract_")).length);
    }

    @Test
    public void installSplitApksRejectsAnArchiveWithoutApk() throws Exception {
        File archive = write("game.xapk", zip("main.obb", "expansion data".getBytes()));
        // An archive holding only an OBB has no base APK, so the call is rejected.
        assertEquals("Base APK could not be found in the archive.",
                reject("AppManager", "installSplitAPKs", options("uri", Uri.fromFile(archive).toString())));
    }

    @Test
    public void uninstallAppAsksTheUserThenAnswersTheSystemsSuccess() throws Exception {
        String callbackId = send("AppManager", "uninstallApp", options("appCode", "com.example.game"));
        // The receiver is captured once and reused for both the pending-action intent and the
        // final status.
        IntentSender statusReceiver = uninstallStatusReceiver();
        Intent confirmation = new Intent("android.intent.action.UNINSTALL_PACKAGE");
        // STATUS_PENDING_USER_ACTION, with the confirmation intent in EXTRA_INTENT, is how the
        // system asks the app to show its confirmation screen.
        Intent pending = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation);
        statusReceiver.sendIntent(activity, 0, pending, null, null);
        // Runs the main looper so the plugin can handle the pending status and start the
        // confirmation activity.
        answers(callbackId);
        assertEquals("android.intent.action.UNINSTALL_PACKAGE",
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        report(statusReceiver, PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(resolved(callbackId).getBoolean("isUninstalled"));
    }

    @Test
    public void uninstallAppIsNotDoneWhenCancelledOrWithoutAppCode() throws Exception {
        String callbackId = send("AppManager", "uninstallApp", options("appCode", "com.example.game"));
        // An aborted uninstall resolves with isUninstalled false and a cancellation message, not a
        // rejection.
        report(uninstallStatusReceiver(), PackageInstaller.STATUS_FAILURE_ABORTED, null);
        JSONObject result = resolved(callbackId);
        assertFalse(result.getBoolean("isUninstalled"));
        assertEquals("Uninstall cancelled.", result.getString("message"));

        // An empty appCode is rejected instead of being resolved.
        assertEquals("App code is required.", reject("AppManager", "uninstallApp", options("appCode", "")));
    }
}
