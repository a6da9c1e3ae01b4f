/*
 * Checks window.Android's device calls through the bridge object that StartedApp takes from the
 * WebView: settings screens and their fallbacks, the default-launcher check, restart, reboot,
 * cache clearing, system info, version and identity readouts, and volume. Each test calls a bridge
 * method directly. It then reads the effect from Robolectric shadows, such as the queue of started
 * activities, the reboot count or the audio stream. nextStartedAction takes started activities off
 * the queue one at a time, so each assertion sees only the next start after the one before.
 */
package com.quaredex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 7 to 14: window.Android's device calls, answered by MainActivity and SystemPlugin. */
public class DeviceTest extends StartedApp {

  /**
   * Builds a ResolveInfo that names an activity of the given package, so the shadow PackageManager
   * can resolve an intent to that package.
   */
  private static ResolveInfo activityOf(String packageName) {
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = packageName;
    ri.activityInfo.name = packageName + ".Main";
    return ri;
  }

  /** Adds or removes a settings screen; with checkActivities on, starting a missing one throws. */
  private void settingsScreen(String action, boolean present) {
    Intent intent = new Intent(action);
    if (present) {
      shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, activityOf("com.android.tv.settings"));
    } else {
      // Removal is keyed by the same package that activityOf registered, so it undoes an earlier
      // add for that action.
      shadowOf(context.getPackageManager()).removeResolveInfosForIntent(intent, "com.android.tv.settings");
    }
  }

  private String nextStartedAction() {
    // getNextStartedActivity removes the intent it returns, so each call moves on to the next
    // start; null means nothing more was started.
    Intent started = shadowOf(activity).getNextStartedActivity();
    return started == null ? null : started.getAction();
  }

  @Test
  public void settingsScreensStart() {
    // Activity checks are off here, so every start succeeds and each call is expected to start its
    // first-choice screen.
    android.openWifiSettings();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedAction());
    android.openAndroidSettings();
    assertEquals(Settings.ACTION_SETTINGS, nextStartedAction());
    assertTrue(android.openHomeLauncherSettings());
    assertEquals(Settings.ACTION_HOME_SETTINGS, nextStartedAction());
  }

  @Test
  public void settingsFallBackWhenTheFirstScreenIsMissing() {
    // From here, starting an unresolved intent throws, which is what drives the bridge on to its
    // next screen in the steps below.
    shadowOf((Application) context).checkActivities(true);
    // At first only general settings and default apps exist, so Wi-Fi settings falls back to
    // general settings and home-launcher settings falls back to default apps.
    settingsScreen(Settings.ACTION_SETTINGS, true);
    settingsScreen(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, true);
    android.openWifiSettings();
    assertEquals(Settings.ACTION_SETTINGS, nextStartedAction());
    assertTrue(android.openHomeLauncherSettings());
    assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, nextStartedAction());

    // With general settings removed, opening Android settings is expected to land on the home
    // settings screen instead.
    settingsScreen(Settings.ACTION_SETTINGS, false);
    settingsScreen(Settings.ACTION_HOME_SETTINGS, true);
    android.openAndroidSettings();
    assertEquals(Settings.ACTION_HOME_SETTINGS, nextStartedAction());

    // With no screen left, home-launcher settings reports false, and the other two calls start
    // nothing and do not throw out of the bridge.
    settingsScreen(Settings.ACTION_HOME_SETTINGS, false);
    settingsScreen(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, false);
    assertFalse(android.openHomeLauncherSettings());
    assertEquals(null, nextStartedAction());
    android.openAndroidSettings();
    android.openWifiSettings();
    assertEquals(null, nextStartedAction());
  }

  @Test
  public void defaultLauncherOnlyWhenThisAppIsHome() {
    // The test first expects this app to be the default launcher; registering another package's
    // activity for the HOME intent turns the answer to false.
    assertTrue(android.isDefaultLauncher());
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, activityOf("com.other.launcher"));
    assertFalse(android.isDefaultLauncher());
  }

  @Test
  public void restartStartsItsOwnLaunchIntentAndSchedulesTheExit() {
    assertEquals("{\"success\":true}", android.restartApp());
    Intent relaunch = shadowOf((Application) context).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    // Masking with the three flags requires all of them to be set while allowing any other flags
    // on the intent.
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    assertEquals(flags, relaunch.getFlags() & flags);
    // The exit (killProcess, System.exit) waits 250 ms on the main looper; it must never run here.
    assertEquals(SystemClock.uptimeMillis() + 250,
        shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
  }

  @Test
  public void rebootIsAskedOfPowerManager() {
    assertEquals("{\"success\":true}", android.rebootDevice());
    // ShadowPowerManager counts reboot calls, so exactly one reboot request is expected.
    assertEquals(1, shadowOf(context.getSystemService(PowerManager.class)).getTimesRebooted());
  }

  /** A PowerManager without the REBOOT permission, as on a device where the app is no system app. */
  @Implements(PowerManager.class)
  public static class RefusingPowerManager extends ShadowPowerManager {
    /**
     * Makes reboot throw, so the bridge's SecurityException path runs in the test that installs
     * this shadow.
     */
    @Implementation
    @Override
    protected void reboot(String reason) {
      throw new SecurityException("Neither user nor current process has android.permission.REBOOT.");
    }
  }

  @Test
  @Config(shadows = RefusingPowerManager.class)
  public void rebootWithoutPermissionIsReportedWithAHint() throws Exception {
    // The reply must carry success false, the error code permission_denied and a hint key; the
    // hint text itself is not checked.
    JSONObject res = new JSONObject(android.rebootDevice());
    assertFalse(res.getBoolean("success"));
    assertEquals("permission_denied", res.getString("error"));
    assertTrue(res.has("hint"));
  }

  @Test
  public void clearCacheEmptiesTheCacheDirectoryAndKeepsIt() throws Exception {
    // One file sits in a subdirectory and one at the top level, so clearing must remove nested
    // content too, while the cache directory itself must survive, empty.
    File nested = new File(context.getCacheDir(), "WebView/data.bin");
    assertTrue(nested.getParentFile().mkdirs() && nested.createNewFile());
    assertTrue(new File(context.getCacheDir(), "page.html").createNewFile());
    assertEquals("{\"success\":true}", android.clearAppCache());
    assertTrue(context.getCacheDir().isDirectory());
    assertEquals(0, context.getCacheDir().list().length);
  }

  @Test
  public void systemInfoReportsTheDevice() throws Exception {
    // The active network gets a link-local IPv6, a global IPv6 and an IPv4 address, and the
    // expected ipAddress is the IPv4 one.
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    LinkProperties link = new LinkProperties();
    link.addLinkAddress(new LinkAddress("fe80::1/64"));
    link.addLinkAddress(new LinkAddress("2001:db8::5/64"));
    link.addLinkAddress(new LinkAddress("192.0.2.10/24"));
    shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    // Sets the global boot-reason setting and music volume 6, so lastBootReason and the audio
    // fields have known values.
    Settings.Global.putString(context.getContentResolver(), "last_boot_reason", "reboot,userrequested");
    context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);

    JSONObject info = new JSONObject(android.getSystemInfo());
    // Values that depend on the host, such as RAM, storage and MAC address, are only checked for
    // presence, and uptime only for being non-negative.
    assertTrue(info.getLong("uptimeMs") >= 0);
    for (String key : new String[] {"freeRamBytes", "totalRamBytes", "freeStorageBytes", "totalStorageBytes", "macAddress"}) {
      assertTrue(key, info.has(key));
    }
    assertEquals("192.0.2.10", info.getString("ipAddress"));
    assertEquals("reboot,userrequested", info.getString("lastBootReason"));
    assertEquals(6, info.getInt("audioLevel"));
    assertEquals(15, info.getInt("audioMax"));
    assertFalse(info.getBoolean("audioMuted"));
  }

  @Test
  public void versionsAndIdentityAreReported() {
    // Fixes the Android ID and serial; a serial of unknown is expected to come back as JSON null.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    ShadowBuild.setSerial("SN4711");
    assertEquals("{\"versionName\":\"1.1.2-EP-r6\",\"versionCode\":113}", android.getAppVersion());
    assertEquals(Build.VERSION.RELEASE + " (SDK 35)", android.getOsVersion());
    assertEquals("{\"androidId\":\"a1b2c3d4e5f60718\",\"serial\":\"SN4711\"}", android.getDeviceIdentity());
    ShadowBuild.setSerial("unknown");
    assertEquals("{\"androidId\":\"a1b2c3d4e5f60718\",\"serial\":null}", android.getDeviceIdentity());
  }

  @Test
  public void volumeIsClampedAndMuteToggles() {
    // Levels outside 0 to the maximum of 15 are clamped: 99 gives 15 and -3 gives 0. The two
    // toggleMute calls depend on the shadow in StartedApp that turns a toggle into mute or unmute.
    assertEquals("{\"success\":true,\"level\":7,\"max\":15}", android.setVolumeStream(7));
    assertEquals("{\"success\":true,\"level\":15,\"max\":15}", android.setVolumeStream(99));
    assertEquals("{\"success\":true,\"level\":0,\"max\":15}", android.setVolumeStream(-3));
    assertEquals("{\"success\":true,\"muted\":true}", android.toggleMute());
    assertEquals("{\"success\":true,\"muted\":false}", android.toggleMute());
  }
}
