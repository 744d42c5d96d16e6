/*
 * A ListView measured at the full height of all its rows, so it can sit inside a scrolling parent
 * and show every item without scrolling on its own.
 */
package fr.melbera.lescartons.Activities.Ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class AdNonScrollListView extends ListView {

    public AdNonScrollListView(Context context) {
        super(context);
    }

    public AdNonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdNonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure with the largest possible height so every row is laid out
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasure);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Stores the measured height in the layout params, so the parent lays the list out at full
        // content height.
        params.height = getMeasuredHeight();
    }
}
