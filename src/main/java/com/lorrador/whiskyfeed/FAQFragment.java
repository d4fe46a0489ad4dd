package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;

/**
 * Shows the app's FAQ content page in the saved country's language, loaded once per view the way
 * TermsActivity loads the terms. Mail and app store links go to other apps, the rest open in WebViewActivity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FAQFragment extends Fragment {

	private boolean hasLoadedPage;

	/** The page parameter of the content URL. */
	protected String getPageName() {
		return "faq";
	}

	protected String getScreenName() {
		return "FAQs";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		if (container != null) {
			rootView = inflater.inflate(R.layout.simple_webview_layout, null);
			hasLoadedPage = false;

			WebView webView = (WebView) rootView.findViewById(R.id.webView1);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url == null) return false;
					if (url.startsWith("market://")) {
						try {
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							// No app on the device takes the link, so the page stays as it is.
						}
						return true;
					}
					if (url.startsWith("mailto:")) {
						// The site's mail links give every field after "&", the first as well; a standard
						// link starts them with "?"
						MailTo mail = MailTo.parse(url.replaceFirst("^(mailto:[^?&]*)&", "$1?"));
						Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail.getTo() });
						if (mail.getCc() != null) emailIntent.putExtra(Intent.EXTRA_CC, new String[] { mail.getCc() });
						if (mail.getHeaders().get("bcc") != null) emailIntent.putExtra(Intent.EXTRA_BCC, new String[] { mail.getHeaders().get("bcc") });
						if (mail.getSubject() != null) emailIntent.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
						if (mail.getBody() != null) emailIntent.putExtra(Intent.EXTRA_TEXT, mail.getBody());
						try {
							view.getContext().startActivity(emailIntent);
						} catch (ActivityNotFoundException e) {
							// No app on the device takes the link, so the page stays as it is.
						}
						return true;
					}
					startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (getActivity() != null) getActivity().setProgressBarIndeterminateVisibility(true);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (getActivity() != null) getActivity().setProgressBarIndeterminateVisibility(false);
				}
			});
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!hasLoadedPage) {
			String countryIso = getActivity().getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE).getString("lda_saved_countryiso", "GB");
			((WebView) getView().findViewById(R.id.webView1)).loadUrl(WFHttpClient.getImageUrl("v1/content?page=" + getPageName() + "&lang=" + countryIso));
			hasLoadedPage = true;
		}

		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.closeLeftDrawer();
		}
		WFTrackingProxy.signalScreenViewed(getActivity(), getScreenName());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) getActivity().setProgressBarIndeterminateVisibility(false);
	}
}
