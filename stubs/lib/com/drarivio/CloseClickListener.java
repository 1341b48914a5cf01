/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the HView close button: closes it and reports it closed, as its back key does. */
package com.drarivio;

import android.app.Activity;
import android.view.View;

class CloseClickListener implements View.OnClickListener {

	private final Activity activity;

	CloseClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
		SdkStore.setHViewCode(HView.CODE_HVIEW_CLOSED);
	}
}
