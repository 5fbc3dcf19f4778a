/*
 * Shows the service screen for a connected device and turns each control into a synchronous
 * request through the shared CommunicationHandler. onCreate binds the views and listeners.
 * onResume then asks for device, cleaning-mode and battery data and uses it to decide which rows
 * are visible and what their subtitles say. The servo test, hydro test and IPEE calibration share
 * the testActive flag and diagnosticsTestClickable, so their buttons are locked while one of them
 * runs. Whenever the handler returns null, handleCommunicationError closes the UART service and
 * finishes the activity. Tapping the firmware row or the IPEE version row several times in quick
 * succession opens hidden settings screens.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.BatteryModel;
import com.dalvomex.wisablueflushapp.Model.CleaningModeModel;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.IpeeCalibrationModel;
import com.dalvomex.wisablueflushapp.Model.IpeeInfoModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;
import com.dalvomex.wisablueflushapp.util.ProfileData;

import java.util.concurrent.TimeUnit;

/**
 * Activity whose fields hold view references looked up once in onCreate, plus flags shared between
 * the click listeners and the runnables they post.
 */
public class ServiceActivity extends Activity {

    static final String TAG = "ServiceActivity";

    // Cleaning mode variables
    CustomToggleSwitch cleaningModeSwitch;
    TextView cleaningModeSubtitle;
    /**
     * Holds the single cleaning-mode countdown; it stays null until setCleaningModeTimer first
     * runs, and each new timer replaces the previous one after cancelling it.
     */
    CountDownTimer countDownTimer = null;

    TextView factoryFirmwareSubtitle;
    TextView factorySerialSubtitle;

    LinearLayout servoTestBtn;
    LinearLayout hydroTestBtn;
    LinearLayout factoryFirmwareBtn;
    LinearLayout profileSaveBtn;
    LinearLayout profileSendBtn;
    LinearLayout factorySettings;
    LinearLayout ipeeCalibrationBtn;
    LinearLayout configureDetectionThresholdsBtn;
    TextView ipeeTitleHeader;
    LinearLayout ipeeVersionBtn;
    TextView ipeeFirmwareVersionSubtitle;

    /**
     * Every device query and command on this screen goes through this singleton and runs on the
     * calling thread. The calls return a model object, or null when the exchange failed.
     */
    CommunicationHandler communicationHandler = CommunicationHandler.getInstance();

    /**
     * Stays true from a servo or hydro test click until that test reports its result; a click made
     * while it is true is ignored.
     */
    boolean testActive = false;
    boolean servoTested = false;
    /**
     * Set by the first delayed runnable when setServoDirection returns false, and read by the
     * second one to decide whether to run the success step.
     */
    boolean servoTestErrorFlag = false;
    boolean hydroTestErrorFlag = false;
    /**
     * True while onResume turns the cleaning mode switch on for a cleaning mode that already runs,
     * so the switch's listener does not start it again.
     */
    boolean cleaningModeProgrammaticallyChanged = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        CustomActionBar.createCustomActionBarWithTitle(this, R.string.service_activity_actionbar_title);

        // getActionBar can return null when the theme has no action bar; the resulting
        // NullPointerException is caught so the screen still opens.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        }
        catch (NullPointerException e)
        {
            // no action bar displayed.
        }

        // These lookups must run after setContentView so the views exist, and before
        // setOnClickListeners, which attaches listeners to every field here.
        servoTestBtn = (LinearLayout) findViewById(R.id.service_activity_servo_test_btn);
        hydroTestBtn = (LinearLayout) findViewById(R.id.service_activity_hydro_test_btn);
        configureDetectionThresholdsBtn = (LinearLayout) findViewById(R.id.service_activity_config_detection_thresholds_btn);
        ipeeTitleHeader = (TextView) findViewById(R.id.service_activity_ipee_header);
        ipeeCalibrationBtn = (LinearLayout) findViewById(R.id.service_activity_ipee_cal_btn);
        ipeeVersionBtn = (LinearLayout) findViewById(R.id.service_activity_ipee_version_container);
        ipeeFirmwareVersionSubtitle = (TextView) findViewById(R.id.service_activity_ipee_firmware_version_subtitle);
        cleaningModeSwitch = (CustomToggleSwitch) findViewById(R.id.service_activity_cleaning_mode_switch);
        cleaningModeSubtitle = (TextView) findViewById(R.id.service_activity_cleaning_mode_subtitle);
        profileSaveBtn = (LinearLayout) findViewById(R.id.service_activity_profile_save_btn);
        profileSendBtn = (LinearLayout) findViewById(R.id.service_activity_profile_send_btn);
        factorySettings = (LinearLayout) findViewById(R.id.service_activity_factory_reset_btn);
        factoryFirmwareBtn = (LinearLayout) findViewById(R.id.service_activity_factory_firmware_btn);
        factoryFirmwareSubtitle = (TextView) findViewById(R.id.service_activity_factory_firmware_version_subtitle);
        factorySerialSubtitle = (TextView) findViewById(R.id.service_activity_factory_serial_number_subtitle);

        setOnClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Three queries are made on every resume. If any one of them returns null, the screen
        // cannot be filled in and is closed instead.
        DeviceInfoModel deviceInfo = communicationHandler.getDeviceInfo();
        // Command value 2 is sent here and its remainingTime is read back, whereas toggling the
        // switch sends 1 to start cleaning mode and 0 to stop it.
        CleaningModeModel cleaningModeModel = communicationHandler.sendCleaningModeCommand(2);
        BatteryModel batteryModel = communicationHandler.getBatteryInfo();

        if (cleaningModeModel != null && batteryModel != null && deviceInfo != null) {
            // Resume the cleaning mode countdown if it is still running
            if (cleaningModeModel.remainingTime != 0) {
                cleaningModeProgrammaticallyChanged = true;
                cleaningModeSwitch.setChecked(true);
                cleaningModeProgrammaticallyChanged = false;
                // remainingTime is in seconds and the timer takes milliseconds; for example, 90
                // becomes 90000 ms, so the first tick shows 01:29 or 01:30.
                setCleaningModeTimer(cleaningModeModel.remainingTime * 1000);
            }

            // Show the hydro test button only in operation situation 2, otherwise hide it
            if (batteryModel.operationSituation == SettingsActivity.POWER_HYDRO) {
                hydroTestBtn.setVisibility(View.VISIBLE);
            } else {
                hydroTestBtn.setVisibility(View.GONE);
            }

            // If debug options are active, show the ahf config 'btn'.
            if(deviceInfo.ahfDebugActive) {
                configureDetectionThresholdsBtn.setVisibility(View.VISIBLE);
            } else {
                configureDetectionThresholdsBtn.setVisibility(View.GONE);
            }

            // Set firmware- and serial- number subtitle on factory reset
            factoryFirmwareSubtitle.setText(FirmwareManager.getInstance(this).getFormattedFirmwareVersionString(
                    deviceInfo.versionMajor,
                    deviceInfo.versionMinor,
                    deviceInfo.versionRevision,
                    deviceInfo.versionBeta)
            );
            // The serial number is zero-padded to eight digits and appended to the product number,
            // so a serial of 1234 appears as the product number followed by 00001234.
            factorySerialSubtitle.setText(deviceInfo.productNumber + String.format("%08d", deviceInfo.serialNumber));

            // IPEE service options
            if(deviceInfo.ipeeSensorActive) {
                enableIpeeSettings(true);
                // Populate IPEE version section
                IpeeInfoModel ipeeInfoModel = communicationHandler.ipeeGetInfo();
                if(ipeeInfoModel != null) {
                    // Joins major and minor with a dot, so versions 1 and 4 display as "1.4".
                    String ipeeFirmwareString = ipeeInfoModel.versionMajor + "." + ipeeInfoModel.versionMinor;
                    ipeeFirmwareVersionSubtitle.setText(ipeeFirmwareString);
                } else {
                    ipeeFirmwareVersionSubtitle.setText("-");
                }
            } else {
                ipeeFirmwareVersionSubtitle.setText("-");
            }



        } else { // An error occurred in receiving data.
            handleCommunicationError();
        }
    }

    /**
     * Makes the IPEE header, calibration row and version row visible; this class never hides them
     * again.
     */
    private void enableIpeeSettings(boolean enable) {
        ipeeTitleHeader.setVisibility(View.VISIBLE);
        ipeeCalibrationBtn.setVisibility(View.VISIBLE);
        ipeeVersionBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Locks or unlocks all three test buttons together, so that no second test or calibration can
     * start while one is in progress.
     */
    private void diagnosticsTestClickable(boolean clickable) {
        servoTestBtn.setClickable(clickable);
        hydroTestBtn.setClickable(clickable);
        ipeeCalibrationBtn.setClickable(clickable);
    }

    private void setOnClickListeners() {
        //Set OnClickListener for Servo module diagnostic test
        servoTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!testActive) {
                    testActive = true;
                    diagnosticsTestClickable(false);
                    ((ImageView) findViewById(R.id.service_activity_servo_status)).setImageResource(R.drawable.check_busy);
                    //The servo command is posted to a handler after the busy icon has been set.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //Run servo test
                            if (communicationHandler.setServoDirection(1)) {
                                servoTestErrorFlag = false;
                            } else {
                                ((ImageView) findViewById(R.id.service_activity_servo_status)).setImageResource(R.drawable.check_error);
                                servoTestErrorFlag = true;
                                testActive = false;
                                diagnosticsTestClickable(true);
                            }

                        }
                    }, 1);
                    // A second runnable 2000 ms later shows the OK icon and releases the lock,
                    // unless the servo command failed and already did so with the error icon.
                    //Continue test after servo response
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!servoTestErrorFlag) {
                                ((ImageView) findViewById(R.id.service_activity_servo_status)).setImageResource(R.drawable.check_ok);
                                testActive = false;
                                diagnosticsTestClickable(true);
                            }
                        }
                    }, 2000);
                }
            }
        });

        //Set OnClickListener for Hydro module diagnostic test
        hydroTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!testActive) {
                    testActive = true;
                    diagnosticsTestClickable(false);
                    ((ImageView) findViewById(R.id.service_activity_hydro_status)).setImageResource(R.drawable.check_busy);
                    //The servo command is posted to a handler after the busy icon has been set.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //Run servo test
                            if (communicationHandler.setServoDirection(3)) {
                                hydroTestErrorFlag = false;
                            } else {
                                ((ImageView) findViewById(R.id.service_activity_hydro_status)).setImageResource(R.drawable.check_error);
                                hydroTestErrorFlag = true;
                                testActive = false;
                                diagnosticsTestClickable(true);
                            }
                            servoTested = true;
                        }
                    }, 1);
                    //Continue test after servo response
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A failed command has already shown the error icon and released the
                            // lock.
                            if (hydroTestErrorFlag) {
                                return;
                            }
                            // Five seconds after the command, battery info is read and the
                            // adapter voltage decides the result icon. A null reply closes the
                            // screen without releasing the lock.
                            BatteryModel batteryModel = communicationHandler.getBatteryInfo();
                            if (batteryModel != null) {
                                Log.d(TAG, Integer.toString(batteryModel.voltageAdapter));
                                //An adapter voltage below 5V marks the hydro test as failed
                                if(batteryModel.voltageAdapter < 5000) {
                                    ((ImageView) findViewById(R.id.service_activity_hydro_status)).setImageResource(R.drawable.check_error);
                                } else {
                                    ((ImageView) findViewById(R.id.service_activity_hydro_status)).setImageResource(R.drawable.check_ok);
                                }
                                testActive = false;
                                diagnosticsTestClickable(true);
                            } else {
                                handleCommunicationError();
                            }
                        }
                    }, 5000);
                }
            }
        });

        // Opens the detection-threshold screen; onResume shows this row only when the device
        // reports ahfDebugActive.
        configureDetectionThresholdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), DebugValuesActivity.class));
            }
        });



        ipeeCalibrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "ipeeCalibrationBtn Clicked");
                ((ImageView) findViewById(R.id.service_activity_ipee_calibrate_status)).setImageResource(R.drawable.check_busy);
                diagnosticsTestClickable(false);

                // Calibration runs on its own thread because it can sleep for several seconds. The
                // icon update and unlock are posted back with runOnUiThread, since views may only
                // be touched on the main thread.
                Thread ipeeCalibrate = new Thread(new Runnable() {
                    // Starts as the error icon, so the error icon is shown whenever all three
                    // tries pass without the command reaching the IPEE.
                    int statusIconResourceId = R.drawable.check_error;

                    @Override
                    public void run() {
                        // Makes up to three attempts. For example, if try 1 comes back with
                        // commandSendToIpee false, the thread waits 200 ms; if try 2 is accepted,
                        // it waits 3000 ms and ends with the OK icon. Three unaccepted tries end
                        // with the error icon after about 600 ms.
                        for(int tries = 0; tries < 3; tries++) {
                            IpeeCalibrationModel calibrationModel = communicationHandler.ipeeCalibrate();
                            // A null reply returns at once, so the UI runnable below is skipped
                            // and the buttons stay locked while the screen closes.
                            if (calibrationModel == null) {
                                handleCommunicationError();
                                return;
                            } else if(!calibrationModel.commandSendToIpee) {
                                // If no response try three times to calibrate the IPEE. Wait 200ms before new attempt.
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }

                            try {
                                // After the IPEE accepts the command, the thread waits three
                                // seconds before the result is treated as OK.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            statusIconResourceId = R.drawable.check_ok;
                            break;
                        }

                        // statusIconResourceId is read inside this runnable after the loop ends,
                        // so it shows whichever icon the loop left.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.service_activity_ipee_calibrate_status)).setImageResource(statusIconResourceId);
                                diagnosticsTestClickable(true);
                            }
                        });
                        
                    }
                });

                ipeeCalibrate.start();
            }
        });


        //Set OnCheckedChangeListener for cleaning mode toggle button
        cleaningModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("test", "switch checked");
                // Switching on sends command 1 and starts the countdown from the remaining time
                // the device reports; onResume restoring a running cleaning mode sends nothing.
                if (cleaningModeProgrammaticallyChanged) {
                    return;
                }
                if (isChecked) {
                    CleaningModeModel cleaningModeModel = communicationHandler.sendCleaningModeCommand(1);
                    if (cleaningModeModel != null) {
                        setCleaningModeTimer(cleaningModeModel.remainingTime * 1000);
                    } else { // An error occurred in receiving data.
                        handleCommunicationError();
                    }
                } else {
                    // Switching off sends command 0; once it is acknowledged, the running
                    // countdown is cancelled and the plain subtitle is restored.
                    CleaningModeModel cleaningModeModel = communicationHandler.sendCleaningModeCommand(0);
                    if (cleaningModeModel != null) {
                        countDownTimer.cancel();
                        cleaningModeSubtitle.setText(R.string.service_activity_cleaning_mode_subtitle);
                    } else { // An error occurred in receiving data.
                        handleCommunicationError();
                    }
                }
            }
        });

        // The save, send and factory-reset rows only open a confirmation dialog; each action runs
        // only from that dialog's positive button.
        profileSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildSaveProfileDialog().show();
            }
        });

        profileSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildSendProfileDialog().show();
            }
        });

        factorySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildFactoryResetDialog().show();
            }
        });

        ipeeVersionBtn.setOnClickListener(new View.OnClickListener() {



            // Belongs to this listener instance and counts taps within a three-second window.
            private int ipeeGetInfoClickCountDown = 0;

            @Override
            public void onClick(View view) {

                // The first tap starts a 3000 ms reset timer. Taps 2 to 6 only raise the count,
                // and the seventh tap inside the window, seen while the count is 6, opens the IPEE
                // debug screen and resets the count.
                if(ipeeGetInfoClickCountDown == 0) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ipeeGetInfoClickCountDown = 0;
                            Log.i(TAG, "Click timer elapsed reset IPEE getInfo click countdown");
                        }
                    }, 3000);
                } else if(ipeeGetInfoClickCountDown >= 6) {

                    ipeeGetInfoClickCountDown = 0;
                    startActivity(new Intent(ServiceActivity.this, IpeeDebugActivity.class));
                }
                ipeeGetInfoClickCountDown++;
                Log.i(TAG, "Hidden IPEE GetInfo btn clicked: " + ipeeGetInfoClickCountDown);
            }
        });

        factoryFirmwareBtn.setOnClickListener(new View.OnClickListener() {
            private int firmwareUnlockCounter = 0;
            @Override
            public void onClick(View view) {

                // Same tap pattern as the IPEE row: the seventh tap within three seconds of the
                // first opens the firmware channel settings screen. This branch leaves the counter
                // as it is, so only the pending timer resets it.
                if(firmwareUnlockCounter == 0) {
                    /* Start a POST delayed of 3000 ms that reset the click-count to zero.
                     The view parameter is a sufficient launch platform for this event.*/
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firmwareUnlockCounter = 0;
                            Log.i(TAG, "Click timer elapsed reset firmwareUnlockCounter");

                        }
                    }, 3000);
                }
                else if(firmwareUnlockCounter >= 6) {
                    startActivity(new Intent(ServiceActivity.this, FirmwareChannelSettingsActivity.class));
                }
                firmwareUnlockCounter++;
                Log.i(TAG, "Hidden fw update btn clicked: " + firmwareUnlockCounter);

            }
        });
    }

    /**
     * Builds the factory-reset confirmation. Confirming sends the set-defaults command; the
     * negative button only closes the dialog.
     */
    private AlertDialog buildFactoryResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setTitle(R.string.service_activity_factory_reset_dialog_title);

        builder.setMessage(getString(R.string.service_activity_factory_reset_dialog_message));

        builder.setPositiveButton(R.string.service_activity_factory_reset_dialog_positive_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        communicationHandler.sendSetDefaults();
                    }
                });

        builder.setNegativeButton(R.string.service_activity_factory_reset_dialog_negative_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        return builder.create();
    }

    /**
     * Builds the confirmation for sending the custom profile; confirming hands the application
     * context to ProfileData.sendCustomProfile.
     */
    private AlertDialog buildSendProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setTitle(R.string.service_activity_send_profile_dialog_title);

        builder.setMessage(getString(R.string.service_activity_send_profile_dialog_message));

        builder.setPositiveButton(R.string.service_activity_send_profile_dialog_positive_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new ProfileData().sendCustomProfile(getApplicationContext());
                    }
                });

        builder.setNegativeButton(R.string.service_activity_send_profile_dialog_negative_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        return builder.create();
    }

    /**
     * Builds the save confirmation, whose message is the main text and a warning joined by a
     * newline; confirming calls ProfileData.saveProfileData.
     */
    private AlertDialog buildSaveProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setTitle(R.string.service_activity_save_profile_dialog_title);

        builder.setMessage(getString(R.string.service_activity_save_profile_dialog_message) + "\n" + getString(R.string.service_activity_save_profile_dialog_message_warning));

        builder.setPositiveButton(R.string.service_activity_save_profile_dialog_positive_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new ProfileData().saveProfileData(getApplicationContext());
                    }
                });

        builder.setNegativeButton(R.string.service_activity_save_profile_dialog_negative_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        return builder.create();
    }

    /**
     * Cancels any earlier timer first, so that only one countdown writes to the subtitle. It then
     * ticks once per second for the given number of milliseconds.
     */
    private void setCleaningModeTimer(int milliseconds) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(milliseconds, 1000) {
            public void onTick(long millisUntilFinished) {
                // Minutes are taken within the hour and seconds within the minute. For example,
                // 3725000 ms gives 62 minus 60 = 2 minutes and 3725 minus 3720 = 5 seconds, shown
                // as " 02:05"; whole hours are dropped.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                String time = String.format(" %02d:%02d", minutes, seconds);

                cleaningModeSubtitle.setText(getString(R.string.service_activity_cleaning_mode_time_remaining) + time);
            }
            // When the countdown ends, the switch goes back to off and the default subtitle
            // returns.
            public void onFinish() {
                // Set the toggle switch to the off position if the cleaning mode times out
                cleaningModeSwitch.setChecked(false);
                cleaningModeSubtitle.setText(getString(R.string.service_activity_cleaning_mode_subtitle));
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown left running would switch the closed screen off and send the stop command.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Used after any failed exchange. It closes the UART connection if one exists and then
     * finishes the activity, which returns the user to the previous screen.
     */
    public void handleCommunicationError() {
        UartService uartService = BlueFlush.getInstance().getUartService();

        if (uartService != null) { // Device is connected. Clean up connection
            uartService.close();
        }
        finish(); // Close current activity
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home arrow finishes the activity and consumes the event; every other item breaks
            // out and is passed to the superclass.
            case android.R.id.home: // Arrow back on the action bar
                finish();
                return true;

            case R.id.action_disconnect:
                // The disconnect dialog is offered only while a UART service exists.
                if (BlueFlush.getInstance().getUartService() != null) // Connected to device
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

    /**
     * Confirming sends the user-disconnect command before closing the UART service, since the
     * device can only be told about the disconnect while the link is still open.
     */
    private void disconnectPopup() {
        AlertDialog.Builder builder = DialogBuilder.createDisconnectDialogBuilder(this);

        builder.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UartService uartService = BlueFlush.getInstance().getUartService();
                if (uartService != null) {
                    CommunicationHandler.getInstance().sendUserDisconnect();
                    uartService.close();
                }
            }
        });

        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the help URL string resource in a browser. resolveActivity is checked first, because
     * starting an intent that no app can handle would throw.
     */
    private void goToHelpPage() {
        AlertDialog.Builder builder = DialogBuilder.createHelpDialogBuilder(this);

        builder.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri webpageUri = Uri.parse(getString(R.string.help_url));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, webpageUri);

                if (intentBrowser.resolveActivity(getPackageManager()) != null)
                    startActivity(intentBrowser);
            }
        });

        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the shared about dialog built by DialogBuilder.
     */
    private void createAboutPopup() {
        AlertDialog dialog = DialogBuilder.createAboutDialog(this);
        dialog.show();
    }
}
