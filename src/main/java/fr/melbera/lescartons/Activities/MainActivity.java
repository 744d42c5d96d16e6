/*
 * Hosts the app's main screens in one content container and switches between them from a
 * five-button bottom bar, an intent extra, the back button and restored state. onCreate builds
 * nine fragments in a fixed order. Every switch goes through showFragment, which detaches the
 * fragment held in mFragment and then adds or reattaches the new one. The list index is shared by
 * the click handler, the "intentFragment" name switch, the restored-name array and onBackPressed,
 * so reordering the list means changing all of them. After a location permission is granted, the
 * home fragment at index 0 is refreshed.
 */
package fr.melbera.lescartons.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import fr.melbera.lescartons.Activities.Ad.AdFragment;
import fr.melbera.lescartons.Activities.Alert.AlertFragment;
import fr.melbera.lescartons.Activities.Calculator.CalculatorEstimateFragment;
import fr.melbera.lescartons.Activities.Calculator.CalculatorFragment;
import fr.melbera.lescartons.Activities.Chat.ChatFragment;
import fr.melbera.lescartons.Activities.Chat.MailBoxFragment;
import fr.melbera.lescartons.Activities.Home.HomeFragment;
import fr.melbera.lescartons.Activities.Sale.SaleFragment;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Utils.AppRater;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Fragments by fixed index: 0 home, 1 profile, 2 mailbox, 3 chat, 4 ad, 5 alert, 6 sale, 7
     * calculator, 8 calculator estimate.
     */
    private ArrayList<Fragment> mPagerFragments = new ArrayList<>();
    /**
     * The fragment currently shown in main_content. showFragment detaches it before showing
     * another, so it has to point at what is on screen.
     */
    private Fragment mFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);

        // Called on every creation of this activity, recreations such as rotations included.
        AppRater.appLaunched(this);


        //Add HomeFragment
        mPagerFragments.add(Fragment.instantiate(this, HomeFragment.class.getName()));

        //Add ProfileFragment
        mPagerFragments.add(Fragment.instantiate(this, ProfileFragment.class.getName()));

        //Add MailBoxFragment
        mPagerFragments.add(Fragment.instantiate(this, MailBoxFragment.class.getName()));

        //Add ChatFragment
        mPagerFragments.add(Fragment.instantiate(this, ChatFragment.class.getName()));

        //Add AdFragment
        mPagerFragments.add(Fragment.instantiate(this, AdFragment.class.getName()));

        //Add AlertFragment
        mPagerFragments.add(Fragment.instantiate(this, AlertFragment.class.getName()));

        //Add SaleFragment
        mPagerFragments.add(Fragment.instantiate(this, SaleFragment.class.getName()));

        //Add CalculatorFragment
        mPagerFragments.add(Fragment.instantiate(this, CalculatorFragment.class.getName()));

        //Add CalculatorEstimateFragment
        mPagerFragments.add(Fragment.instantiate(this, CalculatorEstimateFragment.class.getName()));


        // Home is shown first. When an intent extra names another screen, it replaces home right
        // after. A recreated activity keeps the screen it showed (see below).
        if (savedInstanceState == null) {
            showFragment(mPagerFragments.get(0));
        }


        //Bottom menu management
        final ImageButton sideSearch = findViewById(R.id.nav_search);
        final ImageButton sideProfile = findViewById(R.id.nav_profile);
        final ImageButton sideChat = findViewById(R.id.nav_chat);
        final ImageButton sideAlert = findViewById(R.id.nav_alert);
        final ImageButton sideSale = findViewById(R.id.nav_sale);

        // Search starts selected to match home; the switch below overrides this when another
        // screen is named.
        sideSearch.setSelected(true);
        sideSearch.setOnClickListener(MainActivity.this);
        sideProfile.setOnClickListener(MainActivity.this);
        sideChat.setOnClickListener(MainActivity.this);
        sideAlert.setOnClickListener(MainActivity.this);
        sideSale.setOnClickListener(MainActivity.this);

        //Open the fragment requested by the launching intent
        String fragmentName = getIntent().getStringExtra("intentFragment");

        // A recreated activity (after a rotation, say) gets its fragments back: they take the place
        // of the new ones, and the screen shown stays, named here for its bottom-bar button.
        if (savedInstanceState != null) {
            // Each restored fragment replaces the new instance of the same class, so later detach
            // and attach calls act on the fragments the manager actually holds rather than on
            // fresh copies it has never seen.
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                for (int i = 0; i < mPagerFragments.size(); i++) {
                    if (mPagerFragments.get(i).getClass() == restored.getClass()) {
                        mPagerFragments.set(i, restored);
                    }
                }
            }
            // The restored on-screen fragment becomes mFragment, and its list index picks its name
            // from the array, whose order must match the list. Example: a restored SaleFragment
            // sits at index 6, giving "sale", which the switch then shows again and marks on the
            // sale button.
            mFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
            fragmentName = new String[]{"home", "profile", "mail", "chat", "ad", "alert", "sale", "calculator",
                    "calculatorEstimate"}[mPagerFragments.indexOf(mFragment)];
        }

        // The name comes from the intent or, after recreation, from the array above; a null or
        // unknown name leaves home and the search button as they are.
        if (fragmentName != null) {

            switch (fragmentName) {

                case "home":

                    showFragment(mPagerFragments.get(0));
                    sideSearch.setSelected(true);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(false);

                    break;

                case "profile":

                    showFragment(mPagerFragments.get(1));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(true);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(false);

                    break;

                // Mailbox and chat both light the chat button, because nav_chat opens the mailbox.
                case "mail":

                    showFragment(mPagerFragments.get(2));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(true);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(false);

                    break;

                case "chat":

                    showFragment(mPagerFragments.get(3));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(true);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(false);

                    break;

                // The ad screen has no button of its own and leaves search lit.
                case "ad":

                    showFragment(mPagerFragments.get(4));
                    sideSearch.setSelected(true);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(false);

                    break;

                case "alert":

                    showFragment(mPagerFragments.get(5));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(true);
                    sideSale.setSelected(false);

                    break;

                case "sale":

                    showFragment(mPagerFragments.get(6));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(true);

                    break;

                // Both calculator screens light the sale button.
                case "calculator":

                    showFragment(mPagerFragments.get(7));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(true);

                    break;

                case "calculatorEstimate":

                    showFragment(mPagerFragments.get(8));
                    sideSearch.setSelected(false);
                    sideProfile.setSelected(false);
                    sideChat.setSelected(false);
                    sideAlert.setSelected(false);
                    sideSale.setSelected(true);

                    break;

                default:

                    break;

            }

        }

    }

    /**
     * Detaches the current fragment, then either adds the new one or reattaches it in one
     * transaction. A fragment never added lacks the "Init" tag and goes through replace with no
     * back-stack entry; one already added and now detached is attached with a back-stack entry, so
     * Back can pop it. If neither holds, for example a tap on the button of the screen already
     * shown, the transaction is never committed and the screen stays as it was.
     */
    private void showFragment(Fragment fragment) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (mFragment != null) {

            transaction.detach(mFragment);

        }

        // Set before the commit so that the next call detaches this fragment.
        mFragment = fragment;

        // The "Init" tag marks fragments that replace has already added once; the second branch
        // relies on it.
        if (mFragment.getTag() == null || !mFragment.getTag().equals("Init")) {

            transaction.replace(R.id.main_content, fragment, "Init").commit();

        } else if (mFragment.isDetached()) {

            transaction.attach(mFragment).addToBackStack(null).commit();

        }

    }

    @Override
    public void onClick(View v) {

        ImageButton btnSearch = findViewById(R.id.nav_search);
        ImageButton btnProfile = findViewById(R.id.nav_profile);
        ImageButton btnMail = findViewById(R.id.nav_chat);
        ImageButton btnAlert = findViewById(R.id.nav_alert);
        ImageButton btnSale = findViewById(R.id.nav_sale);

        // Chat, ad and both calculator screens have no case here, and nav_chat opens the mailbox
        // at index 2.
        switch (v.getId()) {

            case R.id.nav_search:

                showFragment(mPagerFragments.get(0));
                btnSearch.setSelected(true);
                btnProfile.setSelected(false);
                btnMail.setSelected(false);
                btnAlert.setSelected(false);
                btnSale.setSelected(false);

                break;

            case R.id.nav_profile:

                showFragment(mPagerFragments.get(1));
                btnSearch.setSelected(false);
                btnProfile.setSelected(true);
                btnMail.setSelected(false);
                btnAlert.setSelected(false);
                btnSale.setSelected(false);

                break;

            case R.id.nav_chat:

                showFragment(mPagerFragments.get(2));
                btnSearch.setSelected(false);
                btnProfile.setSelected(false);
                btnMail.setSelected(true);
                btnAlert.setSelected(false);
                btnSale.setSelected(false);

                break;

            case R.id.nav_alert:

                showFragment(mPagerFragments.get(5));
                btnSearch.setSelected(false);
                btnProfile.setSelected(false);
                btnMail.setSelected(false);
                btnAlert.setSelected(true);
                btnSale.setSelected(false);

                break;

            case R.id.nav_sale:

                showFragment(mPagerFragments.get(6));
                btnSearch.setSelected(false);
                btnProfile.setSelected(false);
                btnMail.setSelected(false);
                btnAlert.setSelected(false);
                btnSale.setSelected(true);

                break;

            default:
                break;

        }

    }

    @Override
    public void onBackPressed() {

        final ImageButton btnSearch = findViewById(R.id.nav_search);
        ImageButton btnProfile = findViewById(R.id.nav_profile);
        ImageButton btnMail = findViewById(R.id.nav_chat);
        ImageButton btnAlert = findViewById(R.id.nav_alert);
        ImageButton btnSale = findViewById(R.id.nav_sale);
        // The fragment actually in main_content, not mFragment, decides how Back behaves.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

        // On home, Back asks first; finishAffinity then closes this activity and those below it in
        // the task that share its affinity.
        if (currentFragment instanceof HomeFragment) {

            AlertDialog.Builder quit = new AlertDialog.Builder(this);

            quit.setIcon(R.drawable.messagelabel)

                    .setTitle(R.string.quit_application_title)

                    .setMessage(R.string.quit_application)

                    .setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            finishAffinity();

                        }

                    })

                    .setNegativeButton(R.string.quit_no, null)

                    .show();

        } else if (currentFragment instanceof ProfileFragment || currentFragment instanceof MailBoxFragment
                || currentFragment instanceof AdFragment || currentFragment instanceof AlertFragment
                || currentFragment instanceof SaleFragment || currentFragment instanceof CalculatorFragment) {

            // These screens return to home and light the search button.
            showFragment(mPagerFragments.get(0));
            btnSearch.setSelected(true);
            btnProfile.setSelected(false);
            btnMail.setSelected(false);
            btnAlert.setSelected(false);
            btnSale.setSelected(false);

        } else if (currentFragment instanceof ChatFragment) {

            // Chat goes back to the mailbox and lights the chat button.
            showFragment(mPagerFragments.get(2));
            btnSearch.setSelected(false);
            btnProfile.setSelected(false);
            btnMail.setSelected(true);
            btnAlert.setSelected(false);
            btnSale.setSelected(false);

        } else {

            // Any other fragment, such as the calculator estimate screen, gets default Back
            // handling, which pops a back-stack entry left by an attach in showFragment or else
            // finishes the activity.
            super.onBackPressed();

        }

    }

    /**
     * Only request code 99 is handled; results for any other code are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            // Location permission request
            case 99: {

                // An empty result array, which a cancelled request can give, counts as a denial
                // and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Checked again before refreshing home, which is always at index 0. Only a home
                    // shown in this activity is refreshed: the announce screen that asks has none.
                    if (mPagerFragments.get(0).isAdded() && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        ((HomeFragment) mPagerFragments.get(0)).refresh();

                    }

                } else {

                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

}
