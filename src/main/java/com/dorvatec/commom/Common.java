/*
 * Media helpers for a player app: they look up album art through the media content provider, read
 * a cover frame or the duration from a video file with MediaMetadataRetriever, split a balance
 * slider into left and right volume factors, resize a SurfaceView to the video's aspect ratio, and
 * name cover images by MD5. sendProgress and adjustVideoWH are instance methods, and sendProgress
 * polls the player held by the application singleton stored in a field when Common is built.
 */
package com.dorvatec.commom;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.dorvatec.application.MyApplication;
import com.dorvatec.bean.VideoInfo;

import fastjianlibrary.tool.CodeUtils;
import fastjianlibrary.tool.WindowUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Common {

	/**
	 * Application singleton whose mediaPlayer sendProgress reads on every loop pass.
	 */
	MyApplication myApplication = MyApplication.getIntance();
	ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * 根据专辑id获取数据库中专辑封面
	 */
	public static String getAlbumArt(Context context, int albumid) {
		String mUriAlbums = "content://media/external/audio/albums";
		String[] projection = new String[]{"album_art"};
		// Queries the albums table with the id appended, e.g. id 7 gives ".../albums/7", and
		// selects only the album_art column.
		Cursor cur = context.getContentResolver().query(
				Uri.parse(mUriAlbums + "/" + Integer.toString(albumid)),
				projection, null, null, null);
		String album_art = null;
		// Only the first row is read; an empty result returns null.
		if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
			cur.moveToNext();
			album_art = cur.getString(0);
		}
		cur.close();
		return album_art;
	}

	/**
	 * 获取指定视频的帧作为封面
	 */
	public static Bitmap createBitmap(String filePath) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// With a null path no source is set; any exception raised below is swallowed and null
			// is returned.
			if (filePath != null) {
				retriever.setDataSource(filePath);
			}
			// A negative time lets the retriever return any frame it considers representative.
			bitmap = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				// Ignore failures while cleaning up.
			}
		}
		return bitmap;
	}

	public void sendProgress(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (myApplication.mediaPlayer != null) {
					try {
						// Sends message what=1 every 100 ms while playing; the thread ends once
						// playback stops, so it must be started again on resume.
						while (true) {
							if (myApplication.mediaPlayer.isPlaying()) {
								Message msg = Message.obtain(handler, 1);
								msg.sendToTarget();
								Thread.sleep(100);
							} else {
								break;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	// 根据进度条的值返回左右声道所占百分比
	public static double[] getVolumn(int seekbarvalue, int type) {
		double[] volumn = new double[2];
		// Values outside 0 to 100 match no branch and leave both factors at 0.
		if (seekbarvalue == 50) {
			volumn[0] = 1;
			volumn[1] = 1;
		}
		if (seekbarvalue == 0) {
			volumn[0] = 0;
			volumn[1] = 1;
		}
		if (seekbarvalue == 100) {
			volumn[0] = 1;
			volumn[1] = 0;
		}
		// The left channel fades toward the low end, e.g. 30 gives left 0.6 and right 1.
		if (seekbarvalue > 0 && seekbarvalue < 50) {
			volumn[0] = (seekbarvalue * 2) / 100.0;
			volumn[1] = 1;
		}
		// The right channel fades toward the high end, e.g. 80 gives left 1 and right 0.4.
		if (seekbarvalue > 50 && seekbarvalue < 100) {
			volumn[0] = 1;
			volumn[1] = ((100 - seekbarvalue) * 2) / 100.0;
		}
		return volumn;
	}

	/**
	 * 调整取得的视频的宽高已显示视频显示，将比例维持正确
	 */
	public void adjustVideoWH(View TopView, SurfaceView surfaceView, MediaPlayer mediaPlayer) {
		int LayoutWidth = TopView.getMeasuredWidth();
		int LayoutHeight = TopView.getMeasuredHeight();
		double videowidth = mediaPlayer.getVideoWidth();
		double videoheight = mediaPlayer.getVideoHeight();
		double WHb = videowidth * 1.0 / videoheight;
		int newW = 0;
		int newH = 0;
		// Wide video fills the width, e.g. 1920x1080 gives a ratio of 1.778, so a width of 1080
		// gets height 607; other videos fill the height.
		if (WHb > 1) {
			newH = (int) (LayoutWidth / WHb);
			newW = LayoutWidth;
		} else {
			newH = LayoutHeight;
			newW = (int) (LayoutHeight * WHb);
		}
		WindowUtils.setViewWidthHeight(surfaceView, newW,
				newH);
	}


	public static String HaveVideoDuration(final String filePath) {
		String time = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (filePath != null) {
				retriever.setDataSource(filePath);
			}
			// Duration in milliseconds as a string, or null on failure.
			time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// Ignore failures while cleaning up.
			}
		}
		return time;
	}


	// 视频封面md5
	public static String VideoToMD5(final VideoInfo videoinfo) {
		CodeUtils codeUtils = new CodeUtils();
		// Path and duration are joined, so the same file with a different duration gets a
		// different cover name.
		String name = videoinfo.getPath() + videoinfo.getDuration();
		String result = codeUtils.encodeMD5(name) + ".jpg";
		return result;
	}

}
