/*
 * Tests connecting from the search screen and every way the connection checks can end. Tests
 * change controller fields, the location state or the portal's firmware listing before connecting.
 * They then run the clock so the checks finish and read the dialog that is shown. The cases cover
 * the commands sent on connect and the firmware report to the portal. They also cover location
 * permission and location service handling, routing to the PIN screen, and optional, mandatory and
 * incompatible firmware.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.PincodeActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;

import java.util.Arrays;

import org.junit.Test;

import standin.Phone;

/** Find and connect, and each way out of the connection checks. */
public class SearchTest extends AppTest {

    @Test
    public void connectsReportsTheFirmwareAndOpensTheMainMenu() {
        connect();
        // A normal connection sends 0x0D, 0x14, 0x16 and 0x0B first, in this order.
        assertEquals(Arrays.asList(0x0D, 0x14, 0x16, 0x0B), controller.received.subList(0, 4));
        run(500);
        // Half a second later the last feedback sent to the portal carries the serial number and
        // firmware version. The whole feedback list is the failure message, to help diagnosis.
        assertTrue(portal.feedback.toString(), portal.feedback.get(portal.feedback.size() - 1).contains("\"snr\":\"320100004321\",\"fwVersion\":\"1.2.5b0\""));
    }

    @Test
    public void deniedLocationPermissionShowsTheWarning() {
        shadowOf(Phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchActivity search = connect(SearchActivity.class);
        // The permission callback is invoked directly with request code 1, as the denial would
        // deliver it.
        search.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.location_request_denied_dialog_message), message(dialog()));
        // With location denied, no command reaches the controller.
        assertTrue(controller.received.isEmpty());
    }

    @Test
    public void locationOffAsksToTurnItOnAndConnectsAfterwards() {
        LocationManager locationManager = (LocationManager) Phone.app.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are turned off so that location counts as off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SearchActivity search = connect(SearchActivity.class);
        // Cancelling the first prompt does not skip it, because after the main looper runs the
        // prompt is shown again.
        dialog().cancel();
        run(0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system location settings for a result.
        Intent settings = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result passed is RESULT_CANCELED. The connection still completes once a provider is
        // on again.
        search.onActivityResult(SearchActivity.REQUEST_LOCATION_SERVICE, 0, null);
        waitFor(MainMenuActivity.class);
    }

    @Test
    public void activePinOpensThePinScreen() {
        controller.pinActive = true;
        // The PIN screen is opened with individualMode set to true.
        assertTrue(connect(PincodeActivity.class).getIntent().getBooleanExtra("individualMode", false));
    }

    @Test
    public void pendingPinResetAsksForANewPin() {
        controller.pinActive = true;
        controller.pinResetActive = true;
        connect(SearchActivity.class);
        // Two seconds allow the connection checks to find the pending reset and show the dialog.
        run(2000);
        AlertDialog reset = dialog();
        assertEquals(string(R.string.search_activity_reset_pin_dialog_message), message(reset));
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PincodeActivity.PIN_LOCK_MODE_RESET_PIN, waitFor(PincodeActivity.class).getIntent().getIntExtra("PIN_LOCK_STATE", -1));
    }

    @Test
    public void newerFirmwareOffersAnOptionalUpdate() throws Exception {
        // The device runs 1.2.5 and the edited listing offers 1.2.6. The message shows the current
        // version, a line break, then the offered one.
        listing("\"fwVersion\": \"1.2.5b0\"", "\"fwVersion\": \"1.2.6b0\"");
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        AlertDialog update = dialog();
        assertTrue(message(update).contains("1.2.5\n") && message(update).endsWith("1.2.6"));
        assertEquals(string(R.string.search_activity_optional_firmware_update_dialog_continue_without_update_btn),
                update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // For an optional update the negative button continues without updating and reaches the
        // main menu.
        press(update, DialogInterface.BUTTON_NEGATIVE);
        waitFor(MainMenuActivity.class);
    }

    @Test
    public void mandatoryFirmwareOffersOnlyTheUpdateOrTheSearch() throws Exception {
        listing("\"fwVersion\": \"1.2.5b0\"", "\"fwVersion\": \"1.2.6b0\"");
        // Marks the offered firmware mandatory, so the negative button becomes cancel.
        listing("\"mandatory\": false", "\"mandatory\": true");
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        AlertDialog update = dialog();
        assertEquals(string(R.string.search_activity_optional_firmware_update_dialog_cancel_btn),
                update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        int commands = controller.received.size();
        press(update, DialogInterface.BUTTON_NEGATIVE);
        run(1000);
        assertTrue(Phone.top() instanceof SearchActivity);
        // Cancelling keeps the app on the search, and more commands go to the controller
        // afterwards.
        assertTrue(controller.received.size() > commands);
    }

    @Test
    public void deviceBelowTheMinimumMustUpdateFromTheDefaultChannel() {
        // With revision 3 the device is below the minimum, and the dialog offers 1.2.5 from the
        // default channel. The 0x14 that a normal connection sends second is never sent.
        controller.versionRevision = 3;
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        AlertDialog update = dialog();
        assertTrue(message(update).endsWith("1.2.5"));
        assertEquals(string(R.string.search_activity_optional_firmware_update_dialog_cancel_btn),
                update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(!controller.received.contains(0x14));
    }

    @Test
    public void newerFirmwareWithANewerProtocolAsksToRestore() {
        // Revision 7 with protocol 4 asks to restore older firmware or update the app.
        controller.versionRevision = 7;
        controller.protocolVersion = 4;
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        assertTrue(message(dialog()).startsWith(string(R.string.search_activity_incompatible_device_update_app_or_downgrade_msg_part1)));
    }

    @Test
    public void unknownChannelWithAForcedUpdateAsksToRestore() {
        // Channel 9 with a forced update gets the unknown channel message.
        controller.channelId = 9;
        controller.forceUpdate = true;
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        assertTrue(message(dialog()).startsWith(string(R.string.search_activity_incompatible_device_unknown_channel_msg_part1)));
    }

    @Test
    public void unsupportedProtocolWithoutStoredFirmwareAsksToSearchForUpdates() {
        // With the portal stopped there is no stored firmware, so protocol 4 only gets the advice
        // to search for updates.
        portal.stop();
        controller.protocolVersion = 4;
        connect(SearchActivity.class);
        run(2000);
        AlertDialog dialog = dialog();
        assertEquals(string(R.string.search_activity_incompatible_device_text1), message(dialog));
    }
}
