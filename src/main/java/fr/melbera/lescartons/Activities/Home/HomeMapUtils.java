package fr.melbera.lescartons.Activities.Home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.RoomModel;
import fr.melbera.lescartons.Models.Models.StuffModel;
import fr.melbera.lescartons.R;

/**
 * Static helpers that put announcement markers on a GoogleMap and fit the camera around them.
 */
public class HomeMapUtils {

    /**
     * Shared by every call. It holds only the marker most recently added, which is what both
     * methods return.
     */
    private static Marker mMarker;

    public static Marker addMarker(Context context, AnnounceModel announceModel, GoogleMap mMap) {
        // The drawable must be a BitmapDrawable, otherwise the cast throws ClassCastException.
        Drawable drawable = context.getApplicationContext().getResources().getDrawable(R.drawable.marqueur);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Scaled to 70 × 100 px without filtering, whatever the screen density.
        Bitmap marqueur = Bitmap.createScaledBitmap(bitmap, 70, 100, false);

        String title = announceModel.getName();
        double lat = announceModel.getAddress().getLat();
        double lon = announceModel.getAddress().getLng();
        LatLng latLng = new LatLng(lat, lon);
        String list = "";
        // The snippet lists stuff types joined with ", ", taken from getRoom() and then
        // getRooms(); a type without translations has no name and is left out. If anything throws,
        // for example a null room or rooms list, the catch adds the marker using getRooms() alone,
        // appending to what was already collected.
        try {
            //Look for "room" information
            for (StuffModel stuffs : announceModel.getRoom().getStuffs()) {
                if (stuffs.getType().getTranslations().isEmpty()) {
                    continue;
                }
                String stuffType = stuffs.getType().getTranslations().get(0).getName();
                stuffType += ", ";
                list += stuffType;
            }

            // CHANGE WHEN MANY ROOMS
            for (RoomModel rooms : announceModel.getRooms()) {
                // it is possible that a room may not have content
                if (rooms.getStuffs() != null) {
                    for (StuffModel stuffs : rooms.getStuffs()) {
                        if (stuffs.getType().getTranslations().isEmpty()) {
                            continue;
                        }
                        String stuffType = stuffs.getType().getTranslations().get(0).getName();
                        stuffType += ", ";
                        list += stuffType;

                    }
                }
            }

            // it is possible that the list is empty
            if (list.length() > 2) {
                // "Bed, Lamp, " becomes "Bed, Lamp"; an empty string is left as is.
                list = list.substring(0, list.length() - 2);
            }

            // Add the list to the marker
            mMarker = mMap.addMarker(new MarkerOptions()
                    //center the icon on the position
                    .position(latLng).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(marqueur))
                    .snippet(list)
                    .title(title));

        } catch (Exception e) {
            // if it is the case that one has to find the announcement of the rooms or content

            // CHANGE WHEN MANY ROOMS
            // with no rooms list there is nothing more to list
            if (announceModel.getRooms() != null) {
                for (RoomModel rooms : announceModel.getRooms()) {

                    // it is possible that a room may not have content
                    if (rooms.getStuffs() != null) {
                        for (StuffModel stuffs : rooms.getStuffs()) {
                            if (stuffs.getType().getTranslations().isEmpty()) {
                                continue;
                            }
                            String stuffType = stuffs.getType().getTranslations().get(0).getName();
                            stuffType += ", ";
                            list += stuffType;

                        }
                    }
                }
            }

            // it is possible that the list is empty
            if (list.length() > 2) {
                list = list.substring(0, list.length() - 2);
            }

            // Add the list to the marker
            mMarker = mMap.addMarker(new MarkerOptions()
                    //center the icon on the position
                    .position(latLng).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(marqueur))
                    .snippet(list)
                    .title(title));
        }
        return mMarker;
    }


    /**
     * Works like addMarker but uses the localisation icon, scaled square to 70 × 70 px.
     */
    public static Marker addMarkerAdFragment(Context context, AnnounceModel announceModel, GoogleMap mMap) {
        Drawable drawable = context.getApplicationContext().getResources().getDrawable(R.drawable.localisation);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap marqueur = Bitmap.createScaledBitmap(bitmap, 70, 70, false);

        String title = announceModel.getName();
        double lat = announceModel.getAddress().getLat();
        double lon = announceModel.getAddress().getLng();
        LatLng latLng = new LatLng(lat, lon);
        String list = "";
        //Look for information "room"
        try {
            for (StuffModel stuffs : announceModel.getRoom().getStuffs()) {
                if (stuffs.getType().getTranslations().isEmpty()) {
                    continue;
                }
                String stuffType = stuffs.getType().getTranslations().get(0).getName();
                stuffType += ", ";
                //Display the contents of the room
                list += stuffType;
            }

            // CHANGE WHEN MANY ROOMS
            for (RoomModel rooms : announceModel.getRooms()) {

                // it is possible that a room may not have content
                if (rooms.getStuffs() != null) {
                    for (StuffModel stuffs : rooms.getStuffs()) {
                        if (stuffs.getType().getTranslations().isEmpty()) {
                            continue;
                        }
                        String stuffType = stuffs.getType().getTranslations().get(0).getName();
                        stuffType += ", ";
                        list += stuffType;
                    }
                }
            }

            // it is possible that the list is empty
            if (list.length() > 2) {
                list = list.substring(0, list.length() - 2);
            }

            // Add list to marker
            mMarker = mMap.addMarker(new MarkerOptions()
                    //center the icon on the position
                    .position(latLng).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(marqueur))
                    .snippet(list)
                    .title(title));
        } catch (Exception e) {

            // if it is the case that one has to find the announcement of the rooms or content

            // CHANGE WHEN MANY ROOMS
            // with no rooms list there is nothing more to list
            if (announceModel.getRooms() != null) {
                for (RoomModel rooms : announceModel.getRooms()) {

                    // it is possible that a room may not have content
                    if (rooms.getStuffs() != null) {
                        for (StuffModel stuffs : rooms.getStuffs()) {
                            if (stuffs.getType().getTranslations().isEmpty()) {
                                continue;
                            }
                            String stuffType = stuffs.getType().getTranslations().get(0).getName();
                            stuffType += ", ";
                            list += stuffType;

                        }
                    }
                }
            }

            // it is possible that the list is empty
            if (list.length() > 2) {
                list = list.substring(0, list.length() - 2);
            }

            // Add the list to the marker
            mMarker = mMap.addMarker(new MarkerOptions()
                    //center the icon on the position
                    .position(latLng).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(marqueur))
                    .snippet(list)
                    .title(title));
        }

        return mMarker;
    }

    /**
     * make camera move and zoom to the right place on map
     */
    public static void animateCamera(final GoogleMap mMap, LatLngBounds.Builder builder) {

        try {
            // Uses 80 px of padding on each side. builder.build() throws IllegalStateException
            // when no point was included, and moving to bounds before the map has been laid out
            // throws it too; either way the map is cleared instead.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
            GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The listener stays set, so any later camera change past zoom 15 is pulled
                    // back to 15. A single point, whose bounds would zoom all the way in, also
                    // ends at 15.
                    if (mMap.getCameraPosition().zoom > 15) {
                        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                    }
                }
            };
            mMap.setOnCameraChangeListener(onCameraChangeListener);

        } catch (IllegalStateException e) {
            mMap.clear();
        }
    }
}
