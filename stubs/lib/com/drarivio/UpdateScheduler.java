/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): holds the cells callbacks to update; onPause drops them. */
package com.drarivio;

import java.util.ArrayList;
import java.util.List;

class UpdateScheduler {

	private static UpdateScheduler instance = null;
	private final List<CellsUpdateCallback> callbacks = new ArrayList<CellsUpdateCallback>();

	private UpdateScheduler() {
	}

	static synchronized UpdateScheduler getInstance() {
		if (instance == null) {
			instance = new UpdateScheduler();
		}
		return instance;
	}

	synchronized void addCellsCallback(CellsUpdateCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	synchronized void onPause() {
		callbacks.clear();
	}
}
