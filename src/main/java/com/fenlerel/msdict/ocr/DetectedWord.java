/*
 * Wraps one recognized word so the camera overlay can draw a white box around it and test whether
 * a tap point falls inside that box, both in view coordinates.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

/**
 * One recognized word over the preview: its box is drawn and a tap inside it finds the word.
 */
public class DetectedWord extends GraphicOverlay.Graphic {
    /**
     * One stroke paint shared by every instance, made on the first constructor call.
     */
    private static Paint rectPaint;

    private final Text word;

    public DetectedWord(GraphicOverlay overlay, Text word) {
        super(overlay);
        this.word = word;
        if (rectPaint == null) {
            rectPaint = new Paint();
            rectPaint.setColor(Color.WHITE);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(4.0f);
        }
        postInvalidate();
    }

    public String getText() {
        return word.getValue();
    }

    /**
     * Maps the word's box through translateX and translateY; min and max keep left no greater than
     * right, whichever way translateX orders the two edges.
     */
    private RectF getViewBox() {
        Rect box = word.getBoundingBox();
        RectF rect = new RectF(box);
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        return rect;
    }

    @Override
    public boolean contains(float x, float y) {
        // Uses the same box as draw, so a tap counts exactly where the rectangle is drawn.
        return getViewBox().contains(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getViewBox(), rectPaint);
    }
}
