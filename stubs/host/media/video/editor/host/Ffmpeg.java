// Stands in for the phone's media codecs and demuxers (Stagefright / the maker's ffmpeg build):
// runs Debian's ffmpeg and ffprobe through ProcessBuilder and reads real files.
// Used by ShadowLibFfmpeg, MediaStoreProvider, ShadowMediaMetadataRetriever and Host.
package media.video.editor.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class Ffmpeg {
	private Ffmpeg() {}

	public static final String FFMPEG = "ffmpeg";
	public static final String FFPROBE = "ffprobe";

	/** Result of a finished process. */
	public static final class Result {
		public final int exitCode;
		public final String out;
		public final String err;

		Result(int exitCode, String out, String err) {
			this.exitCode = exitCode;
			this.out = out;
			this.err = err;
		}

		public boolean ok() {
			return exitCode == 0;
		}
	}

	/** Runs a command to its end (stopped after timeoutSeconds), collecting stdout and stderr. */
	public static Result run(List<String> command, long timeoutSeconds) {
		try {
			Process p = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
			StreamCollector err = new StreamCollector(p.getErrorStream());
			StreamCollector out = new StreamCollector(p.getInputStream());
			if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
			int code = p.waitFor();
			out.join();
			err.join();
			return new Result(code, out.text(), err.text());
		} catch (IOException | InterruptedException e) {
			return new Result(-1, "", String.valueOf(e));
		}
	}

	public static Result run(String... command) {
		return run(Arrays.asList(command), 600);
	}

	/** Drains a stream on its own thread so a process never blocks on a full pipe. */
	static final class StreamCollector extends Thread {
		private final InputStream in;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		StreamCollector(InputStream in) {
			this.in = in;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				in.transferTo(buf);
			} catch (IOException ignored) {
				// the process went away
			}
		}

		/** After join(). */
		String text() {
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static String encoders;

	/** Whether Debian's ffmpeg has the named encoder (from `ffmpeg -encoders`). */
	public static synchronized boolean hasEncoder(String name) {
		if (encoders == null) {
			encoders = run(FFMPEG, "-hide_banner", "-encoders").out;
		}
		return encoders.contains(" " + name + " ");
	}

	// ---------------------------------------------------------------- probing

	/** What ffprobe says about one file. */
	public static final class Info {
		public long durationMs;
		public int width;
		public int height;
		public boolean hasVideo;
		public boolean hasAudio;
		/** format tags by lower-case key */
		final Map<String, String> tags = new HashMap<>();

		public String tag(String key) {
			String v = tags.get(key);
			return v == null || v.isEmpty() ? null : v;
		}
	}

	private static final Map<String, Optional<Info>> probed = new ConcurrentHashMap<>();

	/**
	 * ffprobe's view of a file, or null when it is missing or not media ffprobe can read. Cached
	 * per path, modification time and size, so a file rewritten by a job is probed again.
	 */
	public static Info probe(File file) {
		String key = file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length();
		return probed.computeIfAbsent(key, k -> Optional.ofNullable(read(file))).orElse(null);
	}

	private static Info read(File file) {
		Result r = run(Arrays.asList(FFPROBE, "-v", "error", "-show_entries",
				"format=duration:format_tags:stream=codec_type,width,height", "-of", "flat", file.getAbsolutePath()), 60);
		if (!r.ok()) {
			return null;
		}
		Info info = new Info();
		boolean video = false;
		for (String line : r.out.split("\n")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String k = line.substring(0, eq);
			String v = line.substring(eq + 1).replaceAll("^\"|\"$", "");
			if (k.endsWith(".codec_type")) {
				video = v.equals("video");
				info.hasVideo |= video;
				info.hasAudio |= v.equals("audio");
			} else if (k.endsWith(".width") && video && info.width == 0) {
				info.width = Integer.parseInt(v);
			} else if (k.endsWith(".height") && video && info.height == 0) {
				info.height = Integer.parseInt(v);
			} else if (k.equals("format.duration") && !v.equals("N/A")) {
				info.durationMs = Math.round(Double.parseDouble(v) * 1000);
			} else if (k.startsWith("format.tags.")) {
				info.tags.put(k.substring("format.tags.".length()).toLowerCase(Locale.ROOT), v);
			}
		}
		return info.hasVideo || info.hasAudio ? info : null;
	}

	// ---------------------------------------------------------------- kinds of files

	private static final Map<String, String> VIDEO_TYPES = new HashMap<>();
	private static final Map<String, String> AUDIO_TYPES = new HashMap<>();

	static {
		String[][] video = {
			{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"3gpp", "video/3gpp"},
			{"3g2", "video/3gpp2"}, {"mkv", "video/x-matroska"}, {"webm", "video/webm"},
			{"avi", "video/avi"}, {"mov", "video/quicktime"}, {"flv", "video/x-flv"},
			{"ts", "video/mp2ts"}, {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"wmv", "video/x-ms-wmv"},
			{"asf", "video/x-ms-asf"}, {"ogv", "video/ogg"}
		};
		String[][] audio = {
			{"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"wav", "audio/x-wav"},
			{"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"flac", "audio/flac"},
			{"amr", "audio/amr"}, {"wma", "audio/x-ms-wma"}, {"mid", "audio/midi"}
		};
		for (String[] p : video) VIDEO_TYPES.put(p[0], p[1]);
		for (String[] p : audio) AUDIO_TYPES.put(p[0], p[1]);
	}

	private static String extension(File f) {
		String name = f.getName();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	/** MIME type of a video file by its extension (as the phone's media scanner decides), or null. */
	public static String videoMime(File f) {
		return VIDEO_TYPES.get(extension(f));
	}

	public static String audioMime(File f) {
		return AUDIO_TYPES.get(extension(f));
	}

	public static boolean isMedia(File f) {
		return videoMime(f) != null || audioMime(f) != null;
	}
}
