/*
 * Finds and connects to the device this app controls, then decides whether the user may go on or
 * must update firmware first. A runtime permission check, a location-service check and Bluetooth
 * setup run in that order before scanning is allowed. The activity then binds a UART service,
 * scans for a device advertising a name that matches a string resource, and connects to it. When
 * service discovery is reported by local broadcast, it reads device info, queues a firmware
 * feedback record, and chooses among PIN entry, the main menu, an update prompt or an
 * incompatibility dialog. The flags screenOn, allPermissionsEnabled and firmwareUpdateActive, plus
 * the shared DataStorage.manualDisconnect flag, decide when a lost connection restarts the search.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Database.DatabaseHelper;
import com.dalvomex.wisablueflushapp.Model.ChannelDataModel;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.ProtocolVersionModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DataStorage;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;
import com.dalvomex.wisablueflushapp.util.FirmwareFeedbackManager;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;
import com.dalvomex.wisablueflushapp.util.ISO8601Formatter;

import org.altbeacon.bluetooth.BluetoothCrashResolver;

import java.util.Date;

/**
 * Receives FirmwareManager callbacks through its listener interface; onDestroy passes null to
 * addListener to detach.
 */
public class SearchActivity extends Activity implements FirmwareManager.FirmwareManagerListener{
    public final static String TAG = "SearchActivity";
    /**
     * Shares the value 1 with FINE_LOCATION_PERMISSION_REQUEST_CODE without conflict, because
     * activity results and permission results come back through different callbacks.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 1;
    public static final int REQUEST_LOCATION_SERVICE = 2;
    public final static int SCAN_PERIOD_MS = 10000;
    private static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Intent extra key read in onCreate; a missing extra reads as false.
     */
    public final static String APP_LAUNCH = "APP_LAUNCH";

    private boolean screenOn = false; //True while the activity is in the foreground

    /**
     * Stays null until onServiceConnected runs and again after onServiceDisconnected;
     * restartSearchingForDevices skips scanning while it is null.
     */
    private UartService uartService = null;
    /**
     * Assigned only in initBluetoothLeScan, so startScanning and stopScanning must not run before
     * that method has finished.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private DatabaseHelper dbHelper;
    private Typeface fontType;
    private RotateAnimation colorWheelAnimation;
    private FirmwareManager firmwareManager;
    private boolean isScanning;
    /**
     * Created in initBluetoothLeScan, recreated on demand by the scan callback, and stopped and
     * cleared in onDestroy.
     */
    private BluetoothCrashResolver bluetoothCrashResolver = null;

    /**
     * Set as the last step of initBluetoothLeScan; until then onResume and onPause leave scanning
     * alone, because bluetoothAdapter may still be null.
     */
    private boolean allPermissionsEnabled = false;
    /**
     * Set when a firmware update screen is launched so a GATT disconnect does not restart the
     * search; onResume clears it.
     */
    private boolean firmwareUpdateActive = false;
    /**
     * Back presses left before the app closes: 1 means the next press only warns, 0 means the next
     * press closes the app.
     */
    private int backCounter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Starting the wheel here ensures colorWheelAnimation is non-null before any
        // stopColorWheelAnimation call, and it spins while the permission dialogs are shown.
        startColorWheelAnimation();

        firmwareManager = FirmwareManager.getInstance(this);
        dbHelper = DatabaseHelper.getInstance(this);

        // Sends any feedback entries already stored; new entries are added when a device's
        // services are discovered.
        FirmwareFeedbackManager.getInstance(this).sendFirmwareFeedbackToServer();

        boolean firstStartup = false;
        /* Determine if activity was started first start or started by user(switch to other app and then back to this) */
        if (getIntent() != null) {
            Intent parentIntent = getIntent();
            firstStartup = parentIntent.getBooleanExtra(APP_LAUNCH, false);
        }

        Log.e(TAG, "Feedback entry count = " + dbHelper.getAllFirmwareFeedbackEntries(null).size());

        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Android version equal or above 6.0 ask location permission to perform Bluetooth Le Scan");
            // The rest of setup continues asynchronously: permission result, then location service
            // check, then initBluetoothLeScan. Until that chain completes, allPermissionsEnabled
            // stays false.
            checkForLocationPermission();
        } else {
            Log.d(TAG, "Android version lower than 6.0 direct start Bluetooth Le Scan");
            initBluetoothLeScan();
        }
    }

    /**
     * Checks BLE support and the adapter, asks to enable Bluetooth if it is off, wires the info
     * button, binds the UART service, registers the finish receiver and starts the crash resolver.
     * Each unsupported case shows a toast and finishes.
     */
    private void initBluetoothLeScan() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            // finish() does not stop this method, so the return is needed to avoid using a missing
            // BLE stack.
            finish();
            return;
        }


        final BluetoothManager bluetoothManager = (BluetoothManager)
                getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which the next check handles.
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The enable request does not block; setup continues and onActivityResult finishes the
        // activity if the user declines.
        if (!bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "Bluetooth not enabled yet");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        }

        findViewById(R.id.search_activity_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent infoIntent = new Intent(SearchActivity.this, InfoActivity.class);

                infoIntent.putExtra("firstStart", false);
                startActivity(infoIntent);
            }
        });

        initService();
        // Lets another screen close this one by sending a local "ACTION_FINISH" broadcast;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishActivityReceiver, new IntentFilter("ACTION_FINISH"));
        bluetoothCrashResolver = new BluetoothCrashResolver(getApplicationContext());
        bluetoothCrashResolver.start();
        // Reached only when no early return was taken, so an unsupported device leaves scanning
        // disabled in onResume and onPause.
        allPermissionsEnabled = true;
    }

    /**
     * When permission is missing, the answer arrives in onRequestPermissionsResult; otherwise the
     * flow goes straight to the location service check.
     */
    private void checkForLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            checkForLocationService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case FINE_LOCATION_PERMISSION_REQUEST_CODE: {
                // An empty result array, as delivered for an interrupted request, is treated as a
                // denial and shows the warning.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location enabled
                    Log.d(TAG, "location enabled");
                    checkForLocationService();
                } else {
                    // Location disabled
                    Log.d(TAG, "location disabled");
                    showLocationDisabledWarning();
                }
                return;
            }
        }
    }

    /**
     * Repeats until location is on: the dialog opens settings, onActivityResult calls back here,
     * and only a positive check proceeds to initBluetoothLeScan.
     */
    private void checkForLocationService() {
        if (!checkLocationServiceEnabled()) {
            createLocationServiceDialog();
        } else {
            initBluetoothLeScan();
        }
    }

    /**
     * The dialog has only a positive button; backing out of it is handled by the cancel listener
     * below.
     */
    private AlertDialog createLocationServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        final String message = "This app needs location service to find nearby devices.";

        builder.setMessage(message)
                .setPositiveButton("Enable location service",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, REQUEST_LOCATION_SERVICE);
                            }
                        }
                );
        // Dismissed with the back key, the dialog checks again, as after the settings screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                checkForLocationService();
            }
        });
        return builder.show();
    }

    /**
     * Location counts as enabled when either the GPS or the network provider is on. An exception
     * from one provider counts as disabled for that provider only, so the other is still checked.
     */
    private boolean checkLocationServiceEnabled() {

        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean locationServiceEnabled = false;

        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (gps_enabled || network_enabled) {
            locationServiceEnabled = true;
        }

        return locationServiceEnabled;
    }

    /**
     * The enable button runs checkForLocationPermission again, so the system prompt or this
     * warning returns. The close button ends the activity.
     */
    private void showLocationDisabledWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.location_request_denied_dialog_title);
        builder.setMessage(R.string.location_request_denied_dialog_message);
        builder.setPositiveButton(R.string.location_request_denied_dialog_enable, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                checkForLocationPermission();
            }
        });

        builder.setNegativeButton(R.string.location_request_denied_dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        alertDialogFontFix(alertDialog);
    }

    /**
     * The positive slot is labelled "Cancel" and the negative slot "Proceed". Cancel flags a
     * manual disconnect so the device is told before the search restarts; Proceed marks an update
     * as active and opens FirmwareUpdater.
     */
    private AlertDialog buildAndShowFirmwareBetaUpdateWarning(final String expectedVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Warning");
        builder.setMessage("You're about to write a beta firmware, version " + expectedVersion + "!" +
                "\n\nIf a beta firmware is installed a downgrade to the previous non beta firmware is not possible.\n\nAre you sure you want to proceed?");
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DataStorage.getInstance().manualDisconnect = true;
                restartSearchingForDevices();
            }
        });

        builder.setNegativeButton("Proceed", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                firmwareUpdateActive = true;
                Log.d(TAG, "Firmware dialog start firmwareUpdate");
                /* Download and update firmware */
                Intent intent = new Intent(SearchActivity.this, FirmwareUpdater.class);
                startActivity(intent);
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * The update button goes through the beta warning when DataStorage.betaFirmwareVersion is
     * nonzero; otherwise it opens FirmwareUpdater directly. Cancel disconnects as a user action
     * and searches again.
     */
    private AlertDialog buildAndShowFirmwareDialog(final String expectedVersion, String currentVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.search_activity_optional_firmware_update_dialog_title);
        builder.setMessage(getString(R.string.search_activity_firmware_update_dialog_txt) + "\n\n" +
                getString(R.string.search_activity_firmware_update_dialog_txt_expected_version) + ": \n" + expectedVersion + "\n" +
                getString(R.string.search_activity_optional_firmware_update_dialog_txt_curr_version) + ": \n" + currentVersion);
        builder.setPositiveButton(R.string.search_activity_optional_firmware_update_dialog_update_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (DataStorage.getInstance().betaFirmwareVersion != 0) {
                    buildAndShowFirmwareBetaUpdateWarning(expectedVersion);
                } else {
                    firmwareUpdateActive = true;
                    Log.d(TAG, "Firmware dialog start firmwareUpdate");
                    /* Download and update firmware */
                    Intent intent = new Intent(SearchActivity.this, FirmwareUpdater.class);
                    startActivity(intent);
                }
            }
        });

        builder.setNegativeButton(R.string.search_activity_optional_firmware_update_dialog_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DataStorage.getInstance().manualDisconnect = true;
                restartSearchingForDevices();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        alertDialogFontFix(alertDialog);
        return alertDialog;
    }

    private AlertDialog buildAndShowAppUpdateDialog(String expectedVersion, String currentVersion) {
        // Left empty when the package lookup fails, so the message then shows no version. For
        // versionName 2.1 it becomes " (2.1) ".
        String currentAppVersionText = "";
        try {
            String appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            currentAppVersionText = " (" + appVersion + ") ";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.search_activity_app_update_dialog_title);
        builder.setMessage(getString(R.string.search_activity_app_update_dialog_txt) + "\n\n" +
                getString(R.string.search_activity_app_update_dialog_message_before_version) + currentAppVersionText + getString(R.string.search_activity_app_update_dialog_message_after_version));
        builder.setPositiveButton(R.string.search_activity_app_update_dialog_update_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Redirect to the Play Store
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.search_activity_app_update_dialog_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DataStorage.getInstance().manualDisconnect = true;
                restartSearchingForDevices();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        alertDialogFontFix(alertDialog);

        return alertDialog;
    }


    /**
     * Offers only a reset button, which opens PincodeActivity in PIN reset mode; with outside
     * touches ignored, the user has no other button to choose.
     */
    private void showPinResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.search_activity_reset_pin_dialog_title));
        builder.setMessage(getString(R.string.search_activity_reset_pin_dialog_message));
        builder.setPositiveButton(getString(R.string.search_activity_reset_pin_dialog_reset_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(SearchActivity.this, PincodeActivity.class);
                intent.putExtra("PIN_LOCK_STATE", PincodeActivity.PIN_LOCK_MODE_RESET_PIN);
                intent.putExtra("individualMode", true);
                startActivity(intent);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        alertDialogFontFix(alertDialog);
    }

    /**
     * Does nothing but restart the wheel while the service is unbound. In that case
     * onServiceConnected starts the scan later if the screen is visible.
     */
    private void restartSearchingForDevices() {
        if (uartService != null) {
            Log.i(TAG, "Restart scanning to devices");
            // If manual disconnect, notify the device
            if (DataStorage.getInstance().manualDisconnect) {
                // Send user disconnect to device
                CommunicationHandler commHandler = CommunicationHandler.getInstance();
                // Tells the device the disconnect was the user's choice before the connection is
                // closed.
                commHandler.sendUserDisconnect();
                // Cleared so later restarts, such as one triggered by the disconnect broadcast, do
                // not send it again.
                DataStorage.getInstance().manualDisconnect = false;
            }

            // Closing first means the next name match starts a fresh connection rather than
            // reusing the old one.
            uartService.close();
            startScanning();
        }
        startColorWheelAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();
        /* Check server for new firmware */
        firmwareManager.checkServerForNewFirmware();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Returning from the updater or any other screen re-enables automatic restarts on
        // disconnect.
        firmwareUpdateActive = false;
        // Set before restarting so that a service connection still pending also starts scanning
        // when it arrives.
        screenOn = true;
        if (allPermissionsEnabled) {
            restartSearchingForDevices();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // With screenOn false, a disconnect broadcast while hidden does not restart scanning.
        screenOn = false;
        if (allPermissionsEnabled) {
            stopScanning();
            stopColorWheelAnimation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Worked case: backCounter starts at 1. The first press drops it to 0 and shows the toast.
        // A second press within 4000 ms sees 0 and calls finishAffinity. Each press also posts a
        // reset to 1 after 4000 ms.
        if (backCounter <= 0) {
            finishAffinity();
        } else {
            --backCounter;
            Toast.makeText(this, getString(R.string.backTabTwice), Toast.LENGTH_SHORT).show();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backCounter = 1;
            }
        }, 4000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining Bluetooth leaves nothing to scan with, so the activity finishes.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, R.string.ble_turned_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.ble_error_while_turning_on, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Coming back from location settings re-runs the check, which either shows the dialog
        // again or starts Bluetooth setup.
        if (requestCode == REQUEST_LOCATION_SERVICE) {
            checkForLocationService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the firmware manager so it no longer receives callbacks.
        firmwareManager.addListener(null); //Unregister this listener

        // Stop the bluetooth crash resolver
        if (bluetoothCrashResolver != null) {
            bluetoothCrashResolver.stop();
            bluetoothCrashResolver = null;
        }

        // Exceptions are swallowed so teardown still reaches unbindService, even when setup never
        // registered these receivers.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleServiceMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishActivityReceiver);
        } catch (Exception ignore) {
        }
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, as when
            // initBluetoothLeScan returned early or never ran.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            System.out.println("Unbind error. Possible the service isn't binded to an activity");
        }
    }

    /**
     * A null argument means the caller had no info at hand, so it is read again from
     * CommunicationHandler. A pending PIN reset takes precedence over an active PIN. Info that is
     * still null sends the user back to scanning.
     */
    private void continueConnectingToDevice(DeviceInfoModel deviceInfo) {
        if (deviceInfo == null)
            deviceInfo = CommunicationHandler.getInstance().getDeviceInfo();

        if (deviceInfo != null) {
            if (deviceInfo.pinResetActive) {
                /* Prompt user to remove possible PIN kode */
                showPinResetDialog();
            } else if (deviceInfo.pinActive) {
                /* Prompt user to enter pin kode for connect */
                Intent pinIntent = new Intent(this, PincodeActivity.class);
                pinIntent.putExtra("individualMode", true);
                startActivity(pinIntent);
            } else {
                Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
                startActivity(mainMenuIntent);
                // Only the main menu path finishes this activity; the PIN paths leave it in the
                // back stack.
                finish();
            }
        } else {
            restartSearchingForDevices();
        }
    }

    private void initService() {
        Log.i(TAG, "Init service");
        Intent bindIntent = new Intent(this, UartService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        /* Hook up message receiver */
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        // These actions are local broadcasts, handled by bleServiceMessageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(bleServiceMessageReceiver, filter);

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            uartService = ((UartService.LocalBinder) rawBinder).getService();
            // Drops any connection left over from an earlier binding before the service is shared
            // and initialized.
            uartService.close();
            // Publishes the bound service through the BlueFlush singleton for code outside this
            // activity.
            BlueFlush.getInstance().setUartService(uartService);
            Log.i(TAG, "onServiceConnected bleService= " + uartService);
            if (!uartService.initialize()) {
                Log.e(TAG, "Unable to init Bluetooth");
                finish();
            }

            // onResume may already have run restartSearchingForDevices while uartService was null,
            // which skipped the scan; starting it here covers that case.
            if (screenOn) {
                startScanning();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared so restartSearchingForDevices stops scanning until the service binds again.
            uartService = null;
            Log.d(TAG, "onServiceDisconnected");
        }
    };


    private final BroadcastReceiver bleServiceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.d(TAG, "Broadcast received: UART service services discovered");
                // Stops the search animation and vibrates for 200 ms to show the device was found.
                stopColorWheelAnimation();

                Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);

                // Wait for the services to setup on BF32
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Get device data
                FirmwareManager fwManager = FirmwareManager.getInstance(getApplicationContext());
                CommunicationHandler commHandler = CommunicationHandler.getInstance();

                // A null result means no device data could be read; the else branch at the end
                // restarts the search.
                DeviceInfoModel devInfo = commHandler.getDeviceInfo();

                if (devInfo != null) {
                    Log.i(TAG, "Device data retrieved");

                    ChannelDataModel channelData = null;
                    ProtocolVersionModel protocolVersion = null;

                    // Used in the update dialog text.
                    String currentBfVersion = fwManager.getFormattedFirmwareVersionString(
                            devInfo.versionMajor,
                            devInfo.versionMinor,
                            devInfo.versionRevision,
                            devInfo.versionBeta);

                    // Add device data to db
                    final String currentBFVersionString = devInfo.versionMajor + "." +
                            devInfo.versionMinor + "." +
                            devInfo.versionRevision + "b" +
                            devInfo.versionBeta;
                    // Stores a feedback record with an ISO 8601 timestamp and the device's product
                    // and serial numbers, then the next call tries to upload pending records.
                    dbHelper.insertFirmwareFeedbackEntry(ISO8601Formatter.formatDateToISO8601(new Date()), devInfo.productNumber,
                            devInfo.serialNumber, currentBFVersionString);

                    // Try to send feedback to server
                    FirmwareFeedbackManager ffManager = FirmwareFeedbackManager.getInstance(SearchActivity.this);
                    ffManager.sendFirmwareFeedbackToServer();

                    // Compare BF version with DataStorage.minimumSupportedVersion
                    int minimumSupportedVersionStat = DataStorage.getInstance().compareToMinimumSupportedVersion(
                            devInfo.versionMajor,
                            devInfo.versionMinor,
                            devInfo.versionRevision,
                            devInfo.versionBeta);

                    // A result of zero or more means the device is at or above the minimum
                    // supported version.
                    boolean bfMeetsMinimumVersion = minimumSupportedVersionStat >= 0;

                    // Set to 1 when the default channel is used because the device is below the
                    // minimum; this forces the update dialog to treat the update as mandatory.
                    int usedDefaultChannel = 0;
                    if (bfMeetsMinimumVersion) {
                        /* BF32 is above minimum supported version */
                        /* Read protocol version and channel data */
                        protocolVersion = commHandler.sendGetProtocolVersion();
                        channelData = commHandler.getChannelData();

                        // Either query failing ends handling for this device, and the search
                        // starts again.
                        if (protocolVersion == null || channelData == null) {
                            restartSearchingForDevices();
                            return;
                        }
                    } else {
                        /* BF32 is below minimum supported version, set up use default firmware channel and force update */
                        channelData = new ChannelDataModel();
                        channelData.channelId = fwManager.getDefaultFirmwareChannelId();
                        channelData.forceUpdate = true;
                        usedDefaultChannel = 1;
                    }

                    // Latest firmware known in the local database for this channel; null means
                    // none is stored for it.
                    FirmwareManager.FirmwareFileModel channelFw = fwManager.getLastFirmwareInfoForChannelFromDb(channelData.channelId);
                    if (channelFw != null) {
                        // -1 means the device is older than the channel's latest firmware and 1
                        // means newer. Any other value is handled as up to date.
                        int versionCompareResult = fwManager.compareVersion(
                                devInfo.versionMajor,
                                devInfo.versionMinor,
                                devInfo.versionRevision,
                                devInfo.versionBeta,
                                channelData.channelId);

                        if (versionCompareResult == -1) {
                            /* Update available, ask user to update */
                            buildAndShowOptionalFirmwareUpdateDialog(channelFw.fwVersion, currentBfVersion, usedDefaultChannel == 1 || channelFw.mandatory || channelData.forceUpdate);
                        } else if (versionCompareResult == 1) {
                            /* BF32 is above latest firware by channel */
                            /* Check protocol version and forced update */
                            if (protocolVersion != null
                                    && protocolVersion.protocolVersion <= DataStorage.getInstance().appProtocolVersionMax
                                    && !channelData.forceUpdate) {
                                /* BF32 is supported */
                                continueConnectingToDevice(devInfo);
                            } else {
                                // false marks the channel as known, so the dialog also offers the
                                // app store button.
                                buildAndShowIncompatibleDeviceRestoreFirmwareDialog(false, devInfo.pinActive);
                            }
                        } else {
                            /* Up to date, continue connecting to device */
                            continueConnectingToDevice(devInfo);
                        }
                    } else {
                        /* Last firmware for channel was not found in local db */
                        /* Check for latest fw using fallback to use default channel */
                        FirmwareManager.FirmwareFileModel defaultChannelFw = fwManager.getLastFirmwareInfoForChannelFromDb(fwManager.getDefaultFirmwareChannelId());

                        if (defaultChannelFw != null) {
                            // Latest firmware was found in db, but not for the correct channel
                            // Prompt user to restore
                            if (protocolVersion == null || protocolVersion.protocolVersion > DataStorage.getInstance().appProtocolVersionMax || channelData.forceUpdate) {
                                // Unsupported version
                                buildAndShowIncompatibleDeviceRestoreFirmwareDialog(true, devInfo.pinActive);
                            } else {
                                // Compatible firmware is installed, just to proceed
                                continueConnectingToDevice(devInfo);
                            }
                        } else {
                            // No firmware for default channel was found in db
                            // Prompt user to search for updates
                            if (protocolVersion == null || protocolVersion.protocolVersion > DataStorage.getInstance().appProtocolVersionMax) {
                                // Unsupported version
                                buildAndShowIncompatibleDeviceSearchForUpdatesDialog();
                            } else {
                                // Compatible firmware is installed, just to proceed
                                continueConnectingToDevice(devInfo);
                            }
                        }
                    }

                } else {
                    restartSearchingForDevices();
                    return;
                }
            } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                Log.d(TAG, "Broadcast received: UART service disconnected");
                // Skipped while an update runs or the screen is hidden; onResume restarts the
                // search when the user returns.
                if (!firmwareUpdateActive) {
                    if (screenOn) {
                        restartSearchingForDevices();
                    }
                }
            } else if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                Log.d(TAG, "Broadcast received: UART service does not support uart");
                // A device without the UART service cannot be used, so the user is told and the
                // search resumes.
                Toast.makeText(getApplication().getBaseContext(),
                        R.string.uart_service_not_supported,
                        Toast.LENGTH_LONG)
                        .show();

                restartSearchingForDevices();
            }
        }
    };

    private void alertDialogFontFix(AlertDialog alertDialog) {
    }

    /**
     * Each call builds a new animation that rotates once every 4000 ms around the image centre,
     * forever, at constant speed. It replaces the field so stopColorWheelAnimation cancels the
     * latest one.
     */
    public void startColorWheelAnimation() {
        final ImageView colorWheelView = (ImageView) findViewById(R.id.SearchActivityColorWheelImg);
        colorWheelAnimation = new RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        colorWheelAnimation.setInterpolator(new LinearInterpolator());
        colorWheelAnimation.setRepeatCount(Animation.INFINITE);
        colorWheelAnimation.setDuration(4000);
        colorWheelView.startAnimation(colorWheelAnimation);
    }

    public void stopColorWheelAnimation() {
        colorWheelAnimation.cancel();
    }

    public void startScanning() {
        isScanning = true;
        // Has no guard, so callers must have run initBluetoothLeScan; results arrive in
        // scanCallback.
        bluetoothAdapter.startLeScan(scanCallback);
    }

    public void stopScanning() {
        // Skips the call before setup, while bluetoothAdapter may still be null.
        if (allPermissionsEnabled) {
            isScanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are handled on the UI thread, where the fields and uartService are also
            // used.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String name = device.getName();

                            // Recreated when onDestroy has already cleared it, so
                            // notifyScannedDevice always has an instance.
                            if (bluetoothCrashResolver == null) {
                                bluetoothCrashResolver = new BluetoothCrashResolver(getApplicationContext());
                                bluetoothCrashResolver.start();
                            }
                            bluetoothCrashResolver.notifyScannedDevice(device, scanCallback);

                            // Devices with no advertised name are skipped. The first match stops
                            // the scan and connects by its address.
                            if (name != null && name.equals(getResources().getString(R.string.bluetooth_device_name))) {
                                bluetoothDevice = device;
                                bluetoothAdapter.stopLeScan(scanCallback);
                                // Connection progress comes back as GATT broadcasts to
                                // bleServiceMessageReceiver.
                                uartService.connect(device.getAddress());
                                Log.d(TAG, "Connecting with " + name);
                            }
                        }
                    });
                }
            });

        }
    };

    /**
     * unknownFwChannel picks the message and hides the app store button. Restore goes through the
     * PIN screen first when the device has a PIN, with the updater as the screen after unlock;
     * otherwise it opens FirmwareUpdater directly. Cancel asks the server for firmware and
     * searches again.
     */
    private void buildAndShowIncompatibleDeviceRestoreFirmwareDialog(boolean unknownFwChannel, final boolean pinActiveOnDevice) {
        String msg = "";
        if (unknownFwChannel) {
            msg += getString(R.string.search_activity_incompatible_device_unknown_channel_msg_part1);
            msg += "\n\n";
            msg += getString(R.string.search_activity_incompatible_device_unknown_channel_msg_part2);
        } else {
            msg += getString(R.string.search_activity_incompatible_device_update_app_or_downgrade_msg_part1);
            msg += getString(R.string.search_activity_incompatible_device_update_app_or_downgrade_msg_part2);
        }

        AlertDialog.Builder builder = DialogBuilder.createAlertDialog(getString(R.string.search_activity_incompatible_device_dialog_title), msg, this);
        builder.setNegativeButton(R.string.search_activity_incompatible_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FirmwareManager.getInstance(getParent()).checkServerForNewFirmware();
                restartSearchingForDevices();
            }
        });

        if (!unknownFwChannel) {
            builder.setNeutralButton(R.string.search_activity_incompatible_check_app_store_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                }
            });
        }

        builder.setPositiveButton(R.string.search_activity_incompatible_restore_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pinActiveOnDevice) {
                    firmwareUpdateActive = true;
                    final Intent pinIntent = new Intent(SearchActivity.this, PincodeActivity.class);
                    pinIntent.putExtra("individualMode", true);
                    pinIntent.putExtra("nextScreenAfterUnlock", PincodeActivity.NextScreen.FIRMWARE_UPDATE_VIEW);
                    startActivity(pinIntent);
                } else {
                    Intent updateActivityIntent = new Intent(SearchActivity.this, FirmwareUpdater.class);
                    startActivity(updateActivityIntent);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Its single button asks the server for new firmware and returns to scanning, so a later
     * connection can find newer firmware in the database.
     */
    private void buildAndShowIncompatibleDeviceSearchForUpdatesDialog() {
        final FirmwareManager fwManager = FirmwareManager.getInstance(this);
        String msg = getString(R.string.search_activity_incompatible_device_text1);

        AlertDialog.Builder builder = DialogBuilder.createAlertDialog(getString(R.string.search_activity_incompatible_device_dialog_title), msg, this);
        builder.setPositiveButton(R.string.search_activity_incompatible_device_search_for_updates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fwManager.checkServerForNewFirmware();
                restartSearchingForDevices();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Shows the installed and expected versions, each formatted by FirmwareManager. Update sets
     * firmwareUpdateActive so a GATT disconnect while the updater runs does not restart scanning.
     */
    private void buildAndShowOptionalFirmwareUpdateDialog(String expectedVersion, String installedVersion, final boolean updateMandatory) {
        final FirmwareManager fwManager = FirmwareManager.getInstance(this);

        String msg = getString(R.string.search_activity_optional_firmware_update_dialog_available_txt) + "\n";
        msg += getString(R.string.search_activity_optional_firmware_update_dialog_txt_curr_version) + ":\n";
        msg += fwManager.getFormattedFirmwareVersionString(installedVersion) + "\n";
        msg += getString(R.string.search_activity_optional_firmware_update_dialog_txt_expected_version) + ":\n";
        msg += fwManager.getFormattedFirmwareVersionString(expectedVersion);

        AlertDialog.Builder builder = DialogBuilder.createAlertDialog(getString(R.string.search_activity_optional_firmware_update_dialog_title), msg, this);
        builder.setPositiveButton(R.string.search_activity_optional_firmware_update_dialog_update_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                firmwareUpdateActive = true;
                Intent updateActivityIntent = new Intent(SearchActivity.this, FirmwareUpdater.class);
                startActivity(updateActivityIntent);
            }
        });

        // When the update is mandatory, the button is a cancel that returns to scanning. Otherwise
        // it continues without updating, passing null so the device info is read again from
        // CommunicationHandler.
        builder.setNegativeButton(updateMandatory ? getString(R.string.search_activity_optional_firmware_update_dialog_cancel_btn) : getString(R.string.search_activity_optional_firmware_update_dialog_continue_without_update_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (updateMandatory) {
                            // Update mandatory, search for devices
                            restartSearchingForDevices();
                        } else {
                            // Continue with connection to device
                            continueConnectingToDevice(null);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Registered in initBluetoothLeScan under the "ACTION_FINISH" action; it closes this activity
     * when that local broadcast arrives.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_FINISH")) {
                finish();
            }
        }
    };

    @Override
    public void firmwareManagerUpdateUI() {
        //TODO: Implement here what happens when FirmwareManager wants to update the UI
    }

    @Override
    public void firmwareManagerChannelUpdated() {
        //TODO: Implement here what happens when FirmwareManager wants to update views related to channels
    }

    @Override
    public void firmwareManagerServerCheckDone() {
        //TODO: Implement here what happens when FirmwareManager are done checking server for new firmware, show new firmware available etc
    }
}
