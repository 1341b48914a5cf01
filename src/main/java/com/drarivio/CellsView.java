/*
 * A small FrameLayout widget: an inner layout holds an icon at the bottom left, plus an unread
 * badge image and an unread count text at the top right, both hidden at first. Default sizes are
 * given in dp. Each image is looked up by name in the app's R$drawable through reflection, with a
 * fallback to bundled images loaded by DrawableLoader. Size and margin setters set sizeCustomized,
 * which stops syncCellsSize from overwriting the sizes. The widget can be placed as a menu item's
 * action view through reflection, and updateCellsView registers one CellsViewUpdater with
 * UpdateScheduler.
 */
package com.drarivio;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The class that shows cells UI on the screen.
 * The default sizes are given in dp.
 */
public class CellsView extends FrameLayout{

    private FrameLayout cellsLayout;
    FrameLayout.LayoutParams cellsParams;
    ImageView cellsImage;
    private FrameLayout.LayoutParams imageParams;
    ImageView unreadImage;
    TextView unreadText;
    private FrameLayout.LayoutParams unreadParams;
    private FrameLayout.LayoutParams textParams;
    Context mContext;
    private int cellsWidth;
    private int cellsHeight;
    private int imageWidth;
    private int imageHeight;
    private int unreadWidth;
    private int unreadHeight;
    private int textDiameter;
    /**
     * Created lazily once, so repeated updateCellsView calls hand the scheduler the same callback
     * object.
     */
    private CellsUpdateCallback cellsUpdater = null;

    UpdateViewsListener updateViewsListener = null;
    UpdateViewsListeners updateViewsListeners = null;

    private int padTop = 0;
    private int padRight = 0;
    private int padBottom = 0;
    private int padLeft = 0;
    private float textSize = 10;

    /**
     * Both ids come from findDrawableId and are -1 when the drawable is absent; this class does
     * not read cellsPressedResId itself.
     */
    int cellsImageResId = 0;
    int cellsPressedResId = 0;

    /**
     * Set by every size and margin setter; once true, syncCellsSize leaves cellsParams alone.
     */
    boolean sizeCustomized = false;
    boolean actionViewEnabled = false;
    /**
     * Both start true to match the default 40x35 dp, so syncCellsSize only acts when the SdkConfig
     * flags differ.
     */
    boolean isLarge = true;
    boolean isWide = true;

    public CellsView(Context context) {
        super(context);
        initViews(context, false);
    }

    public CellsView(Context context, boolean actionViewEnabled) {
        super(context);
        initViews(context, actionViewEnabled);
    }

    private void initViews(Context context, boolean actionViewEnabled) {

        mContext = context;
        this.actionViewEnabled = actionViewEnabled;

        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // Starts GONE unless it is meant to be a menu action view.
        if(!actionViewEnabled){
            this.setVisibility(View.GONE);
        }

        cellsLayout = new FrameLayout(mContext);
        // 40x35 dp is the same size syncCellsSize uses for the large, wide case.
        cellsWidth = SdkConfig.dp(mContext, 40);
        cellsHeight = SdkConfig.dp(mContext, 35);
        cellsParams = new FrameLayout.LayoutParams(cellsWidth,cellsHeight);
        cellsLayout.setLayoutParams(cellsParams);

        cellsImage = new ImageView(mContext);
        imageWidth = SdkConfig.dp(mContext, 30);
        imageHeight = SdkConfig.dp(mContext, 30);
        imageParams = new FrameLayout.LayoutParams(imageWidth,imageHeight);
        imageParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        cellsImage.setLayoutParams(imageParams);

        cellsImageResId = findDrawableId(mContext, "drarivio_cellsimage");
        cellsPressedResId = findDrawableId(mContext, "drarivio_cellsimage_pressed");
        // findDrawableId returns -1 on any failure, so a positive id means the app supplied its
        // own drawable.
        if(cellsImageResId > 0){
            cellsImage.setImageResource(cellsImageResId);
        }else{
            cellsImage.setImageDrawable(DrawableLoader.load(mContext, "mbappsl_gift.png"));
        }

        cellsLayout.addView(cellsImage);

        unreadImage = new ImageView(mContext);
        unreadWidth = SdkConfig.dp(mContext, 16);
        unreadHeight = SdkConfig.dp(mContext, 16);
        unreadParams = new FrameLayout.LayoutParams(unreadWidth,unreadHeight);
        unreadParams.gravity = Gravity.TOP | Gravity.RIGHT;
        unreadParams.topMargin = 0;
        unreadParams.rightMargin = 0;
        unreadImage.setLayoutParams(unreadParams);

        int unreadImageResId = findDrawableId(mContext, "drarivio_unreadimage");
        if(unreadImageResId > 0){
            unreadImage.setImageResource(unreadImageResId);
        }else{
            unreadImage.setImageDrawable(DrawableLoader.load(mContext, "mbappsl_unread_bg.png"));
        }
        // The badge image and text stay hidden until some other code changes their visibility.
        unreadImage.setVisibility(GONE);
        cellsLayout.addView(unreadImage);

        unreadText = new TextView(mContext);
        unreadText.setTextColor(Color.WHITE);
        unreadText.setTextSize(textSize);
        unreadText.setGravity(Gravity.CENTER);
        unreadText.setVisibility(GONE);
        textDiameter = SdkConfig.dp(mContext, 20);
        textParams = new FrameLayout.LayoutParams(textDiameter,textDiameter);
        textParams.gravity = Gravity.TOP | Gravity.RIGHT;
        textParams.topMargin = 0;
        textParams.rightMargin = 0;
        unreadText.setLayoutParams(textParams);

        int unreadImageBgResId = findDrawableId(mContext, "drarivio_unreadimage_bg");
        if(unreadImageBgResId > 0){
            unreadText.setBackgroundResource(unreadImageBgResId);
        }else{
            unreadText.setBackgroundDrawable(DrawableLoader.load(mContext, "mbappsl_unread_bg.png"));
        }

        cellsLayout.addView(unreadText);

        addView(cellsLayout);

        // The touch listener is set on the whole widget, not only on the icon.
        this.setOnTouchListener(new CellsTouchListener(this));

    }

    /**
     * Loads the class "<package>.R$drawable" and reads the named static int field; getInt ignores
     * its argument for static fields. A missing class or field, or any other exception, gives -1.
     */
    private static int findDrawableId(Context context, String name) {
        try {
            final String pkg = context.getPackageName();
            final Class<?> cls = Class.forName(pkg + ".R$drawable");
            final Field field = cls.getField(name);
            return field.getInt(cls);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Applies the global size flags to the cells layout unless the caller set its size.
     * @param view
     */
    static void syncCellsSize(CellsView view) {
        // Runs only when a flag has changed. The new flags are stored even for customized views,
        // but the size is then left as it is. Example: isLarge false gives 30x30 dp whatever
        // isWide is.
        if (SdkConfig.isLarge != view.isLarge || SdkConfig.isWide != view.isWide) {
            view.isLarge = SdkConfig.isLarge;
            view.isWide = SdkConfig.isWide;
            if (!view.sizeCustomized) {
                if (view.isLarge) {
                    if (view.isWide) {
                        view.cellsParams.width = SdkConfig.dp(view.mContext, 40);
                        view.cellsParams.height = SdkConfig.dp(view.mContext, 35);
                    } else {
                        view.cellsParams.width = SdkConfig.dp(view.mContext, 36);
                        view.cellsParams.height = SdkConfig.dp(view.mContext, 33);
                    }
                } else {
                    view.cellsParams.width = SdkConfig.dp(view.mContext, 30);
                    view.cellsParams.height = SdkConfig.dp(view.mContext, 30);
                }
            }
        }
    }

    /**
     * The method user should call when your Activity performs a click.
     * @param actionName for example: "DrariVio".
     * @param context 
     */
    public static void onClick(String actionName, Context context) {
        // Any action name other than "DrariVio" is ignored.
        if(actionName.equals("DrariVio")){
            SdkManager.getInstance();
            SdkManager.openCells(context);
        }
    }

    /**
     * Sets the size of the cells view on the screen.
     * @param width
     * @param height
     */
    public void setCellsSize(int width, int height) {
        // Changes the LayoutParams object the inner layout already holds, without assigning a new
        // one.
        cellsParams.width = width;
        cellsParams.height = height;
        sizeCustomized = true;
    }

    /**
     * Sets the icon size of the cells view on the screen.
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {
        imageParams.width = width;
        imageParams.height = height;
        sizeCustomized = true;
    }

    /**
     * Shows this view as the action view of the given menu item, or hides the item.
     * @param menuItem
     */
    public void setMenuItem(Object menuItem){
        // Reflection lets any object with setVisible(boolean) and setActionView(View) work; a null
        // item is ignored and exceptions are swallowed.
        if(menuItem != null){
            if(actionViewEnabled){
                try {
                    Method setVisible = menuItem.getClass().getMethod("setVisible", boolean.class);
                    setVisible.invoke(menuItem, true);

                    Method setActionView = menuItem.getClass().getMethod("setActionView", View.class);
                    setActionView.invoke(menuItem, this);
                } catch (Exception e) {

                } 
            }else{
                try {
                    Method setVisible = menuItem.getClass().getMethod("setVisible", boolean.class);
                    setVisible.invoke(menuItem, false);
                } catch (Exception e) {

                } 
            }
        }
    }

    /**
     * Resizes the view relative to its default size.
     * @param size
     */
    public void setSize(int size){
        // Scales from the stored default sizes, not the current ones, so calls do not compound;
        // size <= 0 is ignored. Example: if SdkConfig.dp returns 60 for 30 and size is 90, ratio
        // is 1.5, a cellsWidth of 80 becomes 120, and textSize 10 becomes 15.
        if(size > 0){
            float ratio = size / ((float) SdkConfig.dp(mContext, 30));
            setCellsSize((int)(cellsWidth * ratio), (int)(cellsHeight * ratio));
            setImageSize((int)(imageWidth * ratio), (int)(imageHeight * ratio));
            setTextSize(textSize * ratio,(int)(textDiameter * ratio));
        }
    }

    /**
     * @param top
     * @param right
     */
    public void setTextMargin(int top, int right) {
        // Moves the count text away from the top-right corner.
        textParams.topMargin = top;
        textParams.rightMargin = right;
        sizeCustomized = true;
    }

    /**
     * @param textSize_
     * @param diameter
     */
    public void setTextSize(float textSize_, int diameter) {
        unreadText.setTextSize(textSize_);
        textParams.width = diameter;
        textParams.height = diameter;
        sizeCustomized = true;
    }

    /**
     * @param top
     * @param right
     */
    public void setUnreadMargin(int top, int right) {
        // Moves the badge image away from the top-right corner.
        unreadParams.topMargin = top;
        unreadParams.rightMargin = right;
        sizeCustomized = true;
    }

    /**
     * Set the Callback you want to receive.
     * @param updateViewsListener 
     */
    public void setUpdateViewsListener(UpdateViewsListener updateViewsListener) {
        // Only stored here; the field is package-visible.
        this.updateViewsListener = updateViewsListener;
    }

    /**
     * Sets the listeners when the action name is "DrariVio".
     * @param actionName 
     * @param updateViewsListeners 
     */
    public void setUpdateViewsListeners(String actionName,UpdateViewsListeners updateViewsListeners) {
        // The listeners are stored only when actionName is "DrariVio"; otherwise the call has no
        // effect.
        if(actionName.equals("DrariVio")){
            this.updateViewsListeners = updateViewsListeners;
        }
    }

    /**
     * The method user should call every time when view shows on the screen.
     */
    public void updateCellsView() {
        if(cellsUpdater == null){
            cellsUpdater = new CellsViewUpdater(this);
        }
        // The result is discarded; the call only obtains the SdkManager singleton before the
        // scheduler is used.
        SdkManager.getInstance();
        UpdateScheduler.getInstance().addCellsCallback(cellsUpdater);
    }
}
