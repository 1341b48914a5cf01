/*
 * Home screen: it loads video and music lists into the shared application object, then offers four
 * editing tasks and a settings entry. Every button first shows an ad and only navigates in the
 * ad's finish callback; the four tasks record their choice in the application object and open the
 * same SelectFileActivity. On resume it clears the merge list and closes every other activity.
 * Back shows a rating dialog whose buttons both clear static activity references and exit the app.
 */
package com.dorvatec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.drarivio.CellsView;
import com.drarivio.DrariVio;
import com.umeng.analytics.MobclickAgent;
import com.dorvatec.application.MyApplication;
import com.dorvatec.commom.MyContacts;

import fastjianlibrary.tool.WindowUtils;

import media.video.editor.R;

import rate.mobcells.Rate;
import rate.mobcells.SSButtonPressListener;

public class MainActivity extends BaseActivity{

	/**
	 * Static reference to the live instance, cleared in onDestroy and in end.
	 */
	public static MainActivity mainActivity=null;
	
	MyApplication myApplication=MyApplication.getIntance();
	
	private CellsView cellsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		this.mainActivity=this;
		
		// Screen width is kept in the application object so other screens can read it.
		myApplication.ScreenWidth=WindowUtils.getScreenWidth(this);
		
		initDate();
		
		if(cellsView==null){
			cellsView=new CellsView(this);
			((LinearLayout)findViewById(R.id.layout)).addView(cellsView);
		}
		
		/** 视频剪辑 **/
		findViewById(R.id.vediocut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				AdManager.showAd(MainActivity.this, new AdManager.AdShowListener() {
					@Override
					public void showFinish(int statusCode) {
						// Navigation happens only after the ad finishes, whatever the status code;
						// the stored task tells the shared selection screen which feature was
						// chosen.
						myApplication.selecttask=MyContacts.SELECTTASK.vediocut;
						startActivity(new Intent(MainActivity.this, SelectFileActivity.class));
					}
				});
			}
		});

		/** 截屏 **/
		findViewById(R.id.printsscreen).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						AdManager.showAd(MainActivity.this, new AdManager.AdShowListener() {
							@Override
							public void showFinish(int statusCode) {
								myApplication.selecttask=MyContacts.SELECTTASK.printsrceen;
								startActivity(new Intent(MainActivity.this, SelectFileActivity.class));
							}
						});
					}
				});
		
		/** 合并视频 **/
		findViewById(R.id.mergevedio).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						AdManager.showAd(MainActivity.this, new AdManager.AdShowListener() {
							@Override
							public void showFinish(int statusCode) {
								myApplication.selecttask=MyContacts.SELECTTASK.mergevedio;
								startActivity(new Intent(MainActivity.this, SelectFileActivity.class));
							}
						});
					}
				});
		
		/** 音乐合成 **/
		findViewById(R.id.mergemusic).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						AdManager.showAd(MainActivity.this, new AdManager.AdShowListener() {
							@Override
							public void showFinish(int statusCode) {
								myApplication.selecttask=MyContacts.SELECTTASK.mergemusic;
								startActivity(new Intent(MainActivity.this, SelectFileActivity.class));
							}
						});
					}
				});

		findViewById(R.id.main_setting).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						AdManager.showAd(MainActivity.this, new AdManager.AdShowListener() {
							@Override
							public void showFinish(int statusCode) {
								startActivity(new Intent(MainActivity.this, SettingActivity.class));
							}
						});
					}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		DrariVio.onResume(this, cellsView);
		MobclickAgent.onResume(this);
		// Work runs off the main thread: it empties the merge list and finishes every other
		// activity, so returning here resets any editing flow.
		new Thread(new Runnable() {
			@Override
			public void run() {
				myApplication.mergeVideolist.clear();
				activityUtils.finsihAllActivityBesides(MainActivity.class);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared with this so that a newer instance's reference, if one has replaced it, is not
		// cleared.
		if(mainActivity==this){
			mainActivity=null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DrariVio.onPause(this);
		MobclickAgent.onPause(this);
	}

	public void initDate(){
		// Runs on the main thread at each onCreate, filling the application object's video and
		// music lists and its paths before any feature is opened.
		myApplication.videoList=myApplication.getVedioInfolist(MainActivity.this);
		myApplication.changeDate();
		myApplication.musiclist=myApplication.getMultiDatas(MainActivity.this);
		myApplication.musicMainPathList=myApplication.getMusicMainPathlist();
		myApplication.initFiles(this);
		myApplication.initPath(this);
	}

	@Override
	public void onBackPressed() {
		// Both buttons call end, so the app exits whichever one the user presses.
		Rate.showRateDialog(MainActivity.this, true, new SSButtonPressListener() {
			@Override
			public void onPress(Dialog dialog) {
				end();
			}
		}, new SSButtonPressListener() {
			@Override
			public void onPress(Dialog dialog) {
				end();
			}
		}, null);
	}

	/**
	 * Drops the static activity references before exiting so no finished activity stays reachable
	 * through them.
	 */
	private void end(){
		myApplication.isSavePicture=false;
		if(VideoCutActivity.videoCutActivity!=null){
			VideoCutActivity.videoCutActivity=null;
		}
		if(MergeVideoActivity.mergeVideoActivity!=null){
			MergeVideoActivity.mergeVideoActivity=null;
		}
		if(this.mainActivity!=null){
			this.mainActivity=null;
		}
		// From here on this instance must not touch myApplication, since the field is null.
		myApplication=null;

		activityUtils.AppExit(MainActivity.this);

	}

	
	
}
