package com.drarivio;

import android.app.Activity;
import android.content.Intent;

/**
 * This is the main class of the SDK.
 */
public class DrariVio {

    /**
     * Initializes the SDK with debug mode off.
     * @param context
     * @param appId
     */
    public static void init(Activity context, String appId) {
        SdkConfig.debugMode = false;
        SdkManager.getInstance().init(context, appId);
    }

    /**
     * Initializes the SDK, with 'isTestModel' to set debug mode.
     * @param context
     * @param appId
     * @param isTestModel
     */
    public static void init(Activity context, String appId, boolean isTestModel) {
        SdkConfig.debugMode = isTestModel;
        SdkManager.getInstance().init(context, appId);
    }

    /**
     * DrariVio.onPause(this) pauses the cells view updates.
     * @param context
     */
    public static void onPause(Activity context) {
        SdkManager.getInstance();
        UpdateScheduler.getInstance().onPause();
    }

    /**
     * DrariVio.onResume(this) updates the given cells view.
     * @param context
     * @param activity
     */
    public static void onResume(Activity context,
            CellsView activity) {
        if (activity != null)
            activity.updateCellsView();
    }

    /**
     * Shows the HView-Ad.
     * @param context (Activity)
     * @param showImmediately
     * @param listener
     */
    public static void showHView(Activity context, boolean showImmediately,
            HViewListener listener) {
        // The HView opens only when showImmediately is true and the status is "no". The status
        // becomes "yes" before anything else, so a repeat call does not reopen it. An id of "0",
        // or an HView flag other than "no" (case-insensitive), sends the NOT_SHOWED code down the
        // fallback path instead.
        final SdkManager sdkManager = SdkManager.getInstance();
        SdkStore.setListener(listener);
        SdkStore.loadConfig(context);
        if (showImmediately
                && SdkStore.getStatus(context).equals("no")) {
            SdkStore.setStatus(context, "yes");
            if (SdkStore.getId().equals("0")
                    || !SdkStore.getHViewFlag().equalsIgnoreCase(
                            "no")) {
                SdkStore.setHViewCode(HView.CODE_HVIEW_NOT_SHOWED);
                sdkManager.showFallback(context);
            } else {
                Intent intentHView = new Intent();
                intentHView.setClass(context, HView.class);
                context.startActivity(intentHView);
                // The HView is marked as shown right after it starts.
                SdkStore.markHViewShown(context);
            }

        } else {
            // When the HView is not requested, the code is still set to NOT_SHOWED. The fallback
            // runs only when the status is "failed".
            SdkStore.setHViewCode(HView.CODE_HVIEW_NOT_SHOWED);
            if (SdkStore.getStatus(context).equals("failed")) {
                sdkManager.showFallback(context);
            }
        }
    }

}
