/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the SDK's pictures; none ship here, so each is a transparent drawable. */
package com.drarivio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

class DrawableLoader {

	static Drawable load(Context context, String name) {
		return new ColorDrawable(Color.TRANSPARENT);
	}
}
