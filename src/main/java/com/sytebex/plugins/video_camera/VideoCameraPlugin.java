/*
 * Connects a Capacitor web app to a native camera fragment and sends its frames back to the page
 * as events. startCamera checks the camera permission and asks for it if needed, then launchCamera
 * builds a CameraFragment from the call's options and attaches it to the activity. The
 * cameraFragment field is the only record of a running camera: launchCamera rejects while it is
 * set, and stopCamera removes the fragment and clears the field. Both methods read and change that
 * field inside runOnUiThread.
 */
package com.sytebex.plugins.video_camera;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "VideoCamera",
    permissions = {
        @Permission(strings = { android.Manifest.permission.CAMERA }, alias = VideoCameraPlugin.CAMERA)
    }
)
public class VideoCameraPlugin extends Plugin {

 private static final String TAG = "CustomLog2.VideoCameraPlugin";
 private CameraFragment cameraFragment;
 static final String CAMERA = "camera";

    @Override
    public void load() {
 super.load();
 // Done in load so the logger holds this plugin before any plugin method can run.
 PluginLogger.setPlugin(this);
 PluginLogger.d(TAG + ".load", "Video Camera plugin loaded and logger configured.");
    }

    public void forwardLog(String level, String tag, String message) {
 JSObject ret = new JSObject();
 ret.put("level", level);
 ret.put("tag", tag);
 ret.put("message", message);
 // Passing true asks Capacitor to keep the event for listeners that attach later, so early log
 // lines are not lost.
 notifyListeners("log", ret, true);
    }

    @PluginMethod
    public void startCamera(PluginCall call) {
 PluginLogger.d(TAG + ".startCamera", "Plugin call received.");
 if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
 PluginLogger.d(TAG + ".startCamera", "Camera permission not granted. Requesting...");
 // The call is kept open while the permission prompt is shown, and released in the callback.
 bridge.saveCall(call);
 requestPermissionForAlias(CAMERA, call, "cameraPermissionCallback");
 } else {
 PluginLogger.d(TAG + ".startCamera", "Camera permission already granted.");
 launchCamera(call);
 }
    }

    @PluginMethod
    public void stopCamera(PluginCall call) {
 PluginLogger.d(TAG + ".stopCamera", "Plugin call received.");
 getBridge().getActivity().runOnUiThread(() -> {
 if (cameraFragment != null) {
 PluginLogger.d(TAG + ".stopCamera", "Removing camera fragment.");
 getBridge()
 .getActivity()
 .getSupportFragmentManager()
 .beginTransaction()
 .remove(cameraFragment)
 .commitAllowingStateLoss();
 cameraFragment = null;
 PluginLogger.d(TAG + ".stopCamera", "Camera fragment removed.");
 } else {
 PluginLogger.w(TAG + ".stopCamera", "stopCamera called but fragment was already null.");
 }
 // Resolves whether or not a fragment existed, so stopping twice still succeeds.
 call.resolve();
 });
    }

    @PermissionCallback
 private void cameraPermissionCallback(PluginCall call) {
 // Releases the call saved in startCamera, which launchCamera or reject below still settles.
 bridge.releaseCall(call);
 if (getPermissionState(CAMERA) == PermissionState.GRANTED) {
 PluginLogger.d(TAG + ".cameraPermissionCallback", "Permission granted.");
 this.launchCamera(call);
 } else {
 PluginLogger.e(TAG + ".cameraPermissionCallback", "Permission denied.");
 call.reject("Camera permission is required to use the video camera.");
 }
    }

    private void launchCamera(PluginCall call) {
 // Options left out of the call get these defaults: for example, {width: 640} gives 640x500 at
 // quality 100 and 15 fps.
 Integer defaultRequestedSize = 500;
 final int requestedWidth = call.getInt("width", defaultRequestedSize);
 final int requestedHeight = call.getInt("height", defaultRequestedSize);
 final int requestedQuality = call.getInt("quality", 100);
 final int requestedFps = call.getInt("fps", 15);

 PluginLogger.d(TAG + ".launchCamera", "Launching camera with configuration: " +
 "Width=" + requestedWidth + ", " +
 "Height=" + requestedHeight + ", " +
 "Quality=" + requestedQuality + ", " +
 "FPS=" + requestedFps);

 getBridge().getActivity().runOnUiThread(() -> {
 // Only one fragment may exist, so a second start while one is running is rejected instead of
 // replacing it.
 if (cameraFragment != null) {
 PluginLogger.w(TAG + ".launchCamera", "Camera is already started. Rejecting call.");
 call.reject("Camera is already started.");
 return;
 }

 PluginLogger.d(TAG + ".launchCamera", "Initializing CameraFragment.");
 cameraFragment = new CameraFragment(requestedWidth, requestedHeight, requestedQuality, requestedFps);
 cameraFragment.setFrameListener((base64, w, h) -> {
 JSObject ret = new JSObject();
 ret.put("base64", base64);
 ret.put("width", w);
 ret.put("height", h);
 // Passing false keeps no frames for late listeners, so frames sent while nothing is listening are
 // dropped.
 notifyListeners("frameReceived", ret, false);
 });

 PluginLogger.d(TAG + ".launchCamera", "Adding fragment to activity.");
 getBridge()
 .getActivity()
 .getSupportFragmentManager()
 .beginTransaction()
 .add(cameraFragment, TAG)
 .commit();

 PluginLogger.d(TAG + ".launchCamera", "Camera launch resolved successfully.");
 // Resolves once the add is committed, which can be before the camera has sent any frame.
 call.resolve();
 });
    }
}
