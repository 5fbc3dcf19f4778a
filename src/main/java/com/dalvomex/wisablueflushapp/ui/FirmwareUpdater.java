/*
 * Runs a firmware update on the connected device and shows its progress. At creation it picks a
 * firmware file record from the database, registers a progress listener on the shared BlueFlush
 * singleton, starts that singleton's updater task and sets a color wheel spinning. The file comes
 * from the device's current channel when its version compares at or above the minimum supported
 * one, falling back to the default channel. Otherwise it comes straight from the default channel.
 * Listener callbacks rewrite the progress text and open the result dialog. onDestroy clears the
 * listener and stops the task, and the menu offers about, help and disconnect dialogs.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.ChannelDataModel;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DataStorage;
import com.dalvomex.wisablueflushapp.util.FirmwareManager;

public class FirmwareUpdater extends Activity {

	public static final String TAG = "FirmwareUpdater";

	/**
	 * Written by the progress callback and by firmwareUpdateDialog, so it always shows the latest
	 * status or the final outcome.
	 */
	private TextView updateProgressTextView;
	/**
	 * Kept as a field only so onDestroy can cancel it; each firmwareUpdateDialog call replaces the
	 * reference.
	 */
	AlertDialog dialogFirmwareUpdated;
	private RotateAnimation colorWheelAnimation;
	private BlueFlush blueFlush = BlueFlush.getInstance();
	/**
	 * Stays null when device info or channel data is missing or the channel switch fails, and is
	 * handed to startUpdaterTask as it is.
	 */
	private FirmwareManager.FirmwareFileModel dbFileInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_updater);
		Log.d(TAG, "onCreate firmwareUpdater");

		// Keeps the display on for as long as this activity's window is visible, which covers the
		// whole update.
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// getActionBar can return null, and the exception is swallowed so the rest of onCreate
		// still runs.
		try {
			getActionBar().hide();
		} catch (NullPointerException e) {
		}

		updateProgressTextView = (TextView) findViewById(R.id.firmware_updater_activity_progress_txtview);

		CommunicationHandler commHandler = CommunicationHandler.getInstance();
		FirmwareManager firmwareMgr = FirmwareManager.getInstance(this);

		DeviceInfoModel deviceInfoModel = commHandler.getDeviceInfo();
		if (deviceInfoModel != null) {
			// Any comparison result of zero or more counts as compatible; a negative result skips
			// channel data and loads the default channel's file.
			boolean compatibleVersion = DataStorage.getInstance()
					.compareToMinimumSupportedVersion(
							deviceInfoModel.versionMajor,
							deviceInfoModel.versionMinor,
							deviceInfoModel.versionRevision,
							deviceInfoModel.versionBeta) >= 0;

			if (compatibleVersion) {
				ChannelDataModel channelDataModel = commHandler.getChannelData();

				if (channelDataModel != null) {
					dbFileInfo = firmwareMgr
							.getLastFirmwareInfoForChannelFromDb(channelDataModel.channelId);

					//Fallback if no file is found for current channel --> load for default channel 
					if (dbFileInfo == null) {
						// A nonzero return counts as failure: for example err = 0 loads the
						// default channel's file, while err = 3 opens the failure dialog and
						// leaves dbFileInfo null.
						int err = commHandler.setChannelId(firmwareMgr.getDefaultFirmwareChannelId());
						boolean error = err != 0;
						if(error){
							//Error occurs
							firmwareUpdateDialog(false);
						}else{
							//Update successful.
							//Load file for the default channel
							dbFileInfo = firmwareMgr.getLastFirmwareInfoForChannelFromDb(firmwareMgr.getDefaultFirmwareChannelId());
						}
						
					}
						
				} else {
					// no channel data available
					firmwareUpdateDialog(false);
				}
			}else {
				//load default channel file
				dbFileInfo = firmwareMgr
						.getLastFirmwareInfoForChannelFromDb(firmwareMgr.getDefaultFirmwareChannelId());
			}

		} else {
			// no device info available
			firmwareUpdateDialog(false);
		}

		// The callbacks write straight into this activity's views and dialog, which is why
		// onDestroy must clear this listener.
		blueFlush.setFirmwareUpdateProgressListener(new BlueFlush.FirmwareUpdateListener() {

			@Override
			public void onProgressUpdatedListener(int progressInPercent) {
				// For progressInPercent = 42 this shows the progress string, a space and "42%".
				updateProgressTextView.setText(getString(R.string.firmware_updater_activity_progress)
						+ " " + progressInPercent + "%");
			}

			@Override
			public void onFirmwareUpdated(boolean success) {
				Log.i(TAG, "onFirmwareUpdated() called");
				firmwareUpdateDialog(success);
			}
		});

		// An exception from starting the task ends the update as failed.
		try {
			blueFlush.startUpdaterTask(dbFileInfo, getApplicationContext());
		} catch (Exception ex) {
			firmwareUpdateDialog(false);
		}

		startColorWheelAnimation();
	}

	/**
	 * Sets the status text and message by outcome. Both buttons close the UART service when it
	 * exists. Reconnect first sends a user disconnect and finishes only this activity. Close sends
	 * nothing and uses finishAffinity to finish every activity below this one in the task.
	 */
	private void firmwareUpdateDialog(boolean success) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);

		if (success) {
			updateProgressTextView.setText(getString(R.string.firmware_updater_activity_update_complete));
			builder.setMessage(R.string.firmware_updater_activity_firmware_update_dialog_txt_positive);
		} else {
			updateProgressTextView.setText(getString(R.string.firmware_updater_activity_update_failed));
			builder.setMessage(R.string.firmware_updater_activity_firmware_update_dialog_txt_negative);
		}
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.firmware_updater_activity_firmware_update_dialog_title);
		builder.setPositiveButton(
				R.string.firmware_updater_activity_firmware_update_dialog_reconnect_btn,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						UartService mService = BlueFlush.getInstance()
								.getUartService();
						CommunicationHandler.getInstance().sendUserDisconnect();
						if (mService != null) {
							mService.close();
						}
						finish();
					}
				});

		builder.setNegativeButton(
				R.string.firmware_updater_activity_firmware_update_dialog_close_btn,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						UartService mService = BlueFlush.getInstance()
								.getUartService();
						if (mService != null) {
							mService.close();
						}
						finishAffinity();
					}
				});
		// Created before the outside-touch rule is applied so the rule is set on this dialog
		// instance.
		dialogFirmwareUpdated = builder.create();
		// Sets the popup not to close if the user touches outside of it
		dialogFirmwareUpdated.setCanceledOnTouchOutside(false);
		dialogFirmwareUpdated.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume firmwareUpdater");
		
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause firmwareUpdater");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy firmwareUpdater");

		// The listener is cleared before the task stops, so no callback set here is left pointing
		// at this destroyed activity.
		blueFlush.setFirmwareUpdateProgressListener(null);
		blueFlush.stopUpdaterTask();

		// Cancelling keeps the result dialog's window from staying attached after the activity is
		// gone.
		if (dialogFirmwareUpdated != null) {
			dialogFirmwareUpdated.cancel();
		}

	}

	public void startColorWheelAnimation() {
		ImageView colorWheelImage = (ImageView) findViewById(R.id.firmware_updater_activity_colorwheel_img);
		// Rotates a full turn about the image's center; with 4000 ms per turn and a linear
		// interpolator that is 90 degrees per second, repeated without end.
		colorWheelAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		colorWheelAnimation.setInterpolator(new LinearInterpolator());
		colorWheelAnimation.setRepeatCount(Animation.INFINITE);
		colorWheelAnimation.setDuration(4000);
		colorWheelImage.startAnimation(colorWheelAnimation);
	}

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

	/**
	 * Yes sends a user disconnect, then, only when a UART service exists, closes it, shows a long
	 * communication error toast and finishes this activity. The negative button only dismisses.
	 */
	private void disconnectPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.dialog_disconnect_title);
		builder.setMessage(R.string.dialog_disconnect_message);
		builder.setPositiveButton(R.string.dialog_disconnect_pos_btn,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						UartService mService = BlueFlush.getInstance()
								.getUartService();
						CommunicationHandler.getInstance().sendUserDisconnect();
						if (mService != null) {
							mService.close();
							Toast.makeText(FirmwareUpdater.this,
									getString(R.string.communicationError_toast),
									Toast.LENGTH_LONG).show();
							finish();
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.dialog_go_to_help_title);
		builder.setMessage(R.string.dialog_go_to_help_message);
		builder.setPositiveButton(R.string.dialog_go_to_help_pos_btn,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Uri webpage = Uri.parse(getString(R.string.help_url));
						Intent webIntent = new Intent(Intent.ACTION_VIEW,
								webpage);
						// Starting only when an activity resolves the intent avoids
						// ActivityNotFoundException on devices with no handler for the help link.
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
	
	/**
	 * Inflates the about layout with no parent into a dark dialog. Setting an empty click listener
	 * on its body makes that view clickable while doing nothing.
	 */
	private void createAboutPopup() {

		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.about_popup, null);
		AlertDialog.Builder aboutBox = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		aboutBox.setIcon(android.R.drawable.ic_dialog_info);
		aboutBox.setTitle("About");
		aboutBox.setView(popupView);
		popupView.findViewById(R.id.about_popup_clickable_body)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		AlertDialog dialog = aboutBox.create();
		dialog.show();
	}
}
