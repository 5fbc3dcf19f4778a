/*
 * Screen that reads the auto-flush thresholds from the device, lets the user edit them and writes
 * them back. loadValues fetches a model through the shared CommunicationHandler and fills three
 * fields. A TextWatcher on each field copies every edit straight into that same model, so the
 * model is the only state that Save sends. Save stays disabled until a load succeeds, and saving
 * forces the range mode to custom. A MinMaxFilter on each field drops typed text that would make
 * the number fall outside 1 to 65535.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Model.AutoFlushThresholdsModel;
import com.dalvomex.wisablueflushapp.R;

public class AutoFlushThresholdsActivity extends Activity {

    final String TAG = AutoFlushThresholdsActivity.class.getSimpleName();
    /**
     * Null until a load succeeds. The three watchers, the save handler and loadValues all share
     * this one instance.
     */
    AutoFlushThresholdsModel autoFlushThresholdsModel = null;
    /**
     * Shared singleton used both for the read in loadValues and for the write on save.
     */
    CommunicationHandler communicationHandler = CommunicationHandler.getInstance();

    TextView textViewLastFarMeasurement;
    EditText editTextThresholdPersonOn;
    EditText editTextThresholdPersonOff;
    Button btnLoadThresholds;
    Button btnSaveThresholds;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_distance_thresholds_settings);
        CustomActionBar.createCustomActionBarWithTitle(this, R.string.auto_flush_thresholds_activity_actionbar_title);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        this.textViewLastFarMeasurement = (TextView) this.findViewById(R.id.autoFlushThresholdsLastFarMeasurement);
        this.editTextThresholdPersonOn = (EditText) this.findViewById(R.id.autoFlushThresholdsPersonOn);
        this.editTextThresholdPersonOff = (EditText) this.findViewById(R.id.autoFlushThresholdsPersonOff);
        this.btnLoadThresholds = (Button) this.findViewById(R.id.auto_flush_thresholds_btn_load);
        this.btnSaveThresholds = (Button) this.findViewById(R.id.auto_flush_thresholds_btn_save);

        // Save stays off until loadValues receives a model, so a first Save never runs without
        // one.
        this.btnSaveThresholds.setEnabled(false);

        // Each field gets its own filter instance with the same inclusive range of 1 to 65535.
        textViewLastFarMeasurement.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});
        editTextThresholdPersonOn.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});
        editTextThresholdPersonOff.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});

        this.textViewLastFarMeasurement.addTextChangedListener(new TextWatcher() {

            // Every text change, including the setText calls in loadValues, writes the new value
            // back into the model, once one is loaded; an empty field stores 0.
            @Override
            public void afterTextChanged(Editable s) {

                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded thresholds there is no model to write into.
                if(autoFlushThresholdsModel == null)
                {
                    return;
                }
                if(s.length() != 0)
                {
                    autoFlushThresholdsModel.lastFarMeasurement = Integer.parseInt(s.toString());
                }
                else
                {
                    autoFlushThresholdsModel.lastFarMeasurement = 0;
                }
                Log.d(TAG, "Last far measurement: " + autoFlushThresholdsModel.lastFarMeasurement);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        this.editTextThresholdPersonOn.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded thresholds there is no model to write into.
                if(autoFlushThresholdsModel == null)
                {
                    return;
                }
                if(s.length() != 0)
                {
                    // If the parse fails, personOn keeps its previous value and the error is only
                    // logged.
                    try {
                        autoFlushThresholdsModel.personOn = Integer.parseInt(s.toString());
                    }
                    catch(NumberFormatException nfe)
                    {
                        Log.d("format error", nfe.getMessage());
                    }
                }
                else
                {
                    autoFlushThresholdsModel.personOn = 0;
                }
                Log.d(TAG, "Person on: " + autoFlushThresholdsModel.personOn);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        this.editTextThresholdPersonOff.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded thresholds there is no model to write into.
                if(autoFlushThresholdsModel == null)
                {
                    return;
                }
                if(s.length() != 0)
                {
                    autoFlushThresholdsModel.personOff = Integer.parseInt(s.toString());
                }
                else
                {
                    autoFlushThresholdsModel.personOff = 0;
                }
                Log.d(TAG, "Person off: " + autoFlushThresholdsModel.personOff);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        this.btnLoadThresholds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(TAG, "loadThresholds");
                loadValues();
            }
        });

        this.btnSaveThresholds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "saveThresholds");

                // Hide the keyboard before sending data...
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // -1 is the code shown when no model is loaded, because no send is tried in that
                // case.
                int errorCode = -1;
                if(autoFlushThresholdsModel != null)
                {
                    // Saving hand-entered thresholds always marks the range mode as custom. In
                    // RoomSize's order, ROOM_SIZE_CUSTOM has ordinal 3.
                    autoFlushThresholdsModel.autoFlushRangeMode = (byte)AutoFlushThresholdsModel.RoomSize.ROOM_SIZE_CUSTOM.ordinal();
                    errorCode = communicationHandler.setAutoFlushThresholds(autoFlushThresholdsModel);
                    // 0 means the device accepted the values; the screen then closes at once.
                    if(errorCode == 0)
                    {
                        Toast.makeText(getApplicationContext(), "Saved...", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    // The device rejected the thresholds as an invalid configuration
                    if(errorCode == BlueFlush.COMM_ANSWER_INVALID_VALUE)
                    {
                        Toast.makeText(getApplicationContext(), "Invalid configuration!", Toast.LENGTH_LONG).show();
                    }
                }

                // Reached for every non-zero code and also when there is no model. An
                // invalid-value answer therefore shows this toast after the one above.
                Toast.makeText(getApplicationContext(), "Failed to save thresholds[" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        });

        // Initial read when the screen opens. The Load button repeats it, which replaces the model
        // and so discards unsaved edits.
        loadValues();
    }

    /**
     * Returns true only when a model was received and shown in the fields; otherwise it returns
     * false.
     */
    private boolean loadValues()
    {
        try{

            // The model is assigned before the setText calls so the watchers, which skip while the
            // model is null, copy the shown values into this fresh model. A null result also
            // clears any earlier model, so later edits are dropped and Save reports -1 until a
            // load succeeds.
            autoFlushThresholdsModel = communicationHandler.getAutoFlushThresholds();
            if(autoFlushThresholdsModel != null)
            {
                textViewLastFarMeasurement.setText(String.valueOf(autoFlushThresholdsModel.lastFarMeasurement));
                editTextThresholdPersonOn.setText(String.valueOf(autoFlushThresholdsModel.personOn));
                editTextThresholdPersonOff.setText(String.valueOf(autoFlushThresholdsModel.personOff));

                btnSaveThresholds.setEnabled(true);

                return true;
            }
        }
        catch(Error e)
        {
            // Only Error and its subclasses are caught here and shown as an unsupported feature.
            // An Exception from the handler is not caught in this method.
            Toast.makeText(getApplicationContext(), "Unsupported feature [" + e.getMessage() + "]", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar back arrow set up in onCreate closes the screen without saving.
        if (id == android.R.id.home)  {
            AutoFlushThresholdsActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * InputFilter that checks the field's whole prospective text, not just the typed characters,
     * against an inclusive numeric range.
     */
    public class MinMaxFilter implements InputFilter {

        private int mMin;
        private int mMax;

        public MinMaxFilter(int min, int max) {
            mMin = min;
            mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Check the text as it would read after the edit
                String result = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString();
                // E.g. with the field at "6553", typing "6" at the end gives "65536", which is
                // above 65535, so the digit is dropped. Typing "-" or a letter fails to parse and
                // is dropped too.
                int input = Integer.parseInt(result);
                if (isInRange(mMin, mMax, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // Returning null keeps the edit as typed, while an empty string replaces the inserted
            // text with nothing. A deletion inserts nothing, so it is never blocked and can leave
            // the field empty.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order and is inclusive at both ends; e.g. (1, 65535, 0)
            // is false and (1, 65535, 65535) is true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
