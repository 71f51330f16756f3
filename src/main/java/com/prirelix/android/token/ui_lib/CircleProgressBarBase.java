/*
 * Draws a ring progress indicator into an offscreen bitmap. First comes a translucent grey fill,
 * then a black arc whose length follows progress over max, then the subclass image drawn with
 * SRC_IN, so each image pixel's alpha is scaled by the alpha already in the bitmap. onSizeChanged
 * must run before onDraw, because it creates the bitmaps, canvas, rectangles and paint settings
 * that onDraw uses. Progress changes recompute the sweep angle and invalidate the view.
 */
package com.prirelix.android.token.ui_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Custom circular progress bar
 */
public abstract class CircleProgressBarBase extends View implements
        CustomProgressBar {

    final String TAG = "CircleProgressBarBase";
    /**
     * getRingWidth is multiplied by this density factor to get the stroke width in pixels.
     */
    final float scale = getResources().getDisplayMetrics().density;

    int widthPx_ = 0;
    int heightPx_ = 0;
    RectF circleRectf;
    RectF imageRectf;
    Rect imageRect;
    Bitmap tmpBM, imageBM;
    Canvas tmpC;

    int max_ = 1;
    /**
     * Angles are in degrees measured clockwise from three o'clock, so 90 starts the arc at the
     * bottom of the ring.
     */
    int beginAngle_ = 90;
    int sweepAngle_ = 0;
    int progress_ = 0;
    boolean indeterminate_ = false;
    Path arcPath = new Path();

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBarBase(Context context) {
        super(context);
    }

    public CircleProgressBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        widthPx_ = getWidth();
        heightPx_ = getHeight();

        tmpBM = Bitmap.createBitmap(widthPx_, heightPx_,
                Bitmap.Config.ARGB_8888);
        imageBM = BitmapFactory.decodeResource(this.getResources(),
                getImageResId());
        imageRect = new Rect(0, 0, imageBM.getWidth(), imageBM.getHeight());
        imageRectf = new RectF(0, 0, widthPx_, heightPx_);
        tmpC = new Canvas(tmpBM);

        int strokeWidthPx = (int) (getRingWidth() * scale);

        // The oval is inset by half the stroke because the stroke is centred on the oval's edge;
        // for example, a 200 px view with a 20 px stroke gives an oval from 10 to 190.
        circleRectf = new RectF(strokeWidthPx / 2, strokeWidthPx / 2, widthPx_
                - strokeWidthPx / 2, heightPx_ - strokeWidthPx / 2);

        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        paint.setStrokeWidth(strokeWidthPx);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        xferPaint.setColor(Color.RED);
        // the image is only drawn where the arc has been painted
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        arcPath.reset();
        arcPath.addArc(circleRectf, beginAngle_, sweepAngle_);

        Log.d(TAG, "beginAngle_: " + beginAngle_);
        Log.d(TAG, "sweepAngle_: " + sweepAngle_);

        // SRC_OUT with a fully transparent colour clears the whole offscreen bitmap, so the
        // previous frame's arc does not remain.
        tmpC.drawColor(Color.argb(0, 255, 255, 255), PorterDuff.Mode.SRC_OUT);
        // This grey layer at alpha 100 covers the whole bitmap, so outside the arc the image is
        // drawn at that reduced alpha.
        tmpC.drawARGB(100, 100, 100, 100);
        tmpC.drawPath(arcPath, paint);

        tmpC.drawBitmap(imageBM, imageRect, imageRectf, xferPaint);

        canvas.drawBitmap(tmpBM, 0, 0, null);
    }

    protected abstract int getRingWidth();

    protected abstract int getImageResId();

    /**
     * Integer arithmetic: progress 7 with max 30 gives 7*360/30 = 84 degrees. A max of 0 gives no
     * arc. cpb_setMax does not call this, so a new max only takes effect at the next progress
     * change.
     */
    public void calcEndAngle() {
        if (max_ == 0) {
            sweepAngle_ = 0;
        } else {
            sweepAngle_ = progress_ * 360 / max_;
        }
    }

    @Override
    public int cpb_getProgress() {
        return progress_;
    }

    @Override
    public int cpb_getMax() {
        return max_;
    }

    @Override
    public boolean cpb_isIndeterminate() {
        // TODO: support other kind of progress bar style
        return indeterminate_;
    }

    @Override
    public void cpb_setIndeterminate(boolean indeterminate) {
        // TODO: support other kind of progress bar style
        indeterminate_ = indeterminate;
    }

    @Override
    public void cpb_setProgress(int progress) {
        progress_ = progress;
        calcEndAngle();
        invalidate();
    }

    @Override
    public void cpb_setMax(int max) {
        max_ = max;
    }

    @Override
    public void cpb_incrementProgressBy(int diff) {
        progress_ += diff;
        calcEndAngle();
        invalidate();
    }

}
