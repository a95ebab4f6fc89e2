/*
 * Acts as a see-through overlay that draws guides from public fields the owning screen writes
 * directly; each onDraw reads whatever values are current. The lasso outline is built by calling
 * startLasso once and then addLassoPoint per finger position. A single Paint is reused and
 * recoloured, red for the brush ring and blue for everything after it.
 */
package com.Lorrabex.Photo.Editor.CityPhotoEditor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws over the image what the activity sets. Mode 1 shows the brush circle of radius at
 * (touchX, touchY - offset), where strokes land, the finger at (touchX, touchY) and the lasso
 * path, lifted by the same offset as the cut. Mode 0 shows nothing.
 */
public class Erase_BrushView extends View {
    public float offset, touchX, touchY, radius;
    public Path lassoPath = new Path();
    public int mode = 1;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Erase_BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void startLasso(float x, float y) {
        lassoPath.reset();
        lassoPath.moveTo(x, y);
    }

    public void addLassoPoint(float x, float y) {
        lassoPath.lineTo(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only 0 hides the overlay, so every other mode value draws the same guides as mode 1.
        if (mode == 0) {
            return;
        }
        paint.setColor(Color.RED);
        canvas.drawCircle(touchX, touchY - offset, radius, paint);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(touchX, touchY, 20, paint);
        // Joins the bottom of the brush ring to the top of the 20 px finger ring; with touchY 300,
        // offset 100 and radius 30 it runs from y 230 to y 280.
        canvas.drawLine(touchX, touchY - offset + radius, touchX, touchY - 20, paint);
        // The translate comes after the circles so that only the lasso path is shifted up by
        // offset.
        canvas.translate(0, -offset);
        canvas.drawPath(lassoPath, paint);
    }
}
