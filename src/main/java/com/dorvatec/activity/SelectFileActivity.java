/*
 * Lists the folders that hold the device's videos, each with its video count, and lets the user
 * open a folder in SelectFieTwoActivity or record a new clip. onCreate sets up the record button
 * and then builds the folder entries from myApplication.videoMainPathList. It inflates the bottom
 * merge strip, shows that strip only in merge mode, and attaches the list adapter. A recorded clip
 * comes back through onActivityResult: its content URI is resolved to a file path, the path is
 * stored in myApplication.nowVideoinfo, and the clip is routed by selecttask the same way a grid
 * tap is. The strip shows the shared myApplication.mergeVideolist and is refreshed in onResume,
 * because other screens change that list.
 */
package com.dorvatec.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatec.adapter.SelectFileAdapter;
import com.dorvatec.adapter.SelectFileMergeAdapter;
import com.dorvatec.application.MyApplication;
import com.dorvatec.bean.SelectFileObject;
import com.dorvatec.commom.MyContacts;
import com.dorvatec.widgets.HorizontalListView;

import fastjianlibrary.tool.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.video.editor.R;

/**
 * 选择文件
 *
 */
public class SelectFileActivity extends BaseActivity {
	
	ListView selectfile_listview;
	List<SelectFileObject> selectfilelist=new ArrayList<SelectFileObject>();
	SelectFileAdapter selectFileAdapter;
	MyApplication myApplication=MyApplication.getIntance();
	View viewstub;
	ImageView selectfile_merge_button;
	HorizontalListView selectfile_viewstub_listview;
	SelectFileMergeAdapter selectFileMergeAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectfile_activity);
		TextView textview=(TextView)findViewById(R.id.actionbar_title);
		textview.setText(getString(R.string.selectvedio));
		ImageView actionbar_right=(ImageView)findViewById(R.id.actionbar_right);
		actionbar_right.setVisibility(View.VISIBLE);
		actionbar_right.setImageResource(R.drawable.takevideo);
		actionbar_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AdManager.showAd(SelectFileActivity.this, new AdManager.AdShowListener() {
					
					@Override
					public void showFinish(int statusCode) {
						
						// 启动摄像录制
						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						// The camera output target is built from MyContacts.TEMPVEDIO plus ".mp4",
						// and a quality value of 1 asks for high-quality video.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, MyContacts.TEMPVEDIO + ".mp4");
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						// The result returns to onActivityResult tagged with takevideoFlag.
						startActivityForResult(intent, takevideoFlag);
						
					}
				});
				
			}
		});
		
		// initmerge must run before the switch below, because it assigns the viewstub field that
		// the switch uses. initDate fills selectfilelist, which initAdapter then wraps.
		initView();
		initDate();
		initmerge();
		switch (myApplication.selecttask) {
		case mergevedio:
			viewstub.setVisibility(View.VISIBLE);
			break;

		default:
			viewstub.setVisibility(View.GONE);
			break;
		}
		
		initAdapter();
	}
	public void initmerge() {
		ViewStub viewStub=(ViewStub)findViewById(R.id.selectfile_viewstub_bottom);
		viewstub=viewStub.inflate();
		selectfile_viewstub_listview=(HorizontalListView)findViewById(R.id.selectfile_viewstub_listview);
		selectfile_merge_button=(ImageView)viewstub.findViewById(R.id.selectfile_merge_button);
		selectfile_merge_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These are the same checks as on the folder screen, but this screen is not
				// finished, so returning from the merge screen lands here.
				if (myApplication.mergeVideolist.size()==0){
					Toast.makeText(SelectFileActivity.this, getString(R.string.noselectmergevideo), Toast.LENGTH_SHORT).show();
				}else if(myApplication.mergeVideolist.size()==1){
					Toast.makeText(SelectFileActivity.this, getString(R.string.onlyonevideo), Toast.LENGTH_SHORT).show();
				}else{
					myApplication.nowVideoinfo=new File(myApplication.mergeVideolist.get(0).getPath());
					myApplication.isAddStart=false;
					startActivity(new Intent(SelectFileActivity.this, MergeVideoActivity.class));
				}
			}
		});
		selectFileMergeAdapter=new SelectFileMergeAdapter(SelectFileActivity.this, myApplication.mergeVideolist);
		selectfile_viewstub_listview.setAdapter(selectFileMergeAdapter);
		selectfile_viewstub_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				myApplication.mergeVideolist.remove(position);
				if (myApplication.mergeVideolist.size()==0){
					viewstub.setVisibility(View.GONE);
				}
				selectFileMergeAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Request code for the camera capture; onActivityResult ignores any other code.
	 */
	private final int takevideoFlag=8866886;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case takevideoFlag:
			// A cancelled capture or one that returns no URI is ignored.
			if(data==null||data.getData()==null){
				return;
			}
			Uri suri = data.getData();
			// If the URI cannot be turned into a file path, nothing else happens.
			String newfilepath = getRealPathFromURI(suri);
			if (newfilepath == null) {
				return;
			}
			new SystemUtils(SelectFileActivity.this).updateSystemSQL(newfilepath);
			
			
			myApplication.nowVideoinfo=new File(newfilepath);
			myApplication.haveNewVideoChange();
			switch (myApplication.selecttask) {
			case vediocut:
				startActivity(new Intent(SelectFileActivity.this, VideoCutActivity.class));
				finish();
				break;
			case printsrceen:
				startActivity(new Intent(SelectFileActivity.this, PrintsScreenActivity.class));
				finish();
				break;
			case mergevedio:
				// initDate clears and refills the same selectfilelist object that the adapter
				// holds, so notifying the adapter is enough to redraw the folder list.
				initDate();
				selectFileAdapter.notifyDataSetChanged();
				// The same five-video cap applies here: the clip is added only while the list
				// holds at most 4 entries.
				if (myApplication.mergeVideolist.size()>4){
					Toast.makeText(SelectFileActivity.this, getString(R.string.mergevideodontmorethanfive), Toast.LENGTH_SHORT).show();
				}else{
					// The new clip's VideoInfo is looked up by its file path and always appended,
					// whatever isAddStart is set to.
					myApplication.mergeVideolist.add(myApplication.getVideoInfoFromVideoList(myApplication.nowVideoinfo.getPath()));
				}
				if(myApplication.mergeVideolist.size()!=0){
					viewstub.setVisibility(View.VISIBLE);
				}else{
					viewstub.setVisibility(View.GONE);
				}
				selectFileMergeAdapter.notifyDataSetChanged();
				break;
			case mergemusic:
				startActivity(new Intent(SelectFileActivity.this, SelectMergeMusicActivity.class));
				finish();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Resolves a content URI through the MediaStore DATA column, the same _data column that video
	 * entries use. A cursor with no rows yields null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(contentUri, proj, null, null,
				null);
		if (cursor == null) {
			// 不经媒体库的file://地址就是文件本身 a file:// address is the file itself
			return ContentResolver.SCHEME_FILE.equals(contentUri.getScheme()) ? contentUri.getPath() : null;
		}
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onCreate, so viewstub is already inflated here. The strip is shown
		// whenever the shared list has entries, whatever the current mode.
		if(myApplication.mergeVideolist.size()!=0){
			viewstub.setVisibility(View.VISIBLE);
		}else{
			viewstub.setVisibility(View.GONE);
		}
		
		selectFileMergeAdapter.notifyDataSetChanged();
		
	}
	
	
	
	

	private void initAdapter() {
		selectFileAdapter=new SelectFileAdapter(SelectFileActivity.this,selectfilelist);
		selectfile_listview.setAdapter(selectFileAdapter);
		selectfile_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The folder's title is its path key from videoMainPathList, and the next screen
				// loads its videos from that path.
				startActivity(new Intent(SelectFileActivity.this, SelectFieTwoActivity.class).putExtra(MyContacts.SelectFilePath, selectfilelist.get(position).getTitle()));
				
			}
		});
	}
	private void initDate() {
		Map<String, Integer> hashmap = new HashMap<String, Integer>(); 
		// Counts how often each folder path occurs: for example, the paths [A, A, B] give A=2 and
		// B=1. Each folder therefore appears once, in HashMap iteration order rather than input
		// order.
		for (int i = 0; i < myApplication.videoMainPathList.size(); i++) {
            if (hashmap.containsKey(myApplication.videoMainPathList.get(i))) {// 如果map中包含key，说明不是第一次出现，则键值加1
                hashmap.put(myApplication.videoMainPathList.get(i), hashmap.get(myApplication.videoMainPathList.get(i)) + 1);
            } else {// 如果map中不包含这个key，说明是第一次出现，则把键值置为1
                hashmap.put(myApplication.videoMainPathList.get(i),1);
            }
		
		}
		
		selectfilelist.clear();
		for (Map.Entry<String, Integer> entry : hashmap.entrySet()) {
			SelectFileObject selectFileObject=new SelectFileObject();
			selectFileObject.setTitle(entry.getKey());
			selectFileObject.setCount(entry.getValue());
			// Each folder entry also takes a VideoInfo that the application looks up for that
			// folder path.
			selectFileObject.setVideoInfo(myApplication.getVideoInfoFromMainPath(entry.getKey()));
			selectfilelist.add(selectFileObject);
		}
	}
	private void initView() {
		selectfile_listview=(ListView)findViewById(R.id.selectfile_listview);
	}
	public void actionbarBack(View v) {
		finish();
	}

}
