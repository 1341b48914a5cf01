// The README's start command (stands in for a user opening the app on the phone):
//   mvn -q test -Dtest=HostStart [-Dmedia=/some/folder]   (or the environment variable MEDIA)
// Loads the videos and music of the folder into the phone's external storage, or makes a few
// sample clips and music with ffmpeg; starts H5View, waits out the splash, and prints what the
// main screen shows and what "Cut" lists (the folders with their counts).
// The class name doesn't match Surefire's default includes, so the normal test run skips it.
package media.video.editor.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import com.dorvatec.activity.H5View;
import com.dorvatec.activity.MainActivity;
import com.dorvatec.activity.SelectFileActivity;
import com.dorvatec.application.MyApplication;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

	@Test
	public void start() throws IOException {
		Host.setUp();
		String media = System.getProperty("media");
		if (media == null || media.isEmpty()) {
			media = System.getenv("MEDIA");
		}
		System.out.println("== phone storage: " + Host.storage());
		if (media != null && !media.isEmpty()) {
			List<File> loaded = Host.loadFolder(new File(media));
			System.out.println("== loaded " + loaded.size() + " video/music files from " + media);
		} else {
			List<File> made = Host.makeSamples();
			System.out.println("== no -Dmedia / MEDIA folder: made " + made.size() + " sample files with ffmpeg");
		}
		for (File f : mediaFiles(Host.storage())) {
			Ffmpeg.Info i = Ffmpeg.probe(f);
			System.out.println("   " + rel(f) + "  " + (i == null ? "(unreadable)"
					: (i.hasVideo ? i.width + "x" + i.height + " " : "") + i.durationMs + " ms" + (i.hasAudio ? ", sound" : ", no sound")));
		}

		H5View splash = Host.start(H5View.class);
		System.out.println("== " + splash.getClass().getSimpleName() + " started; waiting 2100 ms (loadingtime 2000)");
		Host.idleFor(2100);
		MainActivity main = Host.next(MainActivity.class);
		if (main == null) {
			throw new AssertionError("H5View did not open MainActivity");
		}
		MyApplication app = MyApplication.getIntance();
		System.out.println("== MainActivity shows:");
		printViews(main, main.getWindow().getDecorView().findViewById(android.R.id.content), "   ");
		System.out.println("   videos found: " + app.videoList.size() + ", music found: " + app.musiclist.size());

		int cut = main.getResources().getIdentifier("vediocut", "id", main.getPackageName());
		main.findViewById(cut).performClick();
		Host.idle();
		SelectFileActivity select = Host.next(SelectFileActivity.class);
		if (select == null) {
			throw new AssertionError("tapping vediocut did not open SelectFileActivity");
		}
		int listId = select.getResources().getIdentifier("selectfile_listview", "id", select.getPackageName());
		int pathId = select.getResources().getIdentifier("item_selectfile_path", "id", select.getPackageName());
		int countId = select.getResources().getIdentifier("item_selectfile_count", "id", select.getPackageName());
		ListView list = select.findViewById(listId);
		Adapter adapter = list.getAdapter();
		System.out.println("== Cut (SelectFileActivity) lists " + adapter.getCount() + " folder(s):");
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			TextView path = item.findViewById(pathId);
			TextView count = item.findViewById(countId);
			System.out.println("   " + (path == null ? "?" : path.getText()) + "  " + (count == null ? "?" : count.getText()));
		}
	}

	private static void printViews(Activity a, View v, String indent) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = null;
		if (v.getId() != View.NO_ID && v.getId() != android.R.id.content) {
			try {
				id = a.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				id = "#" + Integer.toHexString(v.getId());
			}
		}
		String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : null;
		boolean leaf = !(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0;
		if (id != null || text != null || leaf) {
			System.out.println(indent + v.getClass().getSimpleName() + (id == null ? "" : " id/" + id)
					+ (text == null ? "" : " \"" + text + "\"") + (v.hasOnClickListeners() ? " (tappable)" : ""));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printViews(a, g.getChildAt(i), indent + (id != null || text != null ? "  " : ""));
			}
		}
	}

	private static List<File> mediaFiles(File dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			return files.map(Path::toFile).filter(f -> f.isFile() && Ffmpeg.isMedia(f)).sorted().collect(Collectors.toList());
		}
	}

	private static String rel(File f) {
		return Host.storage().toPath().relativize(f.toPath()).toString();
	}
}
