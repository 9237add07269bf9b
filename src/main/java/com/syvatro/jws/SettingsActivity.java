/*
 * Shows a single-choice list of languages with the stored one checked. On a tap it saves the
 * chosen code to the app's preferences, reloads the running MainActivity's WebView and closes with
 * RESULT_OK.
 */
package com.syvatro.jws;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * The language setting: the seven languages of the setup dialog, the stored one selected.
 */
public class SettingsActivity extends Activity {

    static final String TAG = "SettingsActivity";
    /**
     * Position i must name the same language as MainActivity.LANGUAGE_NAMES[i], because the list
     * shows those names and the click handler indexes this array.
     */
    static final String[] LANGUAGE_CODES = {"id", "en", "ar", "bs", "fr", "de", "tr"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("com.syvatro.jws.prefs", MODE_PRIVATE);
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, MainActivity.LANGUAGE_NAMES));
        // A stored code not in the list gives indexOf -1, which Math.max turns into row 0.
        list.setItemChecked(Math.max(0, Arrays.asList(LANGUAGE_CODES).indexOf(prefs.getString("language", "id"))), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Log.d(TAG, "Language " + LANGUAGE_CODES[position]);
            prefs.edit().putString("language", LANGUAGE_CODES[position]).apply();
            // instance is null when no MainActivity is alive; the choice is still saved.
            if (MainActivity.instance != null)
                MainActivity.instance.reloadWebView();
            setResult(RESULT_OK);
            finish();
        });
        setContentView(list);
    }
}
