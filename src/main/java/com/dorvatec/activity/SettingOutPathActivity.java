/*
 * A simple folder browser that picks an output directory for the setting named by
 * myApplication.selectpath. It starts with the readable directories two levels above external
 * storage. Tapping a folder that has subfolders descends into it. Tapping any other entry saves
 * that entry's path. The back key climbs one level, and the right action-bar icon saves the folder
 * currently shown in the path text. Each level change clears and refills filelist, the list handed
 * to the adapter, and then calls notifyDataSetChanged.
 */
package com.dorvatec.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatec.adapter.SettingOutPathAdapter;
import com.dorvatec.commom.MyContacts;

import fastjianlibrary.tool.SharepreferenceManager;
import fastjianlibrary.tool.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import media.video.editor.R;

public class SettingOutPathActivity extends BaseActivity {

	SettingOutPathAdapter settingOutPathAdapter;
	ListView settingoutpath_listview;
	List<File> filelist = new ArrayList<File>();
	ImageView actionbar_right;
	TextView settingoutpath_pathtext;
	SharepreferenceManager sharepreferenceManager;
	/**
	 * Stays null until the user taps an entry or steps back a level; until then the right icon
	 * does nothing.
	 */
	String nowpath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingoutpath_activity);
		TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
		actionbar_title.setText(getString(R.string.settings));
		settingoutpath_pathtext = (TextView) findViewById(R.id.settingoutpath_pathtext);
		actionbar_right = (ImageView) findViewById(R.id.actionbar_right);
		actionbar_right.setVisibility(View.VISIBLE);
		actionbar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nowpath != null) {
					returnTopLayou(nowpath);
				}
			}
		});
		sharepreferenceManager = SharepreferenceManager.getIntance(this);
		settingoutpath_listview = (ListView) findViewById(R.id.settingoutpath_listview);

		SystemUtils systemUtils = new SystemUtils(this);
		if (systemUtils.isExitsSdcard()) {
			// Starts at the grandparent of external storage; for example /storage/emulated/0 gives
			// /storage.
			File file = new File(new File(Environment
					.getExternalStorageDirectory().getParent()).getParent());
			// listFiles returns null when the folder cannot be listed, so an empty array is used
			// instead. Hidden names are not filtered at this first level, unlike the deeper
			// levels.
			for (File temp : file.listFiles() != null ? file.listFiles() : new File[0]) {
				if (temp.canRead() && temp.isDirectory()) {
					filelist.add(temp);
				}
			}
		}

		settingOutPathAdapter = new SettingOutPathAdapter(this, filelist);
		settingoutpath_listview.setAdapter(settingOutPathAdapter);
		settingoutpath_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 判断是否是目录，是的话，判断是否含有子目录
				File nowfile = filelist.get(position);
				nowpath = nowfile.getAbsolutePath();
				settingoutpath_pathtext.setText(nowpath + "");
				// Only a listable, non-empty directory is considered for descent. isEnd becomes
				// true as soon as any child is a directory.
				if (nowfile.isDirectory() && nowfile.listFiles() != null && nowfile.listFiles().length != 0) {
					boolean isEnd = false;
					for (File temp : nowfile.listFiles()) {
						if (temp.isDirectory()) {
							isEnd = true;
						}
					}
					if (isEnd) {
						// The children are read before clear(), because position indexes into the
						// list that is about to be emptied.
						File[] file = filelist.get(position).listFiles();
						filelist.clear();
						for (File temp : file) {
							// The pattern drops names that begin with a dot. Only readable
							// subdirectories are kept, and sorting uses File's natural order,
							// which compares pathnames.
							if (!temp.getName().matches("^\\..*")
									&& temp.canRead() && temp.isDirectory()) {
								filelist.add(temp);
							}
							Collections.sort(filelist);
						}
						settingOutPathAdapter.notifyDataSetChanged();
					} else {
						// A directory without subfolders cannot be descended into, so it becomes
						// the chosen folder.
						returnTopLayou(filelist.get(position).getAbsolutePath());
					}
				} else {
					// A plain file, or an empty or unlistable directory, is also saved as the
					// choice.
					returnTopLayou(filelist.get(position).getAbsolutePath());
				}
			}
		});
	}

	/**
	 * Saves the path with a trailing separator; for example /storage/emulated/0/Movies is stored
	 * as /storage/emulated/0/Movies/. It then closes, returning to SettingActivity, which rereads
	 * the value in onResume.
	 */
	private void returnTopLayou(String path) {
		switch (myApplication.selectpath) {
		case cut:
			sharepreferenceManager.setString(
					MyContacts.sharepreference_cut, path + File.separator);
			break;
		case printsrceen:
			sharepreferenceManager.setString(
					MyContacts.sharepreference_printscreen, path + File.separator);
			break;
		case mergevedio:
			sharepreferenceManager.setString(
					MyContacts.sharepreference_mergevideo, path + File.separator);
			break;
		case mergemusic:
			sharepreferenceManager.setString(
					MyContacts.sharepreference_mergemusic, path + File.separator);
			break;
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (filelist.size() > 0) {
			// The parent of the first entry is the folder currently shown, and its parent is the
			// level to climb to. For example, if the first entry is /storage/emulated/0/DCIM, the
			// screen moves up to /storage/emulated.
			String path = filelist.get(0).getParent();
			File file = new File(path);
			// Instead of climbing, the screen closes when there is no grandparent, when the
			// grandparent is the filesystem root, or when it cannot be listed.
			if (file.getParent() == null || file.getParent().equals("/") || new File(file.getParent()).listFiles() == null) {
				finish();
			} else {
				File parentfile = new File(file.getParent());
				nowpath = parentfile.getAbsolutePath();
				settingoutpath_pathtext.setText(nowpath + "");
				if (parentfile.isDirectory()) {
					File[] files = parentfile.listFiles();
					filelist.clear();
					for (File f : files) {
						if (!f.getName().matches("^\\..*") && f.canRead() && f.isDirectory()) {
							filelist.add(f);
						}
						Collections.sort(filelist);
					}
					settingOutPathAdapter.notifyDataSetChanged();
				}
			}
		} else {
			finish();
		}
		// The back key is consumed in every branch, so the default back handling never runs.
		return true;
	}

	public void actionbarBack(View v) {
		finish();
	}

}
