/*
 * Checks that firmware feedback rows leave the database only once the portal accepts them. While
 * the portal is in maintenance or stopped, the rows stay in DatabaseHelper. After a successful
 * upload, every row is gone and the portal has received one JSON body holding all of them.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvomex.wisablueflushapp.Database.DatabaseHelper;
import com.dalvomex.wisablueflushapp.util.FirmwareFeedbackManager;

import org.junit.Test;

import standin.Phone;

/** The firmware feedback rows are uploaded, and kept until the portal takes them. */
public class FeedbackTest extends AppTest {

    @Test
    public void rowsAreKeptWhileThePortalFailsAndDeletedOnceItTakesThem() {
        portal.maintenance = true;
        connect();
        // Connecting stores one feedback row for the connected controller. Maintenance makes the
        // upload fail, so that row stays and the portal records nothing.
        run(500);
        DatabaseHelper db = DatabaseHelper.getInstance(Phone.app);
        assertEquals(1, db.getAllFirmwareFeedbackEntries(null).size());
        assertTrue(portal.feedback.isEmpty());

        db.insertFirmwareFeedbackEntry("2026-12-01T10:00:00Z", 3201, 77, "1.2.4b1");
        portal.maintenance = false;
        FirmwareFeedbackManager.getInstance(Phone.app).sendFirmwareFeedbackToServer();
        run(500);
        assertEquals(0, db.getAllFirmwareFeedbackEntries(null).size());
        assertEquals(1, portal.feedback.size());
        // Rows are sent oldest first in a data array. snr joins the 3201 prefix with the serial
        // padded to eight digits, so serial 77 becomes 320100000077.
        assertTrue(portal.feedback.get(0), portal.feedback.get(0).matches("\\{\"data\":\\[\\{\"loggedAt\":\"[-0-9T:]+Z\",\"snr\":\"320100004321\",\"fwVersion\":\"1.2.5b0\"},"
                + "\\{\"loggedAt\":\"2026-12-01T10:00:00Z\",\"snr\":\"320100000077\",\"fwVersion\":\"1.2.4b1\"}]}"));
    }

    @Test
    public void rowsAreKeptWithoutNetwork() {
        // With the portal stopped the upload cannot reach a server, so the row inserted below is
        // still there after the send.
        portal.stop();
        DatabaseHelper db = DatabaseHelper.getInstance(Phone.app);
        db.insertFirmwareFeedbackEntry("2026-12-01T10:00:00Z", 3201, 77, "1.2.4b1");
        FirmwareFeedbackManager.getInstance(Phone.app).sendFirmwareFeedbackToServer();
        run(500);
        assertEquals(1, db.getAllFirmwareFeedbackEntries(null).size());
    }
}
