/*
 * Builds dark-themed alert dialogs for the app. Three methods return builders that have not been
 * shown, so callers can add buttons first; createAboutDialog returns a finished dialog. The about
 * dialog inflates a layout and fills in a contact link, the app version name, and the last
 * firmware check time and status read from the FirmwareManager singleton. It closes when the user
 * taps outside it.
 */
package com.dalvomex.wisablueflushapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.R;

public class DialogBuilder {

    /**
     * Creates Alert Dialog with given resources
     * @param title Title of the dialog
     * @param message Message of the dialog
     * @param context Context to be used for creating this dialog
     * @return Alert dialog builder to be used
     */
    public static AlertDialog.Builder createAlertDialog(String title, String message, Context context) {
        // Returns the builder rather than a dialog so the caller can still add buttons and
        // listeners before create or show.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    /**
     * Uses the same theme and icon as createAlertDialog, but takes the title and message from
     * string resources.
     */
    public static AlertDialog.Builder createDisconnectDialogBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_disconnect_title);
        builder.setMessage(R.string.dialog_disconnect_message);
        return builder;
    }

    public static AlertDialog.Builder createHelpDialogBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_go_to_help_title);
        builder.setMessage(R.string.dialog_go_to_help_message);
        return builder;
    }

    /**
     * Creates about page pop up
     * @param context Context to be used for creating this dialog
     * @return About dialog
     */
    public static AlertDialog createAboutDialog(final Context context) {
        // Inflating with a null root means the layout root's own layout attributes are not applied
        // against a parent.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.about_popup, null);

        // Find the elements to be subscribed to events and filled in
        TextView contactAddressView = (TextView) customView.findViewById(R.id.about_contact_address);
        TextView versionTextView = (TextView) customView.findViewById(R.id.about_app_version_detail);
        TextView updateResultTextView = (TextView) customView.findViewById(R.id.about_last_server_check_detail);
        TextView updateErrorTextView = (TextView) customView.findViewById(R.id.about_last_server_check_result_detail);

        // Set the contact clickable url link style and click listener action
        contactAddressView.setText(context.getString(R.string.about_contact_link_name));
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline so
        // the text looks like a link.
        contactAddressView.setPaintFlags(contactAddressView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // getColor with a Theme argument exists only from API 23; older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contactAddressView.setTextColor(context.getResources().getColor(R.color.colorPrimary, null));
        } else {
            contactAddressView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }
        contactAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri weburi = Uri.parse(context.getString(R.string.about_contact_url));
                Intent goWeb = new Intent(Intent.ACTION_VIEW, weburi);
                // resolveActivity returns null when no installed app can view the URI; in that
                // case the tap does nothing instead of throwing ActivityNotFoundException.
                if (goWeb.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(goWeb);
                }
            }
        });

        // Set app's version
        try {
            // Reads this app's own package info. If NameNotFoundException is thrown, the version
            // shows "-".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            versionTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionTextView.setText("-");
        }

        FirmwareManager firmwareManager = FirmwareManager.getInstance(context);

        // Set the follow related texts
        // Last update check
        updateResultTextView.setText(firmwareManager.getGetFirmwareLastDatetime());
        // Last update status
        String updateStatusText = firmwareManager.getGetFirmwareError() + "(" + firmwareManager.getGetFirmwareErrorCode() + ")";
        // The status is the error text followed by its code in parentheses, so error text E with
        // code 3 shows as E(3).
        updateErrorTextView.setText(updateStatusText);


        // Create and fill in the dialog and return it
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setTitle(R.string.dialog_about_title);
        dialogBuilder.setView(customView);

        // Set touch listener
        View bodyView = customView.findViewById(R.id.about_popup_clickable_body);
        // The empty listener makes the body clickable, so taps on it are consumed and do nothing.
        bodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do nothing
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        // Touches outside the dialog window dismiss it.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
