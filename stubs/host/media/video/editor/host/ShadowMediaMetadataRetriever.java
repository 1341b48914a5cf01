// Stands in for the phone's android.media.MediaMetadataRetriever (its native StagefrightMetadataRetriever):
// metadata from ffprobe and frames decoded by ffmpeg from the real file. Replaces Robolectric's own
// ShadowMediaMetadataRetriever (which only answers what a test registered) through
// robolectric.properties `shadows=`.
package media.video.editor.host;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

	private File file;
	private Ffmpeg.Info info;

	@Implementation
	protected void __constructor__() {}

	@Implementation
	protected void setDataSource(String path) {
		if (path == null) {
			throw new IllegalArgumentException("null path");
		}
		if (path.startsWith("file://")) {
			path = Uri.parse(path).getPath();
		}
		open(new File(path));
	}

	@Implementation
	protected void setDataSource(String uri, Map<String, String> headers) {
		setDataSource(uri);
	}

	@Implementation
	protected void setDataSource(Context context, Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("null uri");
		}
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			open(new File(uri.getPath()));
			return;
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
			try {
				if (c != null && c.moveToFirst() && c.getString(0) != null) {
					open(new File(c.getString(0)));
					return;
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		throw new IllegalArgumentException("setDataSource failed: " + uri);
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) {
		String path = Host.pathOf(fd);
		if (path == null) {
			throw new IllegalArgumentException("setDataSource failed: unknown file descriptor");
		}
		open(new File(path));
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd) {
		setDataSource(fd, 0, 0x7ffffffffffffffL);
	}

	private void open(File f) {
		if (!f.isFile()) {
			throw new IllegalArgumentException("setDataSource failed: " + f + " does not exist");
		}
		Ffmpeg.Info i = Ffmpeg.probe(f);
		if (i == null) {
			throw new RuntimeException("setDataSource failed: status = 0x80000000 (" + f + ")");
		}
		file = f;
		info = i;
	}

	@Implementation
	protected String extractMetadata(int keyCode) {
		if (info == null) {
			throw new IllegalStateException("call setDataSource() first");
		}
		switch (keyCode) {
			case MediaMetadataRetriever.METADATA_KEY_DURATION:
				return info.durationMs < 0 ? null : Long.toString(info.durationMs);
			case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
				return info.hasVideo ? Integer.toString(info.width) : null;
			case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
				return info.hasVideo ? Integer.toString(info.height) : null;
			case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
				return info.hasVideo ? Integer.toString(info.rotation) : null;
			case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
				return info.hasVideo ? "yes" : null;
			case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
				return info.hasAudio ? "yes" : null;
			case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
				return Integer.toString(info.audioStreams + info.videoStreams);
			case MediaMetadataRetriever.METADATA_KEY_BITRATE:
				return info.bitRate < 0 ? null : Long.toString(info.bitRate);
			case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
				String mime = info.hasVideo ? Ffmpeg.videoMime(file) : Ffmpeg.audioMime(file);
				return mime != null ? mime : null;
			case MediaMetadataRetriever.METADATA_KEY_TITLE:
				return info.tag("title");
			case MediaMetadataRetriever.METADATA_KEY_ARTIST:
				return info.tag("artist");
			case MediaMetadataRetriever.METADATA_KEY_ALBUM:
				return info.tag("album");
			case MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST:
				return info.tag("album_artist");
			case MediaMetadataRetriever.METADATA_KEY_GENRE:
				return info.tag("genre");
			case MediaMetadataRetriever.METADATA_KEY_DATE:
				return info.tag("creation_time");
			default:
				return null;
		}
	}

	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		return frame(timeUs, -1, -1);
	}

	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
		return frame(timeUs, -1, -1);
	}

	@Implementation
	protected Bitmap getFrameAtTime(long timeUs) {
		return frame(timeUs, -1, -1);
	}

	@Implementation
	protected Bitmap getFrameAtTime() {
		return frame(-1, -1, -1);
	}

	@Implementation
	protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
		return frame(timeUs, dstWidth, dstHeight);
	}

	@Implementation
	protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, MediaMetadataRetriever.BitmapParams params) {
		return frame(timeUs, dstWidth, dstHeight);
	}

	@Implementation
	protected byte[] getEmbeddedPicture() {
		if (info == null || !info.hasCoverArt) {
			return null;
		}
		try {
			File tmp = File.createTempFile("cover", ".jpg");
			try {
				Ffmpeg.Result r = Ffmpeg.run(Ffmpeg.FFMPEG, "-v", "error", "-y", "-i", file.getAbsolutePath(), "-an", "-map", "0:v:0",
						"-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", tmp.getAbsolutePath());
				return r.ok() ? Files.readAllBytes(tmp.toPath()) : null;
			} finally {
				tmp.delete();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected void release() {
		file = null;
		info = null;
	}

	@Implementation
	protected void close() {
		release();
	}

	/** The video frame at timeUs (negative: any frame, the first) decoded by ffmpeg, or null. */
	private Bitmap frame(long timeUs, int dstWidth, int dstHeight) {
		if (info == null) {
			throw new IllegalStateException("call setDataSource() first");
		}
		if (!info.hasVideo) {
			return null;
		}
		double t = timeUs < 0 ? 0 : timeUs / 1e6;
		Bitmap b = Frames.extract(file, t, dstWidth, dstHeight);
		if (b == null && t > 0) {
			// past the last frame: the phone answers with the last one
			b = Frames.extractLast(file, dstWidth, dstHeight);
		}
		return b;
	}

	/** ffmpeg decodes a frame to raw RGBA; the Bitmap gets those pixels (real colors, real size). */
	static final class Frames {
		private Frames() {}

		static Bitmap extract(File f, double seconds, int w, int h) {
			return raw(f, new String[] {"-ss", String.format(Locale.ROOT, "%.3f", seconds)}, new String[] {"-frames:v", "1"}, w, h);
		}

		static Bitmap extractLast(File f, int w, int h) {
			return raw(f, new String[] {"-sseof", "-1"}, new String[0], w, h);
		}

		private static Bitmap raw(File f, String[] before, String[] after, int dstW, int dstH) {
			Ffmpeg.Info info = Ffmpeg.probe(f);
			if (info == null || !info.hasVideo || info.width <= 0 || info.height <= 0) {
				return null;
			}
			int w = dstW > 0 ? dstW : info.width;
			int h = dstH > 0 ? dstH : info.height;
			File tmp = null;
			try {
				tmp = File.createTempFile("frame", ".rgba");
				java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(Ffmpeg.FFMPEG, "-v", "error", "-y"));
				cmd.addAll(java.util.Arrays.asList(before));
				cmd.addAll(java.util.Arrays.asList("-i", f.getAbsolutePath(), "-map", "0:v:0"));
				cmd.addAll(java.util.Arrays.asList(after));
				cmd.addAll(java.util.Arrays.asList("-vf", "scale=" + w + ":" + h, "-f", "rawvideo", "-pix_fmt", "rgba", tmp.getAbsolutePath()));
				Ffmpeg.Result r = Ffmpeg.run(cmd, 120);
				byte[] bytes = Files.readAllBytes(tmp.toPath());
				if (!r.ok() || bytes.length < w * h * 4) {
					return null;
				}
				// the last whole frame in the file (-frames:v 1 writes one; -sseof writes the last second), as
				// ARGB colors: setPixels means the same in every Robolectric graphics mode
				int frameSize = w * h * 4;
				int start = (bytes.length / frameSize - 1) * frameSize;
				int[] argb = new int[w * h];
				for (int i = 0, o = start; i < argb.length; i++, o += 4) {
					int r8 = bytes[o] & 0xff;
					int g8 = bytes[o + 1] & 0xff;
					int b8 = bytes[o + 2] & 0xff;
					int a8 = bytes[o + 3] & 0xff;
					argb[i] = (a8 << 24) | (r8 << 16) | (g8 << 8) | b8;
				}
				Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				b.setPixels(argb, 0, w, 0, 0, w, h);
				return b;
			} catch (IOException e) {
				return null;
			} finally {
				if (tmp != null) {
					tmp.delete();
				}
			}
		}
	}
}
