/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): a CellsView update callback (nothing calls it here). */
package com.drarivio;

public interface UpdateViewsListener {
}
