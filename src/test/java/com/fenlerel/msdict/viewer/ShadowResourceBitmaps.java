package com.fenlerel.msdict.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's bitmap factory, answering null for a resource that is no image file (a colour), as
 * the platform's decodeResource does where Robolectric's throws.
 */
@Implements(BitmapFactory.class)
public class ShadowResourceBitmaps extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
		try {
			return ShadowBitmapFactory.decodeResource(res, id, options);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
