/*
 * Runs one of three edits through the native LibFfmpeg library: cutting a video, joining several
 * videos, or cutting an audio clip and mixing it into a video. Each constructor stores its inputs,
 * sets the edit type and at once shows a dialog asking for the output file name. Pressing save
 * builds the output path, refuses a path equal to an input, then starts a worker thread and a
 * progress popup. Workers report through the handler, and a poller thread sends progress every
 * half second while isgetProgress is true. On success the media store is updated and a success
 * screen replaces the activity.
 */
package com.dorvatec.so.use;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatec.activity.SuccessActivity;
import com.dorvatec.application.MyApplication;
import com.dorvatec.commom.MyContacts;
import com.dorvatec.commom.PopupwindowManager;

import fastjianlibrary.tool.FileUtils;
import fastjianlibrary.tool.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import media.video.editor.R;

import video.cutter.LibFfmpeg;

@SuppressLint("HandlerLeak")
public class LibFfmpegSoUse {

	MyApplication myApplication = MyApplication.getIntance();
	PopupWindow ProgressPopupWindow;
	TextView progressTextView;
	/**
	 * Set only by the merge-video constructor; stays null for the other two edit types.
	 */
	List<String> pMediaIns;
	String pAudioIn;
	String pVideoIn;
	String starttime;
	/**
	 * Passed to LibFfmpeg as given; the merge-music constructor stores its pEndTime here.
	 */
	String duration;
	private EditType edittype;
	String pVideoOut;
	Context context;
	Activity activity;
	View activityView;
	private String videotype;
	String videoVolume;
	String audioVolume;
	
	/**
	 * Merge-music setup: pStartTime and pEndTime bound the audio cut, and both volume strings go
	 * unchanged to LibFfmpeg.mergeAudio.
	 */
	public LibFfmpegSoUse(final Context context, Activity activity, final String pAudioIn, final String pStartTime , final String pEndTime, final String pVideoIn, String videoVolume, String audioVolume) {
		this.context = context;
		this.activity = activity;
		this.pAudioIn = pAudioIn;
		this.pVideoIn = pVideoIn;
		this.starttime = pStartTime;
		this.duration = pEndTime;
		this.videoVolume = videoVolume;
		this.audioVolume = audioVolume;
		activityView = activity.getWindow().getDecorView();
		
		edittype = EditType.MERGEMUSIC;
		
		
		SaveFileDialog(activityView, context);
	}
	/**
	 * The activityView argument is not kept; the activity's decor view anchors the dialogs
	 * instead.
	 */
	public LibFfmpegSoUse(Context context,Activity activity,List<String> pMediaIns,View activityView) {
		this.context = context;
		this.activity = activity;
		this.pMediaIns = pMediaIns;
		this.activityView = activity.getWindow().getDecorView();
		edittype = EditType.MERGEVIDIO;
		
		SaveFileDialog(this.activityView,context);
		
	}
	
	public LibFfmpegSoUse(Context context,Activity activity,String path,String starttime ,String duration) {
		this.activity = activity;
		this.context = context;
		pVideoIn = path;
		this.starttime = starttime;
		this.duration = duration;
		activityView = activity.getWindow().getDecorView();
		edittype = EditType.CUT;
		
		SaveFileDialog(activityView,context);
	}
	
	
	/**
	 * Volatile because worker threads clear it while the poller thread reads it in its loop; once
	 * false, the poller's loop ends.
	 */
	private volatile boolean isgetProgress=true;
	
	/**
	 * Output path is the edit type's folder plus tempFileName, for example the cut folder plus
	 * "clip.mp4". An empty file is created if none exists (an IOException is only printed), then
	 * registered with the media store.
	 */
	public void filePrepare(EditType edittype){
		switch (edittype) {
		case CUT:
			pVideoOut = myApplication.CutVideoPath + myApplication.tempFileName;
			break;
		case MERGEMUSIC:
			pVideoOut = myApplication.MergeMusicPath + myApplication.tempFileName;
			break;
		case MERGEVIDIO:
			pVideoOut = myApplication.MergeVideoPath + myApplication.tempFileName;
			break;

		default:
			break;
		}
		
		File file=new File(pVideoOut);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		SystemUtils systemUtils = new SystemUtils(context);
		systemUtils.updateSystemSQL(file.getPath());
	}
	
	
	/**
	 * Builds the modal name dialog and wires its buttons; the file type label is fixed here,
	 * before any job starts.
	 */
	public void SaveFileDialog(View parent,final Context context) {
		View filenameview = LayoutInflater.from(context).inflate(R.layout.dialog_savefilename,null);
		filenameview.setFocusable(true);
		filenameview.setFocusableInTouchMode(true);
		
		final PopupWindow popupWindow = new PopupWindow(filenameview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		final EditText savefilename_edittext=(EditText) filenameview.findViewById(R.id.savefilename_edittext);
		TextView savefilename_save=(TextView) filenameview.findViewById(R.id.savefilename_save);
		TextView savefilename_type=(TextView) filenameview.findViewById(R.id.savefilename_type);
		TextView savefilename_cancal=(TextView) filenameview.findViewById(R.id.savefilename_cancal);
	
		// Cut and merge-music keep the input's extension: "/x/clip.mov" gives "mov"; a path with
		// no dot, and merge-video, fall back to "mp4".
		if (edittype == EditType.MERGEMUSIC || edittype == EditType.CUT) {
			File file= new File(pVideoIn);
			String videopathSuffix = file.getPath();
			if (videopathSuffix.contains(".")) {
				int lastIndexOf = videopathSuffix.lastIndexOf(".")+1;
				videotype = videopathSuffix.substring(lastIndexOf);
				savefilename_type.setText(videotype);
			} else {
				videotype = "mp4";
				savefilename_type.setText("mp4");
			}
		}else {
			videotype = "mp4";
			savefilename_type.setText("mp4");
		}
		
		savefilename_cancal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		savefilename_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Thread thread = null;
				// The typed name is trimmed and the type appended, so " clip " with "mov" becomes
				// "clip.mov".
				myApplication.tempFileName = savefilename_edittext.getText().toString().trim() + "." +videotype;
				filePrepare(edittype);
				// No single input means merge-video, so the output is checked against each listed
				// input; returning here leaves the dialog open for a new name.
				if (pVideoIn == null || pVideoIn.isEmpty()) {
					for (int i = 0; i < pMediaIns.size(); i++) {
						if (pMediaIns.get(i).equals(pVideoOut)) {
							Toast.makeText(activity, activity.getString(R.string.isexistpleaserename), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}else {
					if (pVideoIn.equals(pVideoOut)) {
						Toast.makeText(activity, activity.getString(R.string.isexistpleaserename), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Closed only after the name passed, so a rejected name can be edited in place.
				popupWindow.dismiss();
				PopupwindowManager popupwindowManager = new PopupwindowManager(context);
				switch (edittype) {
				case CUT:
					thread = VideoCut(pVideoIn, pVideoOut, starttime , duration);
					List<Object> ProgressList = popupwindowManager.ProgressHandler(thread,activityView);
					progressTextView = (TextView) ProgressList.get(0);
					ProgressPopupWindow = (PopupWindow) ProgressList.get(1);
					break;
				case MERGEVIDIO:
					thread = MergeVideo(videotype);
					List<Object> ProgressList2 = popupwindowManager.ProgressHandler(thread,activityView);
					progressTextView = (TextView) ProgressList2.get(0);
					ProgressPopupWindow = (PopupWindow) ProgressList2.get(1);
					break;
				case MERGEMUSIC:
					// The progress popup is built before MergeMusic starts, so a failed audio cut
					// (message 4) finds ProgressPopupWindow set; thread is still null at this
					// point.
					List<Object> ProgressList3 = popupwindowManager.ProgressHandler(thread,activityView);
					 progressTextView = (TextView) ProgressList3.get(0);
					 ProgressPopupWindow = (PopupWindow) ProgressList3.get(1);
					 MergeMusic(thread,pAudioIn, starttime, duration);
					break;

				default:
					break;
				}
			}
		});
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Concatenates all listed inputs into the temp file named by videotype. Result 0 copies it to
	 * pVideoOut, clears mergeVideolist and sends 0; 1000000 sends 5; any other nonzero code sends
	 * 7. The progress poller starts after the worker.
	 */
	public Thread MergeVideo(final String videotype){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String[] pmediapaths = new String[pMediaIns.size()];
				for (int i = 0; i < pMediaIns.size(); i++) {
					pmediapaths[i] = pMediaIns.get(i);
				}
				int concat = LibFfmpeg.concat(pmediapaths, MyContacts.TEMPVEDIO+"."+videotype,"10");
				// Cleared before the copy, so the poller stops once the library call returns.
				isgetProgress = false;
				if (concat == 0) {
					copyTempVideo();
					Message msg = new Message();
					msg.what = 0;
					myApplication.mergeVideolist.clear();
					handler.sendMessage(msg);
				}
				if (concat == 1000000) {
					handler.obtainMessage(5).sendToTarget();
				} else if (concat != 0) {
					handler.obtainMessage(7).sendToTarget();
				}
				
			}
		});
		thread.start();
		getProgressRunableThread();
		return thread;
	}
	
	
	/**
	 * First stage only: cuts the audio into TEMPMUSIC, then message 3 starts the mix on a new
	 * thread, while a failed cut sends 4. No poller runs during this stage.
	 */
	public void MergeMusic(Thread thread,final String pAudioIn,final String pStartTime, final String pEndTime){
		Thread thread2 = new Thread(new Runnable() {
			@Override
			public void run() {
				int cut = LibFfmpeg.cut(pAudioIn, MyContacts.TEMPMUSIC, pStartTime, pEndTime);
				if (cut == 0) {
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}else {
					Message.obtain(handler, 4).sendToTarget();
				}
			}
		});
		thread2.start();
	}
	
	/**
	 * Writes straight to the chosen path with no temp file; 0 sends 0 and any other code sends 7.
	 */
	public Thread VideoCut(final String nowpath , final String newpath, final String starttime, final String duration) {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int result = LibFfmpeg.cutWithCodec(nowpath, newpath, starttime, duration);
				isgetProgress = false;
				if (result == 0) {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					handler.obtainMessage(7).sendToTarget();
				}
			}
		});
		thread.start();
		getProgressRunableThread();
		return thread;
	}
	
	Runnable getProgressRunnable = new Runnable() {
		public void run() {
			// Resets the library's progress before the loop starts, so earlier readings are not
			// reused.
			LibFfmpeg.resetProgress();
			while (isgetProgress) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = LibFfmpeg.getProgress();
				handler.sendMessage(msg);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	public void getProgressRunableThread(){
		new Thread(getProgressRunnable).start();
	}
	/** 合并结果从临时文件复制到保存位置，在工作线程里 copies the merge result from the temp file to the saved one, on the job's thread */
	private void copyTempVideo() {
		FileUtils fileUtils = new FileUtils();
		// The temp name must be built exactly as in concat and mergeAudio, from the same
		// videotype, or the copy reads the wrong file.
		File tempvideofile = new File(MyContacts.TEMPVEDIO+"."+videotype);
		fileUtils.copyFile(tempvideofile, new File(pVideoOut));
		// The temp file is deleted after each copy, so the next job starts without it.
		tempvideofile.delete();
	}
	// 0: finished, 1: progress update, 3: audio cut done, 4-7: errors
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Registers the finished file, marks it as the current video, opens the success
				// screen in a new task and closes the editing activity.
				SystemUtils systemUtils = new SystemUtils(context);
				systemUtils.updateSystemSQL(pVideoOut);
				
				myApplication.nowVideoinfo = new File(pVideoOut);
				myApplication.haveNewVideoChange();
				Intent successIntent = new Intent(context, SuccessActivity.class);
				successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(successIntent);
				activity.finish();
				break;
			case 1:
				if (progressTextView != null) {
					String progressvalue = msg.obj+"";
					if (progressvalue.length() > 0) {
						// Keeps the text after the last comma: "3,42" shows "42%"; with no comma
						// lastIndexOf gives -1, so the whole text is shown.
						progressvalue = progressvalue.substring(progressvalue.lastIndexOf(",")+1)+"%";
						progressTextView.setText(progressvalue);
					}else {
						progressTextView.setText("0%");
					}
				}
				break;
				
			case 3:
				// The mix runs off the handler's thread and writes to the same temp file that
				// copyTempVideo later reads.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int resultMergeAudio = LibFfmpeg.mergeAudio(pVideoIn, MyContacts.TEMPMUSIC, MyContacts.TEMPVEDIO+"."+videotype, videoVolume, audioVolume);
						// Code 1000000 sends only message 6; the check below keeps it from also
						// sending 7.
						if (resultMergeAudio == 1000000) {
							handler.obtainMessage(6).sendToTarget();
						}
						
						isgetProgress = false;
						if (resultMergeAudio == 0) {
							copyTempVideo();
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						} else if (resultMergeAudio != 1000000) {
							handler.obtainMessage(7).sendToTarget();
						}
					}
				}).start();
				// A fresh poller is started for the mix stage, which is the only part of
				// merge-music that reports progress.
				getProgressRunableThread();
				break;
				
			case 4:
				// Messages 4 to 6 each close the progress popup and show a long toast with the
				// reason.
				ProgressPopupWindow.dismiss();
				Toast.makeText(activity,context.getString(R.string.notsupportaudio), Toast.LENGTH_LONG).show();
				break;
			case 5:
				ProgressPopupWindow.dismiss();
				Toast.makeText(activity,context.getString(R.string.allinputmusthave), Toast.LENGTH_LONG).show();
				break;
			case 6:
				ProgressPopupWindow.dismiss();
				Toast.makeText(activity,context.getString(R.string.thevideomusthavetheaudiostream), Toast.LENGTH_LONG).show();
				break;
			case 7://失败；已取消的不再提示 failed; nothing more to say when the user cancelled
				if (ProgressPopupWindow.isShowing()) {
					ProgressPopupWindow.dismiss();
					Toast.makeText(activity,context.getString(R.string.editfailed), Toast.LENGTH_LONG).show();
				}
				break;
			}
		};
	};
	/**
	 * Picks the output folder in filePrepare and the job started when save is pressed.
	 */
	public enum EditType {
		CUT , MERGEMUSIC, MERGEVIDIO;
	}
}
