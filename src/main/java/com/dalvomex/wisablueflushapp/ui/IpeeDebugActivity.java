/*
 * Shows three diagnostic values read through CommunicationHandler from an Ipee. onCreate binds the
 * views, attaches the reload button's listener and then triggers a first load by clicking that
 * button in code, so this order of calls must be kept. A click disables the button, shows a busy
 * icon and makes up to three attempts on a background thread, 200 ms apart. It then posts an ok or
 * error icon and re-enables the button on the UI thread. The menu adds about, help and disconnect
 * dialogs.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.IpeeInfoModel;
import com.dalvomex.wisablueflushapp.Model.IpeeUpdateInfoModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

public class IpeeDebugActivity  extends Activity {

    /**
     * These view fields stay null until loadViews runs, and both setOnClickListeners and
     * loadValues dereference them.
     */
    LinearLayout getInfoReloadValuesBtn;
    ImageView getInfoReloadValuesBtnStatusIcon;
    TextView   ipeeGetInfoFrequency;
    TextView ipeeGetInfoReferenceValue;
    TextView ipeeGetInfoMeasuredValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipee_debug);
        CustomActionBar.createCustomActionBarWithTitle(this,R.string.ipee_get_info_debug_activity_actionbar_title);
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        } catch (NullPointerException e) {
        }
        // Binding must come first and listener setup before loadValues, because performClick only
        // runs a listener that is already attached.
        loadViews();
        setOnClickListeners();
        loadValues();
    }


    void loadViews(){
        getInfoReloadValuesBtn = (LinearLayout) findViewById(R.id.ipee_debug_activity_get_info_reload_btn);
        getInfoReloadValuesBtnStatusIcon = (ImageView) findViewById(R.id.ipee_debug_activity_get_info_reload_btn_status);
        ipeeGetInfoFrequency = (TextView) findViewById(R.id.ipee_debug_activity_get_info_frequency_value);
        ipeeGetInfoReferenceValue  = (TextView) findViewById(R.id.ipee_debug_activity_get_info_reference_value);
        ipeeGetInfoMeasuredValue = (TextView) findViewById(R.id.ipee_debug_activity_get_info_measured_value);
    }

    /**
     * Reuses the button's listener so the first load shows the same busy, ok and error icons as a
     * manual reload.
     */
    void loadValues(){
        getInfoReloadValuesBtn.performClick();
    }

    /**
     * Runs on the worker thread. It first sends update-info and returns false if the reply is null
     * or was not sent. It then requests the info and has the UI thread fill the three views,
     * showing calFlushDuration as frequency, adcCalValue as reference and checkAdcValue as
     * measured. True means both steps succeeded.
     */
    boolean loadGetInfoValues(){
        IpeeUpdateInfoModel updateInfo = CommunicationHandler.getInstance().ipeeSendUpdateInfo();
        if(updateInfo==null || !updateInfo.commandSendToIpee){
            return false;
        }
        final IpeeInfoModel info = CommunicationHandler.getInstance().ipeeGetInfo();
        if(info!=null) {
            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    ipeeGetInfoFrequency.setText(String.valueOf(info.calFlushDuration));
                    ipeeGetInfoReferenceValue.setText(String.valueOf(info.adcCalValue));
                    ipeeGetInfoMeasuredValue.setText(String.valueOf(info.checkAdcValue));
                }
            });
            return true;
        }
        return false;
    }

    void setOnClickListeners(){
        getInfoReloadValuesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the clicked view stops a second reload thread from starting while one
                // is still running.
                v.setClickable(false);
                getInfoReloadValuesBtnStatusIcon.setImageResource(R.drawable.check_busy);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Three attempts, sleeping 200 ms after each failure including the last,
                        // so a device that never answers shows the error icon after about 600 ms
                        // plus the time of the calls themselves.
                        for(int i = 0;i<3;i++){
                            if(loadGetInfoValues()){
                                runOnUiThread (new Runnable() {
                                    @Override
                                    public void run() {
                                        getInfoReloadValuesBtnStatusIcon.setImageResource(R.drawable.check_ok);
                                        v.setClickable(true);
                                    }
                                });
                                // Returning here skips the error post below, so exactly one status
                                // icon is set per click.
                                return;
                            }else{
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    // An interrupt only prints the stack trace; the loop goes on
                                    // with the next attempt.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reached only after all three attempts failed.
                        runOnUiThread (new Runnable() {
                            @Override
                            public void run() {
                                getInfoReloadValuesBtnStatusIcon.setImageResource(R.drawable.check_error);
                                v.setClickable(true);
                            }
                        });
                    }
                }).start();

            }
        });
    }

    //ACTIVITY TEMPLATE MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_about:
                createAboutPopup();
                break;
            case R.id.action_help:
                goToHelpPage();
                break;
            // The disconnect item does nothing when no UART service exists.
            case R.id.action_disconnect:
                if (BlueFlush.getInstance().getUartService() != null) {
                    disconnectPopup();
                }
                break;
            // Only the home item returns true directly; the others fall through to the superclass
            // result.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // ---------------------------CREATE DIALOG POPUPS---------------------------

    private void disconnectPopup() {
        AlertDialog.Builder builder = DialogBuilder.createDisconnectDialogBuilder(this);
        builder.setPositiveButton(R.string.dialog_disconnect_pos_btn,
                new DialogInterface.OnClickListener() {

                    // The disconnect is sent only when a UART service exists. Unlike
                    // FirmwareUpdater, this screen stays open afterwards.
                    public void onClick(DialogInterface dialog, int which) {
                        UartService mService = BlueFlush.getInstance().getUartService();
                        if (mService != null) {
                            CommunicationHandler.getInstance().sendUserDisconnect();
                            mService.close();
                        }
                    }
                });

        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing and cancel
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void goToHelpPage() {
        AlertDialog.Builder builder = DialogBuilder.createHelpDialogBuilder(this);

        builder.setPositiveButton(R.string.dialog_go_to_help_pos_btn,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Uri webpage = Uri.parse(getString(R.string.help_url));
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        // Launches only when some activity can handle the help link, which avoids
                        // ActivityNotFoundException.
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                });

        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing and cancel
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void createAboutPopup() {

        AlertDialog dialog = DialogBuilder.createAboutDialog(this);
        dialog.show();
    }

}
