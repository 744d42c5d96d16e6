/*
 * Lets the user keep a single city alert: a Places autocomplete field suggests cities, the create
 * button stores the city, the day and a creation timestamp in the "Notification" preferences,
 * geocodes the city on a worker thread into a "lat/lng" cityGPS string and starts an alarm, and
 * the stop button clears those keys and cancels the notification. onCreateView reads the stored
 * city and date to pick the "alert active" or "no alert" layout, then disables every control until
 * GetUserSingleton's onPostExecute re-enables them according to isNotifyOn. A GoogleApiClient is
 * built and connected with each view; onConnected hands it to the suggestion adapter,
 * onConnectionSuspended takes it back, and onDestroyView disconnects it. Screen views and alert
 * creation and stop events go to the analytics tracker.
 */
package fr.melbera.lescartons.Activities.Alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.Home.PlaceArrayAdapter;
import fr.melbera.lescartons.Activities.ProfileFragment;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.UserSingleton;
import fr.melbera.lescartons.Utils.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlertFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "AlertFragment";

    private View mView = null;
    private LinearLayout mProgressBarLayout = null;

    /**
     * mCurrentDate holds the day as yyyy-MM-dd and mCurrentDateText the same day as dd/MM/yyyy,
     * filled by dateToFrenchFormat; mGPS and mResult hold the "lat/lng" text produced by getGPS.
     */
    private String mUserCity, mCurrentCity, mCurrentDateText, mResult, mName, mGPS, mCurrentDate;
    private UserModel mUserModel;
    private ImageView mAlertImage;
    private Animation mAlertAnimation;
    private TextView mTipText, mTipTextBis, mCityDateNotification;
    private Button mButton, mButtonStop;
    private Typeface mLightFont;
    private UserSingleton mUserSingleton;
    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * The "Notification" preferences file, shared with SetNotification and LoadAnnounceTask
     * through the keys city, date, dateToCompare, notifOK, notifON, cityGPS and announce.
     */
    private SharedPreferences mNotification;

    private GoogleApiClient mGoogleApiClient;
    private PlaceArrayAdapter mPlaceArrayAdapter;
    private Tracker mTracker;
    /**
     * Set by onCreateView from the stored alert. The create and stop buttons change the UI
     * directly and leave this flag as it is.
     */
    boolean isNotifyOn = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_alert, container, false);

        // Set screen name.
        mName = getString(R.string.alert);

        // Obtain the shared Tracker instance & set screen name.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        Log.i("ContentValues", "Setting screen name: " + mName);
        mTracker.setScreenName(getString(R.string.screen_name, mName));

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mAlertImage = (ImageView) mView.findViewById(R.id.alert_imageView);
        mAlertAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.alert);

        mProgressBarLayout = (LinearLayout) mView.findViewById(R.id.alertProgressBarLayout);
        // Shown until GetUserSingleton's onPostExecute hides it.
        mProgressBarLayout.setVisibility(View.VISIBLE);
        GetUserSingleton runner = new GetUserSingleton();
        runner.execute();

        mLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");

        Typeface futuraBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");
        mCityDateNotification = (TextView) mView.findViewById(R.id.alert_selected);
        mCityDateNotification.setTypeface(mLightFont);

        TextView titleFragment = (TextView) mView.findViewById(R.id.alert_title);
        mButton = (Button) mView.findViewById(R.id.alert_create_button);
        mButtonStop = (Button) mView.findViewById(R.id.alert_delete_button);
        mTipText = (TextView) mView.findViewById(R.id.alert_tv_top);
        mTipTextBis = (TextView) mView.findViewById(R.id.alert_at);
        mTipText.setTypeface(futuraBold);
        mTipTextBis.setTypeface(futuraBold);

        mAutoCompleteTextView = (AutoCompleteTextView) mView.findViewById(R.id.alert_autocomplete_city);
        mAutoCompleteTextView.setTypeface(mLightFont);

        // An alert counts as active only when both city and date are non-empty; the stop button
        // writes "" into both, so the next view falls into the else branch.
        mNotification = getActivity().getSharedPreferences("Notification", Context.MODE_PRIVATE);
        String city = mNotification.getString("city", "");
        String date = mNotification.getString("date", "");

        if (!city.isEmpty() && !date.isEmpty()) {
            Animation alertAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.alert);
            mAlertImage.startAnimation(alertAnimation);

            mButton.setEnabled(false);
            mButtonStop.setEnabled(true);
            mButton.setVisibility(View.GONE);
            mButtonStop.setVisibility(View.VISIBLE);
            mCurrentDate = date;
            // mCurrentDate must be set just before this call, because dateToFrenchFormat parses it
            // to fill mCurrentDateText.
            dateToFrenchFormat();
            mTipText.setText(getString(R.string.alert_notif, city, mCurrentDateText));
            mCityDateNotification.setText("");
            mTipTextBis.setVisibility(View.GONE);
            mAutoCompleteTextView.setVisibility(View.GONE);
            mAutoCompleteTextView.setEnabled(false);
            isNotifyOn = true;
        } else {
            mButton.setEnabled(true);
            mButtonStop.setEnabled(false);
            mButton.setVisibility(View.VISIBLE);
            mButtonStop.setVisibility(View.GONE);
            mTipText.setText(getString(R.string.alert_tip));
            mCityDateNotification.setText(getString(R.string.alert_notif_none));
            mTipTextBis.setVisibility(View.VISIBLE);
            mAutoCompleteTextView.setVisibility(View.VISIBLE);
            mAutoCompleteTextView.setEnabled(true);
            isNotifyOn = false;
        }

        titleFragment.setTypeface(futuraBold);
        mButton.setTypeface(futuraBold);
        mButtonStop.setTypeface(futuraBold);

        // Whatever the branch above enabled, all three controls stay disabled while the user
        // singleton loads; GetUserSingleton.onPostExecute enables the right ones again from
        // isNotifyOn.
        mAutoCompleteTextView.setEnabled(false);
        mButton.setEnabled(false);
        mButtonStop.setEnabled(false);

        // The client is built before the adapter exists, but onConnected, which uses the adapter,
        // is delivered later, after initCitySearch has created it.
        buildGoogleApiClient();
        initCitySearch();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty field only a toast is shown; nothing is stored and no alarm is
                // set.
                if (TextUtils.isEmpty(mAutoCompleteTextView.getText())) {

                    Toast.makeText(getContext(), getString(R.string.alert_notif_empty), Toast.LENGTH_SHORT).show();

                } else {

                    // Captures event of an alert creation
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_action))
                            .setAction(getString(R.string.analytics_alert_creation))
                            .setLabel(getString(R.string.analytics_alert_city, mAutoCompleteTextView.getText()))
                            .build());

                    Animation alertAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.alert);
                    mAlertImage.startAnimation(alertAnimation);
                    // Hidden again by SetNotification.onPostExecute once geocoding ends.
                    mProgressBarLayout.setVisibility(View.VISIBLE);
                    // Geocodes mCurrentCity on a worker thread and stores the result as cityGPS.
                    // mCurrentCity is the city in the text field cleared below, typed or picked
                    // (without the ", France" of a suggestion).
                    mCurrentCity = mAutoCompleteTextView.getText().toString().replace(", France", "");
                    SetNotification setNotification = new SetNotification();
                    setNotification.execute();
                    mAutoCompleteTextView.setText("");
                    mAutoCompleteTextView.setEnabled(false);

                    // Today's day in yyyy-MM-dd, the form dateToFrenchFormat parses and the form
                    // stored under "date".
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                    mCurrentDate = dateFormat.format(new Date());
                    // Date is dd/MM/yyyy
                    dateToFrenchFormat();
                    // Stores the moment of creation under dateToCompare, so LoadAnnounceTask only
                    // reports announces created after this time.
                    dateToBeNotified();
                    // Each key gets its own edit and apply; the values are visible to readers of
                    // the same preferences right away.
                    mNotification.edit().putString("city", mCurrentCity).apply();
                    mNotification.edit().putString("date", mCurrentDate).apply();
                    mNotification.edit().putString("notifON", "ON").apply();
                    mCityDateNotification.setText("");

                    mTipText.setText(getString(R.string.alert_notif, mCurrentCity, mCurrentDateText));

                    // Called after city, date, dateToCompare and notifON are stored, so the
                    // scheduled work finds them.
                    NotificationEventReceiver.setupAlarm(getContext());
                    mTipTextBis.setVisibility(View.GONE);
                    mAutoCompleteTextView.setVisibility(View.GONE);
                    mButton.setEnabled(false);
                    mButtonStop.setEnabled(true);
                    mButton.setVisibility(View.GONE);
                    mButtonStop.setVisibility(View.VISIBLE);
                }
            }
        });

        mButtonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures event of an alert stop
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_alert_stop))
                        .build());

                mAlertImage.clearAnimation();
                mAutoCompleteTextView.setText("");
                // Clears every alert key except cityGPS and announce; with notifON empty,
                // LoadAnnounceTask.onPostExecute shows nothing.
                mNotification.edit().putString("city", "").apply();
                mNotification.edit().putString("date", "").apply();
                mNotification.edit().putString("dateToCompare", "").apply();
                mNotification.edit().putString("notifOK", "").apply();
                mNotification.edit().putString("notifON", "").apply();
                // Cancelling goes through ProfileFragment's static helper with this fragment's
                // context.
                ProfileFragment.cancelNotification(getContext());

                mTipText.setText(getString(R.string.alert_tip));
                mCityDateNotification.setText(getString(R.string.alert_notif_none));

                mAutoCompleteTextView.setEnabled(true);
                mTipTextBis.setVisibility(View.VISIBLE);
                mAutoCompleteTextView.setVisibility(View.VISIBLE);
                mButtonStop.setEnabled(false);
                mButton.setEnabled(true);
                mButtonStop.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The client is built and connected with each view, and ends with it.
        mGoogleApiClient.disconnect();
    }

    /* ********************************************
    *  **                   TOOLS                **
    *  ******************************************** */
    private void initCitySearch() {
        // Suggestions are cities, limited to the country code held in R.string.search_france.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).setCountry(getString(R.string.search_france)).build();

        mAutoCompleteTextView.setOnItemClickListener(mAutoCompleteClickListener);
        // Items are laid out with item_alert_city_spinner and filtered by typeFilter; getView is
        // overridden only to give each row's text1 the light font.
        mPlaceArrayAdapter = new PlaceArrayAdapter(getContext(), R.layout.item_alert_city_spinner,
                null, typeFilter) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                TextView tv = (TextView) view.findViewById(R.id.text1);
                tv.setTypeface(mLightFont);

                return view;
            }
        };
        mAutoCompleteTextView.setAdapter(mPlaceArrayAdapter);
    }

    /**
     * Connects asynchronously with only the Places geo data API; results come back through
     * onConnected, onConnectionFailed or onConnectionSuspended.
     */
    protected synchronized void buildGoogleApiClient() {
        Context context = getContext();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        mGoogleApiClient.connect();
    }

    private AdapterView.OnItemClickListener mAutoCompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the place ID of the selected item from the Adapter.
              */
            final String placeId = String.valueOf(mPlaceArrayAdapter.getItem(position).placeId);

            // The same id is queried twice: the first result goes to mUpdatePlaceDetailsCallback,
            // the second hides the keyboard and trims the field text into mCurrentCity.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            PendingResult<PlaceBuffer> placeResult1 = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult1.setResultCallback(new ResultCallback<PlaceBuffer>() {
                @Override
                public void onResult(PlaceBuffer places) {
                    Utils.hideKeyboard(mView, getContext());
                    mCurrentCity = mAutoCompleteTextView.getText().toString();
                    // The last 8 characters are dropped, so the field text must end with that
                    // suffix and be at least 8 characters long.
                    mCurrentCity = mCurrentCity.substring(0, mCurrentCity.length() - 8); //Suppress ", France"
                    // Each PlaceBuffer is released once its callback is done with it.
                    places.release();
                }
            });

        }
    };

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(@NonNull PlaceBuffer places) {
            // A failed lookup is logged and its buffer released before returning.
            if (!places.getStatus().isSuccess()) {

                Log.e(LOG_TAG, "Place query did not complete. Error: " +
                        places.getStatus().toString());
                places.release();
                return;
            }
            // Selecting the first object buffer.
            final Place place = places.get(0);
            // The buffer is released on the success path as well, right after its first place is
            // read.
            places.release();

        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        // Suggestions only query Places after this call hands the connected client to the adapter.
        mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
        Log.i(LOG_TAG, "Google Places API connected.");

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Log.e(LOG_TAG, "Google Places API connection failed with error code: " + connectionResult.getErrorCode());

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Taking the client away keeps the adapter from using a suspended connection; onConnected
        // hands it back on reconnect.
        mPlaceArrayAdapter.setGoogleApiClient(null);
        Log.e(LOG_TAG, "Google Places API connection suspended.");
    }

    /**
     * Loads the user singleton off the main thread, then restores the controls disabled in
     * onCreateView.
     */
    class GetUserSingleton extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            mUserSingleton = UserSingleton.getUserSingletonInstance();
            mUserModel = mUserSingleton.getUserModel();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Same two layouts as the branches in onCreateView, chosen by isNotifyOn, which
            // onCreateView set from the stored alert.
            if (isNotifyOn) {
                mTipTextBis.setVisibility(View.GONE);
                mAutoCompleteTextView.setVisibility(View.GONE);
                mAutoCompleteTextView.setEnabled(false);
                mButton.setEnabled(false);
                mButtonStop.setEnabled(true);
                mButton.setVisibility(View.GONE);
                mButtonStop.setVisibility(View.VISIBLE);
            } else {
                mTipTextBis.setVisibility(View.VISIBLE);
                mAutoCompleteTextView.setVisibility(View.VISIBLE);
                mAutoCompleteTextView.setEnabled(true);
                mButton.setEnabled(true);
                mButtonStop.setEnabled(false);
                mButton.setVisibility(View.VISIBLE);
                mButtonStop.setVisibility(View.GONE);
            }
            // Ends the loading state begun in onCreateView.
            mProgressBarLayout.setVisibility(View.GONE);
        }
    }

    // Save the date and time at which we set the notif
    public void dateToBeNotified() {
        // This pattern must match the one checkDates in LoadAnnounceTask parses, since both read
        // dateToCompare.
        SimpleDateFormat dateTimeFormatToCompare = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        String dateToCompare = dateTimeFormatToCompare.format(new Date());
        mNotification.edit().putString("dateToCompare", dateToCompare).apply();
    }

    /**
     * Turns mCurrentDate (yyyy-MM-dd) into mCurrentDateText (dd/MM/yyyy) for the alert texts.
     */
    public void dateToFrenchFormat() {
        final DateFormat inputDate = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        final DateFormat displayDate = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        Date date = null;
        try {
            date = inputDate.parse(mCurrentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mCurrentDateText = displayDate.format(date);
    }

    private String getGPS(String locationName) {
        // A preset "lat/lng" value, returned as it is when no address with coordinates is found or
        // the lookup throws.
        mResult = "48.861096/2.357015";
        try {
            Geocoder geocoder = new Geocoder(FacebookSdk.getApplicationContext());
            // Geocoder does a blocking lookup, so this method runs inside
            // SetNotification.doInBackground; at most 5 matches are asked for.
            List<Address> addressList = geocoder.getFromLocationName(locationName, 5);
            // Without a match or a backend the geocoder may return null: the preset is kept.
            if (addressList == null) {
                return mResult;
            }

            List<LatLng> mLatLng = new ArrayList<>(addressList.size());
            for (Address address : addressList) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    // With several matches, each one with both coordinates overwrites mResult, so
                    // the last such address wins.
                    mResult = String.valueOf(address.getLatitude()) + "/" + String.valueOf(address.getLongitude());
                    mLatLng.add(new LatLng(address.getLatitude(), address.getLongitude()));
                }
            }
        } catch (IOException e) {
        }
        // An IOException is swallowed, leaving the preset or the last coordinates found.
        return mResult;
    }

    /* ********************************************
    *  **                 ASYNC TASK             **
    *  ******************************************** */
    class SetNotification extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the fragment's field of the same name; it opens the same "Notification" file
         * through the application context.
         */
        private SharedPreferences mNotification;

        @Override
        protected Void doInBackground(Void... params) {
            mGPS = getGPS(mCurrentCity);
            mNotification = FacebookSdk.getApplicationContext().getSharedPreferences("Notification", Context.MODE_PRIVATE);
            mNotification.edit().putString("cityGPS", mGPS).apply();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hides the progress bar shown by the create button.
            mProgressBarLayout.setVisibility(View.GONE);
        }
    }

}
