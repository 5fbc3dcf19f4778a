/*
 * Shows a colour wheel with a saturation bar so the user can pick the light colour of the
 * connected device, and previews it live while choosing. Both widget listeners write the latest
 * colour into colorToSend, which a background thread started in onResume sends again and again
 * through the shared CommunicationHandler until it is interrupted. The colour shown at start is
 * read from the device settings, and the settings are written back with the chosen colour in
 * onPause unless the user already did so through the disconnect dialog. Any failed read or write
 * closes the UART service and finishes the activity.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.SettingsModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

public class ColorPickerActivity extends Activity {
    public static final String TAG = ColorPickerActivity.class.getCanonicalName();
    /**
     * Both pickers are linked in onCreate, so saturation changes and wheel changes both end up in
     * colorToSend.
     */
    ColorPicker colorPicker;
    SaturationBar saturationBar;
    /**
     * Filled by setCurrentColor; sendSettingsToDevice writes the chosen colour into this same
     * object, so it must have been loaded first.
     */
    SettingsModel settingsModel;
    /**
     * Preview thread; a Thread cannot be started twice, so onResume and createAboutPopup each
     * build a new one.
     */
    Thread thread;

    CommunicationHandler communicationHandler = CommunicationHandler.getInstance();

    /**
     * Packed 0xRRGGBB value that the preview thread reads and onPause sends; it starts as white
     * until the picker reports a colour.
     */
    volatile int colorToSend = 0xffffff;

    /**
     * Set once the user confirms the disconnect dialog, which has already sent the settings, so
     * onPause does not send them a second time.
     */
    private Boolean disconnectedByUser = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        CustomActionBar.createCustomActionBarWithTitle(this, R.string.colorpicker_activity_actionbar_title);

        //show back button
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        } catch (NullPointerException npe) {

        }
        colorPicker = (ColorPicker) findViewById(R.id.picker);
        saturationBar = (SaturationBar) findViewById(R.id.saturationBar);

        colorPicker.addSaturationBar(saturationBar);
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                colorToSend = color;
            }
        });
        saturationBar.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
            @Override
            public void onSaturationChanged(int color) {
                colorToSend = color;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loops until interrupted, pushing whatever colorToSend holds at that moment, so every
        // change from the pickers reaches the device without a per-change call.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    communicationHandler.previewColorCode(colorToSend);
                }
            }
        });
        // Loads the device colour into the picker before the preview starts, so the first colour
        // sent is the device's own rather than the default white.
        setCurrentColor();
        thread.start();
    }

    /**
     * load current color
     */
    private void setCurrentColor() {
        settingsModel = communicationHandler.getSettings();
        if (settingsModel != null) {
            // Packs the three 0-255 channels into one int, for example red 255, green 128, blue 0
            // gives 0xFF8000.
            int tmpColor = (settingsModel.colorRed << 16) | (settingsModel.colorGreen << 8) | settingsModel.colorBlue;
            this.colorPicker.setColor(tmpColor);
        } else {
            // A null settings object means the device did not answer, so the connection is dropped
            // and the screen is left.
            handleCommunicationError();
        }

    }
    /**
     * Closes the UART service if one exists and finishes the activity; used for every failed
     * exchange and for a user disconnect.
     */
    public void handleCommunicationError(){
        UartService uartService=BlueFlush.getInstance().getUartService();
        if(uartService!=null){
            uartService.close();
        }
        finish();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview loop before the final settings write, so the two do not send at the
        // same time.
        thread.interrupt();
        while (thread.isAlive()) {
        }
        Log.i(TAG, "onPause thread interrupted");

        if (!disconnectedByUser) {
            sendSettingsToDevice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * send settings to device
     */
    private void sendSettingsToDevice() {
        UartService uartService = BlueFlush.getInstance().getUartService();
        if (uartService != null && uartService.getState() == BluetoothGatt.STATE_CONNECTED) {
            // Unpacks colorToSend back into channels, for example 0xFF8000 gives 255, 128 and 0;
            // the masks also drop any alpha bits the picker supplies.
            settingsModel.colorRed = (colorToSend >> 16) & 0xFF;
            settingsModel.colorGreen = (colorToSend >> 8) & 0xFF;
            settingsModel.colorBlue = (colorToSend >> 0) & 0xFF;

            int errorcode = communicationHandler.sendSettings(settingsModel);
            // Any non-zero code from sendSettings counts as a failure and is shown to the user
            // along with the code.
            if (errorcode != 0) {
                Toast.makeText(ColorPickerActivity.this, getString(R.string.error_settings_not_saved_toast) + "\n: " + errorcode, Toast.LENGTH_LONG).show();
                handleCommunicationError();
            }
        } else {
            // Without a connected UART service nothing is sent; the user is told and the screen
            // closes.
            Toast.makeText(ColorPickerActivity.this, getString(R.string.communicationError_toast), Toast.LENGTH_LONG).show();
            handleCommunicationError();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_disconnect:
                UartService uartService=BlueFlush.getInstance().getUartService();
                // The confirmation dialog is shown only while a UART service exists; otherwise the
                // menu item does nothing.
                if(uartService!=null) {
                    disconnectPopup();
                }
                break;
            case R.id.action_about:
                createAboutPopup();
                break;
            case R.id.action_help:
                goToHelpPage();
                break;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void disconnectPopup() {
        AlertDialog.Builder alertDialogBuilder = DialogBuilder.createDisconnectDialogBuilder(ColorPickerActivity.this);
        alertDialogBuilder.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before handleCommunicationError finishes the activity, so the
                // onPause that follows skips its own send; the preview stops, the settings go out,
                // then the disconnect notice, then the link is closed.
                disconnectedByUser = true;
                thread.interrupt();
                while (thread.isAlive()) {
                }
                sendSettingsToDevice();
                communicationHandler.sendUserDisconnect();
                handleCommunicationError();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dialog_disconnect_neg_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    private void goToHelpPage() {
        AlertDialog.Builder alertDialogBuilder = DialogBuilder.createHelpDialogBuilder(ColorPickerActivity.this);
        alertDialogBuilder.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri webpage = Uri.parse(getString(R.string.help_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // Starts the browser only if some installed app can handle the help link, so a
                // device without one does nothing instead of crashing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    private void createAboutPopup() {
        // Stops the preview while the about dialog is built, then reloads the device settings,
        // keeps the colour being picked and starts a fresh preview thread, as onResume does.
        thread.interrupt();
        while (thread.isAlive()) {
        }
        Log.i(TAG, "onPause thread interrupted");
        AlertDialog alertDialog = DialogBuilder.createAboutDialog(ColorPickerActivity.this);
        // show it
        alertDialog.show();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    communicationHandler.previewColorCode(colorToSend);
                }
            }
        });
        int pickedColor = colorToSend;
        setCurrentColor();
        colorPicker.setColor(pickedColor);
        thread.start();
    }


}
