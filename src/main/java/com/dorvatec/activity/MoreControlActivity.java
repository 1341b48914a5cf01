/*
 * Offers four follow-up tasks for the video in myApplication.nowVideoinfo. Each button records the
 * chosen task in myApplication.selecttask, opens the screen for that task and finishes this one,
 * so Back does not come back here. Merging also seeds myApplication.mergeVideolist with the
 * current video before the file picker opens.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvatec.bean.VideoInfo;
import com.dorvatec.commom.MyContacts;

import media.video.editor.R;

/**
 * 继续编辑：对刚生成的视频再做剪切、截屏、合并、配乐
 * Continue editing: the edit tasks for the video just made (myApplication.nowVideoinfo).
 */
public class MoreControlActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morecontrol_activity);
		TextView actionbar_title=(TextView) findViewById(R.id.actionbar_title);
		actionbar_title.setText("More");
		findViewById(R.id.morecontrol_cut).setOnClickListener(this);
		findViewById(R.id.morecontrol_printscreen).setOnClickListener(this);
		findViewById(R.id.morecontrol_mergevideo).setOnClickListener(this);
		findViewById(R.id.morecontrol_mergemusic).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.morecontrol_cut:
			myApplication.selecttask=MyContacts.SELECTTASK.vediocut;
			startActivity(new Intent(this, VideoCutActivity.class));
			// finish() takes this menu off the back stack once the task screen has been started.
			finish();
			break;
		case R.id.morecontrol_printscreen:
			myApplication.selecttask=MyContacts.SELECTTASK.printsrceen;
			startActivity(new Intent(this, PrintsScreenActivity.class));
			finish();
			break;
		case R.id.morecontrol_mergevideo:
			myApplication.selecttask=MyContacts.SELECTTASK.mergevedio;
			//这个视频先放进合并列表，再去选其它的 this video goes first, then pick the others
			VideoInfo videoInfo=myApplication.getVideoInfoFromVideoList(myApplication.nowVideoinfo.getPath());
			// Clearing first drops any videos left from an earlier merge, so the current video is
			// the list's first and only entry when the picker opens.
			myApplication.mergeVideolist.clear();
			myApplication.mergeVideolist.add(videoInfo);
			myApplication.isAddStart=false;
			startActivity(new Intent(this, SelectFileActivity.class));
			finish();
			break;
		case R.id.morecontrol_mergemusic:
			myApplication.selecttask=MyContacts.SELECTTASK.mergemusic;
			startActivity(new Intent(this, SelectMergeMusicActivity.class));
			finish();
			break;
		}
	}

	public void actionbarBack(View v) {
		finish();
	}
}
