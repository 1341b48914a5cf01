/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the end of the HView flag's hide animation; nothing to do. */
package com.drarivio;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.FrameLayout;

class HideAnimationListener implements Animation.AnimationListener {

	HideAnimationListener(Activity activity, FrameLayout layout, FrameLayout.LayoutParams params, int width) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
