package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrador.whiskyfeed.http.WFHttpClient;

/**
 * Shows the user the Ts&Cs
 */
public class TermsActivity extends ActionBarActivity {

	/**
	 * Makes the terms page load once per activity instance instead of on every resume.
	 */
	private boolean hasLoadedPage;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_terms);
		
		// Set the default font of the actionbar
		CharSequence title = getTitle();
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypefaceSpan("serif"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		getSupportActionBar().setIcon(R.color.transparent);

		// Set webview style/behaviour
		hasLoadedPage = false;
		final WebView wv = (WebView)findViewById(R.id.webView1);
		WebSettings webSettings = wv.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setUserAgentString("");
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// The cookie sync manager must exist before the WebView uses cookies.
		CookieSyncManager.createInstance(this);
		
		// webviewclient for update progress bar...
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView handle a null URL itself.
				if (url == null) return false;
				if (url.startsWith("market://")) {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No app on the device takes the link, so the page stays as it is.
					}
					return true;
				}
				else if (url.startsWith("mailto:")) {
					// A standard link starts its fields with "?", the site's links with "&": read both alike.
					String s = url.replaceFirst("mailto:", "").replaceFirst("^([^?&]*)\\?", "$1&");
					String theEmail = "";
					String theEmailCC = "";
					String theEmailBCC = "";
					String theSubject = "";
					String theBody = "";
					Boolean hasEmail = true; // if this were public then would need check if it exists
					Boolean hasEmailCC = s.contains("&cc=");
					Boolean hasEmailBCC = s.contains("&bcc=");
					Boolean hasSubject = s.contains("&subject=");
					Boolean hasBody = s.contains("&body=");
					int posEmail = 0; // if this were public then would need check if it exists
					int posEmailCC = 0;
					int posEmailBCC = 0;
					int posSubject = 0;
					int posBody = 0;
					if (hasEmailCC) posEmailCC = s.indexOf("&cc=");
					if (hasEmailBCC) posEmailBCC = s.indexOf("&bcc=");
					if (hasSubject) posSubject = s.indexOf("&subject=");
					if (hasBody) posBody = s.indexOf("&body=");
					// Each field runs to the next "&", in whatever order the link gives them.
					if (hasEmail) theEmail = s.substring(posEmail,(s + "&").indexOf("&"));
					if (hasEmailCC) theEmailCC = s.substring(posEmailCC,(s + "&").indexOf("&",posEmailCC+1));
					// The substring still starts with its own key, which is stripped here; the
					// same applies to bcc, subject and body below.
					theEmailCC = theEmailCC.replace("&cc=", "");
					if (hasEmailBCC) theEmailBCC = s.substring(posEmailBCC,(s + "&").indexOf("&",posEmailBCC+1));
					theEmailBCC = theEmailBCC.replace("&bcc=", "");
					if (hasSubject) theSubject = s.substring(posSubject,(s + "&").indexOf("&",posSubject+1));
					theSubject = theSubject.replace("&subject=", "");
					if (hasBody) theBody = s.substring(posBody,(s + "&").indexOf("&",posBody+1));
					theBody = theBody.replace("&body=", "");
					// Undo the link's percent escapes, such as %20 for a space and %0A for a newline
					theSubject = Uri.decode(theSubject);
					theBody = Uri.decode(theBody);
					// Create the email intent
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{theEmail});
					if (hasEmailCC) emailIntent.putExtra(Intent.EXTRA_CC,new String[]{theEmailCC});
					if (hasEmailBCC) emailIntent.putExtra(Intent.EXTRA_BCC,new String[]{theEmailBCC});
					if (hasSubject) emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
					if (hasBody) emailIntent.putExtra(Intent.EXTRA_TEXT, theBody);
					try {
						view.getContext().startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes the link, so the page stays as it is.
					}
					return true;
				}
				else {
					// Every other link opens in WebViewActivity, so the terms page itself never
					// navigates away.
					startActivity(new Intent(TermsActivity.this,WebViewActivity.class).putExtra("url", url));
					return true;
				}
			}
			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
			{
				TermsActivity.this.setProgressBarIndeterminateVisibility(true);
			}
			@Override
			public void onPageFinished(android.webkit.WebView view, String url)
			{
				TermsActivity.this.setProgressBarIndeterminateVisibility(false);
			}
		});
		// Javascript pass-through
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// The alert is confirmed at once, so the page's script does not wait for the
				// dialog to close.
				new AlertDialog.Builder(TermsActivity.this).setMessage(message).setPositiveButton("OK", null).show();
				result.confirm();
				return true;
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				// The page's confirm() is resolved by the OK or Cancel button; a dismissed dialog
				// counts as Cancel.
				new AlertDialog.Builder(TermsActivity.this).setMessage(message)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which) {
								result.confirm();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which) {
								result.cancel();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).show();
				return true;
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,final GeolocationPermissions.Callback callback)
			{
				// The user decides for each request; the answer is not retained (third argument false).
				new AlertDialog.Builder(TermsActivity.this).setMessage(origin + " would like to use your location.")
						.setCancelable(false)
						.setPositiveButton("Allow", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which) {
								callback.invoke(origin,true,false);
							}
						}).setNegativeButton("Don't allow", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which) {
								callback.invoke(origin,false,false);
							}
						}).show();
			}

		});
	}
	
	/**
	 * onResume: load the webview
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Load the terms page once
		if (!hasLoadedPage) {
			((WebView)findViewById(R.id.webView1)).loadUrl(WFHttpClient.getImageUrl("v1/content?page=terms&lang="+getSharedPreferences("com.lorrador.whiskyfeed.preferences",MODE_PRIVATE).getString("lda_saved_countryiso", "GB")));
			hasLoadedPage = true;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// Hides the spinner so it does not stay on if a load was still running when the screen
		// stopped.
		setProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
}
