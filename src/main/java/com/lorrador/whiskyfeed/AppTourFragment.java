/*
 * Sends the user on to the app tour once a passed age verification has been stored.
 */
package com.lorrador.whiskyfeed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class AppTourFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		// Checked on each resume; a pass first switches MainActivity to item 0, then launches
		// AppTourActivity.
		if (getActivity().getSharedPreferences("com.lorrador.whiskyfeed.preferences", Context.MODE_PRIVATE).getBoolean("age_validation_passed", false)) {
			((MainActivity)getActivity()).selectItem(0);
			startActivity(new Intent(getActivity(), AppTourActivity.class));
		}
	}
	
}
