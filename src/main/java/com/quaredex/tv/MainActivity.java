/*
 * Hosts a web UI in a Capacitor bridge activity and plays video natively underneath it; the page
 * drives playback through a JavaScript interface and is told what happens through optional window
 * callbacks. load() registers that interface as window.Android, creates the plugins, and puts an
 * ExoPlayer-backed TextureView behind a transparent WebView; only then does it set webViewReady,
 * which lets new intents and onStart reach the page. Calls from the page are posted to the main
 * thread, where all playback, retry and progress state is changed, and player events go back to
 * the page through evalJs. Remote keys become window.onRemote* calls, volume keys adjust the music
 * stream and report the new level as a DOM event, and leaving the foreground stops playback so the
 * page returns home on the way back.
 */
package com.quaredex.tv;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Colour-key scancodes, matched only when a key arrives as KEYCODE_UNKNOWN; see
     * handleRemoteNavKey.
     */
    private static final int COLOR_BLUE_SCANCODE = 61;
    private static final int COLOR_RED_SCANCODE = 62;

    /**
     * Played when the page passes a null, empty or whitespace-only URL to
     * startNativeVideoPlayback.
     */
    private static final String FALLBACK_HLS_URL = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8";

    /**
     * Interval between onNativeVideoProgress calls while the player reports isPlaying.
     */
    private static final long PROGRESS_INTERVAL_MS = 750L;

    /**
     * VoD streams get at most this many retries before scheduleRetry gives up; live streams are
     * retried without limit.
     */
    private static final int VOD_MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 4_000L;

    /**
     * Both handlers run on the main looper, which is the looper the player is built on, so their
     * runnables can touch exoPlayer directly.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    private TextureView playerTextureView;
    private ExoPlayer exoPlayer;
    /**
     * Set by startNativeVideoPlayback and cleared by stopNativeVideoPlayback; the error listener
     * and retry logic ignore errors while nativePlaybackActive is false.
     */
    private volatile boolean currentIsLive = false;
    private volatile boolean nativePlaybackActive = false;
    /**
     * True from a player error until playback reaches STATE_READY again, when the page gets
     * onNativeVideoRecovered; cancelRetries also clears it.
     */
    private volatile boolean inErrorState = false;

    /**
     * Counts retries since the last cancelRetries; it is read and written only on the main thread,
     * so it is not volatile.
     */
    private int retryCount = 0;

    // Set once load() has attached the WebView; guards onNewIntent / onStart so
    // they don't touch the WebView before it exists.
    private volatile boolean webViewReady = false;
    // Set by onStop() when native playback was active; onStart() then sends the
    // WebView back to its home screen.
    private volatile boolean returnToHomeOnForeground = false;

    /**
     * Reports position and duration in milliseconds, then reposts itself, so it keeps running
     * until stopProgressUpdates removes it. An unknown duration is sent as 0, so the page sees
     * (pos, 0) for a stream whose length is not yet known.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null) {
                long pos = Math.max(0, exoPlayer.getCurrentPosition());
                long dur = exoPlayer.getDuration();
                if (dur == C.TIME_UNSET || dur < 0) dur = 0;
                evalJs("window.onNativeVideoProgress && window.onNativeVideoProgress(" + pos + "," + dur + ")");
            }
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /**
     * Fired RETRY_DELAY_MS after scheduleRetry. It re-prepares the current media without changing
     * it, and a failed prepare goes straight back into scheduleRetry. With no exception passed
     * there, the VoD recoverability check is skipped and only the cap applies.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer == null || !nativePlaybackActive) return;
            retryCount++;
            android.util.Log.w("ExoPlayerPOC", "stream down — retry attempt " + retryCount + (currentIsLive ? " (live, unlimited)" : " (vod, max " + VOD_MAX_RETRIES + ")"));
            try {
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
            } catch (Throwable t) {
                android.util.Log.e("ExoPlayerPOC", "retry prepare failed", t);
                scheduleRetry(null);
            }
        }
    };

    /**
     * Returns null until the bridge and its WebView exist; evalJs relies on that null to drop
     * scripts sent too early.
     */
    @androidx.annotation.Nullable
    WebView getCapacitorWebView() {
        if (bridge == null) return null;
        return bridge.getWebView();
    }

    @Override
    protected void load() {
        super.load();

        if (bridge == null || bridge.getWebView() == null) return;

        WebView wv = bridge.getWebView();

        wifiPlugin = new WifiPlugin(this);
        systemPlugin = new SystemPlugin(this);

        // Exposes the native bridge to JS as window.Android.
        wv.addJavascriptInterface(new OfflineBridge(), "Android");

        try {
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Throwable ignored) {}

        // A failure here is only logged. exoPlayer or playerTextureView then stays null, and every
        // playback method returns without acting.
        try {
            setupNativeExoPlayer(wv);
        } catch (Throwable t) {
            android.util.Log.e("ExoPlayerPOC", "native player setup failed", t);
        }

        // Set even when player setup failed, because remote-key and home forwarding need only the
        // WebView.
        webViewReady = true;

    }

    /**
     * The video surface is placed beneath the page, not over it. The WebView and its container are
     * made transparent and the TextureView is added at index 0 of the WebView's parent, so it
     * draws behind the page and the video shows through wherever the page paints nothing. If the
     * parent is not a ViewGroup, no player is created.
     */
    private void setupNativeExoPlayer(WebView wv) {
        if (wv == null) return;

        wv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        ViewParent parent = wv.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup overlayContainer = (ViewGroup) parent;
        overlayContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        playerTextureView = new TextureView(this);
        // Kept hidden until startNativeVideoPlayback succeeds in preparing a stream.
        playerTextureView.setVisibility(View.GONE);
        overlayContainer.addView(
            playerTextureView,
            0,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        exoPlayer = new ExoPlayer.Builder(this).build();
        exoPlayer.setVideoTextureView(playerTextureView);
        exoPlayer.addListener(new androidx.media3.common.Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                evalJs("window.onNativeVideoFirstFrame && window.onNativeVideoFirstFrame()");
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Errors that arrive after stopNativeVideoPlayback are neither reported nor
                // retried.
                if (!nativePlaybackActive) return;
                android.util.Log.e("ExoPlayerPOC", "native player error (code " + e.errorCode + " " + e.getErrorCodeName() + ")", e);

                inErrorState = true;
                evalJs("window.onNativeVideoError && window.onNativeVideoError()");

                // behind-live-window: re-anchor to live edge immediately, no backoff.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                        && exoPlayer != null) {
                    try {
                        exoPlayer.seekToDefaultPosition();
                        exoPlayer.prepare();
                        exoPlayer.setPlayWhenReady(true);
                        return;
                    } catch (Throwable t) {
                        android.util.Log.e("ExoPlayerPOC", "behind-live-window recover failed", t);
                    }
                }

                // Any other error, or a failed live-window recovery, goes to the delayed retry
                // path.
                scheduleRetry(e);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Progress ticks follow isPlaying, so they pause while buffering or paused and
                // resume with playback.
                evalJs("window.onNativeVideoPlayState && window.onNativeVideoPlayState(" + isPlaying + ")");
                if (isPlaying) {
                    startProgressUpdates();
                } else {
                    stopProgressUpdates();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                boolean buffering = state == androidx.media3.common.Player.STATE_BUFFERING;
                evalJs("window.onNativeVideoBuffering && window.onNativeVideoBuffering(" + buffering + ")");

                // Clear in-error suppression when playback actually resumes.
                if (state == androidx.media3.common.Player.STATE_READY && inErrorState) {
                    cancelRetries();
                    evalJs("window.onNativeVideoRecovered && window.onNativeVideoRecovered()");
                }
                if (state == androidx.media3.common.Player.STATE_ENDED) {
                    evalJs("window.onNativeVideoEnded && window.onNativeVideoEnded()");
                }
            }
        });
    }

    /**
     * Safe to call from the JavaScript interface thread, since all work is posted to the UI
     * thread. Each call replaces the current media and resets retry state. For example, a URL of "
     * x.M3U8?t=1  " is trimmed and, because the .m3u8 check ignores case, played through an HLS
     * source that follows redirects between http and https.
     */
    void startNativeVideoPlayback(String url, boolean isLive) {
        runOnUiThread(() -> {
            if (exoPlayer == null || playerTextureView == null) return;

            String streamUrl = (url == null || url.trim().isEmpty()) ? FALLBACK_HLS_URL : url.trim();

            cancelRetries();
            currentIsLive = isLive;
            nativePlaybackActive = true;

            try {
                // Live streams use REPEAT_MODE_ALL and VoD uses REPEAT_MODE_OFF, so only VoD
                // reaches STATE_ENDED and sends onNativeVideoEnded.
                exoPlayer.setRepeatMode(isLive ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);

                if (isHlsUrl(streamUrl)) {
                    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true);
                    HlsMediaSource source = new HlsMediaSource.Factory(httpFactory)
                        .createMediaSource(MediaItem.fromUri(streamUrl));
                    exoPlayer.setMediaSource(source);
                } else {
                    android.util.Log.w("ExoPlayerPOC", "non-HLS native URL, using default source: " + streamUrl);
                    // Other URLs go through the player's default media source, which picks a
                    // format from the URI.
                    exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl));
                }

                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
                // Shown right after prepare, before the first frame exists; the page gets
                // onNativeVideoFirstFrame when one is rendered.
                playerTextureView.setVisibility(View.VISIBLE);
            } catch (Throwable t) {
                android.util.Log.e("ExoPlayerPOC", "startNativeVideoPlayback failed for " + streamUrl, t);
            }
        });
    }

    /**
     * The flags are cleared before the null check, so a stop still cancels retries and progress
     * even when the player was never created. When posted from the UI thread, as from onStop,
     * runOnUiThread runs this at once.
     */
    void stopNativeVideoPlayback() {
        runOnUiThread(() -> {
            stopProgressUpdates();
            cancelRetries();
            nativePlaybackActive = false;
            currentIsLive = false;
            if (exoPlayer == null || playerTextureView == null) return;

            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            // Clearing the items means pause, resume and seek calls that come later have no media
            // to act on until the next start.
            exoPlayer.clearMediaItems();
            playerTextureView.setVisibility(View.GONE);
        });
    }

    void pauseNativeVideo() {
        runOnUiThread(() -> {
            if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
        });
    }

    void resumeNativeVideo() {
        runOnUiThread(() -> {
            if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
        });
    }

    /**
     * Negative positions are clamped to 0; there is no upper clamp, unlike seekNativeVideoBy.
     */
    void seekNativeVideoTo(long positionMs) {
        runOnUiThread(() -> {
            if (exoPlayer == null) return;
            exoPlayer.seekTo(Math.max(0, positionMs));
        });
    }

    /**
     * The target is clamped to [0, duration] when the duration is known. Example: at 55000 ms with
     * duration 60000, an offset of +10000 gives 65000 and is clamped to 60000; at 10000 ms an
     * offset of -15000 gives 0.
     */
    void seekNativeVideoBy(long offsetMs) {
        runOnUiThread(() -> {
            if (exoPlayer == null) return;
            long pos = exoPlayer.getCurrentPosition();
            long dur = exoPlayer.getDuration();
            long target = pos + offsetMs;
            if (target < 0) target = 0;
            if (dur != C.TIME_UNSET && dur > 0 && target > dur) target = dur;
            exoPlayer.seekTo(target);
        });
    }

    /**
     * Removing the callback before posting keeps at most one tick chain alive when isPlaying turns
     * true more than once.
     */
    private void startProgressUpdates() {
        progressHandler.removeCallbacks(progressTick);
        progressHandler.post(progressTick);
    }

    private void stopProgressUpdates() {
        progressHandler.removeCallbacks(progressTick);
    }

    /**
     * Any pending retry is removed first, so there is at most one retry queued. For VoD,
     * retryCount starts at 0 and each retryRunnable run adds 1, so three failed retries 4 s apart
     * take it to 3 and the next error gives up. Live streams skip both checks and retry every 4 s
     * for as long as playback is active.
     */
    private void scheduleRetry(PlaybackException e) {
        retryHandler.removeCallbacks(retryRunnable);
        if (!nativePlaybackActive) return;

        // A null exception, as from a failed prepare inside retryRunnable, bypasses isRecoverable
        // and is limited only by the cap.
        if (!currentIsLive) {
            if (retryCount >= VOD_MAX_RETRIES) {
                android.util.Log.w("ExoPlayerPOC", "VoD retry cap reached — giving up");
                return;
            }
            if (e != null && !isRecoverable(e)) {
                android.util.Log.w("ExoPlayerPOC", "VoD non-recoverable error — not retrying");
                return;
            }
        }
        retryHandler.postDelayed(retryRunnable, RETRY_DELAY_MS);
    }

    /**
     * Only VoD consults this; the range test depends on the IO error codes being numbered in
     * sequence between the two constants.
     */
    private static boolean isRecoverable(PlaybackException e) {
        int code = e.errorCode;
        // IO error codes 2000-2006 are treated as transient.
        if (code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && code <= PlaybackException.ERROR_CODE_IO_NO_PERMISSION) return true;
        if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return true;
        if (code == PlaybackException.ERROR_CODE_TIMEOUT) return true;
        return false;
    }

    /**
     * Also called when a new stream starts and when playback recovers, so each stream and each
     * recovery gets a fresh VoD retry budget.
     */
    private void cancelRetries() {
        retryHandler.removeCallbacks(retryRunnable);
        retryCount = 0;
        inErrorState = false;
    }

    /**
     * Posts to the UI thread because WebView methods must be called there and the player callbacks
     * and bridge methods may come from other threads. Scripts are dropped while the WebView is
     * absent, and every callback script checks that its window function exists, so a page that
     * defines none of them is unaffected.
     */
    private void evalJs(final String script) {
        runOnUiThread(() -> {
            WebView wv = getCapacitorWebView();
            if (wv == null) return;
            try {
                wv.evaluateJavascript(script, null);
            } catch (Throwable ignored) {}
        });
    }

    private static boolean isHlsUrl(String u) {
        if (u == null) return false;
        return u.toLowerCase(Locale.ROOT).contains(".m3u8");
    }

    @Override
    public void onDestroy() {
        // Pending progress and retry posts are removed before the player is released, so a
        // runnable cannot reach a released player; exoPlayer is nulled so later calls become
        // no-ops.
        stopProgressUpdates();
        cancelRetries();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Checks only the INTERNET capability of the active network, not whether it has been
     * validated, so a network that claims internet access but cannot reach it still reads as
     * available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network active = cm.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onBackPressed() {
        if (bridge != null && bridge.getWebView() != null && bridge.getWebView().canGoBack()) {
            bridge.getWebView().goBack();
        }
    }

    /**
     * HOME key is forwarded to the WebView as onRemoteHome.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            forwardRemoteKey("onRemoteHome");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A HOME launcher intent delivered to the running activity is forwarded to
     * the WebView as onRemoteHome, once the WebView is ready.
     */
    @Override
    protected void onNewIntent(@androidx.annotation.Nullable android.content.Intent intent) {
        super.onNewIntent(intent);
        if (!webViewReady) return;
        if (intent != null
                && android.content.Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(android.content.Intent.CATEGORY_HOME)) {
            forwardRemoteKey("onRemoteHome");
        }
    }

    /**
     * Stops native playback when the activity leaves the foreground. If a video
     * was playing, onStart() sends the WebView home on return.
     */
    @Override
    public void onStop() {
        // Read before stopNativeVideoPlayback, which clears nativePlaybackActive; the flag then
        // survives until the next onStart.
        boolean wasNativeActive = nativePlaybackActive;

        stopNativeVideoPlayback();

        if (wasNativeActive) {
            returnToHomeOnForeground = true;
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is consumed only once the WebView is ready, so a return home that is still
        // pending waits for a later onStart.
        if (!webViewReady || !returnToHomeOnForeground) return;
        returnToHomeOnForeground = false;
        forwardRemoteKey("onRemoteHome");
    }

    /**
     * Maps remote navigation keys to WebView callbacks.
     *
     * Returns true if the key was handled; false otherwise so the caller
     * can pass the event upward.
     */
    private boolean handleRemoteNavKey(int keyCode, int scanCode) {
        // The mapping is fixed: BLUE gives onRemoteLiveTv and RED gives onRemoteAiConcierge,
        // whether identified by keycode or, under KEYCODE_UNKNOWN, by scancode. Search and both
        // assistant keys share onRemoteCompanion.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                forwardRemoteKey("onRemoteHome");
                return true;
            case KeyEvent.KEYCODE_MENU:
                forwardRemoteKey("onRemoteMenu");
                return true;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_ASSIST:
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                forwardRemoteKey("onRemoteCompanion");
                return true;
            case KeyEvent.KEYCODE_PROG_BLUE:
                forwardRemoteKey("onRemoteLiveTv");
                return true;
            case KeyEvent.KEYCODE_PROG_RED:
                forwardRemoteKey("onRemoteAiConcierge");
                return true;
            case KeyEvent.KEYCODE_UNKNOWN:
                // Colour keys arriving without a keycode are matched by scancode.
                if (scanCode == COLOR_BLUE_SCANCODE) {
                    forwardRemoteKey("onRemoteLiveTv");
                    return true;
                }
                if (scanCode == COLOR_RED_SCANCODE) {
                    forwardRemoteKey("onRemoteAiConcierge");
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Builds a guarded call such as window.onRemoteMenu && window.onRemoteMenu(), so a name the
     * page does not define is ignored.
     */
    private void forwardRemoteKey(String fnName) {
        evalJs("window." + fnName + " && window." + fnName + "()");
    }

    /**
     * Created in load() and used only through OfflineBridge, which returns fixed stub responses
     * while they are null.
     */
    private SystemPlugin systemPlugin;
    private WifiPlugin wifiPlugin;

    /**
     * Routes remote navigation keys to the WebView and handles volume keys:
     *   - KEYCODE_VOLUME_UP/DOWN (24/25) adjust STREAM_MUSIC.
     *   - KEYCODE_VOLUME_MUTE (164) toggles STREAM_MUSIC mute.
     *
     * After adjusting, the new level is read back and broadcast to the page as
     * a `hoteliertv:volume-change` event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is logged with its codes, action and source, which is where the raw
        // scancodes of unknown remote keys can be read.
        int code = event.getKeyCode();
        Log.d("REMOTE_KEY", "keyCode=" + code
                + " scanCode=" + event.getScanCode()
                + " action=" + event.getAction()
                + " name=" + KeyEvent.keyCodeToString(code)
                + " src=" + event.getSource());

        // Navigation keys are handled on ACTION_DOWN only.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && handleRemoteNavKey(code, event.getScanCode())) {
            return true;
        }

        // Everything other than the volume keys goes to the default handling.
        if (code != KeyEvent.KEYCODE_VOLUME_UP
                && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        }
        // The up event is consumed as well, so the system never sees half of a volume key press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true; // swallow UP too

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) return true;

        final int direction;
        switch (code) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                direction = AudioManager.ADJUST_RAISE;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                direction = AudioManager.ADJUST_LOWER;
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            default:
                // MUTE is the only code that reaches default, since the check above admits just
                // the three volume keys.
                direction = AudioManager.ADJUST_TOGGLE_MUTE;
                break;
        }

        try {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                0 // no system-provided UI flags
            );
        } catch (SecurityException ignored) {
        }

        // The volume is read after the adjustment, so the event reports the new state even when
        // adjustStreamVolume threw a SecurityException and nothing changed.
        int level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        boolean muted;
        try {
            muted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        } catch (Throwable t) {
            // Fallback when the mute query throws: a level of 0 is reported as muted.
            muted = level == 0;
        }
        // Scaled to a rounded percentage; for example, level 7 of max 15 gives 7 * 100 / 15 =
        // 46.67, which rounds to 47. A max of 0 reports 0 instead of dividing by zero.
        int percent = (max > 0) ? Math.round(level * 100f / max) : 0;

        final boolean fMuted = muted;
        // The values are final or effectively final locals, so the lambda can capture them; the
        // page reads them from event.detail.
        runOnUiThread(() -> {
            if (bridge == null || bridge.getWebView() == null) return;
            String js = "window.dispatchEvent(new CustomEvent('hoteliertv:volume-change',"
                + "{detail:{"
                + "volume:" + percent
                + ",level:" + level
                + ",max:" + max
                + ",muted:" + (fMuted ? "true" : "false")
                + "}}));";
            bridge.getWebView().evaluateJavascript(js, null);
        });
        return true; // consume — prevents OS from double-processing
    }

    /**
     * Exposed to the page as window.Android. Its methods are called on the WebView's JavaScript
     * bridge thread, not the UI thread, so anything touching views, activities or the player is
     * posted with runOnUiThread. Each plugin call first checks its plugin for null and returns a
     * stub shaped like the plugin's normal reply, so the page can parse the result in both cases.
     */
    public final class OfflineBridge {

        public OfflineBridge() {}

        @JavascriptInterface
        public void checkConnection() {
            // No-op.
        }

        @JavascriptInterface
        public void openWifiSettings() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // Used when the Wi-Fi settings screen cannot be started; if this fails too, nothing opens.
                    Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { startActivity(fallback); } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public void openAndroidSettings() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // Used when the general settings screen cannot be started; if this fails too, nothing opens.
                    Intent fallback = new Intent(Settings.ACTION_HOME_SETTINGS);
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { startActivity(fallback); } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public String getNetworkStatus() {
            // Returns exactly "online" or "offline", using the same test as isNetworkAvailable.
            return isNetworkAvailable() ? "online" : "offline";
        }

        @JavascriptInterface
        public String scanWifiNetworks() {
            if (wifiPlugin == null) return "[]";
            return wifiPlugin.scanWifiNetworks();
        }

        @JavascriptInterface
        public String connectToWifi(String ssid, String password) {
            if (wifiPlugin == null) return "{\"success\":false,\"mode\":\"error\",\"error\":\"plugin_unavailable\"}";
            return wifiPlugin.connectToWifi(ssid, password);
        }

        @JavascriptInterface
        public String getCurrentWifi() {
            if (wifiPlugin == null) return "{\"ssid\":null,\"signal\":null}";
            return wifiPlugin.getCurrentWifi();
        }

        @JavascriptInterface
        public String getDetailedConnectivity() {
            // The stub uses type "unknown" when a network is up and "none" when it is not;
            // isNetworkAvailable is evaluated twice, so the two fields could disagree if
            // connectivity changes between calls.
            if (wifiPlugin == null) return "{\"type\":\"" + (isNetworkAvailable() ? "unknown" : "none") + "\",\"ssid\":null,\"signal\":null,\"hasInternet\":" + isNetworkAvailable() + "}";
            return wifiPlugin.getDetailedConnectivity();
        }

        @JavascriptInterface
        public String getLocationPermissionStatus() {
            if (wifiPlugin == null) return "denied";
            return wifiPlugin.getLocationPermissionStatus();
        }

        @JavascriptInterface
        public void requestLocationPermission() {
            if (wifiPlugin == null) return;
            wifiPlugin.requestLocationPermission();
        }

        @JavascriptInterface
        public String restartApp() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.restartApp();
        }

        @JavascriptInterface
        public String rebootDevice() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.rebootDevice();
        }

        @JavascriptInterface
        public String clearAppCache() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.clearAppCache();
        }

        @JavascriptInterface
        public String getSystemInfo() {
            if (systemPlugin == null) return "{}";
            return systemPlugin.getSystemInfo();
        }

        @JavascriptInterface
        public String getAppVersion() {
            if (systemPlugin == null) return "{}";
            return systemPlugin.getAppVersion();
        }

        @JavascriptInterface
        public String getOsVersion() {
            if (systemPlugin == null) return "";
            return systemPlugin.getOsVersion();
        }

        @JavascriptInterface
        public String getDeviceIdentity() {
            if (systemPlugin == null) return "{}";
            return systemPlugin.getDeviceIdentity();
        }

        @JavascriptInterface
        public String setVolumeStream(int stream) {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.setVolumeStream(stream);
        }

        @JavascriptInterface
        public String toggleMute() {
            if (systemPlugin == null) return "{\"success\":false,\"error\":\"plugin_unavailable\"}";
            return systemPlugin.toggleMute();
        }

        @JavascriptInterface
        public void startNativeVideo(String url, boolean isLive) {
            // The URL and isLive flag are passed straight through; trimming and fallback handling
            // happen in startNativeVideoPlayback.
            startNativeVideoPlayback(url, isLive);
        }

        @JavascriptInterface
        public void stopNativeVideo() {
            stopNativeVideoPlayback();
        }

        @JavascriptInterface
        public void nativePause() { pauseNativeVideo(); }

        @JavascriptInterface
        public void nativeResume() { resumeNativeVideo(); }

        /**
         * JavaScript numbers arrive as doubles and are cast to long, which truncates toward zero,
         * so 1234.9 becomes 1234 and -0.5 becomes 0.
         */
        @JavascriptInterface
        public void nativeSeekTo(double positionMs) { seekNativeVideoTo((long) positionMs); }

        @JavascriptInterface
        public void nativeSeekBy(double offsetMs) { seekNativeVideoBy((long) offsetMs); }

        @JavascriptInterface
        public boolean isDefaultLauncher() {
            try {
                Intent probe = new Intent(Intent.ACTION_MAIN);
                probe.addCategory(Intent.CATEGORY_HOME);
                ResolveInfo ri = getPackageManager().resolveActivity(probe, 0);
                if (ri == null || ri.activityInfo == null) return false;
                return getPackageName().equals(ri.activityInfo.packageName);
            } catch (Throwable t) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean openHomeLauncherSettings() {
            try {
                Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Throwable t) {
                try {
                    Intent fb = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fb);
                    return true;
                } catch (Throwable t2) {
                    return false;
                }
            }
        }
    }
}
