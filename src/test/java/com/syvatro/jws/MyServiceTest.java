/*
 * Robolectric tests of MyService inside the running app. They cover the HTTP routes and hooks
 * through Box.get, the prayer-time calculation against reference times, and the new_user flag
 * surviving a relaunch. Each test leaves its controller in the field so that tearDown stops the
 * server.
 */
package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        Box.shutDown(controller);
    }

    private MainActivity bootBox() {
        Box.setAdb(true);
        controller = Box.launch();
        return Box.boot(controller);
    }

    @Test
    public void displayPageSettingsComeBackWithTodaysPrayerTimes() throws Exception {
        MainActivity activity = bootBox();
        // setMasjidName takes longitude before latitude, while prayerTimes below takes latitude
        // first; both calls use the same point and method 2.
        activity.theService.setMasjidName("Masjid Al-Ikhlas", "Jl. Merdeka 1", "en", 106.8456, -6.2088, 12, 19, 2, 36);

        JSONObject settings = new JSONObject(Box.get("/settings.json"));
        assertEquals("Masjid Al-Ikhlas", settings.getString("name"));
        assertEquals("Jl. Merdeka 1", settings.getString("address"));
        assertEquals(36, settings.getInt("font_size"));
        assertEquals(activity.displayWidth, settings.getInt("width"));
        // Computed from the current Calendar, as settingsJson does, so both use the same day
        // unless the test crosses midnight.
        String[] today = MyService.prayerTimes(Calendar.getInstance(), -6.2088, 106.8456, 2);
        assertEquals(today[0], settings.getJSONObject("times").getString("fajr"));
        assertEquals(today[4], settings.getJSONObject("times").getString("isha"));
    }

    @Test
    public void prayerTimesMatchAnIndependentSource() {
        // Reference: the adhan library with its method adjustments set to zero
        assertTimes("04:48 12:00 15:10 18:03 19:08", "Asia/Jakarta", 2026, 3, 20, -6.2088, 106.8456, 2);
        // Method 5 reads 90 as minutes after Maghrib: 19:06 plus 1:30 gives the expected 20:36.
        assertTimes("04:11 12:22 15:42 19:06 20:36", "Asia/Riyadh", 2026, 6, 21, 21.4225, 39.8262, 5);
    }

    private void assertTimes(String expected, String zone, int year, int month, int day, double lat, double lng, int method) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // clear drops the current time's fields, so only the date and noon set below count; the
        // zone offset is then taken at noon of that day.
        date.clear();
        date.set(year, month - 1, day, 12, 0);
        String[] want = expected.split(" ");
        String[] got = MyService.prayerTimes(date, lat, lng, method);
        for (int i = 0; i < want.length; i++) {
            // A tolerance of one minute absorbs rounding differences between the two calculations.
            assertTrue(want[i] + " vs " + got[i], Math.abs(minutes(want[i]) - minutes(got[i])) <= 1);
        }
    }

    private int minutes(String time) {
        // Expects hh:mm, so 04:48 gives 4 × 60 + 48 = 288.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    @Test
    public void hooksReachTheActivity() throws Exception {
        MainActivity activity = bootBox();

        assertEquals("OK", Box.get("/execjs?js=app.onStarted()"));
        // The script shows as evaluated only after the main looper runs, hence the idle before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app.onStarted()", shadowOf(activity.webView).getLastEvaluatedJavascript());

        Box.get("/reload");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:app.reloadJSON();", shadowOf(activity.webView).getLastLoadedUrl());

        String video = new File(activity.getFilesDir(), "a.mp4").getPath();
        // Registers a duration of 8000 ms and a frame at 4,000,000 µs, half of that duration, for
        // the video's path under the files dir.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 4000000,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        String jpeg = Box.get("/thumb?video=a.mp4&thumb=a.jpg");
        assertEquals(200, Box.status);
        File written = new File(activity.getFilesDir(), "a.jpg");
        assertTrue(written.length() > 0);
        // The HTTP body equals the file on disk when both are decoded the same way, so /thumb
        // served the file it wrote.
        assertEquals(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8), jpeg);

        // A name found in neither directory nor the assets gives 404.
        Box.get("/missing.txt");
        assertEquals(404, Box.status);

        Box.get("/exit");
        // /exit posts the finish to the main looper, so the test idles until the activity is
        // finishing.
        Box.waitUntil(activity::isFinishing);
    }

    @Test
    public void newUserStaysNewUntilRemovedAcrossRestart() {
        Box.setAdb(true);
        controller = Box.launch();
        // No settings file exists yet, so loadSettings yields an empty object and new_user
        // defaults to true.
        assertTrue(controller.get().theService.isNewUser());
        controller.get().theService.removeNewUser();
        controller.pause().stop().destroy();

        // The relaunch reads the file written by removeNewUser, which outlives the destroyed
        // activity.
        controller = Box.launch();
        assertFalse(controller.get().theService.isNewUser());
    }
}
