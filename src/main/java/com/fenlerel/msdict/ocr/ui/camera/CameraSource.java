/*
 * Opens the camera with the requested facing, sets the nearest supported preview size and frame
 * rate, and feeds NV21 preview frames to a vision detector. Preview callbacks hand buffers to the
 * inner FrameProcessor, which keeps only the newest. Its own thread wraps that buffer in a Frame
 * with the recorded rotation, passes it to the detector, and returns the buffer to the camera.
 * cameraLock guards opening, parameter changes and closing, while FrameProcessor's lock guards the
 * pending buffer and its active flag. A source comes only from the builder; start and stop may
 * repeat, and release comes last.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera with a preview and hands its frames to a detector on a worker thread, at
 * most at the requested rate. Only the newest frame is kept; older ones are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = "CameraSource";

    private Context context;
    private final Object cameraLock = new Object();
    /**
     * Volatile because the processing thread reads it without cameraLock when it returns buffers;
     * null whenever the source is stopped.
     */
    private volatile Camera camera;
    /**
     * 0 equals Camera.CameraInfo.CAMERA_FACING_BACK.
     */
    private int facing = 0;
    private int rotation;
    /**
     * Set by createCamera to the size actually in use; every Frame is built with it, so it must
     * match the buffers' layout.
     */
    private Size previewSize;
    private float requestedFps = 30.0f;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    /**
     * Kept across restarts so that createCamera applies them to each newly opened camera; null
     * leaves the camera's own mode.
     */
    private String focusMode;
    private String flashMode;
    private Detector<?> detector;
    /**
     * A new Thread is made on each start, since a Java thread can run only once; null while
     * stopped.
     */
    private Thread processingThread;
    private FrameProcessor frameProcessor;

    /**
     * Builds a CameraSource for a detector. Width, height and rate are requests: start picks the
     * nearest the camera supports.
     */
    public static class CameraSourceBuilder {
        private final CameraSource cameraSource = new CameraSource();

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            // Both are needed later: context for the display rotation, detector for every frame.
            if (context == null || detector == null) {
                throw new IllegalArgumentException("No context or detector supplied.");
            }
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public CameraSourceBuilder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            // start, stop and release all use this FrameProcessor, and the private constructor
            // leaves build as the only place it is set.
            cameraSource.frameProcessor = cameraSource.new FrameProcessor();
            return cameraSource;
        }
    }

    private CameraSource() {
    }

    /**
     * Opens the camera and shows its preview on the holder's surface. Does nothing when already
     * running.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while running keeps the current camera and ignores the new holder.
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                stop();
                throw e;
            } catch (RuntimeException e) {
                stop();
                throw new IOException(e);
            }
            processingThread = new Thread(frameProcessor);
            // A previous stop left active false, and run would return at once if it were not set
            // before the thread starts.
            frameProcessor.setActive(true);
            processingThread.start();
        }
        return this;
    }

    /**
     * Stops the preview and frame processing and gives the camera back. The source can be started
     * again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Clearing active wakes the processing thread from either of its waits, so join
            // returns once the frame in hand is done.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // cameraLock stays held during join, and run never takes cameraLock, so the
                    // thread can still finish.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                // Nulling the camera lets the next start open a fresh one and tells run not to
                // return buffers.
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector; the source cannot be used after this.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            // The detector is released only after stop has joined the processing thread, so no
            // frame is inside receiveFrame by then.
            frameProcessor.release();
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    public boolean setFocusMode(String mode) {
        synchronized (cameraLock) {
            // The mode is stored even when it can't be applied now, so the next start tries it
            // again; true only when the open camera accepted it.
            focusMode = mode;
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (isSupported(mode, parameters.getSupportedFocusModes())) {
                    parameters.setFocusMode(mode);
                    camera.setParameters(parameters);
                    return true;
                }
            }
            return false;
        }
    }

    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            // Same contract as setFocusMode: stored for later starts, true only when applied now.
            flashMode = mode;
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (isSupported(mode, parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Multiplies the current zoom ratio by scale (a pinch's scale factor) and sets the supported
     * zoom step nearest to it. Returns the zoom step set, or 0 when the camera cannot zoom.
     */
    public int zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            }
            List<Integer> ratios = parameters.getZoomRatios();
            int current = parameters.getZoom();
            // Ratios are in hundredths. With ratios 100, 150, 200, 300, current step 1 and scale
            // 1.5, the target is 225. The differences are 125, 75, 25 and 75, so step 2 is set.
            float target = ratios.get(current) * scale;
            int best = 0;
            for (int i = 0; i < ratios.size(); i++) {
                // The strict comparison keeps the lower step when two are equally near.
                if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target)) {
                    best = i;
                }
            }
            parameters.setZoom(best);
            camera.setParameters(parameters);
            return best;
        }
    }

    private static boolean isSupported(String mode, List<String> supported) {
        return supported != null && supported.contains(mode);
    }

    private Camera createCamera() throws IOException {
        int cameraId = findCameraId(facing);
        // No camera with the requested facing makes start fail with this IOException.
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        if (camera == null) {
            throw new IOException("Could not open camera " + cameraId);
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
        // With no supported size list, the camera's current preview size is kept and recorded, so
        // previewSize is set either way.
        if (size != null) {
            previewSize = new Size(size.width, size.height);
            parameters.setPreviewSize(size.width, size.height);
        } else {
            Camera.Size current = parameters.getPreviewSize();
            previewSize = new Size(current.width, current.height);
        }
        int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // NV21 is the format FrameProcessor declares for each Frame, so the two must agree.
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(camera, parameters, cameraId);
        if (focusMode != null && isSupported(focusMode, parameters.getSupportedFocusModes())) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && isSupported(flashMode, parameters.getSupportedFlashModes())) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);

        camera.setPreviewCallbackWithBuffer(frameProcessor);
        // NV21 uses 12 bits per pixel. For 1024x768 that is 786432 * 12 / 8 + 1 = 1179649 bytes
        // per buffer.
        int bufferSize = previewSize.getWidth() * previewSize.getHeight()
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // The camera writes only into buffers it has been given back. Four let it keep filling
        // while one frame is pending and one is inside the detector.
        for (int i = 0; i < 4; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    /**
     * Returns the first camera whose facing matches, or -1 when none does.
     */
    public static int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size closest to the requested one, by the sum of width and height differences.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        Camera.Size selected = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Requested 1024x768: 1280x720 scores 256 + 48 = 304 and 960x720 scores 64 + 48 =
                // 112, so 960x720 wins; a tie keeps the earlier size.
                int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < minDiff) {
                    selected = size;
                    minDiff = diff;
                }
            }
        }
        return selected;
    }

    /**
     * The supported range (in thousandths of a frame per second) nearest to the requested rate.
     */
    private int[] selectFpsRange(List<int[]> ranges) {
        // 30 fps becomes 30000. Range 15000 to 30000 scores 15000, while 30000 to 30000 scores 0
        // and is chosen.
        int desired = (int) (requestedFps * 1000.0f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < minDiff) {
                    selected = range;
                    minDiff = diff;
                }
            }
        }
        return selected;
    }

    /**
     * Turns the preview to the display and records the rotation frames need to stand upright.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // ROTATION_0 matches no case and leaves degrees at 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        // Back camera with orientation 90 on an unrotated display gives angle 90 and rotation 1.
        // Front camera with orientation 270 gives angle 270, and the preview is set to 90 to undo
        // the mirror.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame rotation in quarter turns, as the detector's frame metadata counts it.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Takes preview buffers from the camera and runs the detector on the newest one, waiting
     * between frames so the requested rate is kept.
     */
    private class FrameProcessor implements Runnable, Camera.PreviewCallback {
        /**
         * Guards active and pendingData; the run loop waits on it and both setters notify it.
         */
        private final Object lock = new Object();
        private boolean active = true;
        /**
         * Newest frame not yet taken by run; at most one buffer is held here.
         */
        private byte[] pendingData;
        /**
         * Timestamps count from when build made the processor, and frameId keeps counting across
         * restarts.
         */
        private long startTime = System.currentTimeMillis();
        private int frameId = 0;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void release() {
            detector.release();
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // The older pending frame is dropped, and its buffer goes back to the camera to be
                // refilled.
                if (pendingData != null) {
                    camera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            // 30 fps gives (long) 33.33 = 33 ms.
            long interval = (long) (1000.0f / requestedFps);
            while (true) {
                byte[] data;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // A cleared flag ends the thread before it takes a pending frame.
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    pendingData = null;
                }
                // Each Frame wraps the camera's buffer without copying it, which is why the buffer
                // returns to the camera only after receiveFrame.
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(System.currentTimeMillis() - startTime)
                        .setRotation(rotation)
                        .build();
                try {
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    // stop() holds cameraLock while it waits for this thread, so the buffer goes
                    // back through a local reference.
                    Camera current = camera;
                    if (current != null) {
                        try {
                            current.addCallbackBuffer(data);
                        } catch (RuntimeException e) {
                            Log.d(TAG, "Camera released while a frame was processed.");
                        }
                    }
                }
                // The pause starts after detection ends, so the requested rate is an upper bound.
                // At 30 fps, a 20 ms detection gives about 53 ms per frame, near 19 fps.
                long until = System.currentTimeMillis() + interval;
                synchronized (lock) {
                    long left;
                    // Exits early once stop clears active, since setActive notifies the lock.
                    while (active && (left = until - System.currentTimeMillis()) > 0) {
                        try {
                            lock.wait(left);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
