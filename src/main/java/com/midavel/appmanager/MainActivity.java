/*
 * Starts the Capacitor bridge activity with AppManagerPlugin and VideoCameraPlugin registered, so
 * the web side can call both.
 */
package com.midavel.appmanager;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.midavel.plugins.appmanager.AppManagerPlugin;
import com.sytebex.plugins.video_camera.VideoCameraPlugin;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Both registrations come before super.onCreate, which builds the bridge from the plugins
    // registered so far.
    registerPlugin(AppManagerPlugin.class);
    registerPlugin(VideoCameraPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
