/*
 * Holds the descriptive data for one song as a serializable bean: ten fields, each with a plain
 * getter and setter, and a toString that prints them all. Nothing is validated or derived; every
 * value is exactly what a caller last set.
 */
package com.dorvatec.bean;

import java.io.Serializable;

/**
 * Implementing Serializable lets an instance be written out whole, for example to pass a song
 * between components; all ten fields are serialized because none is transient.
 */
public class Music implements Serializable{
	 /**
	  * The fields have no access modifier, so code in the same package can read and write them
	  * directly without going through the setters.
	  */
	 int id;//加载后在加顺序
	 int ablumsid;//专辑索引
	 int islove;//是否喜欢
	 String path;//路径
	 String name;//歌名
	 String pinyinhead;//拼音首字母
	 String singer;//歌手
	 String ablums;//专辑名
	 /**
	  * Duration is kept as text rather than a number, so any formatting is up to whoever sets it.
	  */
	 String time;//时间
	 String lrcname;//歌词名称
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getAblumsid() {
		return ablumsid;
	}
	public void setAblumsid(int ablumsid) {
		this.ablumsid = ablumsid;
	}
	public int getIslove() {
		return islove;
	}
	public void setIslove(int islove) {
		this.islove = islove;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPinyinhead() {
		return pinyinhead;
	}
	public void setPinyinhead(String pinyinhead) {
		this.pinyinhead = pinyinhead;
	}
	public String getSinger() {
		return singer;
	}
	public void setSinger(String singer) {
		this.singer = singer;
	}
	public String getAblums() {
		return ablums;
	}
	public void setAblums(String ablums) {
		this.ablums = ablums;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getLrcname() {
		return lrcname;
	}
	public void setLrcname(String lrcname) {
		this.lrcname = lrcname;
	}
	@Override
	public String toString() {
		// Builds one line with every field in declaration order; null strings appear as the text
		// null.
		return "Music [id=" + id + ", ablumsid=" + ablumsid + ", islove="
				+ islove + ", path=" + path + ", name=" + name + ", pinyinhead="
				+ pinyinhead + ", singer=" + singer + ", ablums=" + ablums
				+ ", time=" + time + ", lrcname=" + lrcname + "]";
	}
}
