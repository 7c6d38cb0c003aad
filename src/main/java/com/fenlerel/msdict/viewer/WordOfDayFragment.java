/*
 * Pages through a year of word-of-the-day articles, one `DatedArticleFragment` per day, with the
 * last page showing today. `indexForDate` and `onCount` convert between page index and timestamp.
 * `setPrimaryItem` keeps `date`, the date label and `url` in step with the visible page. When the
 * visible page has no address yet, the adapter registers this fragment as its
 * `ArticleLoadListener`, so `onArticleLoaded` can fill `url` later. The arrow buttons move one
 * page either way, using `position` as recorded by `onPageSelected`.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenlerel.monetization.SmartNativeAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WordOfDayFragment extends ArticleFragment2
	implements DatedArticleFragment.ArticleLoadListener {
	private static final int ONE_YEAR_DAYS = 365;
	private static final long MILLISECONDS_PER_DAY = 1000L * 60 * 60 * 24;
	private static final String DATE_EXTRA = "date";

	private TextView dateText;
	private ImageView noteButton;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private long date;
	private LinearLayout toolbarContainer;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

    public static WordOfDayFragment newInstance(long date) {
		Bundle args = new Bundle();
		args.putLong(DATE_EXTRA, date);
		WordOfDayFragment f = new WordOfDayFragment();
		f.setArguments(args);
		return f;
	}

	// The last page (index ONE_YEAR_DAYS - 1) shows today.
	private int indexForDate(final long date) {
		final Calendar now = Calendar.getInstance();
		long time = now.getTimeInMillis();
		return ONE_YEAR_DAYS - 1 - (int) ((time - date) / MILLISECONDS_PER_DAY);
	}

	/**
	 * The right arrow is disabled when one day after the shown date is later than now. For today,
	 * date + 1 day is after now, so the arrow is off. For yesterday it is not, so the arrow stays
	 * on.
	 */
	private void updateDateDisplay(long date) {
		Calendar now = Calendar.getInstance();

		Calendar cal = (Calendar) now.clone();
		cal.setTimeInMillis(date);
		dateText.setText(dateFormat.format(cal.getTime()));

		cal.add(Calendar.DAY_OF_MONTH, 1);
		if (cal.after(now))
			arrowRight.setEnabled(false);
		else
			arrowRight.setEnabled(true);
	}

	private void showFontSizePopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.word_day_note_dialog_title)
				.setMessage(R.string.word_day_note_dialog_text)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Only a load from the page currently shown may set `url`, so a neighbouring page finishing
	 * later cannot replace it.
	 */
	@Override
	public void onArticleLoaded(String url, ArticleFragment fragment) {
		if (fragment == pagerAdapter.getCurrentFragment())
			this.url = url;
	}

    @Override
    protected View onCancel() {
        View view = super.onCancel();
        if (isMultiPane()) {
            return toolbarContainer;
        } else {
            return view;
        }
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        arrowLeft.setOnClickListener(this);
        arrowRight.setOnClickListener(this);
    }

    private class WordOfDayPagerAdapter extends ArticlePagerAdapter {

		private WordOfDayPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return ONE_YEAR_DAYS;
		}

		/**
		 * Each page gets a new fragment for the day `onCount` gives for its position, reporting
		 * progress to this fragment.
		 */
		@Override
		public Fragment getItem(int position) {
			DatedArticleFragment f = DatedArticleFragment
					.newInstance(onCount(position));
			f.setProgressListener((ArticleFragment.ProgressListener) WordOfDayFragment.this);
			return f;
		}
		
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                super.setPrimaryItem(container, position, object);
                date = onCount(position);
                if (getCurrentFragment() instanceof DatedArticleFragment) {
                    final DatedArticleFragment fragment = (DatedArticleFragment) getCurrentFragment();
                    final String articleUrl = fragment.getArticleUrl();
					fragment.setArticleLoadListener(
							TextUtils.isEmpty(articleUrl) ? WordOfDayFragment.this : null);
					if (!TextUtils.isEmpty(articleUrl)) {
						url = articleUrl;
					}
                }
                updateDateDisplay(date);
            }
        }
	}

	@Override
	public void onClick(View view) {
		if (view == noteButton) {
			showFontSizePopup();
		}
		// Paging stops at index 0 and at index 364.
		if (view == arrowLeft) {
			if (position > 0)
				pagerArticle.setCurrentItem(position - 1);
		} else if (view == arrowRight) {
			if (position < ONE_YEAR_DAYS - 1)
				pagerArticle.setCurrentItem(position + 1);
		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation the date comes from the arguments, or the current time if absent, and
		// the initial page still has to be recorded. On restore only the saved date is read.
		if (savedInstanceState == null) {
			date = Calendar.getInstance().getTimeInMillis();
			Bundle args = getArguments();
			if (args != null && args.containsKey(DATE_EXTRA))
				date = args.getLong(DATE_EXTRA);
			pendingInitialSelection = true;
		} else {
			if (savedInstanceState.containsKey(DATE_EXTRA))
				date = savedInstanceState.getLong(DATE_EXTRA);
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final @Nullable ViewGroup container, final @Nullable Bundle bundle) {
		View v = inflater.inflate(R.layout.pager_wotd, container, false);

        toolbarContainer = v.findViewById(R.id.linearToolbarContainer);
        toolbar = v.findViewById(R.id.toolbar_article);
		dateText = v.findViewById(R.id.textWotdDate);
		arrowLeft = v.findViewById(R.id.imageArrowLeft);
		arrowRight = v.findViewById(R.id.imageArrowRight);
		titleView = v.findViewById(R.id.title);
		audioIcon = v.findViewById(R.id.icon_audio);
		audioProgress = v.findViewById(R.id.imageAudioProgress);
		// The share button is looked up in the activity, not in this fragment's layout.
		shareButton = getActivity().findViewById(R.id.fabShare);
		swipeHint = v.findViewById(R.id.textSwipe);
		loadProgress = v.findViewById(R.id.progressLoadArticle);
		pagerArticle = v.findViewById(R.id.pagerArticle);
        setNativeAd((SmartNativeAd) v.findViewById(R.id.smartNativeAd));
		onFinish();

		((MainActivity)getActivity()).onArticlePagerCreated();
		setHasOptionsMenu(false);

		pagerAdapter = new WordOfDayPagerAdapter(getChildFragmentManager());
		pagerArticle.addOnPageChangeListener(this);
		pagerArticle.setAdapter(pagerAdapter);

		// The pager opens on the page for `date`. On first creation `position` is also set
		// explicitly so the arrows work at once.
		pagerArticle.setCurrentItem(indexForDate(date));

		if (pendingInitialSelection) {
			onPageSelected(indexForDate(date));
			pendingInitialSelection = false;
		}

		return v;
	}

	@Override
	public void onPageSelected(int pos) {
		position = pos;
	}

    @Override
    public void openMainPage() {
        super.openMainPage();
        ((MainActivity)getActivity()).resetToolbar();
        ((MainActivity)getActivity()).setHomeAsUpEnabled(true);
        ((MainActivity)getActivity()).setTitle(R.string.label_word_day);
        ((MainActivity)getActivity()).setSubPageMode(true);
        noteButton = ((MainActivity)getActivity()).getTitleImageRight();
        noteButton.setVisibility(View.VISIBLE);
        noteButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        openMainPage();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// `date` tracks the primary page through `setPrimaryItem`, so a restore reopens the day
		// last shown.
		outState.putLong(DATE_EXTRA, date);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (noteButton != null)
			noteButton.setVisibility(View.GONE);
	}

	// Date shown on the given page; the last page is today.
	private long onCount(int position) {
        Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis() - MILLISECONDS_PER_DAY * (ONE_YEAR_DAYS - 1 - position);
	}
}
