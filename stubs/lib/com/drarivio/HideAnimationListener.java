/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the end of the HView flag's hide animation; nothing to do, like the show animation's. */
package com.drarivio;

import android.app.Activity;
import android.widget.FrameLayout;

class HideAnimationListener extends ShowAnimationListener {

	HideAnimationListener(Activity activity, FrameLayout layout, FrameLayout.LayoutParams params, int width) {
		super(activity, layout, params);
	}
}
