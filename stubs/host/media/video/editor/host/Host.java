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
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

	/** JVM-wide: the phone's root folder, fixed at the first setUp (MyContacts keeps its paths). */
	private static final String ROOT_PROPERTY = "media.video.editor.host.phone";

	public static final String MUSIC_SERVICE = "com.videoedit.service.music.MusicService";

	// ---------------------------------------------------------------- the phone's folders

	/** The phone's file system root on the host: …/phone (holds storage/emulated/0). */
	public static synchronized File phoneRoot() {
		String p = System.getProperty(ROOT_PROPERTY);
		if (p == null) {
			try {
				Path root = Files.createTempDirectory("phone");
				p = root.toFile().getAbsolutePath();
				System.setProperty(ROOT_PROPERTY, p);
				final Path toDelete = root;
				if (!Boolean.getBoolean("media.video.editor.host.keep")) {
					Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(toDelete.toFile())));
				}
			} catch (IOException e) {
				throw new IllegalStateException("can't make the phone's folder", e);
			}
		}
		File root = new File(p);
		File storage = new File(root, "storage/emulated/0");
		if (!storage.isDirectory()) {
			storage.mkdirs();
			for (String d : new String[] {"DCIM/Camera", "Movies", "Music", "Pictures", "Download", "Alarms",
					"Notifications", "Podcasts", "Ringtones", "Android/data"}) {
				new File(storage, d).mkdirs();
			}
			File self = new File(root, "storage/self");
			self.mkdirs();
			try {
				Files.createSymbolicLink(new File(self, "primary").toPath(), Paths.get("../emulated/0"));
			} catch (IOException | UnsupportedOperationException e) {
				// a plain folder is fine too
			}
		}
		return root;
	}

	/** External storage: …/phone/storage/emulated/0, the same folder for the whole JVM. */
	public static File storage() {
		return new File(phoneRoot(), "storage/emulated/0");
	}

	// ---------------------------------------------------------------- set up

	private static final Map<Application, Boolean> watched = new WeakHashMap<>();

	/**
	 * Makes this Robolectric test's phone: mounted external storage at {@link #storage()}, the media
	 * store, the media framework's durations, real service binding and surfaces that are created
	 * when an activity is shown. Call it first in each test (@Before): Robolectric resets all this
	 * between tests.
	 */
	public static void setUp() {
		File storage = storage();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		ShadowEnvironment.setIsExternalStorageEmulated(true);

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);

		DataSource.setFileDescriptorTransform(
				(fd, offset) -> {
					String path = pathOf(fd);
					return path != null ? path : fd + ":" + offset;
				});
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);

		// bindService creates the real service and hands onServiceConnected its onBind binder, on
		// the main looper after the caller's onCreate (as on a phone: MergeMusicActivity sets
		// nowMusic first). Robolectric does this when no fixed binder is registered.
		System.setProperty("robolectric.bindRealServices", "true");

		Application app = RuntimeEnvironment.getApplication();
		synchronized (watched) {
			if (!watched.containsKey(app)) {
				watched.put(app, Boolean.TRUE);
				app.registerActivityLifecycleCallbacks(new SurfaceLifecycle());
			}
		}
	}

	/** The file behind a FileDescriptor (through /proc/self/fd), or null. */
	public static String pathOf(FileDescriptor fd) {
		if (fd == null) {
			return null;
		}
		try {
			Field f = FileDescriptor.class.getDeclaredField("fd");
			f.setAccessible(true);
			int n = f.getInt(fd);
			if (n < 0) {
				return null;
			}
			Path link = Paths.get("/proc/self/fd/" + n);
			return Files.readSymbolicLink(link).toString();
		} catch (ReflectiveOperationException | IOException | RuntimeException e) {
			return null;
		}
	}

	private static Field dataSourceField;

	/** The string Robolectric keys a MediaPlayer source with (a path, a URI, or fd:offset). */
	static String keyOf(DataSource ds) {
		try {
			if (dataSourceField == null) {
				Field f = DataSource.class.getDeclaredField("dataSource");
				f.setAccessible(true);
				dataSourceField = f;
			}
			return (String) dataSourceField.get(ds);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** The file a media source string names: a path, file:// or content:// (via the media store). */
	public static File fileOf(String source) {
		if (source == null) {
			return null;
		}
		if (source.startsWith("/")) {
			return new File(source);
		}
		Uri uri = Uri.parse(source);
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		if ("content".equals(uri.getScheme())) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
			try {
				if (c != null && c.moveToFirst() && c.getString(0) != null) {
					return new File(c.getString(0));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return null;
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource ds) {
		File f = fileOf(keyOf(ds));
		Ffmpeg.Info info = f == null ? null : Ffmpeg.probe(f);
		if (info == null) {
			return null; // the player refuses the source, as a phone's does for a file it can't play
		}
		return new ShadowMediaPlayer.MediaInfo((int) Math.max(0, info.durationMs), 0);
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
				Thread.currentThread().interrupt();
				return condition.getAsBoolean();
			}
		}
	}

	/** Starts an activity as the launcher would (create, start, resume, shown) and idles. */
	public static <A extends Activity> A start(Class<A> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	public static <A extends Activity> A start(Class<A> activityClass, Intent intent) {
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
	public static Activity next() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName c = intent.getComponent();
			if (c != null) {
				return launch(intent);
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

	/** Starts the activity an intent names (set up and shown). */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> cls =
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true, Host.class.getClassLoader());
			return start((Class<Activity>) cls, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent.getComponent(), e);
		}
	}

	// ---------------------------------------------------------------- surfaces

	private static final Set<SurfaceView> created = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Every SurfaceView of the activity's window that has no surface yet gets one: its holder's
	 * callbacks get surfaceCreated and surfaceChanged (once, until the activity stops).
	 */
	public static void createSurfaces(Activity activity) {
		if (activity.getWindow() == null) {
			return;
		}
		for (SurfaceView v : surfaceViews(activity.getWindow().getDecorView())) {
			synchronized (created) {
				if (created.contains(v)) {
					continue;
				}
				created.add(v);
			}
			ShadowSurfaceView s = Shadow.extract(v);
			SurfaceHolder holder = v.getHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(s.getFakeSurfaceHolder().getCallbacks())) {
				cb.surfaceCreated(holder);
			}
			for (SurfaceHolder.Callback cb : new ArrayList<>(s.getFakeSurfaceHolder().getCallbacks())) {
				cb.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
			}
		}
	}

	/** The activity's window is gone (stopped): its surfaces are destroyed. */
	public static void destroySurfaces(Activity activity) {
		if (activity.getWindow() == null) {
			return;
		}
		for (SurfaceView v : surfaceViews(activity.getWindow().getDecorView())) {
			synchronized (created) {
				if (!created.remove(v)) {
					continue;
				}
			}
			ShadowSurfaceView s = Shadow.extract(v);
			for (SurfaceHolder.Callback cb : new ArrayList<>(s.getFakeSurfaceHolder().getCallbacks())) {
				cb.surfaceDestroyed(v.getHolder());
			}
		}
	}

	private static List<SurfaceView> surfaceViews(View root) {
		List<SurfaceView> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<SurfaceView> out) {
		if (v instanceof SurfaceView) {
			out.add((SurfaceView) v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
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
	 * The camera app answers the activity's latest ACTION_VIDEO_CAPTURE request: it records a clip
	 * (ffmpeg: testsrc and a sine, 3 s, 176x144) into DCIM/Camera (or the file:// EXTRA_OUTPUT) and
	 * returns RESULT_OK with the clip's media-store URI. Returns the clip; null when there was no
	 * request.
	 */
	public static File answerCamera(Activity activity) {
		ShadowActivity sa = shadowOf(activity);
		ShadowActivity.IntentForResult request = null;
		ShadowActivity.IntentForResult r;
		while ((r = sa.getNextStartedActivityForResult()) != null) {
			if (MediaStore.ACTION_VIDEO_CAPTURE.equals(r.intent.getAction())) {
				request = r;
			}
		}
		if (request == null) {
			return null;
		}
		File clip = null;
		Object out = request.intent.getExtras() == null ? null : request.intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
		if (out instanceof Uri && "file".equals(((Uri) out).getScheme())) {
			clip = new File(((Uri) out).getPath());
		}
		if (clip == null) {
			File dir = new File(storage(), "DCIM/Camera");
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
			clip = new File(dir, "VID_" + stamp + ".mp4");
			for (int i = 1; clip.exists(); i++) {
				clip = new File(dir, "VID_" + stamp + "_" + i + ".mp4");
			}
		}
		record(clip, 3, 176, 144, true);
		Intent data = new Intent();
		data.setData(MediaStoreProvider.videoUri(clip));
		sa.receiveResult(request.intent, Activity.RESULT_OK, data);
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
			int hz = 220 + Math.abs(out.getName().hashCode() % 660);
			cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=" + hz + ":sample_rate=44100:duration=" + dur));
		}
		if (Ffmpeg.hasEncoder("libx264")) {
			cmd.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast"));
		} else {
			cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-q:v", "5"));
		}
		cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p"));
		if (withSound) {
			cmd.addAll(Arrays.asList("-c:a", "aac", "-b:a", "64k", "-ac", "2", "-shortest"));
		}
		cmd.add(out.getAbsolutePath());
		Ffmpeg.Result r = Ffmpeg.run(cmd, 120);
		if (!r.ok()) {
			throw new IllegalStateException("ffmpeg could not record " + out + ": " + r.err);
		}
		return out;
	}

	/** Makes a music file with ffmpeg: a sine of the given length, mp3 with title/artist/album tags. */
	public static File music(File out, double seconds, int hz, String title, String artist, String album) {
		out.getParentFile().mkdirs();
		String mp3 = Ffmpeg.firstEncoder("libmp3lame", "libshine");
		if (mp3 == null) {
			throw new IllegalStateException("ffmpeg has no mp3 encoder");
		}
		Ffmpeg.Result r = Ffmpeg.run(Arrays.asList(Ffmpeg.FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i",
				String.format(Locale.ROOT, "sine=frequency=%d:sample_rate=44100:duration=%.2f", hz, seconds),
				"-ac", "2", "-c:a", mp3, "-b:a", "96k", "-id3v2_version", "3",
				"-metadata", "title=" + title, "-metadata", "artist=" + artist, "-metadata", "album=" + album,
				out.getAbsolutePath()), 120);
		if (!r.ok()) {
			throw new IllegalStateException("ffmpeg could not make " + out + ": " + r.err);
		}
		return out;
	}

	/**
	 * A few short sample clips and music in external storage (made once per JVM; files already there
	 * are kept): DCIM/Sample with three clips with sound (two 160x120, one 176x144) and one without
	 * sound (160x120), Movies with one 176x144 clip, Music with two mp3 files with tags.
	 * Returns the files.
	 */
	public static List<File> makeSamples() {
		File s = storage();
		List<File> out = new ArrayList<>();
		Object[][] clips = {
			{"DCIM/Sample/sample_a_160x120.mp4", 3.0, 160, 120, true},
			{"DCIM/Sample/sample_b_160x120.mp4", 2.0, 160, 120, true},
			{"DCIM/Sample/sample_c_176x144.mp4", 2.0, 176, 144, true},
			{"DCIM/Sample/sample_silent_160x120.mp4", 2.0, 160, 120, false},
			{"Movies/movie_176x144.mp4", 3.0, 176, 144, true},
		};
		for (Object[] c : clips) {
			File f = new File(s, (String) c[0]);
			if (!f.isFile() || f.length() == 0) {
				record(f, (Double) c[1], (Integer) c[2], (Integer) c[3], (Boolean) c[4]);
			}
			out.add(f);
		}
		File m1 = new File(s, "Music/sample_tone.mp3");
		if (!m1.isFile() || m1.length() == 0) {
			music(m1, 10, 440, "Sample Tone", "Host Sine", "Host Samples");
		}
		out.add(m1);
		File m2 = new File(s, "Music/low_tone.mp3");
		if (!m2.isFile() || m2.length() == 0) {
			music(m2, 8, 220, "Low Tone", "Host Sine", "Host Samples");
		}
		out.add(m2);
		return out;
	}

	/**
	 * Copies the videos and music (by extension, as the media scanner sees them) of a folder and its
	 * subfolders into external storage, under a folder of the same name. Returns the copies.
	 */
	public static List<File> loadFolder(File folder) {
		if (folder == null || !folder.isDirectory()) {
			throw new IllegalArgumentException("not a folder: " + folder);
		}
		File target = new File(storage(), folder.getName());
		List<File> out = new ArrayList<>();
		copyMedia(folder, target, out);
		return out;
	}

	private static void copyMedia(File from, File to, List<File> out) {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				copyMedia(f, new File(to, f.getName()), out);
			} else if (f.isFile() && f.length() > 0 && Ffmpeg.isMedia(f)) {
				File dst = new File(to, f.getName());
				try {
					to.mkdirs();
					if (!dst.isFile() || dst.length() != f.length()) {
						Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					}
					out.add(dst);
				} catch (IOException e) {
					throw new IllegalStateException("can't copy " + f + " to " + dst, e);
				}
			}
		}
	}

	private static void deleteTree(File f) {
		if (Files.isSymbolicLink(f.toPath())) {
			f.delete();
			return;
		}
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		f.delete();
	}
}
