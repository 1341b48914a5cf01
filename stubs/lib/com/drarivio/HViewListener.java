/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): told how an HView showing ended. */
package com.drarivio;

public interface HViewListener {

	void onFinish(int code);
}
