/*
 * Builds the profile screen: it inflates the layout, reports a screen view to the analytics
 * tracker taken from the application, styles six text views, and gives each one an action. The
 * actions open web pages in a browser, share the app through a chooser, or sign the user out after
 * a confirmation dialog. The field mTracker is set early in onCreateView and read later by every
 * click handler, so those handlers depend on that method having run first. Sign-out destroys three
 * singletons, clears saved preferences and notifications, then starts ConnectionActivity and
 * finishes the host activity.
 */
package fr.melbera.lescartons.Activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.CartonsSingleton;
import fr.melbera.lescartons.Singletons.ChatSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;

public class ProfileFragment extends Fragment {
    /**
     * Localized title of this screen, used only to build the analytics screen name and the log
     * line.
     */
    private String mName;
    /**
     * Set in onCreateView before any listener is attached, so every click handler below can send
     * events through it.
     */
    private Tracker mTracker;

    /**
     * The framework re-creates fragments through this no-argument constructor, so any setup has to
     * happen in the lifecycle methods instead.
     */
    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Passing false to inflate leaves attaching the view to the container to the fragment manager;
     * the returned view carries all the listeners set below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        mName = getString(R.string.profile);
        // The cast requires the host's Application class to be AnalyticsApplication; any other
        // class would throw ClassCastException here.
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        Log.i("ContentValues", "Setting screen name: " + mName);
        // The screen_name string is used as a format pattern, with mName filled in as its
        // argument.
        mTracker.setScreenName(getString(R.string.screen_name, mName));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Fonts for TextViews
        Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_bold.otf");

        // Both fonts are loaded from assets again each time the view is created; the light font is
        // used only for the terms text.
        Typeface contentFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Futura_light.ttf");

        // TextViews
        TextView tvModifyProfile = (TextView) view.findViewById(R.id.profile_tv_modify_profile);
        TextView tvModifyVA = (TextView) view.findViewById(R.id.profile_tv_modify_clear_appartment);
        TextView tvShare = (TextView) view.findViewById(R.id.profile_tv_share);
        TextView tvContact = (TextView) view.findViewById(R.id.profile_tv_contact);
        TextView tvCGU = (TextView) view.findViewById(R.id.profile_tv_CGU);
        TextView tvDeco = (TextView) view.findViewById(R.id.profile_tv_deco);


        // Fonts for TextViews
        tvModifyProfile.setTypeface(titleFont);
        tvModifyVA.setTypeface(titleFont);
        tvShare.setTypeface(titleFont);
        tvContact.setTypeface(titleFont);
        tvDeco.setTypeface(titleFont);
        tvCGU.setTypeface(contentFont);

        // The cast works only because the result of fromHtml also implements Spannable, which lets
        // spans be added to it below; the text is a single anchor around the localized terms
        // label.
        Spannable spannable = (Spannable) Html.fromHtml("<a href=\'https://hello.app-host.example/mentions_legales_cgu/\'>" + getText(R.string.profile_cgu) + "</a>");
        // With one anchor in the HTML, this array normally holds a single URLSpan covering the
        // whole label.
        URLSpan[] myURLSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // Keep the link clickable but without underline
        for (final URLSpan urlspan : myURLSpans) {
            // The URLSpan is left in place so taps still open the link, and an UnderlineSpan with
            // the underline switched off is laid over the same range.
            spannable.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, spannable.getSpanStart(urlspan), spannable.getSpanEnd(urlspan), 0);
        }
        tvCGU.setText(spannable);
        // Without LinkMovementMethod, taps on the URLSpan are not sent to it and the link cannot
        // be clicked.
        tvCGU.setMovementMethod(LinkMovementMethod.getInstance());

        tvModifyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click first logs an event in the analytics action category, and only then
                // launches the page.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_modify_profile))
                        .build());
                // ACTION_VIEW with the BROWSABLE category hands the URL to an app that can open
                // web links; startActivity throws ActivityNotFoundException if no such app exists.
                Intent intentWeb = new Intent();
                intentWeb.setAction(Intent.ACTION_VIEW);
                intentWeb.addCategory(Intent.CATEGORY_BROWSABLE);
                intentWeb.setData(Uri.parse("https://www.app-host.example/mon-profil"));
                startActivity(intentWeb);

            }
        });

        tvModifyVA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_modify_VA))
                        .build());

                Intent intentWeb = new Intent();
                intentWeb.setAction(Intent.ACTION_VIEW);
                intentWeb.addCategory(Intent.CATEGORY_BROWSABLE);

                // The user model is read at click time, so it reflects the current contents of the
                // singleton and not its state when the view was built.
                UserModel currentUserModel = UserSingleton.getUserSingletonInstance().getUserModel();

                // If the announces list exists and has at least one entry, the first announce's id
                // goes into the refresh path; for example, announces with ids 42 and 7 give a path
                // starting with 42. A null or empty list opens the creation page.
                if (currentUserModel.getAnnounces() != null && !currentUserModel.getAnnounces().isEmpty()) {

                    intentWeb.setData(Uri.parse("https://www.app-host.example/" + currentUserModel.getAnnounces().get(0).getId() + "/mon-videappart/actualisation"));


                } else {
                    intentWeb.setData(Uri.parse("https://www.app-host.example/creation-videappart"));
                }
                startActivity(intentWeb);
            }
        });

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_share_app))
                        .build());
                // The plain-text share carries a subject and a body. The link is appended directly
                // to the body string, so any space before it must be part of the string resource.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_share_app_title));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.profile_share_app_text) + "https://goo.gl/fEjWHv");
                // createChooser makes the system show the app picker on every share instead of
                // reusing a default app.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.ad_share_list_title)));
            }
        });

        tvContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_action))
                        .setAction(getString(R.string.analytics_contact_profile))
                        .build());
                Intent intentWeb = new Intent();
                intentWeb.setAction(Intent.ACTION_VIEW);
                intentWeb.addCategory(Intent.CATEGORY_BROWSABLE);
                intentWeb.setData(Uri.parse("https://www.app-host.example/contact"));
                startActivity(intentWeb);
            }
        });

        tvDeco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Signing out needs confirmation first; the null listener on the negative button
                // just closes the dialog and leaves everything unchanged.
                new AlertDialog.Builder(getContext())
                        .setIcon(R.drawable.messagelabel)
                        .setTitle(R.string.profile_disconnection_title)
                        .setMessage(R.string.profile_disconnection)
                        .setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The event is sent before any state is cleared, while the tracker
                                // and the activity are still in use.
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(getString(R.string.analytics_action))
                                        .setAction(getString(R.string.analytics_deconnection))
                                        .build());

                                // Destruction singletons
                                UserSingleton.destroy();
                                // Destroying the cart and chat singletons together with the user
                                // singleton means the next sign-in starts without any data from
                                // this session.
                                CartonsSingleton.destroy();
                                ChatSingleton.destroy();

                                // Clean AppRater preferences
                                SharedPreferences prefsAppRater = getActivity().getSharedPreferences("AppRater", Context.MODE_PRIVATE);
                                // Each removal opens its own editor; apply updates the in-memory
                                // preferences at once and writes them to disk in the background.
                                prefsAppRater.edit().remove("dontShowAgain").apply();
                                prefsAppRater.edit().remove("launchCount").apply();

                                // Clean UserModel preferences
                                SharedPreferences prefsLogin = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
                                // Removing the stored user from the Login preferences means the
                                // saved login is no longer found on later starts.
                                prefsLogin.edit().remove("user").apply();

                                // Clean notification and location preferences
                                SharedPreferences prefsLoc = getActivity().getSharedPreferences("Notification", Context.MODE_PRIVATE);
                                // The Notification file holds the stored city, dates, location and
                                // notification flags; each key is removed one by one.
                                prefsLoc.edit().remove("city").apply();
                                prefsLoc.edit().remove("date").apply();
                                prefsLoc.edit().remove("dateToCompare").apply();
                                prefsLoc.edit().remove("LocationProv").apply();
                                prefsLoc.edit().remove("LocationLat").apply();
                                prefsLoc.edit().remove("LocationLon").apply();
                                prefsLoc.edit().remove("notifOK").apply();

                                prefsLoc.edit().remove("notifON").apply();
                                // Any notifications already posted are cleared, so none are left
                                // showing after the user signs out.
                                cancelNotification(getContext());

                                // The host activity is finished after starting ConnectionActivity,
                                // so pressing back cannot return to the signed-in screens.
                                Intent intent = new Intent(getActivity(), ConnectionActivity.class);
                                startActivity(intent);
                                getActivity().finish();

                            }
                        })
                        .setNegativeButton(R.string.quit_no, null)
                        .show();
            }
        });

        return view;
    }

    /**
     * Static, so it can be called with any Context; cancelAll removes every notification this app
     * has posted, and the null check skips the call when no manager is returned.
     */
    public static void cancelNotification(Context ctx) {
        NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            notifManager.cancelAll();
        }

    }
}
