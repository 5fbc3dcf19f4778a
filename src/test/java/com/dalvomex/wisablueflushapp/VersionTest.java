/*
 * Calls the version comparisons and formatting of DataStorage and FirmwareManager directly under
 * Robolectric, with no screens or controller. A beta number of 0 marks a release, which ranks
 * above every beta of the same major, minor and revision.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvomex.wisablueflushapp.util.DataStorage;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

/** DataStorage's and FirmwareManager's version comparisons and formatting. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void minimumVersionRanksAReleaseAboveItsBetas() {
        DataStorage storage = DataStorage.getInstance();
        // The minimum compares as 1.2.4 beta 1: equal at 1.2.4b1, higher for 1.2.4b2 and the 1.2.4
        // release, lower for 1.2.3b9.
        assertEquals(0, storage.compareToMinimumSupportedVersion(1, 2, 4, 1));
        assertEquals(1, storage.compareToMinimumSupportedVersion(1, 2, 4, 0));
        assertEquals(1, storage.compareToMinimumSupportedVersion(1, 2, 4, 2));
        assertEquals(-1, storage.compareToMinimumSupportedVersion(1, 2, 3, 9));
        assertEquals(1, storage.compareToMinimumSupportedVersion(1, 3, 0, 1));
        assertEquals(-1, storage.compareToMinimumSupportedVersion(0, 9, 9, 0));
        // This ranks 1.2.2b3 below its reference and the 1.2.3 release above it.
        assertEquals(-1, storage.compareVersion(1, 2, 2, 3));
        assertEquals(1, storage.compareVersion(1, 2, 3, 0));
    }

    @Test
    public void storedFirmwareComparisonAndFormatting() throws Exception {
        Phone.freshProcess();
        FirmwareManager manager = FirmwareManager.getInstance(RuntimeEnvironment.getApplication());
        // With no firmware stored for channel 4 there is nothing to compare, so the result is
        // null.
        assertNull(manager.compareVersion(1, 2, 5, 0, 4));
        manager.addFirmware(3, 4, "Stable", false, "1.2.5b2", 3, "f", "00");
        // Compared with the stored 1.2.5b2: equal at beta 2, above as the release, below at beta
        // 1.
        assertEquals(Integer.valueOf(0), manager.compareVersion(1, 2, 5, 2, 4));
        assertEquals(Integer.valueOf(1), manager.compareVersion(1, 2, 5, 0, 4));
        assertEquals(Integer.valueOf(-1), manager.compareVersion(1, 2, 5, 1, 4));
        assertEquals(Integer.valueOf(-1), manager.compareVersion(1, 1, 9, 0, 4));
        assertEquals(Integer.valueOf(1), manager.compareVersion(2, 0, 0, 0, 4));
        manager.setDefaultFirmwareChannelId(4);
        // Once 4 is the default, channel 0 compares equal to the stored 1.2.5b2.
        assertEquals(Integer.valueOf(0), manager.compareVersion(1, 2, 5, 2, 0));

        // Beta 0 prints with no b suffix; "1.2" lacks a revision and parses to null.
        assertEquals("1.2.3", manager.getFormattedFirmwareVersionString(1, 2, 3, 0));
        assertEquals("1.2.3b4", manager.getFormattedFirmwareVersionString("1.2.3b4"));
        assertEquals(7, manager.convertStringToFirmwareVersionObject("1.2.3b7").beta);
        assertNull(manager.convertStringToFirmwareVersionObject("1.2"));
    }
}
