/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the web client of the HView page; the default WebViewClient behaviour. */
package com.drarivio;

import android.app.Activity;
import android.webkit.WebViewClient;

class HViewWebClient extends WebViewClient {

	HViewWebClient(Activity activity) {
	}
}
