/*
 * Exercises DatabaseHelper directly on a Robolectric application context: file rows kept per
 * channel, the newest-package lookup, deletes by package and by channel, firmware feedback rows,
 * and cursor closing on reads. Each test fetches the singleton through db(), which calls
 * Phone.freshProcess first. The asserts then expect an empty database, for example a channel list
 * of exactly 1 and 2.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvomex.wisablueflushapp.Database.DatabaseHelper;
import com.dalvomex.wisablueflushapp.Database.Models.FirmwareVersionFeedbackModel;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import standin.Phone;

/** DatabaseHelper: insert or update, newest package per channel, deletes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Phone.freshProcess runs before getInstance, so the helper is fetched only after that step.
     */
    private DatabaseHelper db() throws Exception {
        Phone.freshProcess();
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void filesAreInsertedOrUpdatedAndTheNewestPackageOfAChannelWins() throws Exception {
        DatabaseHelper db = db();
        assertTrue(db.insertFile(1, 3, false, "Stable", "1.2.4b0", 3, "a", "h1"));
        assertTrue(db.insertFile(1, 7, true, "Stable", "1.2.6b0", 3, "b", "h2"));
        // Same channel 1 and package 3 as the first insert, with a new version and hash. The call
        // still returns true and the row is stored over, not duplicated: the delete below finds
        // only one row under package 7.
        assertTrue(db.insertFile(1, 3, false, "Stable", "1.2.4b1", 3, "a", "h3"));
        assertTrue(db.insertFile(2, 5, false, "Beta", "1.3.0b1", 3, "c", "h4"));
        // Channel 1 holds packages 3 and 7. The lookup returns 7, the higher id, together with its
        // mandatory flag, which is true.
        assertEquals(7, db.getLastFirmwareInfoForChannelFromDb(1).packageId);
        assertTrue(db.getLastFirmwareInfoForChannelFromDb(1).mandatory);
        assertEquals(Arrays.asList(1, 2), db.getChannelIdList());
        assertEquals(2, db.getLastFirmwareForAllChannels().size());

        // Deletes channel 1 packages below the given id. With 7, only package 3 goes, so one row.
        // With 8, package 7 goes as well, leaving channel 1 with no row at all.
        assertEquals(1, db.deleteOldPackagesForChannel(1, 7));
        assertEquals(1, db.deleteOldPackagesForChannel(1, 8));
        assertNull(db.getLastFirmwareInfoForChannelFromDb(1));
        // Channel 2 had one row. Once it is deleted, no channel has rows, so the channel list
        // comes back empty.
        assertEquals(1, db.deleteChannelFromDatabase(2));
        assertTrue(db.getChannelIdList().isEmpty());
    }

    @Test
    public void feedbackRowsAreReadOldestFirstAndRemovedUpToAnId() throws Exception {
        DatabaseHelper db = db();
        for (int i = 1; i <= 3; i++) {
            assertTrue(db.insertFirmwareFeedbackEntry("2026-12-0" + i + "T10:00:00Z", 3201, i, "1.2." + i + "b0"));
        }
        // A limit of 2 returns the two oldest rows, oldest first. A null limit returns every row.
        List<FirmwareVersionFeedbackModel> rows = db.getAllFirmwareFeedbackEntries(2);
        assertEquals(2, rows.size());
        assertEquals("1.2.1b0", rows.get(0).fwVersion);
        // Removing up to the second row's id deletes two rows. The one left is the third insert,
        // whose snr is the loop value 3.
        assertEquals(2, db.removeFirmwareFeedbackEntriesEqualOrLessThanId(rows.get(1).id));
        assertEquals(3, db.getAllFirmwareFeedbackEntries(null).get(0).snr);
    }

    @Test
    public void everyReadClosesItsCursor() throws Exception {
        DatabaseHelper db = db();
        db.insertFile(1, 3, false, "Stable", "1.2.4b0", 3, "a", "h1");
        db.insertFirmwareFeedbackEntry("2026-12-01T10:00:00Z", 3201, 1, "1.2.1b0");
        // The close guard is reset after the inserts, so only the three reads below can add
        // errors. The read of channel 2 finds no row, which covers the empty path too.
        ShadowCloseGuard.reset();
        db.getAllFirmwareFeedbackEntries(null);
        db.getLastFirmwareForAllChannels();
        db.getLastFirmwareInfoForChannelFromDb(2);
        // Any cursor left open would appear as a close-guard error whose message mentions Cursor.
        assertEquals(0, ShadowCloseGuard.getErrors().stream().filter(e -> String.valueOf(e.getMessage()).contains("Cursor")).count());
    }
}
