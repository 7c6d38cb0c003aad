package com.fenlerel.drawing;

/**
 * Supplies the images an article names (img attribute 4).
 */
public interface FontLookup {
    // The image for name, or null when there is none.
    Bitmap2 lookupImage(String name);
}
