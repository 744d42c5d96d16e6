/*
 * Routes app startup to one of three screens based on shared preferences. When the "Slider" flag
 * is unset it shows the slider after a fixed delay, and when no login is stored it opens the
 * connection screen after the same delay. For a stored login it fetches the user by email, loads
 * it into UserSingleton, then runs LoadSingletons. When the launching intent carries an
 * "intentFragment" extra, it runs LoadAdSingletons instead and then opens MainActivity on its ad
 * tab. Each fetch or load failure shows its own error toast and falls back to the connection
 * screen.
 */
package fr.melbera.lescartons.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import fr.melbera.lescartons.Activities.Slider.SliderActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.LoadAdSingletons;
import fr.melbera.lescartons.Singletons.LoadSingletons;
import fr.melbera.lescartons.Singletons.UserSingleton;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created while the activity is constructed on the UI thread, so delayed runnables run on the
     * main thread, where starting activities is allowed.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds before the slider or connection screen opens, 2000 ms being two
     * seconds; the login path waits on network callbacks instead.
     */
    private static int SPLASH_TIME_OUT = 2000;
    private UserModel mUser;
    private LinearLayout mProgressBarLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, otherwise the progress bar lookup returns
        // null.
        setContentView(R.layout.activity_splash);

        // Facebook use
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Progressbar use
        mProgressBarLayout = (LinearLayout) findViewById(R.id.progressBarLayout);

        // get user
        SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Email of the logged-in user, or empty when nobody is stored; it is both the login test
        // and the key passed to both user lookups.
        final String mLoggedAs = pref.getString("user", "");

        // slider view
        SharedPreferences slider = getSharedPreferences("Slider", Context.MODE_PRIVATE);
        final String mSliderAs = slider.getString("isSliderOn", "");

        // Any non-empty "isSliderOn" value counts as the slider already seen; an empty value sends
        // the user to the slider first, skipping the login checks entirely.
        if (!TextUtils.isEmpty(mSliderAs)) {

            // if default city GPS is empty
            SharedPreferences sharedNotifications = getSharedPreferences("Notification", Context.MODE_PRIVATE);
            String mDefaultCityGPS = sharedNotifications.getString("cityGPS", "");
            // Seeds a default "cityGPS" only when none exists, so a value saved earlier is never
            // overwritten; apply() writes it asynchronously.
            if (TextUtils.isEmpty(mDefaultCityGPS)) {
                sharedNotifications.edit().putString("cityGPS", "-27,089/-109,3545").apply();
            }

            // Is a user already logged ?
            if (mLoggedAs.isEmpty()) {
                /**
                 * True: Go to connection view
                 */
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Calling finish() after startActivity removes the splash from the back
                        // stack, so pressing back on the next screen does not return here.
                        Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, SPLASH_TIME_OUT);

            } else {

                // No "intentFragment" extra means a normal launch; any non-null value, whatever
                // its content, takes the ad path below.
                if (getIntent().getStringExtra("intentFragment") == null) {
                    /**
                     * False: Load all singletons
                     */

                    // launch progressbar
                    mProgressBarLayout.setVisibility(View.VISIBLE);

                    // load user
                    JsonFromUrl jsonFromUrl = new JsonFromUrl(getApplicationContext());
                    // Two chained lookups: the fetch by email must succeed before
                    // UserSingleton.loadUser runs, and the UserModel passed to LoadSingletons is
                    // the one from loadUser, not the fetched one.
                    jsonFromUrl.getUserByEmail(mLoggedAs, new JsonFromUrl.UserListener() {
                        @Override
                        public void onResult(UserModel mUser) {
                            UserSingleton.getUserSingletonInstance().loadUser(mLoggedAs, getApplicationContext(), new UserSingleton.UserListener() {
                                @Override
                                public void onResult(UserModel user) {
                                    LoadSingletons loadSingletons = new LoadSingletons();
                                    loadSingletons.loadSingletons(getApplicationContext(), user, new LoadSingletons.LoadListener() {
                                        @Override
                                        public void isDone() {
                                            // On completion the splash finishes and hides its
                                            // progress bar; this path starts no activity of its
                                            // own.
                                            finish();
                                            mProgressBarLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    // Each failure point uses a different error string (error001
                                    // to error004), which tells which step failed, and all of them
                                    // fall back to ConnectionActivity.
                                    Toast.makeText(SplashActivity.this, getString(R.string.error001), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(SplashActivity.this, getString(R.string.error002), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                } else {

                    // launch progressbar
                    mProgressBarLayout.setVisibility(View.VISIBLE);

                    // load user
                    JsonFromUrl jsonFromUrl = new JsonFromUrl(getApplicationContext());
                    jsonFromUrl.getUserByEmail(mLoggedAs, new JsonFromUrl.UserListener() {
                        @Override
                        public void onResult(UserModel mUser) {
                            UserSingleton.getUserSingletonInstance().loadUser(mLoggedAs, getApplicationContext(), new UserSingleton.UserListener() {
                                @Override
                                public void onResult(UserModel user) {
                                    // LoadAdSingletons replaces LoadSingletons on this path; its
                                    // completion opens MainActivity with "intentFragment"="ad" and
                                    // "notified"="yes" extras.
                                    LoadAdSingletons loadSingletons = new LoadAdSingletons();
                                    loadSingletons.loadSingletons(getApplicationContext(), user, new LoadAdSingletons.LoadListener() {
                                        @Override
                                        public void isDone() {
                                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("intentFragment", "ad");
                                            bundle.putString("notified", "yes");
                                            mainIntent.putExtras(bundle);
                                            // This path starts MainActivity without calling
                                            // finish(), so the splash stays below it in the back
                                            // stack.
                                            startActivity(mainIntent);
                                            mProgressBarLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    Toast.makeText(SplashActivity.this, getString(R.string.error003), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(SplashActivity.this, getString(R.string.error004), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        } else {

            /**
             * Slider view
             */

            // launch progressbar
            mProgressBarLayout.setVisibility(View.VISIBLE);

            // The progress bar stays visible during the fixed delay although nothing is loaded;
            // the runnable then opens SliderActivity and finishes the splash.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, SliderActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }
}
