/*
 * Opens the first back-facing camera when the fragment is created, picks the supported preview
 * size nearest the requested one, and streams NV21 preview frames into an offscreen texture.
 * onPreviewFrame throttles frames to the interval derived from fps. It encodes each kept frame to
 * JPEG at the given quality and hands it, Base64-encoded with its size, to the listener set
 * through setFrameListener. The camera field is shared by creation, frame handling and
 * destruction. releaseCamera clears it when setup fails and in onDestroy.
 */
package com.sytebex.plugins.video_camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A headless fragment that holds the device's camera while it is added. It hands each preview
 * frame, at most fps a second, to its listener as a Base64 JPEG.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements Camera.PreviewCallback {

 private static final String TAG = "CustomLog2.CameraFragment";

    public interface FrameListener {
 void onFrame(String base64, int width, int height);
    }

 private final int requestedWidth;
 private final int requestedHeight;
 private final int quality;
 private final long frameIntervalMs;
 private FrameListener frameListener;
 private Camera camera;
 private int previewWidth;
 private int previewHeight;
 /**
  * -1 marks that no frame has been kept yet, so the first frame is never throttled.
  */
 private long lastFrameAt = -1;

    public CameraFragment(int width, int height, int quality, int fps) {
 this.requestedWidth = width;
 this.requestedHeight = height;
 this.quality = quality;
 // Integer division: fps 30 gives 33 ms and fps 0 or below is clamped to 1, giving 1000 ms. Above
 // 1000 fps the interval is 0, so nothing is throttled.
 this.frameIntervalMs = 1000L / Math.max(fps, 1);
    }

    public void setFrameListener(FrameListener frameListener) {
 this.frameListener = frameListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
 super.onCreate(savedInstanceState);
 try {
 camera = Camera.open();
 if (camera == null) {
 PluginLogger.e(TAG + ".onCreate", "No camera found.");
 return;
 }
 Camera.Parameters parameters = camera.getParameters();
 // The supported size nearest to the requested one is taken.
 Camera.Size best = null;
 for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
 // Only a strictly smaller distance replaces best, so on a tie the earlier size stays. For a
 // 640x480 request, 800x600 scores 160+120=280 and 640x360 scores 0+120=120, so 640x360 is kept.
 if (best == null || distance(size) < distance(best)) {
 best = size;
 }
 }
 if (best != null) {
 parameters.setPreviewSize(best.width, best.height);
 }
 parameters.setPreviewFormat(ImageFormat.NV21);
 camera.setParameters(parameters);
 // The size is read back after setParameters, so previewWidth and previewHeight match what the
 // driver uses. YuvImage needs those exact dimensions to decode the NV21 bytes.
 Camera.Size previewSize = camera.getParameters().getPreviewSize();
 previewWidth = previewSize.width;
 previewHeight = previewSize.height;
 // Nothing shows the preview, but the camera needs a surface to deliver frames.
 camera.setPreviewTexture(new SurfaceTexture(0));
 camera.setPreviewCallback(this);
 camera.startPreview();
 PluginLogger.d(TAG + ".onCreate", "Camera preview started at " + previewWidth + "x" + previewHeight + ".");
 } catch (IOException | RuntimeException e) {
 PluginLogger.e(TAG + ".onCreate", "Failed to start camera: " + e.getMessage());
 releaseCamera();
 }
    }

 private int distance(Camera.Size size) {
 return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
 long now = SystemClock.elapsedRealtime();
 // A frame is dropped when no listener is set, when the buffer is null, or when less than
 // frameIntervalMs has passed since the last kept frame. Dropped frames leave lastFrameAt
 // unchanged.
 if (frameListener == null || data == null || (lastFrameAt >= 0 && now - lastFrameAt < frameIntervalMs)) {
 return;
 }
 // The time is stamped before encoding, so a frame that then fails to encode still starts a new
 // interval.
 lastFrameAt = now;
 ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
 YuvImage image = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
 if (!image.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), quality, jpeg)) {
 PluginLogger.w(TAG + ".onPreviewFrame", "Frame could not be encoded.");
 return;
 }
 // NO_WRAP keeps the Base64 text on a single line, without the line breaks the default flags
 // insert.
 frameListener.onFrame(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), previewWidth, previewHeight);
    }

    @Override
    public void onDestroy() {
 releaseCamera();
 PluginLogger.d(TAG + ".onDestroy", "Camera released.");
 super.onDestroy();
    }

 private void releaseCamera() {
 if (camera != null) {
 // The callback is detached before the preview stops, so no frame reaches onPreviewFrame during
 // release. Nulling the field makes a second call do nothing.
 camera.setPreviewCallback(null);
 camera.stopPreview();
 camera.release();
 camera = null;
 }
    }
}
