/*
 * Binds a list of video records to list rows, each showing a Glide-loaded thumbnail from the
 * video's path, the date formatted as yyyy/MM/dd and the duration as text. getView inflates a row
 * once, caches its child views in a ViewHolder stored as the row's tag, and refills those views
 * when the list recycles the row.
 */
package com.dorvatec.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvatec.application.MyApplication;
import com.dorvatec.bean.VideoInfo;

import fastjianlibrary.tool.StringUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import media.video.editor.R;

public class SelectFileTwoAdapter extends BaseAdapter{
	MyApplication myApplication=MyApplication.getIntance();
	ExecutorService executorService=Executors.newFixedThreadPool(3);
	
	Context context;
	List<VideoInfo> videolist;
	private LayoutInflater mInflater;
	BitmapFactory.Options options;
	
	public SelectFileTwoAdapter(Context context,List<VideoInfo> videolist){
		this.context=context;
		// Only the reference is stored, so getCount and getItem always read the caller's current
		// list.
		this.videolist=videolist;
		mInflater=LayoutInflater.from(context);
		options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inInputShareable = true;
        options.inPurgeable = true;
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
		// The id is the position, so it changes when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_selectfile_two, null);
			viewHolder=new ViewHolder();
			viewHolder.item_selectfile_two_imageview=(ImageView) convertView.findViewById(R.id.item_selectfile_two_imageview);
			viewHolder.item_selectfile_two_time=(TextView) convertView.findViewById(R.id.item_selectfile_two_time);
			viewHolder.item_selectfile_two_date=(TextView) convertView.findViewById(R.id.item_selectfile_two_date);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		VideoInfo videoinfo=videolist.get(position);
		// The default video drawable shows while loading and also when loading fails.
		Glide.with(context).load(videoinfo.getPath()).placeholder(R.drawable.defalut_video).error(R.drawable.defalut_video).crossFade().into(viewHolder.item_selectfile_two_imageview);
	
		String date=videolist.get(position).getDate();
		// The date is held as a numeric string; Long.valueOf throws NumberFormatException if it is
		// null or not a number.
		viewHolder.item_selectfile_two_date.setText(StringUtils.timelong2date(Long.valueOf(date),"yyyy/MM/dd"));
		// The duration is turned into a string because secsToTime takes text.
		viewHolder.item_selectfile_two_time.setText(StringUtils.secsToTime(videolist.get(position).getDuration()+""));
		return convertView;
	}

	class ViewHolder{
		public ImageView item_selectfile_two_imageview;
		public TextView item_selectfile_two_date;
		public TextView item_selectfile_two_time;
	}
}
