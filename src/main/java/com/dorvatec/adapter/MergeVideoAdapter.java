/*
 * Shows a strip of thumbnails for merging videos. The first and last positions always show an add
 * tile, while middle positions load their path string with Glide. The first element of
 * positionlist marks the selected index, which gets a stroke background unless it is one of the
 * two end tiles.
 */
package com.dorvatec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import media.video.editor.R;

public class MergeVideoAdapter extends BaseAdapter{
	Context context;
	List<String> bitmaplist;
	List<Integer> positionlist;
	private LayoutInflater mInflater;
	
	public MergeVideoAdapter(Context context,List<String> bitmaplist,List<Integer> positionlist){
		this.context=context;
		this.bitmaplist=bitmaplist;
		this.positionlist=positionlist;
		mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return bitmaplist.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmaplist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_mergevideo, null);
			viewHolder=new ViewHolder();
			viewHolder.item_mergevideo_bgstoke=(LinearLayout) convertView.findViewById(R.id.item_mergevideo_bgstoke);
			viewHolder.item_imageview=(ImageView) convertView.findViewById(R.id.item_imageview);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		// End slots show the add tile whatever string sits at that index.
		if (position==0||position==bitmaplist.size()-1) {
			viewHolder.item_imageview.setImageResource(R.drawable.item_mergevideo_add);
		}else {
			Glide.with(context).load(bitmaplist.get(position)).placeholder(R.drawable.defalut_video).error(R.drawable.defalut_video).crossFade().into(viewHolder.item_imageview);
		}
		 // positionlist must hold at least one element, or get(0) throws; the Integer is unboxed
		 // before the comparison.
		 if (positionlist.get(0)==position&&position!=0&&position!=bitmaplist.size()-1) {
			 viewHolder.item_mergevideo_bgstoke.setBackgroundResource(R.drawable.mergevideo_stoke);
		}else {
			// A transparent background clears the stroke left on a recycled row.
			viewHolder.item_mergevideo_bgstoke.setBackgroundColor(Color.argb(0, 255, 255, 255));
		}
		return convertView;
	}

	class ViewHolder{
		public LinearLayout item_mergevideo_bgstoke;
		public ImageView item_imageview;
	}
}
