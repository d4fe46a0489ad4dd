/*
 * Shows a three-tab whisky list. The All tab pages through expressions.json under the current
 * filter, while My Rated and My Wishlist are built from the signed-in account's reviews and
 * wishlist. Every server result is first written to local tables through Model, and the list
 * adapters are filled from those tables, so each tab shows stored rows until a download finishes
 * and redraws it. Paging is driven by the scroll listener calling fetchExpressionsFromIndex, which
 * shares expressionFilter, lastFetchIndex, lastFetchTotalCount and isLoading with setupListView.
 * Before any expression page is requested, the distillery table must hold rows; when it is empty,
 * distilleries are downloaded first and the page request is retried. The host activity must be
 * MainActivity, whose drawers and menu are driven from here.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.lorrador.whiskyfeed.http.WFExpressionRequest;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFDistillery;
import com.lorrador.whiskyfeed.model.WFExpression;
import com.lorrador.whiskyfeed.model.WFExpressionFilterResult;
import com.lorrador.whiskyfeed.model.WFMyShelfItem;
import com.lorrador.whiskyfeed.model.WFReview;
import com.lorrador.whiskyfeed.model.WFWhiskyFavourite;
import com.lorrador.whiskyfeed.widgets.MyRatedAdapter;
import com.lorrador.whiskyfeed.widgets.MyWishlistAdapter;
import com.lorrador.whiskyfeed.widgets.WhiskyShelfAdapter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one shared progress dialog and the paging state for the All tab; the tab in effect is not
 * stored in a field but read from radioGroup1's checked id wherever it matters.
 */
public class WhiskyShelfFragment extends Fragment {

	//state
	private WFExpressionRequest expressionFilter;
	/**
	 * lastFetchIndex is the offset of the last page requested, or -1 when none has been, so that
	 * index 0 passes the greater-than test in fetchExpressionsFromIndex. lastFetchTotalCount stays
	 * at Integer.MAX_VALUE until the first response supplies the server's total, so neither the
	 * scroll limit nor the footer's end-of-list test stops loading before then; subtracting 1 from
	 * it does not overflow.
	 */
	private int lastFetchIndex = -1, lastFetchTotalCount = Integer.MAX_VALUE;
	/**
	 * One dialog serves every download here, so whichever request finishes first dismisses it even
	 * while others are still running.
	 */
	@SuppressWarnings("deprecation")
	private ProgressDialog mProgressDialog;
	/**
	 * Set by the scroll listener when it asks for a page and cleared by a response, a failure, a
	 * skipped fetch or setupListView; it stops scrolling from asking for another page while one is
	 * pending.
	 */
	private boolean isLoading = false;
	/**
	 * -1 means no search is active; any value from 0 up shows the Search results count, the orange
	 * search icon and emptyView3. Nothing in this class moves it off -1; it only replaces it with
	 * the server total while it is already 0 or more.
	 */
	public int lastSearchResultCount = -1;
	
	/**
	 * Builds the view, wires its buttons and tab switch, appends the loading footer to the list
	 * and starts the first unfiltered fetch; the list adapter itself is set later by
	 * setupListView, which onResume and the tab switch call.
	 */
	@Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		this.setHasOptionsMenu(true);
		
		// With no container nothing below runs, so no listeners, no footer and no first fetch are
		// set up.
		if (container == null) {
            return null;
        }

		View v = inflater.inflate(R.layout.whisky_shelf, null);
		
		// This layout button, the list footer button and the add menu item all open
		// SuggestWhiskyActivity; the footer button is the one that sends no tracking event.
		v.findViewById(R.id.buttonSuggestWhisky).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View arg0) {
				
				WFTrackingProxy.signalEvent(getActivity(),
						"Whisky Shelf (All)",
						"Suggest a Whisky (at the bottom of the results) button tapped.",
						null,
						0);
				
				startActivity(new Intent(getActivity(), SuggestWhiskyActivity.class));
			}
		});
		
		((RadioGroup)v.findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				// Switching to a personal tab starts a server refresh of that list, and
				// setupListView then shows at once what is already stored; the All tab is not
				// refetched, only redrawn from its stored rows.
				switch (checkedId) {
				case R.id.radio0:
					
					WFTrackingProxy.signalScreenViewed(getActivity(),
							"Whisky Shelf (All)");
					
					break;
				case R.id.radio1:
					
					WFTrackingProxy.signalScreenViewed(getActivity(),
							"Whisky Shelf (My Rated)");
					
					refreshMyRated();
					break;
				case R.id.radio2:
					
					WFTrackingProxy.signalScreenViewed(getActivity(),
							"Whisky Shelf (My Wishlist)");
					
					refreshMyWishlist();
					break;
				}
				setupListView(getView());
			}
		});
		
		
		
		v.findViewById(R.id.buttonCreateAccount).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View arg0) {
				// Started through the activity, so the result with its request code goes to the
				// activity's onActivityResult.
				getActivity().startActivityForResult(
						new Intent(getActivity(),
								CreateAccountActivity.class),
								MainActivity.ACTIVITY_RESULT_CREATE_ACCOUNT);
			}
		});
		
		v.findViewById(R.id.buttonLogin).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View arg0) {
				// Started through the activity as well, so the result also goes to the
				// activity.
				getActivity().startActivityForResult(
						new Intent(getActivity(),
								LoginActivity.class),
								MainActivity.ACTIVITY_RESULT_LOGIN);
			}
		});
		
		
		//create and add footer loading view
		View loadingFooterView = inflater.inflate(R.layout.loading_footer_view, null);
		// The footer holds progressBar1 and relativeLayoutSuggestAWhisky, which setupListView and
		// the page loader toggle. Adding a footer makes the ListView wrap every adapter in a
		// HeaderViewListAdapter, which is why the rest of this class unwraps getAdapter() before
		// casting.
		loadingFooterView.findViewById(R.id.buttonSuggestWhisky).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View arg0) {
				
				startActivity(new Intent(getActivity(), SuggestWhiskyActivity.class));
			}
		});
		
		((ListView)v.findViewById(R.id.listView1)).addFooterView(loadingFooterView);
		
		// Starts loading the All tab with an empty WFExpressionRequest from offset 0.
		this.removeFilter();
		
	    return v;
	    
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.whisky_shelf, menu);
		
		// The add and search items show only on the All tab; while getView() is still null, as on
		// a first menu build, both stay visible.
		if (this.getView() != null && ((RadioGroup)this.getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() != R.id.radio0) {
			menu.findItem(R.id.action_add).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
		} 
		// The search icon becomes a close icon while the right drawer is open; otherwise it turns
		// orange when a search count is active, that is when lastSearchResultCount is above -1.
		if (((MainActivity)this.getActivity()).isRightDrawerOpen()) {
			menu.findItem(R.id.action_search).setIcon(R.drawable.icon_close_dark);
		} else {
			menu.findItem(R.id.action_search).setIcon(R.drawable.icon_search);
			if (lastSearchResultCount > -1) {
				menu.findItem(R.id.action_search).setIcon(R.drawable.icon_search_orange);
			} else {
				menu.findItem(R.id.action_search).setIcon(R.drawable.icon_search);
			}
		}
		
    }
	
	/**
	 * Consumes the add and search items and passes every other id to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		
	    switch (item.getItemId()) {
	    case R.id.action_add:
	         
	        WFTrackingProxy.signalEvent(getActivity(),
					"Whisky Shelf (All)",
					"Suggest a Whisky (+) button tapped.",
					null,
					0);
	    	
	    	startActivity(new Intent(getActivity(), SuggestWhiskyActivity.class));
	    	handled = true;
	    break;
	    
	    // The icon of this item depends on the drawer state, which is read again whenever the menu
	    // is rebuilt in onCreateOptionsMenu.
	    case R.id.action_search:
	    	((MainActivity)this.getActivity()).toggleRightDrawer();
	    	handled = true;
	    break;
	    
	    default:
	    	handled = super.onOptionsItemSelected(item);
	    };
	    
		return handled;
		
	}
	
	/**
	 * Rebuilds the list for the checked tab: a fresh adapter from the local tables, the matching
	 * empty view, the right drawer lock, the footer contents and the search count, and finally a
	 * new scroll listener. It clears isLoading first so the new list can request a page again; a
	 * null view makes it do nothing else.
	 */
	private void setupListView(View v) {
		
		isLoading = false;	
		if (v != null) {
			ListView lv = (ListView)v.findViewById(R.id.listView1);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					final WFExpression expression;
					Intent detailIntent;
					// The tab is read at click time, so each case casts the wrapped adapter to the
					// type that tab installed. The footer sits after all data rows, so position
					// indexes the wrapped adapter directly. Every tab opens
					// ExpressionDetailActivity with only the expression id as the extra.
					switch (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId()) {
					case R.id.radio0:
						
						expression = ((WFExpressionFilterResult)((WhiskyShelfAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position)).expression;
						
						// Only taps on the All tab are tracked, with distillery, name and variant
						// as the label and the tapped row's position as the value.
						WFTrackingProxy.signalEvent(getActivity(),
								"Whisky Shelf (All)",
								"Expression tapped.",
								String.format("%s %s %s",
										expression.distillery.name,
										expression.name,
										expression.variant),
								position);
						
						detailIntent = new Intent(getActivity(),
								ExpressionDetailActivity.class);
						detailIntent.putExtra("expression",
								expression.id);
						startActivity(detailIntent);
						
					break;
					case R.id.radio1:
						
						expression = ((WFMyShelfItem)((MyRatedAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position)).expression;
						
						detailIntent = new Intent(getActivity(),
								ExpressionDetailActivity.class);
						detailIntent.putExtra("expression",
								expression.id);
						startActivity(detailIntent);
					
					break;
					case R.id.radio2:
						
						expression = ((WFWhiskyFavourite)((MyWishlistAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).getItem(position)).expression;
						
						detailIntent = new Intent(getActivity(),
								ExpressionDetailActivity.class);
						detailIntent.putExtra("expression",
								expression.id);
						startActivity(detailIntent);
					
					break;
					}
					
				}
			});
			
			
			switch (((RadioGroup)v.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId())
			{
			case R.id.radio0:
				lv.findViewById(R.id.relativeLayoutFooterView).setVisibility(View.VISIBLE);
				// Reads the stored filter results that the page loader keeps in list order,
				// earlier pages included.
				lv.setAdapter(getWhiskyShelfAdapterFromDB());
				
				((MainActivity)this.getActivity()).unlockRightDrawer();
				
				// A search with no hits shows emptyView3; without a search, emptyView3 is hidden
				// and no empty view is set here.
				if (lastSearchResultCount > -1) {
					lv.setEmptyView(v.findViewById(R.id.emptyView3));
				} else {
					v.findViewById(R.id.emptyView3).setVisibility(View.GONE);
				}
				v.findViewById(R.id.emptyView1).setVisibility(View.GONE);
				v.findViewById(R.id.emptyView1loggedout).setVisibility(View.GONE);
				v.findViewById(R.id.emptyView2).setVisibility(View.GONE);
				
				// Hides the spinner and shows the suggest link once the rows reach the total less
				// one. For example, with a total of 50, either 49 or 50 rows end the list while 48
				// keep the spinner; before any total arrives the limit is Integer.MAX_VALUE - 1,
				// which no list reaches.
				if (((WhiskyShelfAdapter)((HeaderViewListAdapter)((ListView)this.getView().findViewById(R.id.listView1)).getAdapter()).getWrappedAdapter()).getCount() >= (lastFetchTotalCount - 1))
				{
					lv.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					lv.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.VISIBLE);
				} else {
					lv.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
					lv.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.GONE);
				}
					
				
				// Makes the menu rebuild so onCreateOptionsMenu can hide or show the add and
				// search items for this tab.
				this.getActivity().supportInvalidateOptionsMenu();
				
				TextView tv = (TextView)this.getView().findViewById(R.id.textViewSearchCount);
				
				if (lastSearchResultCount > -1) {
					tv.setVisibility(View.VISIBLE);
					tv.setText("Search results: ("+lastSearchResultCount+")");
				} else {
					tv.setVisibility(View.GONE);
				}
				
			break;
			// The personal tabs lock the right drawer, never page, and show neither the spinner
			// nor the suggest link.
			case R.id.radio1:
				lv.findViewById(R.id.relativeLayoutFooterView).setVisibility(View.GONE);
				lv.setAdapter(getMyRatedAdapterFromDB());
				
				((MainActivity)this.getActivity()).lockRightDrawer();
				
				// A signed-in user with no reviews sees emptyView1; a signed-out user sees
				// emptyView1loggedout, and refreshMyRated makes no request in that case.
				if (Model.getInstance(getActivity()).isLoggedIn(getActivity()))
				{
					lv.setEmptyView(v.findViewById(R.id.emptyView1));
					v.findViewById(R.id.emptyView1loggedout).setVisibility(View.GONE);
				} else {
					lv.setEmptyView(v.findViewById(R.id.emptyView1loggedout));
					v.findViewById(R.id.emptyView1).setVisibility(View.GONE);
				}
				
				lv.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				lv.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.GONE);
				lv.findViewById(R.id.relativeLayoutFooterView).setVisibility(View.GONE);
				
				this.getActivity().supportInvalidateOptionsMenu();
				
				this.getView().findViewById(R.id.textViewSearchCount).setVisibility(View.GONE);
				
				v.findViewById(R.id.emptyView2).setVisibility(View.GONE);
				v.findViewById(R.id.emptyView3).setVisibility(View.GONE);
			
			break;
			case R.id.radio2:
				lv.findViewById(R.id.relativeLayoutFooterView).setVisibility(View.GONE);
				lv.setAdapter(getMyWishlistAdapterFromDB());
				v.findViewById(R.id.emptyView2).setVisibility(View.GONE);
				
				((MainActivity)this.getActivity()).lockRightDrawer();
				
				// emptyView2 was hidden just above; once it is the empty view, the ListView shows
				// it again if the wishlist has no rows.
				lv.setEmptyView(v.findViewById(R.id.emptyView2));
				lv.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				lv.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.GONE);
				this.getActivity().supportInvalidateOptionsMenu();
				
				this.getView().findViewById(R.id.textViewSearchCount).setVisibility(View.GONE);
				
				lv.findViewById(R.id.relativeLayoutFooterView).setVisibility(View.GONE);
				
				v.findViewById(R.id.emptyView1).setVisibility(View.GONE);
				v.findViewById(R.id.emptyView1loggedout).setVisibility(View.GONE);
				v.findViewById(R.id.emptyView3).setVisibility(View.GONE);
			
			break;
			}
			
			// Asks for the next page only on the All tab, and only under the conditions commented
			// below, which stop a second request while one is pending and stop paging past the
			// server total.
			AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
				@Override public void onScrollStateChanged(AbsListView arg0, int scrollState)
				{ /* the empty method stub */ }
				
				@Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					if(view != null && view.getAdapter() != null && view.getAdapter().getCount() != 0 && ((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio0) {
					
						// totalItemCount includes the footer row. For example, with 20 rows plus
						// the footer, first 15 and visible 6 give 21 >= 21, and the next fetch
						// starts at 20.
						int lastVisibleIndex = firstVisibleItem + visibleItemCount;
	                    // Loads only at the end of the list, only when no load is in flight, and
	                    // only while lastVisibleIndex, which counts the footer row, is at most total.
	                    if (lastVisibleIndex >= totalItemCount && !isLoading && !(lastVisibleIndex > lastFetchTotalCount)) {
	                        // load more items here 
	                    	isLoading = true;
	                    	fetchExpressionsFromIndex(totalItemCount - 1);
	                    }
					}
				}
			};
			
			// Image loading pauses while the list scrolls and while it flings, and every scroll
			// event is passed on to the listener above.
			PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, listener);
			lv.setOnScrollListener(scrollListener);
			
		}
		
	}
	
	/**
	 * Replaces the stored wishlist with the server's copy when signed in; signed out, nothing
	 * happens and the tab shows whatever rows are stored. Items whose expression is not stored
	 * locally are left out for now: their expression is downloaded and, if the wishlist tab is
	 * still shown, the whole refresh runs again, by which time the expression is found.
	 */
	private void refreshMyWishlist() {
		
		if(Model.getInstance(getActivity()).isLoggedIn(getActivity()))
		{
			showProgressDialog();
			
			WFHttpClient.getInstance(getActivity()).get("account/wishlist.json", null, new JsonHttpResponseHandler() {
				
				@Override
		        public void onSuccess(JSONArray items) {
					
					// A null array leaves the stored wishlist and the list untouched, but the
					// dialog is still dismissed below.
					if (items != null)
					{
						//empty existing whiskies for this user
						Model.getInstance(getActivity()).emptyTable(getActivity(),
								"whisky_favourite",
								null,
								null);
						
						JSONObject item;
						
						// Each entry must be a JSON object, since item is read below without a
						// null check.
						for (int i = 0; i < items.length(); i++) {
							item = items.optJSONObject(i);
							
							WFWhiskyFavourite newItem = new WFWhiskyFavourite();
							newItem.createdAt = WFHttpClient.APIFormatToDate(item.optString("created_at"));
							newItem.id = item.optInt("id");
							newItem.comment = item.optString("notes");
							// Null here means the expression is not yet in the local tables, which
							// picks the download branch below.
							newItem.expression = Model.getInstance(getActivity()).getExpressionForId(item.optInt("expression_id"));
							
							if (newItem.expression != null) {
								//expression already saved
								Model.getInstance(getActivity()).addWishlistItem(null, newItem);
							} else {
								//expression not yet saved
								
								WFHttpClient.getInstance(getActivity()).get("expressions/"+item.optInt("expression_id")+".json", null, new JsonHttpResponseHandler() {
									
									@Override
							        public void onSuccess(JSONObject response) {
										
										try {
											
											// Fields are copied with opt getters, so a missing key
											// gives 0, false, NaN or an empty string rather than
											// an exception.
											WFExpression expression = new WFExpression();
											expression.age = response.optInt("age");
											expression.descriptionImageUrl = response.optString("description_image_url2x");
											expression.descriptionText = response.optString("description");
											expression.isFeatured = response.optBoolean("featured");
											expression.featuredImageUrl = response.optString("featured_image_url2x");
											expression.flavourDelicateToComplex = response.optDouble("flavour_delicate_to_complex");
											expression.flavourDryToSweet = response.optDouble("flavour_dry_to_sweet");
											expression.flavourLightToRich = response.optDouble("flavour_light_to_rich");
											expression.flavourPeatedToUnpeated = response.optDouble("flavour_peated_to_unpeated");
											expression.largeImageUrl = response.optString("large_image_url2x");
											expression.name = response.optString("name");
											expression.rating = response.optDouble("rating");
											expression.thumbnailUrl = response.optString("thumbnail_url2x");
											expression.updatedAt = WFHttpClient.APIFormatToDate(response.optString("updated_at"));
											expression.variant = response.optString("variant");
											expression.id = response.optInt("id");
											
											//get distillery
											expression.distillery = Model.getInstance(getActivity()).getDistilleryForId(response.optInt("distillery_id"));
											
											// Once stored, getExpressionForId finds this
											// expression on the next refresh, so the wishlist item
											// is added then.
											Model.getInstance(getActivity()).addOrUpdateExpression(getActivity(), expression);
											
											// Each expression that arrives while this tab is shown
											// starts another full refresh, so with three missing
											// expressions the wishlist can be downloaded up to
											// three more times.
											if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio2) {
												refreshMyWishlist();
											}
											
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										
									}
									
								});
								
							}
							
						}
						
						//signal change to ui if required
						
						setupListView(getView());
						
					}
					
					// The dialog is dismissed as soon as the wishlist is stored, without waiting
					// for the expression downloads started above.
					dismissProgressDialog();
				}
		        
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable error) {
					
					dismissProgressDialog();
					
					// A 403 empties user_account, which signs the user out; other failures show
					// the status and body, but only when a body came back.
					if (statusCode == 403) {
						//logout
						Model.getInstance(getActivity()).emptyTable(getActivity(),
								"user_account",
								null,
								null);
						Toast.makeText(getActivity(),
								"Auth error: you have been logged out. Please log in again.",
								Toast.LENGTH_LONG).show();
					} else if (responseBody != null) {
						Toast.makeText(getActivity(),
								"error code "+statusCode+" : "+responseBody,
								Toast.LENGTH_LONG).show();
					}
				}
				
			});
			
		}
		
	}
	
	/**
	 * Same flow as refreshMyWishlist for the account's reviews: my_shelf_item is emptied, each
	 * entry is parsed with WFReview.fromJSON, and a review is stored with its shelf item only when
	 * its expression is already stored.
	 */
	private void refreshMyRated() {
		
		if(Model.getInstance(getActivity()).isLoggedIn(getActivity()))
		{
			showProgressDialog();
			
			WFHttpClient.getInstance(getActivity()).get("account/reviews.json", null, new JsonHttpResponseHandler() {
				
				@Override
		        public void onSuccess(JSONArray items) {
					
					if (items != null)
					{
						//empty existing reviews for this user
						Model.getInstance(getActivity()).emptyTable(getActivity(),
								"my_shelf_item",
								null,
								null);
						
						JSONObject item;
						
						for (int i = 0; i < items.length(); i++) {
							item = items.optJSONObject(i);
							
							WFMyShelfItem newItem = new WFMyShelfItem();
							newItem.createdAt = WFHttpClient.APIFormatToDate(item.optString("created_at"));
							newItem.id = item.optInt("id");
							
							WFReview review = WFReview.fromJSON(item);
							
							newItem.review = review;
							
							//also get the related expression
							newItem.expression = Model.getInstance(getActivity()).getExpressionForId(item.optInt("expression_id"));
							// The review points at the same expression as its shelf item, which is
							// null when that expression is not stored yet.
							newItem.review.expression = newItem.expression;
							
							// The review is written before the shelf item that holds it.
							if (newItem.expression != null) {
								//expression already saved
								Model.getInstance(getActivity()).addOrUpdateReview(newItem.review);
								Model.getInstance(getActivity()).addMyShelfItem(newItem);
							} else {
								//expression not yet saved
								
								WFHttpClient.getInstance(getActivity()).get("expressions/"+item.optInt("expression_id")+".json", null, new JsonHttpResponseHandler() {
									
									@Override
							        public void onSuccess(JSONObject response) {
										
										try {
											
											WFExpression expression = new WFExpression();
											expression.age = response.optInt("age");
											expression.descriptionImageUrl = response.optString("description_image_url2x");
											expression.descriptionText = response.optString("description");
											expression.isFeatured = response.optBoolean("featured");
											expression.featuredImageUrl = response.optString("featured_image_url2x");
											expression.flavourDelicateToComplex = response.optDouble("flavour_delicate_to_complex");
											expression.flavourDryToSweet = response.optDouble("flavour_dry_to_sweet");
											expression.flavourLightToRich = response.optDouble("flavour_light_to_rich");
											expression.flavourPeatedToUnpeated = response.optDouble("flavour_peated_to_unpeated");
											expression.largeImageUrl = response.optString("large_image_url2x");
											expression.name = response.optString("name");
											expression.rating = response.optDouble("rating");
											expression.thumbnailUrl = response.optString("thumbnail_url2x");
											expression.updatedAt = WFHttpClient.APIFormatToDate(response.optString("updated_at"));
											expression.variant = response.optString("variant");
											expression.id = response.optInt("id");
											
											//get distillery
											expression.distillery = Model.getInstance(getActivity()).getDistilleryForId(response.optInt("distillery_id"));
											
											Model.getInstance(getActivity()).addOrUpdateExpression(getActivity(), expression);
											
											// Same re-run rule as the wishlist, but keyed to
											// radio1.
											if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio1) {
												refreshMyRated();
											}
											
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										
									}
									
								});
								
							}
							
						}
						
						//signal change to ui if required
						
						setupListView(getView());
						
					}
					
					dismissProgressDialog();
				}
		        
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable error) {
					
					dismissProgressDialog();
					
					// Same failure handling as the wishlist refresh.
					if (statusCode == 403) {
						//logout
						Model.getInstance(getActivity()).emptyTable(getActivity(),
								"user_account",
								null,
								null);
						Toast.makeText(getActivity(),
								"Auth error: you have been logged out. Please log in again.",
								Toast.LENGTH_LONG).show();
					} else if (responseBody != null) {
						Toast.makeText(getActivity(),
								"error code "+statusCode+" : "+responseBody,
								Toast.LENGTH_LONG).show();
					}
				}
				
			});
			
		}
		
	}
	
	
	/**
	 * A new filter object makes any page still in flight for the old one be dropped on arrival,
	 * since onSuccess compares filters by identity; resetting lastFetchIndex to -1 lets offset 0
	 * be fetched again.
	 */
	public void applyFilter(WFExpressionRequest filter) {
		expressionFilter = filter;
		lastFetchIndex = -1;
		fetchExpressionsFromIndex(0);
	}
	
	/**
	 * Same as applyFilter with a fresh empty WFExpressionRequest; lastSearchResultCount is left as
	 * it is.
	 */
	public void removeFilter() {
		lastFetchIndex = -1;
		expressionFilter = new WFExpressionRequest();
		fetchExpressionsFromIndex(0);
	}
	
	/**
	 * Refreshes the server list for a personal tab, rebuilds the list for the checked tab and, for
	 * the All tab, records the screen view. It reads getView() without a null check, so it relies
	 * on onCreateView having returned a view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		switch (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId())
		{
		case R.id.radio1:
			
			WFTrackingProxy.signalScreenViewed(getActivity(),
					"Whisky Shelf (My Rated)");
			
			refreshMyRated();
		break;
		case R.id.radio2:
			
			WFTrackingProxy.signalScreenViewed(getActivity(),
					"Whisky Shelf (My Wishlist)");
			
			refreshMyWishlist();
		break;
		}
		
		setupListView(getView());
		
		// Closes the left drawer 100 ms later through a Handler on this thread; getActivity() is
		// checked because the fragment may be detached by then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MainActivity a = (MainActivity) getActivity();
				
				if (a != null) {
					a.closeLeftDrawer();
				}
			}
		}, 100);
		
		
		if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio0)
		{
			WFTrackingProxy.signalScreenViewed(getActivity(),
					"Whisky Shelf (All)");
		}
		
	}
	
	/**
	 * Requests the page at offset index only when index exceeds lastFetchIndex, and sets
	 * lastFetchIndex to index as soon as the request is sent. When that page's rows are stored,
	 * this method is called again with the same index, which now equals lastFetchIndex and only
	 * bumps it by one. For example, after the page at 20 completes lastFetchIndex is 21, so a
	 * repeated call with 20 just clears isLoading while a call with 40 fetches.
	 */
	private void fetchExpressionsFromIndex(final int index) {
		//if the given index is > lastFetchIndex, 
		if (index > lastFetchIndex) {
			//fetch the next page of whiskies, from index
			if (index == 0) {
				// The first page and later pages are tracked as separate events, each labelled
				// with the filter's parameters.
				WFTrackingProxy.signalEvent(getActivity(),
						"Whisky Shelf (All)",
						"Loaded initial results.",
						getFilterPrettyPrintedForTracking(expressionFilter),
						0);
			} else {
				WFTrackingProxy.signalEvent(getActivity(),
						"Whisky Shelf (All)",
						"Loaded further results triggered by scrolling.",
						getFilterPrettyPrintedForTracking(expressionFilter),
						0);
			}
			// The offset is stored on the shared filter before the distillery check, so the retry
			// after the distillery load reuses it.
			expressionFilter.offset = index;
			
			//check the distillery cache attempted, if number of saved distilleries is zero,
			if (Model.getInstance(getActivity()).countRowsInTable(getActivity(), "distillery") < 1) {
				//load all distilleries using the api
				//save to database for fast access
				
				showProgressDialog();
				
				// Distilleries are saved before any expression so that getDistilleryForId can
				// attach one to each parsed expression.
				WFHttpClient.getInstance(getActivity()).get("distilleries.json", null, new JsonHttpResponseHandler() {
					
					@Override
			        public void onSuccess(JSONArray distilleryArray) {
						
						// Inserting runs on a background thread; onPostExecute runs on the main
						// thread and retries the same index, which still exceeds lastFetchIndex
						// because this path never sets it.
						new AsyncTask<JSONArray, Void, Void>() {
							
							@Override protected Void doInBackground(JSONArray... distilleryArrays) {
								
								for (int i = 0; i < distilleryArrays[0].length(); i++) {
								
									JSONObject item = distilleryArrays[0].optJSONObject(i);
									if (item != null) {
										//parse the returned distillery
										WFDistillery distillery = new WFDistillery();
										distillery.id = item.optInt("id");
										distillery.country = Model.getInstance(getActivity()).getCountry(item.optString("country_code"));
										distillery.name = item.optString("name");
										
										Model.getInstance(getActivity()).addDistillery(getActivity(), distillery);
									}
								}
								
								return null;
							}
							
							@Override public void onPostExecute(Void result) {
								
								// The dialog shown before the distillery download stays up until
								// the expression page that follows is stored.
								fetchExpressionsFromIndex(index);
								
							}
							
						}.execute(distilleryArray);
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						
						dismissProgressDialog();
						
						if (statusCode == 403) {
							//logout
							Model.getInstance(getActivity()).emptyTable(getActivity(),
									"user_account",
									null,
									null);
							Toast.makeText(getActivity(),
									"Auth error: you have been logged out. Please log in again.",
									Toast.LENGTH_LONG).show();
						} else if (responseBody != null) {
							Toast.makeText(getActivity(),
									"error code "+statusCode+" : "+responseBody,
									Toast.LENGTH_LONG).show();
						}
						
						// Clearing isLoading lets the next scroll try again; lastFetchIndex was
						// never moved on this path.
						isLoading = false;
						
					}
					
				});
				
			} else {
			
				//fetch expressions
				final WFExpressionRequest requestFilter = expressionFilter;
				// The filter object is captured just above so the response can be matched against
				// the current one. The request carries expressionFilter's params, offset included,
				// and lastFetchIndex is set to index right after this call, before any response.
				WFHttpClient.getInstance(getActivity()).get("expressions.json", expressionFilter.getParams(), new JsonHttpResponseHandler() {
					
					@Override
			        public void onSuccess(JSONObject response) {
						// A page of a filter that has since been applied or removed is dropped.
						if (requestFilter != expressionFilter) return;
						// optInt gives 0 when total is missing, and a total of 0 makes the footer
						// test treat any list as complete.
						lastFetchTotalCount = response.optInt("total");
						
						// An active search count follows the new total.
						if (lastSearchResultCount > -1) {
							lastSearchResultCount = lastFetchTotalCount;
						}
						
						// Cleared before the rows are stored, so scrolling can call the loader
						// again while the AsyncTask runs; the index guard then decides whether
						// that call fetches.
						isLoading = false;
						
						new AsyncTask<JSONObject, Void, ArrayList<WFExpressionFilterResult>>() {
							
							@Override protected ArrayList<WFExpressionFilterResult> doInBackground(JSONObject... responses) {
								
								// Rows from index on are removed so the page replaces them instead
								// of duplicating them. For example, a first page at index 0
								// empties the table, while index 20 keeps the rows numbered 0 to
								// 19.
								Model.getInstance(getActivity()).emptyTable(getActivity(),
										"expression_filter_result",
										"order_index >= ?",
										new String[]{""+index});
								// New rows are numbered from the count that remains, so a 20-row
								// page after 20 kept rows is numbered 20 to 39; entries that are
								// not JSON objects take no number.
								int nextIndex = Model.getInstance(getActivity()).countRowsInTable(getActivity(), "expression_filter_result");
								JSONArray items = responses[0].optJSONArray("items");
								
								for (int i = 0; i < items.length(); i++) {
									
									JSONObject item = items.optJSONObject(i);
									if (item != null) {
										
										WFExpression expression = new WFExpression();
										expression.age = item.optInt("age");
										expression.descriptionImageUrl = item.optString("description_image_url2x");
										expression.descriptionText = item.optString("description");
										expression.isFeatured = item.optBoolean("featured");
										expression.featuredImageUrl = item.optString("featured_image_url2x");
										expression.flavourDelicateToComplex = item.optDouble("flavour_delicate_to_complex");
										expression.flavourDryToSweet = item.optDouble("flavour_dry_to_sweet");
										expression.flavourLightToRich = item.optDouble("flavour_light_to_rich");
										expression.flavourPeatedToUnpeated = item.optDouble("flavour_peated_to_unpeated");
										expression.largeImageUrl = item.optString("large_image_url2x");
										expression.name = item.optString("name");
										expression.rating = item.optDouble("rating");
										expression.thumbnailUrl = item.optString("thumbnail_url2x");
										expression.updatedAt = WFHttpClient.APIFormatToDate(item.optString("updated_at"));
										expression.variant = item.optString("variant");
										expression.id = item.optInt("id");
										
										//get distillery
										expression.distillery = Model.getInstance(getActivity()).getDistilleryForId(item.optInt("distillery_id"));
										
										Model.getInstance(getActivity()).addOrUpdateExpression(getActivity(), expression);
										
										WFExpressionFilterResult expressionFilterResult = new WFExpressionFilterResult();
										expressionFilterResult.expression = expression;
										expressionFilterResult.index = nextIndex;
										Model.getInstance(getActivity()).addExpressionFilterResult(getActivity(), expressionFilterResult);
										
										nextIndex++;
									}
									
								}
								
								// The whole stored list is returned, earlier pages included, and
								// becomes the adapter's data.
								return Model.getInstance(getActivity()).getAllFilteredExpressions(getActivity());
							}
							
							@Override public void onPostExecute(ArrayList<WFExpressionFilterResult> list) {
								
								try {
									
									// The adapter is updated only while the All tab is shown; on
									// other tabs the stored rows appear next time setupListView
									// runs. Any exception, such as a missing view, is printed and
									// the steps after the try still run.
									if (((RadioGroup)getView().findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio0)
									{
										ListView lv = (ListView)getView().findViewById(R.id.listView1);
										((WhiskyShelfAdapter)((HeaderViewListAdapter)((ListView)getView().findViewById(R.id.listView1)).getAdapter()).getWrappedAdapter()).setData(list);
										
										//set the search count textview if searched
										TextView tv = (TextView) getView().findViewById(R.id.textViewSearchCount);
										
										if (lastSearchResultCount > -1) {
											tv.setVisibility(View.VISIBLE);
											tv.setText("Search results: ("+lastSearchResultCount+")");
											((ListView)getView().findViewById(R.id.listView1)).setEmptyView(getView().findViewById(R.id.emptyView3));
										} else {
											// Without a search, emptyView0 becomes the empty view,
											// which setupListView does not set for this case.
											tv.setVisibility(View.GONE);
											((ListView)getView().findViewById(R.id.listView1)).setEmptyView(getView().findViewById(R.id.emptyView0));
											getView().findViewById(R.id.emptyView3).setVisibility(View.GONE);
										}
										
										((MainActivity)getActivity()).unlockRightDrawer();
										
										getView().findViewById(R.id.emptyView1).setVisibility(View.GONE);
										getView().findViewById(R.id.emptyView1loggedout).setVisibility(View.GONE);
										getView().findViewById(R.id.emptyView2).setVisibility(View.GONE);
										
										// Same end-of-list test as in setupListView, now with the
										// total from this response.
										if (((WhiskyShelfAdapter)((HeaderViewListAdapter)((ListView)getView().findViewById(R.id.listView1)).getAdapter()).getWrappedAdapter()).getCount() >= (lastFetchTotalCount - 1))
										{
											lv.findViewById(R.id.progressBar1).setVisibility(View.GONE);
											lv.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.VISIBLE);
										} else {
											lv.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
											lv.findViewById(R.id.relativeLayoutSuggestAWhisky).setVisibility(View.GONE);
										}
											
										
										getActivity().supportInvalidateOptionsMenu();
										
										TextView tv2 = (TextView) getView().findViewById(R.id.textViewSearchCount);
										
										if (lastSearchResultCount > -1) {
											tv2.setVisibility(View.VISIBLE);
											tv2.setText("Search results: ("+lastSearchResultCount+")");
										} else {
											tv2.setVisibility(View.GONE);
										}
										
									}
									
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								
								// Called again with the same index, which now equals
								// lastFetchIndex, so it bumps lastFetchIndex instead of fetching.
								fetchExpressionsFromIndex(index);
								// Closes the dialog opened for the distillery download; when no
								// dialog is showing this does nothing.
								dismissProgressDialog();
							}
							
						}.execute(response);
						
					}
			        
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						
						dismissProgressDialog();
						
						if (statusCode == 403) {
							//logout
							Model.getInstance(getActivity()).emptyTable(getActivity(),
									"user_account",
									null,
									null);
							Toast.makeText(getActivity(),
									"Auth error: you have been logged out. Please log in again.",
									Toast.LENGTH_LONG).show();
						} else if (responseBody != null) {
							Toast.makeText(getActivity(),
									"error code "+statusCode+" : "+responseBody,
									Toast.LENGTH_LONG).show();
						}
						
						// Clearing isLoading lets scrolling call the loader again.
						isLoading = false;
						
					}
					
				});
				
				//set last fetch index
				lastFetchIndex = index;
				
			}
		} else if (index == lastFetchIndex) {
			// An index equal to lastFetchIndex was already requested, so it is not fetched again
			// and lastFetchIndex moves one past it.
			lastFetchIndex++;
			
			isLoading = false;
		} else {
			// Offsets below lastFetchIndex are ignored apart from clearing isLoading.
			isLoading = false;
		}
		
	}
	
	/**
	 * The filter's request parameters as text, used as the tracking label.
	 */
	private String getFilterPrettyPrintedForTracking(WFExpressionRequest f) {
		return f.getParams().toString();
	}
	
	/**
	 * Each call builds a new adapter over all stored filter results.
	 */
	private WhiskyShelfAdapter getWhiskyShelfAdapterFromDB() {
		return new WhiskyShelfAdapter(getActivity(), Model.getInstance(getActivity()).getAllFilteredExpressions(getActivity()));
	}
	
	private MyRatedAdapter getMyRatedAdapterFromDB() {
		return new MyRatedAdapter(getActivity(), Model.getInstance(getActivity()).getAllMyshelfItems(getActivity()));
	}
	
	private MyWishlistAdapter getMyWishlistAdapterFromDB() {
		return new MyWishlistAdapter(getActivity(), Model.getInstance(getActivity()).getAllWishlistItems(getActivity()));
	}
	
	/**
	 * Creates the dialog only when none is held, so overlapping downloads share one; setCancelable
	 * lets the back key close it.
	 */
	@SuppressWarnings("deprecation")
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(),
					"",
					"Loading...");
			
			mProgressDialog.setCancelable(true);
		}
	}
	
	/**
	 * Nulling the field lets the next showProgressDialog create a new dialog.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
}
