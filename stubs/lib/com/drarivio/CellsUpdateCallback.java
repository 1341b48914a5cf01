/* Stand-in for the rest of the DrariVio ad SDK (not served by any registry): something UpdateScheduler keeps up to date (nothing calls it here). */
package com.drarivio;

interface CellsUpdateCallback {
}
