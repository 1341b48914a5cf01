/*
 * Full-screen activity that shows the HTML ad from SdkStore in a WebView with JavaScript on and a
 * transparent background. A sliding flag strip is added at the bottom left when there is flag
 * text, and a close button sits at the top right. After the layout is set, it sends an
 * HViewRequest of type "showhview" with the ad's id and idvs. Back press records CODE_HVIEW_CLOSED
 * and calls SdkManager.showFallback.
 */
package com.drarivio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This activity shows DrariVio HVIEW-AD.
 */
public class HView extends Activity{   
    
    /**
     * AdManager compares against these codes in its HViewListener.
     */
    public static final int CODE_HVIEW_CLOSED = 10000;
    public static final int CODE_HVIEW_NOT_SHOWED = 10001;
    Animation showAnimation = null;
    Animation hideAnimation = null;
    private FrameLayout rootLayout = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new FrameLayout(this);
        WebView webview = new WebView(this);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The base URL is null, so the page is loaded from the SdkStore string alone.
        webview.loadDataWithBaseURL(null,SdkStore.getHViewHtml(),"text/html","UTF-8",null);
        webview.setBackgroundColor(Color.TRANSPARENT);       
        webview.setWebViewClient(new HViewWebClient(this));
        rootLayout.addView(webview);

        if(!SdkStore.getFlagText().equals(""))
            addFlags(rootLayout);

        ImageView imageClose = new ImageView(this);
        // The close button is 30 dp square; its 10 margins are raw pixels, not dp.
        int contentSize = SdkConfig.dp(this, 30);
        imageClose.setImageDrawable(DrawableLoader.load(this, "mbappss_close.png"));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                contentSize,contentSize);
        closeParams.gravity = Gravity.RIGHT;
        closeParams.rightMargin = 10;
        closeParams.topMargin = 10;
        imageClose.setLayoutParams(closeParams);
        imageClose.setOnClickListener(new CloseClickListener(this));
        rootLayout.addView(imageClose);
        setContentView(rootLayout);
        // The show report is sent only after the content view is in place.
        AdInfo adInfo = SdkStore.getAdInfo();
        HViewRequest hViewRequest = new HViewRequest();
        hViewRequest.put("type", "showhview");
        hViewRequest.put("id",adInfo.getId());
        hViewRequest.put("idvs",adInfo.getIdvs());
        hViewRequest.send(this);
    }
 
    /**
     * The strip is 30 dp plus sWidth wide and has a left margin of -sWidth, so only 30 dp is on
     * screen. showAnimation slides it right by sWidth and hideAnimation slides it back. Example:
     * with sWidth 80 px and 30 dp equal to 60 px, the width is 140 and the margin is -80, leaving
     * 60 px visible.
     */
    private void addFlags(final FrameLayout rootLayout) {
        final FrameLayout flagsLayout = new FrameLayout(this);
        flagsLayout.setBackgroundDrawable(DrawableLoader.load(this, "drarivio_transparent.png"));
        final LinearLayout flagsContent = new LinearLayout(this);
        FrameLayout.LayoutParams flagsParams = new FrameLayout.LayoutParams( 
                LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        flagsContent.setBackgroundColor(Color.BLACK);
        flagsContent.setGravity(Gravity.CENTER); 
        flagsContent.setOrientation(LinearLayout.HORIZONTAL);
        flagsParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        flagsContent.setLayoutParams(flagsParams);
        TextView tv = new TextView(this);
        tv.setText(SdkStore.getFlagText());
        tv.setTextSize(10);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        tvParams.gravity = Gravity.CENTER;
        tv.setLayoutParams(tvParams);
        flagsContent.addView(tv);
        Paint pTextSize = tv.getPaint();
        // The width is measured from SdkConfig.flagSample with this TextView's paint, not from the
        // real flag text.
        int sWidth = (int)pTextSize.measureText(SdkConfig.flagSample);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                SdkConfig.dp(this, 30) + sWidth, SdkConfig.dp(this, 30));
        imageParams.leftMargin = - sWidth;
        imageParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        flagsLayout.setLayoutParams(imageParams);
        
        ImageView flagImage = new ImageView(this);
        flagImage.setImageDrawable(DrawableLoader.load(this, "mbappsl_flag.png"));
        LinearLayout.LayoutParams flagLParams = new LinearLayout.LayoutParams(SdkConfig.dp(this, 12),SdkConfig.dp(this, 12));
        int padding = SdkConfig.dp(this, 2);
        flagLParams.setMargins(padding, padding, padding, padding);
        flagImage.setLayoutParams(flagLParams);
        flagsContent.addView(flagImage);

        showAnimation = new TranslateAnimation(Animation.ABSOLUTE,0.0f,Animation.ABSOLUTE,sWidth,Animation.RELATIVE_TO_SELF,
                0.0f,Animation.RELATIVE_TO_SELF,0.0f);            
        showAnimation.setDuration(500);
        // setFillAfter keeps the view at its moved position after the 500 ms run ends.
        showAnimation.setFillAfter(true);
        
        showAnimation.setAnimationListener(new ShowAnimationListener(this,flagsLayout, 
                imageParams));

        hideAnimation = new TranslateAnimation(Animation.ABSOLUTE,0.0f,Animation.ABSOLUTE,
                -sWidth,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f);            
        hideAnimation.setDuration(500);
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(new HideAnimationListener(this,flagsLayout, 
                imageParams,sWidth));

        // Clicks go to LayoutClickListener, which gets the same params object the animations use.
        flagsLayout.setOnClickListener(new LayoutClickListener(this,
                imageParams,flagsLayout));
        flagsLayout.addView(flagsContent);
        rootLayout.addView(flagsLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The closed code is set before showFallback is called, after super.onBackPressed has
        // finished the activity.
        SdkStore.setHViewCode(CODE_HVIEW_CLOSED);
        SdkManager.getInstance().showFallback(this);
    }
}
