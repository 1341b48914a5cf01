/* Stand-in for the fastjianlibrary utility library (not served by any registry): string settings kept in the app's SharedPreferences. */
package fastjianlibrary.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SharepreferenceManager {

	private final SharedPreferences preferences;

	private SharepreferenceManager(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		preferences = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static SharepreferenceManager getIntance(Context context) {
		return new SharepreferenceManager(context);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void setString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
