/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad request, built by AdRequest.Builder; it carries nothing. */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		/**
		 * The real builder also takes keywords and extras; this one builds an empty request.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
