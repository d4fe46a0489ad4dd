/*
 * Collects the first step of sign-up (title, first and last name, country and date of birth) and
 * hands it to CreateAccountActivity2 as intent extras. Title and country are picked in list
 * activities started for a result, and onActivityResult writes each choice back into its button;
 * for country it also sets selectedCountry, which the Next handler checks. onCreate prefills
 * country and date of birth from the app's shared preferences, and text watchers move focus from
 * day to month to year. When step two returns RESULT_OK, this activity also returns RESULT_OK and
 * finishes, so its own caller sees the whole flow as done.
 */
package com.lorrador.whiskyfeed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.listactivities.CountrySelectActivity;
import com.lorrador.whiskyfeed.listactivities.TitleSelectActivity;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFCountry;

import java.util.Calendar;

public class CreateAccountActivity extends ActionBarActivity {

	/**
	 * Request code for step two; a RESULT_OK under this code finishes this activity as well.
	 */
	public static final int ACTIVITY_RESULT_CREATE_2 = 1;
	public static final int INTENT_SELECT_COUNTRY = 10;
	public static final int INTENT_SELECT_TITLE = 14;
	/**
	 * Stays null until a country comes from the saved preferences or the picker, and a cancelled
	 * picker sets it back to null; Next refuses to go on while it is null.
	 */
	private WFCountry selectedCountry = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		
		CharSequence title = getTitle(); // get current title
	    // The span covers the whole title so the action bar shows it in a serif face.
	    SpannableString s = new SpannableString(title);
	    s.setSpan(new TypefaceSpan("serif"), 0, s.length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    setTitle(s);
	    // Uses a transparent colour resource as the icon, so no icon shows.
	    getSupportActionBar().setIcon(R.color.transparent);
	    
		findViewById(R.id.buttonLoginGo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title button's text doubles as its state: "Required" means no title was
				// picked, and a cancelled picker puts it back. The checks run in order (title,
				// country, first name, last name), and the first that fails shows a toast and logs
				// a failed-validation event.
				if (((Button)findViewById(R.id.buttonTitle)).getText().toString().equals("Required")) {
					WFTrackingProxy.signalEvent(CreateAccountActivity.this, "Authentication - Create Account (Step 1)", "Next tapped - Client-side validation failed.", null, 0);
					Toast.makeText(CreateAccountActivity.this, "Please enter your title", Toast.LENGTH_LONG).show();
				} else {
					if (selectedCountry != null) {
						// Only the length is checked, so a name made only of spaces passes.
						if (((EditText)findViewById(R.id.editTextFirstName)).getText().length() > 0) {
							if (((EditText)findViewById(R.id.editTextLastName)).getText().length() > 0) {
								Intent i = new Intent(CreateAccountActivity.this, CreateAccountActivity2.class);
								i.putExtra("firstname", ((EditText)findViewById(R.id.editTextFirstName)).getText().toString());
								i.putExtra("lastname", ((EditText)findViewById(R.id.editTextLastName)).getText().toString());
								// Step two reads this back with getStringExtra and sends it as the
								// "country" field.
								i.putExtra("country", selectedCountry.countryCode);
								// The button text is the chosen title, so it is sent as the title
								// value.
								i.putExtra("title", ((Button)findViewById(R.id.buttonTitle)).getText().toString());
								
								// -1 marks a field that failed to parse; for example, an empty day
								// field throws NumberFormatException and dobDay stays -1. No range
								// check is made, so a day of 45 is also passed on.
								int dobDay = -1;
								int dobMonth = -1;
								int dobYear = -1;
								try {
									dobDay = Integer.valueOf(((EditText)findViewById(R.id.editTextDobDay)).getText().toString());
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
								try {
									dobMonth = Integer.valueOf(((EditText)findViewById(R.id.editTextDobMonth)).getText().toString());
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
								try {
									dobYear = Integer.valueOf(((EditText)findViewById(R.id.editTextDobYear)).getText().toString());
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
								
								i.putExtra("dobDay", dobDay);
								i.putExtra("dobMonth", dobMonth);
								i.putExtra("dobYear", dobYear);
								WFTrackingProxy.signalEvent(CreateAccountActivity.this, "Authentication - Create Account (Step 1)", "Next tapped - Client-side validation successful.", null, 0);
								// Started for a result so onActivityResult can pass the outcome of
								// step two back to this activity's caller.
								startActivityForResult(i, ACTIVITY_RESULT_CREATE_2);
							} else {
								WFTrackingProxy.signalEvent(CreateAccountActivity.this, "Authentication - Create Account (Step 1)", "Next tapped - Client-side validation failed.", null, 0);
								Toast.makeText(CreateAccountActivity.this, "Last name must be entered", Toast.LENGTH_LONG).show();
							}
						} else {
							WFTrackingProxy.signalEvent(CreateAccountActivity.this, "Authentication - Create Account (Step 1)", "Next tapped - Client-side validation failed.", null, 0);
							Toast.makeText(CreateAccountActivity.this, "First name must be entered", Toast.LENGTH_LONG).show();
						}
					} else {
						WFTrackingProxy.signalEvent(CreateAccountActivity.this, "Authentication - Create Account (Step 1)", "Next tapped - Client-side validation failed.", null, 0);
						Toast.makeText(CreateAccountActivity.this, "You must select a country", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		findViewById(R.id.buttonTitle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CreateAccountActivity.this, TitleSelectActivity.class), INTENT_SELECT_TITLE);
			}
		});
		
		findViewById(R.id.buttonCountrySelect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CreateAccountActivity.this, CountrySelectActivity.class), INTENT_SELECT_COUNTRY);
			}
		});
		
		
		// Pull data from saved data
		String countryCode = getSharedPreferences("com.lorrador.whiskyfeed.preferences", MODE_PRIVATE).getString("lda_saved_countryiso", null);
		// With no saved country, the button keeps its layout text and selectedCountry stays null.
		if (countryCode != null) {
			selectedCountry = Model.getInstance(this).getCountry(countryCode);
			((Button)findViewById(R.id.buttonCountrySelect)).setText(Utils.titleCaseString(selectedCountry.name));
			((Button)findViewById(R.id.buttonCountrySelect)).setTextColor(getResources().getColor(R.color.wfLightGray));
		}
		
		// Prefills the date fields from the saved date of birth. Calendar months are 0-based, so
		// March is stored as 2 and shown as "3".
		Calendar savedDob = Calendar.getInstance();
		savedDob.setTime(WFHttpClient.APIFormatToDate(getSharedPreferences("com.lorrador.whiskyfeed.preferences", MODE_PRIVATE).getString("lda_saved_dob", "")));
		
		((EditText)findViewById(R.id.editTextDobDay)).setText("" + savedDob.get(Calendar.DAY_OF_MONTH));
		((EditText)findViewById(R.id.editTextDobMonth)).setText("" + (savedDob.get(Calendar.MONTH) + 1));
		((EditText)findViewById(R.id.editTextDobYear)).setText("" + savedDob.get(Calendar.YEAR));
		
		((EditText)findViewById(R.id.editTextDobDay)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Two digits move focus on to month. A third character is cut back to two, and
				// that setText fires this watcher again with length 2, which then moves focus.
				if (s.length() == 2) {
					findViewById(R.id.editTextDobMonth).requestFocus();
				} else if (s.length() > 2) {
					((EditText)findViewById(R.id.editTextDobDay)).setText(s.subSequence(0,2));
				}
			}
		});
		
		((EditText)findViewById(R.id.editTextDobMonth)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same pattern as the day field: two digits move focus to year, and longer text is
				// cut to two.
				if (s.length() == 2) {
					findViewById(R.id.editTextDobYear).requestFocus();
				} else if (s.length() > 2) {
					((EditText)findViewById(R.id.editTextDobMonth)).setText(s.subSequence(0,2));
				}
			}
		});
		
		((EditText)findViewById(R.id.editTextDobYear)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A four-digit year hides the keyboard. A fifth character is cut back to four, and
				// the resulting change hides the keyboard too.
				if (s.length() == 4) {
					// dismiss keyboard
					InputMethodManager inputManager = (InputMethodManager)
		            getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		            InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (s.length() > 4) {
					((EditText)findViewById(R.id.editTextDobYear)).setText(s.subSequence(0,4));
				}
			}
		});
		
		// Starts focus on the title button rather than on a text field.
		findViewById(R.id.buttonTitle).requestFocus();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		switch (reqCode) {
		case INTENT_SELECT_TITLE: {
			// A cancelled title pick resets the text to "Required", which the Next handler treats
			// as no title.
			if (resultCode == RESULT_OK) {
				((Button)findViewById(R.id.buttonTitle)).setText(data.getStringExtra("title"));
				((Button)findViewById(R.id.buttonTitle)).setTextColor(getResources().getColor(R.color.wfLightGray));
			} else {
				((Button)findViewById(R.id.buttonTitle)).setText("Required");
				((Button)findViewById(R.id.buttonTitle)).setTextColor(getResources().getColor(R.color.wfMediumGray));
			}
			break;
		}
		case INTENT_SELECT_COUNTRY: {
			if (resultCode == RESULT_OK) {
				// The picker returns an int extra, so the country is looked up by that int here,
				// while the preferences path looks it up by its code string.
				selectedCountry = Model.getInstance(this).getCountry(data.getIntExtra("country", -1));
				((Button)findViewById(R.id.buttonCountrySelect)).setText(Utils.titleCaseString(selectedCountry.name));
				((Button)findViewById(R.id.buttonCountrySelect)).setTextColor(getResources().getColor(R.color.wfLightGray));
			} else {
				selectedCountry = null;
				((Button)findViewById(R.id.buttonCountrySelect)).setText("Required");
				((Button)findViewById(R.id.buttonCountrySelect)).setTextColor(getResources().getColor(R.color.wfMediumGray));
			}
			break;
		}
		case ACTIVITY_RESULT_CREATE_2: {
			// Only success matters here; if step two is backed out of, the user stays on this step
			// with the entries kept. The focus check avoids dereferencing a null view when nothing
			// has focus.
			if (resultCode == RESULT_OK) {
				// dismiss keyboard
				InputMethodManager inputManager = (InputMethodManager)
	            getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
	                                 getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // activityStart here is paired with activityStop in onStop for analytics screen tracking.
	    EasyTracker.getInstance(this).activityStart(this);
	    
	    WFTrackingProxy.signalScreenViewed(this, "Authentication - Create Account (Step 1)");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

}
