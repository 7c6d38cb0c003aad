package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/*
 * A stand-in for Play services vision (com.google.android.gms:play-services-vision is not
 * served): the detector API the OCR screen builds on. The text recognizer detects nothing.
 */
public class Frame {
    private final Metadata metadata = new Metadata();

    public Metadata getMetadata() {
        return metadata;
    }

    /** What the detector knew of the frame; nothing here reads it. */
    public static class Metadata {
    }

    /** The frame's image and its data go to a recognizer that detects nothing, so none is kept. */
    public static class Builder {
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            return this;
        }

        public Builder setId(int id) {
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public Frame build() {
            return new Frame();
        }
    }
}
