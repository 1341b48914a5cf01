/*
 * Robolectric tests of merging clips. folder() opens a folder's clip grid from the main screen's
 * merge button. pick() taps clips by file name into the tray, and mergeScreen() opens
 * MergeVideoActivity with them. clips() reads the app's mergeVideolist, whose order the tests
 * check, and thumbnails() reads the merge screen's list between its two "add" items. The tests
 * cover the saved merge and its order, the tray's limits, moving and deleting clips, abandoning,
 * and the frame-size, audio and codec failures.
 */
package com.dorvatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvatec.commom.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.video.editor.R;
import media.video.editor.host.Host;
import media.video.editor.host.ShadowLibFfmpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MergeVideosTest {

	/**
	 * A, B and SILENT are 160x120, SILENT without sound; C is 176x144, a different frame size.
	 */
	static final String A = "sample_a_160x120.mp4", B = "sample_b_160x120.mp4", C = "sample_c_176x144.mp4",
			SILENT = "sample_silent_160x120.mp4";

	@Test
	public void twoClipsFromTheMainScreenAreMergedInOrderIntoTheMergeFolder() {
		MergeVideoActivity merge = mergeScreen(A, B);
		assertEquals(Arrays.asList(A, B), thumbnails(merge.findViewById(R.id.mergevideo_listview)));
		Phone.tap(merge, R.id.mergevideo_ok);
		String name = "merged_" + System.currentTimeMillis();
		Phone.saveAs(name);
		SuccessActivity success = Phone.waitFor(SuccessActivity.class);

		// MergeVideoPath is joined with no separator, so it ends with one.
		File out = new File(Phone.app().MergeVideoPath + name + ".mp4");
		assertEquals(out.getPath(), Phone.app().nowVideoinfo.getPath());
		assertEquals(out.getName(), Phone.text(success, R.id.success_videotitle));
		// The merge lasts as long as both inputs together, within 150 ms, and the ffmpeg log names
		// A before B.
		assertEquals(ms(A) + ms(B), Integer.parseInt(Common.HaveVideoDuration(out.getPath())), 150);
		String concat = ShadowLibFfmpeg.lastLog();
		assertTrue(concat, concat.indexOf(A) < concat.indexOf(B));
	}

	@Test
	public void trayTakesUpToFiveClipsMergesNoFewerThanTwoAndATapTakesOneOut() {
		SelectFieTwoActivity select = folder();
		assertFalse(select.findViewById(R.id.selectfile_merge_button).isShown());
		pick(select, A);
		// With one clip, the merge button refuses with a toast.
		Phone.tap(select, R.id.selectfile_merge_button);
		assertEquals(Phone.app().getString(R.string.onlyonevideo), Phone.toast());
		for (String clip : new String[] {B, C, SILENT, A}) {
			pick(select, clip);
		}
		// A sixth pick is refused. The same clip may be picked twice, as A is.
		pick(select, B);
		assertEquals(Phone.app().getString(R.string.mergevideodontmorethanfive), Phone.toast());
		assertEquals(Arrays.asList(A, B, C, SILENT, A), clips());
		assertEquals(5, tray(select).getAdapter().getCount());
		// Tapping tray row 1 takes out the second clip, B; four more taps on row 0 empty the tray.
		Phone.tapRow(tray(select), 1);
		assertEquals(Arrays.asList(A, C, SILENT, A), clips());
		assertEquals(4, tray(select).getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			Phone.tapRow(tray(select), 0);
		}
		// with none the tray and its merge button go away
		assertFalse(select.findViewById(R.id.selectfile_merge_button).isShown());
		// None of these taps started a screen.
		assertNull(Host.next());
	}

	@Test
	public void clipsMoveLeftAndRightAndDeleteStopsAtTwoThenBackAbandons() {
		MergeVideoActivity merge = mergeScreen(A, B, SILENT);
		AdapterView<?> list = merge.findViewById(R.id.mergevideo_listview);
		// Row 0 is an "add" item, so row 1 selects the first clip, A. At the left end, its left
		// button is disabled.
		Phone.tapRow(list, 1);
		assertFalse(merge.findViewById(R.id.mergevideo_lefticon).isEnabled());
		Phone.tap(merge, R.id.mergevideo_righticon);
		assertEquals(Arrays.asList(B, A, SILENT), clips());
		assertEquals(Arrays.asList(B, A, SILENT), thumbnails(list));
		// Two moves right put A last, where the right button is disabled and shows its disabled
		// drawable. Two moves left bring A back to the front.
		Phone.tap(merge, R.id.mergevideo_righticon);
		assertEquals(Arrays.asList(B, SILENT, A), thumbnails(list));
		assertFalse(merge.findViewById(R.id.mergevideo_righticon).isEnabled());
		assertEquals(R.drawable.mergevideo_righticon_false, resId(merge, R.id.mergevideo_righticon));
		Phone.tap(merge, R.id.mergevideo_lefticon);
		Phone.tap(merge, R.id.mergevideo_lefticon);
		assertEquals(Arrays.asList(A, B, SILENT), clips());
		assertEquals(R.drawable.mergevideo_lefticon_false, resId(merge, R.id.mergevideo_lefticon));

		// Delete removes the selected A, leaving two. A further delete is refused with a toast.
		Phone.tap(merge, R.id.mergevideo_deleteicon);
		assertEquals(Arrays.asList(B, SILENT), clips());
		assertEquals(Arrays.asList(B, SILENT), thumbnails(list));
		Phone.tap(merge, R.id.mergevideo_deleteicon);
		assertEquals(Phone.app().getString(R.string.mergevideodontlessthantwo), Phone.toast());
		assertEquals(2, clips().size());

		// Cancel and back both ask before abandoning. No keeps the list and the screen; yes
		// empties the list and finishes the screen.
		Phone.tap(merge, R.id.mergevideo_cancal);
		assertEquals(Phone.app().getString(R.string.isabondonaction), popupText(R.id.success_delete_textview));
		Phone.tap(Phone.popup().findViewById(R.id.success_delete_n));
		assertEquals(2, clips().size());
		assertFalse(merge.isFinishing());
		merge.onBackPressed();
		Host.idle();
		assertEquals(Phone.app().getString(R.string.isabondonaction), popupText(R.id.success_delete_textview));
		Phone.tap(Phone.popup().findViewById(R.id.success_delete_y));
		assertTrue(Phone.app().mergeVideolist.isEmpty());
		assertTrue(merge.isFinishing());
	}

	@Test
	public void clipsOfDifferentSizesShowTheFrameSizePopupAndNothingIsWritten() {
		MergeVideoActivity merge = mergeScreen(A, C);
		// The merge folder's files before saving, so the count check shows nothing was written.
		String[] before = new File(Phone.app().MergeVideoPath).list();
		Phone.tap(merge, R.id.mergevideo_ok);
		LinearLayout rows = Phone.popup().findViewById(R.id.framesame_addlinearlayout);
		// The popup has one row per clip, each with its frame size, in the clips' order.
		assertEquals(2, rows.getChildCount());
		assertEquals("160x120", ((TextView) rows.getChildAt(0).findViewById(R.id.tips_content_type)).getText().toString());
		assertEquals("176x144", ((TextView) rows.getChildAt(1).findViewById(R.id.tips_content_type)).getText().toString());
		assertEquals(before.length, new File(Phone.app().MergeVideoPath).list().length);
		assertTrue(Phone.popupShown());
	}

	@Test
	public void aClipWithoutSoundEndsWithItsToastAndTheProgressCloses() {
		MergeVideoActivity merge = mergeScreen(A, SILENT);
		Phone.tap(merge, R.id.mergevideo_ok);
		Phone.saveAs("silent_" + System.currentTimeMillis());
		String toast = Phone.app().getString(R.string.allinputmusthave);
		// The missing audio shows its toast, the progress popup closes, and the merge screen stays
		// open.
		assertTrue(Host.idleUntil(() -> toast.equals(Phone.toast()), 60000));
		assertFalse(Phone.popupShown());
		assertFalse(merge.isFinishing());
	}

	@Test
	public void clipsThatCannotBeJoinedEndWithTheFailureToastAndTheProgressCloses() throws Exception {
		Host.setUp();
		// Two clips whose codec no decoder knows, in a folder of their own, picked and merged
		// directly.
		File one = Phone.unknownCodec(new File(Host.storage(), "DCIM/OddMerge/odd_1.mp4"));
		File two = Phone.unknownCodec(new File(Host.storage(), "DCIM/OddMerge/odd_2.mp4"));
		SelectFieTwoActivity select = folder("OddMerge");
		pick(select, one.getName());
		pick(select, two.getName());
		Phone.tap(select, R.id.selectfile_merge_button);
		MergeVideoActivity merge = Phone.opened(MergeVideoActivity.class);
		Phone.tap(merge, R.id.mergevideo_ok);
		Phone.saveAs("odd_" + System.currentTimeMillis());
		String failed = Phone.app().getString(R.string.editfailed);
		assertTrue(Host.idleUntil(() -> failed.equals(Phone.toast()), 60000));
		assertFalse(Phone.popupShown());
		assertFalse(merge.isFinishing());
		one.delete();
		two.delete();
	}

	private static SelectFieTwoActivity folder() {
		return folder("Sample");
	}

	/** Main screen -> merge -> the folder. */
	private static SelectFieTwoActivity folder(String name) {
		MainActivity main = Phone.start();
		// onResume empties the merge list on a thread of its own: let it end first
		Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("MainActivity$")), 5000);
		Phone.tap(main, R.id.mergevedio);
		SelectFileActivity files = Phone.opened(SelectFileActivity.class);
		Phone.tapRow((AdapterView<?>) files.findViewById(R.id.selectfile_listview), R.id.item_selectfile_path, name);
		return Phone.opened(SelectFieTwoActivity.class);
	}

	private static MergeVideoActivity mergeScreen(String... names) {
		SelectFieTwoActivity select = folder();
		for (String name : names) {
			pick(select, name);
		}
		Phone.tap(select, R.id.selectfile_merge_button);
		return Phone.opened(MergeVideoActivity.class);
	}

	private static void pick(SelectFieTwoActivity select, String name) {
		for (int i = 0; i < select.videolist.size(); i++) {
			if (select.videolist.get(i).getPath().endsWith("/" + name)) {
				Phone.tapRow((AdapterView<?>) select.findViewById(R.id.selectfiletwo_gridview), i);
				return;
			}
		}
		throw new AssertionError("no video " + name);
	}

	private static AdapterView<?> tray(Activity activity) {
		return activity.findViewById(R.id.selectfile_viewstub_listview);
	}

	private static List<String> clips() {
		List<String> names = new ArrayList<>();
		Phone.app().mergeVideolist.forEach(v -> names.add(new File(v.getPath()).getName()));
		return names;
	}

	/** The thumbnails between the two "add" items. */
	private static List<String> thumbnails(AdapterView<?> list) {
		List<String> names = new ArrayList<>();
		// The loop starts at 1 and stops before the last item, skipping the two "add" items. Each
		// item is a path string.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			names.add(new File((String) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static int ms(String name) {
		// Length in ms, parsed from HaveVideoDuration's string.
		return Integer.parseInt(Common.HaveVideoDuration(new File(Host.storage(), "DCIM/Sample/" + name).getPath()));
	}

	private static int resId(Activity activity, int id) {
		// The resource id the ImageView's drawable was created from, read from its shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String popupText(int id) {
		return ((TextView) Phone.popup().findViewById(id)).getText().toString();
	}
}
