package fr.melbera.lescartons.Singletons;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.MessageModel;
import fr.melbera.lescartons.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the buyer and seller thread lists and refreshes each one every UPDATE_DELAY ms through a
 * Handler. It shows a toast and vibrates when a refresh brings a recent message from someone else.
 */
public class ChatSingleton {

    private static ChatSingleton sInstance;
    /**
     * A non-null mThreadSeller means the list is loaded or a request is in flight. The *LastUpdate
     * lists are what callers receive on the cached path.
     */
    private List<ContactThreadModel> mThreadSeller = null, mSellerLastUpdate = null, mBuyerLastUpdate = null;
    private List<ContactThreadModel> mThreadBuyer = null;
    /**
     * A Handler built without a Looper binds to the thread that first creates the singleton, so
     * that thread must have a Looper.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnableBuyer, mRunnableSeller;
    /**
     * Polling interval in milliseconds, one minute.
     */
    private static int UPDATE_DELAY = 60000;
    private OnThreadBuyerUpdatedListener mOnThreadBuyerUpdatedListener = null;
    private OnThreadSellerUpdatedListener mOnThreadSellerUpdatedListener = null;
    private int mUserId;
    private boolean mIsSellerUpdating = false, mIsBuyerUpdating = false, mSellerIsLoading = false, mBuyerIsLoading = false;

    /**
     * Constructeur.
     */
    private ChatSingleton() {
    }

    /**
     * On crée ou re-utilise l'instance du singleton.
     */
    public static synchronized ChatSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new ChatSingleton();
        }
        return sInstance;
    }

    /**
     * On detruit cette instance.
     */
    public static void destroy() {
        if (sInstance != null)
            sInstance.mHandler.removeCallbacksAndMessages(null);
        sInstance = null;
    }

    /**
     * On recupere les threads quand on est vendeur.
     *
     * @param context contexte requis.
     * @param userId  id de l'utilisateur pouvant etre vendeur.
     */
    public void getThreadSeller(final Context context, final int userId, final JsonFromUrl.ContactThreadSellerListener listener) {
        // On this path the caller gets mSellerLastUpdate, which stays null until the first
        // response arrives. The call also makes sure a refresh timer is pending.
        if (mThreadSeller != null || mSellerIsLoading) {
            listener.onResult(mSellerLastUpdate);
            if (!mIsSellerUpdating)
                sellerTimerUpdate(context);
        }
        else {
            mSellerIsLoading = true;
            // Set before the request so that calls made while it is in flight take the cached
            // branch instead of sending a second request.
            mThreadSeller = new ArrayList<>();
            mUserId = userId;
            JsonFromUrl jsonFromUrl = new JsonFromUrl(context);
            jsonFromUrl.getThreadSeller(userId, new JsonFromUrl.ContactThreadSellerListener() {
                @Override
                public void onResult(List<ContactThreadModel> listThreads) {
                    // The first response seeds mSellerLastUpdate and is pushed to the update
                    // listener right away. It is the same list object that gets sorted next.
                    if (mSellerLastUpdate == null) {
                        mSellerLastUpdate = listThreads;
                        if (null != mOnThreadSellerUpdatedListener)
                            mOnThreadSellerUpdatedListener.onResult(listThreads);
                    }
                    sortListByDate(listThreads);
                    mThreadSeller = listThreads;
                    listener.onResult(listThreads);

                    if (!mIsSellerUpdating) {
                        sellerTimerUpdate(context);
                    }
                    // Cleared here on success, and in onError after a failure.
                    mSellerIsLoading = false;
                }

                @Override
                public void onError(VolleyError error) {
                    // Nothing was loaded: the next call fetches again.
                    mThreadSeller = null;
                    mSellerIsLoading = false;
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * On gere le timer lors des reponses vendeurs.
     *
     * @param context contexte requis.
     */
    private void sellerTimerUpdate(final Context context) {
        // Set before posting so that callers checking the flag do not post a second runnable.
        // run() clears it again.
        mIsSellerUpdating = true;
        mHandler.postDelayed(mRunnableSeller = new Runnable()
        {
            @Override
            public void run()
            {
                // Only the current instance refreshes: one that destroy (log out) has left stops here.
                if (sInstance != ChatSingleton.this)
                    return;
                mIsSellerUpdating = false;
                sellerUpdate(context);
            }
        }, UPDATE_DELAY);
    }

    /**
     * On gere la mise a jour des threads du cote vendeur à chaque fin de timer.
     *
     * @param context contexte requis.
     */
    private void sellerUpdate(final Context context) {
        // Clearing the list sends getThreadSeller down the network path, unless a load is still
        // flagged as in progress.
        mThreadSeller = null;
        getThreadSeller(context, mUserId, new JsonFromUrl.ContactThreadSellerListener()
        {
            @Override
            public void onResult(List<ContactThreadModel> listThreads)
            {
                if (null != mOnThreadSellerUpdatedListener) {
                    // The listener and the new-message check fire only when the fetched list
                    // differs from the last one delivered (none yet while the first load is in flight).
                    if (!Objects.equals(mSellerLastUpdate, listThreads)) {
                        mSellerLastUpdate = listThreads;
                        mOnThreadSellerUpdatedListener.onResult(listThreads);
                        checkMessageSender(context, listThreads);
                    }
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                // The next refresh comes a minute later all the same.
                if (!mIsSellerUpdating)
                    sellerTimerUpdate(context);
            }
        });
    }

    /**
     * On recupere les threads au moment ou l'on est acheteur.
     *
     * @param context contexte requis.
     * @param userId  id de l'utilisateur.
     * @param listener liste des messages par thread.
     */
    public void getThreadBuyer(final Context context, final int userId, final JsonFromUrl.ContactThreadBuyerListener listener) {
        if (mThreadBuyer != null || mBuyerIsLoading) {
            listener.onResult(mBuyerLastUpdate);
            if (!mIsBuyerUpdating)
                buyerTimerUpdate(context);
        }
        else {
            mThreadBuyer = new ArrayList<>();
            mBuyerIsLoading = true;
            mUserId = userId;
            JsonFromUrl jsonFromUrl = new JsonFromUrl(context);
            jsonFromUrl.getThreadBuyer(userId, new JsonFromUrl.ContactThreadBuyerListener() {
                @Override
                public void onResult(List<ContactThreadModel> listThreads) {
                    if (mBuyerLastUpdate == null) {
                        mBuyerLastUpdate = listThreads;
                        if (null != mOnThreadBuyerUpdatedListener)
                            mOnThreadBuyerUpdatedListener.onResult(listThreads);
                    }
                    sortListByDate(listThreads);
                    mThreadBuyer = listThreads;
                    listener.onResult(listThreads);

                    if (!mIsBuyerUpdating) {
                        buyerTimerUpdate(context);
                    }
                    mBuyerIsLoading = false;
                }

                @Override
                public void onError(VolleyError error) {
                    mThreadBuyer = null;
                    mBuyerIsLoading = false;
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * On gere le timer lors des reponses acheteur.
     *
     * @param context contexte requis.
     */
    private void buyerTimerUpdate(final Context context) {
        mIsBuyerUpdating = true;
        mHandler.postDelayed(mRunnableBuyer = new Runnable()
        {
            @Override
            public void run()
            {
                // Only the current instance refreshes: one that destroy (log out) has left stops here.
                if (sInstance != ChatSingleton.this)
                    return;
                mIsBuyerUpdating = false;
                buyerUpdate(context);
            }
        }, UPDATE_DELAY);
    }

    /**
     * On gere les updates quand on est acheteur
     *
     * @param context information mises a jour requise.
     */
    private void buyerUpdate(final Context context) {
        // Clearing the list sends getThreadBuyer down the network path, unless a load is still
        // flagged as in progress.
        mThreadBuyer = null;
        getThreadBuyer(context, mUserId, new JsonFromUrl.ContactThreadBuyerListener()
        {
            @Override
            public void onResult(List<ContactThreadModel> listThreads)
            {
                if (null != mOnThreadBuyerUpdatedListener) {
                    if (!Objects.equals(mBuyerLastUpdate, listThreads)) {
                        mBuyerLastUpdate = listThreads;
                        mOnThreadBuyerUpdatedListener.onResult(listThreads);
                        checkMessageSender(context, listThreads);
                    }
                }
                // This runs inside getThreadBuyer's callback, before that callback checks
                // mIsBuyerUpdating. The check then sees the flag set and posts no second timer.
                buyerTimerUpdate(context);
            }

            @Override
            public void onError(VolleyError error)
            {
                if (!mIsBuyerUpdating)
                    buyerTimerUpdate(context);
            }
        });
    }

    /**
     * Si l'utilistateur revient sur l'ecran chat, on reset le timer.
     *
     * @param context contexte requis.
     * @param filterSellerOrBuyer on filter vendeur ou acheteur.
     */
    public void notifyChange(Context context, String filterSellerOrBuyer) {
        // Any value other than "seller" selects the buyer side.
        if (filterSellerOrBuyer.equals("seller"))
        {
            // The pending runnable is removed first so that the reset leaves only one poll chain.
            mHandler.removeCallbacks(mRunnableSeller);
            mIsSellerUpdating = false;
            sellerUpdate(context);
        }
        else
        {
            mHandler.removeCallbacks(mRunnableBuyer);
            mIsBuyerUpdating = false;
            buyerUpdate(context);
        }
    }

    /**
     * On verifie si c'est l'acheteur ou le vendeur qui a envoye le message.
     * Si non et que la date du message est inferieur a 24 heures, on envoie une notification.
     *
     * @param context, context requis.
     * @param listThreads information mises a jour requise.
     */
    private void checkMessageSender(Context context, List<ContactThreadModel> listThreads) {
        boolean popup = false;

        if (listThreads != null) {
            for (ContactThreadModel thread : listThreads) {
                // Only the last message of each thread is checked. Every thread must have at least
                // one message.
                String dateString = thread.getMessages().get(thread.getMessages().size() - 1).getCreated_at();
                // The month name is French, as the API writes it, whatever the device's locale.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy à HH:mm", Locale.FRENCH);
                Date date = null;
                try {
                    date = sdf.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                long now = System.currentTimeMillis();
                // Math.abs also treats a message dated up to a day in the future as recent.
                boolean old = ((Math.abs(date.getTime() - now)) > DateUtils.DAY_IN_MILLIS);

                // One recent message whose sender id differs from mUserId is enough, so the loop
                // stops there.
                if ((thread.getMessages().get(thread.getMessages().size() - 1).getCreated_by().getId() != mUserId) && !old) {
                    popup = true;
                    break;
                }
            }
            if (popup) {
                Toast.makeText(context, R.string.chat_new_message, Toast.LENGTH_SHORT).show();

                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 500 ms. This needs the VIBRATE permission.
                v.vibrate(500);
            }
        }

    }

    /**
     * On trie la liste des messages par date.
     *
     * @param listThreads of messages from contact.
     * @return toujours null, la liste est triée sur place.
     */
    private List<ContactThreadModel> sortListByDate(List<ContactThreadModel> listThreads) {
        // A NullPointerException thrown during the sort is swallowed here.
        try {
            Collections.sort(listThreads, new Comparator<ContactThreadModel>()
            {
                @Override
                public int compare(ContactThreadModel thread1, ContactThreadModel thread2)
                {
                    Date date1 = null;
                    Date date2 = null;
                    int i1 = thread1.getMessages().size();
                    String dateString1 = thread1.getMessages().get(i1 - 1).getCreated_at();
                    int i2 = thread2.getMessages().size();
                    String dateString2 = thread2.getMessages().get(i2 - 1).getCreated_at();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy à HH:mm", Locale.FRENCH);

                    try
                    {
                        date1 = sdf.parse(dateString1);
                        date2 = sdf.parse(dateString2);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    // Ascending order, so the thread with the oldest last message comes first.
                    return date1.compareTo(date2);
                }
            });
        }
        catch (NullPointerException e)
        {
        }
        // The list is sorted in place. Callers use their own reference, not this return value.
        return null;
    }

    /**
     * Listener si besoin de notifier un changement dans la liste des threads.
     *
     * @param listener liste des threads.
     */
    public void setOnThreadBuyerUpdatedListener(OnThreadBuyerUpdatedListener listener) {
        // Only one listener is kept. Setting another replaces it, and null turns notifications
        // off.
        mOnThreadBuyerUpdatedListener = listener;
    }


    /**
     * Listener côté acheteur.
     */
    public interface OnThreadBuyerUpdatedListener {
        void onResult(List<ContactThreadModel> listThread);
    }

    /**
     * Listener si besoin de notifier un changement dans la liste des threads.
     *
     * @param listener liste des threads.
     */
    public void setOnThreadSellerUpdatedListener(OnThreadSellerUpdatedListener listener) {
        mOnThreadSellerUpdatedListener = listener;
    }

    /**
     * Listener côté vendeur.
     */
    public interface OnThreadSellerUpdatedListener {
        void onResult(List<ContactThreadModel> listThread);
    }
}
