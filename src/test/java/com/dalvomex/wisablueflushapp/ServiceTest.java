/*
 * Tests the service screen: the firmware and serial display, factory reset, the cleaning mode
 * countdown, the servo and hydro tests, iPee calibration and the hidden debug screens. Each test
 * reaches the screen through service(), which connects and opens it from the main menu. Test
 * results appear as status icons, read back as the drawable resource they were made from: busy
 * while running, then ok or error.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dalvomex.wisablueflushapp.ui.DebugValuesActivity;
import com.dalvomex.wisablueflushapp.ui.IpeeDebugActivity;
import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.ServiceActivity;

import org.junit.Test;

import standin.Phone;

/** The service screen. */
public class ServiceTest extends AppTest {

    private ServiceActivity service() {
        connect();
        click(R.id.MainMenuActivityServiceBtn);
        return waitFor(ServiceActivity.class);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so it can be compared
     * with R.drawable ids. The view must be an ImageView showing a drawable loaded from a
     * resource.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheFirmwareAndSerialAndResetsToFactoryDefaults() {
        // A non-default red value, so the factory reset shows up as 0.
        controller.colorRed = 9;
        service();
        assertEquals("1.2.5", text(R.id.service_activity_factory_firmware_version_subtitle));
        assertEquals("320100004321", text(R.id.service_activity_factory_serial_number_subtitle));
        // With the default controller the hydro and iPee rows are hidden. The hydro and iPee tests
        // below change the controller to show them.
        assertEquals(View.GONE, view(R.id.service_activity_hydro_test_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.service_activity_ipee_cal_btn).getVisibility());
        click(R.id.service_activity_factory_reset_btn);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, controller.colorRed);
        // The reset reaches the controller as 0x09.
        assertTrue(controller.received.contains(0x09));
    }

    @Test
    public void cleaningModeCountsDownAndStops() {
        service();
        click(R.id.service_activity_cleaning_mode_switch);
        run(1000);
        // One second in, the subtitle reads 09:5 followed by a digit, a countdown just under ten
        // minutes.
        assertTrue(text(R.id.service_activity_cleaning_mode_subtitle),
                text(R.id.service_activity_cleaning_mode_subtitle).matches(string(R.string.service_activity_cleaning_mode_time_remaining) + " 09:5\\d"));
        // The controller's end time is measured on the elapsedRealtime clock and lies in the
        // future.
        assertTrue(controller.cleaningModeUntil > SystemClock.elapsedRealtime());
        Phone.leaveAndReturn();
        // The switch is still on after the app is left and reopened.
        assertTrue(((CompoundButton) view(R.id.service_activity_cleaning_mode_switch)).isChecked());
        click(R.id.service_activity_cleaning_mode_switch);
        // Switching off sets the end time to 0 and restores the plain subtitle.
        assertEquals(0, controller.cleaningModeUntil);
        assertEquals(string(R.string.service_activity_cleaning_mode_subtitle), text(R.id.service_activity_cleaning_mode_subtitle));
    }

    @Test
    public void servoTestShowsBusyThenOkOrError() {
        service();
        click(R.id.service_activity_servo_test_btn);
        assertEquals(R.drawable.check_busy, icon(R.id.service_activity_servo_status));
        // 2100 ms covers the servo test's run. Refusing 0x0C turns the result into an error, and
        // clearing the refusal gives ok again, so each run starts afresh.
        run(2100);
        assertEquals(R.drawable.check_ok, icon(R.id.service_activity_servo_status));
        controller.refuse.put(0x0C, 1);
        click(R.id.service_activity_servo_test_btn);
        run(2100);
        assertEquals(R.drawable.check_error, icon(R.id.service_activity_servo_status));
        controller.refuse.clear();
        click(R.id.service_activity_servo_test_btn);
        run(2100);
        assertEquals(R.drawable.check_ok, icon(R.id.service_activity_servo_status));
    }

    @Test
    public void hydroTestJudgesTheAdapterVoltage() {
        // Operation situation 2 makes the hydro row available, and an adapter voltage of 5400
        // passes.
        controller.operationSituation = 2;
        controller.voltageAdapter = 5400;
        service();
        click(R.id.service_activity_hydro_test_btn);
        run(5100);
        assertEquals(R.drawable.check_ok, icon(R.id.service_activity_hydro_status));
        controller.refuse.put(0x0C, 1);
        click(R.id.service_activity_hydro_test_btn);
        run(5100);
        assertEquals(R.drawable.check_error, icon(R.id.service_activity_hydro_status));
        controller.refuse.clear();
        // With 4200 the controller accepts every command, yet the result is an error, so the app
        // judges the voltage itself. The busy icon shows at once.
        controller.voltageAdapter = 4200;
        click(R.id.service_activity_hydro_test_btn);
        assertEquals(R.drawable.check_busy, icon(R.id.service_activity_hydro_status));
        run(5100);
        assertEquals(R.drawable.check_error, icon(R.id.service_activity_hydro_status));
        controller.voltageAdapter = 5400;
        click(R.id.service_activity_hydro_test_btn);
        run(5100);
        assertEquals(R.drawable.check_ok, icon(R.id.service_activity_hydro_status));
    }

    @Test
    public void ipeeCalibrationAndTheHiddenIpeeDebugScreen() {
        // With the iPee sensor active, its firmware 1.4 is shown and calibration is possible.
        controller.ipeeSensorActive = true;
        service();
        assertEquals("1.4", text(R.id.service_activity_ipee_firmware_version_subtitle));
        click(R.id.service_activity_ipee_cal_btn);
        assertEquals(R.drawable.check_busy, icon(R.id.service_activity_ipee_calibrate_status));
        // The calibration has no fixed length, so the clock runs until the icon reaches ok.
        runUntil(() -> icon(R.id.service_activity_ipee_calibrate_status) == R.drawable.check_ok);
        assertTrue(controller.ipeeCalibrated);
        controller.ipeeAnswers = false;
        int before = controller.received.size();
        click(R.id.service_activity_ipee_cal_btn);
        runUntil(() -> icon(R.id.service_activity_ipee_calibrate_status) == R.drawable.check_error);
        // When the sensor stops answering, 0x1B is sent exactly three times before the error icon
        // shows.
        assertEquals(3, controller.received.subList(before, controller.received.size()).stream().filter(c -> c == 0x1B).count());
        // Seven taps on the iPee version row open the iPee debug screen.
        for (int tap = 0; tap < 7; tap++) {
            click(R.id.service_activity_ipee_version_container);
        }
        waitFor(IpeeDebugActivity.class);
    }

    @Test
    public void debugThresholdsRowOnlyWithAhfDebug() {
        service();
        assertEquals(View.GONE, view(R.id.service_activity_config_detection_thresholds_btn).getVisibility());
        Phone.top().onBackPressed();
        waitFor(MainMenuActivity.class);
        // The flag is set only after the screen has been shown once, so reopening the service
        // screen shows the thresholds row.
        controller.ahfDebugActive = true;
        click(R.id.MainMenuActivityServiceBtn);
        waitFor(ServiceActivity.class);
        click(R.id.service_activity_config_detection_thresholds_btn);
        waitFor(DebugValuesActivity.class);
        assertFalse(controller.received.isEmpty());
    }
}
