package com.dorvatec.bean;

/**
 * 选择文件界面的一个文件夹 one folder of the select file screen
 */
public class SelectFileObject {
	String title;//文件夹路径 folder path, ends with "/"
	int count;//视频数 number of videos in it
	VideoInfo videoInfo;//封面视频 the video shown as its cover
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public VideoInfo getVideoInfo() {
		return videoInfo;
	}
	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}
}
