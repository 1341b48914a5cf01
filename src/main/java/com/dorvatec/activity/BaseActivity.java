/*
 * Base activity that passes each instance to a shared ActivityUtils on creation and calls
 * finishActivity on it when destroyed; subclasses keep this only by calling super.
 */
package com.dorvatec.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorvatec.application.MyApplication;

import fastjianlibrary.tool.ActivityUtils;

/**
 * BaseActivity
 */
public class BaseActivity extends Activity {
    /**
     * Static, so every subclass instance reports to the same ActivityUtils object.
     */
    public static ActivityUtils activityUtils = ActivityUtils.getActivityUtils();
    MyApplication myApplication = MyApplication.getIntance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityUtils.addActivity(BaseActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityUtils.finishActivity(BaseActivity.this);
    }

}
