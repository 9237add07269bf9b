/*
 * Runs a NanoHTTPD server for the display page and keeps the JSON settings file that the page
 * reads. startService stores the paths, screen size and VideoThumb, then starts a Server whose
 * serve method routes each request. /settings.json merges the stored settings with the screen
 * size, version, today's date and the prayer times that prayerTimes computes from latitude,
 * longitude and method. The hook paths call VideoThumb, and any other path is read from rootPath,
 * then downloadPath, then the assets. The settings file is read and rewritten whole on each
 * access, and every non-private method that touches it is synchronized, so the server threads and
 * the UI never interleave a read-modify-write.
 */
package com.syvatro.jws;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local web server: serves the display page from the assets, /settings.json (the stored
 * settings with today's prayer times), files from rootPath then downloadPath, and the hooks that
 * VideoThumb hands on to the activity. The settings are kept in the app's files dir.
 */
public class MyService {

    static final String TAG = "MyService";
    /**
     * File name inside rootPath, or inside the activity's files dir before startService has set
     * rootPath; Box writes the same name to preset a finished setup.
     */
    static final String SETTINGS_FILE = "jws_settings.json";

    // Fajr angle, Isha angle (for Makkah: minutes after Maghrib), Maghrib angle, by method index
    static final double[][] METHODS = {
            {20, 18, 0.833}, // 0 manual
            {20, 18, 0.833}, // 1 Kemenag
            {18, 17, 0.833}, // 2 MWL
            {15, 15, 0.833}, // 3 ISNA
            {19.5, 17.5, 0.833}, // 4 Egypt
            {18.5, 90, 0.833}, // 5 Makkah: Isha 90 min after Maghrib
            {18, 18, 0.833}, // 6 Karachi
            {17.7, 14, 4.5}, // 7 Tehran
            {16, 14, 4}, // 8 Jafari
    };
    /**
     * Row of METHODS whose second column prayerTimes reads as minutes after Maghrib instead of an
     * angle, so 90 adds 1.5 hours.
     */
    static final int MAKKAH = 5;

    /**
     * Set only after a successful start and cleared by stopService, so a non-null value means a
     * server is listening.
     */
    private Server server;
    /**
     * Searched first by serveFile, and the home of the settings file once startService has run.
     */
    private String rootPath;
    /**
     * Second directory serveFile searches, after rootPath and before the assets.
     */
    private String downloadPath;
    /**
     * Width, height and version are not kept in the settings file; settingsJson adds them to each
     * /settings.json answer.
     */
    private int width;
    private int height;
    private String version;
    /**
     * Receives the /reload, /exit, /execjs and /thumb hooks; its activity also supplies the
     * AssetManager.
     */
    private VideoThumb videoThumb;
    /**
     * Last fallback of serveFile, for names found in neither directory.
     */
    private AssetManager assets;

    /**
     * Name served for the bare / path, looked up like any other file.
     */
    public String getIndex() {
        return "index.html";
    }

    /**
     * Restarts rather than stacks: a running server is stopped first, so a second call can reuse
     * the port. Returns false with no server left when binding fails, and calls videoThumb.ready
     * only after the server is listening.
     */
    public synchronized boolean startService(int port, String rootPath, String downloadPath, int width, int height,
                                             ContentResolver contentResolver, VideoThumb videoThumb, String version) {
        stopService();
        this.rootPath = rootPath;
        this.downloadPath = downloadPath;
        this.width = width;
        this.height = height;
        this.version = version;
        this.videoThumb = videoThumb;
        // Set before the server starts, because requests can arrive as soon as start returns.
        assets = videoThumb.mainActivity.getAssets();
        Server newServer = new Server(port);
        try {
            // The second argument makes the listener threads daemons, and NanoHTTPD serves each
            // request on its own thread, which is why the settings methods are synchronized.
            newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "Server can't start on port " + port, e);
            return false;
        }
        server = newServer;
        Log.d(TAG, "Serving on port " + port);
        videoThumb.ready();
        return true;
    }

    /**
     * Same as startService apart from the log line; its boolean result is dropped.
     */
    public void startServiceDev(int port, String rootPath, String downloadPath, int width, int height,
                                ContentResolver contentResolver, VideoThumb videoThumb, String version) {
        Log.d(TAG, "Development mode");
        startService(port, rootPath, downloadPath, width, height, contentResolver, videoThumb, version);
    }

    /**
     * Does nothing when no server is running; once it returns, the port can be bound again by the
     * next startService.
     */
    public synchronized void stopService() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * True until removeNewUser has saved new_user as false; a missing or unparseable file counts
     * as a new user, because loadSettings then returns an empty object.
     */
    public synchronized boolean isNewUser() {
        return loadSettings().optBoolean("new_user", true);
    }

    /**
     * Read-modify-write of the whole file: other keys survive because the loaded object is changed
     * and written back.
     */
    public synchronized void removeNewUser() {
        JSONObject settings = loadSettings();
        try {
            settings.put("new_user", false);
        } catch (JSONException e) {
            Log.e(TAG, "Bad setting", e);
        }
        saveSettings(settings);
    }

    /**
     * Overwrites these nine keys and keeps every other stored key, such as new_user. Longitude
     * comes before latitude here, the reverse of prayerTimes.
     */
    public synchronized void setMasjidName(String name, String address, String lang, double lng, double lat,
                                           int kodeProv, int kodeKota, int method, int fontSize) {
        JSONObject settings = loadSettings();
        try {
            settings.put("name", name);
            settings.put("address", address);
            settings.put("lang", lang);
            settings.put("longitude", lng);
            settings.put("latitude", lat);
            settings.put("kode_prov", kodeProv);
            settings.put("kode_kota", kodeKota);
            settings.put("method", method);
            settings.put("font_size", fontSize);
        } catch (JSONException e) {
            // put throws only for a NaN or infinite number; the keys put before it are still
            // saved.
            Log.e(TAG, "Bad setting", e);
        }
        saveSettings(settings);
    }

    private File settingsFile() {
        // isNewUser() runs before startService: the files dir comes from the activity then
        File dir = rootPath != null ? new File(rootPath) : MainActivity.instance.getFilesDir();
        return new File(dir, SETTINGS_FILE);
    }

    /**
     * Returns a fresh object on each call, so callers may change it. A missing file, unreadable
     * bytes or invalid JSON all give an empty object, so every opt default applies.
     */
    private JSONObject loadSettings() {
        File file = settingsFile();
        try {
            if (file.isFile())
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Settings unreadable", e);
        }
        return new JSONObject();
    }

    /**
     * Replaces the file's whole content; a failed write is only logged, so callers cannot tell
     * that it failed.
     */
    private void saveSettings(JSONObject settings) {
        try (FileOutputStream out = new FileOutputStream(settingsFile())) {
            out.write(settings.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Settings not saved", e);
        }
    }

    /**
     * Builds the /settings.json body from a loaded copy, so width, height, version, date and times
     * are never written back to the file.
     */
    synchronized JSONObject settingsJson() throws JSONException {
        JSONObject settings = loadSettings();
        settings.put("width", width);
        settings.put("height", height);
        settings.put("version", version);
        Calendar today = Calendar.getInstance();
        // Date in the device's default time zone, with Locale.US so the digits stay ASCII whatever
        // the device language.
        settings.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime()));
        // Fixed default coordinates stand in until a location has been saved; method defaults to
        // row 0.
        String[] times = prayerTimes(today, settings.optDouble("latitude", -6.37),
                settings.optDouble("longitude", 107.51), settings.optInt("method", 0));
        JSONObject jsonTimes = new JSONObject();
        String[] names = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
        // names follows the order of the array prayerTimes returns; changing one order without the
        // other mislabels the times.
        for (int i = 0; i < names.length; i++) jsonTimes.put(names[i], times[i]);
        settings.put("times", jsonTimes);
        return settings;
    }

    /**
     * Fajr, Dhuhr, Asr, Maghrib and Isha (hh:mm) on the given day, in its time zone, for a method index
     * of the setup dialog.
     */
    static String[] prayerTimes(Calendar day, double lat, double lng, int method) {
        // An index outside 0 to 8 falls back to row 0 instead of throwing.
        double[] params = METHODS[method >= 0 && method < METHODS.length ? method : 0];
        // Offset in hours at this instant, daylight saving included: 25,200,000 ms gives 7.0.
        double timeZone = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;
        // Julian date of the day's 0 h, moved back by longitude/360 days (106.8456 gives about
        // 0.2968), so the day fractions added below refer to local mean time.
        double jDate = julianDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))
                - lng / (15 * 24.0);
        // The fractions 5, 12, 13 and 18 hours only set where the sun's declination and equation
        // of time are sampled for each time.
        double fajr = sunAngleTime(jDate, lat, params[0], 5 / 24.0, true);
        double dhuhr = midDay(jDate, 12 / 24.0);
        double asr = asrTime(jDate, lat, 13 / 24.0);
        double maghrib = sunAngleTime(jDate, lat, params[2], 18 / 24.0, false);
        // For Makkah, params[1] is 90, read as minutes: Isha is Maghrib plus 1.5 h, so 19:06 gives
        // 20:36.
        double isha = method == MAKKAH ? maghrib + params[1] / 60
                : sunAngleTime(jDate, lat, params[1], 18 / 24.0, false);
        double[] times = {fajr, dhuhr, asr, maghrib, isha};
        String[] formatted = new String[times.length];
        for (int i = 0; i < times.length; i++) {
            // Raw times are local mean time; adding the zone offset and subtracting lng/15 gives
            // clock time, and 0.5/60 adds half a minute so the floors below round to the nearest
            // minute. Example: 12.125 + 7 - 7.123 + 0.0083 = 12.0103, which prints 12:00. fix
            // wraps anything past midnight into 0..24.
            double t = fix(times[i] + timeZone - lng / 15 + 0.5 / 60, 24);
            int hours = (int) Math.floor(t);
            // Example: t = 18.0583 gives hours 18 and floor(0.0583 × 60) = 3, so 18:03. A NaN
            // time, from acos outside -1..1, casts to 0 and prints 00:00.
            int minutes = (int) Math.floor((t - hours) * 60);
            formatted[i] = String.format(Locale.US, "%02d:%02d", hours, minutes);
        }
        return formatted;
    }

    /**
     * Julian date at 0 h of a Gregorian day. January and February count as months 13 and 14 of the
     * previous year, so leap days fall at the end of the counted year. b is the Gregorian century
     * correction, and -1524.5 leaves a .5 fraction because Julian days begin at noon.
     */
    private static double julianDate(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    // Sun's declination (degrees) and equation of time (hours) at a Julian date
    private static double[] sunPosition(double jd) {
        // d counts days from the J2000.0 epoch. g, q and l are degrees wrapped into 0..360 and e
        // is the obliquity in degrees, all fed to the degree-based sin and cos helpers.
        double d = jd - 2451545.0;
        double g = fix(357.529 + 0.98560028 * d, 360);
        double q = fix(280.459 + 0.98564736 * d, 360);
        double l = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
        double e = 23.439 - 0.00000036 * d;
        // atan2 keeps the right ascension in the correct quadrant; dividing by 15 turns degrees
        // into hours.
        double ra = Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15;
        // Equation of time in hours. When only one side has wrapped, the difference is near ±24,
        // and fix in midDay removes that.
        double eqt = q / 15 - fix(ra, 24);
        double decl = Math.toDegrees(Math.asin(sin(e) * sin(l)));
        return new double[]{decl, eqt};
    }

    /**
     * Solar noon in local mean time: 12 minus the equation of time sampled at jDate + time, so
     * -0.125 h gives 12.125.
     */
    private static double midDay(double jDate, double time) {
        return fix(12 - sunPosition(jDate + time)[1], 24);
    }

    // Time at which the sun is the given angle below the horizon, before (ccw) or after noon
    private static double sunAngleTime(double jDate, double lat, double angle, double time, boolean ccw) {
        double decl = sunPosition(jDate + time)[0];
        double noon = midDay(jDate, time);
        // Hour angle in hours from cos H = (-sin angle - sin decl · sin lat) / (cos decl · cos
        // lat). Here angle is the depression below the horizon, so a negative angle lies above it.
        // When the sun never reaches that angle, acos gives NaN.
        double t = Math.toDegrees(Math.acos((-sin(angle) - sin(decl) * sin(lat)) / (cos(decl) * cos(lat)))) / 15;
        // ccw subtracts the hour angle for a morning time such as Fajr; Maghrib, Isha and Asr add
        // it.
        return noon + (ccw ? -t : t);
    }

    // Asr at shadow factor 1
    private static double asrTime(double jDate, double lat, double time) {
        double decl = sunPosition(jDate + time)[0];
        // Altitude at which a shadow equals the object's height plus its noon shadow, arccot(1 +
        // tan|lat - decl|). It is negated because sunAngleTime takes a depression; at lat = decl
        // it is -45°.
        double angle = -Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
        return sunAngleTime(jDate, lat, angle, time, false);
    }

    /**
     * These helpers take degrees, unlike Math's, so the formulas above can stay in degrees.
     */
    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    // a brought into [0, range)
    private static double fix(double a, double range) {
        // Floor-based wrap that also handles negatives: fix(-1, 24) = -1 - 24 × floor(-1/24) = 23,
        // and fix(370, 360) = 10.
        return a - range * Math.floor(a / range);
    }

    /**
     * Reads the enclosing service's paths, assets and videoThumb, which startService sets before
     * it creates the server.
     */
    private class Server extends NanoHTTPD {

        Server(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The path without its query string; query values come from params.
            String uri = session.getUri();
            Map<String, List<String>> params = session.getParameters();
            try {
                // Routes on the exact path, so any other spelling of a hook path, or one with a
                // trailing slash, falls to default and is looked up as a file.
                switch (uri) {
                    case "/settings.json":
                        return newFixedLengthResponse(Response.Status.OK, "application/json", settingsJson().toString());
                    case "/reload":
                        videoThumb.reload();
                        return newFixedLengthResponse("OK");
                    case "/exit":
                        // callFinish touches views
                        new Handler(Looper.getMainLooper()).post(videoThumb::exitapp);
                        return newFixedLengthResponse("OK");
                    case "/execjs":
                        // A missing js parameter passes an empty string, because param never
                        // returns null.
                        videoThumb.execjs(param(params, "js"));
                        return newFixedLengthResponse("OK");
                    case "/thumb":
                        // Called before serveFile, so the answer is whatever file then exists
                        // under the thumb name, or 404.
                        videoThumb.createVideoThumb(param(params, "video"), param(params, "thumb"));
                        return serveFile(param(params, "thumb"));
                    case "/":
                        return serveFile(getIndex());
                    default:
                        // Strips the leading slash; the rest, subdirectories included, is resolved
                        // against rootPath, then downloadPath, then the assets.
                        return serveFile(uri.substring(1));
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to serve " + uri, e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
        }

        /**
         * First value of a query parameter, or an empty string when it is absent or has no value.
         */
        private String param(Map<String, List<String>> params, String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        /**
         * The MIME type comes from the name's extension. Files are sent with their length, while
         * assets go out chunked because the asset stream gives no length here.
         */
        private Response serveFile(String name) throws IOException {
            String mime = getMimeTypeForFile(name);
            // A file in rootPath hides one of the same name in downloadPath, and both hide an
            // asset, so a file can replace the bundled index.html.
            for (String dir : new String[]{rootPath, downloadPath}) {
                File file = new File(dir, name);
                if (file.isFile())
                    return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
            }
            InputStream asset;
            try {
                // open throws IOException for a missing asset, the only path that yields 404.
                asset = assets.open(name);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + name);
            }
            return newChunkedResponse(Response.Status.OK, mime, asset);
        }
    }
}
