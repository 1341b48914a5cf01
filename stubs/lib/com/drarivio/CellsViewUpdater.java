/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): the updater of one CellsView; with no ad server there is nothing to update. */
package com.drarivio;

class CellsViewUpdater implements CellsUpdateCallback {

	CellsViewUpdater(CellsView view) {
	}
}
