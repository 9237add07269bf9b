package com.syvatro.jws;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * The activity is itself the error, completion, prepared and info listener of the video view's
 * IMediaPlayer, so every stream callback lands in the methods below; the SeekBar callbacks are
 * empty.
 */
public class MainActivity extends FragmentActivity implements IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance being destroyed does not wipe a newer one's reference.
     */
    static MainActivity instance;
    /**
     * Display names for the language spinner. Position maps to a language code in both
     * LanguageSpinnerListener and the OK handler (0 id, 1 en, 2 ar, 3 bs, 4 fr, 5 de, 6 tr), so
     * reordering this array also means changing both of those mappings and the preselection code
     * in showDaftar.
     */
    static final String[] LANGUAGE_NAMES = {"Indonesia", "English", "\ufe8e\ufee0\ufecb\ufeae\ufe92\ufef3\ufe93", "Bosnian", "French", "Germany", "Turkiye"};

    /**
     * One client shared by the process; pushRegistration enqueues its POST here, so the call runs
     * on OkHttp's own threads.
     */
    public static OkHttpClient httpClient = new OkHttpClient();
    static final String TAG = "MainActivity";
    /**
     * After onCreate's snapping and width adjustments these hold the layout size used for the main
     * layout, every video placement method, the WebView initial scale and the service start
     * arguments.
     */
    int displayWidth;
    int displayHeight;

    /**
     * Stays empty until onServiceStartedUi stores the local server URL; doLoadWebpageUrl skips an
     * empty value, while the Daftar dismiss handler loads it only if the WebView exists.
     */
    String webpageUrl = "";
    String appVersion;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Matched in onRequestPermissionsResult to re-run the location lookup after the user grants
     * access.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1001;
    /**
     * Set by Play to the resolved path; an empty value means Play has never run, and the prepared,
     * completion and error callbacks then skip notifying the page.
     */
    String currentMediaUrl = "";
    ImageView imageView = null;
    ImageView bgSplash = null;
    /**
     * Holds at most one short audio clip at a time: every MyPlayer audio method stops and releases
     * the previous player before creating a new one, and performCleanup releases the last.
     */
    MediaPlayer soundPlayer;
    /**
     * The default video rectangle is given in 1920x1080 reference units; onCreate scales these
     * four values to the real display, and exitFullscreen restores the video view to the scaled
     * rectangle.
     */
    int videoViewWidth = 1920;
    int videoViewHeight = 1080;
    int videoViewTop = 0;
    int videoViewLeft = 0;

    Button btnSettings = null;

    WebView webView = null;
    StretchVideoView videoView = null;
    FrameLayout mainLayout = null;
    ActionBar actionBar = null;
    /**
     * Written on the background service thread and read by the timer on the main thread to decide
     * whether the settings button becomes visible once the page reports it is ready.
     */
    boolean isDevelopmentMode = false;

    /**
     * Filled once from the bundled JSON by loadKemenagData and sorted by name; the province
     * spinner adapter wraps this list directly, so spinner positions index into it.
     */
    private List<Province> provinceList = new ArrayList<>();
    /**
     * Keyed by the province's JSON key (Province.id), each value is that province's city list
     * sorted by name.
     */
    private Map<String, List<City>> cityMap = new HashMap<>();

    /**
     * Created in onCreate before any isNewUser check and used from both the UI thread and the
     * background start thread.
     */
    MyService theService = null;

    // player events
    static final int NOERROR_EVENT = 0;
    /**
     * Values stored in lastEvent by the player callbacks: EOF on completion, INFO on info, PLAY
     * after prepare, NOTFOUND on error; NOERROR is set by Play before each start.
     */
    static final int EOF_EVENT = 1;
    static final int INFO_EVENT = 2;
    static final int PLAY_EVENT = 4;
    static final int NOTFOUND_EVENT = 5;
    /**
     * Set true by the bridge's initialized() on a WebView thread and consumed by the timer, which
     * hides the splash views and resets it to false so the hiding runs once per report.
     */
    boolean pageInitialized = false;

    /**
     * The player handed over in onPrepared; it is cleared on completion, error and reload, and
     * every bridge method that touches it checks for null first, so null means no prepared stream.
     */
    IMediaPlayer mediaPlayer = null;

    // Instance variables for Daftar Dialog to allow async updates
    private EditText dialogAddressField;
    /**
     * Assigned each time showDaftar inflates a dialog and never cleared, so location callbacks and
     * the geocoder thread can still write to the last dialog's fields after showDaftar has
     * returned.
     */
    private EditText dialogLatitudeField;
    private EditText dialogLongitudeField;

    /**
     * Tracks the most recent player event; onInfo only upgrades it from NOERROR or INFO, so a
     * later info event never hides a completion, prepare or error.
     */
    int lastEvent = 0;

    /**
     * Read once in onCreate from the music stream.
     */
    int volume = 0;
    int maxVolume = 0;
    MyPlayer myPlayer;
    PowerManager powerManager;
    /**
     * Guard for the enter* methods: once set, further enter* calls return at once until
     * exitFullscreen, setViewPort or a reload clears it.
     */
    boolean isFullscreen = false;
    /**
     * Written by updatePlaybackState and by the bridge's setStreaming, and returned to the page by
     * the bridge's isStreaming.
     */
    boolean isStreaming = false;
    /**
     * Keeps showDaftar from stacking two dialogs, since both onCreate and the background start
     * thread may ask for it; the dialog's dismiss listener clears it.
     */
    boolean isDaftarShowing = false;

    /**
     * Set by reloadWebView, possibly from another thread, and handled on the next timer tick, so a
     * reload happens at most about one second after the request.
     */
    boolean needReload = false;
    /**
     * Kept as one instance so postDelayed and removeCallbacks in performCleanup refer to the same
     * Runnable; a fresh method reference each time could not be removed.
     */
    private final Runnable checkNeedReload = this::doCheckNeedReload;
    Handler timerHandler;

    boolean reloaded = false;
    boolean isBlank = false;
    boolean topWin = true;
    Date lastBack = new Date();
    /**
     * Set by the bridge's setMute; onPrepared reads it so a stream prepared while muted starts
     * silent.
     */
    boolean videoMuted = false;
    /**
     * Created once by createMediaSession and released in performCleanup; updatePlaybackState and
     * the artwork target skip it while null.
     */
    MediaSession session;

    /**
     * Posted to the WebView after it is created so loading starts from the WebView's message queue
     * rather than inside setupWebView.
     */
    private final Runnable loadWebpageUrlRunnable = this::doLoadWebpageUrl;
    private final Runnable reloadJsonRunnable = this::doReloadJson;

    /**
     * Passed to the service start calls; when the package lookup fails the fixed string "1.3.3" is
     * returned instead.
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return (packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.3.3";
        }
    }

    /**
     * Treats the device as in development mode when either the ADB or the developer-options global
     * setting equals 1 (missing settings read as 0). Development mode skips the screen-size
     * adjustments and the forced registration dialog and starts the development service variant.
     */
    boolean AdbEnabled() {
        try {
            boolean adbEnabled = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1;

            boolean devEnabled = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;

            if (adbEnabled || devEnabled) {
                return true;
            }
            return false;
        } catch (Exception err) {
            // Assume enabled if check fails
        }
        return true;
    }

    /**
     * Applies the saved language before any resources are looked up, so strings read in onCreate
     * and the dialog's initial texts use it; the code defaults to "id". It also sets the JVM
     * default locale, which reverseGeocode later passes to the Geocoder.
     */
    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences prefs = base.getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
        String lang = prefs.getString("language", "id"); // Default to Indonesian
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = base.getResources().getConfiguration();
        config.setLocale(locale);
        Context newContext = base.createConfigurationContext(config);
        super.attachBaseContext(newContext);
    }

    /**
     * Builds the whole screen: hides system bars, keeps the screen on, sizes the layout to the
     * snapped display size, wires the video listeners, creates the media session and the service,
     * optionally opens the registration dialog, then starts the background service after a delay
     * and schedules the first timer tick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // create static instance for other class
        instance = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // hide system UI
        View decorView = getWindow().getDecorView();
        // Hiding both the navigation and status bars gives the page the full display.
        if (decorView != null) {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (actionBar != null) {
            actionBar.hide();
        }

        // Disable autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (decorView != null) {
                decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        }

        // Keeps the display on while this activity is in front; the timer finishes the activity if
        // the device becomes non-interactive anyway.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The splash image and background stay visible until the page calls initialized() and the
        // timer hides them.
        bgSplash = findViewById(R.id.bgSplash);
        bgSplash.setVisibility(View.VISIBLE);

        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);

        // get display size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the current window bounds give the size; older versions use the
            // default display's metrics below.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            int width = bounds.width();
            int height = bounds.height();
            Log.d(TAG, "Width: " + width + ", Height: " + height);
            displayHeight = height;
            displayWidth = width;

        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayWidth = displayMetrics.widthPixels;
            displayHeight = displayMetrics.heightPixels;

        }

        // Heights slightly below a standard size are snapped up so the branches below match: for
        // example 1008 becomes 1080 and 688 becomes 720, while anything at or below 1000 and
        // outside 672 to 719 is left as is.
        if (displayHeight > 1000 && displayHeight < 1080) displayHeight = 1080;
        else if (displayHeight >= 672 && displayHeight < 720)
            displayHeight = 720;

        // Only production devices get these adjustments. The width test uses integer division, so
        // 2400x1080 gives 2 and is narrowed by 120 to 2280, whereas 2100x1080 gives 1 and stays
        // 2100; at 720 the trim is 80 pixels.
        if (!AdbEnabled()) {

            if (displayHeight == 1080) {

                int adjustedWidth = displayWidth;
                if (displayWidth / displayHeight >= 2) adjustedWidth -= 120; // aspect ratio of 2:1 or wider
                displayWidth = adjustedWidth;
                videoViewWidth = 1920; // full width in the 1920x1080 units scaled below
                videoViewTop = 0;
                videoViewLeft = 0;

            } else if (displayHeight == 720) {
                int adjustedWidth = displayWidth;
                if (displayWidth / displayHeight >= 2) adjustedWidth -= 80;
                displayWidth = adjustedWidth;
                videoViewWidth = 1920; // full width in the 1920x1080 units scaled below
                videoViewTop = 0;
                videoViewLeft = 0;

            } else if (displayHeight == 576) {
                // At 576 lines the width is forced to 720, or 1024 when the reported width is at
                // least 1000, whatever the real width was.
                int adjustedWidth = 720;
                if (displayWidth >= 1000) adjustedWidth = 1024;
                displayWidth = adjustedWidth;
                videoViewWidth = 1920; // full width in the 1920x1080 units scaled below
                videoViewHeight = 1080;
                videoViewTop = 0;
                videoViewLeft = 0;
            }
        }

        // The root layout is sized to the adjusted display, so a narrowed width leaves the
        // remaining pixels outside the content.
        mainLayout = findViewById(R.id.main_browse_fragment);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        params.width = displayWidth;
        params.height = displayHeight;
        mainLayout.setLayoutParams(params);

        // Resize based on actual resolution
        videoViewWidth = (videoViewWidth * displayWidth) / 1920;
        videoViewHeight = (videoViewHeight * displayHeight) / 1080;
        videoViewTop = (videoViewTop * displayHeight) / 1080;
        videoViewLeft = (videoViewLeft * displayWidth) / 1920;

        Log.d(TAG, "Display: " + displayWidth + "x" + displayHeight);
        Log.d(TAG, "VideoView: " + videoViewWidth + "x" + videoViewHeight + " at " + videoViewLeft + "," + videoViewTop);

        // app version
        try {
            // appVersion is only set when a version name exists; otherwise it stays null and goes
            // into the registration JSON as such.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null)
                appVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        // AUDIO
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // VIDEO
        videoView = findViewById(R.id.movie);
        // No media controller is attached; the activity handles every player callback itself and
        // the page drives playback through the bridge.
        videoView.setMediaController(null);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.requestFocus();
        videoView.setOnPreparedListener(this);
        videoView.setOnInfoListener(this);

        // Registered during onCreate because AndroidX requires result launchers to be registered
        // before the activity starts; an OK result from the settings screen hides the action bar
        // again.
        settingsResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                ActionBar bar = getActionBar();
                if (bar != null) {
                    bar.hide();
                }
            }
        });

        // The button only becomes visible in development mode, after the page reports it is
        // initialized.
        btnSettings = findViewById(R.id.settings);
        btnSettings.setOnClickListener(v -> openSettings());

        // The public downloads folder path is handed to both service start variants.
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        createMediaSession();

        // Must exist before the isNewUser check just below and before the delayed background start
        // uses it.
        theService = new MyService();

        // Polled by every timer tick; a non-interactive screen ends the activity.
        powerManager = (PowerManager) getSystemService(MainActivity.POWER_SERVICE);


        // check if it is a new user
        SharedPreferences prefs = getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
        // setup_completed is written only when the registration dialog's OK button is pressed, so
        // cancelling leaves the dialog due again next launch.
        boolean setupCompleted = prefs.getBoolean("setup_completed", false);

        // Show Daftar if New User OR Setup NOT Completed, UNLESS Dev Mode;
        // otherwise request overlay permission once
        if (!AdbEnabled() && (theService.isNewUser() || !setupCompleted)) {

            // Production devices show the dialog for a new user or when setup never completed;
            // otherwise, on API 29 and later, overlay permission is asked for once, with the
            // prompt flag saved before launching so even a failed launch is not retried.
            showDaftar();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)
                && !prefs.getBoolean("overlay_prompted", false)) {
            prefs.edit().putBoolean("overlay_prompted", true).apply();
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fast Boot Optimization
        boolean isFastBoot = getIntent().getBooleanExtra("from_boot", false) || SystemClock.elapsedRealtime() < 120000; // < 2 mins uptime

        // Started with from_boot, or within 120000 ms of device uptime, the service start waits 10
        // seconds; otherwise it waits 1 second.
        long delay = isFastBoot ? 10000 : 1000;

        if (isFastBoot) {
            Log.d(TAG, "Device booted recently (" + SystemClock.elapsedRealtime() + "ms ago). Applying " + delay + "ms boot delay for WebView...");
        }

        // The service is started from the main looper after the delay but does its work on a new
        // thread, so the UI thread never blocks on the server.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startBackgroundService(downloadDirectory);
        }, delay);

        // INTERVAL: timer event
        timerHandler = new Handler(Looper.getMainLooper());
        // First tick one second from now; doCheckNeedReload reschedules itself until cleanup
        // starts.
        timerHandler.postDelayed(checkNeedReload, 1000);

    } // onCreate

    // Custom Media Session Callback to debug media button clicks
    private static class CustomMediaSessionCallback extends MediaSession.Callback {
        /**
         * Logs media button traffic only. onMediaButtonEvent returns false without calling super,
         * so the key is reported as unhandled and the base class's dispatch to onPlay or onPause
         * does not run from here.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            Log.d(TAG, "onMediaButtonEvent called: " + mediaButtonIntent);
            return false;
        }

        @Override
        public void onPause() {
            Log.d(TAG, "onPause called (media button pressed)");
            super.onPause();
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay called (media button pressed)");
            super.onPlay();
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop called (media button pressed)");
            super.onStop();
        }
    }

    /**
     * Receives network location fixes for the registration dialog; static with an explicit
     * activity reference. On the first fix it fills both coordinate fields, asks for an address
     * only if the address field is still empty, and then unregisters itself, so it handles at most
     * one update.
     */
    private static class NetworkLocationListener implements LocationListener {
        private final MainActivity activity;
        private final LocationManager locationManager;

        NetworkLocationListener(MainActivity activity, LocationManager locationManager) {
            this.activity = activity;
            this.locationManager = locationManager;
        }

        @Override
        public void onLocationChanged(@NonNull Location location) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            if (activity.dialogLatitudeField != null) {
                activity.dialogLatitudeField.setText(String.valueOf(lat));
            }
            if (activity.dialogLongitudeField != null) {
                activity.dialogLongitudeField.setText(String.valueOf(lng));
            }
            activity.reverseGeocode(lat, lng, true);

            // Stop listening once we got a fix
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    }

    /**
     * Parses the bundled province and city JSON of the form {provinceKey: {name, kabko: {cityKey:
     * {name}}}} into provinceList and cityMap. A non-empty list makes it return at once, so the
     * file is read at most once per activity; on any exception, whatever was parsed so far stays
     * and the error is only printed.
     */
    private void loadKemenagData() {
        if (!provinceList.isEmpty()) return; // Data already loaded
        try {
            InputStream is = getAssets().open("kemenag_prov_kabko.json");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) baos.write(buffer, 0, n);
            is.close();
            String json = baos.toString("UTF-8");

            JSONObject jObject = new JSONObject(json);
            Iterator<String> provKeys = jObject.keys();
            while (provKeys.hasNext()) {
                String pKey = provKeys.next();
                JSONObject pObj = jObject.getJSONObject(pKey);
                String pName = pObj.getString("name");
                Province province = new Province(pKey, pName);
                provinceList.add(province);

                JSONObject kabkoObj = pObj.getJSONObject("kabko");
                List<City> cities = new ArrayList<>();
                Iterator<String> cityKeys = kabkoObj.keys();
                while (cityKeys.hasNext()) {
                    String cKey = cityKeys.next();
                    JSONObject cObj = kabkoObj.getJSONObject(cKey);
                    cities.add(new City(cKey, cObj.getString("name")));
                }
                // SORT CITIES by Name
                Collections.sort(cities, (c1, c2) -> c1.name.compareTo(c2.name));
                // Cities are sorted before storing; the map key is the province's JSON key, which
                // ProvinceSpinnerListener looks up through Province.id after the provinces are
                // sorted.
                cityMap.put(pKey, cities);
            }

            // SORT PROVINCES by Name
            Collections.sort(provinceList, (p1, p2) -> p1.name.compareTo(p2.name));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the registration details as one JSON object by asynchronous POST; "method" is the
     * method spinner position. If building the JSON fails nothing is sent, and the outcome is only
     * logged by PushCallback.
     */
    private void pushRegistration(String nama, String alamat, String hp, int jenis, double lat, double lng, int kodeProv, int kodeKota, String lang) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String payload;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nama", nama);
            jsonObject.put("alamat", alamat);
            jsonObject.put("hp", hp);
            jsonObject.put("version", appVersion);
            jsonObject.put("method", jenis);
            jsonObject.put("latitude", lat);
            jsonObject.put("longitude", lng);
            jsonObject.put("kode_prov", kodeProv);
            jsonObject.put("kode_kota", kodeKota);
            jsonObject.put("lang", lang);

            payload = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build push JSON", e);
            return;
        }
        RequestBody body = RequestBody.create(payload, JSON);
        Request request = new Request.Builder()
                .url("https://push.example/push.php")
                .post(body)
                .build();

        // enqueue returns immediately; the callback runs on an OkHttp thread and does not touch
        // the UI.
        httpClient.newCall(request).enqueue(new PushCallback());
    }

    /**
     * Logs the outcome only. On success reading the body string consumes and closes it; on a
     * non-success code the response is closed explicitly.
     */
    private static class PushCallback implements Callback {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            Log.e(TAG, "HTTP Request Failed", e);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            if (response.isSuccessful()) {
                try {
                    Log.d(TAG, "HTTP Response: " + response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "HTTP Response Error: " + response.code());
                response.close();
            }
        }
    }

    /**
     * Swaps between the manual coordinates section and the Kemenag province and city section
     * whenever the method changes.
     */
    private void setupMethodSpinnerListener(Spinner spMethod, View manualLayout, View kemenagLayout) {
        spMethod.setOnItemSelectedListener(new MethodSpinnerListener(manualLayout, kemenagLayout));
    }

    /**
     * Position 1 is the Kemenag entry in both method arrays, so it shows the province and city
     * pickers and hides the manual fields; every other position shows the manual fields.
     */
    private static class MethodSpinnerListener implements AdapterView.OnItemSelectedListener {
        private final View manualLayout;
        private final View kemenagLayout;

        MethodSpinnerListener(View manualLayout, View kemenagLayout) {
            this.manualLayout = manualLayout;
            this.kemenagLayout = kemenagLayout;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == 1) { // Kemenag RI
                if (manualLayout != null) manualLayout.setVisibility(View.GONE);
                if (kemenagLayout != null) kemenagLayout.setVisibility(View.VISIBLE);
            } else {
                if (manualLayout != null) manualLayout.setVisibility(View.VISIBLE);
                if (kemenagLayout != null) kemenagLayout.setVisibility(View.GONE);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Rebuilds the city spinner for the chosen province.
     */
    private void setupProvinceSpinnerListener(Spinner spProv, Spinner spCity) {
        spProv.setOnItemSelectedListener(new ProvinceSpinnerListener(this, spCity));
    }

    /**
     * The province spinner's adapter wraps the same sorted provinceList, so the selected position
     * indexes it directly. Each selection installs a new city adapter, which resets the city
     * choice to the first entry of that province.
     */
    private static class ProvinceSpinnerListener implements AdapterView.OnItemSelectedListener {
        private final MainActivity activity;
        private final Spinner spCity;

        ProvinceSpinnerListener(MainActivity activity, Spinner spCity) {
            this.activity = activity;
            this.spCity = spCity;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Guards against a position outside the list, such as an empty list after a failed
            // asset load.
            if (pos >= 0 && pos < activity.provinceList.size()) {
                Province selectedProvince = activity.provinceList.get(pos);
                List<City> cities = activity.cityMap.get(selectedProvince.id);
                if (cities != null) {
                    ArrayAdapter<City> cityAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, cities);
                    cityAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                    spCity.setAdapter(cityAdapter);
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Lets the language spinner re-render the open dialog in the chosen language without
     * restarting the activity.
     */
    private void setupLanguageSpinnerListener(Spinner languageSpinner, Spinner methodSpinner, View dialogView,
                                              EditText nama, EditText alamat, EditText hp,
                                              Button btnOk, Button btnCancel, Button btnNext, Button btnBack) {
        languageSpinner.setOnItemSelectedListener(new LanguageSpinnerListener(this, methodSpinner, dialogView, nama, alamat, hp, btnOk, btnCancel, btnNext, btnBack));
    }

    /**
     * On each language choice it builds a Context for that locale and re-reads every visible
     * label, hint and button text from it, then rebuilds the method spinner with translated
     * entries while keeping the selected method. The activity's own locale is not changed; the
     * choice is only saved when OK is pressed.
     */
    private static class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener {
        private final MainActivity activity;
        private final Spinner methodSpinner;
        private final View dialogView;
        private final EditText nama;
        private final EditText alamat;
        private final EditText hp;
        private final Button btnOk;
        private final Button btnCancel;
        private final Button btnNext;
        private final Button btnBack;

        LanguageSpinnerListener(MainActivity activity, Spinner methodSpinner, View dialogView,
                                EditText nama, EditText alamat, EditText hp,
                                Button btnOk, Button btnCancel, Button btnNext, Button btnBack) {
            this.activity = activity;
            this.methodSpinner = methodSpinner;
            this.dialogView = dialogView;
            this.nama = nama;
            this.alamat = alamat;
            this.hp = hp;
            this.btnOk = btnOk;
            this.btnCancel = btnCancel;
            this.btnNext = btnNext;
            this.btnBack = btnBack;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String lang;
            // Same position-to-code mapping as the OK handler; anything other than 1 to 6 falls
            // back to "id".
            if (position == 1) lang = "en";
            else if (position == 2) lang = "ar";
            else if (position == 3) lang = "bs";
            else if (position == 4) lang = "fr";
            else if (position == 5) lang = "de";
            else if (position == 6) lang = "tr";
            else lang = "id";

            // Works on a copy of the configuration so the activity's own resources keep their
            // locale.
            Configuration config = new Configuration(activity.getResources().getConfiguration());
            config.setLocale(new Locale(lang));
            Context localizedContext = activity.createConfigurationContext(config);

            TextView tvTitle = dialogView.findViewById(R.id.dialog_title);
            if (tvTitle != null)
                tvTitle.setText(localizedContext.getString(R.string.dialog_title));

            TextView tvDesc = dialogView.findViewById(R.id.dialog_desc);
            if (tvDesc != null)
                tvDesc.setText(localizedContext.getString(R.string.dialog_desc));

            nama.setHint(localizedContext.getString(R.string.hint_name));
            alamat.setHint(localizedContext.getString(R.string.hint_address));
            hp.setHint(localizedContext.getString(R.string.hint_mobile));
            if (activity.dialogLatitudeField != null)
                activity.dialogLatitudeField.setHint(localizedContext.getString(R.string.hint_latitude));
            if (activity.dialogLongitudeField != null)
                activity.dialogLongitudeField.setHint(localizedContext.getString(R.string.hint_longitude));

            btnOk.setText(localizedContext.getString(R.string.btn_ok));
            if (btnCancel != null)
                btnCancel.setText(localizedContext.getString(R.string.btn_cancel));
            if (btnNext != null)
                btnNext.setText(localizedContext.getString(R.string.btn_next));
            if (btnBack != null)
                btnBack.setText(localizedContext.getString(R.string.btn_back));

            // A spinner with no selection reports -1, which is mapped to the first entry so
            // setSelection below gets a valid index.
            int selectedPos = methodSpinner.getSelectedItemPosition();
            if (selectedPos < 0) selectedPos = 0;

            // The order must match the methods array in showDaftar, because positions are compared
            // with 1 for Kemenag and sent as the method number.
            String[] entries = new String[]{
                    localizedContext.getString(R.string.method_manual),
                    localizedContext.getString(R.string.method_kemenag),
                    localizedContext.getString(R.string.method_mwl),
                    localizedContext.getString(R.string.method_isna),
                    localizedContext.getString(R.string.method_egypt),
                    localizedContext.getString(R.string.method_makkah),
                    localizedContext.getString(R.string.method_karachi),
                    localizedContext.getString(R.string.method_tehran),
                    localizedContext.getString(R.string.method_jafari)
            };

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, entries);
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            methodSpinner.setAdapter(adapter);
            methodSpinner.setSelection(selectedPos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Builds and shows the two-page registration dialog. OK saves the language and the setup flag,
     * works out coordinates and region codes, hands them to the service, clears the new-user
     * state, dismisses, and posts the registration. Any dismissal reloads the page after one
     * second. Location lookup starts once the dialog is shown.
     */
    private void showDaftar() {

        if (isDaftarShowing) return;
        isDaftarShowing = true;
        // Must run before provAdapter is built, because that adapter wraps provinceList itself
        // rather than a copy.
        loadKemenagData();

        View dialogView = getLayoutInflater().inflate(R.layout.layout_daftar, null);

        EditText nama = dialogView.findViewById(R.id.name);
        nama.setInputType(InputType.TYPE_CLASS_TEXT);

        EditText alamat = dialogView.findViewById(R.id.address);
        alamat.setInputType(InputType.TYPE_CLASS_TEXT);
        this.dialogAddressField = alamat; // Store reference

        EditText hp = dialogView.findViewById(R.id.mobile);
        // A numeric input type brings up the digit keyboard for the mobile number.
        hp.setInputType(InputType.TYPE_CLASS_NUMBER);

        Spinner spMethod = dialogView.findViewById(R.id.method_spinner);
        
        Spinner languageSpinner = dialogView.findViewById(R.id.language_spinner);
        // Language names stay hardcoded
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, LANGUAGE_NAMES);
        languageAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        LinearLayout manualLayout = dialogView.findViewById(R.id.manual_layout);
        LinearLayout kemenagLayout = dialogView.findViewById(R.id.kemenag_layout);
        // Stored on the activity so the location listener and the geocoder thread can fill them
        // later.
        this.dialogLatitudeField = dialogView.findViewById(R.id.latitude);
        this.dialogLongitudeField = dialogView.findViewById(R.id.longitude);
        Spinner spProv = dialogView.findViewById(R.id.province_spinner);
        Spinner spCity = dialogView.findViewById(R.id.city_spinner);

        // Position order defines the method numbers: 0 manual, 1 Kemenag, and so on; that number
        // is sent in the push and passed to setMasjidName.
        String[] methods = new String[]{
                getString(R.string.method_manual),
                getString(R.string.method_kemenag),
                getString(R.string.method_mwl),
                getString(R.string.method_isna),
                getString(R.string.method_egypt),
                getString(R.string.method_makkah),
                getString(R.string.method_karachi),
                getString(R.string.method_tehran),
                getString(R.string.method_jafari)
        };
        ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, methods);
        methodAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spMethod.setAdapter(methodAdapter);

        ArrayAdapter<Province> provAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, provinceList);
        provAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spProv.setAdapter(provAdapter);

        setupMethodSpinnerListener(spMethod, manualLayout, kemenagLayout);
        setupProvinceSpinnerListener(spProv, spCity);

        // IME next or done moves focus from name to address and from address to mobile; the mobile
        // field's own handler is installed in the show listener.
        nama.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                alamat.requestFocus();
                return true;
            }
            return false;
        });

        alamat.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                hp.requestFocus();
                return true;
            }
            return false;
        });

        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnNext = dialogView.findViewById(R.id.btn_next);
        Button btnBack = dialogView.findViewById(R.id.btn_back);
        LinearLayout page1Layout = dialogView.findViewById(R.id.page1_layout);
        LinearLayout page2Layout = dialogView.findViewById(R.id.page2_layout);

        // Next hides the first page and shows the second with focus on the mobile field; Back
        // reverses this and focuses the name field. Either layout may be missing and is then
        // skipped.
        if (btnNext != null) {
            btnNext.setOnClickListener(v -> {
                if (page1Layout != null) page1Layout.setVisibility(View.GONE);
                if (page2Layout != null) page2Layout.setVisibility(View.VISIBLE);
                hp.requestFocus();
            });
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                if (page2Layout != null) page2Layout.setVisibility(View.GONE);
                if (page1Layout != null) page1Layout.setVisibility(View.VISIBLE);
                nama.requestFocus();
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        
        // Runs for OK and Cancel alike. If the service has not finished starting, the WebView is
        // still null and the delayed load is skipped; onServiceStartedUi loads the page itself
        // later.
        dialog.setOnDismissListener(dialogInterface -> {
            isDaftarShowing = false;
            // Reload the page shortly after the dialog closes
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (webView != null) webView.loadUrl(webpageUrl);
            }, 1000);
        });

        // Reads the entered values, saves preferences, resolves coordinates, then calls into the
        // service and posts the registration.
        btnOk.setOnClickListener(v -> {
            String namaStr = nama.getText().toString();
            String alamatStr = alamat.getText().toString();
            String hpStr = hp.getText().toString();
            
            // Save Language
            int langPos = languageSpinner.getSelectedItemPosition();
            // Same mapping as LanguageSpinnerListener, defaulting to "id" for position 0 or no
            // selection.
            String lang = "id"; // default
            if (langPos == 1) lang = "en";
            else if (langPos == 2) lang = "ar";
            else if (langPos == 3) lang = "bs";
            else if (langPos == 4) lang = "fr";
            else if (langPos == 5) lang = "de";
            else if (langPos == 6) lang = "tr";

            SharedPreferences prefs = getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
            // The saved language is used for resources only when attachBaseContext next runs,
            // while the bridge's getLanguage returns it immediately.
            prefs.edit().putString("language", lang).apply();

            // Save Setup Completed Flag
            prefs.edit().putBoolean("setup_completed", true).apply();

            // Coordinates and region codes start from fixed defaults, which are kept whenever a
            // field is empty or the Kemenag method is chosen.
            int pos = spMethod.getSelectedItemPosition();
            double lat = -6.37; // Default location
            double lng = 107.51;
            int kProv = 12, kKota = 19;

            // With Kemenag the selected province and city JSON keys are parsed as integers into
            // the region codes, and the coordinates stay at the defaults.
            if (pos == 1) { // Kemenag
                Province p = (Province) spProv.getSelectedItem();
                City c = (City) spCity.getSelectedItem();
                if (p != null) kProv = Integer.parseInt(p.id);
                if (c != null) kKota = Integer.parseInt(c.id);
                lat = -6.37;
                lng = 107.51; 
            } else {
                // Each non-empty field is parsed in turn: with latitude "-7.1" and longitude "x"
                // the latitude becomes -7.1 and the longitude keeps its default, while a bad
                // latitude aborts before the longitude is read, so both stay default.
                try {
                    String latStr = dialogLatitudeField.getText().toString();
                    String lngStr = dialogLongitudeField.getText().toString();
                    if (!latStr.isEmpty()) lat = Double.parseDouble(latStr);
                    if (!lngStr.isEmpty()) lng = Double.parseDouble(lngStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Scale fontSize (24 at 720p, 36 at 1080p)
            int scaledFontSize = (displayHeight * 36) / 1080;

            // The font size scales with screen height: 720 gives 720*36/1080 = 24, 1080 gives 36,
            // and 576 gives 19 after integer division.
            theService.setMasjidName(namaStr, alamatStr, lang, lng, lat, kProv, kKota, pos, scaledFontSize);
            theService.removeNewUser();

            // Dismissing first triggers the page reload; the push is asynchronous and does not
            // delay closing.
            dialog.dismiss();
            pushRegistration(namaStr, alamatStr, hpStr, pos, lat, lng, kProv, kKota, lang);
        });
        // Cancel only dismisses: setup_completed stays false, so production devices show the
        // dialog again on the next launch.
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Setup Listener for Live Language Switching
        setupLanguageSpinnerListener(languageSpinner, spMethod, dialogView, nama, alamat, hp, btnOk, btnCancel, btnNext, btnBack);
        
        // Preselect the currently saved language
        SharedPreferences currentPrefs = getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
        // Preselects the saved language; the language listener attached just above receives this
        // selection and renders the dialog texts in that language.
        String currentLang = currentPrefs.getString("language", "id");
        if (currentLang.equals("en")) languageSpinner.setSelection(1);
        else if (currentLang.equals("ar")) languageSpinner.setSelection(2);
        else if (currentLang.equals("bs")) languageSpinner.setSelection(3);
        else if (currentLang.equals("fr")) languageSpinner.setSelection(4);
        else if (currentLang.equals("de")) languageSpinner.setSelection(5);
        else if (currentLang.equals("tr")) languageSpinner.setSelection(6);
        else languageSpinner.setSelection(0);

        // The width is 420 dp converted to pixels, for example 840 px at density 2.0, with height
        // wrapping the content. The mobile field's handler hides the keyboard and moves focus to
        // OK.
        dialog.setOnShowListener(di -> {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dialogWidthPx = (int) (420 * metrics.density);
            dialog.getWindow().setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            
            nama.requestFocus();

            // Setup Keyboard Ok on Mobile
            hp.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hp.getWindowToken(), 0);
                    // Move focus to OK
                    btnOk.requestFocus();
                    return true;
                }
                return false;
            });
        });
        // Back and outside touches cannot dismiss the dialog, so it only closes through OK or
        // Cancel.
        dialog.setCancelable(false);
        dialog.show();

        // Started after show so the coordinate fields exist when results arrive.
        getLocationAndFillAddress();
    }

    /**
     * Geocoder.getFromLocation blocks, so it runs on a new thread. Only the first line of the
     * first result is written, on the UI thread; with onlyIfEmpty true any text already in the
     * address field is kept. Failures are only printed.
     */
    private void reverseGeocode(final double lat, final double lng, final boolean onlyIfEmpty) {
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                if (addresses != null && !addresses.isEmpty()) {
                    final Address address = addresses.get(0);
                    runOnUiThread(() -> {
                        if (dialogAddressField != null && (!onlyIfEmpty || dialogAddressField.getText().toString().isEmpty())) {
                            dialogAddressField.setText(address.getAddressLine(0));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Without fine location permission it requests both location permissions and waits for
     * onRequestPermissionsResult to call back in. With permission it fills the fields from the
     * last GPS fix, or else the last network fix, and overwrites the address from that fix. It
     * then registers a network listener for a fresh fix, with no minimum time or distance.
     */
    private void getLocationAndFillAddress() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_LOCATION);
        } else {
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            try {
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation == null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (lastKnownLocation != null) {
                    double latitude = lastKnownLocation.getLatitude();
                    double longitude = lastKnownLocation.getLongitude();

                    if (dialogLatitudeField != null) {
                        dialogLatitudeField.setText(String.valueOf(latitude));
                    }
                    if (dialogLongitudeField != null) {
                        dialogLongitudeField.setText(String.valueOf(longitude));
                    }

                    reverseGeocode(latitude, longitude, false);
                }
                locationListener = new NetworkLocationListener(this, locationManager);
                // Called on the main thread, so updates are delivered on the main looper; the
                // listener removes itself after one fix, and performCleanup also removes it.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retries the lookup only when the first requested permission, fine location, was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocationAndFillAddress();
            }
        }
    }

    // Timer event
    private void doCheckNeedReload() {

        // Runs every second on the main looper. Once cleanup has started it returns before
        // rescheduling, which ends the loop.
        if (isCleaningUp) return;

        // Screen off ends the activity; callFinish runs performCleanup, which sets isCleaningUp
        // and removes this callback.
        if (powerManager != null && !powerManager.isInteractive()) {
            callFinish();
            return;
        }

        // A requested reload stops the audio clip and the video, hides the video view, reports
        // playback stopped and asks the page to refresh its data rather than reloading the whole
        // URL.
        if (needReload) {

            Log.d("RELOAD", "Reloading...");

            if (myPlayer != null) {
                myPlayer.stopMurrothal();
            }

            if (videoView != null && videoView.isPlaying())
                videoView.stopPlayback();

            // Cleared so bridge calls such as pause or getDuration see no stream while the page
            // refreshes.
            mediaPlayer = null;

            if (videoView != null)
                videoView.setVisibility(View.GONE);

            updatePlaybackState(false);

            if (webView != null) {
                // The page must define app.reloadJSON; the call is made by loading a javascript:
                // URL.
                webView.requestFocus();

                // Refresh data
                webView.loadUrl("javascript:app.reloadJSON();");

                Log.d("RELOAD", "Reloaded");
            } else {
                // With no WebView yet, one is created and the data refresh is posted to it; the
                // page URL itself is not loaded on this path.
                Log.d("RELOAD", "Webview is null");
                setupWebView();
                if (webView != null) {
                    webView.post(reloadJsonRunnable);
                }
            }

            // Resets the layout and streaming flags so the next enter* call from the page is not
            // ignored.
            isFullscreen = false;
            isStreaming = false;
            needReload = false;
        }

        // Page reported it is initialized: hide the splash
        if (pageInitialized) {

            // The splash views are hidden only after the page calls initialized(), so a page that
            // never reports keeps the splash showing.
            if (imageView != null)
                imageView.setVisibility(View.GONE);
            if (bgSplash != null)
                bgSplash.setVisibility(View.GONE);

            // Only show settings button if development mode is enabled (ADB)
            if (isDevelopmentMode && btnSettings != null)
                btnSettings.setVisibility(View.VISIBLE);
            // Reset so hiding happens once per initialized() call.
            pageInitialized = false;
        }

        // Rescheduled at the end of each tick, so ticks never overlap.
        if (timerHandler != null)
            timerHandler.postDelayed(checkNeedReload, 1000);

    }

    /**
     * Registered in onCreate; openSettings launches through it.
     */
    ActivityResultLauncher<Intent> settingsResult;

    /**
     * Starts SettingsActivity; the result handler in onCreate hides the action bar on an OK
     * result.
     */
    void openSettings() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        settingsResult.launch(intent);
    }

    @SuppressWarnings("unused")
    public void reloadWebView() {

        // Only sets a flag, so it can be called from any thread; the timer performs the reload on
        // its next tick.
        needReload = true;
        Log.d("RELOAD", "Need to reload");
    }

    private void doLoadWebpageUrl() {
        // Skips loading until the WebView exists and a non-empty URL has been stored.
        if (webView != null && webpageUrl != null && !webpageUrl.isEmpty()) {
            Log.d(TAG, "Loading URL: " + webpageUrl);
            webView.loadUrl(webpageUrl);
        }
    }

    private void doReloadJson() {
        // Same data refresh the timer uses, posted when a fresh WebView was created during a
        // reload.
        if (webView != null) {
            webView.requestFocus();
            // Refresh data
            webView.loadUrl("javascript:app.reloadJSON();");
        }
    }

    private void onShowDaftarUi() {
        // Lets the background thread use a method reference with runOnUiThread.
        showDaftar();
    }

    private void onServiceStartedUi(String url) {
        // get web url from service

        webpageUrl = url;

        setupWebView();
        if (webView != null)
            webView.post(loadWebpageUrlRunnable);

    }

    private void startBackgroundService(final File downloadDir) {
        // The service start and its 500 ms wait run off the UI thread.
        new Thread(() -> doBackgroundServiceStart(downloadDir)).start();
    }

    private void doBackgroundServiceStart(File downloadDir) {

        // Development devices always use startServiceDev. Production uses startService, and when
        // it returns false or throws, the finally block falls back to startServiceDev and
        // development mode. All paths use port 1995, which must match isLocalServerUrl and the URL
        // built below.
        boolean ok = false;     // start server
        if (AdbEnabled()) {
            // DEVELOPMENT VERSION
            theService.startServiceDev(1995,
                    getFilesDir().toString(),
                    downloadDir.toString(),
                    displayWidth,
                    displayHeight,
                    getContentResolver(),
                    new VideoThumb(this), getVersionName());
            // Written here on the background thread and read by the timer on the main thread.
            isDevelopmentMode = true;
        } else {
            try {
                // PRODUCTION VERSION
                ok = theService.startService(1995,
                        getFilesDir().toString(),
                        downloadDir.toString(),
                        displayWidth,
                        displayHeight,
                        getContentResolver(),
                        new VideoThumb(this), getVersionName());
                isDevelopmentMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // If production mode failed, fall back to dev mode
                if (!ok) {
                    theService.startServiceDev(1995,
                            getFilesDir().toString(),
                            downloadDir.toString(),
                            displayWidth,
                            displayHeight,
                            getContentResolver(),
                            new VideoThumb(this), getVersionName());
                    isDevelopmentMode = true;
                }
            }
        }

        // new users will need to fill up the form
        SharedPreferences prefs = getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
        boolean isEverythingSetup = prefs.getBoolean("setup_completed", false);

        // Runs the same new-user check as onCreate; isDaftarShowing stops a second dialog when
        // onCreate already opened one.
        if (!AdbEnabled()) {
            // Case 1: New Install (No name) -> Force Show
            // Case 2: Old Install (Has name) BUT Setup Not Completed -> Force Show
            if (theService.isNewUser() || !isEverythingSetup) {
                // SHOW DAFTAR UI
                runOnUiThread(this::onShowDaftarUi);
            }
        }

        // server runs on port 1995
        int port = 1995;

        try {
            // Gives the server 500 ms before the page load is scheduled; an interruption just
            // skips the rest of the wait.
            Thread.sleep(500); // wait 500ms
        } catch (InterruptedException e) {
        }

        final String url = "http://127.0.0.1:" + port + "/" + theService.getIndex();
        runOnUiThread(() -> onServiceStartedUi(url));

    }

    /**
     * Can be called from any thread; the script runs on the UI thread and is dropped if no WebView
     * exists.
     */
    public void execJs(final String js) {
        runOnUiThread(() -> {
            if (webView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript(js, null);
                else
                    webView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Creates the media session once, claims media button and transport control handling, and sets
     * a session activity that reopens MainActivity with request code 99. FLAG_IMMUTABLE is added
     * from API 23, and Android requires a mutability flag on API 31 and later.
     */
    private void createMediaSession() {

        if (session == null) {

            session = new MediaSession(MainActivity.this, "MediaSession");
            session.setCallback(new CustomMediaSessionCallback());
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setActive(true);

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

            PendingIntent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                intent = PendingIntent.getActivity(getApplicationContext(), 99, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                intent = PendingIntent.getActivity(getApplicationContext(), 99, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

            session.setSessionActivity(intent);
        }
    }

    private void releaseMediaSession() {
        // Nulling after release lets createMediaSession build a new session if it is called again.
        if (session != null)
            session.release();
        session = null;
    }

    /**
     * Keeps navigation to the local server and about: URLs inside the WebView and hands any other
     * URL to the system with ACTION_VIEW. It returns true in every case, so the WebView never
     * navigates on its own.
     */
    private static class CustomWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isLocalServerUrl(url)) {
                view.loadUrl(url);
                return true;
            }
            // Pages outside the local server open in the system browser
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "No activity to open " + url, e);
            }
            return true;
        }

        private static boolean isLocalServerUrl(String url) {
            if (url == null) return false;
            Uri uri = Uri.parse(url);
            if ("about".equals(uri.getScheme())) return true;
            return "http".equals(uri.getScheme())
                    && "127.0.0.1".equals(uri.getHost())
                    && uri.getPort() == 1995;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        // Report Errors
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy callback for older WebView versions; it logs every failure it receives.
            Log.e(TAG, "WebView Error (" + errorCode + "): " + description);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are logged; failed images or scripts are ignored. The error
            // code and description need API 23.
            if (request.isForMainFrame()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    Log.e(TAG, "WebView Error: " + error.getErrorCode() + " " + error.getDescription() + " for " + request.getUrl());
                else
                    Log.e(TAG, "WebView Error for " + request.getUrl());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Adds no overrides, so the WebView uses default WebChromeClient behavior.
     */
    private static class CustomWebChromeClient extends WebChromeClient {


    }

    /**
     * Returns the adjusted width used for layout, not necessarily the physical width.
     */
    public int getScreenWidth() {
        return displayWidth;
    }

    public int getScreenHeight() {
        return displayHeight;
    }

    public int getVideoViewWidth() {
        return videoViewWidth;
    }

    public int getVideoViewHeight() {
        return videoViewHeight;
    }

    public int getVideoViewTop() {
        return videoViewTop;
    }

    public int getVideoViewLeft() {
        return videoViewLeft;
    }

    // Initial WebView scale in percent, relative to a 1280px wide page
    private int getScale() {
        // Percent scale that fits a 1280 px wide page to the screen: 1920 gives 150, 1280 gives
        // 100, 720 gives 56.
        return (int) (displayWidth / 1280D * 100d);
    }

    /**
     * Creates the WebView in code the first time and does nothing while one exists. Any Throwable
     * during creation is logged and leaves webView null, which every caller checks.
     */
    private void setupWebView() {
        if (webView != null) return; // Already setup

        Log.d(TAG, "Setting up WebView dynamically...");
            FrameLayout container = findViewById(R.id.webview_container);
            if (container == null) {
            Log.e(TAG, "webview_container not found!");
            return;
        }

        try {
            webView = new WebView(this);
            webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Index 0 puts the WebView at the bottom of its container, below any views the
            // container already holds.
            container.addView(webView, 0); // Add at bottom so video/splash is above
            
            // Needs webView assigned above, because it configures that instance.
            initWebView();
            
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize WebView", t);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    void initWebView() {
        // Disables remote debugging, clears history, form data and cache, sets the initial scale,
        // applies the settings and clients, and exposes the bridge. It creates a new MyPlayer, so
        // a WebView rebuilt by the timer gets fresh audio flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        webView.setInitialScale(getScale());
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        Log.d(TAG, "webview height=" + webView.getHeight() + ", width=" + webView.getWidth());

        webView.setWebChromeClient(new CustomWebChromeClient());

        // Enable Javascript
        // WebSettings
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // <-- For local storage system
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        // With the cache also cleared above, every resource is fetched again from the local
        // server.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setAllowContentAccess(true); // Allow WebView to access content: URIs and other resources
        mWebSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36");
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);

        // WebViewClient
        webView.setWebViewClient(new CustomWebViewClient());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // A new WebView starts with no current stream, so the prepared player reference is
        // dropped.
        mediaPlayer = null;
        myPlayer = new MyPlayer();
        // The page reaches the bridge as window.myPlayer; only methods annotated with
        // JavascriptInterface are callable.
        webView.addJavascriptInterface(myPlayer, "myPlayer");

    }

    /**
     * Check if file exists in assets
     */
    private boolean assetFileExists(String filename) {
        // Opening the asset is the test; the stream is closed immediately. playLocalAudio uses
        // this to pick the assets or the files directory.
        try {
            // try then close
            InputStream istr = getAssets().open(filename);
            if (istr != null) istr.close();
            return true;
        } catch (IOException e) {
            // ignore
        }
        return false;
    }

    /**
     * Makes the video cover the whole adjusted screen at 0,0, moves focus to the WebView, sets the
     * guard flag and calls app.enterFullscreen in the page. Z-order is not changed, so the video
     * stays wherever it was in the stack.
     */
    void enterFullscreen() {
        if (isFullscreen) return;

        if (videoView == null) return;

        Log.d("PLAY", "enterFullscreen() " + getScreenWidth() + " x " + getScreenHeight());
        videoView.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        params.width = getScreenWidth(); // width
        params.height = getScreenHeight(); // height
        params.leftMargin = 0; // left
        params.topMargin = 0; // top

        // and out to the videoview
        try {
            videoView.setLayoutParams(params);
        } catch (Exception e) {
            // Ignore
        }
        videoView.setAspectRatio(1);

        videoView.clearFocus(); // the video doesn't have focus
        if (webView != null) {
            webView.requestFocus();
            webView.requestFocusFromTouch();
        }

        isFullscreen = true;

        // Run JS
        if (webView != null)
            webView.loadUrl("javascript:app.enterFullscreen();");
    }

    /**
     * The arguments are fractions of the adjusted screen: at 1920x1080, left 0.25, top 0.1, width
     * 0.5 and height 0.5 give a 960x540 video with margins 480 and 108. The WebView itself is
     * brought to the front and app.enterWindowed is called in the page.
     */
    void enterWindowed(double left, double top, double widthRatio, double heightRatio) {
        if (isFullscreen) return;

        Log.d("PLAY", "enterWindowed() " + getScreenWidth() + " x " + getScreenHeight());

        videoView.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        int marginLeft = (int) (getScreenWidth() * left);
        int marginTop = (int) (getScreenHeight() * top);
        int videoWidth = (int) (getScreenWidth() * widthRatio);
        int videoHeight = (int) (getScreenHeight() * heightRatio);

        params.width = videoWidth;
        params.height = videoHeight;
        params.leftMargin = marginLeft; // left
        params.topMargin = marginTop; // top

        // and out to the videoview
        try {
            videoView.setLayoutParams(params);
        } catch (Exception e) {
            // Ignore
        }

        videoView.setAspectRatio(1);

        videoView.clearFocus(); // the video doesn't have focus
        webView.bringToFront();
        webView.requestFocus();
        webView.requestFocusFromTouch();

        isFullscreen = true;

        // Run JS
        webView.loadUrl("javascript:app.enterWindowed();");
    }

    /**
     * Fixed layout from fractions of the screen: at 1920x1080 the casts give left 441, top 171,
     * width 1478 and height 831. It tells the page app.enterFullscreen, the same call as full
     * screen.
     */
    void enterWhite() {
        if (isFullscreen) return;

        if (videoView == null) return;

        Log.d("PLAY", "enterFullscreen() " + getScreenWidth() + " x " + getScreenHeight());
        videoView.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        double scale = 0.77d;
        double widthRatio = scale;
        double heightRatio = scale;
        double zeroX = 0.23d;
        double zeroY = 0.159d;
        int left = (int) (getScreenWidth() * zeroX);
        int top = (int) (getScreenHeight() * zeroY);
        int width = (int) (getScreenWidth() * widthRatio);
        int height = (int) (getScreenHeight() * heightRatio);

        params.width = width;
        params.height = height;
        params.leftMargin = left; // left
        params.topMargin = top; // top

        // and out to the videoview
        try {
            videoView.setLayoutParams(params);
        } catch (Exception e) {
            // Ignore
        }
        videoView.setAspectRatio(1);

        videoView.clearFocus(); // the video doesn't have focus
        if (webView != null) {
            webView.requestFocus();
            webView.requestFocusFromTouch();
        }

        isFullscreen = true;

        // Run JS
        if (webView != null)
            webView.loadUrl("javascript:app.enterFullscreen();");
    }

    /**
     * Fixed layout anchored at the top: at 1920x1080 the casts give left 499, top 0, width 1420
     * and height 810. The page is again told app.enterFullscreen.
     */
    void enterClassic() {
        if (isFullscreen) return;

        if (videoView == null) return;

        Log.d("PLAY", "enterFullscreen() " + getScreenWidth() + " x " + getScreenHeight());
        videoView.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        double widthRatio = 0.74d;
        double heightRatio = 0.75d;
        double zeroX = 0.26d;
        double zeroY = 0;
        int left = (int) (getScreenWidth() * zeroX);
        int top = (int) (getScreenHeight() * zeroY);
        int width = (int) (getScreenWidth() * widthRatio);
        int height = (int) (getScreenHeight() * heightRatio);

        params.width = width;
        params.height = height;
        params.leftMargin = left; // left
        params.topMargin = top; // top

        // and out to the videoview
        try {
            videoView.setLayoutParams(params);
        } catch (Exception e) {
            // Ignore
        }
        videoView.setAspectRatio(1);

        videoView.clearFocus(); // the video doesn't have focus
        if (webView != null) {
            webView.requestFocus();
            webView.requestFocusFromTouch();
        }

        isFullscreen = true;

        // Run JS
        if (webView != null)
            webView.loadUrl("javascript:app.enterFullscreen();");
    }

    /**
     * Restores the rectangle computed in onCreate, puts the WebView container back on top, tells
     * the page app.exitFullscreen and clears the guard flag regardless of its previous value.
     */
    void exitFullscreen() {
        Log.d("PLAY", "exitFullscreen()");

        if (videoView == null) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        int w = getVideoViewWidth();
        int h = getVideoViewHeight();

        int left = getVideoViewLeft();
        int top = getVideoViewTop();

        params.width = w; // width
        params.height = h; // height
        params.leftMargin = left; // left
        params.topMargin = top; // top

        // and out to the videoview
        try {
            videoView.setLayoutParams(params);

            Log.d("VideoView", "width=" + params.width + ", height=" + params.height + ", left=" + params.leftMargin + ", top=" + params.topMargin);

        } catch (Exception e) {
            // Ignore
        }

        View container = findViewById(R.id.webview_container);
        if (container != null) container.bringToFront();
        videoView.clearFocus(); // the video doesn't have focus
        if (webView != null) {
            webView.requestFocus();
            webView.requestFocusFromTouch();
            webView.loadUrl("javascript:app.exitFullscreen();");
        }

        isFullscreen = false;
    }

    /**
     * Arguments are in dp and are multiplied by the display density: at density 1.5, 640x360 at
     * 10,20 becomes 960x540 at 15,30. It clears the guard flag but does not notify the page.
     */
    void setViewPort(int width, int height, int left, int top) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int w = (int) (width * metrics.density);
        int h = (int) (height * metrics.density);

        int leftMargin = (int) (left * metrics.density);
        int topMargin = (int) (top * metrics.density);

        // set layout in dp
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        params.width = w; // width
        params.height = h; // height
        params.leftMargin = leftMargin; // left
        params.topMargin = topMargin; // top

        // and out to the videoview
        try {
            videoView.setLayoutParams(params);
        } catch (Exception e) {
            // Ignore
        }

        videoView.clearFocus(); // the video doesn't have focus
        webView.requestFocus();
        webView.requestFocusFromTouch();

        isFullscreen = false;
    }

    // local or network
    void Play(String path) {
        // A path without any slash is treated as a file name in the app's files directory, so
        // "clip.mp4" becomes the files directory plus /clip.mp4, while URLs keep their form. The
        // previous stream is stopped, lastEvent reset, the new URI started with a custom
        // User-Agent header, and the WebView container brought above the video.
        if (videoView == null) return;

        // If doesn't contain slash
        if (path.indexOf("/") == -1) {
            // Let's guess it is a file name
            path = getFilesDir().toString() + "/" + path;
        }

        Log.d("PLAY", path);

        // set header for user agent
        Map<String, String> headers = new HashMap<>();
        String USER_AGENT = "JWS android app";
        headers.put("User-Agent", USER_AGENT);

        videoView.stopPlayback();

        lastEvent = NOERROR_EVENT;
        videoView.setVisibility(View.VISIBLE);
        videoView.setMediaController(null);
        currentMediaUrl = path;
        // The headers map is sent with the request, so streams see the custom User-Agent rather
        // than the WebView's.
        videoView.setVideoURI(Uri.parse(path), headers);
        videoView.start();

        View container = findViewById(R.id.webview_container);
        if (container != null) container.bringToFront();

        // mediaPlayer is only replaced in onPrepared, so the session state reported here comes
        // from the previous player or shows paused until then, while isStreaming becomes true at
        // once.
        updatePlaybackState(true);
    }

    /**
     * Posted to the UI thread so lastEvent is only written there. Returning true marks the info as
     * handled.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {

        MainActivity.this.runOnUiThread(() -> {

            // only record the info event if nothing else happened yet
            if (lastEvent == NOERROR_EVENT || lastEvent == INFO_EVENT) {
                if (!currentMediaUrl.isEmpty()) {
                    lastEvent = INFO_EVENT;
                }
            }
        });

        return true;
    }

    /**
     * isStreaming follows the argument, but the session state comes from the player itself:
     * playing with the current position when it reports playing, otherwise paused with position
     * -1. For example after onCompletion clears mediaPlayer the state is paused at -1.
     */
    private void updatePlaybackState(boolean isPlaying) {
        this.isStreaming = isPlaying;

        long actions = PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PAUSE;
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(actions);

        long position = -1;
        int state = PlaybackState.STATE_STOPPED;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            state = PlaybackState.STATE_PLAYING;
            position = mediaPlayer.getCurrentPosition();
        } else {
            state = PlaybackState.STATE_PAUSED;
        }

        stateBuilder.setState(state, position, 1.0f);
        if (session != null) {
            session.setPlaybackState(stateBuilder.build());
        }
    }


    /**
     * Glide calls onResourceReady with the loaded bitmap; the artwork is added to the builder and
     * the complete metadata is published to the session captured at construction.
     */
    private static class MetadataImageTarget extends SimpleTarget<Bitmap> {
        private final MediaMetadata.Builder metadataBuilder;
        private final MediaSession session;

        MetadataImageTarget(int width, int height, MediaMetadata.Builder metadataBuilder, MediaSession session) {
            super(width, height);
            this.metadataBuilder = metadataBuilder;
            this.session = session;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
            if (session != null) {
                session.setMetadata(metadataBuilder.build());
            }
        }
    }

    @SuppressLint("WrongThread")
    public void updateMetadata(String title, String icon_url, String url) {

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
        // To provide most control over how an item is displayed set the
        // display fields in the metadata
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, icon_url);

        if (mediaPlayer != null)
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, mediaPlayer.getDuration());

        // And at minimum the title for legacy support
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);

        // Load the artwork bitmap
        Glide.with(this).asBitmap()
                .load(Uri.parse(icon_url))
                .into(new MetadataImageTarget(500, 500, metadataBuilder, session));

    }

    /**
     * Logs D-pad presses and passes every key to the default dispatch, so behavior is unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("KEYCODE_DPAD_UP", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("KEYCODE_DPAD_DOWN", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("KEYCODE_DPAD_RIGHT", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("KEYCODE_DPAD_LEFT", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                Log.d("KEYCODE_DPAD_UP_LEFT", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                Log.d("KEYCODE_DPAD_UP_RIGHT", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                Log.d("KEYCODE_DPAD_DOWN_LEFT", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                Log.d("KEYCODE_DPAD_DOWN_RIGHT", "pressed");
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.d("KEYCODE_DPAD_CENTER", "pressed");
                return super.dispatchKeyEvent(event);

        }

        return super.dispatchKeyEvent(event);
    }



    /**
     * Yellow goes to the page's window.sendyellow, HOME starts the delayed exit, and 0 logs the
     * current stream's tracks, which requires the prepared player to be an IjkMediaPlayer. Other
     * keys go to the default handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_PROG_YELLOW:
                onYellow();
                return true;

            case KeyEvent.KEYCODE_HOME:
                goBack();
                return true;

            case KeyEvent.KEYCODE_0:
                // Log track info of the current stream
                if (mediaPlayer != null) {
                    IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;
                    IjkTrackInfo[] arrayOfTrackInfo = ijkPlayer.getTrackInfo();
                    for (int i = 0; i < arrayOfTrackInfo.length; i++) {
                        Log.d("INFO", "Track type: " + arrayOfTrackInfo[i].getTrackType() + " - info-line: " + arrayOfTrackInfo[i].getInfoInline() + " - language: " + arrayOfTrackInfo[i].getLanguage());
                    }
                    return true;
                }

                break;
        }

        return super.onKeyUp(keyCode, event);

    } // onKeyUp

    /**
     * Stops the service, blanks the page and finishes one second later through exitRunnable. HOME
     * reaches this from both onKeyDown and onKeyUp; the isCleaningUp guard keeps performCleanup to
     * one pass.
     */
    private void goBack() {
        theService.stopService();

        if (webView != null)
            webView.loadUrl("about:blank");

        Log.d(TAG, "goBack() called");
        exitHandler.postDelayed(exitRunnable, 1000);
    }

    private void onYellow() {
        // Calls the page's window.sendyellow; any exception, such as a WebView not yet created, is
        // only printed.
        try {
            webView.loadUrl("javascript:window.sendyellow();");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * D-pad keys return false without calling super, so the activity's default handling does not
     * run for them. BACK and HOME return true after goBack, so the activity finishes after
     * goBack's delay rather than at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("KEYCODE_DPAD_UP", "pressed");
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                return false;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                return false;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                return false;

            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                return false;

            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                return false;

            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    } // onKeyDown

    /**
     * Set at the start of performCleanup; the timer also checks it and stops rescheduling.
     */
    private boolean isCleaningUp = false;

    /**
     * Releases everything in order: timer, location updates, audio clip, service on a separate
     * thread, video playback, prepared player, sound player, media session, WebView. Only the
     * first call does any work, so both callFinish and onDestroy can run it.
     */
    private void performCleanup() {
        if (isCleaningUp) return;
        isCleaningUp = true;

        Log.d(TAG, "performCleanup() called");

        if (timerHandler != null) {
            timerHandler.removeCallbacks(checkNeedReload);
        }

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (myPlayer != null) {
            try {
                myPlayer.stopMurrothal();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stop the service in background to avoid blocking the UI thread
        new Thread(() -> {
            // Runs on its own thread so the UI thread does not wait for the server to stop;
            // exceptions are only printed.
            try {
                if (theService != null) {
                    theService.stopService();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        if (videoView != null) {
            try {
                if (videoView.isPlaying())
                    videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulling the field makes the later null-checked calls skip the video view.
            videoView = null;
        }

        // The prepared player from onPrepared is released here in addition to stopping the video
        // view.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }

        if (soundPlayer != null) {
            try {
                soundPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            soundPlayer = null;
        }

        releaseMediaSession();

        destroyWebView();
    }

    /**
     * Detaches the WebView from its parent before stopping and destroying it, clears both clients,
     * and nulls the field so setupWebView could build a new one.
     */
    void destroyWebView() {
        Log.d(TAG, "destroyWebView() called");
        if (webView != null) {
            try {
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.destroy();
            } catch (Exception e) {
                Log.e(TAG, "Error destroying webView", e);
            }
            webView = null;
        }
    }

    /**
     * Created without a Looper during field initialization on the main thread, so exitRunnable
     * runs on the main thread.
     */
    Handler exitHandler = new Handler();
    Runnable exitRunnable = this::callFinish;

    /**
     * Used by the timer when the screen turns off and by goBack's delayed exit.
     */
    public void callFinish() {
        performCleanup();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only clears the static reference if it still points at this activity.
        if (instance == this)
            instance = null;

        performCleanup();

        super.onDestroy();
    }

    /**
     * Stores the prepared player and starts it silent when a clip has set ignoreNextPlay, an audio
     * clip is playing, or the page muted video; otherwise at full volume. One second later it
     * keeps the page on top unless a layout mode is active, calls app.onStarted, records PLAY and
     * updates the session.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {

        if (isBlank) return;

        mediaPlayer = mp;

        if (myPlayer != null && (myPlayer.ignoreNextPlay || myPlayer.playingMurrothal || videoMuted)) {
            mediaPlayer.setVolume(0, 0);
        } else {
            mediaPlayer.setVolume(1f, 1f);
        }

        // notify the browser layers
        if (currentMediaUrl.isEmpty())
            return;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFullscreen) {
                View container = findViewById(R.id.webview_container);
                if (container != null) container.bringToFront();
            }

            // Run local js
            if (webView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("app.onStarted();", null);
                else
                    webView.loadUrl("javascript:app.onStarted();");
            }

            lastEvent = PLAY_EVENT;

            updatePlaybackState(true);

        }, 1000);
    }

    /**
     * Clears the player and session state, then tells the page app.onEnded and records EOF on the
     * UI thread; without a Play call the page is not notified.
     */
    @Override
    public void onCompletion(IMediaPlayer mp) {

        if (isBlank) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            webView.requestFocus();
            updatePlaybackState(false);
            return;
        }

        mediaPlayer = null;

        updatePlaybackState(false);

        if (currentMediaUrl.isEmpty()) return;

        MainActivity.this.runOnUiThread(() -> {

            // Notify Javascript
            if (webView != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("app.onEnded();", null);
                else
                    webView.loadUrl("javascript:app.onEnded();");
            }

            lastEvent = EOF_EVENT;
        });
    }

    /**
     * Same flow as completion but calls app.onError and records NOTFOUND. Returning true marks the
     * error as handled.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {

        if (isBlank) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            webView.requestFocus();
            updatePlaybackState(false);
            return true;
        }

        mediaPlayer = null;

        updatePlaybackState(false);

        // notify the browser layers
        if (currentMediaUrl.isEmpty())
            return true;

        MainActivity.this.runOnUiThread(() -> {
            // Run local js
            if (webView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("app.onError();", null);
                else
                    webView.loadUrl("javascript:app.onError();");
            }

            lastEvent = NOTFOUND_EVENT;
        });

        return true;
    }

    /**
     * Seek bar callbacks have empty bodies.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // JavaScript bridge exposed to the page as "myPlayer"
    class MyPlayer {

        /**
         * JavaScript bridge. Methods that touch views or the video player post their work with
         * runOnUiThread; getters and the audio methods run directly on the calling bridge thread.
         */
        static final String tag = "MyPlayer";
        String currentChannelName;
        String currentChannelLogo;
        String playingUrl;
        /**
         * Set by every clip method and stopMurrothal, and cleared only by playMurrothal. While
         * set, onPrepared starts the next video silent and playMurrothal's completion handler
         * returns before running its callback.
         */
        boolean ignoreNextPlay = false;
        /**
         * True from the start of a murrothal clip until it completes or is stopped; onPrepared
         * keeps video silent while it is set.
         */
        boolean playingMurrothal = false;

        /**
         * Holds the seek offset for the UI-thread lambda in advanceCurrentPos.
         */
        long theNewPos = 0;

        @JavascriptInterface
        public void initialized() {
            // The page calls this once ready; the timer then hides the splash.
            pageInitialized = true;
        }

        @JavascriptInterface
        public void play(final String url) {
            // The URL is stored in a field that the UI lambda reads when it runs, so two quick
            // calls both play the most recent URL.
            isBlank = false;

            // @JavascriptInterface methods *WILL* run in a background thread, and will not normally be synchronized to any particular looper. You must take care of those concerns yourself.
            // We will force the try on UI Thread.
            playingUrl = url;
            runOnUiThread(() -> Play(playingUrl));
        }

        @JavascriptInterface
        public void setPlayingMetadata(String channelName, String channelLogo) {
            // Kept in fields and handed to updateMetadata on the UI thread.
            currentChannelName = channelName;
            currentChannelLogo = channelLogo;

            // Update MediaSession icon and title
            runOnUiThread(() -> updateMetadata(currentChannelName, currentChannelLogo, playingUrl));
        }

        @JavascriptInterface
        public String getLanguage() {
            // Returns the saved language code, "id" when none is saved.
            SharedPreferences prefs = getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
            return prefs.getString("language", "id");
        }

        @JavascriptInterface
        public void enterFullscreen() {
            // These layout calls only post the matching activity method to the UI thread; the
            // guard flag decides there whether anything happens.
            runOnUiThread(MainActivity.this::enterFullscreen);
        }

        @JavascriptInterface
        public void enterWindowed(double left, double top, double width, double height) {
            runOnUiThread(() -> MainActivity.this.enterWindowed(left, top, width, height));
        }

        @JavascriptInterface
        public void enterWhite() {
            runOnUiThread(MainActivity.this::enterWhite);
        }

        @JavascriptInterface
        public void enterClassic() {
            runOnUiThread(MainActivity.this::enterClassic);
        }

        @JavascriptInterface
        public void exitFullscreen() {
            runOnUiThread(MainActivity.this::exitFullscreen);
        }

        @JavascriptInterface
        public boolean isStreaming() {
            // Reports the flag last written by updatePlaybackState or setStreaming.
            return isStreaming;
        }

        @JavascriptInterface
        public void setStreaming(boolean isStream) {
            isStreaming = isStream;
        }

        @JavascriptInterface
        public void stop() {
            // we will force the try on UI Thread
            Log.d("PLAYER", "player_stop()");

            // Stops the video without hiding it and reports the session as stopped.
            runOnUiThread(() -> {
                if (videoView != null)
                    videoView.stopPlayback();

                updatePlaybackState(false);
            });
        }

        @JavascriptInterface
        public void playBeep() {
            try {
                ignoreNextPlay = true;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                AssetFileDescriptor afd = getAssets().openFd("beep.mp3");
                soundPlayer = new MediaPlayer();
                soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void playBeepAdzan() {
            try {
                ignoreNextPlay = true;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                AssetFileDescriptor afd = getAssets().openFd("beep_adzan.mp3");
                soundPlayer = new MediaPlayer();
                soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void playBeepAdzanLog() {
            try {
                ignoreNextPlay = true;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                AssetFileDescriptor afd = getAssets().openFd("beep_adzanlog.mp3");
                soundPlayer = new MediaPlayer();
                soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                soundPlayer.setOnCompletionListener(mp -> {
                    if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                    }

                    try {
                        AssetFileDescriptor afdTemp = getAssets().openFd("beep_adzan.mp3");
                        soundPlayer = new MediaPlayer();
                        soundPlayer.setDataSource(afdTemp.getFileDescriptor(), afdTemp.getStartOffset(), afdTemp.getLength());
                        afdTemp.close();
                        soundPlayer.setLooping(false);
                        soundPlayer.prepare();
                        soundPlayer.start();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                });
                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();

                // We need muted our main movie
                if (videoView.isPlaying()) {
                    if (mediaPlayer != null)
                        mediaPlayer.setVolume(0, 0);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void playMurrothal(String url, final String callbackJs) {
            try {
                ignoreNextPlay = false;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                soundPlayer = new MediaPlayer();
                soundPlayer.setDataSource(getFilesDir().toString() + "/" + url);

                // We need muted our main movie
                if (videoView.isPlaying()) {
                    if (mediaPlayer != null)
                        mediaPlayer.setVolume(0, 0);
                }

                // And run our JS
                soundPlayer.setOnCompletionListener(mp -> {
                    playingMurrothal = false;

                    if (ignoreNextPlay) return;

                    if (soundPlayer != null) {
                        soundPlayer.release();
                        soundPlayer = null;
                    }

                    MainActivity.this.runOnUiThread(() -> {
                        if (webView != null) {
                            webView.loadUrl(callbackJs);
                        }

                    });
                });

                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();
                // Set only after start succeeds; if prepare throws, the flag stays false.
                playingMurrothal = true;

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopMurrothal() {

            ignoreNextPlay = true;
            playingMurrothal = false;


            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer.release();
                soundPlayer = null;
            }
        }

        @JavascriptInterface
        public void playTarhim(String url) {
            try {
                ignoreNextPlay = true;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                AssetFileDescriptor afd = getAssets().openFd(url);
                soundPlayer = new MediaPlayer();
                soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();

                if (videoView.isPlaying()) {
                    if (mediaPlayer != null)
                        mediaPlayer.setVolume(0, 0);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void playLocalAudio(String url, final int volume) {
            try {
                ignoreNextPlay = true;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                soundPlayer = new MediaPlayer();

                if (assetFileExists(url)) {
                    AssetFileDescriptor afd = getAssets().openFd(url);
                    soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    soundPlayer.setDataSource(getFilesDir().toString() + "/" + url);
                }

                soundPlayer.setVolume(volume / 100.0F, volume / 100.0F);
                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void playWarn() {
            try {
                ignoreNextPlay = true;

                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer.release();
                    soundPlayer = null;
                }

                AssetFileDescriptor afd = getAssets().openFd("warn.mp3");
                soundPlayer = new MediaPlayer();
                soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                soundPlayer.setLooping(false);
                soundPlayer.prepare();
                soundPlayer.start();

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void close() {

            // we will force the try on UI Thread
            Log.d("PLAYER", "player_close()");
            runOnUiThread(() -> {
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                }

                if (webView != null) {
                    webView.requestFocus();
                }

                updatePlaybackState(false);
            });
        }

        @JavascriptInterface
        public void setMute(boolean isMute) {
            MainActivity.this.runOnUiThread(() -> {
                if (mediaPlayer != null) {
                    if (isMute)
                        mediaPlayer.setVolume(0, 0);
                    else mediaPlayer.setVolume(1, 1);
                }

                videoMuted = isMute;
            });
        }

        @JavascriptInterface
        public void pause() {
            MainActivity.this.runOnUiThread(() -> {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            });
        }

        @JavascriptInterface
        public boolean isPaused() {
            if (mediaPlayer != null)
                return !mediaPlayer.isPlaying();

            return false;
        }

        @JavascriptInterface
        public void resume() {
            MainActivity.this.runOnUiThread(() -> {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            });
        }

        @JavascriptInterface
        public void showSettings() {
            Log.d(TAG, "showSettings() called");
            MainActivity.this.runOnUiThread(() -> {
                Log.d(TAG, "showing Settings....");
                openSettings();
            });
        }

        @JavascriptInterface
        public long getCurrentPos() {
            if (mediaPlayer != null) {
                return mediaPlayer.getCurrentPosition();
            }

            return 0;
        }

        @JavascriptInterface
        public long advanceCurrentPos(long pos) {
            this.theNewPos = pos;
            MainActivity.this.runOnUiThread(() -> {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + this.theNewPos);
                }
            });
            return 0;
        }


        @JavascriptInterface
        public long getDuration() {
            if (mediaPlayer != null) {
                return mediaPlayer.getDuration();
            }

            return 0;
        }

        @JavascriptInterface
        public void exit() {
            Log.d("PLAYER", "player_exiting()");
        }


        @JavascriptInterface
        public void showWebView() {
            MainActivity.this.runOnUiThread(() -> {
                if (videoView != null) {
                    videoView.clearFocus();
                }

                View container = findViewById(R.id.webview_container);
                if (container != null) {
                    container.bringToFront();
                }

                if (webView != null) {
                    webView.requestFocus();
                    webView.requestFocusFromTouch();
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }

        @JavascriptInterface
        public void showVideoView() {
            MainActivity.this.runOnUiThread(() -> {
                if (videoView != null) {
                    videoView.bringToFront();
                }
            });
        }

    } // MyPlayer

    /**
     * toString returns the name so the city spinner shows names; the id is the JSON key that the
     * OK handler parses as the city code.
     */
    public static class City {
        String id;
        String name;

        public City(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * toString returns the name for the province spinner; id is the JSON key used both for cityMap
     * lookups and, parsed as an integer, for the province code.
     */
    public static class Province {
        String id;
        String name;
        Map<String, String> cities;

        public Province(String id, String name) {
            this.id = id;
            this.name = name;
            cities = new HashMap<>();
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
