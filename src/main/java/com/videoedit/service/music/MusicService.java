package com.videoedit.service.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.dorvatec.application.MyApplication;

/**
 * 合并音乐预览用的音乐播放服务
 * Plays the music of the add-music screen; the activity binds to it and drives mediaPlayer.
 */
public class MusicService extends Service {

	public MediaPlayer mediaPlayer;//音乐播放器 the music player
	private final MyBinder binder = new MyBinder();

	private String preparedPath;

	public class MyBinder extends Binder {
		public MusicService getService() {
			//"更换"时旧界面仍绑定, 新绑定拿到同一个binder而不调用onBind: 换成当前音乐
			// on "change" the old screen is still bound, so the new binding gets this binder without onBind
			String path = MyApplication.getIntance().nowMusic.getPath();
			// A failed prepare leaves preparedPath null, so the next getService tries again. When
			// the player is already prepared for the current music, it is reused as it is.
			if (mediaPlayer == null || !path.equals(preparedPath)) {
				prepare(path);
			}
			return MusicService.this;
		}
	}

	/**
	 * 绑定时用当前音乐准备好播放器 prepares the player with the current music when bound
	 */
	@Override
	public IBinder onBind(Intent intent) {
		prepare(MyApplication.getIntance().nowMusic.getPath());
		return binder;
	}

	/**
	 * The old player is always released before a new one is made. If setDataSource or prepare
	 * throws, the new, unprepared player stays in mediaPlayer and preparedPath stays null.
	 */
	private void prepare(String path) {
		releasePlayer();
		mediaPlayer = new MediaPlayer();
		preparedPath = null;
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			preparedPath = path;//准备好了才记下 noted only once prepared
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		releasePlayer();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	//解绑时activity可能已经释放并置空 the activity may already have released it and set it null
	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
