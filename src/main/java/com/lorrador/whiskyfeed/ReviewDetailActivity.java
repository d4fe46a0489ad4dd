/*
 * Shows one whisky review, looked up in the Model singleton by the integer "review" intent extra,
 * as reviewer, text, rating, four two-segment flavour pie charts with percentage labels and a
 * location name, all filled once in onCreate. onResume loads the review photo and, when the map is
 * ready, places one marker at the review's coordinates. The underlined flag button sends a report
 * request through WFHttpClient. The request's callbacks share mProgressDialog with
 * showProgressDialog and dismissProgressDialog. onStart and onStop pair the EasyTracker start and
 * stop calls around the visible lifetime.
 */
package com.lorrador.whiskyfeed;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFReview;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewDetailActivity extends ActionBarActivity {

	/**
	 * Set in onCreate before any view is filled; the flag handler, onResume's photo and map code
	 * all read it afterwards.
	 */
	private WFReview mReview;
	/**
	 * Null whenever no report dialog is showing; showProgressDialog and dismissProgressDialog use
	 * that null check to avoid creating a second dialog or dismissing twice.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or each lookup returns
		// null.
		setContentView(R.layout.activity_review_detail);
		
		// Prepare the Action Bar for display
		CharSequence title = getTitle();
		// Wraps the whole title, from 0 to its length, in a serif span; SPAN_EXCLUSIVE_EXCLUSIVE
		// keeps text inserted at either edge from taking the style.
		SpannableString s = new SpannableString(title);
		  s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		  setTitle(s);
		  
		// A transparent colour resource as the icon leaves the action bar's icon slot blank.
		getSupportActionBar().setIcon(R.color.transparent);

		
		// Fetch the relevant REVIEW
		mReview = Model.getInstance(this).getReview(getIntent().getIntExtra("review", -1));
		
		// Apply the correct values from the model to the UI
		((TextView)findViewById(R.id.textViewReviewer)).setText(mReview.username);
		((TextView)findViewById(R.id.textViewReview)).setText(mReview.descriptionText);
		((RatingBar)findViewById(R.id.ratingBar1)).setRating((float)mReview.rating);
		
		// Fill in the flavour charts
		SegmentFormatter startDegSegmentFormatterOne = new SegmentFormatter();
		// Both formatters are configured once and shared by all four charts, so every chart's
		// first segment and every chart's second segment look alike.
		startDegSegmentFormatterOne.configure(getApplicationContext(), R.xml.pie_segment_formatter_1);
		SegmentFormatter startDegSegmentFormatterTwo = new SegmentFormatter();
		startDegSegmentFormatterTwo.configure(getApplicationContext(), R.xml.pie_segment_formatter_2);
		
		// Delicate - complex
		PieChart pieChartDelicateComplex = (PieChart) findViewById(R.id.pieChartDelicateComplex);
		
		// A flavour value f is split into shares (1-f)/2 and (1+f)/2 that always sum to 1; for
		// example f = 0.4 gives 0.3 and 0.7, and f = 0 gives an even 0.5 and 0.5.
		Segment delicateComplexSegmentOne = new Segment("", (1-mReview.flavourDelicateToComplex)/2);
		Segment delicateComplexSegmentTwo = new Segment("", (1+mReview.flavourDelicateToComplex)/2);
		
		pieChartDelicateComplex.addSeries(delicateComplexSegmentOne, startDegSegmentFormatterOne);
		pieChartDelicateComplex.addSeries(delicateComplexSegmentTwo, startDegSegmentFormatterTwo);
		// Start angle is 270 minus half of the first segment's share of 360 degrees; with f = 0.4
		// that is 270 - 0.3 × 180 = 216. The same value is also used as the end angle.
		pieChartDelicateComplex.getRenderer(PieRenderer.class).setStartDeg((float) (270-((1-mReview.flavourDelicateToComplex)/2) * 180));
		pieChartDelicateComplex.getRenderer(PieRenderer.class).setEndDeg((float) (270-((1-mReview.flavourDelicateToComplex)/2) * 180));
		// Transparent, zero-width borders and a white background with no margins let the chart sit
		// flush against the white layout.
		pieChartDelicateComplex.getBorderPaint().setColor(Color.TRANSPARENT);
		pieChartDelicateComplex.getBorderPaint().setStrokeWidth(0);
		pieChartDelicateComplex.getBackgroundPaint().setColor(Color.WHITE);
		pieChartDelicateComplex.getBackgroundPaint().setStrokeWidth(0);
		pieChartDelicateComplex.setPlotMargins(0, 0, 0, 0);
		
		// Dry - sweet
		PieChart pieChartDrySweet = (PieChart) findViewById(R.id.pieChartDrySweet);
		
		// Same split as the delicate–complex chart, using the dry–sweet value.
		Segment drySweetSegmentOne = new Segment("", (1-mReview.flavourDryToSweet)/2);
		Segment drySweetSegmentTwo = new Segment("", (1+mReview.flavourDryToSweet)/2);
		
		pieChartDrySweet.addSeries(drySweetSegmentOne, startDegSegmentFormatterOne);
		pieChartDrySweet.addSeries(drySweetSegmentTwo, startDegSegmentFormatterTwo);
		pieChartDrySweet.getRenderer(PieRenderer.class).setStartDeg((float) (270-((1-mReview.flavourDryToSweet)/2) * 180));
		pieChartDrySweet.getRenderer(PieRenderer.class).setEndDeg((float) (270-((1-mReview.flavourDryToSweet)/2) * 180));
		pieChartDrySweet.getBorderPaint().setColor(Color.TRANSPARENT);
		pieChartDrySweet.getBorderPaint().setStrokeWidth(0);
		pieChartDrySweet.getBackgroundPaint().setColor(Color.WHITE);
		pieChartDrySweet.getBackgroundPaint().setStrokeWidth(0);
		pieChartDrySweet.setPlotMargins(0, 0, 0, 0);
		
		// Light - rich
		PieChart pieChartLightRich = (PieChart) findViewById(R.id.pieChartLightRich);
		
		// Same split, using the light–rich value.
		Segment lightRichSegmentOne = new Segment("", (1-mReview.flavourLightToRich)/2);
		Segment lightRichSegmentTwo = new Segment("", (1+mReview.flavourLightToRich)/2);
		
		pieChartLightRich.addSeries(lightRichSegmentOne, startDegSegmentFormatterOne);
		pieChartLightRich.addSeries(lightRichSegmentTwo, startDegSegmentFormatterTwo);
		pieChartLightRich.getRenderer(PieRenderer.class).setStartDeg((float) (270-((1-mReview.flavourLightToRich)/2) * 180));
		pieChartLightRich.getRenderer(PieRenderer.class).setEndDeg((float) (270-((1-mReview.flavourLightToRich)/2) * 180));
		pieChartLightRich.getBorderPaint().setColor(Color.TRANSPARENT);
		pieChartLightRich.getBorderPaint().setStrokeWidth(0);
		pieChartLightRich.getBackgroundPaint().setColor(Color.WHITE);
		pieChartLightRich.getBackgroundPaint().setStrokeWidth(0);
		pieChartLightRich.setPlotMargins(0, 0, 0, 0);
		
		// Peated - unpeated
		PieChart pieChartPeatedUnpeated = (PieChart) findViewById(R.id.pieChartPeatedUnpeated);
		
		// Same split, using the peated–unpeated value. The labels that follow show the same two
		// shares scaled by 100 with "%.0f%%" under Locale.UK, so 0.3 prints as "30%".
		Segment peatedUnpeatedSegmentOne = new Segment("", (1-mReview.flavourPeatedToUnpeated)/2);
		Segment peatedUnpeatedSegmentTwo = new Segment("", (1+mReview.flavourPeatedToUnpeated)/2);
		
		pieChartPeatedUnpeated.addSeries(peatedUnpeatedSegmentOne, startDegSegmentFormatterOne);
		pieChartPeatedUnpeated.addSeries(peatedUnpeatedSegmentTwo, startDegSegmentFormatterTwo);
		pieChartPeatedUnpeated.getRenderer(PieRenderer.class).setStartDeg((float) (270-((1-mReview.flavourPeatedToUnpeated)/2) * 180));
		pieChartPeatedUnpeated.getRenderer(PieRenderer.class).setEndDeg((float) (270-((1-mReview.flavourPeatedToUnpeated)/2) * 180));
		pieChartPeatedUnpeated.getBorderPaint().setColor(Color.TRANSPARENT);
		pieChartPeatedUnpeated.getBorderPaint().setStrokeWidth(0);
		pieChartPeatedUnpeated.getBackgroundPaint().setColor(Color.WHITE);
		pieChartPeatedUnpeated.getBackgroundPaint().setStrokeWidth(0);
		pieChartPeatedUnpeated.setPlotMargins(0, 0, 0, 0);
		
		// Text labels for the pie charts
		((TextView)findViewById(R.id.textViewDelicate)).setText(String.format(Locale.UK, "%.0f%%", (1-mReview.flavourDelicateToComplex)/2 * 100));
		((TextView)findViewById(R.id.textViewComplex)).setText(String.format(Locale.UK, "%.0f%%", (1+mReview.flavourDelicateToComplex)/2 * 100));
		((TextView)findViewById(R.id.textViewDry)).setText(String.format(Locale.UK, "%.0f%%", (1-mReview.flavourDryToSweet)/2 * 100));
		((TextView)findViewById(R.id.textViewSweet)).setText(String.format(Locale.UK, "%.0f%%", (1+mReview.flavourDryToSweet)/2 * 100));
		((TextView)findViewById(R.id.textViewLight)).setText(String.format(Locale.UK, "%.0f%%", (1-mReview.flavourLightToRich)/2 * 100));
		((TextView)findViewById(R.id.textViewRich)).setText(String.format(Locale.UK, "%.0f%%", (1+mReview.flavourLightToRich)/2 * 100));
		((TextView)findViewById(R.id.textViewPeated)).setText(String.format(Locale.UK, "%.0f%%", (1-mReview.flavourPeatedToUnpeated)/2 * 100));
		((TextView)findViewById(R.id.textViewUnpeated)).setText(String.format(Locale.UK, "%.0f%%", (1+mReview.flavourPeatedToUnpeated)/2 * 100));
		((Button)findViewById(R.id.buttonFlag)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Each tap logs an analytics event, shows the progress dialog and issues one report
		// request; nothing here stops a second tap from sending another request.
		findViewById(R.id.buttonFlag).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event label joins the distillery name, the expression name and the variant
				// with spaces, and the review id is passed as the event value.
				WFTrackingProxy.signalEvent(ReviewDetailActivity.this, "Whisky Shelf - Expression - Review", 
						"Flag As Inappropriate tapped.", 
						String.format("%s %s %s", mReview.expression.distillery.name, mReview.expression.name, mReview.expression.variant), 
						mReview.id);

				// The dialog is cancelable, so the user can dismiss it while the request is still
				// running.
				showProgressDialog();
				// A GET to the review's report path with no parameters; the handler below chooses
				// what to do from the response shape.
				WFHttpClient.getInstance(ReviewDetailActivity.this).get("expressions/review/" + mReview.id + "/report.json", null, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						// Only a JSON object response counts as success: it shows a toast and
						// closes the screen without dismissing the dialog itself.
						Toast.makeText(ReviewDetailActivity.this, "Review flagged", Toast.LENGTH_LONG).show();
						ReviewDetailActivity.this.finish();
					}

					@Override
					public void onSuccess(JSONArray response) {
						// Array and plain-string successes are only logged; neither dismisses the
						// dialog or finishes the activity.
						Log.e("BALVENIE", "account/update-password.json returning an array, which shouldn't happen... " + response.toString());
					}

					@Override
					public void onSuccess(String response) {
						Log.e("BALVENIE", "account/update-password.json returning a string, which shouldn't happen... " + response.toString());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// On a failure with a text body, that body is shown to the user when
						// present, and the dialog is closed either way.
						if (responseString != null)
							Toast.makeText(ReviewDetailActivity.this, responseString, Toast.LENGTH_LONG).show();
						dismissProgressDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
						// Failures whose body parses as JSON, object or array, are only logged
						// with their status code, and the dialog is left up.
						Log.e("BALVENIE", "onFailure called for status code " + statusCode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
						Log.e("BALVENIE", "onFailure called for status code " + statusCode);
					}
				});
			}
		});
		
		// The literal text "null" is treated like a missing or empty name, so the label is blanked
		// and the location icon is removed from the layout.
		if (mReview.locationName == null || mReview.locationName.equals("null") || mReview.locationName.length() <= 0) {
			((TextView)findViewById(R.id.textViewLocationName)).setText("");
			findViewById(R.id.imageViewLocation).setVisibility(View.GONE);
		}
		else {
			((TextView)findViewById(R.id.textViewLocationName)).setText(mReview.locationName);
			findViewById(R.id.imageViewLocation).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Display the review photo
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		// Image options and the loader configuration are rebuilt and passed to init on every
		// resume, before the photo is requested.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(options)
			.build();
		ImageLoader.getInstance().init(config);
		ImageLoader.getInstance().displayImage(WFHttpClient.getImageUrl(mReview.photoUrl), ((ImageView)findViewById(R.id.imageView1)));
		
		// getMap can return null when the map is not ready; in that case the marker and visibility
		// steps are skipped for this resume.
		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (map != null) {
			// Gestures and zoom controls are off, so the map is a fixed preview.
			map.getUiSettings().setAllGesturesEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			
			// Clearing first keeps repeated resumes from stacking duplicate markers.
			map.clear();
			
			// Add a single marker at the review location and zoom in; hide the map if there is no location
			LatLng latLng = new LatLng(mReview.locationLatitude, mReview.locationLongitude);
			// Coordinates of exactly (0, 0) mean the review has no location, so the whole map
			// fragment view is hidden.
			if (latLng.latitude == 0.0 && latLng.longitude == 0.0) {
				((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView().setVisibility(View.GONE);
			}
			else {
				map.addMarker(new MarkerOptions().position(latLng).title("My Location"));
				// The camera jumps to zoom 15 at the marker, then animates to zoom 16 over 2000
				// ms.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
				map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
			}
		}
	}

	/**
	 * No-op when a dialog already exists, so repeated calls never stack dialogs.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "", "Reporting...");
			mProgressDialog.setCancelable(true);
		}
	}
	
	/**
	 * Resetting the field to null lets the next showProgressDialog call create a fresh dialog.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen-view event fires on every start, including a return from the background, not
		// only on first creation.
		EasyTracker.getInstance(this).activityStart(this);
		WFTrackingProxy.signalScreenViewed(this, 
				"Whisky Shelf - Expression - Review");
	}
	
	@Override
	public void onStop() {
		// Ends the EasyTracker activity session that onStart began.
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
