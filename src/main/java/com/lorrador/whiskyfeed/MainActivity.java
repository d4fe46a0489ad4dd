/*
 * Runs the app's main screen. A left navigation drawer swaps one of eight fragments into
 * content_frame, and a right search drawer builds a WFExpressionRequest that it hands to the
 * whisky shelf fragment. On resume, if the stored fetch time is over a week old, it downloads
 * countries and then news sources into Model, chaining the second request from the first one's
 * success handler. Only after that completes, or straight away when the data is fresh, does it
 * wire the search pickers and check age verification. Picker results arrive through
 * onActivityResult and stay in fields until a search or a clear, and the last tab is saved in
 * shared preferences.
 */
package com.lorrador.whiskyfeed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lorrador.whiskyfeed.http.WFExpressionRequest;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.listactivities.AgeSelectActivity;
import com.lorrador.whiskyfeed.listactivities.CountrySelectActivity;
import com.lorrador.whiskyfeed.listactivities.DistillerySelectActivity;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFCountry;
import com.lorrador.whiskyfeed.model.WFDistillery;
import com.lorrador.whiskyfeed.model.WFNewsSource;
import com.lorrador.whiskyfeed.widgets.Title;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the support ActionBarActivity so getSupportActionBar and the support FragmentManager
 * work on older platform versions.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult; all six
	 * values must stay distinct.
	 */
	public final static int ACTIVITY_RESULT_CREATE_ACCOUNT = 1;
	public final static int ACTIVITY_RESULT_LOGIN = 2;
	public final static int ACTIVITY_RESULT_AGE_CHECK = 3;

    /**
     * Request codes for the country, age and distillery pickers; each result also makes the right
     * drawer reopen on the next resume.
     */
    public final static int INTENT_SELECT_COUNTRY = 10;
    public final static int INTENT_SELECT_AGE = 11;
    public final static int INTENT_SELECT_DISTILLERY = 12;

    /**
     * Name of the private SharedPreferences file holding last_tab, last_initial_data_fetch,
     * alreadyPerformedInitialDataFetch and age_validation_passed.
     */
    public final static String PREFERENCES = "com.lorrador.whiskyfeed.preferences";

	private ProgressDialog mProgressDialog = null;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
 
	// nav drawer title
	private CharSequence mTitle;
	
	/**
	 * Index-aligned with mNavigationIcons and myFragments; a drawer position indexes all three,
	 * and selectItem uses the title for the action bar.
	 */
	private static String[] mNavigationTitles = {
		"News",
		"Whisky Shelf",
		"My Account",
		"App Tour",
		"FAQs",
		"The Balvenie",
		"Our Range",
		"Legals"
	};
	
	/**
	 * Must have the same length and order as mNavigationTitles, because NavArrayAdapter reads both
	 * arrays by position.
	 */
	private static int[] mNavigationIcons = {
		R.drawable.side_menu_icon_news,
		R.drawable.side_menu_icon_whiskies,
		R.drawable.side_menu_icon_login,
		R.drawable.side_menu_icon_app_tour,
		R.drawable.side_menu_icon_faq,
		R.drawable.side_menu_icon_the_balvenie,
		R.drawable.side_menu_icon_our_range,
		R.drawable.side_menu_icon_legals
	};
	
	/**
	 * Index of the fragment now in content_frame; -1 means none, so the first selectItem always
	 * replaces the content, and setting it back to -1 forces a reload.
	 */
	private int mPosition = -1;

    /**
     * Search criteria set by picker results, read by the search button and reset by the clear
     * button; null or -1 means not chosen.
     */
    private WFCountry selectedCountry = null;
    private WFDistillery selectedDistillery = null;
    /**
     * Index into Title.getAgesList(), turned into a year range by the search button's switch.
     */
    private int selectedAge = -1;

    /**
     * Set when a picker returns; onResume opens the right drawer again and clears the flag.
     */
    private boolean shouldReopenRightDrawer = false;

	/**
	 * One fragment per tab, created with the activity and reused; slot 1 is cast to
	 * WhiskyShelfFragment by the search handlers, and loadAccountViewFragment replaces slot 2, so
	 * the order must not change.
	 */
	private Fragment[] myFragments = new Fragment[] {
		new NewsFragment(),
		new WhiskyShelfFragment(),
		new MyAccountLoggedOutFragment(),
		new AppTourFragment(),
		new FAQFragment(),
		new LorraDorFragment(),
		new OurRangeFragment(),
		new LegalsFragment()
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	// Window features must be requested before setContentView, which comes a few lines later.
       	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
       	getSupportActionBar().setIcon(R.color.transparent);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        getSupportActionBar().setHomeButtonEnabled(true);

        // Touches the model's writable database at startup; the returned handle is not kept.
        Model.getInstance(getApplicationContext()).getWritableDatabase();

        setContentView(R.layout.activity_main);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Builds a non-selectable footer showing the app version; if the package lookup fails, the
        // fallback text is shown instead of a version name.
        View view = getLayoutInflater().inflate(R.layout.drawer_list_footer, null);
        PackageInfo pInfo;
        String version = "error getting version name";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView)view.findViewById(R.id.textView1)).setText("The Balvenie Whisky Feed\nv" + version);
        // Because a footer is added, getAdapter later returns a HeaderViewListAdapter, which
        // selectItem unwraps to reach NavArrayAdapter.
        mDrawerList.addFooterView(view, null, false);
        mDrawerList.setAdapter(new NavArrayAdapter(this, R.layout.drawer_list_item, mNavigationTitles, mNavigationIcons));
        mDrawerList.setOnItemClickListener(new BalvenieDrawerItemClickListener());
        
        // Initial title, reapplied by onDrawerClosed until selectItem or setTitle replaces it.
        mTitle = this.getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
 
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.side_menu_icon,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
                ) {
 
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            	Log.d("BALVENIE", "onDrawerClosed");
                getSupportActionBar().setTitle(mTitle);
                // calls onPrepareOptionsMenu()
                supportInvalidateOptionsMenu();
                // Hides the soft keyboard whenever a drawer closes, for example after typing in
                // the search box; a null token is passed when no view has focus.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                        MainActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
 
            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            	Log.d("BALVENIE", "onDrawerOpened");
                // calls onPrepareOptionsMenu()
                supportInvalidateOptionsMenu();
                
                // Opening either drawer closes the other, so at most one is open at a time;
                // opening the search drawer is also logged as a screen view.
                if(drawerView==findViewById(R.id.right_drawer)) {
                	WFTrackingProxy.signalScreenViewed(MainActivity.this, "Whisky Shelf - Search");
                	closeLeftDrawer();
                } else if (drawerView==findViewById(R.id.left_drawer)) {
                	closeRightDrawer();
                }
            }
        };
        
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // Runs before selectItem so that slot 2 matches the login state if the restored tab is My
        // Account.
        loadAccountViewFragment();
        
        //load the last selected navigation item
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        
        //display the app tour by default
        int position = prefs.getInt("last_tab", 3);
        
        // With no saved tab, the default 3 opens the App Tour.
        selectItem(position);
		
		// While a slider is being touched, the right drawer is locked open so dragging the slider
		// cannot drag the drawer shut; it is unlocked on release or cancel.
		OnTouchListener onTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN: {
						lockRightDrawerOpen();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						unlockRightDrawer();
						break;
					}
				}
				// Forwards the event so the SeekBar still moves, and returns true so no other
				// handler takes it.
				v.onTouchEvent(event);
				return true;
			}
		};
		
		findViewById(R.id.seekBarDelicateComplex).setOnTouchListener(onTouch);
		findViewById(R.id.seekBarDrySweet).setOnTouchListener(onTouch);
		findViewById(R.id.seekBarLightRich).setOnTouchListener(onTouch);
		findViewById(R.id.seekBarPeatedUnpeated).setOnTouchListener(onTouch);
		
		findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WFTrackingProxy.signalEvent(MainActivity.this, "Whisky Shelf - Search",
						"Go button tapped.", null, 0);
				// Builds a query from the search panel, closes both drawers, resets the shelf
				// fragment's lastSearchResultCount to 0 and applies the filter through
				// myFragments[1].
				WFExpressionRequest expression = new WFExpressionRequest();
				mDrawerLayout.closeDrawers();
				expression.searchString = ((EditText)findViewById(R.id.editText1)).getText().toString();

				// Turns the age picker index into an inclusive year range: index 3 gives 10 to 14,
				// index 8 gives 50 to 999, and index 0 or the unset -1 gives 0 to 0.
				switch(selectedAge) {
					case 0:
						expression.age_min = 0;
						expression.age_max = 0;
						break;
					case 1:
						expression.age_min = 1;
						expression.age_max = 4;
						break;
					case 2:
						expression.age_min = 5;
						expression.age_max = 9;
						break;
					case 3:
						expression.age_min = 10;
						expression.age_max = 14;
						break;
					case 4:
						expression.age_min = 15;
						expression.age_max = 19;
						break;
					case 5:
						expression.age_min = 20;
						expression.age_max = 29;
						break;
					case 6:
						expression.age_min = 30;
						expression.age_max = 39;
						break;
					case 7:
						expression.age_min = 40;
						expression.age_max = 49;
						break;
					case 8:
						expression.age_min = 50;
						expression.age_max = 999;
						break;
					default:
						expression.age_min = 0;
						expression.age_max = 0;
				}
				// Country and distillery ids are set only when chosen; otherwise those fields keep
				// their WFExpressionRequest defaults.
				if(selectedCountry != null)
					expression.country_id = selectedCountry.id;
				if(selectedDistillery != null)
					expression.distillery_id = selectedDistillery.id;
				// slider progress 0..2000 maps to -1..1; values near the centre are ignored
				double flavourValue;
				// The assignment inside the condition reuses flavourValue: progress 1500 gives 1.5
				// - 1.0 = 0.5 and is set, while progress 1005 gives 0.005, which is under 0.01, so
				// the field stays unset.
				if(Math.abs(flavourValue = (((SeekBar)findViewById(R.id.seekBarDelicateComplex)).getProgress() / 1000.0f - 1.0)) > 0.01f)
					expression.flavour_delicate_to_complex = flavourValue;
				if(Math.abs(flavourValue = (((SeekBar)findViewById(R.id.seekBarLightRich)).getProgress() / 1000.0f - 1.0)) > 0.01f)
					expression.flavour_light_to_rich = flavourValue;
				if(Math.abs(flavourValue = (((SeekBar)findViewById(R.id.seekBarDrySweet)).getProgress() / 1000.0f - 1.0)) > 0.01f)
					expression.flavour_dry_to_sweet = flavourValue;
				if(Math.abs(flavourValue = (((SeekBar)findViewById(R.id.seekBarPeatedUnpeated)).getProgress() / 1000.0f - 1.0)) > 0.01f)
					expression.flavour_peated_to_unpeated = flavourValue;

				((WhiskyShelfFragment) myFragments[1]).lastSearchResultCount = 0;
				((WhiskyShelfFragment) myFragments[1]).applyFilter(expression);
			}
		});

		// Clear resets every criterion, puts all four sliders back at 1000, which maps to 0.0 and
		// is then ignored, scrolls the panel to the top, sets lastSearchResultCount to -1 and
		// removes the shelf filter.
		findViewById(R.id.buttonSearchClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WFTrackingProxy.signalEvent(MainActivity.this, "Whisky Shelf - Search",
						"Clear All button tapped", null, 0);
				((EditText) findViewById(R.id.editText1)).setText("");
				selectedCountry = null;
				selectedDistillery = null;
				selectedAge = -1;
				((Button) findViewById(R.id.buttonCountrySelect)).setText("Country");
				((Button) findViewById(R.id.buttonDistillerySelect)).setText("Distillery");
				((Button) findViewById(R.id.buttonAgeSelect)).setText("Age");
				((SeekBar) findViewById(R.id.seekBarDelicateComplex)).setProgress(1000);
				((SeekBar) findViewById(R.id.seekBarDrySweet)).setProgress(1000);
				((SeekBar) findViewById(R.id.seekBarLightRich)).setProgress(1000);
				((SeekBar) findViewById(R.id.seekBarPeatedUnpeated)).setProgress(1000);
				findViewById(R.id.scrollView1).scrollTo(0, 0);
				((WhiskyShelfFragment) myFragments[1]).lastSearchResultCount = -1;
				((WhiskyShelfFragment) myFragments[1]).removeFilter();
				// Toggling closes the drawer if it is open and logs the matching tracking event.
				toggleRightDrawer();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the action bar again, because the first-ever fetch hides it while the splash
		// fragment is shown.
		getSupportActionBar().show();

		// Rebuilt on every resume so that a login or logout made elsewhere is reflected in the
		// account tab.
		loadAccountViewFragment();

		// Initialises the image loader with memory and disk caching as the default display options
		// for every image it loads.
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

		ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(displayImageOptions)
			.build();

		ImageLoader.getInstance().init(imageLoaderConfiguration);

		// One week in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int, so
		// the int multiplication does not overflow before widening to long.
		final long TIME_FOR_UPDATE = 1000 * 60 * 60 * 24 * 7;
		final long now = System.currentTimeMillis();
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		// The default of 0 makes the first launch always fetch; after that, a fetch happens only
		// once the last recorded time is more than a week old.
		if(prefs.getLong("last_initial_data_fetch", 0) < now - TIME_FOR_UPDATE) {

			// refetch countries and news sources after a short delay
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					// Runs on the main thread, because the Handler was created in onResume, so the
					// UI calls inside it and in the response handlers touch views directly.
					Log.d("BALVENIE", "update initial data fetch");

					// Only before the first successful fetch ever is the user blocked by a
					// progress dialog and the splash screen; weekly refreshes run behind the
					// current fragment.
					if (!prefs.getBoolean("alreadyPerformedInitialDataFetch", false)) {
						showProgressDialog();

						getSupportActionBar().hide();

						getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SplashFragment()).commit();
					}

					// Second request of the chain, defined first so the countries handler can
					// capture it; only its array success records the fetch, so any failure leaves
					// the timestamp unchanged and the next resume retries.
					final JsonHttpResponseHandler newsSourcesHandler = new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray result) {
							// Replaces the whole news_source table, and every source downloaded is
							// stored as enabled.
							Model.getInstance(MainActivity.this).emptyTable(MainActivity.this, "news_source", null, null);

							for(int i = 0; i < result.length(); i++) {
								JSONObject current = result.optJSONObject(i);
								WFNewsSource newSource = new WFNewsSource();
								newSource.bio = current.optString("bio");
								newSource.countryCode = current.optString("country_code");
								// Parses the API timestamp with WFHttpClient.APIFormatToDate.
								newSource.createdAt = WFHttpClient.APIFormatToDate(current.optString("created_at"));
								newSource.id = current.optInt("id");
								newSource.isEnabled = true;
								newSource.name = current.optString("name");
								newSource.url = current.optString("url");
								Model.getInstance(MainActivity.this).addNewsSource(newSource);
							}

							// Records now, the time captured when onResume ran rather than when
							// the download finished; after that, the dialog closes, the pickers
							// are wired and the age check starts.
							prefs.edit().putBoolean("alreadyPerformedInitialDataFetch", true).putLong("last_initial_data_fetch", now).commit();
							dismissProgressDialog();
							setupSearchDrawerSpinners();
							checkAndShowAgeVerification();
						}

						// A string or object body is treated as an error, like any failure: a
						// toast is shown and the activity finishes.
						@Override
						public void onSuccess(String result) {
							Log.e("BALVENIE", "auth/login returning a string, which shouldn't happen... " + result.toString());
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void onSuccess(JSONObject result) {
							Log.e("BALVENIE", "countries.json returning an object, which shouldn't happen... " + result.toString());
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
							Log.e("BALVENIE", "onFailure called for status code " + statusCode);
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							dismissProgressDialog();
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							Log.e("BALVENIE", "onFailure called for status code " + statusCode);
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							finish();
						}
					};

					// First request of the chain: countries are stored before news sources are
					// requested, so news sources are never fetched if the countries step fails.
					final JsonHttpResponseHandler countriesHandler = new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(String result) {
							Log.e("BALVENIE", "auth/login returning a string, which shouldn't happen... " + result.toString());
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							dismissProgressDialog();
							finish();
						}

						@Override
						public void onSuccess(JSONObject result) {
							Log.e("BALVENIE", "countries.json returning an object, which shouldn't happen... " + result.toString());
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							dismissProgressDialog();
							finish();
						}

						@Override
						public void onSuccess(JSONArray result) {
							// Empties the country table before inserting, so the stored list
							// matches the latest response.
							Model.getInstance(MainActivity.this).emptyTable(MainActivity.this, "country", null, null);

							for(int i = 0; i < result.length(); i++) {
								JSONObject current = result.optJSONObject(i);
								// Skips array elements that are not JSON objects.
								if(current != null) {
									WFCountry newCountry = new WFCountry();
									newCountry.id = current.optInt("id");
									newCountry.countryCode = current.optString("country_code");
									newCountry.localFqdn = current.optString("local_fqdn");
									newCountry.name = current.optString("name");
									Model.getInstance(MainActivity.this).addCountry(MainActivity.this, newCountry);
								}
							}

							// Starts the news sources download only after every country has been
							// added.
							WFHttpClient.getInstance(MainActivity.this).get("news/sources.json", null, newsSourcesHandler);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
							Log.e("BALVENIE", "onFailure called for status code " + statusCode);
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							dismissProgressDialog();
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							dismissProgressDialog();
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							Log.e("BALVENIE", "onFailure called for status code " + statusCode);
							Toast.makeText(MainActivity.this, "Sorry, there was an error downloading required data. Please try again", Toast.LENGTH_LONG).show();
							dismissProgressDialog();
							finish();
						}
					};

					// Starts the chain.
					WFHttpClient.getInstance(MainActivity.this).get("countries.json", null, countriesHandler);
				}

			}, 700);

		} else {
			// Data is fresh, so the search pickers and the age check are set up straight away
			// without a network round trip.
			dismissProgressDialog();
			setupSearchDrawerSpinners();
			checkAndShowAgeVerification();
		}

		// Reopens the search drawer after returning from a picker, then clears the flag so later
		// resumes leave it closed.
		if(shouldReopenRightDrawer) {
			openRightDrawer();
			shouldReopenRightDrawer = false;
		}
	}

	/**
	 * Starts AgeVerificationActivity unless the stored flag is true; this class only reads that
	 * flag, and the result is handled under ACTIVITY_RESULT_AGE_CHECK.
	 */
	private void checkAndShowAgeVerification() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		if(!prefs.getBoolean("age_validation_passed", false)) {
			startActivityForResult(new Intent(this, AgeVerificationActivity.class), ACTIVITY_RESULT_AGE_CHECK);
		}
	}

	/**
	 * The null check stops a second dialog from stacking on an open one.
	 */
	private void showProgressDialog() {
		if(mProgressDialog==null)
			mProgressDialog = ProgressDialog.show(this, "", "Loading app data...");
	}

	/**
	 * Nulling the field lets showProgressDialog create a fresh dialog next time.
	 */
	private void dismissProgressDialog() {
		if(mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Picks the logged-in or logged-out account fragment for slot 2; the visible content changes
	 * only when the account tab is the current tab, and otherwise the new instance is shown on the
	 * next selectItem(2).
	 */
	public void loadAccountViewFragment() {
		if(Model.getInstance(this).isLoggedIn(this)) {
			myFragments[2] = new MyAccountLoggedInFragment();
		} else {
			myFragments[2] = new MyAccountLoggedOutFragment();
		}

		if(mPosition==2)
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, myFragments[2]).commit();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    // Syncs the drawer indicator after instance state has been restored.
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the configuration change to the toggle so it keeps the drawer indicator in step.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
		  return true;
		}
 
		return super.onOptionsItemSelected(item);
	}
	
	/** Swaps fragments in the main content view */
	public void selectItem(int position) {
		
		// Only a real tab change saves last_tab, locks the search drawer closed and replaces the
		// content; choosing the current tab just closes the left drawer; position must be 0 to 7,
		// since it indexes myFragments and mNavigationTitles.
		if(position!=mPosition) {
			
			getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putInt("last_tab", position).commit();

			// Locked closed, the search drawer cannot be swiped open on a new tab until something
			// calls unlockRightDrawer or openRightDrawer.
			lockRightDrawer();
			mPosition = position;
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, myFragments[position]).commit();
		} else {
			closeLeftDrawer();
		}

		// Checks the row, then unwraps the footer wrapper so NavArrayAdapter can redraw its
		// highlight.
		mDrawerList.setItemChecked(position, true);
		((NavArrayAdapter)((HeaderViewListAdapter)mDrawerList.getAdapter()).getWrappedAdapter()).setSelected(position);
		SpannableString s = new SpannableString(mNavigationTitles[position]);
		// Applies a serif typeface to the whole title through a span.
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Stores the title so onDrawerClosed can put the same text back.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
 		
	@Override
	public void onPause() {
		super.onPause();
		
		// Removes any loading dialog when the activity pauses and clears the field.
		dismissProgressDialog();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes not listed here are ignored after the super call.
		switch(requestCode) {
			case ACTIVITY_RESULT_CREATE_ACCOUNT: {
				if (resultCode == RESULT_OK) {
					loadAccountViewFragment();
				}
				break;
			}
			case ACTIVITY_RESULT_LOGIN: {
				if (resultCode == RESULT_OK) {
					loadAccountViewFragment();
				}
				break;
			}
			case ACTIVITY_RESULT_AGE_CHECK: {
				if (resultCode == RESULT_OK) {
					// Forces a reload: on first launch last_tab defaults to 3, so mPosition is
					// already 3 while the splash fragment fills content_frame, and without the
					// reset selectItem(3) would only close the drawer and leave the splash
					// showing.
					mPosition = -1;
					selectItem(3);
				} else {
					// Failing or cancelling age verification closes the main screen.
					finish();
				}
				break;
			}
			case INTENT_SELECT_COUNTRY: {
				// Every picker result flags the drawer to reopen, whether it was confirmed or
				// cancelled.
				shouldReopenRightDrawer = true;
				if (resultCode == RESULT_OK) {
					// Looks up the id from the country extra, with -1 as the default, and shows
					// the name in title case on the button.
					selectedCountry = Model.getInstance(this).getCountry(data.getIntExtra("country", -1));
					((Button) findViewById(R.id.buttonCountrySelect)).setText(Utils.titleCaseString(selectedCountry.name));
				} else {
					selectedCountry = null;
					((Button) findViewById(R.id.buttonCountrySelect)).setText("Country");
				}
				break;
			}
			case INTENT_SELECT_AGE: {
				shouldReopenRightDrawer = true;
				if(resultCode == RESULT_OK) {
					// The stored index selects both the button label here and the year range
					// chosen in the search handler.
					selectedAge = data.getIntExtra("age", -1);
					((Button)findViewById(R.id.buttonAgeSelect)).setText(Title.getAgesList().get(selectedAge).getTitle());
				} else {
					selectedAge = -1;
					((Button)findViewById(R.id.buttonAgeSelect)).setText("Age");
				}
				break;
			}
			case INTENT_SELECT_DISTILLERY: {
				shouldReopenRightDrawer = true;
				if (resultCode == RESULT_OK) {
					// Looks up the id from the distillery extra in Model, and shows the name in
					// title case on the button.
					selectedDistillery = Model.getInstance(this).getDistilleryForId(data.getIntExtra("distillery", -1));
					((Button) findViewById(R.id.buttonDistillerySelect)).setText(Utils.titleCaseString(selectedDistillery.name));
				} else {
					selectedDistillery = null;
					((Button) findViewById(R.id.buttonDistillerySelect)).setText("Distillery");
				}
				break;
			}
		}
	}
	
	/**
	 * Unlocks first, so that after opening, the user can also swipe the drawer shut.
	 */
	public void openRightDrawer() {
		Log.d("BALVENIE", "opening right drawer");
		unlockRightDrawer();
		mDrawerLayout.openDrawer(findViewById(R.id.right_drawer));
	}
	
	/**
	 * Logs the close (x) or search button event to match the drawer's state before the toggle.
	 */
	public void toggleRightDrawer() {
		Log.d("BALVENIE", "toggling right drawer");
		if(mDrawerLayout.isDrawerOpen(findViewById(R.id.right_drawer))) {
			mDrawerLayout.closeDrawer(findViewById(R.id.right_drawer));
			WFTrackingProxy.signalEvent(this, "Whisky Shelf - Search",
					"Close (x) button tapped.", null, 0);
		} else {
			WFTrackingProxy.signalEvent(this, "Whisky Shelf - Search",
					"Search (Eyeglass) button tapped.", null, 0);
			mDrawerLayout.openDrawer(findViewById(R.id.right_drawer));
		}
	}
	
	/**
	 * Locked closed, the drawer ignores user swipes.
	 */
	public void lockRightDrawer() {
		Log.d("BALVENIE", "locking right drawer");
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.right_drawer));
	}
	
	/**
	 * Used only during slider touches and undone on release by unlockRightDrawer.
	 */
	private void lockRightDrawerOpen() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, findViewById(R.id.right_drawer));
	}
	
	public void unlockRightDrawer() {
		Log.d("BALVENIE", "unlocking right drawer");
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById(R.id.right_drawer));
	}
	
	/**
	 * True while the search drawer is open.
	 */
	public boolean isRightDrawerOpen() {		
		return mDrawerLayout.isDrawerOpen(findViewById(R.id.right_drawer));
	}
	
	public void closeLeftDrawer() {
		Log.d("BALVENIE", "closing left drawer");
		mDrawerLayout.closeDrawer(findViewById(R.id.left_drawer));
	}
	
	public void closeRightDrawer() {
		Log.d("BALVENIE", "closing right drawer");
		mDrawerLayout.closeDrawer(findViewById(R.id.right_drawer));
	}

    /**
     * Wires the three picker buttons, each starting its list activity with the request code that
     * onActivityResult expects; the country picker is passed onlyDistilleries set to true.
     */
    private void setupSearchDrawerSpinners() {
		findViewById(R.id.buttonCountrySelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, CountrySelectActivity.class).putExtra("onlyDistilleries", true), INTENT_SELECT_COUNTRY);
			}
		});
		findViewById(R.id.buttonAgeSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, AgeSelectActivity.class), INTENT_SELECT_AGE);
			}
		});
		findViewById(R.id.buttonDistillerySelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, DistillerySelectActivity.class), INTENT_SELECT_DISTILLERY);
			}
		});
    }

	@Override
	public void onBackPressed() {
		// Back first closes any open drawer; only when none is open does it ask for confirmation
		// before finishing.
		if(mDrawerLayout.isDrawerOpen(findViewById(R.id.right_drawer)) || mDrawerLayout.isDrawerOpen(findViewById(R.id.left_drawer))) {
			mDrawerLayout.closeDrawers();
		} else {
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Do you want to exit Whisky Feed?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
		}
	}

	/**
	 * The click listener for ListView in the navigation drawer
	 */
	private class BalvenieDrawerItemClickListener implements ListView.OnItemClickListener {
		/**
		 * The position equals the navigation index because the footer sits after the eight rows
		 * and is not selectable; each tap logs an event, then selectItem runs.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch(position) {
				case 0: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"News tapped", null, 0);
					break;
				}
				case 1: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"Whisky Shelf tapped", null, 0);
					break;
				}
				case 2: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"My Account tapped", null, 0);
					break;
				}
				case 3: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"App Tour tapped", null, 0);
					break;
				}
				case 4: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"FAQ tapped", null, 0);
					break;
				}
				case 5: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"The Balvenie tapped", null, 0);
					break;
				}
				case 6: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"Our Range tapped", null, 0);
					break;
				}
				case 7: {
					WFTrackingProxy.signalEvent(MainActivity.this, "Side Menu",
							"Legals tapped", null, 0);
					break;
				}
			}
			selectItem(position);
		}
	}

	/**
	 * Draws the navigation rows from the two index-aligned arrays; the context and resource passed
	 * to the constructor are not used, and rows are inflated from drawer_list_item.
	 */
	private class NavArrayAdapter extends BaseAdapter {
		
		private String[] mTitles;
		private int[] mIcons;
		
		public NavArrayAdapter(Context context, int resource, String[] titles, int[] iconResources) {
			mTitles = titles;
			mIcons = iconResources;
		}

		private int mSelectedIndex = -1;
		/**
		 * Redraws every row so the highlight moves to the new position.
		 */
		public void setSelected(int pos) {
			mSelectedIndex = pos;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public String getItem(int position) {
			return mTitles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given; every styling property is set below, so
			// nothing carries over from the row's previous position.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.drawer_list_item, null);
			}
			
			// The first two rows, News and Whisky Shelf, are primary items: they get a different
			// checked background, a bold 18 font size, a lighter gray and double vertical padding.
			if(position==mSelectedIndex) {
				if(position<2) {
					v.setBackgroundResource(R.drawable.drawer_list_bg_checked);
				} else {
					v.setBackgroundResource(R.drawable.drawer_list_bg_checked_minor);
				}
			} else {
				v.setBackgroundResource(R.drawable.drawer_list_bg_normal);
			}
			
			TextView tv = (TextView)v.findViewById(R.id.textViewNavItem);
			
			// The left padding is never changed, so it stays a stable base even on recycled rows:
			// with a left padding of 10, primary rows get 10/20/10/20 and the others 10/10/10/10.
			int nullPadding = v.getPaddingLeft();
			
			if(position<2) {
				tv.setTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf"));
				tv.setTextSize(18.0f);
				tv.setTextColor(getResources().getColor(R.color.wfLightGray));
				v.setPadding(nullPadding, nullPadding * 2, nullPadding, nullPadding * 2);
			} else {
				tv.setTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf"));
				tv.setTextSize(14.0f);
				tv.setTextColor(getResources().getColor(R.color.wfMediumGray));
				v.setPadding(nullPadding, nullPadding, nullPadding, nullPadding);
			}
			
			tv.setText(mTitles[position]);
	
			ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
			iv.setImageResource(mIcons[position]);
			
			return v;
		}
		
	}

    @Override
    public void onStart() {
        super.onStart();
        // EasyTracker activity tracking starts here and stops in onStop, so the two calls stay
        // paired with the visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
