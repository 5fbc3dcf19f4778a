/*
 * Main hub shown while a device is connected: four buttons open the color, settings, service and
 * statistics screens, and a battery icon mirrors the BatteryModel held by CommunicationHandler.
 * onCreate binds UartService and registers a local receiver for the GATT-disconnect action. Either
 * a missing battery model or that broadcast leads to handleServiceDisconnected. That method
 * restarts at SearchActivity when the app is in the foreground and otherwise closes the task.
 * Returning from settings with RESULT_OK recreates this activity, and back must be pressed twice
 * within four seconds to leave the app.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.BatteryModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

import java.util.List;

public class MainMenuActivity extends Activity
{
    ImageView batteryStatus;
    CommunicationHandler communicationHandler;
    /**
     * 1 means the next back press only warns; 0 means the next one exits. It is reset to 1 four
     * seconds after every press.
     */
    private int backCounter = 1;

    public static final String TAG = MainMenuActivity.class.getName();
    public static final String ACTION_FINISH = "ACTION_FINISH";
    /**
     * Non-null only after onServiceConnected; it also decides whether the disconnect dialog is
     * offered.
     */
    private UartService uartService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        CustomActionBar.createCustomActionBarWithImage(this, R.drawable.logo_top);

        communicationHandler = CommunicationHandler.getInstance();
        batteryStatus = (ImageView) findViewById(R.id.main_menu_activity_bat_status);

       //navigation buttons
        findViewById(R.id.MainMenuActivityColorBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {startActivity(new Intent(MainMenuActivity.this, ColorPickerActivity.class));}
        });


        findViewById(R.id.MainMenuActivitySettingsBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Uses LanguageActivity's request code so onActivityResult can recognize the
                // return from settings.
                startActivityForResult(new Intent(MainMenuActivity.this, SettingsActivity.class), LanguageActivity.NOTIFY_LANGUAGE_CHANGED);
            }
        });

        findViewById(R.id.MainMenuActivityServiceBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {startActivity(new Intent(MainMenuActivity.this, ServiceActivity.class));}
        });

        findViewById(R.id.MainMenuActivityStatisticsBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainMenuActivity.this, StatisticsActivity.class));}
        });

        // Binding and receiver registration happen once per creation; onDestroy undoes both.
        initService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the icon current after returning from another screen.
        setBatteryStatus();
    }

    void setBatteryStatus()
    {
        //Set battery status
        BatteryModel bat = communicationHandler.getBatteryInfo();
        // A null model means no battery data is held, which is handled as a lost connection.
        if (bat != null)
        {
            Log.d("voltage: ", Integer.toString(bat.voltageBattery));

            // Only operationSituation 0 shows a level; any other value hides the icon.
            if (bat.operationSituation == SettingsActivity.POWER_BATTERY)
            {
                batteryStatus.setVisibility(View.VISIBLE);
                if (!bat.batteryEmpty)
                {
                    // Bands are checked from the top. For example, 5300 fails >= 5600 but passes >
                    // 5200 and shows batt_75, exactly 5200 shows batt_50, and 4800 or below shows
                    // batt_25. batteryEmpty overrides the voltage with the alert icon.
                    if (bat.voltageBattery >= 5600) {
                        batteryStatus.setImageResource(R.drawable.batt_100);

                    } else if (bat.voltageBattery > 5200) {
                        batteryStatus.setImageResource(R.drawable.batt_75);
                    } else if (bat.voltageBattery > 4800) {
                        batteryStatus.setImageResource(R.drawable.batt_50);
                    } else {
                        batteryStatus.setImageResource(R.drawable.batt_25);
                    }
                } else {
                    batteryStatus.setImageResource(R.drawable.batt_0_alert);
                }
            }
            else
            {
                batteryStatus.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            handleServiceDisconnected();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //Overriding the back pressed function to enable exit the app on press back button
    @Override
    public void onBackPressed() {

        // Example: a first press at t=0 drops the counter to 0 and shows the toast, and a second
        // press before t=4 s calls finishAffinity. If the reset posted at t=0 runs first, the
        // second press only warns again.
        if (backCounter <= 0)
        {
            finishAffinity();
        }
        else
        {
            //Show a toast the user have to tap twice
            backCounter--;
            Toast.makeText(this, getString(R.string.backTabTwice), Toast.LENGTH_SHORT).show();
        }

        // A reset is posted on every press, including the exiting one; the Handler uses the main
        // looper because back presses arrive on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backCounter = 1;
            }
        }, 4000);

    }

    //Getting transfer log button and going to the log activity to show the log
    public void getLogBtnPressed(View view){

        Intent intent = new Intent(this, debugLogActivity.class);
        startActivity(intent);
    }
    public void setPinReset(View view){
        // Only forwards to CommunicationHandler; no result is checked here.
        communicationHandler.enablePinReset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver may already have unregistered itself on disconnect, so any exception from a
        // second unregister is ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleServiceMessageReceiver);
        } catch (Exception ignore) {
        }
        // onCreate always binds, so the connection is released whether or not the service arrived.
        unbindService(serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the settings request restarts this activity so its layout and strings are
        // inflated again under the locale just set; other results leave the screen as is.
        if (requestCode == LanguageActivity.NOTIFY_LANGUAGE_CHANGED) {
            if (resultCode == RESULT_OK)
            {
                Intent intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    //UART Service connected/disconnected
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            // The binder is cast to UartService.LocalBinder, so this connection works only with
            // the in-process service.
            uartService = ((UartService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected bleService= " + uartService);

            communicationHandler = CommunicationHandler.getInstance();

            // On connect the battery model decides the path. With data, the icon is updated and
            // ACTION_FINISH is sent as a local broadcast; without it, the connection is treated as
            // lost.
            if (communicationHandler.getBatteryInfo() != null )
            {
                setBatteryStatus();
                LocalBroadcastManager.getInstance(MainMenuActivity.this).sendBroadcast(new Intent(ACTION_FINISH));
            }
            else
            {
                handleServiceDisconnected();
            }
        }

        // Left empty, so uartService keeps its last reference after an unexpected service loss.
        public void onServiceDisconnected(ComponentName classname) {
        }
    };

    private final BroadcastReceiver bleServiceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Compared against the same literal registered in initService; other actions are
            // ignored.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {

                // UI work, vibration and navigation run on the main thread; the receiver
                // unregisters first so a repeated disconnect broadcast does not trigger the
                // restart twice.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Broadcast received: UART service disconnected");
                        try {
                            LocalBroadcastManager.getInstance(MainMenuActivity.this).unregisterReceiver(bleServiceMessageReceiver);
                        } catch (Exception ignore) {
                        }
                        ((Vibrator) getBaseContext().getSystemService(VIBRATOR_SERVICE)).vibrate(200);
                        handleServiceDisconnected();
                    }
                });
            }
        }
    };

    private void handleServiceDisconnected() {

        Toast.makeText(this, getString(R.string.communicationError_toast), Toast.LENGTH_LONG).show();

        // Checks whether this app's process is in the foreground. If so, the user is sent back to
        // SearchActivity in a new, cleared task; if it is in the background or the process list is
        // null, all activities of the task are finished instead.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            finishAffinity();
        } else {
            final String packageName = getApplicationContext().getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    Intent restartApp = new Intent(getApplicationContext(), SearchActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this and every other activity of the task,
                    // so back from SearchActivity cannot return to a disconnected menu.
                    restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restartApp);
                    finish();
                    return;
                }
            }
            finishAffinity();
        }
    }
    /**
     * bindService with BIND_AUTO_CREATE starts UartService if it is not running; the service
     * arrives later through serviceConnection, so uartService is still null when onCreate returns.
     */
    private void initService() {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        //Set intent for action GATT disconnected message
        final IntentFilter intentFilter = new IntentFilter();
        // Only the GATT-disconnect action is subscribed, and through LocalBroadcastManager, so
        // only broadcasts sent inside this app reach the receiver.
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");

        //Register broadcast receiver and intent Filter
        LocalBroadcastManager.getInstance(this).registerReceiver(bleServiceMessageReceiver, intentFilter);
    }
    // create action bar options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help: {
                goToHelpPage();
            }break;
            case R.id.action_disconnect: {
                // The disconnect dialog is offered only after the service is bound; before that
                // the item does nothing.
                if (uartService != null) {
                    disconnectPopup();
                }
            }break;
            case R.id.action_about:
            {
                createAboutPopup();
            }break;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * The positive button sends the user disconnect and then closes the UART service if bound;
     * unlike LanguageActivity, this screen is not finished here.
     */
    private void disconnectPopup(){

        AlertDialog.Builder dialogBuilder = DialogBuilder.createDisconnectDialogBuilder(this);

        dialogBuilder.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                communicationHandler.sendUserDisconnect();

                if (uartService != null) {

                    uartService.close();
                }
            }
        });
        // The negative button just dismisses the dialog and reuses the help dialog's negative
        // label.
        dialogBuilder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              /*do nothing stay at this screen*/
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    private void goToHelpPage() {

        AlertDialog.Builder dialogBuilder = DialogBuilder.createHelpDialogBuilder(this);

        // ACTION_VIEW is started only when an activity resolves it, so on a device without a
        // browser the button does nothing.
        dialogBuilder.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri webPage = Uri.parse(getString(R.string.help_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              /*do nothing stay at this screen*/
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Builds the about dialog through DialogBuilder and shows it at once.
     */
    private void createAboutPopup(){

        DialogBuilder.createAboutDialog(this).show();

    }
}
