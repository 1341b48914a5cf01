/*
 * Binds a list of Music entries to rows showing name, singer, duration and album art. Rows are
 * recycled through a ViewHolder kept in each view's tag, and every field is reset on each bind.
 */
package com.dorvatec.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatec.bean.Music;
import com.dorvatec.commom.Common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import media.video.editor.R;

public class AddmusicAdapter extends BaseAdapter{
	Context context;
	List<Music> musiclist;
	private LayoutInflater mInflater;
	
	public AddmusicAdapter(Context context,List<Music> musiclist){
		this.context=context;
		this.musiclist=musiclist;
		mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return musiclist.size();
	}

	@Override
	public Object getItem(int position) {
		return musiclist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflate and look up child views only for a new row; recycled rows take their holder from
		// the tag.
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_selectfile_two_me, null);
			viewHolder=new ViewHolder();
			viewHolder.item_selecttwome_musictime=(TextView) convertView.findViewById(R.id.item_selecttwome_musictime);
			viewHolder.item_selecttwome_singer=(TextView) convertView.findViewById(R.id.item_selecttwome_singer);
			viewHolder.item_selecttwome_musicname=(TextView) convertView.findViewById(R.id.item_selecttwome_musicname);
			viewHolder.item_selecttwome_ablums=(ImageView) convertView.findViewById(R.id.item_selecttwome_ablums);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		Music itemmusic=musiclist.get(position);
		viewHolder.item_selecttwome_musicname.setText(itemmusic.getName());
		viewHolder.item_selecttwome_singer.setText(itemmusic.getSinger());
		// The time string is parsed as a millisecond count and formatted mm:ss in UTC so the time
		// zone adds no offset; "185000" shows 03:05, and hours are dropped, so 3725000 shows
		// 02:05.
		if (itemmusic.getTime()!=null&&!itemmusic.getTime().isEmpty()) {
			SimpleDateFormat format=new SimpleDateFormat("mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));//时长不是本地时刻 a duration, not a local time
			viewHolder.item_selecttwome_musictime.setText(format.format(new Date(Long.parseLong(itemmusic.getTime()))));
		}else {
			// Clearing the text keeps a recycled row from showing the previous song's duration.
			viewHolder.item_selecttwome_musictime.setText("");
		}
		// An album id of 0 means no art, so the default image is used.
		if (itemmusic!=null&&itemmusic.getAblumsid()!=0) {
			String imagePath=Common.getAlbumArt(context,itemmusic.getAblumsid());
			// Falls back to the default image when no art path is found or the file is missing.
			if (imagePath!=null&&new File(imagePath).exists()) {
				viewHolder.item_selecttwome_ablums.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			}else{
				viewHolder.item_selecttwome_ablums.setImageResource(R.drawable.defalut_music);
			}
		}else{
			viewHolder.item_selecttwome_ablums.setImageResource(R.drawable.defalut_music);
		}
		return convertView;
	}

	class ViewHolder{
		public TextView item_selecttwome_musictime,item_selecttwome_singer,item_selecttwome_musicname;
		public ImageView item_selecttwome_ablums;
	}
	
}
