/*
 * Drives the app under Robolectric through the Phone helper, which starts it from the H5View
 * launcher and taps views by id. The tests cover the output-folder settings and their folder
 * browser, the result screen after a cut, continuing to edit, recording with the camera, and
 * leaving the app from the main screen. Each test checks both the text on screen and the fields of
 * the MyApplication instance that Phone.app returns. The private helpers at the end wrap
 * Robolectric shadows: started reads the application's queue of launched intents, and backTo
 * replays the lifecycle of a screen coming back to the front.
 */
package com.dorvatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatec.bean.VideoInfo;
import com.dorvatec.commom.MyContacts;

import fastjianlibrary.tool.SharepreferenceManager;

import java.io.File;
import java.nio.file.Files;

import media.video.editor.R;
import media.video.editor.host.Host;
import media.video.editor.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

	@Test
	public void settingsBrowseAndChooseOutputFoldersThenRestoreDefaults() {
		MainActivity main = Phone.start();
		Phone.tap(main, R.id.main_setting);
		SettingActivity setting = Phone.opened(SettingActivity.class);
		// The path fields and their defaults are paired by index, so both arrays must keep the
		// same order; the same loop runs again after restoring defaults.
		int[] texts = {R.id.cutpath_edittext, R.id.printscreen_edittext, R.id.mergevideo_edittext, R.id.mergemusic_edittext};
		String[] defaults = {MyContacts.Default_CutVideoPath, MyContacts.Default_PRINTSCREEN_PATH,
				MyContacts.Default_MergeVideoPath, MyContacts.Default_MergeMusicPath};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(defaults[i], Phone.text(setting, texts[i]));
		}
		File zero = Host.storage();
		File podcasts = new File(zero, "Podcasts");

		// a folder with sub-folders opens them; one without (Podcasts: empty) is chosen
		Phone.tap(setting, R.id.cut_linearlayout);
		ListView list = folders(Phone.opened(SettingOutPathActivity.class));
		// The browser opens above the storage root, so its first list holds "self" and "emulated";
		// going down emulated, then 0, reaches the folder Host.storage returns.
		row(list, "self");
		Phone.tapRow(list, R.id.item_settingoutpath_name, "emulated");
		Phone.tapRow(list, R.id.item_settingoutpath_name, "0");
		Phone.tapRow(list, R.id.item_settingoutpath_name, "Podcasts");
		// The settings field is read only after backTo replays the resume of SettingActivity,
		// because the browser finishing does not bring the screen below to the front under
		// Robolectric.
		backTo(setting);
		// A chosen folder is stored with a trailing separator, for example ".../0/Podcasts/", and
		// the same string lands in both the field and CutVideoPath.
		assertEquals(podcasts.getPath() + File.separator, Phone.text(setting, R.id.cutpath_edittext));
		assertEquals(podcasts.getPath() + File.separator, Phone.app().CutVideoPath);

		// the action bar's right button chooses the folder shown
		Phone.tap(setting, R.id.printscreen_linearlayout);
		SettingOutPathActivity out = Phone.opened(SettingOutPathActivity.class);
		Phone.tapRow(folders(out), R.id.item_settingoutpath_name, "emulated");
		Phone.tapRow(folders(out), R.id.item_settingoutpath_name, "0");
		Phone.tap(out, R.id.actionbar_right);
		// The browser must be finishing before backTo; otherwise the settings screen would be
		// resumed while the browser is still on top.
		assertTrue(out.isFinishing());
		backTo(setting);
		assertEquals(zero.getPath() + File.separator, Phone.text(setting, R.id.printscreen_edittext));
		assertEquals(zero.getPath() + File.separator, Phone.app().PRINTSCREEN_PATH);

		// Restore defaults resets all four fields; of the application's values, only the two paths
		// changed above are checked.
		Phone.tap(setting, R.id.setting_returndefault);
		for (int i = 0; i < texts.length; i++) {
			assertEquals(defaults[i], Phone.text(setting, texts[i]));
		}
		assertEquals(MyContacts.Default_CutVideoPath, Phone.app().CutVideoPath);
		assertEquals(MyContacts.Default_PRINTSCREEN_PATH, Phone.app().PRINTSCREEN_PATH);
	}

	@Test
	public void backKeyInTheFolderListGoesUpALevel() throws Exception {
		Phone.tap(Phone.start(), R.id.main_setting);
		Phone.tap(Phone.opened(SettingActivity.class), R.id.mergemusic_linearlayout);
		SettingOutPathActivity out = Phone.opened(SettingOutPathActivity.class);
		ListView list = folders(out);
		Phone.tapRow(list, R.id.item_settingoutpath_name, "emulated");
		Phone.tapRow(list, R.id.item_settingoutpath_name, "0");
		// DCIM must be listed before notes.txt is written, so the later listing is compared with a
		// folder that already holds a plain file.
		row(list, "DCIM");
		File zero = Host.storage();
		// back from a sub-folder lists the folders of this one, not its plain files
		File notes = new File(zero, "notes.txt");
		// A one-byte plain file beside DCIM gives the directory check below a file that it must
		// leave out.
		Files.write(notes.toPath(), new byte[] {1});
		Phone.tapRow(list, R.id.item_settingoutpath_name, "DCIM");
		backKey(out);
		// The path label shows the plain path with no trailing separator, unlike the settings
		// fields.
		assertEquals(zero.getPath(), Phone.text(out, R.id.settingoutpath_pathtext));
		row(list, "DCIM");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertTrue(((File) list.getAdapter().getItem(i)).isDirectory());
		}
		// The file is removed before going further up, so the storage root is left as it was.
		notes.delete();
		backKey(out);
		assertEquals(zero.getParent(), Phone.text(out, R.id.settingoutpath_pathtext));
		// The folder above the storage root lists exactly one folder, "0".
		assertEquals(1, list.getAdapter().getCount());
		row(list, "0");
		backKey(out);
		assertEquals(zero.getParentFile().getParent(), Phone.text(out, R.id.settingoutpath_pathtext));
		row(list, "emulated");
		row(list, "self");
		// After three back presses the browser is at the level holding "emulated" and "self" and
		// is still open.
		assertFalse(out.isFinishing());
	}

	@Test
	public void confirmWithoutAChoiceAndOtherKeysLeaveTheFolderListAsItIs() {
		Phone.tap(Phone.start(), R.id.main_setting);
		Phone.tap(Phone.opened(SettingActivity.class), R.id.cut_linearlayout);
		SettingOutPathActivity out = Phone.opened(SettingOutPathActivity.class);
		// The right button is tapped before any folder is entered: the screen stays open and the
		// stored cut path keeps its default.
		Phone.tap(out, R.id.actionbar_right);
		assertFalse(out.isFinishing());
		assertEquals(MyContacts.Default_CutVideoPath, SharepreferenceManager.getIntance(out).getString(MyContacts.sharepreference_cut, MyContacts.Default_CutVideoPath));
		// A key other than back, here volume up, leaves the list at its top level, where
		// "emulated" is still shown.
		out.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Host.idle();
		row(folders(out), "emulated");
		assertFalse(out.isFinishing());
	}

	@Test
	public void aStorageRootThatCannotBeListedGivesAnEmptyFolderListThatBackLeaves() {
		MainActivity main = Phone.start();
		// as on newer phones: the folder above the phone's storage can't be listed
		ShadowEnvironment.setExternalStorageDirectory(new File(Host.storage(), "unlisted/emulated/0").toPath());
		Phone.tap(main, R.id.main_setting);
		Phone.tap(Phone.opened(SettingActivity.class), R.id.cut_linearlayout);
		SettingOutPathActivity out = Phone.opened(SettingOutPathActivity.class);
		// The browser lists no rows, and one back press with nothing to go back to finishes it.
		assertEquals(0, folders(out).getAdapter().getCount());
		backKey(out);
		assertTrue(out.isFinishing());
	}

	@Test
	public void resultScreenOpensSharesShowsInfoDeletesAndGoesHome() {
		SuccessActivity success = cutToSuccess(Phone.start(), "result_actions");
		File made = Phone.app().nowVideoinfo;
		// getParent has no trailing separator, so one is appended to compare with the default cut
		// path.
		assertEquals(MyContacts.Default_CutVideoPath, made.getParent() + File.separator);
		assertTrue(made.isFile());
		assertEquals(made.getName(), Phone.text(success, R.id.success_videotitle));

		// started removes each intent as it reads it, so every tap that launches something is
		// followed by exactly one read.
		Phone.tap(success, R.id.success_video_picture);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(made), view.getData());
		assertTrue(view.getType(), view.getType().startsWith("video/"));

		// Share wraps an ACTION_SEND intent in a chooser; the file's Uri travels as its stream
		// extra.
		Phone.tap(success, R.id.success_share);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(made), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Phone.tap(success, R.id.success_info);
		View info = Phone.popup();
		assertEquals(made.getName(), text(info, R.id.success_info_filename));
		// The patterns check the shape of the values, not the values themselves: a time such as
		// "12:05", a size such as "1.23MB" with two decimals, and a resolution such as "176x144".
		assertTrue(text(info, R.id.success_info_time).matches(".*\\d+:\\d+.*"));
		assertTrue(text(info, R.id.success_info_length).matches(".*\\d+\\.\\d\\dMB"));
		assertTrue(text(info, R.id.success_info_type).endsWith("mp4"));
		assertTrue(text(info, R.id.success_info_resolution).matches(".*\\d+x\\d+"));
		assertEquals(made.getPath(), text(info, R.id.success_info_savepath));

		Phone.tap(success, R.id.success_delete);
		// The first tap only opens the confirm popup, so the file is still there until
		// success_delete_y is tapped.
		assertTrue(made.isFile());
		Phone.tap(Phone.popup().findViewById(R.id.success_delete_y));
		assertFalse(made.exists());
		assertEquals(View.GONE, success.findViewById(R.id.success_videolayout).getVisibility());
		assertEquals(View.GONE, success.findViewById(R.id.success_videopath_text).getVisibility());
		// After the delete, no entry in videoList may still point at the deleted path.
		for (VideoInfo v : Phone.app().videoList) {
			assertFalse(v.getPath().equals(made.getPath()));
		}

		success.onBackPressed();
		// Back on the result screen launches MainActivity by intent; the home button then opens it
		// again.
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		Phone.tap(success, R.id.success_main_goto);
		Phone.opened(MainActivity.class);
	}

	@Test
	public void continueEditingOpensEachTaskWithTheVideoJustMade() {
		SuccessActivity success = cutToSuccess(Phone.start(), "continue_editing");
		File made = Phone.app().nowVideoinfo;
		Phone.tap(success, R.id.success_edit_goto);
		MoreControlActivity more = Phone.opened(MoreControlActivity.class);
		// The three arrays are paired by index: the button, the screen it opens, and the task it
		// sets.
		int[] tasks = {R.id.morecontrol_cut, R.id.morecontrol_printscreen, R.id.morecontrol_mergemusic};
		Class<?>[] screens = {VideoCutActivity.class, PrintsScreenActivity.class, SelectMergeMusicActivity.class};
		MyContacts.SELECTTASK[] selected = {MyContacts.SELECTTASK.vediocut, MyContacts.SELECTTASK.printsrceen,
				MyContacts.SELECTTASK.mergemusic};
		for (int i = 0; i < tasks.length; i++) {
			Phone.tap(more, tasks[i]);
			// Each task button finishes MoreControlActivity, so a fresh one is started for the
			// next button.
			assertTrue(more.isFinishing());
			Phone.opened(screens[i].asSubclass(Activity.class));
			assertEquals(selected[i], Phone.app().selecttask);
			assertEquals(made, Phone.app().nowVideoinfo);
			more = Host.start(MoreControlActivity.class);
		}
		// Merging video goes to the file picker instead, with the clip just made as the only entry
		// in mergeVideolist and the merge button showing.
		Phone.tap(more, R.id.morecontrol_mergevideo);
		SelectFileActivity picker = Phone.opened(SelectFileActivity.class);
		assertEquals(MyContacts.SELECTTASK.mergevedio, Phone.app().selecttask);
		assertEquals(1, Phone.app().mergeVideolist.size());
		assertEquals(made.getPath(), Phone.app().mergeVideolist.get(0).getPath());
		assertTrue(picker.findViewById(R.id.selectfile_merge_button).isShown());
	}

	@Test
	public void recordedVideoJoinsTheListAndGoesOnToCutOrToTheMergeTray() {
		MainActivity main = Phone.start();
		Phone.tap(main, R.id.vediocut);
		// For the cut task, the recorded clip joins videoList and VideoCutActivity opens with it.
		File clip = record(Phone.opened(SelectFileActivity.class));
		assertTrue(listed(clip));
		VideoCutActivity cut = Phone.opened(VideoCutActivity.class);
		assertEquals(clip.getPath(), Phone.app().nowVideoinfo.getPath());
		// Leaving the cut screen is what lets MainActivity's merge button be tapped next.
		cut.onBackPressed();
		assertTrue(cut.isFinishing());

		Phone.tap(main, R.id.mergevedio);
		SelectFileActivity picker = Phone.opened(SelectFileActivity.class);
		// For merging, the picker stays open and the clip becomes the only entry in the merge
		// tray.
		clip = record(picker);
		assertTrue(listed(clip));
		assertEquals(1, Phone.app().mergeVideolist.size());
		assertEquals(clip.getPath(), Phone.app().mergeVideolist.get(0).getPath());
		assertTrue(picker.findViewById(R.id.selectfile_merge_button).isShown());
	}

	@Test
	public void cameraAnswerWithAFileAddressGoesOnAndOneWithoutAFileChangesNothing() {
		Phone.tap(Phone.start(), R.id.vediocut);
		SelectFileActivity select = Phone.opened(SelectFileActivity.class);
		int videos = Phone.app().videoList.size();
		// The answer is a MediaStoreProvider Uri rather than a file Uri: no clip is added, the
		// picker stays open and no screen opens.
		answerCamera(select, MediaStoreProvider.videoUri(new File(Host.storage(), "DCIM/Camera/gone.mp4")));
		assertEquals(videos, Phone.app().videoList.size());
		assertFalse(select.isFinishing());
		assertNull(Host.next());

		// A real clip, 2 s at 176x144 with sound, answered with a file Uri, is listed and opens
		// the cut screen; it is deleted at the end.
		File clip = Host.record(new File(Host.storage(), "DCIM/Camera/VID_file.mp4"), 2, 176, 144, true);
		answerCamera(select, Uri.fromFile(clip));
		assertTrue(listed(clip));
		Phone.opened(VideoCutActivity.class);
		assertEquals(clip.getPath(), Phone.app().nowVideoinfo.getPath());
		clip.delete();
	}

	@Test
	public void cancelledCameraChangesNothing() {
		Phone.tap(Phone.start(), R.id.vediocut);
		SelectFileActivity select = Phone.opened(SelectFileActivity.class);
		int videos = Phone.app().videoList.size();
		File now = Phone.app().nowVideoinfo;
		Phone.tap(select, R.id.actionbar_right);
		ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
		// A cancelled capture comes back with no data intent; the list, the current video and the
		// open screens must all stay as they were.
		shadowOf(select).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		Host.idle();
		assertEquals(videos, Phone.app().videoList.size());
		assertEquals(now, Phone.app().nowVideoinfo);
		assertFalse(select.isFinishing());
		assertNull(Host.next());
	}

	@Test
	public void backOnMainAsksToRateAndEitherButtonEndsTheApp() {
		// The whole scenario runs once per dialog button, each time from a fresh Phone.start.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			MainActivity main = Phone.start();
			Phone.tap(main, R.id.main_setting);
			SettingActivity setting = Phone.opened(SettingActivity.class);
			// Settings is opened first, so the test can check that ending the app from main also
			// finishes the screen above it.
			main.onBackPressed();
			AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(rate.isShowing());
			assertFalse(main.isFinishing());
			rate.getButton(button).performClick();
			Host.idle();
			// Main is not finishing while the rating dialog shows; either button ends both
			// screens.
			assertTrue(main.isFinishing());
			assertTrue(setting.isFinishing());
		}
	}

	/** Cut: the first clip of the folder "Sample", saved under the name given; the result screen. */
	private static SuccessActivity cutToSuccess(MainActivity main, String name) {
		// Picks the folder row starting with "Sample", then grid position 0, confirms the cut,
		// saves under name, and waits for the background job to open the result screen.
		Phone.tap(main, R.id.vediocut);
		Phone.tapRow(Phone.opened(SelectFileActivity.class).<AdapterView<?>>findViewById(R.id.selectfile_listview),
				R.id.item_selectfile_path, "Sample");
		Phone.tapRow(Phone.opened(SelectFieTwoActivity.class).<AdapterView<?>>findViewById(R.id.selectfiletwo_gridview), 0);
		Phone.tap(Phone.opened(VideoCutActivity.class), R.id.videocut_sure);
		Phone.saveAs(name);
		return Phone.waitFor(SuccessActivity.class);
	}

	/** The camera button, and the camera app's answer with the given address. */
	private static void answerCamera(SelectFileActivity select, Uri uri) {
		Phone.tap(select, R.id.actionbar_right);
		ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
		// Takes the pending for-result request made by the camera button and answers it with
		// RESULT_OK and an intent whose data is uri; idling lets the app handle the result.
		shadowOf(select).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		Host.idle();
	}

	/** The camera button, and the camera app's clip. */
	private static File record(SelectFileActivity select) {
		Phone.tap(select, R.id.actionbar_right);
		// peek leaves the capture request queued, so Host.answerCamera can still take and answer
		// it.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(select).peekNextStartedActivityForResult().intent.getAction());
		return Host.answerCamera(select);
	}

	/**
	 * Matches by path string, so any VideoInfo with the same path counts as listed.
	 */
	private static boolean listed(File clip) {
		for (VideoInfo v : Phone.app().videoList) {
			if (v.getPath().equals(clip.getPath())) {
				return true;
			}
		}
		return false;
	}

	private static Intent started() {
		// Returns null when nothing was started since the last read.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ListView folders(SettingOutPathActivity out) {
		return out.findViewById(R.id.settingoutpath_listview);
	}

	private static void row(ListView list, String name) {
		// Matches by prefix and throws AssertionError when no row's name starts with the given
		// name.
		Phone.row(list, R.id.item_settingoutpath_name, name);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void backKey(Activity activity) {
		// Only the key-down event is sent; idling then runs the work it posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	/** The screen below comes back to the front (the one above finished). */
	private static void backTo(Activity activity) {
		// Restart, start and resume are replayed in the order Android uses when a screen returns
		// to the front.
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnRestart(activity);
		i.callActivityOnStart(activity);
		i.callActivityOnResume(activity);
		Host.idle();
	}
}
