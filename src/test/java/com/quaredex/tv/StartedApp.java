/*
 * Base class for the tests. Before each test it launches MainActivity with Robolectric through the
 * package's launch intent and exposes the context, controller, activity, WebView and the
 * JavaScript interface registered as Android. The class-level Config installs three shadows for
 * every subclass: one records each evaluated script, one supplies a do-nothing service worker
 * controller and one makes mute toggling work. Tests read the recorded scripts through scripts().
 */
package com.quaredex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does (its launcher intent) and gives the tests the page's
 * window.Android and every script the activity evaluated in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
    StartedApp.RecordingWebView.class, StartedApp.NoServiceWorkers.class, StartedApp.TogglingAudioManager.class})
public abstract class StartedApp {

  protected Context context;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView webView;
  protected MainActivity.OfflineBridge android;

  @Before
  public void startApp() {
    // Robolectric has no WebView provider; Capacitor checks the current one's version.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    // This is set before the activity is built, since setup() runs the activity's create step.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // setup() takes the activity through create, start, resume and visible, so the bridge and
    // WebView exist once it returns.
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // The bridge object is the one the activity registered under the name the page uses, Android.
    android = (MainActivity.OfflineBridge) shadowOf(webView).getJavascriptInterface("Android");
  }

  /** The scripts evaluated in the WebView so far, oldest first. */
  protected List<String> scripts() {
    // Shadow.extract returns a RecordingWebView here because the Config registers that shadow for
    // WebView.
    return ((RecordingWebView) Shadow.extract(webView)).scripts;
  }

  /** Keeps every evaluated script, where ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * A copy-on-write list lets tests read or stream the scripts while more are being added,
     * without a ConcurrentModificationException.
     */
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Passing the call on keeps the stock shadow's own behaviour.
      super.evaluateJavascript(script, callback);
    }
  }

  /** The real ServiceWorkerController needs a WebView provider. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // The stub gives callers no settings and drops any client set on it.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Robolectric's AudioManager ignores ADJUST_TOGGLE_MUTE; this one toggles as Android does. */
  @Implements(AudioManager.class)
  public static class TogglingAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void adjustStreamVolume(int stream, int direction, int flags) {
      // Turns a toggle into mute or unmute, from the stream's current state, before the stock
      // shadow applies it.
      if (direction == AudioManager.ADJUST_TOGGLE_MUTE) {
        direction = isStreamMute(stream) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE;
      }
      super.adjustStreamVolume(stream, direction, flags);
    }
  }
}
