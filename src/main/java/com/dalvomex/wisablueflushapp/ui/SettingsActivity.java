/*
 * Shows and edits the settings of a connected flush device. On each resume it pulls the settings,
 * battery and device-info models from the CommunicationHandler singleton, plus the auto-flush
 * threshold model for protocol version 3. It fills the switches, pickers and radio groups from
 * those models, and only then attaches the listeners. User changes are written into the shared
 * settingsModel: walk-away, energy mode and gesture changes are sent at once, and the rest are
 * sent when the screen pauses, while room size goes through setAutoFlushThresholds. Missing data
 * or a failed send closes the UART service and finishes the screen, and the PIN and language flows
 * are handed to other activities.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.AutoFlushThresholdsModel;
import com.dalvomex.wisablueflushapp.Model.BatteryModel;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.SettingsModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

import java.util.Locale;

/**
 * Keeps the models fetched in onResume as fields so that the listeners added in setListeners can
 * edit them in place and sendSettingsToDevice can send them later.
 */
public class SettingsActivity extends Activity {
    public static final String TAG = SettingsActivity.class.getName();
    /**
     * Converts between the vacation timeout, which settingsModel keeps in hours, and the day count
     * shown in the vacation picker; for example, 96 hours shows as 4 days.
     */
    public static final Integer HOURS_IN_DAY = 24;

    /**
     * Codes compared against batteryModel.operationSituation. The energy-mode listener switches on
     * the first three, so POWER_UNKNOWN matches none of its cases.
     */
    public static final int POWER_BATTERY = 0;
    public static final int POWER_ADAPTER = 1;
    public static final int POWER_HYDRO = 2;
    public static final int POWER_UNKNOWN = 3;

    /**
     * Ordinals index the three view arrays below, and ENERGY_MODE_MAX sizes them at four. They are
     * not the device's energy-mode codes, which the mapping helpers treat as 0 ECO, 1 WAKE_UP, 2
     * ALWAYS_ON and 3 ECO_PLUS.
     */
    enum EnergyMode {
        ECO_PLUS,
        ECO,
        WAKE_UP,
        ALWAYS_ON,
        ENERGY_MODE_MAX
    }

    CustomToggleSwitch hygFlushActiveSwitch;
    LinearLayout languageChangeBtn;
    NumberPicker numberPickerHygFlush;
    NumberPicker numberPickerVacation;
    CustomToggleSwitch vacationActive;
    CustomToggleSwitch walkAwayActive;
    CustomToggleSwitch pinActive;
    LinearLayout pinChangeBtn;
    RelativeLayout energyModeSettings;
    TextView roomSizeTitleHeader;
    /**
     * Filled in onCreate with one slot per EnergyMode, so energyModeDisableRadioButton can grey
     * out a mode's title, subtitle and button by ordinal alone.
     */
    TextView[] energyModeRadioButtonTitles = new TextView[EnergyMode.ENERGY_MODE_MAX.ordinal()];
    TextView[] energyModeRadioButtonSubtitles = new TextView[EnergyMode.ENERGY_MODE_MAX.ordinal()];
    RadioButton[] energyModeRadioButtons = new RadioButton[EnergyMode.ENERGY_MODE_MAX.ordinal()];
    /**
     * Indexed by RoomSize ordinal; only the custom slot is used later, to attach its click
     * listener.
     */
    RadioButton[] roomSizeRadioButtons = new RadioButton[AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_ENUM_MAX.ordinal()];

    RelativeLayout roomSizeModeSelectionTab;
    RadioGroup radioGroupRoomSize;
    /**
     * Assigned only in onResume when the device reports a gesture; otherwise it stays null, and
     * setListeners checks for that before adding a listener.
     */
    private RadioGroup radioGroupGesture;
    Spinner spinnerLanguage;
    BatteryModel batteryModel;
    SettingsModel settingsModel;
    DeviceInfoModel deviceInfoModel;
    AutoFlushThresholdsModel autoFlushThresholdsModel;

    /**
     * Set once the user confirms disconnecting, so the onPause that follows finish() does not send
     * the settings a second time.
     */
    private Boolean disconnectedByUser = false;
    /**
     * While this is true, the next pin switch change counts as coming from code: the listener
     * skips opening the PIN screen and clears the flag, so only one change is skipped.
     */
    private boolean pinActiveProgrammaticallyChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        CustomActionBar.createCustomActionBarWithTitle(this, R.string.title_activity_settings);
        // getActionBar() returns null when the theme has no action bar; the NullPointerException
        // is caught so the screen still opens, just without the back arrow.
        try {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        } catch (NullPointerException e){}

        // Each view is looked up once here. The energy-mode and room-size arrays are filled per
        // enum ordinal so later code can reach a mode's views without further lookups.
        hygFlushActiveSwitch = (CustomToggleSwitch) findViewById(R.id.settings_activity_hygienic_flush_switch);
        walkAwayActive = (CustomToggleSwitch) findViewById(R.id.settings_activity_walk_away_switch);
        vacationActive = (CustomToggleSwitch) findViewById(R.id.settings_activity_vacation_switch);
        pinActive = (CustomToggleSwitch) findViewById(R.id.settings_activity_enable_pin_switch);
        energyModeSettings = (RelativeLayout) findViewById(R.id.settings_activity_energy_tab);
        energyModeRadioButtonTitles[EnergyMode.ALWAYS_ON.ordinal()] = (TextView) findViewById(R.id.settings_activity_always_on_radioBtn_label);
        energyModeRadioButtonSubtitles[EnergyMode.ALWAYS_ON.ordinal()] = (TextView) findViewById(R.id.settings_activity_always_on_radioBtn_subtitle_label);
        energyModeRadioButtons[EnergyMode.ALWAYS_ON.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_radio_always_on_mode);
        energyModeRadioButtonTitles[EnergyMode.WAKE_UP.ordinal()] = (TextView) findViewById(R.id.settings_activity_wake_up_radioBtn_title_label);
        energyModeRadioButtonSubtitles[EnergyMode.WAKE_UP.ordinal()] = (TextView) findViewById(R.id.settings_activity_wake_up_radioBtn_subtitle_label);
        energyModeRadioButtons[EnergyMode.WAKE_UP.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_radio_wake_up_mode);
        energyModeRadioButtonTitles[EnergyMode.ECO.ordinal()] = (TextView) findViewById(R.id.settings_activity_eco_radioBtn_title_label);
        energyModeRadioButtonSubtitles[EnergyMode.ECO.ordinal()] = (TextView) findViewById(R.id.settings_activity_eco_radioBtn_subtitle_label);
        energyModeRadioButtons[EnergyMode.ECO.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_radio_eco_mode);
        energyModeRadioButtonTitles[EnergyMode.ECO_PLUS.ordinal()] = (TextView) findViewById(R.id.settings_activity_eco_plus_radioBtn_title_label);
        energyModeRadioButtonSubtitles[EnergyMode.ECO_PLUS.ordinal()] = (TextView) findViewById(R.id.settings_activity_eco_plus_radioBtn_subtitle_label);
        energyModeRadioButtons[EnergyMode.ECO_PLUS.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_radio_eco_plus_mode);

        roomSizeRadioButtons[AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_SMALL.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_room_size_radio_small_mode);
        roomSizeRadioButtons[AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_MEDIUM.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_room_size_radio_medium_mode);
        roomSizeRadioButtons[AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_LARGE.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_room_size_radio_large_mode);
        roomSizeRadioButtons[AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_CUSTOM.ordinal()] = (RadioButton) findViewById(R.id.settings_activity_room_size_radio_custom_mode);

        roomSizeTitleHeader = (TextView) findViewById(R.id.settings_activity_room_size_title);
        roomSizeModeSelectionTab = (RelativeLayout) findViewById(R.id.settings_activity_room_size_tab);
        radioGroupRoomSize = (RadioGroup) findViewById(R.id.settings_activity_room_size_radiogroup);
        numberPickerHygFlush = (NumberPicker) findViewById(R.id.settings_activity_interval_numberPicker);
        // Both pickers count days from 1 to 31. The hygiene picker's value is stored as days,
        // while the vacation picker's value is turned into hours with HOURS_IN_DAY before it is
        // stored.
        numberPickerHygFlush.setMaxValue(31);
        numberPickerHygFlush.setMinValue(1);
        numberPickerVacation = (NumberPicker) findViewById(R.id.settings_activity_vacation_numberPicker);
        numberPickerVacation.setMinValue(1);
        numberPickerVacation.setMaxValue(31);
        pinChangeBtn = (LinearLayout) findViewById(R.id.settings_activity_pin_change_btn);
        languageChangeBtn = (LinearLayout) findViewById(R.id.settings_activity_language_btn);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        /* Get the data to display: */

        boolean error = false;
        CommunicationHandler communicationHandler = CommunicationHandler.getInstance();
        // Thresholds are fetched only when the protocol version is exactly 3. For any other
        // version, or none yet, autoFlushThresholdsModel keeps its earlier value, which is null on
        // a first resume and hides the room-size section further down.
        if(Integer.valueOf(CommunicationHandler.PROTOCOL_VERSION_3).equals(communicationHandler.getCurrentProtocolVersion())){
            autoFlushThresholdsModel = communicationHandler.getAutoFlushThresholds();
            if(autoFlushThresholdsModel == null) {
                error = true;
            }
        }

        // The assignments sit in a short-circuit chain: once one getter returns null, the later
        // getters are not called and their fields keep their previous values. The error path
        // finishes the screen in that case anyway.
        if ((settingsModel = communicationHandler.getSettings()) == null
                || (batteryModel = communicationHandler.getBatteryInfo()) == null
                || (deviceInfoModel = communicationHandler.getDeviceInfo()) == null) {
            error = true;
        }

        if (error) {
            // Closes the link and finishes without touching any view, because some models may be
            // null here.
            handleCommunicationError();
        }
        else {
            /* Visualize data */
            hygFlushActiveSwitch.setChecked(settingsModel.hygFlushActive);
            walkAwayActive.setChecked(settingsModel.walkAwayFlushActive);
            // A vacation timeout of zero hours means vacation is off, so the switch mirrors
            // timeout != 0.
            vacationActive.setChecked(settingsModel.vacationTimeout != 0);
            // Detaches any pin listener left from an earlier resume before restoring the switch;
            // otherwise a state change here would open the PIN screen as if the user had tapped
            // it.
            pinActive.setOnCheckedChangeListener(null);
            pinActive.setChecked(deviceInfoModel.pinActive);
            pinChangeBtn.setVisibility(deviceInfoModel.pinActive ? View.VISIBLE : View.GONE);
            findViewById(R.id.settings_activity_pin_change_divider).setVisibility(deviceInfoModel.pinActive ? View.VISIBLE : View.GONE);

            // Integer division turns hours into days, so both 96 and 100 hours show as 4.
            numberPickerVacation.setValue(settingsModel.vacationTimeout/HOURS_IN_DAY);
            numberPickerHygFlush.setValue(settingsModel.hygFlushTimeoutDays);

            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_activity_energy_mode_radiogroup);
            // Maps the device's mode code to its layout id. On a first resume no listener is
            // attached yet, so selecting the stored mode sends nothing back.
            radioGroup.check(getRadioButtonIDByEnergyMode(batteryModel.energyMode));

            /* Visualize device info */
            if (settingsModel.hygFlushActive) {
                findViewById(R.id.settings_activity_interval_element).setVisibility(View.VISIBLE);
            }

            if (settingsModel.vacationTimeout != 0) {
                findViewById(R.id.settings_activity_vacation_element).setVisibility(View.VISIBLE);
            }

            if (deviceInfoModel.pinActive) {
                pinChangeBtn.setVisibility(View.VISIBLE);
            }

            // Worked cases: on adapter power this block greys nothing. On battery without IPEE it
            // greys ALWAYS_ON and WAKE_UP. On battery with IPEE it greys ALWAYS_ON, and the next
            // block greys ECO and ECO_PLUS, leaving only WAKE_UP selectable.
            if (batteryModel.operationSituation != POWER_ADAPTER) {
                /* Disable "Always on mode" if not powered by adapter */
                energyModeDisableRadioButton(EnergyMode.ALWAYS_ON);

                if (!deviceInfoModel.ipeeSensorActive) {
                    /* Disable "wake up mode" if no IPEE */
                    energyModeDisableRadioButton(EnergyMode.WAKE_UP);
                }
            }

            // With IPEE present, the ECO and ECO_PLUS modes are greyed out whatever the power
            // source.
            if (deviceInfoModel.ipeeSensorActive) {
                /* Disable "ECO" and "ECO plus" modes if IPEE present */
                energyModeDisableRadioButton(EnergyMode.ECO);
                energyModeDisableRadioButton(EnergyMode.ECO_PLUS);
            }

            /* show or hide gesture */
            if (settingsModel.selectedGesture != null) {
                // When the device reports a gesture, its button is selected; with a null gesture
                // the tab is hidden and radioGroupGesture stays null.
                radioGroupGesture = (RadioGroup) findViewById(R.id.settings_activity_gesture_radiogroup);
                radioGroupGesture.check(getRadioButtonIdByGestureMode(settingsModel.selectedGesture));
            } else {
                findViewById(R.id.settings_activity_gesture_tab).setVisibility(View.GONE);
            }
            // Room size is shown only when thresholds were read and walk-away flushing is on. The
            // stored range mode is selected even while the section is hidden, so the group is
            // already correct if walk-away is switched on later.
            if(autoFlushThresholdsModel != null) {
                //Room size settings is only available in auto flush/walkaway mode
                if(settingsModel.walkAwayFlushActive == true) {
                    enableRoomSizeSettings(true);
                }else {
                    enableRoomSizeSettings(false);
                }
                radioGroupRoomSize.check(getRoomSizeModeRadioButtonIdByRoomSize(autoFlushThresholdsModel.autoFlushRangeMode));
            }
            else{
                enableRoomSizeSettings(false);
            }

            // Listeners are attached last, after every view holds the device values, and they are
            // replaced on each resume.
            setLanguageFlag();
            setListeners();
        }
    }

    /**
     * Greys out one energy mode. The title and subtitle get the grey colours, and the button gets
     * the disabled drawable and stops reacting to taps. getColor with a theme argument exists only
     * from API 23, hence the version branch. Nothing here re-enables a mode, so it stays greyed
     * while this activity instance lives.
     */
    void energyModeDisableRadioButton(EnergyMode energyMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Do something for marshmallow and above versions
            energyModeRadioButtonTitles[energyMode.ordinal()].setTextColor(getResources().getColor(R.color.textColorGrayOutColor, null));
            energyModeRadioButtonSubtitles[energyMode.ordinal()].setTextColor(getResources().getColor(R.color.subtitleTextColorGrayOut, null));
        }else {
            // do something for below marshmallow versions
            energyModeRadioButtonTitles[energyMode.ordinal()].setTextColor(getResources().getColor(R.color.textColorGrayOutColor));
            energyModeRadioButtonSubtitles[energyMode.ordinal()].setTextColor(getResources().getColor(R.color.subtitleTextColorGrayOut));
        }
        energyModeRadioButtons[energyMode.ordinal()].setButtonDrawable(R.drawable.radio_disabled);
        energyModeRadioButtons[energyMode.ordinal()].setClickable(false);
    }

    void setLanguageFlag() {
        // Reads the language code saved under "Language" in the private "Settings_app"
        // preferences, defaulting to "en".
        SharedPreferences mySettingsStorage = getSharedPreferences("Settings_app", MODE_PRIVATE);
        String language;
        // Passing the code through Locale normalises it, for example to lower case, before it is
        // compared with the cases below.
        language = new Locale(mySettingsStorage.getString("Language", "en")).getLanguage();
        switch (language) {
            case "nl":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_nl);
                break;
            case "de":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_de);
                break;
            case "fr":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_fr);
                break;
            case "fi":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_fi);
                break;
            case "sv":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_sv);
                break;
            case "no":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_no);
                break;
            case "da":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_da);
                break;
            case "es":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_es);
                break;
            case "pt":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_pt);
                break;
            case "it":
                ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_it);
                break;
            case "zh":
                    ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_zh);
                break;
            // Any code without its own case, including an unknown one, shows the English flag.
            default: //En
                    ((ImageView) findViewById(R.id.settings_activity_language_flag)).setImageResource(R.drawable.flag_en);
                break;
        }
    }

    /**
     * Lets a tap on a gesture label select the matching radio button, chosen by the tapped view's
     * id; other ids do nothing. Checking through the group fires the gesture listener, which sends
     * only when the index actually changes.
     */
    public void gestureLabelClicked(View view){

        switch (view.getId()) {
            case R.id.settings_radio_btn_label_gesture_normal:
                radioGroupGesture.check(R.id.settings_activity_radio_btn_gesture_normal);
                break;
            case R.id.settings_radio_btn_label_gesture_up_down:
                radioGroupGesture.check(R.id.settings_activity_radio_btn_gesture_up_down);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a room-size radio button id to its RoomSize ordinal; any id not listed yields the
     * ROOM_SIZE_SMALL ordinal.
     */
    private int getRoomSizeModeRadioButtonIndexByID(int id){
        int selectedIndex = AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_SMALL.ordinal();
        switch (id) {
            case R.id.settings_activity_room_size_radio_small_mode:
                selectedIndex = AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_SMALL.ordinal();
                break;
            case R.id.settings_activity_room_size_radio_medium_mode:
                selectedIndex = AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_MEDIUM.ordinal();
                break;
            case R.id.settings_activity_room_size_radio_large_mode:
                selectedIndex = AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_LARGE.ordinal();
                break;
            case R.id.settings_activity_room_size_radio_custom_mode:
                selectedIndex = AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_CUSTOM.ordinal();
                break;
        }
        return selectedIndex;
    }

    /**
     * Maps a stored range mode to a button id by looking it up in RoomSize.values().
     * ROOM_SIZE_ENUM_MAX falls through to the small button, and a value outside the enum's range
     * throws ArrayIndexOutOfBoundsException.
     */
    private int getRoomSizeModeRadioButtonIdByRoomSize(int index){
        int selectedRadioBtnId = R.id.settings_activity_room_size_radio_small_mode;

        switch (AutoFlushThresholdsModel.RoomSize.values()[index]) {
            case ROOM_SIZE_SMALL:
                selectedRadioBtnId = R.id.settings_activity_room_size_radio_small_mode;
                break;
            case ROOM_SIZE_MEDIUM:
                selectedRadioBtnId = R.id.settings_activity_room_size_radio_medium_mode;
                break;
            case ROOM_SIZE_LARGE:
                selectedRadioBtnId = R.id.settings_activity_room_size_radio_large_mode;
                break;
            case ROOM_SIZE_CUSTOM:
                selectedRadioBtnId = R.id.settings_activity_room_size_radio_custom_mode;
                break;
        }
        return selectedRadioBtnId;
    }

    /**
     * Shows or hides the room-size header and its tab together; GONE also releases their layout
     * space.
     */
    private void enableRoomSizeSettings(boolean enable){
        if(enable){
            roomSizeTitleHeader.setVisibility(View.VISIBLE);
            roomSizeModeSelectionTab.setVisibility(View.VISIBLE);
        }else{
            roomSizeTitleHeader.setVisibility(View.GONE);
            roomSizeModeSelectionTab.setVisibility(View.GONE);
        }
    }



    /**
     * Attaches every input listener. Each one edits the shared settingsModel in place, so any
     * later send, from a listener or from onPause, carries all edits made so far.
     */
    private void setListeners(){
        /* Set listeners */
        final CustomToggleSwitch hygFlushSwitch = (CustomToggleSwitch) findViewById(R.id.settings_activity_hygienic_flush_switch);
        hygFlushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.w("Wisa", "Hygienic flush changed");
                // Only the model changes here; the new value reaches the device with the next
                // send, at the latest in onPause.
                settingsModel.hygFlushActive = isChecked;
                if (isChecked) {
                    findViewById(R.id.settings_activity_interval_element).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.settings_activity_interval_element).setVisibility(View.GONE);
                }
            }
        });

        numberPickerHygFlush.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.w("Wisa", "Flush interval changed");
                // Days are stored directly, unlike the vacation picker, which stores hours.
                settingsModel.hygFlushTimeoutDays = newVal;
            }
        });

        final CustomToggleSwitch walkAwayActive = (CustomToggleSwitch) findViewById(R.id.settings_activity_walk_away_switch);
        walkAwayActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.w("Wisa", "walk away setting changed");
                settingsModel.walkAwayFlushActive = isChecked;
                // Room size applies only to walk-away flushing, so with protocol 3, where onResume
                // fetched the thresholds, its section follows this switch; the change is then sent
                // at once.
                if(Integer.valueOf(CommunicationHandler.PROTOCOL_VERSION_3).equals(CommunicationHandler.getInstance().getCurrentProtocolVersion())){
                    enableRoomSizeSettings(settingsModel.walkAwayFlushActive);
                }
                sendSettingsToDevice();
            }
        });

        final CustomToggleSwitch vacationSwitch = (CustomToggleSwitch) findViewById(R.id.settings_activity_vacation_switch);
        vacationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v("Wisa", "Vacation changed");
                if (isChecked) {
                    findViewById(R.id.settings_activity_vacation_element).setVisibility(View.VISIBLE);
                    // Turning vacation on always starts at 4 days (96 hours) and shows 4 in the
                    // picker; turning it off stores 0, which is how vacation is marked off.
                    settingsModel.vacationTimeout = (4 * HOURS_IN_DAY);
                    numberPickerVacation.setValue(settingsModel.vacationTimeout / HOURS_IN_DAY);
                } else {
                    findViewById(R.id.settings_activity_vacation_element).setVisibility(View.GONE);
                    settingsModel.vacationTimeout = 0;
                }
            }
        });

        numberPickerVacation.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.v("Wisa", "hours changed");
                // Picker days become hours; for example, 7 days are stored as 168.
                settingsModel.vacationTimeout = (newVal * HOURS_IN_DAY);
            }
        });





        RadioGroup energyModeRadioGroup = (RadioGroup) findViewById(R.id.settings_activity_energy_mode_radiogroup);
        energyModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.w("Wisa", "Energy mode changed");
                // The chosen mode is stored only in the field for the current power source, using
                // the device code from getRadioButtonIndexByID. With POWER_UNKNOWN, no field
                // changes but the settings are still sent.
                switch (batteryModel.operationSituation){
                    case POWER_BATTERY: //Battery mode
                        Log.d("Battery mode changed","");
                        settingsModel.operationModeBattery = getRadioButtonIndexByID(checkedId);
                        break;
                    case POWER_ADAPTER: //Adapter operation
                        Log.d("Adapter mode changed","");
                        settingsModel.operationModeAdapter = getRadioButtonIndexByID(checkedId);
                        break;
                    case POWER_HYDRO: //Hydropower
                        Log.d("Hydro mode changed","");
                        settingsModel.operationModeHydrogenerator = getRadioButtonIndexByID(checkedId);
                        break;
                }
                sendSettingsToDevice();
            }
        });

        if(radioGroupGesture != null) {
            radioGroupGesture.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The comparison stops a re-check of the current gesture, such as one from
                    // gestureLabelClicked, from sending the settings again.
                    if (settingsModel.selectedGesture != getRadioButtonGestureIndexById(checkedId)) {
                        Log.d(TAG, "GESTURE CHANGED TO: " + getRadioButtonGestureIndexById(checkedId));
                        settingsModel.selectedGesture = getRadioButtonGestureIndexById(checkedId);
                        sendSettingsToDevice();
                    }
                }
            });
        }



        if(radioGroupRoomSize != null) {
            radioGroupRoomSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // Starts at 0, which matches no layout id, so the first real selection always
                // passes the check below.
                private int lastChecked;
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(lastChecked != checkedId) {
                        Log.d(TAG, "Storing room size");
                        lastChecked = checkedId;
                        // Small, medium and large are stored as the range mode and sent at once.
                        // The custom choice is not stored here; its values are edited in
                        // AutoFlushThresholdsActivity, which the click listener below opens.
                        if(getRoomSizeModeRadioButtonIndexByID(checkedId) != AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_CUSTOM.ordinal()) {
                            autoFlushThresholdsModel.autoFlushRangeMode = (byte) getRoomSizeModeRadioButtonIndexByID(checkedId);
                            CommunicationHandler.getInstance().setAutoFlushThresholds(autoFlushThresholdsModel);
                        }
                    }
                    Log.d("CheckChangeList.", "lastChecked: " + lastChecked+ " | checkId: " + checkedId);
                }
            });
            // Opens the threshold editor on every tap of the custom button, even when custom is
            // already checked, because a click fires whether or not the check changes.
            roomSizeRadioButtons[AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_CUSTOM.ordinal()].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(SettingsActivity.this, AutoFlushThresholdsActivity.class));
                }
            });
        }

        pinActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user change opens PincodeActivity with PIN_LOCK_MODE_ENABLE_PIN when the
                // switch is turned on, or PIN_LOCK_MODE_DISABLE_PIN when it is turned off, under
                // request code 1. onActivityResult ignores that code; the switch is re-read from
                // deviceInfoModel in the next onResume.
                if(pinActiveProgrammaticallyChanged == false) {
                    if (isChecked) {
                        // create/confirm pin code
                        Intent i = new Intent(SettingsActivity.this, PincodeActivity.class);
                        // set activity state
                        i.putExtra("PIN_LOCK_STATE", PincodeActivity.PIN_LOCK_MODE_ENABLE_PIN);
                        startActivityForResult(i, 1);
                    } else {
                        // confirm pin code
                        Intent i = new Intent(SettingsActivity.this, PincodeActivity.class);
                        // set activity state
                        i.putExtra("PIN_LOCK_STATE", PincodeActivity.PIN_LOCK_MODE_DISABLE_PIN);
                        startActivityForResult(i, 1);
                    }
                }else {
                    pinActiveProgrammaticallyChanged = false;
                }
            }
        });

        pinChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses PIN_LOCK_MODE_CHANGE_PIN for the change button, distinct from the two modes
                // used by the switch, and the same request code 1.
                Intent i = new Intent(SettingsActivity.this, PincodeActivity.class);
                // set activity state
                i.putExtra("PIN_LOCK_STATE", PincodeActivity.PIN_LOCK_MODE_CHANGE_PIN);
                startActivityForResult(i, 1);
            }
        });

        languageChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes START_FROM_SETTINGS as true and waits for a result under
                // NOTIFY_LANGUAGE_CHANGED, which onActivityResult handles.
                Intent i = new Intent(SettingsActivity.this, LanguageActivity.class);
                // set activity state
                i.putExtra("START_FROM_SETTINGS", true);
                startActivityForResult(i, LanguageActivity.NOTIFY_LANGUAGE_CHANGED);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Acts only on an OK result from the language screen: the result code is passed on to
        // whichever activity started this one, and the screen closes. Other request codes,
        // including the PIN screen's 1, are ignored.
        if(requestCode == LanguageActivity.NOTIFY_LANGUAGE_CHANGED && resultCode == Activity.RESULT_OK){
            /* No need to send/save settings as we'll go back to mainactivity */
            setResult(resultCode);
            // finish() still leads to onPause, which sends the settings unless the user
            // disconnected.
            finish(); //Exit this activity.
        }
    }


    /**
     * Shared exit for missing data, failed sends and user disconnect: closes the UART service if
     * one exists, then finishes this screen.
     */
    public void handleCommunicationError() {
        UartService uartService = BlueFlush.getInstance().getUartService();
        if (uartService != null) {
            uartService.close();
        }
        finish();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Sends all edits held in settingsModel every time the screen leaves the foreground,
        // including when it finishes. This is skipped after a user disconnect, which has already
        // sent them.
        if (!disconnectedByUser) {
            sendSettingsToDevice();
        }
    }

    /**
     * Sends settingsModel only while the UART service reports STATE_CONNECTED. A non-zero result
     * code is shown in a toast and, like a missing or unconnected service, ends the connection and
     * the screen.
     */
    private void sendSettingsToDevice() {
        UartService uartService = BlueFlush.getInstance().getUartService();
        CommunicationHandler communicationHandler = CommunicationHandler.getInstance();

        if (uartService != null && uartService.getState() == BluetoothProfile.STATE_CONNECTED) {
            int res = communicationHandler.sendSettings(settingsModel);
            if (res != 0) {
                // Appends the returned code to the message so that different failures can be told
                // apart.
                Toast.makeText(this, getString(R.string.error_settings_not_saved_toast) + ": " + res, Toast.LENGTH_LONG).show();
                handleCommunicationError();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_settings_not_saved_toast), Toast.LENGTH_LONG).show();
            handleCommunicationError();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, and onPause then sends the settings. Disconnect, about and
        // help open dialogs and then fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_disconnect:
                disconnectPopup();
                break;
            case R.id.action_about:
                createAboutPopup();
                break;
            case R.id.action_help:
                goToHelpPage();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void disconnectPopup() {
        // On confirm, the flag is set first so the onPause caused by finishing does not send
        // again. The settings then go out before the disconnect message, and the link is closed.
        // Cancel only dismisses the dialog.
        AlertDialog.Builder alert = DialogBuilder.createDisconnectDialogBuilder(this);

        alert.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                disconnectedByUser = true;
                sendSettingsToDevice();
                CommunicationHandler.getInstance().sendUserDisconnect();
                handleCommunicationError();
            }
        });

        alert.setNegativeButton(R.string.dialog_disconnect_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.create().show();
    }

    private void goToHelpPage() {
        AlertDialog.Builder goToHelpPrompt = DialogBuilder.createHelpDialogBuilder(this);

        goToHelpPrompt.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse(getString(R.string.help_url));
                Intent openHelpPage = new Intent(Intent.ACTION_VIEW, uri);

                // Verify that the intent will resolve to an activity
                if (openHelpPage.resolveActivity(getPackageManager()) != null) {
                    startActivity(openHelpPage);
                }
            }
        });

        goToHelpPrompt.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        goToHelpPrompt.create().show();
    }

    private void createAboutPopup() {
        DialogBuilder.createAboutDialog(this).show();
    }

    /**
     * Maps a gesture button id to the gesture index stored in settingsModel: the up-down button
     * gives 1, and every other id gives 0.
     */
    private int getRadioButtonGestureIndexById(int id){
        int selectedIndex = SettingsModel.NORMAL_GESTURE;

        switch (id) {
            case R.id.settings_activity_radio_btn_gesture_up_down:
                selectedIndex = SettingsModel.UP_DOWN_GESTURE;
                break;
        }
        return selectedIndex;
    }

    /**
     * Maps the device's energy-mode code to its radio button. Codes other than 0 to 3 return 0,
     * which is not a layout id, so no listed button is chosen.
     */
    private int getRadioButtonIDByEnergyMode(int index){
        int selectedRadioBtnId = 0;

        switch (index) {
            case 0:
                selectedRadioBtnId = R.id.settings_activity_radio_eco_mode;
                break;
            case 1:
                selectedRadioBtnId = R.id.settings_activity_radio_wake_up_mode;
                break;
            case 2:
                selectedRadioBtnId = R.id.settings_activity_radio_always_on_mode;
                break;
            case 3:
                selectedRadioBtnId = R.id.settings_activity_radio_eco_plus_mode;
                break;
        }
        return selectedRadioBtnId;
    }

    /**
     * Inverse of getRadioButtonGestureIndexById: index 1 selects the up-down button, and any other
     * index selects the normal button.
     */
    private int getRadioButtonIdByGestureMode(int index){
        int selectedRadioBtnId = R.id.settings_activity_radio_btn_gesture_normal;

        switch (index) {
            case SettingsModel.UP_DOWN_GESTURE:
                selectedRadioBtnId = R.id.settings_activity_radio_btn_gesture_up_down;
                break;
        }

        return selectedRadioBtnId;
    }

    /**
     * Inverse of getRadioButtonIDByEnergyMode, used when saving: the ECO button and any unknown id
     * both give code 0.
     */
    private int getRadioButtonIndexByID(int id){
        int selectedIndex = 0;

        switch (id) {
            case R.id.settings_activity_radio_wake_up_mode:
                selectedIndex = 1;
                break;
            case R.id.settings_activity_radio_always_on_mode:
                selectedIndex = 2;
                break;
            case R.id.settings_activity_radio_eco_plus_mode:
                selectedIndex = 3;
                break;
        }
        return selectedIndex;
    }



}
