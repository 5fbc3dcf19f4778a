/*
 * Runs the firmware update from the search screen with a package already stored. Accepting the
 * offer dialog opens FirmwareUpdater, which sends the stored file to the controller and ends with
 * a success or failure dialog. The tests check the image the controller got, the order of its
 * commands, the move of an unknown channel to channel 1, and the failure dialog when the file is
 * gone or a command is refused.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalvomex.wisablueflushapp.ui.FirmwareUpdater;
import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import standin.Phone;

/** The firmware update sends the stored file as start, pages and end, then reconnects or closes. */
public class FirmwareUpdateTest extends AppTest {

    /**
     * Accepts the update offer, then (with progress) waits for three 0x06 commands and expects a
     * two-digit percentage, 10 to 99, in the progress text. It then waits until 0x07 arrives or
     * 0x06 is refused, at most 100 steps of 100 ms, and returns the final dialog.
     */
    private AlertDialog update(boolean progress) {
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(FirmwareUpdater.class);
        for (int t = 0; t < 100 && progress && controller.received.stream().filter(c -> c == 0x06).count() < 3; t++) {
            run(100);
        }
        assertTrue(!progress || text(R.id.firmware_updater_activity_progress_txtview)
                .matches(string(R.string.firmware_updater_activity_progress) + " [1-9]\\d%"));
        for (int t = 0; t < 100 && !controller.received.contains(0x07) && !controller.refuse.containsKey(0x06); t++) {
            run(100);
        }
        run(500);
        return dialog();
    }

    @Test
    public void theChannelsFileIsSentPageByPageAndTheControllerRunsIt() throws Exception {
        // The controller starts at revision 4 and reports 5 once it reconnects after the update.
        controller.versionRevision = 4;
        AlertDialog result = update(true);
        assertEquals(string(R.string.firmware_updater_activity_firmware_update_dialog_txt_positive), message(result));
        assertEquals(string(R.string.firmware_updater_activity_update_complete), text(R.id.firmware_updater_activity_progress_txtview));
        byte[] file = Files.readAllBytes(new File(folder.getRoot(), "stable-1.2.5.alx").toPath());
        // The image holds six 256-byte blocks, 1536 bytes, and begins with the file's bytes. Six
        // 0x06 commands come, all after the 0x05.
        assertEquals(6 * 256, controller.firmwareImage.length);
        assertArrayEquals(file, Arrays.copyOf(controller.firmwareImage, file.length));
        assertEquals(6, controller.received.stream().filter(c -> c == 0x06).count());
        assertTrue(controller.received.indexOf(0x05) < controller.received.indexOf(0x06));
        press(result, DialogInterface.BUTTON_POSITIVE);
        waitFor(MainMenuActivity.class);
        assertEquals(5, controller.versionRevision);
    }

    @Test
    public void aControllerOnAnUnknownChannelIsMovedToTheDefaultChannel() {
        // Channel 9 is not among the stored channels. With forceUpdate the update still runs and
        // leaves the controller on channel 1.
        controller.channelId = 9;
        controller.forceUpdate = true;
        update(true);
        assertEquals(1, controller.channelId);
        assertTrue(controller.firmwareImage != null);
    }

    @Test
    public void aMissingFileEndsWithTheFailureDialog() {
        controller.versionRevision = 4;
        connectWithFirmwareStored(SearchActivity.class);
        run(2000);
        FirmwareManager manager = FirmwareManager.getInstance(Phone.app);
        // Deleting the file after the offer appears makes the updater fail before any 0x05 is
        // sent.
        assertTrue(manager.getFirmwareFile(manager.getLastFirmwareInfoForChannelFromDb(1).fileName).delete());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(FirmwareUpdater.class);
        run(500);
        assertEquals(string(R.string.firmware_updater_activity_firmware_update_dialog_txt_negative), message(dialog()));
        assertFalse(controller.received.contains(0x05));
    }

    @Test
    public void aFailingPageEndsWithTheFailureDialog() throws Exception {
        // A 1.2.6b0 listing makes the stored package newer than the 1.2.5 the controller reports,
        // so the offer appears. update(false) skips the progress check, since 0x06 is refused.
        listing("\"fwVersion\": \"1.2.5b0\"", "\"fwVersion\": \"1.2.6b0\"");
        controller.refuse.put(0x06, 1);
        AlertDialog result = update(false);
        assertEquals(string(R.string.firmware_updater_activity_firmware_update_dialog_txt_negative), message(result));
        assertEquals(string(R.string.firmware_updater_activity_update_failed), text(R.id.firmware_updater_activity_progress_txtview));
        assertTrue(!controller.received.contains(0x07));
        press(result, DialogInterface.BUTTON_NEGATIVE);
        // After the negative button and 3000 ms, no activity remains on the stack.
        run(3000);
        assertTrue(Phone.stack.isEmpty());
    }
}
