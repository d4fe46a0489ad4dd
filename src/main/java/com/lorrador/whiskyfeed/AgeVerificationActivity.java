/*
 * Collects a date of birth and a country, enables the Enter button once both are usable, and on
 * tap compares the age with a per-country legal minimum. The date fields can be typed or filled
 * from a Facebook login. Facebook session changes arrive through the UiLifecycleHelper and trigger
 * a profile request. The country comes from CountrySelectActivity or the profile locale. Every
 * input change runs calculateAge, which only gates the button; the real age check runs in the
 * Enter click handler, which stores a pass in shared preferences and finishes with RESULT_OK.
 */
package com.lorrador.whiskyfeed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.listactivities.CountrySelectActivity;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFCountry;
import com.lorrador.whiskyfeed.widgets.BalvenieSpinnerSourceItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class AgeVerificationActivity extends ActionBarActivity {
	/**
	 * Request code that identifies the country picker's result in onActivityResult.
	 */
	public final static int INTENT_SELECT_COUNTRY = 10;
	private UiLifecycleHelper uiHelper;
	/**
	 * Stays null until a country is picked or matched from the Facebook locale; calculateAge and
	 * the Enter handler both read it.
	 */
	private WFCountry selectedCountry=null;
	
	/**
	 * True only between onResume and onPause, so session changes fire a profile request only while
	 * the screen is visible.
	 */
	private boolean isResumed = false;
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, 
	            SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	/**
	 * Re-evaluates the Enter button: it is first disabled and greyed, then re-enabled only if all
	 * three fields parse as integers, the country id is non-negative and the year is above 999.
	 * Any exception, such as an empty field or no country yet, lands in the empty catch and leaves
	 * the button disabled.
	 */
	private void calculateAge() {
		findViewById(R.id.buttonLogin).setEnabled(false);
		((Button)findViewById(R.id.buttonLogin)).setTextColor(getResources().getColor(R.color.wfMediumGray));
		Calendar DOB = Calendar.getInstance();
		try {
			DOB.set(Calendar.YEAR, Integer.valueOf(((EditText)findViewById(R.id.editTextDobYear)).getText().toString()));
			// The field holds a 1-based month while Calendar months start at 0, so typing 3 stores
			// March as 2.
			DOB.set(Calendar.MONTH, Integer.valueOf(((EditText)findViewById(R.id.editTextDobMonth)).getText().toString())-1);
			DOB.set(Calendar.DAY_OF_MONTH, Integer.valueOf(((EditText)findViewById(R.id.editTextDobDay)).getText().toString()));
		
			if (selectedCountry.id>=0 && Integer.valueOf(((EditText)findViewById(R.id.editTextDobYear)).getText().toString()) > 999){
				findViewById(R.id.buttonLogin).setEnabled(true);
				((Button)findViewById(R.id.buttonLogin)).setTextColor(getResources().getColor(R.color.wfLightGray));
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_age_verification);
		
		// Re-sets the title with a serif TypefaceSpan over its whole length.
		CharSequence title = this.getTitle();
	    SpannableString s = new SpannableString(title);
	    s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    setTitle(s);
	    
	    getSupportActionBar().setIcon(R.color.transparent);
		
		if (BuildConfig.DEBUG) {
			try {
	        	PackageInfo info = getPackageManager().getPackageInfo(
	                    "com.lorrador.whiskyfeed", 
	                    PackageManager.GET_SIGNATURES);
	        	for (Signature signature : info.signatures) {
	        		MessageDigest md;
	        	    md = MessageDigest.getInstance("SHA");
	        	    md.update(signature.toByteArray());
	           }
			} catch (NameNotFoundException e) {
			} catch (NoSuchAlgorithmException e) {
			}
		}
		
		// The helper routes Facebook session state changes to callback and needs the lifecycle
		// calls forwarded in the overrides below.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
		
		findViewById(R.id.buttonCountrySelect).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AgeVerificationActivity.this, CountrySelectActivity.class), INTENT_SELECT_COUNTRY);
			}
			
		});
		
		findViewById(R.id.buttonLogin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar DOB = Calendar.getInstance();
				Calendar today = Calendar.getInstance();
				DOB.set(Calendar.YEAR, Integer.valueOf(((EditText)findViewById(R.id.editTextDobYear)).getText().toString()));
				DOB.set(Calendar.MONTH, Integer.valueOf(((EditText)findViewById(R.id.editTextDobMonth)).getText().toString())-1);
				DOB.set(Calendar.DAY_OF_MONTH, Integer.valueOf(((EditText)findViewById(R.id.editTextDobDay)).getText().toString()));
				// The minimum age is 21 when the country code is US and 18 otherwise. Example:
				// born 15 Aug 2000, tapped on 10 Aug 2018 in GB gives 17, so the GB branch runs.
				if (selectedCountry.id>=0 && getDiffYears(DOB, today) >= (selectedCountry.countryCode.equals("US") ? 21 : 18) && DOB.get(Calendar.YEAR) > 999){
					// commit writes the flag, the API-formatted date and the ISO code
					// synchronously, before the activity finishes.
					getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE).edit().
						putBoolean("age_validation_passed", true).
						putString("lda_saved_dob", WFHttpClient.dateToAPIFormat(DOB.getTime())).
						putString("lda_saved_countryiso", selectedCountry.countryCode).commit();
						InputMethodManager inputManager = (InputMethodManager)
				                getSystemService(Context.INPUT_METHOD_SERVICE); 
				
						// getCurrentFocus may return null here, so a null token is passed instead
						// of dereferencing it.
						inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : 
				            getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						WFTrackingProxy.signalEvent(AgeVerificationActivity.this, "Age Verification", "Enter tapped. Age verification passed.", null, 0);
						setResult(RESULT_OK);
						finish();
				
				} else if (selectedCountry.countryCode.equals("US")) {
					WFTrackingProxy.signalEvent(AgeVerificationActivity.this, "Age Verification", "Enter tapped. United States and under 21. Opened Safari with Century Council website.", null, 0);
					startActivity(new Intent(AgeVerificationActivity.this, WebViewActivity.class).putExtra("url", "http://www.centurycouncil.org/"));
					setResult(RESULT_CANCELED);
					finish();
				} else if (selectedCountry.countryCode.equals("GB")) {
					WFTrackingProxy.signalEvent(AgeVerificationActivity.this, "Age Verification", "Enter tapped. United Kingdom and under 18. Opened Safari with Drink Aware website.", null, 0);
					startActivity(new Intent(AgeVerificationActivity.this, WebViewActivity.class).putExtra("url", "http://www.drinkaware.co.uk/"));
					setResult(RESULT_CANCELED);
					finish();
				} else {
					// Any other under-age case only shows a toast and keeps the screen open for
					// another try.
					WFTrackingProxy.signalEvent(AgeVerificationActivity.this, "Age Verification", "Enter tapped. Not US or UK and under 18. Underage message displayed.", null, 0);
					Toast.makeText(AgeVerificationActivity.this, "You are not over the legal drinking age in your country.", Toast.LENGTH_LONG).show();
				}
			}
			
		});
		
		((EditText)findViewById(R.id.editTextDobDay)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Two digits move focus to the month field; a longer string is cut to two digits,
				// and that setText re-enters this watcher with the shortened text.
				if (s.length() == 2) {
					findViewById(R.id.editTextDobMonth).requestFocus();
				} else if (s.length() > 2) {
					((EditText)findViewById(R.id.editTextDobDay)).setText(s.subSequence(0, 2));
				}
				try {
					// An empty field throws NumberFormatException here, which is printed and
					// ignored; values above 31 are replaced by 31, again re-entering the watcher.
					int day = Integer.valueOf(s.toString());
					if (day > 31)
						((EditText)findViewById(R.id.editTextDobDay)).setText("31");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				calculateAge();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		((EditText)findViewById(R.id.editTextDobMonth)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Same flow as the day field: two digits jump to the year, longer input is cut to
				// two, and months above 12 become 12.
				if (s.length() == 2) {
					findViewById(R.id.editTextDobYear).requestFocus();
				} else if (s.length() > 2) {
					((EditText)findViewById(R.id.editTextDobMonth)).setText(s.subSequence(0, 2));
				}
				try {
					int month = Integer.valueOf(s.toString());
					if (month > 12)
						((EditText)findViewById(R.id.editTextDobMonth)).setText("12");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				calculateAge();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		((EditText)findViewById(R.id.editTextDobYear)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Four digits hide the soft keyboard, and longer input is cut to four characters;
				// the year gets no numeric clamp.
				if (s.length() == 4) {
					InputMethodManager inputManager = (InputMethodManager)
			                getSystemService(Context.INPUT_METHOD_SERVICE); 
			
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (s.length() > 4) {
					((EditText)findViewById(R.id.editTextDobYear)).setText(s.subSequence(0, 4));
				}
				calculateAge();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		calculateAge();
	}
	
	/**
	 * Counts whole years from first to last: the year difference, minus one if last has not yet
	 * reached first's month and day. Example: 15 Aug 2000 to 10 Aug 2021 gives 21 - 1 = 20.
	 */
	private int getDiffYears(Calendar first, Calendar last) {
	    int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
	    if (first.get(Calendar.MONTH) > last.get(Calendar.MONTH) || 
	        (first.get(Calendar.MONTH) == last.get(Calendar.MONTH) && first.get(Calendar.DATE) > last.get(Calendar.DATE))) {
	        diff--;
	    }
	    return diff;
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Only an opened session while the activity is resumed triggers the profile request.
	    if (isResumed && (session != null && session.isOpened())) {
	        makeMeRequest(session);
	    }
	}	

	private void makeMeRequest(final Session session) {
	    // Make an API call to get user data and define a 
	    // new callback to handle the response.
	    Request request = Request.newMeRequest(session, 
	            new Request.GraphUserCallback() {
	        @Override
	        public void onCompleted(GraphUser user, Response response) {
	            // If the response is successful
	            if (session == Session.getActiveSession() && user != null) {
	            	WFTrackingProxy.signalEvent(AgeVerificationActivity.this, "Age Verification", "Log in with Facebook tapped. Login successful.", null, 0);
	                if (user.getBirthday()!=null) {
	                	// The birthday is split on slashes as month/day/year, so 08/15/2000 puts
	                	// 15 in day, 08 in month and 2000 in year; each setText also runs that
	                	// field's watcher.
	                	String[] dobArray = user.getBirthday().split("/");
	                	((EditText)findViewById(R.id.editTextDobDay)).setText(dobArray[1]);
	                	((EditText)findViewById(R.id.editTextDobMonth)).setText(dobArray[0]);
	                	((EditText)findViewById(R.id.editTextDobYear)).setText(dobArray[2]);
	                }
	                
	                if (user.getProperty("locale")!=null) {
	                	// The part of the locale after the underscore is taken as the country
	                	// code, so en_GB yields GB. It is compared case-insensitively against
	                	// every country, and the last match wins.
	                	String countryISO = user.getProperty("locale").toString().split("_")[1];
	                	for(BalvenieSpinnerSourceItem c : Model.getInstance(AgeVerificationActivity.this).getAllCountries(null)) {
	                		if (((WFCountry)c).countryCode.equalsIgnoreCase(countryISO)) {
	                			selectedCountry = (WFCountry)c;
	                			((Button)findViewById(R.id.buttonCountrySelect)).setText(Utils.titleCaseString(selectedCountry.name));
	                		}
	                	}
	                }
	                // Rechecks the button after the fields and country have been filled.
	                calculateAge();
	               
	            }
	            // Errors are checked apart from the success branch, then tracked and logged.
	            if (response.getError() != null) {
	            	WFTrackingProxy.signalEvent(AgeVerificationActivity.this, "Age Verification", "Log in with Facebook tapped. Login failed.", null, 0);
	            	Log.d("BALVENIE", response.getError().getErrorMessage());
	            }
	                
	        }
	    });
	    // executeAsync returns at once; onCompleted runs when the response arrives.
	    request.executeAsync();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Forwarded so the helper can follow the session across pause and resume.
	    uiHelper.onResume();
	    isResumed = true;
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	    isResumed = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarded first so a Facebook login result reaches the helper whatever the request code.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == INTENT_SELECT_COUNTRY) {
	    	if (resultCode == RESULT_OK) {
	    		// The picker returns the chosen id in the country extra, which defaults to -1 when
	    		// absent.
	    		selectedCountry = Model.getInstance(this).getCountry(data.getIntExtra("country", -1));
	    		((Button)findViewById(R.id.buttonCountrySelect)).setText(Utils.titleCaseString(selectedCountry.name));
	    	} else {
	    		// Cancelling the picker clears any earlier choice and restores the label, so
	    		// calculateAge leaves Enter disabled.
	    		selectedCountry = null;
	    		((Button)findViewById(R.id.buttonCountrySelect)).setText("Country");
	    	}
	    	calculateAge();
	    }

	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Lets the helper keep session state across activity recreation.
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics activity tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		WFTrackingProxy.signalScreenViewed(this, "Age Verification");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
