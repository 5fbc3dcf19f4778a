/*
 * Holds the table and column names for stored firmware file records, so the SQL and the queries in
 * the database helper share one spelling; the private constructor keeps the contract from being
 * instantiated.
 */
package com.dalvomex.wisablueflushapp.Database;

import android.provider.BaseColumns;

public class DatabaseContractFirmwareServerFile {
    private DatabaseContractFirmwareServerFile() {}

    /* Inner class that defines the files table contents*/
    public static class FileEntry implements BaseColumns {
        /**
         * FileEntry also inherits _ID from BaseColumns, which the helper uses as the integer
         * primary key.
         */
        public static final String TABLE_NAME = "files";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_PACKAGE_ID = "packageId";
        public static final String COLUMN_CHANNEL_ID = "channelId";
        public static final String COLUMN_CHANNEL_NAME = "channelName";
        public static final String COLUMN_FW_VERSION = "fwVersion";
        public static final String COLUMN_FW_APP_PROTOCOL_VERSION = "appProtocolVersion";
        public static final String COLUMN_MANDATORY = "mandatory";
        public static final String COLUMN_FW_FILE_NAME = "fwFilename";
        public static final String COLUMN_FILE_HASH = "fileHash";
    }
}
