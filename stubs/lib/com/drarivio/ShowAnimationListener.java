/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the end of the HView flag's show animation; nothing to do. */
package com.drarivio;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.FrameLayout;

class ShowAnimationListener implements Animation.AnimationListener {

	ShowAnimationListener(Activity activity, FrameLayout layout, FrameLayout.LayoutParams params) {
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
