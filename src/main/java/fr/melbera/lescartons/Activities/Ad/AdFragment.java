/*
 * Shows one announce: it is loaded either from a Base64-encoded parcel kept in shared preferences
 * after a notification, or from the launching intent. The announce fills the avatar, texts, dates,
 * age, buttons and map, and a background task builds the room pager. Each init step reads
 * mAnnounceModel, so it must be set first; a NullPointerException from those steps shows an error
 * toast and sends the user to the home screen. Once the map is ready and location permission is
 * granted, a fused-location client is built; its first fix, from onConnected or onLocationChanged,
 * goes into mLocation, from which setDistance shows how far away the announce is.
 */
package fr.melbera.lescartons.Activities.Ad;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.viewpagerindicator.CirclePageIndicator;

import fr.melbera.lescartons.Activities.Alert.ParcelableUtil;
import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.Home.HomeMapUtils;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.RoomModel;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.UserSingleton;
import fr.melbera.lescartons.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient
        .OnConnectionFailedListener, LocationListener {

    /**
     * The announce shown. It is set once in onCreateView before any init step, and every init step
     * and LoadRoomTask dereference it.
     */
    private AnnounceModel mAnnounceModel;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * The user's position. It stays null until onConnected or onLocationChanged supplies a fix,
     * and setDistance shows a distance only when it is not null.
     */
    private Location mLocation;
    private View mView = null;
    private UserModel mUserModel;
    /**
     * Looked up in the host activity's view tree rather than in mView, in both onConnected and
     * setDistance.
     */
    private TextView mAdDistance;
    private boolean mIsMapNeedsAnimate = false;
    /**
     * "Notification" preferences; the "announce" key holds the marshalled announce as Base64 text.
     */
    private SharedPreferences mNotification;
    private String mName;
    private Tracker mTracker;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_ad, container, false);

        mName = getString(R.string.ad);
        // The cast needs the host application to be an AnalyticsApplication.
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        Log.i("ContentValues", "Setting screen name: " + mName);
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Get the User saved and the announce
        mUserModel = UserSingleton.getUserSingletonInstance().getUserModel();
        // The host activity's own intent, so the extras changed below persist for that activity.
        Intent intent = getActivity().getIntent();
        mNotification = FacebookSdk.getApplicationContext().getSharedPreferences("Notification", Context.MODE_PRIVATE);
        // Empty when nothing was stored; it is only decoded when the "notified" extra is present.
        String objectFromNotification = mNotification.getString("announce", "");

        //load the announce from the notification or from the intent
        if (!TextUtils.isEmpty(intent.getStringExtra("notified"))) {
            // The decoded bytes are unmarshalled into a Parcel, which the AnnounceModel
            // constructor reads back.
            Parcel parcel = ParcelableUtil.unmarshall(Base64.decode(objectFromNotification, Base64.DEFAULT));
            mAnnounceModel = new AnnounceModel(parcel);
            // The stored value is emptied once read, so a later open without "notified" never
            // picks up this announce again. The announce moves to the intent, which a recreated
            // screen reads again.
            mNotification.edit().putString("announce", "").apply();
            intent.removeExtra("notified");
            intent.putExtra("object", mAnnounceModel);
        } else {
            mAnnounceModel = intent.getParcelableExtra("object");
        }
        // If no announce was found, mAnnounceModel is null and the first dereference in initAvatar
        // throws, which leads to the catch below. LoadRoomTask starts last, once the views it
        // fills exist.
        try {
            initAvatar();
            initTextAndFonts();
            initActions();
            initDates();
            initMap();
            new LoadRoomTask().execute();
        } catch (NullPointerException e) {
            Toast.makeText(FacebookSdk.getApplicationContext(), getString(R.string.error011), Toast.LENGTH_SHORT).show();
            Intent backToHomeIntent = new Intent(getContext(), MainActivity.class);
            backToHomeIntent.putExtra("intentFragment", "home");
            startActivity(backToHomeIntent);
        }
        // Returned on the error path too, so the fragment still has a view while home is launched.
        return mView;
    }

    /**
     * Without a picture name, civility "F" or "M" selects the bundled female or male default
     * image. Any other case loads the profile picture URL built from the picture name.
     */
    private void initAvatar() {
        ImageView imgUser = (ImageView) mView.findViewById(R.id.ad_img_user_picture);
        String url = "https://www.moving-app.example/media/cache/profile_picture/" + mAnnounceModel.getCreated_by().getPicture_name();
        String civility = mAnnounceModel.getCreated_by().getCivility();
        if (mAnnounceModel.getCreated_by().getPicture_name() == null && civility.equals("F")) {
            Drawable result = getContext().getResources().getDrawable(R.drawable.femaledefaultpicture);
            Glide.with(getContext()).load(result).into(imgUser);
        } else if (mAnnounceModel.getCreated_by().getPicture_name() == null && civility.equals("M")) {
            Drawable result = getContext().getResources().getDrawable(R.drawable.maledefaultpicture);
            Glide.with(getContext()).load(result).into(imgUser);
        } else {
            Glide.with(getContext()).load(url).into(imgUser);
        }
    }

    /**
     * The two typefaces are read from assets on each call. The age text is set later, in
     * initDates.
     */
    private void initTextAndFonts() {

        Typeface futuraLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        Typeface futuraBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");

        TextView clearAppartmentTitle = (TextView) mView.findViewById(R.id.ad_tv_ad_name);
        TextView clearAppartment = (TextView) mView.findViewById(R.id.ad_tv_clear_appartment);
        TextView dateClearAppartment = (TextView) mView.findViewById(R.id.ad_tv_date_clear_appartment);
        TextView furnitureTitle = (TextView) mView.findViewById(R.id.ad_tv_title_meubles);
        TextView userName = (TextView) mView.findViewById(R.id.ad_tv_username);
        TextView jpoTitle = (TextView) mView.findViewById(R.id.ad_tv_jpo);
        TextView jpoDate = (TextView) mView.findViewById(R.id.ad_tv_date_jpo);
        TextView userAge = (TextView) mView.findViewById(R.id.ad_tv_user_age);
        TextView userText = (TextView) mView.findViewById(R.id.ad_tv_user_text);
        Button mDialogRDV = (Button) mView.findViewById(R.id.ad_btn_rdv);

        //Set name, username & info
        clearAppartmentTitle.setText(mAnnounceModel.getName());
        userName.setText(Utils.concatenateName(mAnnounceModel.getCreated_by().getFirstname(), mAnnounceModel.getCreated_by().getLastname()));
        userText.setText(mAnnounceModel.getDescription());
        //set fonts
        clearAppartmentTitle.setTypeface(futuraBold);
        clearAppartment.setTypeface(futuraLight);
        dateClearAppartment.setTypeface(futuraLight);
        furnitureTitle.setTypeface(futuraBold);
        userName.setTypeface(futuraBold);
        jpoTitle.setTypeface(futuraLight);
        jpoDate.setTypeface(futuraLight);
        userAge.setTypeface(futuraLight);
        userText.setTypeface(futuraLight);
        mDialogRDV.setTypeface(futuraBold);
    }

    /**
     * Wires the share, back and chat buttons. Each click also sends an analytics event.
     */
    private void initActions() {
        //Share
        Button mBtnShare = (Button) mView.findViewById(R.id.ad_button_share);
        // The id is captured once as text for the share link.
        final String announceId = String.valueOf(mAnnounceModel.getId());

        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_share_announce))
                        .build());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ad_share_title));
                // Message text, then the public link ending in the announce id, then the store
                // text and link, then the closing text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ad_share_message) + "https://www.moving-app.example/videappart/" + announceId + getString(R.string.ad_share_store) + "https://store-link.example/app" + getString(R.string.ad_share_end));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.ad_share_list_title)));
            }
        });

        //back
        ImageView mImgBack = (ImageView) mView.findViewById(R.id.ad_img_back);
        // One intent is built here and reused, and the "home" extra is added on each click.
        final Intent intent = new Intent(mView.getContext(), MainActivity.class);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_back_home_ad))
                        .build());
                intent.putExtra("intentFragment", "home");
                startActivity(intent);
                // Home is started first; then this fragment is popped from the back stack.
                closeFragment();
            }
        });

        //Chat & Dialog
        Button mChatBtn = (Button) mView.findViewById(R.id.ad_btn_rdv);
        mChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_goto_chat))
                        .build());
                // The current user is set as both buyer and creator of a new thread for this
                // announce. The thread goes to MainActivity with the "chat" fragment and the
                // "buyer" profile.
                ContactThreadModel thread = new ContactThreadModel();
                //Create the buyer corresponding to the user
                thread.setAnnounce(mAnnounceModel);
                thread.setBuyer(mUserModel);
                thread.setCreated_by(mUserModel);
                Intent chatIntent = new Intent(mView.getContext(), MainActivity.class);
                chatIntent.putExtra("intentFragment", "chat");
                chatIntent.putExtra("thread", thread);
                chatIntent.putExtra("profile", "buyer");
                startActivity(chatIntent);
                closeFragment();
            }
        });
    }

    /**
     * Dates arrive as "yyyy-MM-dd" and are shown as "dd MMM yyyy", for example "2017-06-03"
     * becomes "03 Jun 2017" with the month name in the default locale. A ParseException only logs
     * and leaves the text as it was. A missing date is not parsed: its block is hidden.
     */
    private void initDates() {
        String endDate = mAnnounceModel.getEnd_date();
        // One parser serves the end date, the preferred visit date and the birth date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (endDate != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                Date date = format.parse(endDate);
                String dateOutput = dateFormat.format(date);
                TextView textViewEndDate = (TextView) mView.findViewById(R.id.ad_tv_date_clear_appartment);
                textViewEndDate.setText(dateOutput);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (endDate == null) {
            LinearLayout mLayoutParent = (LinearLayout) mView.findViewById(R.id.ad_layout_parent);
            // INVISIBLE rather than GONE, so the hidden block keeps its space.
            mLayoutParent.setVisibility(View.INVISIBLE);
        }
        TextView textViewJpo = (TextView) mView.findViewById(R.id.ad_tv_date_jpo);
        //Display preferred date or not
        String preferredDate = mAnnounceModel.getPreferred_visit_date();

        // Same formatting as the end date; without a preferred date its block is hidden below.
        if (preferredDate != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                Date date = format.parse(preferredDate);
                String dateOutput = dateFormat.format(date);
                textViewJpo.setText(dateOutput);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (preferredDate == null) {
            LinearLayout mLayoutParent2 = (LinearLayout) mView.findViewById(R.id.ad_layout_parent2);
            mLayoutParent2.setVisibility(View.INVISIBLE);
        }
        //Display age
        TextView userAge = (TextView) mView.findViewById(R.id.ad_tv_user_age);
        String birthDate = mAnnounceModel.getCreated_by().getBirthdate();
        Log.d("AGE", "onCreateView: " + birthDate);
        if (birthDate != null) {
            try {

                Date startDate = format.parse(birthDate);

                // Milliseconds from the birth date to now. For someone born 30 years and 100 days
                // ago, this is about 10,957.5 + 100 days, which divides to about 30.27 and is
                // truncated to 30.
                long differenceBetweenDates = System.currentTimeMillis() - startDate.getTime();

                // A year of 365.25 days counts the leap days (with 364 the age went up weeks before the
                // birthday). The quotient is truncated to whole years.
                String ageInYears = String.valueOf((int) (differenceBetweenDates / (1000L * 60 * 60 * 24 * 365.25)));
                userAge.setText(ageInYears + getString(R.string.age_years));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Without a birth date the age is hidden and keeps its space.
        if (birthDate == null) {
            userAge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for location permission on API 23 and later before the map loads. The map is found as a
     * child fragment with id ad_map and must be an AdWorkaroundMapFragment.
     */
    private void initMap() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkLocationPermission();
        }
        AdWorkaroundMapFragment mapFragment = (AdWorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.ad_map);
        // onMapReady is called later, once the map is available.
        mapFragment.getMapAsync(this);

        final ScrollView mScrollView = (ScrollView) mView.findViewById(R.id.adScrollView);

        // When the map is touched, the scroll view stops intercepting the gesture, so a drag pans
        // the map instead of scrolling the page.
        mapFragment.setListener(new AdWorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    /**
     * mMap is set first, because the camera and marker listeners below use it. The camera starts
     * at zoom 15 on the announce marker.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        //Add Marker
        final Marker marker = HomeMapUtils.addMarkerAdFragment(getContext(), mAnnounceModel, mMap);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));

        // On API 23 and later, the location client and the my-location layer are enabled only when
        // both fine and coarse location are granted. Earlier versions take both without a runtime
        // check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                    mMap.setMyLocationEnabled(true);
                }
            }
        } else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnCameraChangeListener(getCameraChangeListener());

        // Returning true replaces the map's default marker handling with the info window, a
        // zoom-13 animation and the marker animation.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 13));
                Utils.markerAnimation(marker);
                return true;
            }
        });
    }


    private GoogleMap mMap;
    private boolean mIsMapLoaded = false;

    /**
     * Caps the zoom: a camera change that ends above 15, for example a pinch to 17, is animated
     * back to 15. It reads mMap, so it is only attached after onMapReady.
     */
    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {

                if (mMap.getCameraPosition().zoom > 15) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                }
            }
        };
    }

    ////////////////////////////////////////////
    ///////// FRAGMENT
    ////////////////////////////////////////////
    private void closeFragment() {
        // Pops the support fragment back stack, which holds this fragment.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    ////////////////////////////////////////////
    ///////// MAP
    ////////////////////////////////////////////
    protected synchronized void buildGoogleApiClient() {
        // Built with this fragment as both connection and failure callback. connect() is
        // asynchronous, and onConnected runs once the client is ready.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Builds a 1-second balanced-power request and returns early when neither permission is
     * granted. With no last known location, it asks for updates and hides the distance until
     * onLocationChanged brings a fix; otherwise the distance is shown at once.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                .PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                    .PERMISSION_GRANTED) {
                if (mLocation == null) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    mAdDistance = (TextView) getActivity().findViewById(R.id.ad_tv_distance);
                    mAdDistance.setVisibility(View.GONE);
                } else {
                    handleNewLocation(mLocation);
                    setDistance();
                }
            }
        }
    }

    /**
     * Stores the new fix and shows the distance from it. The updates are then removed, so only the
     * first fix delivered is used.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                .PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The fix received is the one the distance is computed from.
        mLocation = location;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                    .PERMISSION_GRANTED) {
                if (mLocation == null) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                } else {
                    handleNewLocation(mLocation);
                    setDistance();
                }
            }
        }
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    private void handleNewLocation(Location location) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Updates still asked for a fix that has not come stop with the view; a new view asks again.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Returns true when fine or coarse location is already granted. Otherwise the same request for
     * fine location, with request code 99, is made whether or not a rationale would be shown, and
     * it returns false; the result arrives asynchronously, not as this return value.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    //Distance
    private void setDistance() {
        // Meters become kilometers. Under 10 km only the first three characters are kept, for
        // example 2345.6 m gives 2.3456 and shows "2.3"; from 10 km the whole kilometers are shown.
        if (mLocation != null) {
            // Looked up in the activity again each time, so the view is found even when
            // onConnected did not set it.
            mAdDistance = (TextView) getActivity().findViewById(R.id.ad_tv_distance);
            Typeface futuraLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
            mAdDistance.setTypeface(futuraLight);
            // The provider string is only a label; this Location just carries the announce's
            // coordinates.
            Location announceLocation = new Location("announce location");
            announceLocation.setLatitude(mAnnounceModel.getAddress().getLat());
            announceLocation.setLongitude(mAnnounceModel.getAddress().getLng());
            // distanceTo gives meters as a float.
            float distance = mLocation.distanceTo(announceLocation);
            distance /= 1000;
            String distanceInKm = distance < 10 ? String.valueOf(distance).substring(0, 3) : String.valueOf((int) distance);
            mAdDistance.setText(getContext().getResources().getString(R.string.ad_distance, distanceInKm));
            // Shown again when it was hidden while no fix was known.
            mAdDistance.setVisibility(View.VISIBLE);
        } else {
            mAdDistance.setVisibility(View.GONE);
        }

    }

    /**
     * Copies the announce's rooms and builds the pager adapter off the main thread, then attaches
     * it on the main thread in onPostExecute.
     */
    class LoadRoomTask extends AsyncTask<String, Integer, AdViewPagerAdapter> {
        List<RoomModel> listRooms;
        boolean singleRoom = false;

        @Override
        protected AdViewPagerAdapter doInBackground(String... params) {
            listRooms = new ArrayList<>();
            listRooms.addAll(mAnnounceModel.getRooms());
            // With zero or one room, the page indicator is hidden in onPostExecute.
            if (listRooms.size() < 2) {
                singleRoom = true;
            }
            return new AdViewPagerAdapter(getContext(), listRooms, mAnnounceModel);
        }

        @Override
        protected void onPostExecute(AdViewPagerAdapter adapter) {
            final ScrollView mScrollView = (ScrollView) mView.findViewById(R.id.adScrollView);
            ViewPager pager = (ViewPager) mView.findViewById(R.id.ad_layout_pager);
            pager.setAdapter(adapter);
            CirclePageIndicator mIndicator = (CirclePageIndicator) mView.findViewById(R.id.ad_layout_indicator);
            mIndicator.setViewPager(pager);
            if (singleRoom) {
                mIndicator.setVisibility(View.GONE);
            }
            // Returns the page to its top once the pager and indicator are set.
            mScrollView.smoothScrollTo(0, 0);
        }
    }
}
