package com.sytebex.plugins.video_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.midavel.appmanager.BridgeTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = VideoCameraTest.DeviceJpegCodec.class)
public class VideoCameraTest extends BridgeTest {

    /** The device's JPEG codec, which Robolectric lacks: encodes a frame's luma as a gray JPEG. */
    @Implements(YuvImage.class)
    public static class DeviceJpegCodec {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
            int width = rectangle.width();
            int height = rectangle.height();
            BufferedImage gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            gray.getRaster().setDataElements(0, 0, width, height, Arrays.copyOf(image.getYuvData(), width * height));
            return ImageIO.write(gray, "jpeg", stream);
        }
    }

    private static final String FRAGMENT_TAG = "CustomLog2.VideoCameraPlugin";

    private Fragment cameraFragment() {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    private Camera startCamera() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        resolve("VideoCamera", "startCamera", options("width", 320, "height", 240, "quality", 80, "fps", 15));
        return ReflectionHelpers.getField(cameraFragment(), "camera");
    }

    @Test
    public void startCameraSendsFramesAsJpegAtMostFpsASecond() throws Exception {
        Camera camera = startCamera();
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // A frame sent while no one listens is dropped, not kept for a later listener.
        shadowOf(camera).invokePreviewCallback(frame);
        String listener = send("VideoCamera", "addListener", options("eventName", "frameReceived"));
        // Answered after the listener is added: calls run in order.
        assertEquals("Camera is already started.", reject("VideoCamera", "startCamera", options()));
        assertTrue(answers(listener).isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 15));
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);
        List<JSONObject> events = answers(listener);
        assertEquals(1, events.size());
        JSONObject event = events.get(0).getJSONObject("data");
        assertEquals(320, event.getInt("width"));
        assertEquals(240, event.getInt("height"));
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(event.getString("base64"))));
        assertEquals(320, jpeg.getWidth());
        assertEquals(240, jpeg.getHeight());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 15));
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(2, answers(listener).size());
    }

    @Test
    public void stopCameraReleasesTheCameraAndLogsIt() throws Exception {
        Camera camera = startCamera();
        String listener = send("VideoCamera", "addListener", options("eventName", "log"));
        resolve("VideoCamera", "stopCamera", options());

        assertNull(cameraFragment());
        assertTrue(shadowOf(camera).isReleased());
        boolean logged = false;
        for (JSONObject event : answers(listener)) {
            logged |= event.getJSONObject("data").getString("tag").equals(FRAGMENT_TAG + ".stopCamera");
        }
        assertTrue(logged);
        assertNotSame(camera, startCamera());
    }

    @Test
    public void startCameraIsRejectedWhenThePermissionIsDenied() throws Exception {
        String callbackId = send("VideoCamera", "startCamera", options());
        int requestCode = await(() -> shadowOf(activity).getLastRequestedPermission()).requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required to use the video camera.", rejected(callbackId));
    }
}
