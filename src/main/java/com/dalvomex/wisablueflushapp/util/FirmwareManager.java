/*
 * Keeps a local set of firmware packages, one per update channel, in step with an app server and
 * reports the outcome to one listener. checkServerForNewFirmware asks the server for its channel
 * list through Retrofit and drops local channels the server no longer lists. For each remaining
 * channel it compares the package id and a SHA-256 file hash with the last database record to
 * decide whether to download. A downloaded file is written into the app's files directory, checked
 * against the server hash, recorded through DatabaseHelper, and then older packages of that
 * channel are deleted. The result is stored in one SharedPreferences file (message, numeric code,
 * time of the last attempt, new-firmware flag); helpers parse, format and compare
 * "major.minor.revision[bbeta]" version strings.
 */
package com.dalvomex.wisablueflushapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvomex.wisablueflushapp.Communication.Server.RetrofitClient;
import com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware.Channel;
import com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware.File;
import com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware.GetFirmware;
import com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware.Property;
import com.dalvomex.wisablueflushapp.Database.DatabaseHelper;
import com.dalvomex.wisablueflushapp.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareManager {

    /**
     * Log tag used by every log line written here.
     */
    public static final String TAG = "FirmwareManager";

    /**
     * Name of the private SharedPreferences file that holds all keys below; each getter and setter
     * opens it with MODE_PRIVATE.
     */
    static final String SHARED_PREFERENCES_KEY = "FIRMWARE_MANAGER";
    static final String SHARED_PREF_GET_FIRMWARE_LAST_DATETIME_KEY = "GET_FIRMWARE_LAST_DATETIME";
    static final String SHARED_PREF_GET_FIRMWARE_ERROR_KEY = "GET_FIRMWARE_ERROR";
    static final String SHARED_PREF_GET_FIRMWARE_ERROR_CODE_KEY = "GET_FIRMWARE_ERROR_CODE";
    /**
     * Within this class the flag is only set to true, and only after a downloaded package was
     * stored in the database.
     */
    static final String SHARED_PREF_NEW_FIRMWARE_AVAILABLE_FLAG_KEY = "NEW_FIRMWARE_AVAILABLE_FLAG";
    /**
     * Written from every successful server response; read when channel id 0 is looked up.
     */
    static final String SHARED_PREF_DEFAULT_FIRMWARE_CHANNEL_ID_KEY = "DEFAULT_FIRMWARE_CHANNEL_ID";

    /**
     * Success code. The other codes written here are 1 (list request failed), 2 (list HTTP error),
     * 3 (version or protocol property missing), 4 (download request failed), 5 (download HTTP
     * error), 6 (file not written or hash mismatch), 7 (database insert failed) and 8 (download
     * got HTTP 503).
     */
    static final int ERROR_CODE_NONE = 0;

    /**
     * Shared instance, created by the first getInstance call; the context of that first call is
     * kept for all later work.
     */
    private static FirmwareManager instance = null;
    private Context mContext = null;
    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private FirmwareManagerListener listener;

    DatabaseHelper dbHelper;

    private FirmwareManager (Context context) {
        mContext = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Returns the shared instance, creating it on the first call; a context passed on later calls
     * is not used.
     */
    public static FirmwareManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirmwareManager(context);
        }
        return instance;
    }

    /**
     * Replaces the current listener instead of adding a second one.
     */
    public void addListener(FirmwareManagerListener l) {
        listener = l;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Contacts the app server and looks if new firmware files for each channel are available.
     * Local channels that the server no longer reports are removed.
     * The following steps are applied for each received channel
     * 1. check the received package id against the last package id from the database.
     *    If received id is smaller: ignore this channel.
     *    If received id is equal and the local file matches the server hash: no download.
     *    Otherwise: go to step 2
     * 2. Download file.
     * 3. If the file was written: save new file into database and remove old packages of the channel.
     * @return always false; the result is reported through the listener and the stored error code.
     */
    public boolean checkServerForNewFirmware() {

        // The request carries the last channel token and the app's min and max protocol versions,
        // so the server can choose which channels to send.
        Call<GetFirmware> call = RetrofitClient
                .getClient(mContext)
                .getFirmware(FirmwareChannelTokenManager.getLastChannelToken(mContext),
                    DataStorage.getInstance().appProtocolVersionMin,
                    DataStorage.getInstance().appProtocolVersionMax);

        // The time is stored before the request is sent, so it records the attempt even when the
        // request later fails.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        setGetFirmwareLastDatetime(dateTimeFormat.format(now));
        // enqueue runs the request asynchronously; the method returns at the end before any
        // callback runs, so results arrive only through the stored error and the listener.
        call.enqueue(new Callback<GetFirmware>() {
            @Override
            public void onResponse(Call<GetFirmware> call, Response<GetFirmware> response) {
                if (response.isSuccessful()) {
                    //update or remove outdated local channels
                    // The default channel id is stored before any channel lookup.
                    // getLastFirmwareInfoForChannelFromDb resolves channel id 0 through this
                    // value.
                    FirmwareManager.this.setDefaultFirmwareChannelId(response.body().getDefaultChannelId());
                    // For each locally stored channel id, the whole server list is scanned for a
                    // matching id.
                    List<Channel> channelList = response.body().getChannels();
                    List<Integer> idList = FirmwareManager.this.getChannelList();
                    for (Integer id : idList) {
                        Boolean found = false;
                        for (Channel channel : channelList) {
                            if (channel.getId() == id) {
                                found = true;
                            }
                        }
                        //remove from local list
                        if (found == false) {
                            // Deletes the channel's stored file and its database rows.
                            removeChannel(id);
                        }
                    }

                    // Sent once, after stale channels are removed and before any download starts.
                    if (listener != null) {
                        listener.firmwareManagerUpdateUI();
                    }
                    // Channels are handled one after another here, but downloads finish in any
                    // order because each one is its own asynchronous request.
                    for (final Channel channel : channelList) {
                        // Only the first file of each package is considered.
                        final File file = channel.getPackage().getFiles().get(0);
                        String version = null;
                        Integer protocol = null;
                        // Unknown property types are ignored; if a type repeats, the last value
                        // wins.
                        for (Property property : file.getProperties()) {
                            switch (property.getType()) {
                                case "fwVersion":
                                    version = property.getValue();
                                    break;
                                case "appProtocolVersion":
                                    // The value must be decimal integer text; Integer.valueOf
                                    // throws NumberFormatException otherwise.
                                    protocol = Integer.valueOf(property.getValue());
                                    break;
                            }
                        }
                        // A channel lacking either property gets code 3 and an immediate done
                        // callback, even when it is not the last channel; the loop still goes on
                        // to the next channel.
                        if (version == null || protocol == null) {
                            setGetFirmwareError(mContext.getString(R.string.server_communicaiton_error_status_error_msg));
                            setGetFirmwareErrorCode(3);
                            if (listener != null) {
                                listener.firmwareManagerServerCheckDone();
                            }
                        } else {
                            // Channel id 0 is mapped to the stored default channel id inside this
                            // lookup.
                            FirmwareFileModel dbFile = getLastFirmwareInfoForChannelFromDb(channel.getId());
                            // Example: server package 4 and stored package 5 means the server is
                            // older, so nothing is downloaded.
                            if (dbFile != null && channel.getPackage().getId() < dbFile.packageId) {
                                // ignore server value, database value is newer than server value -> no download!
                                FirmwareManager.this.setGetFirmwareError("Ok");
                                FirmwareManager.this.setGetFirmwareErrorCode(ERROR_CODE_NONE);
                                // Reference comparison with the last list element, so done is
                                // reported only when the server's last channel reaches this
                                // branch.
                                if (channel == channelList.get(channelList.size() - 1)) {
                                    if (listener != null) {
                                        listener.firmwareManagerServerCheckDone();
                                    }
                                }
                            } else if (dbFile != null && channel.getPackage().getId() == dbFile.packageId &&
                                    FirmwareManager.this.checkHash(FirmwareManager.this.getFirmwareFile(dbFile.fileName),
                                            file.getHash())) {
                                // download not necessary because file already exists (hash of local file must match the server hash)
                                FirmwareManager.this.setGetFirmwareError("Ok");
                                FirmwareManager.this.setGetFirmwareErrorCode(ERROR_CODE_NONE);
                                if (channel == channelList.get(channelList.size() - 1)) {
                                    if (listener != null) {
                                        listener.firmwareManagerServerCheckDone();
                                    }
                                }
                            } else {
                                // download file from server
                                final String finalVersion = version;
                                final Integer finalProtocol = protocol;
                                // A second asynchronous request fetches the file from the URL the
                                // server sent for it.
                                RetrofitClient.getClient(mContext).downloadFile(file.getDownloadUrl()).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // need to download the file first.
                                        // if the file was written then save it into the local database
                                        if (response.isSuccessful()) {
                                            // contentLength is -1 when the server sends no length;
                                            // it is used only for logging.
                                            Log.i(TAG, "File received size: " + response.body().contentLength());
                                            // The file name holds the channel name and the package id,
                                            // so a new package is written beside the stored one and
                                            // a failed download leaves that one in place.
                                            String filename = channel.getName() + channel.getPackage().getId() + "firmware.alx";
                                            boolean written = writeResponseBodyToDisk(filename, response.body());
                                            // The hash is checked only for a file that was fully
                                            // written.
                                            if (written && !FirmwareManager.this.checkHash(FirmwareManager.this.getFirmwareFile(filename), file.getHash())) {
                                                // downloaded file must match the hash reported by the server
                                                Log.e(TAG, "Hash of downloaded file does not match for channel: " + channel.getName());
                                                // The mismatching file is deleted so that it is
                                                // never recorded or used.
                                                FirmwareManager.this.removeFirmwareFile(filename);
                                                written = false;
                                            }
                                            if (written) {
                                                // Note that addFirmware takes the package id first
                                                // while insertFile takes the channel id first.
                                                if (FirmwareManager.this.addFirmware(channel.getPackage().getId(), channel.getId(),
                                                        channel.getName(), channel.getPackage().getMandatory(), finalVersion, finalProtocol, filename, file.getHash())) { // insert file data into local database
                                                    FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communication_error_status_ok_msg));
                                                    FirmwareManager.this.setGetFirmwareErrorCode(ERROR_CODE_NONE);
                                                    // Deletes rows of this channel older than the new
                                                    // package id, so the new row stays the channel's
                                                    // last record.
                                                    dbHelper.deleteOldPackagesForChannel(channel.getId(), channel.getPackage().getId());    //remove old files for this channel
                                                    // The previous file is deleted only when its name
                                                    // differs; with the same package id the new download
                                                    // already replaced it on disk.
                                                    if (dbFile != null && !filename.equals(dbFile.fileName)) {
                                                        FirmwareManager.this.removeFirmwareFile(dbFile.fileName);
                                                    }
                                                    Log.d(TAG, "Firmware file saved to db for channel: " + channel.getName());
                                                    // Tells later readers that a new package is stored.
                                                    FirmwareManager.this.setNewFirmwareAvailableFlag(true);
                                                    if (listener != null) {
                                                        listener.firmwareManagerChannelUpdated();
                                                        // Done is sent from here only for the server's last
                                                        // channel and only while a listener is set.
                                                        if (channel == channelList.get(channelList.size() - 1)) {
                                                            listener.firmwareManagerServerCheckDone();
                                                        }
                                                    }
                                                    // Returns early so the shared done check below does
                                                    // not send done a second time.
                                                    return;
                                                } else {
                                                    Log.e(TAG, "Not saved to database");
                                                    FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communicaiton_error_status_error_msg));
                                                    // Code 7 means the file was written and verified but
                                                    // the database insert reported failure.
                                                    FirmwareManager.this.setGetFirmwareErrorCode(7);
                                                }
                                            } else {
                                                Log.e(TAG, "FAILED to save new file");
                                                FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communicaiton_error_status_error_msg));
                                                FirmwareManager.this.setGetFirmwareErrorCode(6);
                                            }
                                        } else {
                                            Log.e(TAG, "onResponse download file: unSuccessful - HTTP Status code = " + response.code());
                                            // HTTP 503 gets its own message and code 8; every
                                            // other error status gets code 5.
                                            if (response.code() == 503) {
                                                FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communication_error_server_in_maintenance));
                                                FirmwareManager.this.setGetFirmwareErrorCode(8);
                                            } else {
                                                FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communicaiton_error_status_error_msg));
                                                FirmwareManager.this.setGetFirmwareErrorCode(5);
                                            }
                                        }
                                        // Reached for every download outcome except a stored
                                        // package, which returned above.
                                        if (channel == channelList.get(channelList.size() - 1)) {
                                            if (listener != null) {
                                                listener.firmwareManagerServerCheckDone();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        // Network or I/O failure before any HTTP response: code 4
                                        // with the network hint message.
                                        Log.e(TAG, "File download failed: " + Arrays.toString(t.getStackTrace()));
                                        FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communication_error_check_your_network_connection));
                                        FirmwareManager.this.setGetFirmwareErrorCode(4);
                                        if (channel == channelList.get(channelList.size() - 1)) {
                                            if (listener != null) {
                                                listener.firmwareManagerServerCheckDone();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // The list request got a non-2xx status; no channel is touched and done is
                    // sent at once.
                    Log.e(TAG, "onResponse: NO VALID RESPONSE RECEIVED (" + response.code() +")");
                    FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communicaiton_error_status_error_msg));
                    FirmwareManager.this.setGetFirmwareErrorCode(2);
                    if (listener != null) {
                        listener.firmwareManagerServerCheckDone();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetFirmware> call, Throwable t) {
                // The list request itself failed; the network hint message is stored with code 1.
                t.printStackTrace();
                Log.e(TAG, "onFailure: NO VALID RESPONSE RECEIVED");
                FirmwareManager.this.setGetFirmwareError(mContext.getString(R.string.server_communication_error_check_your_network_connection));
                FirmwareManager.this.setGetFirmwareErrorCode(1);
                if (listener != null) {
                    listener.firmwareManagerServerCheckDone();
                }
            }
        });
        // Returns before the asynchronous result is known.
        return false;
    }

    /**
     * Copies the body into the files directory in 4096-byte chunks, replacing any file of the same
     * name. Returns true after flush; an IOException while reading or writing gives false.
     */
    private boolean writeResponseBodyToDisk(String filename, ResponseBody body) {
        try {
            java.io.File alflexFile = new java.io.File(mContext.getFilesDir() + java.io.File.separator + filename);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // Used only in the progress log; may be -1 when the length is unknown.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(alflexFile);

                while (true) {
                    // read returns -1 at end of stream, which ends the loop.
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    // Logs after every chunk, so a large file produces many debug lines.
                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Streams are closed in finally; an IOException from close reaches the outer
                // catch, which then returns false even after the inner return true.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false for a null name; otherwise reports whether the file is present in the files
     * directory.
     */
    public boolean firmwareFileExists(String filename) {
        if (filename != null) {
            java.io.File file = new java.io.File(mContext.getFilesDir() + java.io.File.separator + filename);
            return file.exists();
        }
        return false;
    }

    /**
     * Passes the values on to DatabaseHelper.insertFile and returns its result.
     */
    public boolean addFirmware(final int package_id, final int channel_id, final String channel_name, final boolean mandatory,
                               final String fw_version, final int app_protocol_version, final String file_name, final String file_hash) {
        return dbHelper.insertFile(channel_id, package_id, mandatory, channel_name, fw_version, app_protocol_version, file_name, file_hash);
    }

    /**
     * Returns true when the file existed at the check, and false for a null name or a missing
     * file.
     */
    public Boolean removeFirmwareFile(String filename) {
        if (filename != null) {
            java.io.File file = new java.io.File(mContext.getFilesDir() + java.io.File.separator + filename);
            if (file.exists()) {
                file.delete();
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the database has no record for the id; this calls DatabaseHelper directly,
     * so id 0 is not mapped to the default channel.
     */
    public void removeChannel(int channel_id) {
        FirmwareFileModel firmwareFileModel = dbHelper.getLastFirmwareInfoForChannelFromDb(channel_id);
        if( firmwareFileModel != null) {
            removeFirmwareFile(firmwareFileModel.fileName);
            dbHelper.deleteChannelFromDatabase(channel_id);
        }
    }

    /**
     * Ids of the channels stored in the local database.
     */
    public List<Integer> getChannelList() {
        return dbHelper.getChannelIdList();
    }

    /**
     * Returns null for a null id. Example: with default channel 7 stored, id 0 looks up channel 7;
     * any other id is looked up as given.
     */
    public FirmwareFileModel getLastFirmwareInfoForChannelFromDb(Integer channelId) {
        if (channelId != null) {
            // getDefaultFirmwareChannelId reads an int preference with default 0, so it never
            // returns null here.
            if (channelId == 0 && getDefaultFirmwareChannelId() != null) {
                return dbHelper.getLastFirmwareInfoForChannelFromDb(getDefaultFirmwareChannelId());
            } else {
                return dbHelper.getLastFirmwareInfoForChannelFromDb(channelId);
            }
        }
        return null;
    }

    /**
     * Delegates to DatabaseHelper for the last record of every stored channel.
     */
    public List<FirmwareFileModel> getLastFirmwareForAllChannels() {
        return dbHelper.getLastFirmwareForAllChannels();
    }

    /**
     * Example: (1, 2, 3, 0) builds "1.2.3b0", which the string overload turns into "1.2.3".
     */
    public String getFormattedFirmwareVersionString(int major, int minor, int revision, int beta) {
        return getFormattedFirmwareVersionString(major + "." + minor + "." + revision + "b" + beta);
    }

    /**
     * Splits on '.' and 'b'. Example: "2.10.1b4" gives tokens 2, 10, 1, 4 and prints "2.10.1b4";
     * "2.10.1b0" prints "2.10.1". A non-numeric fourth token throws NumberFormatException.
     */
    public String getFormattedFirmwareVersionString(String version) {
        String[] token = version.split("[.b]");
        String string = "";
        string += (token.length > 0 ? token[0] : "");
        string += (token.length > 1 ? "." + token[1] : "");
        string += (token.length > 2 ? "." + token[2] : "");
        string += (token.length > 3 && Integer.valueOf(token[3]) != 0 ? "b" + token[3] : "");
        return string;
    }

    /**
     * Builds the path in the files directory without checking whether the file exists.
     */
    public java.io.File getFirmwareFile(String filename) {
        return new java.io.File(mContext.getFilesDir() + java.io.File.separator + filename);
    }

    /**
     * Calculates the hash sum of a local file. This method is blocking!
     * @param file - File to get the hash of
     * @return hex string of hash.
     */
    public String calculateHashString(java.io.File file) {
        // Hex form of the SHA-256 digest computed by calculateHash.
        return BytesConverter.byteArrayToHexString(calculateHash(file));
    }

    /**
     * Calculates the SHA-256 hash sum of a local file. This method is blocking!
     * @param file - File to get the hash of
     * @return hash bytes. null if file could not be found or read.
     */
    public byte[] calculateHash(java.io.File file) {
        byte[] hash;

        // A null or missing file skips hashing and gives null.
        if (file != null && file.exists()) {
            byte[] buffer = new byte[4096];
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
                    // Starting at 1 makes the loop run at least once; read returns -1 at end of
                    // file, which ends it. An empty file gives the digest of empty input.
                    int count = 1;
                    while (count > 0) {
                        count = bufferedInputStream.read(buffer);
                        if (count > 0) {
                            digest.update(buffer, 0, count);
                        }
                    }
                }

                // digest() also resets the MessageDigest, but a new one is made on every call
                // anyway.
                hash = digest.digest();
                String hashString = BytesConverter.byteArrayToHexString(hash);
                Log.d(TAG, "Calculated hash: " + hashString);
                return hash;
            } catch (IOException exception) {
            } catch (NoSuchAlgorithmException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Checks the hash of a firmfile against a hash sum
     * @param firmwareFile - File to check against
     * @param hash - target hash sum as hex String
     * @return true if provided hash sum and file hash match
     */
    public boolean checkHash(java.io.File firmwareFile, String hash) {
        // Gives false when the file is null or missing, the hash is null, or the file could not be
        // hashed.
        if (firmwareFile != null && firmwareFile.exists()) {
            byte[] fileHash = calculateHash(firmwareFile);
            // The server hex string is turned into bytes and compared byte by byte with the
            // computed digest.
            if (hash != null && fileHash != null && Arrays.equals(BytesConverter.hexStringToByteArray(hash), fileHash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible to the getter at
     * once.
     */
    public void setDefaultFirmwareChannelId(int id){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(FirmwareManager.SHARED_PREF_DEFAULT_FIRMWARE_CHANNEL_ID_KEY, id).apply();
    }

    public Integer getDefaultFirmwareChannelId(){
        SharedPreferences sp = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Gives 0 when no server response has been stored yet.
        return sp.getInt(FirmwareManager.SHARED_PREF_DEFAULT_FIRMWARE_CHANNEL_ID_KEY, 0);
    }

    /**
     * Stores the time text of the last check attempt.
     */
    public void setGetFirmwareLastDatetime(String datetime) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(FirmwareManager.SHARED_PREF_GET_FIRMWARE_LAST_DATETIME_KEY, datetime).apply();
    }

    public String getGetFirmwareLastDatetime(){
        SharedPreferences sp = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Gives "-" when no check has been attempted yet.
        return sp.getString(FirmwareManager.SHARED_PREF_GET_FIRMWARE_LAST_DATETIME_KEY, "-");
    }

    /**
     * Stores the message shown for the last check outcome.
     */
    public void setGetFirmwareError(String error){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(FirmwareManager.SHARED_PREF_GET_FIRMWARE_ERROR_KEY, error).apply();
    }

    public String getGetFirmwareError(){
        SharedPreferences sp = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Gives "-" when no outcome has been stored yet.
        return sp.getString(FirmwareManager.SHARED_PREF_GET_FIRMWARE_ERROR_KEY, "-");
    }

    /**
     * Stores the numeric outcome code; see ERROR_CODE_NONE for the values written in this class.
     */
    public void setGetFirmwareErrorCode(int errorCode){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(FirmwareManager.SHARED_PREF_GET_FIRMWARE_ERROR_CODE_KEY, errorCode).apply();
    }

    public Integer getGetFirmwareErrorCode(){
        SharedPreferences sp = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // An unset code reads as ERROR_CODE_NONE, the same as success.
        return sp.getInt(FirmwareManager.SHARED_PREF_GET_FIRMWARE_ERROR_CODE_KEY, ERROR_CODE_NONE);
    }

    /**
     * Persists whether a new package is stored.
     */
    public void setNewFirmwareAvailableFlag(boolean available){
        SharedPreferences sp = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FirmwareManager.SHARED_PREF_NEW_FIRMWARE_AVAILABLE_FLAG_KEY, available).apply();
    }

    public boolean getNewFirmwareAvailableFlag(){
        SharedPreferences sp = mContext.getSharedPreferences(FirmwareManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Gives false until a package has been stored.
        return sp.getBoolean(FirmwareManager.SHARED_PREF_NEW_FIRMWARE_AVAILABLE_FLAG_KEY, false);
    }

    /**
     * One database record of a stored firmware package; numbers default to 0, mandatory to false
     * and the strings to null.
     */
    public static class FirmwareFileModel {
        public int id = 0;
        public int packageId = 0;
        public int channelId = 0;
        public boolean mandatory = false;
        public String channelName;
        public String fwVersion;
        public int appProtocolVersion = 0;
        public String fileName;
        public String fileHash;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing FirmwareManager; instances are
     * made by convertStringToFirmwareVersionObject.
     */
    public class FirmwareVersion{
        public int major;
        public int minor;
        public int revision;
        public int beta;
    }

    /**
     * Example: "1.4.2b3" gives 1, 4, 2, 3; "1.4.2" gives beta 0; "1.4" gives null. Non-numeric
     * parts throw NumberFormatException.
     */
    public FirmwareVersion convertStringToFirmwareVersionObject(String version){

        FirmwareVersion result = new FirmwareVersion();
        String[] token = version.split("[.b]");  //all possible symbols, that can split version string
        if (token.length > 2) {  //first three parts are major, minor and revistion of version required and always located at first three substrings
            result.major = Integer.valueOf(token[0]);
            result.minor = Integer.valueOf(token[1]);
            result.revision = Integer.valueOf(token[2]);
            if(token.length > 3){
                result.beta = Integer.valueOf(token[3]);
            }
            else
            {
                result.beta = 0;
            }
        }
        else
        {
            result = null;
        }
        return result;
    }


    /**
     * compare firmware version with last version in database
     *
     * @returns null if no firmware is stored for the channel, -1 if given firmware version is lower than firmware version in database, 0 when
     *          firmware versions matches, +1 if given firmware version higher than firmware version in database
     */
    public Integer compareVersion(int major, int minor, int revision, int beta, int channelId){
         Integer result = 0;

         // Channel id 0 is mapped to the default channel by this lookup.
         FirmwareFileModel model = getLastFirmwareInfoForChannelFromDb(channelId);

        if(model != null) {
            // The stored version string of the last record is parsed for the comparison.
            FirmwareVersion lastVersion = convertStringToFirmwareVersionObject(model.fwVersion);

            // The sign of each difference is the comparison result. For example, major 3 against
            // a stored major 2 gives 1.
            result = Integer.signum(major - lastVersion.major);
            if (result == 0) {
                result = Integer.signum(minor - lastVersion.minor);
                if (result == 0) {
                    result = Integer.signum(revision - lastVersion.revision);
                    if (result == 0) {
                        // a final version (beta = 0) is treated higher than any beta version
                        if (beta == 0 && lastVersion.beta != 0) {
                            result = 1;
                        } else if (lastVersion.beta == 0 && beta != 0) {
                            result = -1;
                        } else {
                            // both final or both beta: compare beta numbers
                            result = Integer.signum(beta - lastVersion.beta);
                        }
                    }
                }
            }
        }
        else
        {
            // No stored record for the channel gives null, which callers must tell apart from 0.
            result = null;
        }
        return result;
    }

    /**
     * firmwareManagerUpdateUI is sent once, after stale channels are removed;
     * firmwareManagerChannelUpdated is sent after each stored package;
     * firmwareManagerServerCheckDone is sent after failures and after the server's last channel is
     * handled.
     */
    public interface FirmwareManagerListener {
        void firmwareManagerServerCheckDone();
        void firmwareManagerChannelUpdated();
        void firmwareManagerUpdateUI();
    }
}
