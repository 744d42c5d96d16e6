/*
 * A ViewPager whose height follows one chosen child view. measureCurrentView stores that view and
 * requests a new layout. onMeasure then measures the view with no height limit and fixes the pager
 * at exactly that height. Until a view is set, it measures like a plain ViewPager.
 */
package fr.melbera.lescartons.Activities.Ad;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class AdCustomPager extends ViewPager {

    private View mCurrentView;

    public AdCustomPager(Context context) {
        super(context);
    }

    public AdCustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mCurrentView == null){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int height = 0;
        // The child gets the pager's width spec but no height limit, so its measured height is its
        // natural content height, e.g. 350 px, which becomes the exact pager height.
        mCurrentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int h = mCurrentView.getMeasuredHeight();
        if(h > height){
            height = h;
        }

        if(height <= 0){
            height = 0;
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void measureCurrentView(View view){
        mCurrentView = view;
        requestLayout();
    }

    public int measureFragment(View view){
        if(view == null){
            return 0;
        }

        // A spec of 0 means UNSPECIFIED with size 0, so both dimensions are measured without
        // constraint.
        view.measure(0,0);
        int h = view.getMeasuredHeight();
        return h;
    }
}
