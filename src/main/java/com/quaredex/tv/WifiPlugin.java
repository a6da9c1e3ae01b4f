package com.quaredex.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi actions behind window.Android. Each public method returns its result as a string
 * (JSON for all but getLocationPermissionStatus); failures come back in the reply, never as an
 * exception. "signal" is the RSSI in dBm in every reply, or null when unknown.
 */
public class WifiPlugin {

  private static final String TAG = "WifiPlugin";
  /** The RSSI that WifiInfo reports when there is no signal reading. */
  private static final int INVALID_RSSI = -127;
  private static final int LOCATION_PERMISSION_REQUEST = 1;

  private final Activity activity;

  public WifiPlugin(Activity activity) {
    this.activity = activity;
  }

  private WifiManager wifiManager() {
    return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * The networks of the latest scan, as [{ssid, signal, secured}]. A new scan is asked for as
   * well; its results show on a later call. Scan results need ACCESS_FINE_LOCATION.
   */
  public String scanWifiNetworks() {
    JSONArray res = new JSONArray();
    try {
      WifiManager wm = wifiManager();
      wm.startScan();
      for (ScanResult r : wm.getScanResults()) {
        JSONObject net = new JSONObject();
        net.put("ssid", r.SSID);
        net.put("signal", r.level);
        // Open networks list none of these in their capabilities, e.g. "[ESS]".
        String caps = r.capabilities == null ? "" : r.capabilities;
        net.put("secured", caps.contains("WEP") || caps.contains("PSK")
            || caps.contains("EAP") || caps.contains("SAE"));
        res.put(net);
      }
    } catch (Throwable t) {
      Log.w(TAG, "scanWifiNetworks failed", t);
    }
    return res.toString();
  }

  /**
   * Joins a network: an empty password means an open one, any other WPA2. From API 29 apps can
   * no longer add networks, so the network is handed to the system as a suggestion.
   */
  public String connectToWifi(String ssid, String password) {
    JSONObject res = new JSONObject();
    try {
      if (ssid == null || ssid.isEmpty()) {
        res.put("success", false);
        res.put("mode", "error");
        res.put("error", "empty_ssid");
        return res.toString();
      }
      boolean open = password == null || password.isEmpty();
      WifiManager wm = wifiManager();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        WifiNetworkSuggestion.Builder b = new WifiNetworkSuggestion.Builder().setSsid(ssid);
        if (!open) b.setWpa2Passphrase(password);
        int status = wm.addNetworkSuggestions(Collections.singletonList(b.build()));
        res.put("success", status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS);
        res.put("mode", "suggestion");
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) res.put("error", "suggestion_status_" + status);
      } else {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        if (open) {
          conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
          conf.preSharedKey = "\"" + password + "\"";
        }
        // addNetwork() returns -1 when the configuration is refused.
        int id = wm.addNetwork(conf);
        boolean ok = id != -1 && wm.enableNetwork(id, true);
        res.put("success", ok);
        res.put("mode", "configuration");
        if (!ok) res.put("error", id == -1 ? "add_network_failed" : "enable_network_failed");
      }
    } catch (Throwable t) {
      Log.w(TAG, "connectToWifi failed", t);
      try {
        res.put("success", false);
        res.put("mode", "error");
        res.put("error", t.getClass().getSimpleName());
      } catch (JSONException ignored) {}
    }
    return res.toString();
  }

  /** {ssid, signal} of the current Wi-Fi connection. */
  public String getCurrentWifi() {
    JSONObject res = new JSONObject();
    putCurrentWifi(res);
    return res.toString();
  }

  /**
   * {type, ssid, signal, hasInternet}: type from the active network's transport, "none" when
   * there is no active network.
   */
  public String getDetailedConnectivity() {
    JSONObject res = new JSONObject();
    String type = "none";
    boolean hasInternet = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network net = cm.getActiveNetwork();
      NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
      if (net != null) type = "unknown";
      if (caps != null) {
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
        hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      }
    } catch (Throwable t) {
      Log.w(TAG, "connectivity readout failed", t);
    }
    try {
      res.put("type", type);
      res.put("hasInternet", hasInternet);
    } catch (JSONException ignored) {}
    putCurrentWifi(res);
    return res.toString();
  }

  /** Puts ssid (without its quotes) and signal, JSON null when there is no connection or unknown. */
  private void putCurrentWifi(JSONObject res) {
    String ssid = null;
    Integer signal = null;
    try {
      WifiInfo wi = wifiManager().getConnectionInfo();
      if (wi != null) {
        String s = wi.getSSID();
        if (s != null && !s.isEmpty() && !WifiManager.UNKNOWN_SSID.equals(s)) {
          ssid = s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1) : s;
        }
        if (wi.getRssi() != INVALID_RSSI) signal = wi.getRssi();
      }
    } catch (Throwable t) {
      Log.w(TAG, "wifi readout failed", t);
    }
    try {
      res.put("ssid", ssid == null ? JSONObject.NULL : ssid);
      res.put("signal", signal == null ? JSONObject.NULL : signal);
    } catch (JSONException ignored) {}
  }

  /** "granted" or "denied" for ACCESS_FINE_LOCATION, which scan results need. */
  public String getLocationPermissionStatus() {
    return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
  }

  /** Asks the system for ACCESS_FINE_LOCATION on the UI thread. */
  public void requestLocationPermission() {
    activity.runOnUiThread(() -> {
      try {
        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
            LOCATION_PERMISSION_REQUEST);
      } catch (Throwable t) {
        Log.w(TAG, "requestLocationPermission failed", t);
      }
    });
  }
}
