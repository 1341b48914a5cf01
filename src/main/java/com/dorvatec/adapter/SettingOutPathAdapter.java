/*
 * Adapter that lists the File entries of a list the caller owns, one TextView row per folder, each
 * showing only the folder's own name.
 */
package com.dorvatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import media.video.editor.R;

/**
 * 输出路径选择，一行一个文件夹 output folder browser, one folder name a row
 */
public class SettingOutPathAdapter extends BaseAdapter{
	Context context;
	List<File> filelist;
	private LayoutInflater mInflater;
	
	public SettingOutPathAdapter(Context context,List<File> filelist){
		this.context=context;
		this.filelist=filelist;
		mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return filelist.size();
	}

	@Override
	public Object getItem(int position) {
		return filelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are inflated only when no recycled view is passed; otherwise the TextView holder
		// cached in the tag is reused, which keeps getView cheap while scrolling.
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_settingoutpath, null);
			viewHolder=new ViewHolder();
			viewHolder.item_settingoutpath_name=(TextView) convertView.findViewById(R.id.item_settingoutpath_name);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// getName() gives only the last path segment, e.g. DCIM for /storage/emulated/0/DCIM.
		viewHolder.item_settingoutpath_name.setText(filelist.get(position).getName());
		return convertView;
	}

	class ViewHolder{
		public TextView item_settingoutpath_name;
	}
}
