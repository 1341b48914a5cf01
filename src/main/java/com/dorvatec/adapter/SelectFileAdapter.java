/*
 * Lists video folders as rows with a Glide thumbnail of the entry's VideoInfo path, the last
 * segment of the entry title and its count in parentheses. Rows are recycled through a ViewHolder
 * kept in the view tag.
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
import com.dorvatec.bean.SelectFileObject;
import com.dorvatec.bean.VideoInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import media.video.editor.R;

public class SelectFileAdapter extends BaseAdapter{
	MyApplication myApplication=MyApplication.getIntance();
	ExecutorService executorService=Executors.newFixedThreadPool(3);
	
	Context context;
	List<SelectFileObject> selectfilelist;
	private LayoutInflater mInflater;
	BitmapFactory.Options options;
	
	public SelectFileAdapter(Context context,List<SelectFileObject> selectfilelist){
		this.context=context;
		this.selectfilelist=selectfilelist;
		mInflater=LayoutInflater.from(context);
		options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inInputShareable = true;
        options.inPurgeable = true;
	}
	
	@Override
	public int getCount() {
		return selectfilelist.size();
	}

	@Override
	public Object getItem(int position) {
		return selectfilelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_selectfile, null);
			viewHolder=new ViewHolder();
			viewHolder.item_selectfile_path=(TextView) convertView.findViewById(R.id.item_selectfile_path);
			viewHolder.item_selectfile_count=(TextView) convertView.findViewById(R.id.item_selectfile_count);
			viewHolder.item_selectfile_icon=(ImageView) convertView.findViewById(R.id.item_selectfile_icon);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// getVideoInfo must return non-null, since its path is read straight away.
		VideoInfo videoinfo=selectfilelist.get(position).getVideoInfo();
		Glide.with(context).load(videoinfo.getPath()).placeholder(R.drawable.defalut_video).error(R.drawable.defalut_video).crossFade().into(viewHolder.item_selectfile_icon);
	
		// After trimming, the last character is always dropped, then only text after the last "/"
		// is kept: "/sdcard/DCIM/Camera/" becomes "Camera". An empty title makes substring throw.
		String path=selectfilelist.get(position).getTitle().trim();
		path=path.substring(0, path.length()-1);
		if (path.contains("/")) {
			path=path.substring(path.lastIndexOf("/")+1,path.length());
		}
		viewHolder.item_selectfile_path.setText(path);
		// The count is shown wrapped in parentheses, so 12 shows as "(12)".
		viewHolder.item_selectfile_count.setText("("+selectfilelist.get(position).getCount()+")");
		return convertView;
	}

	class ViewHolder{
		public TextView item_selectfile_path,item_selectfile_count;
		public ImageView item_selectfile_icon;
	}
}
