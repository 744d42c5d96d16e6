/*
 * Shows the result screen of the price calculator: it reads the item details and the precomputed
 * estimate from the hosting activity's intent and fills the labels and star rating with them. It
 * records a Google Analytics screen view on creation and an event for each of its two buttons. One
 * button reopens MainActivity on the calculator, and the other opens a web page in a browser. A
 * text link below the details is shown without its underline.
 */
package fr.melbera.lescartons.Activities.Calculator;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.R;

public class CalculatorEstimateFragment extends Fragment {

    // Declaration of fonts
    Typeface mLightFont, mBoldFont;

    // Stuff details read from the intent
    int mStuffEstimation, mStuffState;
    /**
     * These are kept as strings exactly as they arrive in the intent extras. No parsing is done,
     * so they are displayed as given.
     */
    String mStuffType, mStuffAge, mStuffPrice;

    // Google Analytics tracker
    private Tracker mTracker;
    /**
     * Holds the localized screen label used to build the Analytics screen name.
     */
    private String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_calculator_estimate, container, false);

        // Setting up Google Analytics
        mName = getString(R.string.calculator_estimate);
        // The cast requires the app's Application class to be AnalyticsApplication; otherwise it
        // throws ClassCastException. It also needs the fragment to be attached, since
        // getActivity() is used.
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        Log.i("ContentValues", "Setting screen name: " + mName);
        // The screen name comes from a format string with mName inserted. A screen view hit is
        // sent each time the view is created, including after recreation.
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Ask android to create a path with requested font in font folder of your app
        mLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        // Both typefaces are loaded from assets on every onCreateView. createFromAsset fails at
        // runtime if either file path is missing.
        mBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");

        // Variables
        TextView hint = (TextView) rootView.findViewById(R.id.hint);
        TextView estimateValue = (TextView) rootView.findViewById(R.id.estimate_value);
        TextView estimateValueBis = (TextView) rootView.findViewById(R.id.estimate_value_bis);
        TextView stuffType = (TextView) rootView.findViewById(R.id.stuff_type);
        TextView stuffTypeValue = (TextView) rootView.findViewById(R.id.stuff_type_value);
        TextView age = (TextView) rootView.findViewById(R.id.age);
        TextView ageValue = (TextView) rootView.findViewById(R.id.age_value);
        TextView buyPrice = (TextView) rootView.findViewById(R.id.buy_price);
        TextView buyPriceValue = (TextView) rootView.findViewById(R.id.buy_price_value);
        TextView state = (TextView) rootView.findViewById(R.id.state);
        ImageView stateOne = (ImageView) rootView.findViewById(R.id.state_one);
        ImageView stateTwo = (ImageView) rootView.findViewById(R.id.state_two);
        ImageView stateThree = (ImageView) rootView.findViewById(R.id.state_three);
        ImageView stateFour = (ImageView) rootView.findViewById(R.id.state_four);
        Button estimate = (Button) rootView.findViewById(R.id.estimate);
        Button create = (Button) rootView.findViewById(R.id.create);

        // Set fonts
        hint.setTypeface(mLightFont);
        estimateValue.setTypeface(mBoldFont);
        estimateValueBis.setTypeface(mBoldFont);
        stuffType.setTypeface(mBoldFont);
        age.setTypeface(mBoldFont);
        buyPrice.setTypeface(mBoldFont);
        state.setTypeface(mBoldFont);
        estimate.setTypeface(mBoldFont);
        create.setTypeface(mBoldFont);
        stuffTypeValue.setTypeface(mLightFont);
        ageValue.setTypeface(mLightFont);
        buyPriceValue.setTypeface(mLightFont);

        // Link to the delivery price estimate page
        TextView myTroopersLinkText = (TextView) rootView.findViewById(R.id.calculator_mytroopers);
        myTroopersLinkText.setTypeface(mLightFont);
        // The HTML anchor turns the localized text into a URLSpan. The cast relies on fromHtml
        // returning spanned text that accepts new spans.
        Spannable spannable = (Spannable) Html.fromHtml("<a href='https://www.cardboard-app.example/estimation-prix-livraison'>"
                + getText(R.string.calculator_mytroopers) + "</a>");
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class))
        {
            // A second span is added over each link's exact range, so the link text is drawn with
            // underlining switched off.
            spannable.setSpan(new UnderlineSpan() {
                // remove underline on link
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
        }
        myTroopersLinkText.setText(spannable);
        // Without LinkMovementMethod, the URLSpan would be drawn but tapping it would not open the
        // link.
        myTroopersLinkText.setMovementMethod(LinkMovementMethod.getInstance());

        // Variables
        Intent intent = getActivity().getIntent();
        // A missing string extra yields null. A null value is shown as empty text by setText,
        // while a null mStuffPrice is formatted into the resource string.
        mStuffType = intent.getStringExtra("stuffType");
        mStuffAge = intent.getStringExtra("stuffAge");
        mStuffPrice = intent.getStringExtra("stuffPrice");
        // Defaults to 0 when the extra is absent. Only 1, 2 and 3 fill that many stars and hide
        // the rest; any other value, 0 included, fills all four stars and becomes 4.
        mStuffState = intent.getIntExtra("stuffState", 0);
        mStuffEstimation = intent.getIntExtra("stuffEstimation", 0);
        // The range shown is estimation − 10 up to the estimation, so 310 displays 300 to 310.
        // When the extra is missing the estimation is 0, giving −10 to 0.
        int estimateMin = mStuffEstimation - 10;

        estimateValueBis.setText(getResources().getString(R.string.estimate_bis, estimateMin, mStuffEstimation));
        stuffTypeValue.setText(mStuffType);
        ageValue.setText(mStuffAge);
        buyPriceValue.setText(getResources().getString(R.string.stuff_price_estimate_value, mStuffPrice));

        // Setting the condition of stars
        if(mStuffState == 1) { stateOne.setImageResource(R.drawable.etoile_pleine); stateTwo.setVisibility(View.INVISIBLE); stateThree.setVisibility(View.INVISIBLE); stateFour.setVisibility(View.INVISIBLE); mStuffState = 1;}
        else if(mStuffState == 2) { stateOne.setImageResource(R.drawable.etoile_pleine); stateTwo.setImageResource(R.drawable.etoile_pleine); stateThree.setVisibility(View.INVISIBLE); stateFour.setVisibility(View.INVISIBLE); mStuffState = 2;}
        else if(mStuffState == 3) { stateOne.setImageResource(R.drawable.etoile_pleine); stateTwo.setImageResource(R.drawable.etoile_pleine); stateThree.setImageResource(R.drawable.etoile_pleine); stateFour.setVisibility(View.INVISIBLE); mStuffState = 3;}
        else{ stateOne.setImageResource(R.drawable.etoile_pleine); stateTwo.setImageResource(R.drawable.etoile_pleine); stateThree.setImageResource(R.drawable.etoile_pleine); stateFour.setImageResource(R.drawable.etoile_pleine); mStuffState = 4;}

        // When user press the estimate button, MainActivity is started on the calculator
        estimate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Track that user tries a new price search
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_new_price_search))
                        .build());

                // This starts a new MainActivity instance and passes "calculator" under the
                // intentFragment key for that activity to read.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("intentFragment", "calculator");
                startActivity(intent);

            }

        });

        // When user press the creation button, open the creation page in the browser
        create.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Track that user tries to create a new VA
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_create_VA_calculator))
                        .build());

                // This is an implicit ACTION_VIEW intent in the browsable category, so any app
                // handling https links may open it. startActivity throws ActivityNotFoundException
                // if no app matches.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse("https://www.cardboard-app.example/creation-videappart"));
                startActivity(i);

            }

        });

        // The inflated view is returned unattached, because inflate was called with attachToRoot
        // set to false.
        return rootView;

    }

}
