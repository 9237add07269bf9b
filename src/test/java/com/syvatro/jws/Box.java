package com.syvatro.jws;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: the box the app runs on, driven through MainActivity as it joins itself. */
public class Box {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** ADB on puts the app in development mode. */
    public static void setAdb(boolean on) {
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.ADB_ENABLED, on ? 1 : 0);
    }

    /** A box already set up: no setup dialog. */
    public static void setUpDone() {
        context().getSharedPreferences("com.syvatro.jws.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_completed", true).commit();
        try {
            Files.write(new File(context().getFilesDir(), MyService.SETTINGS_FILE).toPath(),
                    "{\"new_user\":false}".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets the boot delay pass and waits until the WebView loads the page. */
    public static MainActivity boot(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitUntil(() -> activity.webView != null && shadowOf(activity.webView).getLastLoadedUrl() != null);
        return activity;
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Stops the app's server so that port 1995 is free for the next test. */
    public static void shutDown(ActivityController<MainActivity> controller) {
        if (controller != null && controller.get().theService != null) controller.get().theService.stopService();
    }

    public static int status;

    /** GET from the app's server; the status lands in {@link #status}. */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1995" + path).openConnection();
        status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
