package com.sytebex.plugins.video_camera;

import android.util.Log;

/**
 * Writes the plugin's log lines to Android's log and, once a plugin is set, hands each to it, so
 * the web side's "log" listeners get them too.
 */
public class PluginLogger {

 private static volatile VideoCameraPlugin plugin;

    public static void setPlugin(VideoCameraPlugin plugin) {
 PluginLogger.plugin = plugin;
    }

    public static void d(String tag, String message) {
 Log.d(tag, message);
 forward("debug", tag, message);
    }

    public static void w(String tag, String message) {
 Log.w(tag, message);
 forward("warn", tag, message);
    }

    public static void e(String tag, String message) {
 Log.e(tag, message);
 forward("error", tag, message);
    }

    private static void forward(String level, String tag, String message) {
 VideoCameraPlugin target = plugin;
 if (target != null) {
 target.forwardLog(level, tag, message);
 }
    }
}
