package com.google.android.gms.vision;

import android.util.SparseArray;

/*
 * A stand-in for Play services vision (com.google.android.gms:play-services-vision is not
 * served): the detector API the OCR screen builds on. The text recognizer detects nothing.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    /** Receives the detections of each frame. */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items, Frame.Metadata frameMetadata) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Runs detection on the frame and hands the result to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items, frame.getMetadata()));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}
