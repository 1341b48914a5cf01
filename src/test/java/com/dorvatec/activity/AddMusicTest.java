/*
 * Robolectric end-to-end tests of adding music to a clip. mergeMusic walks from the main screen
 * through the folder, clip and song lists to MergeMusicActivity. Each test then drives the volume
 * bar, the video seek bar, the change button or the save popup. The ffmpeg command line builds the
 * media a test needs under OWN and measures the results. removeOwnMedia deletes OWN and restores
 * the default time zone after every test. Checks read the shadowed players of the app (video) and
 * of the bound MusicService (music), the ffmpeg log, toasts and popups.
 */
package com.dorvatec.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvatec.commom.Common;
import com.videoedit.service.music.MusicService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.video.editor.R;
import media.video.editor.host.Ffmpeg;
import media.video.editor.host.Host;
import media.video.editor.host.ShadowLibFfmpeg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import video.cutter.LibFfmpeg;

@RunWith(RobolectricTestRunner.class)
public class AddMusicTest {

	/** This test's own media (a clip whose sound is silence, an audio file of an unknown codec). */
	private static final File OWN = new File(Host.storage(), "AddMusic");

	/**
	 * The default zone is taken when the test instance is built, so it can be restored after the
	 * test that switches to a half-hour zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void removeOwnMedia() {
		TimeZone.setDefault(zone);
		// listFiles gives null when OWN was never made, as in tests using only sample clips. OWN
		// holds only plain files, so emptying it lets the folder itself be deleted.
		File[] files = OWN.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		OWN.delete();
	}

	@Test
	public void songOverSilentVideoFromMainToSuccessWithChangeAndVolumeBar() {
		OWN.mkdirs();
		File quiet = new File(OWN, "quiet.mp4");
		// A 2 s 160x120 test pattern muxed with endless silent stereo audio. -shortest ends the
		// file at the video's 2 s, so the clip has an audio stream whose sound is silence.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo",
				"-c:v", "mpeg4", "-c:a", "aac", "-shortest", quiet.getPath());
		// a zone half an hour off the hour: a song's length is no time of day
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		MergeMusicActivity first = mergeMusic(quiet, "low_tone");
		MediaPlayer firstPlayer = Phone.app().mediaPlayer;

		Phone.tap(first, R.id.mergemusic_change);
		AdapterView<?> songs = Phone.opened(AddMusicActivity.class).findViewById(R.id.addmusic_listview);
		int row = Phone.row(songs, R.id.item_selecttwome_musicname, "sample_tone");
		View item = songs.getAdapter().getView(row, null, songs);
		assertEquals("Host Sine", ((TextView) item.findViewById(R.id.item_selecttwome_singer)).getText().toString());
		// With the zone half an hour off, a length formatted as a clock time would carry that
		// offset. "00:10" for the 10 s song shows it is formatted as a span.
		assertEquals("00:10", ((TextView) item.findViewById(R.id.item_selecttwome_musictime)).getText().toString());
		Phone.tapRow(songs, row);
		MergeMusicActivity merge = Phone.opened(MergeMusicActivity.class);
		assertTrue(first.isFinishing());
		assertSame(merge, MergeMusicActivity.mergemusicactivity);
		assertTrue(Phone.app().nowMusic.getPath().endsWith("sample_tone.mp3"));
		assertEquals(10000, merge.bindService.mediaPlayer.getDuration(), 200);
		// the new screen's video player took the place of the first one's, which is let go
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());

		// At 0 the video gets weight 0 and the music 1, as in the weights table below, so the
		// labels read 0% and 100%.
		drag(merge.findViewById(R.id.volumn_seekbar), 0);
		assertEquals("0%", Phone.text(merge, R.id.videoVolum));
		assertEquals("100%", Phone.text(merge, R.id.musicVolum));
		Phone.tap(merge, R.id.mergemusic_sure);
		Phone.saveAs("quiet_with_song");
		SuccessActivity success = Phone.waitFor(SuccessActivity.class);

		File out = new File(Phone.app().MergeMusicPath, "quiet_with_song.mp4");
		assertTrue(out.isFile());
		assertEquals(out.getName(), Phone.text(success, R.id.success_videotitle));
		assertTrue(ShadowLibFfmpeg.lastLog(), ShadowLibFfmpeg.lastLog().contains("volume=0.000[a0];[1:a:0]volume=1.000[a1]"));
		assertEquals("160x120", LibFfmpeg.getWHInfo(out.getPath()));
		// The output keeps the clip's size and its 2 s length, not the song's 10 s.
		assertEquals(2000, Ffmpeg.probe(out).durationMs, 200);
		assertTrue(meanVolume(quiet) < -90);
		// The clip's own sound is below -90 dB, while the output is above -40 dB, so the song is
		// in it.
		assertTrue(meanVolume(out) > -40);
	}

	@Test
	public void videoWithoutSoundEndsWithItsToastAndClosesProgress() {
		mergeMusic(new File(Host.storage(), "DCIM/Sample/sample_silent_160x120.mp4"), "sample_tone");
		saveAndExpect(R.string.thevideomusthavetheaudiostream);
	}

	@Test
	public void musicThatCannotBeCutEndsWithItsToastAndClosesProgress() throws Exception {
		OWN.mkdirs();
		File wav = new File(OWN, "unknown_codec.wav");
		// A 2 s 8 kHz PCM WAV. Two header bytes are replaced and the file is written back, so the
		// song is still listed by name but cutting it fails.
		ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=8000:duration=2", "-c:a", "pcm_s16le", wav.getPath());
		byte[] b = Files.readAllBytes(wav.toPath());
		b[20] = 0x34; // the format tag of the fmt chunk: a codec no decoder knows
		b[21] = 0x12;
		Files.write(wav.toPath(), b);
		mergeMusic(new File(Host.storage(), "DCIM/Sample/sample_a_160x120.mp4"), "unknown_codec");
		saveAndExpect(R.string.notsupportaudio);
	}

	@Test
	public void volumeBarGivesTheWeightsOfItsEndsAndMiddleToThePreview() {
		MergeMusicActivity merge = mergeMusic(new File(Host.storage(), "DCIM/Sample/sample_a_160x120.mp4"), "sample_tone");
		int[] at = {0, 100, 50, 25, 75};
		double[][] weights = {{0, 1}, {1, 0}, {1, 1}, {0.5, 1}, {1, 0.5}};
		for (int i = 0; i < at.length; i++) {
			drag(merge.findViewById(R.id.volumn_seekbar), at[i]);
			// Each row is {video, music}. Up to 50 the video weight is at/50 with the music at 1;
			// from 50 the music weight is (100-at)/50. For example, 25 gives {0.5, 1} and 75 gives
			// {1, 0.5}.
			assertArrayEquals(weights[i], Common.getVolumn(at[i], 100 - at[i]), 0);
			ShadowMediaPlayer video = shadowOf(Phone.app().mediaPlayer);
			ShadowMediaPlayer music = shadowOf(merge.bindService.mediaPlayer);
			assertArrayEquals(weights[i], new double[] {video.getLeftVolume(), music.getLeftVolume()}, 0);
		}
	}

	@Test
	public void draggingTheVideoBarKeepsTheMusicStartAndClosingEndsThePolling() {
		Set<Thread> others = pollingThreads();
		MergeMusicActivity merge = mergeMusic(new File(Host.storage(), "DCIM/Sample/sample_a_160x120.mp4"), "sample_tone");
		// Threads running MergeMusicActivity's inner-class code that did not exist before the
		// screen opened are its polling threads.
		Set<Thread> polling = pollingThreads();
		polling.removeAll(others);
		assertFalse(polling.isEmpty());
		SeekBar video = merge.findViewById(R.id.mergemusic_videoplay_seekbar);
		// the second drag starts where the first one took the video
		for (float at : new float[] {0.5f, 0.6f}) {
			float x = video.getPaddingLeft() + (video.getWidth() - video.getPaddingLeft() - video.getPaddingRight()) * at;
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, video.getHeight() / 2f, 0));
			}
			Host.idle();
		}
		// The video sits at 0.6 of the bar, 1800 ms within 30. The music's time still reads zero,
		// so moving the video leaves the music start alone.
		assertEquals(1800, Phone.app().mediaPlayer.getCurrentPosition(), 30);
		assertEquals("00:00:00", Phone.text(merge, R.id.mergemusic_music_nowtime));

		// the screen's polling thread ends with it, and not by a crash
		AtomicReference<Throwable> crash = new AtomicReference<>();
		// An exception ending a polling thread is stored, so the null check below tells a clean
		// stop from a crash within the 5 s wait.
		polling.forEach(t -> t.setUncaughtExceptionHandler((thread, e) -> crash.set(e)));
		merge.cancal(null);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(merge);
		assertTrue(Host.idleUntil(() -> polling.stream().noneMatch(Thread::isAlive), 5000));
		assertNull(crash.get());
	}

	@Test
	public void volumeMovesBeforeTheMusicServiceConnects() {
		Host.setUp();
		// Binding to MusicService is made to fail, so bindService stays null and the volume bar
		// must still work on the video player alone.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class));
		MergeMusicActivity merge = mergeMusic(new File(Host.storage(), "DCIM/Sample/sample_a_160x120.mp4"), "sample_tone");
		assertNull(merge.bindService);
		drag(merge.findViewById(R.id.volumn_seekbar), 25);
		assertEquals("25%", Phone.text(merge, R.id.videoVolum));
		// 25 on the bar gives the video weight 0.5, while the label shows the raw 25%.
		assertEquals(0.5f, shadowOf(Phone.app().mediaPlayer).getLeftVolume(), 0);
	}

	/** The music screen's threads that poll the music player. */
	private static Set<Thread> pollingThreads() {
		Set<Thread> threads = new HashSet<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			if (Arrays.toString(stack).contains("MergeMusicActivity$")) {
				threads.add(t);
			}
		});
		return threads;
	}

	/** From the main screen's button to the music screen with the named song over the given clip. */
	private static MergeMusicActivity mergeMusic(File video, String song) {
		Phone.tap(Phone.start(), R.id.mergemusic);
		String folder = video.getParentFile().getName();
		Phone.tapRow(Phone.opened(SelectFileActivity.class).findViewById(R.id.selectfile_listview), R.id.item_selectfile_path, folder);
		SelectFieTwoActivity clips = Phone.opened(SelectFieTwoActivity.class);
		int position = -1;
		for (int i = 0; i < clips.videolist.size(); i++) {
			if (clips.videolist.get(i).getPath().equals(video.getPath())) {
				position = i;
			}
		}
		Phone.tapRow(clips.findViewById(R.id.selectfiletwo_gridview), position);
		Phone.tap(Phone.opened(SelectMergeMusicActivity.class), R.id.mergemusic_layout);
		AdapterView<?> songs = Phone.opened(AddMusicActivity.class).findViewById(R.id.addmusic_listview);
		Phone.tapRow(songs, R.id.item_selecttwome_musicname, song);
		MergeMusicActivity merge = Phone.opened(MergeMusicActivity.class);
		Host.idle();
		return merge;
	}

	private static void saveAndExpect(int toast) {
		Phone.tap(MergeMusicActivity.mergemusicactivity, R.id.mergemusic_sure);
		Phone.saveAs("no_result");
		String text = Phone.app().getString(toast);
		// Saving ends later, so the test idles up to 60 s for the toast. After that the progress
		// popup must be the last popup and no longer shown.
		assertTrue(Host.idleUntil(() -> text.equals(Phone.toast()), 60000));
		assertNotNull(Phone.popup().findViewById(R.id.progress_layout));
		assertFalse(Phone.popupShown());
	}

	/** A finger down and up on the bar where the given value lies. */
	private static void drag(SeekBar bar, int value) {
		assertTrue(bar.isShown() && bar.getWidth() > 0);
		// value/100f takes the bar's max as 100; the progress check below fails otherwise.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / 100f;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
		}
		Host.idle();
		assertEquals(value, bar.getProgress());
	}

	private static void ffmpeg(String... args) {
		// -v error keeps stderr to errors only, and -y overwrites, so files are made anew each
		// run. A failed run fails the test with ffmpeg's error text.
		List<String> cmd = new ArrayList<>(Arrays.asList(Ffmpeg.FFMPEG, "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		Ffmpeg.Result r = Ffmpeg.run(cmd, 60);
		assertTrue(r.err, r.ok());
	}

	private static double meanVolume(File f) {
		// volumedetect prints mean_volume on stderr, while -f null - discards the decoded output.
		// The dB number is parsed from that line.
		Matcher m = Pattern.compile("mean_volume: (-?[0-9.]+) dB")
				.matcher(Ffmpeg.run(Ffmpeg.FFMPEG, "-i", f.getPath(), "-af", "volumedetect", "-f", "null", "-").err);
		assertTrue(m.find());
		return Double.parseDouble(m.group(1));
	}
}
