/*
 * Runs the firmware channel screen against the controller and portal: it opens the screen, redeems
 * invite codes and switches the controller's channel. Helpers open the screen, read list rows and
 * submit a code, then hand back the dialog that follows.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.ui.FirmwareChannelSettingsActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.ui.ServiceActivity;
import com.dalvomex.wisablueflushapp.util.FirmwareChannelTokenManager;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import org.junit.Test;

import standin.Phone;

/** The firmware channels screen, channel change and invite codes. */
public class ChannelTest extends AppTest {

    private FirmwareChannelSettingsActivity channels() {
        // Firmware is stored before the controller appears, so the screen can show the current
        // channel with its version.
        connectWithFirmwareStored(com.dalvomex.wisablueflushapp.ui.MainMenuActivity.class);
        click(R.id.MainMenuActivityServiceBtn);
        waitFor(ServiceActivity.class);
        // The channel screen opens only after seven taps on the factory firmware button.
        for (int tap = 0; tap < 7; tap++) {
            click(R.id.service_activity_factory_firmware_btn);
        }
        FirmwareChannelSettingsActivity channels = waitFor(FirmwareChannelSettingsActivity.class);
        // One more second lets the new screen finish its first load before any assertions.
        run(1000);
        return channels;
    }

    private ListView list() {
        return view(R.id.firmware_channel_settings_change_listview);
    }

    private String row(int position) {
        // The row is built through the adapter, so its title can be read without depending on what
        // the list has laid out.
        return ((TextView) list().getAdapter().getView(position, null, list())
                .findViewById(R.id.firmware_channel_settings_listview_entry_title)).getText().toString();
    }

    private AlertDialog invite(String code) {
        ((EditText) view(R.id.firmware_channel_settings_invite_code_edit_text)).setText(code);
        click(R.id.firmware_channel_settings_invite_code_verify_button);
        // One second gives the portal time to answer before the latest dialog is taken.
        run(1000);
        return dialog();
    }

    @Test
    public void inviteCodeUnlocksAChannelThatCanThenBeChosen() {
        channels();
        assertEquals("1.2.5 (Stable)", text(R.id.firmware_channel_settings_curret_channel_txt));
        // Before any code is redeemed, only the current Stable channel is shown and the list of
        // other channels is empty.
        assertEquals(0, list().getAdapter().getCount());
        AlertDialog accepted = invite("BETA-2026");
        assertEquals(string(R.string.firmware_channel_settings_activity_invite_accepted_msg), message(accepted));
        assertEquals("BETA-2026", FirmwareChannelTokenManager.getLastChannelCode(Phone.app));
        // Two seconds let the channel list refresh after the code is accepted.
        run(2000);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Beta", row(0));

        // The change button stays disabled until a row is picked.
        assertFalse(view(R.id.firmware_channel_settings_change_channel_button).isEnabled());
        list().performItemClick(null, 0, 0);
        assertTrue(view(R.id.firmware_channel_settings_change_channel_button).isEnabled());
        click(R.id.firmware_channel_settings_change_channel_button);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming sets the controller to channel 2 and sends it command 0x12, the same command
        // a disconnect sends in ColorTest; the app then goes back to the search screen.
        assertEquals(2, controller.channelId);
        assertTrue(controller.received.contains(0x12));
        waitFor(SearchActivity.class);
    }

    @Test
    public void aClosedChannelScreenIsNoLongerRefreshed() throws Exception {
        channels();
        ListView closed = list();
        Phone.top().onBackPressed();
        waitFor(ServiceActivity.class);
        // Removing the code from the listing makes the second channel public, so the next server
        // check returns two channels.
        listing(", \"code\": \"BETA-2026\"", "");
        FirmwareManager.getInstance(Phone.app).checkServerForNewFirmware();
        runUntil(() -> FirmwareManager.getInstance(Phone.app).getChannelList().size() == 2);
        // The list taken from the closed screen still has no rows, even though the manager now
        // holds two channels.
        assertEquals(0, closed.getAdapter().getCount());
    }

    @Test
    public void refusedCodeMaintenanceAndNoNetwork() {
        channels();
        // A refused code, maintenance and an unreachable portal each end in a dialog. With no
        // portal, the message ends in "(-)", and no token is stored by the end.
        assertEquals(string(R.string.firmware_channel_settings_activity_invite_failed_dialog_msg), message(invite("WRONG")));
        portal.maintenance = true;
        assertTrue(message(invite("BETA-2026")).startsWith(string(R.string.server_communication_error_server_in_maintenance)));
        portal.stop();
        assertTrue(message(invite("BETA-2026")).endsWith("(-)"));
        assertEquals(null, FirmwareChannelTokenManager.getLastChannelToken(Phone.app));
    }
}
