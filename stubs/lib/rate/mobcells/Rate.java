/* Stand-in for the rate.mobcells rate-dialog library (not served by any registry): a plain dialog asking to rate the app, "Rate" and "Later" calling their listeners. */
package rate.mobcells;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Rate {

	/**
	 * Shows the rate dialog.
	 * @param cancelable whether back/outside touch may dismiss the dialog
	 * @param rateListener called by "Rate"
	 * @param laterListener called by "Later"
	 * @param cancelListener called when the dialog is cancelled; may be null
	 */
	public static void showRateDialog(Activity activity, boolean cancelable,
			final SSButtonPressListener rateListener, final SSButtonPressListener laterListener,
			final SSButtonPressListener cancelListener) {
		final AlertDialog[] shown = new AlertDialog[1];
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Rate this app");
		builder.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!");
		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rateListener != null) {
					rateListener.onPress(shown[0]);
				}
			}
		});
		builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (laterListener != null) {
					laterListener.onPress(shown[0]);
				}
			}
		});
		builder.setCancelable(cancelable);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onPress(shown[0]);
				}
			}
		});
		shown[0] = builder.create();
		shown[0].show();
	}
}
