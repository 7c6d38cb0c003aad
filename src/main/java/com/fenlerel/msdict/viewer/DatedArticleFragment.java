/*
 * Shows the dictionary article for one calendar day and reports its address once loaded.
 * `onCreate` sets `calendar` from the "date" argument, or from saved state when restoring, and
 * `onSaveInstanceState` writes it back under the same key. `onCreateView` inflates a layout, wires
 * the presenter and view settings, then asks `DailyWord` for the day's article through
 * `loadArticle`. When that request answers, the callback stores the address, notifies any
 * `ArticleLoadListener` and then loads the address into the view.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.ConnectionState;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.daily.DailyWord;

import java.util.Calendar;

public class DatedArticleFragment extends ArticleFragment {

    /**
     * Callback told the address of this fragment's article once `DailyWord` supplies it, before
     * the view starts loading it.
     */
    public interface ArticleLoadListener {
        void onArticleLoaded(String url, ArticleFragment fragment);
    }

    /**
     * Day whose article is shown; it keeps the current time unless `onCreate` finds a "date"
     * value.
     */
    private Calendar calendar = Calendar.getInstance();
    private ArticleLoadListener articleLoadListener;

    /**
     * The ad layout is chosen only when ads should be shown and the dictionary manager has a temp
     * path; otherwise, including when the temp path is null, the no-ad layout is used.
     */
    private View createArticleView(LayoutInflater inflater, ViewGroup container) {
        View inflate = null;
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        boolean dictionaryExist = dictionaryManager.getTempPath() != null ? true : false;
        if (AdManager.shouldShowAds(getActivity()) && dictionaryExist) {
            inflate = inflater.inflate(R.layout.article, container, false);
        } else {
            inflate = inflater.inflate(R.layout.article_no_ad, container, false);
        }
        return inflate;
    }

    /**
     * The date is stored under "date", the key `onCreate` reads on first creation.
     */
    public static DatedArticleFragment newInstance(long date) {
        Bundle args = new Bundle();
        args.putLong("date", date);

        DatedArticleFragment f = new DatedArticleFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The text size preference falls back to "normal" when unset; an "article-url" argument is
     * handed to `setSoundUrl` only on first creation.
     */
    private void setupArticleView(Bundle savedInstanceState) {
        articleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        articleView.setZoomEnabled(true);

        // getting the article text size
        SharedPreferences savedValues = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String textSize = savedValues.getString("TextSize",
                "normal");
        articleView.setTextSize(textSize);

        // on first creation, reading the article url from the arguments
        if (savedInstanceState == null && getArguments() != null) {
            String soundUrl = getArguments().getString("article-url");
            if (soundUrl != null)
                setSoundUrl(soundUrl);
        }
    }

    /**
     * Does nothing unless the fragment is attached and either the network is up or offline use is
     * available, so `articleUrl` stays unset in that case. `articleUrl` is assigned before the
     * listener runs, so a later `getArticleUrl` call sees the address too.
     */
    private void loadArticle(final Calendar calendar) {
        if (isAdded()) {
            if (ConnectionState.isNetworkConnected(getActivity())
                    || MainActivity.isOfflineAvailable(getActivity())) {
                this.calendar = calendar;
                DailyWord.openOn(new DailyWord.ArticleCallback() {

                    @Override
                    public void onArticleReady(final String url) {
                        DatedArticleFragment.this.articleUrl = url;
                        if (articleLoadListener != null) {
                            articleLoadListener.onArticleLoaded(url, DatedArticleFragment.this);
                        }
                        setArticleUrl(url);
                    }
                }, getActivity(), calendar);
            }
        }
    }

    public void setArticleLoadListener(ArticleLoadListener listener) {
        this.articleLoadListener = listener;
    }

    /**
     * A saved bundle takes precedence over the arguments; if neither holds "date", `calendar`
     * keeps the current time.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle == null) {
            if (getArguments() != null) {
                if (getArguments().containsKey("date")) {
                    calendar.setTimeInMillis(getArguments().getLong("date"));
                }
            }
        } else {
            if (bundle.containsKey("date")) {
                calendar.setTimeInMillis(bundle.getLong("date"));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.toolbar_article_wotd, menu);
    }

    /**
     * The presenter needs `articleView`, so the view must be found first. A popup word first saves
     * any pending history entry, then is forwarded. The article loads, and the options menu is
     * enabled, only for registered or subscribed users, when search is not online, or when the
     * network is connected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DailyWord.seedOffset = 0;
        View inflate = createArticleView(inflater, container);

        articleView = inflate.findViewById(R.id.article);
        articleView.setProgressListener(progressListener);
        presenter = new FragmentArticlePresenter(articleView, this, savedInstanceState);
        presenter.setCallback(new PopupListener.PopupCallbacks() {
            @Override
            public void onPopupRequested() {
                AnalyticsHelper.logSimpleEvent(getActivity(), "Article_Popup");
            }

            @Override
            public void onPopupWord(String s) {
                if (pendingSave) {
                    saveToHistory();
                }

                if (listener != null) {
                    listener.onPopupWord(s);
                }
            }
        });

        setupArticleView(savedInstanceState);
        boolean registered = MSDictApp.isRegistered(getActivity());
        boolean subscribed = MSDictApp.isSubscribed(getActivity());
        DictionaryManager d = DictionaryManager.getInstance(getActivity());
        if (registered || subscribed || !d.isSearchOnline() || ConnectionState.isNetworkConnected(getActivity())) {
            loadArticle(calendar);
            setHasOptionsMenu(true);
        }
        return inflate;
    }

    /**
     * Without a current word, favorites and share are hidden; the star icon reflects whether the
     * word is a favorite. The dark theme tints all three items white.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favoritesItem = menu.findItem(R.id.menuFavorites);
        MenuItem shareItem = menu.findItem(R.id.menuShare);
        MenuItem fontSizeItem = menu.findItem(R.id.menuFontSize);
        if (hasCurrentWord()) {
            favoritesItem.setIcon(isFavorite() ? ThemeDrawables.getArticleStarActiveDrawable(getActivity()) : ThemeDrawables.getArticleStarInactiveWotdDrawable(getActivity()));
        } else {
            favoritesItem.setVisible(false);
            shareItem.setVisible(false);
        }
        if (ThemeActivity.isDarkTheme(getActivity())) {
            tintMenuItem(favoritesItem, Color.WHITE);
            tintMenuItem(shareItem, Color.WHITE);
            tintMenuItem(fontSizeItem, Color.WHITE);
        }
    }

    /**
     * Stored under "date" so `onCreate` restores the same day.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putLong("date", calendar.getTimeInMillis());
        super.onSaveInstanceState(bundle);
    }
}
