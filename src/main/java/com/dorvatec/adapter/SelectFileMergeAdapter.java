/*
 * Adapter that shows a thumbnail for each VideoInfo in a list the caller owns; the list is held by
 * reference, so changes to it appear once notifyDataSetChanged is called.
 */
package com.dorvatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorvatec.bean.VideoInfo;

import java.util.List;

import media.video.editor.R;

/**
 * 合并视频底部已选视频缩略图 thumbnails of the videos chosen for merging (bottom tray)
 */
public class SelectFileMergeAdapter extends BaseAdapter{
	Context context;
	List<VideoInfo> videolist;
	private LayoutInflater mInflater;
	
	public SelectFileMergeAdapter(Context context,List<VideoInfo> videolist){
		this.context=context;
		this.videolist=videolist;
		mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return videolist.size();
	}

	@Override
	public Object getItem(int position) {
		return videolist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated, and its ImageView cached in a ViewHolder tag, only when no recycled
		// view is given; recycled rows reuse that holder.
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_selectfile_merge, null);
			viewHolder=new ViewHolder();
			viewHolder.item_selectfile_merge_image=(ImageView) convertView.findViewById(R.id.item_selectfile_merge_image);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		VideoInfo videoinfo=videolist.get(position);
		// Glide loads a frame from the video path; the default video drawable shows while loading
		// and when the file can't be decoded.
		Glide.with(context).load(videoinfo.getPath()).placeholder(R.drawable.defalut_video).error(R.drawable.defalut_video).crossFade().into(viewHolder.item_selectfile_merge_image);
		return convertView;
	}

	class ViewHolder{
		public ImageView item_selectfile_merge_image;
	}
}
