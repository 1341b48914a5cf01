/*
 * Plays the current video (nowVideoinfo) in the edit screen, and on each tap of the capture button
 * saves the frame at the player's position as a JPEG in PRINTSCREEN_PATH. Each saved file is
 * appended to myApplication.successImagelist and its path passed to SystemUtils.updateSystemSQL.
 * The confirm button sets isSavePicture and moves on to SuccessActivity.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import fastjianlibrary.tool.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import media.video.editor.R;

/**
 * 视频截屏：播放视频，截取当前帧保存为jpg
 * Capture frames: play the video and save the frame at the current position as a JPEG.
 */
public class PrintsScreenActivity extends BaseEditActivity {

	View printsscreen_capture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addsetContentView(R.layout.printsscreen_activity);
		setMyTitle(getString(R.string.capture));
		
		/** 截取当前帧 **/
		printsscreen_capture=findViewById(R.id.printsscreen_capture);
		printsscreen_capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture();
			}
		});
		
		/** 完成，去结果界面 **/
		baseedit_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myApplication.isSavePicture=true;
				startActivity(new Intent(PrintsScreenActivity.this, SuccessActivity.class));
				finish();
			}
		});
	}
	
	/**
	 * 保存当前位置的帧 saves the frame at the player's position
	 */
	private void capture() {
		// Falls back to 0, the video's first frame, when there is no player or getCurrentPosition
		// throws in the player's current state.
		int position=0;//毫秒 ms
		try {
			if (mediaPlayer!=null) {
				position=mediaPlayer.getCurrentPosition();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		Bitmap bitmap=null;
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		try {
			retriever.setDataSource(myApplication.nowVideoinfo.getPath());
			// getFrameAtTime takes microseconds, so the ms position is multiplied by 1000L; the
			// long literal keeps positions past about 35.8 minutes from overflowing int.
			// OPTION_CLOSEST asks for the frame nearest that time rather than a nearby key frame.
			bitmap=retriever.getFrameAtTime(position*1000L, MediaMetadataRetriever.OPTION_CLOSEST);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// Ignore failures while cleaning up.
			}
		}
		if (bitmap==null) {
			Toast.makeText(this, "Capture failed", Toast.LENGTH_SHORT).show();
			return;
		}
		
		File dir=new File(myApplication.PRINTSCREEN_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File picture=newPictureFile(dir, position);
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(picture);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Capture failed", Toast.LENGTH_SHORT).show();
			return;
		} finally {
			if (fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Recycled in finally so the pixels are freed whether the write succeeded or failed;
			// the bitmap is not used after this.
			bitmap.recycle();
		}
		
		myApplication.successImagelist.add(picture);
		new SystemUtils(this).updateSystemSQL(picture.getPath());
		Toast.makeText(this, getString(R.string.picturesavepath)+picture.getPath(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 视频名_时分秒_毫秒.jpg，同名时加序号
	 * title_HHmmss_ms.jpg of the video position, numbered when it exists already
	 */
	private File newPictureFile(File dir, int position) {
		String name=myApplication.nowVideoinfo.getName();
		if (name.contains(".")) {
			name=name.substring(0, name.lastIndexOf("."));
		}
		int seconds=position/1000;
		// Example: name clip.mp4 and position 3725042 ms give seconds 3725, so the base is
		// clip_010205_042; hours are not wrapped at 24.
		String base=String.format(Locale.US, "%s_%02d%02d%02d_%03d", name, seconds/3600, seconds/60%60, seconds%60, position%1000);
		File file=new File(dir, base+".jpg");
		// A taken name gets _1, _2 and so on appended until a free one is found, so earlier
		// captures are not overwritten.
		for (int i=1; file.exists(); i++) {
			file=new File(dir, base+"_"+i+".jpg");
		}
		return file;
	}
}
