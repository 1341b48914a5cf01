/* Stand-in for the fastjianlibrary utility library (not served by any registry): time texts. */
package fastjianlibrary.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	/**
	 * Milliseconds (as text) to "HH:mm:ss". Text that is not a number (null, "null", "")
	 * gives "00:00:00".
	 */
	public static String secsToTime(String millis) {
		long ms = 0;
		if (millis != null) {
			try {
				ms = (long) Double.parseDouble(millis.trim());
			} catch (NumberFormatException e) {
				ms = 0;
			}
		}
		if (ms < 0) {
			ms = 0;
		}
		long secs = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
	}

	/** Seconds since the epoch to a date text in the given pattern. */
	public static String timelong2date(long seconds, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
	}
}
