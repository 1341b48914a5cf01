/*
 * Result screen shown after a task finishes. For the file in myApplication.nowVideoinfo it shows
 * the save folder, name, size, extension and a thumbnail. The save folder is chosen by
 * myApplication.selecttask. The thumbnail is built on a worker thread and handed to the main
 * thread through the handler. When myApplication.isSavePicture is set, it also lists the saved
 * pictures. Buttons open, delete, describe or share the video. Leaving the screen clears the
 * shared picture list and shuts down the adapter's executor.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvatec.adapter.SuccessImageAdapter;
import com.dorvatec.commom.Common;
import com.dorvatec.commom.PopupwindowManager;

import fastjianlibrary.tool.SystemUtils;

import media.video.editor.R;

public class SuccessActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	ImageView success_share, success_info, success_delete,
			success_video_picture;
	TextView success_videoinfo, success_videotitle, success_imagepath_text,
			success_videopath_text;
	LinearLayout success_videolayout, success_picutre_linearlayout;
	SuccessImageAdapter successImageAdapter;
	ListView success_image_listview;
	ScrollView success_scrollview;

	/**
	 * Created with the activity, so it is bound to the main thread's looper. Message 1 carries the
	 * finished thumbnail Bitmap from the worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Bitmap bitmap = (Bitmap) msg.obj;
				success_video_picture.setImageBitmap(bitmap);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.success_activity);
		initView();
		// Runs after initView because it writes into the views that initView looks up.
		getDate();
		initAdapter();
	}

	private void getDate() {
		// Any selecttask value not listed leaves the save-path text empty.
		switch (myApplication.selecttask) {
		case vediocut:
			success_videopath_text.setText(getString(R.string.videosavepath)
					+ myApplication.CutVideoPath);
			break;
		case printsrceen:
			success_videopath_text.setText(getString(R.string.videosavepath)
					+ myApplication.PRINTSCREEN_PATH);
			break;
		case mergevedio:
			success_videopath_text.setText(getString(R.string.videosavepath)
					+ myApplication.MergeVideoPath);
			break;
		case mergemusic:
			success_videopath_text.setText(getString(R.string.videosavepath)
					+ myApplication.MergeMusicPath);
			break;
		}

		// Common.createBitmap runs off the main thread. Its result is posted as message 1 so that
		// setImageBitmap runs on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message.obtain(handler, 1,
						Common.createBitmap(myApplication.nowVideoinfo
								.getPath())).sendToTarget();
			}
		}).start();
		success_videotitle.setText(myApplication.nowVideoinfo.getName() + "");
		// Converts bytes to megabytes; for example 5,242,880 bytes shows as 5.00.
		double size = myApplication.nowVideoinfo.length() / 1024.0 / 1024.0;
		String path = myApplication.nowVideoinfo.getPath();
		// For /a/b/clip.mp4 this gives mp4. With no dot, lastIndexOf returns -1, so the whole path
		// is used.
		String fileEnd = path.substring(path.lastIndexOf(".") + 1); // 获得后缀名
		success_videoinfo.setText(String.format("%.2f", size) + "MB" + " | "
				+ fileEnd);
	}

	private void initAdapter() {

		// The adapter, and with it its executor, exists only when pictures were saved; onDestroy
		// checks for null for this reason.
		if (myApplication.isSavePicture) {
			success_picutre_linearlayout.setVisibility(View.VISIBLE);
			successImageAdapter = new SuccessImageAdapter(this,
					myApplication.successImagelist, success_imagepath_text);
			success_image_listview.setAdapter(successImageAdapter);
			// Scrolls back to the top once the list is filled.
			success_scrollview.smoothScrollTo(0, 0);
		} else {
			success_picutre_linearlayout.setVisibility(View.GONE);
		}
	}

	private void initView() {
		success_scrollview = (ScrollView) findViewById(R.id.success_scrollview);
		success_videolayout = (LinearLayout) findViewById(R.id.success_videolayout);
		success_share = (ImageView) findViewById(R.id.success_share);
		success_info = (ImageView) findViewById(R.id.success_info);
		success_delete = (ImageView) findViewById(R.id.success_delete);
		success_picutre_linearlayout = (LinearLayout) findViewById(R.id.success_picutre_linearlayout);

		success_videoinfo = (TextView) findViewById(R.id.success_videoinfo);
		success_video_picture = (ImageView) findViewById(R.id.success_video_picture);
		success_image_listview = (ListView) findViewById(R.id.success_image_listview);

		success_videotitle = (TextView) findViewById(R.id.success_videotitle);
		success_imagepath_text = (TextView) findViewById(R.id.success_imagepath_text);
		success_videopath_text = (TextView) findViewById(R.id.success_videopath_text);
		success_delete.setOnClickListener(this);
		success_share.setOnClickListener(this);
		success_info.setOnClickListener(this);
		success_video_picture.setOnClickListener(this);
		// The picture folder is always PRINTSCREEN_PATH, whatever task ran.
		success_imagepath_text.setText(getString(R.string.picturesavepath)
				+ myApplication.PRINTSCREEN_PATH);
	}

	/**
	 * Without calling super, back does not finish this screen; it only opens MainActivity on top.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this,MainActivity.class));
	}

	public void pss_main_goto(View v) {
		startActivity(new Intent(this, MainActivity.class));
	}

	/**
	 * Unlike the main-screen button, this one also finishes the result screen.
	 */
	public void pss_edit_goto(View v) {
		startActivity(new Intent(this, MoreControlActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list lives in myApplication, so clearing it keeps old pictures from appearing on the
		// next result screen.
		myApplication.successImagelist.clear();
		if (successImageAdapter != null) {
			successImageAdapter.executorService.shutdown();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.success_video_picture:
			SystemUtils systemUtils = new SystemUtils(this);
			systemUtils.IntentStartType(this, myApplication.nowVideoinfo);
			break;
		case R.id.success_delete:
			PopupwindowManager popupwindowManager1 = new PopupwindowManager(
					this);
			// The popup is given the path text and video layout so it can update them after a
			// delete.
			popupwindowManager1.success_videodelete(v,
					myApplication.nowVideoinfo, success_videopath_text,
					success_videolayout);
			// 创建一个popwindowManager
			break;
		case R.id.success_info:
			PopupwindowManager popupwindowManager2 = new PopupwindowManager(
					this);
			popupwindowManager2.success_info(this, v,
					myApplication.nowVideoinfo);
			// 创建一个popwindowManager
			break;
		case R.id.success_share:
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(myApplication.nowVideoinfo));
			// The wildcard type lets the chooser offer any app that accepts a shared file stream.
			intent.setType("*/*");// 所有类型
			startActivity(Intent.createChooser(intent, "share video"));
			break;
		}
	}
}
