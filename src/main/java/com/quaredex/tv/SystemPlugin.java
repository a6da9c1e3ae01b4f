package com.quaredex.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device system actions. Each public method returns its result as a string
 * (JSON for all but getOsVersion).
 *
 * Action methods never let an exception escape — failures are reported as
 * { "success": false, "error": "..." } instead.
 */
public class SystemPlugin {

  private static final String TAG = "SystemPlugin";
  /**
   * The value Android reports in place of the real MAC when apps may not read it.
   */
  private static final String MAC_PLACEHOLDER = "02:00:00:00:00:00";

  private final Activity activity;

  public SystemPlugin(Activity activity) {
    this.activity = activity;
  }

  /**
   * Restart the app itself by relaunching its own Activity stack and then
   * terminating the current process.
   *
   * Implementation:
   *   1. Build the launcher Intent for our own package.
   *   2. FLAG_ACTIVITY_NEW_TASK + CLEAR_TOP + CLEAR_TASK so the new instance starts cold.
   *   3. Start it, post a delayed `Process.killProcess` on the main looper so
   *      the system has a moment to spawn the new task before we go away.
   */
  public String restartApp() {
    JSONObject res = new JSONObject();
    try {
      Context ctx = activity.getApplicationContext();
      Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
      // null when the package has no launcher activity.
      if (launch == null) {
        res.put("success", false);
        res.put("error", "no_launch_intent");
        return res.toString();
      }
      // A start from the application context needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK only
      // takes effect together with it; it removes the old task's activities before the new one
      // starts.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      ctx.startActivity(launch);
      res.put("success", true);
      // Exit the current process a beat later so the system has time to start
      // the new task.
      new Handler(activity.getMainLooper()).postDelayed(() -> {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
      }, 250);
    } catch (Throwable t) {
      Log.w(TAG, "restartApp failed", t);
      try {
        res.put("success", false);
        res.put("error", t.getClass().getSimpleName());
      } catch (JSONException ignored) {}
    }
    return res.toString();
  }

  /**
   * Reboot the device. Requires the privileged `android.permission.REBOOT`
   * permission, which is only granted when the APK is installed as a system-app
   * (placed in /system/priv-app/) OR signed with the platform key.
   *
   * Without it the call throws SecurityException, which is reported back as
   * "permission_denied" with a hint.
   */
  public String rebootDevice() {
    JSONObject res = new JSONObject();
    try {
      PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      if (pm == null) {
        res.put("success", false);
        res.put("error", "power_manager_unavailable");
        return res.toString();
      }
      // reboot(null) — no reason given.
      pm.reboot(null);
      res.put("success", true);
    } catch (SecurityException se) {
      Log.w(TAG, "REBOOT permission denied — not a privileged install", se);
      try {
        res.put("success", false);
        res.put("error", "permission_denied");
        res.put("hint", "Install as /system/priv-app or sign with platform key");
      } catch (JSONException ignored) {}
    } catch (Throwable t) {
      Log.w(TAG, "rebootDevice unexpected failure", t);
      try {
        res.put("success", false);
        res.put("error", t.getClass().getSimpleName());
      } catch (JSONException ignored) {}
    }
    return res.toString();
  }

  /**
   * Clear the WebView's cache, history and form data, all WebStorage data,
   * and the contents of the app's internal and external cache directories.
   *
   * The work runs on the UI thread via runOnUiThread(); the caller waits up to
   * 5 seconds for it to finish.
   */
  public String clearAppCache() {
    JSONObject res = new JSONObject();
    final boolean[] done = {false};
    final Object lock = new Object();
    final Throwable[] err = {null};
    activity.runOnUiThread(() -> {
      try {
        // Only MainActivity exposes the WebView; for any other activity only WebStorage and the
        // cache files are cleared.
        if (activity instanceof MainActivity) {
          WebView wv = ((MainActivity) activity).getCapacitorWebView();
          if (wv != null) {
            wv.clearCache(true);
            wv.clearHistory();
            wv.clearFormData();
          }
        }
        WebStorage.getInstance().deleteAllData();
        // Empty the app's internal and external cache directories.
        File cacheDir = activity.getApplicationContext().getCacheDir();
        // keepRoot = true empties the cache directories but keeps the directories themselves.
        if (cacheDir != null) deleteRecursive(cacheDir, true);
        File extCache = activity.getApplicationContext().getExternalCacheDir();
        if (extCache != null) deleteRecursive(extCache, true);
      } catch (Throwable t) {
        err[0] = t;
      } finally {
        // done is set and signalled under the lock, and err[0] is written before it, so the
        // waiting thread cannot miss the signal and sees any error once done is true.
        synchronized (lock) { done[0] = true; lock.notifyAll(); }
      }
    });
    // Wait (up to 5 s) for the UI-thread work so the result can be reported.
    synchronized (lock) {
      long deadline = System.currentTimeMillis() + 5000;
      // The loop re-checks done after every wake-up, since wait() can return early; the remaining
      // time is recomputed each pass so the total wait stays within 5 s.
      while (!done[0]) {
        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0) break;
        // Restore the interrupt flag for the caller and stop waiting; unfinished work is then
        // reported as a failure.
        try { lock.wait(wait); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
      }
    }
    try {
      if (err[0] != null) {
        res.put("success", false);
        res.put("error", err[0].getClass().getSimpleName());
      } else if (!done[0]) {
        res.put("success", false);
        res.put("error", "timeout");
      } else {
        res.put("success", true);
      }
    } catch (JSONException ignored) {}
    return res.toString();
  }

  /** Recursive directory delete. Removes a top-level dir if {@code keepRoot} is false. */
  private static void deleteRecursive(File f, boolean keepRoot) {
    if (f == null) return;
    if (!f.isDirectory()) { f.delete(); return; }
    File[] kids = f.listFiles();
    // listFiles() returns null on an I/O error or when the directory cannot be read; its contents
    // are then left in place.
    if (kids != null) {
      // Children always pass keepRoot = false, so only the directory given at the top level is
      // kept; failed deletes are ignored.
      for (File k : kids) deleteRecursive(k, false);
    }
    if (!keepRoot) f.delete();
  }

  /**
   * Snapshot the device's operational state. Each field is best-effort:
   * a failing readout is logged and skipped (or reported as null) rather
   * than failing the whole call.
   */
  public String getSystemInfo() {
    JSONObject res = new JSONObject();
    try {
      // ── Uptime + RAM ──────────────────────────────────────────────────────
      res.put("uptimeMs", SystemClock.elapsedRealtime());
      try {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
          ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
          am.getMemoryInfo(mi);
          res.put("freeRamBytes", mi.availMem);
          res.put("totalRamBytes", mi.totalMem);
        }
      } catch (Throwable t) {
        Log.w(TAG, "ram readout failed", t);
      }
      // ── Storage (use app's private dir; reflects what the app can write) ──
      try {
        File dataDir = activity.getApplicationContext().getFilesDir();
        if (dataDir != null) {
          StatFs stat = new StatFs(dataDir.getPath());
          long blockSize = stat.getBlockSizeLong();
          // Sizes are block count times block size in longs; e.g. 1,000,000 free blocks of 4096
          // bytes give 4,096,000,000 bytes, beyond int range.
          long available = stat.getAvailableBlocksLong() * blockSize;
          long total = stat.getBlockCountLong() * blockSize;
          res.put("freeStorageBytes", available);
          res.put("totalStorageBytes", total);
        }
      } catch (Throwable t) {
        Log.w(TAG, "storage readout failed", t);
      }
      // ── Network (active default interface's IPv4) ─────────────────────────
      String ipAddress = null;
      try {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
          Network net = cm.getActiveNetwork();
          if (net != null) {
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp != null) {
              for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                // Skip loopback, link-local and IPv6; take the first remaining v4.
                if (addr != null && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                  String hostStr = addr.getHostAddress();
                  // getHostAddress() writes IPv6 addresses with colons, so this keeps only IPv4
                  // text; the first match wins.
                  if (hostStr != null && !hostStr.contains(":")) {
                    ipAddress = hostStr;
                    break;
                  }
                }
              }
            }
          }
        }
        if (ipAddress == null) {
          // Fall back to the WifiManager connection info.
          WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            // 0 means no address is assigned, and ipAddress stays null.
            if (wi != null && wi.getIpAddress() != 0) {
              int ip = wi.getIpAddress();
              ipAddress = String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            }
          }
        }
      } catch (Throwable t) {
        Log.w(TAG, "ipAddress lookup failed", t);
      }
      // ipAddress, macAddress and lastBootReason are always present, as JSON null when unknown;
      // the RAM, storage and audio fields are left out entirely when their readout fails.
      res.put("ipAddress", ipAddress == null ? JSONObject.NULL : ipAddress);

      // ── MAC ───────────────────────────────────────────────────────────────
      String mac = readMacAddress();
      res.put("macAddress", mac == null ? JSONObject.NULL : mac);

      // ── Last boot reason; null if unavailable ─────────────────────────────
      String bootReason = null;
      try {
        bootReason = android.provider.Settings.Global.getString(
          activity.getContentResolver(), "last_boot_reason");
      } catch (Throwable ignored) {}
      res.put("lastBootReason", bootReason == null ? JSONObject.NULL : bootReason);

      // ── Audio level ───────────────────────────────────────────────────────
      try {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
          int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
          int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          res.put("audioLevel", vol);
          res.put("audioMax", max);
          boolean muted;
          try {
            muted = am.isStreamMute(AudioManager.STREAM_MUSIC);
          } catch (Throwable t) {
            // isStreamMute() exists only from API 23; before that a volume of 0 is taken as muted.
            muted = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
          }
          res.put("audioMuted", muted);
        }
      } catch (Throwable t) {
        Log.w(TAG, "audio readout failed", t);
      }
    } catch (JSONException e) {
      Log.w(TAG, "getSystemInfo JSON error", e);
    }
    return res.toString();
  }

  /**
   * Resolve the device's MAC address. Strategy:
   *   1. Look up the interface of the active network (eth0 or wlan0).
   *   2. Otherwise try the other of wlan0 / eth0.
   *   3. Return null if neither yields a real MAC (placeholder and all-zero
   *      addresses are rejected).
   */
  private String readMacAddress() {
    // Try the interface of the active network first.
    String preferredIface = preferredMacIfaceName();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        String n = ni.getName();
        if (n != null && n.equalsIgnoreCase(preferredIface)) {
          String m = formatHardwareAddress(ni);
          if (m != null) return m;
        }
      }
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        String n = ni.getName();
        if (n == null) continue;
        if (n.equalsIgnoreCase("wlan0") || n.equalsIgnoreCase("eth0")) {
          // The preferred interface was already tried in the first pass.
          if (n.equalsIgnoreCase(preferredIface)) continue;
          String m = formatHardwareAddress(ni);
          if (m != null) return m;
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "macAddress lookup failed", t);
    }
    Log.i(TAG, "mac_unavailable: privileged install required for real MAC");
    return null;
  }

  private static String formatHardwareAddress(NetworkInterface iface) {
    try {
      byte[] mac = iface.getHardwareAddress();
      // An interface without a hardware address, such as loopback, yields null so the caller moves
      // on to the next one.
      if (mac == null || mac.length == 0) return null;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mac.length; i++) {
        if (i > 0) sb.append(":");
        // %02X on a byte adds 256 to negative values, so byte -1 prints as "FF" rather than with a
        // sign; e.g. {0x00, 0x1A, -1} gives "00:1A:FF".
        sb.append(String.format("%02X", mac[i]));
      }
      String s = sb.toString();
      // The privacy placeholder and an all-zero address are not real MACs.
      if (MAC_PLACEHOLDER.equalsIgnoreCase(s)) return null;
      if ("00:00:00:00:00:00".equals(s)) return null;
      return s;
    } catch (Throwable t) {
      return null;
    }
  }

  private String preferredMacIfaceName() {
    try {
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        Network net = cm.getActiveNetwork();
        if (net != null) {
          NetworkCapabilities caps = cm.getNetworkCapabilities(net);
          if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "eth0";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wlan0";
          }
        }
      }
    } catch (Throwable ignored) {}
    // Default when there is no active network, it has neither transport, or the lookup throws.
    return "wlan0";
  }

  /**
   * Fixed app version name and code.
   */
  public String getAppVersion() {
    JSONObject res = new JSONObject();
    try {
      res.put("versionName", BuildConfig.VERSION_NAME);
      res.put("versionCode", BuildConfig.VERSION_CODE);
    } catch (JSONException ignored) {}
    return res.toString();
  }

  /**
   * Android release + SDK int.
   */
  public String getOsVersion() {
    // e.g. "11 (SDK 30)"; a null RELEASE gives " (SDK 30)".
    String rel = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    return rel + " (SDK " + Build.VERSION.SDK_INT + ")";
  }

  /**
   * Bundle of (androidId, serial).
   */
  public String getDeviceIdentity() {
    JSONObject res = new JSONObject();
    String androidId = null;
    String serial = null;
    try {
      androidId = android.provider.Settings.Secure.getString(
        activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    } catch (Throwable t) {
      Log.w(TAG, "ANDROID_ID lookup failed", t);
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // getSerial() throws SecurityException without the required privilege; that case is
        // handled below.
        serial = Build.getSerial();
      } else {
        @SuppressWarnings("deprecation")
        String s = Build.SERIAL;
        serial = s;
      }
      // Empty and "unknown" both become null, so callers see a single marker for "no serial".
      if (serial != null && (serial.isEmpty() || "unknown".equalsIgnoreCase(serial))) {
        serial = null;
      }
    } catch (SecurityException se) {
      // The hardware serial is only readable with a privileged install.
      serial = null;
      Log.i(TAG, "hw serial withheld (needs privileged install); using ANDROID_ID");
    } catch (Throwable t) {
      Log.w(TAG, "serial lookup failed", t);
    }
    try {
      res.put("androidId", androidId == null ? JSONObject.NULL : androidId);
      res.put("serial", serial == null ? JSONObject.NULL : serial);
    } catch (JSONException ignored) {}
    return res.toString();
  }

  // ── Volume + Mute ────────────────────────────────────────────────────────

  /**
   * Set the STREAM_MUSIC volume on an absolute 0..max scale. Out-of-range values
   * are clamped. Returns the new resolved level (after clamp) and the max.
   *
   * Note: intentionally does NOT show the system volume UI overlay (flags = 0).
   */
  public String setVolumeStream(int level) {
    JSONObject res = new JSONObject();
    try {
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) {
        res.put("success", false);
        res.put("error", "audio_manager_unavailable");
        return res.toString();
      }
      int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Clamp to 0..max; e.g. with max = 15, level 20 becomes 15 and -3 becomes 0.
      int clamped = Math.max(0, Math.min(max, level));
      am.setStreamVolume(AudioManager.STREAM_MUSIC, clamped, 0);
      res.put("success", true);
      // Reports the level read back from the system rather than the requested value.
      res.put("level", am.getStreamVolume(AudioManager.STREAM_MUSIC));
      res.put("max", max);
    } catch (Throwable t) {
      try {
        res.put("success", false);
        res.put("error", t.getClass().getSimpleName());
      } catch (JSONException ignored) {}
    }
    return res.toString();
  }

  /**
   * Toggle the mute state of STREAM_MUSIC via
   * AudioManager.adjustStreamVolume(ADJUST_TOGGLE_MUTE). Reports the new mute
   * state. No UI overlay.
   */
  public String toggleMute() {
    JSONObject res = new JSONObject();
    try {
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) {
        res.put("success", false);
        res.put("error", "audio_manager_unavailable");
        return res.toString();
      }
      am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0);
      // After toggle, query the resolved state.
      boolean muted;
      try {
        muted = am.isStreamMute(AudioManager.STREAM_MUSIC);
      } catch (Throwable t) {
        muted = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
      }
      res.put("success", true);
      res.put("muted", muted);
    } catch (Throwable t) {
      try {
        res.put("success", false);
        res.put("error", t.getClass().getSimpleName());
      } catch (JSONException ignored) {}
    }
    return res.toString();
  }
}
