/*
 * Shows the logged-out account screen, with buttons that start CreateAccountActivity and
 * LoginActivity for a result, using MainActivity's request codes so the host activity can react
 * when they return. On resume it closes the host's left drawer and records the same "My Account"
 * screen name as the logged-in fragment.
 */
package com.lorrador.whiskyfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lorrador.whiskyfeed.http.WFTrackingProxy;

public class MyAccountLoggedOutFragment extends Fragment  {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;

		// With no container, nothing is inflated and null is returned.
		if (null != container) {
			v = inflater.inflate(R.layout.my_account_logged_out, null);
			
			v.findViewById(R.id.buttonCreateAccount).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Started from the activity rather than the fragment, so the activity's
					// onActivityResult gets the request code unchanged; the login button does the same.
					MyAccountLoggedOutFragment.this.getActivity().startActivityForResult(new Intent(MyAccountLoggedOutFragment.this.getActivity(), CreateAccountActivity.class),MainActivity.ACTIVITY_RESULT_CREATE_ACCOUNT);
				}
			});
			v.findViewById(R.id.buttonLogin).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// LoginActivity sets RESULT_OK only after it has stored the returned account.
					MyAccountLoggedOutFragment.this.getActivity().startActivityForResult(new Intent(MyAccountLoggedOutFragment.this.getActivity(), LoginActivity.class),MainActivity.ACTIVITY_RESULT_LOGIN);
				}
			});
		}
		
		return v;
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
	}
}
