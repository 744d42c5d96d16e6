/*
 * Runs a two-step sign-in screen. The validate button checks the typed email with a regular
 * expression, then findUser asks the API for a user with that lowercased email. A match swaps the
 * email panel for the password panel and wires the send button, whose click posts the login; any
 * other result sends the email on to SignupActivity. A successful login of an enabled account
 * stores the user in UserSingleton and in the "Login" shared preferences, loads the user's data
 * through LoadSingletons and closes the screen when loading reports done. mUserEmailCanonical is
 * the state shared by these steps, and it is set on each validate click before any request starts.
 */
package fr.melbera.lescartons.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.LoadSingletons;
import fr.melbera.lescartons.Singletons.UserSingleton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionActivity extends AppCompatActivity {

    /**
     * Lowercased email from the last validate click. It is the lookup key, the value compared with
     * the API's answer, the login email and the extra handed to signup.
     */
    private String mUserEmailCanonical;
    /**
     * Looked up in findUser, not onCreate, so it stays null until the first valid email is
     * submitted; the login callbacks rely on that lookup having happened first.
     */
    private LinearLayout mProgressBarLayout = null;
    private EditText mEmail, mPassword;
    private Button mBtnSend;
    private String TAG = "D_ConnectionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        FacebookSdk.sdkInitialize(this);

        // Both typefaces are read from the app's assets on every creation; createFromAsset throws
        // if a file is missing, so renaming a font file breaks this screen.
        Typeface lightCondensedFont = Typeface.createFromAsset(getAssets(), "fonts/Futura_light.ttf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/Futura_bold.otf");

        TextView tvHello = findViewById(R.id.connection_tv_hello);
        TextView tvHello2 = findViewById(R.id.connection_tv_hello_bis);
        TextView tvContinue = findViewById(R.id.connection_tv_or);
        tvHello.setTypeface(boldFont);
        tvHello2.setTypeface(boldFont);
        tvContinue.setTypeface(lightCondensedFont);

        TextView tvGreetings = findViewById(R.id.connection_tv_greetings);
        TextView tvGreetings2 = findViewById(R.id.connection_tv_greetings_bis);
        TextView tvFb = findViewById(R.id.connection_tv_fb);
        tvGreetings.setTypeface(boldFont);
        tvGreetings2.setTypeface(boldFont);
        tvFb.setTypeface(boldFont);

        mBtnSend = findViewById(R.id.connection_btn_send);

        Button btnValidate = findViewById(R.id.connection_btn_validate);
        btnValidate.setTypeface(boldFont);
        mBtnSend.setTypeface(boldFont);

        mEmail = findViewById(R.id.connection_edt_email);
        mEmail.setTypeface(boldFont);

        mPassword = findViewById(R.id.connection_edt_password);
        mPassword.setTypeface(boldFont);

        // Action when clic on "validate button"
        btnValidate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //Check if the user's email is valid
                Pattern pattern = Pattern.compile("^[\\w.-]+@[\\w.-]{2,}\\.[a-z]{2,5}$");
                String str = mEmail.getText().toString();
                Matcher matcher = pattern.matcher(str.toLowerCase());
                // Stored before the check, so it holds the latest input even when validation
                // fails; only the valid branch goes on to use it.
                mUserEmailCanonical = str.toLowerCase();

                boolean isEmailValid = false;

                if (matcher.find()) {

                    isEmailValid = true;

                    // The keyboard is hidden only when a view has focus, because
                    // hideSoftInputFromWindow needs that view's window token.
                    View currentFocus = getCurrentFocus();

                    if (currentFocus != null) {

                        InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (inputMethod != null) {

                            inputMethod.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                        }

                    }

                    // The network lookup starts only for a valid email; invalid input falls
                    // through to the error below.
                    findUser();

                }

                if (!isEmailValid) {

                    mEmail.setError(getResources().getString(R.string.connection_error_email));
                    Toast.makeText(ConnectionActivity.this, getString(R.string.toast_error_fill), Toast.LENGTH_SHORT).show();


                }

            }

        });



    }

    /**
     * Shows the progress overlay, then asks the API for the user stored in mUserEmailCanonical;
     * the answer decides between the password step and the signup screen. It must run after
     * mUserEmailCanonical has been set.
     */
    public void findUser() {


        mProgressBarLayout = findViewById(R.id.progressBarLayout);
        mProgressBarLayout.setVisibility(View.VISIBLE);

        JsonFromUrl jsonFromUrl = new JsonFromUrl(this);

        //Call to our API to search the user
        jsonFromUrl.getUserByEmail(mUserEmailCanonical, new JsonFromUrl.UserListener() {

            @Override
            public void onResult(UserModel userModel) {

                if (mUserEmailCanonical.equals(userModel.getEmail_canonical())) {

                    ((RelativeLayout) findViewById(R.id.connection_layout_email)).setVisibility(View.GONE);
                    ((RelativeLayout) findViewById(R.id.connection_layout_password)).setVisibility(View.VISIBLE);

                    ((TextView)findViewById(R.id.connection_tv_greetings)).setText(String.format("%s%s",
                            getString(R.string.connection_greetings), userModel.getFirstname()));

                    //action when clic on "send button"
                    mBtnSend.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            //Check validation on password field
                            if (!TextUtils.isEmpty(mPassword.getText().toString())) {

                                View currentFocus = getCurrentFocus();

                                if (currentFocus != null) {

                                    InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                                    if (inputMethod != null) {

                                        inputMethod.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                                    }

                                }

                                // Shown again because onResult hid it when the password panel
                                // appeared; it stays up until a login callback below hides it or
                                // the activity finishes.
                                mProgressBarLayout.setVisibility(View.VISIBLE);

                                //Call to our API to login the user if the password is correct  and load all his data
                                jsonFromUrl.postUserLogin(userModel, getApplicationContext(), mUserEmailCanonical, mPassword.getText().toString(),
                                        new JsonFromUrl.LoginListener() {

                                            // The model passed here, not the one from the lookup,
                                            // is the one stored, remembered and loaded.
                                            @Override
                                            public void onSuccess(UserModel userModel) {

                                                //Check if account is enable
                                                if (userModel.isEnabled()) {

                                                    // The user is stored before loading starts because
                                                    // the loaders receive the same model.
                                                    UserSingleton.getUserSingletonInstance().setUserModel(userModel);

                                                    //Remember the logged-in user on this device
                                                    getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("user", userModel.getEmail_canonical()).apply();

                                                    //Loading all user's data
                                                    new LoadSingletons().loadSingletons(getApplicationContext(), userModel, new LoadSingletons.LoadListener() {

                                                        @Override
                                                        public void isDone() {

                                                            // The screen closes first; hiding the overlay
                                                            // afterwards still runs, since finish() only
                                                            // schedules the teardown.
                                                            finish();

                                                            mProgressBarLayout.setVisibility(View.GONE);

                                                        }

                                                    });

                                                } else {

                                                    // A disabled account is neither stored nor
                                                    // remembered; the error is set on the email field
                                                    // and its text is cleared.
                                                    Toast.makeText(ConnectionActivity.this, getString(R.string.connection_erreur), Toast.LENGTH_SHORT).show();

                                                    mProgressBarLayout.setVisibility(View.GONE);
                                                    mEmail.setError(getString(R.string.connection_erreur));
                                                    mEmail.setText("");

                                                }

                                            }

                                            @Override
                                            public void onError(VolleyError error) {

                                                // Every VolleyError from the login request lands
                                                // here and shows the wrong-password message on the
                                                // password field.
                                                mProgressBarLayout.setVisibility(View.GONE);
                                                Toast.makeText(ConnectionActivity.this, getString(R.string.connection_password_false), Toast.LENGTH_SHORT).show();
                                                mPassword.setError(getString(R.string.connection_password_false));

                                            }

                                        });

                            } else {

                                mPassword.setError(getString(R.string.connection_password_label));
                                Toast.makeText(ConnectionActivity.this, getString(R.string.toast_error_fill), Toast.LENGTH_SHORT).show();

                            }

                        }

                    });

                } else {

                    // A miss sends the lowercased email to SignupActivity as the "email" extra and
                    // closes this screen.
                    startActivity(new Intent(ConnectionActivity.this, SignupActivity.class)
                            .putExtra("email", mUserEmailCanonical));

                    finish();

                }

                // Runs after both branches, so the overlay is hidden as soon as the lookup
                // answers.
                mProgressBarLayout.setVisibility(View.GONE);

            }

            @Override
            public void onError(String message) {

                // On a lookup error the screen starts a fresh ConnectionActivity and closes this
                // one, so the typed email is dropped.
                Toast.makeText(ConnectionActivity.this, getString(R.string.error005), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(ConnectionActivity.this, ConnectionActivity.class);

                startActivity(intent);
                finish();
                mProgressBarLayout.setVisibility(View.GONE);

            }

        });

    }

}
