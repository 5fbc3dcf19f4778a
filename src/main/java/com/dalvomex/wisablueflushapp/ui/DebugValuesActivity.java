/*
 * Debug screen that reads four numeric values from the device, lets the user edit them and writes
 * them back. loadValues fetches a DebugValuesModel through the shared CommunicationHandler, fills
 * the four fields and only then enables the save button. Each field has an input filter limiting
 * it to 1..65535 and a text watcher that copies its number straight into the loaded model, so
 * saving sends that model as edited. The Load button replaces the model and the fields with fresh
 * device values at any time.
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
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Model.DebugValuesModel;
import com.dalvomex.wisablueflushapp.R;

public class DebugValuesActivity extends Activity {
    final String TAG = "DebugValuesActivity";


    Button btnLoadValues;
    Button btnSaveValues;


    EditText debugValueA;
    EditText debugValueB;
    EditText debugValueC;
    EditText debugValueD;


    /**
     * The one object all four text watchers write into and the save button sends; it is replaced
     * on each load and stays null if loading fails.
     */
    DebugValuesModel deviceThresholdsModel = null;
    CommunicationHandler communicationHandler = CommunicationHandler.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_values);
        CustomActionBar.createCustomActionBarWithTitle(this, R.string.title_activity_configure_thresholds);
        //show back button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        debugValueA = (EditText) findViewById(R.id.debug_values_value_a);
        debugValueB = (EditText) findViewById(R.id.debug_values_value_b);
        debugValueC = (EditText) findViewById(R.id.debug_values_value_c);
        debugValueD = (EditText) findViewById(R.id.debug_values_value_d);

        btnLoadValues = (Button) findViewById(R.id.debug_values_btn_load);
        btnSaveValues = (Button) findViewById(R.id.debug_values_btn_save);
        // Stays disabled until a load succeeds, so a model exists before anything can be saved.
        btnSaveValues.setEnabled(false);



        // Runs before the filters and watchers are attached, so filling the fields here neither
        // filters the loaded values nor writes them back into the model.
        loadValues();


        //limit settings for EditText views
        debugValueA.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});
        debugValueB.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});
        debugValueC.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});
        debugValueD.setFilters(new InputFilter[]{new MinMaxFilter(1, 65535)});

        // store value A on change
        debugValueA.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded values there is no model to write into.
                if (deviceThresholdsModel == null) {
                    return;
                }
                // An empty field, left after the user deletes all digits, is stored as 0 even
                // though the filter never lets 0 be typed.
                if (s.length() != 0) {
                    deviceThresholdsModel.a = Integer.parseInt(s.toString());
                } else {
                    deviceThresholdsModel.a = 0;
                }
                Log.d(TAG, "ahfEco: " + deviceThresholdsModel.a);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // store value B on change
        debugValueB.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded values there is no model to write into.
                if (deviceThresholdsModel == null) {
                    return;
                }
                if (s.length() != 0) {
                    deviceThresholdsModel.b = Integer.parseInt(s.toString());
                } else {
                    deviceThresholdsModel.b = 0;
                }
                Log.d(TAG, "ahfEco: " + deviceThresholdsModel.b);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // store value C on change
        debugValueC.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded values there is no model to write into.
                if (deviceThresholdsModel == null) {
                    return;
                }
                if (s.length() != 0) {
                    deviceThresholdsModel.c = Integer.parseInt(s.toString());
                } else {
                    deviceThresholdsModel.c = 0;
                }
                Log.d(TAG, "ahfEco: " + deviceThresholdsModel.c);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // store value D on change
        debugValueD.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "after change: " + s.toString() + " | Length: " + s.length());
                // Without loaded values there is no model to write into.
                if (deviceThresholdsModel == null) {
                    return;
                }
                if (s.length() != 0) {
                    deviceThresholdsModel.d = Integer.parseInt(s.toString());
                } else {
                    deviceThresholdsModel.d = 0;
                }
                Log.d(TAG, "ahfEco: " + deviceThresholdsModel.d);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnLoadValues.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
               loadValues();
            }
        });


        btnSaveValues.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "saveThresholds");
                // Hides the keyboard first so the toast is not covered; nothing needs hiding if no
                // view has focus.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // -1 stays as the error code when no model was loaded, so the failure toast shows
                // -1 in that case; otherwise it shows the device's code, and only 0 counts as
                // saved.
                int error = -1;
                if (deviceThresholdsModel != null) {
                    error = communicationHandler.sendDebugValues(deviceThresholdsModel);
                    if(error==0) {
                        Toast.makeText(getApplicationContext(), "Saved...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), "Failed to save thresholds[" + error + "]", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Returns true and enables saving when the device returns a model; a null model leaves the
     * fields and button as they were and returns false.
     */
    private boolean loadValues(){
        Log.d(TAG, "loadThresholds");
        try{
        deviceThresholdsModel = communicationHandler.getDebugValuesModel();
        if (deviceThresholdsModel != null) {

            debugValueA.setText(String.valueOf(deviceThresholdsModel.a));
            debugValueB.setText(String.valueOf(deviceThresholdsModel.b));
            debugValueC.setText(String.valueOf(deviceThresholdsModel.c));
            debugValueD.setText(String.valueOf(deviceThresholdsModel.d));
            btnSaveValues.setEnabled(true);
            return true;
        }
        }catch (Error e){
            Toast.makeText(getApplicationContext(), "Unsupported feature [" + e.getMessage() + "]", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Rejects any edit whose resulting number falls outside the range; bounds may be given in
     * either order.
     */
    public class MinMaxFilter implements InputFilter {

        private int mMinValue, mMaxValue;

        public MinMaxFilter(int minValue, int maxValue) {
            this.mMinValue = minValue;
            this.mMaxValue = maxValue;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate number is the text as it would read after the edit; with text 655
                // and 3 typed at the end it is 6553 and accepted, with text 6553 and 6 typed at the
                // end it is 65536 and rejected.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString());
                if (isInRange(mMinValue, mMaxValue, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // Returning an empty string drops the inserted characters, which also happens for
            // non-digits, values beyond int range, and a leading 0 typed into an empty field.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Orders the bounds first, so isInRange(1, 5, 3) and isInRange(5, 1, 3) are both true;
            // both ends are inclusive.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
