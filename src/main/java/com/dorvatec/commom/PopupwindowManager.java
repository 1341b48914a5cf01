/*
 * Builds and shows modal popup windows, each centred over a given parent view, for a video editing
 * app. These are confirm dialogs for abandoning an edit and for deleting a saved image or video,
 * an info panel for a saved file, a frame-size list of the clips queued for merging, two spinning
 * progress windows, and a start/end time form for the cutter. Each window is inflated from a
 * layout with a null root, made focusable and shown with showAtLocation. On the "yes" button, the
 * code either runs a caller's callback or edits the shared lists held by the MyApplication
 * singleton. ProgressHandler returns its progress text view and its window so the caller can
 * update and close them.
 */
package com.dorvatec.commom;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatec.activity.MergeVideoActivity;
import com.dorvatec.activity.VideoCutActivity;
import com.dorvatec.adapter.SuccessImageAdapter;
import com.dorvatec.application.MyApplication;
import com.dorvatec.bean.VideoInfo;
import com.dorvatec.widgets.CutRangeSeekBar;

import fastjianlibrary.tool.StringUtils;
import fastjianlibrary.tool.WindowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.video.editor.R;

import video.cutter.LibFfmpeg;

public class PopupwindowManager
{
	/**
	 * Set only by the constructor. Most methods use it to inflate layouts and read strings, but
	 * framesizeSame and success_info use their own Context argument instead.
	 */
	Context context;
	/**
	 * Fetched once when the manager is built. Its mergeVideolist and videoList are read here, and
	 * success_videodelete also removes entries from videoList.
	 */
	MyApplication myApplication=MyApplication.getIntance();
	/**
	 * If user judge whether to abandon current edit action , it will pop window 
	 */
	public void IsAbandonAction(View mainactivityview,MergeVideoActivity.onPopDelete onpDelete)
	{
		// With a null root, the layout's own root layout params are dropped, so the window's size
		// comes only from the WRAP_CONTENT values passed to the PopupWindow constructor.
		View contextView=LayoutInflater.from(context).inflate(R.layout.success_delete, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		// The trailing true makes the window focusable from the start, so it takes key and touch
		// input ahead of the activity below it.
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowManager.LayoutParams.WRAP_CONTENT,  
	            WindowManager.LayoutParams.WRAP_CONTENT, true); 
		TextView success_delete_textview=(TextView)contextView.findViewById(R.id.success_delete_textview);
		success_delete_textview.setText(context.getString(R.string.isabondonaction));
		TextView success_delete_y=(TextView)contextView.findViewById(R.id.success_delete_y);
		TextView success_delete_n=(TextView)contextView.findViewById(R.id.success_delete_n);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		// An empty BitmapDrawable draws nothing; it only gives the window a non-null background.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The window is shown before the listeners are attached, which works because clicks are
		// delivered later on the same UI thread.
		popupWindow.showAtLocation(mainactivityview, Gravity.CENTER, 0, 0);
		success_delete_y.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The caller's callback runs before dismiss, so if it throws, the window stays on
				// screen.
				onpDelete.onDelete();
				popupWindow.dismiss();
			}
		});
		success_delete_n.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
	}
	public PopupwindowManager(Context context)
	{
		this.context=context;
	}
	/**
	 *When combination video ,do not have same frame size,then show this window
	 */
	public void framesizeSame(Context context,View savewindowview)
	{
		// Inflates with the context argument, not the field, so a caller may pass a different
		// Context here.
		View contextView=LayoutInflater.from(context).inflate(R.layout.framesame_layout, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowManager.LayoutParams.WRAP_CONTENT,  
	            WindowManager.LayoutParams.WRAP_CONTENT, true);  
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(savewindowview, Gravity.CENTER, 0, 0);
		LinearLayout framesame_addlinearlayout=(LinearLayout)contextView.findViewById(R.id.framesame_addlinearlayout);
		// Adds one row per clip, in list order. An empty mergeVideolist shows the layout with no
		// rows.
		for(int i=0;i<myApplication.mergeVideolist.size();i++)
		{
			
			VideoInfo videoinfo=myApplication.mergeVideolist.get(i);
			String type=videoinfo.getPath();
			// Keeps the extension with its dot, e.g. "/sd/clip.mp4" gives ".mp4". Each path must
			// contain a dot, because lastIndexOf returns -1 otherwise and substring(-1) throws
			// StringIndexOutOfBoundsException.
			type=type.substring(type.lastIndexOf("."));
	
			View tips_content=LayoutInflater.from(context).inflate(R.layout.tips_content, null);
			TextView tips_content_title=(TextView)tips_content.findViewById(R.id.tips_content_title);
			TextView tips_content_type=(TextView)tips_content.findViewById(R.id.tips_content_type);
			// Title plus extension, e.g. "clip" + ".mp4" shows "clip.mp4".
			tips_content_title.setText(videoinfo.getTitle()+type);
			// Appending "" turns whatever getWHInfo returns into a String for setText.
			tips_content_type.setText(LibFfmpeg.getWHInfo(videoinfo.getPath())+"");
			framesame_addlinearlayout.addView(tips_content);
			
		}
	}
	/**
	 * After save success,user click sure to view a video 's info then show this layout 
	 */
	public void success_info(Context context,View parent,File resultfile)
	{
		// Fills fields with name, size, type, duration, resolution and path, each read from the
		// file or from videoList.
		View contextView =LayoutInflater.from(context).inflate(R.layout.success_info, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowManager.LayoutParams.WRAP_CONTENT,  
	            WindowManager.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		TextView success_info_filename =(TextView)contextView.findViewById(R.id.success_info_filename);
		TextView success_info_time =(TextView)contextView.findViewById(R.id.success_info_time);
		TextView success_info_length =(TextView)contextView.findViewById(R.id.success_info_length);
		TextView success_info_type =(TextView)contextView.findViewById(R.id.success_info_type);
		TextView success_info_resolution =(TextView)contextView.findViewById(R.id.success_info_resolution);
		TextView success_info_savepath =(TextView)contextView.findViewById(R.id.success_info_savepath);
		success_info_filename.setText(resultfile.getName());
		// Bytes become megabytes to two decimals, e.g. 5,242,880 bytes / 1024 / 1024 gives
		// "5.00MB". String.format uses the default locale, so the decimal mark may be a comma.
		success_info_length.setText(context.getString(R.string.size)+" "+String.format("%.2f",resultfile.length()/1024.0/1024.0)+"MB");
		String temppath=resultfile.getPath();
		success_info_savepath.setText(temppath);
		if(temppath.contains("."))
		{
			// Takes the text after the last dot, e.g. "/sd/out.mp4" gives "mp4".
			temppath=temppath.substring(temppath.lastIndexOf(".")+1);
			success_info_type.setText(context.getString(R.string.type)+" "+temppath);
		}
		else
			success_info_type.setText("unknow");
		// The duration comes from the videoList entry with the same path. If no entry matches, or
		// its duration is null or empty, the time view keeps its layout text; if several match,
		// the last one wins.
		for(int i=0;i<myApplication.videoList.size();i++)
		{
			if(resultfile.getPath().equals(myApplication.videoList.get(i).getPath()))
			{
				String time=myApplication.videoList.get(i).getDuration();
				if(time!=null&&!time.isEmpty())
				{
					success_info_time.setText(context.getString(R.string.time)+" "+StringUtils.secsToTime(time));
				}
			}
		}
		// The resolution is read from the file itself through the native library, not from
		// videoList.
		success_info_resolution.setText(context.getString(R.string.resolution)+" "+LibFfmpeg.getWHInfo(resultfile.getPath()));
	
	
	}
	/**
	 *Asks the user to confirm deleting a saved image
	 */
	public void  success_imagedelete(View imageactivityview,SuccessImageAdapter.successDelete successDelete)
	{
		// Reuses the success_delete layout of IsAbandonAction, changing only the prompt text and
		// the callback.
		View contextView=LayoutInflater.from(context).inflate(R.layout.success_delete, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowManager.LayoutParams.WRAP_CONTENT,  
	            WindowManager.LayoutParams.WRAP_CONTENT, true); 
		TextView success_delete_textview=(TextView)contextView.findViewById(R.id.success_delete_textview);
		success_delete_textview.setText(context.getString(R.string.issuredelete));
		TextView success_delete_y=(TextView)contextView.findViewById(R.id.success_delete_y);
		TextView success_delete_n=(TextView)contextView.findViewById(R.id.success_delete_n);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(imageactivityview, Gravity.CENTER, 0, 0);
		success_delete_y.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The callback does the actual removal; this method only asks and then closes the
				// window.
				successDelete.OnDelete();
				popupWindow.dismiss();
			}
		});
		success_delete_n.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
	}
	
	/**
	 * After save a video and click sure ,and got to success fragment 
	 */
	public void  success_videodelete(View videorootview,final File videofile,final TextView t,final LinearLayout l)
	{	
		// Unlike success_imagedelete, the "yes" action is done here: the file is deleted, the
		// caller's two views are hidden and videoList is updated.
		View contextView=LayoutInflater.from(context).inflate(R.layout.success_delete, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowManager.LayoutParams.WRAP_CONTENT,  
	            WindowManager.LayoutParams.WRAP_CONTENT, true); 
		TextView success_delete_textview=(TextView)contextView.findViewById(R.id.success_delete_textview);
		success_delete_textview.setText(context.getString(R.string.issuredelete));
		TextView success_delete_y=(TextView)contextView.findViewById(R.id.success_delete_y);
		TextView success_delete_n=(TextView)contextView.findViewById(R.id.success_delete_n);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(videorootview, Gravity.CENTER, 0, 0);
		success_delete_y.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The boolean result of delete is not checked, so the views are hidden and the
				// list is updated even if the file stays on disk.
				videofile.delete();
				t.setVisibility(View.GONE);
				l.setVisibility(View.GONE);
				// Removes the videoList entries whose path equals the deleted file's path.
				for(int i=0;i<myApplication.videoList.size();i++)//delete the same data in memory
				{
					if(myApplication.videoList.get(i).getPath().equals(videofile.getPath()))
					{
						myApplication.videoList.remove(i);
					}
				}
				// Called once, after the removal loop and before the window closes.
				myApplication.changeDate();
				popupWindow.dismiss();
			}
		});
		success_delete_n.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
	
	}
	/**
	 *Shows a progress window for operations whose percentage can't be reported
	 */
	public PopupWindow ProgressWait(View parent)
	{
		// Gives no percentage; it only shows a spinner and the "saving" text. The window is 120 dp
		// square, converted by WindowUtils.dip2px.
		View contextView=LayoutInflater.from(context).inflate(R.layout.progress_layout, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		PopupWindow ProgressPopupWindow=new PopupWindow(contextView, WindowUtils.dip2px(context, 120),  
	            WindowUtils.dip2px(context, 120), true); 
		ImageView progresslayout_round =(ImageView)contextView.findViewById(R.id.progresslayout_round);
		TextView progresslayout_progress =(TextView)contextView.findViewById(R.id.progresslayout_progress);
		// A new animation is loaded and started for each window, so spinners in different windows
		// run independently.
		Animation animation=AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
		progresslayout_round.startAnimation(animation);
		ProgressPopupWindow.setFocusable(true);
		progresslayout_progress.setText(context.getString(R.string.saveing));
		ProgressPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ProgressPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// No dismiss path is wired here, so the caller owns the returned window and must dismiss
		// it when the work ends.
		return ProgressPopupWindow;
	}
	
   /**
    * return a list data
    * list.get(0) -TextView that shows the percentage of the progress of each frame
    * list.get(1)-popupwindow 
    */
	public List<Object> ProgressHandler(final Thread thread,View parent)
	{
		// Index 0 always holds the TextView and index 1 the PopupWindow, added in that order
		// below.
		final List<Object> list=new ArrayList<Object>(2);
		View contextView=LayoutInflater.from(context).inflate(R.layout.progress_layout, null);
		contextView.setFocusable(true);
		contextView.setFocusableInTouchMode(true);
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowUtils.dip2px(context, 120),  
	            WindowUtils.dip2px(context, 120), true); 
		final LinearLayout progress_layout=(LinearLayout)contextView.findViewById(R.id.progress_layout);
		ImageView progresslayout_round =(ImageView)contextView.findViewById(R.id.progresslayout_round);
		TextView progresslayout_progress =(TextView)contextView.findViewById(R.id.progresslayout_progress);
		Animation animation=AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
		progresslayout_round.startAnimation(animation);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// Because the content view is focusable, key events reach this listener on the root
		// layout. Back asks LibFfmpeg to cancel, and only a return of 0 interrupts the worker and
		// closes the window. onKey fires for both key down and key up, so one press can call
		// cancelProcess twice.
		progress_layout.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean cancel=false;
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					if(LibFfmpeg.cancelProcess()==0)
					{		
						// A null thread is allowed; then only the native process is asked to stop.
						if(thread!=null&&!thread.isInterrupted())
						{
							thread.interrupt();
						}
						popupWindow.dismiss();				
					}
					// Back is consumed whether or not the cancel worked, so a failed cancel leaves
					// the window open. Other keys return false and pass on.
					cancel=true;
				}
				return cancel;
			}
		});
		// The caller writes progress text into this view and later dismisses the window at index
		// 1.
		list.add(progresslayout_progress);
		list.add(popupWindow);
		return list;
	}
	/**
	 * When user use video cutter and want to set time ,then show this layout
	 */
	public void SelectTime(View mainactivityview,String left,String right,String duration,final CutRangeSeekBar<Integer> seekbar)
	{
		// The total duration is parsed as an int in milliseconds, since it is compared with
		// seconds × 1000 below. A non-numeric string throws NumberFormatException before any
		// window is built.
		final int allduration=Integer.valueOf(duration);
		View contextView=LayoutInflater.from(context).inflate(R.layout.selecttime_layout, null);
		final PopupWindow popupWindow=new PopupWindow(contextView, WindowManager.LayoutParams.WRAP_CONTENT,  
	            WindowManager.LayoutParams.WRAP_CONTENT, true);  
		TextView selecttime_cancal=(TextView)contextView.findViewById(R.id.selecttime_cancal);
		TextView selecttime_yes=(TextView)contextView.findViewById(R.id.selecttime_yes);
		final EditText start_hour=(EditText)contextView.findViewById(R.id.start_hour);
		final EditText start_minute=(EditText)contextView.findViewById(R.id.start_minute);
		final EditText start_seconds=(EditText)contextView.findViewById(R.id.start_seconds);
		final EditText end_hour=(EditText)contextView.findViewById(R.id.end_hour);
		final EditText end_minute=(EditText)contextView.findViewById(R.id.end_minute);
		final EditText  end_second=(EditText)contextView.findViewById(R.id.send_second);
		// left and right must look like "HH:MM:SS…": hours are chars 0–1, minutes chars 3–4, and
		// seconds everything after the last colon, e.g. "01:02:03" gives 01, 02, 03.
		start_hour.setText(left.substring(0, 2));
		start_minute.setText(left.substring(3,5));
		start_seconds.setText(left.substring(left.lastIndexOf(":")+1,left.length()));
		end_hour.setText(right.substring(0, 2));
		end_minute.setText(right.substring(3,5));
		end_second.setText(right.substring(right.lastIndexOf(":")+1, right.length()));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(mainactivityview, Gravity.CENTER, 0, 0);
		selecttime_cancal.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
		selecttime_yes.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String starthour_s=start_hour.getText().toString().trim();
				String startminute_s=start_minute.getText().toString().trim();
				String startseconds_s=start_seconds.getText().toString().trim();
				String endhour_s=end_hour.getText().toString().trim();
				String endminute_s=end_minute.getText().toString().trim();
				String endsecond_s=end_second.getText().toString().trim();
				// trim never returns null, so only the empty case matters. A blank field counts as
				// "00".
				if(starthour_s==null||starthour_s.isEmpty())
				{
					starthour_s="00";
				}
				if(startminute_s==null||startminute_s.isEmpty())
				{
					startminute_s="00";
				}
				if(startseconds_s==null||startseconds_s.isEmpty())
				{
					startseconds_s="00";
				}
				if(endhour_s==null||endhour_s.isEmpty())
				{
					endhour_s="00";
				}
				if(endminute_s==null||endminute_s.isEmpty())
				{
					endminute_s="00";
				}
				if(endsecond_s==null||endsecond_s.isEmpty())
				{
					endsecond_s="00";
				}
				// Any non-digit text throws NumberFormatException inside the click handler.
				int starthour_i=Integer.valueOf(starthour_s);
				int startminute_i=Integer.valueOf(startminute_s);
				int startseconds_i=Integer.valueOf(startseconds_s);
				int endhour_i=Integer.valueOf(endhour_s);
				int endminute_i=Integer.valueOf(endminute_s);
				int endsecond_i=Integer.valueOf(endsecond_s);
				// Converted to whole seconds, e.g. 00:01:30 gives 0×3600 + 1×60 + 30 = 90.
				int starttime_i=starthour_i*3600+startminute_i*60+startseconds_i;
				int endtime_i=endhour_i*3600+endminute_i*60+endsecond_i;
				// Compared in milliseconds: an end of 90 s is 90000, rejected only if above
				// allduration. An end equal to the duration passes.
				if(endtime_i*1000>allduration)
				{
					Toast.makeText(context, context.getResources().getString(R.string.endtimemorethanbigtime), Toast.LENGTH_SHORT).show();
				}
				else
					if(endtime_i<starttime_i)
					{
						Toast.makeText(context, context.getResources().getString(R.string.startimemorethanendtime), Toast.LENGTH_SHORT).show();
					}
					else
					{		
						// If the static activity reference is null, the seek bar is left unchanged
						// but the window still closes.
						if(VideoCutActivity.videoCutActivity!=null)
						{
							// The seek bar and useronChange both take milliseconds, so the seconds
							// are multiplied by 1000.
							seekbar.setSelectedMinValue(starttime_i*1000);
							seekbar.setSelectedMaxValue(endtime_i*1000);
							VideoCutActivity.videoCutActivity.useronChange(starttime_i*1000,endtime_i*1000);
						}
						popupWindow.dismiss();
					}
			}
		});
	}
}
