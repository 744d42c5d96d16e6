/*
 * Shows the intro pages in a ViewPager, with a continue button below them. TITLES and TEXTS are
 * indexed together by page position, so page n shows TITLES[n] with TEXTS[n], and the page count
 * comes from TITLES. Both fonts are loaded once in onCreate and shared by every page and by the
 * button. Continuing stores the flag, opens ConnectionActivity and finishes this activity.
 */
package fr.melbera.lescartons.Activities.Slider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.melbera.lescartons.Activities.ConnectionActivity;
import fr.melbera.lescartons.R;

/**
 * Intro pages shown on the first launch. Continuing marks the slider as seen ("Slider" /
 * "isSliderOn"), so SplashActivity skips it afterwards, and opens the connection view.
 */
public class SliderActivity extends AppCompatActivity {

    /**
     * Must stay the same length as TEXTS. getCount uses TITLES.length, so if TEXTS were shorter,
     * instantiateItem would throw for the last positions.
     */
    private static final int[] TITLES = {R.string.slider_title_one, R.string.slider_title_two, R.string.slider_title_three};
    private static final int[] TEXTS = {R.string.slider_text_one, R.string.slider_text_two, R.string.slider_text_three};

    private Typeface mLightFont, mBoldFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        // Loaded before the adapter is set, so instantiateItem always finds both fonts ready.
        mLightFont = Typeface.createFromAsset(getAssets(), "fonts/Futura_light.ttf");
        mBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Futura_bold.otf");

        ViewPager pager = findViewById(R.id.slider_viewpager);
        pager.setAdapter(new SliderPagerAdapter());

        Button btnContinue = findViewById(R.id.slider_btn_continue);
        btnContinue.setTypeface(mBoldFont);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, so the flag can already be read while the write finishes.
                getSharedPreferences("Slider", Context.MODE_PRIVATE).edit().putString("isSliderOn", "ON").apply();
                startActivity(new Intent(SliderActivity.this, ConnectionActivity.class));
                // Removing the slider from the back stack means Back from the connection view does
                // not return to the intro.
                finish();
            }
        });
    }

    private class SliderPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough to match a view to its key.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching it because PagerAdapter expects
            // instantiateItem to add the page to the container itself, which happens below.
            View page = LayoutInflater.from(SliderActivity.this).inflate(R.layout.item_slider_page, container, false);
            TextView title = page.findViewById(R.id.slider_page_title);
            TextView text = page.findViewById(R.id.slider_page_text);
            title.setText(TITLES[position]);
            title.setTypeface(mBoldFont);
            text.setText(TEXTS[position]);
            text.setTypeface(mLightFont);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned. Pages are not cached, so swiping
            // back to a destroyed page inflates it again.
            container.removeView((View) object);
        }
    }
}
