/*
 * Lets the user reorder, delete and preview the clips in the application-wide merge list, then
 * merges them. The shared MyApplication list drives everything. The thumbnail strip, the seek bar
 * total and the coloured duration bars are rebuilt from it after each change. The selected clip is
 * kept as one index into bitmaplist, and the arrow and delete handlers swap or remove entries in
 * both lists at matching offsets. Playback runs through the shared media player, with progress
 * pushed to the local handler by Common.sendProgress. The merge only starts when every clip
 * reports the same frame size.
 */
package com.dorvatec.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatec.adapter.MergeVideoAdapter;
import com.dorvatec.application.MyApplication;
import com.dorvatec.bean.VideoInfo;
import com.dorvatec.commom.Common;
import com.dorvatec.commom.MyContacts;
import com.dorvatec.commom.PopupwindowManager;
import com.dorvatec.so.use.LibFfmpegSoUse;
import com.dorvatec.widgets.HorizontalListView;

import fastjianlibrary.tool.StringUtils;
import fastjianlibrary.tool.WindowUtils;

import java.util.ArrayList;
import java.util.List;

import media.video.editor.R;

import video.cutter.LibFfmpeg;

public class MergeVideoActivity extends BaseActivity implements SurfaceHolder.Callback {

	/**
	 * Paths handed to LibFfmpegSoUse; it is refilled from mergeVideolist on each merge attempt.
	 */
	List<String> mergevideoPathlist = new ArrayList<String>();
	/**
	 * Static handle to the live instance; onDestroy clears it only while it still points to that
	 * instance.
	 */
	public static MergeVideoActivity mergeVideoActivity = null;
	MyApplication myApplication = MyApplication.getIntance();
	/**
	 * Thumbnail entries for the strip: index 0 and the last index are the add-before and add-after
	 * cells, so clip k of mergeVideolist sits at index k+1.
	 */
	List<String> bitmaplist = new ArrayList<String>();
	/**
	 * Holds exactly one value, the selected bitmaplist index, kept at 1 or above so that it always
	 * names a clip cell.
	 */
	List<Integer> positionlist = new ArrayList<Integer>(1);
	HorizontalListView mergevideo_listview;
	MergeVideoAdapter mergeVideoAdapter;
	int ListViewMaxWidth;

	/**
	 * 播放页模块
	 */
	FrameLayout mergevideo_surfaceview_toplayout;
	SeekBar mergevideo_seekbar;
	ImageView mergevideo_deleteicon, mergevideo_righticon, mergevideo_lefticon;
	TextView mergevideo_alltime, mergevideo_nowtime;
	LinearLayout mergevideo_progress_layout;
	private SurfaceView baseedit_surfaceview;
	private ImageView baseedit_playorpause;
	private SurfaceHolder surfaceHolder;
	View ActivityView;
	int videoDuration = 0;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before progressmax and adjustProgress, because both write into views
		// that it looks up.
		super.onCreate(savedInstanceState);
		ActivityView = LayoutInflater.from(this).inflate(R.layout.mergevideo_activity, null);
		setContentView(ActivityView);
		mergeVideoActivity = this;
		initView();
		progressmax();
		initadapter();
		adjustProgress();
		
		findViewById(R.id.mergevideo_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				AdManager.showAd(MergeVideoActivity.this, new AdManager.AdShowListener() {
					
					@Override
					public void showFinish(int i) {
						
						// The merge runs once the ad listener reports completion, whatever value
						// it passes.
						mergeAction(v);
												
					}
				});
			}
		});

		/**
		 * 播放页模块
		 */
		initSurfaceView();
		
		baseedit_playorpause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // Starting playback restarts progress reporting and schedules the button to hide.
				 // Pausing cancels the pending hide so the play icon stays visible.
				 if (myApplication.mediaPlayer.isPlaying()) {
					 myApplication.mediaPlayer.pause();
					 myApplication.handler.removeCallbacks(showorhintRunnale);
					baseedit_playorpause.setImageResource(R.drawable.play_icon);
					} else {
						myApplication.mediaPlayer.start();
						new Common().sendProgress(hander);
						baseedit_playorpause.setImageResource(R.drawable.pause_icon);
						myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
					}

			}
		});

	}

	/**
	 * Sums the clip durations into the seek bar maximum and the total-time label; clips with a
	 * null or empty duration add nothing. Example: clips of 30 and 90 give a maximum of 120. A
	 * non-numeric duration makes Integer.valueOf throw NumberFormatException.
	 */
	public void progressmax() {
		videoDuration = 0;
		for (int i = 0; i < myApplication.mergeVideolist.size(); i++) {
			String time = myApplication.mergeVideolist.get(i).getDuration();
			if (time == null || time.isEmpty()) {

			} else {
				videoDuration += Integer.valueOf(myApplication.mergeVideolist
						.get(i).getDuration());
			}
		}
		mergevideo_alltime.setText(StringUtils.secsToTime(videoDuration+""));
		mergevideo_seekbar.setMax(videoDuration);
	}

	private void initadapter() {
		// Item width for the strip: 86 dp converted to pixels for this screen.
		ListViewMaxWidth = WindowUtils.dip2px(this, 86);
		mergevideo_listview = (HorizontalListView) findViewById(R.id.mergevideo_listview);
		bitmaplist.clear();
		positionlist.clear();
		positionlist.add(1);
		bitmaplist.add("lalabablallalalalabbbibiiibii");
		for (VideoInfo videoinfo : myApplication.mergeVideolist) {
			bitmaplist.add(videoinfo.getPath());
		}
		bitmaplist.add("hellododododoint");
		mergeVideoAdapter = new MergeVideoAdapter(this, bitmaplist, positionlist);
		mergevideo_listview.setAdapter(mergeVideoAdapter);
		mergevideo_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first and last cells are the add cells. They record on the application which
				// end the next clip goes to, pause playback and close this screen. Any other cell
				// selects that clip.
				if (position == 0) {
					// 在前面添加一个视频
					myApplication.isAddStart = true;
					 if(myApplication.mediaPlayer.isPlaying()){
						 myApplication.mediaPlayer.pause();
					 }
					finish();
				} else if (position == bitmaplist.size()-1) {
					// 在后面添加一个视频
					myApplication.isAddStart = false;
					 if(myApplication.mediaPlayer.isPlaying()){
						 myApplication.mediaPlayer.pause();
					 }
					finish();
				} else {

					RefreshDate(position);

				}
			}
		});
	}

	/**
	 * 刷新改变公共视角
	 */
	public void RefreshDate(int position) {
		// Index 1 is the first clip and size-2 is the last, so the left or right arrow is disabled
		// at the matching end. Example: with three clips bitmaplist has size 5, and selecting
		// index 3 disables the right arrow. With only one clip the first branch wins.
		if (position <= 1) {
			mergevideo_lefticon
					.setImageResource(R.drawable.mergevideo_lefticon_false);
			mergevideo_lefticon.setEnabled(false);
			mergevideo_righticon.setEnabled(true);
			mergevideo_righticon
					.setImageResource(R.drawable.mergevideo_righticon_true);
		} else if (position == bitmaplist.size() - 2) {
			mergevideo_lefticon
					.setImageResource(R.drawable.mergevideo_lefticon_true);
			mergevideo_righticon
					.setImageResource(R.drawable.mergevideo_righticon_false);
			mergevideo_lefticon.setEnabled(true);
			mergevideo_righticon.setEnabled(false);
		} else {
			mergevideo_righticon.setEnabled(true);
			mergevideo_lefticon.setEnabled(true);
			mergevideo_lefticon
					.setImageResource(R.drawable.mergevideo_lefticon_true);
			mergevideo_righticon
					.setImageResource(R.drawable.mergevideo_righticon_true);
		}
		positionlist.clear();
		// The selection is clamped to 1 so that index 0 is never stored.
		positionlist.add(position < 1 ? 1 : position);
		mergeVideoAdapter.notifyDataSetChanged();
	}

	private void initSurfaceView(){
		baseedit_surfaceview = (SurfaceView) findViewById(R.id.baseedit_surfaceview);
		surfaceHolder = baseedit_surfaceview.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Tapping the video shows the play/pause button again and schedules it to hide after
		// MyContacts.playbuttondimissTime.
		baseedit_surfaceview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				baseedit_playorpause.setVisibility(View.VISIBLE);
				myApplication.handler.postDelayed(showorhintRunnale, MyContacts.playbuttondimissTime);
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	@SuppressWarnings("deprecation")
	private void adjustProgress() {
		// Rebuilds one coloured bar per clip, each with a width proportional to its share of the
		// total duration. Example: durations 30 and 90 on a 1080-pixel-wide screen give bars 270
		// and 810 pixels wide, each 200 pixels high.
		mergevideo_progress_layout.removeAllViews();
		View[] videos_progress = new View[myApplication.mergeVideolist.size()];
		long allDurations = 0;
		int i = 0;
		for (VideoInfo videoInfo : myApplication.mergeVideolist) {
			String time = videoInfo.getDuration();
			if (time == null || time.isEmpty()) {

			} else {
				long duration = Long.valueOf(videoInfo.getDuration());
				allDurations += duration;

			}
		}
		for (VideoInfo videoInfo : myApplication.mergeVideolist) {
			videos_progress[i] = new View(this);
			// Only the first five bars get a colour; later bars keep the default background.
			switch (i) {
			case 0:
				videos_progress[i].setBackgroundColor(getResources().getColor(
						R.color.mergevideo_color_green));
				break;
			case 1:
				videos_progress[i].setBackgroundColor(getResources().getColor(
						R.color.mergevideo_color_blue));
				break;
			case 2:
				videos_progress[i].setBackgroundColor(getResources().getColor(
						R.color.mergevideo_color_zi));
				break;
			case 3:
				videos_progress[i].setBackgroundColor(getResources().getColor(
						R.color.mergevideo_color_orange));
				break;
			case 4:
				videos_progress[i].setBackgroundColor(getResources().getColor(
						R.color.mergevideo_color_red));

				break;
			}
			String time = videoInfo.getDuration();
			// A clip without a duration gets no bar and does not advance i, so the next clip
			// reuses that array slot and colour.
			if (time == null || time.isEmpty()) {

			} else {
				double duration = Long.valueOf(videoInfo.getDuration());
				double ratio = duration / allDurations;
				mergevideo_progress_layout.addView(videos_progress[i],
						(int) (myApplication.ScreenWidth * ratio), 200);
				i++;
			}

		}

	}

	private void initView() {
		mergevideo_surfaceview_toplayout = (FrameLayout) findViewById(R.id.mergevideo_surfaceview_toplayout);
		mergevideo_seekbar = (SeekBar) findViewById(R.id.mergevideo_seekbar);
		mergevideo_deleteicon = (ImageView) findViewById(R.id.mergevideo_deleteicon);
		mergevideo_righticon = (ImageView) findViewById(R.id.mergevideo_righticon);
		mergevideo_lefticon = (ImageView) findViewById(R.id.mergevideo_lefticon);
		mergevideo_lefticon.setEnabled(false);
		mergevideo_progress_layout = (LinearLayout) findViewById(R.id.mergevideo_progress_layout);

		/**
		 * 播放页
		 */
		baseedit_playorpause = (ImageView) findViewById(R.id.baseedit_playorpause);
		baseedit_surfaceview = (SurfaceView) findViewById(R.id.baseedit_surfaceview);
		mergevideo_alltime = (TextView) findViewById(R.id.mergevideo_alltime);
		mergevideo_nowtime = (TextView) findViewById(R.id.mergevideo_nowtime);
		mergevideo_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user seek. The loop accumulates clip durations until the
				// running total passes progress, and treats that clip as the target. Example:
				// durations 10 and 20 with progress 15 stop at i=1 with a total of 30. That sets
				// mergeVideoPosition to 0 and, after the player is switched, seeks to the player's
				// duration minus 15.
				if (fromUser) {
					int duration = 0;

					for (int i = 0; i < myApplication.mergeVideolist.size(); i++) {
						String time = myApplication.mergeVideolist.get(i)
								.getDuration();
						if (time == null || time.isEmpty()) {

						} else {
							duration += Integer.valueOf(time);
						}
						if (progress < duration) {
							myApplication.mergeVideoPosition = i - 1;
							myApplication
									.mergeChangeMediaplay(
											false,
											false,
											myApplication.mediaPlayer
													.isPlaying());
							myApplication.mediaPlayer
									.seekTo(myApplication.mediaPlayer
											.getDuration()
											- (duration - progress));
							break;
						}
					}
				}
			}
		});
		mergevideo_lefticon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the selected clip one step earlier by swapping clip p-1 with p-2 and
				// thumbnail p with p-1, then moves the selection along with it. RefreshDate
				// disables this arrow at index 1, which keeps p-2 in range.
				int position = positionlist.get(0);
				VideoInfo TopVideoinfo = myApplication.mergeVideolist.get(position - 2);
				VideoInfo NowVideoinfo = myApplication.mergeVideolist.get(position - 1);
				myApplication.mergeVideolist.set(position - 1, TopVideoinfo);
				myApplication.mergeVideolist.set(position - 2, NowVideoinfo);

				String NowBitmap = bitmaplist.get(position);
				String TopBitmap = bitmaplist.get(position - 1);
				bitmaplist.set(position - 1, NowBitmap);
				bitmaplist.set(position, TopBitmap);

				RefreshDate(position - 1);
				adjustProgress();
				returnStatus();
			}
		});

		mergevideo_righticon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the left arrow: swaps clip p-1 with p and thumbnail p with p+1. The
				// right arrow is disabled on the last clip, so p stays below the clip count.
				int position = positionlist.get(0);
				VideoInfo OldVideoinfo = myApplication.mergeVideolist.get(position - 1);
				VideoInfo NextVideoinfo = myApplication.mergeVideolist.get(position);
				myApplication.mergeVideolist.set(position, OldVideoinfo);
				myApplication.mergeVideolist.set(position - 1, NextVideoinfo);

				String OldBitmap = bitmaplist.get(position);
				String NextBitmap = bitmaplist.get(position + 1);
				bitmaplist.set(position + 1, OldBitmap);
				bitmaplist.set(position, NextBitmap);

				RefreshDate(position + 1);
				adjustProgress();
				returnStatus();
			}
		});

		mergevideo_deleteicon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion needs more than two clips, so at least two always remain to merge. The
				// selection steps back one cell, and the duration total and bars are rebuilt after
				// the removal.
				if (myApplication.mergeVideolist.size() > 2) {
					int position = positionlist.get(0);
					myApplication.mergeVideolist.remove(position - 1);
					bitmaplist.remove(position);
					RefreshDate(position - 1);
					adjustProgress();
					progressmax();
					returnStatus();
				} else {
					Toast.makeText(MergeVideoActivity.this,
							getString(R.string.mergevideodontlessthantwo),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void returnStatus() {
		// Called after every reorder or delete. It stops playback, resets the seek bar and icon,
		// and asks the application to reload the player from the start of the changed list.
		myApplication.mediaPlayer.pause();
		myApplication.handler.removeCallbacks(showorhintRunnale);
		baseedit_playorpause.setImageResource(R.drawable.play_icon);
		mergevideo_seekbar.setProgress(0);
		myApplication.mergeChangeMediaplay(true, false,
				myApplication.mediaPlayer.isPlaying());
	}

	@Override
	public void onBackPressed() {
		// Back only leaves after the abandon popup is confirmed, and confirming empties the shared
		// merge list.
		new PopupwindowManager(this).IsAbandonAction(
				ActivityView,new onPopDelete() {

					@Override
					public void onDelete() {
						myApplication.mergeVideolist.clear();
						finish();
					}
				});

	}

	public void cancal(View view) {
		new PopupwindowManager(this).IsAbandonAction(ActivityView, new onPopDelete() {
			
			@Override
			public void onDelete() {
				myApplication.mergeVideolist.clear();
				finish();
			}
		});
	}

	/**
	 * Callback used by the abandon popup when the user confirms discarding the merge.
	 */
	public interface onPopDelete {
		public void onDelete();
	}

	/**
	 * 播放页模块
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The player is bound to this holder only once the surface exists, then progress reporting
		// and view sizing start.
		myApplication.initMergeMediaPlayer(surfaceHolder);
		adjustVideoWh();
	}

	public void adjustVideoWh() {
		new Common().sendProgress(hander);
		new Common().adjustVideoWH(mergevideo_surfaceview_toplayout,
				baseedit_surfaceview, myApplication.mediaPlayer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myApplication.handler.removeCallbacks(showorhintRunnale);
		if (mergeVideoActivity == this) {
			mergeVideoActivity = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Playback position restarts at the first clip when the surface goes away.
		myApplication.mergeVideoPosition = 0;
	}

	Runnable showorhintRunnale = new Runnable() {
		
		@Override
		public void run() {
			baseedit_playorpause.setVisibility(View.GONE);
		}
	};
	
	private Handler hander = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Progress message: adds the durations of all clips before mergeVideoPosition to the
			// player's position in the current clip. The size check keeps that loop inside the
			// list. Example: position 2 with clips of 10 and 20 adds 30 to the current time.
			case 1:
				if (myApplication.mediaPlayer != null) {
					int currentTime = myApplication.mediaPlayer
							.getCurrentPosition();
					if (myApplication.mergeVideoPosition <= myApplication.mergeVideolist
							.size()) {
						// add the durations of the clips before the current one
						for (int i = 0; i < myApplication.mergeVideoPosition; i++) {
							String time = myApplication.mergeVideolist.get(i).getDuration();
							if (time != null && !time.isEmpty()) {
								currentTime += Integer.valueOf(time);
							}
						}
						mergevideo_nowtime.setText(StringUtils.secsToTime(currentTime+""));
						mergevideo_seekbar.setProgress(currentTime);
					}
				}
				break;
			}
		}
	};
	
	private void mergeAction(View v) {
		
		final List<String> list = new ArrayList<String>();
		for (int i = 0; i < myApplication.mergeVideolist
				.size(); i++) {
			// Collects each clip's frame-size string through LibFfmpeg.getWHInfo and compares all
			// of them with the first. Any mismatch shows the frame-size popup instead of merging.
			list.add(LibFfmpeg
					.getWHInfo(myApplication.mergeVideolist.get(i)
							.getPath()));
		}
		String temp = list.get(0);
		boolean isFrameSizeSame = true ;

		for (int i = 0; i < list.size(); i++) {
			if (!temp.equals(list.get(i))) {
				isFrameSizeSame = false ;
			}
		}

		if(isFrameSizeSame){
			mergevideoPathlist.clear();
			for(int i = 0 ; i < myApplication.mergeVideolist.size() ; i++){
				mergevideoPathlist.add(myApplication.mergeVideolist.get(i).getPath());
			}
			// All frame sizes match, so the ordered clip paths go to LibFfmpegSoUse together with
			// this activity and its root view.
			new LibFfmpegSoUse(MergeVideoActivity.this, MergeVideoActivity.this, mergevideoPathlist,
					ActivityView);
		}else{
			new PopupwindowManager (MergeVideoActivity.this).framesizeSame(MergeVideoActivity.this, v);
		}

	}

}
