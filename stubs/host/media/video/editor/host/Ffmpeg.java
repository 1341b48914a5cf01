// Stands in for the phone's media codecs and demuxers (Stagefright / the maker's ffmpeg build):
// runs Debian's ffmpeg and ffprobe (/usr/bin) through ProcessBuilder and reads real files.
// Used by ShadowLibFfmpeg, MediaStoreProvider, ShadowMediaMetadataRetriever and Host.
package media.video.editor.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class Ffmpeg {
	private Ffmpeg() {}

	public static final String FFMPEG = tool("ffmpeg");
	public static final String FFPROBE = tool("ffprobe");

	private static String tool(String name) {
		for (String dir : new String[] {"/usr/bin", "/usr/local/bin", "/bin"}) {
			File f = new File(dir, name);
			if (f.canExecute()) {
				return f.getPath();
			}
		}
		return name;
	}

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

	/** Runs a command to its end (at most timeoutSeconds), collecting stdout and stderr. */
	public static Result run(List<String> command, long timeoutSeconds) {
		try {
			Process p = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
			StreamCollector err = new StreamCollector(p.getErrorStream());
			err.start();
			StreamCollector out = new StreamCollector(p.getInputStream());
			out.start();
			if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				p.waitFor();
				out.join();
				err.join();
				return new Result(-1, out.text(), err.text() + "\n(timed out after " + timeoutSeconds + " s)");
			}
			out.join();
			err.join();
			return new Result(p.exitValue(), out.text(), err.text());
		} catch (IOException e) {
			return new Result(-1, "", String.valueOf(e));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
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
		}

		@Override
		public void run() {
			byte[] b = new byte[8192];
			try {
				int n;
				while ((n = in.read(b)) > 0) {
					synchronized (buf) {
						buf.write(b, 0, n);
					}
				}
			} catch (IOException ignored) {
				// the process went away
			}
		}

		String text() {
			synchronized (buf) {
				return new String(buf.toByteArray(), StandardCharsets.UTF_8);
			}
		}
	}

	// ---------------------------------------------------------------- encoders

	private static volatile String encoderList;

	/** Whether Debian's ffmpeg has the named encoder (from `ffmpeg -encoders`). */
	public static boolean hasEncoder(String name) {
		String list = encoderList;
		if (list == null) {
			list = run(FFMPEG, "-hide_banner", "-encoders").out;
			encoderList = list;
		}
		for (String line : list.split("\n")) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2 && parts[1].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The first of the named encoders that ffmpeg has, or null. */
	public static String firstEncoder(String... names) {
		for (String n : names) {
			if (hasEncoder(n)) {
				return n;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- probing

	/** What ffprobe says about one file. */
	public static final class Info {
		public final File file;
		public long durationMs = -1;
		public int width;
		public int height;
		public boolean hasVideo;
		public boolean hasAudio;
		/** a cover picture (mp3/m4a attached_pic) */
		public boolean hasCoverArt;
		public int rotation;
		public long bitRate = -1;
		public String formatName = "";
		public int audioStreams;
		public int videoStreams;
		public final Map<String, String> tags = new HashMap<>();

		Info(File file) {
			this.file = file;
		}

		public String tag(String key) {
			String v = tags.get(key.toLowerCase(Locale.ROOT));
			return v == null || v.isEmpty() ? null : v;
		}

		public double durationSeconds() {
			return durationMs < 0 ? 0 : durationMs / 1000.0;
		}
	}

	private static final Map<String, Info> probeCache = new ConcurrentHashMap<>();
	private static final Info NOT_MEDIA = new Info(new File("/"));

	/**
	 * ffprobe's view of a file, or null when the file is missing or not media ffprobe can read.
	 * Cached per path, modification time and size, so a file rewritten by a job is probed again.
	 */
	public static Info probe(File file) {
		if (file == null || !file.isFile() || file.length() == 0) {
			return null;
		}
		String key = file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length();
		Info cached = probeCache.get(key);
		if (cached != null) {
			return cached == NOT_MEDIA ? null : cached;
		}
		Result r =
				run(
						Arrays.asList(
								FFPROBE,
								"-v",
								"error",
								"-show_entries",
								"format=duration,bit_rate,format_name:format_tags:stream=index,codec_type,width,height:stream_disposition=attached_pic:stream_tags=rotate",
								"-of",
								"flat",
								file.getAbsolutePath()),
						60);
		Info info = r.ok() ? parse(file, r.out) : null;
		if (info != null && !info.hasVideo && !info.hasAudio && !info.hasCoverArt) {
			info = null;
		}
		probeCache.put(key, info == null ? NOT_MEDIA : info);
		return info;
	}

	private static Info parse(File file, String flat) {
		Info info = new Info(file);
		Map<String, Map<String, String>> streams = new HashMap<>();
		for (String line : flat.split("\n")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String k = line.substring(0, eq).trim();
			String v = line.substring(eq + 1).trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
			}
			if (k.startsWith("streams.stream.")) {
				String rest = k.substring("streams.stream.".length());
				int dot = rest.indexOf('.');
				if (dot < 0) {
					continue;
				}
				streams.computeIfAbsent(rest.substring(0, dot), x -> new HashMap<>()).put(rest.substring(dot + 1), v);
			} else if (k.equals("format.duration")) {
				info.durationMs = parseMs(v);
			} else if (k.equals("format.bit_rate")) {
				try {
					info.bitRate = Long.parseLong(v);
				} catch (NumberFormatException ignored) {
					// N/A
				}
			} else if (k.equals("format.format_name")) {
				info.formatName = v;
			} else if (k.startsWith("format.tags.")) {
				info.tags.put(k.substring("format.tags.".length()).toLowerCase(Locale.ROOT), v);
			}
		}
		List<String> order = new ArrayList<>(streams.keySet());
		order.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
		for (String idx : order) {
			Map<String, String> s = streams.get(idx);
			String type = s.get("codec_type");
			boolean cover = "1".equals(s.get("disposition.attached_pic"));
			if ("video".equals(type)) {
				if (cover) {
					info.hasCoverArt = true;
					continue;
				}
				info.videoStreams++;
				if (!info.hasVideo) {
					info.hasVideo = true;
					info.width = parseInt(s.get("width"));
					info.height = parseInt(s.get("height"));
					info.rotation = parseInt(s.get("tags.rotate"));
				}
			} else if ("audio".equals(type)) {
				info.audioStreams++;
				info.hasAudio = true;
			}
		}
		return info;
	}

	private static long parseMs(String seconds) {
		try {
			return Math.round(Double.parseDouble(seconds) * 1000.0);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int parseInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- kinds of files

	private static final Map<String, String> VIDEO_TYPES = new HashMap<>();
	private static final Map<String, String> AUDIO_TYPES = new HashMap<>();
	private static final Map<String, String> IMAGE_TYPES = new HashMap<>();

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
		String[][] image = {
			{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
			{"bmp", "image/x-ms-bmp"}, {"webp", "image/webp"}
		};
		for (String[] p : video) VIDEO_TYPES.put(p[0], p[1]);
		for (String[] p : audio) AUDIO_TYPES.put(p[0], p[1]);
		for (String[] p : image) IMAGE_TYPES.put(p[0], p[1]);
	}

	public static String extension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** MIME type of a video file by its extension (as the phone's media scanner decides), or null. */
	public static String videoMime(File f) {
		return VIDEO_TYPES.get(extension(f.getName()));
	}

	public static String audioMime(File f) {
		return AUDIO_TYPES.get(extension(f.getName()));
	}

	public static String imageMime(File f) {
		return IMAGE_TYPES.get(extension(f.getName()));
	}

	public static boolean isMedia(File f) {
		return videoMime(f) != null || audioMime(f) != null;
	}
}
