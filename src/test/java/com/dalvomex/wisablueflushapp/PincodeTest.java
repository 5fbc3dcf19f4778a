/*
 * Tests PIN handling against a simulated controller: logging in with right and wrong PINs, the
 * eight-digit keypad, lockout after failed attempts, a reset carried across a reconnection, and
 * turning the PIN on, off or changing it from the settings. Each test first sets the controller's
 * pinActive and pin fields, then drives the keypad through typePin and the OK button. It checks
 * both the screen that follows and the controller's fields afterwards. The controller holds a PIN
 * padded with dots to eight characters, so entering 1357 leaves "1357....", and a disabled PIN
 * reads "00000000".
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.PincodeActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.ui.SettingsActivity;

import org.junit.Test;

import standin.Phone;

/** PIN login, PIN reset, and PIN on, off and change from the settings. */
public class PincodeTest extends AppTest {
    /**
     * One complete attempt: types the digits, then confirms with OK. Tests that inspect the keypad
     * before confirming call typePin alone.
     */
    private void enter(String pin) {
        typePin(pin);
        click(R.id.activity_pincode_ok_btn);
    }

    /**
     * Sets the PIN before connecting so the connection finds an active PIN and routes to the PIN
     * screen. The pin argument must already be in the controller's dot-padded form.
     */
    private PincodeActivity connectWithPin(String pin) {
        controller.pinActive = true;
        controller.pin = pin;
        return connect(PincodeActivity.class);
    }

    @Test
    public void rightPinOpensTheMainMenu() {
        connectWithPin("2468....");
        // With three digits OK stays disabled and a fourth enables it, so four digits is the
        // shortest PIN accepted here.
        typePin("246");
        assertFalse(view(R.id.activity_pincode_ok_btn).isEnabled());
        typePin("8");
        assertTrue(view(R.id.activity_pincode_ok_btn).isEnabled());
        click(R.id.activity_pincode_ok_btn);
        waitFor(MainMenuActivity.class);
        // A successful login leaves command 0x01 in the controller's received list.
        assertTrue(controller.received.contains(0x01));
    }

    @Test
    public void keypadTakesEightDigitsAndBackspace() {
        connectWithPin("12345678");
        // Nine digits are typed but only eight are shown, and the digit keys are disabled once
        // eight are in.
        typePin("123456789");
        assertEquals("12345678", text(R.id.activity_pincode_textview));
        assertFalse(view(R.id.activity_pincode_9_btn).isEnabled());
        // Backspace drops the last digit and re-enables the digit keys, so an eighth digit can be
        // typed again.
        click(R.id.activity_pincode_backspace_btn);
        assertEquals("1234567", text(R.id.activity_pincode_textview));
        assertTrue(view(R.id.activity_pincode_9_btn).isEnabled());
        typePin("8");
        click(R.id.activity_pincode_ok_btn);
        waitFor(MainMenuActivity.class);
    }

    @Test
    public void wrongPinShowsTheAttemptsAndTheResetLinkThenLocksOut() {
        // A five second lockout keeps the waits short enough to sit through the whole countdown.
        controller.lockoutSeconds = 5;
        connectWithPin("2468....");
        enter("1111");
        // After the first wrong attempt the message reports 2 attempts left, so the third wrong
        // attempt is the one that locks.
        assertEquals(string(R.string.pincode_activity_incorrect_pin_error) + " 2 " + string(R.string.pincode_activity_attempts_left_error),
                text(R.id.activity_pincode_error_textview));
        // The reset link only needs one failed attempt to appear.
        assertEquals(View.VISIBLE, view(R.id.activity_pincode_reset_btn).getVisibility());
        enter("1111");
        enter("1111");
        run(1000);
        // One second into a five second lockout the countdown may read 00:00 to 00:04, depending
        // on how the remaining time is rounded.
        assertTrue(text(R.id.activity_pincode_error_textview), text(R.id.activity_pincode_error_textview)
                .matches(string(R.string.pincode_activity_device_locked) + "  00:0[0-4] " + string(R.string.pincode_activity_device_locked_unit)));
        assertFalse(view(R.id.activity_pincode_5_btn).isEnabled());
        assertFalse(view(R.id.activity_pincode_ok_btn).isEnabled());
        // Six seconds after the lockout began, the keys work again and the error text is cleared,
        // and the right PIN is accepted.
        run(5000);
        assertTrue(view(R.id.activity_pincode_5_btn).isEnabled());
        assertEquals("", text(R.id.activity_pincode_error_textview));
        enter("2468");
        waitFor(MainMenuActivity.class);
    }

    @Test
    public void resetFromThePinScreenThenANewPinOnTheNextConnection() {
        connectWithPin("2468....");
        // The wrong attempt is needed first, because the reset link is hidden until a PIN has
        // failed.
        enter("1111");
        click(R.id.activity_pincode_reset_btn);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.pincode_activity_reset_activated_toast), toast());
        // Confirming the reset sets the controller's pinResetActive flag and sends the app back to
        // the search.
        assertTrue(controller.pinResetActive);
        waitFor(SearchActivity.class);
        run(3000);
        // Three seconds later the search has reconnected and sent 0x12, and it asks in a dialog
        // whether to set a new PIN.
        assertTrue(controller.received.contains(0x12));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        PincodeActivity reset = waitFor(PincodeActivity.class);
        assertEquals(PincodeActivity.PIN_LOCK_MODE_RESET_PIN, reset.getIntent().getIntExtra("PIN_LOCK_STATE", -1));
        enter("1357");
        // The first entry of the new PIN switches the title to the confirmation prompt, and the
        // second, matching entry completes the reset.
        assertEquals(string(R.string.pincode_activity_new_pin_check_title), text(R.id.activity_pincode_title_textview));
        enter("1357");
        waitFor(MainMenuActivity.class);
        // The new PIN is stored padded to eight characters, the PIN stays active and the pending
        // reset flag is cleared.
        assertEquals("1357....", controller.pin);
        assertTrue(controller.pinActive);
        assertFalse(controller.pinResetActive);
    }

    /**
     * Connects with no PIN active and opens the settings from the main menu.
     */
    private SettingsActivity settings() {
        connect();
        click(R.id.MainMenuActivitySettingsBtn);
        return waitFor(SettingsActivity.class);
    }

    @Test
    public void enableThenDisableThePin() {
        // Switching the PIN on opens the PIN screen in enable mode.
        settings();
        ((CompoundButton) view(R.id.settings_activity_enable_pin_switch)).setChecked(true);
        assertEquals(PincodeActivity.PIN_LOCK_MODE_ENABLE_PIN, waitFor(PincodeActivity.class).getIntent().getIntExtra("PIN_LOCK_STATE", -1));
        enter("4321");
        // A confirmation that differs from the first entry shows the check error. The next entry
        // is checked against the first PIN again, so 4321 then succeeds.
        enter("4322");
        assertEquals(string(R.string.pincode_activity_new_pin_check_error), text(R.id.activity_pincode_error_textview));
        enter("4321");
        waitFor(SettingsActivity.class);
        assertTrue(controller.pinActive);
        assertEquals("4321....", controller.pin);
        assertTrue(((CompoundButton) view(R.id.settings_activity_enable_pin_switch)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.settings_activity_pin_change_btn).getVisibility());

        ((CompoundButton) view(R.id.settings_activity_enable_pin_switch)).setChecked(false);
        // Switching the PIN off asks for the current PIN. In this mode a wrong PIN shows the plain
        // error without an attempts count.
        waitFor(PincodeActivity.class);
        enter("1111");
        assertEquals(string(R.string.pincode_activity_incorrect_pin_error), text(R.id.activity_pincode_error_textview));
        // The controller refuses 0x02 once. The app then shows the not-saved toast, stays on the
        // PIN screen, and the PIN remains active.
        controller.refuse.put(0x02, 1);
        enter("4321");
        assertEquals(string(R.string.error_settings_not_saved_toast), toast());
        assertTrue(Phone.top() instanceof PincodeActivity);
        assertTrue(controller.pinActive);
        // With the refusal cleared the same PIN goes through, and the disabled PIN is stored as
        // all zeros.
        controller.refuse.clear();
        enter("4321");
        waitFor(SettingsActivity.class);
        assertFalse(controller.pinActive);
        assertEquals("00000000", controller.pin);
    }

    @Test
    public void changeThePinChecksTheCurrentOneFirst() {
        controller.pinActive = true;
        controller.pin = "2468....";
        connect(PincodeActivity.class);
        enter("2468");
        waitFor(MainMenuActivity.class);
        click(R.id.MainMenuActivitySettingsBtn);
        waitFor(SettingsActivity.class);
        click(R.id.settings_activity_pin_change_btn);
        assertEquals(PincodeActivity.PIN_LOCK_MODE_CHANGE_PIN, waitFor(PincodeActivity.class).getIntent().getIntExtra("PIN_LOCK_STATE", -1));
        // Change mode checks the current PIN before it asks for a new one, so 1357 is rejected and
        // 2468 moves on to the new-PIN title.
        enter("1357");
        assertEquals(string(R.string.pincode_activity_incorrect_pin_error), text(R.id.activity_pincode_error_textview));
        enter("2468");
        assertEquals(string(R.string.pincode_activity_new_pin_title), text(R.id.activity_pincode_title_textview));
        // A five-digit PIN is padded with three dots to "97531...".
        enter("97531");
        enter("97531");
        waitFor(SettingsActivity.class);
        assertEquals("97531...", controller.pin);
        assertTrue(controller.pinActive);
    }
}
