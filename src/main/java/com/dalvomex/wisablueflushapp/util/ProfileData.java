/*
 * Copies the device's current settings and PIN state from the shared CommunicationHandler into the
 * private "Profile_data" preferences, and later rebuilds a SettingsModel from those preferences
 * and sends it back through the same handler. saveProfileData and sendCustomProfile share the key
 * constants, so a profile must be saved before sending if the stored values are wanted; otherwise
 * sendCustomProfile falls back to its hard-coded defaults. Each method ends by showing a short
 * toast.
 */
package com.dalvomex.wisablueflushapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.SettingsModel;
import com.dalvomex.wisablueflushapp.R;

public class ProfileData {
    /**
     * Singleton captured once at construction. saveProfileData reads from it, and
     * sendCustomProfile writes settings and the password back through it.
     */
    CommunicationHandler communicationHandler;
    public ProfileData(){
        this.communicationHandler = CommunicationHandler.getInstance();
    }

    //profile data
    private static final String HYGIENIC_FLUSH = "HYGIENIC_FLUSH_ON";
    /**
     * Each key is used for both the write and the read. Changing one string leaves earlier saved
     * values unread, so the read falls back to its default.
     */
    private static final String HYGIENIC_INTERVAL = "HYGIENIC_INT";
    private static final String WALK_AWAY = "WALK_AWAY_ON";
    private static final String VACATION = "VACATION";
    private static final String ENERGY_MODE_ADAPTER ="MODE_ADAPTER";
    private static final String ENERGY_MODE_BATTERY ="MODE_BATTERY";
    private static final String ENERGY_MODE_HYDRO = "MODE_HYDRO";
    private static final String PIN_CODE_ENABLED = "PIN_ENABLED";
    private static final String PIN_CODE = "PIN_CODE";
    private static final String FLUSH_RESERVOIR_BIG = "RESERVOIR_BIG";
    private static final String FLUSH_RESERVOIR_SMALL = "RESERVOIR_SMALL";
    private static final String FLUSH_GESTURE_MODE = "FLUSH_GESTURE_MODE";
    private static final String COLOR_RED = "COLOR_RED";
    private static final String COLOR_GREEN = "COLOR_GREEN";
    private static final String COLOR_BLUE = "COLOR_BLUE";

    //save custom profile
    public void saveProfileData(Context context) {
        // The file name must match the one in sendCustomProfile, or the two methods work on
        // separate stores.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Profile_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor profileEditor = sharedPreferences.edit();
        SettingsModel settings = communicationHandler.getSettings();
        // Both models are dereferenced below without checks. A null from the handler throws a
        // NullPointerException before any value is put or committed.
        DeviceInfoModel deviceInfoModel = communicationHandler.getDeviceInfo();

        profileEditor.putBoolean(HYGIENIC_FLUSH, settings.hygFlushActive);
        profileEditor.putInt(HYGIENIC_INTERVAL, settings.hygFlushTimeoutDays);
        profileEditor.putBoolean(WALK_AWAY, settings.walkAwayFlushActive);
        profileEditor.putInt(VACATION, settings.vacationTimeout);
        profileEditor.putInt(ENERGY_MODE_ADAPTER, settings.operationModeAdapter);
        profileEditor.putInt(ENERGY_MODE_BATTERY, settings.operationModeBattery);
        profileEditor.putInt(ENERGY_MODE_HYDRO, settings.operationModeHydrogenerator);
        profileEditor.putBoolean(PIN_CODE_ENABLED, deviceInfoModel.pinActive);
        // Only the PIN-active flag comes from the device info. The PIN string itself is taken from
        // the DataStorage singleton.
        profileEditor.putString(PIN_CODE, DataStorage.getInstance().password);
        profileEditor.putInt(FLUSH_RESERVOIR_BIG, settings.reservoirBig);
        profileEditor.putInt(FLUSH_RESERVOIR_SMALL, settings.reservoirSmall);
        // selectedGesture may be null. putInt needs a value, so null is stored as NORMAL_GESTURE,
        // which is the same default the read uses.
        if(settings.selectedGesture != null)
            profileEditor.putInt(FLUSH_GESTURE_MODE, settings.selectedGesture);
        else
            profileEditor.putInt(FLUSH_GESTURE_MODE, SettingsModel.NORMAL_GESTURE);
        profileEditor.putInt(COLOR_RED, settings.colorRed);
        profileEditor.putInt(COLOR_GREEN, settings.colorGreen);
        profileEditor.putInt(COLOR_BLUE, settings.colorBlue);

        // commit writes synchronously and returns a success flag that is ignored here. The toast
        // is shown regardless.
        profileEditor.commit();

        Toast.makeText(context, context.getString(R.string.profile_data_saved_toast), Toast.LENGTH_SHORT).show();
    }

    public void sendCustomProfile(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Profile_data", Context.MODE_PRIVATE);
        // A new model is used rather than the handler's current one. Fields not assigned below
        // keep SettingsModel's own initial values.
        SettingsModel settings = new SettingsModel();

        // Each getter's second argument applies only when that key was never saved. For example,
        // with no prior save this yields hygienic flush on, an interval of 7, reservoirs of 6000
        // and 3000, and colour (0, 0, 255).
        settings.hygFlushActive = sharedPreferences.getBoolean(HYGIENIC_FLUSH, true);
        settings.hygFlushTimeoutDays = sharedPreferences.getInt(HYGIENIC_INTERVAL, 7);
        settings.walkAwayFlushActive = sharedPreferences.getBoolean(WALK_AWAY, true);
        settings.vacationTimeout = sharedPreferences.getInt(VACATION, 96);
        settings.operationModeAdapter = sharedPreferences.getInt(ENERGY_MODE_ADAPTER, 1);
        settings.operationModeBattery = sharedPreferences.getInt(ENERGY_MODE_BATTERY, 0);
        settings.operationModeHydrogenerator = sharedPreferences.getInt(ENERGY_MODE_HYDRO, 0);
        settings.reservoirBig = sharedPreferences.getInt(FLUSH_RESERVOIR_BIG, 6000);
        settings.reservoirSmall = sharedPreferences.getInt(FLUSH_RESERVOIR_SMALL, 3000);
        settings.colorRed = sharedPreferences.getInt(COLOR_RED, 0);
        settings.colorBlue = sharedPreferences.getInt(COLOR_BLUE, 255);
        settings.colorGreen = sharedPreferences.getInt(COLOR_GREEN, 0);
        settings.selectedGesture = sharedPreferences.getInt(FLUSH_GESTURE_MODE, SettingsModel.NORMAL_GESTURE);

        communicationHandler.sendSettings(settings);
        // This call runs after sendSettings. With nothing saved, it passes "00000000" with the
        // enabled flag set to false.
        communicationHandler.setPassword(sharedPreferences.getString(PIN_CODE, "00000000"), sharedPreferences.getBoolean(PIN_CODE_ENABLED, false));


        // Shown once both handler calls return, without checking any result from them.
        Toast.makeText(context, context.getString(R.string.profile_data_sent_toast), Toast.LENGTH_SHORT).show();
    }
}
