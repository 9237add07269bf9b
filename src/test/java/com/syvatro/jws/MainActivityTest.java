package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        Box.shutDown(controller);
    }

    @Test
    public void startUpServesAndLoadsThePageThenHidesTheSplash() throws Exception {
        controller = Box.launch();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.bgSplash.getVisibility());

        Box.boot(controller);
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:1995/index.html", url);
        assertTrue(Box.get("/index.html").contains("myPlayer"));

        activity.myPlayer.initialized();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.bgSplash.getVisibility());
        assertEquals(View.GONE, activity.imageView.getVisibility());
    }
}
