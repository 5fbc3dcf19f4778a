/*
 * Checks the statistics screen against the controller's usage counters and reservoir sizes, opened
 * from the main menu after connect(). Litre labels are flush counts times the reservoir in litres.
 * A spinner change updates them at once, but it reaches the controller only when the screen is
 * left with back.
 */
package com.dalvomex.wisablueflushapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import com.dalvomex.wisablueflushapp.ui.MainMenuActivity;
import com.dalvomex.wisablueflushapp.ui.StatisticsActivity;

import org.junit.Test;

import lecho.lib.hellocharts.view.PieChartView;
import standin.Phone;

/** Usage statistics, litres and the reservoir spinner. */
public class StatisticsTest extends AppTest {

    private void statistics() {
        connect();
        click(R.id.MainMenuActivityStatisticsBtn);
        waitFor(StatisticsActivity.class);
    }

    /**
     * Builds the label text, e.g. "108.0 " followed by the unit string.
     */
    private String litres(double litres) {
        return litres + " " + string(R.string.statistics_activity_unit);
    }

    @Test
    public void countersLitresAndTheSpinnerSentOnLeaving() {
        statistics();
        // 38 is the sum of the five counters: 10 + 20 + 5 + 2 + 1.
        assertEquals("38", text(R.id.statistics_total_flush_counter));
        assertEquals("10", text(R.id.statistics_full_flush_value));
        assertEquals("20", text(R.id.statistics_half_flush_value));
        assertEquals("5", text(R.id.statistics_automatic_value));
        assertEquals("2", text(R.id.statistics_hyg_flush_value));
        assertEquals("1", text(R.id.statistics_hydro_flush_value));
        // 108 matches 18 flushes (full 10, automatic 5, hygienic 2, hydro 1) at 6 litres from
        // reservoirBig 6000; 60 is 20 half flushes at 3 litres from reservoirSmall 3000.
        assertEquals(litres(108.0), text(R.id.statistics_FlushFullLiter));
        assertEquals(litres(60.0), text(R.id.statisticsFlushHalfLiter));
        assertEquals(2, ((Spinner) view(R.id.spinnerStatistics)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(R.id.chart).getVisibility());
        assertEquals(2, ((PieChartView) view(R.id.chart)).getPieChartData().getValues().size());

        ((Spinner) view(R.id.spinnerStatistics)).setSelection(0);
        run(0);
        // Position 0 is 4000 and 2500: 18 × 4 = 72, 20 × 2.5 = 50.
        assertEquals(litres(72.0), text(R.id.statistics_FlushFullLiter));
        assertEquals(litres(50.0), text(R.id.statisticsFlushHalfLiter));
        // Still 6000, since nothing is sent while the screen stays open.
        assertEquals(6000, controller.reservoirBig);
        Phone.top().onBackPressed();
        waitFor(MainMenuActivity.class);
        assertEquals(4000, controller.reservoirBig);
        assertEquals(2500, controller.reservoirSmall);
    }

    @Test
    public void theSpinnerStartsAtTheControllersReservoir() {
        connect();
        // Each row pairs a reservoirBig value with the spinner position it must select.
        int[][] positions = {{4000, 0}, {4500, 1}, {7000, 3}};
        for (int[] position : positions) {
            controller.reservoirBig = position[0];
            click(R.id.MainMenuActivityStatisticsBtn);
            waitFor(StatisticsActivity.class);
            assertEquals(position[1], ((Spinner) view(R.id.spinnerStatistics)).getSelectedItemPosition());
            Phone.top().onBackPressed();
            waitFor(MainMenuActivity.class);
            assertEquals(position[0], controller.reservoirBig);
        }
    }

    @Test
    public void noFlushesShowsTheNoGraphText() {
        // Zeroed before opening, so the screen reads only zero counters.
        controller.fullFlush = controller.halfFlush = controller.automaticFlush = controller.hygienicFlush = controller.hydroFlush = 0;
        statistics();
        assertEquals(View.GONE, view(R.id.chart).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.statistics_activity_no_graph_txtview).getVisibility());
    }

    @Test
    public void anAnsweringIpeeShowsItsCounters() {
        controller.ipeeSensorActive = true;
        statistics();
        assertEquals(View.GONE, view(R.id.statistics_activity_container_wisa_stats).getVisibility());
        assertEquals("3", text(R.id.statistics_activity_ipee_stats_forced_full_flush));
        assertEquals("21", text(R.id.statistics_activity_ipee_stats_ipee_counter));
        // 8 is ipeeForcedFullFlush 3 plus ipeeWalkAwayFullFlush 5, at 6 litres; 10 is forced half
        // 4 plus walk-away half 6, at 3 litres.
        assertEquals(litres(8 * 6.0), text(R.id.statistics_FlushFullLiter));
        assertEquals(litres(10 * 3.0), text(R.id.statisticsFlushHalfLiter));
    }
}
