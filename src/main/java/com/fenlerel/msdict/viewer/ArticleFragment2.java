/*
 * Pages through a list of article URIs with a ViewPager: ArticlePagerAdapter makes one
 * ArticleFragment per URI in the child fragment manager, and the pager opens at the given or saved
 * index. Every page that is instantiated is wired by attachPage. Whenever the adapter's primary
 * page changes, that page is saved to history and updatePageViews refreshes the title, the audio
 * button and the options menu from it. The title, audio icon, audio spinner and share button
 * belong to MainActivity; onCreateView borrows them and onDestroyView hides them again. A SeekBar
 * popup for text size drops down from a toolbar, with the current page as its listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.msdict.ProgressOverlay;

import java.util.ArrayList;

/**
 * Pages through neighbouring entries: one ArticleFragment per URI, opened at the given index, so
 * a swipe shows the next or previous headword. The title, audio button and share button of the
 * shown page live in the activity's toolbar (WordOfDayFragment brings its own).
 */
public class ArticleFragment2 extends AdFragment implements View.OnClickListener, ViewPager.OnPageChangeListener,
        ArticleFragment.ProgressListener, ArticleFragment.FontSizeListener
{
    /**
     * Told the title of the page that is shown.
     */
    public static interface TitleListener
    {
        void updateNavigationBar(String title);
    }

    /**
     * True while the text-size popup is open; the article menu shows its icon as active then.
     */
    public static boolean isPopupShowing;

    /**
     * Created in onCreateView; getCurrentPage returns null until then.
     */
    protected ArticlePagerAdapter pagerAdapter;
    protected ViewPager pagerArticle;
    /**
     * The last non-null article URL of the shown page, kept by updatePageViews.
     */
    protected String url;
    /**
     * The selected page index: it starts from the "index" argument, a saved state overrides it,
     * onPageSelected changes it, and onSaveInstanceState writes it back.
     */
    protected int position;
    /**
     * True only on a fresh creation, with no saved state; onCreateView then runs onPageSelected
     * once for the first page and clears it.
     */
    protected boolean pendingInitialSelection;
    /**
     * When set, the text-size popup anchors here rather than to the activity's toolbar layout.
     */
    protected Toolbar toolbar;
    protected TextView titleView;
    protected ImageView audioIcon;
    protected ProgressBar audioProgress;
    protected View shareButton;
    /**
     * Shown on a fresh creation when there are neighbours to swipe to, and hidden at any page
     * selection.
     */
    protected View swipeHint;
    protected ProgressBar loadProgress;

    /**
     * Read from the arguments; null gives a pager with zero pages.
     */
    private ArrayList<String> uris;
    private TitleListener titleListener;
    /**
     * The last popup made; onFontSizeClicked checks it so that a second tap closes it.
     */
    private PopupWindow fontSizePopup;

    /**
     * The list and start index go into the arguments, so they survive recreation; onCreate reads
     * them back.
     */
    public static ArticleFragment2 newInstance(ArrayList<String> uris, int index)
    {
        ArticleFragment2 fragment = new ArticleFragment2();
        Bundle args = new Bundle();
        args.putStringArrayList("uris", uris);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * As newInstance; the fragment the entries come from is noted as "comes-from".
     */
    public static ArticleFragment2 newInstanceFrom(Fragment from, ArrayList<String> uris, int index)
    {
        ArticleFragment2 fragment = newInstance(uris, index);
        if (from != null)
        {
            // Stores the simple class name of the source fragment; with a null source the key is
            // absent.
            fragment.getArguments().putString("comes-from", from.getClass().getSimpleName());
        }
        return fragment;
    }

    public void setTitleListener(TitleListener listener)
    {
        titleListener = listener;
    }

    /**
     * The pages: one ArticleFragment per URI. Each page is wired to this pager when it is
     * created, and the primary page decides the title, audio and share buttons.
     */
    protected class ArticlePagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * The page last made primary by setPrimaryItem; null until the pager reports one.
         */
        private Fragment currentFragment;

        public ArticlePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return uris == null ? 0 : uris.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // getItem only builds new pages; a page the fragment manager restored can come back
            // through instantiateItem without it, so the wiring is repeated there.
            ArticleFragment fragment = ArticleFragment.newInstance(uris.get(position));
            fragment.setProgressListener(ArticleFragment2.this);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object item = super.instantiateItem(container, position);
            if (item instanceof ArticleFragment)
            {
                // Every page, new or restored, is hooked to this fragment whenever the pager hands
                // it out.
                attachPage((ArticleFragment) item);
            }
            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem repeatedly; the identity check makes the history save
            // and view refresh happen once per page change.
            if (currentFragment != object)
            {
                currentFragment = (Fragment) object;
                // the page shown goes into the recent history (once its word is known)
                if (object instanceof ArticleFragment)
                    ((ArticleFragment) object).saveToHistory();
                updatePageViews();
            }
        }

        public Fragment getCurrentFragment()
        {
            return currentFragment;
        }
    }

    /**
     * Neighbouring pages load too, so the word and URL callbacks act only while the page is still
     * the one shown; otherwise a background page would change the toolbar.
     */
    private void attachPage(final ArticleFragment page)
    {
        page.setProgressListener(this);
        page.setFontSizeListener(this);
        page.setActionModeStarter(new ArticleFragment.ActionModeStarter()
        {
            @Override
            public ActionMode startActionMode(ActionMode.Callback callback)
            {
                // With no activity attached, no action mode starts and null is returned.
                return getActivity() != null ? getActivity().startActionMode(callback) : null;
            }
        });
        page.setListener(new ArticleFragment.PopupListener.PopupCallbacks()
        {
            @Override
            public void onPopupWord(String word)
            {
                if (page == getCurrentPage())
                    updatePageViews();
            }

            @Override
            public void onPopupRequested()
            {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showPurchase("Article_Popup");
            }
        });
        page.setUrlListener(new ArticleFragment.UrlListener()
        {
            @Override
            public void onUrlChanged(String soundUrl)
            {
                if (page == getCurrentPage())
                    updateAudioButton(page);
            }
        });
    }

    /**
     * Null before the adapter exists, before the first primary page, or when that page is not an
     * ArticleFragment.
     */
    protected ArticleFragment getCurrentPage()
    {
        if (pagerAdapter == null)
            return null;
        Fragment fragment = pagerAdapter.getCurrentFragment();
        return fragment instanceof ArticleFragment ? (ArticleFragment) fragment : null;
    }

    /**
     * Shows the word of the shown page as the title, and its audio button when it has a sound.
     */
    private void updatePageViews()
    {
        ArticleFragment page = getCurrentPage();
        if (page == null)
            return;
        // A page with no URL yet leaves the previous url in place.
        if (page.getArticleUrl() != null)
            url = page.getArticleUrl();
        String word = page.getCurrentWord();
        // A null or empty word leaves the old title until the page has loaded; onLoadFinished
        // calls this method again then.
        if (word != null && word.length() > 0)
        {
            if (titleView != null)
            {
                titleView.setText(word);
                titleView.setVisibility(View.VISIBLE);
            }
            if (titleListener != null)
                titleListener.updateNavigationBar(word);
        }
        updateAudioButton(page);
        // Rebuilds the options menu, so menu items that depend on the page follow the new one.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * The icon is visible only when the page has a sound URL, and the spinner is always hidden, so
     * a URL change during playback brings the icon back.
     */
    private void updateAudioButton(ArticleFragment page)
    {
        if (audioIcon != null)
            audioIcon.setVisibility(page.getSoundUrl() != null ? View.VISIBLE : View.GONE);
        if (audioProgress != null)
            audioProgress.setVisibility(View.GONE);
    }

    /**
     * The view the text-size popup drops down from: the article's toolbar, else the activity's.
     */
    protected View onCancel()
    {
        // Null when there is no toolbar and the host is not MainActivity; onFontSizeClicked then
        // does nothing.
        if (toolbar != null)
            return toolbar;
        return getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).getToolbarLayout() : null;
    }

    /**
     * Wires the buttons found in onCreateView.
     */
    protected void onFinish()
    {
        // Must run after onCreateView has looked up the views; a view that was not found gets no
        // listener.
        if (audioIcon != null)
            audioIcon.setOnClickListener(this);
        if (shareButton != null)
            shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        ArticleFragment page = getCurrentPage();
        if (page == null)
            return;
        if (view == audioIcon)
        {
            // The icon gives way to the spinner until the playback listener's onFinish puts the
            // icon back.
            audioIcon.setVisibility(View.GONE);
            if (audioProgress != null)
                audioProgress.setVisibility(View.VISIBLE);
            page.playAudio(new ProgressOverlay.OverlayListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onFinish()
                {
                    if (audioProgress != null)
                        audioProgress.setVisibility(View.GONE);
                    if (audioIcon != null)
                        audioIcon.setVisibility(View.VISIBLE);
                }
            });
        }
        else if (view == shareButton)
        {
            page.shareArticle();
        }
    }

    @Override
    public void onFontSizeClicked()
    {
        // A second tap while the popup is open only closes it.
        if (fontSizePopup != null && fontSizePopup.isShowing())
        {
            fontSizePopup.dismiss();
            return;
        }
        ArticleFragment page = getCurrentPage();
        View anchor = onCancel();
        if (page == null || anchor == null)
            return;
        SeekBar seekBar = new SeekBar(getActivity());
        // The range is 0 to 20. A missing or "normal" TextSize gives the middle, 10; a stored "14"
        // gives 14; text that is not a number falls back to 10.
        seekBar.setMax(20);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String textSize = prefs.getString("TextSize", "normal");
        int progress = 10;
        try
        {
            if (!"normal".equals(textSize))
                progress = Integer.parseInt(textSize);
        }
        catch (NumberFormatException e)
        {
            progress = 10;
        }
        seekBar.setProgress(progress);
        // The page itself handles the seek changes.
        seekBar.setOnSeekBarChangeListener(page);
        // Takes the anchor's width once it is laid out, else the full parent width. The popup is
        // focusable.
        fontSizePopup = new PopupWindow(seekBar, anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // However the popup closes, the flag is reset and the menu rebuilt, so the icon returns to
        // normal.
        fontSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                isPopupShowing = false;
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }
        });
        fontSizePopup.showAsDropDown(anchor, 0, 0, Gravity.END);
        // Set after showing, so the menu rebuild on the next line sees the popup as open.
        isPopupShowing = true;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoadStarted()
    {
        if (loadProgress != null)
            loadProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished()
    {
        if (loadProgress != null)
            loadProgress.setVisibility(View.GONE);
        // The word and sound are known only after loading, so the views are refreshed then.
        updatePageViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int pos)
    {
        // The hint goes once a page is selected, including the initial call from onCreateView.
        position = pos;
        if (swipeHint != null)
            swipeHint.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            uris = args.getStringArrayList("uris");
            position = args.getInt("index", 0);
        }
        // A saved index wins over the argument.
        if (savedInstanceState != null)
            position = savedInstanceState.getInt("index", position);
        else
            pendingInitialSelection = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.article_pager, container, false);
        // The host must be MainActivity; the cast throws otherwise.
        MainActivity activity = (MainActivity) getActivity();
        titleView = activity.getWordTitle();
        audioIcon = activity.getAudioButton();
        audioProgress = activity.getAudioProgress();
        shareButton = activity.findViewById(R.id.fabShare);
        swipeHint = v.findViewById(R.id.textSwipe);
        loadProgress = v.findViewById(R.id.progressLoadArticle);
        pagerArticle = v.findViewById(R.id.pagerArticle);
        onFinish();

        // The child fragment manager keeps the pages owned by this fragment and restores them with
        // it.
        pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        // Added before setCurrentItem, so the selection reaches onPageSelected.
        pagerArticle.addOnPageChangeListener(this);
        pagerArticle.setAdapter(pagerAdapter);
        // false jumps to the page without a scroll animation.
        pagerArticle.setCurrentItem(position, false);
        if (pendingInitialSelection)
        {
            onPageSelected(position);
            pendingInitialSelection = false;
        }
        // Only with more than one entry and on a fresh creation; the onPageSelected call above has
        // already hidden it.
        if (swipeHint != null && uris != null && uris.size() > 1 && savedInstanceState == null)
            swipeHint.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        openMainPage();
        // The borrowed views are refreshed from the current page each time the fragment resumes.
        updatePageViews();
    }

    @Override
    public void onPause()
    {
        // Dismissing here also runs the dismiss listener, which resets isPopupShowing.
        if (fontSizePopup != null && fontSizePopup.isShowing())
            fontSizePopup.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The activity's shared views are hidden on leaving; WordOfDayFragment keeps the title
        // visible.
        if (titleView != null && !(this instanceof WordOfDayFragment))
            titleView.setVisibility(View.GONE);
        if (audioIcon != null)
            audioIcon.setVisibility(View.GONE);
        if (audioProgress != null)
            audioProgress.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt("index", position);
    }
}
