package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/*
 * A stand-in for Play services vision (com.google.android.gms:play-services-vision is not
 * served): the detector API the OCR screen builds on. The text recognizer detects nothing.
 */
public interface Text {
    String getValue();

    Rect getBoundingBox();

    Point[] getCornerPoints();

    List<? extends Text> getComponents();
}
