/*
 * Checks that a profile saved on the phone carries a controller's settings and PIN back to a wiped
 * controller. The test logs in with a PIN and sets several non-default values. It saves the
 * profile from the service screen and resets the controller. Then it sends the profile and
 * compares each value.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import com.dalvomex.wisablueflushapp.ui.PincodeActivity;
import com.dalvomex.wisablueflushapp.ui.ServiceActivity;

import org.junit.Test;

import standin.Phone;

/** A saved profile is sent back to a controller. */
public class ProfileTest extends AppTest {

    @Test
    public void savedSettingsAndPinGoBackToTheController() {
        controller.pinActive = true;
        controller.pin = "1234....";
        // Non-default values, so that a successful restore can be told apart from factory
        // defaults.
        controller.hygFlushTimeoutDays = 12;
        controller.reservoirBig = 7000;
        controller.colorGreen = 200;
        controller.gesture = 1;
        connect(PincodeActivity.class);
        typePin("1234");
        click(R.id.activity_pincode_ok_btn);
        // Gives the login time to finish before the service button is pressed.
        run(500);
        click(R.id.MainMenuActivityServiceBtn);
        waitFor(ServiceActivity.class);
        click(R.id.service_activity_profile_save_btn);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.profile_data_saved_toast), toast());
        // The saved profile lives in the "Profile_data" shared preferences, where the hygienic
        // interval is stored under HYGIENIC_INT.
        assertEquals(12, Phone.app.getSharedPreferences("Profile_data", Context.MODE_PRIVATE).getInt("HYGIENIC_INT", 0));

        // Wipes the controller and disables its PIN, so only the profile send can bring these
        // values back.
        controller.factoryDefaults();
        controller.pinActive = false;
        controller.pin = "00000000";
        click(R.id.service_activity_profile_send_btn);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.profile_data_sent_toast), toast());
        assertEquals(12, controller.hygFlushTimeoutDays);
        assertEquals(7000, controller.reservoirBig);
        assertEquals(200, controller.colorGreen);
        assertEquals(1, controller.gesture);
        // The PIN and its active flag travel in the profile along with the settings.
        assertTrue(controller.pinActive);
        assertEquals("1234....", controller.pin);
    }
}
