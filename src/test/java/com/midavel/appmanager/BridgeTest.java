package com.midavel.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the device does and talks to its plugins as the web side does: through the
 * bridge's message handler, reading the answers that Capacitor sends back to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.RecordingWebView.class)
public abstract class BridgeTest {

    /** Keeps every script that the app sends to the WebView, where Robolectric keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected MainActivity activity;
    protected Bridge bridge;
    private int callbackCount;

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        // FileProvider keeps the paths of the first test's folders; each test has folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Sends a call as the web side does, and returns its callback id. */
    protected String send(String pluginId, String methodName, JSObject options) {
        String callbackId = "test" + (++callbackCount);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        message.put("type", "message");
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Returns the answers sent so far for a callback id: one for a call, one an event for a listener. */
    protected List<JSONObject> answers(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> answers = new ArrayList<>();
        for (String script : new ArrayList<>(RecordingWebView.scripts)) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) answers.add(answer);
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return answers;
    }

    /** Waits for the first answer to a call; the plugins do some of their work on threads of their own. */
    protected JSONObject answer(String callbackId) {
        return await(() -> {
            List<JSONObject> answers = answers(callbackId);
            return answers.isEmpty() ? null : answers.get(0);
        });
    }

    /** Waits, running the main looper, until a value is there. */
    protected static <T> T await(Callable<T> value) {
        try {
            for (int i = 0; i < 3000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T result = value.call();
                if (result != null) return result;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("Timed out.");
    }

    /** Calls a plugin method and returns the data it resolved with. */
    protected JSONObject resolve(String pluginId, String methodName, JSObject options) throws JSONException {
        return resolved(send(pluginId, methodName, options));
    }

    protected JSONObject resolved(String callbackId) throws JSONException {
        JSONObject answer = answer(callbackId);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /** Calls a plugin method and returns the message it rejected with. */
    protected String reject(String pluginId, String methodName, JSObject options) throws JSONException {
        return rejected(send(pluginId, methodName, options));
    }

    protected String rejected(String callbackId) throws JSONException {
        JSONObject answer = answer(callbackId);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Returns the bytes of a test file that the build made, such as apks/base.apk. */
    protected static byte[] resource(String name) throws IOException {
        try (InputStream in = BridgeTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Writes a file to the device's external storage. */
    protected static File write(String name, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Returns a zip archive of the given entry names and contents. */
    protected static byte[] zip(Object... namesAndBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    protected static JSObject options(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

}
