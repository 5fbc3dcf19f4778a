/*
 * Tests the device settings screen: values read from the controller, edits sent to it, and how
 * protocol versions 1, 2 and 4 change both the layout and the commands used. Settings are reached
 * through the main menu. Some edits go out as soon as they are made and others when the screen is
 * left, so several checks happen only after back returns to the main menu. Energy modes are
 * checked as a four-character mask built by selectable().
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/** Device settings shown and edited, per protocol version. */
public class SettingsTest extends AppTest {
    /**
     * Radio ids in the order selectable() reports them.
     */
    private static final int[] ENERGY = {R.id.settings_activity_radio_eco_plus_mode, R.id.settings_activity_radio_eco_mode,
            R.id.settings_activity_radio_wake_up_mode, R.id.settings_activity_radio_always_on_mode};

    private SettingsActivity settings() {
        connect();
        click(R.id.MainMenuActivitySettingsBtn);
        return waitFor(SettingsActivity.class);
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    /**
     * setValue does not call the value change listener, so the shadow's listener is called with
     * the old and new values, as a user's scroll would.
     */
    private void pick(int pickerId, int value) {
        NumberPicker picker = view(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Which of eco plus, eco, wake up and always on can be chosen. */
    private String selectable() {
        // Builds '1' for each clickable mode and '0' otherwise. For example, "1100" means only eco
        // plus and eco can be chosen.
        StringBuilder modes = new StringBuilder();
        for (int id : ENERGY) {
            modes.append(view(id).isClickable() ? '1' : '0');
        }
        return modes.toString();
    }

    @Test
    public void showsTheControllersSettingsAndSendsEachEdit() {
        // 120 hours of vacation timeout show as 5 on the day picker, and range mode 2 selects the
        // large room size.
        controller.vacationTimeout = 120;
        controller.autoFlushRangeMode = 2;
        settings();
        assertTrue(checked(R.id.settings_activity_hygienic_flush_switch));
        assertEquals(7, ((NumberPicker) view(R.id.settings_activity_interval_numberPicker)).getValue());
        assertTrue(checked(R.id.settings_activity_walk_away_switch));
        assertTrue(checked(R.id.settings_activity_vacation_switch));
        assertEquals(5, ((NumberPicker) view(R.id.settings_activity_vacation_numberPicker)).getValue());
        assertTrue(checked(R.id.settings_activity_radio_eco_mode));
        assertTrue(checked(R.id.settings_activity_radio_btn_gesture_normal));
        assertEquals(View.VISIBLE, visibility(R.id.settings_activity_room_size_tab));
        assertTrue(checked(R.id.settings_activity_room_size_radio_large_mode));

        click(R.id.settings_activity_walk_away_switch);
        // Turning walk-away off is sent at once and hides the room size tab.
        assertFalse(controller.walkAwayFlushActive);
        assertEquals(View.GONE, visibility(R.id.settings_activity_room_size_tab));
        ((RadioGroup) view(R.id.settings_activity_energy_mode_radiogroup)).check(R.id.settings_activity_radio_eco_plus_mode);
        // Eco plus is sent at once as battery operation mode 3, and the up-down gesture as 1.
        assertEquals(3, controller.operationModeBattery);
        click(R.id.settings_radio_btn_label_gesture_up_down);
        assertEquals(1, controller.gesture);

        pick(R.id.settings_activity_interval_numberPicker, 14);
        click(R.id.settings_activity_vacation_switch);
        // The new interval and the vacation switch are not sent yet. Both go out when the screen
        // is left: 14 days, and a vacation timeout of 0.
        assertEquals(7, controller.hygFlushTimeoutDays);
        Phone.top().onBackPressed();
        waitFor(MainMenuActivity.class);
        assertEquals(14, controller.hygFlushTimeoutDays);
        assertEquals(0, controller.vacationTimeout);
        // The command before last is 0x1F.
        assertEquals(0x1F, (int) controller.received.get(controller.received.size() - 2));
    }

    @Test
    public void protocolOneUsesTheFirstLayoutWithoutGestureAndRoomSize() {
        // Protocol 1 hides the gesture and room size tabs.
        controller.protocolVersion = 1;
        settings();
        assertEquals(View.GONE, visibility(R.id.settings_activity_gesture_tab));
        assertEquals(View.GONE, visibility(R.id.settings_activity_room_size_tab));
        pick(R.id.settings_activity_vacation_numberPicker, 9);
        Phone.top().onBackPressed();
        waitFor(MainMenuActivity.class);
        // The 9 days picked are sent as 216 hours, using 0x03 and 0x04, and never 0x1E, 0x1F or
        // 0x21.
        assertEquals(9 * 24, controller.vacationTimeout);
        assertTrue(controller.received.contains(0x03) && controller.received.contains(0x04));
        assertFalse(controller.received.contains(0x1E) || controller.received.contains(0x1F) || controller.received.contains(0x21));
    }

    @Test
    public void protocolTwoShowsTheGestureButNoRoomSize() {
        // Protocol 2 shows the gesture tab with the controller's up-down choice, but not the room
        // size, and never sends 0x21.
        controller.protocolVersion = 2;
        controller.gesture = 1;
        settings();
        assertEquals(View.VISIBLE, visibility(R.id.settings_activity_gesture_tab));
        assertTrue(checked(R.id.settings_activity_radio_btn_gesture_up_down));
        assertEquals(View.GONE, visibility(R.id.settings_activity_room_size_tab));
        assertFalse(controller.received.contains(0x21));
    }

    @Test
    public void protocolFourShowsNoRoomSizeWhenWalkAwayIsSwitchedOn() {
        controller.protocolVersion = 4;
        // Protocol 4 needs stored firmware, as the search test without it shows the incompatible
        // dialog.
        connectWithFirmwareStored(MainMenuActivity.class);
        click(R.id.MainMenuActivitySettingsBtn);
        waitFor(SettingsActivity.class);
        assertEquals(View.GONE, visibility(R.id.settings_activity_room_size_tab));
        // Switching walk-away off and on again leaves it active, and the room size tab stays
        // hidden.
        click(R.id.settings_activity_walk_away_switch);
        click(R.id.settings_activity_walk_away_switch);
        assertTrue(controller.walkAwayFlushActive);
        assertEquals(View.GONE, visibility(R.id.settings_activity_room_size_tab));
        assertFalse(controller.received.contains(0x21));
    }

    @Test
    public void energyModesAreGreyedByPowerSourceAndIpee() {
        // One mask per case: no iPee with power 0 and 1 gives "1100" and "1111", and with iPee
        // gives "0010" and "0011".
        String[] expected = {"1100", "1111", "0010", "0011"};
        connect();
        for (int i = 0; i < 4; i++) {
            controller.operationSituation = i % 2;
            controller.ipeeSensorActive = i >= 2;
            // The settings screen is reopened for each case, so it reads the changed controller
            // each time.
            click(R.id.MainMenuActivitySettingsBtn);
            waitFor(SettingsActivity.class);
            assertEquals("power " + (i % 2) + " ipee " + (i >= 2), expected[i], selectable());
            Phone.top().onBackPressed();
            waitFor(MainMenuActivity.class);
        }
    }

    @Test
    public void aRefusedSendShowsTheCodeAndClosesTheLink() {
        // The controller refuses 0x1F with value 8, and the toast shows that 8 after the error
        // text.
        controller.refuse.put(0x1F, 8);
        settings();
        // With advertising off, the link closes and the app ends on the search screen.
        controller.advertising = false;
        click(R.id.settings_activity_walk_away_switch);
        assertTrue(ShadowToast.showedToast(string(R.string.error_settings_not_saved_toast) + ": 8"));
        waitFor(SearchActivity.class);
    }
}
