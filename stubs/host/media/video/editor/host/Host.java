// Stands in for what the phone does by itself around the app, for a Robolectric run: mounted
// external storage laid out as on a phone (one folder for the whole JVM), the media store
// (MediaStoreProvider), the media framework's durations (ShadowMediaPlayer's info provider and
// FileDescriptor sources resolved through /proc/self/fd), the real MusicService bound by
// bindService, SurfaceView surfaces created when their activity is shown, the camera app
// answering ACTION_VIDEO_CAPTURE with a clip it recorded, and sample media made with ffmpeg.
// Tests call Host.setUp() in @Before; HostStart (the README's start command) does too.
package media.video.editor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public final class Host {
	private Host() {}

	// ---------------------------------------------------------------- the phone's folders

	private static File storage;

	/**
	 * External storage: …/phone/storage/emulated/0 in a temporary folder, the same for the whole JVM
	 * (MyContacts keeps its paths), laid out as on a phone; deleted when the JVM ends.
	 */
	public static synchronized File storage() {
		if (storage == null) {
			try {
				File root = Files.createTempDirectory("phone").toFile();
				Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
				storage = new File(root, "storage/emulated/0");
				new File(root, "storage/self").mkdirs();
			} catch (IOException e) {
				throw new IllegalStateException("can't make the phone's folder", e);
			}
			for (String d : new String[] {"DCIM/Camera", "Movies", "Music", "Pictures", "Download", "Alarms",
					"Notifications", "Podcasts", "Ringtones", "Android/data"}) {
				new File(storage, d).mkdirs();
			}
		}
		return storage;
	}

	// ---------------------------------------------------------------- set up

	/**
	 * Makes this Robolectric test's phone: mounted external storage at {@link #storage()}, the media
	 * store, the media player's durations, real service binding and surfaces that are created when
	 * an activity is shown. Call it first in each test (@Before): Robolectric resets all this
	 * between tests.
	 */
	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(storage().toPath());

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);

		// a MediaPlayer's source: a path, or a FileDescriptor named by the file behind it
		DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			Ffmpeg.Info info = Ffmpeg.probe(new File(keyOf(ds)));
			// null: the player refuses the source, as a phone's does for a file it can't play
			return info == null ? null : new ShadowMediaPlayer.MediaInfo((int) info.durationMs, 0);
		});

		// bindService creates the real service and hands onServiceConnected its onBind binder, on
		// the main looper after the caller's onCreate (as on a phone: MergeMusicActivity sets
		// nowMusic first). Robolectric does this when no fixed binder is registered.
		System.setProperty("robolectric.bindRealServices", "true");

		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new SurfaceLifecycle());
	}

	/** The file behind a FileDescriptor (through /proc/self/fd). */
	private static String pathOf(FileDescriptor fd) {
		try {
			Field f = FileDescriptor.class.getDeclaredField("fd");
			f.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The string Robolectric keys a MediaPlayer source with (here a path). */
	static String keyOf(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- the main looper and activities

	/** Runs what is due on the main looper. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper's clock run on by ms, running what falls due. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Idles the main looper (and lets background threads, e.g. an ffmpeg job, work) until the
	 * condition holds; false when it still doesn't after timeoutMs of wall time.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts an activity as the launcher would (create, start, resume, shown) and idles. */
	public static <A extends Activity> A start(Class<A> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	private static <A extends Activity> A start(Class<A> activityClass, Intent intent) {
		A a = Robolectric.buildActivity(activityClass, intent).setup().get();
		show(a);
		return a;
	}

	/** The activity is on screen: its surfaces exist (once) and the main looper has run. */
	public static void show(Activity activity) {
		idle();
		createSurfaces(activity);
		idle();
	}

	/**
	 * Starts the next activity the app asked for (startActivity / startActivityForResult of an
	 * intent naming one of its activities); intents for other apps (no component) are passed over.
	 * Null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static Activity next() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null) {
				try {
					return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Starts the next activity of the given class the app asked for; the started intents before it
	 * are passed over. Null when the app asked for none.
	 */
	public static <A extends Activity> A next(Class<A> activityClass) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName c = intent.getComponent();
			if (c != null && c.getClassName().equals(activityClass.getName())) {
				return start(activityClass, intent);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- surfaces

	private static final Set<SurfaceView> created = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Every laid-out SurfaceView of the activity's window that has no surface yet gets one
	 * (surfaceCreated): as on a phone, the surface comes after the view's first layout.
	 */
	private static void createSurfaces(Activity activity) {
		for (SurfaceView v : surfaceViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
			if (v.isLaidOut() && created.add(v)) {
				ShadowSurfaceView s = Shadow.extract(v);
				for (SurfaceHolder.Callback cb : new ArrayList<>(s.getFakeSurfaceHolder().getCallbacks())) {
					cb.surfaceCreated(v.getHolder());
				}
			}
		}
	}

	/** The activity's window is gone (stopped): its surfaces are destroyed (surfaceDestroyed). */
	private static void destroySurfaces(Activity activity) {
		for (SurfaceView v : surfaceViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
			if (created.remove(v)) {
				ShadowSurfaceView s = Shadow.extract(v);
				for (SurfaceHolder.Callback cb : new ArrayList<>(s.getFakeSurfaceHolder().getCallbacks())) {
					cb.surfaceDestroyed(v.getHolder());
				}
			}
		}
	}

	private static List<SurfaceView> surfaceViews(View v, List<SurfaceView> out) {
		if (v instanceof SurfaceView) {
			out.add((SurfaceView) v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				surfaceViews(g.getChildAt(i), out);
			}
		}
		return out;
	}

	/** Shown activities get their surfaces on the main looper after onResume; stopped ones lose them. */
	private static final class SurfaceLifecycle implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityPostResumed(Activity activity) {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					createSurfaces(activity);
				}
			});
		}

		@Override
		public void onActivityStopped(Activity activity) {
			destroySurfaces(activity);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	}

	// ---------------------------------------------------------------- the camera app

	/**
	 * The camera app answers the activity's ACTION_VIDEO_CAPTURE request: it records a clip (ffmpeg:
	 * testsrc and a sine, 3 s, 176x144) into DCIM/Camera and returns RESULT_OK with the clip's
	 * media-store URI. Returns the clip; null when there was no request.
	 */
	public static File answerCamera(Activity activity) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request == null) {
			return null;
		}
		File clip = record(new File(storage(), "DCIM/Camera/VID_" + System.currentTimeMillis() + ".mp4"), 3, 176, 144, true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.videoUri(clip)));
		idle();
		return clip;
	}

	// ---------------------------------------------------------------- media

	/**
	 * Records a clip with ffmpeg: lavfi testsrc (and a sine, when withSound) of the given length and
	 * size, H.264/AAC (or MPEG-4 part 2 when ffmpeg has no libx264) in .mp4.
	 */
	public static File record(File out, double seconds, int width, int height, boolean withSound) {
		out.getParentFile().mkdirs();
		String dur = String.format(Locale.ROOT, "%.2f", seconds);
		List<String> cmd = new ArrayList<>(Arrays.asList(Ffmpeg.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=" + width + "x" + height + ":rate=15:duration=" + dur));
		if (withSound) {
			cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + dur,
					"-c:a", "aac", "-b:a", "64k", "-ac", "2", "-shortest"));
		}
		if (Ffmpeg.hasEncoder("libx264")) {
			cmd.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast"));
		} else {
			cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-q:v", "5"));
		}
		cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", out.getAbsolutePath()));
		Ffmpeg.Result r = Ffmpeg.run(cmd, 120);
		if (!r.ok()) {
			throw new IllegalStateException("ffmpeg could not record " + out + ": " + r.err);
		}
		return out;
	}

	/** Makes a music file with ffmpeg: a sine of the given length, mp3 with title/artist/album tags. */
	private static void music(File out, double seconds, int hz, String title) {
		out.getParentFile().mkdirs();
		Ffmpeg.Result r = Ffmpeg.run(Arrays.asList(Ffmpeg.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i",
				String.format(Locale.ROOT, "sine=frequency=%d:sample_rate=44100:duration=%.2f", hz, seconds),
				"-ac", "2", "-c:a", "libmp3lame", "-b:a", "96k", "-id3v2_version", "3",
				"-metadata", "title=" + title, "-metadata", "artist=Host Sine", "-metadata", "album=Host Samples",
				out.getAbsolutePath()), 120);
		if (!r.ok()) {
			throw new IllegalStateException("ffmpeg could not make " + out + ": " + r.err);
		}
	}

	/**
	 * A few short sample clips and music in external storage (files already there are kept):
	 * DCIM/Sample with three clips with sound (two 160x120, one 176x144) and one without sound
	 * (160x120), Movies with one 176x144 clip, Music with two mp3 files with tags. Returns the files.
	 */
	public static List<File> makeSamples() {
		Object[][] clips = {
			{"DCIM/Sample/sample_a_160x120.mp4", 3.0, 160, 120, true},
			{"DCIM/Sample/sample_b_160x120.mp4", 2.0, 160, 120, true},
			{"DCIM/Sample/sample_c_176x144.mp4", 2.0, 176, 144, true},
			{"DCIM/Sample/sample_silent_160x120.mp4", 2.0, 160, 120, false},
			{"Movies/movie_176x144.mp4", 3.0, 176, 144, true},
		};
		List<File> out = new ArrayList<>();
		for (Object[] c : clips) {
			File f = new File(storage(), (String) c[0]);
			if (!f.isFile()) {
				record(f, (Double) c[1], (Integer) c[2], (Integer) c[3], (Boolean) c[4]);
			}
			out.add(f);
		}
		Object[][] songs = {{"Music/sample_tone.mp3", 10, 440, "Sample Tone"}, {"Music/low_tone.mp3", 8, 220, "Low Tone"}};
		for (Object[] m : songs) {
			File f = new File(storage(), (String) m[0]);
			if (!f.isFile()) {
				music(f, (Integer) m[1], (Integer) m[2], (String) m[3]);
			}
			out.add(f);
		}
		return out;
	}

	/**
	 * Copies the videos and music (by extension, as the media scanner sees them) of a folder and its
	 * subfolders into external storage, under a folder of the same name. Returns the copies.
	 */
	public static List<File> loadFolder(File folder) {
		List<File> out = new ArrayList<>();
		copyMedia(folder, new File(storage(), folder.getName()), out);
		return out;
	}

	private static void copyMedia(File from, File to, List<File> out) {
		File[] files = from.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				copyMedia(f, new File(to, f.getName()), out);
			} else if (Ffmpeg.isMedia(f)) {
				File dst = new File(to, f.getName());
				try {
					to.mkdirs();
					Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				} catch (IOException e) {
					throw new IllegalStateException("can't copy " + f + " to " + dst, e);
				}
				out.add(dst);
			}
		}
	}

	private static void deleteTree(File f) {
		File[] kids = f.listFiles();
		for (int i = 0; kids != null && i < kids.length; i++) {
			deleteTree(kids[i]);
		}
		f.delete();
	}
}
