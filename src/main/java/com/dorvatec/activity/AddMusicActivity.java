/*
 * Lists the music entries held by the application singleton. Tapping a row closes any open
 * MergeMusicActivity, starts a new one with the row position as the MyContacts.MergeMusicFLAG
 * extra, and finishes this screen.
 */
package com.dorvatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatec.adapter.AddmusicAdapter;
import com.dorvatec.application.MyApplication;
import com.dorvatec.commom.MyContacts;

import media.video.editor.R;

/**
 * Add music page
 */
public class AddMusicActivity extends BaseActivity {
    /**
     * The adapter is built on this same musiclist object from the application.
     */
    MyApplication myApplication = MyApplication.getIntance();
    AddmusicAdapter addmusicAdapter;
    ListView addmusic_listview;
    TextView actionbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addmusic_activity);
        actionbar_title =(TextView)findViewById(R.id.actionbar_title);
        actionbar_title.setText("Sound");
        addmusic_listview = (ListView) findViewById(R.id.addmusic_listview);
        addmusicAdapter = new AddmusicAdapter(this, myApplication.musiclist);
        addmusic_listview.setAdapter(addmusicAdapter);
        addmusic_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The static instance reference lets the old merge screen be finished, so only the
                // newly started one remains.
                if(MergeMusicActivity.mergemusicactivity != null)
                { MergeMusicActivity.mergemusicactivity.finish();}
                // The position passed is the index of the tapped row in the adapter's list.
                startActivity(new Intent(AddMusicActivity.this, MergeMusicActivity.class).putExtra(MyContacts.MergeMusicFLAG, position));
                finish();
            }
        });
    }

    /**
     * Takes a View parameter so it can act as a click handler; it only closes this screen.
     */
    public void actionbarBack(View v) {
        finish();
    }
}
