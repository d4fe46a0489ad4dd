/*
 * Shows the logged-in account screen, with the user's name and email filled in from Model on
 * resume, a change-password button and a logout menu item. Logout empties the user_account,
 * my_shelf_item and whisky_favourite tables, sends auth/logout, clears the HTTP client's cookies
 * once that request finishes, and right away asks the MainActivity host to reload the account
 * view. The code casts its host activity to MainActivity.
 */
package com.lorrador.whiskyfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorrador.whiskyfeed.http.WFHttpClient;
import com.lorrador.whiskyfeed.http.WFTrackingProxy;
import com.lorrador.whiskyfeed.model.Model;
import com.lorrador.whiskyfeed.model.WFUserAccount;

public class MyAccountLoggedInFragment extends Fragment  {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Without this call, onCreateOptionsMenu would not be called and the logout item would not
		// appear.
		setHasOptionsMenu(true);

		// With no container, nothing is inflated and null is returned.
		if (null != container) {
			v = inflater.inflate(R.layout.my_account_logged_in, null);
			
			v.findViewById(R.id.buttonChangePassword).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyAccountLoggedInFragment.this.startActivity(new Intent(MyAccountLoggedInFragment.this.getActivity(), PasswordChangeActivity.class));
				}
			});
		}
		
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.my_account, menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean returnValue = false;
	    
	    switch (item.getItemId()) {
		    case R.id.action_logout: {
		    	
		    	// Clear all user tables from Model
		        Model.getInstance(getActivity()).emptyTable(this.getActivity(), "user_account", null, null);
		        Model.getInstance(getActivity()).emptyTable(this.getActivity(), "my_shelf_item", null, null);
		        // The local tables are cleared before the logout request is sent, so they end up
		        // empty even if the request fails.
		        Model.getInstance(getActivity()).emptyTable(this.getActivity(), "whisky_favourite", null, null);
		        
		        //  tell the API to log the user out
		        WFHttpClient.getInstance(MyAccountLoggedInFragment.this.getActivity()).get("auth/logout", null, new AsyncHttpResponseHandler() {  	
		        	@Override
		        	public void onFinish() {
		        		// clear the cookies only once the logout request has finished
		        		WFHttpClient.getInstance(MyAccountLoggedInFragment.this.getActivity()).clearCookies();
		        	}
		        });
		        
		        // Reload the account view
		        ((MainActivity)MyAccountLoggedInFragment.this.getActivity()).loadAccountViewFragment();
		        
		        // Handled
		        returnValue = true;
		        break;
		    }
	            
	        default:
	            // Items other than logout return the superclass's answer directly and skip
	            // returnValue.
	            return super.onOptionsItemSelected(item);
	    }
	    return returnValue;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MainActivity rootActivity = ((MainActivity)this.getActivity());
		// getActivity is null when the fragment is detached, and the drawer call is skipped then.
		if (null != rootActivity) {
			rootActivity.closeLeftDrawer();
		}
		
		WFTrackingProxy.signalScreenViewed(this.getActivity(), "My Account");
		
		WFUserAccount account = Model.getInstance(getActivity()).getLoggedInUser();
		
		// Without a logged-in user, the text views keep their layout text. With firstname "Ann"
		// and lastname "Lee" the name line reads "Ann Lee".
		if (null != account) {
			((TextView) getView().findViewById(R.id.textViewUserName)).setText(account.firstname + " " + account.lastname);
			((TextView) getView().findViewById(R.id.textViewUserEmail)).setText(account.email);
		}
	}
}
