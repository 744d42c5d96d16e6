/* Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that is not drawn: it keeps its markers, its camera (Web Mercator, zoom 2 to 21, 256 dp
 * tiles, sized on the map view) and its listeners, and calls them back on the main thread. The
 * camera moves at once; the camera change listener hears of each move afterwards. Tests drive
 * the user's taps with getMarkers, clickMarker and clickInfoWindow.
 */
public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    /** The map's view, set by SupportMapFragment; newLatLngBounds fits into its size. */
    View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    GoogleMap() {
    }

    /** The map counts as loaded once its view is laid out, so the callback runs after that. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        Runnable loaded = new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        };
        if (mView != null) {
            mView.post(loaded);
        } else {
            mHandler.post(loaded);
        }
    }

    /** No location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        final CameraPosition position = move(update);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private CameraPosition move(CameraUpdate update) {
        LatLng target = update.mTarget != null ? update.mTarget : mCamera.target;
        double zoom = Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom;
        if (update.mBounds != null) {
            if (mView == null || mView.getWidth() == 0 || mView.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            LatLng sw = update.mBounds.southwest;
            LatLng ne = update.mBounds.northeast;
            double south = mercatorY(sw.latitude);
            double north = mercatorY(ne.latitude);
            target = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))), (sw.longitude + ne.longitude) / 2);
            // The zoom at which the bounds just fill the view less its padding on both sides
            double tile = 256 * mView.getResources().getDisplayMetrics().density;
            double zoomX = log2((mView.getWidth() - 2 * update.mPadding) / tile / ((ne.longitude - sw.longitude) / 360));
            double zoomY = log2((mView.getHeight() - 2 * update.mPadding) / tile / ((north - south) / (2 * Math.PI)));
            zoom = Math.min(zoomX, zoomY);
        }
        mCamera = new CameraPosition(target, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        return mCamera;
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /**
     * A tap on the marker: the other info windows close, then the marker click listener runs;
     * without one, or when it returns false, the marker shows its info window.
     */
    public void clickMarker(Marker marker) {
        for (Marker other : mMarkers) {
            other.hideInfoWindow();
        }
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** A tap on the marker's info window, which works only while the window is shown. */
    public void clickInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
