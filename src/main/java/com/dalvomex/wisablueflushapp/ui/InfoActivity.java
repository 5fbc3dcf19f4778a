/*
 * Shows the info screen, either as the first screen at app start or opened from elsewhere,
 * depending on the "firstStart" boolean extra. That flag hides the back arrow on first start and
 * decides whether the start button opens SearchActivity or just returns. Help and about dialogs
 * are built through DialogBuilder.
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

import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		CustomActionBar.createCustomActionBarWithTitle(this, R.string.info_activity_actionbar_title);
		// getExtras() is used without a null check, so the launching intent must carry extras. A
		// missing "firstStart" key reads as false.
		boolean appLaunch = getIntent().getExtras().getBoolean(
				"firstStart");
		if (!appLaunch) {
			// dont display back button on first start
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Reads the same flag again. On first start it opens SearchActivity marked with APP_LAUNCH
	 * true and leaves this activity on the back stack; otherwise finish returns to the caller.
	 */
	public void startSearch(View view) {
		boolean appLaunch = getIntent().getExtras().getBoolean(
				"firstStart");
		if (appLaunch) {
			Intent searchIntent = new Intent(InfoActivity.this,
					SearchActivity.class);
			searchIntent.putExtra("APP_LAUNCH", true);
			startActivity(searchIntent);
		} else {
			finish();
		}
	}
	
	// ACTIVITY TEMPLATE MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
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
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------CREATE DIALOG POPUPS---------------------------

	private void goToHelpPage() {
		// Title, icon and message come from DialogBuilder; only the buttons are added here.
		AlertDialog.Builder builder = DialogBuilder.createHelpDialogBuilder(this);

		builder.setPositiveButton(R.string.dialog_go_to_help_pos_btn,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Uri webpage = Uri.parse(getString(R.string.help_url));
						Intent webIntent = new Intent(Intent.ACTION_VIEW,
								webpage);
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
