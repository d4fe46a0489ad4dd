package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
	private boolean hasLoadedPage;
	
	public OurRangeFragment() {
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		
		// Only build the view when there is a container to put it in.
		if (container != null) {
			// Inflate the standard layout which has a webview filling the whole layout
			rootView = inflater.inflate(R.layout.simple_webview_layout, null);
			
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
	    	settings.setDatabaseEnabled(true);
	    	settings.setGeolocationEnabled(true);
	    	settings.setDomStorageEnabled(true);
	    	
	    	CookieSyncManager.createInstance(getActivity()); // Used so that persistent data for cookies is available
	    	
	        wv.setWebViewClient(new WebViewClient() { // Using a WebViewClient means that the activity will not load a device browser when we click a link from within the webview
	    		
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			// Checks here to see if the url was a link to Google Play. If so send user to the Play Store app
	    			if (url == null) return false; // this is a safety precaution: it should never be null anyway on OverrideUrl but just in case.
	    			if (url.startsWith("market://")) {
	    				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    				return true; // Returning true means that we have dealt with this link and the WV should do no further processing
	    			}
	
	    			// Checks to see if the url was an email
	    			if (url.startsWith("mailto:")) {
		    			final String key_cc = "&cc=";
		    			final String key_bcc = "&bcc=";
		    			final String key_sub = "&subject=";
		    			final String key_body = "&body=";
		    			
		    			String mailtoData = url.replaceFirst("mailto:", "");
		    			String theEmail = "";
		    			String theEmailCC = "";
		    			String theEmailBCC = "";
		    			String theSubject = "";
		    			String theBody = "";
		    			
		    			// Start by checking whether or not we have found these fields in the string:
		    			Boolean hasEmail = true;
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
		    			
		    			// Now we get the data for each field:
		    			if (hasEmail && hasEmailCC) {
		    				theEmail = mailtoData.substring(posEmail, posEmailCC);
		    			} else if (hasEmail && hasEmailBCC) {
		    				theEmail = mailtoData.substring(posEmail, posEmailBCC);
		    			} else if (hasEmail && hasSubject) {
		    				theEmail = mailtoData.substring(posEmail, posSubject);
		    			} else if (hasEmail && hasBody) {
		    				theEmail = mailtoData.substring(posEmail, posBody);
		    			} else if (hasEmail) {
		    				theEmail = mailtoData;
		    			}
		    			
		    			if (hasEmailCC && hasEmailBCC) {
		    				theEmailCC = mailtoData.substring(posEmailCC, posEmailBCC);
		    			} else if (hasEmailCC && hasSubject) {
		    				theEmailCC = mailtoData.substring(posEmailCC, posSubject);
		    			} else if (hasEmailCC && hasBody) {
		    				theEmailCC = mailtoData.substring(posEmailCC, posBody);
		    			} else if (hasEmailCC) {
		    				theEmailCC = mailtoData.substring(posEmailCC);
		    			}
		    			theEmailCC = theEmailCC.replace(key_cc, "");
		    			
		    			if (hasEmailBCC && hasSubject) {
		    				theEmailBCC = mailtoData.substring(posEmailBCC, posSubject);
		    			} else if (hasEmailBCC && hasBody) {
		    				theEmailBCC = mailtoData.substring(posEmailBCC, posBody);
		    			} else if (hasEmailBCC) {
		    				theEmailBCC = mailtoData.substring(posEmailBCC);
		    			}
		    			theEmailBCC = theEmailBCC.replace(key_bcc, "");
		    			
		    			if (hasSubject && hasBody) {
		    				theSubject = mailtoData.substring(posSubject, posBody);
		    			} else if (hasSubject) {
		    				theSubject = mailtoData.substring(posSubject);
		    			}
		    			theSubject = theSubject.replace(key_sub, "");
		    			
		    			if (hasBody) {
		    				theBody = mailtoData.substring(posBody);
		    			}
		    			theBody = theBody.replace(key_body, "");
		    			
		    			// fix the spaces
		    			theSubject = theSubject.replace("%20"," ");
		    			theBody = theBody.replace("%20"," ").replace("%0A", "\n");
	
		    			Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    			emailIntent.setType("message/rfc822");
		    			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {theEmail});
		    			if (hasEmailCC) emailIntent.putExtra(Intent.EXTRA_CC, new String[] {theEmailCC});
		    			if (hasEmailBCC) emailIntent.putExtra(Intent.EXTRA_BCC, new String[] {theEmailBCC});
		    			if (hasSubject) emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
		    			if (hasBody) emailIntent.putExtra(Intent.EXTRA_TEXT, theBody);
		    			
		    			view.getContext().startActivity(emailIntent);
			    		return true; // Returning true means that we have dealt with this link and the WV should do no further processing
	    			}
	    			
	    			// Now for all other urls:
	    			startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
	    			return true;
	    		}
	        	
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
		            .show();
		            return true;
		        }
		        
		        // Geolocation
		        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		            callback.invoke(origin, true, false);
		        }
		    });
		}

		return rootView;
	}
	
	public void onResume() {
		super.onResume();
		View v = getView();
		if (!hasLoadedPage) {
			WebView browser = (WebView) v.findViewById(R.id.webView1);
			// get the country iso
			browser.loadUrl("http://" + Model.getInstance(getActivity()).getCountry(getActivity().getSharedPreferences("com.lorrador.whiskyfeed.preferences",Context.MODE_PRIVATE).getString("lda_saved_countryiso", "GB")).localFqdn + "/our-range/?mobileapp=t");
			hasLoadedPage = true;
		}
		if (getActivity() != null) {
			MainActivity a = (MainActivity)getActivity();
			if (a != null) {
				a.closeLeftDrawer();
			}
		}
		// Log GA details
		WFTrackingProxy.signalScreenViewed(getActivity(), "Our Range");
	}
	
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}
}
