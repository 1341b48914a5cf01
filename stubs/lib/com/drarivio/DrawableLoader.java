/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the SDK's pictures; none ship here, so each is a plain colour of its own, and the transparent one stays clear. */
package com.drarivio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

class DrawableLoader {

	static Drawable load(Context context, String name) {
		switch (name) {
		case "mbappsl_gift.png":
			return new ColorDrawable(0xFFFF9800);
		case "mbappsl_unread_bg.png":
			return new ColorDrawable(Color.RED);
		case "mbappss_close.png":
			return new ColorDrawable(Color.LTGRAY);
		case "mbappsl_flag.png":
			return new ColorDrawable(Color.YELLOW);
		default:
			return new ColorDrawable(Color.TRANSPARENT);
		}
	}
}
