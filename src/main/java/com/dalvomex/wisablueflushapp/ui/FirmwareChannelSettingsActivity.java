/*
 * Shows the firmware channels the connected device can switch to, sends a chosen channel to the
 * device, and redeems invite codes that unlock more channels. onCreate registers the activity as a
 * FirmwareManager listener and starts a server check. Each channel-updated or update-UI callback
 * then runs refreshTableContent, which rebuilds firmwareList from the manager, pulls the device's
 * current channel out into deviceFirmwareChannel, puts the default channel first and redraws the
 * list. The device's channel data is read once in onCreate and shared by the list filter, the
 * click handler and the header text. A redeemed invite stores the returned token and starts a new
 * firmware check, so newly unlocked channels reach the list through the same listener path.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.Server.RetrofitClient;
import com.dalvomex.wisablueflushapp.Communication.Server.models.GetChannelToken.GetChannelToken;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.ChannelDataModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.ui.CustomUIElements.NonScrollListView;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;
import com.dalvomex.wisablueflushapp.util.FirmwareChannelTokenManager;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements FirmwareManager.FirmwareManagerListener so the manager can push list refreshes into
 * the screen.
 */
public class FirmwareChannelSettingsActivity extends Activity implements FirmwareManager.FirmwareManagerListener
{
    public static final int STABLE_CHANNEL_ID_WILDCARD = 0;
    public static final String TAG = FirmwareChannelSettingsActivity.class.getSimpleName();
    /**
     * Backing list handed to the adapter. loadData changes it in place with clear and addAll.
     * Assigning a new list would leave the adapter showing the old one.
     */
    List<FirmwareManager.FirmwareFileModel> firmwareList = new LinkedList<>();

    /**
     * Snapshot taken once in onCreate. A channelId of 0 is treated throughout as "the manager's
     * default channel" rather than as a real id.
     */
    ChannelDataModel channelDataModel;
    /**
     * Set only by a list tap and null until then. getView reads it to place the check mark, and
     * the change dialog sends its channelId.
     */
    FirmwareManager.FirmwareFileModel selectedFirmwareChannel;
    /**
     * Set by loadData when a list entry matches the device's channel. It is never cleared, so it
     * keeps an earlier match if a later load finds none.
     */
    FirmwareManager.FirmwareFileModel deviceFirmwareChannel;

    Button changeChannelButton;
    Button verifyUnlockCodeButton;
    TextView currentChannelTextview;
    NonScrollListView nonScrollListView;
    EditText inviteCodeEditText;
    ArrayAdapter changeChannelListViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_channel_settings);

        CustomActionBar.createCustomActionBarWithTitle(this, R.string.firmware_channel_settings_activity_title);
        // getActionBar can return null when the theme has no action bar. The resulting
        // NullPointerException is swallowed, so the screen still opens, just without the back
        // arrow.
        try
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        } catch (NullPointerException e)
        {
        }

        // The listener is added before the server check starts so that the check's completion
        // callbacks reach this activity.
        final FirmwareManager firmwareManager = FirmwareManager.getInstance(this);
        firmwareManager.addListener(this);
        firmwareManager.checkServerForNewFirmware();

        // Must be read before the first refreshTableContent, because loadData dereferences
        // channelDataModel.
        channelDataModel = CommunicationHandler.getInstance().getChannelData();

        changeChannelButton = (Button) findViewById(R.id.firmware_channel_settings_change_channel_button);
        verifyUnlockCodeButton = (Button) findViewById(R.id.firmware_channel_settings_invite_code_verify_button);
        inviteCodeEditText = (EditText) findViewById(R.id.firmware_channel_settings_invite_code_edit_text);
        currentChannelTextview = (TextView) findViewById(R.id.firmware_channel_settings_curret_channel_txt);

        // Stays disabled until a tap picks a channel that differs from the device's own.
        changeChannelButton.setEnabled(false);

        nonScrollListView = (NonScrollListView) findViewById(R.id.firmware_channel_settings_change_listview);

        changeChannelListViewAdapter = new ArrayAdapter<FirmwareManager.FirmwareFileModel>(this,
                R.layout.firmware_channel_settings_listview_entry,
                R.id.firmware_channel_settings_listview_entry_title,
                firmwareList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // super.getView inflates or recycles the row and fills the title from toString.
                // The lines below then overwrite the title and subtitle with the model's name and
                // version.
                View row = super.getView(position, convertView, parent);
                FirmwareManager.FirmwareFileModel model = firmwareList.get(position);

                TextView title = (TextView) row.findViewById(R.id.firmware_channel_settings_listview_entry_title);
                TextView subtitle = (TextView) row.findViewById(R.id.firmware_channel_settings_listview_entry_subtitle);
                ImageView selectIcon = (ImageView) row.findViewById(R.id.firmware_channel_settings_listview_select_icon);

                title.setText(model.channelName);
                subtitle.setText(model.fwVersion);

                // The check mark is matched by channelId rather than by object, so the selected
                // row still matches after firmwareList is rebuilt from the manager.
                if (selectedFirmwareChannel != null)
                {
                    if (model.channelId == selectedFirmwareChannel.channelId)
                    {
                        //Make check visible
                        selectIcon.setVisibility(View.VISIBLE);
                    } else
                    {
                        selectIcon.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    // Set explicitly because rows are recycled. A reused row that once held the
                    // check mark would otherwise keep it.
                    selectIcon.setVisibility(View.INVISIBLE);
                }

                return row;
            }
        };
        nonScrollListView.setAdapter(changeChannelListViewAdapter);

        nonScrollListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedFirmwareChannel = firmwareList.get(position);

                // Enables the button only if the pick differs from the device's channel, with id 0
                // mapped to the default. Example: the device reports 0 and the default is 2, so
                // picking 2 disables the button and picking 3 enables it. If the device reports 5,
                // only picking 5 disables it.
                if ((channelDataModel.channelId != STABLE_CHANNEL_ID_WILDCARD && selectedFirmwareChannel.channelId != channelDataModel.channelId) ||
                        (channelDataModel.channelId == STABLE_CHANNEL_ID_WILDCARD && selectedFirmwareChannel.channelId != firmwareManager.getDefaultFirmwareChannelId()))
                {
                    changeChannelButton.setEnabled(true);
                } else
                {
                    changeChannelButton.setEnabled(false);
                }

                // Redraws the list so the check mark moves to the tapped row.
                refreshTableContent();
            }
        });
        // Fills the list from data the manager already holds, before any server callback arrives.
        refreshTableContent();
    }

    /**
     * The button is enabled only after a tap, so selectedFirmwareChannel is set when this runs.
     */
    public void onChangeButtonClicked(View v)
    {
        AlertDialog.Builder dlg = DialogBuilder.createAlertDialog(
                getString(R.string.firmware_channel_settings_activity_change_channel_dialog_title),
                getString(R.string.firmware_channel_settings_activity_change_channel_dialog_msg),
                this);
        dlg.setPositiveButton(R.string.firmware_channel_settings_activity_change_channel_dialog_ok_button,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A return of 0 from setChannelId leads to a user disconnect, closing the
                        // UART service and finishing this screen. Any other return value does
                        // nothing more after the dialog closes.
                        if (CommunicationHandler.getInstance().setChannelId(selectedFirmwareChannel.channelId) == 0)
                        {
                            CommunicationHandler.getInstance().sendUserDisconnect();
                            handleCommunicationError();
                        }
                    }
                });
        dlg.setNegativeButton(R.string.firmware_channel_settings_activity_change_channel_dialog_cancel_button,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // User cancelled the dialog
                    }
                });

        AlertDialog d = dlg.create();
        // Taps outside the dialog do not dismiss it; the user must choose a button or press back.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    public void onInviteVerifyClicked(View v)
    {
        Log.i(TAG, "Verify button pressed");

        // Takes the entered text as it stands, with no trimming, and sends it even when empty.
        final String channelCode = inviteCodeEditText.getText().toString();
        getChannelTokenFromServer(channelCode);
    }

    private void getChannelTokenFromServer(final String channelCode)
    {
        try
        {
            // getText().toString() does not return null here, so this check passes for every
            // button press.
            if (channelCode != null)
            {
                // The request body is a JSON object with a single channelCode field.
                JSONObject jsonRequestParams = new JSONObject();
                jsonRequestParams.put("channelCode", channelCode);

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"), jsonRequestParams.toString());

                // enqueue sends the request asynchronously. On Android, Retrofit runs these
                // callbacks on the main thread by default, which lets them show dialogs directly.
                RetrofitClient.getClient(this).getChannelToken(body).enqueue(new Callback<GetChannelToken>()
                {
                    @Override
                    public void onResponse(Call<GetChannelToken> call, Response<GetChannelToken> response)
                    {
                        if (response.isSuccessful())
                        {
                            Log.e(TAG, "Code: " + response.code());

                            // On success the body is dereferenced without a null check. The token
                            // is stored together with the code that earned it.
                            FirmwareChannelTokenManager.saveNewChannelToken(channelCode, response.body().getChannelToken(), getApplicationContext());

                            AlertDialog.Builder dlg = DialogBuilder.createAlertDialog(
                                    getString(R.string.firmware_channel_settings_activity_invite_accepted_title),
                                    getString(R.string.firmware_channel_settings_activity_invite_accepted_msg),
                                    FirmwareChannelSettingsActivity.this);
                            dlg.setPositiveButton(R.string.firmware_channel_settings_activity_invite_accepted_button,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    });
                            AlertDialog d = dlg.create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();

                            // A new server check lets channels unlocked by the token arrive
                            // through firmwareManagerChannelUpdated or firmwareManagerUpdateUI.
                            FirmwareManager.getInstance(getParent()).checkServerForNewFirmware();
                        } else
                        {
                            AlertDialog.Builder dlg;
                            // 400 gets the "code rejected" dialog. 503 gets a maintenance notice.
                            // Every other status shows its number, so a 500 ends the message with
                            // "(500)".
                            if (response.code() == 400)
                            {
                                dlg = DialogBuilder.createAlertDialog(
                                        getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_title),
                                        getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_msg),
                                        FirmwareChannelSettingsActivity.this);
                            } else
                            {
                                String msg = "";
                                if (response.code() == 503)
                                {
                                    msg += getString(R.string.server_communication_error_server_in_maintenance);
                                    msg += "\n";
                                    msg += getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_msg_part_1);
                                } else
                                {
                                    msg += getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_msg_part_1);
                                    msg += "\n";
                                    msg += getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_msg_part_2);
                                    msg += "(" + response.code() + ")";
                                }

                                dlg = DialogBuilder.createAlertDialog(
                                        getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_title),
                                        msg,
                                        FirmwareChannelSettingsActivity.this);
                            }
                            dlg.setPositiveButton(R.string.firmware_channel_settings_activity_invite_failed_dialog_close_button,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    });
                            AlertDialog d = dlg.create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                            Log.e(TAG, "Status code wrong: ");
                        }
                    }

                    @Override
                    public void onFailure(Call<GetChannelToken> call, Throwable t)
                    {
                        t.printStackTrace();
                        Log.e(TAG, "onFailure: NO VALID RESPONSE RECEIVED");

                        String msg = "";
                        // A network failure has no HTTP status, so the message ends in "(-)" where
                        // the status number would otherwise go.
                        msg += getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_msg_part_1);
                        msg += getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_msg_part_2);
                        msg += "(-)";

                        AlertDialog.Builder dlg = DialogBuilder.createAlertDialog(
                                getString(R.string.firmware_channel_settings_activity_invite_failed_dialog_unknown_title),
                                msg,
                                FirmwareChannelSettingsActivity.this);
                        dlg.setPositiveButton(R.string.firmware_channel_settings_activity_invite_failed_dialog_close_button,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });
                        AlertDialog d = dlg.create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                });
            }
        } catch (JSONException e)
        {
            // If building the JSON fails, the error is only logged, no request is sent and the
            // user sees no dialog.
            e.printStackTrace();
        }
    }

    /**
     * loadData rebuilds the list, notifyDataSetChanged tells the adapter about it, and
     * invalidateViews forces the visible rows to redraw so their check marks update.
     */
    private void refreshTableContent()
    {
        loadData();
        changeChannelListViewAdapter.notifyDataSetChanged();
        nonScrollListView.invalidateViews();
    }

    private void loadData()
    {
        FirmwareManager firmwareManager = FirmwareManager.getInstance(this);

        // Refilled in place so the adapter keeps the same list reference.
        firmwareList.clear();
        firmwareList.addAll(firmwareManager.getLastFirmwareForAllChannels());

        // The device's own channel is shown separately and not offered in the list
        for (FirmwareManager.FirmwareFileModel channelModel : firmwareList)
        {
            // Removes the first entry that is the device's channel, with id 0 meaning the default
            // channel. Removing during the for-each is followed at once by break, so iteration
            // does not continue over the changed list.
            if (channelModel.channelId == channelDataModel.channelId ||
                    (channelModel.channelId == firmwareManager.getDefaultFirmwareChannelId() && channelDataModel.channelId == STABLE_CHANNEL_ID_WILDCARD))
            {
                deviceFirmwareChannel = channelModel;
                firmwareList.remove(channelModel);
                break;
            }
        }

        // Move the default channel to the top of the list
        for (FirmwareManager.FirmwareFileModel channelModel : firmwareList)
        {
            // Moves the default channel to index 0; for example, [A, B, Default] becomes [Default,
            // A, B]. The break again ends iteration right after the list changes.
            if (channelModel.channelId == firmwareManager.getDefaultFirmwareChannelId())
            {
                firmwareList.remove(channelModel);
                firmwareList.add(0, channelModel);
                break;
            }
        }

        // The header version comes from the device's reported numbers, not from the server's list.
        String deviceVerString = firmwareManager.getFormattedFirmwareVersionString(
                channelDataModel.versionMajor,
                channelDataModel.versionMinor,
                channelDataModel.versionRevision,
                channelDataModel.versionBeta);

        // The channel name is appended only when loadData matched the device's channel to a list
        // entry.
        if (deviceFirmwareChannel != null)
        {
            currentChannelTextview.setText(deviceVerString + " (" + deviceFirmwareChannel.channelName + ")");
        } else
        {
            currentChannelTextview.setText(deviceVerString);
        }
    }

    private int dummyDeviceChannelId()
    {
        return 1;
    }

    /**
     * Channel changes from the manager rebuild the list and the header.
     */
    @Override
    public void firmwareManagerChannelUpdated()
    {
        refreshTableContent();
    }

    /**
     * Nothing happens here; list refreshes arrive through the other two callbacks.
     */
    @Override
    public void firmwareManagerServerCheckDone()
    {
    }

    @Override
    public void firmwareManagerUpdateUI()
    {
        refreshTableContent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The manager would otherwise keep calling this closed screen back.
        FirmwareManager.getInstance(this).removeListener();
    }

    /**
     * Closes the UART service if one exists, then ends this activity. Both the channel change and
     * the disconnect menu action call it after sending a user disconnect.
     */
    public void handleCommunicationError()
    {
        UartService uartService = BlueFlush.getInstance().getUartService();
        if (uartService != null)
        {
            uartService.close();
        }
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Uses the shared default menu, which provides the about, disconnect and help actions.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_about:
                createAboutPopup();
                break;
            case R.id.action_disconnect:
                disconnectPopup();
                break;
            case R.id.action_help:
                goToHelpPage();
                break;
            // Home finishes the screen and returns true right away. The other cases break and fall
            // through to the superclass.
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void disconnectPopup()
    {
        AlertDialog.Builder dlg = DialogBuilder.createDisconnectDialogBuilder(this);
        dlg.setPositiveButton(R.string.dialog_disconnect_pos_btn,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Tells the device about the disconnect before closing the connection
                        // locally.
                        CommunicationHandler.getInstance().sendUserDisconnect();
                        handleCommunicationError();
                    }
                });
        dlg.setNegativeButton(R.string.dialog_disconnect_neg_btn,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // User cancelled the dialog
                    }
                });

        dlg.create().show();
    }

    private void goToHelpPage()
    {
        AlertDialog.Builder dlg = DialogBuilder.createHelpDialogBuilder(this);
        dlg.setPositiveButton(R.string.dialog_go_to_help_pos_btn,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Uri helpPage = Uri.parse(getString(R.string.help_url));
                        Intent openHelpPage = new Intent(Intent.ACTION_VIEW, helpPage);
                        // The help link opens only if some app can handle the view intent;
                        // otherwise the tap does nothing.
                        if (openHelpPage.resolveActivity(getPackageManager()) != null)
                        {
                            startActivity(openHelpPage);
                        }
                    }
                });
        dlg.setNegativeButton(R.string.dialog_go_to_help_neg_btn,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // User cancelled the dialog
                    }
                });

        dlg.create().show();
    }

    private void createAboutPopup()
    {
        // The dialog comes fully built from DialogBuilder and is shown as is.
        DialogBuilder.createAboutDialog(this).show();
    }
}
