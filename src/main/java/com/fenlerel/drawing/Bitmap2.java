package com.fenlerel.drawing;

/**
 * An image placed in an article; its size is in layout units.
 */
public interface Bitmap2 {
    int getWidth();

    int getHeight();
}
