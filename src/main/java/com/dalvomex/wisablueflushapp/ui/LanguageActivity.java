/*
 * Lets the user pick the app language from a flag list. The choice is stored as an ISO code under
 * "Language" in the "Settings_app" preferences and applied as the process default locale and
 * resource configuration. On a normal launch with a stored language, it applies that locale at
 * once and forwards to SearchActivity. Without a stored language it shows the list, and a pick
 * opens InfoActivity with firstStart set. When started with the START_FROM_SETTINGS extra, it
 * shows a back arrow instead, and a pick ends the screen with RESULT_OK. The action bar menu
 * offers help, disconnect and about dialogs.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DataStorage;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

import java.util.Locale;

public class LanguageActivity extends ListActivity {

    /**
     * Intent extra key; a true value makes a selection return RESULT_OK and finish instead of
     * starting InfoActivity.
     */
    public final static String START_LANGUAGE_SELECTION_FROM_SETTINGS = "START_FROM_SETTINGS";
    /**
     * Request code that MainMenuActivity passes when starting SettingsActivity and compares again
     * in onActivityResult, so both sides must read this same field.
     */
    public static int NOTIFY_LANGUAGE_CHANGED = 1;
    LinearLayout layoutBritain;
    LinearLayout layoutDutch;
    LinearLayout layoutGerman;

    // Language codes of all supported languages
    final static String ENGLISH = "en";
    final static String DUTCH = "nl";
    final static String GERMAN = "de";
    final static String FRENCH = "fr";
    final static String FINNISH = "fi";
    final static String SWEDISH = "sv";
    final static String NORWEGIAN = "no";
    final static String DANISH = "da";
    final static String SPANISH = "es";
    final static String PORTUGUESE = "pt";
    final static String ITALIAN = "it";
    final static String CANTONESE = "zh";

    /**
     * Read once in onCreate and consulted again in setLanguage to choose between returning a
     * result and moving on to InfoActivity.
     */
    private boolean startedFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        SharedPreferences settings = getSharedPreferences("Settings_app", MODE_PRIVATE);

        // Defaults to false, so any launch without the extra takes the startup path.
        startedFromSettings = getIntent().getBooleanExtra(START_LANGUAGE_SELECTION_FROM_SETTINGS, false);
        if (startedFromSettings)
        {
            // From settings the title uses the localized string; otherwise the separate _en title
            // resource is used.
            CustomActionBar.createCustomActionBarWithTitle(this, R.string.language_activity_actionbar_title);
            try {
                // getActionBar() returns null when the theme has no action bar; the catch turns
                // that into a no-op instead of a crash.
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

            } catch (NullPointerException e) {/*no action bar available*/ }
        }else
            {
                CustomActionBar.createCustomActionBarWithTitle(this, R.string.language_activity_actionbar_title_en);
            }

        // Only a startup launch with a language already stored skips the picker; from settings the
        // list is always shown so the user can change it.
        if (settings.contains("Language") && !startedFromSettings)
        {
            getActionBar().hide();
            // Update the locale of the app
            String language = settings.getString("Language", ENGLISH);

            // Setting both the JVM default and the resources configuration makes getString in the
            // following activities resolve against the saved language.
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());

            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("APP_LAUNCH", true);
            startActivity(intent);
            finish();
        }

        //Setup items for listview
        LanguageArrayData[] languageData = new LanguageArrayData[]{
                new LanguageArrayData(getString(R.string.lang_activity_britain_title), R.drawable.flag_en),
                new LanguageArrayData(getString(R.string.lang_activity_dutch_title), R.drawable.flag_nl),
                new LanguageArrayData(getString(R.string.lang_activity_german_title), R.drawable.flag_de),
                new LanguageArrayData(getString(R.string.lang_activity_french_title), R.drawable.flag_fr),
                new LanguageArrayData(getString(R.string.lang_activity_finnish_title), R.drawable.flag_fi),
                new LanguageArrayData(getString(R.string.lang_activity_swedish_title), R.drawable.flag_sv),
                new LanguageArrayData(getString(R.string.lang_activity_norwegian_title), R.drawable.flag_no),
                new LanguageArrayData(getString(R.string.lang_activity_danish_title), R.drawable.flag_da),
                new LanguageArrayData(getString(R.string.lang_activity_spanish_title), R.drawable.flag_es),
                new LanguageArrayData(getString(R.string.lang_activity_portuguese_title), R.drawable.flag_pt),
                new LanguageArrayData(getString(R.string.lang_activity_italian_title), R.drawable.flag_it),
                new LanguageArrayData(getString(R.string.lang_activity_cantonees_title), R.drawable.flag_zh)
        };

        // The array order is the contract with listPositionToLanguageIdentifier: position 0 must
        // be the English row and 11 the zh row, so inserting or reordering a row without changing
        // the switch saves the wrong code.
        LanguageArrayAdapter languageArrayAdapter = new LanguageArrayAdapter(this, languageData);
        ListView lv = getListView();
        lv.setAdapter(languageArrayAdapter);
        // A click passes only the row position; the code lookup, saving and navigation all happen
        // in setLanguage.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                setLanguage(listPositionToLanguageIdentifier(position));
            }
        });
    }

    /**
     * Make the translation between the list position and the ISO standard
     * to be used for setting the device language and saving the
     * Preference item. 
     * @param position the position that is clicked
     * @return the ISO standard string
     */
    private String listPositionToLanguageIdentifier(int position) {
        // Example: tapping the third row gives position 2, which returns
        // Locale.GERMAN.getLanguage(), i.e. "de", the same value as the GERMAN constant. Positions
        // outside 0–11 fall back to "en".
        switch (position){
            case 0: return ENGLISH;
            case 1: return DUTCH;
            case 2: return Locale.GERMAN.getLanguage();
            case 3: return Locale.FRENCH.getLanguage();
            case 4: return FINNISH;
            case 5: return SWEDISH;
            case 6: return NORWEGIAN;
            case 7: return DANISH;
            case 8: return SPANISH;
            case 9: return PORTUGUESE;
            case 10: return ITALIAN;
            case 11: return Locale.CHINESE.getLanguage();
        default: return Locale.ENGLISH.getLanguage();
        }
    }

    /**
     * Function saving the device preferences and declaring the
     * key values associated with the "Language" keyword:
     */
    private void setLanguage(String language){


        SharedPreferences settings = getSharedPreferences("Settings_app", MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory preferences are updated at
        // once, so a later contains("Language") check in onCreate sees the choice.
        settings.edit().putString("Language", language).apply();

        // Update the locale of the app
        Locale locale = new Locale(language);
        // Same locale update as in onCreate, so the choice takes effect without restarting the
        // process; new Locale("zh"), for example, is a language-only locale with no country.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        //When opened from the settings, selecting a language closes the current activity
        if (startedFromSettings) {
            // RESULT_OK tells whichever activity launched this screen for a result that a language
            // was chosen.
            setResult(RESULT_OK);
            finish();
        }
        else {
            // On first run this activity is not finished, so it stays below InfoActivity in the
            // back stack.
            Intent intent = new Intent(this, InfoActivity.class);
            intent.putExtra("firstStart", true);
            startActivity(intent);
        }
    }

    /**
     * Tears down the link after a user disconnect. It clears DataStorage.manualDisconnect if set,
     * closes the UART service when one exists and finishes this screen; a null service just skips
     * the close.
     */
    public void handleCommunicationError(){

        UartService uartService = BlueFlush.getInstance().getUartService();

        if (DataStorage.getInstance().manualDisconnect)
        {
            DataStorage.getInstance().manualDisconnect = false;
        }

        if (uartService != null) {

            uartService.close();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes and consumes the event; the other known items show a dialog and then, like
        // unknown items, fall through to super.
        switch (item.getItemId()) {

            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_help: {
                goToHelpPage();
            } break;
            case R.id.action_disconnect: {
                disconnectPopup();
            }break;
            case R.id.action_about:
            {
                createAboutPopup();
            }break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The positive button sends the user-disconnect message through CommunicationHandler before
     * handleCommunicationError closes the service, so the message goes out while the service is
     * still open.
     */
    private void disconnectPopup(){

        AlertDialog.Builder dialogBuilder = DialogBuilder.createDisconnectDialogBuilder(this);

        dialogBuilder.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                CommunicationHandler.getInstance().sendUserDisconnect();
                handleCommunicationError();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_disconnect_neg_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              /*do nothing stay at this screen*/
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    /**
     * The browser intent is started only if some activity resolves ACTION_VIEW for the help URL,
     * which avoids an ActivityNotFoundException on devices without one.
     */
    private void goToHelpPage() {

        AlertDialog.Builder dialogBuilder = DialogBuilder.createHelpDialogBuilder(this);

        dialogBuilder.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Uri webPage = Uri.parse(getString(R.string.help_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              /*do nothing stay at this screen*/
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void createAboutPopup(){

        DialogBuilder.createAboutDialog(this).show();

    }


    /**
     * Row model holding the localized language name and the drawable id of its flag.
     */
    class LanguageArrayData {

        public String language;
        public Integer imageResource;

        public LanguageArrayData(String language, Integer imageResource){
            this.language = language;
            this.imageResource = imageResource;
        }
    }

    /**
     * Adapter over the fixed language array; it keeps its own reference to the array and to the
     * Activity, whose LayoutInflater builds each row.
     */
    class LanguageArrayAdapter extends ArrayAdapter<LanguageArrayData>{

        private final Activity context;
        private final LanguageArrayData[] languageArrayData;


        public LanguageArrayAdapter(Activity context, LanguageArrayData[] languageArrayData) {
            super(context, R.layout.language_listitem, languageArrayData);
            this.context = context;
            this.languageArrayData = languageArrayData;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Each call inflates a fresh row from language_listitem instead of reusing the passed
            // view, then fills the label and flag for that position.
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView =inflater.inflate(R.layout.language_listitem, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.language_activity_label);

            txtTitle.setText(languageArrayData[position].language);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.language_activity_flag);
            imageView.setImageResource(languageArrayData[position].imageResource);
            return rowView;
        }
    }

}
