/*
 * Exercises the setup dialog that MainActivity shows when launched after Box.setAdb(false). Each
 * test fills the dialog's fields by view id, picks spinner entries and presses its buttons. It
 * then reads what was kept from theService.settingsJson, from shared preferences, or from a local
 * HTTP server that catches the registration the app pushes. FixedGeocoder makes reverse geocoding
 * return one predictable address, so the location test can compare exact text.
 */
package com.syvatro.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupDialogTest.FixedGeocoder.class)
public class SetupDialogTest {

    /** Reverse geocoding answers one address naming the coordinates. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Jl. Pahlawan, " + latitude + ", " + longitude);
            return Collections.singletonList(address);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    AlertDialog dialog;

    @Before
    public void setUp() {
        // Must be set before Box.launch; with false, setUp expects the dialog to be showing
        // straight after launch.
        Box.setAdb(false);
        controller = Box.launch();
        activity = controller.get();
        // The newest dialog Robolectric has seen is taken as the setup dialog; the cast fails if
        // it is not an AlertDialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @After
    public void tearDown() {
        Box.shutDown(controller);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast lets callers assign the result to Spinner or EditText directly; a
        // view of the wrong type fails with ClassCastException where it is assigned.
        return (T) dialog.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void select(int spinnerId, int position) {
        Spinner spinner = view(spinnerId);
        spinner.setSelection(position);
        // Idling runs any selection callbacks posted to the main looper, so the dialog has reacted
        // to the choice before the test reads other views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject stored() throws Exception {
        // Read fresh on every call, so each assertion sees what the last button press stored.
        return activity.theService.settingsJson();
    }

    @Test
    public void okStoresSendsTheRegistrationAndCloses() throws Exception {
        // Capacity one is enough for the single registration; a second body arriving before the
        // first is taken would make add throw on the server thread.
        BlockingQueue<String> pushed = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, read back below; backlog 0 asks for the system
        // default.
        HttpServer pushServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pushServer.createContext("/", exchange -> {
            pushed.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        pushServer.start();
        // The interceptor points every request at the local server's /push.php, whatever URL the
        // app builds. The client is a static field, so the finally block swaps in a fresh client
        // and later tests do not reach the stopped server.
        MainActivity.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url("http://127.0.0.1:" + pushServer.getAddress().getPort() + "/push.php").build())).build();
        try {
            type(R.id.name, "Masjid Al-Falah");
            type(R.id.address, "Jl. Mawar 5");
            // Name and address sit on the first page; Next must show page2_layout before the
            // mobile, method and coordinate fields are filled.
            view(R.id.btn_next).performClick();
            assertEquals(View.VISIBLE, view(R.id.page2_layout).getVisibility());
            type(R.id.mobile, "08123");
            select(R.id.method_spinner, 2);
            type(R.id.latitude, "-7.25");
            type(R.id.longitude, "112.75");
            view(R.id.btn_ok).performClick();

            assertFalse(dialog.isShowing());
            SharedPreferences prefs = activity.getSharedPreferences("com.syvatro.jws.prefs", Context.MODE_PRIVATE);
            // The language spinner is left alone here, and "id" is what gets stored.
            assertEquals("id", prefs.getString("language", null));
            assertTrue(prefs.getBoolean("setup_completed", false));
            assertFalse(activity.theService.isNewUser());

            // The push is received on the server's thread, so poll waits up to ten seconds for it.
            // The registration uses the keys "nama" and "hp", while settings.json below uses
            // "name" and "address".
            JSONObject registration = new JSONObject(pushed.poll(10, TimeUnit.SECONDS));
            assertEquals("Masjid Al-Falah", registration.getString("nama"));
            assertEquals("08123", registration.getString("hp"));
            assertEquals(2, registration.getInt("method"));
            assertEquals(-7.25, registration.getDouble("latitude"), 0);

            // Booting after OK lets the stored values be read back through Box.get as
            // settings.json.
            Box.boot(controller);
            JSONObject settings = new JSONObject(Box.get("/settings.json"));
            assertEquals("Masjid Al-Falah", settings.getString("name"));
            assertEquals("Jl. Mawar 5", settings.getString("address"));
            assertEquals(2, settings.getInt("method"));
            assertEquals(112.75, settings.getDouble("longitude"), 0);
        } finally {
            pushServer.stop(0);
            MainActivity.httpClient = new OkHttpClient();
        }
    }

    @Test
    public void kemenagShowsProvinceAndCityAndStoresTheirCodes() throws Exception {
        // Method position 1 swaps the manual coordinate fields for the province and city spinners.
        select(R.id.method_spinner, 1);
        assertEquals(View.VISIBLE, view(R.id.kemenag_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.manual_layout).getVisibility());

        Spinner provinces = view(R.id.province_spinner);
        assertEquals("Aceh", provinces.getItemAtPosition(0).toString());
        select(R.id.province_spinner, 2); // Jawa Barat
        Spinner cities = view(R.id.city_spinner);
        // Choosing a province refills the city spinner, so its entries are read only after select
        // has idled the looper.
        assertEquals("Kab. Purwakarta", cities.getItemAtPosition(0).toString());
        select(R.id.city_spinner, 1); // Kota Bandung
        view(R.id.btn_ok).performClick();

        // The stored codes differ from the spinner positions: province position 2 stores 12 and
        // city position 1 stores 7. Method position 1 stores 1.
        assertEquals(12, stored().getInt("kode_prov"));
        assertEquals(7, stored().getInt("kode_kota"));
        assertEquals(1, stored().getInt("method"));
    }

    @Test
    public void choosingEnglishRelabelsTheDialogAndCancelCloses() {
        // Language position 1 relabels the open dialog at once: title, button text, hints and even
        // the method spinner's entries.
        select(R.id.language_spinner, 1);
        assertEquals("Mosque Registration", ((TextView) view(R.id.dialog_title)).getText().toString());
        assertEquals("Next", ((Button) view(R.id.btn_next)).getText().toString());
        assertEquals("Mosque name", ((EditText) view(R.id.name)).getHint().toString());
        assertEquals("Manual (coordinates)", ((Spinner) view(R.id.method_spinner)).getItemAtPosition(0));

        view(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLatitudeThatIsNotANumberStoresTheDefaultCoordinates() throws Exception {
        // An unparsable latitude replaces both coordinates with -6.37 and 107.51, even though the
        // longitude "110.0" was valid.
        type(R.id.latitude, "north");
        type(R.id.longitude, "110.0");
        view(R.id.btn_ok).performClick();
        assertEquals(-6.37, stored().getDouble("latitude"), 0);
        assertEquals(107.51, stored().getDouble("longitude"), 0);
    }

    @Test
    public void theLastKnownLocationFillsCoordinatesAndAddress() {
        // The permission is granted and a GPS fix is planted before onRequestPermissionsResult is
        // called directly with request code 1001, as if the system had answered.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.9);
        fix.setLongitude(107.6);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The coordinates are filled in during the call. The address is filled later, so the test
        // waits for it to become non-empty before comparing.
        assertEquals("-6.9", ((EditText) view(R.id.latitude)).getText().toString());
        assertEquals("107.6", ((EditText) view(R.id.longitude)).getText().toString());
        EditText address = view(R.id.address);
        Box.waitUntil(() -> address.getText().length() > 0);
        assertEquals("Jl. Pahlawan, -6.9, 107.6", address.getText().toString());
    }
}
