/*
 * Checks WifiPlugin through window.Android on Robolectric shadows of ConnectivityManager and
 * WifiManager, which the tests load with networks, scan results, connection info and suggestion
 * results. Replies are compared as whole JSON strings, so the key order of WifiPlugin's puts is
 * part of what is checked. Connecting takes the network-suggestion path, as the expected mode
 * shows.
 */
package com.quaredex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 2 to 6: window.Android's network and Wi-Fi calls, answered by WifiPlugin. */
public class WifiTest extends StartedApp {

  private WifiManager wifi() {
    return context.getSystemService(WifiManager.class);
  }

  /**
   * Sets up a connected state that is expected to be reported as ssid Lobby and signal -55.
   */
  private void connectToLobby() {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("Lobby");
    shadowOf(info).setRssi(-55);
    shadowOf(wifi()).setConnectionInfo(info);
  }

  @Test
  public void networkStatusFollowsTheActiveNetwork() throws Exception {
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    // Before any capabilities are set, the status must read offline.
    android.checkConnection();
    assertEquals("offline", android.getNetworkStatus());

    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // Wi-Fi transport with internet capability should make the status online and the type wifi.
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    connectToLobby();
    assertEquals("online", android.getNetworkStatus());
    // The key order follows getDetailedConnectivity: type and hasInternet first, then ssid and
    // signal from putCurrentWifi.
    assertEquals("{\"type\":\"wifi\",\"hasInternet\":true,\"ssid\":\"Lobby\",\"signal\":-55}",
        android.getDetailedConnectivity());

    // With the active network info cleared, the test expects offline and a type of none with
    // hasInternet false.
    shadowOf(cm).setActiveNetworkInfo(null);
    assertEquals("offline", android.getNetworkStatus());
    JSONObject none = new JSONObject(android.getDetailedConnectivity());
    assertEquals("none", none.getString("type"));
    assertEquals(false, none.getBoolean("hasInternet"));
  }

  @Test
  public void scanListsTheNetworksInRange() throws Exception {
    ScanResult open = new ScanResult();
    open.SSID = "Guest";
    open.level = -40;
    // [ESS] names no security scheme, so Guest is open; the Staff capabilities contain PSK, so
    // that network counts as secured.
    open.capabilities = "[ESS]";
    ScanResult secured = new ScanResult();
    secured.SSID = "Staff";
    secured.level = -70;
    secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
    shadowOf(wifi()).setScanResults(Arrays.asList(open, secured));

    JSONArray networks = new JSONArray(android.scanWifiNetworks());
    assertEquals(2, networks.length());
    assertEquals("{\"ssid\":\"Guest\",\"signal\":-40,\"secured\":false}", networks.get(0).toString());
    assertEquals("{\"ssid\":\"Staff\",\"signal\":-70,\"secured\":true}", networks.get(1).toString());
  }

  @Test
  public void connectSuggestsTheNetworkToTheSystem() {
    // The network goes to the system as a suggestion, and the passphrase passed in is the one
    // stored in it.
    assertEquals("{\"success\":true,\"mode\":\"suggestion\"}", android.connectToWifi("Lobby", "secret"));
    WifiNetworkSuggestion wpa2 = wifi().getNetworkSuggestions().get(0);
    assertEquals("Lobby", wpa2.getSsid());
    assertEquals("secret", wpa2.getPassphrase());
    // An empty password builds an open suggestion with no passphrase.
    assertEquals("{\"success\":true,\"mode\":\"suggestion\"}", android.connectToWifi("Guest", ""));
    assertEquals(null, wifi().getNetworkSuggestions().get(0).getPassphrase());
  }

  @Test
  public void connectFailuresComeBackInTheReply() throws Exception {
    // An empty SSID is refused before WifiManager is used, and the reply has mode error.
    JSONObject empty = new JSONObject(android.connectToWifi("", "secret"));
    assertEquals(false, empty.getBoolean("success"));
    assertEquals("error", empty.getString("mode"));

    // A non-success status makes success false and adds an error that names the status.
    shadowOf(wifi()).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL);
    JSONObject refused = new JSONObject(android.connectToWifi("Lobby", "secret"));
    assertEquals(false, refused.getBoolean("success"));
    assertTrue(refused.has("error"));
  }

  @Test
  public void currentWifiIsNullUntilConnected() {
    // With no connection info set, both fields come back as JSON null.
    assertEquals("{\"ssid\":null,\"signal\":null}", android.getCurrentWifi());
    connectToLobby();
    assertEquals("{\"ssid\":\"Lobby\",\"signal\":-55}", android.getCurrentWifi());
  }

  @Test
  public void locationPermissionIsAskedForThenGranted() {
    assertEquals("denied", android.getLocationPermissionStatus());
    // Robolectric runs the test on the main thread, so runOnUiThread makes the request at once and
    // it can be read on the next line.
    android.requestLocationPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Granting the permission through the shadow application flips the status to granted.
    shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals("granted", android.getLocationPermissionStatus());
  }
}
