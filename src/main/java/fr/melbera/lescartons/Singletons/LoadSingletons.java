/*
 * Preloads a user's chat threads and announces, then opens MainActivity. loadSingletons starts the
 * seller and buyer thread loads in ChatSingleton, whose answers are ignored here and serve only to
 * fill that cache and start its refresh timers. It then geocodes the user's city and requests city
 * 1's announces from CartonsSingleton. Once those announces answer, with success or error, the
 * main screen is started and the listener is told, whatever the chat loads have done.
 */
package fr.melbera.lescartons.Singletons;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;

import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.UserModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoadSingletons {
    private LoadListener mLoadListener;
    private Context mContext;

    public void loadSingletons(Context context, UserModel userModel, final LoadListener listener) {
        mLoadListener = listener;
        mContext = context;
        loadChatSeller(userModel.getId());
        loadChatBuyer(userModel.getId());
        // Geocoding blocks the calling thread here. A cached announce list under a minute old
        // makes the main screen start before loadSingletons returns.
        loadAnnouncesByGPS(getGPS(userModel.getCity()));


    }

    private void goToHome() {
        Intent intent = new Intent(mContext.getApplicationContext(), MainActivity.class);
        // The start goes through the application context rather than an Activity, and Android
        // allows that only with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.getApplicationContext().startActivity(intent);
        // The listener hears only after the main screen has been asked to start.
        mLoadListener.isDone();
    }

    private void loadAnnouncesByGPS(String gps) {
        CartonsSingleton.getInstance().getAnnouncesByGPS(mContext.getApplicationContext(), 1, gps, new JsonFromUrl.AnnounceByGPSListener() {
            @Override
            public void onResult(List<AnnounceModel> list) {
                goToHome();
            }

            @Override
            public void onError(String error) {
                // A failed announce load still leads to the main screen, which then finds no
                // cached list for city 1.
                goToHome();
            }
        });
    }


    private void loadChatBuyer(int userId) {
        ChatSingleton.getInstance().getThreadBuyer(mContext.getApplicationContext(), userId, new JsonFromUrl.ContactThreadBuyerListener() {
            @Override
            public void onResult(List<ContactThreadModel> listThreads) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void loadChatSeller(int userId) {
        ChatSingleton.getInstance().getThreadSeller(mContext.getApplicationContext(), userId, new JsonFromUrl.ContactThreadSellerListener() {
            @Override
            public void onResult(List<ContactThreadModel> listThreads) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private String getGPS(String userCity) {
        // Kept when geocoding throws or no match has coordinates, in the "latitude/longitude" form
        // the loop builds.
        String gps = "48.861096/2.357015";
        Geocoder gc = new Geocoder(FacebookSdk.getApplicationContext());

        try {
            List<Address> addresses = gc.getFromLocationName(userCity, 5);
            // Without a match or a backend the geocoder may return null: the fallback is kept.
            if (addresses == null) {
                return gps;
            }
            List<LatLng> geocodeResults = new ArrayList<>(addresses.size());
            // Up to five matches are read, and each one with both coordinates overwrites gps. The
            // last such match wins, so a match at 43.3, 5.4 yields "43.3/5.4".
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    gps = String.valueOf(address.getLatitude()) + '/' + String.valueOf(address.getLongitude());
                    geocodeResults.add(new LatLng(address.getLatitude(), address.getLongitude()));
                }
            }
        } catch (IOException e) {
        }
        return gps;
    }

    public interface LoadListener {
        void isDone();
    }
}
