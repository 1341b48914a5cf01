/*
 * Holds app-wide state through a static instance: scanned video and music lists with their derived
 * folder lists, the chosen task, output folder paths, the screenshot list and one shared
 * MediaPlayer. onCreate sets the static instance, which getIntance returns and several methods
 * read through. The media lists come from MediaStore queries. Each folder list is built by cutting
 * every path after its last slash, and the index-based lookups expect it to stay parallel to its
 * media list. Playback either loads nowVideoinfo once or steps through mergeVideolist, moving on
 * at each completion. Both setups release any earlier player before creating a new one.
 */
package com.dorvatec.application;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.dorvatec.activity.MergeVideoActivity;
import com.dorvatec.bean.Music;
import com.dorvatec.bean.VideoInfo;
import com.dorvatec.commom.Common;
import com.dorvatec.commom.MyContacts;

import fastjianlibrary.tool.SharepreferenceManager;
import fastjianlibrary.tool.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import media.video.editor.R;

public class MyApplication extends Application {
	
	/**
	 * Set in onCreate; the lookup methods that go through it depend on it being set.
	 */
	public static MyApplication myApplication = null;
	
	public List<Music> musiclist = new ArrayList<Music>();//所有歌曲
	public List<String> musicMainPathList = new ArrayList<String>();//所有歌曲主目录地址列表
	public List<VideoInfo> videoList = new ArrayList<VideoInfo>();//所有视频
	/**
	 * getVideoInfoFromMainPath reads videoList at the index it finds here, so the two lists must
	 * keep the same order.
	 */
	public List<String> videoMainPathList = new ArrayList<String>();//所有视频主目录地址列表，用于查找文件
	
	public MyContacts.SELECTTASK selecttask=MyContacts.SELECTTASK.vediocut;//保存选择了那个任务
	public MyContacts.SELECTPATH selectpath;//选择加入歌曲和视频
	
	public MediaPlayer mediaPlayer;//播放器
	public File nowVideoinfo;//当前视频信息
	public Music nowMusic;//当前歌曲信息
	
	//合并视频播放所需
	public List<VideoInfo> mergeVideolist = new ArrayList<VideoInfo>();
	/**
	 * Index in mergeVideolist of the clip now loaded; initMergeMediaPlayer resets it to 0 and it
	 * wraps back to 0 past the end.
	 */
	public int mergeVideoPosition = 0;
	
	public int ScreenWidth=0;//屏幕宽度
	public String tempFileName;//视频操作（剪切成别的格式、添加音频）具体的文件名，这里是保存名
	
	public String PRINTSCREEN_PATH;//截图保存路径
	public String CutVideoPath;//剪切保存路径
	public String MergeMusicPath;//视频添加音频保存路径
	public String MergeVideoPath;//合并视频保存路径
	
	public boolean isAddStart=false;//视频任务是否已经开始
	
	public boolean isSavePicture=false;//是否发生截屏保存
	
	public Handler handler = new Handler();
	
	public List<File> successImagelist = new ArrayList<File>();//成功截图列表
	
	@Override
	public void onCreate() {
		super.onCreate();
		myApplication = this;
	}
	
	/**
	 * Stored preferences override the defaults; the four path fields stay null until this has run.
	 */
	public void initPath(Context context){
		SharepreferenceManager sharepreferenceManager=SharepreferenceManager.getIntance(context);
		PRINTSCREEN_PATH = sharepreferenceManager.getString(MyContacts.sharepreference_printscreen, MyContacts.Default_PRINTSCREEN_PATH);
		CutVideoPath = sharepreferenceManager.getString(MyContacts.sharepreference_cut, MyContacts.Default_CutVideoPath);
		MergeMusicPath = sharepreferenceManager.getString(MyContacts.sharepreference_mergemusic, MyContacts.Default_MergeMusicPath);
		MergeVideoPath = sharepreferenceManager.getString(MyContacts.sharepreference_mergevideo, MyContacts.Default_MergeVideoPath);
	}
	
	/**
     * 返回MyApplication实例
     * 
     * @return
     */
    public static MyApplication getIntance()
    {
        // A new instance is built only if onCreate has not yet set the field.
        if (null == myApplication)
        {
            myApplication = new MyApplication();
        }
        return myApplication;
    }
    
    //根据videopath获得videoinfo
    public VideoInfo getVideoInfoFromVideoList(String videopath){
    	// Linear search returning the first entry whose path matches exactly, or null if none
    	// does; videopath must not be null.
    	for (int i = 0; i < videoList.size(); i++) {
			if(videopath.equals(videoList.get(i).getPath())){
				return videoList.get(i);
			}
		}
    	return null;
    }
   //根据视频主目录获得视频list
    public List<VideoInfo> getVideoInfoListFromMainPath(String path1){
    	List<VideoInfo> list=new ArrayList<VideoInfo>();
    	for (VideoInfo videoinfo : videoList) {
    		String path=videoinfo.getPath();
    		// Example: "/sdcard/DCIM/a.mp4" gives "/sdcard/DCIM/" with its trailing slash, so
    		// path1 must end in a slash to match; paths with no slash are skipped.
    		if(path.contains("/")){
    			if(path1.equals(path.substring(0, path.lastIndexOf("/")+1))){
        			list.add(videoinfo);
            	}
    		}
		}
    	return list;
    }
    
  //根据音频主目录获得音频list
    public List<Music> getMusicListFromMainPath(String path1){
    	List<Music> list=new ArrayList<Music>();
    	// Reads the music list through the static instance, not through this object.
    	for (Music music : myApplication.musiclist) {
    		String path=music.getPath();
    		if(path.contains("/")){
    			if(path1.equals(path.substring(0, path.lastIndexOf("/")+1))){
        			list.add(music);
            	}
    		}
		}
    	return list;
    }
    //根据视频主目录地址主目录，找出理对应的videoinfo
   public VideoInfo getVideoInfoFromMainPath(String path1){
    	// Matches against the trimmed folder entry and returns the video at the same index.
    	for (int i = 0; i < videoMainPathList.size(); i++) {
			if(path1.equals(videoMainPathList.get(i).trim())){
				return videoList.get(i);
			}
		}
    	// An empty VideoInfo, not null, when no folder matches.
    	return new VideoInfo();
    }
    
    public Music getMusicFromMainPath(String path1){
	    	for (int i = 0; i < musicMainPathList.size(); i++) {
				if(path1.equals(musicMainPathList.get(i).trim())){
					return musiclist.get(i);
				}
			}
	    	// An empty Music, not null, when no folder matches.
	    	return new Music();
    }
    
    
    //得到视频所有的主目录地址列表，用于查找文件
    public List<String> getVideoMainPathlist(){
    	// One entry per video with duplicates kept, so indexes follow videoList as long as every
    	// path contains a slash.
    	List<String> pathlist=new ArrayList<String>();
    	for (VideoInfo videoinfo : videoList) {
    		String path=videoinfo.getPath();
    		if(path.contains("/")){
        		pathlist.add(path.substring(0, path.lastIndexOf("/")+1));
    		}
		}
    	return pathlist;
    }
    
    //得到音频所有的主目录地址列表，用于查找文件
    public List<String> getMusicMainPathlist(){
    	List<String> musicpathlist=new ArrayList<String>();
    	for (Music music : myApplication.musiclist) {
    		String path=music.getPath();
    		if(path.contains("/")){
        		musicpathlist.add(path.substring(0, path.lastIndexOf("/")+1));
    		}
		}
    	return musicpathlist;
    }
    
    public void changeDate(){
    	// Refreshes only the video folder list; musicMainPathList is left as it was.
    	videoMainPathList=getVideoMainPathlist();
    }
    
	public List<VideoInfo> getVedioInfolist(Context context){
		List<VideoInfo> data = new ArrayList<VideoInfo>();
		String[] mediaColumns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DURATION, MediaStore.Video.Media.TITLE,MediaStore.Video.Media.MIME_TYPE,MediaStore.Video.Media.DISPLAY_NAME,
				  MediaStore.Video.Media.DATE_MODIFIED,
				};
		// Every external video, with no filter or sort order.
		Cursor c = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null,
				null, null);
		if (c == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.novideo), 1000).show();
		} else {
			if (c.moveToFirst()) {
				do {
					VideoInfo videoinfo = new VideoInfo();
					videoinfo.setPath(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
					// Duration is read from the file through Common.HaveVideoDuration, not from
					// the cursor's DURATION column.
					videoinfo.setDuration(Common.HaveVideoDuration(videoinfo.getPath()));
					videoinfo.setTitle(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
					videoinfo.setFilename(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
					videoinfo.setDate(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)));
					// Only videos whose duration is non-empty and not zero are kept.
					if(videoinfo.getDuration()!=null&&!videoinfo.getDuration().isEmpty()){
						if(Integer.valueOf(videoinfo.getDuration())!=0){
							data.add(videoinfo);
						}
					}
					
				} while (c.moveToNext());
			}
			c.close();
		}
		return data;
	}
	
	/**
	 * @parma Context
	 * @return a datalist with the music information
	 */
	public ArrayList<Music> getMultiDatas(Context context) {
		ArrayList<Music> datalist = new ArrayList<Music>();
	     Music music;
	     ContentResolver contentResolver = context.getContentResolver();
	     // A null projection returns every column.
	     Cursor musicCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	    	        null,
	    	        null,
	    	        null,
	    	        null);
	     // An empty or missing cursor yields an empty list.
	     if(musicCursor!=null&&musicCursor.getCount()>0){
	    	int musicColumnIndex;
	        musicCursor.moveToFirst();
	        while(!musicCursor.isAfterLast()){
	            music=new Music();
	            //id
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
	            music.setId(musicCursor.getInt(musicColumnIndex));
	            //path    
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
	            music.setPath(musicCursor.getString(musicColumnIndex));
	            //name
	            if(music.getPath()!=null&&music.getPath().contains(".")){
	            		String musicname = music.getPath();
		            	musicname = musicname.substring(musicname.lastIndexOf("/")+1,musicname.lastIndexOf("."));
		            	// A path like "/sdcard/Music/.mp3" gives an empty name, which becomes
		            	// "unknown".
		            	if(musicname.isEmpty()||musicname==null||musicname.equals("")){
		            		music.setName("unknown");
		            	}else{
		            		music.setName(musicname);
		            	}
	            }else{
	            		// The cursor must advance before continue, or the loop would read the same
	            		// row forever.
	            		musicCursor.moveToNext();//跳过这一首，接着读 skip this one, read on
	            		continue;
	            }
	            //ablums id
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
	            music.setAblumsid(musicCursor.getInt(musicColumnIndex));
	            //lrc name
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
	            music.setLrcname(musicCursor.getString(musicColumnIndex));
	            //singer
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
	            music.setSinger(musicCursor.getString(musicColumnIndex));
	            //ablums
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
	            music.setAblums(musicCursor.getString(musicColumnIndex));
	            //time
	            musicColumnIndex=musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
	            music.setTime(musicCursor.getString(musicColumnIndex));
            
	            //add
	            datalist.add(music);
	            musicCursor.moveToNext();
	        }
	     }
	     if(musicCursor!=null){
	        musicCursor.close();
	     }
	    return datalist;
	}
	
	/*设置所有视频文件,音频文件存放地址就算本地没有这些文件此时也能创建*/
	public void initFiles(Context context){
		SystemUtils systemUtils= new SystemUtils(context);
		if(systemUtils.isExitsSdcard()){
	    	  // mkdir creates only the final folder, so the app folder is made before the others.
	    	  File mainfile=new File(MyContacts.AppPATH);
	  		  if(!mainfile.exists()){
	  			mainfile.mkdir();
	  		  }
	  		  File psfile=new File(MyContacts.Default_PRINTSCREEN_PATH);
	  		  if(!psfile.exists()){
	  			psfile.mkdir();
	  		  }
	  		  File cvfile=new File(MyContacts.Default_CutVideoPath);
	  		  if(!cvfile.exists()){
	  			cvfile.mkdir();
	  		  }
	  		  File mmfile=new File(MyContacts.Default_MergeMusicPath);
	  		  if(!mmfile.exists()){
	  			mmfile.mkdir();
	  		  }
	  		  File mvfile=new File(MyContacts.Default_MergeVideoPath);
	  		  if(!mvfile.exists()){
	  			mvfile.mkdir();
	  		  }
	  		  File tempfiles=new File(MyContacts.TEMPPath);
	  		  if(!tempfiles.exists()){
	  			tempfiles.mkdir();
	  		  }
	  		  // Created as an empty file, not a folder.
	  		  File tempmusicfile=new File(MyContacts.TEMPMUSIC);
	  		  if(!tempmusicfile.exists()){
	  			  try {
					tempmusicfile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
	  		  }
	  	}else{
	  		 Toast.makeText(context, "no SD Card",Toast.LENGTH_SHORT).show();
	  	}
	}
	
	//仅初始化合并视频的媒体播放器
	public void initMergeMediaPlayer(SurfaceHolder s){
		// Any earlier player is stopped and released before the new one is built.
		destorymediaplayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDisplay(s);
		try{
			// Always starts from the first clip of the merge list.
			mergeVideoPosition=0;
			nowVideoinfo=new File(mergeVideolist.get(mergeVideoPosition).getPath());
			FileInputStream fis=new FileInputStream(nowVideoinfo);
			//设置数据
			mediaPlayer.setDataSource(fis.getFD());
			// Closing the stream right after setDataSource is permitted once that call has
			// returned.
			fis.close();
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// isAutoPlay is true, so after each completion the next clip always starts.
					mergeChangeMediaplay(false, true, mp.isPlaying());
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//合并视频改变播放器对应的数据,是否改变到第一个，是否自动播放，切换前视频状态（是否仍然播放）
		public void mergeChangeMediaplay(boolean isreturnzero,boolean isAutoPlay,boolean isPlay) {
			// The reset must come before setDataSource on the reused player.
			mediaPlayer.reset();
			if(isreturnzero){
				mergeVideoPosition=0;
			}else{
				mergeVideoPosition++;
			}
			try {
				// Example: with 3 clips, finishing index 2 makes it 3, which is past the end, so
				// it wraps to 0 with nothing loaded and playback stops there.
				if(mergeVideoPosition>(mergeVideolist.size()-1)){
					mergeVideoPosition=0;
				}else{
					nowVideoinfo=new File(mergeVideolist.get(mergeVideoPosition).getPath());
					FileInputStream fis = new FileInputStream(nowVideoinfo);
					mediaPlayer.setDataSource(fis.getFD());
					fis.close();
					mediaPlayer.prepare();
				    // Starts when autoplay is asked for, or when the earlier clip was still
				    // playing.
				    if(isAutoPlay){
				    	mediaPlayer.start();
				    }else{
				    	if(isPlay){
				    		mediaPlayer.start();
				    	}
				    }
					// Resizes the surface for the new clip only while that activity's static
					// reference is set.
					if(MergeVideoActivity.mergeVideoActivity!=null){
						MergeVideoActivity.mergeVideoActivity.adjustVideoWh();
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	/**
	 * Plays nowVideoinfo, which must be set first; any failure is printed and the player stays
	 * unprepared.
	 */
	public void initMediaplayer(SurfaceHolder s) {
		destorymediaplayer();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(s);
			FileInputStream fis=new FileInputStream(nowVideoinfo);
			//设置数据
			mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mediaPlayer.prepare();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void destorymediaplayer(){
		if(mediaPlayer!=null){
			// stop is called only while playing; the reset and release always run, and the field
			// is cleared so a later call skips this block.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * 用当前视频文件替换视频列表中的同路径条目，并刷新主目录列表
	 */
	public void haveNewVideoChange(){
		for (int i = 0; i < myApplication.videoList.size(); i++) {
			// Entries are matched by the full path of the current file.
			if(myApplication.nowVideoinfo.getPath().equals(myApplication.videoList.get(i).getPath())){
				myApplication.videoList.remove(i);
			}
		}
		VideoInfo videoInfo=new VideoInfo();
		// Seconds, the same unit as MediaStore's DATE_MODIFIED that getVedioInfolist stores.
		videoInfo.setDate(System.currentTimeMillis()/1000+"");
		videoInfo.setDuration(Common.HaveVideoDuration(myApplication.nowVideoinfo.getPath()));
		String allName=myApplication.nowVideoinfo.getName();
		videoInfo.setFilename(allName);
		videoInfo.setPath(myApplication.nowVideoinfo.getPath());
		// The title is the file name without its extension, e.g. "clip.mp4" gives "clip", so the
		// name must contain a dot.
		videoInfo.setTitle(allName.substring(0, allName.lastIndexOf(".")));
		myApplication.videoList.add(videoInfo);
		// Rebuilds the folder list so index lookups match the changed videoList.
		myApplication.changeDate();
	}
	
}
