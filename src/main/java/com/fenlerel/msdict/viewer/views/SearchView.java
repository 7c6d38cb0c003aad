/*
 * A search box widget that inflates its own layout and switches between a collapsed state (search
 * button only) and an expanded state (edit frame with close, voice and camera buttons), with
 * updateViewsVisibility as the central place that recomputes every child's visibility. One shared
 * click listener routes button taps. A TextWatcher feeds onTextChanged, which refreshes the
 * buttons, logs keyboard searches and notifies the OnQueryTextListener only when the text actually
 * differs. The keyboard is shown by posting a runnable and hidden directly, and the mClearingFocus
 * flag stops requestFocus from taking focus back while clearFocus runs. The voice button stays
 * hidden until setLanguage is called, because that is the only place mVoiceButtonEnabled is set.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.CollapsibleActionView;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.viewer.ColorUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SpeechSearchActivity;
import com.fenlerel.msdict.viewer.ThemeActivity;

public class SearchView extends LinearLayout implements CollapsibleActionView {
	@SuppressWarnings({"UnusedDeclaration"})
	public static interface OnCloseListener {
		boolean onClose();
	}

	public static interface OnQueryTextListener {
		boolean onQueryChanged(String newText);
	}

	/**
	 * EditText that reports its focus changes to the owning SearchView; setSearchView must run
	 * before any focus change, because onFocusChanged dereferences searchView without a null
	 * check.
	 */
	public static class SearchAutoComplete extends EditText {
		private SearchView searchView;

		public SearchAutoComplete(Context context) {
			super(context, null);
		}

		public SearchAutoComplete(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			searchView.onTextFocusChanged();
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			// Shows the keyboard again when the window regains focus while this field is visible
			// and the search view holds focus, such as when returning from another activity.
			if (hasWindowFocus && searchView.hasFocus() && getVisibility() == VISIBLE) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(this, 0);
			}
		}

		void setSearchView(SearchView searchView) {
			this.searchView = searchView;
		}
	}

	/**
	 * Passed with setPrivateImeOptions when the voice button is enabled.
	 */
	private static final String IME_OPTION_NO_MICROPHONE = "nm";

	ComponentName mSearchActivity;
	private boolean mExpandedInActionView;
	private View mSearchButton;
	private View mSubmitArea;
	private SearchAutoComplete mQueryTextView;
	private View mSearchEditFrame;
	private View mSearchPlate;
	private ImageView mSearchHintIcon;
	private ImageView mCloseButton;
	private View mVoiceButton;
	private View mCameraButton;

	private boolean mIconified;
	private boolean mIconifiedByDefault;
	private boolean mClearingFocus = false;
	private CharSequence mQueryHint;

	private OnQueryTextListener mOnQueryChangeListener;
	private OnCloseListener mOnCloseListener;
	private android.view.View.OnFocusChangeListener mOnQueryTextFocusChangeListener;
	private android.view.View.OnClickListener mOnCameraClickListener;
	private int mMaxWidth;
	private int mCollapsedImeOptions;
	private String mLanguage;
	private boolean mVoiceButtonEnabled;
	private boolean mCameraButtonEnabled;

	private final Intent mVoiceAppSearchIntent;

	/**
	 * Dispatches by view identity. Views other than the four buttons, including the query field
	 * that also uses this listener, return early and log nothing. The voice and camera buttons log
	 * analytics after they are handled, and the camera tap is logged even when no camera listener
	 * is set.
	 */
	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mSearchButton)
				onSearchClicked();
			else if (v == mCloseButton)
				onCloseClicked();
			else if (v == mVoiceButton) {
				onVoiceClicked();
			} else if (v == mCameraButton) {
				if (mOnCameraClickListener != null)
					mOnCameraClickListener.onClick(mCameraButton);
			} else
				return;

			if (v == mVoiceButton)
				AnalyticsHelper.logSearch(getContext(), "VOICE");
			else if (v == mCameraButton)
				AnalyticsHelper.logSearch(getContext(), "CAMERA");
		}
	};

	/**
	 * Forwards only while the whole view is VISIBLE, so text set while hidden fires no listener or
	 * analytics and leaves mOldQueryText unchanged.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (getVisibility() == VISIBLE)
				SearchView.this.onTextChanged(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Last text reported through onTextChanged, used to suppress duplicate onQueryChanged calls.
	 */
	private CharSequence mOldQueryText;
	/**
	 * True once a keyboard search has been logged; reset when the field becomes empty, so the next
	 * typed query is counted again.
	 */
	private boolean _analyticsCountedThisSearch;
	/**
	 * When true, onActionViewExpanded empties the field before expanding.
	 */
	boolean _clearTextOnExpand = false;

	/**
	 * Posted rather than run inline so the drawable states are read after the current focus change
	 * has settled.
	 */
	private Runnable mUpdateDrawableStateRunnable = new Runnable() {
		@Override
		public void run() {
			updateFocusedState();
		}
	};
	private Runnable mShowImeRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(mQueryTextView, 0);
		}
	};

	@SuppressLint("NewApi")
	@SuppressWarnings({"UnusedDeclaration"})
	public SearchView(Context context) {
		this(context, null);
	}

	@SuppressLint({"NewApi", "RestrictedApi"})
	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.rounded_rectangle_white);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_view, this, true);


		mSearchButton = findViewById(R.id.search_button);
		// The cast requires the layout to declare search_src_text as a SearchAutoComplete; the
		// back-reference is set immediately, before any focus event can arrive.
		mQueryTextView = (SearchAutoComplete) findViewById(R.id.search_src_text);
		mQueryTextView.setSearchView(this);

		mSearchEditFrame = findViewById(R.id.search_edit_frame);
		mSearchPlate = findViewById(R.id.search_plate);
		mSubmitArea = findViewById(R.id.submit_area);
		mCloseButton = (ImageView) findViewById(R.id.search_close_btn);
		mVoiceButton = findViewById(R.id.search_voice_btn);
		mCameraButton = findViewById(R.id.camera_btn);

		if (ThemeActivity.isDarkTheme(context)) {
			mVoiceButton.setBackgroundColor(Color.BLACK);
			mCameraButton.setBackgroundColor(Color.BLACK);
		}

		// calculateMaxWidth returns 0, so onMeasure falls back to getPreferredWidth.
		mMaxWidth = calculateMaxWidth();
		mSearchHintIcon = (ImageView) findViewById(R.id.search_mag_icon);

		mSearchButton.setOnClickListener(mOnClickListener);
		mCloseButton.setOnClickListener(mOnClickListener);
		mVoiceButton.setOnClickListener(mOnClickListener);

		// The camera button gets the click listener only when CameraSource.findCameraId(0) does
		// not return -1; otherwise it is hidden here.
		if (CameraSource.findCameraId(0) != -1)
			mCameraButton.setOnClickListener(mOnClickListener);
		else
			mCameraButton.setVisibility(GONE);
		mQueryTextView.setOnClickListener(mOnClickListener);
		mQueryTextView.addTextChangedListener(mTextWatcher);

		// Relays focus changes with the SearchView, not the inner field, as the reported view.
		mQueryTextView.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mOnQueryTextFocusChangeListener != null)
					mOnQueryTextFocusChangeListener.onFocusChange(SearchView.this, hasFocus);
			}
		});

		setFocusable(true);
		mVoiceAppSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mVoiceAppSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// mIconifiedByDefault still holds its default of false here, so the widget starts
		// expanded.
		updateViewsVisibility(mIconifiedByDefault);
		updateQueryHint();
	}

	private int calculateMaxWidth() {
		return 0;
	}

	/**
	 * When iconified by default, prefixes three spaces and puts the search icon over the middle
	 * one (span 1 to 2), sized at 1.25 times the text size. For example, a 16px text gives a 20px
	 * icon. The context must be an Activity for the cast.
	 */
	private CharSequence getDecoratedHint(CharSequence hintText) {
		if (!mIconifiedByDefault)
			return hintText;

		SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
		ssb.append(hintText);

		Context c = getContext();
		Drawable searchIcon = ColorUtils.ThemeDrawables.getSearchDrawable((Activity) c);
		int palceholderSize = (int) (mQueryTextView.getTextSize() * 1.25);

		searchIcon.setBounds(0, 0, palceholderSize, palceholderSize);
		ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	private int getPreferredWidth() {
		Resources r = getResources();
		int defaultSearchViewWidthInDips = 250;
		// 250dp converted to pixels; at density 2.0 this gives 500px.
		int defaultSearchViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultSearchViewWidthInDips, r.getDisplayMetrics());
		return defaultSearchViewWidth;
	}

	private boolean hasCamera() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Voice requires a language to be set and some activity able to handle the speech-recognition
	 * intent. Here that intent serves only this availability check.
	 */
	private boolean hasVoiceSearch() {
		return mLanguage != null && mVoiceAppSearchIntent != null && getContext().getPackageManager().resolveActivity(mVoiceAppSearchIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	static boolean isLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The submit area holds the voice and camera buttons, so it shows only when expanded and at
	 * least one of them is enabled.
	 */
	private boolean isSubmitAreaEnabled() {
		return (mVoiceButtonEnabled || mCameraButtonEnabled) && !isIconified();
	}

	private void logTextChanged(String newText, boolean nonEmptyText) {
		// Logs at most once per query. Typing "a" then "ab" logs once; clearing resets the flag,
		// and typing "c" logs again. Text set programmatically passes through here as well.
		if (!TextUtils.isEmpty(newText) && !_analyticsCountedThisSearch) {
			AnalyticsHelper.logSearch(getContext(), "KEYBOARD");
			_analyticsCountedThisSearch = true;
		} else if (TextUtils.isEmpty(newText))
			_analyticsCountedThisSearch = false;
	}

	/**
	 * With text, clears it and keeps focus. With an empty field, it collapses only when iconified
	 * by default and no close listener consumes the event by returning true; otherwise it does
	 * nothing.
	 */
	private void onCloseClicked() {
		CharSequence text = mQueryTextView.getText();
		if (TextUtils.isEmpty(text)) {
			if (mIconifiedByDefault && (mOnCloseListener == null || !mOnCloseListener.onClose())) {
				clearFocus();
				updateViewsVisibility(true);
			}
		} else {
			clearText();
		}
	}

	private void onSearchClicked() {
		updateViewsVisibility(false);
		mQueryTextView.requestFocus();
		setImeVisibility(true);
	}

	private void onTextChanged(CharSequence newText) {
		// Reads emptiness from the field itself; voice and camera appear only while the field is
		// empty.
		boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());

		logTextChanged(newText.toString(), hasText);
		updateVoiceButton(!hasText);
		updateCameraButton(!hasText);
		updateCloseButton();
		updateSubmitArea();

		// The listener fires only when the text differs from the last reported value, while
		// mOldQueryText is updated even without a listener.
		if (mOnQueryChangeListener != null && !TextUtils.equals(newText, mOldQueryText))
			mOnQueryChangeListener.onQueryChanged(newText.toString());
		mOldQueryText = newText.toString();
	}

	private void onVoiceClicked() {
		Intent i = new Intent(getContext(), SpeechSearchActivity.class);
		// mLanguage is set through setLanguage, and the voice button is only visible once that
		// call has enabled it.
		i.putExtra("language", mLanguage);
		getContext().startActivity(i);
	}

	private void postUpdateFocusedState() {
		post(mUpdateDrawableStateRunnable);
	}

	private void updateCameraButton(boolean initialState) {
		// Camera availability is re-read from the package manager on every update, independently
		// of the check made in the constructor.
		mCameraButtonEnabled = hasCamera();
		int cameraVisibility = mCameraButtonEnabled && !isIconified() && initialState ? VISIBLE : GONE;
		mCameraButton.setVisibility(cameraVisibility);
	}

	@SuppressWarnings("deprecation")
	private void updateCloseButton() {
		boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
		// Close shows when there is text to clear, or when iconified by default outside an action
		// view so it can collapse the widget.
		boolean showClose = hasText || (mIconifiedByDefault && !mExpandedInActionView);

		mCloseButton.setVisibility(showClose ? VISIBLE : GONE);
		Drawable closeButtonImg = mCloseButton.getDrawable();
		// Toggles the drawable state so a state-list image can look different with and without
		// text.
		if (hasText)
			closeButtonImg.setState(ENABLED_STATE_SET);
		else
			closeButtonImg.setState(EMPTY_STATE_SET);
	}

	private void updateFocusedState() {
		boolean focused = mQueryTextView.hasFocus();
		// Both backgrounds must be state-aware drawables; getBackground is dereferenced without a
		// null check.
		mSearchPlate.getBackground().setState(focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
		mSubmitArea.getBackground().setState(focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
		invalidate();
	}

	private void updateQueryHint() {
		if (mQueryHint != null)
			mQueryTextView.setHint(getDecoratedHint(mQueryHint));
		else
			mQueryTextView.setHint(getDecoratedHint(""));
	}

	private void updateSubmitArea() {
		int visibility = GONE;
		if (isSubmitAreaEnabled()) {
			visibility = VISIBLE;
		}
		mSubmitArea.setVisibility(visibility);
	}

	private void updateViewsVisibility(boolean collapsed) {
		// mIconified is set first because the update helpers below read isIconified().
		mIconified = collapsed;
		int visCollapsed = collapsed ? VISIBLE : GONE;
		boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());

		mSearchButton.setVisibility(visCollapsed);
		mSearchEditFrame.setVisibility(collapsed ? GONE : VISIBLE);
		// The hint icon is shown only when not iconified by default, because in that mode
		// getDecoratedHint embeds the icon in the hint instead.
		mSearchHintIcon.setVisibility(mIconifiedByDefault ? GONE : VISIBLE);

		updateCloseButton();
		updateVoiceButton(!hasText);
		updateCameraButton(!hasText);
		updateSubmitArea();
	}

	private void updateVoiceButton(boolean initialState) {
		int visibility = GONE;
		if (mVoiceButtonEnabled && !isIconified() && initialState)
			visibility = VISIBLE;
		mVoiceButton.setVisibility(visibility);
	}

	@Override
	public void clearFocus() {
		// While the flag is set, requestFocus returns false, so focus cannot bounce back into this
		// view during clearing.
		mClearingFocus = true;
		setImeVisibility(false);
		super.clearFocus();
		mQueryTextView.clearFocus();
		mClearingFocus = false;
	}

	public void clearText() {
		// Emptying the text runs the TextWatcher, so listeners see the empty query before focus
		// and the keyboard are requested.
		mQueryTextView.setText("");
		mQueryTextView.requestFocus();
		setImeVisibility(true);
	}

	public CharSequence getQuery() {
		return mQueryTextView.getText();
	}

	public boolean isIconified() {
		return mIconified;
	}

	@Override
	public void onActionViewCollapsed() {
		updateViewsVisibility(true);
		clearFocus();

		// Restores the IME options saved in onActionViewExpanded.
		mQueryTextView.setImeOptions(mCollapsedImeOptions);
		mExpandedInActionView = false;
	}

	@Override
	public void onActionViewExpanded() {
		// Guards against a second expand, which would overwrite the saved collapsed options with
		// the expanded ones.
		if (mExpandedInActionView)
			return;

		mExpandedInActionView = true;
		mCollapsedImeOptions = mQueryTextView.getImeOptions();
		// Adds no-fullscreen and search-action flags on top of the saved options for as long as
		// the view is expanded.
		mQueryTextView.setImeOptions(mCollapsedImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
		if (_clearTextOnExpand)
			mQueryTextView.setText("");
		setIconified(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops any pending focus-state update so it cannot run against a detached view.
		removeCallbacks(mUpdateDrawableStateRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When expanded, the width is forced EXACTLY. With mMaxWidth at 0, AT_MOST 400px against a
		// 500px preferred width gives 400; EXACTLY keeps the given size; UNSPECIFIED uses the
		// preferred width.
		if (isIconified()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int width;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		switch (widthMode) {
			case MeasureSpec.AT_MOST:
				width = mMaxWidth > 0 ? Math.min(mMaxWidth, widthSize) : Math.min(getPreferredWidth(), widthSize);
				break;
			case MeasureSpec.EXACTLY:
				width = mMaxWidth > 0 ? Math.min(mMaxWidth, widthSize) : widthSize;
				break;
			case MeasureSpec.UNSPECIFIED:
				width = mMaxWidth > 0 ? mMaxWidth : getPreferredWidth();
				break;
			default:
				width = widthSize;
				break;
		}

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	void onTextFocusChanged() {
		// Refreshes the visibilities without changing the collapsed state, then defers the
		// background state update.
		updateViewsVisibility(isIconified());
		postUpdateFocusedState();
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		if (mClearingFocus)
			return false;
		if (!isFocusable())
			return false;
		// When expanded, focus goes to the text field, and a successful request re-runs the
		// expanded visibility update.
		if (!isIconified()) {
			boolean result = mQueryTextView.requestFocus(direction, previouslyFocusedRect);
			if (result)
				updateViewsVisibility(false);
			return result;
		} else
			return super.requestFocus(direction, previouslyFocusedRect);
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setIconified(boolean iconify) {
		// true goes through the close logic, so with text present it clears the text instead of
		// collapsing.
		if (iconify)
			onCloseClicked();
		else
			onSearchClicked();
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setIconifiedByDefault(boolean iconified) {
		// No-op when unchanged; otherwise collapses or expands to match and rebuilds the hint,
		// whose icon depends on this mode.
		if (mIconifiedByDefault == iconified)
			return;

		mIconifiedByDefault = iconified;
		updateViewsVisibility(iconified);
		updateQueryHint();
	}

	public void setImeOptions(int imeOptions) {
		mQueryTextView.setImeOptions(imeOptions);
	}

	void setImeVisibility(boolean visible) {
		if (visible) {
			// Showing is posted; hiding first cancels any queued show, so a pending post cannot
			// reopen the keyboard.
			post(mShowImeRunnable);
		} else {
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	public void setLanguage(String language) {
		mLanguage = language;
		// This is the only place voice availability is computed, so the voice button needs this
		// call; the visibility refresh applies the new state immediately.
		mVoiceButtonEnabled = hasVoiceSearch();
		if (mVoiceButtonEnabled) {
			mQueryTextView.setPrivateImeOptions(IME_OPTION_NO_MICROPHONE);
		}
		updateViewsVisibility(isIconified());
	}

	public void setOnCameraClickListener(OnClickListener listener) {
		mOnCameraClickListener = listener;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
		mOnQueryTextFocusChangeListener = listener;
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}

	@SuppressWarnings("deprecation")
	public void setQuery(CharSequence query, boolean submit) {
		// The submit flag is ignored. Setting text runs the TextWatcher, and the caret is moved to
		// the end of the new text.
		mQueryTextView.setText(query);
		if (query != null)
			mQueryTextView.setSelection(query.length());
	}

	public void setQueryHint(CharSequence hint) {
		// The stored hint is decorated again on every update, so later mode changes keep the icon
		// prefix consistent.
		mQueryHint = hint;
		updateQueryHint();
	}

	@SuppressWarnings({"deprecation", "UnusedDeclaration"})
	public void setSearchActivity(Activity activity) {
		mSearchActivity = activity.getComponentName();
	}
}
