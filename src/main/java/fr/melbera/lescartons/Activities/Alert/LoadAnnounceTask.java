/*
 * Looks for announces near the stored cityGPS and, when some were created after the stored
 * dateToCompare, saves one Base64-encoded under "announce" and sets notifOK, moving the threshold
 * forward. onPostExecute then vibrates and shows a notification for the stored city, but only
 * while both notifOK and notifON are set, and clears notifOK so a match is shown once. Server
 * creation dates are cut and reformatted to dd-MM-yyyy HH:mm:ss, the form AlertFragment stores,
 * before they are compared.
 */
package fr.melbera.lescartons.Activities.Alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.FacebookSdk;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Singletons.CartonsSingleton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoadAnnounceTask extends AsyncTask<Void, Void, Void> {

    private String mGPS, mCreationDate, mCurrentDate;
    private AnnounceModel mAnnounceModel;
    private byte[] mBytesAnnounce;
    /**
     * The same "Notification" preferences that AlertFragment and its SetNotification task write.
     */
    private SharedPreferences mNotification = FacebookSdk.getApplicationContext().getSharedPreferences("Notification", Context.MODE_PRIVATE);

    @Override
    protected Void doInBackground(Void... params) {
        getAnnounce();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        String notificationOk = mNotification.getString("notifOK", "");
        String notificationOn = mNotification.getString("notifON", "");
        // notifON comes from alert creation and is cleared on stop; notifOK comes from a matching
        // announce in getAnnounce.
        if (TextUtils.isEmpty(notificationOk) || TextUtils.isEmpty(notificationOn)) {
            cancel(true);
        } else {

            // Cleared first, so a later run only notifies again after a newer announce sets it.
            mNotification.edit().putString("notifOK", "").apply();

            Vibrator v = (Vibrator) FacebookSdk.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(350);

            // Show the notification on the phone for the saved city
            String city = mNotification.getString("city", "");
            NotificationIntentService notificationIntentService = new NotificationIntentService();
            notificationIntentService.processStartNotification(FacebookSdk.getApplicationContext(), city);
        }

    }

    private void getAnnounce() {
        // check date from sharepreferences
        final String dateNotify = mNotification.getString("dateToCompare", "");

        // check gps from sharepreferences
        mGPS = mNotification.getString("cityGPS", "");

        // load announce from server with the gps
        // get all announces response (list) that match the gps
        CartonsSingleton.getInstance().getAnnouncesByGPS(FacebookSdk.getApplicationContext(), 0, mGPS, new JsonFromUrl.AnnounceByGPSListener() {
            @Override
            public void onResult(List<AnnounceModel> announceModelList) {

                List<AnnounceModel> mAnnounceModelArrayList = new ArrayList<>();

                for (AnnounceModel announceModel : announceModelList) {
                    mCreationDate = announceModel.getCreated_at();
                    // The result comes back through the mCreationDate field, not a return value,
                    // which is why the next line reads that field.
                    dateToComparableFormat(mCreationDate);

                    // dateNotify was read once before the request, so every announce in this list
                    // is compared with the same threshold, even after the stored one changes
                    // below.
                    if (checkDates(dateNotify, mCreationDate)) {
                        mAnnounceModelArrayList.add(announceModel);
                        mAnnounceModel = announceModel;

                        // Marshalled to bytes and Base64-encoded so the announce fits in a string
                        // preference; each newer announce overwrites the previous one.
                        mBytesAnnounce = ParcelableUtil.marshall(announceModel);
                        String parcelableData = Base64.encodeToString(mBytesAnnounce, Base64.DEFAULT);
                        mNotification.edit().putString("announce", parcelableData).apply();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                        mCurrentDate = dateFormat.format(new Date());
                        mNotification.edit().putString("date", mCurrentDate).apply();
                        // The next run's threshold becomes this announce's creation time, so it
                        // will not be reported again.
                        mNotification.edit().putString("dateToCompare", mCreationDate).apply();

                    }
                }

                // Non-null only when at least one announce passed checkDates, since the field
                // starts null in each task.
                if (mAnnounceModel != null) {
                    mNotification.edit().putString("notifOK", "OK").apply();
                }

            }

            @Override
            public void onError(String message) {
            }
        });
    }

    private void dateToComparableFormat(String date) {

        final DateFormat inputDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
        final DateFormat displayDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        // A missing or too short date stays empty: checkDates then leaves the announce out.
        date = date != null && date.length() > 6 ? date.substring(0, date.length() - 6) : "";
        Date date1 = null;
        try {
            date1 = inputDate.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparsable date also ends as "", which checkDates rejects.
        mCreationDate = date1 != null ? displayDate.format(date1) : "";
    }

    /**
     * @param oldDate old date in format "dd-MM-yyyy HH:mm:ss"
     * @param newDate new date in format "dd-MM-yyyy HH:mm:ss"
     * @return TRUE if newDate is after oldDate, else false
     */

    private static boolean checkDates(String oldDate, String newDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        boolean isAfter = false;
        try {
            // Strictly before, so equal times give false; an empty or badly formed string throws
            // ParseException and also yields false.
            isAfter = inputFormat.parse(oldDate).before(inputFormat.parse(newDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isAfter;
    }
}
