package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Controller;
import standin.Phone;
import standin.Portal;

/** The phone with the controller and portal stand-ins, and the user's taps, for the screen tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int[] PIN_DIGITS = {R.id.activity_pincode_0_btn, R.id.activity_pincode_1_btn,
            R.id.activity_pincode_2_btn, R.id.activity_pincode_3_btn, R.id.activity_pincode_4_btn,
            R.id.activity_pincode_5_btn, R.id.activity_pincode_6_btn, R.id.activity_pincode_7_btn,
            R.id.activity_pincode_8_btn, R.id.activity_pincode_9_btn};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Controller controller;
    protected Portal portal;

    @Before
    public void setUpPhone() throws Exception {
        for (File file : new File("stubs/portal").listFiles()) {
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Phone.setUp(folder.getRoot());
        controller = Phone.controller;
        portal = Phone.portal;
    }

    @After
    public void tearDownPhone() {
        Phone.tearDown();
    }

    /** Starts the app on a phone that holds a language and waits for the given screen. */
    protected <T extends Activity> T connect(Class<T> screen) {
        Phone.storeLanguage("en");
        Phone.start();
        return waitFor(screen);
    }

    protected MainMenuActivity connect() {
        return connect(MainMenuActivity.class);
    }

    /** Edits the portal's listing. */
    protected void listing(String from, String to) throws Exception {
        File listing = new File(folder.getRoot(), "listing.json");
        Files.writeString(listing.toPath(), Files.readString(listing.toPath()).replace(from, to));
    }

    /** Types digits on the PIN keypad. */
    protected void typePin(String pin) {
        for (char digit : pin.toCharArray()) {
            click(PIN_DIGITS[digit - '0']);
        }
    }

    /**
     * Starts the app with the controller out of range until the portal's firmware is stored, then
     * lets it come into range.
     */
    protected <T extends Activity> T connectWithFirmwareStored(Class<T> screen) {
        controller.advertising = false;
        connect(SearchActivity.class);
        for (int t = 0; t < 100 && FirmwareManager.getInstance(Phone.app).getChannelList().isEmpty(); t++) {
            run(100);
        }
        controller.advertising = true;
        return waitFor(screen);
    }

    /** Lets the phone run until the given screen is on top, for at most 20 s of its clock. */
    protected <T extends Activity> T waitFor(Class<T> screen) {
        for (int t = 0; t < 200 && !screen.isInstance(Phone.top()); t++) {
            Phone.run(100);
        }
        assertTrue("on " + Phone.top() + " instead of " + screen.getSimpleName(), screen.isInstance(Phone.top()));
        return screen.cast(Phone.top());
    }

    /** Lets the phone run until the condition holds, for at most 10 s. */
    protected void runUntil(BooleanSupplier condition) {
        for (int t = 0; t < 100 && !condition.getAsBoolean(); t++) {
            run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected Activity run(long millis) {
        return Phone.run(millis);
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        V view = (V) Phone.top().findViewById(id);
        assertNotNull(view);
        return view;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected Activity click(int id) {
        view(id).performClick();
        return run(0);
    }

    /** Taps the view that shows the given text, such as a button the layout wires by onClick. */
    protected Activity clickText(String text) {
        ArrayList<View> views = new ArrayList<>();
        Phone.top().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, views.size());
        views.get(0).performClick();
        return run(0);
    }

    protected Activity menu(int item) {
        shadowOf(Phone.top()).clickMenuItem(item);
        return run(0);
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    protected String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected Activity press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        return run(0);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return Phone.app.getString(id);
    }
}
