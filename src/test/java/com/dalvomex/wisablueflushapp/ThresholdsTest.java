/*
 * Drives the auto flush thresholds screen, opened by choosing the custom room size in settings,
 * against the controller's threshold state. The screen shows the values the controller reports,
 * and saving sends the mode with the on and off distances. The controller answers status 8 for a
 * configuration it refuses, and the app reports that in toasts.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dalvomex.wisablueflushapp.ui.AutoFlushThresholdsActivity;
import com.dalvomex.wisablueflushapp.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Room size presets and the custom thresholds. */
public class ThresholdsTest extends AppTest {

    private void thresholds() {
        connect();
        click(R.id.MainMenuActivitySettingsBtn);
        waitFor(SettingsActivity.class);
        click(R.id.settings_activity_room_size_radio_custom_mode);
        waitFor(AutoFlushThresholdsActivity.class);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    @Test
    public void loadShowsTheValuesAndSaveSendsCustomThresholds() {
        thresholds();
        // These are the controller's defaults: lastFarMeasurement 1500, personOn 800, personOff
        // 1200.
        assertEquals("1500", text(R.id.autoFlushThresholdsLastFarMeasurement));
        assertEquals("800", text(R.id.autoFlushThresholdsPersonOn));
        assertEquals("1200", text(R.id.autoFlushThresholdsPersonOff));
        controller.personOn = 1;
        // Load reads the controller again, so the changed personOn of 1 appears.
        click(R.id.auto_flush_thresholds_btn_load);
        assertEquals("1", text(R.id.autoFlushThresholdsPersonOn));
        type(R.id.autoFlushThresholdsPersonOn, "700");
        type(R.id.autoFlushThresholdsPersonOff, "70000");
        // 70000 is not kept and the field reads back empty; the controller takes each distance as
        // two bytes.
        assertEquals("", text(R.id.autoFlushThresholdsPersonOff));
        type(R.id.autoFlushThresholdsPersonOff, "1300");
        click(R.id.auto_flush_thresholds_btn_save);
        // Mode 3 is custom; the controller stores 700 and 1300 only because both are nonzero and
        // on is below off.
        assertEquals(3, controller.autoFlushRangeMode);
        assertEquals(700, controller.personOn);
        assertEquals(1300, controller.personOff);
        waitFor(SettingsActivity.class);
    }

    @Test
    public void anEmptyFieldIsRefusedAsAnInvalidConfiguration() {
        thresholds();
        type(R.id.autoFlushThresholdsPersonOn, "");
        click(R.id.auto_flush_thresholds_btn_save);
        // The controller answers 8 when on or off is zero or on is not below off; the empty field
        // ends in that refusal, and personOn stays 800.
        assertTrue(ShadowToast.showedToast("Invalid configuration!"));
        assertEquals("Failed to save thresholds[8]", toast());
        assertEquals(800, controller.personOn);
        waitFor(AutoFlushThresholdsActivity.class);
    }

    @Test
    public void withoutLoadedThresholdsTypingIsKeptOutOfTheModel() {
        connect();
        click(R.id.MainMenuActivitySettingsBtn);
        waitFor(SettingsActivity.class);
        // Status 1 for the 0x21 read means the thresholds never load, so save stays disabled.
        controller.refuse.put(0x21, 1);
        click(R.id.settings_activity_room_size_radio_custom_mode);
        waitFor(AutoFlushThresholdsActivity.class);
        type(R.id.autoFlushThresholdsPersonOn, "700");
        assertEquals("700", text(R.id.autoFlushThresholdsPersonOn));
        assertFalse(view(R.id.auto_flush_thresholds_btn_save).isEnabled());
    }

    @Test
    public void aPresetRoomSizeIsSentAtOnce() {
        connect();
        click(R.id.MainMenuActivitySettingsBtn);
        waitFor(SettingsActivity.class);
        click(R.id.settings_activity_room_size_radio_small_mode);
        assertEquals(0, controller.autoFlushRangeMode);
        // A preset sends the 0x20 frame at once, with mode 0 for small.
        assertEquals(0x20, (int) controller.received.get(controller.received.size() - 1));
    }
}
