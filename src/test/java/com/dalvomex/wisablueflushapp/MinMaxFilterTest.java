/*
 * Calls the MinMaxFilter inner classes of the thresholds and debug value screens the way an
 * EditText would: with the current text, the typed text and the range it replaces. A null result
 * keeps the edit and an empty string rejects it. Either order of the bounds gives the same 1 to
 * 65535 range.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannedString;

import com.dalvomex.wisablueflushapp.ui.AutoFlushThresholdsActivity;
import com.dalvomex.wisablueflushapp.ui.DebugValuesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input filters of the threshold and debug value fields: whole numbers from 1 to 65535. */
@RunWith(RobolectricTestRunner.class)
public class MinMaxFilterTest {

    /**
     * Puts typed into field over positions at to to, so the filter judges the whole text the field
     * would then hold.
     */
    private static CharSequence type(InputFilter filter, String field, String typed, int at, int to) {
        return filter.filter(typed, 0, typed.length(), new SpannedString(field), at, to);
    }

    @Test
    public void thresholdFieldsCheckTheTextAsItWouldRead() {
        InputFilter filter = new AutoFlushThresholdsActivity().new MinMaxFilter(1, 65535);
        // "6553" plus "5" reads 65535 and is kept, while plus "6" reads 65536 and is refused. "6"
        // before "553" gives 6553, but "7" before "5535" gives 75535. Putting "1" over "999" in
        // "9999" gives 91. A lone 0 and a letter are both refused.
        assertNull(type(filter, "6553", "5", 4, 4));
        assertEquals("", type(filter, "6553", "6", 4, 4));
        assertNull(type(filter, "553", "6", 0, 0));
        assertEquals("", type(filter, "5535", "7", 0, 0));
        assertNull(type(filter, "9999", "1", 1, 4));
        assertEquals("", type(filter, "", "0", 0, 0));
        assertEquals("", type(filter, "12", "x", 2, 2));
        assertEquals("", new AutoFlushThresholdsActivity().new MinMaxFilter(65535, 1).filter("0", 0, 1, new SpannedString(""), 0, 0));
    }

    @Test
    public void debugValueFieldsCheckTheTextAsItWouldRead() {
        InputFilter filter = new DebugValuesActivity().new MinMaxFilter(65535, 1);
        assertNull(type(filter, "6553", "5", 4, 4));
        assertEquals("", type(filter, "6553", "6", 4, 4));
        assertEquals("", type(filter, "", "0", 0, 0));
        // "2" typed before "1" reads 21, which lies inside the range and is kept.
        assertNull(type(filter, "1", "2", 0, 0));
        assertNull(type(filter, "9999", "1", 1, 4));
    }
}
