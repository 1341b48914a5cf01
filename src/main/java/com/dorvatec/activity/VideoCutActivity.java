/*
 * Lets the user pick a start and end point inside the current video, previews that range on a
 * SurfaceView and hands it to LibFfmpegSoUse for cutting. Nothing is built until surfaceCreated,
 * which prepares the shared player, creates a range seek bar over the full duration and works out
 * how many position units one pixel of track stands for. Dragging the range goes through
 * useronChange, which seeks to the start, moves the playhead marker there, updates the labels and
 * pauses. While playing, hander receives progress messages, moves the marker and resets to the
 * start near the end of the range.
 */
package com.dorvatec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvatec.commom.Common;
import com.dorvatec.commom.MyContacts;
import com.dorvatec.commom.PopupwindowManager;
import com.dorvatec.so.use.LibFfmpegSoUse;
import com.dorvatec.widgets.CutRangeSeekBar;

import fastjianlibrary.tool.StringUtils;
import fastjianlibrary.tool.WindowUtils;

import media.video.editor.R;

public class VideoCutActivity extends BaseActivity implements SurfaceHolder.Callback  {
	/**
	 * Static handle to the live instance; onDestroy clears it only while it still points to this
	 * instance, so a newer instance keeps its reference.
	 */
	public static VideoCutActivity videoCutActivity=null;
	FrameLayout videocut_surfaceview_toplayout;
	ImageView baseedit_playorpause;
	TextView cut_alltime,cut_nowtime,play_nowtime;
	
	String nowtime="00:00:00",alltime;
	/**
	 * Position units per pixel of track: the bar's absolute max over the screen width minus 12dp
	 * on each side. Example: 60000 over (1080 - 2*36) = 1008 px is about 59.5, so position 30000
	 * puts the marker about 504 px in.
	 */
	private double everPointInWindow=0;
	
	ImageView videocut_seekbar_thumbs;
	LinearLayout videocut_seekbarlayout;
	private CutRangeSeekBar<Integer> seekBar;
	/**
	 * Selected range in player position units; seekbar_max starts as the full duration from
	 * surfaceCreated and is read by the confirm step and the end-of-range check.
	 */
	private int seekbar_max=0,seekbar_min=0;
	
	private SurfaceView baseedit_surfaceview;
	//SurfaceView控制器
	private SurfaceHolder surfaceHolder;

	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.videocut_activity);
	videoCutActivity=this;
		
	videocut_surfaceview_toplayout=(FrameLayout) findViewById(R.id.videocut_surfaceview_toplayout);
	baseedit_playorpause=(ImageView) findViewById(R.id.baseedit_playorpause);
	baseedit_surfaceview=(SurfaceView) findViewById(R.id.baseedit_surfaceview);
	cut_alltime=(TextView) findViewById(R.id.cut_alltime);
	cut_nowtime=(TextView) findViewById(R.id.cut_nowtime);//seekbar's pop nowtime
	play_nowtime=(TextView) findViewById(R.id.play_nowtime);//bottom nowtime
	videocut_seekbar_thumbs=(ImageView) findViewById(R.id.videocut_seekbar_thumbs);
	videocut_seekbarlayout=(LinearLayout) findViewById(R.id.videocut_seekbarlayout);
	
	findViewById(R.id.videocut_selectcuttime).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Pause first so playback does not move on while the time popup is open.
			myApplication.mediaPlayer.pause();
			baseedit_playorpause.setImageResource(R.drawable.play_icon);
			selectTime(v,nowtime,alltime,seekbar_max+"");
		}
	});
	
	initSurfaceView();
	baseedit_playorpause.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (myApplication.mediaPlayer.isPlaying()) {
				VedioPause();
			} else {
				// useronChange hides the marker, so starting playback has to show it again.
				videocut_seekbar_thumbs.setVisibility(View.VISIBLE);
				myApplication.mediaPlayer.start();
				// Schedules hiding the play button; VedioPause and onDestroy remove this callback
				// again.
				myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
				baseedit_playorpause.setImageResource(R.drawable.pause_icon);
				seekbarchange();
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
 * Shared by the seek bar listener and hander: it stores the range, seeks to its start, resets the
 * marker and labels, then pauses, so reaching the end leaves playback paused at the start.
 */
public void useronChange(int minValue,int maxValue){
	seekbar_max=maxValue;
	seekbar_min=minValue;
	myApplication.mediaPlayer.seekTo(minValue);
	videocut_seekbar_thumbs.setVisibility(View.GONE);
	RealProgressBar(minValue);
	nowtime=StringUtils.secsToTime(minValue+"");
	alltime=StringUtils.secsToTime(maxValue+"");
	cut_nowtime.setText(nowtime);
	play_nowtime.setText(nowtime);
	cut_alltime.setText(alltime);
	VedioPause();
}

/**
 * 暂停
 */
private void VedioPause(){
	// Drop any pending auto-hide so the button stays visible while paused.
	myApplication.handler.removeCallbacks(showorhintRunnale);
	if (myApplication.mediaPlayer.isPlaying()) {
		myApplication.mediaPlayer.pause();
	}
	baseedit_playorpause.setVisibility(View.VISIBLE);
	baseedit_playorpause.setImageResource(R.drawable.play_icon);
}

/**
 * 下一步操作
 */
public void videocut_sure(View v) {
	// The cut starts only in showFinish, whatever statusCode is; start is seekbar_min/1000.0 and
	// length (max-min)/1000.0, so 12500 and 42500 give "12.5" and "30.0".
	AdManager.showAd(this,new AdManager.AdShowListener() {
		@Override
		public void showFinish(int statusCode) {
			new LibFfmpegSoUse(VideoCutActivity.this,VideoCutActivity.this,myApplication.nowVideoinfo.getPath(),seekbar_min/1000.0+"",
					((seekbar_max-seekbar_min)/1000.0)+"");
		}
	});
}

public void seekbarchange() {
	// Passes hander to Common.sendProgress; hander acts only on messages whose what is 1.
	Common common=new Common();
	common.sendProgress(hander);
}                                                                                    

private void initSurfaceView() {
	baseedit_surfaceview=(SurfaceView) findViewById(R.id.baseedit_surfaceview);
	surfaceHolder = baseedit_surfaceview.getHolder();
	surfaceHolder.addCallback(this);
	surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
	baseedit_surfaceview.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the video shows the button and schedules it to hide again.
			baseedit_playorpause.setVisibility(View.VISIBLE);
			myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
		}
	});
}

@Override
public void surfaceCreated(SurfaceHolder holder) {
	// The player is set up only once the surface exists, and the seek bar is built here because
	// the duration is read from that player.
	myApplication.initMediaplayer(surfaceHolder);
	seekbar_max=myApplication.mediaPlayer.getDuration();
	seekBar = new CutRangeSeekBar<Integer>(0, myApplication.mediaPlayer.getDuration(), this);
	everPointInWindow=(double)(seekBar.getAbsoluteMaxValue()) /(myApplication.ScreenWidth-(WindowUtils.dip2px(VideoCutActivity.this, 12)*2));
	seekBar.setOnRangeSeekBarChangeListener(new CutRangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(CutRangeSeekBar<?> bar,	Integer minValue, Integer maxValue) {
			useronChange(minValue,maxValue);
		}
	});
	// Notifying while dragging makes the seek and labels follow the thumb live.
	seekBar.setNotifyWhileDragging(true);
	// Clearing the layout keeps a recreated surface from adding a second bar.
	videocut_seekbarlayout.removeAllViews();
	videocut_seekbarlayout.addView(seekBar,0);
	
	alltime=StringUtils.secsToTime(myApplication.mediaPlayer.getDuration()+"");
	cut_alltime.setText(alltime);
	Common common=new Common();
	common.adjustVideoWH(videocut_surfaceview_toplayout, baseedit_surfaceview, myApplication.mediaPlayer);
}

@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {}

@Override
public void surfaceDestroyed(SurfaceHolder holder) {}

/**更新播放进度，到达截取终点时回到起点*/
private Handler hander=new Handler(){
	@Override
	public void handleMessage(Message msg){
		if(msg.what==1){
			if(myApplication.mediaPlayer!=null){
				int values=myApplication.mediaPlayer.getCurrentPosition();
				// Within 500 units of the range end playback resets to the start; with seekbar_max
				// 42500, position 42000 already triggers it.
				if (values >=seekbar_max-500) {
					useronChange(seekbar_min, seekbar_max);
				} else {
					RealProgressBar(values);
					nowtime=StringUtils.secsToTime(values+"");
					play_nowtime.setText(nowtime);
				}
			}
		}
	}
};

private void RealProgressBar(int progress){
	// The marker moves by its left padding, progress divided by everPointInWindow.
	videocut_seekbar_thumbs.setPadding((int)((progress)/everPointInWindow), videocut_seekbar_thumbs.getPaddingTop()
			, videocut_seekbar_thumbs.getPaddingRight(), videocut_seekbar_thumbs.getPaddingBottom());
}

public void cancal(View v){
	finish();
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// The shared handler outlives this activity, so the auto-hide runnable is removed before it
	// can touch these views.
	myApplication.handler.removeCallbacks(showorhintRunnale);
	if (videoCutActivity==this) {
		videoCutActivity=null;
	}
}

private void selectTime(View view,String lefttime,String middle,String righttime){
	PopupwindowManager popupwindowManager=new PopupwindowManager(VideoCutActivity.this);
	popupwindowManager.SelectTime(view, lefttime ,middle,righttime,seekBar);
}
}
