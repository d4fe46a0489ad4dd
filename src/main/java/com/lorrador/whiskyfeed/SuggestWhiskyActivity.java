/*
 * Collects a whisky suggestion (expression name, distillery name, age, notes and an optional
 * photo) and posts it as one request to "account/whiskies/suggest.json". Submit checks the two
 * required fields first and then the login state; a user who is not logged in is sent to
 * LoggedOutActivity, and a successful return clicks Submit again. A photo comes from the gallery,
 * downsampled by powers of two, or from the camera via a temp file on external storage. Either way
 * it is shown in imageView1, and Submit reads the upload back from that same view. The response
 * handler shares mProgressDialog with the show and dismiss helpers, and it clears the form and
 * finishes on success.
 */
package com.lorrador.whiskyfeed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After successful authentication, user may suggest a product to "The Balvenie"
 */
public class SuggestWhiskyActivity extends ActionBarActivity {
	
	/**
	 * These request codes tell the three activities started for a result apart in
	 * onActivityResult, so each must keep a distinct value.
	 */
	public static final int CAMERA_PIC_REQUEST = 1;
	public static final int GALLERY_PIC_REQUEST = 2;
	public static final int LOG_IN_REQUEST = 3;
	/**
	 * The camera writes its full photo to this name, and the camera branch of onActivityResult
	 * reads it back from there.
	 */
	public static final String TEMP_IMAGE_FILENAME = "temp_photo.jpg";
	/**
	 * Every submit that has a photo re-encodes the displayed bitmap into this file, replacing the
	 * previous upload.
	 */
	public static final String TEMP_UPLOAD_FILENAME = "file.jpg";
	/**
	 * The leading and trailing slashes let the storage root and a file name be joined by plain
	 * concatenation.
	 */
	public static final String TEMP_IMAGE_LOCATION = "/balvenie/";
	/**
	 * Null means no dialog is showing; showProgressDialog and dismissProgressDialog keep it that
	 * way.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest_whisky);
	
		// Set the default font of the actionbar
		CharSequence title = getTitle();
		// The serif span covers the title from 0 to its full length.
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);
		
		// Clear the thumbnail and hide the clear button
		findViewById(R.id.imageButtonClearPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ImageView)findViewById(R.id.imageView1)).setImageDrawable(null);
				findViewById(R.id.imageView1).invalidate();
				// INVISIBLE rather than GONE, so the button keeps its space in the layout.
				findViewById(R.id.imageButtonClearPhoto).setVisibility(View.INVISIBLE);
			}
		});
	
		// Submit the request
		findViewById(R.id.buttonSubmit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RequestParams params = new RequestParams();
				// Expression Name must be valid
				if (((EditText)findViewById(R.id.editTextEmail)).getText().length() > 0) {
					// Distillery Name must be valid
					if (((EditText)findViewById(R.id.editTextPassword)).getText().length() > 0) {
						// User must be authenticated
						if (Model.getInstance(SuggestWhiskyActivity.this).isLoggedIn(SuggestWhiskyActivity.this)) {
							// The view IDs do not match their contents: editTextEmail holds the
							// expression name, editTextPassword the distillery, editTextPassword2
							// the age and editText1 the notes. Age and notes are sent even when
							// they are empty.
							params.put("expressionName", ((EditText)findViewById(R.id.editTextEmail)).getText().toString());
							params.put("distilleryName", ((EditText)findViewById(R.id.editTextPassword)).getText().toString());
							params.put("age", ((EditText)findViewById(R.id.editTextPassword2)).getText().toString());
							params.put("notes", ((EditText)findViewById(R.id.editText1)).getText().toString());
							// Extract image, if it exists
							if (((ImageView)findViewById(R.id.imageView1)).getDrawable() != null) {
								// The cast works because onActivityResult only ever sets the image
								// through setImageBitmap, which produces a BitmapDrawable.
								Bitmap resized = ((BitmapDrawable)((ImageView)findViewById(R.id.imageView1)).getDrawable()).getBitmap();
								// Save the file and package
								try { 
									File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+(SuggestWhiskyActivity.TEMP_IMAGE_LOCATION));
									// The directory must exist before the FileOutputStream can
									// create the file inside it.
									if (!dir.exists()) dir.mkdirs();
									File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+(SuggestWhiskyActivity.TEMP_IMAGE_LOCATION)+TEMP_UPLOAD_FILENAME);
									if (temp.exists()) temp.delete();
									FileOutputStream fOut = new FileOutputStream(temp.getAbsolutePath());
									try {
										// The JPEG is written at quality 99. The finally block
										// closes the stream even when compress throws.
										resized.compress(Bitmap.CompressFormat.JPEG, 99, fOut);
									} finally {
										fOut.close();
									}
									// The file is only attached when writing succeeded. On any
									// exception the trace is printed and the request is still
									// sent, without a photo.
									params.put("file", temp,"image/jpg");
								}
								catch (Exception e)  {
									e.printStackTrace();
								}
							}
							// Send the request to the endpoint
							showProgressDialog();
							// The call returns at once; the response arrives later in
							// SuggestWhiskyHttpResponseHandler, which is also what dismisses the
							// dialog.
							WFHttpClient.getInstance(SuggestWhiskyActivity.this).post("account/whiskies/suggest.json", params, new SuggestWhiskyHttpResponseHandler());
						}
						else {
							WFTrackingProxy.signalEvent(SuggestWhiskyActivity.this, "Suggest a Whisky", "Submit button tapped. User not authenticated. Called authentication screen.", null, 0L);
							// On a successful login, onActivityResult performs a click on Submit,
							// so the fields entered here are sent without being typed again.
							startActivityForResult(new Intent(SuggestWhiskyActivity.this,LoggedOutActivity.class), LOG_IN_REQUEST);
						}
					}
					else {
						WFTrackingProxy.signalEvent(SuggestWhiskyActivity.this, "Suggest a Whisky", "Submit button tapped. Client-side validation failed. Invalid Distillery Name.", null, 0L);
						// This branch runs only after the expression name check has passed.
						Toast.makeText(SuggestWhiskyActivity.this, "You must enter a distillery name", Toast.LENGTH_LONG).show();
					}
				}
				else {
					WFTrackingProxy.signalEvent(SuggestWhiskyActivity.this, "Suggest a Whisky", "Submit button tapped. Client-side validation failed. Invalid Expression Name.", null, 0L);
					Toast.makeText(SuggestWhiskyActivity.this, "You must enter an expression name", Toast.LENGTH_LONG).show();
				}
			}
		});
	
		// Camera button
		findViewById(R.id.imageButtonCamera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuggestWhiskyActivity.this);
				// Gallery is the positive button and Camera the negative one.
				builder.setTitle("Image source")
				  .setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					       photoPickerIntent.setType("image/*");
					       startActivityForResult(photoPickerIntent, GALLERY_PIC_REQUEST);
					       dialog.dismiss();
					   }
				   })
				   .setNegativeButton("Camera", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					       Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					       File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+(SuggestWhiskyActivity.TEMP_IMAGE_LOCATION));
					       if (!dir.exists()) dir.mkdirs();
					       File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+(SuggestWhiskyActivity.TEMP_IMAGE_LOCATION)+(SuggestWhiskyActivity.TEMP_IMAGE_FILENAME));
					       // Deleting any old photo first means the file found later at this path
					       // can only have come from the new capture.
					       if (temp.exists()) temp.delete();
					       Uri tempLocation = Uri.fromFile(temp);
					   	   // With EXTRA_OUTPUT set, the camera saves the full image to this file,
					   	   // so the camera branch of onActivityResult reads the file and not the
					   	   // returned intent.
					   	   cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempLocation);
					   	   cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					       startActivityForResult(cameraIntent,CAMERA_PIC_REQUEST);
					       dialog.dismiss();
					   }
				   });
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});	
	}
	
	/**
	 * Methods for intent results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == GALLERY_PIC_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				InputStream input = null;
				try { input = getContentResolver().openInputStream(selectedImage); } catch (FileNotFoundException e) { e.printStackTrace(); return; }
				BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
				onlyBoundsOptions.inJustDecodeBounds = true;
				// A bounds-only decode fills outWidth and outHeight without allocating pixels. It
				// uses up the stream, which is why the stream is opened again below.
				BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
				try { input.close(); } catch (IOException e) { e.printStackTrace(); }
				// Scale factor of 2
				int SUGGESTED_ZOOM_FACTOR = 1;
				int LIM_WIDTH = 1024;
				// The factor doubles while both sides, halved once more, would still be at least
				// 1024. For 4000x3000: factor 1 gives 2000 and 1500, so it becomes 2; then 1000
				// and 750 stop the loop, and the image decodes at 2000x1500. An image with either
				// side under 2048 keeps factor 1.
				while ((onlyBoundsOptions.outWidth/SUGGESTED_ZOOM_FACTOR/2 >= LIM_WIDTH) && (onlyBoundsOptions.outHeight/SUGGESTED_ZOOM_FACTOR/2 >= LIM_WIDTH)) {
					// Downsample another factor of 2...
					SUGGESTED_ZOOM_FACTOR *= 2;
				}
				try { input = getContentResolver().openInputStream(selectedImage); } catch (FileNotFoundException e) { e.printStackTrace(); return; }
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// inSampleSize N keeps every Nth pixel in each dimension.
				opts.inSampleSize = SUGGESTED_ZOOM_FACTOR;
				Bitmap image = BitmapFactory.decodeStream(input, null, opts);
				try { input.close(); } catch (IOException e) { e.printStackTrace(); }
				findViewById(R.id.imageButtonClearPhoto).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.imageView1)).setImageBitmap(image);
			}
		}
		else if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {
			Bitmap bmp = null;
			String selectedImagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+(SuggestWhiskyActivity.TEMP_IMAGE_LOCATION)+(SuggestWhiskyActivity.TEMP_IMAGE_FILENAME);
			try {
				int LIM_WIDTH = 1024;
				// If BitmapScaler throws an IOException, bmp stays null. The view then gets no
				// image, but the clear button below is still shown.
				bmp = (new BitmapScaler(new File(selectedImagePath), LIM_WIDTH)).getScaled();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			findViewById(R.id.imageButtonClearPhoto).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.imageView1)).setImageBitmap(bmp);
		}
		else if (requestCode == LOG_IN_REQUEST) {
			if (resultCode == RESULT_OK) {
				WFTrackingProxy.signalEvent(this, "Suggest a Whisky", "Authentication screen closed upon authentication successful. Suggestion submitted.", null, 0L);
				// The click runs the whole validation again, now with the user logged in.
				findViewById(R.id.buttonSubmit).performClick();
			}
			else {
				WFTrackingProxy.signalEvent(SuggestWhiskyActivity.this, "Suggest a Whisky", "Authentication screen closed upon user cancelled.", null, 0L);
			}
		}
	}
	
	/**
	 * Overridden http response handler
	 */
	private class SuggestWhiskyHttpResponseHandler extends JsonHttpResponseHandler {
		/**
		 * Both onSuccess overloads do the same work, so the outcome is the same whether the body
		 * parses as an object or as an array.
		 */
		@Override
		public void onSuccess(JSONObject response) {
			dismissProgressDialog();
	    	((EditText)findViewById(R.id.editTextEmail)).setText("");
	    	((EditText)findViewById(R.id.editTextPassword)).setText("");
	    	((EditText)findViewById(R.id.editTextPassword2)).setText("");
	    	((EditText)findViewById(R.id.editText1)).setText("");
	    	((ImageView)findViewById(R.id.imageView1)).setImageBitmap(null);
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// With no focused view, a null token is passed rather than dereferencing a null view.
	    	imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	// The screen closes only on success. On failure it stays open with the fields still
	    	// filled.
	    	finish();
		}
		@Override
		public void onSuccess(JSONArray response) {
			dismissProgressDialog();
	    	((EditText)findViewById(R.id.editTextEmail)).setText("");
	    	((EditText)findViewById(R.id.editTextPassword)).setText("");
	    	((EditText)findViewById(R.id.editTextPassword2)).setText("");
	    	((EditText)findViewById(R.id.editText1)).setText("");
	    	((ImageView)findViewById(R.id.imageView1)).setImageBitmap(null);
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	finish();
		}
	    // on HTTP failure...
	    @Override 
	    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
	    	dismissProgressDialog();
	    	// User auth has expired, so clear the user account so that the user is prompted to log in next time
	    	if (statusCode == 403) {
	    		// Emptying user_account is what makes the next submit take the login path.
	    		Model.getInstance(SuggestWhiskyActivity.this).emptyTable(SuggestWhiskyActivity.this, "user_account", null, null);
	    		Toast.makeText(SuggestWhiskyActivity.this, "Auth error: you have been logged out. Please log in again.", Toast.LENGTH_LONG).show();
	    	}
	    	else if (responseBody != null) {
	    		// Any other failure shows its status and body. A failure with a null body shows
	    		// nothing.
	    		Toast.makeText(SuggestWhiskyActivity.this, "error code "+statusCode+" : "+responseBody, Toast.LENGTH_LONG).show();
	    	}
	    }
	}
	
	private void showProgressDialog() {
	    // The null check stops repeated submits from stacking a second dialog.
	    if (mProgressDialog == null) {
	      mProgressDialog = ProgressDialog.show(this, "", "Posting suggestion...");
	      // The user can cancel the dialog, but the request carries on, and its handler still
	      // calls dismissProgressDialog.
	      mProgressDialog.setCancelable(true);
	    }
	}
	
	private void dismissProgressDialog() {
	    if (mProgressDialog != null) {
	      mProgressDialog.dismiss();
	      // Resetting the field to null lets the next submit create a fresh dialog.
	      mProgressDialog = null;
	    }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The tracker start here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		// A screen view is signalled each time the activity becomes visible, not only when it is
		// first created.
		WFTrackingProxy.signalScreenViewed(this, "Suggest a Whisky");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
