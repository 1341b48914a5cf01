/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): touches on a CellsView; it does not consume them. */
package com.drarivio;

import android.view.MotionEvent;
import android.view.View;

class CellsTouchListener implements View.OnTouchListener {

	CellsTouchListener(CellsView view) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
