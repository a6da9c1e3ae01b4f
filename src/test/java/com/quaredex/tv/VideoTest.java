/*
 * Plays streams through the bridge's native player against a local HTTP server, then checks the
 * page callbacks recorded as scripts and the player state read by reflection. The server answers
 * from the files map, and tests fill it before or during playback, so a file added later turns
 * earlier 404s into successes. await does the waiting: it idles the main looper in 100 ms steps
 * and sleeps briefly so ExoPlayer's loading threads can deliver results. It fails after 1500
 * steps, which is 150 seconds of looper time.
 */
package com.quaredex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 15, 16 and 19: the native player on streams that a server on 127.0.0.1 serves from files
 * that the test writes. ExoPlayer's own threads run for real; the main looper is idled in steps.
 */
public class VideoTest extends StartedApp {

  /**
   * Concurrent collections, because the server's thread writes requests and reads files while the
   * test thread does the opposite.
   */
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 binds a free port on the loopback address; url() reads the chosen port back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path);
      byte[] body = files.get(path);
      if (body == null) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** A mono 16-bit 8 kHz WAV file of silence. */
  private static byte[] silence(int seconds) {
    // 8000 samples a second of 2 bytes each, so one second is 16000 data bytes plus the 44-byte
    // header: 16044 in all.
    int bytes = 8000 * 2 * seconds;
    ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
    // The standard PCM WAV header: the RIFF size is 36 plus the data size, then comes a 16-byte
    // fmt chunk with format 1, one channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits,
    // then the data chunk length; the data bytes stay zero, which is silence.
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
    return wav.array();
  }

  private long count(String script) {
    // Counts the scripts that contain the fragment, so a prefix such as onNativeVideoProgress(
    // matches every progress call.
    return scripts().stream().filter(s -> s.contains(script)).count();
  }

  /** Idles the main looper in 100 ms steps, giving the player's threads a moment after each. */
  private void idle(int steps) throws InterruptedException {
    for (int step = 0; step < steps; step++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // The real sleep gives the player's threads time to run, since idling the looper does not
      // advance them.
      Thread.sleep(5);
    }
  }

  /** Idles until the WebView got the script n times. */
  private void await(String script, long n) throws InterruptedException {
    for (int step = 0; step < 1500; step++) {
      if (count(script) >= n) return;
      idle(1);
    }
    fail(script + " evaluated " + count(script) + " times, not " + n + ": " + scripts());
  }

  private ExoPlayer player() {
    // Reads the activity's private exoPlayer field by reflection.
    return ReflectionHelpers.getField(activity, "exoPlayer");
  }

  private View videoView() {
    return ((ViewGroup) webView.getParent()).getChildAt(0);
  }

  @Test
  public void progressiveStreamPlaysToItsEnd() throws Exception {
    files.put("/silence.wav", silence(1));
    android.startNativeVideo(url("/silence.wav"), false);
    // The video view must already be visible right after the start call, before any callbacks
    // arrive.
    assertEquals(View.VISIBLE, videoView().getVisibility());
    await("onNativeVideoEnded()", 1);
    assertTrue(count("onNativeVideoBuffering(true)") > 0);
    assertTrue(count("onNativeVideoPlayState(true)") > 0);
    assertTrue(count("onNativeVideoProgress(") > 0);
  }

  @Test
  public void hlsUrlLoadsThePlaylistThenItsSegment() throws Exception {
    files.put("/hls/index.m3u8", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
        + "#EXTINF:1.0,\nsegment0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.US_ASCII));
    android.startNativeVideo(url("/hls/index.m3u8"), false);
    // Waits up to 300 steps, 30 seconds of looper time, for the segment to be fetched. The first
    // request must be the playlist, and the segment name resolves against the playlist's /hls/
    // directory.
    for (int step = 0; step < 300 && !requests.contains("/hls/segment0.ts"); step++) idle(1);
    assertEquals("/hls/index.m3u8", requests.get(0));
    assertTrue(requests.toString(), requests.contains("/hls/segment0.ts"));
  }

  @Test
  public void pauseResumeSeekAndStopDriveThePlayer() throws Exception {
    files.put("/long.wav", silence(10));
    android.startNativeVideo(url("/long.wav"), false);
    await("onNativeVideoPlayState(true)", 1);
    android.nativePause();
    await("onNativeVideoPlayState(false)", 1);
    assertFalse(player().getPlayWhenReady());

    // Seeks are clamped to 0 and truncated to whole ms: -500 gives 0, 3000.9 gives 3000, +1500
    // gives 4500, -60000 gives 0, and +60000 stops at the duration within 1 ms.
    android.nativeSeekTo(-500);
    assertEquals(0, player().getCurrentPosition());
    android.nativeSeekTo(3000.9);
    assertEquals(3000, player().getCurrentPosition());
    android.nativeSeekBy(1500);
    assertEquals(4500, player().getCurrentPosition());
    android.nativeSeekBy(-60000);
    assertEquals(0, player().getCurrentPosition());
    android.nativeSeekBy(60000);
    assertEquals(player().getDuration(), player().getCurrentPosition(), 1);

    android.nativeSeekTo(0);
    android.nativeResume();
    await("onNativeVideoPlayState(true)", 2);
    // Stopping resets the player to idle with no media items and hides the video view.
    android.stopNativeVideo();
    assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    assertEquals(0, player().getMediaItemCount());
    assertEquals(View.GONE, videoView().getVisibility());
  }

  @Test
  public void failedStreamRetriesAndRecovers() throws Exception {
    // Nothing is served yet, so the first request gets a 404 and an error; adding the file then
    // lets a retry recover and play.
    android.startNativeVideo(url("/late.wav"), false);
    await("onNativeVideoError()", 1);
    files.put("/late.wav", silence(5));
    await("onNativeVideoRecovered()", 1);
    await("onNativeVideoPlayState(true)", 1);
  }

  @Test
  public void vodGivesUpAfterThreeRetriesWhileLiveGoesOn() throws Exception {
    android.startNativeVideo(url("/missing.wav"), false);
    // Four errors are the first failure plus three retries; 15 more seconds of idling must bring
    // no fifth.
    await("onNativeVideoError()", 4);
    idle(150);
    assertEquals(4, count("onNativeVideoError()"));

    android.startNativeVideo(url("/missing.m3u8"), true);
    // The count still holds the 4 from the first stream, so 9 means five errors from the live
    // stream, more than the VOD limit allows.
    await("onNativeVideoError()", 9);
    android.stopNativeVideo();
  }

  @Test
  public void leavingWhilePlayingStopsAndReturnsHomeOnce() throws Exception {
    files.put("/long.wav", silence(10));
    android.startNativeVideo(url("/long.wav"), false);
    await("onNativeVideoPlayState(true)", 1);
    // Stopping the activity stops playback and hides it; two stop and restart cycles follow, yet
    // the page's home call is expected only once.
    controller.pause().stop();
    assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    assertEquals(View.GONE, videoView().getVisibility());
    controller.restart().resume();
    controller.pause().stop().restart().resume();
    assertEquals(1, count("window.onRemoteHome()"));
  }
}
