/*
 * Previews a video on a SurfaceView while a chosen music track plays through a bound MusicService,
 * and lets the user pick a music range and a video-versus-music volume split before handing
 * everything to LibFfmpegSoUse for merging. The chosen range lives in seekbar_min and seekbar_max,
 * in milliseconds, and every seek, pause and thumb move is measured against it. bindService stays
 * null until the service connection arrives, and myApplication.mediaPlayer is only usable after
 * surfaceCreated has run initMediaplayer. A background thread polls the music player every 500 ms
 * and posts what=2 to hander, whose RealProgressBar call moves the thumb and starts or stops the
 * music at the range edges.
 */
package com.dorvatec.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvatec.commom.Common;
import com.dorvatec.commom.MyContacts;
import com.dorvatec.so.use.LibFfmpegSoUse;
import com.dorvatec.widgets.MusicRangeSeekBar;
import com.videoedit.service.music.MusicService;

import fastjianlibrary.tool.StringUtils;
import fastjianlibrary.tool.WindowUtils;

import media.video.editor.R;

public class MergeMusicActivity extends BaseActivity implements SurfaceHolder.Callback {
	private SurfaceHolder surfaceHolder;
	private SurfaceView baseedit_surfaceview;
	private ImageView mergemusic_sure;
	private TextView mergemusic_video_alltime;
	private TextView mergemusic_video_nowtime;
	private ImageView baseedit_playorpause;
	private SeekBar mergemusic_videoplay_seekbar;
	ImageView mergemusic_seekbar_thumbs;
	private MusicRangeSeekBar<Integer> musicseekBar;
	private TextView mergemusic_nowtime; 
	private TextView mergemusic_playnow; 
	private TextView mergemusic_alltime; 
	private TextView videoVolum; 
	private TextView musicVolum; 
	private SeekBar volumn_seekbar;
	private LinearLayout mergemusic_layout_addseekbar;
	/**
	 * Milliseconds of music per pixel of thumb travel, set in initMusicCutSeekBar and divided into
	 * a music position to get the thumb's left padding.
	 */
	private double everPointInWindow=0;//每个像素所在的点时间 
	/**
	 * Formatted music position shown in mergemusic_playnow, rewritten on every seek and on each
	 * what=2 message.
	 */
	String nowtime="00:00:00";
	String alltime;
	FrameLayout mergemusic_surfaceview_toplayout;
	private ImageView mergemusic_change;
	/**
	 * End of the chosen music range in ms. It starts as the full track length and is replaced by
	 * the range bar's upper value.
	 */
	private int seekbar_max=0;//seekbar 最大值
	/**
	 * Start of the chosen music range in ms. The video-to-music offset is added to it, so video
	 * time 0 lines up with this music time.
	 */
	private int seekbar_min=0;//seekbar 最小值
	/**
	 * Index of the track in myApplication.musiclist, read from the launching intent; defaults to 0
	 * when the extra is absent.
	 */
	int position;
	/**
	 * Static handle to the latest created instance, assigned in onCreate and never cleared here.
	 */
	public static MergeMusicActivity mergemusicactivity=null;//获取该类对象
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mergemusicactivity=this;
		position=getIntent().getIntExtra(MyContacts.MergeMusicFLAG, 0);//获取当前music文件在列表的位置
		myApplication.nowMusic=myApplication.musiclist.get(position);//获取当前music
		setContentView(R.layout.mergemusic_activity);
		mergemusic_surfaceview_toplayout=(FrameLayout) findViewById(R.id.mergemusic_surfaceview_toplayout);
		mergemusic_seekbar_thumbs=(ImageView) findViewById(R.id.mergemusic_seekbar_thumbs); 
		mergemusic_layout_addseekbar=(LinearLayout) findViewById(R.id.mergemusic_layout_addseekbar);
		mergemusic_video_alltime=(TextView) findViewById(R.id.mergemusic_video_alltime); 
		mergemusic_video_nowtime=(TextView) findViewById(R.id.mergemusic_video_nowtime); 
		mergemusic_playnow=(TextView) findViewById(R.id.mergemusic_playnow); 
		mergemusic_videoplay_seekbar=(SeekBar) findViewById(R.id.mergemusic_videoplay_seekbar); 
		baseedit_surfaceview=(SurfaceView) findViewById(R.id.baseedit_surfaceview); 
		baseedit_playorpause=(ImageView) findViewById(R.id.baseedit_playorpause); 
		mergemusic_sure=(ImageView) findViewById(R.id.mergemusic_sure); 
		mergemusic_change=(ImageView) findViewById(R.id.mergemusic_change); 

		mergemusic_nowtime=(TextView) findViewById(R.id.mergemusic_music_nowtime); 
		mergemusic_alltime=(TextView) findViewById(R.id.mergemusic_alltime); 
		videoVolum=(TextView) findViewById(R.id.videoVolum); 
		musicVolum=(TextView) findViewById(R.id.musicVolum); 

		volumn_seekbar=(SeekBar) findViewById(R.id.volumn_seekbar); 

		mergemusic_videoplay_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { 
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// The seekbar's max is the video duration (set in surfaceCreated), so progress
					// is a video position in ms.
					myApplication.mediaPlayer.seekTo(progress);//视频移动到进度条所在时间
					String values = StringUtils.secsToTime(myApplication.mediaPlayer.getCurrentPosition()+"");
					mergemusic_video_nowtime.setText(values);
					/**计算裁剪后音乐的长度*/
					int musicallprogress=seekbar_max-seekbar_min;
					// Keeps music aligned with video inside the chosen range. Example: min 10000,
					// max 40000 gives a length of 30000; progress 5000 seeks the music to 15000,
					// while progress 35000 pauses it.
					if (progress>musicallprogress){//如果视频进度超出裁剪音乐的长度
						bindService.mediaPlayer.pause();//让音乐暂停 
					}else {
						bindService.mediaPlayer.seekTo(seekbar_min+progress);//音乐移动到进度条加音乐开始位置所在时间
					}
					int musicvalues=bindService.mediaPlayer.getCurrentPosition();
					nowtime=StringUtils.secsToTime(musicvalues+""); //音乐当前位置时间赋值给nowtime
					mergemusic_playnow.setText(nowtime);
					// Passes the target music position, not the one just read, so the thumb
					// reflects where the music should be even if it was paused.
					RealProgressBar(seekbar_min+progress);//音频滚动条移动位置
				}
			} 
		});

		// surfaceHolder must be registered before the surface exists, because surfaceCreated is
		// where the video player gets built.
		initSurfaceView();
		// Binding is asynchronous, so bindService may still be null when the listeners below first
		// fire.
		startBinderService();
		initMusicCutSeekBar();//初始化音乐裁剪seekbar
		baseedit_playorpause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				/**控制音乐的播放与停止*/
				if (bindService!=null) {
					// Music is toggled only while it is before the range end; past it, only the
					// video toggles.
					if (bindService.mediaPlayer.getCurrentPosition()<seekbar_max){//音乐未超出裁剪结束位置
						if (bindService.mediaPlayer.isPlaying()) { 
							bindService.mediaPlayer.pause();
							myApplication.handler.removeCallbacks(showorhintRunnale);//取消隐藏播放按钮
							baseedit_playorpause.setImageResource(R.drawable.play_icon);
						}else { 
							bindService.mediaPlayer.start();  
							myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
							baseedit_playorpause.setImageResource(R.drawable.pause_icon);
						} 
					}
				}
				/**控制视频的播放与暂停*/
				if (myApplication.mediaPlayer!=null) {
					// Video is toggled on its own state, independently of the music, so the icon
					// left on the button comes from this branch whenever a video player exists.
					if (myApplication.mediaPlayer.isPlaying()) {
						myApplication.mediaPlayer.pause();
						myApplication.handler.removeCallbacks(showorhintRunnale);//取消隐藏播放按钮
						baseedit_playorpause.setImageResource(R.drawable.play_icon);
					}else { 
						myApplication.mediaPlayer.start();  
						myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
						baseedit_playorpause.setImageResource(R.drawable.pause_icon);
						seekbarchange();//在视频播放状态不停刷新seekbar进度
					}
				} 
			}
		});
		mergemusic_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MergeMusicActivity.this, AddMusicActivity.class));
			} 
		});

		volumn_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { 
			} 
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) { 
				// The bar runs 0 to 100: the video takes progress percent and the music the
				// remainder, e.g. 30 gives video 30% and music 70%.
				videoVolum.setText(progress+"%");
				musicVolum.setText((100-progress)+"%");
				/**设置音频与视频的音量*/
				double[] result=Common.getVolumn(progress,100-progress);
				if (myApplication.mediaPlayer!=null) {
					// The weight goes through a string to turn the double into a Float, and the
					// same value is used for the left and right channels.
					myApplication.mediaPlayer.setVolume(Float.valueOf(result[0]+""), Float.valueOf(result[0]+""));
				}
				if (bindService!=null&&bindService.mediaPlayer!=null) {
					bindService.mediaPlayer.setVolume(Float.valueOf(result[1]+""), Float.valueOf(result[1]+""));
				}
			}
		});
		mergemusic_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.showAd(MergeMusicActivity.this, new AdManager.AdShowListener() {
					
					@Override
					public void showFinish(int statusCode) {
						// Weights are recomputed from the volume bar at confirm time, in the same
						// order as the volume listener: index 0 for video, 1 for music.
						double[] result=Common.getVolumn(volumn_seekbar.getProgress(),100-volumn_seekbar.getProgress());//获取音量权重
						// The music range goes in as the formatted start and end texts shown on
						// screen, not as the millisecond fields.
						new LibFfmpegSoUse(MergeMusicActivity.this, MergeMusicActivity.this, myApplication.musiclist.get(position).getPath(), mergemusic_nowtime.getText().toString().trim(), mergemusic_alltime.getText().toString().trim(), myApplication.nowVideoinfo.getPath(), result[0]+"", result[1]+"");//合并音乐
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		myApplication.handler.removeCallbacks(showorhintRunnale);
		// Interrupting the sleep makes the polling loop return; without it the thread would keep
		// running after the screen is gone.
		progressThread.interrupt();//结束进度线程 ends the polling thread
		unbind();//解除绑定服务
	}
	@Override
	protected void onPause() {  
		super.onPause();
		if (bindService!=null) {
			// Both players are paused only when the music is playing; if only the video plays,
			// nothing is paused here.
			if (bindService.mediaPlayer.isPlaying()) {
				bindService.mediaPlayer.pause(); 
				myApplication.mediaPlayer.pause();
				baseedit_playorpause.setImageResource(R.drawable.play_icon);
				baseedit_playorpause.setVisibility(View.VISIBLE);
			} 
		}
	}

	/**隐藏播放暂停按钮*/
	Runnable showorhintRunnale = new Runnable() { 
		@Override
		public void run() { 
			// Hides the play/pause button; posted with a delay after play or a tap on the preview,
			// and removed again on pause.
			baseedit_playorpause.setVisibility(View.GONE);  
		} 
	};
	/**
	 * Android中使用ServiceConnection类监听服务的生命周期
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		/**当开启服务后且与Activity绑定， 这个方法会被调用。该方法可以获取到服务中定义的Ibinder实例*/
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			MusicService.MyBinder binder = (MusicService.MyBinder) iBinder;
			// Only after this does bindService become non-null, which the null checks across the
			// activity depend on.
			bindService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) { 
		}
	};
	/**解除绑定服务*/
	public void unbind() {
		if (bindService!=null) {
			// The music player is released and cleared only if it is still playing; a paused
			// player is left in the service.
			if (bindService.mediaPlayer.isPlaying()) {
				bindService.mediaPlayer.pause();
				bindService.mediaPlayer.release();
				bindService.mediaPlayer=null;
			}
		}
		unbindService(serviceConnection);
	}
	/**绑定服务*/
	private void startBinderService() {
		Intent intent = new Intent(MergeMusicActivity.this, MusicService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);  
		progressThread=new Thread(new Runnable() { 
			@Override
			public void run() {
				// Polls twice a second while the activity lives. Messages are sent only while the
				// music plays, so the thumb freezes when it pauses.
				while (true) {
					try {
						if (bindService!=null) {
							if (bindService.mediaPlayer.isPlaying()) {
								Message.obtain(hander, 2).sendToTarget();
							}
						}

						Thread.sleep(500);		
					} catch (InterruptedException e) {
						return;//界面已销毁 the screen is destroyed
					}
				}
			}
		});
		progressThread.start();
	}
	private Thread progressThread;
	public MusicService bindService;
	/**
	 * Created with no Looper argument during construction, so handleMessage runs on the thread
	 * that built the activity, where the view updates below belong.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:// 视频进度刷新
					// Video refresh: syncs the video seekbar and time text with the video player's
					// position.
					int values = myApplication.mediaPlayer.getCurrentPosition();
					mergemusic_videoplay_seekbar.setProgress(values);
					mergemusic_video_nowtime.setText(StringUtils.secsToTime(values+""));
					break;
				case 2: //音乐进度和滚动条刷新
					// Music refresh: reads the live music position and lets RealProgressBar move
					// the thumb or stop the music at the range end.
					int musicvalues=bindService.mediaPlayer.getCurrentPosition();
					RealProgressBar(musicvalues);//滚动view跟着seekbar动
					nowtime=StringUtils.secsToTime(musicvalues+""); //当前时间赋值给nowtime
					mergemusic_playnow.setText(nowtime);
					break;
				default:
					break;
			}
		}
	};
	/**初始化视频预览界面*/
	private void initSurfaceView() {
		baseedit_surfaceview = (SurfaceView) findViewById(R.id.baseedit_surfaceview);
		surfaceHolder = baseedit_surfaceview.getHolder();
		surfaceHolder.addCallback(this);
		// Buffer type for the push-buffer surface that MediaPlayer renders into.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		baseedit_surfaceview.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) { 
				// A tap on the preview shows the button and schedules it to hide again after
				// MyContacts.playbuttondimissTime.
				baseedit_playorpause.setVisibility(View.VISIBLE);  
				myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);  
			}
		}); 
	}

	/**初始化seekbar*/
	private void initMusicCutSeekBar() {
		mergemusic_alltime.setText(StringUtils.secsToTime(myApplication.musiclist.get(position).getTime()+""));
		// The track length becomes both the bar's absolute max and the initial range end.
		seekbar_max=Integer.valueOf(myApplication.musiclist.get(position).getTime());
		musicseekBar=new MusicRangeSeekBar<Integer>(0, seekbar_max, MergeMusicActivity.this);//创建音乐裁剪滚动条
		// Spreads the whole track over the screen width minus 24dp. Example: a 180000 ms track on
		// a 1080 px screen at density 3 (72 px margin) gives about 178.6 ms per pixel.
		everPointInWindow=(double)musicseekBar.getAbsoluteMaxValue()/(myApplication.ScreenWidth-WindowUtils.dip2px(this, 24f));//滚动条走过一个像素用的毫秒
		musicseekBar.setOnRangeSeekBarChangeListener(new MusicRangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(MusicRangeSeekBar<?> bar, Integer minValue,Integer maxValue) {
				useronChange(minValue, maxValue);
				// Any range change rewinds the video to 0, matching the music just sought to the
				// new range start.
				setSeekBarAndNowTime(0);
				baseedit_playorpause.setVisibility(View.VISIBLE);
			}
		});
		// Makes the listener fire during the drag, so seeks and labels follow the finger.
		musicseekBar.setNotifyWhileDragging(true);
		mergemusic_layout_addseekbar.addView(musicseekBar);
	}
	/**用户改变seekbar之后，显示出来*/
	public void useronChange(int minValue, int maxValue) {
		seekbar_max=maxValue;
		seekbar_min=minValue;
		// Needs the service bound; the music jumps to the new range start while both players are
		// paused below.
		bindService.mediaPlayer.seekTo(minValue);
		RealProgressBar(minValue);
		nowtime=StringUtils.secsToTime(minValue+"");
		alltime=StringUtils.secsToTime(maxValue+"");
		mergemusic_nowtime.setText(nowtime);
		mergemusic_playnow.setText(nowtime);
		mergemusic_alltime.setText(alltime);
		VedioPause();

	}
	private void VedioPause() {
		myApplication.handler.removeCallbacks(showorhintRunnale);//取消隐藏播放按钮
		if (myApplication.mediaPlayer.isPlaying()) {
			myApplication.mediaPlayer.pause();
		}
		if (bindService.mediaPlayer.isPlaying()) {
			bindService.mediaPlayer.pause();
		}
		baseedit_playorpause.setImageResource(R.drawable.play_icon);
	}

	/**滚动view跟着seekbar动*/
	private void RealProgressBar(int progress) {
		// Within 500 ms of the range end the music is paused instead. Example: max 40000 pauses
		// from position 39500 onward.
		if(progress<seekbar_max-500){
			// Only the left padding changes, moving the thumb image by position divided by
			// ms-per-pixel.
			mergemusic_seekbar_thumbs.setPadding((int)(progress/everPointInWindow), mergemusic_seekbar_thumbs.getPaddingTop(), mergemusic_seekbar_thumbs.getPaddingRight(), mergemusic_seekbar_thumbs.getPaddingBottom());//跟着滚动				       
			// Restarts the music when the video plays but the music has stopped, such as after a
			// seek brought it back inside the range.
			if (bindService.mediaPlayer!=null&&bindService.mediaPlayer.isPlaying()==false&&myApplication.mediaPlayer.isPlaying()) {
				bindService.mediaPlayer.start();	
			}
		}else {
			if (bindService.mediaPlayer!=null&&bindService.mediaPlayer.isPlaying()) {
				bindService.mediaPlayer.pause();
			}

		}
	}
	/**设置视频进度及视频当前时间*/
	public void setSeekBarAndNowTime(int currentPosition) {
		// Seeks the video and updates its seekbar and label together, keeping the three in step.
		myApplication.mediaPlayer.seekTo(currentPosition);
		mergemusic_videoplay_seekbar.setProgress(currentPosition);
		mergemusic_video_nowtime.setText(StringUtils.secsToTime(currentPosition+""));
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts at an even 50/50 split; setProgress reaches the volume listener when the value
		// changes.
		volumn_seekbar.setProgress(50);
		mergemusic_videoplay_seekbar.setProgress(0); 
		mergemusic_nowtime.setText("00:00:00");
		// Builds the video player on this holder; every mediaPlayer call that follows relies on
		// it.
		myApplication.initMediaplayer(surfaceHolder); 
		mergemusic_seekbar_thumbs.setPadding(0, mergemusic_seekbar_thumbs.getPaddingTop(), mergemusic_seekbar_thumbs.getPaddingRight(), mergemusic_seekbar_thumbs.getPaddingBottom());//滚动条复位
		if (bindService!=null&&bindService.mediaPlayer!=null) {
			bindService.mediaPlayer.seekTo(0);
		}

		myApplication.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				baseedit_playorpause.setVisibility(View.VISIBLE);
				baseedit_playorpause.setImageResource(R.drawable.play_icon);
				mergemusic_videoplay_seekbar.setProgress(0);
				// At the end of the video, both players rewind: the video to 0 and the music to
				// the range start, keeping the offset in step.
				myApplication.mediaPlayer.seekTo(0);
				if (bindService.mediaPlayer!=null) {
					if (bindService.mediaPlayer.isPlaying()) {
						bindService.mediaPlayer.pause();
					}
					bindService.mediaPlayer.seekTo(seekbar_min);  
				}

			}
		});
		seekbarchange();//在视频播放状态不停刷新seekbar进度
		// Duration and max are read only after initMediaplayer, since the player is not ready
		// before.
		mergemusic_video_alltime.setText(StringUtils.secsToTime(myApplication.mediaPlayer.getDuration()+""));//设置视频总时长
		mergemusic_videoplay_seekbar.setMax(myApplication.mediaPlayer.getDuration());//设置视频进度条最大值

		/**调视频预览窗口大小*/
		Common common=new Common();
		// Sizes the preview frame and surface to the video's dimensions.
		common.adjustVideoWH(mergemusic_surfaceview_toplayout, baseedit_surfaceview,  myApplication.mediaPlayer);
	}
	/**在视频播放状态不停刷新seekbar进度*/
	public void seekbarchange() {
		new Common().sendProgress(hander);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Finishes the activity; the single View parameter fits the signature Android uses for click
	 * handlers named in a layout.
	 */
	public void cancal(View v){
		finish();
	}
}
