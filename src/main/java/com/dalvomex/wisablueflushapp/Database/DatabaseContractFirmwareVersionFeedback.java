/*
 * Names the firmware version feedback table and its columns; rows also carry BaseColumns._ID,
 * which orders and trims the queued feedback.
 */
package com.dalvomex.wisablueflushapp.Database;

import android.provider.BaseColumns;

public class DatabaseContractFirmwareVersionFeedback
{
    private DatabaseContractFirmwareVersionFeedback() {}

    public static class FirmwareVersionFeedbackEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "firmwareVersionFeedback";
        public static final String COLUMN_LOGGED_AT = "loggedAt";
        public static final String COLUMN_PRODUCT_NUMBER = "productNumber";
        public static final String COLUMN_SNR = "snr";
        public static final String COLUMN_FW_VERSION = "fwVersion";
    }
}
