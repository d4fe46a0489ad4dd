/*
 * Full-screen in-app browser for a single address passed in the "url" intent extra, with back,
 * forward and reload buttons over a WebView. onCreate configures the WebView and its two clients,
 * wires the buttons and finally loads the address. Store links and mail links go to other apps,
 * and all other links load in place, unlike in LorraDorFragment. Page-load callbacks drive the
 * progress bar and the forward button's icon, and onBackPressed walks the WebView history before
 * closing the activity. Google Analytics' EasyTracker is told when the activity starts and stops.
 */
package com.lorrador.whiskyfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The only way in is an intent whose "url" extra holds the address to show, as LorraDorFragment
 * builds it.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar must be removed before setContentView, because Android rejects window
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web_view);

        final WebView webView = (WebView) findViewById(R.id.webView1);

        // Unlike the fragment, this page is laid out at its own viewport width and zoomed out to
        // fit, and pinch-zoom controls are offered.
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUserAgentString("");
        webSettings.setSupportMultipleWindows(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The cookie sync manager is set up for this context so the WebView's cookies can be
        // synced to storage.
        CookieSyncManager.createInstance(this);


        webView.setWebViewClient(new WebViewClient() {

            // Returns true only for store and mail links, which other apps handle. Every other URL
            // returns false, so the WebView loads it itself and it joins the history used by the
            // back and forward buttons.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean replyValue = false;

                if (url == null) {
                    // A null URL is left to the WebView's default handling.
                    replyValue = false;
                } else if (url.startsWith("market://")) {
                    // Store links are handed to whatever app takes an ACTION_VIEW intent for them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device takes the link, so the page stays as it is.
                    }
                    replyValue = true;
                }
                else if (url.startsWith("mailto:")) {

                    // A standard link starts its fields with "?", the site's links with "&": read both alike.
                    String params = url.replaceFirst("mailto:", "").replaceFirst("^([^?&]*)\\?", "$1&");

                    String theEmail = "";
                    String theEmailCC = "";
                    String theEmailBCC = "";
                    String theSubject = "";
                    String theBody = "";

                    // The address is always read, from the start of params up to the first "&";
                    // the other four fields are read only when their "&name=" marker is present.
                    Boolean hasEmail = true;
                    Boolean hasEmailCC = params.contains("&cc=");
                    Boolean hasEmailBCC = params.contains("&bcc=");
                    Boolean hasSubject = params.contains("&subject=");
                    Boolean hasBody = params.contains("&body=");

                    int posEmail = 0;

                    int posEmailCC = 0;
                    if (hasEmailCC) posEmailCC = params.indexOf("&cc=");

                    int posEmailBCC = 0;
                    if (hasEmailBCC) posEmailBCC = params.indexOf("&bcc=");

                    int posSubject = 0;
                    if (hasSubject) posSubject = params.indexOf("&subject=");

                    int posBody = 0;
                    if (hasBody) posBody = params.indexOf("&body=");

                    // Each field runs to the next "&", in whatever order the link gives them.
                    if (hasEmail) theEmail = params.substring(posEmail, (params + "&").indexOf("&"));

                    if (hasEmailCC) theEmailCC = params.substring(posEmailCC, (params + "&").indexOf("&", posEmailCC + 1));

                    // The slice still begins with its marker, so the marker is stripped to leave
                    // only the value.
                    theEmailCC = theEmailCC.replace("&cc=", "");

                    if (hasEmailBCC) theEmailBCC = params.substring(posEmailBCC, (params + "&").indexOf("&", posEmailBCC + 1));

                    theEmailBCC = theEmailBCC.replace("&bcc=", "");

                    if (hasSubject) theSubject = params.substring(posSubject, (params + "&").indexOf("&", posSubject + 1));

                    theSubject = theSubject.replace("&subject=", "");

                    if (hasBody) theBody = params.substring(posBody, (params + "&").indexOf("&", posBody + 1));

                    theBody = theBody.replace("&body=", "");

                    // Only the subject and body are percent-decoded; the address, CC and BCC are
                    // passed on as they appear in the link.
                    theSubject = Uri.decode(theSubject);
                    theBody = Uri.decode(theBody);


                    // With the "message/rfc822" type, the chooser offers apps that send email.
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{theEmail});

                    if (hasEmailCC) emailIntent.putExtra(Intent.EXTRA_CC, new String[]{theEmailCC});
                    if (hasEmailBCC) emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{theEmailBCC});
                    if (hasSubject) emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
                    if (hasBody) emailIntent.putExtra(Intent.EXTRA_TEXT, theBody);

                    try {
                        view.getContext().startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device takes the link, so the page stays as it is.
                    }

                    replyValue = true;
                }
                else replyValue = false;

                return replyValue;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Shown while a page loads; onPageFinished hides it with INVISIBLE, which keeps
                // its space in the layout.
                WebViewActivity.this.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

                // The forward icon is chosen from canGoForward at both the start and the end of a
                // load, so its look follows the WebView history.
                if (view.canGoForward()) {
                    ((ImageButton)WebViewActivity.this.findViewById(R.id.imageButtonWebForward)).setImageResource(R.drawable.icon_forwards);
                } else {
                    ((ImageButton)WebViewActivity.this.findViewById(R.id.imageButtonWebForward)).setImageResource(R.drawable.icon_forwards_white);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Hides the progress bar and refreshes the forward icon once the load is done.
                WebViewActivity.this.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);

                if (view.canGoForward()) {
                    ((ImageButton)WebViewActivity.this.findViewById(R.id.imageButtonWebForward)).setImageResource(R.drawable.icon_forwards);
                } else {
                    ((ImageButton)WebViewActivity.this.findViewById(R.id.imageButtonWebForward)).setImageResource(R.drawable.icon_forwards_white);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                // The result is confirmed as soon as the dialog is shown, so the script carries on
                // without waiting for the tap on OK.
                new AlertDialog.Builder(WebViewActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                // Exactly one of OK, Cancel or dismissing the dialog resolves the result, and the
                // script stays blocked until that happens.
                new AlertDialog.Builder(WebViewActivity.this)
                        .setMessage(message)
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
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The dialog cannot be cancelled, so one of the two buttons always answers the
                // callback; the last argument false means the choice is not remembered and the
                // page asks again on its next request.
                new AlertDialog.Builder(WebViewActivity.this)
                        .setMessage(origin + " would like to use your location.")
                        .setCancelable(false)
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });

        // The on-screen back button behaves like onBackPressed: it goes back in history and closes
        // the activity only when no earlier page is left.
        findViewById(R.id.imageButtonWebBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WebView wv = (WebView) WebViewActivity.this.findViewById(R.id.webView1);

                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    WebViewActivity.this.finish();
                }
            }
        });

        // Does nothing when there is no page ahead, which matches the white forward icon set by
        // the page callbacks.
        findViewById(R.id.imageButtonWebForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebView wv = (WebView) WebViewActivity.this.findViewById(R.id.webView1);

                if (wv.canGoForward()) {
                    wv.goForward();
                }
            }
        });

        // Reloads whatever page the WebView currently shows.
        findViewById(R.id.imageButtonWebReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebView wv = (WebView) WebViewActivity.this.findViewById(R.id.webView1);
                wv.reload();
            }
        });

        ((WebView) this.findViewById(R.id.webView1)).loadUrl(this.getIntent().getStringExtra("url"));
    }

    /**
     * The system back key moves back through pages loaded in this WebView before it leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {

        WebView wv = (WebView) WebViewActivity.this.findViewById(R.id.webView1);

        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            WebViewActivity.this.finish();
        }
    }

    /**
     * EasyTracker is told when the activity becomes visible; the onStop call below closes that
     * pair.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Pairs with activityStart in onStart, so the tracker sees the activity stop each time it
     * leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
