/*
 * Tests the language list from its two entry points, first run and settings. The pick is stored
 * under Language in the Settings_app preferences, sets the default locale, and reopens screens in
 * that language. Also covers the info screen: on first run its start button opens the search, and
 * when opened from the search it shows a back arrow and start returns there.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Context;
import android.widget.ListView;

import com.dalvomex.wisablueflushapp.ui.InfoActivity;
import com.dalvomex.wisablueflushapp.ui.LanguageActivity;
import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.ui.SettingsActivity;

import java.util.Locale;

import org.junit.Test;

import standin.Phone;

/** Language pick, info screen, and the translations the pick brings. */
public class LanguageTest extends AppTest {

    /**
     * Expects twelve rows, clicks one through the adapter's own view, and runs pending main-looper
     * work. Positions used here: 0, 2 giving de, and 4 giving fi.
     */
    private void pick(int position) {
        ListView list = waitFor(LanguageActivity.class).getListView();
        assertEquals(12, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run(0);
    }

    /**
     * The stored language code, or null if no pick was ever stored.
     */
    private String storedLanguage() {
        return Phone.app.getSharedPreferences("Settings_app", Context.MODE_PRIVATE).getString("Language", null);
    }

    @Test
    public void firstRunPickStoresTheCodeAndOpensTheInfoScreenInThatLanguage() {
        Phone.start();
        pick(4);
        InfoActivity info = waitFor(InfoActivity.class);
        assertEquals("fi", storedLanguage());
        assertEquals("fi", Locale.getDefault().getLanguage());
        // The first-run pick passes firstStart to InfoActivity, whose start button then reads
        // Aloita.
        assertTrue(info.getIntent().getBooleanExtra("firstStart", false));
        assertEquals("Aloita", text(R.id.info_activity_start_btn));
    }

    @Test
    public void pickFromSettingsReopensSettingsAndMainMenuInTheNewLanguage() {
        MainMenuActivity menu = connect();
        click(R.id.MainMenuActivitySettingsBtn);
        waitFor(SettingsActivity.class);
        click(R.id.settings_activity_language_btn);
        // Reaching the list from settings sets START_LANGUAGE_SELECTION_FROM_SETTINGS on its
        // intent.
        assertTrue(Phone.top().getIntent().getBooleanExtra(LanguageActivity.START_LANGUAGE_SELECTION_FROM_SETTINGS, false));
        pick(2);
        MainMenuActivity reopened = waitFor(MainMenuActivity.class);
        // The main menu is a new instance, rebuilt in German.
        assertNotSame(menu, reopened);
        assertEquals("de", storedLanguage());
        assertEquals("Einstellungen", text(R.id.MainMenuActivitySettingsBtn));
        // After 3000 ms the reopened menu is still on top, and only the one search screen from
        // connect was ever shown.
        assertEquals(reopened, run(3000));
        assertEquals(1, Phone.shown.stream().filter(SearchActivity.class::isInstance).count());
    }

    @Test
    public void infoStartOnFirstRunOpensTheSearch() {
        controller.advertising = false;
        Phone.start();
        pick(0);
        waitFor(InfoActivity.class);
        // On first run the info screen's action bar has no up arrow.
        assertFalse((Phone.top().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Phone.top().findViewById(R.id.info_activity_start_btn).performClick();
        assertTrue(waitFor(SearchActivity.class).getIntent().getBooleanExtra(SearchActivity.APP_LAUNCH, false));
    }

    @Test
    public void infoFromTheSearchShowsABackArrowAndStartReturns() {
        controller.advertising = false;
        SearchActivity search = connect(SearchActivity.class);
        click(R.id.search_activity_info_btn);
        InfoActivity info = waitFor(InfoActivity.class);
        assertTrue((info.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        info.findViewById(R.id.info_activity_start_btn).performClick();
        // Start finishes the info screen, so the same search instance is on top again.
        assertEquals(search, run(0));
        assertTrue(info.isFinishing());
    }
}
