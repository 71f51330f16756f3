/*
 * Slide-to-unlock layout. The user presses the unlock block and drags it sideways. When its x
 * position reaches the centre of the left or right point view, the next draw sends an UNLOCK
 * message to the handler given to setMainHandler. Releasing earlier animates the block back to the
 * centre by reposting ImageBack. The block is drawn as a bitmap at location_X in onDraw. The
 * subclass supplies the three view ids and the bitmap resource. onFinishInflate must find all
 * three views before any touch or draw, because they are used without null checks.
 */
package com.prirelix.android.token.ui_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class SliderRelativeLayoutBase extends RelativeLayout {

    /**
     * Only UNLOCK is ever sent, and its ordinal, 1, becomes the message's what value.
     */
    public enum lock_status {
        LOCK, // NOT USED
        UNLOCK,// SHIFT FROM LOCKED TO UNLOCKED
    }

    protected abstract int getUnlockBlockViewID();
    protected abstract int getLeftPointViewID();
    protected abstract int getRightPointViewID();
    protected abstract int getUnlockBlockImageResID();

    /**
     * Delay in milliseconds between return-animation steps; it also sets the step size.
     */
    private static int BACK_DURATION = 10;
    private Bitmap unlockBlockBitmap;
    private Context context;

    public SliderRelativeLayoutBase(Context context) {
        super(context);
        initLayout(context);
    }

    public SliderRelativeLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public SliderRelativeLayoutBase(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;

        setWillNotCacheDrawing(false);
        setWillNotDraw(false);

        initDragBitmap();
    }

    /**
     * Horizontal centre of the dragged block in this layout's coordinates. It is -1 until the
     * first layout, and nothing is drawn while it is negative.
     */
    private int location_X = -1;
    private Handler handler = null;
    private int center_X = 0;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass resets the block to the centre, including one that happens during a
        // drag.
        center_X = (right - left) / 2;
        location_X = center_X;
        invalidate();
    }

    /**
     * Runs from the constructors, so getUnlockBlockImageResID is called before subclass fields are
     * initialised.
     */
    private void initDragBitmap() {
        if (unlockBlockBitmap == null)
            unlockBlockBitmap = BitmapFactory.decodeResource(
                    context.getResources(), getUnlockBlockImageResID());
    }

    private ImageView unlockBlockView;
    private ImageView leftPointView;
    private ImageView rightPointView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        unlockBlockView = (ImageView) findViewById(getUnlockBlockViewID());
        leftPointView = (ImageView) findViewById(getLeftPointViewID());
        rightPointView = (ImageView) findViewById(getRightPointViewID());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // getAction keeps pointer-index bits, so events from a second finger fall to the default
        // branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean isIn = isInUnlockBlock(event);
                if (isIn) {
                    location_X = (int) event.getX();
                    invalidate();
                }
                // Returning false for a press outside the block means this view does not receive
                // the MOVE and UP events of that gesture.
                result = isIn;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once unlocked, moves no longer update location_X, so the block stays past the
                // point and any later draw sends UNLOCK again.
                if (!unLocked()) {
                    location_X = (int) event.getX();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Without a handler, the block stays where it was released.
                if (!unLocked() && handler != null) {
                    handler.postDelayed(ImageBack, BACK_DURATION);
                }
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    private boolean isInUnlockBlock(MotionEvent event) {
        Rect rect = new Rect();
        unlockBlockView.getHitRect(rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    // moves the block back towards the center step by step
    private Runnable ImageBack = new Runnable() {
        @Override
        public void run() {
            float VE_HORIZONTAL = 0.9f;
            // step = (int)(10 * 0.9) = 9 px. With centre 100, a block at 95 moves to 104, and then
            // 104 snaps to 100 because it is neither above 109 nor below 100.
            int step = (int) (BACK_DURATION * VE_HORIZONTAL);
            if (location_X > center_X + step) {
                location_X -= step;
            } else if (location_X < center_X) {
                location_X += step;
            } else {
                location_X = center_X;
            }
            // Reposts itself every BACK_DURATION ms until the block sits exactly at the centre.
            if (location_X != center_X) {
                handler.postDelayed(ImageBack, BACK_DURATION);
                invalidate();
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        invalidateDragImg(canvas);
    }

    private void invalidateDragImg(Canvas canvas) {
        if (location_X >= 0) {
            if (unLocked()) {
                sendUnlockMessage();
            } else {
                // The bitmap is centred on location_X and aligned with the block view's top; a
                // negative left edge is drawn at x 5 instead.
                int drawX = location_X - unlockBlockView.getWidth() / 2;
                int drawY = unlockBlockView.getTop();
                canvas.drawBitmap(unlockBlockBitmap, drawX < 0 ? 5 : drawX,
                        drawY, null);
            }
        }
    }

    /**
     * Unlocked when location_X reaches the center of the left point or the
     * center of the right point.
     */
    private boolean unLocked() {

        // Each point's screen x minus this layout's screen x gives layout coordinates, and half
        // its width gives its centre. For example, a layout at 40 and a left point at 60 with
        // width 30 give 60 - 40 + 15 = 35.
        int[] location = new int[2];
        int[] origin = new int[2];
        getLocationOnScreen(origin);

        leftPointView.getLocationOnScreen(location);
        int left_point_center_position_x = location[0] - origin[0]
                + leftPointView.getWidth() / 2;

        rightPointView.getLocationOnScreen(location);
        int right_point_center_position_x = location[0] - origin[0]
                + rightPointView.getWidth() / 2;

        return location_X <= left_point_center_position_x
                || location_X >= right_point_center_position_x;
    }

    /**
     * The handler receives UNLOCK messages and also runs the return animation.
     */
    public void setMainHandler(Handler handler) {
        this.handler = handler;
    }

    private void sendUnlockMessage() {
        if (handler != null) {
            handler.obtainMessage(lock_status.UNLOCK.ordinal()).sendToTarget();
        }
    }
}
