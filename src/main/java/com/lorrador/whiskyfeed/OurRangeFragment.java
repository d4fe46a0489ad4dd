/*
 * Shows one web page in a WebView and sends every link the page follows out of it. Market links go
 * to another app, mailto links are parsed into an email send intent, and all other links open in
 * WebViewActivity. The chrome client replaces JavaScript alerts, confirms and location prompts
 * with native dialogs. Page start and finish turn the activity's indeterminate progress indicator
 * on and off. onCreateView clears hasLoadedPage and onResume sets it, so each new view loads the
 * page once, from a host chosen by the saved country code.
 */
package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;

@SuppressLint("SetJavaScriptEnabled")
public class OurRangeFragment extends Fragment {
	/**
	 * False after each onCreateView and true once onResume has started the load, so later resumes
	 * with the same view do not load the page again.
	 */
	private boolean hasLoadedPage;
	
	public OurRangeFragment() {
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays null when container is null, and then no WebView is configured here.
		View rootView = null;
		
		// Only build the view when there is a container to put it in.
		if (container != null) {
			// Inflate the standard layout which has a webview filling the whole layout
			rootView = inflater.inflate(R.layout.simple_webview_layout, null);
			
			// Reset because the newly inflated WebView starts empty, so onResume must load the
			// page into it even if an earlier view already did.
			hasLoadedPage = false;
			
			WebView wv = (WebView) rootView.findViewById(R.id.webView1);
			
			WebSettings settings = wv.getSettings();
			settings.setLoadsImagesAutomatically(true);
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
	    	settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    	settings.setUserAgentString("");
	    	settings.setSupportMultipleWindows(false);
	    	settings.setJavaScriptCanOpenWindowsAutomatically(false);
	    	// Local databases, geolocation and DOM storage are turned on for the page; location
	    	// requests reach onGeolocationPermissionsShowPrompt below.
	    	settings.setDatabaseEnabled(true);
	    	settings.setGeolocationEnabled(true);
	    	settings.setDomStorageEnabled(true);
	    	
	    	CookieSyncManager.createInstance(getActivity()); // Used so that persistent data for cookies is available
	    	
	        wv.setWebViewClient(new WebViewClient() { // Using a WebViewClient means that the activity will not load a device browser when we click a link from within the webview
	    		
	    		// Every branch returns true, so the WebView never leaves the loaded page; the
	    		// branches only choose which outside activity handles the URL.
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			// Checks here to see if the url was a link to Google Play. If so send user to the Play Store app
	    			if (url == null) return false; // this is a safety precaution: it should never be null anyway on OverrideUrl but just in case.
	    			if (url.startsWith("market://")) {
	    				try {
	    					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    				} catch (ActivityNotFoundException e) {
	    					// No app on the device takes the link, so the page stays as it is.
	    				}
	    				return true; // Returning true means that we have dealt with this link and the WV should do no further processing
	    			}
	
	    			// Checks to see if the url was an email
	    			if (url.startsWith("mailto:")) {
		    			final String key_cc = "&cc=";
		    			final String key_bcc = "&bcc=";
		    			final String key_sub = "&subject=";
		    			final String key_body = "&body=";
		    			
		    			// A standard link starts its fields with "?", the site's links with "&": read both alike.
		    			String mailtoData = url.replaceFirst("mailto:", "").replaceFirst("^([^?&]*)\\?", "$1&");
		    			String theEmail = "";
		    			String theEmailCC = "";
		    			String theEmailBCC = "";
		    			String theSubject = "";
		    			String theBody = "";
		    			
		    			// Start by checking whether or not we have found these fields in the string:
		    			Boolean hasEmail = true;
		    			// Each optional field counts as present only if its key, leading &
		    			// included, occurs; the address has no key and is always read from index
		    			// 0.
		    			Boolean hasEmailCC = mailtoData.contains(key_cc);
		    			Boolean hasEmailBCC = mailtoData.contains(key_bcc);
		    			Boolean hasSubject = mailtoData.contains(key_sub);
		    			Boolean hasBody = mailtoData.contains(key_body);
		    			
		    			// Now get the positions of any found arguments
		    			int posEmail = 0;
		    			int posEmailCC = 0;
		    			int posEmailBCC = 0;
		    			int posSubject = 0;
		    			int posBody = 0;
		    			
		    			if (hasEmailCC) {
		    				posEmailCC = mailtoData.indexOf(key_cc);
		    			}
		    			
		    			if (hasEmailBCC) {
		    				posEmailBCC = mailtoData.indexOf(key_bcc);
		    			}
		    			
		    			if (hasSubject) {
		    				posSubject = mailtoData.indexOf(key_sub);
		    			}
		    			
			    		if (hasBody) {
			    			posBody = mailtoData.indexOf(key_body);
		    			}
		    			
		    			// Now we get the data for each field, each running to the next "&" whatever their order:
		    			if (hasEmail) {
		    				theEmail = mailtoData.substring(posEmail, (mailtoData + "&").indexOf("&"));
		    			}
		    			
		    			if (hasEmailCC) {
		    				// Searching from pos + 1 skips the field's own leading & and stops at
		    				// the next & or the appended end marker; the replace below then strips
		    				// the key. In the example the subject slice is &subject=Hi%20there,
		    				// which becomes Hi%20there.
		    				theEmailCC = mailtoData.substring(posEmailCC, (mailtoData + "&").indexOf("&", posEmailCC + 1));
		    			}
		    			theEmailCC = theEmailCC.replace(key_cc, "");
		    			
		    			if (hasEmailBCC) {
		    				theEmailBCC = mailtoData.substring(posEmailBCC, (mailtoData + "&").indexOf("&", posEmailBCC + 1));
		    			}
		    			theEmailBCC = theEmailBCC.replace(key_bcc, "");
		    			
		    			if (hasSubject) {
		    				theSubject = mailtoData.substring(posSubject, (mailtoData + "&").indexOf("&", posSubject + 1));
		    			}
		    			theSubject = theSubject.replace(key_sub, "");
		    			
		    			if (hasBody) {
		    				theBody = mailtoData.substring(posBody, (mailtoData + "&").indexOf("&", posBody + 1));
		    			}
		    			theBody = theBody.replace(key_body, "");
		    			
		    			// undo the percent escapes (spaces, newlines and the rest)
		    			theSubject = Uri.decode(theSubject);
		    			theBody = Uri.decode(theBody);

		    			Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    			// The message/rfc822 type asks for apps that handle email messages.
		    			emailIntent.setType("message/rfc822");
		    			// The address extras expect String arrays, so each single value is
		    			// wrapped; extras are added only for fields found in the link.
		    			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {theEmail});
		    			if (hasEmailCC) emailIntent.putExtra(Intent.EXTRA_CC, new String[] {theEmailCC});
		    			if (hasEmailBCC) emailIntent.putExtra(Intent.EXTRA_BCC, new String[] {theEmailBCC});
		    			if (hasSubject) emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
		    			if (hasBody) emailIntent.putExtra(Intent.EXTRA_TEXT, theBody);
		    			
		    			try {
		    				view.getContext().startActivity(emailIntent);
		    			} catch (ActivityNotFoundException e) {
		    				// No app on the device takes the link, so the page stays as it is.
		    			}
			    		return true; // Returning true means that we have dealt with this link and the WV should do no further processing
	    			}
	    			
	    			// Now for all other urls:
	    			startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
	    			return true;
	    		}
	        	
	        	// getActivity() can be null once the fragment is detached, so the indicator is
	        	// touched only while an activity is present.
	        	public void onPageStarted(WebView view, String url, Bitmap favicon){
	        		if (getActivity() != null) {
	        			getActivity().setProgressBarIndeterminateVisibility(true);
	        		}
	            }
	        	
	        	public void onPageFinished(WebView view, String url){
	        		if (getActivity() != null) {
	        			getActivity().setProgressBarIndeterminateVisibility(false);
	        		}
	            }
	        });
	        
	        wv.setWebChromeClient(new WebChromeClient() {
		        
		        // The dialog only informs: the JsResult is confirmed at once, so the page's script
		        // goes on without waiting for OK.
		        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		        {
		              final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		          builder.setMessage(message)
		              .setPositiveButton("OK", null)
		              .show();
		          result.confirm();
		          return true;
		        };
		    
		        @Override
		        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

		            new AlertDialog.Builder(getActivity())
		            .setMessage(message)
		            .setPositiveButton("OK",
		                     new AlertDialog.OnClickListener() {
		                         public void onClick(DialogInterface arg0, int arg1) {
		                             result.confirm();
		                         }
		                     })
		            .setNegativeButton("Cancel",
		                     new AlertDialog.OnClickListener() {
		                         public void onClick(DialogInterface arg0, int arg1) {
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
		        
		        // Geolocation: the user decides for each request
		        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		            // Not cancelable, so the callback is invoked only through one of the two
		            // buttons; the final false means the choice is not retained and the next
		            // request prompts again.
		            new AlertDialog.Builder(getActivity())
		            .setMessage(origin + " would like to use your location.")
		            .setCancelable(false)
		            .setPositiveButton("Allow",
		                     new AlertDialog.OnClickListener() {
		                         public void onClick(DialogInterface arg0, int arg1) {
		                             callback.invoke(origin, true, false);
		                         }
		                     })
		            .setNegativeButton("Don't allow",
		                     new AlertDialog.OnClickListener() {
		                         public void onClick(DialogInterface arg0, int arg1) {
		                             callback.invoke(origin, false, false);
		                         }
		                     })
		            .show();
		        }
		    });
		}

		return rootView;
	}
	
	public void onResume() {
		super.onResume();
		View v = getView();
		// The host is the localFqdn of the country that matches the saved ISO code (GB if none is
		// saved), followed by the fixed path and the mobileapp=t query.
		if (!hasLoadedPage) {
			WebView browser = (WebView) v.findViewById(R.id.webView1);
			// get the country iso
			browser.loadUrl("http://" + Model.getInstance(getActivity()).getCountry(getActivity().getSharedPreferences("com.lorrador.whiskyfeed.preferences",Context.MODE_PRIVATE).getString("lda_saved_countryiso", "GB")).localFqdn + "/our-range/?mobileapp=t");
			hasLoadedPage = true;
		}
		if (getActivity() != null) {
			// The cast assumes the host activity is a MainActivity.
			MainActivity a = (MainActivity)getActivity();
			if (a != null) {
				a.closeLeftDrawer();
			}
		}
		// Log GA details
		WFTrackingProxy.signalScreenViewed(getActivity(), "Our Range");
	}
	
	/**
	 * Turns the indicator off in case a page load was still running when the fragment stopped.
	 */
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}
}
