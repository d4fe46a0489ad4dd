/*
 * Shows a country-specific page from the site inside an embedded WebView as one screen of the
 * app's main activity. onCreateView builds and configures the WebView, and onResume loads the page
 * the first time the view is shown. The page host comes from the country code saved in shared
 * preferences. Link taps are split three ways: store links and mail links go to other apps, and
 * every other link opens in WebViewActivity, so this screen stays on its own page. JavaScript
 * dialogs and location requests become native dialogs, and the activity's title-bar spinner tracks
 * page loading.
 */
package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;

/**
 * Lint would otherwise warn about the setJavaScriptEnabled(true) call below; the annotation
 * silences that warning for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LorraDorFragment extends Fragment {

    /**
     * True once onResume has loaded the home page into the current view; onCreateView sets it back
     * to false, so each newly built view gets exactly one initial load.
     */
    private boolean hasLoadedPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Stays null when there is no container, and then no WebView or clients are set up at all.
    	View rootView = null;
        if (container != null) {
            rootView = inflater.inflate(R.layout.simple_webview_layout, null);

            // A new view has an empty WebView, so the flag must be cleared here or onResume would
            // skip loading it.
            this.hasLoadedPage = false;       //Avoid reloading the home page if not needed.

            final WebView webView = (WebView) rootView.findViewById(R.id.webView1);

            // JavaScript, DOM storage, the database and geolocation are all switched on so the
            // site's scripts run as they would in a browser; scripts cannot open windows on their
            // own.
            WebSettings webSettings = webView.getSettings();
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

            // The cookie sync manager is set up for this context so the WebView's cookies can be
            // synced to storage.
            CookieSyncManager.createInstance(getActivity());


            webView.setWebViewClient(new WebViewClient(){

                // Always returns true for a non-null URL, so this WebView never navigates away
                // from the page it loaded first.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // A null URL is left to the WebView's default handling.
                    if (url == null) return false;

                    // Store links are handed to whatever app takes an ACTION_VIEW intent for them.
                    if (url.startsWith("market://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app on the device takes the link, so the page stays as it is.
                        }
                        // True marks the link as handled, so the WebView does not try to load the
                        // store link itself.
                        return true;
                    }

                    if (url.startsWith("mailto:")) {

                        // A standard link starts its fields with "?", the site's links with "&": read both alike.
                        String params = url.replaceFirst("mailto:", "").replaceFirst("^([^?&]*)\\?", "$1&");

                        String theEmail = "";
                        String theEmailCC = "";
                        String theEmailBCC = "";
                        String theSubject = "";
                        String theBody = "";

                        // The address is always read, from the start of params up to the first
                        // "&"; the other four fields are read only when their "&name=" marker is
                        // present.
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

                        // Each slice starts at its own marker and ends at the next "&" after it;
                        // "&" is appended to params so the last field ends at the string's end. In
                        // the example, the subject slice runs from 7 to 26 and is
                        // "&subject=Hi%20there".
                        if (hasEmailCC) theEmailCC = params.substring(posEmailCC, (params + "&").indexOf("&", posEmailCC + 1));

                        // The slice still begins with its marker, so the marker is stripped to
                        // leave only the value.
                        theEmailCC = theEmailCC.replace("&cc=", "");

                        if (hasEmailBCC) theEmailBCC = params.substring(posEmailBCC, (params + "&").indexOf("&", posEmailBCC + 1));

                        theEmailBCC = theEmailBCC.replace("&bcc=", "");

                        if (hasSubject) theSubject = params.substring(posSubject, (params + "&").indexOf("&", posSubject + 1));

                        theSubject = theSubject.replace("&subject=", "");

                        if (hasBody) theBody = params.substring(posBody, (params + "&").indexOf("&", posBody + 1));

                        theBody = theBody.replace("&body=", "");

                        // Only the subject and body are percent-decoded; the address, CC and BCC
                        // are passed on as they appear in the link.
                        theSubject = Uri.decode(theSubject);
                        theBody = Uri.decode(theBody);


                        // With the "message/rfc822" type, the chooser offers apps that send email.
                        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        // The recipient is always set, even when the address part is empty.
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

                        return true;
                    }

                    // Every other link opens in a separate WebViewActivity, which reads the
                    // address from the "url" extra.
                    startActivity(new Intent(getActivity(), WebViewActivity.class)
                            .putExtra("url", url));

                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    // The activity can be gone by the time a load event arrives, so the spinner is
                    // touched only while the fragment is attached.
                    if (LorraDorFragment.this.getActivity() != null) LorraDorFragment.this.getActivity().setProgressBarIndeterminateVisibility(true);
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    if (LorraDorFragment.this.getActivity() != null) LorraDorFragment.this.getActivity().setProgressBarIndeterminateVisibility(false);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                    // The result is confirmed as soon as the dialog is shown, so the script
                    // carries on without waiting for the tap on OK.
                    new AlertDialog.Builder(LorraDorFragment.this.getActivity())
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                    // Exactly one of OK, Cancel or dismissing the dialog resolves the result, and
                    // the script stays blocked until that happens.
                    new AlertDialog.Builder(LorraDorFragment.this.getActivity())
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
                    // With no activity there is nothing to build a dialog on, so the request is
                    // refused at once.
                    if (LorraDorFragment.this.getActivity() == null) {
                        callback.invoke(origin, false, false);
                        return;
                    }
                    // The dialog cannot be cancelled, so one of the two buttons always answers the
                    // callback; the last argument false means the choice is not remembered and the
                    // page asks again next time.
                    new AlertDialog.Builder(LorraDorFragment.this.getActivity())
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
        }

        // Null when onCreateView was called without a container.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page loads only once per view, so returning from WebViewActivity or from another
        // screen keeps the current page and its scroll position.
        if (!this.hasLoadedPage) {

            final WebView webView = (WebView) this.getView().findViewById(R.id.webView1);

            // The saved country code defaults to "GB" when none has been stored.
            SharedPreferences settings = getActivity().getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE);
            // The host is the localFqdn of the country that Model returns for the saved code; the
            // path and the "mobileapp=t" query are fixed.
            webView.loadUrl("http://" + Model.getInstance(getActivity()).getCountry(settings.getString("lda_saved_countryiso", "GB")).localFqdn + "/the-balvenie/?mobileapp=t");

            this.hasLoadedPage = true;
        }

        // The drawer is closed on every resume, whether or not the page was just loaded.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.closeLeftDrawer();

        // The screen view is reported under the name "The Balvenie" on every resume.
        WFTrackingProxy.signalScreenViewed(getActivity(), "The Balvenie");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Turns the spinner off in case a load was still running when the fragment stopped, since
        // onPageFinished would otherwise be the only thing that clears it.
        if (this.getActivity() != null) this.getActivity().setProgressBarIndeterminateVisibility(false);
    }
}
