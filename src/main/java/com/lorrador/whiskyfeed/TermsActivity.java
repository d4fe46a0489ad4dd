package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
		WebSettings s2 = wv.getSettings();
		s2.setLoadsImagesAutomatically(true);
		s2.setJavaScriptEnabled(true);
		s2.setSupportZoom(true);
		s2.setCacheMode(WebSettings.LOAD_DEFAULT);
		s2.setUserAgentString("");
		s2.setSupportMultipleWindows(false);
		s2.setJavaScriptCanOpenWindowsAutomatically(false);
		s2.setDatabaseEnabled(true);
		s2.setGeolocationEnabled(true);
		s2.setDomStorageEnabled(true);
		// The cookie sync manager must exist before the WebView uses cookies.
		CookieSyncManager.createInstance(this);
		
		// webviewclient for update progress bar...
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView handle a null URL itself.
				if (url == null) return false;
				if (url.startsWith("market://")) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				else if (url.startsWith("mailto:")) {
					String s = url.replaceFirst("mailto:", "");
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
					// Cases: EC, EB, ES, EBOD, and combos CB, CS, CBOD, BS, BBOD, SBOD
					/* CASE 1: EC */
					if (hasEmail&&hasEmailCC) theEmail = s.substring(posEmail,posEmailCC-posEmail);
					/* CASE 2: EB */
					else if (hasEmail&&hasEmailBCC) theEmail = s.substring(posEmail,posEmailBCC-posEmail);
					/* CASE 3: ES */
					else if (hasEmail&&hasSubject) theEmail = s.substring(posEmail,posSubject-posEmail);
					/* CASE 4: EBOD */
					else if (hasEmail&&hasBody) theEmail = s.substring(posEmail,posBody-posEmail);
					/* CASE 5: extract the whole email as there is no CC/BCC/subject/body */
					else if (hasEmail) theEmail = s;
					/* CASE 6: CB */
					if (hasEmailCC&&hasEmailBCC) theEmailCC = s.substring(posEmailCC,posEmailBCC);
					/* CASE 7: CS */
					else if (hasEmailCC&&hasSubject) theEmailCC = s.substring(posEmailCC,posSubject);
					/* CASE 8: CBOD */
					else if (hasEmailCC&&hasBody) theEmailCC = s.substring(posEmailCC,posBody);
					/* CASE 9: cc is last entry in url, extract to end */
					else if (hasEmailCC) theEmailCC = s.substring(posEmailCC);
					// The substring still starts with its own key, which is stripped here; the
					// same applies to bcc, subject and body below.
					theEmailCC = theEmailCC.replace("&cc=", "");
					/* CASE 10: BS */
					if (hasEmailBCC&&hasSubject) theEmailBCC = s.substring(posEmailBCC,posSubject);
					/* CASE 11: BBOD */
					else if (hasEmailBCC&&hasBody) theEmailBCC = s.substring(posEmailBCC,posBody);
					/* CASE 12: bcc is last entry in url, extract to end */
					else if (hasEmailBCC) theEmailBCC = s.substring(posEmailBCC);
					theEmailBCC = theEmailBCC.replace("&bcc=", "");
					/* CASE 13: SBOD */
					if (hasSubject&&hasBody) theSubject = s.substring(posSubject,posBody);
					/* CASE 14: subject is last entry in url, extract to end */
					else if (hasSubject) theSubject = s.substring(posSubject);
					theSubject = theSubject.replace("&subject=", "");
					/* CASE 15: body is last entry in url, extract to end */
					if (hasBody) theBody = s.substring(posBody);
					theBody = theBody.replace("&body=", "");
					// Replace special tokens: spaces and newlines
					theSubject = theSubject.replace("%20", " ");
					theBody = theBody.replace("%20", " ").replace("%0A", "\n");
					// Create the email intent
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{theEmail});
					if (hasEmailCC) emailIntent.putExtra(Intent.EXTRA_CC,new String[]{theEmailCC});
					if (hasEmailBCC) emailIntent.putExtra(Intent.EXTRA_BCC,new String[]{theEmailBCC});
					if (hasSubject) emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
					if (hasBody) emailIntent.putExtra(Intent.EXTRA_TEXT, theBody);
					view.getContext().startActivity(emailIntent);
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
				// The page's confirm() is resolved only by the OK or Cancel button.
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
						}).show();
				return true;
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback)
			{
				// Grants location to any requesting origin, but does not retain the grant (third
				// argument false).
				callback.invoke(origin,true,false);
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
