package com.drarivio;

import android.app.Activity;

/**
 * Tool class to read config values.
 */
public class CellsMsg {

    /**
     * Returns the config value for a specific key.
     * @param activity
     * @param devKey, for example: admobid
     * @param devValue, the fallback value for the key
     * @return value for the specific key
     */
    public static String getConfig(Activity activity,String devKey,String devValue){
        return SdkConfig.getValue(activity, devKey, devValue);
    }

    /**
     * Num showing before hview
     */  
    public static int getNumBeforeHView(){
        return SdkStore.getNumBeforeHView();
    }

    /**
     * Num showing after hview
     */  
    public static int getNumAfterHView(){
        return SdkStore.getNumAfterHView();
    }
}
