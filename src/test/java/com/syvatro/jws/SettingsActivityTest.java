/*
 * Checks the language flow from MainActivity's settings button to SettingsActivity and back. The
 * test starts MainActivity with Box.setAdb(true), Box.launch and Box.boot, and marks the player
 * initialized. It clicks settings and builds SettingsActivity from the captured intent. It then
 * picks the second language and hands the result back to MainActivity. Along the way it checks the
 * stored language, the finish with RESULT_OK, and the reload script that reaches the web view.
 */
package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Runs after every test so the activity started by Box.launch is shut down even when an
        // assertion fails.
        Box.shutDown(controller);
    }

    @Test
    public void aLanguageChosenInSettingsIsStoredAndThePageReloads() {
        Box.setAdb(true);
        controller = Box.launch();
        MainActivity activity = Box.boot(controller);
        activity.myPlayer.initialized();
        // Idling the main looper for a second runs the work posted during boot and initialization
        // before the button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.btnSettings.performClick();
        // Robolectric records the intent started for a result instead of launching the activity,
        // so the test builds SettingsActivity itself from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView languages = (ListView) shadowOf(settings).getContentView();
        assertEquals(0, languages.getCheckedItemPosition());
        // Item 0 is checked at first; clicking item 1 makes the player report "en" and finishes
        // the settings page with RESULT_OK.
        shadowOf(languages).performItemClick(1);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("en", activity.myPlayer.getLanguage());

        // Robolectric does not deliver results by itself, so the result is handed to MainActivity
        // against the same intent.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:app.reloadJSON();", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
