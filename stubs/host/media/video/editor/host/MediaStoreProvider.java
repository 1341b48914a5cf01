// Stands in for the phone's media store (MediaProvider, authority "media", kept up to date by the
// media scanner). Registered by Host.setUp() with Robolectric.setupContentProvider, in place of
// Robolectric's FakeMediaProvider. At each query it scans the video and audio files under
// external storage (Environment.getExternalStorageDirectory(), recursively) and reads their values
// from the files themselves (ffprobe, file dates), so a file a job writes shows up in the next query.
// It answers what the app asks: the videos and the music (…/video/media, …/audio/media), one
// video (…/video/media/<id>) and an album's cover (…/audio/albums/<id>: none, the app then shows
// its default icon).
package media.video.editor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	public static final String AUTHORITY = "media";
	static final String UNKNOWN = "<unknown>";

	static final String[] VIDEO_COLUMNS = {"_id", "_data", "duration", "title", "mime_type", "_display_name", "date_modified"};
	static final String[] AUDIO_COLUMNS = {
		"_id", "_data", "duration", "title", "mime_type", "_display_name", "date_modified", "album_id", "artist", "album"
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The media store's id of a file: stable, derived from its absolute path. */
	static long idOf(File file) {
		return positive(file.getAbsolutePath().hashCode());
	}

	/** The media store's URI of a video file: content://media/external/video/media/<id>. */
	public static Uri videoUri(File file) {
		return ContentUris.withAppendedId(Uri.parse("content://media/external/video/media"), idOf(file));
	}

	/** The files under external storage, as the media scanner would find them. */
	private static List<File> scan() {
		List<File> out = new ArrayList<>();
		walk(Environment.getExternalStorageDirectory(), out);
		Collections.sort(out);
		return out;
	}

	private static void walk(File dir, List<File> out) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				walk(f, out);
			} else {
				out.add(f);
			}
		}
	}

	/** The file's row in the video (video true) or audio table, or null when it has none there. */
	private static Map<String, Object> row(File f, boolean video) {
		String videoMime = Ffmpeg.videoMime(f);
		String audioMime = Ffmpeg.audioMime(f);
		Ffmpeg.Info info = videoMime == null && audioMime == null ? null : Ffmpeg.probe(f);
		if (info == null) {
			return null;
		}
		// a video file without a picture is music
		boolean isVideo = videoMime != null && info.hasVideo;
		if (isVideo != video || !isVideo && !info.hasAudio) {
			return null;
		}
		String mime = isVideo ? videoMime : audioMime != null ? audioMime : videoMime.replace("video/", "audio/");
		Map<String, Object> row = new HashMap<>();
		String name = f.getName();
		row.put("_id", idOf(f));
		row.put("_data", f.getAbsolutePath());
		row.put("duration", info.durationMs);
		row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		row.put("mime_type", mime);
		row.put("_display_name", name);
		row.put("date_modified", f.lastModified() / 1000);
		if (!video) {
			String album = info.tag("album") == null ? UNKNOWN : info.tag("album");
			if (info.tag("title") != null) {
				row.put("title", info.tag("title"));
			}
			row.put("album_id", positive(album.hashCode()));
			row.put("artist", info.tag("artist") == null ? UNKNOWN : info.tag("artist"));
			row.put("album", album);
		}
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> s = uri.getPathSegments(); // external, video|audio, media|albums[, id]
		boolean video = s.get(1).equals("video");
		MatrixCursor c = new MatrixCursor(projection != null ? projection : video ? VIDEO_COLUMNS : AUDIO_COLUMNS);
		if (s.get(2).equals("albums")) {
			return c;
		}
		for (File f : scan()) {
			Map<String, Object> row = s.size() > 3 && idOf(f) != Long.parseLong(s.get(3)) ? null : row(f, video);
			if (row != null) {
				Object[] values = new Object[c.getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(c.getColumnName(i));
				}
				c.addRow(values);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** 1 .. Integer.MAX_VALUE: the app reads ids with Cursor.getInt. */
	private static long positive(int hash) {
		return (hash & 0x7ffffffeL) + 1;
	}
}
