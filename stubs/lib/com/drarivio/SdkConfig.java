/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): settings; with no ad server every config key gives the caller's default. */
package com.drarivio;

import android.content.Context;

class SdkConfig {

	static boolean debugMode = false;
	static boolean isLarge = true;
	static boolean isWide = true;
	static String flagSample = "AD";

	static String getValue(Context context, String key, String defValue) {
		return defValue;
	}

	static int dp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
