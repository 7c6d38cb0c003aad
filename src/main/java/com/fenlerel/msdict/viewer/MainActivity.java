/*
 * Runs the dictionary viewer's main screen: a side drawer, a toolbar search field, a details pane
 * whose page fragment is swapped through the support back stack, an ad banner, and the purchase,
 * offer and download dialogs. Intents, drawer clicks and page callbacks end in a few helpers
 * (pushFragment, replaceDetails, showSearch, showPurchase) that commit fragment transactions. The
 * back-stack listener then re-marks the drawer and refreshes the ads. Intents other than the
 * promo, WOTD and TTT actions wait in intentPending until the activity is resumed and
 * DictionaryManager is ready, and are replayed through handlePendingIntent. The resumed flag,
 * searchFragment and the search field's listeners are set up and torn down in pairs by onResume
 * and onPause, and by onStart and onStop.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.StartupFlow;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.buy.PurchaseUtils;
import com.fenlerel.buy.SingleSubscriptionFragment;
import com.fenlerel.buy.SubscriptionFragment;
import com.fenlerel.common.observer.ChangeObserver;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.activation.ActivationTask;
import com.fenlerel.msdict.activation.AdOfferManager;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.query.Location;
import com.fenlerel.msdict.query.Uri2;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.ConnectionState;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.ProductUrlBuilder;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexFragment;
import com.fenlerel.msdict.viewer.dialogs.FavoritesRelinkDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.dictionary.DictionaryListener;
import com.fenlerel.msdict.viewer.dictionary.registration.RegistrationListener;
import com.fenlerel.msdict.viewer.text.DictTextFormatter;
import com.fenlerel.msdict.viewer.theme.ThemeUtils;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends BaseActivity2 implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SmartNativeAd.SmartNativeAdListener,
        ActivationTask.ActivationHost, MSDictApp.FragmentListener, AboutDictionaryFragment.AboutHost,
        HistoryFragment.HistoryCallback, ArticleFragment.NavigationListener, ArticleFragment2.TitleListener, SearchFragmentListener.RefreshCheck, FavoritesFragment.Listener, SmartAdBanner.BannerSizeListener,
        SmartAdBanner.GoPremiumListener, HomeFragment.NoAdsListener
{
    /**
     * A task set from outside this class; the next onStop posts it to the main thread and clears
     * the field, so each task set here runs at most once.
     */
    public static Runnable pendingStopTask;

    /**
     * Language handed to the search field. It is restored from saved state or set by the language
     * switch, and otherwise setupSearchView takes it from the first dictionary.
     */
    protected String searchLanguage;
    protected DrawerLayout drawerLayout;
    protected ListView drawerList = null;
    protected ActionBarDrawerToggle drawerToggle;
    protected FloatingActionButton shareFab;
    protected SearchView searchView;
    /**
     * The action mode last started (see onActionModeStarted); pushFragment finishes it so it does
     * not stay open over the next page.
     */
    ActionMode actionMode;
    private ShareDialog shareDialog;
    private CacheIndexFragment cacheIndexDialog;
    private FavoritesRelinkDialog relinkDialog;
    private SmartAdBanner adBanner;
    /**
     * The results page most recently shown by showSearch or showDictionary, or picked up from the
     * details pane by openArticleFromSearch; closeSearch and onDestroy set it back to null.
     */
    private SearchResultsFragment searchFragment;
    /**
     * Created once and reused; registered for the two download broadcasts on resume and
     * unregistered on pause.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Text seen by the previous query-listener call, so that a repeated call with the same text
     * starts no second search.
     */
    private String lastQuery = null;
    /**
     * onStop removes this from the search view's callbacks, so a search posted there does not run
     * after the screen stops.
     */
    private Runnable queryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            searchCurrentQuery();
        }
    };
    /**
     * Created in onCreate; refreshRunnable posts itself on it.
     */
    private Handler handler;
    /**
     * Once posted, it refreshes the ads and posts itself again after 60000 ms, so the refresh
     * repeats every minute until its callbacks are removed.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AdManager.getInstance().refresh(MainActivity.this);
            handler.postDelayed(MainActivity.this.refreshRunnable, 60000L);
        }
    };
    /**
     * True while the current intent still has to be handled. It starts true so that the launching
     * intent is handled by the first handlePendingIntent. onCreate clears it for a restored
     * activity, and onNewIntent sets it when the activity is not resumed.
     */
    boolean intentPending = true;
    /**
     * Set in onResume and cleared in onPause. It gates refreshMenu, whether onNewIntent handles an
     * intent now or defers it, and the language bar refresh after the swap animation.
     */
    boolean resumed = false;
    /**
     * Set by a page through setDictionaryListener; onDone tells it when the dictionaries have
     * loaded or the connection has come back.
     */
    private DictionaryListener dictionaryListener;
    /**
     * Created in onCreate around a task that runs refreshMenu on the UI thread whenever
     * ChangeObserver.notifyChanged fires, as onRegistered makes it do.
     */
    private ChangeObserver pendingCheck;
    private InterstitialAdManager interstitial;
    /**
     * True after the article's native ad reported itself unavailable. shouldShowBanner then shows
     * the banner on article pages too. onAdLoaded3 and a fresh onCreate clear it.
     */
    private boolean nativeAdFailed;
    private Toolbar toolbar;
    /**
     * Home x and y of the two language labels, recorded by the first animateLanguageBar call; a
     * secondX of zero means they have not been recorded yet.
     */
    private float firstX;
    private float firstY;
    private float secondX;
    private float secondY;
    /**
     * Runs after each back stack change, whether from a push, a pop, popBackStackAll or a back
     * press, so the drawer mark and the ads follow the visible page.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener()
    {
        @Override
        public void onBackStackChanged()
        {
            refreshNavigation();

            updateAds();

            // Back at the root of the stack: clear the query
            if (getSupportFragmentManager().
                    getBackStackEntryCount() == 0)
            {
                SearchView searchView = getSearchView();
                if (searchView != null)
                {
                    searchView.clearFocus();
                    searchView.clearText();
                    // Posted so that the keyboard is hidden after this back-stack callback has
                    // returned and the cleared field has given up its focus.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideKeyboard();
                        }
                    });
                }
            }
        }
    };
    /**
     * The download prompt while it is on screen. Its dismiss listener sets this back to null, and
     * cancelDownloadPrompt cancels it on pause.
     */
    private AlertDialog downloadPromptDialog = null;
    /**
     * Text waiting to be written into the search field. onNavigate and the query listener set it,
     * and applyPendingQuery writes it.
     */
    String pendingQuery = null;
    /**
     * Posted on the main view by onNavigate. setQuery with false fills the field without
     * submitting a search.
     */
    Runnable applyPendingQuery = new Runnable()
    {
        @Override
        public void run()
        {
            if (searchView != null)
            {
                searchView.setQuery(pendingQuery, false);
            }
        }
    };

    public MainActivity()
    {
        super();
    }

    /**
     * Swaps the two language labels with a 500 ms slide in which each label moves to the other's
     * recorded x. At the end both go back to their home x and updateLanguageBar rewrites their
     * texts, so the names end up swapped while the views stay in place.
     */
    private void animateLanguageBar()
    {
        final LinearLayout linearLanguageBar = (LinearLayout) findViewById(R.id.linearLanguageBar);
        linearLanguageBar.setVisibility(View.VISIBLE);

        final TextView textLanguageFirst = (TextView) linearLanguageBar.findViewById(R.id.textLanguageFirst);
        final TextView textLanguageSecond = (TextView) linearLanguageBar.findViewById(R.id.textLanguageSecond);

        // Home positions are taken only once, before any animation has moved the views, so later
        // calls do not record positions from halfway through a slide.
        if (secondX == 0)
        {
            firstX = textLanguageFirst.getX();
            firstY = textLanguageFirst.getY();
            secondX = textLanguageSecond.getX();
            secondY = textLanguageSecond.getY();
        }

        int[] firstLocation = {0, 0}, secondLocation = {0, 0};
        textLanguageFirst.getLocationOnScreen(firstLocation);
        textLanguageSecond.getLocationOnScreen(secondLocation);

        float firstNewX = firstX;
        float secondNewX = secondX;

        // Animating the "x" property moves the first label to where the second one sits and the
        // second to where the first one sits.
        ObjectAnimator translateFirst =
                ObjectAnimator.ofFloat(textLanguageFirst, "x", secondNewX);

        ObjectAnimator translateSecond =
                ObjectAnimator.ofFloat(textLanguageSecond, "x", firstNewX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translateFirst).with(translateSecond);

        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The listener is added after start() but still gets the end callback, because the 500 ms
        // animation ends on a later frame.
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Putting the views back at their home x before relabelling lets the next swap
                // start from the same positions.
                textLanguageFirst.setX(firstX);
                textLanguageSecond.setX(secondX);

                // If the activity paused during the slide, the labels are not rewritten here;
                // onDone also calls updateLanguageBar.
                if (isActivityResumed())
                {
                    updateLanguageBar();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
    }

    /**
     * Inflates the layout, finds the views that the lifecycle methods use later, and wires the
     * drawer toggle into the toolbar. It must run before anything reads these view fields;
     * updateOfflineSwitch in particular needs the inflated toolbar.
     */
    private void setupViews()
    {
        setContentView(R.layout.main_activity_material);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.search_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        shareFab = (FloatingActionButton) findViewById(R.id.fabShare);
        adBanner = (SmartAdBanner) findViewById(R.id.smartAdBanner);

        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.side_menu_open, R.string.side_menu_close)
        {
            // Opening the drawer hides the keyboard and marks the drawer entry for the page in the
            // details pane.
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };

        // Reads the offline switch inside the inflated toolbar, so it has to follow
        // setContentView.
        updateOfflineSwitch();

        setSupportActionBar(toolbar);
        // The activity title is hidden; the toolbar shows the search field and custom views, and
        // setTitle writes the toolbar_title view instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        drawerToggle.setDrawerIndicatorEnabled(true);
        // When the drawer indicator is switched off (setHomeAsUpEnabled(true)), this back arrow is
        // shown in its place.
        drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);

        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(ThemeUtils.getStatusBarColor(this));
    }

    /**
     * Binary search over the adapter rows from..to for the row whose "idx=" number equals id, so
     * the rows must be sorted by that number. It returns the row position, or -1 once the range is
     * empty. For example, with idx 10, 20 and 30 in rows 0 to 2 and id 30: mid 1 holds 20, the
     * search goes right to rows 2..2, and it returns 2.
     */
    private int findIndex(int id, SearchResultsAdapter adapter, int from, int to)
    {
        if (from > to)
        {
            return -1;
        }

        // On a match mid is returned as it is; otherwise the result of the recursive call replaces
        // it.
        int mid = (from + to) / 2;
        String wordUri = (String) adapter.getItem(mid);
        int value = parseIndex(wordUri);

        if (id < value)
        {
            mid = findIndex(id, adapter, from, mid - 1);
        }
        else if (id > value)
        {
            mid = findIndex(id, adapter, mid + 1, to);
        }

        return mid;
    }

    /**
     * Binary search of source over from..to for the word whose URI-encoded form equals id,
     * ignoring case, so id is expected in encoded form. When the word at mid is not loaded, the
     * nearest loaded word is compared instead. A null id or source, an empty range, or no loaded
     * word gives -1.
     */
    private int findWordIndex(String id, SearchResultsAdapter.ResultSource source, int from, int to)
    {
        if (id == null || source == null || from > to)
        {
            return -1;
        }

        int mid = (from + to) / 2;
        String word = source.getWord(mid);

        if (word == null)
        {
            word = findNearestWord(source, from, to, mid);
        }

        if (word == null)
        {
            return -1;
        }

        // Encoding the word lets it be compared with an id taken from a URI, where spaces and
        // other characters are escaped.
        String encWord = Uri.encode(word);
        // The halving relies on source being sorted in the order that compareToIgnoreCase gives
        // the encoded strings.
        int value = id.compareToIgnoreCase(encWord);

        if (value < 0)
        {
            mid = findWordIndex(id, source, from, mid - 1);
        }
        else if (value > 0)
        {
            mid = findWordIndex(id, source, mid + 1, to);
        }

        return mid;
    }

    /**
     * Looks outward from mid one step at a time, first above and then below, for a word that
     * source returns as non-null. Positions equal to to or from are never probed. It returns null
     * once both sides reach the bounds. With from 0, to 4 and mid 2, it tries 3 and then 1; at
     * offset 2 both 4 and 0 are at the bounds and the loop stops.
     */
    private String findNearestWord(SearchResultsAdapter.ResultSource source, int from, int to, int mid)
    {
        int offset = 0;
        String word = source.getWord(mid);
        while (word == null)
        {
            ++offset;
            int p1 = mid + offset;
            if (p1 >= to && mid - offset <= from)
            {
                break;
            }

            if (p1 < to)
            {
                word = source.getWord(p1);
                if (word != null)
                {
                    break;
                }
            }

            int p2 = mid - offset;
            if (p2 > from)
            {
                word = source.getWord(p2);
                if (word != null)
                {
                    break;
                }
            }
        }

        return word;
    }

    /**
     * Handles VIEW and dictionary-search intents. It turns the intent's data into a query string
     * and resets the filter and selection of the open results list. It then either shows the
     * look-up help or sends the query through onFragmentResult.
     */
    private void handleViewIntent(final Intent intent)
    {
        Uri uri = intent.getData();
        if (uri == null)
        {
            return;
        }

        String query = uri.toString();

        // A bare "msdict:?" link names no dictionary. The part from the "?" on is kept and
        // prefixed with the current dictionary id, so "msdict:?q=word" with current dictionary
        // "dictA" becomes "dictA?q=word".
        if (query != null && query.startsWith("msdict:?"))
        {
            query = query.substring("msdict:?".length() - 1);
            String lookup = MSDictApp.getCurrentDictionary(this);
            if (lookup != null)
            {
                query = lookup + query;
            }
        }

        // Resets the open results list's filter mode, selection and filter text, so it no longer
        // reflects the earlier filtering when the link's page opens.
        if (searchFragment != null)
        {
            SearchResultsAdapter adapter = (SearchResultsAdapter) searchFragment.getAdapterOrNull();

            if (adapter != null)
            {
                adapter.setFilterMode(-1);
                adapter.setSelectedPosition(-1);
                adapter.setFilterText("");
            }

        }

        // The help is shown only when the intent asks for it with this extra and
        // LookupHelpFragment.shouldShowHelp agrees. Otherwise the query goes straight to the link
        // routing.
        boolean showHelpIfNeverShown = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean shouldShowHelp = LookupHelpFragment.shouldShowHelp(MainActivity.this) && showHelpIfNeverShown;

        if (shouldShowHelp)
        {
            showLookupHelp(query, "define");
        }
        else
        {
            onFragmentResult(null, query);
        }
    }

    /**
     * Frees what a view tree holds before the activity goes. Working down through the children, it
     * detaches background drawable callbacks, drops ImageView bitmaps and empties each container.
     */
    private void releaseView(View view)
    {
        if (view.getBackground() != null)
        {
            // A drawable keeps a reference to its view through its callback; clearing the callback
            // lets the view be collected.
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView)
        {
            ((ImageView) view).setImageBitmap(null);
        }

        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                releaseView(((ViewGroup) view).getChildAt(i));
            }

            // AdapterView throws on removeAllViews, so its children are released but stay
            // attached.
            if (!(view instanceof AdapterView))
            {
                ((ViewGroup) view).removeAllViews();
            }
        }

    }

    /**
     * Dismisses a dialog fragment if it is added; null or a fragment that is not added does
     * nothing. dismissAllowingStateLoss lets this run after the state has been saved. An
     * IllegalStateException that still occurs is logged instead of rethrown.
     */
    private void dismissDialog(DialogFragment dialogFragment)
    {
        if (dialogFragment == null)
        {
            return;
        }

        if (dialogFragment.isAdded())
        {
            try
            {
                dialogFragment.dismissAllowingStateLoss();
            }
            catch (java.lang.IllegalStateException e)
            {
                Log.e("MSDict", "Unable to hide dialogFragment " + dialogFragment.toString() + " Error message: " + e.getMessage());
            }
        }
    }

    /**
     * Shows a dialog fragment under tag, with the source screen in its "comes-from" argument. The
     * fragment is added without a container. commitAllowingStateLoss lets this run from a posted
     * task after the state may have been saved. setArguments replaces any arguments the fragment
     * already had.
     */
    private void addFragment(Fragment fragment, String tag, String comeFrom)
    {
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tran = mgr.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putString("comes-from", comeFrom);
        fragment.setArguments(bundle);

        tran.add(fragment, tag);
        tran.commitAllowingStateLoss();
    }

    /**
     * Carries out a StartupFlow decision that opens a purchase, remove-ads or offer dialog. Other
     * actions do nothing here; runStartupAction covers the rest for article popups.
     */
    private void handleStartupAction(StartupFlow.Action act, String comeFrom)
    {
        switch (act)
        {
            case PROMO:
                showPurchase(comeFrom);
                break;
            case REMOVE_ADS:
                showRemoveAds();
                break;
            case OFFER:
                acceptActiveOffer();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the table-of-contents page when the link's query parses to the location described
     * below, and reports whether it did.
     */
    private boolean tryOpenTocEntry(String UriString, Uri2 binUri)
    {
        String query = binUri.getQuery();
        if (query != null)
        {
            // Parsed from binUri again rather than from the local query; both hold the same
            // string.
            Location loc = Location.parse(binUri.getQuery());
            // Only a node location (type 1, method 0) at index 0 opens the table of contents. Any other location
            // falls through to the next check in onFragmentResult.
            if (loc != null && loc.getType() == 1 && loc.getMethod() == 0 && loc.getIndex() == 0)
            {
                TocFragment tocFragment = TocFragment.newInstance(UriString);

                openFragment(tocFragment);
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the active ad offer, if there is one, and marks it as selected. onResume then sees a
     * selected offer and hands it to StartupFlow.handlePendingOffer.
     */
    private void acceptActiveOffer()
    {
        String activeOffer = AdOfferManager.getActiveOffer(this);
        if (activeOffer != null)
        {
            showOfferDialog(activeOffer);
            AdOfferManager.getInstance().setSelectedOffer(activeOffer, true, this);
        }
    }

    private boolean openMarketPage()
    {
        boolean result = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String uriString = "market://details?id=" + getPackageName();
        intent.setData(Uri.parse(uriString));

        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            result = false;
            e.printStackTrace();
        }
        catch (Throwable ignored)
        {
            result = false;
        }

        return result;
    }

    /**
     * Shows the rate dialog only while the remote config flag "rate_dialog_enabled" is on, and
     * returns whether it was shown.
     */
    private boolean showRateDialog()
    {
        boolean result = false;
        boolean rateDialog = FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled");

        if (rateDialog)
        {
            FragmentManager manager = getSupportFragmentManager();

            DialogFragment rateDialogFragment = new RateDialogFragment();
            rateDialogFragment.show(manager, "Rate Dialog Fragment");
            result = true;
        }

        return result;
    }

    /**
     * Empties the back stack. popBackStackImmediate runs each pop at once, so the count drops on
     * every pass. An IllegalStateException, such as one after the state has been saved, ends the
     * loop and is swallowed.
     */
    private void popBackStackAll()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStackImmediate();
            }
        }
        catch (IllegalStateException ise)
        {

        }
    }

    /**
     * Maps the page in the details pane, or an open share dialog, to its drawer item type and
     * checks that row; any other page unchecks the drawer. The share dialog is tested first, so
     * its row stays marked while it covers a page.
     */
    private void updateDrawerSelection()
    {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);

        int setId = -1;
        if (shareDialog != null && shareDialog.getDialog() != null && shareDialog.getDialog().isShowing())
        {
            // These numbers are the drawer rows' item types. onItemClick switches on the same
            // values, for example 201 for history and 202 for favorites.
            setId = 402;
        }
        else if (fragment instanceof HomeFragment)
        {
            setId = 100;
        }
        else if (fragment instanceof WordOfDayFragment)
        {
            setId = 301;
        }
        else if (fragment instanceof SearchResultsFragment || fragment instanceof ArticleFragment || fragment instanceof ArticleFragment2)
        {
            setId = 101;
        }
        else if (fragment instanceof TocFragment)
        {
            setId = 102;
        }
        else if (fragment instanceof BuyFragment || fragment instanceof SingleSubscriptionFragment || fragment instanceof SubscriptionFragment)
        {
            setId = 104;
        }
        else if (fragment instanceof HistoryFragment)
        {
            setId = 201;
        }
        else if (fragment instanceof FavoritesFragment)
        {
            setId = 202;
        }
        else if (fragment instanceof SettingsFragment)
        {
            setId = 501;
        }
        else if (fragment instanceof AboutDictionaryFragment)
        {
            setId = 503;
        }

        selectDrawerItem(setId);
    }

    /**
     * Hides the soft keyboard of the focused view. Without a focused view there is no window
     * token, and nothing is done.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null)
        {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Listens for the two local download broadcasts. The receiver object is created once and
     * reused across resumes. Both filters share it, so one unregister call in
     * unregisterDownloadReceiver drops both registrations.
     */
    private void registerDownloadReceiver()
    {
        // add a listener for download completed
        if (downloadReceiver == null)
        {
            downloadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    switch (action)
                    {
                        case "com.fenlerel.msdict.intent.action.DB_SIZE":
                            // Size in bytes for showDownloadWarning, 0 when the extra is missing.
                            long fileSize = intent.getLongExtra("extra-db-size", 0);
                            showDownloadWarning(fileSize);
                            break;
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            // A finished download updates the dictionary, tells the user, and
                            // turns offline mode on in the preferences. The switch is then redrawn
                            // from the stored value.
                            onDictionaryUpdated(intent.getDataString());
                            showDownloadReadyDialog();
                            SharedPreferences preferences =
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("offline_switch", true);
                            editor.commit();
                            updateOfflineSwitch();
                            break;
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter dbSizeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, dbSizeFilter);
    }

    /**
     * Sets the toolbar's offline switch from the stored "offline_switch" value. It forces the
     * switch off while a download runs, when shouldShowAds is true but a dictionary is missing,
     * and whenever shouldShowAds is false. The listener is set before setChecked, so a change of
     * state here also runs onCheckedChanged, which writes the stored value again.
     */
    private void updateOfflineSwitch()
    {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode);
        Switch containerSwitch = (Switch) layout.findViewById(R.id.switchOfflineMode);
        containerSwitch.setOnCheckedChangeListener(this);
        DictionaryManager mgr = DictionaryManager.getInstance(this);

        if (DownloadService.isDownloading()
                || (mgr.shouldShowAds(this) && !isOfflineAvailable(this))
                || !mgr.shouldShowAds(this))
        {
            containerSwitch.setChecked(false);
        }
        else
        {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            boolean checked = preferences.getBoolean("offline_switch", false);
            containerSwitch.setChecked(checked);
        }
    }

    private Fragment getDetailsFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(R.id.details_pane);
    }

    /**
     * Finds the purchase dialog under the tag that PurchaseUtils gives for the current billing
     * type. BuyFragment.FRAGMENT_TAG can hold either of the two BuyFragment classes (see
     * showPurchase), so both are checked. Returns null if no such dialog exists.
     */
    private DialogFragment findPurchaseDialog()
    {
        String tag = PurchaseUtils.getBuyScreenTag(this);

        DialogFragment result = null;
        if (tag.equals(BuyFragment.FRAGMENT_TAG))
        {
            Fragment fragment = findFragment(tag);
            if (fragment instanceof BuyFragment)
            {
                result = (BuyFragment) fragment;
            }
            else if (fragment instanceof com.fenlerel.buy.BuyFragment)
            {
                result = (com.fenlerel.buy.BuyFragment) fragment;
            }
        }
        else if (tag.equals(SubscriptionFragment.FRAGMENT_TAG))
        {
            result = (SubscriptionFragment) findFragment(tag);
        }
        else if (tag.equals(SingleSubscriptionFragment.TAG))
        {
            result = (SingleSubscriptionFragment) findFragment(tag);
        }

        return result;
    }

    private LookupHelpFragment findLookupHelpDialog()
    {
        return (LookupHelpFragment) findFragment(LookupHelpFragment.TAG);
    }

    private OfferDialogFragment findOfferDialog()
    {
        return (OfferDialogFragment) findFragment(OfferDialogFragment.TAG);
    }

    private PaymentMethodFragment findPaymentMethodDialog()
    {
        return (PaymentMethodFragment) findFragment(PaymentMethodFragment.TAG);
    }

    private RemoveAdsFragment findRemoveAdsDialog()
    {
        return (RemoveAdsFragment) findFragment(RemoveAdsFragment.TAG);
    }

    private void dismissPurchaseDialog()
    {
        dismissDialog(findPurchaseDialog());
    }

    private void dismissLookupHelpDialog()
    {
        dismissDialog(findLookupHelpDialog());
    }

    private void dismissOfferDialog()
    {
        dismissDialog(findOfferDialog());
    }

    private void dismissPaymentMethodDialog()
    {
        dismissDialog(findPaymentMethodDialog());
    }

    private boolean isMultiPane()
    {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Looks only under the current billing type's tag, so a purchase dialog added under another
     * type's tag is not found.
     */
    private boolean isPurchaseDialogShown()
    {
        String tag = PurchaseUtils.getBuyScreenTag(this);
        return isFragmentAdded(tag);
    }

    private boolean isOfferDialogShown()
    {
        return isFragmentAdded(OfferDialogFragment.TAG);
    }

    private boolean isRemoveAdsDialogShown()
    {
        return isFragmentAdded(RemoveAdsFragment.TAG);
    }

    /**
     * Replaces the current intent with one whose action no branch of onNewIntent handles, so
     * replaying it through handlePendingIntent only closes the drawer.
     */
    private void clearIntent()
    {
        Intent i = new Intent();
        i.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(i);
    }

    /**
     * toggleSoftInput flips the keyboard's state, so calling it while the keyboard is up hides it.
     */
    private void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void unregisterDownloadReceiver()
    {
        if (downloadReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Makes sure the dictionaries load, then replays the stored intent through onNewIntent while
     * one is pending. onNewIntent decides whether it stays pending.
     */
    private void handlePendingIntent()
    {
        loadDictionaries();

        if (intentPending)
        {
            Intent intent = getIntent();
            onNewIntent(intent);
        }
    }

    /**
     * When the dictionaries are not ready, the intent is a search and there is no connection, the
     * search cannot run. Its query is put into the field and the no-connection message is shown.
     * In every other case the method returns early.
     */
    private void handleSearchOnResume()
    {
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        if (mgr.isReady())
        {
            return;
        }

        Intent intent = getIntent();

        if (!Intent.ACTION_SEARCH.equals(intent.getAction()) || DeviceUtils.isConnected(this))
        {
            return;
        }

        SearchView searchView = getSearchView();
        if (searchView == null)
        {
            return;
        }

        String query = intent.getStringExtra("query");
        searchView.setQuery(query, true);

        showNoConnection();
    }

    /**
     * Articles with a native ad show the banner only after that ad has failed.
     * SearchResultsAdapter.filteringEnabled is static, so it applies to every results list; it is false on
     * tablets and when no dictionary is open.
     */
    private void updateAds()
    {
        Fragment detailsPane = getDetailsFragment();

        if (adBanner != null)
        {
            // Settings pages get no banner, the About page only in multi-pane layout, and article
            // pages only after their native ad failed; every other page gets it.
            boolean showAdBanner = shouldShowBanner(detailsPane);
            if (showAdBanner)
            {
                adBanner.setOnGoPremiumListener(this);
                adBanner.setBannerSizeChangedListener(this);
                adBanner.start(this);
            }
            else
            {
                adBanner.setOnGoPremiumListener(null);
                adBanner.setBannerSizeChangedListener(null);
                adBanner.deactivate();
            }
        }

        // The page shows or hides its own ad area from the same two facts.
        if (detailsPane instanceof AdFragment)
        {
            ((AdFragment) detailsPane).applyBannerState(nativeAdFailed, AdManager.areAdsEnabled(this));
        }

        // Read again after applyBannerState. This registers the activity, as a
        // SmartNativeAd.SmartNativeAdListener, on an ArticleFragment2 page so that onAdLoaded3 and
        // onAdUnavailable reach it.
        Fragment detailsPane2 = getDetailsFragment();
        if (detailsPane2 instanceof ArticleFragment2)
        {
            ((ArticleFragment2) detailsPane2).setAdListener(this);
        }

        SearchResultsAdapter.filteringEnabled = AdManager.areAdsEnabled(this) && !DisplayUtils.isMultiPaneLayout(this);

        DictionaryManager mgr = DictionaryManager.getInstance(this);
        // With a dictionary open, an open results page refreshes so its rows follow the new
        // filtering setting.
        if (mgr.getCurrentDictionary() != null)
        {
            if (detailsPane instanceof SearchResultsFragment)
            {
                SearchResultsFragment prevFragment = (SearchResultsFragment) detailsPane;
                prevFragment.refreshResults();
            }
        }
        else
        {
            SearchResultsAdapter.filteringEnabled = false;
        }

        // Each refresh also asks the interstitial manager for its next ad, creating the manager on
        // first use.
        initInterstitial(this);
    }

    /**
     * Shows the licence text from StartupFlow. Accepting stores "show_license_agreement" as false
     * and refreshes the ads unless a predefined-key activation was started. Declining or
     * cancelling ends the process with System.exit(0).
     */
    private void showLicenseAgreement()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.license_agreement_title);
        builder.setMessage(StartupFlow.licenseText);
        builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface di, int button)
            {
                // checkPredefinedKey returns true only when it has started an activation; its
                // setActivating callback then refreshes the ads.
                if (!checkPredefinedKey(DictionaryManager.getInstance(MainActivity.this)))
                {
                    updateAds();
                }

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("show_license_agreement", false);
                editor.commit();

                di.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface di, int button)
            {
                System.exit(0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Shows the About page for the last used dictionary, falling back to the first listed one. In
     * multi-pane layout it is a dialog; on phones it replaces the details pane under back-stack
     * name "About".
     */
    private void showAbout()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String dict = DictionaryManager.getInstance(this).getLastDictionary();
        if (dict == null)
        {
            dict = DictionaryManager.getInstance(this).getDictionaries()[0].getId();
        }
        AboutDictionaryFragment fragment = AboutDictionaryFragment.newInstance(dict, false);
        if (DisplayUtils.isMultiPaneLayout(this))
        {
            fragment.show(fragmentManager, "AboutDictionaryFragment");
        }
        else
        {
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            // On phones the same fragment is embedded as a page instead of a dialog.
            fragment.setShowsDialog(false);
            replaceDetails(tran, R.id.details_pane, fragment);
            tran.addToBackStack("About");
            tran.commit();
        }
    }

    /**
     * Opens an empty results list (query "", left offset 0) on the back stack under the results
     * class name. closeSearch pops back to that name.
     */
    private void showDictionary()
    {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        String search = "";
        searchFragment = SearchResultsFragment.newInstance(search, 0);
        replaceDetails(tran, R.id.details_pane, searchFragment);
        tran.addToBackStack(SearchResultsFragment.class.getCanonicalName());
        tran.commitAllowingStateLoss();
    }

    /**
     * Moves the share button up by bottomMargin. The params object is changed in place, so the new
     * margin shows at the next layout pass.
     */
    private void setFabBottomMargin(int bottomMargin)
    {
        if (shareFab != null)
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shareFab.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        }
    }

    /**
     * The intent is turned into a VIEW intent before the search page opens with the keyboard.
     */
    private void handleLocateIntent(Intent intent)
    {
        // Switching the action to VIEW means that a later replay of this intent through
        // onNewIntent takes the view path instead of locating again.
        intent.setAction(Intent.ACTION_VIEW);
        setIntent(intent);
        openSearchPage(true);
    }

    private void openFragment(Fragment fragment)
    {
        pushFragment(fragment);
    }

    /**
     * Runs the StartupFlow action chosen for an article popup. Afterwards the ads are refreshed,
     * except while the licence dialog waits for an answer or a predefined-key activation has
     * started, since both paths refresh the ads themselves.
     */
    private void runStartupAction(StartupFlow.Action act, String comeFrom)
    {
        // the license agreement updates the ads itself once accepted
        boolean waitForUser;
        switch (act)
        {
            case PROMO:
            case REMOVE_ADS:
            case OFFER:
                handleStartupAction(act, comeFrom);
                waitForUser = false;
                break;
            case LICENSE_AGREEMENT:
                showLicenseAgreement();
                waitForUser = true;
                break;
            case INTERSTITIAL:
                // The result is ignored; the interstitial appears only if one is ready.
                isInterstitialReady(this);
                waitForUser = false;
                break;
            case RATE:
                showRateDialog();
                // The prompt is recorded as shown even when the remote flag kept the dialog
                // hidden.
                RatePrompt.onRateDialogShown();
                waitForUser = false;
                break;
            case DOWNLOAD_PROMPT:
                showDownloadPrompt();
                waitForUser = false;
                break;
            default:
                waitForUser = false;
                break;
        }

        // checkPredefinedKey runs here too, so the key is tried whenever a popup action runs and
        // the dictionaries are ready.
        if (!waitForUser && !checkPredefinedKey(DictionaryManager.getInstance(this)))
        {
            updateAds();
        }
    }

    /**
     * Opens an article pager for uri with the neighbouring rows of the current results list, so
     * that swiping moves through the list. If uri is not among them, the pager holds uri alone at
     * index 0. An unset searchFragment is taken from the details pane when a results page is
     * there. Returns true in every case.
     */
    private boolean openArticleFromSearch(Fragment fromFragment, String uri)
    {
        if (searchFragment == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.details_pane);
            if (fragment instanceof SearchResultsFragment)
            {
                searchFragment = (SearchResultsFragment) fragment;
            }
        }

        SearchResultsAdapter adapter;
        if (searchFragment != null)
        {
            adapter = (SearchResultsAdapter) searchFragment.getAdapterOrNull();
        }
        else
        {
            // With no results page, a new adapter on the current dictionary supplies the
            // neighbouring rows instead.
            adapter = new SearchResultsAdapter();
            adapter.setQuery(MSDictApp.getCurrentDictionary(this));
        }

        ArrayList<String> fromAdapter = new ArrayList<String>();
        int idx = indexInList(adapter, uri, fromAdapter);
        if (idx == -1)
        {
            fromAdapter.clear();
            fromAdapter.add(uri);
            idx = 0;
        }

        pushFragment(ArticleFragment2.newInstanceFrom(fromFragment, fromAdapter, idx));
        return true;
    }

    /**
     * Shows the purchase dialog for each paid dictionary whose id starts uri while nothing has
     * been bought, and returns true if any matched so that the caller stops routing. A uri under a
     * free dictionary returns false.
     */
    private boolean openPaidDictionary(String uri, String comesFrom)
    {
        DictionaryInfo[] dicts = DictionaryManager.getInstance(this).getDictionaries();
        boolean opened = false;
        for (DictionaryInfo info : dicts)
        {
            if (info.isPaid() && uri.startsWith(info.getId()) && !BillingManager.hasPurchased(this))
            {
                showPurchase(comesFrom);
                opened = true;
            }
        }

        return opened;
    }

    /**
     * Checks the drawer row whose item type equals itemId and tells the adapter to highlight it;
     * -1 unchecks the current row. An itemId that matches no row leaves the drawer as it is.
     */
    private void selectDrawerItem(int itemId)
    {
        if (drawerList == null)
        {
            return;
        }

        if (itemId != -1)
        {
            for (int i = 0; i < drawerList.getCount(); i++)
            {
                if (((ListRow) drawerList.getItemAtPosition(i)).getItemType() == itemId)
                {
                    drawerList.setItemChecked(i, true);
                    ((DrawerAdapter) drawerList.getAdapter()).setSelectedPosition(i);
                    return;
                }
            }
            return;
        }

        // getCheckedItemPosition gives INVALID_POSITION (-1) when nothing is checked.
        int checkedPosition = drawerList.getCheckedItemPosition();
        drawerList.setItemChecked(checkedPosition, false);
    }

    /**
     * Handles a search intent. The query comes from the "query" extra, or else from the first
     * voice result. Then either the look-up help is shown or the query is put into the focused
     * search field. The LOOKUP_SEARCH extra clears the back stack first.
     */
    private void handleSearchIntent(Intent intent)
    {
        String query = intent.getStringExtra("query");
        // A voice search delivers the recognizer's results list instead: its first is searched.
        if (query == null && intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) != null)
            query = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
        boolean showHelpIfNeverShown = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean shouldShowHelp = LookupHelpFragment.shouldShowHelp(this) && showHelpIfNeverShown;
        boolean forceNewSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);

        if (shouldShowHelp)
        {
            showLookupHelp(query, "search");
        }
        else
        {
            searchAndFocus(query, forceNewSearch);
        }
    }

    /**
     * Shows fragment as the new details page on the back stack, after closing any open action
     * mode. A posted task runs the pending transactions soon afterwards, and an
     * IllegalStateException from that late run is swallowed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pushFragment(Fragment fragment)
    {
        if (actionMode != null)
        {
            actionMode.finish();
        }
        actionMode = null;

        final FragmentManager fm = getSupportFragmentManager();

        // keep the back stack from growing without limit
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fm.getBackStackEntryCount() >= 15)
        {
            // From API 24 on, reaching 15 entries pops the stack down to 2: with 15 entries, 13
            // pops leave 2, and this push makes 3. On lower API levels the stack keeps growing.
            while (fm.getBackStackEntryCount() > 2)
            {
                fm.popBackStackImmediate();
            }
        }

        FragmentTransaction tran = fm.beginTransaction();
        replaceDetailsWithTag(tran, R.id.details_pane, fragment, null);
        tran.addToBackStack(null);
        tran.commitAllowingStateLoss();

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    fm.executePendingTransactions();
                }
                catch (IllegalStateException e)
                {

                }
            }
        });
    }

    /**
     * True when DictionaryManager reports none of the listed dictionaries as missing. A null or
     * empty list counts as available.
     */
    public static boolean isOfflineAvailable(Context context)
    {
        DictionaryManager mgr = DictionaryManager.getInstance(context);
        DictionaryInfo[] dicts = mgr.getDictionaries();
        for (int i = 0; dicts != null && i < dicts.length; i++)
        {
            if (mgr.isMissing(dicts[i].getId()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * A bulk notification with a target screen opens BulkNotificationActivity with request code
     * 4201, whose result onActivityResult ignores, and clears the intent so it is not replayed.
     * Without a target screen it shows the purchase dialog.
     */
    private void handleBulkPromo(Intent intent)
    {
        String targetScreen = intent.getStringExtra("bulk_notification_target_screen");
        if (!TextUtils.isEmpty(targetScreen))
        {
            Intent bulkIntent = new Intent(this, BulkNotificationActivity.class);
            bulkIntent.putExtra("bulk_notification_target_screen", targetScreen);
            startActivityForResult(bulkIntent, 4201);
            clearIntent();
        }
        else
        {
            showPurchase("Notification_Bulk");
        }
    }

    /**
     * Replaces the details pane with the favorites page under back-stack name "Favorites".
     */
    private void showFavorites(Fragment detailsPaneFragment)
    {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        replaceDetails(tran, R.id.details_pane, favoritesFragment);
        tran.addToBackStack("Favorites");
        tran.commit();
    }

    /**
     * Returns true only when Play services report SUCCESS; a null context returns false. For an
     * update required, missing or disabled status, it shows the services error dialog, but only
     * while the app is in the foreground and context is an Activity.
     */
    public static boolean checkPlayServices(Context context)
    {
        if (context == null)
        {
            return false;
        }

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS)
        {
            return true;
        }

        if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_MISSING
                || status == ConnectionResult.SERVICE_DISABLED)
        {
            if (MSDictApp.isInForeground() && context instanceof Activity)
            {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, (Activity) context, 1);
                if (errorDialog != null)
                {
                    errorDialog.show();
                }
            }
        }

        return false;
    }

    /**
     * Chooses the banner by the page in the details pane (see updateAds). A null page gets the
     * banner.
     */
    private boolean shouldShowBanner(Fragment fragment)
    {
        if (fragment instanceof SettingsFragment || fragment instanceof TTTSettingsFragment)
        {
            return false;
        }

        if (fragment instanceof AboutDictionaryFragment)
        {
            return isMultiPane();
        }

        if (fragment instanceof ArticleFragment2)
        {
            return nativeAdFailed;
        }

        return true;
    }

    /**
     * Looks the tag up in the support fragment manager, guarding against a null manager.
     */
    private Fragment findFragment(String tag)
    {
        FragmentManager fm = getSupportFragmentManager();
        return fm != null ? fm.findFragmentByTag(tag) : null;
    }

    /**
     * A word-of-day notification closes an open share dialog, logs the open and shows today's
     * word. It then clears the intent so a replay does not open the page again.
     */
    private void openWordOfDayFromNotification(String action)
    {
        if (shareDialog != null && shareDialog.isAdded())
        {
            shareDialog.dismissAllowingStateLoss();
        }

        AnalyticsHelper.logNotificationOpen(this, action);
        showWordOfDay(Calendar.getInstance().getTimeInMillis());
        clearIntent();
    }

    private boolean isFragmentAdded(String tag)
    {
        Fragment fragment = findFragment(tag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * Replaces the current intent with one holding action and the current intent's bulk
     * target-screen extra, so that a replay through handlePendingIntent shows the promo once the
     * activity is resumed.
     */
    private void setPromoIntent(String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("bulk_notification_target_screen",
                getIntent().getStringExtra("bulk_notification_target_screen"));
        setIntent(intent);
    }

    /**
     * Loads uri into the ArticleFragment in the details pane, pushing a new one first if none is
     * there. The URL is set right after the push is committed, before the new fragment has been
     * attached.
     */
    private boolean openArticleUri(String uri)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        ArticleFragment articleFragment;
        if (fragment instanceof ArticleFragment)
        {
            articleFragment = (ArticleFragment) fragment;
        }
        else
        {
            articleFragment = new ArticleFragment();
            pushFragment(articleFragment);
        }

        articleFragment.setArticleUrl(uri);
        return true;
    }

    /**
     * Reads the number after "idx=" up to the end of uri, so "…?idx=42" gives 42. Text after the
     * digits, or no digits, makes parseInt fail and gives -1, as does a null uri.
     */
    private int parseIndex(String uri)
    {
        if (uri != null)
        {
            int start = uri.indexOf("idx=") + "idx=".length();
            if (start != -1)
            {
                String number = uri.substring(start);
                try
                {
                    return Integer.parseInt(number);
                }
                catch (NumberFormatException e)
                {

                }
            }
        }

        return -1;
    }

    /**
     * Bookmark links, "//bookmarks/" followed by a path, open the favorites page at that path.
     */
    private boolean openBookmark(String uri)
    {
        if (uri != null && uri.startsWith("//bookmarks/"))
        {
            openFragment(FavoritesFragment.newInstance(FavoritesFragment.parsePath(uri)));
            return true;
        }

        return false;
    }

    /**
     * Under one-time billing, these sources get the com.fenlerel.buy BuyFragment (see
     * showPurchase).
     */
    private boolean isPromoSource(String comesFrom)
    {
        switch (comesFrom)
        {
            case "Article_Popup":
            case "Notification_Bulk":
            case "Notification_Trial":
            case "Notification_Personal":
            case "On_Startup":
            case "Settings_Download":
                return true;
            default:
                return false;
        }
    }

    public ProgressBar getAudioProgress()
    {
        return (ProgressBar) findViewById(R.id.imageAudioProgress);
    }

    public TextView getWordTitle()
    {
        return (TextView) findViewById(R.id.textWord);
    }

    public ImageView getTitleImage()
    {
        return (ImageView) findViewById(R.id.imageTitle);
    }

    public ImageView getTitleImageRight()
    {
        return (ImageView) findViewById(R.id.imageTitleRight);
    }

    public View getToolbarShadow()
    {
        return findViewById(R.id.viewToolbarShadow);
    }

    public void hideOfflineMode()
    {
        ((RelativeLayout) findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode)).setVisibility(View.GONE);
    }

    /**
     * Searches for whatever text the field holds now.
     */
    public void searchCurrentQuery()
    {
        searchFor(searchView.getQuery().toString());
    }

    /**
     * Leaves search mode. It hides the scope bar and pops the back stack down to and including the
     * entry the results page was added under. With an empty back stack, only the navigation is
     * refreshed. onPause calls this, so a results page does not survive a pause.
     */
    void closeSearch()
    {
        if (searchFragment == null)
        {
            return;
        }

        searchFragment.updateScopeBar(false);
        searchFragment = null;

        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
        {
            refreshNavigation();
            return;
        }

        fm.popBackStackImmediate(SearchResultsFragment.class.getCanonicalName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean isActivityResumed()
    {
        return resumed;
    }

    /**
     * Re-marks the drawer. In multi-pane layout it also turns an About page in the details pane
     * into the About dialog: the back press pops the page, and showAbout shows the dialog form.
     */
    void refreshNavigation()
    {
        updateDrawerSelection();

        if (DisplayUtils.isMultiPaneLayout(this))
        {
            boolean aboutShown = getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof AboutDictionaryFragment;
            if (aboutShown)
            {
                // on tablets the about screen is shown as a dialog
                onBackPressed();
                showAbout();
            }
        }
    }

    /**
     * Forgets the dictionaries, clears and saves the recent history, and drops the cache and its
     * files before recreating the activity, so the new instance starts from empty state.
     */
    public void resetDictionaries()
    {
        DictionaryManager.reset(this);
        RecentHistory store = RecentHistory.load(this);
        store.clear();
        store.save(this);
        CacheManager.getInstance(this).invalidate();
        CacheManager.deleteFiles(this);
        restart();
    }

    /**
     * recreate needs API 11. Older devices finish and start again with the same intent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void restart()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            recreate();
        }
        else
        {
            finish();
            startActivity(getIntent());
        }
    }

    public void showDownloadReadyDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_ready_title);
        builder.setMessage(R.string.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    public void showClipboardSettings()
    {
        pushFragment(TTTSettingsFragment.newInstance());
    }

    /**
     * Tries the store URIs in order and stops at the first that an activity accepts; each failure
     * is only printed.
     */
    void openStoreLinks()
    {
        String[] uris = MarketLinks.URIS;
        if (uris == null)
        {
            return;
        }

        // try each link until one can be opened
        for (int i = 0; i < uris.length; i++)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uris[i])));
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the favorites relink dialog while Bookmarks reports pending downloads. A previous
     * dialog with the same tag is removed in the same transaction, so two never stack.
     */
    public void showRelinkDialog()
    {
        if (!Bookmarks.hasPendingDownloadsIn(this))
        {
            return;
        }

        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();

        Fragment previous = getSupportFragmentManager().findFragmentByTag(FavoritesRelinkDialog.class.getCanonicalName());
        if (previous != null)
        {
            tran.remove(previous);
        }

        relinkDialog = new FavoritesRelinkDialog();

        // A finishing activity skips the commit; an IllegalStateException from the commit is
        // swallowed.
        if (isFinishing())
        {
            return;
        }

        try
        {
            tran.add(relinkDialog, FavoritesRelinkDialog.class.getCanonicalName());
            tran.commitAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {

        }
    }

    public void openEmptySearch()
    {
        openSearch(null);
    }

    /**
     * Asks whether to download the whole dictionary. Either answer marks the prompt as answered in
     * StartupFlow, and the positive answer starts the download. On dismissal, a ticked check box
     * in the layout stores "suppres-download-prompt". Returns true.
     */
    public boolean showDownloadPrompt()
    {
        if (getDetailsFragment() instanceof ArticleFragment2)
        {
            // Lets StartupFlow know that the prompt came up over an article page.
            StartupFlow.downloadPromptFromArticle = true;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int which)
            {
                StartupFlow.downloadPromptAnswered = true;
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    startDownload();
                    Fragment frag = getDetailsFragment();
                    // An open settings page has its download option disabled after the download
                    // starts.
                    if (frag instanceof SettingsFragment)
                    {
                        ((SettingsFragment) frag).disableDownloadPref();
                    }
                }
            }
        };

        Context context = MSDictApp.getThemedContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_download_whole_dict);
        builder.setView(View.inflate(context, R.layout.download_prompt, null));
        builder.setNegativeButton(R.string.btn_do_not_download, listener);
        builder.setPositiveButton(R.string.btn_download, listener);
        downloadPromptDialog = builder.create();
        downloadPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface di)
            {
                // The field is null again after the first dismissal, so a repeated callback does
                // nothing.
                if (downloadPromptDialog == null)
                {
                    return;
                }

                if (((CheckBox) downloadPromptDialog.findViewById(R.id.check_box)).isChecked())
                {
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("suppres-download-prompt", true);
                    editor.commit();
                }

                downloadPromptDialog = null;
            }
        });
        downloadPromptDialog.show();
        return true;
    }

    /**
     * With a connection, it shows the rate dialog when the remote flag is on and the store page
     * otherwise, returning whether one opened. Without a connection it shows the no-connection
     * message and returns false. Any thrown exception also gives false.
     */
    public boolean rateApp()
    {
        try
        {
            boolean result;
            if (ConnectionState.isConnected(this))
            {
                result = FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")
                        ? showRateDialog() : openMarketPage();
            }
            else
            {
                showNoConnection();
                result = false;
            }
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        catch (Throwable ignored)
        {

        }

        return false;
    }

    public void showOfflineMode()
    {
        ((RelativeLayout) findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode)).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the remove-ads dialog unless it or a purchase dialog is already showing. The check is
     * repeated in the posted task, because another dialog may be added before the task runs. A
     * commit that still fails is ignored.
     */
    public void showRemoveAds()
    {
        if (isPurchaseDialogShown() || isRemoveAdsDialogShown())
        {
            return;
        }

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isPurchaseDialogShown() || isRemoveAdsDialogShown())
                {
                    return;
                }

                try
                {
                    FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                    tran.add(new RemoveAdsFragment(), RemoveAdsFragment.TAG);
                    tran.commitAllowingStateLoss();
                }
                catch (IllegalStateException e)
                {

                }
            }
        });
    }

    public void clearToolbarMenu()
    {
        if (toolbar != null)
        {
            toolbar.getMenu().clear();
        }
    }

    @Override
    public void onGoPremiumClick()
    {
        showPurchase("Ad_Banner_Premium");
    }

    /**
     * Keeps the share button clear of the banner: the banner's height plus 8 dp, or 80 dp with no
     * banner. At a density of 2, a 100 px banner gives 116 px.
     */
    @Override
    public void onBannerSizeChanged()
    {
        int height;
        if (adBanner != null)
        {
            height = adBanner.getHeight() + (int) DisplayUtils.dpToPx(8.0F);
        }
        else
        {
            height = (int) DisplayUtils.dpToPx(80.0F);
        }

        setFabBottomMargin(height);
    }

    /**
     * Fills fromAdapter with up to 71 rows around the results row whose idx matches from's idx,
     * and returns the position of from inside that list, or -1. With the match at row 100 of 120,
     * rows 65 to 119 are scanned. The pager is given this bounded slice instead of the whole list.
     */
    public int indexInList(SearchResultsAdapter adapter, String from, ArrayList<String> fromAdapter)
    {
        int idx = -1;
        if (adapter != null && from != null)
        {
            int sourceAdapterIndex = findIndex(
                    parseIndex(from), adapter, 0,
                    adapter.getCount() - 1);

            // 35 rows on each side plus the matched row gives at most 71 rows.
            int bufferRows = 35;
            int from_1 = Math.max(0, sourceAdapterIndex - bufferRows);
            int to = Math.min(adapter.getCount() - 1, sourceAdapterIndex
                    + bufferRows);

            int i = from_1;
            while (i <= to)
            {
                // Only rows of view type 0 hold word URIs; rows of other types are left out of the
                // pager list.
                if (adapter.getItemViewType(i) != 0)
                {
                    ++i;
                    continue;
                }

                String word = (String) adapter.getItem(i);
                fromAdapter.add(word);

                // The whole URI must match, not just its idx number.
                if (word.equals(from))
                {
                    idx = fromAdapter.size() - 1;
                }
                ++i;
            }
        }

        return idx;
    }

    /**
     * The article's native ad could not load, so the banner takes over on article pages.
     */
    @Override
    public void onAdUnavailable()
    {
        nativeAdFailed = true;
        updateAds();
    }

    /**
     * Changes the margins object in place; the change shows at the next layout.
     */
    public void setToolbarRightMargin(int rightMarginDimentionPixels)
    {
        LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.linearToolbarHorizontal);
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) toolbarLayout.getLayoutParams();
        int leftMargin = params.leftMargin;
        int topMargin = params.topMargin;
        int bottomMargin = params.bottomMargin;
        int rightMargin = rightMarginDimentionPixels;
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Opens the pager at entry pos of dictionary. If DictionaryManager says the dictionary needs a
     * download, it opens it first and continues in the callback.
     */
    public void openWordAt(final int pos, final String dictionary)
    {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        boolean willDownloadDictionary = dm.needsDownload(dictionary);

        if (willDownloadDictionary)
        {
            Runnable callback = new Runnable()
            {

                @Override
                public void run()
                {
                    showArticlesAt(pos, dictionary);
                }
            };
            dm.openWithCallback(this, dictionary, callback);
        }
        else
        {
            showArticlesAt(pos, dictionary);
        }
    }

    /**
     * Asks before a download of fileSizeBytes. OK sends RESUME to DownloadService and disables the
     * settings download option; Cancel sends STOP. The dialog cannot be cancelled any other way.
     */
    public void showDownloadWarning(long fileSizeBytes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_warning_title);
        // Bytes are divided by 1024 × 1024 for the message, so 52428800 bytes passes 50.0.
        builder.setMessage(String.format(getString(R.string.message_download_warning_text),
                (double) fileSizeBytes / (1024 * 1024)));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent("com.fenlerel.msdict.RESUME",
                                null, MainActivity.this, DownloadService.class);
                        startService(intent);
                        Fragment frag = getDetailsFragment();
                        if (frag instanceof SettingsFragment)
                        {
                            ((SettingsFragment) frag).disableDownloadPref();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent("com.fenlerel.msdict.STOP",
                                null, MainActivity.this, DownloadService.class);
                        startService(intent);
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Creates the interstitial manager on first use with this context, and on each call asks it to
     * load the next ad.
     */
    public void initInterstitial(Context context)
    {
        if (interstitial == null)
        {
            interstitial = new InterstitialAdManager(context);
        }

        interstitial.loadNext(context);
    }

    /**
     * Works like showRelinkDialog, but for the cache index dialog. dismissListener runs when the
     * dialog closes; the CACHE_INDEX_DIALOG intent uses it to show the relink dialog next.
     */
    public void showCacheIndexDialog(DialogInterface.OnDismissListener dismissListener)
    {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();

        Fragment previous = getSupportFragmentManager().findFragmentByTag(CacheIndexFragment.class.getCanonicalName());
        if (previous != null)
        {
            tran.remove(previous);
        }

        cacheIndexDialog = new CacheIndexFragment();
        if (dismissListener != null)
        {
            cacheIndexDialog.setDismissCallback(dismissListener);
        }

        if (isFinishing())
        {
            return;
        }

        try
        {
            tran.add(cacheIndexDialog, CacheIndexFragment.class.getCanonicalName());
            tran.commitAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {

        }
    }

    public void showRecent(Fragment detailsPaneFragment)
    {
        showRecentAt(detailsPaneFragment, -1);
    }

    /**
     * Replaces the details pane with the history page, passing idx as "position" (-1 from
     * showRecent), under back-stack name "Recent".
     */
    public void showRecentAt(Fragment detailsPaneFragment, int idx)
    {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        HistoryFragment historyFragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt("position", idx);
        historyFragment.setArguments(args);
        replaceDetails(tran, R.id.details_pane, historyFragment);
        tran.addToBackStack("Recent");
        tran.commit();
    }

    /**
     * Routes a link from a page or a view intent. A scheme other than "msdict" is handed to the
     * system, and an "msdict:" prefix is stripped. Then, in order: a paid dictionary without a
     * purchase opens the purchase dialog, a location at index 0 the table of contents, a bookmark
     * path the favorites, and anything else the article pager.
     */
    @Override
    public void onFragmentResult(Fragment fromFragment, String result)
    {
        Uri2 uri = Uri2.parse(result);
        String scheme = uri.getScheme();

        if (scheme != null)
        {
            if (!scheme.equalsIgnoreCase("msdict"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri.toString()));
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                }
                // A foreign link ends routing here, whether or not an app took it.
                return;
            }
            else
            {
                result = result.substring(7);
                uri = Uri2.parse(result);
            }
        }

        if (openPaidDictionary(result, "Article_Popup"))
        {
            return;
        }

        if (tryOpenTocEntry(result, uri))
        {
            return;
        }

        if (openBookmark(result))
        {
            return;
        }

        if (openArticleFromSearch(fromFragment, result))
        {
            return;
        }

        openArticleUri(result);
    }

    public void replaceDetails(FragmentTransaction tran, int resId, Fragment fragment)
    {
        replaceDetailsWithTag(tran, resId, fragment, null);
    }

    /**
     * Puts fragment into the container through tran, optionally under tag, with the previous
     * fragment removed explicitly as well. Nothing is committed here; the caller commits.
     */
    public void replaceDetailsWithTag(FragmentTransaction tran, int resId, Fragment fragment,
                                      String tag)
    {
        Fragment prevFragment = getSupportFragmentManager().findFragmentById(
                resId);

        if (prevFragment != null)
        {
            tran.remove(prevFragment);
        }
        if (tag == null)
        {
            tran.replace(resId, fragment);
        }
        else
        {
            tran.replace(resId, fragment, tag);
        }

        // Runs before the caller commits, so it marks the page still showing. When the transaction
        // is added to the back stack, the back-stack listener marks the new page after the commit.
        updateDrawerSelection();
    }

    public void setDictionaryListener(DictionaryListener listener)
    {
        dictionaryListener = listener;
    }

    /**
     * Prepares the search field: visibility, hint, language, IME option and the query and camera
     * listeners. onStart and resetSearchView call it; onStop removes the query listener again.
     */
    protected void setupSearchView(final SearchView searchView_1)
    {
        if (searchView_1 == null)
        {
            return;
        }

        searchView_1.setVisibility(View.VISIBLE);
        searchView_1.setSearchActivity(this);
        // IME_ACTION_NONE gives the keyboard no search or go key; results follow the text as it is
        // typed.
        searchView_1.setImeOptions(EditorInfo.IME_ACTION_NONE);
        searchView_1.setQueryHint(getString(R.string.search_field_hint));
        // With no language chosen yet, the first dictionary's language is used; an empty list
        // leaves it null.
        if (searchLanguage == null)
        {
            DictionaryManager mgr = DictionaryManager.getInstance(this);
            DictionaryInfo[] dicts = mgr.getDictionaries();
            if (dicts != null && dicts.length > 0)
            {
                searchLanguage = dicts[0].getLanguage();
            }
        }
        searchView_1.setLanguage(searchLanguage);
        searchView_1.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Returning false leaves closing to the view's own handling.
                return false;
            }
        });
        searchView_1.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryChanged(String newText)
            {
                // Text changes start a search only on the results page, or on the home page once
                // some text is typed, and only when the text differs from the previous call.
                // Returning true marks the change as handled.
                Fragment active = getSupportFragmentManager().
                        findFragmentById(R.id.details_pane);
                boolean isSearchMode = active instanceof SearchResultsFragment;
                boolean isHomeAndNotEmptyQuery = newText.length() > 0
                        && active instanceof HomeFragment;

                boolean isDifferentQuery = !TextUtils.equals(lastQuery, newText);
                // lastQuery is updated on every call, including calls that start no search.
                lastQuery = newText;
                if (isSearchMode || isHomeAndNotEmptyQuery)
                {
                    if (isDifferentQuery)
                    {
                        // Obtain the search fragment
                        searchFor(newText);
                        pendingQuery = newText;
                        return true;
                    }
                }

                return false;
            }
        });
        searchView_1.setOnCameraClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The OCR screen receives the display width in pixels as the "width" extra.
                Point screenSize = DisplayUtils.getDisplaySize(MainActivity.this);

                Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                intent.putExtra("width", screenSize.x);
                startActivity(intent);
            }
        });
    }

    /**
     * The article's native ad loaded, so the banner can go. The share button moves above the ad:
     * the ad height plus 8 dp.
     */
    @Override
    public void onAdLoaded3(Object o, String AdIdentifier)
    {
        nativeAdFailed = false;
        updateAds();

        int adHeight = (int) getResources().getDimension(R.dimen.article_native_ad_height);
        int adMargin = (int) DisplayUtils.dpToPx(8.0F);
        int margin = adHeight + adMargin;

        setFabBottomMargin(margin);
    }

    /**
     * After a granted permission the dictionaries start loading, and StartupFlow picks the next
     * startup dialog unless the activity is finishing.
     */
    @Override
    public void onPermissionGranted(String permission)
    {
        super.onPermissionGranted(permission);
        loadDictionaries();

        if (!isFinishing())
        {
            StartupFlow.Action action = StartupFlow.getActionAfterPermissionGranted(this,
                    getIntent().getAction());
            handleStartupAction(action, "On_Startup");
        }
    }

    /**
     * Closes any open look-up help, then adds a new one from a posted task that runs after this
     * call has returned.
     */
    public void showLookupHelp(final String word, final String trackingCategory)
    {
        dismissLookupHelpDialog();

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();

                // The fragment gets the opposite of shouldShowHelp as its showHelp flag.
                boolean showHelp = !LookupHelpFragment.shouldShowHelp(MainActivity.this);

                LookupHelpFragment d = LookupHelpFragment.newInstance(word,
                        trackingCategory, showHelp);
                transaction.add(d, LookupHelpFragment.TAG);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Shows the articles around the given query in the given dictionary.
     *
     * @param query    the word to look for
     * @param language the dictionary to search in
     * @param index    shown alone if the query is not found
     */
    public void showSearchResults(String query, String language, String index)
    {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setQuery(language);
        adapter.setFilterText("");
        ArrayList<String> fromAdapter = new ArrayList<String>();

        SearchResultsAdapter.ResultSource source = adapter.getResultSource();
        // Searches the whole list; the result is a row position, or -1.
        int findWordIndex = findWordIndex(query, source, 0, adapter.getCount() - 1);

        int adapterIndex = 0;
        if (findWordIndex != -1)
        {
            int bufferRows = 35;
            int from_1 = Math.max(0, findWordIndex - bufferRows);
            int to = Math.min(adapter.getCount() - 1, findWordIndex
                    + bufferRows);

            int i = from_1;
            while (i <= to)
            {
                if (adapter.getItemViewType(i) != 0)
                {
                    ++i;
                    continue;
                }

                String word = (String) adapter.getItem(i);
                fromAdapter.add(word);

                // The pager starts at the row whose item id equals the found position; with no
                // such row it starts at 0.
                if (adapter.getItemId(i) == findWordIndex)
                {
                    adapterIndex = fromAdapter.size() - 1;
                }
                ++i;
            }
        }
        else
        {
            fromAdapter.add(index);
        }

        Fragment fragment = ArticleFragment2.newInstance(fromAdapter, adapterIndex);
        pushFragment(fragment);
    }

    /**
     * A link on a page was followed: its formatted text becomes the pending query. Only a specific
     * link writes it into the search field, from a task posted on the main view.
     */
    @Override
    public void onNavigate(String url, String adapterID, boolean isSpecific)
    {
        if (url == null || url.length() <= 0)
        {
            return;
        }

        url = DictTextFormatter.format(url);
        pendingQuery = url;

        if (isSpecific)
        {
            View view = findViewById(R.id.main_view);
            if (view != null)
            {
                view.post(applyPendingQuery);
            }
        }
    }

    /**
     * Puts query into the search field without submitting and focuses the field. forceNewSearch
     * first empties the back stack and prepares the field again.
     */
    public void searchAndFocus(String query, boolean forceNewSearch)
    {
        if (forceNewSearch)
        {
            popBackStackAll();
            resetSearchView();
        }

        getSearchView().setQuery(query, false);
        getSearchView().requestFocus();
    }

    /**
     * The payment-method dialog is closed before the base class shows the dictionary page.
     */
    @Override
    public void showDictionaryFragment(ArrayList<String> fromAdapter, BillingManager.ProductType productType)
    {
        dismissPaymentMethodDialog();
        super.showDictionaryFragment(fromAdapter, productType);
    }

    @Override
    public void showArticles(ArrayList<String> fromAdapter, int initalIndex)
    {
        Fragment fragment = ArticleFragment2.newInstance(fromAdapter, initalIndex);
        pushFragment(fragment);
    }

    /**
     * Callback of the predefined-key activation. Success marks the app activated, resets the
     * dictionaries if they require it, recreates the activity and closes the purchase dialog.
     * Failure with no registered dictionary finishes the activity.
     */
    @Override
    public void setActivating(boolean result)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored whatever the result, so checkPredefinedKey does not try the key again.
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();

        updateAds();

        if (result)
        {
            MSDictApp.setActivated(true, this);

            if (DictionaryManager.getInstance(this).requiresRestart())
            {
                resetDictionaries();
            }

            restart();

            dismissPurchaseDialog();
        }
        else if (Registration.getInstance(this).getDictionaryCount() <= 0)
        {
            StartupFlow.keepOpen = false;
            finish();
        }

        refreshMenu();
    }

    /**
     * Starts activation with a predefined licence key when the dictionaries are ready, the licence
     * is not active, the key has not been checked yet, and a connection exists. It returns true
     * only when an ActivationTask was started. With no key, the checked flag is stored at once.
     * Offline, nothing is stored, so a later call tries again.
     */
    boolean checkPredefinedKey(DictionaryManager dictionaryManager)
    {
        if (dictionaryManager == null || !dictionaryManager.isReady())
        {
            return false;
        }

        // loadDictionaries returns at once when the dictionaries are loaded or loading.
        loadDictionaries();
        LicenseManager licManager = LicenseManager.getInstance();
        if (licManager.isActivated())
        {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean("predefined-key-checked", false))
        {
            String key = licManager.getPredefinedKey();
            if (key == null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("predefined-key-checked", true);
                editor.commit();
            }
            else
            {
                if (DeviceUtils.isConnected(this))
                {
                    new ActivationTask(this).activate(key);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean shouldRefresh(SearchFragmentListener fragment)
    {
        // Results pages are never told to refresh through this check.
        return false;
    }

    @Override
    public Activity getActivity2()
    {
        return this;
    }

    /**
     * Opens the pager around entry pos of dictionary, from a fresh adapter with empty filter text.
     */
    public void showArticlesAt(int pos, String dictionary)
    {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setQuery(dictionary);
        adapter.setFilterText("");
        ArrayList<String> fromAdapter = new ArrayList<String>();

        // If no row in the window holds the entry pos (ad rows skipped), the first collected row
        // is used as the start. For example, pos 10 in 100 rows scans rows 0 to 45.
        int adapterIndex = 0;
        int bufferRows = 35;
        int from_2 = Math.max(0, pos - bufferRows);
        int to = Math.min(adapter.getCount() - 1, pos + bufferRows);

        int i = from_2;
        while (i <= to)
        {
            if (adapter.getItemViewType(i) != 0)
            {
                ++i;
                continue;
            }

            String word = (String) adapter.getItem(i);
            fromAdapter.add(word);

            // adCountBefore turns a row position into an entry number: row 12 with
            // adCountBefore(12) equal to 2 is entry 10.
            if (i - adapter.adCountBefore(i) == pos)
            {
                adapterIndex = fromAdapter.size() - 1;
            }
            ++i;
        }

        Fragment articleFragment = ArticleFragment2.newInstance(fromAdapter, adapterIndex);
        pushFragment(articleFragment);
    }

    /**
     * Replaces the details pane with the word of the day for day (epoch milliseconds), on the back
     * stack under the fragment's class name.
     */
    public void showWordOfDay(long day)
    {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        WordOfDayFragment fragment = WordOfDayFragment.newInstance(day);
        replaceDetails(tran, R.id.details_pane, fragment);
        tran.addToBackStack(WordOfDayFragment.class.getCanonicalName());
        tran.commitAllowingStateLoss();

    }

    /**
     * After an update, new dictionaries that need a restart reset the stored state and recreate
     * the activity.
     */
    @Override
    public void onDictionaryUpdated(String query)
    {
        super.onDictionaryUpdated(query);

        boolean shouldOpenServiceAction = DictionaryManager.getInstance(this).hasNewDictionaries() && DictionaryManager.getInstance(this).requiresRestart();
        if (shouldOpenServiceAction)
        {
            resetDictionaries();
        }
    }

    /**
     * Shows the results page for term. It reuses the page in the details pane, or adds a new one
     * tagged "msdict_search_fragment" on the back stack under the results class name, the name
     * closeSearch pops to. With focusTextfield, focus and the keyboard follow in a posted task.
     */
    public void showSearch(String term, boolean focusTextfield)
    {
        FragmentManager mgr = getSupportFragmentManager();

        // The search field's left edge is passed to a new results page.
        int leftAdjust = searchView.getLeft();

        Fragment prevFragment = mgr.findFragmentById(R.id.details_pane);
        if (prevFragment instanceof SearchResultsFragment)
        {
            this.searchFragment = (SearchResultsFragment) prevFragment;
        }
        else
        {
            searchFragment = SearchResultsFragment.newInstance(term, leftAdjust);

            FragmentTransaction tran = mgr.beginTransaction();
            String tag = "msdict_search_fragment";
            replaceDetailsWithTag(tran, R.id.details_pane, searchFragment, tag);
            tran.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            tran.commitAllowingStateLoss();
        }

        // A second transaction makes sure the page is shown even if it was hidden. It is committed
        // after the first, so it runs after it.
        mgr.beginTransaction().show(this.searchFragment)
                .commitAllowingStateLoss();

        searchFragment.updateScopeBar(true);

        searchFragment.setSearchText(term);

        if (focusTextfield)
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    getSearchView().requestFocus();
                    showKeyboard();
                }
            });
        }
    }

    @Override
    public void onWordSelected(ArrayList<String> rowIDs, int initialIndex)
    {
        Fragment fragment = ArticleFragment2.newInstance(rowIDs, initialIndex);
        pushFragment(fragment);
    }

    /**
     * Shows the interstitial if one is ready; returns false when there is no manager or no ad is
     * ready.
     */
    public boolean isInterstitialReady(Context context)
    {
        return interstitial != null && interstitial.showIfReady(context);

    }

    /**
     * A licence change can alter both the ads and whether offline mode may be on.
     */
    @Override
    protected void updateLicenseState()
    {
        updateAds();
        updateOfflineSwitch();
    }

    /**
     * Each title update from an article page gives StartupFlow a chance to show its article-popup
     * action; the title itself is not read.
     */
    @Override
    public void updateNavigationBar(String title)
    {
        runStartupAction(StartupFlow.getArticlePopupAction(this), "Article_Popup");
    }

    /**
     * Before the base class initialises, StartupFlow may choose a startup dialog; a finishing
     * activity skips this.
     */
    @Override
    protected void initIfPermitted(boolean loadConfig)
    {
        if (!isFinishing())
        {
            StartupFlow.Action action = StartupFlow.getInitAction(this,
                    getIntent().getAction());
            handleStartupAction(action, "On_Startup");
        }
        super.initIfPermitted(loadConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only ACTION_DOWN is checked, so a gesture that starts inside the field is left alone. A
        // tap outside the focused text field clears its focus and hides the keyboard, and the
        // event is then dispatched as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View view = getCurrentFocus();
            if (view instanceof EditText)
            {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPurchaseFinished()
    {
        dismissPurchaseDialog();
    }

    public void searchFor(String newText)
    {
        showSearch(newText, false);
    }

    public void setDrawerIndicator(boolean isDrawerIndicatorEnabled)
    {
        drawerToggle.setDrawerIndicatorEnabled(isDrawerIndicatorEnabled);
    }

    @Override
    protected void onRemoveAdsFinished()
    {
        RemoveAdsFragment fragment = findRemoveAdsDialog();
        dismissDialog(fragment);
    }

    public void showSingleWord(String rowID)
    {
        ArrayList<String> idAsList = new ArrayList<String>();
        idAsList.add(rowID);

        Fragment fragment = ArticleFragment2.newInstance(idAsList, 0);
        pushFragment(fragment);
    }

    public void openSearchPage(boolean focusTextfield)
    {
        showSearch("", focusTextfield);
    }

    /**
     * Runs only while resumed. It rebuilds the drawer, refreshes the ads and tells the page about
     * registration changes. For trial or lite editions, unless the app is a paid edition with
     * nothing bought, it may also show the download prompt and close the purchase dialog.
     */
    @Override
    protected void refreshMenu()
    {
        if (!isActivityResumed())
        {
            return;
        }

        drawerList.setAdapter(new DrawerAdapter(this));
        updateAds();

        FragmentManager fm = getSupportFragmentManager();
        Fragment detailFragment = fm.findFragmentById(R.id.details_pane);
        if (detailFragment instanceof RegistrationListener)
        {
            ((RegistrationListener) detailFragment).onRegistrationChanged();
        }

        boolean hasIAP = MSDictApp.isPaidEdition(this) && !BillingManager.hasPurchased(this);
        boolean trialPeriodFinished =
                (MSDictApp.isTrialEdition(this) || MSDictApp.isLiteEdition(this)) && !hasIAP;

        if (!trialPeriodFinished)
        {
            return;
        }

        // The prompt needs both the user not having suppressed it and StartupFlow asking for it.
        if (!MSDictApp.isDownloadPromptSuppressed(this) && StartupFlow.shouldPromptDownload(this))
        {
            showDownloadPrompt();
            dismissPurchaseDialog();
        }
    }

    /**
     * Stores the language and passes it to the field if the field exists; setupSearchView uses the
     * stored value on the next start.
     */
    public void setSearchLanguage(String language)
    {
        searchLanguage = language;
        if (searchView != null)
        {
            searchView.setLanguage(searchLanguage);
        }
    }

    public void setTitleVisible(boolean titleVisible)
    {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null)
        {
            int visibility = titleVisible ? View.VISIBLE : View.GONE;
            toolbarTitle.setVisibility(visibility);
        }
    }

    @Override
    protected void refreshDictionaryList()
    {
        ((DrawerAdapter) drawerList.getAdapter()).rebuildItems();
    }

    /**
     * Shows the purchase dialog that fits the billing type, passing the source screen on. Nothing
     * happens while an offer or purchase dialog is showing, and the check is repeated in the
     * posted task.
     */
    public void showPurchase(final String comesFrom)
    {
        if (isOfferDialogShown() || isPurchaseDialogShown())
        {
            return;
        }

        dismissPurchaseDialog();

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isOfferDialogShown() || isPurchaseDialogShown())
                {
                    return;
                }

                // isDestroyed exists from API 17 on; a destroyed activity skips the commit, and
                // older versions always commit.
                boolean commitAllowed = !(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && MainActivity.this.isDestroyed());
                if (!commitAllowed)
                {
                    return;
                }

                String billingType = PurchaseUtils.getInAppType(MainActivity.this);
                DialogFragment fragment;
                String fragmentTag;
                switch (billingType)
                {
                    case "one-time":
                        // With one-time billing, promotional sources get the com.fenlerel.buy
                        // BuyFragment and the others get the dialogs one. Both use
                        // BuyFragment.FRAGMENT_TAG, which is why findPurchaseDialog checks both
                        // types.
                        if (isPromoSource(comesFrom))
                        {
                            fragment = new com.fenlerel.buy.BuyFragment();
                        }
                        else
                        {
                            fragment = new BuyFragment();
                        }
                        fragmentTag = BuyFragment.FRAGMENT_TAG;
                        break;
                    // Billing that is not set up yet falls back to the plain BuyFragment, as an
                    // unknown type does.
                    case "not-initialized":
                        fragment = new BuyFragment();
                        fragmentTag = BuyFragment.FRAGMENT_TAG;
                        break;
                    case "subscription":
                        fragment = new SingleSubscriptionFragment();
                        fragmentTag = SingleSubscriptionFragment.TAG;
                        break;
                    case "subscription-triple":
                        fragment = new SubscriptionFragment();
                        fragmentTag = SubscriptionFragment.FRAGMENT_TAG;
                        break;
                    default:
                        Log.e("MSDict:", "Unknown inapp type: " + billingType);
                        fragment = new BuyFragment();
                        fragmentTag = BuyFragment.FRAGMENT_TAG;
                }

                addFragment(fragment, fragmentTag, comesFrom);
            }
        });
    }

    /**
     * A search opened from another page goes through the look-up help.
     */
    public void openSearch(String query)
    {
        showLookupHelp(query, "search");
    }

    /**
     * Replaces any open offer dialog with the one for offerFile, added in a posted task unless a
     * purchase dialog is showing at either moment.
     */
    public void showOfferDialog(final String offerFile)
    {
        if (isPurchaseDialogShown())
        {
            return;
        }

        // close an offer dialog that is already open
        dismissOfferDialog();

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isPurchaseDialogShown())
                {
                    FragmentManager mgr = getSupportFragmentManager();
                    FragmentTransaction tran = mgr.beginTransaction();
                    tran.add(OfferDialogFragment.createOffer(offerFile),
                            OfferDialogFragment.TAG);
                    tran.commitAllowingStateLoss();
                }
            }
        });

        // Logged even when the posted task then adds no dialog.
        AnalyticsHelper.logSimpleEvent(this, "Offer_App_" + offerFile);
    }

    /**
     * Opens the card payment web screen; its result returns to onActivityResult with request code
     * 4101.
     */
    @Override
    public void startCardPayment()
    {
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);

        startActivityForResult(intent, 4101);
    }

    /**
     * Called when the dictionaries have loaded. It clears the first-launch flag and refreshes the
     * drawer, the language bar and any page waiting for dictionaries. It then replays a pending
     * intent, lets StartupFlow choose a startup dialog, and refreshes the pages and ads if the
     * connection came back.
     */
    @Override
    public void onDone()
    {
        super.onDone();
        // The flag is cleared only after a load that succeeded, so isFirstLaunch stays true until
        // one does.
        if (isFirstLaunch(this) && DictionaryManager.getInstance(this).isLoaded())
        {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first-launch", false).apply();
        }
        // The dictionaries are loaded: the drawer offers their contents now, and the screen that
        // waits for them (the home screen) hears of it.
        if (drawerList.getAdapter() != null)
        {
            refreshDictionaryList();
        }
        updateLanguageBar();
        if (dictionaryListener != null && DictionaryManager.getInstance(this).isLoaded())
        {
            dictionaryListener.onDictionariesChanged();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.details_pane);
        if (f instanceof MSDictApp.Callback)
        {
            ((MSDictApp.Callback) f).onDone();
        }

        // Replayed after the pages have heard of the load, so the intent's page opens with
        // dictionaries available.
        handlePendingIntent();

        if (!isFinishing())
        {
            StartupFlow.Action action = StartupFlow.getStartupAction(this,
                    getIntent().getAction());
            handleStartupAction(action, "On_Startup");
        }

        if (DeviceUtils.isConnectionRestored(this))
        {
            if (dictionaryListener != null)
            {
                dictionaryListener.onDictionariesChanged();
            }

            updateAds();
        }
    }

    /**
     * Kept so that pushFragment can finish the mode when the page changes.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActionModeStarted(ActionMode mode)
    {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    /**
     * Request code 4101 is the card payment and 4201 the bulk notification screen, whose result is
     * ignored. Any other code closes the purchase dialog and goes to BillingManager, with
     * exceptions swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4101)
        {
            handlePurchaseResult(resultCode, data);
        }
        else if (requestCode != 4201)
        {
            BillingManager billingManager;
            boolean result = false;
            try
            {
                dismissPurchaseDialog();
                billingManager = BillingManager.getInstance();
                result = billingManager.handleActivityResult(requestCode, resultCode, data);
            }
            catch (Exception e)
            {
                result = false;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        if (fragment instanceof ArticleFragment2)
        {
            // attached article fragments update the toolbar title
            ((ArticleFragment2) fragment).setTitleListener(this);
        }
    }

    /**
     * Back first closes an open drawer, then lets an ArticleFragment step back through its own
     * history. On phones, popping the last back stack entry also clears the search text. An
     * IllegalStateException, such as one after the state has been saved, is only printed.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (drawerLayout.isDrawerOpen(Gravity.START))
            {
                drawerLayout.closeDrawers();
                return;
            }

            Class<ArticleFragment> articleFragmentClass = ArticleFragment.class;
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.details_pane);
            if (articleFragmentClass.isInstance(fragment))
            {
                ArticleFragment artFragment = (ArticleFragment) fragment;
                if (artFragment.canGoBack())
                {
                    artFragment.goBack();
                    return;
                }
            }

            // Only on phones: tablets keep the text when the last entry is popped.
            int backStackEntryCount = fm.getBackStackEntryCount();
            if (backStackEntryCount == 1 && !DisplayUtils.isMultiPaneLayout(this))
            {
                clearQuery();
            }

            super.onBackPressed();
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
        }
    }

    /**
     * The offline switch is refused while a download runs (toast), when shouldShowAds is true but
     * a dictionary is missing (download prompt), and when shouldShowAds is false (purchase
     * dialog). The state it ends in, after any refusal, is stored as "offline_switch".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        if (DownloadService.isDownloading())
        {
            buttonView.setChecked(false);
            Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
        }
        else if (mgr.shouldShowAds(this) && !isOfflineAvailable(this))
        {
            buttonView.setChecked(false);
            showDownloadPrompt();
        }
        else if (!mgr.shouldShowAds(this))
        {
            buttonView.setChecked(false);
            showPurchase("Offline_Mode");
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("offline_switch", buttonView.isChecked());
        editor.commit();
    }

    /**
     * The drawer toggle needs configuration changes to redraw its indicator.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the views and registers the back-stack listener. On a fresh start it locks phones to
     * portrait, puts the home page in the details pane at once and starts loading the
     * dictionaries. A restored activity keeps its fragments and does not replay the launching
     * intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (MSDictApp.DEBUG)
        {
            StrictMode.enableDefaults();
        }

        setupViews();

        // add on backStackChange listener for making some things visible/hidden
        FragmentManager mgr = getSupportFragmentManager();
        mgr.addOnBackStackChangedListener(backStackListener);

        // The volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Runnable uiRefresh = new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshMenu();
                    }
                });
            }
        };
        // Changes can be reported from any thread, so the refresh is moved to the UI thread.
        pendingCheck = new ChangeObserver(uiRefresh);

        if (savedInstanceState == null)
        {
            nativeAdFailed = false;

            // Phones are locked to portrait
            if (!DisplayUtils.isMultiPaneLayout(this))
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            FragmentTransaction tran = mgr.beginTransaction();
            Fragment fragment = new HomeFragment();
            replaceDetails(tran, R.id.details_pane, fragment);

            tran.commit();
            // Runs the commit at once, so the home page is in the details pane when onFirstLaunch
            // runs.
            getSupportFragmentManager().executePendingTransactions();
            onFirstLaunch();

        }
        else
        {
            // The earlier instance already handled this intent; clearing the flag keeps onResume
            // from handling it again.
            intentPending = false;
        }

        // Created before startServices and before any posting to it.
        handler = new Handler();
        startServices();
    }

    /**
     * Tears down the banners, the interstitial and the back-stack listener, drops the search
     * fragment and strips the view tree.
     */
    @Override
    public void onDestroy()
    {
        for (com.facebook.ads.g aFacebookBanner : SmartAdBanner.facebookBanners)
        {
            if (aFacebookBanner != null)
            {
                aFacebookBanner.b();
            }
        }

        destroyInterstitial();

        super.onDestroy();

        FragmentManager mgr = getSupportFragmentManager();
        mgr.removeOnBackStackChangedListener(backStackListener);

        searchFragment = null;

        // try to relieve memory usage
        releaseView(findViewById(R.id.main_view));

        if (adBanner != null)
        {
            adBanner.destroy();
        }

        // System.gc only suggests a collection.
        System.gc();
    }

    /**
     * A drawer row was clicked; id holds the same numbers that updateDrawerSelection maps pages
     * to. Each click is logged as "Navigation_Drawer_" plus an action name, "NONE" for ids with no
     * branch, and any id except 0 closes the drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        String navigationAction = "NONE";

        if (id == 503)
        {
            navigationAction = "ABOUT";
            showAbout();
        }
        else if (id == 502)
        {
            navigationAction = "HELP";
            if (ConnectionState.isConnected(this))
            {
                try
                {
                    String productUrl = ProductUrlBuilder.getHelpUrl(this);
                    Uri uri = Uri.parse(productUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this,
                            "No application can handle this request."
                                    + " Please install a webbrowser",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            else
            {
                showNoConnection();
            }
        }
        else if (id == 104)
        {
            navigationAction = "GO_PREMIUM";
            showPurchase("Drawer_Menu");
        }
        else if (id == 301)
        {
            navigationAction = "WORD_DAY";
            long day = Calendar.getInstance().getTimeInMillis();
            showWordOfDay(day);
        }
        else if (id == 102)
        {
            navigationAction = "SPECIAL_TOPICS";
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            TocFragment tocFragment = new TocFragment();
            replaceDetails(tran, R.id.details_pane, tocFragment);
            tran.addToBackStack(tocFragment.getClass().getCanonicalName());
            tran.commit();
        }
        else if (id == 201)
        {
            navigationAction = "RECENT";
            showRecent(currentFragment);
        }
        else if (id == 202)
        {
            navigationAction = "FAVORITES";
            showFavorites(currentFragment);
        }
        else if (id == 100)
        {
            // Home empties the back stack, then replaces the pane without adding to the stack, so
            // the home page is the root again.
            popBackStackAll();
            navigationAction = "HOME";
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new HomeFragment();
            replaceDetails(tran, R.id.details_pane, fragment);
            tran.commit();
            resetSearchView();
            clearQuery();
        }
        else if (id == 101)
        {
            navigationAction = "DICTIONARY";
            showDictionary();
        }
        else if (id == 501)
        {
            navigationAction = "SETTINGS";
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            SettingsFragment settings = new SettingsFragment();
            replaceDetails(tran, R.id.details_pane, settings);
            tran.addToBackStack("Settings");
            tran.commit();
        }
        else if (id == 401)
        {
            navigationAction = "RATE";
            rateApp();
        }
        else if (id == 402)
        {
            navigationAction = "SHARE";
            ShareDialog.shareApp(this);
        }

        String drawerTracking = "Navigation_Drawer_" + navigationAction;
        AnalyticsHelper.logSimpleEvent(this, drawerTracking);

        if (id != 0)
        {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * A printable key pressed outside the search field opens the search page and starts the query
     * with that character. Tab is excluded, and the base class gets the key first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (super.onKeyDown(keyCode, event))
        {
            return true;
        }

        if (getCurrentFocus() != searchView && event.getUnicodeChar() != 0
                && keyCode != KeyEvent.KEYCODE_TAB)
        {
            // show the search page
            openSearchPage(false);
            // start over, i.e. add the character typed
            char uni = (char) event.getUnicodeChar();
            String newText = "" + uni;
            searchView.setQuery(newText, false);
            // make sure we focus the search view
            searchView.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Dispatches an intent. The promo, WOTD and TTT actions are handled at once, although the
     * promo dialog waits for a resume. Other actions wait until the activity is resumed; then
     * CLEAR_TOP empties the back stack and the action picks the handler.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        String action = intent.getAction();
        // Any intent first closes an open drawer.
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        boolean isPremiumIntent = "com.fenlerel.msdict.intent.action.BUY".equals(action)
                || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action);

        // Promo notifications: an invalid licence closes an open purchase dialog, the open is
        // logged and the intent is kept. The dialog opens now if the activity is resumed, and
        // otherwise on the replay from onResume.
        if (isPremiumIntent)
        {
            LicenseManager.initialize(this);
            LicenseManager licManager = LicenseManager.getInstance();
            if (licManager != null && !licManager.isValid())
            {
                dismissPurchaseDialog();
            }

            AnalyticsHelper.logNotificationOpen(this, action);
            setPromoIntent(action);

            if (isActivityResumed())
            {
                if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action))
                {
                    handleBulkPromo(intent);
                }
                else
                {
                    String originName = null;

                    if ("com.fenlerel.msdict.intent.action.BUY".equals(action))
                    {
                        originName = "Notification_Trial";
                    }
                    else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action))
                    {
                        originName = "Notification_Personal";
                    }

                    showPurchase(originName);
                }

                // Cleared once handled, so the replay from onResume does not show the promo twice.
                clearIntent();

                intentPending = false;
            }
            else
            {
                intentPending = true;
            }

            return;
        }

        // WOTD closes purchase and offer dialogs before showing the word of the day.
        if ("com.fenlerel.msdict.intent.action.WOTD".equals(action))
        {
            LicenseManager.initialize(this);
            LicenseManager licenseManager1 = LicenseManager.getInstance();
            if (licenseManager1 != null && !licenseManager1.isValid())
            {
                dismissPurchaseDialog();
            }

            dismissOfferDialog();
            openWordOfDayFromNotification(action);

            return;
        }

        if ("com.fenlerel.msdict.intent.action.TTT".equals(action))
        {
            showClipboardSettings();
            return;
        }

        if ("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action))
        {
            showDictionary();
            return;
        }

        // Not resumed: the intent is kept so that handlePendingIntent can replay it from onResume.
        if (!isActivityResumed())
        {
            intentPending = true;
            setIntent(intent);
            return;
        }

        intentPending = false;

        // clear back stack if the FLAG_ACTIVITY_CLEAR_TOP is set
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            FragmentManager fm = getSupportFragmentManager();
            try
            {
                // Popping inclusively from the first entry's id removes every entry.
                if (fm.getBackStackEntryCount() > 0)
                {
                    int entryId = fm.getBackStackEntryAt(0).getId();
                    int flags = FragmentManager.POP_BACK_STACK_INCLUSIVE;
                    fm.popBackStackImmediate(entryId, flags);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if (action != null)
        {
            if (action.equals(Intent.ACTION_SEARCH))
            {
                handleSearchIntent(intent);
            }
            else if (action.equals(Intent.ACTION_VIEW)
                    || action
                    .equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")
                    || action.equals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY"))
            {
                handleViewIntent(intent);
            }
            else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE"))
            {
                handleLocateIntent(intent);
            }
            else if (action
                    .equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS"))
            {
                showClipboardSettings();
            }
            else if (action
                    .equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG"))
            {
                // The cache index action chains to the relink dialog when the index dialog closes.
                showCacheIndexDialog(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        showRelinkDialog();
                    }
                });
            }
        }
    }

    /**
     * The drawer toggle gets the home button first; while its indicator is off, home acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing clears resumed, cancels the download prompt, closes the search page, pauses the
     * banner and unregisters the download receiver before the base class pauses.
     */
    @Override
    public void onPause()
    {
        MSDictApp.onActivityPaused();

        resumed = false;
        cancelDownloadPrompt();
        closeSearch();
        if (adBanner != null)
        {
            adBanner.deactivate();
        }
        unregisterDownloadReceiver();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * After request code 1 is answered, StartupFlow picks the next startup action from the current
     * intent's action; the grant results are not read here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 1)
        {
            StartupFlow.Action action = StartupFlow.getActionAfterPermissionRequest(this, getIntent().getAction());
            handleStartupAction(action, "On_Startup");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * StartupFlow's state and the search language come back; the search text is set with submit
     * true.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        StartupFlow.restoreState(savedInstanceState);
        searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
        if (savedInstanceState.containsKey("search-term") && searchView != null)
        {
            searchView.setQuery(savedInstanceState.getString("search-term"), true);
        }
    }

    /**
     * Marks the activity resumed, rebuilds the drawer and refreshes the ads. It then replays a
     * pending intent when that is possible, re-marks the drawer and re-registers the download
     * receiver that onPause removed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;

        MSDictApp.onActivityResumed();
        if (drawerList != null)
        {
            drawerList.setAdapter(new DrawerAdapter(this));
        }

        // Only a positive day count is passed on, so on the install day the rate prompt's stored
        // value stays as it was.
        int days = DeviceUtils.getDaysSinceInstall(this);
        if (days > 0)
        {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            RatePrompt.setDaysSinceInstall(preferences, days);
        }

        getIntent().getAction();

        DictionaryManager mgr = DictionaryManager.getInstance(this);

        // A selected offer closes an open offer dialog and is handed to StartupFlow.
        if (AdOfferManager.getInstance().getSelectedOffer() != null)
        {
            dismissOfferDialog();

            StartupFlow.handlePendingOffer(this);
        }

        updateAds();

        // Pending intents wait for the dictionaries to be ready. The cache index action is the one
        // exception, because it does not need a loaded dictionary. While a dictionary opened after
        // the start (a look-up's probe) is still on its way, the intent is replayed once the
        // chosen dictionary is open.
        if (mgr.isReady()
                || "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(getIntent()
                .getAction()))
        {
            handlePendingIntent();
        }
        else if (intentPending && mgr.getCurrentPath() != null)
        {
            mgr.openWithCallback(this, MSDictApp.getDictionaryId(this), new Runnable()
            {
                @Override
                public void run()
                {
                    handlePendingIntent();
                }
            });
        }

        updateDrawerSelection();

        // Runs after the replay attempt; it acts only while the dictionaries are not ready.
        handleSearchOnResume();
        registerDownloadReceiver();
    }

    /**
     * The language and the search text are saved for onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        StartupFlow.saveState(outState);
        outState.putString("MainActivity.SearchLanguage", searchLanguage);
        if (searchView != null)
        {
            outState.putString("search-term", searchView.getQuery().toString());
        }

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the search page with the keyboard when a hardware search key is pressed. Returning
     * false means no system search UI is launched.
     */
    @Override
    public boolean onSearchRequested()
    {
        // show the search page if a hardware search key is pressed
        openSearchPage(true);
        return false;
    }

    /**
     * Refreshes navigation and installs the search field's listeners again, after onStop removed
     * them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        refreshNavigation();

        SearchView sv = getSearchView();
        setupSearchView(sv);
    }

    /**
     * The query listener and any posted search are removed, so text changes while stopped start no
     * search; onStart adds the listener back.
     */
    @Override
    public void onStop()
    {
        if (searchView != null)
        {
            searchView.removeCallbacks(queryRunnable);
            searchView.setOnQueryTextListener(null);
        }

        Runnable task = MainActivity.pendingStopTask;

        if (task != null)
        {
            new Handler().post(task);
            MainActivity.pendingStopTask = null;
        }

        super.onStop();
    }

    /**
     * cancel also dismisses, so the dismiss listener still stores the check box and clears the
     * field.
     */
    public void cancelDownloadPrompt()
    {
        if (downloadPromptDialog != null)
        {
            downloadPromptDialog.cancel();
        }
    }

    @Override
    public void onSearchResultsReady()
    {
        acceptActiveOffer();
    }

    public void destroyInterstitial()
    {
        if (interstitial != null)
        {
            interstitial.destroy();
        }
    }

    /**
     * 1 when there are at least two dictionaries and the current one is not the first listed;
     * otherwise 0. Only the first two dictionaries matter to the language bar.
     */
    public int currentLanguageIndex()
    {
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        DictionaryInfo[] dicts = mgr.getDictionaries();

        if (dicts.length > 1 && !MSDictApp.getCurrentDictionary(this).equals(dicts[0].getId()))
        {
            return 1;
        }

        return 0;
    }

    /**
     * With two or more dictionaries it shows the bar, naming the current dictionary first and the
     * other of the first two second; with fewer it hides the bar.
     */
    public void updateLanguageBar()
    {
        final LinearLayout linearLanguageBar = (LinearLayout) findViewById(R.id.linearLanguageBar);
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        final DictionaryInfo[] dicts = mgr.getDictionaries();
        if (dicts.length > 1)
        {
            linearLanguageBar.setVisibility(View.VISIBLE);

            TextView textLanguageFirst = (TextView) linearLanguageBar.findViewById(R.id.textLanguageFirst);
            TextView textLanguageSecond = (TextView) linearLanguageBar.findViewById(R.id.textLanguageSecond);

            if (currentLanguageIndex() == 0)
            {
                textLanguageFirst.setText(dicts[0].getName());
                textLanguageSecond.setText(dicts[1].getName());
            }
            else
            {
                textLanguageFirst.setText(dicts[1].getName());
                textLanguageSecond.setText(dicts[0].getName());
            }

            ImageButton switchButton = (ImageButton) linearLanguageBar.findViewById(R.id.buttonSwitchlanguage);

            switchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The switch button opens the other of the first two dictionaries.
                    int idx = currentLanguageIndex() == 1 ? 0 : 1;
                    DictionaryManager mgr = DictionaryManager.getInstance(MainActivity.this);
                    DictionaryInfo info = mgr.getDictionaries()[idx];
                    // A paid dictionary with nothing bought opens the purchase dialog instead of
                    // switching.
                    boolean openedPaidDict = openPaidDictionary(info.getId(), "Lang_Switch");

                    if (!openedPaidDict)
                    {
                        // The choice is stored as "LastOpenDict", the field gets its language, the
                        // labels slide, and an open results page switches to the new dictionary.
                        SharedPreferences preferences =
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("LastOpenDict", info.getId());
                        editor.apply();

                        searchLanguage = info.getLanguage();
                        setSearchLanguage(searchLanguage);

                        animateLanguageBar();

                        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                        if (mainFragment instanceof SearchResultsFragment)
                        {
                            final SearchResultsFragment secondaryFragment = (SearchResultsFragment) mainFragment;
                            secondaryFragment.setDictionary(info.getId());
                        }
                    }
                }
            });
        }
        else
        {
            linearLanguageBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both title setters also write the toolbar's own title view, because the action bar title is
     * hidden in setupViews.
     */
    @Override
    public void setTitle(int titleId)
    {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null)
        {
            toolbarTitle.setText(titleId);
        }

        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null)
        {
            toolbarTitle.setText(title);
        }

        super.setTitle(title);
    }

    /**
     * Runs setupSearchView again, restoring the field's language, hint and listeners.
     */
    protected void resetSearchView()
    {
        setupSearchView(searchView);
    }

    public void clearQuery()
    {
        SearchView searchView_1 = searchView;

        if (searchView_1 != null)
        {
            searchView_1.setQuery("", false);
        }
    }

    /**
     * Starts the dictionary download when connected, the storage check passes and the manager is
     * ready. When shouldShowAds is false, StartupFlow chooses the settings-download action instead
     * of downloading.
     */
    void startDownload()
    {
        // no connection?
        if (!ConnectionState.isConnected(this))
        {
            showNoConnection();
            return;
        }

        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        // A storage check result of 1 shows the no-SD-card message and stops.
        if (dictManager.checkStorage(this) == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MSDictApp.getThemedContext(this));
            builder.setTitle(R.string.title_no_sd_card);
            builder.setMessage(R.string.message_no_sd_card);
            builder.setNeutralButton(android.R.string.ok, null);
            builder.show();
            return;
        }

        if (!dictManager.isReady())
        {
            return;
        }

        if (!dictManager.shouldShowAds(this))
        {
            handleStartupAction(StartupFlow.getSettingsDownloadAction(this), "Settings_Download");
        }
        else
        {
            Intent intent = new Intent("com.fenlerel.msdict.START", null,
                    this, DownloadService.class);
            startService(intent);
        }
    }

    public View getLanguageBar()
    {
        return findViewById(R.id.languageBar);
    }

    public SearchView getSearchView()
    {
        return (SearchView) findViewById(R.id.search_view);
    }

    public View getToolbarLayout()
    {
        return findViewById(R.id.layoutToolbar);
    }

    public ImageView getAudioButton()
    {
        return (ImageView) findViewById(R.id.imageAudio);
    }

    // ---- start-up ----

    /**
     * True until the first dictionary load of the installed app has finished (see onDone).
     */
    public static boolean isFirstLaunch(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first-launch", true);
    }

    /**
     * A fresh start of the main screen: the dictionaries load, or the storage permission is asked
     * for first.
     */
    private void onFirstLaunch()
    {
        loadDictionaries();
    }

    /**
     * Starts loading the dictionaries unless they are loaded or loading. Without the storage
     * permission it asks for it; the grant continues here (onPermissionGranted).
     */
    void loadDictionaries()
    {
        // Dictionaries that are loaded or loading are left alone, so repeated calls start nothing
        // new.
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        if (mgr.isLoaded() || mgr.isLoading())
        {
            return;
        }

        if (DeviceUtils.hasStoragePermission(this))
        {
            startDictionaryInit();
        }
        else
        {
            checkStoragePermission();
        }
    }

    /**
     * The background services the settings ask for: tap to translate.
     */
    private void startServices()
    {
        MSDictApp.updateTapToTranslate(this);
    }

    /**
     * After registration the purchase dialog closes first.
     */
    @Override
    public void onRegistered()
    {
        dismissPurchaseDialog();
        // The observers of the licence state (pendingCheck) refresh the screen.
        ChangeObserver.notifyChanged();
    }

    /**
     * The no-ads button prefers an active offer to the plain remove-ads dialog.
     */
    @Override
    public void onNoAdsClick()
    {
        if (AdOfferManager.getActiveOffer(this) != null)
        {
            acceptActiveOffer();
        }
        else
        {
            showRemoveAds();
        }
    }

    private void showNoConnection()
    {
        ErrorDialogs.showMessageDialog(this, getString(R.string.msg_network_unavailable_title),
                getString(R.string.msg_network_unavailable), null);
    }

    /**
     * Settings opened from another screen, e.g. the look-up help.
     */
    public void showSettings()
    {
        pushFragment(new SettingsFragment());
    }

    public static boolean isIndexInProgress(Context context)
    {
        return CacheIndexFragment.isShowing;
    }

    // ---- the toolbar as the screens set it up ----

    /**
     * The toolbar of a page: no title, word, audio or right icon; the search field shown.
     */
    public void resetToolbar()
    {
        setTitleVisible(false);
        setTitlePadding(0);
        getWordTitle().setVisibility(View.GONE);
        getAudioButton().setVisibility(View.GONE);
        getAudioProgress().setVisibility(View.GONE);
        getTitleImageRight().setVisibility(View.GONE);
        setSubPageMode(false);
    }

    /**
     * The main pages: the drawer button, the plain toolbar, no share button.
     */
    public void showMainPage()
    {
        resetToolbar();
        showToolbar();
        setHomeIconVisible(true);
        if (shareFab != null)
        {
            shareFab.hide();
        }
    }

    public void showToolbar()
    {
        getToolbarLayout().setVisibility(View.VISIBLE);
    }

    /**
     * True shows the back arrow instead of the drawer button.
     */
    public void setHomeAsUpEnabled(boolean enabled)
    {
        setDrawerIndicator(!enabled);
    }

    public void setHomeIconVisible(boolean visible)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

    public void refreshOptionsMenu()
    {
        supportInvalidateOptionsMenu();
    }

    public void updateActionBar()
    {
        refreshOptionsMenu();
        updateDrawerSelection();
    }

    public TextView getTitleView()
    {
        return (TextView) findViewById(R.id.toolbar_title);
    }

    /**
     * Only the left padding changes; the others are kept.
     */
    public void setTitlePadding(int padding)
    {
        TextView title = getTitleView();
        title.setPadding(padding, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
    }

    /**
     * Sets the toolbar's start inset and keeps its end inset.
     */
    public void setToolbarContentInset(int inset)
    {
        toolbar.setContentInsetsRelative(inset, toolbar.getContentInsetEnd());
    }

    public void setToolbarHeight(int height)
    {
        toolbar.setMinimumHeight(height);
    }

    /**
     * The search field's own search button.
     */
    public View getSearchButton()
    {
        return searchView.findViewById(R.id.search_button);
    }

    /**
     * The voice and camera buttons of the search field.
     */
    public void showSearchButtons(boolean show)
    {
        searchView.findViewById(R.id.submit_area).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The dictionary's icon left of the search field.
     */
    public void showDictionaryIcon(boolean show)
    {
        getTitleImage().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void clearSearchFocus()
    {
        searchView.clearFocus();
        hideKeyboard();
    }

    /**
     * Hides what lies over the content: the share button and the article's word and audio.
     */
    public void hideOverlays()
    {
        if (shareFab != null)
        {
            shareFab.hide();
        }
        getWordTitle().setVisibility(View.GONE);
        getAudioButton().setVisibility(View.GONE);
        getAudioProgress().setVisibility(View.GONE);
    }

    public View getContentView()
    {
        return findViewById(R.id.details_pane);
    }

    /**
     * Sets the details pane's top margin and reapplies the params so the pane is laid out again.
     */
    public void setContentMargin(int margin)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getContentView().getLayoutParams();
        params.topMargin = margin;
        getContentView().setLayoutParams(params);
    }

    /**
     * The results fragment that the details pane holds, if any. One already committed, such as
     * showSearch's in the same resume, is kept while its transaction has yet to run.
     */
    public void loadSearchFragment()
    {
        // Kept when it is still attached to a manager and not being removed; otherwise the tagged
        // fragment in the manager is used, or null when there is none.
        if (searchFragment != null && searchFragment.getFragmentManager() != null && !searchFragment.isRemoving())
        {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("msdict_search_fragment");
        searchFragment = fragment instanceof SearchResultsFragment ? (SearchResultsFragment) fragment : null;
    }

    public void onHomeCreated()
    {
        setHomeAsUpEnabled(false);
        updateDrawerSelection();
    }

    public void onContentFragmentViewCreated()
    {
        hideOverlays();
        updateDrawerSelection();
    }

    public void onArticlePagerCreated()
    {
        setHomeAsUpEnabled(true);
        if (shareFab != null)
        {
            shareFab.show();
        }
        updateDrawerSelection();
    }

    /**
     * A page with its own title (word of the day, about): the search field and language bar give
     * way.
     */
    public void setSubPageMode(boolean subPage)
    {
        // Leaving sub-page mode shows the search field again but leaves the language bar to
        // updateLanguageBar.
        searchView.setVisibility(subPage ? View.GONE : View.VISIBLE);
        if (subPage)
        {
            getLanguageBar().setVisibility(View.GONE);
        }
    }

    /**
     * The banner is paused and hidden.
     */
    public void hideAdsLayout()
    {
        adBanner.deactivate();
        adBanner.setVisibility(View.GONE);
    }

    public void showMarketNotFound()
    {
        Toast.makeText(this, R.string.label_market_not_found, Toast.LENGTH_LONG).show();
    }

    public void onSettingsOpened()
    {
        hideOverlays();
        updateDrawerSelection();
    }
}
