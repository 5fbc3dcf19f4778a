/*
 * Drives the main menu against the controller. It covers the battery icon for voltage bands and
 * flags, and the buttons that open the other screens. It also covers closing the search and pin
 * screens once the menu opens, the return to the search after a lost link or a disconnect, and the
 * help and about entries of the options menu.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.ui.ColorPickerActivity;
import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.PincodeActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.ui.ServiceActivity;
import com.dalvomex.wisablueflushapp.ui.SettingsActivity;
import com.dalvomex.wisablueflushapp.ui.StatisticsActivity;
import com.dalvomex.wisablueflushapp.ui.debugLogActivity;

import org.junit.Test;

import standin.Phone;

/** Main menu, and help, about and disconnect from the menus. */
public class MainMenuTest extends AppTest {

    /**
     * Asserts the battery icon is visible, then returns the resource id its drawable was created
     * from.
     */
    private int battery() {
        ImageView icon = view(R.id.main_menu_activity_bat_status);
        assertEquals(View.VISIBLE, icon.getVisibility());
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void batteryIconFollowsTheVoltageBands() {
        connect();
        assertEquals(R.drawable.batt_100, battery());
        // Bands in mV: 5600 shows batt_100, 5300 shows batt_75, 5200 and 4801 show batt_50, and
        // 4800 shows batt_25. Each value is checked only after leaving the menu and coming back to
        // it.
        int[][] bands = {{5600, R.drawable.batt_100}, {5300, R.drawable.batt_75}, {5200, R.drawable.batt_50},
                {4801, R.drawable.batt_50}, {4800, R.drawable.batt_25}};
        for (int[] band : bands) {
            controller.voltageBattery = band[0];
            Phone.leaveAndReturn();
            assertEquals("at " + band[0] + " mV", band[1], battery());
        }
        // batteryEmpty overrides the voltage and shows batt_0_alert. operationSituation 1 hides
        // the icon altogether.
        controller.batteryEmpty = true;
        Phone.leaveAndReturn();
        assertEquals(R.drawable.batt_0_alert, battery());
        controller.operationSituation = 1;
        Phone.leaveAndReturn();
        assertEquals(View.INVISIBLE, view(R.id.main_menu_activity_bat_status).getVisibility());
    }

    @Test
    public void theButtonsOpenTheirScreens() {
        connect();
        Class<?>[] screens = {ColorPickerActivity.class, SettingsActivity.class, ServiceActivity.class, StatisticsActivity.class};
        int[] buttons = {R.id.MainMenuActivityColorBtn, R.id.MainMenuActivitySettingsBtn, R.id.MainMenuActivityServiceBtn,
                R.id.MainMenuActivityStatisticsBtn};
        // Each button's screen must be on top. Finishing it returns to the menu before the next
        // click.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(screens[i].isInstance(Phone.top()));
            Phone.top().finish();
            waitFor(MainMenuActivity.class);
        }
        clickText(string(R.string.title_activity_debug_log));
        assertTrue(Phone.top() instanceof debugLogActivity);
    }

    @Test
    public void theMainMenuClosesTheSearchAndPinScreens() {
        controller.pinActive = true;
        // The controller's pin is "1234....", and typing 1234 opens the menu. The pin screen and
        // the search, the second entry in Phone.shown, are then both finishing.
        controller.pin = "1234....";
        PincodeActivity pin = connect(PincodeActivity.class);
        SearchActivity search = (SearchActivity) Phone.shown.get(1);
        typePin("1234");
        click(R.id.activity_pincode_ok_btn);
        waitFor(MainMenuActivity.class);
        assertTrue(pin.isFinishing());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aLostLinkGoesBackToTheSearch() {
        connect();
        controller.advertising = false;
        controller.dropLink();
        SearchActivity search = waitFor(SearchActivity.class);
        // A dropped link brings back the search with the communication error toast. One activity
        // is left on the stack, and the search intent carries flags.
        assertEquals(string(R.string.communicationError_toast), toast());
        assertEquals(1, Phone.stack.size());
        assertTrue(search.getIntent().getFlags() != 0);
    }

    @Test
    public void disconnectFromTheMenuTellsTheControllerAndGoesBackToTheSearch() {
        connect();
        controller.advertising = false;
        menu(R.id.action_disconnect);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the disconnect sends 0x12 to the controller, and the search opens after it.
        assertTrue(controller.received.contains(0x12));
        waitFor(SearchActivity.class);
    }

    @Test
    public void helpOpensTheHelpAddressWhenABrowserIsThereAndAboutShowsTheVersion() {
        connect();
        // On the first help confirm nothing resolves the help URL, so no view intent starts. Once
        // a browser is registered for that intent, the confirm starts a view intent carrying the
        // URL.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(string(R.string.help_url)));
        menu(R.id.action_help);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.started.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Phone.app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        menu(R.id.action_help);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(string(R.string.help_url)), Phone.started.get(Phone.started.size() - 1).getData());
        // The about dialog shows app version 1.0.
        menu(R.id.action_about);
        assertEquals("1.0", ((TextView) dialog().findViewById(R.id.about_app_version_detail)).getText().toString());
    }
}
