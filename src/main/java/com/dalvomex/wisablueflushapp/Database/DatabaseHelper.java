/*
 * Manages the app's SQLite database with two tables: cached firmware file records keyed by channel
 * and package, and a queue of firmware version feedback rows. One shared helper from getInstance
 * opens the database on first use, and the framework then calls onCreate to build both tables.
 * File records are upserted by insertFile, read back as the highest package per channel, and
 * pruned by channel or below a package threshold. Feedback rows are appended, read oldest first in
 * optional batches, and removed up to a given id.
 */
package com.dalvomex.wisablueflushapp.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvomex.wisablueflushapp.Database.Models.FirmwareVersionFeedbackModel;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * The single shared helper, created lazily by getInstance; every caller works through this one
     * object and the database handle it caches.
     */
    private static DatabaseHelper instance;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "WisaBlueflush.db";

    /**
     * Builds the files table. The UNIQUE pair of packageId and channelId allows one row per
     * package per channel, and insertFile relies on it to turn a repeated insert into an update.
     * The mandatory flag is stored as NUMERIC and is read back as true only when it is 1.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME + " (" +
                    DatabaseContractFirmwareServerFile.FileEntry._ID + " INTEGER PRIMARY KEY," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID + " INTEGER," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID + " INTEGER," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_NAME + " TEXT," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_MANDATORY + " NUMERIC," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_VERSION + " TEXT," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_APP_PROTOCOL_VERSION + " INTEGER," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_FILE_NAME + " TEXT," +
                    DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FILE_HASH + " TEXT," +
                    "UNIQUE(" + DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID + ", " + DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID + ") " +
                    "); ";

    /**
     * Builds the feedback table; only the auto-assigned _ID orders its rows, so reads and bulk
     * deletes work on ascending ids.
     */
    private static final String SQL_CREATE_TABLE_FW_FEEDBACK =
            "CREATE TABLE " + DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.TABLE_NAME + " (" +
                    DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry._ID + " INTEGER PRIMARY KEY," +
                    DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_LOGGED_AT + " TEXT," +
                    DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_PRODUCT_NUMBER + " INTEGER," +
                    DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_SNR + " TEXT," +
                    DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_FW_VERSION + " TEXT);";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME +
                    "DROP TABLE IF EXISTS " + DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.TABLE_NAME;


    /**
     * Returns the one shared helper, creating it on the first call; the context passed on any
     * later call is ignored because the existing instance is returned as it is.
     */
    public static DatabaseHelper getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Private, so instances come only from getInstance; passes the fixed file name and schema
     * version, with no cursor factory.
     */
    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The framework runs this the first time the database is opened while the file does not yet
     * exist; it creates the files table and then the feedback table.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_TABLE_FW_FEEDBACK);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Appends one feedback row and reports whether it was stored. With CONFLICT_IGNORE,
     * insertWithOnConflict returns -1 when the row is not inserted, which maps to false; any other
     * value is the new row id and maps to true.
     */
    public boolean insertFirmwareFeedbackEntry(String loggedAt, int productNumber, int snr, String fwVersion)
    {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();

        if(db != null)
        {
            Log.i(TAG, "Writable db retrieved");
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_LOGGED_AT, loggedAt);
            values.put(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_PRODUCT_NUMBER, productNumber);
            values.put(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_SNR, snr);
            values.put(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_FW_VERSION, fwVersion);

            // Insert the new row, returning the primary key value of the new row
            long newRowId = db.insertWithOnConflict(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (newRowId == -1)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            Log.e(TAG, "Couldn't retrieve writeable DB");
            return false;
        }
    }

    /**
     * Deletes every feedback row whose _ID is at most feedbackId and returns how many were
     * removed. getAllFirmwareFeedbackEntries returns rows oldest first, so passing the last id of
     * a fetched batch removes that batch and nothing newer; for example, with rows 1 to 8 and
     * feedbackId 5, rows 6, 7 and 8 remain.
     */
    public int removeFirmwareFeedbackEntriesEqualOrLessThanId(int feedbackId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Define 'where' part of query.
        String selection = DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry._ID + " <= ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(feedbackId) };
        // Issue SQL statement.
        int deletedRows = db.delete(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.TABLE_NAME, selection, selectionArgs);

        return deletedRows;
    }

    /**
     * Reads feedback rows into models in ascending _ID order. A null limit reads the whole table,
     * while a limit of 5 reads only the five oldest rows; an empty table or an unavailable
     * database gives an empty list, never null.
     */
    public List<FirmwareVersionFeedbackModel> getAllFirmwareFeedbackEntries(Integer limit)
    {
        List<FirmwareVersionFeedbackModel> feedbackList = new LinkedList<>();

        // Gets the data repository in read mode
        SQLiteDatabase db = getReadableDatabase();

        if(db != null)
        {
            // query all feedback entries, oldest first, optionally limited
            Cursor cursor = db.query(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.TABLE_NAME, null, null, null, null, null, DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry._ID + " ASC", limit == null ? null : limit.toString());

            // The cursor starts before the first row, so this loop visits every row and does
            // nothing on an empty result.
            while (cursor.moveToNext())
            {
                FirmwareVersionFeedbackModel feedback = new FirmwareVersionFeedbackModel();

                feedback.id = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry._ID));
                feedback.loggedAt = cursor.getString(cursor.getColumnIndex(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_LOGGED_AT));
                feedback.productNumber = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_PRODUCT_NUMBER));
                feedback.snr = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_SNR));
                feedback.fwVersion = cursor.getString(cursor.getColumnIndex(DatabaseContractFirmwareVersionFeedback.FirmwareVersionFeedbackEntry.COLUMN_FW_VERSION));

                // Add the feedback model to the list.
                feedbackList.add(feedback);
            }
            cursor.close();
        }

        return feedbackList;
    }

    /**
     * Stores or refreshes one firmware file record and returns whether a row was written. The
     * first insert for a channel and package adds a row; a repeat trips the UNIQUE pair, the
     * ignored insert returns -1, and the same values are then written over the existing row by
     * update.
     */
    public boolean insertFile(int channelId, int packageId, boolean mandatory, String channelName, String fwVersion, int appProtocolVersion, String fwFileName, String fileHash)
    {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();

        if(db != null)
        {
            Log.i(TAG, "Writable db retrieved");
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID, packageId);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_MANDATORY, mandatory);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID, channelId);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_NAME, channelName);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_VERSION, fwVersion);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_APP_PROTOCOL_VERSION, appProtocolVersion);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_FILE_NAME, fwFileName);
            values.put(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FILE_HASH, fileHash);

            Log.i(TAG, "PackageID: " + packageId + " | branchName: " + channelName);

            // Insert the new row, returning the primary key value of the new row
            long newRowId = db.insertWithOnConflict(DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // Example: inserting channel 3, package 12 a second time, now with mandatory true,
            // gives -1 here; the update matches one row, sets mandatory to 1 and returns true. If
            // no row matches, the method returns false.
            if (newRowId == -1)
            {
                // define 'where' part of query
                String selection = DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID + " = ? AND " + DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID + " = ?";

                // specify arguments in placeholder order
                String[] selectionArgs = { String.valueOf(channelId), String.valueOf(packageId) };

                Log.i(TAG, "Already in db lets try an update");

                // update row
                long newRowsAffected = db.update(DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME, values, selection, selectionArgs);

                if(newRowsAffected == 0)
                {
                    Log.i(TAG, "No rows affected");
                    return false;
                }
                else
                {
                    Log.i(TAG, "DB entry updated");
                    return true;
                }
            }
            else
            {
                return true;
            }
        }
        else
        {
            Log.e(TAG, "Couldn't retrieve writeable DB");
            return false;
        }
    }

    /**
     * Returns the record with the highest packageId for the channel, or null if the channel has no
     * rows. Sorting packageId in descending order and taking the first row picks it: with packages
     * 10 and 12 stored for channel 3, package 12 is returned.
     */
    public FirmwareManager.FirmwareFileModel getLastFirmwareInfoForChannelFromDb(int channelId)
    {
        // Gets the data repository in read mode
        SQLiteDatabase db = getReadableDatabase();

        if(db != null)
        {
            // query the fields related to the most recent data for that channel
            Cursor cursor = db.query(DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME,
                    new String[]{DatabaseContractFirmwareServerFile.FileEntry._ID, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_MANDATORY, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_NAME, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_VERSION,
                             DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_APP_PROTOCOL_VERSION, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_FILE_NAME, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FILE_HASH}
                    ,DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID + " = ?", new String[]{String.valueOf(channelId)} ,null, null, DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID + " DESC");

            // moveToFirst is false when the channel has no rows, which sends control to the null
            // return.
            if (cursor.moveToFirst())
            {
                FirmwareManager.FirmwareFileModel fileModel = new FirmwareManager.FirmwareFileModel();

                fileModel.id = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry._ID));
                fileModel.packageId = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID));

                // insertFile stores the boolean as an integer, so only a stored 1 maps back to
                // true.
                if(cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_MANDATORY)) == 1)
                {
                    fileModel.mandatory = true;
                }
                else
                {
                    fileModel.mandatory = false;
                }

                fileModel.channelId = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID));
                fileModel.channelName = cursor.getString(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_NAME));
                fileModel.fwVersion = cursor.getString(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_VERSION));
                fileModel.appProtocolVersion = cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_APP_PROTOCOL_VERSION));
                fileModel.fileName = cursor.getString(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FW_FILE_NAME));
                fileModel.fileHash = cursor.getString(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_FILE_HASH));
                cursor.close();

                return fileModel;
            }
            else
            {
                cursor.close();
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Removes every record of one channel, across all its packages, and returns the number of rows
     * deleted, which is zero if the channel was not stored.
     */
    public int deleteChannelFromDatabase(int channelId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Define 'where' part of query.
        String selection = DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(channelId) };
        // Issue SQL statement.
        int deletedRows = db.delete(DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME, selection, selectionArgs);

        return deletedRows;
    }

    /**
     * Removes a channel's records whose packageId is strictly below packageIdNewerThan, so that
     * package itself stays. For channel 3 with packages 10, 11 and 12, passing 12 deletes 10 and
     * 11 and returns 2; other channels are untouched.
     */
    public int deleteOldPackagesForChannel(int channelId, int packageIdNewerThan)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Define 'where' part of query.
        String selection = DatabaseContractFirmwareServerFile.FileEntry.COLUMN_PACKAGE_ID + " < ? AND " + DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(packageIdNewerThan), String.valueOf(channelId) };
        // Issue SQL statement.
        int deletedRows = db.delete(DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME, selection, selectionArgs);

        return deletedRows;
    }

    /**
     * Lists each channel id in the files table once, because the first query argument requests
     * DISTINCT; no ORDER BY is given, so the order is whatever SQLite returns.
     */
    public List<Integer> getChannelIdList()
    {
        List<Integer> list = new LinkedList<>();

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(
                true,
                DatabaseContractFirmwareServerFile.FileEntry.TABLE_NAME,
                new String[]{ DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID },
                null,
                null,
                null,
                null,
                null,
                null
        );

        while (cursor.moveToNext())
        {
            list.add(cursor.getInt(cursor.getColumnIndex(DatabaseContractFirmwareServerFile.FileEntry.COLUMN_CHANNEL_ID)));
        }
        cursor.close();

        return list;
    }

    /**
     * Collects the newest record for every stored channel by running one
     * getLastFirmwareInfoForChannelFromDb query per id from getChannelIdList. The result follows
     * that method's order with one entry per channel, and it is empty when no channels are stored.
     */
    public List<FirmwareManager.FirmwareFileModel> getLastFirmwareForAllChannels()
    {
        List<FirmwareManager.FirmwareFileModel> firmwareFileModels = new LinkedList<>();
        List<Integer> channelList = getChannelIdList();

        if(channelList.size() != 0)
        {
            for(int i = 0; i < channelList.size(); i++)
            {
                FirmwareManager.FirmwareFileModel model = getLastFirmwareInfoForChannelFromDb(channelList.get(i));
                firmwareFileModels.add(model);
            }
        }

        return firmwareFileModels;
    }

}
