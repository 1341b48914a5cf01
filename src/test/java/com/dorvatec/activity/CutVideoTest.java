/*
 * Robolectric tests of the cut screen. files() and open() go from the main screen's cut button
 * through the folder and clip lists to VideoCutActivity. setTime() fills the range popup, and
 * Phone.saveAs names the output. The tests check the popup's range checks, the cut file, the
 * result screen and folder count, and the refusal to overwrite the input. They also cover stopped
 * and failed cuts, preview proportions, and playback of a very short clip.
 */
package com.dorvatec.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatec.commom.Common;
import com.dorvatec.commom.MyContacts;

import java.io.File;
import java.nio.file.Files;

import media.video.editor.R;
import media.video.editor.host.Host;
import media.video.editor.host.ShadowLibFfmpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutVideoTest {

	@Test
	public void cutsTheChosenRangeIntoTheCutFolderAndShowsItOnSuccess() {
		MainActivity main = Phone.start();
		SelectFileActivity files = files(main);
		int clips = clips(files);
		VideoCutActivity cut = open(files, "Sample", "sample_a_160x120.mp4");
		Phone.tap(cut, R.id.videocut_selectcuttime);
		// Start 1 s, end 2 s: the popup closes, the labels show the range, and the video player
		// moves to the start, 1000 ms.
		setTime("1", "2");
		assertFalse(Phone.popupShown());
		assertEquals("00:00:01", Phone.text(cut, R.id.cut_nowtime));
		assertEquals("00:00:02", Phone.text(cut, R.id.cut_alltime));
		assertEquals(1000, Phone.app().mediaPlayer.getCurrentPosition());

		Phone.tap(cut, R.id.videocut_sure);
		assertEquals("mp4", ((TextView) Phone.popup().findViewById(R.id.savefilename_type)).getText().toString());
		// nanoTime keeps the name from clashing with an earlier run's output.
		String name = "cut" + System.nanoTime();
		Phone.saveAs(name);
		SuccessActivity success = Phone.waitFor(SuccessActivity.class);

		File out = new File(Phone.app().CutVideoPath, name + ".mp4");
		assertTrue(out.length() > 0);
		// The cut lasts end minus start, 1 s, within 100 ms.
		assertEquals(1000, Integer.parseInt(Common.HaveVideoDuration(out.getPath())), 100);
		assertEquals(out.getName(), Phone.text(success, R.id.success_videotitle));
		assertTrue(Phone.text(success, R.id.success_videoinfo).endsWith("MB | mp4"));
		assertTrue(Phone.app().videoList.stream().anyMatch(v -> v.getPath().equals(out.getPath())));
		// The folder list, opened afresh, counts one more clip in the cut folder, which it lists
		// as "clip".
		assertEquals(clips + 1, clips(files(main)));
	}

	@Test
	public void timePopupRefusesAnEndPastTheVideoOrBeforeTheStart() {
		VideoCutActivity cut = open(files(Phone.start()), "Sample", "sample_a_160x120.mp4");
		Phone.tap(cut, R.id.videocut_selectcuttime);
		// An end of 4 s lies past the sample clip, and a start after the end is refused too. Each
		// time a toast shows, the popup stays open and the start label is unchanged.
		setTime("0", "4");
		assertEquals(cut.getString(R.string.endtimemorethanbigtime), Phone.toast());
		assertTrue(Phone.popupShown());
		setTime("2", "1");
		assertEquals(cut.getString(R.string.startimemorethanendtime), Phone.toast());
		assertTrue(Phone.popupShown());
		assertEquals("00:00:00", Phone.text(cut, R.id.cut_nowtime));
	}

	@Test
	public void saveRefusesTheInputsOwnName() throws Exception {
		Host.setUp();
		// The input is recorded into the cut folder, so a cut saved as "own" would write over it.
		// Instead the rename toast shows, the popup stays, and the file's bytes are unchanged.
		File own = Host.record(new File(MyContacts.Default_CutVideoPath, "own.mp4"), 2, 160, 120, true);
		byte[] before = Files.readAllBytes(own.toPath());
		VideoCutActivity cut = open(files(Phone.start()), "clip", "own.mp4");
		Phone.tap(cut, R.id.videocut_sure);
		Phone.saveAs("own");
		assertEquals(cut.getString(R.string.isexistpleaserename), Phone.toast());
		assertTrue(Phone.popupShown());
		assertArrayEquals(before, Files.readAllBytes(own.toPath()));
	}

	@Test
	public void backOnTheProgressPopupStopsTheCut() {
		// A 60 s 320x240 clip, long enough for the cut to still be running when back is pressed.
		File clip = Host.record(new File(Host.storage(), "DCIM/Long/long.mp4"), 60, 320, 240, true);
		VideoCutActivity cut = open(files(Phone.start()), "Long", "long.mp4");
		Phone.tap(cut, R.id.videocut_sure);
		Phone.saveAs("longcut");
		assertTrue(Host.idleUntil(ShadowLibFfmpeg::isRunning, 10000));
		Phone.popup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(Phone.popupShown());
		// Back closes the progress popup and must stop ffmpeg within 5 s. One more second of
		// idling shows that no result screen opens and that the partial output has no readable
		// length.
		assertTrue(Host.idleUntil(() -> !ShadowLibFfmpeg.isRunning(), 5000));
		Host.idleFor(1000);
		assertNull(Host.next(SuccessActivity.class));
		File out = new File(Phone.app().CutVideoPath, "longcut.mp4");
		assertNull(Common.HaveVideoDuration(out.getPath()));
		out.delete();
		clip.delete();
	}

	@Test
	public void aCutThatFailsClosesTheProgressAndSaysSo() throws Exception {
		Host.setUp();
		// A clip whose codec no decoder knows. The cut fails with the edit-failed toast, the
		// progress closes, and no result screen follows.
		File odd = Phone.unknownCodec(new File(Host.storage(), "DCIM/Undecodable/odd.mp4"));
		VideoCutActivity cut = open(files(Phone.start()), "Undecodable", "odd.mp4");
		Phone.tap(cut, R.id.videocut_sure);
		Phone.saveAs("oddcut");
		String failed = cut.getString(R.string.editfailed);
		assertTrue(Host.idleUntil(() -> failed.equals(Phone.toast()), 60000));
		assertFalse(Phone.popupShown());
		assertNull(Host.next(SuccessActivity.class));
		odd.delete();
	}

	@Test
	public void previewKeepsTheProportionsOfWideAndTallClips() {
		File tall = Host.record(new File(Host.storage(), "DCIM/Tall/tall.mp4"), 1, 120, 160, true);
		MainActivity main = Phone.start();
		VideoCutActivity cut = open(files(main), "Sample", "sample_a_160x120.mp4");
		View frame = cut.findViewById(R.id.videocut_surfaceview_toplayout);
		ViewGroup.LayoutParams preview = cut.findViewById(R.id.baseedit_surfaceview).getLayoutParams();
		assertTrue(frame.getWidth() > 0 && frame.getHeight() > 0);
		// The 160x120 clip fills the frame's width with a height of three quarters of it, within 1
		// for rounding. The 120x160 clip fills the height with a width of three quarters of it.
		assertEquals(frame.getWidth(), preview.width);
		assertEquals(frame.getWidth() * 3 / 4, preview.height, 1);
		// Leave this screen before opening the other clip from the same main screen.
		cut.cancal(null);
		cut = open(files(main), "Tall", "tall.mp4");
		preview = cut.findViewById(R.id.baseedit_surfaceview).getLayoutParams();
		assertEquals(frame.getHeight(), preview.height);
		assertEquals(frame.getHeight() * 3 / 4, preview.width, 1);
		tall.delete();
	}

	@Test
	public void aClipShorterThanTheBarIsWidePlaysBackToItsStart() {
		File clip = Host.record(new File(Host.storage(), "DCIM/Short/short.mp4"), 0.2, 160, 120, true);
		VideoCutActivity cut = open(files(Phone.start()), "Short", "short.mp4");
		Phone.tap(cut, R.id.baseedit_playorpause);
		// Playback of the 0.2 s clip must stop within 5 s, and the play time must read zero again.
		assertTrue(Host.idleUntil(() -> !Phone.app().mediaPlayer.isPlaying(), 5000));
		assertEquals("00:00:00", Phone.text(cut, R.id.play_nowtime));
		clip.delete();
	}

	/** Main's cut button: the folders. */
	private static SelectFileActivity files(MainActivity main) {
		Phone.tap(main, R.id.vediocut);
		return Phone.opened(SelectFileActivity.class);
	}

	/** The folder, then the clip: the cut screen. */
	private static VideoCutActivity open(SelectFileActivity files, String folder, String clip) {
		Phone.tapRow((ListView) files.findViewById(R.id.selectfile_listview), R.id.item_selectfile_path, folder);
		SelectFieTwoActivity videos = Phone.opened(SelectFieTwoActivity.class);
		int i = 0;
		// Matching on "/" plus the name keeps it from matching the tail of a longer name. A
		// missing clip ends the loop with an index error.
		while (!videos.videolist.get(i).getPath().endsWith("/" + clip)) {
			i++;
		}
		Phone.tapRow((GridView) videos.findViewById(R.id.selectfiletwo_gridview), i);
		return Phone.opened(VideoCutActivity.class);
	}

	/** Types start and end seconds in the time popup and taps yes. */
	private static void setTime(String start, String end) {
		((EditText) Phone.popup().findViewById(R.id.start_seconds)).setText(start);
		((EditText) Phone.popup().findViewById(R.id.send_second)).setText(end);
		Phone.tap(Phone.popup().findViewById(R.id.selecttime_yes));
	}

	/** The count the folder list shows for the cut folder (0 when it is not listed). */
	private static int clips(SelectFileActivity files) {
		ListView list = (ListView) files.findViewById(R.id.selectfile_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.item_selectfile_path)).getText().toString().equals("clip")) {
				// Non-digits are stripped from the count text, so only its number is parsed.
				return Integer.parseInt(((TextView) row.findViewById(R.id.item_selectfile_count)).getText().toString().replaceAll("\\D", ""));
			}
		}
		return 0;
	}
}
