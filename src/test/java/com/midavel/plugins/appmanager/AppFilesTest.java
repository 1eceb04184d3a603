/*
 * Drives the AppManager plugin's file jobs through the bridge: APK metadata from file and content
 * URIs and from split archives, the system file picker, MediaStore listing, and display-name
 * lookup. A package-manager shadow removes the signing-certificate flags before archives are
 * parsed. A SQLite-backed content provider answers the Bundle queries the MediaStore test depends
 * on. Each test writes its bytes to external storage or the cache directory, sends a call, and
 * checks the resolved data with assertMetadataOf or compares the rejection message.
 */
package com.midavel.plugins.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.core.content.FileProvider;

import com.midavel.appmanager.BridgeTest;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The jobs on APK files: metadata, picking, finding, and file names. */
@Config(shadows = AppFilesTest.DeviceArchiveParser.class)
public class AppFilesTest extends BridgeTest {

    /**
     * Stands for the device's archive parser. Robolectric's returns null whenever signing
     * certificates are asked for (Java 17's module access), so this one parses without them, and
     * signatureHash can't be checked here.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class DeviceArchiveParser extends ShadowApplicationPackageManager {
        /**
         * Both signing flags are masked out and every other flag passes through, so parsing still
         * yields the package name, versions and permissions.
         */
        @Implementation
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            return super.getPackageArchiveInfo(path, flags & ~(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES));
        }
    }

    /** Stands for the device's MediaStore: keeps its rows in SQLite and answers a query's selection, order and limit. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An in-memory database (null path), made per provider instance, with one table holding
         * the MediaStore columns the tests fill.
         */
        private SQLiteDatabase files;

        @Override
        public boolean onCreate() {
            files = SQLiteDatabase.create(null);
            files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            // Selection, selection args, first sort column, direction and limit are read from the
            // Bundle and turned into a SQLite query. For example, date_modified with the
            // descending direction becomes "date_modified DESC". Callers must supply sort columns,
            // and only the first one is used.
            boolean descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            return files.query("files", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                    args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
                    args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)[0] + (descending ? " DESC" : " ASC"),
                    String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries that come without a Bundle get no cursor.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, files.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private byte[] baseApk;

    @Before
    public void readApk() throws Exception {
        baseApk = resource("apks/base.apk");
    }

    private Uri contentUri(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(activity, "com.midavel.appmanager.fileprovider", file);
    }

    /**
     * Checks every field the plugin reports for the test APK. Size and hash are computed from the
     * bytes passed in, so for a split archive they describe the whole archive, not the base APK
     * inside it.
     */
    private static void assertMetadataOf(byte[] file, JSONObject metadata) throws Exception {
        assertEquals("com.example.game", metadata.getString("packageName"));
        assertEquals("Example Game", metadata.getString("title"));
        assertEquals("1.2.3", metadata.getString("versionName"));
        assertEquals(7, metadata.getLong("versionCode"));
        assertEquals(21, metadata.getInt("minSdkVersion"));
        assertEquals(33, metadata.getInt("targetSdkVersion"));
        assertEquals(file.length, metadata.getLong("fileSize"));
        // %064x pads the unsigned digest to 64 lowercase hex digits, restoring leading zeros that
        // BigInteger drops.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(file)));
        assertEquals(sha256, metadata.getString("fileHash"));
        // Compared as JSON text, so the order matters: INTERNET must come before CAMERA.
        assertEquals("[\"android.permission.INTERNET\",\"android.permission.CAMERA\"]", metadata.getJSONArray("permissions").toString());
        assertTrue(metadata.getString("icon").startsWith("data:image/webp;base64,"));
    }

    @Test
    public void getAppMetadataFromUriReadsAnApkByFileOrContentUri() throws Exception {
        for (Uri uri : new Uri[] {Uri.fromFile(write("game.apk", baseApk)), contentUri("game.apk", baseApk)}) {
            assertMetadataOf(baseApk, resolve("AppManager", "getAppMetadataFromUri", options("uri", uri.toString())).getJSONObject("appMetadata"));
        }
        assertEquals("URI is required.", reject("AppManager", "getAppMetadataFromUri", options("uri", "")));
    }

    @Test
    public void getAppMetadataFromUriReadsTheBaseOfASplitArchiveOrFallsBackForAnApk() throws Exception {
        // Laid out as a split archive: a base APK named after the package, plus a config split.
        byte[] archive = zip("com.example.game.apk", baseApk, "config.en.apk", resource("apks/split.apk"));
        assertMetadataOf(archive, resolve("AppManager", "getAppMetadataFromUri",
                options("uri", Uri.fromFile(write("game.xapk", archive)).toString(), "isSplitAPKs", true)).getJSONObject("appMetadata"));
        // The APK holds classes.dex, so it is read as the single APK it is.
        assertMetadataOf(baseApk, resolve("AppManager", "getAppMetadataFromUri",
                options("uri", Uri.fromFile(write("game.apk", baseApk)).toString(), "isSplitAPKs", true)).getJSONObject("appMetadata"));
    }

    @Test
    public void pickAppFileAnswersWithThePickedFile() throws Exception {
        String[] types = {"application/vnd.android.package-archive", "application/octet-stream"};
        String callbackId = send("AppManager", "pickAppFile", options("types", new JSONArray(types)));
        // The picker is started asynchronously, so the test polls until the activity records an
        // intent started for a result.
        Intent picker = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(types, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri apk = Uri.fromFile(write("game.apk", baseApk));
        // Handing back RESULT_OK with the file's URI completes the pending call.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(apk));

        JSONObject file = resolved(callbackId);
        assertEquals(apk.toString(), file.getString("uri"));
        assertEquals("game.apk", file.getString("name"));
        assertEquals("apk", file.getString("extension"));
        // A picked .apk file is reported as not being a split archive.
        assertFalse(file.getBoolean("isSplitAPKs"));
        assertMetadataOf(baseApk, file.getJSONObject("metadata"));
    }

    @Test
    public void pickAppFileIsRejectedWhenCancelled() throws Exception {
        String callbackId = send("AppManager", "pickAppFile", options());
        Intent picker = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        // With no types given, the picker asks for any MIME type.
        assertEquals("*/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("No file selected or URI is null.", rejected(callbackId));
    }

    @Test
    public void findAppFilesListsTheMediaStoresAppFilesNewestFirst() throws Exception {
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Rows are name, MIME type, size and modified time. The .xapk has no MIME type, so it can
        // only match by its name. The text file must be left out of the list.
        Object[][] rows = {{"old.apk", "application/vnd.android.package-archive", 100, 1000}, {"new.xapk", null, 200, 2000}, {"notes.txt", "text/plain", 5, 3000}};
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("_display_name", (String) row[0]);
            values.put("mime_type", (String) row[1]);
            values.put("_size", (Integer) row[2]);
            values.put("date_modified", (Integer) row[3]);
            mediaStore.insert(Uri.parse("content://media/external/file"), values);
        }

        JSONArray files = resolve("AppManager", "findAppFiles", options()).getJSONArray("files");
        // Two of the three rows are app files. Sorting on date_modified descending puts new.xapk
        // (2000) before old.apk (1000).
        assertEquals(2, files.length());
        JSONObject newest = files.getJSONObject(0);
        assertEquals("new.xapk", newest.getString("name"));
        assertEquals("content://media/external/file/2", newest.getString("uri"));
        assertEquals(200, newest.getLong("size"));
        // date_modified is in seconds and modifiedAt in milliseconds: 2000 × 1000 = 2000000.
        assertEquals(2000000, newest.getLong("modifiedAt"));
        assertEquals("old.apk", files.getJSONObject(1).getString("name"));
    }

    @Test
    public void findAppFilesOnAndroid10AsksForStorageThenScansIt() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The device is made to report Android 10 by overwriting SDK_INT. The finally block
        // restores the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            write("game.apk", baseApk);
            String callbackId = send("AppManager", "findAppFiles", options());
            String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The plugin first requests storage permissions. The test waits for that request to
            // learn its request code.
            int requestCode = await(() -> shadowOf(activity).getLastRequestedPermission()).requestCode;
            // The grant is recorded before the result is delivered, so the permissions are already
            // held when the plugin resumes the call.
            shadowOf(activity.getApplication()).grantPermissions(storage);
            activity.onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // No MediaStore provider is registered here, so game.apk is found by scanning the
            // storage it was written to.
            assertEquals("game.apk", resolved(callbackId).getJSONArray("files").getJSONObject(0).getString("name"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void getFileNameFromContentUriAnswersTheProvidersName() throws Exception {
        // The file is named .xapk but holds an APK. Only the provider's display name is checked,
        // and it comes back unchanged.
        Uri uri = contentUri("game.xapk", baseApk);
        assertEquals("game.xapk", resolve("AppManager", "getFileNameFromContentUri", options("uri", uri.toString())).getString("fileName"));
        // The rejection wording here differs from getAppMetadataFromUri's "URI is required."
        assertEquals("URI string is required.", reject("AppManager", "getFileNameFromContentUri", options("uri", "")));
    }
}
