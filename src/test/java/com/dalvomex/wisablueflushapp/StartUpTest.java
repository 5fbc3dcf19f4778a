/*
 * Tests the splash screen on its own, setting Phone up against the portal stubs directory before
 * each test and tearing it down after. The splash stays about two seconds. It then opens the
 * language picker on a first run, or the search marked as an app launch when a language is stored.
 * A stored language is applied to the default locale.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvomex.wisablueflushapp.ui.LanguageActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.ui.StartUpActivity;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** The splash routes by the stored language. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp(new File("stubs/portal"));
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void firstRunShowsTheSplashThenTheLanguagePicker() {
        Phone.start();
        // Still the splash at 1900 ms, and the language picker by 2100 ms.
        assertTrue(Phone.run(1900) instanceof StartUpActivity);
        assertTrue(Phone.run(200) instanceof LanguageActivity);
    }

    @Test
    public void leavingTheSplashStartsItsTwoSecondsAgainAndBackDoesNotReturnToIt() {
        Phone.start();
        Phone.run(1000);
        // Leaving one second in and returning starts the two seconds again. After three more
        // seconds only two screens have been shown, so the splash routes once.
        Phone.leaveAndReturn();
        Phone.run(3000);
        assertEquals(2, Phone.shown.size());
        assertTrue(Phone.top() instanceof LanguageActivity);
        // Back from the language picker empties the stack, so the splash is not shown again.
        Phone.top().onBackPressed();
        Phone.run(3000);
        assertTrue(Phone.stack.isEmpty());
    }

    @Test
    public void storedLanguageIsAppliedAndOpensTheSearchAsAppLaunch() {
        Phone.storeLanguage("de");
        Phone.start();
        Phone.run(2100);
        assertTrue(Phone.shown.get(1) instanceof SearchActivity);
        assertTrue(Phone.shown.get(1).getIntent().getBooleanExtra(SearchActivity.APP_LAUNCH, false));
        // The stored language becomes the default locale.
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
