/*
 * Replaces an activity's action bar with a custom layout holding either a title text or a logo
 * image, kept centred on the screen, and tints the status bar. Both builder methods set the custom
 * view first, since the title or image views they then look up by id live inside that layout. They
 * then register a layout listener that moves the view to the screen middle each time layout runs.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvomex.wisablueflushapp.R;

public class CustomActionBar {

    public static void createCustomActionBarWithTitle(final Activity activity, int titleID) {
        try {
            activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            activity.getActionBar().setCustomView(R.layout.custom_actionbar_layout_centered_title);
        } catch (NullPointerException npe) {
        }
        CustomActionBar.setStatusBarBackgroundColor(activity, R.color.statusBarColor);

        // These lookups succeed only when the custom view was set above; if the action bar was
        // missing they find no view.
        final TextView actionBarTitle = (TextView) activity.findViewById(R.id.customActionBarTitle);
        final View parentLayout = activity.findViewById(R.id.customActionBarParentLayout);
        actionBarTitle.setText(activity.getString(titleID));

        //make sure title is centered in the action bar
        final Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        actionBarTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Screen half-width minus half the title width, less the parent's own offset,
                // because setX is relative to the parent; for example screen 1080, title 300 wide,
                // parent at x 40 gives 540 - 150 - 40 = 350.
                actionBarTitle.setX(point.x / 2 - actionBarTitle.getWidth() / 2 - parentLayout.getX());
            }
        });

    }

    public static void createCustomActionBarWithImage(Activity activity, int imgID) {
        try {
            activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            activity.getActionBar().setCustomView(R.layout.custom_actionbar_layout_centered_logo);

        } catch (NullPointerException npe) {

        }
        CustomActionBar.setStatusBarBackgroundColor(activity, R.color.statusBarColor);

        final ImageView actionBarImage = (ImageView) activity.findViewById(R.id.customActionBarImg);
        final View parentLayout = activity.findViewById(R.id.customActionBarParentLayout);
        actionBarImage.setImageResource(imgID);

        //make sure image is centered in the action bar
        final Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        actionBarImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Same centring as for the title: with screen 720, image 200 wide and parent at 0
                // the image goes to 360 - 100 = 260.
                actionBarImage.setX(point.x / 2 - actionBarImage.getWidth() / 2 - parentLayout.getX());
            }
        });
    }

    /**
     * Takes a colour resource id, not a colour value; it is resolved with ContextCompat before
     * use.
     */
    public static void setStatusBarBackgroundColor(Activity activity, int color) {
        // statusBarColor is used only for >=v21
        Window window = activity.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A translucent status bar would ignore the colour set below, so that flag is cleared
            // first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw the system bar backgrounds itself for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, color));
        }
    }
}
