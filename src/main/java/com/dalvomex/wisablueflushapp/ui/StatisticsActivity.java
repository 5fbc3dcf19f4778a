/*
 * Loads settings, device info and usage once from the shared CommunicationHandler and draws
 * counters plus a two-slice pie of full versus half flush litres. When the device reports an
 * active ipee sensor and ipee info arrives, the ipee counters replace the standard ones. Volumes
 * live in settingsModel in thousandths of a litre; the spinner rewrites them and reloadData
 * redraws. onPause sends the edited settings back. Any communication failure closes the UART
 * service and finishes the activity.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattServer;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.DeviceInfoModel;
import com.dalvomex.wisablueflushapp.Model.IpeeInfoModel;
import com.dalvomex.wisablueflushapp.Model.SettingsModel;
import com.dalvomex.wisablueflushapp.Model.UsageModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * StatisticsActivity is the view showing pie chart of the water usage statistics, flush statistics, as well as allow editing water usage estimations
 */
public class StatisticsActivity extends Activity {

    private PieChartView chart;
    /**
     * The last data handed to the chart; animateChart reads its slices, so it stays null until
     * populateChart has run.
     */
    private PieChartData chartData;
    private Spinner spinnerStatistics;
    /**
     * False until the spinner's first selection callback; that first call only writes volumes, and
     * later calls also redraw through reloadData.
     */
    private Boolean initialized = false;
    /**
     * Set by the disconnect dialog before it sends settings and finishes, so the onPause that
     * follows does not send them a second time.
     */
    private Boolean disconnectedByUser = false;
    /**
     * Loaded once by reloadData and then edited in place by updateFields; this is the object that
     * sendSettingsToDevice sends.
     */
    private SettingsModel settingsModel;
    private DeviceInfoModel deviceInfoModel;
    private UsageModel usageModel;
    /**
     * Fetched again on every reloadData, unlike the three models above, which are cached.
     */
    private IpeeInfoModel ipeeInfoModel;
    private TextView noGraphTxtView;
    private TextView fullFlushLiter;
    private TextView halfFlushLiter;
    private TextView fullFlushCounter;
    private TextView halfFlushCounter;
    private TextView fullFlushAutomatic;
    private TextView fullFlushHydro;
    private TextView fullFlushHyg;
    private TextView totalFlushCounter;
    private TextView ipeeForcedHalfFlushCounter;
    private TextView ipeeForcedFullFlushCounter;
    private TextView ipeeCloggedCounter;
    private TextView ipeeSlowFlowCounter;
    private TextView ipeeWalkAwayHalfFlushCounter;
    private TextView ipeeWalkAwayFullFlushCounter;
    private TextView ipeeCounter;
    /**
     * Only one of the two containers is shown at a time: ipee counters when ipee info is
     * available, standard flush counters otherwise.
     */
    private LinearLayout wisaStatisticsContainer;
    private LinearLayout ipeeStatisticsContainer;
    /**
     * Shared singleton; every read from and write to the device in this screen goes through it.
     */
    private CommunicationHandler communicationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        Log.d("StatisticsActivity", "stats onCreate");

        CustomActionBar.createCustomActionBarWithTitle(this, R.string.statistics_activity_title);

        // getActionBar() returns null when the theme has no action bar; the empty catch lets the
        // screen open without the back arrow in that case.
        try {
            //Action bar setup
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        } catch (NullPointerException exception) {}
        
        chart = (PieChartView) findViewById(R.id.chart);
        spinnerStatistics = (Spinner) findViewById(R.id.spinnerStatistics);
        noGraphTxtView = (TextView) findViewById(R.id.statistics_activity_no_graph_txtview);

        //Find labels for number of full and half flushes based on valves
        fullFlushLiter = (TextView) findViewById(R.id.statistics_FlushFullLiter);
        halfFlushLiter = (TextView) findViewById(R.id.statisticsFlushHalfLiter);

        wisaStatisticsContainer = (LinearLayout) findViewById(R.id.statistics_activity_container_wisa_stats);
        ipeeStatisticsContainer = (LinearLayout) findViewById(R.id.statistics_activity_container_ipee_stats);

        //Find labels for number of full and half flushes
        fullFlushCounter = (TextView) findViewById(R.id.statistics_full_flush_value);
        halfFlushCounter = (TextView) findViewById(R.id.statistics_half_flush_value);
        fullFlushAutomatic = (TextView) findViewById(R.id.statistics_automatic_value);
        fullFlushHydro = (TextView) findViewById(R.id.statistics_hydro_flush_value);
        fullFlushHyg = (TextView) findViewById(R.id.statistics_hyg_flush_value);

        ipeeForcedHalfFlushCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_forced_half_flush);
        ipeeForcedFullFlushCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_forced_full_flush);
        ipeeCloggedCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_clogged_cnt);
        ipeeSlowFlowCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_slow_flow_cnt);
        ipeeWalkAwayHalfFlushCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_walk_away_half_flush);
        ipeeWalkAwayFullFlushCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_walk_away_full_flush);
        ipeeCounter = (TextView) findViewById(R.id.statistics_activity_ipee_stats_ipee_counter);

        totalFlushCounter = (TextView) findViewById(R.id.statistics_total_flush_counter);

        //Configure chart
        chart.setChartRotationEnabled(false);
        // Rotation and touch are switched off, so the chart changes only through populateChart and
        // animateChart.
        chart.setInteractive(false);
        //Set chart to start from top
        chart.setChartRotation(-90, false);

        //Obtain communication handler instance
        communicationHandler = CommunicationHandler.getInstance();

        //Populate spinner
        populateSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();

        // reloadData runs on every resume, so returning here redraws the labels and chart while
        // keeping volumes already edited in the cached settingsModel.
        Log.d("StatisticsActivity", "stats onResume");

        //Read settings, device info and usage statistics from WISA if not loaded yet, and show them
        reloadData();

        Log.d("StatisticsActivity", "onResume after reloadData");

    }

    /**
     * Both branches choose starting slice sizes by comparing counts times whole litres, where
     * reservoirBig/1000 is integer division. For example, 10 full flushes at 4500 give 10*4 = 40
     * and 20 half flushes at 2500 give 20*2 = 40, which is not less, so populateChart(1000, 1)
     * starts the full slice large. animateChart then moves the slices to the exact float litres,
     * 45.0 and 50.0.
     */
    void reloadData(){

        // Fetches only while all three models are null, which is the first call for this activity
        // instance; later calls reuse the cached objects.
        if(settingsModel == null && deviceInfoModel == null && usageModel == null) {
            settingsModel = communicationHandler.getSettings();
            deviceInfoModel = communicationHandler.getDeviceInfo();
            usageModel = communicationHandler.getUsage();
        }

        // If any model is missing, whether from a failed fetch or an earlier partial one, the
        // screen ends through handleCommunicationError instead of drawing partial data.
        if (settingsModel == null || deviceInfoModel == null || usageModel == null) {
            handleCommunicationError();
            return;
        }

        if(deviceInfoModel.ipeeSensorActive)
        {
            // Queried on every call; a null reply falls through to the standard statistics below
            // instead of ending the screen.
            ipeeInfoModel = communicationHandler.ipeeGetInfo();

            if (ipeeInfoModel != null){
                //Hide wisa statistic container, as ipee is connected
                wisaStatisticsContainer.setVisibility(View.GONE);
                ipeeStatisticsContainer.setVisibility(View.VISIBLE);

                ipeeForcedHalfFlushCounter.setText(Integer.toString(ipeeInfoModel.forcedHalfFlush));
                ipeeForcedFullFlushCounter.setText(Integer.toString(ipeeInfoModel.forcedFullFlush));
                ipeeCloggedCounter.setText(Integer.toString(ipeeInfoModel.clogged));
                ipeeSlowFlowCounter.setText(Integer.toString(ipeeInfoModel.slowFlow));
                ipeeWalkAwayHalfFlushCounter.setText(Integer.toString(ipeeInfoModel.walkAwayHalfFlush));
                ipeeWalkAwayFullFlushCounter.setText(Integer.toString(ipeeInfoModel.walkAwayFullFlush));
                ipeeCounter.setText(Integer.toString(ipeeInfoModel.ipeeCounter));

                //Update water usage estimatations on labels
                fullFlushLiter.setText(((double) (ipeeInfoModel.getTotalFullFlushes() *settingsModel.reservoirBig)/1000) + " " + getString(R.string.statistics_activity_unit));
                // The product is computed as an int and then divided as a double: 5 half flushes
                // at reservoirSmall 2500 give 12500 / 1000 = 12.5. The int product wraps past
                // Integer.MAX_VALUE, which takes about 477,000 flushes at 4500.
                halfFlushLiter.setText(((double) (ipeeInfoModel.getTotalHalfFlushes() * settingsModel.reservoirSmall)/1000) + " " + getString(R.string.statistics_activity_unit));

                //Check if both flush counts are 0
                if (ipeeInfoModel.getTotalFullFlushes() == 0 && ipeeInfoModel.getTotalHalfFlushes() == 0) {
                    //Hide pie chart
                    chart.setVisibility(View.GONE);
                    // When both sides are zero, the no-graph message replaces the chart;
                    // populating and animating below still run, with targets of 0.
                    noGraphTxtView.setVisibility(View.VISIBLE);
                } else {
                    chart.setVisibility(View.VISIBLE);
                    noGraphTxtView.setVisibility(View.GONE);
                }

                //Set chart accordingly
                if(ipeeInfoModel.getTotalFullFlushes() * (settingsModel.reservoirBig/1000) < ipeeInfoModel.getTotalHalfFlushes() * (settingsModel.reservoirSmall/1000))
                    populateChart(1.0f, 1000.0f);
                else
                    populateChart(1000.0f, 1.0f);

                //Set up spinner accordingly to the selected valves
                setValveSpinner();

                //Start chart animation
                animateChart(ipeeInfoModel.getTotalFullFlushes() *(settingsModel.reservoirBig/1000f), ipeeInfoModel.getTotalHalfFlushes() *(settingsModel.reservoirSmall/1000f));
                // Returning here skips the standard block, which is reached only when the ipee
                // sensor is inactive or its info came back null.
                return;
            }
        }

        //Show WISA statistics container, if ipee data is not present
        ipeeStatisticsContainer.setVisibility(View.GONE);
        wisaStatisticsContainer.setVisibility(View.VISIBLE);

        fullFlushCounter.setText(Integer.toString(usageModel.fullFlush));
        fullFlushAutomatic.setText(Integer.toString(usageModel.automaticFlush));
        halfFlushCounter.setText(Integer.toString(usageModel.halfFlush));
        fullFlushHydro.setText(Integer.toString(usageModel.hydroFlush));
        fullFlushHyg.setText(Integer.toString(usageModel.hygienicFlush));
        totalFlushCounter.setText(Integer.toString(usageModel.getTotalFlushes()));

        //Update water usage estimatations on labels
        fullFlushLiter.setText(((double) (usageModel.getTotalFullFlushes() *settingsModel.reservoirBig)/1000) + " " + getString(R.string.statistics_activity_unit));
        // Half litres come from halfFlush alone, while the full label uses getTotalFullFlushes();
        // the zero test and the chart below use the same pair.
        halfFlushLiter.setText(((double) (usageModel.halfFlush * settingsModel.reservoirSmall)/1000) + " " + getString(R.string.statistics_activity_unit));

        //Check if both flush counts are 0
        if (usageModel.getTotalFullFlushes()== 0 && usageModel.halfFlush == 0) {
            //Hide pie chart
            chart.setVisibility(View.GONE);
            noGraphTxtView.setVisibility(View.VISIBLE);
        }

        //Set chart accordingly
        if(usageModel.getTotalFullFlushes() * (settingsModel.reservoirBig/1000) < usageModel.halfFlush * (settingsModel.reservoirSmall/1000))
            populateChart(1.0f, 1000.0f);
        else
            populateChart(1000.0f, 1.0f);

        //Start chart animation
        animateChart(usageModel.getTotalFullFlushes() *(settingsModel.reservoirBig/1000f), usageModel.halfFlush *(settingsModel.reservoirSmall/1000f));

        //Set up spinner accordingly to the selected valves
        setValveSpinner();
    }

    /**
     * Shows the loaded full-flush volume in the spinner using populateSpinner's positions: 4000
     * maps to 0, 4500 to 1, 6000 to 2 and 7000 to 3. Only reservoirBig is checked, and any other
     * value leaves the current selection unchanged.
     */
    void setValveSpinner() {
        // settingsModel exists only after a successful load in reloadData.
        if (settingsModel == null)
            return;

        switch (settingsModel.reservoirBig) {
            case 4000:
                spinnerStatistics.setSelection(0);
                break;
            case 4500:
                spinnerStatistics.setSelection(1);
                break;
            case 6000:
                spinnerStatistics.setSelection(2);
                break;
            case 7000:
                spinnerStatistics.setSelection(3);
                break;
        }
    }

    /**
     * This method is used for setting the pie chart colors and initial slice sizes.
     * The animation method should be used afterwards to move the chart to the actual values.
     *
     * @param statsFullCount initial value of the full flush slice.
     * @param statsHalfCount initial value of the half flush slice.
     * @see #animateChart(float, float)
     */
    public void populateChart(float statsFullCount, float statsHalfCount) {
        // The half slice is added first and the full slice second; animateChart depends on these
        // being indices 0 and 1.
        List<SliceValue> pieData = new ArrayList<>();
        SliceValue sliceHalf, sliceFull;

        // The two-argument getColor exists from API 23 (M); a null theme resolves the plain
        // colour, and older releases use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sliceHalf = new SliceValue(statsHalfCount, getResources().getColor(R.color.chartColor2, null));
            sliceFull = new SliceValue(statsFullCount, getResources().getColor(R.color.chartColor1, null));
        }
        else
        {
            sliceHalf = new SliceValue(statsHalfCount, getResources().getColor(R.color.chartColor2));
            sliceFull = new SliceValue(statsFullCount, getResources().getColor(R.color.chartColor1));
        }

        pieData.add(sliceHalf);
        pieData.add(sliceFull);

        // Each call replaces the previous PieChartData, so an animation always starts from the
        // sizes passed to this method.
        chartData = new PieChartData(pieData);
        chartData.setHasLabels(false);
        chartData.setHasCenterCircle(false);
        chartData.setSlicesSpacing(2);
        chart.setPieChartData(chartData);
    }

    /**
     * This method is used for animating the pie chart to the specified ratio.
     * This method MUST be called after {@link #populateChart(float, float)}.
     *
     * @param toFullCount water usage of full flushes.
     * @param toHalfCount water usage of half flushes.
     * @see #populateChart(float, float)
     */
    public void animateChart(float toFullCount, float toHalfCount) {
        // setTarget stores an end value on each slice of chartData; startDataAnimation then moves
        // each slice from its current value to that target.
        List<SliceValue> pieData = chartData.getValues();

        // Index 0 is the half slice and index 1 the full slice, matching the insertion order in
        // populateChart.
        pieData.get(0).setTarget(toHalfCount);
        pieData.get(1).setTarget(toFullCount);

        chart.startDataAnimation();
    }

    /**
     * This method is used to create the adapter and attach it to the spinner.
     */
    public void populateSpinner() {
        // The order of the entries fixes the positions used in onItemSelected and setValveSpinner,
        // so reordering one means reordering all three.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.statistics_activity_reservoir_size_4_and_2_5));
        items.add(getString(R.string.statistics_activity_reservoir_size_4_5_and_3));
        items.add(getString(R.string.statistics_activity_reservoir_size_6_and_3));
        items.add(getString(R.string.statistics_activity_reservoir_size_7_and_4));
        ArrayAdapter<String> dataAdapterSpinner = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        dataAdapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStatistics.setAdapter(dataAdapterSpinner);
        spinnerStatistics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position maps to a pair of litres; for example, position 1 calls
                // updateFields(4.5, 3), which stores 4500 and 3000. Any other position falls back
                // to the first pair.
                switch (position) {
                    case 0:
                        updateFields(4, 2.5);
                        break;
                    case 1:
                        updateFields(4.5, 3);
                        break;
                    case 2:
                        updateFields(6, 3);
                        break;
                    case 3:
                        updateFields(7, 4);
                        break;
                    default:
                        updateFields(4, 2.5);
                }
                // The spinner's callback for its initial selection only stores volumes; later
                // selections redraw through reloadData, which reuses the edited settingsModel.
                if (initialized)
                    reloadData();
                initialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * This is a helper method used for updating the water usage settings.
     * Units must be specified as a double value in litres (L).<br>
     * Example: if you want to specify volume to be 3L, then call updateFields(3,...)
     *
     * @param bigLiters   water usage for full flush operation.
     * @param smallLiters water usage for half flush operation.
     */
    private void updateFields(double bigLiters, double smallLiters) {
        // Changes the cached settingsModel, so the new values appear in the next reloadData and
        // are sent on pause. The cast truncates, but every pair used here is exact: 4.5 * 1000 =
        // 4500 and 2.5 * 1000 = 2500. settingsModel must already be loaded.
        settingsModel.reservoirBig = (int) (bigLiters * 1000);
        settingsModel.reservoirSmall = (int) (smallLiters * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A user disconnect has already sent the settings before closing the link, so the flag
        // skips the repeat send that finishing would trigger here.
        if(!disconnectedByUser)
            sendSettingsToDevice();
    }

    /**
     * This method sends the settings to the WISA, e.g. when the activity has been paused.
     * <p></p>
     * If {@link UartService} is already terminated (not connected), an error toast is shown and communication error handler is triggered.
     * If an error occurs during communication with WISA, an error toast is shown and communication error handler is triggered.
     *
     * @see #reloadData()
     * @see #onResume()
     * @see #setValveSpinner()
     */
    private void sendSettingsToDevice() {
        //Send settings through BLE
        UartService mUartService = BlueFlush.getInstance().getUartService();
        // Settings are sent only while a UartService exists and reports STATE_CONNECTED; otherwise
        // the user is told there is no connection and the screen closes.
        if (mUartService != null && mUartService.getState() == BluetoothGattServer.STATE_CONNECTED) {
            //send settings to device
            int communicationStatus = communicationHandler.sendSettings(settingsModel);
            // Any non-zero status from sendSettings counts as a failure and is shown in the toast
            // as its code.
            if (communicationStatus != 0) {
                Toast.makeText(this, getString(R.string.error_settings_not_saved_toast) + "\nCode: " + communicationStatus, Toast.LENGTH_LONG).show();
                handleCommunicationError();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_settings_not_saved_toast) + "\nNo connection", Toast.LENGTH_LONG).show();
            handleCommunicationError();
        }
    }

    /**
     * This method is used when an error during communication occurs. It closes the {@link UartService} and kills the {@link StatisticsActivity}.
     */
    public void handleCommunicationError() {
        UartService mUartService = BlueFlush.getInstance().getUartService();
        //to handle case when phone is disconnected via BLE settings.
        if (mUartService != null)
        {
            // Closing here drops the UART link, so each error path leaves the device disconnected
            // as well as the screen finished.
            mUartService.close();
        }
        // If the activity is resumed, finish() leads to onPause, which tries sendSettingsToDevice
        // again unless disconnectedByUser is set.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about:
                createAboutPopup();
                break;
            case R.id.action_help:
                goToHelpPage();
                break;
            case R.id.action_disconnect:
                // Disconnect is ignored when there is no UartService, since there is no link to
                // close.
                if (BlueFlush.getInstance().getUartService() != null)
                    disconnectPopup();
                break;
            // The back arrow enabled in onCreate arrives as android.R.id.home and simply closes
            // this screen; About and Help fall through to the superclass result.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is a method to handle Disconnect option in menu.
     */
    private void disconnectPopup() {
        AlertDialog.Builder builder = DialogBuilder.createDisconnectDialogBuilder(this);
        builder.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is set first so that the onPause caused by finish() does not resend;
                // settings go out before the disconnect message while the link is still up.
                disconnectedByUser = true;
                sendSettingsToDevice();
                communicationHandler.sendUserDisconnect();
                handleCommunicationError();
            }
        });
        builder.setNegativeButton(R.string.dialog_disconnect_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * This is a method to handle Help option in menu.
     */
    private void goToHelpPage() {
        AlertDialog.Builder builder = DialogBuilder.createHelpDialogBuilder(this);
        builder.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri webpage = Uri.parse(getString(R.string.help_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // resolveActivity returns null when no installed app can open the link; the check
                // avoids ActivityNotFoundException, and the tap then does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    /**
     * This is a method to handle About option in menu.
     */
    private void createAboutPopup() {
        DialogBuilder.createAboutDialog(this).show();
    }
}
