/*
 * Shows the four saved output folders (cut, screenshot, merged video, merged music) and lets the
 * user change them. Each folder is read from shared preferences, falling back to a default
 * constant when nothing is saved. Tapping a row records which folder is being edited in
 * myApplication.selectpath and opens SettingOutPathActivity. That screen writes the chosen folder
 * back to preferences, and onResume rereads all four values when the user returns here.
 * returndefault writes the defaults back over all four keys.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvatec.commom.MyContacts;

import fastjianlibrary.tool.SharepreferenceManager;

import media.video.editor.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	TextView cutpath_edittext, printscreen_edittext, mergevideo_edittext,
			mergemusic_edittext;
	LinearLayout cut_linearlayout, printscreen_linearlayout,
			mergevideo_linearlayout, mergemusic_linearlayout;
	SharepreferenceManager sharepreferenceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		TextView textview = (TextView) findViewById(R.id.actionbar_title);
		textview.setText(getString(R.string.settings));
		// Must be assigned before initView, because initView reads the saved paths through this
		// manager.
		sharepreferenceManager = SharepreferenceManager.getIntance(this);
		// The rows are looked up inside initView, so the click listeners can only be attached
		// after it runs.
		initView();
		cut_linearlayout.setOnClickListener(this);
		printscreen_linearlayout.setOnClickListener(this);
		mergevideo_linearlayout.setOnClickListener(this);
		mergemusic_linearlayout.setOnClickListener(this);
	}

	private void initView() {
		cutpath_edittext = (TextView) findViewById(R.id.cutpath_edittext);
		printscreen_edittext = (TextView) findViewById(R.id.printscreen_edittext);
		mergevideo_edittext = (TextView) findViewById(R.id.mergevideo_edittext);
		mergemusic_edittext = (TextView) findViewById(R.id.mergemusic_edittext);
		cut_linearlayout = (LinearLayout) findViewById(R.id.cut_linearlayout);
		printscreen_linearlayout = (LinearLayout) findViewById(R.id.printscreen_linearlayout);
		mergevideo_linearlayout = (LinearLayout) findViewById(R.id.mergevideo_linearlayout);
		mergemusic_linearlayout = (LinearLayout) findViewById(R.id.mergemusic_linearlayout);
		// getString returns the second argument when the key has not been saved yet, so a fresh
		// install shows the default folders.
		cutpath_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_cut, MyContacts.Default_CutVideoPath));
		printscreen_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_printscreen, MyContacts.Default_PRINTSCREEN_PATH));
		mergevideo_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_mergevideo,
				MyContacts.Default_MergeVideoPath));
		mergemusic_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_mergemusic,
				MyContacts.Default_MergeMusicPath));
	}

	/**
	 * Overwrites all four keys with their defaults, then reads them back into the text views. The
	 * reads therefore show exactly the defaults just written. The View argument is not used.
	 */
	public void returndefault(View view) {
		sharepreferenceManager.setString(MyContacts.sharepreference_cut,
				MyContacts.Default_CutVideoPath);
		sharepreferenceManager.setString(MyContacts.sharepreference_printscreen, MyContacts.Default_PRINTSCREEN_PATH);
				
		sharepreferenceManager.setString(MyContacts.sharepreference_mergevideo,
				MyContacts.Default_MergeVideoPath);
		sharepreferenceManager.setString(MyContacts.sharepreference_mergemusic,
				MyContacts.Default_MergeMusicPath);
		cutpath_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_cut, MyContacts.Default_CutVideoPath));
		printscreen_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_printscreen, MyContacts.Default_PRINTSCREEN_PATH));
		mergevideo_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_mergevideo,
				MyContacts.Default_MergeVideoPath));
		mergemusic_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_mergemusic,
				MyContacts.Default_MergeMusicPath));
		// Runs after the preference writes, in the same order as onResume.
		myApplication.initPath(this);
	}

	@Override
	public void onClick(View v) {
		// The chosen enum value tells SettingOutPathActivity which preference key to write. For an
		// id that matches no case, selectpath keeps its previous value and the folder screen still
		// opens.
		switch (v.getId()) {
		case R.id.cut_linearlayout:
			// 直接进入自己的类，根据标记来允许用户选择不同的文件夹
			myApplication.selectpath = MyContacts.SELECTPATH.cut;
			break;
		case R.id.printscreen_linearlayout:
			myApplication.selectpath = MyContacts.SELECTPATH.printsrceen;
			break;
		case R.id.mergevideo_linearlayout:
			myApplication.selectpath = MyContacts.SELECTPATH.mergevedio;
			break;
		case R.id.mergemusic_linearlayout:
			myApplication.selectpath = MyContacts.SELECTPATH.mergemusic;
			break;
		}

		startActivity(new Intent(this, SettingOutPathActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SettingOutPathActivity saves the chosen folder and finishes, so this refresh is what
		// makes the new path visible on return. On first launch it also runs right after onCreate,
		// so the fields are set twice.
		cutpath_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_cut, MyContacts.Default_CutVideoPath));
		printscreen_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_printscreen, MyContacts.Default_PRINTSCREEN_PATH));
		mergevideo_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_mergevideo,
				MyContacts.Default_MergeVideoPath));
		mergemusic_edittext.setText(sharepreferenceManager.getString(
				MyContacts.sharepreference_mergemusic,
				MyContacts.Default_MergeMusicPath));
		myApplication.initPath(this);
	}
	
	/**
	 * Closes the screen; the saved paths are already in preferences.
	 */
	public void actionbarBack(View v){
		finish();
	}
}
