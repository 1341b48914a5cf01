/*
 * Gathers the video editor's shared constants: task and path selector enums, intent keys, output
 * folders, temp file paths, handler message codes and preference file names. Interface fields are
 * implicitly public static final, so each path is computed once when the interface is first
 * initialized.
 */
package com.dorvatec.commom;

import android.os.Environment;

import java.io.File;

public interface MyContacts {
	
	
	//方法的参数，主要用于判断
	public static enum SELECTTASK
	{
		vediocut,//视频裁剪
		printsrceen,//视频截屏
		mergevedio,//视频合成
		mergemusic//视频配音乐
	};
	//选择完路径后 操作视频的路径 即视频路径
	public static enum SELECTPATH
	{
		cut,
		printsrceen,
		mergevedio,
		mergemusic;
	}

	
	//选择视频路径后回传的key
	String SelectFilePath = "selectfilepath000";
	String MergeMusicFLAG = "mergemusicFlag";
	
	/**
	 * Later paths concatenate this one, and static fields initialize in textual order, so it must
	 * stay first; if storage were /sdcard, capture would be /sdcard/-MiVideoEditor/capture/.
	 */
	public static String AppPATH = Environment.getExternalStorageDirectory() + File.separator + "-MiVideoEditor" + File.separator;
	//默认截屏的路径
	public static String Default_PRINTSCREEN_PATH =  AppPATH + "capture" + File.separator;
	//默认视频剪切路径
	public static String Default_CutVideoPath = AppPATH + "clip" + File.separator;
	//默认视频合并配音路径
	public static String Default_MergeMusicPath = AppPATH + "mergesound" + File.separator;
	//默认视频合并视频路径
	public static String Default_MergeVideoPath = AppPATH + "mergevideo" + File.separator;
	
	//temp
	public static String TEMPPath = AppPATH + "temp" + File.separator;
	/**
	 * Unlike the folder constants this names a single file, with no trailing separator.
	 */
	public static String TEMPMUSIC = TEMPPath + "temp.mp3";
	/**
	 * This temp video path carries no file extension.
	 */
	public static String TEMPVEDIO = TEMPPath + "tempvideo";
	
	//视频显示播放暂停按钮的时间
	int playbuttondimissTime = 1500;
	
	/**
	 * Used as a message code, so it must differ from NowProgress.
	 */
	int VideoShowPlayOrPause = 4884;
	
	//handled msg
	int NowProgress = 1312;
	
	//存储数据的文件
	String sharepreference_cut="sharepreference_cut";
	/**
	 * Each operation has its own preferences file name, so their stored settings stay apart.
	 */
	String sharepreference_printscreen = "sharepreference_printscreen";
	String sharepreference_mergevideo="sharepreference_mergevideo";
	String sharepreference_mergemusic="sharepreference_mergemusic";
}
