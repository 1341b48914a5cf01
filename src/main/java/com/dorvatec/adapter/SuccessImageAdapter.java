/*
 * Shows a list of files, one row each, with the file name, a decoded thumbnail and a
 * size-and-dimensions line, plus delete, share and open actions. getView binds the name and click
 * handlers at once. It then hands the slow work (reading the size, asking LibFfmpeg for the
 * width/height text, decoding the bitmap) to a two-thread pool. The worker packs its results into
 * a Message for the handler, which writes them into the row's views. The image view's tag holds
 * the file the row currently shows, so a result that arrives after the row was recycled is
 * dropped. Deleting goes through PopupwindowManager, which is handed a successDelete callback that
 * removes the file from disk and from the list, then hides the path label once the list is empty.
 */
package com.dorvatec.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatec.commom.PopupwindowManager;

import fastjianlibrary.tool.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import media.video.editor.R;

import video.cutter.LibFfmpeg;

public class SuccessImageAdapter extends BaseAdapter{
	
	 /**
	  * Callback handed to PopupwindowManager.success_imagedelete; the removal itself lives in
	  * OnDelete.
	  */
	 public interface successDelete{
		 public void OnDelete();
	 }
	 
	 Context context;
	 /**
	  * The caller's list is held by reference, so deletions made here change the caller's list
	  * too.
	  */
	 List<File> list;
	 /**
	  * Two worker threads run the thumbnail tasks; further submissions wait in the pool's queue.
	  */
	 public ExecutorService executorService = Executors.newFixedThreadPool(2);
	 private LayoutInflater mInflater;
	 /**
	  * Shown while files remain and set to GONE when the last one is deleted.
	  */
	 TextView success_imagepath_text;
	 
	 public SuccessImageAdapter(Context context,List<File> list,TextView success_imagepath_text){
		 this.context=context;
		 this.list=list;
		 this.success_imagepath_text=success_imagepath_text;
		 mInflater = LayoutInflater.from(context);
	 }
	 
	 @Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder vi;

        if (convertView == null) {
           
            convertView = mInflater.inflate(R.layout.item_success, null);
            vi = new ViewHolder();
            
            vi.item_success_share=(ImageView) convertView.findViewById(R.id.item_success_share);
            vi.item_success_delete=(ImageView) convertView.findViewById(R.id.item_success_delete);
            
            vi.item_success_info=(TextView) convertView.findViewById(R.id.item_success_info);
            vi.item_success_image=(ImageView) convertView.findViewById(R.id.item_success_image);
            vi.item_success_title=(TextView) convertView.findViewById(R.id.item_success_title);
           
            convertView.setTag(vi);
           
        } else {
            vi = (ViewHolder) convertView.getTag();
        }
        
        final File file = list.get(position);
        vi.item_success_title.setText(""+file.getName());
        vi.item_success_image.setTag(file);//这一行现在显示的文件 the file this row shows now
        
        //删除
        vi.item_success_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupwindowManager popupwindowManager = new PopupwindowManager(context);
				successDelete successDelete = new successDelete() {
					
					@Override
					public void OnDelete() {
						// The file is removed from disk first, then from the list at the position
						// captured when this row was bound.
						file.delete();
				        list.remove(position);
				        if (list.size() == 0) {
				        	success_imagepath_text.setVisibility(View.GONE);
						} else {
							success_imagepath_text.setVisibility(View.VISIBLE);
						}
						// Rebinds every visible row so positions and the empty state match the
						// shortened list.
						notifyDataSetChanged();
					}
				};
				popupwindowManager.success_imagedelete(v, successDelete);
			}
		});
        //分享
        vi.item_success_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent share_intent = new Intent(); 
		        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为 
		        share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); 
		        share_intent.setType("image/jpeg");//设置分享内容的类型 
		        // NEW_TASK lets startActivity work when context is not an Activity.
		        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		        //创建分享的Dialog 
		        context.startActivity(Intent.createChooser(share_intent, "share image"));
			}
		});
        
        vi.item_success_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtils systemUtils = new SystemUtils(context);
				systemUtils.IntentStartType(context, file);
			}
		});
        
        // Runs on every bind, including recycled rows, so one row can have several tasks in
        // flight.
        executorService.submit(new Runnable() {
			
        	@Override
			public void run() {
				// Example: a 2048-byte file gives "2.00KB   ", and the width/height text is
				// appended to it.
				String info=String.format("%.2f", file.length() / 1024.0)+ "KB   ";
	    		String wh=LibFfmpeg.getWHInfo(file.getPath());
	    		info=info+wh;
	    		List<Object> oblist = new ArrayList<Object>();
	    		oblist.add(BitmapFactory.decodeFile(file.getPath()));
	    		oblist.add(vi.item_success_image);
	    		oblist.add(info);
	    		oblist.add(vi.item_success_info);
	    		oblist.add(file);
	    		// The handler reads these by index (bitmap, image view, info, text view, file), so
	    		// the order must stay fixed.
	    		Message.obtain(handler, 1, oblist).sendToTarget();
			}
		});
        return convertView;
	}
	 
	 class ViewHolder {
	        public ImageView item_success_image,item_success_delete,item_success_share;
	        public TextView item_success_info,item_success_title;
	    }
	 
	 /**
	  * Created during construction, so it posts to the looper of the thread that built the
	  * adapter.
	  */
	 Handler handler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					case 1:
						final List<Object> list = (List<Object>)msg.obj;
			    		Bitmap bitmap = (Bitmap)list.get(0);
			    		final ImageView image = (ImageView)list.get(1);
			    		final String temp = (String)list.get(2);
			    		final TextView textview = (TextView)list.get(3);
			    		// Reference comparison: it holds only while the tag is the same File
			    		// instance sent to the worker, which a rebind of the same list entry
			    		// keeps.
			    		if (image.getTag() == list.get(4)) {//行已复用给别的文件时丢弃 dropped when the row was reused for another file
			    			textview.setText(temp);
			    			image.setImageBitmap(bitmap);
			    		}
					break;
				}
			}
		};
	    		
}
