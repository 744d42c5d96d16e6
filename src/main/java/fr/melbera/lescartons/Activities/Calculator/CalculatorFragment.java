/*
 * Builds the price-estimate screen: it reports a screen view to analytics, styles the fields with
 * two asset fonts, and fills the type field's suggestions from a stuff-type list fetched through
 * CartonsSingleton. Four star buttons set a state from 1 to 4 and a depreciation of 20 times that
 * state. The estimate button checks all four inputs, checks the typed type against the fetched
 * names, rounds the price and asks Calculator.estimatePrice for a value. The result is logged as
 * an analytics event and sent, with the raw inputs, in an Intent that opens MainActivity on the
 * estimate fragment.
 */
package fr.melbera.lescartons.Activities.Calculator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.StuffTypeModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.CartonsSingleton;

import java.util.ArrayList;
import java.util.List;

public class CalculatorFragment extends Fragment {

    /**
     * Text of the selected age entry, sent as-is in the event label and the Intent.
     */
    String mStuffAge;
    /**
     * Price exactly as typed, so the Intent and the label carry the unrounded text, not
     * mStuffPrice.
     */
    String mStuffPriceValue;
    /**
     * Age labels from the resource array; index 0 counts as no choice, and the estimate is refused
     * while it is selected.
     */
    String[] mStuffAgeSpinnerList;
    AutoCompleteTextView mStuffTypeInput;
    /**
     * Set both by a drop-down pick and by the estimate button, which always rereads the field
     * before estimating.
     */
    String mStuffType;

    /**
     * Names of the fetched stuff types; it stays null until the fetch succeeds, so estimates made
     * before then are refused as not in the list.
     */
    List<String> mStuffsName;
    /**
     * Holds the price rounded to a whole number, although the type is double.
     */
    double mStuffPrice;

    Typeface mBoldFont;
    Typeface mLightFont;

    /**
     * Star state from 1 to 4; it stays 0 until a star is tapped, and 0 blocks the estimate.
     */
    int mStuffState;
    /**
     * Depreciation paired with the state, 20 per star: one star gives 20, four give 80.
     */
    int mStateDepreciation;
    /**
     * Value sent on; a computed 0 is replaced by 10 before sending.
     */
    int mStuffEstimation;
    boolean isInList = false;
    private String mName;
    private Tracker mTracker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);

        // Screen label, formatted into the analytics screen name below.
        mName = getString(R.string.calculator);

        // Obtain the tracker from the Application.
        final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        Log.i("ContentValues", "Setting screen name: " + mName);
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        mBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");
        mStuffTypeInput = (AutoCompleteTextView) view.findViewById(R.id.stuff_type);
        mStuffTypeInput.setTypeface(mLightFont);
        // Must run after mStuffTypeInput and mLightFont are set, since the fetch callback builds
        // its adapter from both.
        initStuffTypes();

        TextView hint = (TextView) view.findViewById(R.id.hint);
        hint.setTypeface(mLightFont);

        final Spinner stuffAge = (Spinner) view.findViewById(R.id.age);
        // Entry 0 is the no-choice position checked by the estimate button.
        mStuffAgeSpinnerList = getResources().getStringArray(R.array.array_stuff_age);
        final ArrayAdapter<CharSequence> stuffAgeAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, mStuffAgeSpinnerList) {
            @Override
            public @NonNull
            View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(mLightFont);
                // Position 0 keeps the default color so the no-choice entry stands apart;
                // Context.getColor(int) exists only from API 23, so older devices keep the default
                // color for every entry.
                if (position != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ((TextView) v).setTextColor(getActivity().getColor(R.color.cartons_bleu_nuit));

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(mLightFont);

                return v;
            }
        };
        stuffAge.setAdapter(stuffAgeAdapter);

        final EditText stuffPrice = (EditText) view.findViewById(R.id.buy_price);
        stuffPrice.setTypeface(mLightFont);

        TextView state = (TextView) view.findViewById(R.id.state);
        state.setTypeface(mBoldFont);

        final Button estimate = (Button) view.findViewById(R.id.estimate);
        estimate.setTypeface(mBoldFont);

        final ImageView starOne = (ImageView) view.findViewById(R.id.state_one);
        final ImageView starTwo = (ImageView) view.findViewById(R.id.state_two);
        final ImageView starThree = (ImageView) view.findViewById(R.id.state_three);
        final ImageView starFour = (ImageView) view.findViewById(R.id.state_four);

        // Each star fills itself and every star before it and empties those after, so the row
        // always shows the chosen state.
        starOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                starOne.setImageResource(R.drawable.etoile_pleine);
                starTwo.setImageResource(R.drawable.etoile_vide);
                starThree.setImageResource(R.drawable.etoile_vide);
                starFour.setImageResource(R.drawable.etoile_vide);
                mStuffState = 1;
                mStateDepreciation = 20;
            }
        });

        starTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                starOne.setImageResource(R.drawable.etoile_pleine);
                starTwo.setImageResource(R.drawable.etoile_pleine);
                starThree.setImageResource(R.drawable.etoile_vide);
                starFour.setImageResource(R.drawable.etoile_vide);
                mStuffState = 2;
                mStateDepreciation = 40;
            }
        });

        starThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                starOne.setImageResource(R.drawable.etoile_pleine);
                starTwo.setImageResource(R.drawable.etoile_pleine);
                starThree.setImageResource(R.drawable.etoile_pleine);
                starFour.setImageResource(R.drawable.etoile_vide);
                mStuffState = 3;
                mStateDepreciation = 60;
            }
        });

        starFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                starOne.setImageResource(R.drawable.etoile_pleine);
                starTwo.setImageResource(R.drawable.etoile_pleine);
                starThree.setImageResource(R.drawable.etoile_pleine);
                starFour.setImageResource(R.drawable.etoile_pleine);
                mStuffState = 4;
                mStateDepreciation = 80;
            }
        });

        estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four inputs are required: a non-empty type, a non-empty price, an age other
                // than entry 0 and a tapped star; otherwise the empty-fields toast is shown.
                if (!TextUtils.isEmpty(mStuffTypeInput.getText().toString()) && !TextUtils.isEmpty(stuffPrice.getText().toString()) && stuffAge.getSelectedItemPosition() != 0 && mStuffState != 0) {
                    // the stuff types list is null until it has been loaded
                    isInList = mStuffsName != null && mStuffsName.contains(mStuffTypeInput.getText().toString());

                    if (isInList) {

                        mStuffAge = stuffAge.getSelectedItem().toString();
                        mStuffPriceValue = stuffPrice.getText().toString();
                        double price;
                        try {
                            // A French keyboard types the decimal comma.
                            price = Double.parseDouble(stuffPrice.getText().toString().replace(',', '.'));
                        } catch (NumberFormatException e) {
                            // No number, such as a lone decimal point: the price counts as empty.
                            Toast.makeText(getActivity(), getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Comma becomes a point, then rounding: "12,6" parses to 12.6, rounds to
                        // 13 and is stored as 13.0.
                        mStuffPrice = (int) Math.round(price);

                        // The type checked above is the one estimated, picked or typed in full.
                        mStuffType = mStuffTypeInput.getText().toString();
                        // The age goes in as its spinner index, not its label, with the rounded
                        // price and the star's depreciation.
                        mStuffEstimation = Calculator.estimatePrice(mStuffType, stuffAge.getSelectedItemPosition(), mStuffPrice, mStateDepreciation);
                        if (mStuffEstimation == 0) {
                            mStuffEstimation = 10;
                        }

                        // The label is built from the raw inputs and the final estimate, so a
                        // replaced 0 is logged as 10.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.analytics_action))
                                .setAction(getString(R.string.analytics_price_search))
                                .setLabel(getString(R.string.result_sent, mStuffType, mStuffAge, mStuffPriceValue, mStuffState, mStuffEstimation))
                                .build());

                        // MainActivity reads "intentFragment" to choose the estimate screen; the
                        // other extras carry the values it displays.
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("intentFragment", "calculatorEstimate");
                        intent.putExtra("stuffType", mStuffType);
                        intent.putExtra("stuffAge", mStuffAge);
                        intent.putExtra("stuffPrice", mStuffPriceValue);
                        intent.putExtra("stuffState", mStuffState);
                        intent.putExtra("stuffEstimation", mStuffEstimation);
                        startActivity(intent);
                    } else
                        Toast.makeText(getActivity(), getString(R.string.stuff_not_in_list), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * Starts an asynchronous fetch of the type names and hooks the drop-down pick; the result may
     * arrive after onCreateView has returned.
     */
    private void initStuffTypes() {
        CartonsSingleton.getInstance().getStuffTypes(getActivity(), new JsonFromUrl.StuffTypesListener() {
            @Override
            public void onResult(List<StuffTypeModel> stuffTypeModels) {
                mStuffsName = new ArrayList<>();

                for (StuffTypeModel type : stuffTypeModels) {
                    // Each type contributes the name of its first translation, in the order the
                    // list is returned.
                    mStuffsName.add(type.getTranslations().get(0).getName());
                }

                // The field's context, as the activity is gone once the screen is left.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mStuffTypeInput.getContext(), android.R.layout.simple_list_item_1, mStuffsName) {
                    @Override
                    public @NonNull
                    View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView stuff = (TextView) v.findViewById(android.R.id.text1);
                        stuff.setTypeface(mLightFont);
                        return v;
                    }
                };
                mStuffTypeInput.setAdapter(adapter);
            }

            // On failure the list stays null, so every estimate ends with the not-in-list toast;
            // the server error is shown first.
            @Override
            public void onError(VolleyError volleyError) {
                // The list stays null here, so every later estimate ends with the not-in-list
                // toast.
                Toast.makeText(mStuffTypeInput.getContext(), R.string.error005, Toast.LENGTH_SHORT).show();
            }
        });

        mStuffTypeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A pick from the drop-down sets mStuffType. The keyboard is then hidden.
                mStuffType = mStuffTypeInput.getText().toString();
                // The system service lookup can return null, hence the check before hiding the
                // keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(adapterView.getApplicationWindowToken(), 0);
                }
            }
        });
    }
}
