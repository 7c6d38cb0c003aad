package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.drawing.Bitmap2;
import com.fenlerel.drawing.FontLookup;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

/** Supplies the about images of known dictionary publishers and
 *  draws them into the article canvas.
 */
public class AboutBitmapProvider implements FontLookup, ArticleView.ImageDrawer {
	/** A publisher image, measured by its bitmap. */
	static class AboutBitmap implements Bitmap2 {
		final Bitmap bitmap;

		AboutBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public int getWidth() {
			return bitmap.getWidth();
		}

		@Override
		public int getHeight() {
			return bitmap.getHeight();
		}
	}

	Context context;
	int maxWidth;
	int height;

	public AboutBitmapProvider(Context context, Display display) {
		this.context = context.getApplicationContext();
		// Images wider than 80% of the display are scaled down to this width; for example, a 1080
		// px wide display gives 864.
		maxWidth = display.getWidth() * 4/5;
		height = display.getHeight();
	}

	// implements FontLookup
	@Override
	public Bitmap2 lookupImage(String b) {
		int drawableResId;
		if (b.equalsIgnoreCase("Collins"))
			drawableResId = R.drawable.collins_about;
		else if (b.equalsIgnoreCase("WordNet"))
			drawableResId = R.drawable.wn_about;
		else if (b.equalsIgnoreCase("Catalana"))
			drawableResId = R.drawable.catalana_about;
		else if (b.equalsIgnoreCase("Vox"))
			drawableResId = R.drawable.vox_about;
		else if (b.equalsIgnoreCase("Handmark"))
			drawableResId = R.drawable.about;
		else { // Dummy blank image with proper width
			// Unknown names get a one-row transparent image, 320 px wide but never wider than
			// maxWidth, so the layout still reserves a width.
			int blankWidth;
			blankWidth = 320;
			if (blankWidth > maxWidth)
				blankWidth = maxWidth;
			int[] blank = new int[blankWidth];
			Arrays.fill(blank, 0x00FFFFFF);
			Bitmap bitmap = Bitmap.createBitmap(blank, blankWidth, 1,
					Bitmap.Config.ARGB_8888);
			return new AboutBitmap(bitmap);
		}

		return loadScaledBitmap(drawableResId);
	}

	AboutBitmap loadScaledBitmap(int drawableResId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				drawableResId);
		if (bitmap.getWidth() > maxWidth){
			// Scale down to the maximum width, keeping the aspect ratio
			int height = maxWidth * bitmap.getHeight() / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
		}

		return new AboutBitmap(bitmap);
	}

    // implements ImageDrawer
	@Override
	public void drawImage(Canvas canvas, Paint paint, int l, int t, Bitmap2 image) {
		// Only images returned by lookupImage, which are always AboutBitmap, may be passed here;
		// anything else fails the cast.
		Bitmap bitmap = ((AboutBitmap)image).bitmap;
		canvas.drawBitmap(bitmap, l, t, paint);
	}
}
