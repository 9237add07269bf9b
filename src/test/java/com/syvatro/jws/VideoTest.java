/*
 * Checks video playback, the media session and video layout in MainActivity after Box.launch and
 * Box.boot. setUp registers a 5000 ms duration for the files-dir clip.mp4 only, and it collects
 * the shadows of players created from then on. Tests read the script evaluated in the web view,
 * the URL last loaded into it, and the first argument of each call the activity makes on its
 * MediaSession, captured by recordMediaSession. The 720p test relaunches with Box.setAdb(false)
 * under a fixed screen qualifier.
 */
package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * A concurrent map, because setMetadata is awaited with Box.waitUntil instead of being reached
     * by idling the main looper.
     */
    final Map<String, Object> session = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        Box.setAdb(true);
        controller = Box.launch();
        activity = Box.boot(controller);
        String clip = new File(activity.getFilesDir(), "clip.mp4").getPath();
        // Only this path gets media info; missing.mp4 in the error test has none registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Registered after boot, so players.get(0) is the first player created by a test, here the
        // video's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Records what the activity hands to its media session: the first argument by call. */
    private void recordMediaSession() throws Exception {
        // Replaces MediaSession's private mBinder with a proxy of the hidden ISession interface.
        // Each call with arguments stores its first argument under the method name, replacing any
        // earlier one. Calls without arguments are not recorded, and every call returns null. It
        // must run after boot, once activity.session exists.
        Class<?> binder = Class.forName("android.media.session.ISession");
        Field field = MediaSession.class.getDeclaredField("mBinder");
        field.setAccessible(true);
        field.set(activity.session, Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder},
                (proxy, method, args) -> {
                    if (args != null) session.put(method.getName(), args[0]);
                    return null;
                }));
    }

    @After
    public void tearDown() {
        Box.shutDown(controller);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastJs() {
        // Playback events reach the page through evaluateJavascript, unlike layout changes, which
        // are loaded as javascript: URLs.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void playsAFileThroughTheVideoViewAndReportsToThePage() throws Exception {
        recordMediaSession();
        File logo = new File(activity.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // Writes a real 8 by 8 PNG so the file URI given to setPlayingMetadata decodes to the
            // bitmap checked as the session's art.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Muting before play makes the new player start at volume 0.
        activity.myPlayer.setMute(true);
        activity.myPlayer.play("clip.mp4");
        idle(1000);
        assertEquals("app.onStarted();", lastJs());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(0f, players.get(0).getLeftVolume(), 0);
        assertEquals(5000, activity.myPlayer.getDuration());
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) session.get("setPlaybackState")).getState());

        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0)));

        activity.myPlayer.pause();
        assertTrue(activity.myPlayer.isPaused());
        long paused = activity.myPlayer.getCurrentPos();
        // One second of idling after start puts the position at 1000 ms or more.
        assertTrue(paused >= 1000);
        activity.myPlayer.resume();
        assertFalse(activity.myPlayer.isPaused());

        activity.myPlayer.setPlayingMetadata("Kajian", Uri.fromFile(logo).toString());
        Box.waitUntil(() -> session.containsKey("setMetadata"));
        MediaMetadata metadata = (MediaMetadata) session.get("setMetadata");
        assertEquals("Kajian", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

        // Idling 5000 ms more runs past the clip's 5000 ms duration, so completion reports
        // onEnded.
        idle(5000);
        assertEquals("app.onEnded();", lastJs());

        activity.myPlayer.play("clip.mp4");
        idle(1000);
        // close stops a clip that is playing and hides the video view.
        activity.myPlayer.close();
        assertFalse(activity.videoView.isPlaying());
        assertEquals(View.GONE, activity.videoView.getVisibility());
    }

    @Test
    public void aSourceThatCannotBeOpenedReportsAnError() {
        activity.myPlayer.play("missing.mp4");
        idle(10);
        assertEquals("app.onError();", lastJs());
    }

    @Test
    public void layoutMethodsSizeTheVideoView() {
        activity.enterFullscreen();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
        assertEquals(activity.displayWidth, params.width);
        assertEquals(activity.displayHeight, params.height);
        assertEquals("javascript:app.enterFullscreen();", shadowOf(activity.webView).getLastLoadedUrl());

        activity.exitFullscreen();
        params = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
        assertEquals(activity.videoViewWidth, params.width);
        assertEquals(activity.videoViewHeight, params.height);
        assertEquals("javascript:app.exitFullscreen();", shadowOf(activity.webView).getLastLoadedUrl());

        // Arguments are fractions of the display: left, top, width and height. On a 1280 by 720
        // display these give a left margin of 640, top 180, width 640 and height 360, each cast to
        // int.
        activity.enterWindowed(0.5, 0.25, 0.5, 0.5);
        params = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
        assertEquals((int) (activity.displayWidth * 0.5), params.leftMargin);
        assertEquals((int) (activity.displayHeight * 0.25), params.topMargin);
        assertEquals((int) (activity.displayWidth * 0.5), params.width);
        assertEquals((int) (activity.displayHeight * 0.5), params.height);
        assertEquals("javascript:app.enterWindowed();", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    public void productionModeOn720pKeepsTheWindowedVideoAtScreenSize() {
        // The activity booted in setUp is shut down first so that a single activity is running,
        // relaunched after setAdb(false).
        Box.shutDown(controller);
        Box.setAdb(false);
        controller = Box.launch();
        controller.get().exitFullscreen();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controller.get().videoView.getLayoutParams();
        assertEquals(1280, params.width);
        assertEquals(720, params.height);
    }

    @Test
    public void stretchedViewMeasuresToTheExactSpecItIsGiven() {
        // Exact specs of 640 by 360 are measured as given, whatever the video's own size.
        activity.videoView.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        assertEquals(640, activity.videoView.getMeasuredWidth());
        assertEquals(360, activity.videoView.getMeasuredHeight());
    }
}
