// Stands in for the phone's media store (MediaProvider, authority "media", kept up to date by the
// media scanner). Registered by Host.setUp() with Robolectric.setupContentProvider, in place of
// Robolectric's FakeMediaProvider. At each query it scans the video, audio and image files under
// external storage (Environment.getExternalStorageDirectory(), recursively; files of size 0, hidden
// folders and folders with .nomedia are skipped, as the scanner does) and reads their values from
// the files themselves (ffprobe, file dates), so a file a job writes shows up in the next query.
// The rows go into an in-memory SQLite table so selections and sort orders work as on a phone.
package media.video.editor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

	public static final String AUTHORITY = "media";
	static final String UNKNOWN = "<unknown>";

	static final String[] VIDEO_COLUMNS = {
		"_id", "_data", "_size", "duration", "title", "mime_type", "_display_name", "date_added",
		"date_modified", "width", "height", "resolution", "bucket_id", "bucket_display_name", "artist",
		"album"
	};
	static final String[] AUDIO_COLUMNS = {
		"_id", "_data", "_size", "duration", "title", "mime_type", "_display_name", "date_added",
		"date_modified", "album_id", "artist", "artist_id", "album", "is_music", "bucket_id",
		"bucket_display_name"
	};
	static final String[] IMAGE_COLUMNS = {
		"_id", "_data", "_size", "title", "mime_type", "_display_name", "date_added", "date_modified",
		"width", "height", "bucket_id", "bucket_display_name"
	};
	static final String[] ALBUM_COLUMNS = {
		"_id", "album_id", "album", "artist", "album_art", "numsongs", "album_key"
	};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The media store's id of a file: stable, derived from its absolute path. */
	public static long idOf(File file) {
		return positive(file.getAbsolutePath().hashCode());
	}

	/** The media store's URI of a video file: content://media/external/video/media/<id>. */
	public static Uri videoUri(File file) {
		return ContentUris.withAppendedId(Uri.parse("content://media/external/video/media"), idOf(file));
	}

	public static Uri audioUri(File file) {
		return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), idOf(file));
	}

	public static long albumIdOf(File file, Ffmpeg.Info info) {
		String album = info == null ? null : info.tag("album");
		String key = album == null ? "folder:" + file.getParentFile().getAbsolutePath() : "album:" + album.toLowerCase(Locale.ROOT);
		return positive(key.hashCode());
	}

	// ---------------------------------------------------------------- scanning

	private static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** The media files under external storage, as the media scanner would find them. */
	static List<File> scan() {
		List<File> out = new ArrayList<>();
		File root = storage();
		if (root != null) {
			walk(root, out);
		}
		Collections.sort(out);
		return out;
	}

	private static void walk(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				walk(f, out);
			} else if (f.isFile() && f.length() > 0) {
				out.add(f);
			}
		}
	}

	private static String title(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	// ---------------------------------------------------------------- the tables

	private synchronized SQLiteDatabase refresh() {
		if (db == null) {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, duration INTEGER, title TEXT, mime_type TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, resolution TEXT, bucket_id INTEGER, bucket_display_name TEXT, artist TEXT, album TEXT)");
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, duration INTEGER, title TEXT, mime_type TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER, album_id INTEGER, artist TEXT, artist_id INTEGER, album TEXT, is_music INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, title TEXT, mime_type TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
			db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_id INTEGER, album TEXT, artist TEXT, album_art TEXT, numsongs INTEGER, album_key TEXT)");
		}
		db.beginTransaction();
		try {
			for (String t : new String[] {"video", "audio", "images", "albums"}) {
				db.delete(t, null, null);
			}
			for (File f : scan()) {
				String video = Ffmpeg.videoMime(f);
				String audio = Ffmpeg.audioMime(f);
				String image = Ffmpeg.imageMime(f);
				if (video == null && audio == null && image == null) {
					continue;
				}
				ContentValues v = new ContentValues();
				v.put("_id", idOf(f));
				v.put("_data", f.getAbsolutePath());
				v.put("_size", f.length());
				v.put("title", title(f));
				v.put("_display_name", f.getName());
				long modified = f.lastModified() / 1000;
				v.put("date_added", modified);
				v.put("date_modified", modified);
				File parent = f.getParentFile();
				v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
				v.put("bucket_display_name", parent.getName());
				if (image != null) {
					Ffmpeg.Info info = Ffmpeg.probe(f);
					v.put("mime_type", image);
					if (info != null && info.hasVideo) {
						v.put("width", info.width);
						v.put("height", info.height);
					}
					db.insert("images", null, v);
					continue;
				}
				Ffmpeg.Info info = Ffmpeg.probe(f);
				if (info == null) {
					continue; // the scanner can't read it: no row
				}
				v.put("duration", Math.max(0, info.durationMs));
				String title = info.tag("title");
				String artist = info.tag("artist");
				String album = info.tag("album");
				if (video != null && info.hasVideo) {
					v.put("mime_type", video);
					v.put("width", info.width);
					v.put("height", info.height);
					v.put("resolution", info.width + "x" + info.height);
					v.put("artist", artist == null ? UNKNOWN : artist);
					v.put("album", album == null ? parent.getName() : album);
					db.insert("video", null, v);
				} else if (info.hasAudio) {
					v.put("mime_type", audio != null ? audio : video.replace("video/", "audio/"));
					if (title != null) {
						v.put("title", title);
					}
					long albumId = albumIdOf(f, info);
					v.put("album_id", albumId);
					v.put("artist", artist == null ? UNKNOWN : artist);
					v.put("artist_id", positive((artist == null ? UNKNOWN : artist).hashCode()));
					String albumName = album == null ? parent.getName() : album;
					v.put("album", album == null ? UNKNOWN : album);
					v.put("is_music", 1);
					db.insert("audio", null, v);
					ContentValues a = new ContentValues();
					a.put("_id", albumId);
					a.put("album_id", albumId);
					a.put("album", album == null ? UNKNOWN : album);
					a.put("artist", artist == null ? UNKNOWN : artist);
					a.put("album_key", albumName.toLowerCase(Locale.ROOT));
					String art = info.hasCoverArt ? coverArt(f) : null;
					Cursor c = db.rawQuery("SELECT numsongs, album_art FROM albums WHERE _id = " + albumId, null);
					try {
						if (c.moveToFirst()) {
							ContentValues u = new ContentValues();
							u.put("numsongs", c.getInt(0) + 1);
							if (c.isNull(1) && art != null) {
								u.put("album_art", art);
							}
							db.update("albums", u, "_id = " + albumId, null);
						} else {
							a.put("numsongs", 1);
							a.put("album_art", art);
							db.insert("albums", null, a);
						}
					} finally {
						c.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return db;
	}

	/** The cover picture of a music file, extracted once into the phone's thumbnail folder. */
	private static String coverArt(File f) {
		File dir = new File(storage(), "Android/data/com.android.providers.media/albumthumbs");
		File out = new File(dir, idOf(f) + "_" + f.lastModified() + ".jpg");
		if (!out.isFile()) {
			dir.mkdirs();
			Ffmpeg.Result r = Ffmpeg.run(Ffmpeg.FFMPEG, "-v", "error", "-y", "-i", f.getAbsolutePath(), "-an", "-map", "0:v:0",
					"-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", out.getAbsolutePath());
			if (!r.ok() || !out.isFile()) {
				return null;
			}
		}
		return out.getAbsolutePath();
	}

	// ---------------------------------------------------------------- URIs

	/** table and row id (-1: all rows) of a URI, or null when the store has no such table. */
	private static Object[] match(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() < 2) {
			return null;
		}
		String volume = s.get(0);
		if (!volume.startsWith("external")) {
			return new Object[] {null, -1L}; // internal: nothing
		}
		String kind = s.get(1);
		String table = null;
		int idIndex = 3;
		if (kind.equals("video") && s.size() >= 3 && s.get(2).equals("media")) {
			table = "video";
		} else if (kind.equals("audio") && s.size() >= 3 && s.get(2).equals("media")) {
			table = "audio";
		} else if (kind.equals("audio") && s.size() >= 3 && s.get(2).equals("albums")) {
			table = "albums";
		} else if (kind.equals("images") && s.size() >= 3 && s.get(2).equals("media")) {
			table = "images";
		} else if (kind.equals("file")) {
			table = "files";
			idIndex = 2;
		}
		if (table == null) {
			return null;
		}
		long id = -1;
		if (s.size() > idIndex) {
			try {
				id = Long.parseLong(s.get(idIndex));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return new Object[] {table, id};
	}

	private static String[] columnsOf(String table) {
		switch (table) {
			case "video":
				return VIDEO_COLUMNS;
			case "audio":
				return AUDIO_COLUMNS;
			case "images":
				return IMAGE_COLUMNS;
			case "albums":
				return ALBUM_COLUMNS;
			default:
				return new String[] {"_id", "_data", "_size", "title", "mime_type", "_display_name", "date_added", "date_modified", "media_type"};
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Object[] m = match(uri);
		if (m == null) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		String table = (String) m[0];
		if (table == null) {
			return new MatrixCursor(projection != null ? projection : VIDEO_COLUMNS);
		}
		long id = (Long) m[1];
		SQLiteDatabase d = refresh();
		String from = table.equals("files") ? FILES_VIEW : table;
		String where = id >= 0 ? "_id = " + id : null;
		if (selection != null && !selection.trim().isEmpty()) {
			where = where == null ? "(" + selection + ")" : where + " AND (" + selection + ")";
		}
		String[] cols = projection != null ? projection : columnsOf(table);
		synchronized (this) {
			Cursor c = d.query(from, cols, where, selectionArgs, null, null, sortOrder);
			try {
				MatrixCursor out = new MatrixCursor(c.getColumnNames(), Math.max(1, c.getCount()));
				while (c.moveToNext()) {
					Object[] row = new Object[c.getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						switch (c.getType(i)) {
							case Cursor.FIELD_TYPE_NULL:
								row[i] = null;
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								row[i] = c.getLong(i);
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								row[i] = c.getDouble(i);
								break;
							case Cursor.FIELD_TYPE_BLOB:
								row[i] = c.getBlob(i);
								break;
							default:
								row[i] = c.getString(i);
						}
					}
					out.addRow(row);
				}
				if (getContext() != null) {
					out.setNotificationUri(getContext().getContentResolver(), uri);
				}
				return out;
			} finally {
				c.close();
			}
		}
	}

	private static final String FILES_VIEW =
			"(SELECT _id, _data, _size, title, mime_type, _display_name, date_added, date_modified, 3 AS media_type FROM video"
					+ " UNION ALL SELECT _id, _data, _size, title, mime_type, _display_name, date_added, date_modified, 2 AS media_type FROM audio"
					+ " UNION ALL SELECT _id, _data, _size, title, mime_type, _display_name, date_added, date_modified, 1 AS media_type FROM images)";

	@Override
	public String getType(Uri uri) {
		Object[] m = match(uri);
		if (m == null || m[0] == null) {
			return null;
		}
		String table = (String) m[0];
		boolean item = (Long) m[1] >= 0;
		String base = table.equals("albums") ? "audio/albums" : table;
		return (item ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + base;
	}

	/** A row for a file: the store answers with its URI; the row shows when the file has content. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Object[] m = match(uri);
		if (m == null || m[0] == null || values == null || values.getAsString("_data") == null) {
			return null;
		}
		File f = new File(values.getAsString("_data"));
		Uri base = uri;
		if ((Long) m[1] >= 0) {
			base = Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/')));
		}
		Uri result = ContentUris.withAppendedId(base, idOf(f));
		if (getContext() != null) {
			getContext().getContentResolver().notifyChange(result, null);
		}
		return result;
	}

	/** Deleting a row deletes its file, as the phone's media provider does. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Object[] m = match(uri);
		if (m == null || m[0] == null || "albums".equals(m[0])) {
			return 0;
		}
		Cursor c = query(uri, new String[] {"_data"}, selection, selectionArgs, null);
		int n = 0;
		try {
			while (c.moveToNext()) {
				File f = new File(c.getString(0));
				if (f.delete()) {
					n++;
				}
			}
		} finally {
			c.close();
		}
		if (n > 0 && getContext() != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}

	/** The values come from the files; nothing to change. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** 1 .. Integer.MAX_VALUE: the app reads ids with Cursor.getInt. */
	private static long positive(int hash) {
		return (hash & 0x7ffffffeL) + 1;
	}
}
