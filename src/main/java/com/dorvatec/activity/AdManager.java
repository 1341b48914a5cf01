/*
 * Coordinates two ad sources behind one static API: an AdMob interstitial and the DrariVio HView.
 * init stores the activity and ad unit id and preloads an interstitial. Each showAd call first
 * checks that the configured interval has passed since the last close. It then chooses whether
 * HView should show at once, and handles the HView callback by showing the interstitial, counting
 * the HView close, or reporting that nothing was shown. The show counters are static and shared by
 * all calls, and the listener always ends with CODE_AD_CLOSED or CODE_AD_NOT_SHOWED.
 */
package com.dorvatec.activity;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.drarivio.CellsMsg;
import com.drarivio.HView;
import com.drarivio.HViewListener;
import com.drarivio.DrariVio;

public class AdManager {

    /**
     * These values match HView.CODE_HVIEW_CLOSED and CODE_HVIEW_NOT_SHOWED, so a listener gets the
     * same numbers whichever source ran.
     */
    public static final int CODE_AD_CLOSED = 10000;
    public static final int CODE_AD_NOT_SHOWED = 10001;
    private static final String version = "1.0";
    private static AdManager adManager = null;
    private Activity mContext;
    private String mAdmobid;
    private com.google.android.gms.ads.InterstitialAd interstitial = null;
    private AdShowListener adShowListener = null;
    /**
     * Seconds since the epoch of the last close; 0 after init, so the first interval check always
     * passes.
     */
    private long showTime = 0;
    /**
     * Counts interstitials shown since the last HView close; it is reset to 0 when HView closes or
     * init runs.
     */
    private static int admobShowNums = 0;
    private static int hviewShowNums = 0;
    /**
     * Interval in seconds, kept as a string because it is the fallback for the "adinterval" config
     * key and is parsed with Integer.parseInt.
     */
    private String intervalTime ="60";
    /**
     * Recomputed on every showCellsAd call and read later by the HView callback, which runs after
     * that method has returned.
     */
    private boolean isAdmobLoaded = false;

    private static synchronized AdManager getInstance(){
        if(adManager == null)
            adManager = new AdManager();
        return adManager;
    }

    /**
     * Resets the counters and showTime so the next show is not held back by an earlier session.
     */
    private void initAdManager(Activity context,String admobId){
        mContext = context;
        mAdmobid = admobId;
        showTime = 0;
        admobShowNums = 0;
        hviewShowNums = 0;
    }


    private void setContext(Activity context,AdShowListener listener){
        mContext = context;
        adShowListener = listener;
    }


    private void setIntervalTime(int atime){
        intervalTime = ""+atime;
    }

    /**
     * Saving the close time starts a new interval window that gates the next showCellsAd.
     */
    private void adClosed(){
        showTime = System.currentTimeMillis()/1000;
        if(adShowListener != null)
            adShowListener.showFinish(CODE_AD_CLOSED);
    }

    private void adNotShowed(){
        if(adShowListener != null)
            adShowListener.showFinish(CODE_AD_NOT_SHOWED);
    }

    /**
     * Builds a fresh interstitial each time; the ad unit id comes from the "admobid" config key,
     * with mAdmobid as the fallback.
     */
    private void loadAdmob(){
        interstitial = new com.google.android.gms.ads.InterstitialAd(mContext);
        interstitial.setAdUnitId(CellsMsg.getConfig(mContext, "admobid", mAdmobid));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Dropping the reference makes the next showCellsAd call loadAdmob again instead
                // of using a failed ad.
                interstitial = null;

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                // Preloads the next interstitial before the listener is told the ad closed.
                loadAdmob();
                adClosed();
            }

            @Override
            public void onAdLeftApplication() {

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }


    private void showCellsAd(){
        isAdmobLoaded = false;
        boolean isShowHView = true;
        // AdMob counts as usable only if an ad is loaded and config "admob" is "on". When no
        // interstitial exists, one is requested, but this call cannot use it.
        if(interstitial != null){
            if(interstitial.isLoaded() && CellsMsg.getConfig(mContext, "admob", "on").equals("on"))                
                isAdmobLoaded = true;    
        }else{
            loadAdmob();
        }

        long currentTime = System.currentTimeMillis()/1000;
        // Example: interval 60, last close at 1000 s, now 1050 s; 50 < 60, so the listener gets
        // CODE_AD_NOT_SHOWED.
        if(currentTime - showTime >= Integer.parseInt(CellsMsg.getConfig(mContext, "adinterval", intervalTime))){
            // Until HView has closed once, AdMob is preferred up to getNumBeforeHView times, and
            // after that up to getNumAfterHView times. Example: with a limit of 2 and a loaded ad,
            // the first two calls pass false to showHView and the third passes true.
            if(hviewShowNums < 1){
                if(isAdmobLoaded && admobShowNums < CellsMsg.getNumBeforeHView())
                    isShowHView = false;
            } else {
                if(isAdmobLoaded && admobShowNums < CellsMsg.getNumAfterHView())
                    isShowHView = false;
            }
            HViewListener drariVioListener = new HViewListener() {
                @Override
                public void onFinish(int code) {
                    // When HView did not show, the loaded interstitial is shown in its place and
                    // counted.
                    if(code == HView.CODE_HVIEW_NOT_SHOWED){
                        if(isAdmobLoaded){
                            admobShowNums ++;
                            interstitial.show();
                        }else{
                            adNotShowed();
                        }
                    }else if(code == HView.CODE_HVIEW_CLOSED){
                        // An HView close restarts the AdMob count, so the after-HView limit
                        // applies from zero.
                        hviewShowNums ++;
                        admobShowNums = 0;
                        adClosed();
                    }else{
                        adNotShowed();
                    }
                }
            };
            DrariVio.showHView(mContext, isShowHView,drariVioListener);
        }else{
            adNotShowed();
        }

    }

    public static void showAd(Activity context){
        showAd(context,null);
    }

    /**
     * Context and listener are replaced on every call, so only the latest listener is notified.
     */
    public static void showAd(Activity context,AdShowListener listener){
        getInstance().setContext(context,listener);
        getInstance().showCellsAd();
    }

    public static void init(Activity context,String admobId){
        getInstance().initAdManager(context,admobId);
        getInstance().loadAdmob();
    }

    /**
     * The interval only sets the fallback for "adinterval"; init itself does not reset it.
     */
    public static void init(Activity context,String admobId,int interval){
        getInstance().setIntervalTime(interval);
        init(context,admobId);
    }


    public interface AdShowListener {

        abstract void showFinish(int code);
    }



}
