package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/*
 * A stand-in for Play services vision (com.google.android.gms:play-services-vision is not
 * served): the detector API the OCR screen builds on. The text recognizer detects nothing.
 */
public class TextRecognizer extends Detector<TextBlock> {
    private TextRecognizer() {
    }

    /** No recognition model here: no frame holds any text. */
    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        return new SparseArray<TextBlock>();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
