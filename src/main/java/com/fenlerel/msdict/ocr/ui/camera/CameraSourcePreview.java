/*
 * Shows a camera preview in a SurfaceView that fills this view, and starts the CameraSource only
 * once it was given a non-null source and the surface exists. startIfReady is where the two
 * conditions meet. It is called from start, surfaceCreated and onLayout, so whichever of them
 * comes last starts the camera. After a start it passes the preview size, ordered for the screen
 * orientation, and the camera facing to the GraphicOverlay, then clears its old graphics. release
 * also drops the source, so a later start needs a new one.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the surface the camera draws its preview on. The camera starts once both a source was
 * given and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start with a non-null source and cleared only after a successful start, so repeated
     * layouts do not start the camera again.
     */
    private boolean startRequested;
    /**
     * Follows the holder callback; the camera is started only while this is true.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * A null source stops the current one, then the fields are overwritten with null, so nothing
     * starts.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        if (cameraSource == null) {
            stop();
        }
        this.overlay = overlay;
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * If cameraSource.start throws, the exception leaves before startRequested is cleared, so the
     * next layout or surface creation tries again.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // For example, a 1280x720 preview gives min 720 and max 1280, so portrait passes
                // width 720 and height 1280, and landscape passes 1280 by 720.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // The frame is turned to the display, so portrait swaps its sides.
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // The surface may appear before or after start is called; either order ends here.
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag drops; the camera is not stopped here.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each child is given the whole view, sized from this view's own origin (right - left by
        // bottom - top).
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        try {
            // Layout also retries a start that is still pending.
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
