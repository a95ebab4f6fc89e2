/*
 * Keeps its own Matrix as the one record of how the bitmap is placed. Every gesture edits it with
 * post-operations and then pushes it with setImageMatrix, and getCurrentZoom and getTransForm read
 * its scale and translation back so other code can map between view and bitmap points. Touch
 * handling carries the last anchor and finger spacing from one event to the next, so each move
 * applies only the change since the previous event.
 */
package com.Lorrabex.Photo.Editor.CityPhotoEditor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the bitmap through its image matrix. One finger pans it, two fingers pinch-zoom it around
 * their midpoint. A new bitmap starts unscaled and centred.
 */
public class TouchImageView extends ImageView {
    public Matrix matrix = new Matrix();
    public PointF last = new PointF();
    public float lastSpacing;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    public void resetMatrix() {
        matrix.reset();
        // Before layout the width is 0, so the matrix stays at identity and onSizeChanged centres
        // it later; a 200 px image in a 320 px view gets a shift of 60.
        if (getDrawable() != null && getWidth() > 0) {
            // The difference is an int halved as a float, so an odd gap such as 320 - 201 gives a
            // half-pixel shift of 59.5.
            matrix.postTranslate((getWidth() - getDrawable().getIntrinsicWidth()) / 2f,
                    (getHeight() - getDrawable().getIntrinsicHeight()) / 2f);
        }
        setImageMatrix(matrix);
    }

    public float getCurrentZoom() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read; the pinch always scales x and y by the same factor, so it
        // stands for both.
        return values[Matrix.MSCALE_X];
    }

    public PointF getTransForm() {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The anchor is the finger, or the midpoint of the first two fingers.
        float x = event.getX(), y = event.getY();
        // A spacing of 0 means one finger, and the check before postScale then skips scaling.
        float spacing = 0;
        if (event.getPointerCount() > 1) {
            x = (x + event.getX(1)) / 2;
            y = (y + event.getY(1)) / 2;
            spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Pans by how far the anchor moved, then scales about the new anchor; fingers
                // going from 100 and 140 to 80 and 160 keep the midpoint at 120, so there is no
                // pan, and double the spacing from 40 to 80, a zoom of 2.
                matrix.postTranslate(x - last.x, y - last.y);
                if (spacing > 0 && lastSpacing > 0) {
                    matrix.postScale(spacing / lastSpacing, spacing / lastSpacing, x, y);
                }
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays becomes the anchor.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(stay);
                y = event.getY(stay);
                spacing = 0;
                break;
        }
        // DOWN and POINTER_DOWN reach only this point, so they record the anchor and spacing
        // without moving the image.
        last.set(x, y);
        lastSpacing = spacing;
        // Returning true keeps the whole gesture coming to this view.
        return true;
    }
}
