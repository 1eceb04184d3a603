package com.midavel.plugins.appmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utils
 *
 * Static helper methods for image conversion, file deletion and content URI handling.
 */
public class Utils {

    private static final String TAG = "CustomLog.Utils";

    // --- Image Handling Methods ---

    /**
     * Converts a Drawable to a Bitmap.
     * @param drawable The Drawable to convert.
     * @return A Bitmap representation, or null if the input drawable is null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            Log.w(TAG + ".drawableToBitmap", "Drawable was null.");
            return null;
        }
        // Use max(1, ...) to avoid creating a 0-size dimension bitmap
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the bitmap so the drawable fills the whole canvas rather than drawing
        // at its own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales a Bitmap and converts it to a Base64 encoded string.
     * @param bitmap The Bitmap to convert.
     * @return A Base64 string, or null on error.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            Log.w(TAG + ".bitmapToBase64", "BITMAP WAS NULL.");
            return null;
        }
        // Scale the bitmap to a fixed, smaller size for efficiency
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // WEBP at quality 50 keeps the Base64 string short. The result has no line breaks
            // because of NO_WRAP.
            scaled.compress(Bitmap.CompressFormat.WEBP, 50, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG + ".bitmapToBase64", "FAILED TO CONVERT SCALED BITMAP.", e);
            return null;
        }
    }


    // --- File System & URI Handling Methods ---

    /**
     * Recursively deletes a file or a directory and all its contents.
     * @param fileOrDirectory The file or directory to delete.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;
        // Children go first because File.delete() fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            // listFiles() returns null on an I/O error. The directory is then left alone and its
            // delete below fails and is logged.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // A failure is only logged, so the remaining siblings are still attempted.
        if (!fileOrDirectory.delete()) {
            Log.w(TAG + ".deleteRecursive", "Failed to delete file: " + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * Returns the package name of an APK, or null. It first resolves a content URI to a file path
     * and parses that file directly. For other schemes, or if that step fails, it copies the
     * stream to a temporary file.
     */
    public static String getPackageNameFromApkContentUri(Context context, Uri apkContentUri ) {
        if (context == null || apkContentUri == null) {
            Log.w(TAG + ".getPackageNameFromApkContentUri", "CONTEXT OR APK URI IS NULL.");
            return null;
        }

        String packageName = null;
        File tempApkFile = null;
        PackageManager pm = context.getPackageManager();

        // --- Efficient Path: Resolve content URI to a real file path ---
        String apkFilePath = null;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(apkContentUri.getScheme())) {
            apkFilePath = getFilePathFromContentUri(context, apkContentUri);
        }

        if (apkFilePath != null) {
            Log.d(TAG + ".getPackageNameFromApkContentUri", "EFFICIENT PATH RESOLVED: " + apkFilePath);
            try {
                // Returns null when the file cannot be parsed as an APK, which falls through to
                // the copy path.
                PackageInfo pInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
                if (pInfo != null) {
                    return pInfo.packageName;
                }
            } catch (Exception e) {
                Log.e(TAG + ".getPackageNameFromApkContentUri", "FAILED TO GET PACKAGE INFO FROM RESOLVED PATH. WILL TRY FALLBACK.", e);
            }
        }

        // --- Slow Fallback Path: Copy the file ---
        Log.w(TAG + ".getPackageNameFromApkContentUri", "COULD NOT RESOLVE DIRECT PATH. USING SLOW FALLBACK (COPYING FILE).");
        try {
            // The copy is written to the cache directory under a unique name, and the finally
            // block removes it.
            tempApkFile = File.createTempFile("temp_apk", ".apk", context.getCacheDir());
            try (InputStream inputStream = context.getContentResolver().openInputStream(apkContentUri);
                 OutputStream outputStream = new FileOutputStream(tempApkFile)) {

                if (inputStream == null) {
                    Log.e(TAG + ".getPackageNameFromApkContentUri", "FAILED TO OPEN INPUT STREAM FROM URI: " + apkContentUri);
                    return null;
                }

                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read signals the end of the stream.
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }

            PackageInfo packageInfo = pm.getPackageArchiveInfo(tempApkFile.getAbsolutePath(), 0);
            if (packageInfo != null) {
                packageName = packageInfo.packageName;
            }

        } catch (IOException e) {
            Log.e(TAG + ".getPackageNameFromApkContentUri", "FAILED TO PROCESS APK FROM URI VIA FALLBACK: " + apkContentUri, e);
        } finally {
            // This also runs after the early return on a null stream and after a successful parse,
            // so the temporary file is removed on every path.
            if (tempApkFile != null && tempApkFile.exists()) {
                if (!tempApkFile.delete()) {
                    Log.w(TAG + ".getPackageNameFromApkContentUri", "FAILED TO DELETE TEMPORARY FILE: " + tempApkFile.getAbsolutePath());
                }
            }
        }

        return packageName;
    }

    /**
     * The context must not be null. Returns null when there is no row, the value is null, or the
     * query throws. A missing DATA column also throws and is caught here.
     */
    public static String getFilePathFromContentUri(Context context, Uri contentUri) {
        String filePath = null;
        String[] projection = { MediaStore.Files.FileColumns.DATA };

        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                filePath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG + ".getFilePathFromContentUri", "ERROR RESOLVING FILE PATH FROM CONTENT URI: " + contentUri, e);
        }
        return filePath;
    }

    public static String getFileNameFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            Log.w(TAG + ".getFileNameFromUri", "Context or URI is null.");
            return null;
        }

        String fileName = null;
        String scheme = uri.getScheme();

        // For all content URIs, use the consolidated query method.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            Log.d(TAG + ".getFileNameFromUri", "Content URI detected. Attempting consolidated query strategy.");

            // Define all the columns we want to fetch in one go.
            final String[] projection = {
                    MediaStore.MediaColumns.DISPLAY_NAME, // Priority 2: The name shown to the user
                    MediaStore.MediaColumns.DATA          // Priority 1: The direct absolute path
            };

            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {

                    // Priority 1: Try to get the absolute file path from the _DATA column.
                    int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex returns -1 when the provider does not supply the column.
                    if (pathIndex > -1) {
                        String path = cursor.getString(pathIndex);
                        if (path != null) {
                            // For example, "/storage/x/app.apk" gives "app.apk".
                            fileName = new File(path).getName(); // Get just the filename from the full path.
                            Log.d(TAG + ".getFileNameFromUri", "SUCCESS (Priority 1): Resolved filename from absolute path: '" + fileName + "'");
                        }
                    }

                    // Priority 2: If absolute path failed, fall back to the DISPLAY_NAME column.
                    if (fileName == null) {
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (displayNameIndex > -1) {
                            fileName = cursor.getString(displayNameIndex);
                            Log.d(TAG + ".getFileNameFromUri", "SUCCESS (Priority 2): Resolved filename from display name: '" + fileName + "'");
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG + ".getFileNameFromUri", "Consolidated query failed. Will try final fallback.", e);
            }
        }

        // Final Fallback: For any remaining cases (e.g., the query failed), use the last segment of the URI.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = uri.getLastPathSegment();
            if(fileName != null) {
                Log.d(TAG + ".getFileNameFromUri", "SUCCESS (Final Fallback): Using last path segment: '" + fileName + "'");
            }
        }

        if (fileName != null) {
            // Each source above already gives the name decoded.
            return fileName;
        } else {
            Log.e(TAG + ".getFileNameFromUri", "ALL STRATEGIES FAILED to determine a filename for URI: " + uri);
            return null;
        }
    }
}
