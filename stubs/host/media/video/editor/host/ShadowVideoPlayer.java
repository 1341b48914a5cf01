// Stands in for the frame size that the phone's media player (android.media.MediaPlayer) reports once
// it is prepared: Robolectric's ShadowMediaPlayer always answers 0x0; this one answers the size
// ffprobe reads from the player's source. Everything else is Robolectric's ShadowMediaPlayer
// (durations: Host's media info provider). Registered through robolectric.properties `shadows=`.
package media.video.editor.host;

import android.media.MediaPlayer;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowVideoPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected int getVideoWidth() {
		Ffmpeg.Info info = info();
		return info == null ? 0 : info.width;
	}

	@Implementation
	@Override
	protected int getVideoHeight() {
		Ffmpeg.Info info = info();
		return info == null ? 0 : info.height;
	}

	/** The source's streams once the player is prepared; null before (a phone's player answers 0 then). */
	private Ffmpeg.Info info() {
		return isPrepared() && getDataSource() != null ? Ffmpeg.probe(new File(Host.keyOf(getDataSource()))) : null;
	}
}
