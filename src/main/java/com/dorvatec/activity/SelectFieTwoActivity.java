/*
 * Shows the videos of one folder in a grid and routes a tapped video by the app-wide mode in
 * myApplication.selecttask. onCreate finds the views, then initAdapter loads the folder named by
 * the incoming intent. Only in merge mode does it inflate a bottom strip that lists the shared
 * myApplication.mergeVideolist. A grid tap either stores the chosen file in
 * myApplication.nowVideoinfo and opens the next screen, or, in merge mode, adds the video to the
 * shared merge list that the strip displays. Because that list lives in the application object,
 * onResume refreshes the strip.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatec.adapter.SelectFileMergeAdapter;
import com.dorvatec.adapter.SelectFileTwoAdapter;
import com.dorvatec.application.MyApplication;
import com.dorvatec.bean.VideoInfo;
import com.dorvatec.commom.MyContacts;
import com.dorvatec.widgets.HorizontalListView;

import fastjianlibrary.tool.WindowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.video.editor.R;

public class SelectFieTwoActivity extends BaseActivity {

	GridView selectfiletwo_gridview;
	SelectFileTwoAdapter selectFileTwoAdapter;
	/**
	 * Application-wide state shared with the other screens: the task mode, the merge list, the
	 * current video and the isAddStart flag.
	 */
	MyApplication myApplication=MyApplication.getIntance();
	/**
	 * Holds the current folder's videos; the grid adapter indexes it by tap position.
	 */
	public List<VideoInfo> videolist=new ArrayList<VideoInfo>();
	View viewstub;
	ImageView selectfile_merge_button;
	HorizontalListView selectfile_viewstub_listview;
	SelectFileMergeAdapter selectFileMergeAdapter;
	int widthAndHeight;
	int paddingWidth;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectfiletwo_activity);
		
		// Converts 90 dp and 8 dp to pixels for this device's screen density.
		widthAndHeight=WindowUtils.dip2px(SelectFieTwoActivity.this,90);
		paddingWidth=WindowUtils.dip2px(SelectFieTwoActivity.this,8);
		
		// initView must run before initAdapter, because initAdapter sets the adapter on the grid
		// that initView looks up.
		initView();
		initAdapter();
		switch (myApplication.selecttask) {
		case vediocut:
			
			break;
		case printsrceen:
			
			break;
		case mergevedio:
			// The bottom merge strip is inflated only in merge mode, so viewstub and
			// selectFileMergeAdapter stay null in the other modes.
			ViewStub viewStub=(ViewStub)findViewById(R.id.selectfile_viewstub_bottom);
			viewstub=viewStub.inflate();
			selectfile_viewstub_listview=(HorizontalListView)findViewById(R.id.selectfile_viewstub_listview);
			selectfile_merge_button=(ImageView)viewstub.findViewById(R.id.selectfile_merge_button);
			selectfile_merge_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The merge checks run in showFinish, after the ad step, whatever statusCode
					// is passed.
					AdManager.showAd(SelectFieTwoActivity.this, new AdManager.AdShowListener() {
						
						@Override
						public void showFinish(int statusCode) {
							// A merge needs at least two videos: zero or one selection only shows
							// a toast.
							if (myApplication.mergeVideolist.size()==0){
								Toast.makeText(SelectFieTwoActivity.this, getString(R.string.noselectmergevideo), Toast.LENGTH_SHORT).show();
							}else if(myApplication.mergeVideolist.size()==1){
								Toast.makeText(SelectFieTwoActivity.this, getString(R.string.onlyonevideo), Toast.LENGTH_SHORT).show();
							}else{
								// The first selected video becomes the current video, and
								// isAddStart is reset so that later additions are appended.
								myApplication.nowVideoinfo=new File(myApplication.mergeVideolist.get(0).getPath());
								myApplication.isAddStart=false;
								startActivity(new Intent(SelectFieTwoActivity.this, MergeVideoActivity.class));
								finish();
							}
						}	
					});
					
					
					
					
				}
			});
			selectFileMergeAdapter=new SelectFileMergeAdapter(SelectFieTwoActivity.this, myApplication.mergeVideolist);
			selectfile_viewstub_listview.setAdapter(selectFileMergeAdapter);
			selectfile_viewstub_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping a video in the strip removes it from the shared list, and the strip
					// is hidden once the list is empty.
					myApplication.mergeVideolist.remove(position);
					if (myApplication.mergeVideolist.size()==0){
						viewstub.setVisibility(View.GONE);
					}
					selectFileMergeAdapter.notifyDataSetChanged();
				}
			});
			
			// The strip shows any videos already selected on an earlier visit.
			if(myApplication.mergeVideolist.size()!=0){
				viewstub.setVisibility(View.VISIBLE);
			}else{
				viewstub.setVisibility(View.GONE);
			}
			
			break;
		case mergemusic:
			
			break;
		default:
			break;
		}
	}


	private void initAdapter() {
		String vedioPath=getIntent().getStringExtra(MyContacts.SelectFilePath);
		videolist.clear();
		// The field is replaced by the list that the application builds for this folder path, so
		// the adapter below wraps that new list.
		videolist=myApplication.getVideoInfoListFromMainPath(vedioPath);
		selectFileTwoAdapter=new SelectFileTwoAdapter(SelectFieTwoActivity.this,videolist);
		selectfiletwo_gridview.setAdapter(selectFileTwoAdapter);
		selectfiletwo_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (myApplication.selecttask) {
				case vediocut:
					myApplication.nowVideoinfo=new File(videolist.get(position).getPath());
					startActivity(new Intent(SelectFieTwoActivity.this, VideoCutActivity.class));
					finish();
					break;
				case printsrceen:
					myApplication.nowVideoinfo=new File(videolist.get(position).getPath());
					startActivity(new Intent(SelectFieTwoActivity.this, PrintsScreenActivity.class));
					finish();
					break;
				case mergevedio:
					// Caps the merge at five videos: at size 4 the add goes through, making 5, and
					// at size 5 only the toast is shown.
					if (myApplication.mergeVideolist.size()>4){
						Toast.makeText(SelectFieTwoActivity.this, getString(R.string.mergevideodontmorethanfive), Toast.LENGTH_SHORT).show();
					}else{
						// When isAddStart is set, the video is inserted at the front of the merge
						// list, otherwise it is appended at the end.
						if(myApplication.isAddStart){
							myApplication.mergeVideolist.add(0, videolist.get(position));
						}else{
							myApplication.mergeVideolist.add(videolist.get(position));
						}
						viewstub.setVisibility(View.VISIBLE);
						selectFileMergeAdapter.notifyDataSetChanged();
					}
					break;
				case mergemusic:
					myApplication.nowVideoinfo=new File(videolist.get(position).getPath());
					startActivity(new Intent(SelectFieTwoActivity.this, SelectMergeMusicActivity.class));
					finish();
					break;
				default:
					break;
				}
				
			}
		});
	}
	private void initView() {
		TextView textview=(TextView)findViewById(R.id.actionbar_title);
		textview.setText(getString(R.string.selectvedio));
		selectfiletwo_gridview=(GridView)findViewById(R.id.selectfiletwo_gridview);
	}
	public void actionbarBack(View v) {
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only in merge mode; the refresh picks up changes that other screens
		// made to the shared merge list.
		if (selectFileMergeAdapter!=null){
			selectFileMergeAdapter.notifyDataSetChanged();
		}
	}

}
