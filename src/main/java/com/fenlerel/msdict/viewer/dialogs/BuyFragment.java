/*
 * Shows a purchase dialog whose layout, feature icons and price button depend on the app flavor,
 * the premium flag and whether a promotion is active. onCreate works out the premium and
 * trial-notice flags from the dictionary and registration singletons, and installs a layout
 * listener and a dismiss callback. onCreateView inflates the chosen layout and binds views that a
 * given layout may lack, so most view uses are null-checked. onResume either dismisses when a
 * purchase already exists, or applies promotion styling and calls loadPrice, which fetches the
 * price on a worker thread and posts updateBuyButton back to the UI thread. Dismissal may finish
 * the host activity, logs a close event unless Buy was tapped, and records that the buy screen was
 * shown.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.buy.PurchaseUtils;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.PromoDiscount;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class BuyFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Tag callers can use when adding or looking up this dialog; it is taken from the canonical
     * class name.
     */
    static public final String FRAGMENT_TAG = BuyFragment.class.getCanonicalName();

    /**
     * Both singletons are fetched in onCreate, and only when the field is still null.
     */
    private DictionaryManager dictionaryState;
    private Registration trialState;

    private RelativeLayout topLayout;

    private TextView topText;
    private TextView titleText;
    private TextView discountText;
    private TextView redeemCodeText;
    private TextView trialDaysText;

    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private ImageView closeButton;

    private TextView supportLabel;

    private Button buyButton;
    private ProgressBar progressBar;

    private View noAdsSection;
    private View audioSection;

    /**
     * Read from the "comes-from" argument and spliced into analytics event names; without that
     * argument it stays null, and string concatenation then writes "null" into the name.
     */
    private String comesFrom;
    /**
     * Set in onCreate to a callback that can finish the host activity; onDismiss calls it before
     * any logging.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Created in onCreate; it re-sizes the dialog window on every layout pass of the fragment's
     * root view.
     */
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Reset in each onCreateView and set by the Buy tap, so onDismiss logs a close event only when
     * the user left without tapping Buy.
     */
    private boolean purchaseClicked;
    /**
     * Passed to the redeem dialog; it becomes true only when a dictionary is loaded and the
     * registration disallows its entry count and max index.
     */
    private boolean showTrialNotice;
    private boolean isPremium;
    private boolean notificationsEnabled;

    /**
     * Example: comesFrom "Menu" gives "Buy_Screen_Menu_Close"; clickEventName gives
     * "Buy_Screen_Menu_Click" in the same way.
     */
    public static String closeEventName(String comesFrom)
    {
        return "Buy_Screen_" + comesFrom + "_Close";
    }

    public static String clickEventName(String comesFrom)
    {
        return "Buy_Screen_" + comesFrom + "_Click";
    }

    /**
     * Returns the layout to inflate. The flavor checks run in order and the first match wins, so a
     * Collins build gets its layout even when isPremium is set; isPremium decides only when none
     * of the four flavors match.
     */
    private int getButtonTextRes() {
        if (MSDictApp.isCollins(getContext())) {
            return R.layout.go_premium_collins;
        } else if (MSDictApp.isWordnetTrial(getContext())) {
            return R.layout.go_premium_wordnet_trial;
        } else if (MSDictApp.isAhFree(getContext())) {
            return R.layout.go_premium_ah_free;
        } else if (MSDictApp.isAhPlus(getContext())) {
            return R.layout.go_premium_ah_plus;
        } else if (isPremium) {
            return R.layout.buy_fragment;
        } else {
            return R.layout.get_full;
        }
    }

    /**
     * Sets the button text to the regular price, two non-breaking spaces, then the given price in
     * bold yellow, and strikes through only the first price.length() characters, which is the
     * regular price. With no regular price known, the button text is left as it was.
     */
    private void setStrikePrice(String strikePrice) {
        String price = BillingManager.getRegularPrice(DictionaryManager.getInstance(getActivity()).getSelectedDictionaryName());

        if (price != null) {
            Spanned spannedText = Html.fromHtml(price + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" +
                    strikePrice + "</font></b>");
            buyButton.setText(spannedText, TextView.BufferType.SPANNABLE);
            // The cast holds because setText with BufferType.SPANNABLE stores the text as a
            // SpannableString, which the span is then added to in place.
            SpannableString spannable = (SpannableString) buyButton.getText();
            spannable.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Zero or negative days give the no-trial label; otherwise the day count fills the
     * trial-period format string, so 5 days left puts 5 into it.
     */
    private String getTrialText() {
        int daysLeft = trialState.getLicenseDays();
        return daysLeft <= 0 ? getString(R.string.label_about_no_trial) :
                String.format(getString(R.string.label_about_trial_period), daysLeft);
    }

    /**
     * Called only for non-premium users; the no-ads section is hidden only when the dictionary
     * manager has no user path.
     */
    private void hideNoAdsSection() {

        if (dictionaryState.getUserPath() == null) {
            if (noAdsSection != null) {
                noAdsSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only on the new engine, in a WordNet trial build, with no license days left;
     * shouldFinishOnDismiss uses it.
     */
    private boolean isTrialOver(int daysLeft) {

        if (DictionaryManager.getInstance(getActivity()).isNewEngine() &&
                MSDictApp.isWordnetTrial(getActivity()) && daysLeft <= 0) {
            return true;
        } else
            return false;
    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    /**
     * Resource flag that picks the sizing mode: fixed-size dialog on multi-pane layouts,
     * full-screen otherwise.
     */
    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Shows the spinner and makes the button INVISIBLE, which keeps its space, until a price
     * result comes back.
     */
    private void loadPrice() {
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper, which Android needs before a Handler can be
                // created on that thread.
                Looper.prepare();
                // The fragment may have been detached by the time the thread runs, so the request
                // is made only while an activity exists.
                if (getActivity() != null) {
                    BillingManager.requestPrice(getActivity(),
                            new BillingManager.BillingListener() {
                                @Override
                                public void onPriceLoaded(final String productId) {

                                    // The price can arrive after the fragment has left its
                                    // activity; this check and the second isAdded check on the UI
                                    // thread keep views of a removed fragment from being touched,
                                    // since state can change between posting and running.
                                    if (getActivity() != null && isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {

                                                if (isAdded()) {
                                                    updateBuyButton();
                                                }

                                                // Forwards the price to the host activity when it
                                                // also listens, after the button has been updated.
                                                if (getActivity() instanceof BillingManager.BillingListener) {
                                                    ((BillingManager.BillingListener) getActivity()).onPriceLoaded(productId);
                                                }
                                            }
                                        });
                                    }
                                }

                                // Purchase-type reports are ignored by this dialog.
                                @Override
                                public void onPurchaseType(String purchaseType) {

                                }
                            }
                    );
                }
            }
        });

        thread.start();
    }

    private void setRedeemListener() {
        if (redeemCodeText != null) {
            redeemCodeText.setOnClickListener(this);
        }
    }

    /**
     * Used for AH Free builds with no promotion: sets the go-premium title and replaces each icon
     * that exists with the theme's tick drawable.
     */
    private void applyPremiumIcons() {

        if (titleText != null) {
            titleText.setText(getString(R.string.label_go_premium));
        }

        if (offlineIcon != null) {
            offlineIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }

        if (supportIcon != null) {
            supportIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }

        if (audioIcon != null) {
            audioIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }
    }

    /**
     * Runs on the UI thread after a price result: it swaps the spinner for the button, then
     * chooses the background and text by promotion state and price availability.
     */
    final void updateBuyButton() {

        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.isPromotionActive(getActivity())) {
            if (discountText != null) {
                discountText.setVisibility(View.VISIBLE);
            }

            // During a promotion only AH Free and AH Plus get the promo background; other flavors
            // keep the background the button already has.
            if (MSDictApp.isAhFree(getActivity()) || MSDictApp.isAhPlus(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoBuyButtonDrawable(getActivity()));
            }
        } else {
            if (discountText != null) {
                discountText.setVisibility(View.GONE);
            }

            buyButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        }

        final String defaultText = getString(R.string.label_go_premium);
        final String price = BillingManager.getPrice();
        String buyMessage;

        // A null price means nothing was loaded, so the button falls back to the go-premium label.
        if (price != null) {
            if (Notificator.isPromotionActive(getActivity())) {
                // Example: a promo discount of 30 gives "TODAY ONLY 30% OFF".
                buyMessage = "TODAY ONLY " + PromoDiscount.getPromoDiscount(getActivity()) + "% OFF";

                // AH Free and AH Plus layouts never get the top banner, either shown or hidden.
                if (topText != null && !MSDictApp.isAhFree(getActivity()) && !MSDictApp.isAhPlus(getActivity())) {
                    topText.setText(buyMessage);
                    topText.setVisibility(View.VISIBLE);
                }

                // The loaded price is shown as the promotional price next to the struck-through
                // regular price.
                setStrikePrice(price);
            } else {
                String onlyMessage = getString(R.string.only);
                // The loaded price is formatted into the "only" string resource.
                buyMessage = String.format(onlyMessage, price);
                buyButton.setText(buyMessage, TextView.BufferType.SPANNABLE);

                if (topText != null && !MSDictApp.isAhFree(getActivity()) && !MSDictApp.isAhPlus(getActivity())) {
                    // INVISIBLE rather than GONE keeps the banner's space, so the layout does not
                    // shift.
                    topText.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            buyButton.setText(defaultText);
        }

        // Set after every price result; onClick then sends Buy taps to the host's purchase flow.
        buyButton.setOnClickListener(this);
    }

    /**
     * Used for AH Free during a promotion. One trailing "!" is stripped from the discount message
     * for the title, so "Save 30%!" becomes "Save 30%"; discountText shows the bare percentage,
     * and each icon that exists gets the orange tick.
     */
    private void applyTickIcons() {

        if (titleText != null) {
            String buyMessage = PromoDiscount.buildDiscountMessage(getActivity(), false);

            if (buyMessage.endsWith("!"))
                buyMessage = buyMessage.substring(0, buyMessage.length() - 1);

            titleText.setText(buyMessage);
        }

        if (discountText != null) {
            discountText.setText(PromoDiscount.getPromoDiscount(getActivity()) + "%");
        }

        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
    }

    /**
     * Promotion branch for flavors other than AH Free and Collins; it changes nothing, so the
     * inflated layout stays as it is.
     */
    private void onBlankState() {

    }

    /**
     * Used for Collins during a promotion: same title trimming as applyTickIcons, but discountText
     * shows the red today-only label instead of a percentage.
     */
    private void showTodayOnly() {

        if (titleText != null) {
            String buyMessage = PromoDiscount.buildDiscountMessage(getActivity(), false);

            if (buyMessage.endsWith("!"))
                buyMessage = buyMessage.substring(0, buyMessage.length() - 1);

            titleText.setText(buyMessage);
        }

        if (discountText != null) {
            discountText.setText(getString(R.string.today_only));
            discountText.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    /**
     * True only for non-premium users with a dictionary path. Because && binds tighter than ||, it
     * is true when the registration disallows the current entry count and no license days remain,
     * or when isTrialOver alone holds. Example: isAllowed false with 0 days gives true; isAllowed
     * true with 0 days gives true only through the WordNet trial check.
     */
    private boolean shouldFinishOnDismiss() {

        if (!isPremium) {

            Registration registration = Registration.getInstance(getActivity());
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());

            if (dictionaryManager.getPath() != null) {
                int daysLeft = registration.getLicenseDays();

                if (!registration.isAllowed(dictionaryManager.getEntryCount(),
                        dictionaryManager.getMaxIndex()) && daysLeft <= 0 ||
                        isTrialOver(daysLeft)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Caps the window at 400 dp wide and 650 dp tall (600 dp on AH Plus), falling back to
     * MATCH_PARENT on smaller screens. Example: density 2.0 on a 480x800 dp screen gives 800x1300
     * px; a 360 dp-wide screen gets full width.
     */
    public void sizeFixedDialog() {
        try {
            int dialogHeight = 650;

            if (MSDictApp.isAhPlus(getActivity())) {
                dialogHeight = 600;
            }

            Configuration configuration = getResources().getConfiguration();
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            float scale = metrics.density;
            int heightPx;
            int widthPx;

            if (configuration.screenWidthDp > 400) {
                widthPx = Math.round(400 * scale);
            } else {
                widthPx = WindowManager.LayoutParams.MATCH_PARENT;
            }

            if (configuration.screenHeightDp > dialogHeight) {
                heightPx = Math.round(dialogHeight * scale);
            } else {
                heightPx = WindowManager.LayoutParams.MATCH_PARENT;
            }

            getDialog().getWindow().setLayout(widthPx, heightPx);
        } catch (NullPointerException ex) {
            // getDialog() or its window may be null
        }
    }

    /**
     * Only one listener is kept, so calling this after onCreate replaces the finish-host callback
     * installed there.
     */
    public void setDismissCallback(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Fills the screen with bottom gravity. On Galaxy S8 it uses MATCH_PARENT and moves the close
     * button down 24 dp; elsewhere it converts the configuration's dp size to pixels, so 360x640
     * dp at density 3.0 gives 1080x1920 px.
     */
    public void sizeFullDialog() {
        try {
            if (DeviceUtils.isGalaxyS8())
            {
                getDialog().getWindow().setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);

                // The cast needs the close button's parent to be a RelativeLayout in any layout
                // that reaches this branch.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                lp.setMargins(0, (int)DisplayUtils.dpToPx(24), 0, 0);
                closeButton.setLayoutParams(lp);
            }
            else
            {
                Configuration configuration = getResources().getConfiguration();
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                float scale = metrics.density;

                int widthPx = Math.round(configuration.screenWidthDp * scale);
                int heightPx = Math.round(configuration.screenHeightDp * scale);

                getDialog().getWindow().setLayout(widthPx, heightPx);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException ex) {
            // getDialog() or its window may be null
        }
    }

    /**
     * Buy sets purchaseClicked before logging, so onDismiss will not also log a close. The host
     * must implement the billing listener, or an IllegalStateException is thrown, and it must be a
     * PurchaseActivity for the cast to succeed.
     */
    @Override
    public void onClick(View view) {
        if (view == buyButton) {
            purchaseClicked = true;
            AnalyticsHelper.logSimpleEvent(getActivity(), clickEventName(comesFrom));

            if (getActivity() instanceof BillingManager.BillingListener) {
                ((PurchaseActivity) getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
            }
        } else if (view == closeButton) {
            dismiss();
        } else if (view == redeemCodeText) {
            // Redeem taps are handled only when the host is MainActivity; otherwise the tap does
            // nothing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showRedeemDialog(showTrialNotice);
            }
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }

        if (dictionaryState == null) {
            dictionaryState = DictionaryManager.getInstance(getContext());
        }

        if (trialState == null) {
            trialState = Registration.getInstance(getContext());
        }

        // With a dictionary loaded, premium means online search or AH Plus. Without one, premium
        // comes from the flavor list below, and showTrialNotice keeps its default of false.
        if (dictionaryState.isLoaded()) {
            showTrialNotice = false;

            isPremium = DictionaryManager.getInstance(getContext()).isSearchOnline() ||
                    MSDictApp.isAhPlus(getContext());

            if (!trialState.isAllowed(dictionaryState.getEntryCount(),
                    dictionaryState.getMaxIndex())) {
                showTrialNotice = true;
            }
        } else {
            if (MSDictApp.isFullVersionFlavor(getActivity()) || MSDictApp.isCollins(getActivity()) ||
                    MSDictApp.isProFlavor(getActivity()) || MSDictApp.isAhFree(getActivity()) ||
                    MSDictApp.isBundleFlavor(getActivity())) {
                isPremium = true;
            }
        }

        // Chooses the sizing mode again on each layout pass, so size changes and rotation re-apply
        // the window size.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isMultiPane()) {
                    sizeFixedDialog();
                } else {
                    sizeFullDialog();
                }
            }
        };

        setDismissCallback(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // isAdded is checked so finish is called only while an activity is attached.
                if (shouldFinishOnDismiss() && isAdded()) {
                    getActivity().finish();
                }
            }
        });

        notificationsEnabled = Notificator.isPromotionActive(getActivity());
    }

    /**
     * Builds a bare, untitled, transparent, full-screen dialog around an empty RelativeLayout;
     * DialogFragment then installs the view from onCreateView as the dialog's content.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = inflater.inflate(getButtonTextRes(), container, false);

        topLayout = (RelativeLayout) res.findViewById(R.id.relativeTop);
        titleText = (TextView) res.findViewById(R.id.title);
        discountText = (TextView) res.findViewById(R.id.textDiscount);
        progressBar = (ProgressBar) res.findViewById(R.id.progressPrice);
        buyButton = (Button) res.findViewById(R.id.buy_button);
        closeButton = (ImageView) res.findViewById(R.id.imageClose);
        offlineIcon = (ImageView) res.findViewById(R.id.icon_offline);
        supportIcon = (ImageView) res.findViewById(R.id.icon_support);
        noAdsIcon = (ImageView) res.findViewById(R.id.icon_noads);
        audioIcon = (ImageView) res.findViewById(R.id.icon_audio);
        supportLabel = (TextView) res.findViewById(R.id.label_support);
        trialDaysText = (TextView) res.findViewById(R.id.trial_days);
        redeemCodeText = (TextView) res.findViewById(R.id.redeem_code);
        noAdsSection = res.findViewById(R.id.section_noads);
        audioSection = res.findViewById(R.id.section_audio);
        topText = (TextView) res.findViewById(R.id.top);
        // Each new view starts with no Buy tap recorded.
        purchaseClicked = false;

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        // Only non-premium users get the redeem link and possible removal of the no-ads section.
        if (!isPremium) {
            setRedeemListener();
            hideNoAdsSection();
        }

        // The audio section is hidden when the build lacks the audio feature or excludes it.
        if (!MSDictApp.hasAudioFeature(getActivity()) || MSDictApp.isAudioExcluded(getActivity())) {
            hideAudioSection();
        }

        // AH Free relabels the support row with the thesaurus label.
        if (MSDictApp.isAhFree(getActivity()) && supportLabel != null) {
            supportLabel.setText(getString(R.string.label_thesaurus));
        }

        res.addOnLayoutChangeListener(layoutChangeListener);

        return res;
    }

    /**
     * The dismiss callback runs first and may finish the activity; then the close event is logged
     * unless Buy was tapped, and the buy-screen-shown mark is written on the first dismissal only.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        if (!purchaseClicked) {
            AnalyticsHelper.logSimpleEvent(getActivity(), closeEventName(comesFrom));
        }

        if (!PurchaseUtils.wasBuyScreenShown(getActivity())) {
            PurchaseUtils.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Trial days are refreshed on every resume, so the count is current after returning from
        // elsewhere.
        if (!isPremium && trialDaysText != null) {
            trialDaysText.setText(getTrialText());
        }

        // Free and Lite builds, except the WordNet trial, that already hold a purchase close the
        // dialog instead of loading a price.
        if ((MSDictApp.isFreeFlavor(getActivity()) || MSDictApp.isLiteFlavor(getActivity())) &&
                !MSDictApp.isWordnetTrial(getActivity()) &&
                BillingManager.isPurchased(getActivity())) {
            dismiss();
        } else {
            if (Notificator.isPromotionActive(getActivity())) {
                if (MSDictApp.isAhFree(getActivity())) {
                    applyTickIcons();
                } else if (MSDictApp.isCollins(getActivity())) {
                    showTodayOnly();
                } else {
                    onBlankState();
                }
            } else if (MSDictApp.isAhFree(getActivity())) {
                applyPremiumIcons();
            }

            // The price is reloaded on every resume, so the spinner shows again until the new
            // result arrives.
            loadPrice();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so re-sizing runs only while the fragment is
        // started.
        if (getView() != null && layoutChangeListener != null) {
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
