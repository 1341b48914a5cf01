/*
 * Plain holder for one video's media details, all kept as strings; it is Serializable, so an
 * instance can be put in an Intent extra or a Bundle.
 */
package com.dorvatec.bean;

import java.io.Serializable;

public class VideoInfo implements Serializable{
	String path;//路径 path
	/**
	 * Stored as text, so it must be parsed to a number before any arithmetic.
	 */
	String duration;//时长，毫秒 duration in ms
	String title;//标题（不带后缀） title without extension
	String filename;//文件名 file name
	String date;//修改时间，秒 date modified in seconds
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	@Override
	public String toString() {
		// Lists all five fields, for logs.
		return "VideoInfo [path=" + path + ", duration=" + duration
				+ ", title=" + title + ", filename=" + filename + ", date="
				+ date + "]";
	}
}
