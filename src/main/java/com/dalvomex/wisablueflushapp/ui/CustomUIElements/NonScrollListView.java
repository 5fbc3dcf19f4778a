/*
 * A ListView that measures itself tall enough to show every row, so it can sit inside a scrolling
 * parent without scrolling on its own. The constructors only forward to ListView.
 */
package com.dalvomex.wisablueflushapp.ui.CustomUIElements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int width, int height) { // re-configure MeasureSpec
        // The height spec is replaced with AT_MOST and a very large size that still fits the size
        // bits of a MeasureSpec, so ListView reports the summed height of all its rows instead of
        // being limited by the parent.
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // Copies the measured height into the layout params; this needs layout params to be set
        // already.
        getLayoutParams().height = getMeasuredHeight(); // You can set maximum/minimum height here
    }
}
