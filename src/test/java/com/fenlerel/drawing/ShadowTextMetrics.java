package com.fenlerel.drawing;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test helper: font metrics for Robolectric's legacy graphics, whose fonts have no size. Every
 * glyph is 0.6 em wide, with an ascent of 0.8 em and a descent of 0.2 em.
 */
@Implements(Paint.class)
public class ShadowTextMetrics extends ShadowPaint {
	@RealObject
	Paint paint;

	float em() {
		return paint.getTextSize();
	}

	@Implementation
	protected float getFontMetrics(Paint.FontMetrics metrics) {
		metrics.top = metrics.ascent = -0.8f * em();
		metrics.bottom = metrics.descent = 0.2f * em();
		metrics.leading = 0;
		return em();
	}

	@Implementation
	protected float measureText(char[] text, int index, int count) {
		return count * 0.6f * em();
	}

	@Implementation
	protected float measureText(String text) {
		return text.length() * 0.6f * em();
	}

	@Implementation
	protected int getTextWidths(char[] text, int index, int count, float[] widths) {
		for (int i = 0; i < count; i++)
			widths[i] = 0.6f * em();
		return count;
	}
}
