// Stands in for the phone's MediaPlayer's knowledge of a video's frame size: Robolectric's
// ShadowMediaPlayer (kept: this shadow extends it) answers getVideoWidth/getVideoHeight with 0;
// here they come from ffprobe for the prepared data source, as on a phone.
package media.video.editor.host;

import android.media.MediaPlayer;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayerVideoSize extends ShadowMediaPlayer {

	private Ffmpeg.Info info() {
		if (!isPrepared() || getDataSource() == null) {
			return null;
		}
		File f = Host.fileOf(Host.keyOf(getDataSource()));
		return f == null ? null : Ffmpeg.probe(f);
	}

	@Implementation
	@Override
	protected int getVideoWidth() {
		Ffmpeg.Info i = info();
		return i == null || !i.hasVideo ? 0 : i.width;
	}

	@Implementation
	@Override
	protected int getVideoHeight() {
		Ffmpeg.Info i = info();
		return i == null || !i.hasVideo ? 0 : i.height;
	}
}
