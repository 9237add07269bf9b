/*
 * Checks which data source and volume each sound method of myPlayer gives Android's MediaPlayer,
 * using Robolectric's shadow player. setUp installs its hooks before the activity is launched.
 * Asset data sources are named by their offset in the package, every source lasts 1000 ms, and
 * each created player's shadow is appended to players. As a result, last() is the most recent
 * player and idling 1000 ms carries any sound to completion.
 */
package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // an asset's data source is named by where it starts in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // completions come after idling one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before launch, so players created during boot are also collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Box.setAdb(true);
        controller = Box.launch();
        activity = Box.boot(controller);
    }

    @After
    public void tearDown() {
        Box.shutDown(controller);
    }

    /**
     * Builds the expected source the way the player's own setDataSource call is seen, so equality
     * compares asset offsets under the transform above.
     */
    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor afd = activity.getAssets().openFd(name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private DataSource file(String name) {
        return DataSource.toDataSource(activity.getFilesDir() + "/" + name);
    }

    private ShadowMediaPlayer last() {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachSoundPlaysItsAsset() throws Exception {
        activity.myPlayer.playBeep();
        assertEquals(asset("beep.mp3"), last().getDataSource());
        activity.myPlayer.playWarn();
        assertEquals(asset("warn.mp3"), last().getDataSource());
        activity.myPlayer.playBeepAdzan();
        assertEquals(asset("beep_adzan.mp3"), last().getDataSource());

        // When beep_adzanlog completes after its 1000 ms, a new player starts beep_adzan.mp3, so
        // the last player changes after idle(1000).
        activity.myPlayer.playBeepAdzanLog();
        assertEquals(asset("beep_adzanlog.mp3"), last().getDataSource());
        assertTrue(last().isReallyPlaying());
        idle(1000);
        assertEquals(asset("beep_adzan.mp3"), last().getDataSource());
        assertTrue(last().isReallyPlaying());
    }

    @Test
    public void murrothalMutesTheVideoAndRunsItsCallbackUnlessStopped() {
        activity.myPlayer.play("clip.mp4");
        idle(10);
        ShadowMediaPlayer video = last();
        // The video plays at full volume until a murrothal starts.
        assertEquals(1f, video.getLeftVolume(), 0);

        // The murrothal file comes from the files dir and mutes the video. When it completes after
        // 1000 ms, its callback string is loaded into the web view.
        activity.myPlayer.playMurrothal("murrothal.mp3", "javascript:app.first();");
        assertEquals(file("murrothal.mp3"), last().getDataSource());
        assertEquals(0f, video.getLeftVolume(), 0);
        idle(1000);
        assertEquals("javascript:app.first();", shadowOf(activity.webView).getLastLoadedUrl());

        activity.myPlayer.playMurrothal("murrothal.mp3", "javascript:app.second();");
        // Stopping before completion means the second callback is never loaded, even after 2000
        // ms; the web view still shows the first.
        activity.myPlayer.stopMurrothal();
        idle(2000);
        assertEquals("javascript:app.first();", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void localAudioTakesAnAssetFirstThenTheFilesDir() throws Exception {
        // The volume is a percentage: 50 gives 0.5 and 80 gives 0.8. warn.mp3 is found among the
        // assets, and adzan.mp3 is read from the files dir instead.
        activity.myPlayer.playLocalAudio("warn.mp3", 50);
        assertEquals(asset("warn.mp3"), last().getDataSource());
        assertEquals(0.5f, last().getLeftVolume(), 0.001);

        activity.myPlayer.playLocalAudio("adzan.mp3", 80);
        assertEquals(file("adzan.mp3"), last().getDataSource());
        assertEquals(0.8f, last().getLeftVolume(), 0.001);
        assertTrue(last().isReallyPlaying());
    }
}
