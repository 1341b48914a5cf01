/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): a report to the ad server; there is none, so nothing is sent. */
package com.drarivio;

import android.content.Context;

class HViewRequest {

	void put(String key, String value) {
	}

	void send(Context context) {
	}
}
