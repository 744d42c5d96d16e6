/*
 * Collects a new account's profile on a signup screen, checks it, posts it to the server, then
 * logs the user in and loads their data before closing. onCreate wires every view: a photo picker
 * whose result onActivityResult turns into mBytes, civility radio buttons and a terms checkbox
 * that set mCivility and mIsCguChecked, and a date picker that writes dd/MM/yyyy into the
 * birthdate field. The validate button copies each field into the m-prefixed fields and checks it.
 * Only when every check passes does getDatePOSTFormat convert the date and JsonFromUrl.createUser
 * run. Creation success starts postUserLogin, whose success starts UserSingleton.loadUser, whose
 * result starts LoadSingletons.loadSingletons, so these steps always run in that order.
 */
package fr.melbera.lescartons.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.LoadSingletons;
import fr.melbera.lescartons.Singletons.UserSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends AppCompatActivity
{
	/**
	 * Form values copied from the views on each validate tap. mBirthdatePost is the yyyy-MM-dd
	 * form of mBirthdateText, filled by getDatePOSTFormat. mCivility stays null until a radio
	 * listener fires.
	 */
	private String mFirstNameText, mLastNameText, mCityText, mPasswordText, mCivility, mUserEmail, mBirthdateText, mBirthdatePost;
	/**
	 * Looked up only once every check passes, before any server call, so the callbacks that use it
	 * find it set.
	 */
	private LinearLayout mProgressBarLayout = null;
	/**
	 * Set by the checkbox listener, but each validate tap re-reads the checkbox and overwrites it,
	 * so the tap's value is the one that decides.
	 */
	boolean mIsCguChecked = false;
	private ImageView mProfilePhoto;
	/**
	 * Points to an empty media store row inserted when a dialog choice is made. It only feeds
	 * getRealPathFromURI and is deleted at the end of onActivityResult.
	 */
	private Uri mCapturedImageURI;
	private String mSelectedImagePath = "";
	/**
	 * JPEG bytes of the chosen photo, handed unchanged to createUser; null when no photo was
	 * picked.
	 */
	private byte[] mBytes;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		// CUSTOM FONTS
		final Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/Futura_light.ttf");
		final Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/Futura_bold.otf");

		// VIEWS
		TextView welcome = (TextView) findViewById(R.id.signup_tv_greetings);
		TextView welcome2 = (TextView) findViewById(R.id.signup_tv_greetings_bis);
		final EditText firstname = (EditText) findViewById(R.id.signup_edt_firstname);
		final EditText lastname = (EditText) findViewById(R.id.signup_edt_lastname);
		final EditText city = (EditText) findViewById(R.id.signup_edt_city);
		final EditText birthdate = (EditText) findViewById(R.id.signup_edt_birthdate);
		final EditText password = (EditText) findViewById(R.id.signup_edt_password);
		TextView mme = (TextView) findViewById(R.id.signup_tv_mme);
		TextView mr = (TextView) findViewById(R.id.signup_tv_mr);
		TextView logCgu = (TextView) findViewById(R.id.signup_tv_cgu);
		TextView info = (TextView) findViewById(R.id.signup_tv_info);
		final RadioButton mme_radio = (RadioButton) findViewById(R.id.signup_radiobtn_mme);
		final RadioButton mr_radio = (RadioButton) findViewById(R.id.signup_radiobtn_mr);
		final CheckBox cgu_checkbox = (CheckBox) findViewById(R.id.signup_checkbox_cgu);
		Button finishButton = (Button) findViewById(R.id.signup_btn_validate);

		mProfilePhoto = (ImageView) findViewById(R.id.signup_img_photo);

		final ProgressDialog myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setMessage(this.getString(R.string.signup_loading));

		// CUSTOM FONTS
		welcome.setTypeface(boldFont);
		welcome2.setTypeface(boldFont);
		firstname.setTypeface(boldFont);
		lastname.setTypeface(boldFont);
		city.setTypeface(boldFont);
		birthdate.setTypeface(boldFont);
		password.setTypeface(boldFont);
		mme.setTypeface(boldFont);
		mr.setTypeface(boldFont);

		//Récupérer l'email de la ConnectionActivity
		Intent intent = getIntent();
		// Email passed by the launching screen under the "email" extra; it is used for account
		// creation, login, profile loading and the saved preference.
		mUserEmail = intent.getStringExtra("email");

		//Ajouter la photo de profile
		//Permission de l'utilisateur
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// Camera and storage are requested together with request code 0. The answer is not
			// awaited, and the photo dialog below opens the same way whether or not access is
			// granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}

		//Listener sur la photo de profil
		mProfilePhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// Positive button opens the camera with request code 0 and negative opens the
				// gallery with code 1; onActivityResult picks its branch by these codes.
				new AlertDialog.Builder(SignupActivity.this)
						.setIcon(R.drawable.messagelabel)
						.setTitle(R.string.photo_title)
						.setPositiveButton(R.string.photo_take, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

								//Si l'utilisateur prend la photo avec l'apareil photo

								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, "Image File name");
								// Inserting a row yields a fresh content Uri. Both choices do
								// this, and onActivityResult deletes the row whatever the outcome.
								mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// A facing hint that camera apps are free to ignore.
								intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								startActivityForResult(intent, 0);
							}
						})
						.setNegativeButton(R.string.photo_gallery, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

								//Si l'utilisateur prend une photo dans la galerie

								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, "Image File name");
								mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, 1);
							}
						})
						.show();
			}
		});

		// CGU
		logCgu.setTypeface(lightFont);
		// Builds the terms sentence from three string resources and wraps only the middle one in a
		// link, so only that part responds to taps.
		Spannable word = (Spannable) Html.fromHtml(getText(R.string.signup_cgu_start)
				+ "<a href='https://hello.signup-app.example/mentions_legales_cgu/'>" + getText(R.string.signup_cgu_middle) + "</a>" + getText(R.string.signup_cgu_end));
		// For each link span, an UnderlineSpan whose draw state turns underlining off is laid over
		// the same range, hiding the link underline while the link stays clickable.
		for (URLSpan u : word.getSpans(0, word.length(), URLSpan.class)){
			word.setSpan(new UnderlineSpan() {
				@Override
				public void updateDrawState(TextPaint textPaint) {
					textPaint.setUnderlineText(false);
				}
			}, word.getSpanStart(u), word.getSpanEnd(u), 0);

		}

		logCgu.setText(word);
		// Without LinkMovementMethod the span would draw but ignore taps.
		logCgu.setMovementMethod(LinkMovementMethod.getInstance());

		// INFO
		info.setTypeface(lightFont);
		//CUSTOM FONTS
		finishButton.setTypeface(boldFont);

		// RADIO BUTTONS
		mr_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// Runs on both check and uncheck. Checking Mr unchecks Mme, whose listener runs
				// its else branch and writes "M"; this branch then writes "M" again. The Mme
				// listener mirrors this, so mCivility always ends up matching the checked button.
				if (mr_radio.isChecked())
				{
					mme_radio.setChecked(false);
					// The missing-civility error is shown on the Mme button only, so both
					// listeners clear it there.
					mme_radio.setError(null);
					// MR
					mCivility = "M";
				} else
				{
					mr_radio.setChecked(false);
					// MME
					mCivility = "F";
				}
			}
		});
		mme_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// Mirror of the Mr listener: checking Mme unchecks Mr, whose else branch writes
				// "F" before this branch writes "F".
				if (mme_radio.isChecked())
				{
					mr_radio.setChecked(false);
					mme_radio.setError(null);
					// MME
					mCivility = "F";
				} else
				{
					mme_radio.setChecked(false);
					// MR
					mCivility = "M";
				}
			}
		});

		//CHECKBOX
		cgu_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (cgu_checkbox.isChecked())
				{
					// Unchecking shows the error but leaves this flag true; the validate tap reads
					// the checkbox again, so the stale value never decides.
					mIsCguChecked = true;
					cgu_checkbox.setError(null);
				} else
				{
					cgu_checkbox.setError(getResources().getString(R.string.signup_error_cgu));
				}
			}
		});

		// BUTTON
		finishButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// CHECK BUTTONS
				boolean civilityChecked = false;
				if (mr_radio.isChecked() || mme_radio.isChecked())
				{
					civilityChecked = true;
				}
				if (!civilityChecked)
				{
					mme_radio.setError(getResources().getString(R.string.signup_error));
				}
				if (cgu_checkbox.isChecked())
				{
					mIsCguChecked = true;
					cgu_checkbox.setError(null);
				} else
				{
					mIsCguChecked = false;
					cgu_checkbox.setError(getResources().getString(R.string.signup_error_cgu));
				}

				// CHECK FIELDS
				boolean validFirstname = false;
				// Letters, hyphens and spaces only, anchored at both ends. "Jean-Luc" passes;
				// "Zoë" and the empty string fail, the latter because + needs at least one
				// character.
				Pattern letter = Pattern.compile("^[\\-a-zA-Z ]+$");
				// capitalizeFirstLetter also writes the capitalized text back into the field
				// before it is matched.
				mFirstNameText = capitalizeFirstLetter(firstname.getText().toString(), firstname);
				Matcher checkFN = letter.matcher(mFirstNameText);
				// CHECK MATCHER FOR FIRSTNAME
				while (checkFN.find())
				{
					validFirstname = true;
				}
				if (!validFirstname)
				{
					firstname.setError(getResources().getString(R.string.signup_error));
				}
				boolean validLastname = false;
				mLastNameText = capitalizeFirstLetter(lastname.getText().toString(), lastname);
				Matcher checkLN = letter.matcher(mLastNameText);
				// CHECK MATCHER FOR LASTNAME
				while (checkLN.find())
				{
					validLastname = true;
				}
				if (!validLastname)
				{
					lastname.setError(getResources().getString(R.string.signup_error));
				}
				boolean validCity = false;
				mCityText = capitalizeFirstLetter(city.getText().toString(), city);
				Matcher checkCity = letter.matcher(mCityText);
				// CHECK MATCHER FOR CITY
				while (checkCity.find())
				{
					validCity = true;
				}
				if (!validCity)
				{
					city.setError(getResources().getString(R.string.signup_error));
				}


				boolean validBirthdate = false;
				// Checks the shape dd/dd/dddd only. A value such as "31/02/2000" passes here,
				// because calendar validity is not tested.
				Pattern numbers = Pattern.compile("^\\d{2}/\\d{2}/\\d{4}$");
				mBirthdateText = birthdate.getText().toString();
				Matcher checkBD = numbers.matcher(mBirthdateText);
				// CHECK MATCHER FOR BIRTHDATE
				while (checkBD.find())
				{
					birthdate.setError(null);
					validBirthdate = true;
				}
				if (!validBirthdate)
				{
					birthdate.setError(getResources().getString(R.string.signup_error));
				}

				boolean validPassword = false;
				mPasswordText = password.getText().toString();

				// A length of at least 6 already rules out the empty string, so "abc" fails and
				// "abcdef" passes.
				if (!mPasswordText.isEmpty() && mPasswordText.length() >= 6)
				{
					validPassword = true;
				}
				if (!validPassword)
				{
					password.setError(getResources().getString(R.string.signup_error_password));
				}

				// All seven flags must hold. Otherwise the fill-in toast below is shown and
				// nothing is sent.
				if (civilityChecked && validFirstname && validLastname && validCity && validBirthdate && validPassword && mIsCguChecked)
				{
					Toast.makeText(SignupActivity.this, getString(R.string.signup_success), Toast
							.LENGTH_SHORT).show();

					mProgressBarLayout = (LinearLayout) findViewById(R.id.signupProgressBarLayout);
					mProgressBarLayout.setVisibility(View.VISIBLE);

					// CHANGE BIRTHDATE FORMAT
					getDatePOSTFormat();
					final JsonFromUrl jsonFromUrl = new JsonFromUrl(getApplicationContext());
					// mBytes goes in as it stands, so it is null when no photo was chosen.
					jsonFromUrl.createUser(getApplicationContext(), mBytes, mCivility, mFirstNameText, mLastNameText,
							mUserEmail, mPasswordText, mBirthdatePost, mCityText, new JsonFromUrl
							.UserCreationPostListener()
					{
						@Override
						public void onSuccess(NetworkResponse response)
						{
							// Only the email is set on the model before login; the full profile is
							// loaded afterwards by email.
							UserModel userModel = new UserModel();
							userModel.setEmail_canonical(mUserEmail);

							mProgressBarLayout.setVisibility(View.VISIBLE);
							jsonFromUrl.postUserLogin(userModel, getApplicationContext(), mUserEmail,
									mPasswordText, new JsonFromUrl.LoginListener()
									{
										@Override
										public void onSuccess(UserModel loggedInUser)
										{
											UserSingleton.getUserSingletonInstance().loadUser(mUserEmail,
													getApplicationContext(), new UserSingleton.UserListener()
													{
														@Override
														public void onResult(UserModel user)
														{
															SharedPreferences preferences = getSharedPreferences("Login",
																	Context.MODE_PRIVATE);
															// Stores the email under "user" in the private
															// "Login" preferences.
															preferences.edit().putString("user", user
																	.getEmail_canonical()).apply();
															new LoadSingletons().loadSingletons(getApplicationContext
																	(), user, new LoadSingletons.LoadListener()
															{
																@Override
																public void isDone()
																{
																	// The screen closes only after every singleton has
																	// loaded.
																	finish();
																	mProgressBarLayout.setVisibility(View.GONE);
																}
															});
														}

														@Override
														public void onError(String error)
														{
															// Failure when loading the profile after a
															// successful login.
															mProgressBarLayout.setVisibility(View.GONE);
															Toast.makeText(SignupActivity.this, getString(R.string.error001), Toast
																	.LENGTH_SHORT).show();
														}
													});
										}

										@Override
										public void onError(VolleyError error)
										{
											// Login failure after the account was created; the
											// account already exists at this point.
											mProgressBarLayout.setVisibility(View.GONE);
											Toast.makeText(SignupActivity.this, getString(R.string.error007), Toast
													.LENGTH_SHORT).show();
										}
									});
						}

						@Override
						public void onError(VolleyError error)
						{
							// Each failing stage hides the progress layout and shows its own
							// message (error008 for creation, error007 for login, error001 for
							// profile loading), so the toast tells which step stopped.
							mProgressBarLayout.setVisibility(View.GONE);
							Toast.makeText(SignupActivity.this, getString(R.string.error008), Toast.LENGTH_SHORT).show();
						}
					});
				} else
				{
					Toast.makeText(SignupActivity.this, getString(R.string.toast_error_fill), Toast
							.LENGTH_SHORT).show();
					myProgressDialog.dismiss();
				}
			}
		});

		// DATE PICKER
		final Calendar myCalendar = Calendar.getInstance();

		// Stores the picked date in the shared calendar, so the picker reopens on it. The
		// dd/MM/yyyy output matches both the check pattern and getDatePOSTFormat's parser. For
		// example, year 1990, month 4 (zero-based) and day 7 give "07/05/1990".
		final DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, month);
				myCalendar.set(Calendar.DAY_OF_MONTH, day);
				String myFormat = "dd/MM/yyyy";
				SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.FRANCE);

				birthdate.setText(sdf.format(myCalendar.getTime()));
			}

		};

		//EDIT TEXT : CHOOSE DATE
		birthdate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens on myCalendar's date, which is today until a date has been picked.
				new DatePickerDialog(SignupActivity.this, android.R.style.Theme_Holo_Light_Dialog, datePicker,
						myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	//METHOD TO CAPITALIZE FIRST LETTER OF USER ENTRY
	public String capitalizeFirstLetter(String editTextString, EditText editTextEntry)
	{
		// Returns "" and leaves the view alone when its text is empty; otherwise it upper-cases
		// the first character in the default locale and writes the result back. For example,
		// "paris" becomes "Paris". Emptiness is checked on the view while substring works on the
		// argument, and callers pass the view's own text.
		String capitalizedString = "";
		if (!TextUtils.isEmpty(editTextEntry.getText().toString()))
		{
			capitalizedString = editTextString.substring(0, 1).toUpperCase() + editTextString.substring(1);
			editTextEntry.setText(capitalizedString);
			return capitalizedString;
		}
		return capitalizedString;
	}

	//METHOD TO CHANGE DATE FORMAT TO make the date yyyy-MM-dd for POST
	public void getDatePOSTFormat()
	{
		// Reparses the checked dd/MM/yyyy text and reformats it, for example "07/05/1990" into
		// "1990-05-07". On a parse error the stack trace is printed.
		DateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
		DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
		Date date = null;
		try
		{
			date = originalFormat.parse(mBirthdateText);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		mBirthdatePost = targetFormat.format(date);
	}

	@Override
	public void onBackPressed()
	{
		// Back starts the connection screen afresh and closes this one instead of simply popping
		// the stack.
		Intent intent = new Intent(this, ConnectionActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads the DATA column for the Uri. Any exception, such as a null cursor or a missing column,
	 * falls back to the Uri's own path. Both callers pass mCapturedImageURI, the inserted empty
	 * row.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		try
		{
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = getApplicationContext().getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String res = cursor.getString(column_index);
			cursor.close();
			return res;
		} catch (Exception e)
		{
			return contentUri.getPath();
		}
	}


	//------------------------------------------------------------------------------------------------------------------
	// ON ACTIVITY RESULT - - - SETTING DATA TO IMAGE VIEW TO BE POSTED
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		ByteArrayOutputStream bos;
		switch (requestCode)
		{
			// PASS THE IMAGE FROM THE CAMERA OR THE GALLERY TO THE IMAGE VIEW USING GLIDE
			// AND CONVERT IT TO BYTE[] TO BE POSTED
			case 0:
				if (resultCode == RESULT_OK)
				{
					// A canceled capture or one with no extras leaves the previous photo and
					// mBytes in place.
					if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null)
					{

						Bitmap bitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");

						Glide.with(getApplicationContext()).load(bitmap).into(mProfilePhoto);

						bos = new ByteArrayOutputStream();
						// Re-encodes to JPEG at quality 80, and these bytes are what createUser
						// uploads.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

						mBytes = bos.toByteArray();

						// The camera photo arrives as the Bitmap in the "data" extra, because no
						// output URI is put on the intent. mCapturedImageURI only serves the path
						// lookup here, and is removed below.
						mSelectedImagePath = getRealPathFromURI(mCapturedImageURI);
					}

				}
				break;

			case 1:
				if (resultCode == RESULT_OK)
				{
					try
					{
						// The gallery result carries a content Uri. The full image is decoded from
						// its stream instead of using a thumbnail.
						Uri selectedImage = imageReturnedIntent.getData();
						InputStream imageStream = getContentResolver().openInputStream(selectedImage);
						Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
						imageStream.close();
						// An item that is no picture leaves mBytes and the preview unchanged.
						if (bitmap == null)
						{
							break;
						}

						Glide.with(getApplicationContext()).load(bitmap).into(mProfilePhoto);

						bos = new ByteArrayOutputStream();
						// Same encoding as the camera branch, so both sources produce the same
						// kind of upload.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

						mBytes = bos.toByteArray();

						mSelectedImagePath = getRealPathFromURI(mCapturedImageURI);

					} catch (IOException e)
					{
						// An unreadable stream leaves the previous photo and mBytes unchanged.
						e.printStackTrace();
					}
				}
				break;
		}
		// The media store entry that the dialog inserted only served the path lookup and stays
		// empty: it is removed.
		if (mCapturedImageURI != null)
		{
			// Runs for every request code and result, including cancellations.
			getContentResolver().delete(mCapturedImageURI, null, null);
		}
	}
}
