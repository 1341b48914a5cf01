/*
 * Robolectric tests of frame capture. capture() goes from the main screen's capture button to the
 * sample_a clip and plays it. It then drags the seek bar to each given fraction, captures a frame,
 * and confirms. The result screen that confirm asks for is built by hand from the recorded intent,
 * and its controller is kept in result. That lets the first test take the screen through pause,
 * stop and destroy and check what leaving does to the picture list and the files.
 */
package com.dorvatec.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.video.editor.R;
import media.video.editor.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaptureFramesTest {

	/**
	 * Controller of the result screen built in capture(); it is set anew on each call.
	 */
	private ActivityController<SuccessActivity> result;

	@Test
	public void capturesFramesAsJpegsListedOnResultScreenToShareViewAndClearOnLeave() throws IOException {
		SuccessActivity success = capture(0.3f, 0.7f);
		List<File> pictures = new ArrayList<>(Phone.app().successImagelist);
		assertEquals(2, pictures.size());
		// Frames from 30% and 70% of the clip must differ byte for byte.
		assertFalse(Arrays.equals(Files.readAllBytes(pictures.get(0).toPath()), Files.readAllBytes(pictures.get(1).toPath())));
		assertTrue(success.findViewById(R.id.success_imagepath_text).isShown());
		assertTrue(Phone.text(success, R.id.success_imagepath_text).endsWith(Phone.app().PRINTSCREEN_PATH));
		ListView list = success.findViewById(R.id.success_image_listview);
		for (int i = 0; i < 2; i++) {
			File f = pictures.get(i);
			assertEquals(new File(Phone.app().PRINTSCREEN_PATH), f.getParentFile());
			byte[] head = new byte[2];
			try (FileInputStream in = new FileInputStream(f)) {
				in.read(head);
			}
			// Each picture starts with the JPEG start-of-image marker FF D8.
			assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode reads the frame size without building the bitmap.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			assertEquals("160x120", o.outWidth + "x" + o.outHeight);
			View row = list.getChildAt(i);
			assertEquals(f.getName(), ((TextView) row.findViewById(R.id.item_success_title)).getText().toString());
			TextView info = row.findViewById(R.id.item_success_info);
			// The info line is filled in later, so the test waits up to 10 s. The match then needs
			// a size with two decimals in KB, spaces and the frame size.
			Host.idleUntil(() -> info.getText().length() > 0, 10000);
			assertTrue(info.getText().toString(), info.getText().toString().matches("\\d+\\.\\d\\dKB +160x120"));
		}

		Phone.tap(list.getChildAt(1).findViewById(R.id.item_success_share));
		// Share goes through a chooser: the started intent carries the ACTION_SEND intent as its
		// EXTRA_INTENT.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(pictures.get(1)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Phone.tap(list.getChildAt(0).findViewById(R.id.item_success_image));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pictures.get(0)), view.getData());

		// Leaving the result screen empties the app's picture list, but the files stay on disk.
		result.pause().stop().destroy();
		assertTrue(Phone.app().successImagelist.isEmpty());
		assertTrue(pictures.get(0).isFile());
	}

	@Test
	public void deletingAPictureAsksFirstNoKeepsItYesRemovesFileRowAndPathLine() {
		SuccessActivity success = capture(0.5f);
		File picture = Phone.app().successImagelist.get(0);
		ListView list = success.findViewById(R.id.success_image_listview);

		Phone.tap(list.getChildAt(0).findViewById(R.id.item_success_delete));
		assertTrue(Phone.popupShown());
		Phone.tap(Phone.popup().findViewById(R.id.success_delete_n));
		assertFalse(Phone.popupShown());
		assertTrue(picture.isFile());
		assertEquals(1, list.getAdapter().getCount());

		Phone.tap(list.getChildAt(0).findViewById(R.id.item_success_delete));
		Phone.tap(Phone.popup().findViewById(R.id.success_delete_y));
		assertFalse(picture.exists());
		assertEquals(0, list.getAdapter().getCount());
		// Yes deletes the file and the row, and with no picture left the path line is hidden.
		assertEquals(View.GONE, success.findViewById(R.id.success_imagepath_text).getVisibility());
	}

	/** From the main screen: the clip sample_a, play, a capture after each drag of the seek bar to the given part, done. */
	private SuccessActivity capture(float... parts) {
		MainActivity main = Phone.start();
		Phone.tap(main, R.id.printsscreen);
		SelectFileActivity folders = Phone.opened(SelectFileActivity.class);
		Phone.tapRow(folders.findViewById(R.id.selectfile_listview), R.id.item_selectfile_path, "Sample");
		SelectFieTwoActivity clips = Phone.opened(SelectFieTwoActivity.class);
		int clip = 0;
		while (!clips.videolist.get(clip).getPath().endsWith("sample_a_160x120.mp4")) {
			clip++;
		}
		Phone.tapRow(clips.findViewById(R.id.selectfiletwo_gridview), clip);
		PrintsScreenActivity screen = Phone.opened(PrintsScreenActivity.class);
		Phone.tap(screen, R.id.baseedit_playorpause);
		assertTrue(screen.mediaPlayer.isPlaying());
		SeekBar bar = screen.findViewById(R.id.baseedit_seekbar);
		for (float part : parts) {
			drag(bar, part);
			// The player must land within a twentieth of the bar's max of the dragged part. For
			// example, 0.3 of a max of 1000 must be 300 within 50.
			assertEquals(part * bar.getMax(), screen.mediaPlayer.getCurrentPosition(), bar.getMax() / 20f);
			Phone.tap(screen, R.id.printsscreen_capture);
		}
		Phone.tap(screen, R.id.baseedit_sure);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SuccessActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records the start instead of launching it, so the result screen is built
		// from that intent and shown here.
		result = Robolectric.buildActivity(SuccessActivity.class, intent).setup();
		Host.show(result.get());
		return result.get();
	}

	/** A finger drags the seek bar's thumb to the given part of its track. */
	private static void drag(SeekBar bar, float part) {
		// x lies at the given fraction of the track between the paddings. Down, move and up at
		// that one point, all with one timestamp, put the thumb there.
		float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
		Host.idle();
	}
}
