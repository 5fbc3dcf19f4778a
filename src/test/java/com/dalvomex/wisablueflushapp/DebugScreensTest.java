/*
 * Drives the debug values, IPEE debug and debug log screens from the main menu against the test's
 * controller object. The controller's fields set what it answers, refuse maps a command to the
 * code it fails with, and received records the commands it got. Each screen is checked twice: once
 * for the values it shows or writes back, and once for its state after a refused or unanswered
 * command.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import com.dalvomex.wisablueflushapp.ui.DebugValuesActivity;
import com.dalvomex.wisablueflushapp.ui.IpeeDebugActivity;
import com.dalvomex.wisablueflushapp.ui.ServiceActivity;
import com.dalvomex.wisablueflushapp.ui.debugLogActivity;

import org.junit.Test;

/** Debug values, IPEE debug and debug log, each with a controller that answers and one that fails. */
public class DebugScreensTest extends AppTest {

    /**
     * Opens DebugValuesActivity through the main menu and the service screen's thresholds button.
     * ahfDebugActive is set before connect(), so it is in place when the link comes up.
     */
    private void debugValues() {
        controller.ahfDebugActive = true;
        connect();
        click(R.id.MainMenuActivityServiceBtn);
        waitFor(ServiceActivity.class);
        click(R.id.service_activity_config_detection_thresholds_btn);
        waitFor(DebugValuesActivity.class);
    }

    @Test
    public void debugValuesLoadAndSave() {
        debugValues();
        assertEquals("100", text(R.id.debug_values_value_a));
        assertEquals("400", text(R.id.debug_values_value_d));
        ((EditText) view(R.id.debug_values_value_b)).setText("222");
        ((EditText) view(R.id.debug_values_value_c)).getText().replace(0, 3, "65000");
        // Save writes all four fields in order a to d. Fields a and d keep the values they loaded
        // with, and c holds 65000, still inside the fields' 1 to 65535 range.
        click(R.id.debug_values_btn_save);
        assertEquals("Saved...", toast());
        assertArrayEquals(new int[]{100, 222, 65000, 400}, controller.debugValues);
    }

    @Test
    public void debugValuesOfAFailingControllerAreAnUnsupportedFeature() {
        // The controller fails command 0x18 with code 3. The screen shows that code in the toast
        // and disables save, but the fields stay editable.
        controller.refuse.put(0x18, 3);
        debugValues();
        assertEquals("Unsupported feature [3]", toast());
        assertFalse(view(R.id.debug_values_btn_save).isEnabled());
        ((EditText) view(R.id.debug_values_value_a)).setText("5");
        assertEquals("5", text(R.id.debug_values_value_a));
    }

    /**
     * Enables the IPEE sensor, opens the service screen and taps the version container seven
     * times, which opens IpeeDebugActivity. It then runs until the status icon leaves check_busy
     * and returns the icon it ends on.
     */
    private int ipeeDebug() {
        controller.ipeeSensorActive = true;
        connect();
        click(R.id.MainMenuActivityServiceBtn);
        waitFor(ServiceActivity.class);
        for (int tap = 0; tap < 7; tap++) {
            click(R.id.service_activity_ipee_version_container);
        }
        waitFor(IpeeDebugActivity.class);
        runUntil(() -> icon() != R.drawable.check_busy);
        return icon();
    }

    /**
     * Returns the resource id that the status ImageView's drawable was created from, read through
     * the Robolectric shadow.
     */
    private int icon() {
        return shadowOf(((ImageView) view(R.id.ipee_debug_activity_get_info_reload_btn_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ipeeDebugShowsTheSensorValues() {
        assertEquals(R.drawable.check_ok, ipeeDebug());
        assertEquals("42", text(R.id.ipee_debug_activity_get_info_frequency_value));
        assertEquals("128", text(R.id.ipee_debug_activity_get_info_reference_value));
        assertEquals("131", text(R.id.ipee_debug_activity_get_info_measured_value));
    }

    @Test
    public void ipeeDebugOfASilentIpeeEndsWithTheErrorIcon() {
        controller.ipeeAnswers = false;
        assertEquals(R.drawable.check_error, ipeeDebug());
        // When the IPEE is silent, command 0x1A goes out three times before the screen settles on
        // check_error, and the value fields stay empty.
        assertEquals(3, controller.received.stream().filter(c -> c == 0x1A).count());
        assertEquals("", text(R.id.ipee_debug_activity_get_info_frequency_value));
    }

    @Test
    public void debugLogShowsTheDebugInfoAndRefreshesItAfterFiveSeconds() {
        connect();
        clickText(string(R.string.title_activity_debug_log));
        waitFor(debugLogActivity.class);
        // The message argument prints the whole log text if the prefix check fails.
        assertTrue(text(R.id.logTextView), text(R.id.logTextView).startsWith("State: 1\nInterval timer: 3000\n"));
        assertTrue(text(R.id.logTextView).endsWith("firmware version: 1.2.5.0"));
        controller.state = 4;
        // After 5000 ms of run time the screen has read the controller again and shows state 4.
        run(5000);
        assertTrue(text(R.id.logTextView).startsWith("State: 4\n"));
        // With 0x10 refused, a manual refresh keeps the last text, so state 5 never appears.
        controller.refuse.put(0x10, 1);
        controller.state = 5;
        clickText(string(R.string.refresh_btn));
        assertTrue(text(R.id.logTextView).startsWith("State: 4\n"));
    }
}
