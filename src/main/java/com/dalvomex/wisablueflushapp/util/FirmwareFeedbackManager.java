/*
 * Uploads locally stored firmware version feedback entries to the server in one batch and deletes
 * them once the server accepts them. sendFirmwareFeedbackToServer reads every entry from
 * DatabaseHelper, turns each into a JSON object with loggedAt, a serial string and fwVersion,
 * wraps the array under "data", and posts it asynchronously through RetrofitClient. Deletion
 * happens only in the success callback and goes up to the id of the last entry in the list that
 * was read, so entries with larger ids stay for the next call.
 */
package com.dalvomex.wisablueflushapp.util;

import android.content.Context;
import android.util.Log;

import com.dalvomex.wisablueflushapp.Communication.Server.RetrofitClient;
import com.dalvomex.wisablueflushapp.Database.DatabaseHelper;
import com.dalvomex.wisablueflushapp.Database.Models.FirmwareVersionFeedbackModel;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareFeedbackManager {

    /**
     * Singleton instance
     */
    private static FirmwareFeedbackManager instance;

    public final String TAG = "FirmwareFeedbackManager";

    /**
     * Context and reference objects
     */
    private Context mContext;
    private DatabaseHelper dbHelper;

    /**
     * Constructor
     *
     * @param mContext Context to be used for the global operations
     */
    private FirmwareFeedbackManager(Context mContext) {
        this.mContext = mContext;
        this.dbHelper = DatabaseHelper.getInstance(this.mContext);
    }

    /**
     * Singleton instance getter
     *
     * @param context Context to be used for the global operations
     * @return Singleton instance
     */
    public static FirmwareFeedbackManager getInstance(Context context) {
        // Only the context from the first call is kept; later calls ignore their argument.
        if (instance == null) {
            instance = new FirmwareFeedbackManager(context);
        }
        return instance;
    }

    /**
     * Sends bulk information about firmwares loaded on the device to the server
     */
    public void sendFirmwareFeedbackToServer() {
        // Get all stored data
        final List<FirmwareVersionFeedbackModel> firmwareFeedbackList = dbHelper.getAllFirmwareFeedbackEntries(null);

        // If there is no entry send nothing
        if (firmwareFeedbackList.size() == 0) {
            return;
        }

        // Create JSON file with the given entries
        JSONArray jsonArray = new JSONArray();
        for (FirmwareVersionFeedbackModel firmwareFeedbackEntry : firmwareFeedbackList) {
            JSONObject tmpJsonObject = new JSONObject();
            try {
                tmpJsonObject.put("loggedAt", firmwareFeedbackEntry.loggedAt);
                // The serial is productNumber followed by snr zero-padded to eight digits, so snr
                // 4321 contributes "00004321".
                String SNR = firmwareFeedbackEntry.productNumber + String.format("%08d", firmwareFeedbackEntry.snr);
                tmpJsonObject.put("snr", SNR);
                tmpJsonObject.put("fwVersion", firmwareFeedbackEntry.fwVersion);
                jsonArray.put(tmpJsonObject);
            } catch (JSONException e) {
                // An entry that fails to serialize is only logged and left out of the batch, yet
                // it still falls within the id range deleted after a successful send.
                e.printStackTrace();
            }
        }
        Log.d(TAG, jsonArray.toString());

        try {
            JSONObject bodyJsonObject = new JSONObject();
            bodyJsonObject.put("data", jsonArray);

            // Create body of the request to be sent
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"), bodyJsonObject.toString());

            // Send the log data to the server
            RetrofitClient.getClient(mContext)
                    .sendFirmwareFeedback(requestBody).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.e(TAG, "Code: " + response.code());
                        // Remove all sent entries up to the last element in the list
                        if (firmwareFeedbackList.size() != 0) {
                            // Removes every entry whose id is at most the id of the last entry
                            // read, which covers the whole batch that was sent.
                            dbHelper.removeFirmwareFeedbackEntriesEqualOrLessThanId(firmwareFeedbackList.get(firmwareFeedbackList.size() - 1).id);
                        }
                    } else {
                        // On a non-success status or a network failure nothing is deleted, so the
                        // same entries are sent again on the next call.
                        Log.e(TAG, "Code: " + response.code());
                        Log.e(TAG, "FirmwareFeedback call FAILED");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Failed");
                    Log.e(TAG, "FirmwareFeedback call FAILED");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
