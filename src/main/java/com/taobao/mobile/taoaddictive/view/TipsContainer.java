/*
 * Overlays a dimmed full-screen mask with see-through holes over chosen views, with a tips layout
 * on top, and hides it all on a horizontal swipe. The caller registers views with
 * addHighLightView, then calls showTips, which stacks a MaskLayer and the inflated layout as
 * children. Each time the mask draws, it clears a rectangle in its bitmap for every registered
 * view, using the mask's own screen position to convert coordinates. The touch listener feeds a
 * GestureDetector, and a qualifying scroll or fling removes the children, hides the container and
 * empties the highlight list, so the next showTips starts from nothing.
 */
package com.taobao.mobile.taoaddictive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.mobile.taoaddictive.R;

import java.util.ArrayList;
import java.util.List;

public class TipsContainer extends FrameLayout {


    public TipsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public TipsContainer(Context context) {
        super(context);
        init();
    }

    /**
     * Created in init and fed only by touchListener, so every touch on this container goes through
     * it while it is visible.
     */
    private GestureDetector detector;

    private View.OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While hidden, touches are not handled here and go on to the normal touch handling.
            if (getVisibility() == VISIBLE) {
                return detector.onTouchEvent(event);
            } else {
                return false;
            }
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // Threshold in pixels for a single onScroll step, not for the whole drag from e1 to e2.
        final int vaildMove = 50;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distanceX as the previous x minus the current x, so this
            // fires when one step moves the finger more than 50 px toward larger x.
            if (distanceX < -vaildMove) {
                // Removing the children drops the old mask and tips layout, so a later showTips
                // does not stack a second mask over them.
                removeAllViews();
                dismiss(); 
                if (highLightViews != null && !highLightViews.isEmpty()) {
                    highLightViews.clear();
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
                // velocityX is in pixels per second, so this fires on a fling toward smaller x
                // faster than 500 px/s.
                if ( velocityX < -500) {
                    removeAllViews();
                    dismiss();
                    if (highLightViews != null && !highLightViews.isEmpty()) {
                        highLightViews.clear();
                    }
                }
            // Returning false everywhere lets events go on to the view's own onTouchEvent, which
            // keeps the gesture stream alive through the long-clickable flag set in init.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

    private Rect tmpRect;
    private Point offset;

    private void init() {
        detector = new GestureDetector(getContext(), gestureListener);
        // Being long-clickable makes the view's own touch handling claim ACTION_DOWN, so later
        // MOVE and UP events still reach touchListener and the detector.
        setLongClickable(true);
        requestFocus();
        setOnTouchListener(touchListener);
        tmpRect = new Rect();
        offset = new Point();
        highLightViews = new ArrayList<View>();
    }

    private List<View> highLightViews;

    /**
     * Views must be added before the mask draws; a hole is only cut for views in the list when
     * onDraw runs.
     */
    public void addHighLightView(View high) {
        if (highLightViews == null) {
            highLightViews = new ArrayList<View>();
        }
        highLightViews.add(high);
    }

    public void showTips(int tipsResId) {
        // The mask goes in first so the inflated tips layout, added after it, draws above the
        // dimmed layer in the FrameLayout.
        addView(new MaskLayer(getContext()));
        inflate(getContext(), tipsResId, this);
        setVisibility(VISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        // INVISIBLE keeps the layout space and makes touchListener ignore touches; showTips is
        // still needed to bring back a mask after a swipe has removed it.
        setVisibility(INVISIBLE);
    }

    /**
     * Draws a full-screen cover bitmap in the tips_background color and clears rectangles in it
     * where highlighted views sit.
     */
    class MaskLayer extends View {
        private Canvas mCanvas;
        private Bitmap mBitmap;
        private int mWidth;
        private int mHeight;
        private Paint mPaint;

        public MaskLayer(Context context) {
            super(context);
            setFocusable(true);
            setLayerSize();
            setBackgroundColor(Color.TRANSPARENT);
            // The colour is resolved once here, so the cover bitmap is fixed at construction.
            Bitmap bm = createBitmapFromARGB(getResources().getColor(R.color.tips_background), mWidth, mHeight);
            setCoverBitmap(bm);
        }

        /**
         * Sizes the layer from the display's pixel size, not from the container's measured size,
         * so the bitmap covers the whole screen.
         */
        private void setLayerSize() {
            DisplayMetrics dm = new DisplayMetrics();
            dm = getResources().getDisplayMetrics();
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
        }


        private Bitmap createBitmapFromARGB(int colorARGB, int width, int height) {
            // One int per pixel: a 1080 x 1920 display needs 2,073,600 ints, about 8 MB, before
            // the bitmap itself is made.
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colorARGB;
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }

        private void setCoverBitmap(Bitmap bm) {
            mPaint = new Paint();
            // With DST_IN the result keeps the destination scaled by the source alpha; a source
            // alpha of 0 turns every pixel drawn with this paint fully transparent.
            mPaint.setAlpha(0);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeWidth(10);
            // A mutable copy is needed because the bitmap made from the int array cannot serve as
            // a Canvas target.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas();
            mCanvas.setBitmap(mBitmap);
            mCanvas.drawBitmap(bm, 0, 0, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The mask's own top-left on screen is the origin used to turn the highlighted views'
            // screen rectangles into mask-local ones.
            this.getGlobalVisibleRect(tmpRect);
            offset.x = tmpRect.left;
            offset.y = tmpRect.top;

            // The holes are drawn into mBitmap before it is put on screen, so the first draw shows
            // them. Nothing here fills them again.
            for (int i = 0 ; i < highLightViews.size() ; i++) {
                highLightViews.get(i).getGlobalVisibleRect(tmpRect);
                // For example, mask at screen (0, 75) and a view at (20, 300, 120, 400) gives a
                // hole at (20, 225, 120, 325) in the bitmap.
                tmpRect.offset(-offset.x, -offset.y);
                mCanvas.drawRect(tmpRect, mPaint); // 绘制指定区域
            }
            // Drawn at the view's origin, which matches the offset subtracted above.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
}
