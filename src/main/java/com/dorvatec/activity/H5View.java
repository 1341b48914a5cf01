/*
 * Initializes the ad helper and the DrariVio library, waits a configured delay, shows an ad, and
 * opens MainActivity once the ad listener reports it is finished.
 */
package com.dorvatec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.drarivio.CellsMsg;
import com.drarivio.DrariVio;

public class H5View extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AdManager.init(this, "ca-app-pub-0000000000000000/0000000000", 90);
		DrariVio.init(this, "00000000-0000-0000-0000-000000000000");
		
		// The delay is the "loadingtime" config value in milliseconds, 2000 by default; a
		// non-numeric value makes parseInt throw.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdManager.showAd(H5View.this,new AdManager.AdShowListener() {
					@Override
					public void showFinish(int statusCode) {
						// Any status code leads on, so a failed ad still opens MainActivity.
						jump();
					}
				});
			}
		}, Integer.parseInt(CellsMsg.getConfig(this, "loadingtime", "2000")) );
	}
	
	public void jump() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finishing here means Back in MainActivity does not return to this screen.
		finish();

	}
	
	/**
	 * The empty body swallows Back, so the screen can only be left through jump().
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	
}
