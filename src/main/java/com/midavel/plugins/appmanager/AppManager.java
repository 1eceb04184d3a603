package com.midavel.plugins.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AppManager class provides utility methods for managing and querying
 * installed applications on the Android device. It includes functionalities like:
 * - Listing installed apps
 * - Backing up app files
 * - Extracting app metadata and splits from URIs
 * - Handling OBB files
 * - Hashing files and byte arrays
 */
public class AppManager {
    private static final String TAG = "CustomLog.AppManager";
    private final Context context;
    private final Activity activity;

    /**
     * Constructor for AppManager.
     * @param context Application context.
     * @param activity Activity instance (used for package manager access).
     */
    public AppManager(Context context, Activity activity) {
        // Both are required; every method depends on one of them for the content resolver or
        // package manager.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }

        this.context = context;
        this.activity = activity;
    }

    /**
     * Retrieves a list of installed applications on the device.
     * It fetches details such as app title, package code, version name, version code,
     * installation/update times, enabled status, data directory, source directory,
     * target and minimum SDK versions, installer package, system app status, APK size,
     * and the app's icon (encoded in Base64 WebP).
     * The fetching is done using an ExecutorService for efficiency with many packages.
     *
     * @return A JSONArray containing JSONObjects, each representing an installed application.
     */
    public JSONArray getInstalledApps() {
        final String logTag = TAG + ".getInstalledApps";
        Log.d(logTag, "Fetching installed apps...");
        long startTime = System.currentTimeMillis();
        JSONArray installedAppsJsonArray = new JSONArray();
        PackageManager pm = activity.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        Log.d(logTag, "Total packages found: " + packages.size());

        final List<JSONObject> appDataList = Collections.synchronizedList(new ArrayList<>());
        // One worker per core. PackageManager pm is shared by all tasks.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (PackageInfo packageInfo : packages) {
            executor.submit(() -> {
                try {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    JSONObject app = new JSONObject();

                    app.put("appTitle", pm.getApplicationLabel(applicationInfo).toString());
                    app.put("appCode", packageInfo.packageName);
                    app.put("versionName", packageInfo.versionName);
                    // getLongVersionCode exists from API 28 (P). Before that, the int versionCode
                    // is the only one available.
                    app.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                           packageInfo.getLongVersionCode() : packageInfo.versionCode);
                    app.put("firstInstallTime", packageInfo.firstInstallTime);
                    app.put("lastUpdateTime", packageInfo.lastUpdateTime);
                    app.put("isEnabled", applicationInfo.enabled);
                    app.put("dataDir", applicationInfo.dataDir);
                    app.put("sourceDir", applicationInfo.sourceDir);
                    app.put("targetSdkVersion", applicationInfo.targetSdkVersion);
                    app.put("minSdkVersion", applicationInfo.minSdkVersion);

                    String installer = pm.getInstallerPackageName(packageInfo.packageName);
                    // A null installer is reported as the literal "unknown".
                    app.put("installer", (installer != null) ? installer : "unknown");

                    boolean isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    app.put("isSystemApp", isSystemApp);

                    File apkFile = new File(applicationInfo.sourceDir);
                    long sizeInBytes = apkFile.length();
                    app.put("apkSize", sizeInBytes); // Add APK size

                    // Icons are encoded only for non-system apps, so system-app entries have no
                    // "icon" key.
                    if (!isSystemApp) {
                        Drawable icon = pm.getApplicationIcon(applicationInfo);
                        Bitmap bitmap = Utils.drawableToBitmap(icon);
                        String base64Icon = Utils.bitmapToBase64(bitmap);
                        app.put("icon", "data:image/webp;base64," + base64Icon); // Data URI scheme
                    }

                    // Entries are added in completion order, so the returned array order does not
                    // follow the order of getInstalledPackages.
                    appDataList.add(app);
                } catch (Exception e) {
                    Log.e(logTag, "Error processing package: " + packageInfo.packageName, e);
                }
            });
        }

        executor.shutdown();
        try {
            // Tasks still running after 30 seconds are interrupted. Apps they had not yet added
            // are missing from the result, which is not reported to the caller.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                Log.w(logTag, "Executor timed out. Forcing shutdown.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.e(logTag, "Executor was interrupted.", e);
            executor.shutdownNow();
        }

        // Workers that ignored the interrupt may still add, so the list is read under its lock.
        synchronized (appDataList) {
            for (JSONObject app : appDataList) {
                installedAppsJsonArray.put(app);
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d(logTag, "Finished. Total apps: " + installedAppsJsonArray.length() + ". Took " + (endTime - startTime) + " ms.");
        return installedAppsJsonArray;
    }

    /**
     * Copies OBB files from their URIs to the appropriate external storage directory for the given package.
     * OBB files are expected to be copied to `/Android/obb/<packageName>/`.
     *
     * @param packageName The package name of the app these OBB files belong to.
     * @param uris        A list of URIs pointing to the OBB files.
     * @throws IOException If there's an error accessing files or external storage.
     */
    public void includeObbFiles(String packageName, List<Uri> uris) throws IOException {
        final String logTag = TAG + ".includeObbFiles";
        if (packageName == null || packageName.isEmpty()) {
            throw new IOException("Package name cannot be null or empty.");
        }
        // Nothing to copy is not an error, but a missing package name is, and it is checked first.
        if (uris == null || uris.isEmpty()) {
            Log.d(logTag, "No OBB URIs provided.");
            return;
        }
        Log.d(logTag, "Including " + uris.size() + " OBB files for package: " + packageName);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);

        // Directories already present are reused. mkdirs failing on a new directory aborts before
        // any copy.
        if (!obbDir.exists()) {
            if (!obbDir.mkdirs()) {
                throw new IOException("Failed to create OBB directory: " + obbDir.getAbsolutePath());
            }
        }

        for (Uri obbUri : uris) {
            // Null URIs and URIs without a resolvable name are skipped. Any copy failure aborts
            // the remaining URIs, and files already copied stay in place.
            if (obbUri == null) continue;
            String fileName = Utils.getFileNameFromUri(this.context, obbUri);
            if (fileName == null) {
                Log.w(logTag, "Could not get file name from OBB URI: " + obbUri);
                continue; // Skip this URI
            }
            // An existing file with the same name in the OBB directory is overwritten.
            File outFile = new File(obbDir, fileName);
            try (InputStream in = this.context.getContentResolver().openInputStream(obbUri);
                 OutputStream out = new FileOutputStream(outFile)) {
                if (in == null) throw new IOException("Failed to open input stream for OBB URI: " + obbUri);
                byte[] buffer = new byte[8192];
                int read;
                // read(byte[]) on a non-empty buffer blocks until at least one byte arrives or
                // returns -1, so stopping at 0 ends only at end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                Log.d(logTag, "Copied OBB: " + outFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e(logTag, "Failed to copy OBB: " + obbUri, e);
                throw e; // Propagate exception
            }
        }
    }

    /**
     * Extracts split APKs (typically from an XAPK or APKS file) from a given archive URI.
     * It attempts to identify the base APK and other split APKs (e.g., config splits, locale splits).
     * It also extracts any OBB files found within the archive.
     *
     * @param archiveUri The URI of the archive file (e.g., XAPK, APKS).
     * @return A Map containing:
     *         - "baseApk": Uri of the main APK file.
     *         - "splitApks": List<Uri> of URIs for split APK files.
     *         - "obb": List<Uri> of URIs for OBB files.
     *         - "extractedDir": Uri of the directory where files were extracted.
     *         If the archive turns out to be a single APK, only "isActuallySingleApk" (true) is set.
     * @throws IOException If there's an error during extraction or file operations.
     */
    public Map<String, Object> extractSplitsFromUri(Uri archiveUri) throws IOException {
        final String logTag = TAG + ".extractSplitsFromUri";
        if (archiveUri == null) throw new IOException("Archive URI cannot be null.");
        Log.d(logTag, "Received archive URI: " + archiveUri);
        Map<String, Object> result = new HashMap<>();
        List<Uri> splitApkUris = new ArrayList<>();
        List<Uri> obbFileUris = new ArrayList<>();
        // The millisecond suffix gives each call its own extraction directory, and mkdirs below
        // fails if that directory already exists.
        File extractDir = new File(this.context.getCacheDir(), "splits_extract_" + System.currentTimeMillis());
        Uri baseApkUri = null;

        // The file name is the same on every call, and each call overwrites it before deleting it
        // in the finally block.
        File tempArchiveFile = new File(this.context.getCacheDir(), "temp_archive.zip");

        try {
            if (!extractDir.mkdirs()) {
                throw new IOException("Failed to create extraction directory: " + extractDir.getAbsolutePath());
            }

            // Copy the archive to a temporary file so it can be opened with ZipFile
            try (InputStream in = this.context.getContentResolver().openInputStream(archiveUri);
                 OutputStream out = new FileOutputStream(tempArchiveFile)) {
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } else {
                    throw new IOException("Failed to open input stream for archive URI: " + archiveUri);
                }
            }

            try (ZipFile zipFile = new ZipFile(tempArchiveFile)) {

                // Comprobación temprana: si el zip contiene classes.dex, probablemente es un APK único
                if (zipFile.getEntry("classes.dex") != null) {
                    Log.w(logTag, "File appears to be a single APK, not a split archive. Triggering fallback.");
                    result.put("isActuallySingleApk", true);
                    return result; // Devolvemos el marcador y salimos
                }

                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    if (zipEntry.isDirectory()) continue;

                    String entryNameLower = zipEntry.getName().toLowerCase(Locale.ROOT);
                    if (!(entryNameLower.endsWith(".apk") || entryNameLower.endsWith(".obb"))) {
                        Log.d(logTag, "Skipping non-APK/OBB file: " + entryNameLower);
                        continue;
                    }

                    // Only the last path segment of the entry name is kept, so
                    // "splits/config.arm64.apk" is written as extractDir/config.arm64.apk.
                    File outFile = new File(extractDir, new File(zipEntry.getName()).getName());
                    try (InputStream in = zipFile.getInputStream(zipEntry);
                         OutputStream out = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    // The authority must match the provider declared for this app, and outFile
                    // must lie under a path that provider shares, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri currentUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", outFile);

                    if (entryNameLower.endsWith(".obb")) {
                        obbFileUris.add(currentUri);
                    } else if (entryNameLower.endsWith(".apk")) {
                        PackageInfo packageArchiveInfo = this.context.getPackageManager().getPackageArchiveInfo(outFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        // The first APK that declares at least one activity becomes the base. Any
                        // later APK with activities, and every APK without them, is treated as a
                        // split.
                        if (packageArchiveInfo != null && packageArchiveInfo.activities != null && packageArchiveInfo.activities.length > 0 && baseApkUri == null) {
                            baseApkUri = currentUri;
                        } else {
                            splitApkUris.add(currentUri);
                        }
                    }
                }
            }

            // Fallback if no base APK was identified by its activities
            if (baseApkUri == null && !splitApkUris.isEmpty()) {
                // No entry declared activities, so the first APK in zip enumeration order is
                // promoted to base. When the archive holds no APKs at all, baseApk stays null.
                baseApkUri = splitApkUris.remove(0);
                Log.w(logTag, "Fallback: Using first APK as base: " + baseApkUri);
            }

            result.put("baseApk", baseApkUri);
            result.put("splitApks", splitApkUris);
            result.put("obb", obbFileUris);
            result.put("extractedDir", Uri.fromFile(extractDir));

        } finally {
            if (!tempArchiveFile.delete()) {
                Log.w(logTag, "Failed to delete temporary archive file: " + tempArchiveFile.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Gets the size of a file represented by a URI.
     * Supports content URIs and file URIs.
     *
     * @param fileUri The URI of the file.
     * @return The size of the file in bytes.
     * @throws IOException If the URI is null, the file cannot be found, or its size cannot be determined.
     */
    public long getFileSizeByURI(Uri fileUri) throws IOException {
        final String logTag = TAG + ".getFileSizeByURI";
        if (fileUri == null) throw new IOException("URI cannot be null.");

        if ("content".equalsIgnoreCase(fileUri.getScheme())) {
            try (Cursor cursor = this.context.getContentResolver().query(fileUri, null, null, null, null)) {
                // A null cursor, an empty cursor or a missing SIZE column falls through to the
                // stream fallback below. Query errors are logged and fall through as well.
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex != -1) {
                        return cursor.getLong(sizeIndex);
                    }
                }
            } catch (Exception e) {
                Log.w(logTag, "Could not get size from cursor, falling back to stream.", e);
            }
            // Fallback for content URIs
            try (InputStream stream = this.context.getContentResolver().openInputStream(fileUri)) {
                if (stream != null) {
                    // The stream is read to its end and its bytes counted.
                    long size = 0;
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        size += read;
                    }
                    return size;
                }
            } catch (IOException e) {
                throw new IOException("Error getting file size from content URI stream: " + fileUri, e);
            }

        } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            String path = fileUri.getPath();
            if (path != null) {
                File file = new File(path);
                if (file.exists()) return file.length();
            }
        }
        // URIs that are neither content nor file, and file URIs whose file is missing, end here.
        throw new IOException("Unable to determine file size for URI: " + fileUri);
    }

    /**
     * Backs up a file (represented by a URI) to an internal app-specific backup directory.
     * The backup filename will include a timestamp to avoid overwrites.
     *
     * @param fileUri The URI of the file to back up.
     * @throws IOException If the URI is null, the source file cannot be read, or the backup
     *                     directory cannot be created/written to.
     */
    public void backupAppFile(Uri fileUri) throws IOException {
        final String logTag = TAG + ".backupAppFile";
        if (fileUri == null) {
            throw new IOException("File URI provided for backup cannot be null.");
        }

        String originalFileName = Utils.getFileNameFromUri(this.context, fileUri);
        if (originalFileName == null) {
            throw new IOException("Unable to resolve file name from URI: " + fileUri);
        }

        // Ensure backup directory exists
        File backupDir = new File(this.context.getExternalFilesDir(null), "backup");
        if (!backupDir.exists()) {
            if (!backupDir.mkdirs()) {
                throw new IOException("Failed to create backup directory: " + backupDir.getAbsolutePath());
            }
        }

        // Create a unique file name for the backup
        String nameWithoutExt = originalFileName;
        String ext = "";
        // Only the last dot splits the extension. "archive.tar.gz" becomes
        // "archive.tar_yyyyMMdd_HHmmss.gz", ".nomedia" becomes "_yyyyMMdd_HHmmss.nomedia", and a
        // name with no dot gets no extension.
        int i = originalFileName.lastIndexOf('.');
        if (i != -1) {
            nameWithoutExt = originalFileName.substring(0, i);
            ext = originalFileName.substring(i);
        }
        // Locale.US keeps the digits ASCII. The stamp has one-second resolution, so two backups of
        // the same name within one second share a file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String backupFileName = nameWithoutExt + "_" + timeStamp + ext;
        File backupFile = new File(backupDir, backupFileName);

        Log.d(logTag, "Backing up file to: " + backupFile.getAbsolutePath());

        try (InputStream in = this.context.getContentResolver().openInputStream(fileUri);
             OutputStream out = new FileOutputStream(backupFile)) {
            if (in == null) {
                throw new IOException("Failed to open input stream for backup URI: " + fileUri);
            }
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            Log.d(logTag, "Backup completed successfully.");
        }
    }

    /**
     * Calculates the SHA-256 hash of a byte array.
     * The hash is returned as a lowercase hexadecimal string.
     *
     * @param bytes The byte array to hash.
     * @return The SHA-256 hash as a hexadecimal string.
     * @throws NoSuchAlgorithmException If SHA-256 is not available on the platform.
     */
    public String hashBytes(byte[] bytes) throws NoSuchAlgorithmException {
        // Null input returns an empty string instead of a digest.
        if (bytes == null) return ""; // Handle null input
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // %02x renders a byte as two unsigned hex digits, so -1 gives "ff" and 10 gives "0a".
            // A SHA-256 digest of 32 bytes becomes 64 characters.
            String hex = String.format("%02x", b);
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * Computes the SHA-256 hash of the content of a file represented by a URI.
     *
     * @param uri The URI of the file.
     * @return The SHA-256 hash as a lowercase hexadecimal string.
     * @throws IOException If there's an error reading the file from the URI.
     * @throws NoSuchAlgorithmException If SHA-256 is not available.
     */
    public String computeSHA256FromUri(Uri uri) throws IOException, NoSuchAlgorithmException {
        if (uri == null) throw new IOException("URI cannot be null.");
        try (InputStream is = this.context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                throw new IOException("Could not open InputStream for URI: " + uri);
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Digest is fed in 8 KB chunks, so the file is never held in memory whole.
            while ((bytesRead = is.read(buffer)) > 0) {
                md.update(buffer, 0, bytesRead);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
    }

    /**
     * Copies the content from a given URI to a temporary file in the app's cache directory.
     * This is often a prerequisite for operations that require a `File` object.
     *
     * @param uri The URI of the content to copy.
     * @return A `File` object representing the temporary file.
     * @throws IOException If there's an error reading the URI or writing to the temporary file.
     */
    public File copyToTempFile(Uri uri) throws IOException {
        final String logTag = TAG + ".copyToTempFile";
        if (uri == null) {
            throw new IOException("URI CANNOT BE NULL.");
        }

        File tempFile = File.createTempFile("apk_", ".apk", this.context.getCacheDir());
        Log.d(logTag, "CREATED TEMPORARY FILE FOR COPYING: " + tempFile.getAbsolutePath());

        try (InputStream in = this.context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tempFile)) {

            // FileNotFoundException is an IOException, so it is caught below, wrapped, and the
            // delete is attempted once more after the file is already gone.
            if (in == null) {
                if (!tempFile.delete()) Log.w(logTag, "FAILED TO DELETE EMPTY TEMP FILE: " + tempFile.getAbsolutePath());
                throw new FileNotFoundException("CANNOT OPEN INPUT STREAM FROM URI: " + uri);
            }

            byte[] buffer = new byte[8192];
            int bytesRead;
            // On failure the partial file is removed, so a returned File always holds a complete
            // copy. The caller owns it and must delete it.
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            Log.d(logTag, "SUCCESSFULLY COPIED URI CONTENT TO TEMPORARY FILE.");
        } catch (IOException e) {
            if (tempFile.exists() && !tempFile.delete()) {
                 Log.w(logTag, "FAILED TO DELETE INCOMPLETE TEMP FILE AFTER IOEXCEPTION: " + tempFile.getAbsolutePath());
            }
            throw new IOException("FAILED TO COPY URI TO TEMP FILE: " + uri, e);
        }
        return tempFile;
    }

    /**
     * Retrieves the display name of a file from its URI.
     * For content URIs, it queries the content provider.
     * Falls back to the last path segment if no display name is found.
     *
     * @param uri The URI of the file.
     * @return The display name of the file, or an empty string if not found.
     */
    public String getNameFromUri(Uri uri) {
        final String logTag = TAG + ".getNameFromUri";
        if (uri == null) return "";
        String result = "";
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Query failures are logged and fall back to the path segment instead of propagating.
            try (Cursor cursor = this.context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayNameIndex != -1) {
                        result = cursor.getString(displayNameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Error getting display name from URI", e);
            }
        }

        // An empty display name falls back to the last path segment, the same as a missing one. A
        // null segment finally yields an empty string.
        if (result == null || result.isEmpty()) {
            result = uri.getLastPathSegment(); // Fallback
        }

        return (result != null) ? result : "";
    }

    /**
     * Retrieves metadata from an APK file specified by a URI.
     * Can handle single APKs or XAPK/split APK archives.
     *
     * @param uri The URI of the APK or XAPK archive. Cannot be null.
     * @param isSplitApks True if the URI points to an archive of split APKs, false for a single APK.
     * @return A JSObject containing the application's metadata (icon, title, packageName, etc.).
     * @throws Exception If the URI is null, parsing fails, or any other error occurs.
     */
    public JSObject getAppMetadataFromUri(Uri uri, boolean isSplitApks) throws Exception {
        final String logTag = TAG + ".getAppMetadataFromUri";
        if (uri == null) {
            throw new Exception("Input URI cannot be null.");
        }
        Log.d(logTag, "REQUEST FOR URI: " + uri + " | IS_SPLIT_APKS: " + isSplitApks);

        File apkFileToProcess = null;
        boolean isTempApk = false; // Flag to determine if we need to delete the temp APK file
        File extractedDirToClean = null;

        try {
            if (isSplitApks) {
                Map<String, Object> splitsData = extractSplitsFromUri(uri);

                // Check if the fallback mechanism was triggered to handle a single APK
                if (Boolean.TRUE.equals(splitsData.get("isActuallySingleApk"))) {
                    // If extractSplitsFromUri determined it's a single APK, proceed as if isSplitApks was false.
                    isSplitApks = false;
                    Log.d(logTag, "Fallback triggered. Processing misidentified split as a single APK.");
                } else {
                    Uri baseApkUri = (Uri) splitsData.get("baseApk");
                    Uri extractedDir = (Uri) splitsData.get("extractedDir");
                    if (baseApkUri == null || extractedDir == null || extractedDir.getPath() == null) {
                        throw new Exception("Base APK or extraction directory not found after extraction.");
                    }
                    extractedDirToClean = new File(extractedDir.getPath());
                    // Resolve the base APK inside the extraction directory, using only the file name from its URI.
                    String fileName = new File(baseApkUri.getPath()).getName();
                    apkFileToProcess = new File(extractedDirToClean, fileName);
                    Log.d(logTag, "CONSTRUCTED DIRECT PATH FOR EXTRACTED APK: " + apkFileToProcess.getAbsolutePath());
                }
            }

            if (!isSplitApks) { // Single APK case
                Log.d(logTag, "HANDLING SINGLE APK URI: " + uri);

                // Evitar la copia si la URI se puede resolver a una ruta directa
                boolean usedDirectPath = false;
                if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
                    Log.d(logTag, "USING DIRECT FILE PATH FROM URI.");
                    apkFileToProcess = new File(uri.getPath());
                    usedDirectPath = true;
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    String realPath = Utils.getFilePathFromContentUri(this.context, uri);
                    if (realPath != null) {
                        Log.d(logTag, "SUCCESSFULLY RESOLVED CONTENT URI TO FILE PATH: " + realPath);
                        apkFileToProcess = new File(realPath);
                        usedDirectPath = true;
                    }
                }

                // A resolved path that does not exist, such as a stale path from the provider,
                // also falls back to copying. If both checks fail, apkFileToProcess is never
                // dereferenced because of short-circuit evaluation.
                if (!usedDirectPath || !apkFileToProcess.exists()) {
                    Log.w(logTag, "COULD NOT GET DIRECT FILE PATH. USING SLOW FALLBACK (COPYING TO TEMP FILE).");
                    apkFileToProcess = copyToTempFile(uri);
                    isTempApk = true;
                }
            }

            if (apkFileToProcess == null) { // Safeguard
                throw new Exception("Could not resolve the URI to a usable APK file.");
            }

            Log.d(logTag, "USING APK FILE: " + apkFileToProcess.getAbsolutePath());
            PackageManager packageManager = this.context.getPackageManager();

            int flags = PackageManager.GET_PERMISSIONS;
            // GET_SIGNING_CERTIFICATES and signingInfo exist only from API 28 (P). Older releases
            // use GET_SIGNATURES and the signatures array.
            flags |= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                      PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);

            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFileToProcess.getAbsolutePath(), flags);

            if (packageInfo == null || packageInfo.applicationInfo == null) {
                throw new Exception("Failed to parse APK file.");
            }

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // getPackageArchiveInfo leaves these paths unset. The label and icon below are loaded
            // from the archive only once they point at the file.
            appInfo.sourceDir = apkFileToProcess.getAbsolutePath();
            appInfo.publicSourceDir = apkFileToProcess.getAbsolutePath();

            Drawable iconDrawable = packageManager.getApplicationIcon(appInfo);
            String iconBase64 = Utils.bitmapToBase64(Utils.drawableToBitmap(iconDrawable));

            // Size and hash are taken from the original URI, not from apkFileToProcess. For a
            // split archive they describe the whole archive, not the base APK.
            long fileSize = getFileSizeByURI(uri);
            String signatureHash = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (packageInfo.signingInfo != null) {
                    // Only the first signer is hashed. With multiple signers it comes from the APK
                    // contents signers, otherwise from the signing certificate history.
                    Signature[] signers = packageInfo.signingInfo.hasMultipleSigners() ?
                                         packageInfo.signingInfo.getApkContentsSigners() :
                                         packageInfo.signingInfo.getSigningCertificateHistory();
                    if (signers != null && signers.length > 0) {
                        signatureHash = hashBytes(signers[0].toByteArray());
                    }
                }
            } else {
                if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                    signatureHash = hashBytes(packageInfo.signatures[0].toByteArray());
                }
            }

            String fileHash = computeSHA256FromUri(uri);

            JSONArray permissionsArray = new JSONArray();
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    permissionsArray.put(permission);
                }
            }

            JSObject result = new JSObject();
            result.put("icon", "data:image/webp;base64," + iconBase64);
            result.put("title", packageManager.getApplicationLabel(appInfo).toString());
            result.put("packageName", packageInfo.packageName);
            result.put("versionName", packageInfo.versionName);
            result.put("versionCode", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                                      packageInfo.getLongVersionCode() : packageInfo.versionCode);
            result.put("targetSdkVersion", appInfo.targetSdkVersion);
            result.put("minSdkVersion", appInfo.minSdkVersion);
            result.put("fileSize", fileSize);
            result.put("signatureHash", signatureHash);
            result.put("fileHash", fileHash);
            result.put("permissions", permissionsArray);

            Log.d(logTag, "COMPLETED SUCCESSFULLY.");
            return result;

        } catch (Exception e) {
            Log.e(logTag, "ERROR EXTRACTING APK METADATA.", e);
            // Every failure, including the ones thrown above, is rewrapped here, so callers see
            // one message prefix. The finally block still runs cleanup.
            throw new Exception("Error getting APK metadata: " + e.getMessage(), e);
        } finally {
            // Only files made by copyToTempFile are deleted. A file reached by a direct path
            // belongs to the caller or provider and is left in place.
            if (isTempApk && apkFileToProcess != null && apkFileToProcess.exists()) {
                if (!apkFileToProcess.delete()) {
                    Log.w(logTag, "FAILED TO DELETE TEMPORARY APK FILE: " + apkFileToProcess.getAbsolutePath());
                }
            }
            // This runs only for split archives. It deletes the extracted base APK, splits and
            // OBBs after metadata has been read.
            if (extractedDirToClean != null && extractedDirToClean.exists()) {
                Utils.deleteRecursive(extractedDirToClean);
            }
        }
    }
}
