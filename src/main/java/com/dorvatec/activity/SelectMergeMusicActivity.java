/*
 * Shows the sound screen and, when its music row is tapped, shows an ad and opens AddMusicActivity
 * only after the ad listener reports it has finished.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import media.video.editor.R;

/**
 * 选择音乐
 *
 */
public class SelectMergeMusicActivity extends BaseEditActivity {

	LinearLayout mergemusic_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addsetContentView(R.layout.selectmergemusic_activity);
		setMyTitle("Sound");
		mergemusic_layout=(LinearLayout)findViewById(R.id.mergemusic_layout);
		mergemusic_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AdManager.showAd(SelectMergeMusicActivity.this, new AdManager.AdShowListener() {
					
					@Override
					public void showFinish(int statusCode) {
						// statusCode is ignored, so the music screen opens whatever outcome the ad
						// reports.
						startActivity(new Intent(SelectMergeMusicActivity.this, AddMusicActivity.class));
					}
				});
			}
		});
	}
	
	
}
