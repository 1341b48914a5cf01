/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the SDK's state, kept in memory; there is never an ad (id "0"), and the code of an HView
 * showing is handed to the listener of the latest DrariVio.showHView. */
package com.drarivio;

import android.content.Context;

class SdkStore {

	private static HViewListener listener = null;
	private static String status = "no";

	static void setListener(HViewListener hViewListener) {
		listener = hViewListener;
	}

	/** Hands the code to the listener once; the listener is then forgotten. */
	static void setHViewCode(int code) {
		HViewListener current = listener;
		listener = null;
		if (current != null) {
			current.onFinish(code);
		}
	}

	static void loadConfig(Context context) {
	}

	static String getStatus(Context context) {
		return status;
	}

	static void setStatus(Context context, String newStatus) {
		status = newStatus;
	}

	static String getId() {
		return "0";
	}

	static String getHViewFlag() {
		return "";
	}

	static void markHViewShown(Context context) {
	}

	static int getNumBeforeHView() {
		return 0;
	}

	static int getNumAfterHView() {
		return 0;
	}

	static String getHViewHtml() {
		return "";
	}

	static String getFlagText() {
		return "";
	}

	static AdInfo getAdInfo() {
		return new AdInfo();
	}
}
