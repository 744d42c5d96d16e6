/*
 * Runs the home screen: a map and two lists of announces near one location, a stuff-type filter
 * and a city search. The location comes from the fused location provider once the Google API
 * client connects, else from geocoding the profile city, else from a city picked in the places
 * autocomplete. Each of these paths writes mGPS as "lat/lon" and calls showAnnounce, which fills
 * both adapters and adds one marker per announce. mAnnounceModelList, mMarkerList and mBounds are
 * shared by the loader, the stuff search and the marker listeners. Map setup is asynchronous, and
 * the camera fit is held back through mIsMapNeedsAnimate until onMapLoaded has run.
 */
package fr.melbera.lescartons.Activities.Home;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.Chip;

import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.StuffTypeModel;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.CartonsSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;
import fr.melbera.lescartons.Utils.Constants.MapConstants;
import fr.melbera.lescartons.Utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.content.ContentValues.TAG;

/**
 * The fragment is registered as the map's ready and loaded callback, as the API client's
 * connection listeners and as the fused location listener, so all of those events reach this one
 * instance and share its fields.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Used only by the place lookup failure log; the screen name log uses the imported
     * ContentValues TAG instead.
     */
    final private static String LOG_TAG = "HomeFragment";
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private LinearLayout mProgressBarLayout = null;
    /**
     * Set to true only when getCityByUserLocation could read both coordinates of a non-null
     * mUserLocation.
     */
    private boolean mIsLocationEnabled;
    /**
     * Collects marker positions for the camera fit. LatLngBounds.Builder.build throws when no
     * point was included, which the try blocks around the fits rely on.
     */
    private LatLngBounds.Builder mBounds;
    private Utils mUtils = new Utils();
    /**
     * Set by onMapLoaded and reset by initMap for each new view, so it tells showAnnounce whether
     * it may fit the camera at once.
     */
    private boolean mIsMapLoaded = false;
    /**
     * Starts true, so the first announces loaded fit the camera as soon as the map allows. Each
     * place that runs a fit clears it first.
     */
    private boolean mIsMapNeedsAnimate = true;
    /**
     * Coordinates sent to the announce loader as "lat/lon"; for example, latitude 48.8 and
     * longitude 2.3 give "48.8/2.3".
     */
    private String mGPS;
    /**
     * 0 when the coordinates come from a city picked in the autocomplete, 1 when they come from
     * the device fix or the profile city; a successful load sets it back to 1.
     */
    private int mCityID;
    private View mView = null;
    private AutoCompleteTextView mAutoCompleteTextView;
    private ChipsInput mAutoCompleteFurnitures = null;
    private Typeface mLightFont;
    /**
     * Either the last device fix or coordinates geocoded by getGPS, which overwrites this field
     * with its own result.
     */
    private Location mUserLocation;
    private LocationRequest mLocationRequest;
    private TextView mNothingToShow;
    private RecyclerView mHomeRecyclerView;
    private RecyclerView mHomeBigRecyclerView;
    /**
     * Null until the first successful load; the stuff search button refuses to search while it is
     * null.
     */
    private List<AnnounceModel> mAnnounceModelList;
    /**
     * Coordinates that mGPS is built from; a new Location starts at latitude 0 and longitude 0
     * until it is set.
     */
    private Location mCityLocation = new Location("City location");
    private String mName;
    /**
     * Raised by onStop so that the next onResume reloads the announces that onStop cleared from
     * the map.
     */
    private boolean mStopped = false;
    private Tracker mTracker;
    private UserSingleton mUserSingleton;
    private UserModel mUserModel;
    private String mUserCity;
    private View mMapView;
    /**
     * Markers kept in the same order as the announces shown, with null entries included, so that a
     * marker's index is its position in the adapter.
     */
    private List<Marker> mMarkerList;

    /**
     * Builds the screen once per view, sends one analytics screen view, and starts the chip,
     * search and map setup that later fill the lists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView because the init methods and listeners look their
        // views up in it.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        mName = getString(R.string.home);

        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen name: " + mName);
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mProgressBarLayout = (LinearLayout) mView.findViewById(R.id.homeProgressBarLayout);

        //        init user info
        mUserSingleton = UserSingleton.getUserSingletonInstance();
        // The model may be null; onConnected checks it before falling back to the profile city.
        mUserModel = mUserSingleton.getUserModel();

        //        init fonts
        mLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");

        //        init xml views
        TextView tvObject = (TextView) mView.findViewById(R.id.home_tv_object);
        Button btnSearch = (Button) mView.findViewById(R.id.home_btn_search);
        mNothingToShow = (TextView) mView.findViewById(R.id.home_tv_nothingtoshow);
        mHomeRecyclerView = (RecyclerView) mView.findViewById(R.id.home_recycler);
        mHomeBigRecyclerView = (RecyclerView) mView.findViewById(R.id.home_big_recycler);
        final ImageView recyclerChangeView = (ImageView) mView.findViewById(R.id.home_recycler_change);

        //        change fonts
        mNothingToShow.setTypeface(mLightFont);
        // The empty message stays visible and the list hidden until a load succeeds.
        mNothingToShow.setVisibility(View.VISIBLE);
        mHomeRecyclerView.setVisibility(View.GONE);

        tvObject.setTypeface(mLightFont);
        btnSearch.setTypeface(boldFont);

        //        init and operation
        initChips();
        // initSearch must run before initCitySearch, because it assigns mAutoCompleteTextView, on
        // which initCitySearch sets the adapter and click listener.
        initSearch();
        initCitySearch();
        initMap();

        //        Recycler change
        recyclerChangeView.setOnClickListener(new View.OnClickListener() {
            // Toggles the big vertical list. The analytics action names the view being switched
            // to: plain when the big list is about to appear, classic when it is hidden.
            @Override
            public void onClick(View v) {
                if (mHomeBigRecyclerView.isShown()) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_action))
                            .setAction(getString(R.string.analytics_classic_view))
                            .build());
                    mHomeBigRecyclerView.setVisibility(View.GONE);
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_action))
                            .setAction(getString(R.string.analytics_plain_view))
                            .build());
                    mHomeBigRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both the map and the marker list are cleared together so that marker indices stay
        // aligned with the announce list when showAnnounce repopulates them. Before onMapReady has
        // run there are none yet.
        if (mMap != null && mMarkerList != null) {
            mMap.clear();
            mMarkerList.clear();
        }
        // Set after the clearing above so that onResume knows the markers must be rebuilt.
        mStopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after creation mStopped is false, so no load happens here. A resume
        // after a stop reloads with the mGPS and mCityID of the last load.
        if (mStopped) {
            showAnnounce();
            mStopped = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The location updates asked for in onConnected or onLocationChanged end with the fragment.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }



    /**
     * Fills the chip input's filterable list with stuff types fetched through CartonsSingleton;
     * the list is set only when the listener's onResult runs.
     */
    private void initChips() {
        mAutoCompleteFurnitures = (ChipsInput) mView.findViewById(R.id.home_actv_furnitures);

        CartonsSingleton.getInstance().getStuffTypes(getContext(), new JsonFromUrl.StuffTypesListener() {
            @Override
            public void onResult(List<StuffTypeModel> stuffTypes) {
                List<Chip> chips = new ArrayList<>();
                for (StuffTypeModel stuffType : stuffTypes) {
                    // Each chip is labelled with the first translation of its stuff type; a type
                    // without translations has no label and gets no chip. On error the filter list
                    // stays unset.
                    if (!stuffType.getTranslations().isEmpty()) {
                        // The Chip is built with a null second argument, so only the translated
                        // name is given.
                        chips.add(new Chip(stuffType.getTranslations().get(0).getName(), null));
                    }
                }
                mAutoCompleteFurnitures.setFilterableList(chips);
            }

            @Override
            public void onError(VolleyError error) {
                // TODO : handle it
            }
        });
    }

    /**
     * Wires the search panel: the button that runs the stuff search and the icon that closes the
     * panel. The panel views are captured as finals so both listeners can hide them.
     */
    private void initSearch() {
        mAutoCompleteTextView = (AutoCompleteTextView) mView.findViewById(R.id.home_autocomplete_city);


        final RelativeLayout mSearchVolet = (RelativeLayout) mView.findViewById(R.id.home_search_volet);
        final View mSearchCover = (View) mView.findViewById(R.id.coverView);
        final ImageView mLogo = (ImageView) mView.findViewById(R.id.home_logo);
        ImageView mSearchButton = (ImageView) mView.findViewById(R.id.home_seach_button);
        final View mSearchButtonCover = (View) mView.findViewById(R.id.toolbarCoverView);

        mUtils.showSearchVolet(mView.getContext(), mSearchVolet, mSearchCover, mAutoCompleteTextView, mSearchButtonCover, mLogo);

        Button mSearchTrigger = (Button) mView.findViewById(R.id.home_btn_search);
        mSearchTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stuff search needs a loaded announce list; without one, the user is told to
                // choose a city first.
                if (mAnnounceModelList != null) {
                    RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.home_search_volet);
                    List chips = mAutoCompleteFurnitures.getSelectedChipList();

                    // The helper returns the narrowed announces and a marker list. mMarkerList is
                    // replaced by the returned list so that marker indices line up with the
                    // narrowed list the adapters now show.
                    Pair<List<AnnounceModel>, List<Marker>> result = HomeSearchByCriteria.searchByStuffTypes(getActivity(), chips, mMap, mMarkerList, mAnnounceModelList);
                    final List<AnnounceModel> tempAnnounceModelList = result.first;
                    mMarkerList = result.second;

                    // No match: a dialog is shown, both adapters get the full list back and a
                    // marker is added for every announce again.
                    if (tempAnnounceModelList.size() == 0) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.analytics_action))
                                .setAction(getString(R.string.analytics_stuff_search))
                                .setLabel(getString(R.string.stuff_search, mAutoCompleteFurnitures.getSelectedChipList()))
                                .build());

                        new AlertDialog.Builder(getContext())
                                .setIcon(R.drawable.messagelabel)
                                .setTitle(R.string.no_announces_title)
                                .setMessage(R.string.no_announces)
                                .setNegativeButton(R.string.no_announces_yes, null)
                                .show();

                        mHomeRecyclerView.setAdapter(new HomeAdapter(mAnnounceModelList));
                        mHomeBigRecyclerView.setAdapter(new HomeAdapter(mAnnounceModelList));
                        // Null markers are appended as well, keeping each marker's index equal to
                        // its announce's index in mAnnounceModelList.
                        for (int i = 0; i < mAnnounceModelList.size(); i++) {
                            Marker marker = HomeMapUtils.addMarker(getActivity(), mAnnounceModelList.get(i), mMap);
                            if (marker != null) {
                                mBounds.include(marker.getPosition());
                            }
                            mMarkerList.add(marker);
                            HomeMapUtils.animateCamera(mMap, mBounds);
                        }
                    } else {
                        // Matches found: both lists show only the narrowed announces; the markers
                        // are those returned by the helper.
                        mHomeRecyclerView.setAdapter(new HomeAdapter(tempAnnounceModelList));
                        mHomeBigRecyclerView.setAdapter(new HomeAdapter(tempAnnounceModelList));

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.analytics_action))
                                .setAction(getString(R.string.analytics_stuff_search))
                                .setLabel(getString(R.string.stuff_search, mAutoCompleteFurnitures.getSelectedChipList()))
                                .build());
                    }

                    // The search above has already run in every case. With the panel open and no
                    // chip selected, a toast is shown and the panel stays open; with chips
                    // selected, the panel is closed.
                    if (layout.isShown() && chips.size() == 0) {
                        Toast.makeText(v.getContext(), getString(R.string.home_no_stuff_selected), Toast.LENGTH_LONG).show();
                    } else if (layout.isShown()) {
                        mUtils.hideView(layout);
                        mSearchCover.setVisibility(View.GONE);
                        mSearchButtonCover.setVisibility(View.VISIBLE);
                        mLogo.setVisibility(View.VISIBLE);
                        mAutoCompleteTextView.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.home_choose_a_city, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Closes the panel only while it is shown, using the same steps as the search button and
        // the city pick.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchVolet.isShown()) {
                    mUtils.hideView(mSearchVolet);
                    mSearchCover.setVisibility(View.GONE);
                    mSearchButtonCover.setVisibility(View.VISIBLE);
                    mLogo.setVisibility(View.VISIBLE);
                    mAutoCompleteTextView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Suggestions are limited to cities in the country given by the string resource.
     */
    private void initCitySearch() {
        AutocompleteFilter filter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).setCountry(getString(R.string.search_france)).build();

        mAutoCompleteTextView.setOnItemClickListener(mAutoCompleteClickListener);
        // The adapter gets its GoogleApiClient only in onConnected, so suggestions depend on the
        // client having connected.
        mPlaceArrayAdapter = new PlaceArrayAdapter(getContext(), R.layout.item_ad_spinner, null, filter);
        mAutoCompleteTextView.setAdapter(mPlaceArrayAdapter);
    }

    private PlaceArrayAdapter mPlaceArrayAdapter;

    /**
     * Field initializer; mPlaceArrayAdapter is assigned by initCitySearch, which runs before any
     * item can be clicked.
     */
    private AdapterView.OnItemClickListener mAutoCompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final String placeID = String.valueOf(mPlaceArrayAdapter.getItem(i).placeId);
            // The same place is requested twice. This first result goes to
            // mUpdatePlaceDetailsCallback, which only logs a failure; the second result, below,
            // drives the load.
            Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeID).setResultCallback(mUpdatePlaceDetailsCallback);
            Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeID).setResultCallback(new ResultCallback<PlaceBuffer>() {
                @Override
                public void onResult(@NonNull PlaceBuffer places) {
                    // On a failed lookup mCityLocation keeps its previous coordinates, and the
                    // load below still runs with them.
                    if (places.getStatus().isSuccess()) {
                        LatLng lat_lng = places.get(0).getLatLng();
                        mCityLocation.setLongitude(lat_lng.longitude);
                        mCityLocation.setLatitude(lat_lng.latitude);
                    }
                    // The coordinates were copied out of the buffer above, so it can be released
                    // before the rest of the work.
                    places.release();
                    String query = mAutoCompleteTextView.getText().toString();
                    // The last eight characters of the selected text are dropped before geocoding.
                    // getGPS only updates mUserLocation; the coordinates sent come from
                    // mCityLocation.
                    query = query.substring(0, query.length() - 8);
                    getGPS(query);

                    final String lat = String.valueOf(mCityLocation.getLatitude());
                    final String lon = String.valueOf(mCityLocation.getLongitude());
                    mGPS = lat + "/" + lon;
                    // 0 marks coordinates that came from a picked city.
                    mCityID = 0;

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_action))
                            .setAction(getString(R.string.analytics_city_search))
                            .setLabel(getString(R.string.city_search, mAutoCompleteTextView.getText()))
                            .build());

                    showAnnounce();
                }
            });

            // These steps run as soon as the lookups are started, without waiting for their
            // results: the panel closes and the keyboard hides.
            final RelativeLayout mSearchVolet = (RelativeLayout) getActivity().findViewById(R.id.home_search_volet);
            final View mSearchCover = mView.findViewById(R.id.coverView);
            final View mSearchButtonCover = mView.findViewById(R.id.toolbarCoverView);
            final ImageView mLogo = (ImageView) mView.findViewById(R.id.home_logo);

            mUtils.hideView(mSearchVolet);
            Utils.hideKeyboard(getView(), getContext());
            mSearchCover.setVisibility(View.GONE);
            mSearchButtonCover.setVisibility(View.VISIBLE);
            mLogo.setVisibility(View.VISIBLE);
            mAutoCompleteTextView.setVisibility(View.GONE);
        }
    };

    /**
     * When the device location is available, the coordinates come from it. Otherwise getGPS
     * geocodes the profile city, which overwrites mUserLocation, and the else branch reads that
     * result; when it finds no place either, nothing is loaded. mCityID is 1 on this path.
     */
    private void getCityByUserLocation() {

        //handle location changes
        mProgressBarLayout.setVisibility(View.VISIBLE);
        // Reset so that only a readable fix in the try block can set it.
        mIsLocationEnabled = false;


        Location myLocation = new Location("User location");
        // A fresh Location each call, so coordinates from an earlier pick do not carry over.
        mCityLocation = new Location("City location");

        // A null mUserLocation throws at the first getter, so the catch block is the path without
        // a fix; mIsLocationEnabled stays false there.
        try {
            myLocation.setLatitude(mUserLocation.getLatitude());
            myLocation.setLongitude(mUserLocation.getLongitude());
            mIsLocationEnabled = true;
        } catch (NullPointerException e) {

            mUserCity = mUserModel.getCity();
            getGPS(mUserCity);
        }

        if (mIsLocationEnabled) {
            mCityLocation.setLatitude(myLocation.getLatitude());
            mCityLocation.setLongitude(myLocation.getLongitude());
        } else if (mUserLocation != null) {
            mCityLocation.setLatitude(mUserLocation.getLatitude());
            mCityLocation.setLongitude(mUserLocation.getLongitude());
        } else {
            // Neither a fix nor a place for the profile city: the user is asked to pick a city.
            mProgressBarLayout.setVisibility(View.GONE);
            Toast.makeText(getContext(), R.string.home_choose_a_city, Toast.LENGTH_LONG).show();
            return;
        }

        final String lat = String.valueOf(mCityLocation.getLatitude());
        final String lon = String.valueOf(mCityLocation.getLongitude());
        mGPS = lat + "/" + lon;
        // 1 marks coordinates that came from the device or from the profile city.
        mCityID = 1;

        showAnnounce();
    }

    /**
     * Loads announces for mCityID and mGPS and, on result, replaces the shared list, both
     * adapters, the markers and the bounds. On error it falls back to a France view. Both
     * callbacks touch mMap, so they expect onMapReady to have run.
     */
    private void showAnnounce() {
        mProgressBarLayout.setVisibility(View.VISIBLE);
        CartonsSingleton.getInstance().getAnnouncesByGPS(getContext(), mCityID, mGPS, new JsonFromUrl.AnnounceByGPSListener() {
            @Override
            public void onResult(List<AnnounceModel> announces) {
                // The answer may come once the screen is closed.
                if (getActivity() == null) {
                    return;
                }
                // The horizontal list is the main one; the vertical one backs the big view toggled
                // in onCreateView.
                LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                mHomeRecyclerView.setLayoutManager(lm);

                LinearLayoutManager lm2 = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                mHomeBigRecyclerView.setLayoutManager(lm2);

                // Old markers are removed from both the list and the map before new ones are
                // added, so indices start again at 0.
                if (mMarkerList != null) {
                    mMarkerList.clear();
                    mMap.clear();
                }
                final List<AnnounceModel> tmpAnnounceModelList = new ArrayList<>(); // copy of the received announces used by the adapters
                tmpAnnounceModelList.addAll(announces);
                // The received list itself is kept for the stuff search, while the adapters get
                // the copy.
                mAnnounceModelList = announces;

                // New bounds each load, so the fit covers only this result's markers.
                mBounds = new LatLngBounds.Builder();


                mNothingToShow.setVisibility(View.GONE);
                mHomeRecyclerView.setVisibility(View.VISIBLE);

                mHomeRecyclerView.setAdapter(new HomeAdapter(tmpAnnounceModelList));
                mHomeBigRecyclerView.setAdapter(new HomeAdapter(tmpAnnounceModelList));

                for (int i = 0; i < tmpAnnounceModelList.size(); i++) {
                    Marker marker = HomeMapUtils.addMarker(getActivity(), tmpAnnounceModelList.get(i), mMap);
                    // Added before the null check, so a missing marker still takes its index and
                    // positions stay aligned with tmpAnnounceModelList.
                    mMarkerList.add(marker);

                    if (marker != null) {
                        mBounds.include(marker.getPosition());
                    }
                }

                // Before the map has loaded, the fit is left to onMapLoaded through the flag. The
                // 80 is padding in pixels around the bounds.
                if (mIsMapLoaded) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds.build(), 80));
                    mMap.setOnCameraChangeListener(getCameraChangeListener());
                } else {
                    mIsMapNeedsAnimate = true;
                }

                mProgressBarLayout.setVisibility(View.GONE);
                mNothingToShow.setVisibility(View.GONE);
                mHomeRecyclerView.setVisibility(View.VISIBLE);
                // Later loads, for instance from onResume, send 1 even when this one came from a
                // picked city.
                mCityID = 1;
            }

            @Override
            public void onError(String error) {
                // The screen may be gone; otherwise the camera shows France at zoom 5.2, both
                // lists are hidden and the markers are cleared.
                if (getActivity() == null) {
                    return;
                }
                mProgressBarLayout.setVisibility(View.GONE);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapConstants.FRANCE, 5.2f));
                mMap.setOnCameraChangeListener(getCameraChangeListener());

                mNothingToShow.setVisibility(View.VISIBLE);
                mHomeRecyclerView.setVisibility(View.GONE);
                mHomeBigRecyclerView.setVisibility(View.GONE);
                if (mMarkerList != null) {
                    mMarkerList.clear();
                    mMap.clear();
                }
                Toast.makeText(getActivity(), R.string.home_no_announce, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initMap() {
        // On API 23 and above the permission is requested here. The returned value is not used;
        // onMapReady checks the permissions again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();
        }

        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.home_map);
        // The map fragment's view is kept so that onMapReady can find and move the location button
        // inside it.
        mMapView = mapFrag.getView();
        // The map of a new view has not loaded yet: showAnnounce leaves the camera fit to its
        // onMapLoaded.
        mIsMapLoaded = false;
        // onMapReady is called once the map is available, on this fragment as the callback.
        mapFrag.getMapAsync(this);
    }

    /**
     * Starts a reload around a new fix. mMap is cleared and mBounds reset first, then
     * mUserLocation is set so that getCityByUserLocation takes its fix path and calls
     * showAnnounce.
     */
    private void handleNewLocation(Location location) {
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();
        LatLng latLng = new LatLng(currentLatitude, currentLongitude);

        mMap.clear();
        mBounds = new LatLngBounds.Builder();

        //init the new location for map
        mUserLocation = location;
        getCityByUserLocation();

        try {
            // If mBounds holds no point yet, build throws and the catch centers the camera on the
            // fix at zoom 15 instead, which the camera listener leaves unchanged since it is not
            // above 15.
            if (mIsMapNeedsAnimate) {
                mIsMapNeedsAnimate = false;
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds.build(), 80));
                mMap.setOnCameraChangeListener(getCameraChangeListener());
            }
        } catch (Exception e) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            mMap.setOnCameraChangeListener(getCameraChangeListener());
        }
    }

    /**
     * Receives the first of the two place lookups made for each pick; a failed status is logged,
     * and a successful one has no further effect.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(@NonNull PlaceBuffer places) {

            if (!places.getStatus().isSuccess()) {
                Log.e(LOG_TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                return;
            }
            places.get(0);

        }
    };

    /**
     * Takes the map, registers the loaded callback and the marker listeners, and starts the API
     * client when location may be used.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        // Map is ready
        if (getView() == null) {
            return;
        }
        // mMap, mBounds and mMarkerList are first assigned here, and showAnnounce and the search
        // button use them without a null check. They therefore assume this callback has already
        // run.
        mMap = map;
        // onMapLoaded will set mIsMapLoaded and run any pending camera fit.
        mMap.setOnMapLoadedCallback(this);

        // A view made again keeps the markers and bounds that onResume's showAnnounce has just
        // filled, so that onMapLoaded fits the camera on them.
        if (mMarkerList == null) {
            mBounds = new LatLngBounds.Builder();
            mMarkerList = new ArrayList<>();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Start location services only when location permissions are granted
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // On API 23 and above, the client is built and the my-location layer enabled only
                // when both location permissions are granted; otherwise there is no client and no
                // location-based load.
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                    map.setMyLocationEnabled(true);
                }
            }
        } else {
            // Below API 23 the permissions are granted at install time, so the client is built
            // without a check.
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);

            // Bounds with no marker yet cannot be built: the fit then waits for the markers.
            if (mIsMapNeedsAnimate && !mMarkerList.isEmpty()) {
                // The flag is cleared before the fit so that onMapLoaded does not fit the same
                // markers again.
                mIsMapNeedsAnimate = false;
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds.build(), 80));
                mMap.setOnCameraChangeListener(getCameraChangeListener());
            }
        }
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Zoom 13 is below the cap of 15 set by the camera listener, so this zoom is kept.
                marker.showInfoWindow();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 13f));
                mMap.setOnCameraChangeListener(getCameraChangeListener());

                // indexOf returns -1 when the marker is not in mMarkerList. The index is captured
                // for the info window listener registered below, so the window opens the announce
                // at that same index in the list shown, which the stuff search may have narrowed.
                final int position = mMarkerList.indexOf(marker);
                // The horizontal list scrolls to the announce that matches the marker.
                mHomeRecyclerView.smoothScrollToPosition(position);

                Utils.markerAnimation(marker);

                // Replaced on each marker click, so the info window opens the announce of the last
                // marker clicked.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        Bundle args = new Bundle();
                        args.putString("intentFragment", "ad");
                        // The announce is read from the horizontal list's adapter at the captured
                        // index and passed as the parcelable "object", with "intentFragment" set
                        // to "ad".
                        args.putParcelable("object", ((HomeAdapter) mHomeRecyclerView.getAdapter()).getItem(position));
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                });

                // Returning true consumes the click, so the map's default behaviour of centering
                // on the marker and opening its window does not run; this code does both itself.
                return true;
            }
        });

        // Runs only when the map view holds a view with id 1; the view with id 2 under its parent
        // is then moved.
        if (mMapView != null &&
                mMapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it at the bottom
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // The top rule is removed and the bottom one added, so the view sits at the parent's
            // bottom; the margins put it 30 pixels from the right and bottom edges.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 30);
        }
    }

    @Override
    public void onMapLoaded() {
        // From now on showAnnounce fits the camera directly instead of deferring the fit.
        mIsMapLoaded = true;

        try {
            // The flag is cleared before the fit, so a failed fit is not retried here; build
            // throws when mBounds holds no marker, and the toast is shown instead.
            if (mIsMapNeedsAnimate) {
                mIsMapNeedsAnimate = false;
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds.build(), 80));
                mMap.setOnCameraChangeListener(getCameraChangeListener());
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.error009, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call returns a new listener, and setting it replaces any previous one on the map.
     */
    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // For example, pinching in to zoom 17 brings the camera back to 15, while zoom 13
                // or exactly 15 is left as is.
                if (mMap.getCameraPosition().zoom > 15) {
                    //  10 -> city level; 15 -> street level
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
                }
            }
        };
    }

    /**
     * The old client is disconnected and a new one is built and connected, which runs onConnected
     * again and reloads the location and announces.
     */
    public void refresh() {
        // Disconnecting the old client before building a new one leaves only one client connected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        buildGoogleApiClient();
    }

    /**
     * A suspended connection is left as is; refresh builds and connects a new client.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The client carries the location and places APIs; connect is asynchronous and ends in
     * onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Handed over before the permission check, so city suggestions work even when location
        // cannot be read.
        mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);

        //        Set city by user location
        mLocationRequest = new LocationRequest();
        // Updates are asked for every 1000 ms at balanced power accuracy; onLocationChanged
        // removes the listener after one location.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            return;
        }

        // The last known fix may be null, for example when the device has not located itself yet.
        mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // getLastLocation above runs when either permission is granted, but the branches below
        // need both.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (mUserLocation == null) {

                // Updates are requested for a later fix. In the meantime, getCityByUserLocation,
                // with mUserLocation null, geocodes the profile city.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

                if (mUserModel != null) {
                    getCityByUserLocation();
                } else {
                    // With no user model there is no city to fall back on: the screen shows France
                    // at zoom 5.2 and asks the user to choose a city.
                    mNothingToShow.setVisibility(View.VISIBLE);
                    mHomeRecyclerView.setVisibility(View.GONE);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapConstants.FRANCE, 5.2f));
                    mMap.setOnCameraChangeListener(getCameraChangeListener());
                    Toast.makeText(getContext(), R.string.home_choose_a_city, Toast.LENGTH_LONG).show();
                }
            } else {
                handleNewLocation(mUserLocation);
            }
        }
    }

    /**
     * A failed connection is left as is; mGoogleApiClient keeps the failed client until refresh
     * replaces it.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * The new fix is handled. The listener is removed at the end, so each registration handles at
     * most one location.
     */
    @Override
    public void onLocationChanged(Location location) {
        //User moves
        mLocationRequest = new LocationRequest();
        // Same request settings as in onConnected: 1000 ms interval at balanced power accuracy.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // A non-null fix starts a reload around it through handleNewLocation.
            if (location == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } else {
                //If everything went fine lets get latitude and longitude
                handleNewLocation(location);
            }
        }

        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Returns true when either location permission is already granted. Otherwise it asks for fine
     * location with request code 99 in both branches and returns false; the answer goes to the
     * activity.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION))
            {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        99);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Geocodes a city name, asking for at most five results, and returns mUserLocation after any
     * update. Callers use mUserLocation or ignore the result.
     */
    private Location getGPS(String city) {
        // The geocoder is created with the Facebook SDK's application context.
        Geocoder geocoder = new Geocoder(FacebookSdk.getApplicationContext());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocationName(city, 5);
            // Without a match or a backend the geocoder may return null: mUserLocation is unchanged.
            if (addresses == null) {
                // The field is returned unchanged.
                return mUserLocation;
            }
            List<LatLng> addrcity = new ArrayList<>(addresses.size());
            // Each result with both coordinates overwrites mUserLocation, so the last usable
            // result wins; with results A and B, mUserLocation ends at B.
            for (Address addr : addresses) {
                if (addr.hasLatitude() && addr.hasLongitude()) {
                    mUserLocation = new Location("User Location");
                    mUserLocation.setLatitude(addr.getLatitude());
                    mUserLocation.setLongitude(addr.getLongitude());
                    addrcity.add(new LatLng(addr.getLatitude(), addr.getLongitude()));
                }
            }
        } catch (IOException e) {
        }

        return mUserLocation;
    }
}
