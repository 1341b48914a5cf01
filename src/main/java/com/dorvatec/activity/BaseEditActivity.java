/*
 * Plays the current video from the shared application object in a SurfaceView, with a play/pause
 * button, a seek bar and elapsed and total time labels, and lets subclasses add their own views
 * below it. The MediaPlayer exists only between the surface callbacks: surfaceCreated builds and
 * prepares it, and surfaceDestroyed releases it. A single background thread polls the playback
 * position every 200 ms and posts it to a main-thread Handler, which moves the seek bar and
 * updates the time label. The play button hides itself after a delay through a Runnable posted on
 * the application's handler, which onDestroy removes.
 */
package com.dorvatec.activity;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvatec.application.MyApplication;
import com.dorvatec.commom.Common;
import com.dorvatec.commom.MyContacts;

import fastjianlibrary.tool.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import media.video.editor.R;

/**
 * 统一选择编辑界面
 *
 */
public class BaseEditActivity extends BaseActivity implements SurfaceHolder.Callback{

	private FrameLayout surfaceview_toplayout;
	private SurfaceView baseedit_surfaceview;
	/**
	 * Built in surfaceCreated and released in surfaceDestroyed, so it can only be used while the
	 * surface exists; public so subclasses can query or seek it.
	 */
	public MediaPlayer mediaPlayer;
	public String videofilepath;
	private SurfaceHolder surfaceHolder;
	
	private ImageView baseedit_cancal;
	public ImageView baseedit_sure;
	private ImageView baseedit_playorpause;
	
	private RelativeLayout baseedit_actionbar_select;
	private TextView baseedit_title;
	
	public LinearLayout baseedit_seekbarandtime_layout;
	private SeekBar baseedit_seekbar;
	public TextView baseedit_nowtime,baseedit_alltime;
	
	/**
	 * Container for the views that subclasses inflate through addsetContentView.
	 */
	private LinearLayout baseedit_addlayout;  //下面添加layout
	
	MyApplication myApplication=MyApplication.getIntance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baseedit_activity);

		initView();
		initSurfaceView();
	}

	/**
	 * 设置头部标题
	 */
	public void setMyTitle(String values){
		// A null title throws here, since trim is called on it.
		baseedit_title.setText(values.trim());
	}
	
	/**
	 * 初始化界面surfaceView
	 */
	private void initSurfaceView() {
		baseedit_surfaceview=(SurfaceView) findViewById(R.id.baseedit_surfaceview);
		surfaceHolder=baseedit_surfaceview.getHolder();
		surfaceHolder.addCallback(this); // 添加回调工作在创建和销毁的时候产生相应的调用
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置surfaceView不维护自己的缓冲区，等待屏幕渲染引擎将内容推送到用户面前
		
		baseedit_surfaceview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseedit_playorpause.setVisibility(View.VISIBLE);		
				// Tapping the video shows the button and schedules it to hide after
				// playbuttondimissTime; the Runnable goes on the application's handler, so
				// onDestroy must remove it.
				myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
			}
		});
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		surfaceview_toplayout=(FrameLayout) findViewById(R.id.surfaceview_toplayout);
		
		baseedit_cancal=(ImageView) findViewById(R.id.baseedit_cancal);
		baseedit_sure=(ImageView) findViewById(R.id.baseedit_sure);
		baseedit_actionbar_select=(RelativeLayout) findViewById(R.id.baseedit_actionbar_select);
		baseedit_title=(TextView) findViewById(R.id.baseedit_title);
		
		baseedit_nowtime=(TextView) findViewById(R.id.baseedit_nowtime);
		baseedit_alltime=(TextView) findViewById(R.id.baseedit_alltime);
		baseedit_playorpause=(ImageView) findViewById(R.id.baseedit_playorpause);
		baseedit_seekbar=(SeekBar) findViewById(R.id.baseedit_seekbar);
		
		baseedit_addlayout=(LinearLayout) findViewById(R.id.baseedit_addlayout);
		
		baseedit_seekbarandtime_layout=(LinearLayout) findViewById(R.id.baseedit_seekbarandtime_layout);
		
		/** 左上角按钮 **/
		baseedit_cancal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/** 播放或者暂停 **/
		baseedit_playorpause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying()) {
					// Cancelling the pending hide keeps the button visible, showing the play icon,
					// for as long as playback is paused.
					myApplication.handler.removeCallbacks(showorhintRunnale);
					mediaPlayer.pause();
					baseedit_playorpause.setImageResource(R.drawable.play_icon);
				} else {
					mediaPlayer.start();
					Message.obtain(handler, 100).sendToTarget();
					myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
					baseedit_playorpause.setImageResource(R.drawable.pause_icon);
					// Polling is started again so the seek bar follows the resumed playback.
					letgoProgress();
				}
			}
		});
		
		/** 进度条控制 **/
		baseedit_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				//播放进度更新的监听 
				if (fromUser) {
					// Progress is in milliseconds because the maximum is set to the duration: with
					// a 90000 ms video, dragging to the middle seeks to 45000.
					mediaPlayer.seekTo(progress);
				}
			}
		});
	}
	
	Runnable showorhintRunnale=new Runnable() {
		@Override
		public void run() {
			baseedit_playorpause.setVisibility(View.GONE);
		}
	};
	
	/**
	 * 添加layout
	 */
	public void addsetContentView(int layoutResId) { 
		//其它活动添加的layout
	    View v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(layoutResId,null);  
	    // Inflated with a null parent, so the layout params on the resource's root are dropped;
	    // each call appends below earlier views.
	    baseedit_addlayout.addView(v); 
	} 
	
	
//----------------------------------------mediaplayer方法----------------------------------------------------
	@Override
	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder holder) {
		// A new player is made each time the surface is created, because surfaceDestroyed releases
		// the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置流的类型
		mediaPlayer.setDisplay(surfaceHolder);
		
		medioplayerPlay();// 播放视频
		
		letgoProgress();   //进度条进度
		
		
		/**调整video尺寸**/
		new Common().adjustVideoWH(surfaceview_toplayout,baseedit_surfaceview, mediaPlayer);
		
		// The player is prepared but not started, so the button stays visible with the play icon
		// and no hide is scheduled.
		baseedit_playorpause.setVisibility(View.VISIBLE);
		baseedit_playorpause.setImageResource(R.drawable.play_icon);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop is called only while playing; release always runs, after which this player must not
		// be used.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}
	
	private void medioplayerPlay(){
		try {
			// Any failure, such as an unreadable path, is only printed and leaves the seek bar and
			// labels untouched.
			mediaPlayer.setDataSource(myApplication.nowVideoinfo.getPath());
			mediaPlayer.prepare();
			
			baseedit_seekbar.setProgress(0);
			// Using the duration in milliseconds as the maximum makes the seek bar share units
			// with getCurrentPosition and seekTo.
			baseedit_seekbar.setMax(mediaPlayer.getDuration());
			
			baseedit_nowtime.setText("00:00:00");
			baseedit_alltime.setText(StringUtils.secsToTime(String.valueOf(mediaPlayer.getDuration())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据经过的时间修改进度条
	 * @param gothroughtime
	 */
	public void setSeekBarAndNowTime(int gothroughtime){
		// Public so subclasses can jump to a position; the bar and label update at once instead of
		// waiting for the next poll.
		mediaPlayer.seekTo(gothroughtime);
		
		baseedit_seekbar.setProgress(gothroughtime);
		baseedit_nowtime.setText(StringUtils.secsToTime(String.valueOf(gothroughtime)));
	}

	private ExecutorService executorService=Executors.newSingleThreadExecutor();
	
	/**
	 * 进度条进度
	 */
	private void letgoProgress(){
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				// Runs until interrupted, posting the position only while playing, once every 200
				// ms, so about five updates a second.
				while (true) {
					if (mediaPlayer.isPlaying()) {
						Message msg=new Message();
						msg.what=MyContacts.NowProgress;
						msg.arg1=mediaPlayer.getCurrentPosition();
						// The position goes through the Handler because views may only be changed
						// on the main thread.
						handler.sendMessage(msg); 
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;//界面已销毁 the screen is destroyed
					}	
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		myApplication.handler.removeCallbacks(showorhintRunnale);
		// shutdownNow interrupts the sleeping poll thread, which then returns.
		executorService.shutdownNow();
	}
	
	/**
	 * A Handler built with no Looper binds to the thread that constructs the activity, the main
	 * thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyContacts.NowProgress:
				int nowtime=msg.arg1;
				baseedit_seekbar.setProgress(nowtime);
				baseedit_nowtime.setText(StringUtils.secsToTime(nowtime+""));
				break;
			}
		}
	};
	
}
