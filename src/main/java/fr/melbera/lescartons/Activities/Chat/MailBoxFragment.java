/*
 * Lists the signed-in user's message threads, with one toggle between buyer and seller threads and
 * another between live and archived ones. onCreateView binds the views and fonts, loads the buyer
 * threads, wires both toggles, then registers update listeners on ChatSingleton. Each load blanks
 * the list, shows the progress bar, asks ChatSingleton for the current role's threads, splits the
 * answer by archived date into two lists and shows the one matching the archive toggle. The flags
 * mBuyerSelected and mArchivedSelected are the shared state that every load, toggle and update
 * listener reads.
 */
package fr.melbera.lescartons.Activities.Chat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.ChatSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;

import java.util.ArrayList;
import java.util.List;

public class MailBoxFragment extends Fragment {

    private View mView;
    private UserModel mUser;
    private RecyclerView mMailBoxRecycler;
    private MailBoxAdapter mMailBoxAdapter;
    private Typeface mLightFont;
    private Typeface mBoldFont;
    private ProgressBar mProgressBar;

    /**
     * Threads of each role whose archived date is null; they are refilled from scratch on every
     * answer for that role.
     */
    private List<ContactThreadModel> mThreadSeller;
    private List<ContactThreadModel> mThreadBuyer;

    /**
     * Threads of each role whose archived date is set; they are shown only while the archive
     * toggle is on.
     */
    private List<ContactThreadModel> mArchivedThreadBuyer;
    private List<ContactThreadModel> mArchivedThreadSeller;

    private TextView mProfile;
    private TextView mSwapProfile;
    private TextView mMailboxMain;
    private TextView mMailBoxArchived;
    private RelativeLayout mLayoutBar;
    private ImageView mUnderlineMain;
    private ImageView mUnderlineTrash;
    private TextView mNoThread;

    private ChatSingleton mChatSingleton;

    /**
     * The flags start in the state onCreateView loads first: buyer threads, with archived ones
     * hidden.
     */
    private boolean mBuyerSelected = true;
    private boolean mArchivedSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mailbox, container, false);

        mMailBoxRecycler = mView.findViewById(R.id.mailbox_recycler);
        mProgressBar = mView.findViewById(R.id.mailbox_progressBar);
        // reverseLayout is true, so adapter position 0 is drawn at the bottom, and the scroll to
        // position 0 in setMailBoxAdapter lands there.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        mMailBoxRecycler.setLayoutManager(layoutManager);

        // These lists must exist before initBuyerList runs, because its clear and its callback
        // write into them.
        mThreadSeller = new ArrayList<>();
        mArchivedThreadSeller = new ArrayList<>();
        mThreadBuyer = new ArrayList<>();
        mArchivedThreadBuyer = new ArrayList<>();

        // The user is read once here, and its id is sent with every thread request this fragment
        // makes.
        mUser = UserSingleton.getUserSingletonInstance().getUserModel();
        mChatSingleton = ChatSingleton.getInstance();

        // Views must be bound before initBuyerList touches mProgressBar and mNoThread, and the
        // update listeners are registered only after that first load has started.
        initTextAndFonts();
        initBuyerList();
        swapProfile();
        swapArchived();
        updateThreads();

        return mView;
    }

    /**
     * Fonts / texts / swishes
     */
    private void initTextAndFonts() {
        mLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");
        mBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");
        mProfile = mView.findViewById(R.id.mailbox_tv_profile);
        mSwapProfile = mView.findViewById(R.id.mailbox_tv_change_profile);
        mMailBoxArchived = mView.findViewById(R.id.mailbox_tv_trash);
        mMailboxMain = mView.findViewById(R.id.mailbox_tv_main);
        mLayoutBar = mView.findViewById(R.id.mailbox_layout_bar);
        mUnderlineMain = mView.findViewById(R.id.mailbox_img_underline_main);
        mUnderlineTrash = mView.findViewById(R.id.mailbox_img_underline_trash);
        mNoThread = mView.findViewById(R.id.mailbox_nothingtoshow);
        mProfile.setTypeface(mBoldFont);
        mSwapProfile.setTypeface(mLightFont);
        mMailboxMain.setTypeface(mBoldFont);
        mMailBoxArchived.setTypeface(mLightFont);
        mNoThread.setTypeface(mBoldFont);
    }

    /**
     * Check if any changes have occurred
     */
    private void updateThreads() {
        // The listeners ignore the list they receive and start a fresh request instead, and only
        // for the role on screen, so an update for the hidden role changes nothing until the user
        // switches to it.
        mChatSingleton.setOnThreadBuyerUpdatedListener(new ChatSingleton.OnThreadBuyerUpdatedListener() {
            @Override
            public void onResult(List<ContactThreadModel> updatedList) {
                if (mBuyerSelected) {
                    initBuyerList();
                }
            }
        });

        mChatSingleton.setOnThreadSellerUpdatedListener(new ChatSingleton.OnThreadSellerUpdatedListener() {
            @Override
            public void onResult(List<ContactThreadModel> updatedList) {
                if (!mBuyerSelected) {
                    initSellerList();
                }
            }
        });
    }

    /**
     * Display "selling" list
     */
    private void initSellerList() {
        // Blanking first hides the previous role's threads while the request runs; since the list
        // is empty, the no-thread text shows alongside the progress bar.
        setMailBoxAdapter(new ArrayList<ContactThreadModel>());

        // The live list is emptied when the request starts, and both lists again when the answer
        // arrives, so that an answer to an earlier request is not added twice.
        if (mThreadSeller.size() > 0) {
            mThreadSeller.clear();
        }

        mProgressBar.setVisibility(View.VISIBLE);

        mChatSingleton.getThreadSeller(getActivity(), mUser.getId(), new JsonFromUrl.ContactThreadSellerListener() {
            @Override
            public void onResult(List<ContactThreadModel> threadSellerList) {
                // A null answer leaves the empty adapter and the progress bar visible, with
                // nothing else updated.
                if (threadSellerList != null) {
                    mThreadSeller.clear();
                    mArchivedThreadSeller.clear();
                    for (ContactThreadModel element : threadSellerList) {
                        // A non-null archived date marks a thread as archived. For example, an
                        // answer of three threads with one dated goes one to the archive list and
                        // two to the live list.
                        if (element.getArchived_at() != null) {
                            mArchivedThreadSeller.add(element);
                        } else {
                            mThreadSeller.add(element);
                        }
                    }
                    // Both lists are always filled, but only the one chosen by the current archive
                    // toggle reaches the adapter.
                    if (!mArchivedSelected) {
                        setMailBoxAdapter(mThreadSeller);
                    } else {
                        setMailBoxAdapter(mArchivedThreadSeller);
                    }
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // No list came: neither the progress bar nor the no-thread text, but the error.
                mProgressBar.setVisibility(View.GONE);
                mNoThread.setVisibility(View.GONE);
                Toast.makeText(mView.getContext(), R.string.error005, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Display "buying" list
     */
    private void initBuyerList() {
        setMailBoxAdapter(new ArrayList<ContactThreadModel>());

        if (mThreadBuyer.size() > 0) {
            mThreadBuyer.clear();
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // This uses the same flow as initSellerList, with the buyer request and the buyer lists.
        mChatSingleton.getThreadBuyer(getActivity(), mUser.getId(), new JsonFromUrl.ContactThreadBuyerListener() {
            @Override
            public void onResult(List<ContactThreadModel> threadBuyerList) {
                if (threadBuyerList != null) {
                    mThreadBuyer.clear();
                    mArchivedThreadBuyer.clear();
                    for (ContactThreadModel element : threadBuyerList) {
                        //divide archive thread and regular thread
                        if (element.getArchived_at() != null) {
                            mArchivedThreadBuyer.add(element);
                        } else {
                            mThreadBuyer.add(element);
                        }
                    }
                    if (!mArchivedSelected) {
                        setMailBoxAdapter(mThreadBuyer);
                    } else {
                        setMailBoxAdapter(mArchivedThreadBuyer);
                    }
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // No list came: neither the progress bar nor the no-thread text, but the error.
                mProgressBar.setVisibility(View.GONE);
                mNoThread.setVisibility(View.GONE);
                Toast.makeText(mView.getContext(), R.string.error005, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Displays the given list of threads
     * @param list List of interlocutors
     */
    private void setMailBoxAdapter(List<ContactThreadModel> list) {
        // Every call builds a new adapter around the given list instead of changing the old
        // adapter's data.
        mMailBoxAdapter = new MailBoxAdapter(list);
        mMailBoxRecycler.setAdapter(mMailBoxAdapter);
        mMailBoxAdapter.notifyDataSetChanged();
        // An empty list shows the no-thread text; otherwise the text is hidden and the view
        // scrolls to position 0.
        if (list.size() > 0) {
            mNoThread.setVisibility(View.GONE);
            //scroll to first position
            mMailBoxRecycler.smoothScrollToPosition(0);
        } else {
            mNoThread.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "Selling/Buying"switch
     */
    private void swapProfile() {
        mLayoutBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching role keeps the archive toggle as it is and reloads from the server for
                // the new role.
                if (mBuyerSelected) {
                    mProfile.setText(R.string.mailbox_profile_vendor);
                    mSwapProfile.setText(R.string.mailbox_swap_profile_buyer);
                    mBuyerSelected = false;
                    initSellerList();

                } else {
                    mProfile.setText(R.string.mailbox_profile_buyer);
                    mSwapProfile.setText(R.string.mailbox_swap_profile_vendor);
                    mBuyerSelected = true;
                    initBuyerList();
                }
            }
        });
    }

    /**
     * "Archives/Trash" switch
     */
    private void swapArchived() {
        final RelativeLayout mLayoutMailBox = mView.findViewById(R.id.mailbox_layout_mailbox_trash);
        mLayoutMailBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fonts and underlines mark the chosen tab: bold and underlined for the selected
                // one, light for the other.
                if (mArchivedSelected) {
                    mArchivedSelected = false;
                    mMailboxMain.setTypeface(mBoldFont);
                    mMailBoxArchived.setTypeface(mLightFont);
                    mUnderlineMain.setVisibility(View.VISIBLE);
                    mUnderlineTrash.setVisibility(View.GONE);
                } else {
                    mArchivedSelected = true;
                    mMailboxMain.setTypeface(mLightFont);
                    mMailBoxArchived.setTypeface(mBoldFont);
                    mUnderlineMain.setVisibility(View.GONE);
                    mUnderlineTrash.setVisibility(View.VISIBLE);
                }
                // The current role is fetched again rather than taken from the lists already
                // split, so the other tab shows the newest server data.
                if (!mBuyerSelected) {
                    initSellerList();
                } else {
                    initBuyerList();
                }

            }
        });

    }

}
