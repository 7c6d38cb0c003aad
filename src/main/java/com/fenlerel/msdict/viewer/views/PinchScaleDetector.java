/*
 * Detects a two-finger pinch from raw motion events and reports it to a listener through begin,
 * scale and end calls. A gesture starts when a second pointer goes down more than 10 pixels from
 * the first. That fixes the start span and a focus at the midpoint of the two pointers. Later
 * moves update the scale factor relative to the start span, and lifting a pointer ends the
 * gesture. setListener must be called before the first two-finger touch.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Class that implements basic touch scale gesture detection
 * (like the standard <code>ScaleGestureDetector</code> class).
 */
public class PinchScaleDetector {
  public interface ScaleListener {
    public void onScaleBegin(PinchScaleDetector detector);
    public void onScale(PinchScaleDetector detector);
    public void onScaleEnd(PinchScaleDetector detector);
  }

  PointF focus = new PointF();
  float startSpan;
  float lastSpan;
  ScaleListener listener;
  float scaleFactor;
  boolean inProgress = false;
  
  public void setListener(ScaleListener listener) { this.listener = listener; }
  public boolean isInProgress() { return inProgress; }

  public boolean onTouchEvent(MotionEvent e) {
    if (e == null)
      return false;
    if (e.getPointerCount() < 2)
      return false;
    switch (e.getAction() & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_MOVE:
      if (!inProgress)
        break;
      float current_span = getSpan(e);
      // Only span changes of more than 6 pixels since the last report are passed on, which filters
      // jitter. The factor is always relative to the start span, e.g. a start of 200 and a current
      // span of 300 give 1.5.
      if (current_span > 10 &&
          (lastSpan - current_span > 6 || lastSpan - current_span < -6)) {
        scaleFactor = current_span / startSpan;
        lastSpan = current_span;
        listener.onScale(this);
      }
      // Consumed while scaling even when the change was too small to report.
      return true;
    case MotionEvent.ACTION_POINTER_DOWN:
      startSpan = getSpan(e);
      if (startSpan > 10) {
        // The focus is computed once at the start and not updated during moves.
        computeFocus(e);
        scaleFactor = 1;
        inProgress = true;
        lastSpan = startSpan;
        Log.d("ScaleGestureDetector", "Start scaling at ("+focus.x+","+focus.y+") distance "+startSpan);
        listener.onScaleBegin(this);
        return true;
      }
      break;
    case MotionEvent.ACTION_POINTER_UP:
      if (inProgress) {
        Log.d("ScaleGestureDetector", "End scaling");
        inProgress = false;
        listener.onScaleEnd(this);
        return true;
      }
    }
    return false;
  }

  public PointF getFocus() { return focus; }
  public float getScaleFactor() { return scaleFactor; }

  protected void computeFocus(MotionEvent e) {
    float x = e.getX(0) + e.getX(1);
    float y = e.getY(0) + e.getY(1);
    focus.set(x/2, y/2);
  }

  protected float getSpan(MotionEvent e) {
    float dx = e.getX(0) - e.getX(1);
    float dy = e.getY(0) - e.getY(1);
    return (float)Math.sqrt(dx*dx + dy*dy);
  }
}
