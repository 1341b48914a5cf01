/* Stand-in for the fastjianlibrary utility library (not served by any registry): screen width, dp to px, and a view's size through its LayoutParams. */
package fastjianlibrary.tool;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class WindowUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void setViewWidthHeight(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}
}
