/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the SDK's entry object; with no ad server it has nothing to show. */
package com.drarivio;

import android.app.Activity;
import android.content.Context;

class SdkManager {

	private static SdkManager instance = null;

	private SdkManager() {
	}

	static synchronized SdkManager getInstance() {
		if (instance == null) {
			instance = new SdkManager();
		}
		return instance;
	}

	void init(Activity activity, String appId) {
	}

	void showFallback(Activity activity) {
	}

	static void openCells(Context context) {
	}
}
