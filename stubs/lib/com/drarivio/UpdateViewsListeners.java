/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): a CellsView update callback set (nothing calls it here). */
package com.drarivio;

public interface UpdateViewsListeners {
}
