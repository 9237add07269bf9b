package com.syvatro.jws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The README's start command: launches MainActivity under Robolectric and keeps it running for
 * -Djws.seconds (default 600), the main looper idled in step with the clock, printing what the
 * activity shows. Surefire's default patterns skip this class; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("jws.seconds", "600"));
        ActivityController<MainActivity> controller = Box.launch();
        MainActivity activity = controller.get();
        String shown = "";
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            String now = "splash " + (activity.bgSplash.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", setup dialog " + (dialog != null && dialog.isShowing() ? "shown" : "not shown")
                    + ", WebView " + (activity.webView == null ? "not created" : "loaded " + shadowOf(activity.webView).getLastLoadedUrl());
            if (!now.equals(shown)) System.out.println("JWS: " + now);
            shown = now;
        }
        System.out.println("JWS: " + (activity.isFinishing() ? "finished" : "stopped after " + seconds + " s"));
        Box.shutDown(controller);
    }
}
