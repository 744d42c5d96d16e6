/*
 * Keeps process-wide caches of the stuff types and of announce lists per city, fetches them
 * through JsonFromUrl and answers callers only through listeners. Stuff types are fetched once and
 * then served from memory. Each city's announces are served from memory for one minute after they
 * were fetched, except city 0, which is fetched on every call. destroy drops the instance, so the
 * next getInstance starts with empty caches.
 */
package fr.melbera.lescartons.Singletons;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.android.volley.VolleyError;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.StuffTypeModel;

import java.util.Date;
import java.util.List;

public class CartonsSingleton {
    /**
     * Stays null until a fetch succeeds. An error or a null result leaves it null, so the next
     * call fetches again.
     */
    private List<StuffTypeModel>instanceStuffTypes = null;
    /**
     * Keyed by city only: the lookup ignores the gps string, so a second call for the same city
     * with other coordinates within the minute gets the first list.
     */
    private SparseArray<List<AnnounceModel>> mapCity = new SparseArray<>();
    /**
     * Fetch time in milliseconds for each city key, written together with mapCity on each
     * successful fetch.
     */
    private SparseArray<Long> cityLastUpdate = new SparseArray<>();
    private static CartonsSingleton sInstance;

    private CartonsSingleton() {
    }

    public static synchronized CartonsSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new CartonsSingleton();
        }
        return sInstance;
    }

    public void getStuffTypes(Context context, final JsonFromUrl.StuffTypesListener listener) {
        if (instanceStuffTypes == null) {
            JsonFromUrl jsonFromUrl = new JsonFromUrl(context);
            jsonFromUrl.getStuffTypes(new JsonFromUrl.StuffTypesListener() {
                @Override
                public void onResult(List<StuffTypeModel> listStuffType) {
                    instanceStuffTypes = listStuffType;
                    listener.onResult(listStuffType);
                }

                @Override
                public void onError(VolleyError error) {
                    listener.onError(error);
                }
            });
        } else {
            listener.onResult(instanceStuffTypes);
        }
    }

    public void getAnnouncesByGPS(Context context, final int city, String gps, final JsonFromUrl.AnnounceByGPSListener listener) {
        // City 0 never reads the cache and always goes to the network. Its result is stored under
        // key 0, so it never stands in for city 1's announces.
        if (city == 0) {
            JsonFromUrl jsonFromUrl = new JsonFromUrl(context);
            jsonFromUrl.getAnnounceByGPS(gps, new JsonFromUrl.AnnounceByGPSListener() {
                @Override
                public void onResult(List<AnnounceModel> list) {
                    cityLastUpdate.put(0, new Date().getTime());
                    mapCity.put(0, list);
                    listener.onResult(list);
                }

                @Override
                public void onError(String error) {
                    listener.onError(error);
                }
            });
        } else if (mapCity.get(city) != null && cityLastUpdate.get(city) != null && (new Date().getTime() - cityLastUpdate.get(city)) <= DateUtils.MINUTE_IN_MILLIS) {
            listener.onResult(mapCity.get(city));
        } else {
            JsonFromUrl jsonFromUrl = new JsonFromUrl(context);
            jsonFromUrl.getAnnounceByGPS(gps, new JsonFromUrl.AnnounceByGPSListener() {
                @Override
                public void onResult(List<AnnounceModel> list) {
                    cityLastUpdate.put(city, new Date().getTime());
                    mapCity.put(city, list);
                    listener.onResult(list);
                }

                @Override
                public void onError(String error) {
                    listener.onError(error);
                }
            });
        }
    }

    public static void destroy() {
        sInstance = null;
    }
}
