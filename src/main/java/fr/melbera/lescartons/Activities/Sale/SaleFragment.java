/*
 * Builds the sale guidance screen and reports a screen view to the analytics tracker each time the
 * view is created. It styles the texts with two Futura typefaces loaded from assets, turns part of
 * tip two into a web link, and sets a coloured bold prefix on tip three. Each of the two buttons
 * logs an analytics event. One then opens a web page in a browser; the other starts MainActivity
 * with a calculator extra and pops this fragment. The nested span applies a Typeface object
 * directly instead of a font family name.
 */
package fr.melbera.lescartons.Activities.Sale;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.R;

import static android.content.ContentValues.TAG;

public class SaleFragment extends Fragment {
    /**
     * Assigned in onCreateView and used later by both click listeners, so the listeners depend on
     * the view having been created first.
     */
    private Tracker mTracker;
    private String mName;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public SaleFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sale, container, false);

        mName = getString(R.string.sale);
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen name: " + mName);
        // The tracker keeps this screen name, built by formatting screen_name with the sale label,
        // for later hits, including the button events.
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        final Typeface gras = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");
        // The family name is left empty because these spans draw with the given Typeface object,
        // not with a named family.
        CustomTypefaceSpan normal = new CustomTypefaceSpan("", light);
        CustomTypefaceSpan gras_text = new CustomTypefaceSpan("", gras);

        TextView title = rootView.findViewById(R.id.sale_title);
        TextView textTop = rootView.findViewById(R.id.sale_tv_top);
        TextView tipOne = rootView.findViewById(R.id.sale_tv_tip_one);
        TextView tipTwo = rootView.findViewById(R.id.sale_tv_tip_two);
        TextView tipThree = rootView.findViewById(R.id.sale_tv_tip_three);
        Button validate = rootView.findViewById(R.id.signup_btn_validate);
        Button calculator = rootView.findViewById(R.id.btn_calculator);

        title.setTypeface(gras);
        textTop.setTypeface(gras);
        tipOne.setTypeface(light);
        tipTwo.setTypeface(light);

        // The tip text and link text are concatenated as strings into the HTML, so any styling
        // stored in those resources is dropped before parsing; the anchor becomes a URLSpan.
        Spannable s = (Spannable) Html.fromHtml(getText(R.string.sale_tip_two)+
                "<a href=\'https://www.moving-app.example/comment-ca-marche/guide-belle-annonce\'>"+getText(R.string.sale_tip_two_bis)+"</a>");
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        // Links stay clickable but are drawn without underline
        for(URLSpan span: spans) {
            // This span covers exactly the range of its URLSpan.
            s.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(span), s.getSpanEnd(span), 0);
        }
        tipTwo.setText(s);
        // Without LinkMovementMethod, the URLSpan would be drawn but taps would not open it.
        tipTwo.setMovementMethod(LinkMovementMethod.getInstance());

        // The first 8 characters are bold and coloured, the rest light
        String stringThree = getText(R.string.sale_tip_three).toString();
        SpannableStringBuilder sp = new SpannableStringBuilder(stringThree);
        // The fixed end index 8 assumes the resource has at least 8 characters; a shorter string
        // makes setSpan throw IndexOutOfBoundsException. EXCLUSIVE_INCLUSIVE lets text inserted at
        // a span's end take that span's style.
        sp.setSpan(gras_text, 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sp.setSpan(normal, 8, stringThree.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cartons_corail)), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tipThree.setText(sp);

        validate.setTypeface(gras);
        calculator.setTypeface(gras);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_create_VA_sale))
                        .build());

                // ACTION_VIEW with the BROWSABLE category hands the URL to an app that can browse
                // it, usually the browser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://www.moving-app.example/creation-videappart"));
                startActivity(intent);
            }
        });

        calculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_goto_calculator))
                        .build());

                // The extra key intentFragment with the value calculator is a plain string pair
                // passed to MainActivity.
                Intent intent = new Intent(view.getContext(), MainActivity.class);
                intent.putExtra("intentFragment", "calculator");
                startActivity(intent);
                // The pop runs after startActivity, so this fragment is removed from the current
                // activity's back stack.
                closeFragment();
            }
        });

        return rootView;
    }

    private void closeFragment() {
        // Pops the top back stack entry synchronously and returns false when there is none.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * TypefaceSpan that draws with a supplied Typeface, such as one loaded from assets.
     */
    public static class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Applying the same typeface when measuring keeps measured widths consistent with the
            // drawn glyphs.
            applyCustomTypeFace(paint, newType);
        }

        // Fakes bold/italic that the previous typeface had but the new one lacks
        private static void applyCustomTypeFace(Paint paint, Typeface newTypeface) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = Typeface.NORMAL;
            } else {
                oldStyle = old.getStyle();
            }

            // The fake bits are the styles the old typeface had and the new one lacks. For
            // example, old BOLD (1) and new NORMAL (0) give fake = 1, so bold is faked. Old
            // BOLD_ITALIC (3) and new BOLD (1) give fake = 2, so only italic is faked, through a
            // skew.
            int fake = oldStyle & ~newTypeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            // The typeface is replaced last because the style must first be read from the previous
            // one.
            paint.setTypeface(newTypeface);
        }

    }
}
