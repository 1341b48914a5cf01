// Stands in for the phone's android.media.MediaMetadataRetriever (its native StagefrightMetadataRetriever):
// the duration from ffprobe and frames decoded by ffmpeg from the real file. Replaces Robolectric's own
// ShadowMediaMetadataRetriever (which only answers what a test registered) through
// robolectric.properties `shadows=`.
package media.video.editor.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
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
		file = new File(path);
		info = Ffmpeg.probe(file);
		if (info == null) {
			throw new IllegalArgumentException("setDataSource failed: " + path);
		}
	}

	/** METADATA_KEY_DURATION, the only key the app asks. */
	@Implementation
	protected String extractMetadata(int keyCode) {
		return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? Long.toString(info.durationMs) : null;
	}

	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		return getFrameAtTime(timeUs);
	}

	/** The video frame at timeUs (negative: the first) decoded by ffmpeg; past the last frame, the last one. */
	@Implementation
	protected Bitmap getFrameAtTime(long timeUs) {
		Bitmap b = frame("-ss", String.format(Locale.ROOT, "%.3f", Math.max(0, timeUs) / 1e6));
		return b != null ? b : frame("-sseof", "-1");
	}

	@Implementation
	protected void release() {
		file = null;
		info = null;
	}

	/** ffmpeg decodes from the seek given to raw RGBA; the Bitmap gets the last whole frame's pixels. */
	private Bitmap frame(String seek, String at) {
		int w = info.width;
		int h = info.height;
		try {
			File tmp = File.createTempFile("frame", ".rgba");
			try {
				List<String> cmd = new ArrayList<>(Arrays.asList(Ffmpeg.FFMPEG, "-v", "error", "-y", seek, at,
						"-i", file.getAbsolutePath(), "-map", "0:v:0"));
				if (seek.equals("-ss")) {
					cmd.addAll(Arrays.asList("-frames:v", "1"));
				}
				cmd.addAll(Arrays.asList("-vf", "scale=" + w + ":" + h, "-f", "rawvideo", "-pix_fmt", "rgba", tmp.getAbsolutePath()));
				Ffmpeg.run(cmd, 120);
				byte[] bytes = Files.readAllBytes(tmp.toPath());
				int frameSize = w * h * 4;
				if (bytes.length < frameSize) {
					return null;
				}
				// as ARGB colors: setPixels means the same in every Robolectric graphics mode
				int[] argb = new int[w * h];
				for (int i = 0, o = (bytes.length / frameSize - 1) * frameSize; i < argb.length; i++, o += 4) {
					argb[i] = (bytes[o + 3] & 0xff) << 24 | (bytes[o] & 0xff) << 16 | (bytes[o + 1] & 0xff) << 8 | (bytes[o + 2] & 0xff);
				}
				Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				b.setPixels(argb, 0, w, 0, 0, w, h);
				return b;
			} finally {
				tmp.delete();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
