/*
 * Shows one news article: it fills in the headline and source line, then puts the article body
 * into an asset HTML template and loads it into a WebView. The body comes from a stored
 * favourite's full text when one exists, and otherwise from a JSON request to the server. The
 * activity shares two fields between its steps. `articleBody` holds the loaded HTML so a text-size
 * change can reload it. `wvLayoutParams` holds the layout of the original WebView so
 * `setupWebView` can rebuild the view. Links in the page go out to the store, to an email app, or
 * to `WebViewActivity`, and the options menu toggles the bookmark, shares the link or changes the
 * text size.
 */
package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsArticle;
import com.lorrador.whiskyfeed.model.WFNewsFavourite;
import com.lorrador.whiskyfeed.widgets.TextSizeDialogFragment;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONObject;

/**
 * Also listens to `TextSizeDialogFragment`, which reports the chosen size through
 * `onFinishEditDialog`.
 */
public class NewsArticleDetailActivity extends ActionBarActivity implements TextSizeDialogFragment.TextSizeDialogListener {

	/**
	 * Looked up once in `onCreate`, and read by every handler afterwards.
	 */
	private WFNewsArticle mArticle;
	/**
	 * Copied from the WebView in the layout on the first `setupWebView` call, then given to each
	 * WebView built to replace it.
	 */
	private RelativeLayout.LayoutParams wvLayoutParams;
	/**
	 * The filled-in template HTML, kept so `onFinishEditDialog` can reload it into a new WebView;
	 * it stays null until a load succeeds.
	 */
	private String articleBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_article_detail);
		
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// The article id comes from the "article" intent extra, with -1 when the extra is missing.
		mArticle = Model.getInstance(this).getNewsArticle(getIntent().getIntExtra("article", -1));
		
		((TextView) findViewById(R.id.textViewHeadline)).setText(mArticle.title);
		((TextView) findViewById(R.id.textViewSource)).setText(mArticle.cacheSourceCountryDate);
		((TextView) findViewById(R.id.textViewSource)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		// The source line is a link only when the article has a source; otherwise the tap does
		// nothing.
		findViewById(R.id.textViewSource).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mArticle.source != null) {
					WFTrackingProxy.signalEvent(NewsArticleDetailActivity.this, "News - Article", "Source link tapped.",
							String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);
					startActivity(new Intent(NewsArticleDetailActivity.this, NewsSourceDetailActivity.class)
						.putExtra("source", mArticle.source.id));
				}
			}
		});

		// Must run before the body loads below, because both paths load into `R.id.webView1`.
		setupWebView();
		
		// The tracking event needs the source, but the full article still opens in
		// `WebViewActivity` without one.
		findViewById(R.id.buttonReadFull).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mArticle.source != null) WFTrackingProxy.signalEvent(NewsArticleDetailActivity.this, "News - Article", "Read Full Article tapped.",
						String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);
				startActivity(new Intent(NewsArticleDetailActivity.this, WebViewActivity.class)
					.putExtra("url", mArticle.url));
			}
		});

		WFNewsFavourite fav = Model.getInstance(this).getNewsFavouriteForArticle(mArticle.id);
		// Stored full text is used when it is non-empty and is not the literal text "null"; any
		// other case falls through to the server request.
		if ((fav != null) && (fav.fullText != null) && (fav.fullText.length() > 0) && (!fav.fullText.equals("null"))) { // Local
			try {
				InputStream input = getAssets().open("WFArticleTemplate.html");
				Reader r;
				r = new InputStreamReader(input, "UTF-8");
	
				StringBuilder sb = new StringBuilder();
				// Reads the template in 16384-char chunks until `read` returns -1 at the end of
				// the stream.
				char[] buffer = new char[16384];
	
				int len;
				while ((len = r.read(buffer)) > 0) {
					sb.append(buffer, 0, len);
				}
	
				r.close();
	
				// The template is a format string, so its placeholder takes the full text and any
				// literal percent sign in it must be written as %%.
				articleBody = String.format(sb.toString(), fav.fullText);
				((WebView) findViewById(R.id.webView1)).loadDataWithBaseURL(null, articleBody, "text/html", "UTF-8", null);
				if (mArticle.source != null) WFTrackingProxy.signalEvent(this, "News - Article", "Loaded.",
						String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);
			} catch (Exception e) {
				// A failed read or format leaves the WebView empty and `articleBody` null.
				e.printStackTrace();
			}
		} else { // Remote
			// Runs asynchronously, so `articleBody` is set only once `onSuccess` runs.
			WFHttpClient.getInstance(this).get("news/articles/" + mArticle.id + ".json", null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						InputStream input = getAssets().open("WFArticleTemplate.html");
						Reader r;
						r = new InputStreamReader(input, "UTF-8");
			
						StringBuilder sb = new StringBuilder();
						char[] buffer = new char[16384];
			
						int len;
						while ((len = r.read(buffer)) > 0) {
							sb.append(buffer, 0, len);
						}
			
						r.close();
						
						// `optString` gives an empty string when the response has no "body", which
						// still yields the bare template.
						articleBody = String.format(sb.toString(), response.optString("body"));
						((WebView) findViewById(R.id.webView1)).loadDataWithBaseURL(null, articleBody, "text/html", "UTF-8", null);
						if (mArticle.source != null) WFTrackingProxy.signalEvent(NewsArticleDetailActivity.this, "News - Article", "Loaded.",
								String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		WebView wv = (WebView)findViewById(R.id.webView1);
		// On the first call the view comes from the layout; after `onFinishEditDialog` removes it,
		// a new one is built and added to `relativeLayout1`.
		if (wv == null) {
			wv = new WebView(this);
			wv.setId(R.id.webView1);
			wv.setLayoutParams(wvLayoutParams);
			((RelativeLayout)findViewById(R.id.relativeLayout1)).addView(wv);
		} else {
			// Saves the layout's params here, on the first call, so a rebuilt view keeps the same
			// position.
			wvLayoutParams = (RelativeLayout.LayoutParams) wv.getLayoutParams();
		}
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
		
		// Sets up the cookie sync manager for the WebView's cookies.
		CookieSyncManager.createInstance(this);
		
		// Set current text size
		SharedPreferences prefs = this.getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE);
		// Stored sizes are 1, 2 and 3, with 2 when nothing is stored; any other value leaves the
		// WebView's own default.
		int fontSize = prefs.getInt("text_size", 2);
		switch (fontSize) {
			case 1:
				webSettings.setTextSize(TextSize.SMALLER);
				break;
			case 2:
				webSettings.setTextSize(TextSize.NORMAL);
				break;
			case 3:
				webSettings.setTextSize(TextSize.LARGER);
				break;
			default:
				break;
		}
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// Returning true keeps this WebView from loading the URL itself; a null URL
				// returns false, leaving it to the WebView.
				boolean result;
				
				// Hand app store and mailto links to other apps, open the rest in WebViewActivity
				if (url == null) {
					result = false;
				} else if (url.startsWith("market://")) {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No app on the device takes the link, so the page stays as it is.
					}
					// Returns true even when no app could open the link, so the article page stays
					// loaded.
					result = true;
				} else if (url.startsWith("mailto:")) {
					// A standard link starts its fields with "?", the site's links with "&": read both alike.
					String address = url.replaceFirst("mailto:", "").replaceFirst("^([^?&]*)\\?", "$1&");
					
					// The address part before the first "&" is always taken, even when it is
					// empty.
					Boolean hasEmail = true;
					Boolean hasEmailCC = address.contains("&cc=");
					Boolean hasEmailBCC = address.contains("&bcc=");
					Boolean hasSubject = address.contains("&subject=");
					Boolean hasBody = address.contains("&body=");
					
					int posEmail = 0;
					// The 0 used for an absent field is never read, because every substring below
					// is guarded by the matching has flag.
					int posEmailCC = hasEmailCC ? address.indexOf("&cc=") : 0;
					int posEmailBCC = hasEmailBCC ? address.indexOf("&bcc=") : 0;
					int posSubject = hasSubject ? address.indexOf("&subject=") : 0;
					int posBody = hasBody ? address.indexOf("&body=") : 0;
					
					String theEmail = "";
					String theEmailCC = "";
					String theEmailBCC = "";
					String theSubject = "";
					String theBody = "";
					
					// Each field runs to the next "&", in whatever order the link gives them.
					if (hasEmail) {
						theEmail = address.substring(posEmail, (address + "&").indexOf("&"));
					}
					
					if (hasEmailCC) {
						// Searching from one past the field's own "&" finds the next field or the
						// appended end "&". In the example above, the subject slice is
						// "&subject=Hi%20there".
						theEmailCC = address.substring(posEmailCC, (address + "&").indexOf("&", posEmailCC + 1));
					}
					// Strips the key so only the value is left; an absent field stays empty.
					theEmailCC = theEmailCC.replace("&cc=", "");
					
					if (hasEmailBCC) {
						theEmailBCC = address.substring(posEmailBCC, (address + "&").indexOf("&", posEmailBCC + 1));
					}
					theEmailBCC = theEmailBCC.replace("&bcc=", "");
					
					if (hasSubject) {
						theSubject = address.substring(posSubject, (address + "&").indexOf("&", posSubject + 1));
					}
					theSubject = theSubject.replace("&subject=", "");
					
					if (hasBody) {
						theBody = address.substring(posBody, (address + "&").indexOf("&", posBody + 1));
					}
					theBody = theBody.replace("&body=", "");

					// Every percent escape is decoded, %20 and %0A among them.
					theSubject = Uri.decode(theSubject);
					// Continuing the example, the subject becomes "Hi there" and the body "x".
					theBody = Uri.decode(theBody);
					
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// This MIME type asks for apps that handle email messages.
					emailIntent.setType("message/rfc822");
					// The address extras take arrays, so each single address is wrapped in one.
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ theEmail });
					// Optional extras are added only when the link carried that field.
					if (hasEmailCC) emailIntent.putExtra(Intent.EXTRA_CC, new String[]{ theEmailCC });
					if (hasEmailBCC) emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{ theEmailBCC });
					if (hasSubject) emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
					if (hasBody) emailIntent.putExtra(Intent.EXTRA_TEXT, theBody);
					
					try {
						view.getContext().startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						// No app on the device takes the link, so the page stays as it is.
					}
					
					result = true;
				} else {
					// Every other link opens in `WebViewActivity`, so this WebView keeps showing
					// the article.
					startActivity(new Intent(NewsArticleDetailActivity.this, WebViewActivity.class)
							.putExtra("url", url));
					result = true;
				}
		
				return result;
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(NewsArticleDetailActivity.this);
				
				builder.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
				// Confirmed at once, so the page's script goes on without waiting for the user to
				// dismiss the dialog.
				result.confirm();
				
				return true;
			};
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(NewsArticleDetailActivity.this);
				
				builder.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						result.confirm();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						result.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.show();
				
				// Returning true tells the WebView this handler owns `result`; the page waits
				// until OK, Cancel or a dismissal answers it.
				return true;
			};
			@Override public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(NewsArticleDetailActivity.this);
				
				builder.setMessage(origin + " would like to use your location.")
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// The last argument false means the choice is not retained, so the origin
						// asks again next time.
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) { 
						callback.invoke(origin, false, false);
					}
				})
				.show();
			}
		});
	}

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu so the bookmark icon matches the favourite state currently in `Model`.
        supportInvalidateOptionsMenu();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_text_size:
				FragmentManager fm = getSupportFragmentManager();
				TextSizeDialogFragment f = new TextSizeDialogFragment(findViewById(R.id.action_text_size));
				f.show(fm, "fragment_textsize");
				// Assigned so the chosen size reaches `onFinishEditDialog`.
				f.dialogListener = this;
				return true;
			case R.id.action_favourite:
				WFNewsFavourite fav = Model.getInstance(this).getNewsFavouriteForArticle(mArticle.id);
				// A favourite record can exist with `isFavourite` false, and then the tap turns
				// the bookmark on.
				if ((fav != null) && (fav.isFavourite)) {
					if (mArticle.source != null) WFTrackingProxy.signalEvent(this, "News - Article", "Bookmark turned off",
							String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);
					Model.getInstance(this).setArticleIsNotFavourite(mArticle.id);
				}
				else {
					if (mArticle.source != null) WFTrackingProxy.signalEvent(this, "News - Article", "Bookmark turned on",
							String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);
					
					// Keeps the id returned by `Model` on the article.
					mArticle.favouriteId = Model.getInstance(this).setArticleIsFavourite(this, mArticle.id);
				}
				// Re-runs `onCreateOptionsMenu` so the icon flips to match the new state.
				supportInvalidateOptionsMenu();
				return true;
			case R.id.action_share:
				if (mArticle.source != null) WFTrackingProxy.signalEvent(this, "News - Article", "Share button tapped.",
						String.format("%s (%s) - %s", mArticle.source.name, mArticle.source.countryCode, mArticle.title), 0);

				String shareBody = mArticle.url;
				// Shares the title as the subject and the article URL as the text, through a
				// system chooser.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mArticle.title);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share using"));
				return true;
		}
		// Returns false for ids not handled here.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_article_detail, menu);
		WFNewsFavourite fav = Model.getInstance(this).getNewsFavouriteForArticle(mArticle.id);
		// The icon follows the same favourite test as the toggle, so the two agree.
		if ((fav != null) && (fav.isFavourite)) {
			menu.findItem(R.id.action_favourite).setIcon(R.drawable.icon_save_on);
		} else {
			menu.findItem(R.id.action_favourite).setIcon(R.drawable.icon_save_off);
		}

		return true;
	}
	
	@Override
	public void onFinishEditDialog(int textSize) {
		
		// Store new font size
	    SharedPreferences.Editor editor = this.getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE).edit();
	    editor.putInt("text_size", textSize);
	    // Written synchronously, so the `setupWebView` call below already reads the new size.
	    editor.commit();

	    // Change WebView instance to reset WebSettings
		WebView oldWebView = (WebView) findViewById(R.id.webView1);
		((ViewManager)oldWebView.getParent()).removeView(oldWebView);
		// After removal `findViewById` returns null, which makes `setupWebView` build a new view
		// with the saved layout params.
		oldWebView.destroy();
		setupWebView();

		// Apply the new text size and reload the HTML
	    String newFontSizePrettyPrinted = "";
	    // Sizes outside 1 to 3 change nothing and send an empty label to tracking.
	    switch (textSize) {
			case 1:
				((WebView) findViewById(R.id.webView1)).getSettings().setTextSize(TextSize.SMALLER);
				newFontSizePrettyPrinted = "Smaller";
				break;
			case 2:
				((WebView) findViewById(R.id.webView1)).getSettings().setTextSize(TextSize.NORMAL);
				newFontSizePrettyPrinted = "Normal";
				break;
			case 3:
				((WebView) findViewById(R.id.webView1)).getSettings().setTextSize(TextSize.LARGER);
				newFontSizePrettyPrinted = "Bigger";
				break;
			default:
				break;
		}
		((WebView) findViewById(R.id.webView1)).loadDataWithBaseURL(null, articleBody, "text/html", "UTF-8", null);
		WFTrackingProxy.signalEvent(NewsArticleDetailActivity.this, "News - Article", "Font size changed.", newFontSizePrettyPrinted, 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with `activityStop` in `onStop`.
		EasyTracker.getInstance(this).activityStart(this);
		
		// Records the screen view each time the activity becomes visible.
		WFTrackingProxy.signalScreenViewed(this, "News - Article");
	}
  
	@Override
	public void onStop() {
		super.onStop();
		// Ends the tracking session that `onStart` began.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
