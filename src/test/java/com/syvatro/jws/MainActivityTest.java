package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept in a field so that tearDown reaches whichever activity a test launched last.
     */
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        Box.shutDown(controller);
    }

    /**
     * Advances the paused main looper's clock by one second, running work posted with a delay up
     * to then.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startUpServesAndLoadsThePageThenHidesTheSplash() throws Exception {
        controller = Box.launch();
        MainActivity activity = controller.get();
        // The splash is shown from creation until the page reports itself initialized.
        assertEquals(View.VISIBLE, activity.bgSplash.getVisibility());

        Box.boot(controller);
        assertEquals("http://127.0.0.1:1995/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // The served page contains the player.initialized() call that the test then makes
        // directly.
        assertTrue(Box.get("/index.html").contains("player.initialized()"));

        // Called by the test in place of the page's JavaScript; the splash and image are hidden
        // only once the looper runs the posted work.
        activity.myPlayer.initialized();
        tick();
        assertEquals(View.GONE, activity.bgSplash.getVisibility());
        assertEquals(View.GONE, activity.imageView.getVisibility());
    }

    @Test
    public void backStopsTheServerBlanksThePageAndFinishesAfterASecond() throws Exception {
        // ADB on selects development mode, which skips the setup dialog so that boot can reach the
        // page.
        Box.setAdb(true);
        controller = Box.launch();
        MainActivity activity = Box.boot(controller);

        activity.onKeyUp(KeyEvent.KEYCODE_PROG_YELLOW, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_YELLOW));
        assertEquals("javascript:window.sendyellow();", shadowOf(activity.webView).getLastLoadedUrl());

        // Back stops the server and blanks the page at once, but isFinishing stays false until one
        // more second of looper time has passed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        try {
            Box.get("/index.html");
            throw new AssertionError("server still answers");
        } catch (IOException expected) {
        }
        assertFalse(activity.isFinishing());
        tick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOffFinishes() {
        Box.setAdb(true);
        controller = Box.launch();
        PowerManager power = (PowerManager) controller.get().getSystemService(Context.POWER_SERVICE);
        // With the screen reported as not interactive, one second of looper time is enough for the
        // activity to finish itself.
        shadowOf(power).setIsInteractive(false);
        tick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void localLinksStayInTheWebViewOthersOpenOutside() {
        Box.setAdb(true);
        controller = Box.launch();
        MainActivity activity = Box.boot(controller);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Drops intents started during start-up, so that only those caused by the URLs below are
        // seen.
        shadowOf(activity).clearNextStartedActivities();

        // Both URLs return true, so the client handles them: the local one loads in the WebView,
        // and the outside one starts an ACTION_VIEW intent while the WebView keeps its page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1:1995/other.html"));
        assertEquals("http://127.0.0.1:1995/other.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
        assertEquals("http://127.0.0.1:1995/other.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void overlayPermissionIsAskedForOnce() {
        // setUpDone skips the setup dialog without ADB, so the normal start-up asks for the
        // overlay permission.
        Box.setUpDone();
        controller = Box.launch();
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        controller.pause().stop().destroy();

        // A second launch after the first is destroyed starts nothing, so the request is
        // remembered across activities.
        controller = Box.launch();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void developmentModeSkipsSetupAndShowsSettingsOnceInitialized() throws Exception {
        Box.setAdb(true);
        controller = Box.launch();
        // No dialog exists after launch, because development mode skips setup.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity activity = Box.boot(controller);
        // The settings button stays hidden until the page reports itself initialized.
        assertEquals(View.GONE, activity.btnSettings.getVisibility());

        activity.myPlayer.initialized();
        tick();
        assertEquals(View.VISIBLE, activity.btnSettings.getVisibility());
    }
}
