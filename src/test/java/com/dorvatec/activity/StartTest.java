/*
 * Checks the launch sequence and the main screen. H5View opens nothing by 1900 ms but has opened
 * MainActivity by 2100 ms. The sample media and the default paths must be ready by then, and each
 * of the four task buttons opens SelectFileActivity with its task set.
 */
package com.dorvatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dorvatec.commom.MyContacts;

import java.io.File;

import media.video.editor.R;
import media.video.editor.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainAfterLoadingTimeAndEachButtonOpensItsScreen() {
		Host.setUp();
		Host.makeSamples();
		Host.start(H5View.class);
		Host.idleFor(1900);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// The two idle periods bracket the moment MainActivity opens, between 1900 and 2100 ms.
		Host.idleFor(200);
		MainActivity main = Phone.opened(MainActivity.class);

		assertTrue(Phone.app().videoList.size() >= 5);
		assertTrue(Phone.app().musiclist.size() >= 2);
		assertTrue(new File(MyContacts.Default_CutVideoPath).isDirectory());
		assertEquals(MyContacts.Default_MergeVideoPath, Phone.app().MergeVideoPath);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout).getVisibility());

		int[] buttons = {R.id.vediocut, R.id.printsscreen, R.id.mergevedio, R.id.mergemusic};
		// The tasks are taken in enum order, so the button array must list the buttons in the
		// order of the SELECTTASK constants.
		MyContacts.SELECTTASK[] tasks = MyContacts.SELECTTASK.values();
		for (int i = 0; i < buttons.length; i++) {
			Phone.tap(main, buttons[i]);
			Phone.opened(SelectFileActivity.class);
			assertEquals(tasks[i], Phone.app().selecttask);
		}
		Phone.tap(main, R.id.main_setting);
		Phone.opened(SettingActivity.class);
	}
}
