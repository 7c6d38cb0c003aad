/*
 * Shows a small pulsing bubble near the top-left corner. Tapping it looks up the text passed in
 * the "ttt-text" extra and closes it; if left alone, it closes itself after five seconds.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {
	private ImageView circleIcon;
	private String textToTranslate;
	
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 10;
		params.y = 0;

		// Assigning flags replaces every flag the window had with FLAG_WATCH_OUTSIDE_TOUCH alone.
		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		getWindowManager().updateViewLayout(view, params);
	}

	@Override
	public void onClick(View v) {
		// With no text, a tap does nothing and the bubble waits for the timeout.
		if (v == circleIcon && ! TextUtils.isEmpty(textToTranslate)) {
			DictionaryManager.getInstance(TTTCircleActivity.this).lookupWord(TTTCircleActivity.this, textToTranslate);
			TTTCircleActivity.this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ttt_circle);

		circleIcon = (ImageView) findViewById(R.id.imageCircleIcon);
		if (circleIcon != null) {
			circleIcon.setOnClickListener(this);
		}

		if (getIntent().hasExtra("ttt-text")) {
			textToTranslate = getIntent().getStringExtra("ttt-text");
		}

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.pulse_circle);
		// The layout's background must be an AnimationDrawable, or this cast throws.
		AnimationDrawable frameAnimation = (AnimationDrawable) layout.getBackground();
		frameAnimation.start();

		setTitle(" ");

		// close the bubble automatically after a few seconds
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				// The isFinishing check skips a second finish when a tap already closed the bubble
				// within the 5000 ms.
				if (!TTTCircleActivity.this.isFinishing()) {
					try {
						TTTCircleActivity.this.finish();
					}
					catch (Exception e) {

					}
				}
			}
		};
		handler.postDelayed(r, 5000);
	}
}
