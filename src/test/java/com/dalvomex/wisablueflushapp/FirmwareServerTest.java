/*
 * Runs FirmwareManager.checkServerForNewFirmware against the test portal and checks what it keeps.
 * That covers the newest package per channel in the database, the downloaded file checked against
 * its SHA-256 hash, and removal of packages and channels the listing no longer carries. It also
 * covers the error code, message and time of the last check, which the about dialog shows.
 * listing(...) edits the portal's listing text between checks, and check() waits on
 * portal.requests so each assert sees a finished check.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.dalvomex.wisablueflushapp.util.BytesConverter;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

import standin.Phone;

/** The firmware server check and its error codes. */
public class FirmwareServerTest extends AppTest {

    private FirmwareManager manager() {
        return FirmwareManager.getInstance(Phone.app);
    }

    /** Runs one server check and waits until the portal has been asked for count files. */
    private void check(int files) throws Exception {
        // Waits in steps of 100 ms, at most 50 of them, for the listing request plus one request
        // per file. For example, with 4 requests before, check(1) waits for 6. The last 500 ms
        // lets storing finish after the final request.
        int before = portal.requests.size();
        manager().checkServerForNewFirmware();
        for (int t = 0; t < 50 && portal.requests.size() < before + 1 + files; t++) {
            run(100);
        }
        run(500);
    }

    /**
     * Hex SHA-256 of a file in the portal's folder, in the form stored.fileHash holds, so the two
     * compare as strings.
     */
    private String sha256(String file) throws Exception {
        return BytesConverter.byteArrayToHexString(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(new File(folder.getRoot(), file).toPath())));
    }

    @Test
    public void theSearchScreenDownloadsChecksAndStoresTheNewPackage() throws Exception {
        // With advertising off, connect ends on SearchActivity. The 1000 ms run lets that screen's
        // server check download and store the package.
        controller.advertising = false;
        connect(SearchActivity.class);
        run(1000);
        // Asked for channel 0, the manager returns the stored row, whose channelId is 1.
        FirmwareManager.FirmwareFileModel stored = manager().getLastFirmwareInfoForChannelFromDb(0);
        assertEquals(1, stored.channelId);
        assertEquals(3, stored.packageId);
        assertEquals("1.2.5b0", stored.fwVersion);
        assertEquals(sha256("stable-1.2.5.alx"), stored.fileHash);
        assertTrue(manager().checkHash(manager().getFirmwareFile(stored.fileName), stored.fileHash));
        assertEquals(Integer.valueOf(0), manager().getGetFirmwareErrorCode());
        assertEquals(string(R.string.server_communication_error_status_ok_msg), manager().getGetFirmwareError());
        assertTrue(manager().getGetFirmwareLastDatetime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(manager().getNewFirmwareAvailableFlag());
    }

    @Test
    public void anUnchangedPackageIsNotDownloadedAgainAndANewerOneReplacesIt() throws Exception {
        check(1);
        // The second check finds package 3 already stored, so only one /files/ request is made
        // across both checks.
        check(0);
        assertEquals(1, portal.requests.stream().filter(r -> r.contains("/files/")).count());
        // The listing now carries package 5 at version 1.2.6b0. The next check downloads again,
        // leaves one row for the channel, and deletes package 3's file, Stable3firmware.alx.
        listing("\"packageId\": 3", "\"packageId\": 5");
        listing("1.2.5b0", "1.2.6b0");
        check(1);
        assertEquals(5, manager().getLastFirmwareInfoForChannelFromDb(1).packageId);
        assertEquals(1, manager().getLastFirmwareForAllChannels().size());
        assertEquals("1.2.6b0", manager().getLastFirmwareForAllChannels().get(0).fwVersion);
        assertFalse(manager().getFirmwareFile("Stable3firmware.alx").exists());
    }

    /** Runs one server check whose file changes on the portal after the listing gave its hash. */
    private void checkWithAChangedFile() throws Exception {
        // Uses real sleeps rather than run() while the check is in flight. It polls for the
        // listing request, waits 300 ms more, then rewrites the file, so the hash the listing gave
        // no longer matches the bytes downloaded.
        int before = portal.requests.size();
        manager().checkServerForNewFirmware();
        for (int t = 0; t < 100 && portal.requests.size() == before; t++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        Files.write(new File(folder.getRoot(), "stable-1.2.5.alx").toPath(), new byte[]{1, 2, 3});
        run(1000);
    }

    @Test
    public void aFileThatDoesNotMatchItsHashIsRefused() throws Exception {
        checkWithAChangedFile();
        assertNull(manager().getLastFirmwareInfoForChannelFromDb(1));
        // A hash mismatch gives error code 6, stores no row and does not keep the downloaded file.
        assertEquals(Integer.valueOf(6), manager().getGetFirmwareErrorCode());
        assertFalse(manager().getFirmwareFile("Stable3firmware.alx").exists());
    }

    @Test
    public void aNewPackageThatDoesNotMatchItsHashKeepsTheStoredOne() throws Exception {
        check(1);
        FirmwareManager.FirmwareFileModel stored = manager().getLastFirmwareInfoForChannelFromDb(1);
        listing("\"packageId\": 3", "\"packageId\": 5");
        checkWithAChangedFile();
        assertEquals(Integer.valueOf(6), manager().getGetFirmwareErrorCode());
        // The refused package 5 leaves package 3's row in place, and its file still matches its
        // hash.
        assertEquals(3, manager().getLastFirmwareInfoForChannelFromDb(1).packageId);
        assertTrue(manager().checkHash(manager().getFirmwareFile(stored.fileName), stored.fileHash));
    }

    @Test
    public void aChannelThePortalNoLongerListsIsRemoved() throws Exception {
        File old = manager().getFirmwareFile("Oldfirmware.alx");
        Files.write(old.toPath(), new byte[]{1});
        // Adds a channel 7 row with a real file, a channel the listing does not carry. The check
        // deletes both the row and the file, leaving one channel.
        manager().addFirmware(2, 7, "Old", false, "1.2.0b0", 3, "Oldfirmware.alx", "00");
        check(1);
        assertNull(manager().getLastFirmwareInfoForChannelFromDb(7));
        assertFalse(old.exists());
        assertEquals(1, manager().getChannelList().size());
    }

    @Test
    public void errorCodesForNoNetworkListingErrorsAndMaintenance() throws Exception {
        portal.maintenance = true;
        // Each failure has its own code: maintenance gives 2, a listing without fwVersion gives 3,
        // and a stopped portal gives 1 with the network message.
        check(0);
        assertEquals(Integer.valueOf(2), manager().getGetFirmwareErrorCode());
        listing("\"fwVersion\": \"1.2.5b0\",", "");
        portal.maintenance = false;
        check(0);
        assertEquals(Integer.valueOf(3), manager().getGetFirmwareErrorCode());
        portal.stop();
        check(0);
        assertEquals(Integer.valueOf(1), manager().getGetFirmwareErrorCode());
        assertEquals(string(R.string.server_communication_error_check_your_network_connection), manager().getGetFirmwareError());
    }

    @Test
    public void theAboutDialogShowsTheLastCheckAndItsStatus() throws Exception {
        portal.stop();
        check(0);
        controller.advertising = false;
        AlertDialog about = DialogBuilder.createAboutDialog(connect(SearchActivity.class));
        about.show();
        assertEquals(manager().getGetFirmwareLastDatetime(), ((TextView) about.findViewById(R.id.about_last_server_check_detail)).getText().toString());
        // The result line is the message followed by the error code in parentheses, here (1).
        assertEquals(string(R.string.server_communication_error_check_your_network_connection) + "(1)",
                ((TextView) about.findViewById(R.id.about_last_server_check_result_detail)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_app_version_detail)).getText().toString());
        assertNotEquals("-", manager().getGetFirmwareLastDatetime());
    }
}
