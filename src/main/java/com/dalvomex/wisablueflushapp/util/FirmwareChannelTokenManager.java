/*
 * Stores the last firmware channel code and token in a private SharedPreferences file and reads
 * them back. saveNewChannelToken is the only public writer, so the code and token are always
 * replaced together, though through two separate edits.
 */
package com.dalvomex.wisablueflushapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class used for storing the firmware channel code and token in shared preferences
 */
public class FirmwareChannelTokenManager {

    /**
     * Constants
     */
    private static final String SHARED_PREF_KEY = "CHANNEL_TOKEN_MANAGER";
    private static final String SHARED_PREF_FIRMWARE_CHANNEL_TOKEN = "FIRMWARE_CHANNEL_TOKEN";
    private static final String SHARED_PREF_FIRMWARE_CHANNEL_CODE = "FIRMWARE_CHANNEL_CODE";

    /**
     * Methods
     */
    public static void saveNewChannelToken(String code, String token, Context context) {
        // Each setter opens its own editor and calls apply, which updates the in-memory values at
        // once and writes them to disk in the background.
        setLastChannelCode(code, context);
        setLastChannelToken(token, context);
    }

    private static void setLastChannelToken(String token, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SHARED_PREF_FIRMWARE_CHANNEL_TOKEN, token).apply();
    }

    public static String getLastChannelToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // Returns null until a token has been saved.
        return sharedPreferences.getString(SHARED_PREF_FIRMWARE_CHANNEL_TOKEN, null);
    }

    private static void setLastChannelCode(String code, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SHARED_PREF_FIRMWARE_CHANNEL_CODE, code).apply();
    }

    public static String getLastChannelCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // Returns null until a code has been saved.
        return sharedPreferences.getString(SHARED_PREF_FIRMWARE_CHANNEL_CODE, null);
    }
}
