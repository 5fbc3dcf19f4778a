/*
 * Serves as a splash screen that picks the next screen from one stored preference. On every resume
 * it checks the private "Settings_app" preferences for a "Language" entry. If the entry exists, it
 * makes that language the default locale and the locale of this activity's resources, and targets
 * SearchActivity with APP_LAUNCH set to true. Otherwise it targets LanguageActivity. The chosen
 * intent is stored in a field and started by a main-thread Runnable after SPLASH_SCREEN_DURATION
 * milliseconds, which then finishes the splash; leaving the splash drops a launch still waiting.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvomex.wisablueflushapp.R;

import java.util.Locale;

public class StartUpActivity extends Activity {
    /**
     * Delay in milliseconds passed to postDelayed, so 2000 keeps the splash visible for two
     * seconds before the next screen starts.
     */
    static final int SPLASH_SCREEN_DURATION = 2000;
    /**
     * Written by onResume and read by the delayed Runnable only when it fires, so the launch uses
     * whichever intent the latest onResume stored.
     */
    private Intent nextActivityIntent;
    /**
     * Posts the delayed launch; onPause drops a launch that is still waiting.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read shared preferences for user language.
        SharedPreferences userDetails = getSharedPreferences("Settings_app", MODE_PRIVATE);
        // Whether the key exists decides the route: a language chosen earlier skips the language
        // picker.
        if (userDetails.contains("Language")) {
            String languageCode = userDetails.getString("Language", "en");
            // The locale is built from the stored code alone, with no country part.
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            // The fresh Configuration carries only the locale set next; updateConfiguration
            // applies it to this activity's Resources with the current display metrics, so strings
            // load in the chosen language.
            Configuration config = new Configuration();
            config.locale = locale;

            //Update locale
            DisplayMetrics dm = getResources().getDisplayMetrics();
            getResources().updateConfiguration(config, dm);

            //Intent is set to launch search activity
            nextActivityIntent = new Intent(StartUpActivity.this, SearchActivity.class);
            nextActivityIntent.putExtra("APP_LAUNCH", true);
        } else {
            //If no preferences are set, the language activity is launched
            nextActivityIntent = new Intent(StartUpActivity.this, LanguageActivity.class);
        }

        //The following code controls the waiting time of the splash-screen while launching the app
        handler = new Handler(Looper.getMainLooper());
        // The handler is bound to the main looper, so startActivity runs on the UI thread once the
        // delay has passed.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(nextActivityIntent);
                finish();
            }
        }, SPLASH_SCREEN_DURATION);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next onResume posts the launch again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml
        int id = item.getItemId();
        // The settings item is consumed by returning true, with no further action; other items go
        // to the framework.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
