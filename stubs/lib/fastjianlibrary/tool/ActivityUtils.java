/* Stand-in for the fastjianlibrary utility library (not served by any registry): keeps the list of open activities and finishes them on request. */
package fastjianlibrary.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {

	private static ActivityUtils activityUtils;
	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityUtils() {
	}

	public static synchronized ActivityUtils getActivityUtils() {
		if (activityUtils == null) {
			activityUtils = new ActivityUtils();
		}
		return activityUtils;
	}

	public void addActivity(Activity activity) {
		synchronized (activities) {
			if (activity != null && !activities.contains(activity)) {
				activities.add(activity);
			}
		}
	}

	public void finishActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		synchronized (activities) {
			activities.remove(activity);
		}
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** May be called from any thread: the finishes run on the main thread. */
	public void finsihAllActivityBesides(final Class<?> keep) {
		final List<Activity> others = new ArrayList<Activity>();
		synchronized (activities) {
			for (Activity activity : activities) {
				if (activity.getClass() != keep) {
					others.add(activity);
				}
			}
			activities.removeAll(others);
		}
		if (others.isEmpty()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Activity activity : others) {
					if (!activity.isFinishing()) {
						activity.finish();
					}
				}
			}
		});
	}

	public void AppExit(Context context) {
		List<Activity> all;
		synchronized (activities) {
			all = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity activity : all) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
