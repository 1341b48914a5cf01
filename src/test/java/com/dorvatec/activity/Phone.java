package com.dorvatec.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvatec.application.MyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import media.video.editor.R;
import media.video.editor.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's hands on the phone: starts the app from the launcher and taps through its screens.
 */
public class Phone {

	/** The launcher starts H5View; after its loading time it opens the main screen. */
	public static MainActivity start() {
		Host.setUp();
		Host.makeSamples();
		Host.start(H5View.class);
		// 2100 ms is just past the splash delay. StartTest shows nothing opened at 1900 ms and
		// main at 2100 ms.
		Host.idleFor(2100);
		return opened(MainActivity.class);
	}

	public static MyApplication app() {
		return MyApplication.getIntance();
	}

	/** The screen the last tap opened. */
	public static <A extends android.app.Activity> A opened(Class<A> screen) {
		A activity = Host.next(screen);
		assertNotNull(screen.getSimpleName() + " did not open", activity);
		return activity;
	}

	public static void tap(View view) {
		// A hidden view fails here instead of being clicked, which a finger could not do.
		assertTrue(view.isShown());
		view.performClick();
		Host.idle();
	}

	public static void tap(android.app.Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	/** Taps the row of a list whose view with the given id shows text starting with the given text. */
	public static void tapRow(AdapterView<?> list, int textId, String text) {
		tapRow(list, row(list, textId, text));
	}

	public static void tapRow(AdapterView<?> list, int position) {
		// A fresh row view (no view to reuse), not the one on screen, is passed to the click.
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		Host.idle();
	}

	public static int row(AdapterView<?> list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			// The first row whose text starts with the given text wins, e.g. "Sample" also matches
			// "Sample 2".
			if (t.getText().toString().startsWith(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The popup on top. */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static boolean popupShown() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
	}

	/** Types a name in the save dialog and saves. */
	public static void saveAs(String name) {
		((EditText) popup().findViewById(R.id.savefilename_edittext)).setText(name);
		tap(popup().findViewById(R.id.savefilename_save));
	}

	/** Waits for a background job (ffmpeg) to open the given screen. */
	public static <A extends android.app.Activity> A waitFor(Class<A> screen) {
		// At most 60 s.
		Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 60000);
		return opened(screen);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A clip (2 s, 160x120, with sound) whose video codec no decoder knows: the phone lists and plays it, ffmpeg can't edit it. */
	public static File unknownCodec(File out) throws IOException {
		Host.record(out, 2, 160, 120, true);
		// ISO-8859-1 maps each byte to one char and back. The 4-byte tags are swapped for 4 bytes,
		// so the file keeps its length and all other bytes.
		String mp4 = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		Files.write(out.toPath(), mp4.replace("avc1", "zzzz").replace("mp4v", "zzzz").getBytes(StandardCharsets.ISO_8859_1));
		return out;
	}

	public static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
