/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): clicks on the HView flag; nothing to do. */
package com.drarivio;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

class LayoutClickListener implements View.OnClickListener {

	LayoutClickListener(Activity activity, FrameLayout.LayoutParams params, FrameLayout layout) {
	}

	@Override
	public void onClick(View v) {
	}
}
