/*
 * Shows a two-tab news screen: the first radio button lists stored articles and fetches more from
 * the server, and the second lists bookmarked articles with an edit mode. setupListView swaps the
 * list adapter, empty text, footer and pull mode to match the checked tab, then resets the options
 * menu so onCreateOptionsMenu can prune it for that tab. fetchArticles requests a page of
 * articles, either the newest or those older than the last row shown, stores each one through
 * Model, then reloads the full stored list into the adapter. The isLoading flag and the single
 * progress dialog are shared by the scroll listener, the pull listener and the request callbacks.
 */
package com.lorrador.whiskyfeed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFNewsArticle;
import com.lorrador.whiskyfeed.model.WFNewsFavourite;
import com.lorrador.whiskyfeed.model.WFNewsSource;
import com.lorrador.whiskyfeed.widgets.NewsArticleAdapter;
import com.lorrador.whiskyfeed.widgets.NewsBookmarksAdapter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

	/**
	 * Set while an article request runs so the scroll listener does not start another;
	 * fetchArticles and onScroll set it, and the success and failure callbacks clear it.
	 */
	private boolean isLoading = false;
	/**
	 * Footer row with a spinner under the article list; it is shown on the all-articles tab and
	 * hidden on the bookmarks tab.
	 */
	private View loadingFooterView;
	/**
	 * The one open loading dialog, or null when none is showing.
	 */
	private ProgressDialog mProgressDialog;
	
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without a container no view is built and null is returned, so none of the listeners
    	// below are set.
    	View root = null;
    	if (container != null) {
        	root = inflater.inflate(R.layout.news, null);
        	// The footer is inflated once and added to the inner list as a non-selectable row, so
        	// taps on it do not reach onItemClick.
        	this.loadingFooterView = inflater.inflate(R.layout.loading_footer_view, null);
        	this.loadingFooterView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        	this.loadingFooterView.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.GONE);
        	((PullToRefreshListView)root.findViewById(R.id.listView1)).getRefreshableView().addFooterView(this.loadingFooterView, null, false);
        	
        	// Lets this fragment add its own action bar items through onCreateOptionsMenu.
        	setHasOptionsMenu(true);
        	((RadioGroup)root.findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Switching tabs rebuilds the adapter, empty text and menu for the newly
					// checked button.
					NewsFragment.this.setupListView(getView());
				}
			});
        	
        	((PullToRefreshListView)root.findViewById(R.id.listView1)).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		        	WFTrackingProxy.signalEvent(getActivity(), "News (All)", "Pulled down to refresh.", null, 0L);
					// The refresh view's parent is used as the root to find the list, and true
					// forces a fresh first page behind the progress dialog.
					fetchArticles((View) refreshView.getParent(), true);
				}
			});
    	}
        return root;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Closes the navigation drawer after 100 ms; by then the fragment may be detached, so a
    	// null activity is skipped.
    	new Handler().postDelayed(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.closeLeftDrawer();
                }
            }
    	}, 100);
    	// The adapter is rebuilt from stored data before any network fetch, so saved articles show
    	// at once.
    	setupListView(getView());
    	// Only the all-articles tab fetches on resume; bookmarks come from local storage.
    	if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio0) {
        	WFTrackingProxy.signalScreenViewed(getActivity(), "News (All)");
        	fetchArticles(getView(), true);
    	}
    }

    private void setupListView(View v) {
    	// With no view there is nothing to set up, but the menu is still invalidated.
    	if (v == null) {
    		getActivity().supportInvalidateOptionsMenu();
    		return;
    	}

    	ListView lv = ((PullToRefreshListView)v.findViewById(R.id.listView1)).getRefreshableView();
    	lv.setEmptyView(v.findViewById(R.id.emptyView0));
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	WFNewsArticle article = null;
    	    	
    	        switch (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId()) {
        	    	case R.id.radio0:
        	    		// Positions count one header row ahead of the wrapped adapter's items, so
        	    		// 1 is subtracted: the first article, at position 1, is item 0.
        	    		article = (WFNewsArticle) ((NewsArticleAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position - 1);
        	    		// The tracking event is sent only when the article has a source, since its
        	    		// name and country code go into the label.
        	    		if (article.source != null) WFTrackingProxy.signalEvent(getActivity(), "News (All)", "Article tapped.", String.format("%s (%s) - %s", article.source.name, article.source.countryCode, article.title), 0L);
        	    		break;
        	    	case R.id.radio1:
        	    		// Bookmark rows hold a WFNewsFavourite, and its article is opened the same
        	    		// way.
        	    		article = ((WFNewsFavourite)((NewsBookmarksAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position - 1)).article;
        	    		if (article.source != null) WFTrackingProxy.signalEvent(getActivity(), "News (Bookmarked)", "Article tapped.", String.format("%s (%s) - %s", article.source.name, article.source.countryCode, article.title), 0L);
        	    		break;
        	    }
    	        // Only the article id is put in the intent, under the key "article".
    	        getActivity().startActivity(new Intent(getActivity(), NewsArticleDetailActivity.class).putExtra("article", article.id));
    	    }
    	});
    	
    	switch (((RadioGroup)v.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId()) {
	    	case R.id.radio0:
	    		// All-articles tab: lists stored articles, shows the loading footer and allows
	    		// pull from the top to refresh.
	    		lv.setAdapter(new NewsArticleAdapter(getActivity(), Model.getInstance(getActivity()).getAllNewsArticles(getActivity(), true, true)));
	    		getActivity().supportInvalidateOptionsMenu();
	    		loadingFooterView.setVisibility(View.VISIBLE);
	    		((TextView)v.findViewById(R.id.emptyView0)).setText("There are no articles to show. Please enable one or more sources in News Sources.\n\n\n\n\n\n");
	    		((PullToRefreshListView)getView().findViewById(R.id.listView1)).setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	    		WFTrackingProxy.signalScreenViewed(getActivity(), "News (All)");
	    		break;
	    	case R.id.radio1:
	    		// Bookmarks tab: hides the loading footer and turns pull-to-refresh off, so this
	    		// list is filled from local storage only.
	    		lv.setAdapter(new NewsBookmarksAdapter(getActivity(), Model.getInstance(getActivity()).getAllNewsFavourites(true)));
	    		getActivity().supportInvalidateOptionsMenu();
	    		loadingFooterView.setVisibility(View.GONE);
	    		((TextView)v.findViewById(R.id.emptyView0)).setText("You have no bookmarked articles.\n\nSave articles for offline reading by tapping on the bookmark icon.\n\n\n\n\n\n");
	    		((PullToRefreshListView)getView().findViewById(R.id.listView1)).setMode(PullToRefreshBase.Mode.DISABLED);
	    		WFTrackingProxy.signalScreenViewed(getActivity(), "News (Bookmarked)");
	    		break;
    	}
    	lv.setOnScrollListener(new AbsListView.OnScrollListener() {
    	    // Fires on every scroll; only a non-empty list on the all-articles tab can trigger a
    	    // load.
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	    if (view != null && view.getAdapter() != null && view.getAdapter().getCount() != 0 && ((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio0) {
        	        // Load older articles once the end of the list comes into view
        	        int lastInScreen = firstVisibleItem + visibleItemCount + 1;
        	        // totalItemCount includes header and footer rows; for example with first 5 and
        	        // visible 6, lastInScreen is 12, so a list of 12 rows loads more while one of
        	        // 20 does not.
        	        if (lastInScreen >= totalItemCount && !isLoading) {
        	        	isLoading = true;
        	            NewsFragment.this.fetchArticles(NewsFragment.this.getView(), false);
        	        }
        	    }
    	    }

    	    // Scroll state changes are not acted on.
    	    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	        switch (scrollState) {
    	            case SCROLL_STATE_IDLE:
    	                break;
    	            case SCROLL_STATE_TOUCH_SCROLL:
    	                break;
    	            case SCROLL_STATE_FLING:
    	                break;
    	        }
    	    }
    	});
    	// Re-runs onCreateOptionsMenu so the edit and done items match the tab now checked.
    	getActivity().supportInvalidateOptionsMenu();
    }

    private void fetchArticles(View root, boolean showProgress) {
    	// Set here too, so a pull or resume fetch also blocks scroll-triggered loads until a
    	// response arrives.
    	this.isLoading = true;

    	RequestParams params = new RequestParams();

    	ArrayList<WFNewsSource> activeSources = Model.getInstance(getActivity()).getAllNewsSources(true);
    	String sourceIDs = "";
    	// IDs are joined with a trailing comma, e.g. sources 3 and 7 give "3,7,"; with no active
    	// sources the value is an empty string.
    	for (WFNewsSource s: activeSources) sourceIDs += s.id + ",";
    	params.add("sourceIDs", sourceIDs);
    	// Each request asks for at most 10 articles.
    	params.add("limit", "10");

    	// Precondition: the list must hold a NewsArticleAdapter, so this is only called while the
    	// all-articles tab is set up.
    	NewsArticleAdapter adapter = (NewsArticleAdapter)((HeaderViewListAdapter)((PullToRefreshListView)root.findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter();
    	// An empty list or an explicit refresh asks for the newest articles (olderThan 0) behind a
    	// progress dialog; otherwise the next page is keyed to the date of the last row, with no
    	// dialog.
    	if (adapter == null ||  adapter.getCount() <= 0 || showProgress) {
    		showProgressDialog();
    		params.add("olderThan", "0");
    		WFTrackingProxy.signalEvent(getActivity(), "News (All)", "Loaded initial articles.", null, 0L);
    	} else {
    		params.add("olderThan", WFHttpClient.dateToAPIFormat(((WFNewsArticle)adapter.getItem(adapter.getCount() - 1)).date));
    		WFTrackingProxy.signalEvent(getActivity(), "News (All)", "Loaded further articles triggered by scrolling.", null, 0L);
    	}

    	WFHttpClient.getInstance(getActivity()).get("news/articles.json", params, new JsonHttpResponseHandler() {
    		public void onSuccess(JSONArray response) {
    			// Cleared before parsing starts, so a scroll during the background work can
    			// already start the next page.
    			NewsFragment.this.isLoading = false;
    			new AsyncTask<JSONArray, Void, ArrayList<WFNewsArticle>>() {
			        // Runs off the main thread: each JSON object becomes a WFNewsArticle saved
			        // through Model, null entries are skipped, and missing fields take the
			        // optString and optInt defaults.
			        protected ArrayList<WFNewsArticle> doInBackground(JSONArray... array) {
			        	for (int i = 0; i < array[0].length(); i++) {
				        	JSONObject newsData = array[0].optJSONObject(i);
				        	if (newsData != null) {
					        	WFNewsArticle news = new WFNewsArticle();
					        	news.date = WFHttpClient.APIFormatToDate(newsData.optString("created_at"));
					        	news.descriptionText = newsData.optString("description");
					        	news.id = newsData.optInt("id");
					        	news.source = Model.getInstance(getActivity()).getNewsSource(newsData.optInt("source_id"));
					        	news.title = newsData.optString("title");
					        	news.url = newsData.optString("url");
					        	Model.getInstance(getActivity()).addOrUpdateArticle(getActivity(), news);
				        	}
			        	}
						// The adapter gets every stored article, not only this page, so new rows
						// merge with old ones in the order Model returns.
						return Model.getInstance(getActivity()).getAllNewsArticles(getActivity(), true, true);
			        }

			        public void onPostExecute(ArrayList<WFNewsArticle> result) {
			            // The view may be gone by the time parsing ends; any exception from the
			            // view work is printed and the dialog is still dismissed below.
			            try {
			            ((PullToRefreshListView)getView().findViewById(R.id.listView1)).onRefreshComplete();
				    	// The result is dropped if the bookmarks tab was chosen meanwhile.
				    	if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio0) {
				            ((NewsArticleAdapter)((HeaderViewListAdapter)((PullToRefreshListView)getView().findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter()).setData(result);
				    	}} catch (Exception e) { e.printStackTrace(); }
			            dismissProgressDialog();
			        }
			    }.execute(response);
    		}

    		public void onFailure(int statusCode, Header[] headers, String responseBody, java.lang.Throwable e) {
    			// Closed first so the dialog goes away whatever the status.
    			dismissProgressDialog();
    			// The user may have left the screen while the request ran: then there is no view
    			// or activity to show the failure on.
    			if (getView() != null) ((PullToRefreshListView)getView().findViewById(R.id.listView1)).onRefreshComplete();
    			// A 403 empties the user_account table, which logs the user out, and then tells
    			// the user if the activity still exists.
    			if (statusCode == 403) {
    				Model.getInstance(getActivity()).emptyTable(getActivity(), "user_account", null, null);
    				if (getActivity() != null) Toast.makeText(getActivity(), "Auth error: you have been logged out. Please log in again.", Toast.LENGTH_LONG).show();
    			} else if (responseBody != null && getActivity() != null) {
    				// Other failures show the status and body only when a body came back.
    				Toast.makeText(getActivity(), "error code " + statusCode + " : " + responseBody, Toast.LENGTH_LONG).show();
    			}
    			// Cleared last, after the failure is reported, so a later scroll can retry.
    			NewsFragment.this.isLoading = false;
    		};
    	});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The full menu is inflated each time, then items not meant for the current tab are
    	// removed; with no view yet, every item stays.
    	inflater.inflate(R.menu.news_fragment, menu);
    	
        if (getView() != null) {
	    	if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio1) {
		        menu.removeItem(R.id.action_news_sources);
		        // In edit mode only the done item is kept, otherwise only the edit item.
		        if (((NewsBookmarksAdapter)((HeaderViewListAdapter)((PullToRefreshListView)getView().findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter()).isInEditMode) {
		        	menu.removeItem(R.id.action_bookmark_edit);
		        } else {
		        	menu.removeItem(R.id.action_bookmark_done);
		        }
		    } else {
		    	menu.removeItem(R.id.action_bookmark_done);
		    	menu.removeItem(R.id.action_bookmark_edit);
		    }
    	}
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Items not handled here go to the superclass, whose answer is returned.
    	boolean result = true;
    	switch (item.getItemId()) {
    	    case R.id.action_news_sources:
            	WFTrackingProxy.signalEvent(getActivity(), "News (All)", "News Sources (Cog) button tapped.", null, 0L);
                startActivity(new Intent(getActivity(), NewsSourcesActivity.class));
    		    break;
    	    case R.id.action_bookmark_edit:
            	WFTrackingProxy.signalEvent(getActivity(), "News (Bookmarked)", "Edit button tapped. Editing mode started.", null, 0L);
    	    	((NewsBookmarksAdapter)((HeaderViewListAdapter)((PullToRefreshListView)getView().findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter()).isInEditMode = true;
    	    	((NewsBookmarksAdapter)((HeaderViewListAdapter)((PullToRefreshListView)getView().findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    	    	// Edit mode is a flag on the bookmarks adapter: rows are redrawn, then the menu is
    	    	// rebuilt to swap edit for done.
    	    	getActivity().supportInvalidateOptionsMenu();
    	    	break;
    	    case R.id.action_bookmark_done:
            	WFTrackingProxy.signalEvent(getActivity(), "News (Bookmarked)", "Edit button tapped. Editing mode finished.", null, 0L);
    	    	((NewsBookmarksAdapter)((HeaderViewListAdapter)((PullToRefreshListView)getView().findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter()).isInEditMode = false;
    	    	((NewsBookmarksAdapter)((HeaderViewListAdapter)((PullToRefreshListView)getView().findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    	    	// Leaving edit mode redraws the rows and brings the edit item back.
    	    	getActivity().supportInvalidateOptionsMenu();
    	    	break;
    	    default:
    	    	result = super.onOptionsItemSelected(item);
    	}
        return result;
    };

    private void showProgressDialog() {
        // Only one dialog is shown at a time; a call while one is open does nothing.
        if (this.mProgressDialog == null) {
	        this.mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
	    	// The user can cancel the dialog with back; the field stays set, so no new dialog
	    	// appears until dismissProgressDialog runs.
	    	this.mProgressDialog.setCancelable(true);
        }
    }

    private void dismissProgressDialog() {
    	if (this.mProgressDialog != null) {
	    	this.mProgressDialog.dismiss();
	    	// Cleared so the next showProgressDialog opens a new dialog.
	    	this.mProgressDialog = null;
    	}
	}

}
