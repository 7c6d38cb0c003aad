/*
 * Drives the dictionary app's home screen: it builds a set of cards, fills them with live content
 * and routes taps on them to the host MainActivity. The word-of-the-day card gets its date from
 * dateMillis, gets an article source from DailyWord, and is then filled by a WotdCallback queued
 * on the DictionaryManager; that article also supplies the sound URL used by AudioCallback. One
 * promotional card rotates between several variants chosen from Firebase Remote Config, stored
 * preferences and flavor checks in MSDictApp. In multi-pane layouts the optional cards are packed
 * into five frame slots each time the banner state changes. The chosen date and URLs survive
 * configuration changes through the saved-instance Bundle.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.ProgressOverlay;
import com.fenlerel.msdict.activation.AdOfferManager;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.query.Uri2;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.PromoDiscount;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.text.TextStyler;
import com.fenlerel.msdict.viewer.daily.DailyWord;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Acts as the click listener for every tappable home view, as the callback for the
 * more-dictionaries toolbar action, and as a DictionaryManager listener so the word of the day can
 * load once the dictionary becomes ready.
 */
public class HomeFragment extends AdFragment implements
        View.OnClickListener,
        OxfordBanner.MoreDictsListener,
        DictionaryManager.DictionaryListener {
    /**
     * Each card is either found directly in the inflated layout or, when the layout has a
     * frameCardN slot for it, inflated from its own layout into that slot.
     */
    private CardView wotdCard;
    private CardView recentCard;
    private CardView lookupCard;
    /**
     * Typed as View because the layout holds the promotional card either as a CardView or as a
     * plain RelativeLayout.
     */
    private View premiumCard;
    private CardView translatorCard;
    private CardView inviteCard;
    private CardView rateCard;
    private CardView noAdsCard;

    private ImageView wotdIcon;
    private ImageView wotdInfoButton;
    private ImageView wotdSoundButton;
    private ProgressBar wotdSoundProgress;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private TextView wotdDate;
    private ImageView wotdLeftArrow;
    private ImageView wotdRightArrow;
    private ProgressBar recentProgress;
    private ImageView recentIcon;
    private TextView recentLabel;
    private TextView recentSeeAll;
    private LinearLayout recentWordsLayout;
    private ImageView premiumIcon;
    private TextView discountText;
    private TextView premiumTitle;
    private TextView premiumSubtitle;
    private Button goButton;
    private TextView noAdsSubtitle;

    /**
     * Created in onCreateView and used in onResume without a null check, so onResume relies on
     * onCreateView having run first.
     */
    private OxfordBanner moreDictionariesMenu;
    /**
     * Set from the dictionary manager's user path on first creation and carried through the saved
     * Bundle; no other use of it appears in this class.
     */
    private String adUnitId;
    /**
     * Date of the word of the day being shown; starts at the current time and moves one day per
     * arrow tap.
     */
    private long dateMillis;
    /**
     * Sound link found in the current article, possibly relative; it is resolved against wotdUrl
     * before playback.
     */
    private String soundUrl;
    /**
     * Source of the current word-of-the-day article; cleared when a new date starts loading and
     * set again once DailyWord supplies the source.
     */
    private String wotdUrl;
    private RelativeLayout premiumInnerContainer;
    /**
     * Only set when the host activity implements NoAdsListener; otherwise the no-ads card and menu
     * item have no action.
     */
    private NoAdsListener noAdsListener;
    /**
     * Ensures the card impression analytics event fires at most once per resume, however many
     * times the card is redrawn; onResume resets it.
     */
    private  boolean impressionLogged;
    /**
     * Rotation order of promotional card keys taken from remote config; null when the config value
     * is empty.
     */
    private  String[] premiumCards;
    /**
     * Holds the last queued audio task so a new tap can dequeue it before queuing another, leaving
     * at most one pending sound request from this fragment.
     */
    private ErrorHandler audioListener;

    /**
     * Implemented by the host activity to open the ad-free offer; onCreate picks it up by an
     * instanceof check.
     */
    public interface NoAdsListener {
        void onNoAdsClick();
    }

    /**
     * Each show*Card method restyles the single shared promotional card in place: background,
     * icon, title, subtitle and button colours, then logs one impression labelled with the
     * variant's key.
     */
    private void showOfflineCard() {
        premiumInnerContainer.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(ColorUtils.ThemeDrawables.getOfflineIconDrawable(getActivity()));
        premiumTitle.setText(getString(R.string.card_offline_dictionary_title));
        premiumSubtitle.setText(getString(R.string.card_offline_dictionary_subtitle));
        goButton.setBackground(ColorUtils.ThemeDrawables.getOfflineButtonDrawable(getActivity()));
        goButton.setTextColor(ColorUtils.ThemeDrawables.getOfflineButtonTextColor(getActivity()));
        // The flag is shared across all variants, so a variant switch within one resume does not
        // log a second impression.
        if (!impressionLogged) {
            AnalyticsHelper.logCardShown(getActivity(), "offline");
            impressionLogged = true;
        }
    }

    private void showPremiumCard() {
        premiumInnerContainer.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(ColorUtils.ThemeDrawables.getPremiumIconDrawable(getActivity()));
        // With online search the title offers premium; otherwise it offers the full version.
        if (DictionaryManager.getInstance(getActivity()).isSearchOnline()) {
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        } else {
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        }
        premiumSubtitle.setText(getString(R.string.card_go_premium_subtitle));
        goButton.setBackground(ColorUtils.ThemeDrawables.getPremiumButtonDrawable(getActivity()));
        goButton.setTextColor(ColorUtils.ThemeDrawables.getPremiumButtonTextColor(getActivity()));
        if (!impressionLogged) {
            AnalyticsHelper.logCardShown(getActivity(), "premium");
            impressionLogged = true;
        }
    }

    private void showDiscountCard() {
        premiumInnerContainer.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(ColorUtils.ThemeDrawables.getPremiumIconDrawable(getActivity()));
        if (DictionaryManager.getInstance(getActivity()).isSearchOnline()) {
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        } else {
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        }
        // The discount value is prepended to the subtitle and shown separately with a percent
        // sign, e.g. "30" gives "30%" in the badge.
        String discount = PromoDiscount.getPromoDiscount(getActivity());
        String goPremiumString = discount + getString(R.string.card_go_premium_discount_subtitle);
        premiumSubtitle.setText(goPremiumString);
        discountText.setText(discount + "%");
        goButton.setBackground(ColorUtils.ThemeDrawables.getPremiumButtonDrawable(getActivity()));
        goButton.setTextColor(ColorUtils.ThemeDrawables.getPremiumButtonTextColor(getActivity()));
        if (!impressionLogged) {
            AnalyticsHelper.logCardShown(getActivity(), "promo");
            impressionLogged = true;
        }
    }

    private void showAudioCard() {
        premiumInnerContainer.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(ColorUtils.ThemeDrawables.getAudioIconDrawable(getActivity()));
        premiumTitle.setText(getString(R.string.card_audio_title));
        premiumSubtitle.setText(getString(R.string.card_audio_subtitle));
        goButton.setBackground(ColorUtils.ThemeDrawables.getAudioButtonDrawable(getActivity()));
        goButton.setTextColor(ColorUtils.ThemeDrawables.getAudioButtonTextColor(getActivity()));
        if (!impressionLogged) {
            AnalyticsHelper.logCardShown(getActivity(), "audio");
            impressionLogged = true;
        }
    }

    /**
     * Trial variant; the subtitle depends on how many license days remain.
     */
    private void showTrialCard() {
        premiumInnerContainer.setBackground(
                ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                        getActivity(),
                        R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(
                ColorUtils.ThemeDrawables.getTrialCardDrawable(getActivity()));
        premiumTitle.setText(getString(
                R.string.card_trial_title));
        Registration registration = Registration.getInstance(getContext());
        int licenseDays = registration.getLicenseDays();
        String subtitle;
        // A positive day count is formatted into the trial subtitle, e.g. 7 fills the string's
        // format slot with 7; zero or negative days switch to the no-trial message.
        if (licenseDays > 0) {
            subtitle = String.format(
                    getString(
                            R.string.card_trial_subtitle),
                    licenseDays);
        } else  {
            subtitle = getString(R.string.label_about_no_trial);
        }
        premiumSubtitle.setText(subtitle);
        goButton.setBackground(
                ColorUtils.ThemeDrawables.getAudioButtonDrawableCopy(
                    getActivity()));
        goButton.setTextColor(
                ColorUtils.ThemeDrawables.getAudioButtonTextColorCopy(
                        getActivity()));
        if (!impressionLogged) {
            AnalyticsHelper.logCardShown(getActivity(), "trial");
            impressionLogged = true;
        }
    }

    private void showRemoveAdsCard() {
        premiumInnerContainer.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_home_remove_ads_background));
        premiumIcon.setImageDrawable(ColorUtils.ThemeDrawables.getRemoveAdsIconDrawable(getActivity()));
        premiumTitle.setText(getString(R.string.card_remove_ads_title));
        premiumSubtitle.setText(getString(R.string.card_remove_ads_subtitle));
        goButton.setBackground(ColorUtils.ThemeDrawables.getRemoveAdsButtonDrawable(getActivity()));
        goButton.setTextColor(ColorUtils.ThemeDrawables.getRemoveAdsButtonTextColor(getActivity()));
        if (!impressionLogged) {
            AnalyticsHelper.logCardShown(getActivity(), "ads");
            impressionLogged = true;
        }
    }

    private void showThesaurusCard() {
        premiumInnerContainer.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(ColorUtils.ThemeDrawables.getThesaurusIconDrawable(getActivity()));
        premiumTitle.setText(getString(R.string.card_get_thesaurus_title));
        premiumSubtitle.setText(getString(R.string.card_get_thesaurus_subtitle));
        goButton.setBackground(ColorUtils.ThemeDrawables.getOfflineButtonDrawable(getActivity()));
        goButton.setTextColor(ColorUtils.ThemeDrawables.getOfflineButtonTextColor(getActivity()));
        if (!impressionLogged) {
            // The key matches the case label used in updatePremiumCard and resolveCardType, so it
            // must stay spelled the same in all three places.
            AnalyticsHelper.logCardShown(getActivity(), "theusaurus");
            impressionLogged = true;
        }
    }

    /**
     * Dictionary task that receives the streamed sound data and hands it to the audio player,
     * reporting progress through the overlay listener.
     */
    private class AudioCallback extends ErrorHandler {
        private ProgressOverlay.OverlayListener audioSource;

        AudioCallback(String source, ProgressOverlay.OverlayListener audioSource)
        {
            super(source);
            this.audioSource = audioSource;
        }

        @Override
        public void onStream(String contentType, int suggestedSize, InputStream stream) {
            // AudioPlayer returns true when playback started; only a false result shows the
            // unsupported-format dialog.
            if (AudioPlayer.playAudio(getContext2(), suggestedSize, stream, audioSource))
                return;
            // failed to launch player
            String message = getContext2().getString(R.string.msg_unsupported_file_format);
            ErrorDialogs.showErrorDialog(HomeFragment.this.getActivity(), message, null);
        }

        /**
         * Resolves the context through the outer fragment's activity, so it is null if the
         * fragment has been detached when the callback runs.
         */
        @Override
        protected Context getContext2() {
            return HomeFragment.this.getActivity();
        }
    }

    /**
     * Dictionary task that fills the word-of-the-day card from the fetched article and discovers
     * its sound link.
     */
    private class WotdCallback extends ErrorHandler
    {
        /**
         * Holds the latest URL reported by onUrlChanged; nothing in the shown code reads it.
         */
        String word;

        public WotdCallback(String source)
        {
            super(source);
        }

        /**
         * Walks the article with getNextNode and returns the first type-7 node whose attribute 1
         * holds a query containing a bare data parameter and whose dictionary name fits the
         * current dictionary; returns null if none is found.
         */
        private String findSoundUrl(HtmlNode root)
        {
            for (HtmlNode node = root; node != null; node = node.getNextNode())
            {
                // Nodes of any other type are skipped; the type number is compared as it stands.
                if (node.getType() != 7)
                    continue;
                if (!matchesDictionary(node))
                    continue;
                String onclick = node.getAttribute(1);
                if (onclick == null)
                    continue;
                // A candidate with no query part ends the whole search with null rather than
                // moving on to later nodes.
                int tagEnd = onclick.indexOf("?");
                if (tagEnd < 0)
                    return null;
                String urlArgs = onclick.substring(tagEnd + 1);
                // look for a "data" parameter in the query
                StringTokenizer params = new StringTokenizer(urlArgs, "&");
                boolean isWotd = false;
                while (params.hasMoreTokens()) {
                    if ("data".equalsIgnoreCase(params.nextToken())) {
                        isWotd = true;
                        break;
                    }
                }
                if (!isWotd)
                    continue;

                // The full attribute value is returned, not only its query part, and playWotdSound
                // later resolves it against wotdUrl.
                return onclick;
            }
            return null;
        }

        /**
         * Compares the node's requested dictionary name with the name of the installed dictionary
         * whose path equals the manager's current path.
         */
        private boolean matchesDictionary(HtmlNode node)
        {
            String dictNameRequested = node.findAttribute(3);
            String userPath = DictionaryManager.getInstance(getContext2()).getPath();
            DictionaryInfo[] dictionaries =
                    DictionaryManager.getInstance(getContext2()).getDictionaries();
            // Stays empty when no installed dictionary has the current path, so then only nodes
            // with no requested name match.
            String dictNameActual = "";
            for (DictionaryInfo dictionary : dictionaries) {
                if (dictionary.getPath().equals(userPath)) {
                    dictNameActual = dictionary.dictName;
                    break;
                }
            }

            /*In certain links there won't be any dictname specification, so we can ignore
            * the dictionary checking*/
            return TextUtils.isEmpty(dictNameRequested) ||
                    dictNameRequested.equalsIgnoreCase(dictNameActual);
        }

        /**
         * Records every redirect the task reports, keeping the last one.
         */
        @Override
        public void onUrlChanged(String url) {
            word = url;
        }

        @Override
        public void onItem(String contentType) {
        }

        /**
         * Runs when the article arrives. The title is used only if onArticleReady did not already
         * supply one, since showWotdDate clears it for each new date.
         */
        @Override
        public void onResult(String title, HtmlNode body, String dictName) {
            if (TextUtils.isEmpty(wotdTitle.getText())) {
                // Titles over 20 characters become the first 18 plus "...", e.g. a 25-character
                // title shows as 21 characters.
                String displayTitle = title.length() > 20 ? title.substring(0,18) + "..." : title;
                wotdTitle.setText(displayTitle);
            }

            // The subtitle is taken from the second child of the body, with empty image elements
            // removed before HTML parsing.
            HtmlNode firstChild = body.getFirstChild();
            if (firstChild != null) {
                HtmlNode node = firstChild.getNextSibling();
                String subtitle = node != null
                        ? node.toString().replace("<img></img>", "") // strip images
                        : "";
                Spanned html = Html.fromHtml(subtitle);
                // A table-of-contents block is not a useful teaser, so the subtitle keeps its
                // cleared value in that case.
                if (!html.toString().startsWith("Table of contents:")) {
                    wotdSubtitle.setText(Html.fromHtml(subtitle));
                }
            }
            // Stored in the field so the sound button's click handler can use it later.
            soundUrl = findSoundUrl(body);
            // Without sound the button is hidden and the info button moves to the right edge with
            // no margin; with sound the right-edge rule is removed and a 4dp gap is left for the
            // sound button.
            if (TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(0);
            } else {
                wotdSoundButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(4);

            }
        }

        /**
         * Adds no behaviour; errors go to the ErrorHandler base.
         */
        @Override
        public void handleError2(Throwable error) {
            super.handleError2(error);
        }

        @Override
        protected Context getContext2() {
            return HomeFragment.this.getActivity();
        }
    }

    /**
     * Returns the slot after currentLayout in the order frame1 to frame5; frame5 and any unknown
     * layout map to themselves, so extra cards pile into the last slot.
     */
    private FrameLayout nextFrameLayout(
            FrameLayout currentLayout,
            FrameLayout frame1, FrameLayout frame2, FrameLayout frame3,
            FrameLayout frame4, FrameLayout frame5) {
        FrameLayout newLayout = currentLayout;
        if (currentLayout == frame1) {
            newLayout = frame2;
        } else if (currentLayout == frame2) {
            newLayout = frame3;
        } else if (currentLayout == frame3) {
            newLayout = frame4;
        } else if (currentLayout == frame4) {
            newLayout = frame5;
        }
        return newLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The more-dictionaries action always consumes the event, even when the banner or its
        // listener is missing.
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (moreDictionariesMenu == null) {
                return true;
            }
            if (moreDictionariesMenu.getListener() == null) {
                return true;
            }
            moreDictionariesMenu.getListener().onMoreDictsClicked();
            AnalyticsHelper.logSimpleEvent(getActivity(), "Home_Icon_More_Dicts");
            return true;
        } else if (item.getItemId() == R.id.menuNoAds) {
            if (noAdsListener != null) {
                noAdsListener.onNoAdsClick();
                AnalyticsHelper.logSimpleEvent(getActivity(), "Home_Icon_No_Ads");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_home, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Re-run after each invalidateOptionsMenu call, so the no-ads item appears or disappears
        // as the ad offer state changes.
        if (!AdOfferManager.isCurrentOfferActive(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    /**
     * Shows or hides the rate card from the home_rate_enabled remote flag, skipping the work once
     * the fragment is detached.
     */
    @Override
    public void onDone() {
        super.onDone();
        if (rateCard != null) {
            if (!isAdded()) return;
            if (FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
                rateCard.setVisibility(View.VISIBLE);
            } else {
                rateCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignored while detached, because the menu, offer check and card layout all need the activity
     * and view.
     */
    @Override
    public void setBannerVisible(boolean visible) {
        if (isAdded()) {
            super.setBannerVisible(visible);
            // Rebuilds the menu so onPrepareOptionsMenu can add or remove the no-ads item to match
            // the offer.
            getActivity().invalidateOptionsMenu();
            boolean offerActive = AdOfferManager.isCurrentOfferActive(getActivity());
            if (noAdsCard != null) {
                if (offerActive) {
                    noAdsCard.setVisibility(View.VISIBLE);
                } else {
                    noAdsCard.setVisibility(View.GONE);
                }
            }
            // Card visibility may have changed, so the multi-pane slots are refilled.
            layoutHomeCards();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start shows today's word; a restore reads back only the keys that were saved,
        // leaving the other fields at their defaults.
        if (savedInstanceState == null) {
            Calendar c = Calendar.getInstance();
            dateMillis = c.getTimeInMillis();
            adUnitId = DictionaryManager.getInstance(getActivity()).getUserPath();
        } else {
            if (savedInstanceState.containsKey("date-millis")) {
                dateMillis = savedInstanceState.getLong("date-millis");
            }
            if (savedInstanceState.containsKey("ad-unit-id")) {
                adUnitId = savedInstanceState.getString("ad-unit-id");
            }
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
            if (savedInstanceState.containsKey("wotd-url")) {
                wotdUrl = savedInstanceState.getString("wotd-url");
            }
        }
        // Read on every creation, so a changed remote config value takes effect the next time the
        // fragment is built.
        loadPremiumCards();
        // The listener is bound to the activity present at creation time.
        if (getActivity() instanceof NoAdsListener) {
            noAdsListener = (NoAdsListener) getActivity();
        }
    }

    /**
     * Loads the word of the day at once only if the dictionary is loaded and storage can be read;
     * otherwise it registers with MainActivity and waits for onReady.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (DictionaryManager.getInstance(getActivity()).isLoaded() &&
                DeviceUtils.hasStoragePermission(getActivity())) {
            loadWotdForDate(dateMillis);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setDictionaryListener(this);
            }
        }
    }

    /**
     * Splits the remote value on hyphens, e.g. "offline-audio-trial" gives the order offline,
     * audio, trial; an empty value leaves null, and nextPremiumCard then returns the key it is
     * given unchanged.
     */
    private void loadPremiumCards() {
        String cards = FirebaseRemoteConfig.getInstance().getString("premium_cards");
        premiumCards = null;
        if (!TextUtils.isEmpty(cards)) {
            premiumCards = cards.split("-");
        }
    }

    /**
     * Starts from "offline"; under one flavor check it is passed through resolveCardType so an
     * allowed variant is picked instead.
     */
    private String getDefaultPremiumCard() {
        String defaultPremiumCard = "offline";
        if (MSDictApp.isWordNet(getActivity())) {
            defaultPremiumCard = resolveCardType(defaultPremiumCard);
        }
        return defaultPremiumCard;
    }

    /**
     * Needs both the remote flag and one of two flavor checks.
     */
    private boolean isTranslatorEnabled() {
        boolean translatorEnabled =
                FirebaseRemoteConfig.getInstance().getBoolean("enabled_translator_card") &&
                        (MSDictApp.isWordNet(getActivity()) || MSDictApp.isOxford(getActivity()));
        return translatorEnabled;
    }

    /**
     * Refreshes the promotional card and menu once the superclass finishes, but only while
     * attached.
     */
    @Override
    public void onComplete() {
        super.onComplete();
        if (isAdded()) {
            updatePremiumCard();
            getActivity().invalidateOptionsMenu();
        }
    }

    // In multi-pane layouts, fills the card frames in order with the optional cards
    private void layoutHomeCards() {
        // Single-pane layouts keep the cards where the layout places them, so nothing is moved
        // there.
        if (isMultiPane()) {
            View contentView = getView();
            if (contentView != null) {
                FrameLayout frame1 = (FrameLayout) contentView.findViewById(R.id.frameCard4);
                FrameLayout frame2 = (FrameLayout) contentView.findViewById(R.id.frameCard5);
                FrameLayout frame3 = (FrameLayout) contentView.findViewById(R.id.frameCard6);
                FrameLayout frame4 = (FrameLayout) contentView.findViewById(R.id.frameCard7);
                FrameLayout frame5 = (FrameLayout) contentView.findViewById(R.id.frameCard8);
                // Filling starts at the first slot and advances one slot per placed card.
                FrameLayout currentLayout = frame1;

                // Every slot is emptied first so repeated calls do not try to add a card that is
                // still attached to an old slot.
                if (frame1 != null) {
                    frame1.removeAllViews();
                }
                if (frame2 != null) {
                    frame2.removeAllViews();
                }
                if (frame3 != null) {
                    frame3.removeAllViews();
                }
                if (frame4 != null) {
                    frame4.removeAllViews();
                }
                if (frame5 != null) {
                    frame5.removeAllViews();
                }

                // translator card
                if (isTranslatorEnabled()) {
                    // The translator card can only be first, so it goes straight into frame1.
                    frame1.addView(translatorCard);
                    currentLayout = nextFrameLayout(currentLayout, frame1, frame2, frame3, frame4, frame5);
                }

                // lookup card
                if (MSDictApp.isAdmostBuild(getActivity())) {
                    // Example: translator off, lookup on, offer active, rating off puts lookup in
                    // frameCard4, no-ads in frameCard5 and invite in frameCard6.
                    currentLayout.addView(lookupCard);
                    currentLayout = nextFrameLayout(currentLayout, frame1, frame2, frame3, frame4, frame5);
                }

                if (AdOfferManager.isCurrentOfferActive(getActivity())) {
                    currentLayout.addView(noAdsCard);
                    currentLayout = nextFrameLayout(currentLayout, frame1, frame2, frame3, frame4, frame5);
                }

                if (FirebaseRemoteConfig.getInstance().getBoolean
                        ("home_rate_enabled")) {
                    currentLayout.addView(rateCard);
                    currentLayout = nextFrameLayout(currentLayout, frame1, frame2, frame3, frame4, frame5);
                }

                // The invite card is always placed, in whichever slot comes next.
                currentLayout.addView(inviteCard);
            }
        }
    }

    /**
     * Called once the dictionary is ready after a deferred start; reloads the card rotation order,
     * the word of the day and the promotional card.
     */
    @Override
    public void onReady()
    {
        if (isAdded()) {
            loadPremiumCards();
            loadWotdForDate(dateMillis);
            updatePremiumCard();
        }
    }

    /**
     * Rebuilds the recent-words row from history, showing at most 10 entries and clipping the text
     * so it ends by about 35 characters.
     */
    private void loadRecentWords()
    {
        recentProgress.setVisibility(View.VISIBLE);
        RecentHistory history = RecentHistory.load(getActivity());
        int recentLength = history.size();
        // Caps the count at 10 even if history holds more.
        if (recentLength > 10) {
            recentLength = 10;
        }
        recentWordsLayout.removeAllViews();
        int maxCharacters = 35;
        if (recentLength > 0) {
            String tailText = "";
            int i = 0;
            for (i = 0; i < recentLength; i++) {
                String text = history.get(i).getDisplayText();
                TextView textView = new TextView(getActivity());
                textView.setBackground(
                        ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                                getActivity(),
                                R.attr.color_background_wotd));
                textView.setTextSize(22);
                textView.setTextColor(ColorUtils.ThemeDrawables.getWordsTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);
                // Every entry but the last carries a trailing comma and space, and tailText keeps
                // the running length of all text shown so far.
                if (i < recentLength -1) {
                    text += ", ";
                }
                tailText = tailText + text;
                TextStyler.setStyledText(textView, text, TextStyler.TextSize.Smaller);
                // The tag stores the history position so the shared click code can open that
                // entry.
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (int)view.getTag();
                        ((MainActivity)getActivity()).showRecentAt(null, index);
                    }
                });

                recentWordsLayout.addView(textView);
                // Once the running text passes the limit the current entry is cut so the total is
                // exactly 35 with the ellipsis: with 28 characters before and a 12-character entry
                // (40 total), clipLength is 8 and cutIndex 4, giving four characters plus "...".
                if (tailText.length() > maxCharacters) {
                    int clipLength = tailText.length() - maxCharacters + "...".length();
                    int cutIndex = text.length() - clipLength;
                    // If the overflow is longer than the current entry, cutIndex is negative and
                    // the entry stays whole; either way no further entries are added.
                    if (cutIndex >= 0) {
                        TextStyler.setStyledText(textView, text.substring(0, cutIndex) + "...", TextStyler.TextSize.Smaller);
                    }
                    break;
                }
            }
        } else {
            // With an empty history a single placeholder view is shown in place of the word list.
            TextView textView = new TextView(getActivity());
            textView.setText("No recent words.");
            textView.setBackground(
                    ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                            getActivity(),
                            R.attr.color_background_wotd));
            recentWordsLayout.addView(textView);
        }
        recentProgress.setVisibility(View.GONE);
    }

    /**
     * Puts MainActivity into its home state: search fragment, search buttons, language bar,
     * dictionary icon, title and a visible toolbar with the search view.
     */
    @Override
    protected void openMainPage() {
        ((MainActivity)getActivity()).loadSearchFragment();

        ((MainActivity)getActivity()).showSearchButtons(true);

        ((MainActivity)getActivity()).updateLanguageBar();

        ((MainActivity)getActivity()).showDictionaryIcon(true);

        getActivity().setTitle(MSDictApp.getDictionaryLabel(getActivity()));

        SearchView sb = ((MainActivity)getActivity()).getSearchView();
        ((MainActivity)getActivity()).setupSearchView(sb);

        ((MainActivity)getActivity()).getToolbarLayout().setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.VISIBLE);

        // The 16dp content margin is applied only to single-pane layouts.
        if (!DisplayUtils.isMultiPaneLayout(getActivity())) {
            ((MainActivity)getActivity()).setContentMargin((int)DisplayUtils.dpToPx(16));
        }
    }

    /**
     * Null checks are needed because a layout variant may lack some of these views; the no-ads
     * card gets its listener in onCreateView.
     */
    private void setClickListeners() {
        if (wotdIcon != null) {
            wotdIcon.setOnClickListener(this);
        }
        if (wotdInfoButton != null) {
            wotdInfoButton.setOnClickListener(this);
        }
        if (wotdSoundButton != null) {
            wotdSoundButton.setOnClickListener(this);
        }
        if (wotdLabel != null) {
            wotdLabel.setOnClickListener(this);
        }
        if (wotdTitle != null) {
            wotdTitle.setOnClickListener(this);
        }
        if (wotdSubtitle != null) {
            wotdSubtitle.setOnClickListener(this);
        }
        if (wotdLeftArrow != null) {
            wotdLeftArrow.setOnClickListener(this);
        }
        if (wotdRightArrow != null) {
            wotdRightArrow.setOnClickListener(this);
        }
        if (recentIcon != null) {
            recentIcon.setOnClickListener(this);
        }
        if (recentLabel != null) {
            recentLabel.setOnClickListener(this);
        }
        if (recentSeeAll != null) {
            recentSeeAll.setOnClickListener(this);
        }
        if (lookupCard != null) {
            lookupCard.setOnClickListener(this);
        }
        if (translatorCard != null) {
            translatorCard.setOnClickListener(this);
        }
        if (premiumCard != null) {
            premiumCard.setOnClickListener(this);
        }
        if (goButton != null) {
            goButton.setOnClickListener(this);
        }
        if (inviteCard != null) {
            inviteCard.setOnClickListener(this);
        }
        if (rateCard != null) {
            rateCard.setOnClickListener((this));
        }
    }

    /**
     * Inflates the home layout, binds and themes every card's views, and hands control to
     * MainActivity through onHomeCreated before attaching click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.home, container, false);

        // All word-of-the-day child views get the same ripple background so each is tappable with
        // feedback.
        wotdCard = inflateWotdCard(contentView, inflater);
        wotdIcon = (ImageView) wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfoButton = (ImageView) wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = (ImageView) wotdCard.findViewById(R.id.imageWotdSound);
        wotdSoundProgress = (ProgressBar) wotdCard.findViewById(R.id.imageWotdSoundProgress);
        wotdLabel = (TextView) wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = (TextView) wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = (TextView) wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = (TextView) wotdCard.findViewById(R.id.textWotdDate);
        wotdLeftArrow = (ImageView) wotdCard.findViewById(R.id.imageWotdLeft);
        wotdRightArrow = (ImageView) wotdCard.findViewById(R.id.imageWotdRight);

        wotdLeftArrow.setImageDrawable(ColorUtils.ThemeDrawables.getLeftArrowDrawable(getActivity()));
        wotdRightArrow.setImageDrawable(ColorUtils.ThemeDrawables.getRightArrowDrawable(getActivity()));
        wotdIcon.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdInfoButton.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdSoundButton.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdLabel.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdTitle.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdSubtitle.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdDate.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdLeftArrow.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        wotdRightArrow.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));

        recentCard = inflateRecentCard(contentView, inflater);
        recentProgress = (ProgressBar) recentCard.findViewById(R.id.progressRecent);
        recentIcon = (ImageView) recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = (TextView) recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAll = (TextView) recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = (LinearLayout) recentCard.findViewById(R.id.linearRecentWords);
        recentIcon.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        recentLabel.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        recentSeeAll.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));
        recentWordsLayout.setBackground(ColorUtils.ThemeDrawables.getRippleButtonDrawable(getActivity(), R.attr.color_background_wotd));

        lookupCard = inflateLookupCard(contentView, inflater);
        translatorCard = inflateTranslatorCard(contentView, inflater);

        // One of these two ids exists depending on the layout; the CardView form is preferred.
        CardView premiumCardView = (CardView) contentView.findViewById(R.id.cardPremium);
        RelativeLayout premiumCard2 = (RelativeLayout) contentView.findViewById(R.id.relativeOutsideContainer);

        premiumCard = premiumCardView;
        if (premiumCard == null) {
            premiumCard = premiumCard2;
        }

        // Everything below assumes premiumCard was found under one of the two ids.
        premiumInnerContainer = (RelativeLayout) premiumCard.findViewById(R.id.relativeInsideContainer);
        premiumIcon = (ImageView) premiumCard.findViewById(R.id.imagePremiumIcon);
        discountText = (TextView) premiumCard.findViewById(R.id.imageDiscount);
        premiumTitle = (TextView) premiumCard.findViewById(R.id.textPremiumTitle);
        premiumSubtitle = (TextView) premiumCard.findViewById(R.id.textPremiumSubtitle);
        goButton = (Button) premiumCard.findViewById(R.id.buttonGo);

        // Drawn shadows are hidden in the dark theme; INVISIBLE keeps the space they occupy so the
        // layout does not shift.
        boolean isDarkTheme = ThemeActivity.isDarkTheme(getActivity());

        ImageView topShadow = (ImageView) premiumCard.findViewById(R.id.imageShadowTop);
        ImageView leftShadow = (ImageView) premiumCard.findViewById(R.id.imageShadowLeft);
        ImageView rightShadow = (ImageView) premiumCard.findViewById(R.id.imageShadowRight);
        ImageView bottomShadow = (ImageView) premiumCard.findViewById(R.id.imageShadowBottom);
        if (topShadow != null) {
            topShadow.setVisibility(isDarkTheme ? View.INVISIBLE : View.VISIBLE);
        }
        if (leftShadow != null) {
            leftShadow.setVisibility(isDarkTheme ? View.INVISIBLE : View.VISIBLE);
        }
        if (rightShadow != null) {
            rightShadow.setVisibility(isDarkTheme ? View.INVISIBLE : View.VISIBLE);
        }
        if (bottomShadow != null) {
            bottomShadow.setVisibility(isDarkTheme ? View.INVISIBLE : View.VISIBLE);
        }

        inviteCard = inflateInviteFriendsCard(contentView, inflater);
        rateCard = inflateRateCard(contentView, inflater);
        noAdsCard = inflateNoAdsCard(contentView, inflater);
        noAdsSubtitle = (TextView) noAdsCard.findViewById(R.id.textNoAdsSubtitle);
        // The remote day count is cast to int and formatted into the no-ads subtitle, e.g. 7 fills
        // the string's format slot with 7.
        int adFreePeriod = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String subtitle = String.format(
                getString(
                        R.string.card_no_ads_subtitle),
                adFreePeriod);
        noAdsSubtitle.setText(subtitle);
        noAdsCard.setOnClickListener(this);

        // The rate card starts hidden when the remote flag is off; onDone applies the flag again
        // later.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
            rateCard.setVisibility(View.GONE);
        }

        moreDictionariesMenu = new OxfordBanner(this, contentView);

        // Registers the toolbar menu so onCreateOptionsMenu and onPrepareOptionsMenu are called.
        setHasOptionsMenu(true);
        ((MainActivity)getActivity()).onHomeCreated();
        setClickListeners();
        return contentView;
    }

    /**
     * The card helpers share one pattern: take the card from the layout, or, when the matching
     * frame slot exists, inflate the card's own layout into it, attach it and return that copy.
     */
    private CardView inflateWotdCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardWotd);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard1);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_wotd, cardFrame, false);
            cardFrame.addView(card);
        }
        return card;
    }

    private CardView inflateInviteFriendsCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardInviteFriends);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard8);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_invite_friends, cardFrame, false);
            cardFrame.addView(card);
        }
        // Looked up from the root after the card is attached, so the inner layout is found
        // whichever way the card was obtained.
        LinearLayout layout =
                (LinearLayout)contentView.findViewById(R.id.linearInviteFriendsMain);
        layout.setBackground(
                ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                        getActivity(),
                        R.attr.color_background_wotd));
        return card;
    }

    private CardView inflateRateCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardRate);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard7);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_rate, cardFrame, false);
            cardFrame.addView(card);
        }
        LinearLayout layout =
                (LinearLayout)contentView.findViewById(R.id.linearRateMain);
        layout.setBackground(
                ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                        getActivity(),
                        R.attr.color_background_wotd));
        return card;
    }

    private CardView inflateNoAdsCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardNoAds);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard6);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_no_ads, cardFrame, false);
            cardFrame.addView(card);
        }
        LinearLayout layout =
                (LinearLayout)contentView.findViewById(R.id.linearNoAdsMain);
        layout.setBackground(
                ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                        getActivity(),
                        R.attr.color_background_wotd));
        return card;
    }

    private CardView inflateLookupCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardLookup);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard5);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_lookup, cardFrame, false);
            cardFrame.addView(card);
        }
        LinearLayout layout =
                (LinearLayout)contentView.findViewById(R.id.linearLookupMain);
        layout.setBackground(
                ColorUtils.ThemeDrawables.getRippleButtonDrawable(
                        getActivity(),
                        R.attr.color_background_wotd));
        return card;
    }

    private CardView inflateTranslatorCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardTranslator);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard4);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_translator, cardFrame, false);
            cardFrame.addView(card);
        }
        // Only ever made visible here; when the feature is off the card keeps the visibility its
        // layout gives it.
        if (isTranslatorEnabled()) {
            card.setVisibility(View.VISIBLE);
        }
        return card;
    }

    private CardView inflateRecentCard(View contentView, LayoutInflater inflater) {
        CardView card = (CardView) contentView.findViewById(R.id.cardRecent);
        FrameLayout cardFrame = (FrameLayout) contentView.findViewById(R.id.frameCard2);
        if (cardFrame != null) {
            card =  (CardView) inflater.inflate(R.layout.card_recent, cardFrame, false);
            cardFrame.addView(card);
        }
        return card;
    }

    //Onclick method for the main home page elements
    @Override
    public void onClick(View v) {
        // Compares the tapped view by identity with the stored fields and logs one analytics event
        // per handled tap; the info and promotional taps return early and so skip that event.
        if (v == null) {
            return;
        }
        String eventName = null;
        if (v == wotdTitle || v == wotdSubtitle || v == wotdIcon || v == wotdLabel) {
            openWotdDay();
            eventName = "Home_Card_WOTD_Open";
        } else if (v == wotdInfoButton) {
            // The info dialog logs no event.
            showWordDayNoteDialog();
            return;
        } else if (v == wotdSoundButton) {
            // Plays the sound link from the last loaded article, showing a progress overlay over
            // the button meanwhile.
            String url = soundUrl;
            playWotdSound(url, ProgressOverlay.showProgress(getActivity(), v, wotdSoundProgress));
            eventName = "Home_Card_WOTD_Audio";
        } else if (v == wotdLeftArrow) {
            this.shiftWotdDay(-1);
            eventName = "Home_Card_WOTD_Go_Back";
        } else if (v == wotdRightArrow) {
            this.shiftWotdDay(1);
            eventName = "Home_Card_WOTD_Go_Forward";
        } else if (v == recentIcon || v == recentLabel || v == recentSeeAll) {
            ((MainActivity) getActivity()).showRecent(this);
            eventName = "Home_Card_Recent_Word";
        } else if (v == premiumCard || v == goButton) {
            AnalyticsHelper.logCardClick(getActivity());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPurchase("Home_Card");
            }
            return;
        } else if (v == lookupCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openEmptySearch();
            }
            eventName = "Home_Card_Lookup";
        } else if (v == translatorCard) {
            // Launches the translator app if installed, or opens its store listing if not; a null
            // launch intent does nothing.
            if (DeviceUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full")) {
                Intent intent = getActivity().getPackageManager().
                        getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                openTranslatorMarket();
            }
            eventName = "Home_Card_Translator";
        } else if (v == noAdsCard) {
            // Without a listener the tap does nothing and no event is logged.
            if (noAdsListener != null) {
                noAdsListener.onNoAdsClick();
                eventName = "Home_Card_No_Ads";
            }
        } else if (v == rateCard) {
            ((MainActivity) getActivity()).rateApp();
            eventName = "Home_Card_Rate";
        } else if (v == inviteCard) {
            ShareDialog.shareApp(getActivity());
            eventName = "Home_Card_Invite_Friends";
        }
        else {
            // Taps on unknown views are ignored.
            return;
        }
        if (null != eventName) {
            AnalyticsHelper.logSimpleEvent(getActivity(), eventName);
        }
    }

    /**
     * Opens the translator's store page with a referrer naming this app as the source.
     */
    private void openTranslatorMarket() {
        String source = MSDictApp.getDictionaryDisplayName(getActivity());
        try {
            // The encoded app name replaces the display name; if encoding throws, the unencoded
            // display name is used instead.
            source = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) {
        }
        // The referrer parameters are percent-encoded (%3D for =, %26 for &) so they stay one
        // value inside the store URL.
        Uri uri =
                Uri.parse(
                        "market://details?id=com.fenlerel.msdict.embedded.wireless.svcon.tlen.full&referrer="
                                + "utm_source%3D" + source + "%26utm_medium%3DDictInstallApps%26utm_campaign%"
                                + "3DNoAds");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // A failure to start the store activity, for example when no app handles market links, is
        // only printed.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the full article for the date currently shown on the card.
     */
    private void openWotdDay() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showWordOfDay(dateMillis);
        }
    }

    /**
     * Shows or hides the promotional card and, when shown, picks a variant: the discount variant
     * whenever a discount is active, otherwise a stored variant that rotates at most once every 10
     * seconds.
     */
    private void updatePremiumCard() {
        if (shouldShowPremiumCard()) {
            if (premiumCard != null) {
                premiumCard.setVisibility(View.VISIBLE);
            }
            if (Notificator.hasActiveDiscount(getActivity())) {
                discountText.setVisibility(View.VISIBLE);
                showDiscountCard();
            } else {
                discountText.setVisibility(View.GONE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The last variant is kept in preferences; the fallback is used only when nothing
                // is stored yet.
                String nextCard = prefs.getString("next-premium-card", getDefaultPremiumCard());
                // One flavor always uses the thesaurus variant, whatever was stored.
                if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
                    nextCard = "theusaurus";
                }

                long now = System.currentTimeMillis();
                long expirationTime = prefs.getLong("next-premium-card-time", -1);
                // With no stored time the window starts now, so the first display keeps the stored
                // or default variant for 10 seconds.
                if (expirationTime == -1) {
                    expirationTime = now + 10000L;
                }

                // Rotation happens only after the window has passed: e.g. a time stored at T
                // followed by a call at T plus 15 seconds moves to the next valid variant and
                // starts a new 10-second window.
                if (now > expirationTime) {
                    expirationTime = System.currentTimeMillis() + 10000L;
                    nextCard = resolveCardType(nextCard);
                }

                // An unknown key matches no case and leaves the card with its previous contents,
                // logging no impression.
                switch (nextCard) {
                    case "offline":
                        showOfflineCard();
                        break;
                    case "premium":
                        showPremiumCard();
                        break;
                    case "audio":
                        showAudioCard();
                        break;
                    case "ads":
                        showRemoveAdsCard();
                        break;
                    case "theusaurus":
                        showThesaurusCard();
                        break;
                    case "trial":
                        showTrialCard();
                        break;
                }

                // The chosen variant and window end are saved each time so the rotation continues
                // across resumes and restarts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("next-premium-card", nextCard);
                editor.putLong("next-premium-card-time", expirationTime);
                editor.apply();
            }
        } else {
            if (premiumCard != null) {
                premiumCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        openMainPage();
        loadRecentWords();
        moreDictionariesMenu.updateVisibility();
        // Reset just before updatePremiumCard so every resume logs one impression for the variant
        // shown.
        impressionLogged = false;
        updatePremiumCard();
        // The lookup card is hidden outside one build flavor; layoutHomeCards uses the same check.
        if (!MSDictApp.isAdmostBuild(getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
    }

    /**
     * Keys must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("date-millis", dateMillis);
        outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", soundUrl);
        outState.putString("wotd-url", wotdUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Moves the shown date by whole days; loadWotdForDate then sets the forward button again for
     * the new date.
     */
    private void shiftWotdDay(int offset) {
        Calendar to = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c2.setTimeInMillis(dateMillis);
        c2.add(Calendar.DATE, 1); //Check if current is the today date and disable the forward button
        if (c2.after(to)) {
            wotdRightArrow.setEnabled(false);
        } else {
            wotdRightArrow.setEnabled(true);

        }
        // Reset before loading so the new date gets the base daily selection.
        DailyWord.seedOffset = 0;
        // One day is 86,400,000 ms, so an offset of -1 goes back exactly one day of clock time.
        dateMillis += (offset * DateUtils.DAY_IN_MILLIS);
        loadWotdForDate(dateMillis);
    }

    /**
     * Disables the forward arrow when the given date plus one day is after now: a date of today at
     * 09:00 with now at 15:00 gives tomorrow 09:00, so it is disabled; yesterday 09:00 gives today
     * 09:00, so it stays enabled.
     */
    private void updateForwardButton(long dateInMillis) {
        Calendar to = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c2.setTimeInMillis(dateInMillis);
        c2.add(Calendar.DATE, 1); //Check if current is the today date and disable the forward button
        if (c2.after(to)) {
            wotdRightArrow.setEnabled(false);
        } else {
            wotdRightArrow.setEnabled(true);
        }
    }

    /**
     * Starts an asynchronous load: shows the date, clears the text, updates the arrow, then asks
     * DailyWord for that day's article source.
     */
    private void loadWotdForDate(long dateInMillis) {
        // Cleared so a sound request made before the new source arrives is not resolved against
        // the previous article.
        wotdUrl = null;
        showWotdDate(dateInMillis);

        // Update the forward button
        updateForwardButton(dateInMillis);

        Calendar dailyWord = Calendar.getInstance();
        dailyWord.setTimeInMillis(dateInMillis);
        // When the source is ready, the title is set from the dictionary entry the source points
        // to and the article itself is queued for fetching.
        DailyWord.openOn(new DailyWord.ArticleCallback() {
            @Override
            public void onArticleReady(String source) {
                // An index of -1 means the source does not point to a dictionary entry, so the
                // title is left for onResult to fill.
                int index = DictionaryManager.getInstance(getActivity()).parseIndex(source);
                if (index != -1) {
                    String title =
                            DictionaryManager.getInstance(getActivity()).getPathAt(index);
                    if (title != null) {
                        wotdTitle.setText(title);
                    }
                }
                requestWotd(source);
            }

        }, getActivity(), dailyWord);
    }

    /**
     * Formats the date with the default locale's date style and clears title and subtitle so the
     * next article's values fill them.
     */
    private void showWotdDate(long dateInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateInMillis);
        java.text.DateFormat f = SimpleDateFormat.getDateInstance();
        String formattedDate = f.format(c.getTime());
        wotdDate.setText(formattedDate);
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }
    /**
     * Shows a static explanatory dialog with one button that dismisses it.
     */
    private void showWordDayNoteDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(
                R.string.word_day_note_dialog_title).setMessage(
                R.string.word_day_note_dialog_text).setPositiveButton(
                R.string.btn_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        dlg.dismiss();
                    }
                }).show();
    }

    /**
     * Resolves the sound link against the article's URL and queues it for playback, or opens
     * purchase when the feature is locked; an empty link does nothing.
     */
    public void playWotdSound(String url, ProgressOverlay.OverlayListener overlayListener) {
        if (!TextUtils.isEmpty(url)) {
            // url may be partial, make it absolute
            Uri2 partialUri = Uri2.parse(wotdUrl != null ? Uri2.parse(wotdUrl) : null,
                    url);

            // Playback is locked when search is online and the user is neither registered nor
            // subscribed.
            DictionaryManager manager = DictionaryManager.getInstance(getActivity());
            boolean isRegistered = MSDictApp.isRegistered(getActivity());
            boolean isSubscribed = MSDictApp.isSubscribed(getActivity());

            boolean isPremiumFeature = manager.isSearchOnline() && (!isRegistered && !isSubscribed);
            if (isPremiumFeature) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)(getActivity())).showPurchase("Article_Audio");
                }
            } else {
                // Removing the previous audio task first keeps repeated taps from stacking
                // requests.
                manager.dequeueTask(audioListener);
                audioListener = new AudioCallback(partialUri.toString(), overlayListener);
                manager.enqueueTask(audioListener);
            }
        }
    }

    /**
     * Records the article source as the base for relative sound links, then queues the article
     * fetch.
     */
    private void requestWotd(String url)
    {
        wotdUrl = url;
        DictionaryManager.getInstance(getActivity()).enqueueTask(new WotdCallback(url));
    }

    /**
     * Forwards the more-dictionaries action to MainActivity's store links.
     */
    @Override
    public void onMoreDictsClicked() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openStoreLinks();
        }
    }

    /**
     * For most flavors the card shows only to users who are neither registered nor subscribed; for
     * two flavors it shows whenever billing is available.
     */
    private boolean shouldShowPremiumCard() {
        boolean isRegistered = MSDictApp.isRegistered(getActivity());
        boolean isSubscribed = MSDictApp.isSubscribed(getActivity());
        boolean isBillingAvailable = BillingManager.isBillingAvailable(getActivity());

        boolean showPremiumCard;
        if (!MSDictApp.isAmericanHeritagePlus(getActivity()) && !MSDictApp.isWordNet(getActivity())) {
            showPremiumCard = !(isRegistered || isSubscribed);
        } else {
            showPremiumCard = isBillingAvailable;
        }

        return showPremiumCard;
    }

    /**
     * Returns the next valid variant after currentCard, trying up to five successors in the remote
     * order and falling back to "premium"; one flavor always gets "theusaurus".
     */
    private String resolveCardType(String currentCard) {
        String card = currentCard;
        if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
            card = "theusaurus";
        } else {
            boolean isValid = false;
            // Each key's validity depends on flavor checks, banner state or offline search; keys
            // the switch does not list are never valid, and the loop stops at the first valid key.
            for (int i = 0; i < 5; ++i) {
                card = nextPremiumCard(card);
                switch (card) {
                    case "ads": isValid = !MSDictApp.isMcGrawHill(getActivity()); break;
                    case "offline": isValid = !MSDictApp.isWordNet(getActivity()); break;
                    case "premium": isValid = !MSDictApp.isWordNet(getActivity()); break;
                    case "audio": isValid =
                                (MSDictApp.shouldShowBanner(getActivity()) &&
                                        !MSDictApp.isSimpleDictionary(getActivity())); break;
                    case "trial": isValid =
                            DictionaryManager.getInstance(getActivity()).isSearchOffline(); break;
                }
                if (isValid) {
                    break;
                }
            }

            // Example: with order offline-audio-ads, current "offline", audio invalid and ads
            // valid gives "ads"; if none of the five tries is valid, "premium" is used.
            card = !isValid ? "premium" : card;
        }
        return card;
    }

    /**
     * Returns the key after type in premiumCards, wrapping to the first.
     */
    private String nextPremiumCard(String type) {
        String value = type;
        // Without a configured order, or with a null type, the input is returned unchanged.
        if (premiumCards != null) {
            if (type != null) {
                boolean found = false;
                int i =0;
                for (i = 0; i < premiumCards.length; ++i) {
                    if (type.equals(premiumCards[i])) {
                        found = true;
                        break;
                    }
                }

                // A key not in the list, like the last key, maps to the first entry: with
                // offline-audio-trial, "trial" and "ads" both give "offline".
                if (found && i < premiumCards.length - 1) {
                    value = premiumCards[i + 1];
                } else {
                    value = premiumCards[0];
                }
            }
        }
        return value;
    }
}
