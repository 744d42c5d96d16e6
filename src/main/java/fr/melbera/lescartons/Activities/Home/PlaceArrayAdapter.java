/*
 * Supplies place suggestions to an autocomplete city field. The filter from getFilter runs
 * performFiltering on a worker thread, which asks getPredictions for Places autocomplete results
 * within the stored bounds and filter. publishResults then swaps the whole result list on the UI
 * thread and refreshes the rows. getCount and getItem read only mResultList, not ArrayAdapter's
 * own storage, so the rows are exactly the last published predictions. The API client is set from
 * outside, and while it is null every query gives an empty list.
 */
package fr.melbera.lescartons.Activities.Home;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import fr.melbera.lescartons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Place suggestions for a city field, asked from the Places API of the client handed in by
 * setGoogleApiClient. Each row shows a suggestion's description in its R.id.text1 view, and
 * picking one puts that description in the field.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> implements Filterable {

    private static final String TAG = "PlaceArrayAdapter";
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;
    /**
     * Starts empty, so getCount is 0 before the first filtering; publishResults replaces it whole
     * and nothing edits it in place.
     */
    private List<PlaceAutocomplete> mResultList = new ArrayList<>();

    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
        // resource is the row layout, and R.id.text1 is the TextView inside it where ArrayAdapter
        // writes each item's toString, that is its description.
        super(context, resource, R.id.text1);
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * Without a client (before the connection, or once it is suspended) there is no suggestion.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * Runs on the filter's worker thread and waits up to 60 s for the predictions. A failed query
     * is logged and gives no suggestion.
     */
    private List<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        List<PlaceAutocomplete> resultList = new ArrayList<>();
        // await blocks the calling thread until the predictions come back or the wait ends, which
        // is why this runs only from performFiltering and never on the UI thread.
        AutocompletePredictionBuffer predictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);
        if (!predictions.getStatus().isSuccess()) {
            Log.e(TAG, "Error getting place predictions: " + predictions.getStatus().toString());
        } else {
            for (AutocompletePrediction prediction : predictions) {
                // getFullText(null) gives the full text with no style spans; only the id and this
                // text are copied out of the buffer.
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
        }
        // Released on both branches once the predictions are copied into PlaceAutocomplete
        // objects, which no longer depend on the buffer.
        predictions.release();
        return resultList;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<PlaceAutocomplete> resultList = new ArrayList<>();
                // A null constraint, such as a cleared field, or a missing client skips the query
                // and publishes an empty list, so no suggestion is shown.
                if (constraint != null && mGoogleApiClient != null) {
                    resultList = getPredictions(constraint);
                }
                FilterResults results = new FilterResults();
                results.values = resultList;
                results.count = resultList.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Assigning a new list instead of editing the old one means getCount and getItem
                // never see a list while it is being built.
                mResultList = (List<PlaceAutocomplete>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Keeps the place id next to the text. Because toString returns the description, the row shows
     * that text and the field receives it when the suggestion is picked.
     */
    public class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
