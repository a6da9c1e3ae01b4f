/*
 * Checks the layout the launch builds: a transparent WebView stacked above a hidden TextureView in
 * the same parent, so video can show through the page once that view is made visible.
 */
package com.quaredex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** Job 1: the launcher intent starts MainActivity with its bridge, WebView and player. */
public class StartTest extends StartedApp {

  @Test
  public void launcherStartsBridgeWebViewAndPlayerUnderneath() {
    assertNotNull(android);
    assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
    ViewGroup parent = (ViewGroup) webView.getParent();
    // Child 0 is drawn first, so the video view lies under the WebView.
    assertTrue(parent.getChildAt(0) instanceof TextureView);
    assertEquals(View.GONE, parent.getChildAt(0).getVisibility());
    assertSame(webView, parent.getChildAt(1));
  }
}
