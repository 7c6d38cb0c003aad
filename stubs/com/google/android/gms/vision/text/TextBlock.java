package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/*
 * A stand-in for Play services vision (com.google.android.gms:play-services-vision is not
 * served): the detector API the OCR screen builds on. The text recognizer detects nothing.
 */
public class TextBlock implements Text {
    private final String value;
    private final Rect boundingBox;

    public TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Override
    public Point[] getCornerPoints() {
        return new Point[] {
                new Point(boundingBox.left, boundingBox.top), new Point(boundingBox.right, boundingBox.top),
                new Point(boundingBox.right, boundingBox.bottom), new Point(boundingBox.left, boundingBox.bottom)};
    }

    @Override
    public List<? extends Text> getComponents() {
        return new ArrayList<Text>();
    }
}
