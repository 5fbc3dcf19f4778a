/*
 * Checks that the colour picker starts at the controller's stored colour and sends previews while
 * the user picks. The picked colour is written to the controller when the user leaves with back or
 * disconnects.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;

import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.SearchActivity;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;

import standin.Phone;

/** The LED colour is previewed while picked and stored on leaving. */
public class ColorTest extends AppTest {

    @Test
    public void theWheelStartsAtTheDeviceColourPreviewsThePickAndStoresItOnLeaving() throws Exception {
        controller.colorRed = 0x20;
        controller.colorGreen = 0x80;
        controller.colorBlue = 0xC0;
        connect();
        click(R.id.MainMenuActivityColorBtn);
        ColorPicker picker = view(R.id.picker);
        // 0x20, 0x80 and 0xC0 combine as 0x2080C0 once the alpha byte is masked off.
        assertEquals(0x2080C0, picker.getColor() & 0xFFFFFF);
        run(300);
        assertEquals(0x2080C0, controller.previewColor);
        menu(R.id.action_about);
        // Clearing the value and sleeping in real time, without running the phone's looper, shows
        // the preview is sent again even while the About screen is on top.
        controller.previewColor = -1;
        Thread.sleep(300);
        assertEquals(0x2080C0, controller.previewColor);

        picker.setColor(Color.rgb(0xFF, 0x40, 0x00));
        Thread.sleep(300);
        assertEquals(0xFF4000, controller.previewColor);
        // Leaving with back writes the picked colour as the stored red, green and blue values.
        Phone.top().onBackPressed();
        waitFor(MainMenuActivity.class);
        assertEquals(0xFF, controller.colorRed);
        assertEquals(0x40, controller.colorGreen);
        assertEquals(0x00, controller.colorBlue);
    }

    @Test
    public void disconnectingStoresThePickedColourAndClosesTheLink() throws Exception {
        connect();
        click(R.id.MainMenuActivityColorBtn);
        ColorPicker picker = view(R.id.picker);
        picker.setColor(Color.rgb(0x00, 0xFF, 0x80));
        Thread.sleep(300);
        // Turning advertising off keeps the controller from being found again, so the app stays on
        // the search screen after disconnecting.
        controller.advertising = false;
        menu(R.id.action_disconnect);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x00FF80, (controller.colorRed << 16) | (controller.colorGreen << 8) | controller.colorBlue);
        // The settings write, 0x1F, has to reach the controller before command 0x12 ends the link.
        assertTrue(controller.received.lastIndexOf(0x1F) < controller.received.lastIndexOf(0x12));
        waitFor(SearchActivity.class);
    }
}
