/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the ad an HView shows; there is none. */
package com.drarivio;

class AdInfo {

	String getId() {
		return "0";
	}

	String getIdvs() {
		return "";
	}
}
