/*
 * Shows one conversation thread, lets the user send messages in it and lets them archive it.
 * onCreateView wires the views, takes the thread and the profile from the host activity's intent,
 * then fetches the user's threads through ChatSingleton and registers an update listener on it.
 * Both the fetch and the listener end in setMessage, which puts the matching thread into mThread
 * and copies its messages into mMessage, the list ChatAdapter reads. mThread is the state shared
 * by every handler: the header, sending, archiving and the announce link all read it.
 * onDestroyView clears the listeners set on the singleton.
 */
package fr.melbera.lescartons.Activities.Chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.melbera.lescartons.Activities.AnalyticsApplication;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.MessageModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.ChatSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;
import fr.melbera.lescartons.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment {

    private ProgressBar mProgressBar = null;
    /**
     * The thread on screen. It starts as the parcel from the intent; setMessage and the update
     * listeners replace it with fetched copies.
     */
    private ContactThreadModel mThread;
    private View mView;
    private ImageButton mPlane;
    /**
     * Id of the logged-in user, used to fetch threads and sent as the message author.
     */
    private int mUserId;
    private ImageView mSettings;
    private RecyclerView mChatRecycler;
    private EditText mChatText;
    private ChatSingleton mChatSingleton;
    private ChatAdapter mChatAdapter = null;
    /**
     * List owned here and passed once to ChatAdapter. It is only cleared, refilled or appended to,
     * never reassigned, so the adapter always reads this same list.
     */
    private List<MessageModel> mMessage;
    /**
     * "buyer" selects the buyer fetch and listener; any other value takes the seller path. It is
     * also passed to notifyChange after a send or an archive.
     */
    private String mProfile;
    private String mName;
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_chat, container, false);
        mName = getString(R.string.chat);
        //Google Analytics
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("ContentValues", "Setting screen name: " + mName);
        // Screen name is the screen_name string formatted with the chat title, then sent as one
        // screen view hit.
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setHasOptionsMenu(true);

        // Read once here; the fragment expects a logged-in user model to be present.
        mUserId = UserSingleton.getUserSingletonInstance().getUserModel().getId();
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
        mSettings = (ImageView) mView.findViewById(R.id.chat_btn_settings);
        mChatText = (EditText) mView.findViewById(R.id.chat_edt_editmessage);
        mPlane = (ImageButton) mView.findViewById(R.id.chat_btn_send_message);
        mChatRecycler = (RecyclerView) mView.findViewById(R.id.chat_recyclerview_messages);

        mChatSingleton = ChatSingleton.getInstance();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mChatRecycler.setLayoutManager(linearLayoutManager);
        // The recycler's own size does not depend on how many messages it holds.
        mChatRecycler.setHasFixedSize(true);

        mMessage = new ArrayList<>();
        // The adapter is not attached here. The first swapAdapter, in setMessage or after a send,
        // attaches it, so the list stays blank until a result arrives.
        mChatAdapter = new ChatAdapter(mMessage);

        // Must run before initTextAndFonts, which reads mThread for the header. mThread is
        // assigned synchronously here, while the messages arrive later through the callbacks.
        getThreadThenSet();

        // These three calls only register click and text listeners; nothing is sent or archived
        // yet.
        sendMessage();
        initTextAndFonts();
        archiveThread();
        // Back arrow: reopen MainActivity on the mailbox fragment
        ImageView backArrow = (ImageView) mView.findViewById(R.id.chat_img_back);
        // Built once and reused on each back click.
        final Intent intent = new Intent(mView.getContext(), MainActivity.class);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_back_home_chat))
                        .build());
                intent.putExtra("intentFragment", "mail");
                startActivity(intent);
                // MainActivity is started first, then this fragment is popped from the back stack.
                closefragment();
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The singleton's update listeners hold this screen: they end with its view.
        mChatSingleton.setOnThreadBuyerUpdatedListener(null);
        mChatSingleton.setOnThreadSellerUpdatedListener(null);
    }

    private void initTextAndFonts(){
        // Font
        Typeface fontLite = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");
        // TextView in the Toolbar
        TextView usernameText = (TextView) mView.findViewById(R.id.chat_tv_username);
        TextView adNameText = (TextView) mView.findViewById(R.id.chat_tv_adname);

        usernameText.setTypeface(fontBold);
        usernameText.setText(mThread.getCreated_by().getId() != UserSingleton.getUserSingletonInstance().getUserModel().getId() //I am not creator of thread
                ? Utils.concatenateName(mThread.getCreated_by().getFirstname(), mThread.getCreated_by().getLastname())
                : Utils.concatenateName(mThread.getAnnounce().getCreated_by().getFirstname(), mThread.getAnnounce().getCreated_by().getLastname()));
        adNameText.setText(mThread.getAnnounce().getName());

        adNameText.setTypeface(fontLite);
        mChatText.setTypeface(fontLite);
        // Registered only after getThreadThenSet, so the later asynchronous setText calls in
        // setMessage and newThread also fire it.
        showPlane();

    }

    /**
     * The send button is shown only while the input holds text. Deleting the last character hides
     * it, and so does any programmatic clear, such as the one after a successful send.
     */
    private void showPlane() {

        mChatText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    mPlane.setVisibility(View.VISIBLE);
                } else {
                    mPlane.setVisibility(View.GONE);
                }
            }
        });

    }

    private void getThreadThenSet() {
        // Read from the hosting activity's intent, not from fragment arguments. Both the "thread"
        // parcel and the "profile" string must be present.
        mThread = getActivity().getIntent().getExtras().getParcelable("thread");
        mProfile = getActivity().getIntent().getStringExtra("profile");

        if (mProfile.equals("buyer")) {
            buyerThread();
        } else {
            sellerThread();
        }

    }

    /**
     * Used when there is no message list to show. It prefills a greeting addressed to the announce
     * creator's first name, focuses the input and shows the send button.
     */
    private void newThread(){
        mChatText.setText(getContext().getResources().getString(R.string.chat_base_message,mThread.getAnnounce().getCreated_by().getFirstname()));
        mChatText.requestFocus();
        mPlane.setVisibility(View.VISIBLE);

    }

    private void buyerThread() {
        //first set
        ChatSingleton.getInstance().getThreadBuyer(getActivity(), mUserId, new JsonFromUrl.ContactThreadBuyerListener() {
            @Override
            public void onResult(List<ContactThreadModel> threads) {
                // A null list from the buyer fetch means no thread to load, so the input is
                // prefilled for a first message instead.
                if (threads != null) {
                    setMessage(threads, mThread.getId());
                } else
                    newThread();
            }

            @Override
            public void onError(VolleyError error) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mView.getContext(), R.string.error005, Toast.LENGTH_SHORT).show();
            }
        });

        //then update
        mChatSingleton.setOnThreadBuyerUpdatedListener(new ChatSingleton.OnThreadBuyerUpdatedListener() {
            @Override
            public void onResult(List<ContactThreadModel> threads) {
                if (threads != null) {
                    for (ContactThreadModel thread : threads) {
                        // Only a change in message count counts as an update. For example, 5
                        // against 6 refreshes the view; 5 against 5 is ignored, even if other
                        // fields such as archived_at changed. A new thread (id 0, no messages yet)
                        // is found by its announce, as in setMessage, once its first message is stored.
                        if ((mThread.getId() != 0 ? thread.getId() == mThread.getId() : thread.getAnnounce().getId() == mThread.getAnnounce().getId())
                                && (mThread.getMessages() == null || thread.getMessages().size() != mThread.getMessages().size())) {
                            // mThread takes the new count, so the next update holding the same
                            // count is ignored.
                            mThread = thread;
                            setMessage(threads, thread.getId());
                            break;
                        }
                    }
                }
            }
        });
    }

    private void sellerThread() {
        //set
        ChatSingleton.getInstance().getThreadSeller(getActivity(), mUserId, new JsonFromUrl.ContactThreadSellerListener() {
            @Override
            public void onResult(List<ContactThreadModel> threads) {
                // The seller's first result goes straight to setMessage, matched on mThread's id.
                setMessage(threads, mThread.getId());
            }

            @Override
            public void onError(VolleyError error) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mView.getContext(), R.string.error005, Toast.LENGTH_SHORT).show();
            }
        });

        //Update
        mChatSingleton.setOnThreadSellerUpdatedListener(new ChatSingleton.OnThreadSellerUpdatedListener() {
            @Override
            public void onResult(List<ContactThreadModel> threads) {
                if (threads != null) {
                    for (ContactThreadModel thread : threads) {
                        // Seller updates match on thread id only, with the same message-count rule
                        // as the buyer listener.
                        if (thread.getId() == mThread.getId() && (mThread.getMessages() == null || thread.getMessages().size() != mThread.getMessages().size())) {
                            mThread = thread;
                            setMessage(threads, thread.getId());
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the thread matching threadId, or matching the announce when threadId is 0, and shows
     * its messages. If no thread matches, mThread keeps its current value and its own messages are
     * shown. A thread with a null message list leads to newThread.
     */
    private void setMessage(List<ContactThreadModel> threads, int threadId) {

        // Look for the thread
        for (ContactThreadModel thread : threads) {
            if (threadId != 0) {
                if (thread.getId() == threadId) {
                    mThread = thread;
                    break;
                }
            } else { // no thread id: match on the announce
                if (thread.getAnnounce().getId() == mThread.getAnnounce().getId()) {
                    mThread = thread;
                    break;
                }
            }
        }

        if (mThread.getMessages() != null) {
            // Clearing the input also hides the send button through the text watcher.
            mChatText.setText("");

            // The list is refilled in place so the adapter, which holds this same list, sees the
            // new content.
            mMessage.clear();
            mMessage.addAll(mThread.getMessages());

            // Passing the same adapter attaches it on the first call. The true flag makes the
            // recycler remove and recycle its current views before the full refresh.
            mChatRecycler.swapAdapter(mChatAdapter, true);
            mChatAdapter.notifyDataSetChanged();
            //show last message
            mChatRecycler.scrollToPosition(mChatAdapter.getItemCount() - 1);

            mProgressBar.setVisibility(View.GONE);
            // An archived thread switches the screen to read-only after its messages are shown.
            if (mThread.getArchived_at() != null) {
                archiveMessage();
            }
        } else {
            newThread();
        }
    }


    /**
     * Read-only mode: the input, the send button and the settings menu are hidden, so neither
     * sending nor archiving can happen again from this screen.
     */
    private void archiveMessage() {

        Typeface font = Typeface.createFromAsset(mView.getContext().getAssets(), "fonts/Futura_bold.otf");
        TextView archive = (TextView) mView.findViewById(R.id.chat_tv_archived);
        archive.setTypeface(font);
        archive.setVisibility(View.VISIBLE);
        archive.setText(R.string.chat_archived);
        mChatText.setVisibility(View.GONE);
        mPlane.setVisibility(View.GONE);
        mSettings.setVisibility(View.GONE);
    }

    /**
     * The send click posts the announce id, the thread's buyer id, the author id and the text. On
     * success the message is appended locally instead of waiting for a refetch.
     */
    private void sendMessage() {
        //send message to api
        ImageButton buttonSend = (ImageButton) mView.findViewById(R.id.chat_btn_send_message);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the empty check, so it closes even when nothing is
                // sent.
                Utils.hideKeyboard(getView(), getActivity());
                final String message = mChatText.getText().toString();

                if (!TextUtils.isEmpty(message)) {
                    mProgressBar.setVisibility(View.VISIBLE);

                    JsonFromUrl jsonFromUrl = new JsonFromUrl(getActivity());

                    // The ids are taken from mThread at click time, so they follow any thread
                    // swapped in by an update.
                    final int announceId = mThread.getAnnounce().getId();
                    final int buyerId = mThread.getBuyer().getId();

                    jsonFromUrl.postThreadMessage(announceId, buyerId, mUserId, message, new JsonFromUrl.PostThreadMessageListener() {
                        @Override
                        public void onSuccess() {
                            //Google Analytics
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.analytics_action))
                                    .setAction(getString(R.string.analytics_chat_send))
                                    .setLabel(getString(R.string.analytics_chat_send_message, message, String.valueOf(mUserId), String.valueOf(buyerId)))
                                    .build());
                            //create new message instance to avoid refreshing
                            MessageModel messageModel = new MessageModel();
                            messageModel.setMessage(message);
                            messageModel.setCreated_by(UserSingleton.getUserSingletonInstance().getUserModel());
                            // Local time with no zone, built in the pattern
                            // year-month-dayThour:minute:second. SimpleDateFormat's format accepts
                            // the millisecond count as a Number.
                            messageModel.setCreated_at(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(System.currentTimeMillis()));

                            //add to list
                            mMessage.add(messageModel);

                            //refresh adapter
                            mChatRecycler.swapAdapter(mChatAdapter, true);
                            mChatAdapter.notifyDataSetChanged();
                            //show last message
                            mChatRecycler.scrollToPosition(mMessage.size() - 1);

                            mChatText.setText("");
                            mProgressBar.setVisibility(View.GONE);

                            // notifyChange receives the same profile that chose the fetch path.
                            mChatSingleton.notifyChange(getActivity(), mProfile);
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(getActivity(), R.string.chat_error_message, Toast.LENGTH_SHORT).show();
                            // The typed text is left in the input on failure, so it can be sent
                            // again.
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                } else {
                    Toast.makeText(getActivity(), R.string.chat_nomessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * The settings icon opens a popup with two actions: archive the thread after a confirmation,
     * or open its announce.
     */
    private void archiveThread() {
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                MenuInflater inflater = popupMenu.getMenuInflater();

                inflater.inflate(R.menu.archive_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.menu_archive:
                                new AlertDialog.Builder(getContext())
                                        .setIcon(R.drawable.messagelabel)
                                        .setTitle(R.string.chat_alert_title_archive)
                                        .setMessage(R.string.chat_alert_message_archive)
                                        .setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mProgressBar.setVisibility(View.VISIBLE);
                                                JsonFromUrl jsonFromUrl = new JsonFromUrl(getContext());
                                                // Sends the thread id together with the id of the
                                                // thread's creator, not the current user's id.
                                                jsonFromUrl.postArchiveThread(mThread.getId(), mThread.getCreated_by().getId(), new JsonFromUrl.ArchiveThreadListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        mTracker.send(new HitBuilders.EventBuilder()
                                                                .setCategory(getString(R.string.analytics_action))
                                                                .setAction(getString(R.string.analytics_chat_archive))
                                                                .build());
                                                        // On success the screen becomes read-only, which
                                                        // hides this settings icon, and the singleton is
                                                        // notified with the profile.
                                                        archiveMessage();
                                                        mChatSingleton.notifyChange(getActivity(), mProfile);
                                                        mProgressBar.setVisibility(View.GONE);
                                                    }

                                                    @Override
                                                    public void onError() {
                                                        // On failure only the spinner is hidden; no message
                                                        // is shown and the thread stays writable.
                                                        mProgressBar.setVisibility(View.GONE);
                                                    }
                                                });

                                            }
                                        })
                                        .setNegativeButton(R.string.quit_no, null)
                                        .show();
                                break;

                            case R.id.menu_see_announce:
                                // Opens MainActivity on the "ad" fragment, passing the thread's
                                // announce as the "object" extra.
                                Intent intent = new Intent(mView.getContext(), MainActivity.class);
                                intent.putExtra("intentFragment", "ad");
                                intent.putExtra("object", mThread.getAnnounce());
                                mView.getContext().startActivity(intent);

                                break;
                        }
                        // True marks the click as handled for every item, including ones neither
                        // case matches.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Pops the top entry of the activity's support fragment back stack right away. The back click
     * calls this after starting MainActivity.
     */
    private void closefragment() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
