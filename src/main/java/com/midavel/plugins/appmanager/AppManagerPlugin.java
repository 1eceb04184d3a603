/*
 * Exposes app-management operations to the JavaScript side of a Capacitor app. It checks and opens
 * the system settings for install and storage access, installs single APKs or split-APK archives
 * through installer sessions, uninstalls and launches packages, and finds or picks package files
 * on storage. Each plugin method checks its call arguments and then resolves or rejects the
 * PluginCall, and slower work runs on a new single-thread executor made for that call. Install and
 * uninstall outcomes come back through terminal-state listeners that resolve with a flag and a
 * message instead of rejecting. Metadata, backup, split extraction and OBB handling go through the
 * implementation field, which load builds.
 */
package com.midavel.plugins.appmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import ru.solrudev.ackpine.DisposableSubscriptionContainer;
import ru.solrudev.ackpine.installer.PackageInstaller;
import ru.solrudev.ackpine.installer.parameters.InstallParameters;
import ru.solrudev.ackpine.session.ProgressSession;
import ru.solrudev.ackpine.session.Session;
import ru.solrudev.ackpine.session.parameters.Confirmation;
import ru.solrudev.ackpine.uninstaller.PackageUninstaller;
import ru.solrudev.ackpine.uninstaller.parameters.UninstallParameters;

/**
 * Declares the "storage" alias, which groups read and write external storage permissions;
 * findAppFiles requests it only on Android 10 and below.
 */
@CapacitorPlugin(name = "AppManager", permissions = { @Permission(strings = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
}, alias = "storage") })
public class AppManagerPlugin extends Plugin {

  // Every log call appends the method name to this prefix, so entries can be filtered per method.
  private static final String TAG = "CustomLog.AppManagerPlugin";
  // Stays null when load cannot get a context or activity; getInstalledApps and
  // getAppMetadataFromUri reject the call in that case.
  private AppManager implementation;

  // Builds the AppManager helper from the bridge's context and activity; if either is missing it
  // only logs an error and leaves implementation null.
  @Override
  public void load() {
    Log.d(TAG + ".load", "Loading App Manager plugin...");
    Context context = this.getContext();
    AppCompatActivity activity = this.getActivity();

    if (context != null && activity != null) {
      implementation = new AppManager(context, activity);
      Log.d(TAG + ".load", "Plugin loaded successfully.");
    } else {
      Log.e(TAG + ".load", "FAILED TO INITIALIZE PLUGIN. CONTEXT OR ACTIVITY IS NULL.");
    }
  }

  @PluginMethod
  public void isDeepLinkAvailable(PluginCall call) {
    Context context = getContext();
    String uriString = call.getString("uri");

    if (context == null) {
      call.reject("Context is not available.");
      return;
    }
    if (uriString == null || uriString.isEmpty()) {
      call.reject("URI string is required.");
      return;
    }

    Log.d(TAG + ".isDeepLinkAvailable", "Checking availability for deep link: " + uriString);

    try {
      Uri uri = Uri.parse(uriString);
      // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default category, which
      // are the ones a plain startActivity with this intent could reach.
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      // Cek apakah ada aplikasi di device yang bisa menangani intent ini
      boolean isAvailable = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
          != null;

      JSObject ret = new JSObject();
      ret.put("isAvailable", isAvailable);
      Log.d(TAG + ".isDeepLinkAvailable", "Deep link '" + uriString + "' availability: " + isAvailable);
      call.resolve(ret);
    } catch (Exception e) {
      Log.e(TAG + ".isDeepLinkAvailable", "Error checking deep link availability for: " + uriString, e);
      call.reject("Error checking deep link availability.", e);
    }
  }

  // canRequestPackageInstalls reports whether this app is currently allowed to install packages,
  // which installApk and installSplitAPKs need.
  @PluginMethod
  public void checkManageUnknownAppSourcesPermission(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("Activity is not available.");
      return;
    }
    JSObject ret = new JSObject();
    ret.put("isGranted", activity.getPackageManager().canRequestPackageInstalls());
    call.resolve(ret);
  }

  @PluginMethod
  public void openManageUnknownAppSourcesSettings(PluginCall call) {
    Activity activity = getActivity();

    if (activity == null) {
      call.reject("Activity is not available.");
      return;
    }

    try {
      // The "package:" data URI opens the unknown-sources toggle for this app itself rather than
      // the list of all apps.
      Intent intent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + activity.getPackageName())
      );

      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      activity.startActivity(intent);
      // Resolves as soon as the settings screen starts, not when the user returns, so the caller
      // has to check again with checkManageUnknownAppSourcesPermission.
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG + ".openManageUnknownAppSourcesSettings", "Failed to open settings.", e);
      call.reject("Failed to open settings.", e);
    }
  }

  // All-files access exists only from Android 11 (R); on older versions the method reports it as
  // granted, because storage there is covered by the runtime "storage" permission.
  @PluginMethod
  public void checkManageAllFilesAccessPermission(PluginCall call) {
    JSObject ret = new JSObject();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      ret.put("isGranted", Environment.isExternalStorageManager());
    } else {
      ret.put("isGranted", true);
    }

    call.resolve(ret);
  }

  @PluginMethod
  public void openManageAllFilesAccessPermission(PluginCall call) {
    Context context = getContext();
    if (context == null) {
      call.reject("Context is not available.");
      return;
    }

    // Below R there is no all-files-access screen, so the call resolves without opening anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        // Targets this app's own entry, so the user sees one toggle instead of a list of apps.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        call.resolve();
      } catch (Exception e) {
        Log.e(TAG + ".openManageAllFilesAccessPermission", "Failed to open All Files Access settings.", e);
        call.reject("Failed to open All Files Access settings.", e);
      }
    } else {
      call.resolve(); // Perizinan otomatis untuk Android 10 ke bawah
    }
  }

  // Opens this app's details page in system settings and resolves right after starting it, without
  // waiting for the user.
  @PluginMethod
  public void openSettings(PluginCall call) {
    Context context = getContext();

    if (context == null) {
      call.reject("Context is not available.");
      return;
    }

    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // Uri.fromParts builds the same "package:<name>" form used by the other settings intents.
    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
    context.startActivity(intent);

    call.resolve();
  }

  // Installs one APK from a URI on a worker thread: an optional backup, then an installer session
  // with IMMEDIATE confirmation, then a listener that resolves with isInstalled, message and
  // appCode. Cancel and failure outcomes resolve with isInstalled false. Only errors thrown before
  // the listener is bound reject the call.
  @PluginMethod
  public void installApk(final PluginCall call) {
    final Context context = getContext();

    if (context == null) {
      call.reject("Context is not available.");
      return;
    }

    // A new executor is created for each call, so concurrent installs do not queue behind each
    // other.
    Executors.newSingleThreadExecutor().execute(() -> {
      try {
        String uriString = call.getString("uri");

        if (uriString == null) {
          call.reject("APK URI is required.");
          return;
        }

        Uri uri = Uri.parse(uriString);

        Log.d(TAG + ".installApk", "Install request for uri: " + uri);

        // Boolean.TRUE.equals treats a missing or null flag as false.
        boolean backupAppFile = Boolean.TRUE.equals(call.getBoolean("backupAppFile"));
        if (backupAppFile) {
          // Runs synchronously before the session is created; if it throws, the catch rejects and
          // no install starts.
          implementation.backupAppFile(uri);
        }

        final PackageInstaller packageInstaller = PackageInstaller.getInstance(context);
        DisposableSubscriptionContainer container = new DisposableSubscriptionContainer();
        ProgressSession session = packageInstaller.createSession(
          new InstallParameters.Builder(uri)
            .setConfirmation(Confirmation.IMMEDIATE)
            .build()
        );

        // Uses the caller's "code" when given; otherwise the package name is taken from the APK
        // behind the content URI, so the result still reports which app was handled.
        String appCode = call.getString("code");
        if (appCode == null || appCode.isEmpty()) {
          appCode = Utils.getPackageNameFromApkContentUri(context, uri);
        }

        final JSObject ret = new JSObject();
        // Lambdas may capture only effectively final locals, and appCode may be reassigned above,
        // so a final copy is captured instead.
        final String finalAppCode = appCode;

        // The listener fires for whichever terminal state the session reaches, and the three
        // callbacks write into the same ret object before resolving.
        Session.TerminalStateListener
          .bind(session, container)
          .addOnCancelListener((id) -> {
            ret.put("message", "Installation cancelled.");
            ret.put("isInstalled", false);
            ret.put("appCode", finalAppCode);
            call.resolve(ret);
          })
          .addOnSuccessListener((id) -> {
            ret.put("message", "Installation successful.");
            ret.put("isInstalled", true);
            ret.put("appCode", finalAppCode);
            call.resolve(ret);
          })
          .addOnFailureListener((id, failure) -> {
            // The failure object's string form becomes the message, so the JavaScript side
            // receives the reason as data rather than as a rejection.
            String message = failure.toString();
            Log.e(TAG + ".installApk", "Installation failed: " + message);
            ret.put("message", message);
            ret.put("isInstalled", false);
            ret.put("appCode", finalAppCode);
            call.resolve(ret);
          });
      } catch (Exception e) {
        Log.e(TAG + ".installApk", "Failed to install APK.", e);
        call.reject("Failed to install APK.", e);
      }
    });
  }

  // Installs a split-APK archive. implementation.extractSplitsFromUri unpacks it into a map, the
  // package name is read from the extracted base APK, and one session installs the base together
  // with the splits. After a successful install, OBB files are placed for that package. The
  // extracted directory is deleted when the base cannot be parsed and in every terminal callback.
  // The unchecked warning is suppressed for the casts of the map's list values.
  @SuppressWarnings("unchecked")
  @PluginMethod
  public void installSplitAPKs(final PluginCall call) {
    final Context context = getContext();

    if (context == null) {
      call.reject("Context is not available.");
      return;
    }

    Executors.newSingleThreadExecutor().execute(() -> {
      try {
        String uriString = call.getString("uri");

        if (uriString == null || uriString.isEmpty()) {
          call.reject("URI is required.");
          return;
        }

        final Uri uri = Uri.parse(uriString);

        Log.d(TAG + ".installSplitAPKs", "Install request for split APKs from URI: " + uri);

        boolean backupAppFile = Boolean.TRUE.equals(call.getBoolean("backupAppFile"));
        if (backupAppFile) {
          implementation.backupAppFile(uri);
        }

        // The map keys used below are baseApk, splitApks, obb and extractedDir; the values are
        // read by casting, so their types must match those casts.
        Map<String, Object> result = implementation.extractSplitsFromUri(uri);

        // A missing base APK rejects the call before any session is created.
        final Uri baseUri = (Uri) result.get("baseApk");
        if (baseUri == null) {
          call.reject("Base APK could not be found in the archive.");
          return;
        }

        final List<Uri> splitUris = (List<Uri>) result.get("splitApks");
        final List<Uri> obbUris = (List<Uri>) result.get("obb");

        final Uri extractedDirUri = (Uri) result.get("extractedDir");
        // The directory is rebuilt from the URI's path; it stays null when there is no URI or no
        // path, and later cleanup steps skip null.
        final File extractedDir = (extractedDirUri != null && extractedDirUri.getPath() != null) ? new File(extractedDirUri.getPath()) : null;

        final PackageManager packageManager = context.getPackageManager();
        // Joins the extracted directory with the base APK's file name; for example, a base path
        // ".../x/base.apk" and a directory ".../x" give ".../x/base.apk". With a null directory,
        // File treats the name as a relative path. A null base path throws from requireNonNull,
        // and the outer catch rejects the call.
        final PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
          new File(extractedDir, new File(Objects.requireNonNull(baseUri.getPath())).getName()).getAbsolutePath(),
          0);
        // Removes the extracted files before throwing, since the outer catch only logs and
        // rejects.
        if (packageInfo == null) {
          if (extractedDir != null) {
            Utils.deleteRecursive(extractedDir);
          }
          throw new Exception("Could not parse package info from the base APK.");
        }
        final String packageName = packageInfo.packageName;

        final PackageInstaller packageInstaller = PackageInstaller.getInstance(context);
        final DisposableSubscriptionContainer container = new DisposableSubscriptionContainer();

        // The base APK seeds the builder and the splits are added after it; a null split list
        // installs the base alone.
        InstallParameters.Builder installParameters = new InstallParameters.Builder(baseUri);
        if (splitUris != null) {
          installParameters.addApks(splitUris);
        }

        final ProgressSession session = packageInstaller.createSession(
          installParameters.setConfirmation(Confirmation.IMMEDIATE).build());

        final JSObject ret = new JSObject();

        Session.TerminalStateListener
          .bind(session, container)
          .addOnCancelListener((id) -> {
            if (extractedDir != null) {
              Utils.deleteRecursive(extractedDir);
            }
            ret.put("message", "Installation cancelled.");
            ret.put("isInstalled", false);
            ret.put("appCode", packageName);
            call.resolve(ret);
          })
          .addOnSuccessListener((id) -> {
            // OBB placement runs on another executor, so the success callback returns without
            // waiting on the file copy.
            Executors.newSingleThreadExecutor().execute(() -> {
              try {
                if (obbUris != null && !obbUris.isEmpty()) {
                  implementation.includeObbFiles(packageName, obbUris);
                }
                ret.put("message", "Installation successful.");
                ret.put("isInstalled", true);
              } catch (Exception e) {
                Log.e(TAG + ".installSplitAPKs", "OBB inclusion failed.", e);
                // The package is already installed at this point, so isInstalled stays true and
                // only the message carries the OBB error.
                ret.put("message", "Installation succeeded, but OBB inclusion failed: " + e.getMessage());
                ret.put("isInstalled", true);
              } finally {
                // The finally block cleans up and resolves on both the OBB success path and the
                // OBB failure path, so the call never remains open.
                if (extractedDir != null) {
                  Utils.deleteRecursive(extractedDir);
                }
                ret.put("appCode", packageName);
                call.resolve(ret);
              }
            });
          })
          .addOnFailureListener((id, failure) -> {
            // Cleanup happens here as well, because a failed session never reaches the success
            // branch's finally block.
            if (extractedDir != null) {
              Utils.deleteRecursive(extractedDir);
            }
            String message = failure.toString();
            Log.e(TAG + ".installSplitAPKs", "Installation failed: " + message);
            ret.put("message", message);
            ret.put("isInstalled", false);
            ret.put("appCode", packageName);
            call.resolve(ret);
          });
      } catch (Exception e) {
        Log.e(TAG + ".installSplitAPKs", "Failed to prepare Split APKs for installation.", e);
        call.reject("Failed to prepare Split APKs for installation.", e);
      }
    });
  }

  // Uninstalls the package named by appCode through an uninstaller session on the calling thread.
  // Each terminal state resolves with isUninstalled and a message, and the result does not echo
  // the package name.
  @PluginMethod
  public void uninstallApp(PluginCall call) {
    String appCode = call.getString("appCode");
    Context context = getContext();

    if (context == null) {
      call.reject("Context is not available.");
      return;
    }
    if (appCode == null || appCode.isEmpty()) {
      call.reject("App code is required.");
      return;
    }

    Log.d(TAG + ".uninstallApp", "UNINSTALL REQUEST FOR APP_CODE: " + appCode);
    PackageUninstaller packageUninstaller = PackageUninstaller.getInstance(context);
    DisposableSubscriptionContainer container = new DisposableSubscriptionContainer();
    Session session = packageUninstaller.createSession(
        new UninstallParameters.Builder(appCode)
            .setConfirmation(Confirmation.IMMEDIATE)
            .build());

    JSObject ret = new JSObject();
    Session.TerminalStateListener
        .bind(session, container)
        .addOnCancelListener((id) -> {
            Log.w(TAG + ".uninstallApp", "UNINSTALL CANCELLED FOR APP_CODE: " + appCode);
            ret.put("message", "Uninstall cancelled.");
            ret.put("isUninstalled", false);
            call.resolve(ret);
        })
        .addOnSuccessListener((id) -> {
          Log.d(TAG + ".uninstallApp", "UNINSTALL SUCCESSFUL FOR APP_CODE: " + appCode);
          ret.put("message", "Uninstall successful.");
          ret.put("isUninstalled", true);
          call.resolve(ret);
        })
        .addOnFailureListener((id, failure) -> {
          String message = failure.toString();
          Log.e(TAG + ".uninstallApp", "UNINSTALL FAILED FOR APP_CODE: " + appCode + " | REASON: " + message);
          ret.put("message", message);
          ret.put("isUninstalled", false);
          call.resolve(ret);
        });
  }

  @PluginMethod
  public void openApp(PluginCall call) {
    Activity activity = getActivity();

    if (activity == null) {
      call.reject("Activity is not available.");
      return;
    }

    String appCode = call.getString("appCode");
    if (appCode == null || appCode.isEmpty()) {
      call.reject("App code is required.");
      return;
    }

    try {
      // getLaunchIntentForPackage returns null when the package is not installed or has no
      // launcher entry, and the call then rejects.
      Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appCode);
      if (launchIntent != null) {
        activity.startActivity(launchIntent);
        call.resolve();
      } else {
        call.reject("App could not be opened. No launch intent found.");
      }
    } catch (Exception e) {
      Log.e(TAG + ".openApp", "Error while opening app: " + appCode, e);
      call.reject("Opening failed.", e);
    }
  }

  // Runs synchronously on the plugin's calling thread and wraps the helper's result under
  // installedApps.
  @PluginMethod
  public void getInstalledApps(PluginCall call) {
    if (implementation == null) {
      call.reject("Plugin not initialized correctly.");
      return;
    }
    JSObject ret = new JSObject();
    ret.put("installedApps", implementation.getInstalledApps());
    call.resolve(ret);
  }

  // Opens the system content picker. The result is routed by name to pickAppFileResult, which
  // receives the same call.
  @PluginMethod
  public void pickAppFile(PluginCall call) {
    try {
      JSArray typesArray = call.getArray("types", null);
      // Without a "types" array every file type is allowed; converting the array can throw, and
      // the catch below rejects in that case.
      String[] types = typesArray != null
          ? typesArray.toList().toArray(new String[0])
          : new String[] {"*/*"};

      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(types.length == 1 ? types[0] : "*/*");
      if (types.length > 1) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
      }
      startActivityForResult(call, intent, "pickAppFileResult");
    } catch (Exception e) {
      Log.e(TAG + ".pickAppFile", "Failed to start file picker.", e);
      call.reject("Failed to start file picker.", e);
    }
  }

  // Turns the picked file into uri, name, extension, isSplitAPKs and metadata. A cancelled pick or
  // a missing URI rejects; the name, type and metadata lookups run on a worker thread.
  @ActivityCallback
  private void pickAppFileResult(PluginCall call, ActivityResult result) {

    // Pastikan PluginCall tidak null
    if (call == null) {
      Log.e(TAG + ".pickAppFileResult", "PluginCall is null, cannot process result.");
      return;
    }

    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      call.reject("No file selected or URI is null.");
      return;
    }

    final Uri fileUri = result.getData().getData();
    final Context context = getContext();

    if (context == null) {
      call.reject("Context is not available to process the file.");
      return;
    }

    Executors.newSingleThreadExecutor().execute(() -> {
      try {
        String fileName = implementation.getNameFromUri(fileUri);

        String fileExtension = "";
        // The extension is the text after the last dot, and only when that dot is not the final
        // character: "game.xapk" gives "xapk", while "archive." and "noext" give "".
        int lastDotIndex = fileName.lastIndexOf(".");
        if (lastDotIndex > -1 && lastDotIndex < fileName.length() - 1) {
          fileExtension = fileName.substring(lastDotIndex + 1);
        }

        String mimeType = context.getContentResolver().getType(fileUri);
        // Any file that is neither typed as an APK nor named .apk counts as split; for example,
        // "pack.xapk" typed application/octet-stream is true, while "App.APK" is false because the
        // extension test ignores case.
        boolean isSplitAPKs = !"application/vnd.android.package-archive".equals(mimeType)
            && !fileExtension.equalsIgnoreCase("apk");

        JSObject appMetadata = implementation.getAppMetadataFromUri(fileUri, isSplitAPKs);

        JSObject ret = new JSObject();
        ret.put("uri", fileUri.toString());
        ret.put("name", fileName);
        ret.put("extension", fileExtension);
        ret.put("isSplitAPKs", isSplitAPKs);
        ret.put("metadata", appMetadata);

        call.resolve(ret);
      } catch (Exception e) {
        Log.e(TAG + ".pickAppFileResult", "Error processing file picker result.", e);
        call.reject("Error processing file: " + e.getMessage(), e);
      }
    });
  }

  // Reads metadata for a URI supplied by JavaScript. isSplitAPKs defaults to false when absent,
  // and the input is checked before work moves to the executor.
  @PluginMethod
  public void getAppMetadataFromUri(PluginCall call) {
    if (implementation == null) {
      call.reject("Plugin not initialized correctly.");
      return;
    }

    String uriString = call.getString("uri");
    boolean isSplitAPKs = Boolean.TRUE.equals(call.getBoolean("isSplitAPKs"));

    if (uriString == null || uriString.isEmpty()) {
      call.reject("URI is required.");
      return;
    }

    Executors.newSingleThreadExecutor().execute(() -> {
      try {
        JSObject metadata = implementation.getAppMetadataFromUri(Uri.parse(uriString), isSplitAPKs);
        JSObject ret = new JSObject();
        ret.put("appMetadata", metadata);
        call.resolve(ret);
      } catch (Exception e) {
        call.reject("Error getting App Metadata.", e);
      }
    });
  }

  // Android 10 and below need the storage runtime permission for the manual scan, while Android 11
  // and above query MediaStore without it.
  @PluginMethod
  public void findAppFiles(PluginCall call) {
    Log.d(TAG + ".findAppFiles", "Method called.");

    // Cek apakah versi Android adalah 10 (Q) atau di bawahnya, yang memakai pemindaian manual
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
      // Untuk versi lama, kita butuh izin storage
      PermissionState permState = getPermissionState("storage");
      Log.d(TAG + ".findAppFiles", "Running on Android 10 or below. Checking 'storage' permission state.");
      Log.d(TAG + ".findAppFiles", "Permission state is: " + permState);
      if (permState != PermissionState.GRANTED) {
        Log.d(TAG + ".findAppFiles", "Permission not granted. Requesting...");
        // The call is held by the bridge and continues in findAppFilesPermsCallback once the user
        // answers the dialog.
        requestPermissionForAlias("storage", call, "findAppFilesPermsCallback");
      } else {
        // Jika izin sudah ada, langsung jalankan
        Log.d(TAG + ".findAppFiles", "Permission already granted. Proceeding to execute.");
        executeFindAppFiles(call);
      }
    } else {
      Log.d(TAG + ".findAppFiles", "Running on Android 11 or newer. No runtime permission needed for MediaStore. Proceeding to execute.");
      executeFindAppFiles(call);
    }
  }

  @PermissionCallback
  private void findAppFilesPermsCallback(PluginCall call) {
    // Pastikan PluginCall tidak null
    if (call == null) {
      Log.e(TAG + ".findAppFilesPermsCallback", "PluginCall was null, cannot proceed.");
      return;
    }

    // Reads the state again instead of assuming the request succeeded, since the user may deny it.
    PermissionState permState = getPermissionState("storage");
    Log.d(TAG + ".findAppFilesPermsCallback", "Permission callback received. Final state: " + permState);

    if (permState == PermissionState.GRANTED) {
      Log.d(TAG + ".findAppFilesPermsCallback", "Storage permission granted. Proceeding to execute.");
      executeFindAppFiles(call);
    } else {
      Log.e(TAG + ".findAppFilesPermsCallback", "Storage permission was denied.");
      call.reject("Permission is required to find files on this version of Android.");
    }
  }

  // Resolves with files, a list of entries holding name, uri, size and modifiedAt in milliseconds,
  // newest first, with at most 200 entries. Either branch produces this shape, and any exception
  // rejects the call.
  private void executeFindAppFiles(PluginCall call) {
    final Context context = getContext();
    if (context == null) { call.reject("Context is not available."); return; }

    Executors.newSingleThreadExecutor().execute(() -> {
      try {
        JSArray files = new JSArray();

        // --- Cabang 1: Untuk Android 11 (API 30) ke atas ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Log.d(TAG + ".executeFindAppFiles", "Using MediaStore query for modern Android.");
          ContentResolver resolver = context.getContentResolver();
          // The VOLUME_EXTERNAL collection spans all external volumes, not just primary storage.
          Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

          // The four arguments fill the four placeholders in order: the APK MIME type, then LIKE
          // patterns in which % matches any prefix, so the names end in .xapk, .apks or .gapk.
          String[] selectionArgs = new String[]{
            "application/vnd.android.package-archive",
            "%.xapk", "%.apks", "%.gapk"
          };

          Bundle queryArgs = new Bundle();
          queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
            "mime_type = ? OR _display_name LIKE ? OR _display_name LIKE ? OR _display_name LIKE ?");
          queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
          queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Files.FileColumns.DATE_MODIFIED});
          // A descending sort puts the newest files first. This matches the manual branch, and the
          // limit of 200 matches its cap.
          queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
          queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 200);

          // A null projection returns all columns; try-with-resources closes the cursor even if a
          // column lookup throws, and the outer catch then rejects.
          try (Cursor cursor = resolver.query(collection, null, queryArgs, null)) {
            if (cursor != null) {
              int idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
              int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
              int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
              int dateModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);

              while (cursor.moveToNext()) {
                JSObject fileInfo = new JSObject();
                fileInfo.put("name", cursor.getString(nameCol));
                // Appends the row's _ID to the collection URI, so id 42 gives the collection URI
                // followed by "/42", which content resolvers can open.
                Uri contentUri = Uri.withAppendedPath(collection, cursor.getString(idCol));
                fileInfo.put("uri", contentUri.toString());
                fileInfo.put("size", cursor.getLong(sizeCol));
                // MediaStore stores DATE_MODIFIED in seconds, and multiplying by 1000 matches
                // File.lastModified in the manual branch; for example, 1234 becomes 1234000.
                fileInfo.put("modifiedAt", cursor.getLong(dateModifiedCol) * 1000L);
                files.put(fileInfo);
              }
            }
          }
        } else {
          Log.d(TAG + ".executeFindAppFiles", "Using manual file scan for older Android.");
          List<JSObject> foundFiles = new ArrayList<>();
          // The whole tree is scanned before sorting, so the cap of 200 keeps the newest files
          // rather than the first ones found.
          File root = Environment.getExternalStorageDirectory();
          if (root != null) {
            searchForApkFilesRecursively(root, foundFiles);
          }
          // Sorts by modifiedAt descending, and an entry without the field counts as 0, which puts
          // it last.
          foundFiles.sort((f1, f2) -> Long.compare(f2.optLong("modifiedAt", 0), f1.optLong("modifiedAt", 0)));
          for (int i = 0; i < Math.min(foundFiles.size(), 200); i++) {
            files.put(foundFiles.get(i));
          }
        }

        JSObject ret = new JSObject();
        ret.put("files", files);
        Log.d(TAG + ".executeFindAppFiles", "Resolving call with " + files.length() + " files.");
        call.resolve(ret);

      } catch (Exception e) {
        Log.e(TAG + ".executeFindAppFiles", "FAILED to find app files.", e);
        call.reject("Failed to find app files.", e);
      }
    });
  }

  // Metode helper untuk pencarian manual di Android 10 ke bawah
  private void searchForApkFilesRecursively(File directory, List<JSObject> fileList) {
    // listFiles returns null for unreadable directories or on I/O errors, and that directory is
    // then skipped without an error.
    File[] children = directory.listFiles();
    if (children == null) return;

    for (File child : children) {
      if (child.isDirectory()) {
        // Skips every directory named exactly "Android" at any depth, for example both the
        // top-level one and Download/Android.
        if (!child.getName().equals("Android")) {
          searchForApkFilesRecursively(child, fileList);
        }
      } else {
        // The suffix test runs on a lowercased copy, so "Game.APK" matches while the stored name
        // keeps its original case.
        String fileName = child.getName().toLowerCase();
        if (fileName.endsWith(".apk") || fileName.endsWith(".xapk") || fileName.endsWith(".apks") || fileName.endsWith(".gapk")) {
          JSObject fileInfo = new JSObject();
          fileInfo.put("name", child.getName());
          fileInfo.put("uri", Uri.fromFile(child).toString());
          fileInfo.put("size", child.length());
          fileInfo.put("modifiedAt", child.lastModified());
          fileList.add(fileInfo);
        }
      }
    }
  }

  // Resolves a display name for a URI on the calling thread, and rejects when no name can be
  // determined.
  @PluginMethod
  public void getFileNameFromContentUri(PluginCall call) {
    // 1. Validasi Context
    Context context = getContext();
    if (context == null) {
      call.reject("Context is not available.");
      return;
    }

    // 2. Validasi Input URI
    String uriString = call.getString("uri");
    if (uriString == null || uriString.isEmpty()) {
      call.reject("URI string is required.");
      return;
    }

    // 3. Parse urinya dan panggil utilitas
    Uri uri = Uri.parse(uriString);
    String fileName = Utils.getFileNameFromUri(context, uri);

    // 4. Kirim hasilnya kembali ke JavaScript
    if (fileName != null) {
      JSObject ret = new JSObject();
      ret.put("fileName", fileName);
      Log.d(TAG + ".getFileNameFromContentUri", "Successfully resolved file name '" + fileName + "' for URI: " + uriString);
      call.resolve(ret);
    } else {
      // Jika nama file tidak bisa ditemukan
      Log.w(TAG + ".getFileNameFromContentUri", "Could not determine file name for URI: " + uriString);
      call.reject("Could not determine file name for the given URI.");
    }
  }
}
