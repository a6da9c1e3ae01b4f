/*
 * Sends key events and intents to the started MainActivity and compares the scripts it evaluated
 * in the WebView with the calls the page should get. Remote keys, volume keys and a HOME intent
 * each become one script. Back is checked against the WebView's history and the activity's
 * finishing state instead.
 */
package com.quaredex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 8 (HOME intent), 17, 18 and 20: remote keys, volume keys, HOME and Back. */
public class KeysTest extends StartedApp {

  /**
   * Builds a key event with down time and event time both set to now, with no repeat, meta state
   * or device and with the given scan code, and returns whether the activity consumed it.
   */
  private boolean press(int keyCode, int scanCode, int action) {
    long now = SystemClock.uptimeMillis();
    return activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, 0, scanCode));
  }

  /**
   * The expected form of each page call: the function runs only if the page has defined it.
   */
  private static String call(String fn) {
    return "window." + fn + " && window." + fn + "()";
  }

  @Test
  public void remoteKeysCallThePage() {
    int[] keys = {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_ASSIST,
        KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_PROG_RED};
    for (int key : keys) assertTrue(press(key, 0, KeyEvent.ACTION_DOWN));
    // Unknown key codes are told apart by scan code: 61 and 62 are consumed and map to the same
    // calls as the blue and red keys in the expected list, while 30 is not consumed and adds no
    // script.
    assertTrue(press(KeyEvent.KEYCODE_UNKNOWN, 61, KeyEvent.ACTION_DOWN));
    assertTrue(press(KeyEvent.KEYCODE_UNKNOWN, 62, KeyEvent.ACTION_DOWN));
    assertFalse(press(KeyEvent.KEYCODE_UNKNOWN, 30, KeyEvent.ACTION_DOWN));
    assertEquals(Arrays.asList(call("onRemoteHome"), call("onRemoteMenu"), call("onRemoteCompanion"),
        call("onRemoteCompanion"), call("onRemoteCompanion"), call("onRemoteLiveTv"), call("onRemoteAiConcierge"),
        call("onRemoteLiveTv"), call("onRemoteAiConcierge")), scripts());
  }

  @Test
  public void volumeKeysChangeMusicAndTellThePage() {
    AudioManager audio = context.getSystemService(AudioManager.class);
    // From level 7 of 15, up gives 8, down returns to 7 and mute keeps 7; the key-up is consumed
    // but adds no event. The volume field matches level × 100 / max rounded, so 8 gives 53 and 7
    // gives 47.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP, 0, KeyEvent.ACTION_DOWN));
    assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP, 0, KeyEvent.ACTION_UP));
    assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN, 0, KeyEvent.ACTION_DOWN));
    assertTrue(press(KeyEvent.KEYCODE_VOLUME_MUTE, 0, KeyEvent.ACTION_DOWN));
    assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    String event = "window.dispatchEvent(new CustomEvent('hoteliertv:volume-change',{detail:";
    assertEquals(Arrays.asList(event + "{volume:53,level:8,max:15,muted:false}}));",
        event + "{volume:47,level:7,max:15,muted:false}}));",
        event + "{volume:47,level:7,max:15,muted:true}}));"), scripts());
  }

  @Test
  public void homeIntentToTheRunningActivityCallsThePage() {
    // A launcher intent delivered to the running activity must not call the page; only the HOME
    // intent does.
    controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    assertEquals(Arrays.asList(call("onRemoteHome")), scripts());
  }

  @Test
  public void backGoesBackInTheWebViewAndNeverClosesTheApp() {
    // With history, one Down and Up pair calls goBack once; without history the count stays at 1
    // and the activity still does not finish.
    shadowOf(webView).setCanGoBack(true);
    press(KeyEvent.KEYCODE_BACK, 0, KeyEvent.ACTION_DOWN);
    press(KeyEvent.KEYCODE_BACK, 0, KeyEvent.ACTION_UP);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).setCanGoBack(false);
    press(KeyEvent.KEYCODE_BACK, 0, KeyEvent.ACTION_DOWN);
    press(KeyEvent.KEYCODE_BACK, 0, KeyEvent.ACTION_UP);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }
}
