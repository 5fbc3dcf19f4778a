/*
 * Shows the connected device's debug state as plain text in a single TextView, read from the
 * shared CommunicationHandler instance. onCreate sets up the back-arrow action bar, fills the text
 * once right away and schedules one more refresh five seconds later. getNewLogData formats each
 * DebugInfoModel field into one line of text.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Model.DebugInfoModel;
import com.dalvomex.wisablueflushapp.R;

public class debugLogActivity extends Activity {

    /**
     * Set in onCreate before the first getNewLogData call, which dereferences it.
     */
    CommunicationHandler communicationHandler;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_log);
        CustomActionBar.createCustomActionBarWithTitle(this, R.string.title_activity_debug_log);
        // Home-as-up makes the back arrow send android.R.id.home, which onOptionsItemSelected
        // turns into finish().
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        communicationHandler = CommunicationHandler.getInstance();

        textView = (TextView)findViewById(R.id.logTextView);
        // The View argument is never read, so null is passed.
        getNewLogData(null);

        // The Handler is made on the UI thread, so the runnable can call setText; it runs once
        // after 5000 ms and does not repeat.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getNewLogData(null);

            }
        }, 5000);
    }

    public void getNewLogData(View v){
        DebugInfoModel model = communicationHandler.getDebugInfo();
        // A null model leaves the text as it was, so a failed read keeps the older values on
        // screen.
        if(model != null){
            String builder = "State: " + model.state + "\n";
            builder += "Interval timer: " + model.intervalTimer + "\n";
            builder += "vacation mode active: " + (model.vacationModeActive ? "true" : "false") + "\n";
            builder += "vacation timer: " + model.vacationTimer + "\n";
            builder += "recalibrate timer: " + model.recalibrateTimer + "\n";

            builder += "far power: " + model.farPower + "\n";
            builder += "last far measurement: " + model.lastFarMeasurement + "\n";
            builder += "last Left measurement: " + model.lastCloseLeftMeasurement + "\n";
            builder += "last Right measurement: " + model.lastCloseRightMeasurement + "\n";
            builder += "variable far threshold: " + model.varFarThreshold + "\n";

            builder += "sensor wake failures: " + model.sensorWakeFailures + "\n";
            builder += "sensor config failures: " + model.sensorConfigFailures + "\n";

            builder += "firmware version: " + model.versionMajor + "." + model.versionMinor + "." + model.versionRevision + "." + model.versionBeta;

            textView.setText(builder);
        }
    }


    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                return true;
            }

            if (id == android.R.id.home) {
                finish();
                return true;
            }

            // Any other item goes to the default Activity handling.
            return super.onOptionsItemSelected(item);
    }
}
