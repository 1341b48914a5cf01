/* Stand-in for the rate.mobcells rate-dialog library (not served by any registry): the listener of one dialog button. */
package rate.mobcells;

import android.app.Dialog;

public interface SSButtonPressListener {

	void onPress(Dialog dialog);
}
