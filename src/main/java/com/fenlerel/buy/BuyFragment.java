/*
 * Shows the one-time purchase screen. onCreate reads the "comes-from" argument and uses the
 * DictionaryManager and Registration singletons to decide hasPremium and showDiscount.
 * onCreateView binds views from the layout returned by super.onCreateView and hides the sections
 * that do not apply. Each onResume refreshes the trial text, then either dismisses when
 * BillingManager reports a purchase or adjusts the discount visuals and loads prices on a worker
 * thread. The price callback fills the buy button on the UI thread and forwards the price to the
 * host activity. onDestroy may finish the host, logs a close event unless buy was tapped and marks
 * the buy screen as shown.
 */
package com.fenlerel.buy;

import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.PromoDiscount;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class BuyFragment extends BuyFragmentBase implements View.OnClickListener
{
    /**
     * Set when the buy button is clicked, and onDestroy logs the close event only while it is
     * false; onCreateView resets it.
     */
    private boolean purchased;
    private DictionaryManager appSettings;
    /**
     * Value of the "comes-from" argument, or null; used to build the click and close analytics
     * event names.
     */
    private String comesFrom;
    /**
     * True when registration is required and the stored id and key do not register; handed to the
     * host's redeem dialog.
     */
    private boolean showDiscount;
    /**
     * When true, the redeem link, hiding of the no-ads section, the trial text and the
     * activity-finishing check are all skipped.
     */
    private boolean hasPremium;
    private Registration trialManager;

    private TextView titleView;
    private TextView discountView;
    private ProgressBar progressBar;
    private Button buyButton;
    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView supportLabel;
    private TextView trialDaysView;
    private TextView redeemCodeView;
    private View noAdsSection;
    private View audioSection;
    private TextView topView;

    private void showDiscountPrice(String discountedPrice)
    {
        // Fetches the undiscounted price of the full-version product; discountedPrice is the
        // current display price passed in by updateBuyButton.
        String originalPrice = com.fenlerel.billing.BillingManager
            .getFormattedPrice(DictionaryManager.getInstance(getActivity()).getFullVersionProductId());
        // Without an original price the button keeps whatever text it already had.
        if (originalPrice == null)
            return;

        // Original price, two non-breaking spaces, then the discounted price in bold and colored.
        Spanned price1 = Html.fromHtml(originalPrice + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + discountedPrice + "</font></b>");
        buyButton.setText(price1, TextView.BufferType.SPANNABLE);

        // The button holds SPANNABLE text, so this cast yields its mutable spannable. Example: an
        // original price of 5 characters gets the strikethrough over indices 0 to 5.
        Spannable strikethrough = (Spannable) buyButton.getText();
        // strike out the 1st part of the text (which is the original price)
        strikethrough.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private boolean shouldShowPromo(int trialDaysLeft)
    {
        // A trialDaysLeft of 0 or below counts as expired; all three conditions must hold.
        boolean showPromo = DictionaryManager.getInstance(getActivity()).isTrialPromoEnabled()
          && MSDictApp.isPromoAllowed(getActivity()) && trialDaysLeft <= 0;
        return showPromo;
    }

    // returns the text to be displayed with the trial days.
    // If no trial days are left, returns the "no trial" text.
    // Otherwise returns the localized text containing the number of days left.
    private String getTrialText()
    {
        int trialPeriod = trialManager.getTrialDaysLeft();
        if (trialPeriod <= 0)
            return getString(R.string.label_about_no_trial);
        // The localized template receives the day count, e.g. with 7 days left its placeholder
        // becomes 7.
        String trialStr = String.format(getString(R.string.label_about_trial_period), trialPeriod);
        return trialStr;
    }

    private void hideNoAdsSection() {
        // Hidden only when no no-ads product is configured and the layout contains the section.
        if (appSettings.getNoAdsProduct() == null && noAdsSection != null) {
            noAdsSection.setVisibility(View.GONE);
        }
    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    private void loadPrice()
    {
        // INVISIBLE rather than GONE keeps the button's space while the progress bar shows.
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);
        new Thread(new Runnable()
        {
            public void run()
            {
                // Prepares a Looper for the worker thread before loadPrices runs on it; loop() is
                // never called, so the thread ends once loadPrices returns.
                Looper.prepare();
                if (getActivity() != null) {
                    com.fenlerel.billing.BillingManager.loadPrices(getActivity(),
                        new com.fenlerel.billing.BillingManager.BillingListener() {
                            @Override
                            public void onPriceLoaded(final String price) {
                                // The callback may arrive after the fragment was detached, in
                                // which case nothing is updated.
                                if (getActivity() == null || !isAdded()) {
                                    return;
                                }
                                // View changes must run on the main thread. isAdded is checked
                                // again because the fragment can detach before the posted runnable
                                // runs.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            updateBuyButton();
                                        }
                                        // The host activity also receives the price when it
                                        // implements the listener.
                                        if (getActivity() instanceof com.fenlerel.billing.BillingManager.BillingListener) {
                                            ((com.fenlerel.billing.BillingManager.BillingListener) getActivity())
                                                .onPriceLoaded(price);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onBillingError(String error) {
                            }
                        });
                }
            }
        }).start();
    }

    private void setRedeemListener() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    /**
     * Used for the thesaurus edition when no discount is active: sets the premium title and puts
     * the themed tick on each benefit icon the layout contains.
     */
    private void showPremiumIcons() {
        if (titleView != null) {
            titleView.setText(getString(R.string.label_go_premium));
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

    private void updateBuyButton()
    {
        // Ends the loading state begun in loadPrice.
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        if (Notificator.isDiscountActive(getActivity())) {
            if (discountView != null) {
                discountView.setVisibility(View.VISIBLE);
            }
            // During a discount only thesaurus and plus editions get the promo button background;
            // other editions keep their current background.
            if (MSDictApp.isThesaurus(getActivity()) ||
                MSDictApp.isPlusEdition(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoBuyButtonDrawable(getActivity()));
            }
        } else {
            if (discountView != null) {
                discountView.setVisibility(View.GONE);
            }
            buyButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        }

        String initialTitle = getString(R.string.label_go_premium);
        // A null display price falls back to the plain go-premium label on the button.
        String price = com.fenlerel.billing.BillingManager.getDisplayPrice();

        if (price != null) {
            if (Notificator.isDiscountActive(getActivity())) {
                // If getPromoDiscount returns 50, the banner reads "TODAY ONLY 50% OFF" and the
                // button shows the original price struck through before this price.
                String text = "TODAY ONLY " +
                    PromoDiscount.getPromoDiscount(getActivity()) + "% OFF";
                topView.setText(text);
                topView.setVisibility(View.VISIBLE);
                showDiscountPrice(price);
            } else {
                // The localized "only" template receives the display price.
                String priceText = String.format(getString(R.string.only), price);
                buyButton.setText(priceText, TextView.BufferType.SPANNABLE);
                topView.setVisibility(View.INVISIBLE);
            }
        } else {
            buyButton.setText(initialTitle);
        }
        // The click handler is attached again each time the button is filled.
        buyButton.setOnClickListener(this);
    }

    private void setupDefaultState() {
    }

    /**
     * Used for the thesaurus edition during a discount: puts the promo discount value in
     * discountView and the orange tick on each benefit icon present.
     */
    private void showOwnedIcons() {
        if (discountView != null) {
            discountView.setText(PromoDiscount.getPromoDiscount(getActivity()));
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

    private void showTodayOnly() {
        if (titleView != null) {
            // One trailing exclamation mark is dropped, e.g. "Save 50%!" becomes "Save 50%".
            String title = PromoDiscount.buildDiscountMessage(getActivity(), false);
            if (title.endsWith("!")) {
                title = title.substring(0, title.length() - 1);
            }
            titleView.setText(title);
        }
        if (discountView != null) {
            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    @Override
    protected int getBottomLayoutResource() {
        // Plus editions get their own bottom layout.
        if (MSDictApp.isPlusEdition(getActivity())) {
            return R.layout.buy_screen_bottom_hmh_plus;
        } else {
            return R.layout.buy_screen_bottom;
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view == buyButton) {
            // Set before the purchase starts so onDestroy does not log a close event.
            purchased = true;
            AnalyticsHelper.logSimpleEvent(getActivity(),
                com.fenlerel.msdict.viewer.dialogs.BuyFragment.clickEventName(comesFrom));
            // The host must implement the billing listener or an IllegalStateException is thrown;
            // the purchase itself is started on the host as a PurchaseActivity.
            if (getActivity() instanceof com.fenlerel.billing.BillingManager.BillingListener) {
                ((PurchaseActivity)getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that " +
                    "implements BillingUtils.BillingListener.");
            }
        } else if(view == redeemCodeView) {
            // Only a MainActivity host can show the redeem dialog; with other hosts the click only
            // dismisses.
            if(getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).showRedeemDialog(showDiscount);
        }

        // Both handled clicks end by dismissing the fragment.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null &&
                getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }
        // Both singletons are fetched here and reused by the later lifecycle methods.
        if (appSettings == null) {
            appSettings = DictionaryManager.getInstance(getContext());
        }
        if (trialManager == null) {
            trialManager = Registration.getInstance(getContext());
        }
        // Registration-based edition: the discount is offered only when the stored id and key do
        // not register, and premium comes from an unlocked purchase or the plus edition.
        if (appSettings.isRegistrationRequired()) {
            showDiscount = false;
            hasPremium = DictionaryManager.getInstance(getContext()).isPremiumUnlocked() ||
                MSDictApp.isPlusEdition(getContext());

            if (!trialManager.isRegistered(appSettings.getRegistrationId(), appSettings.getRegistrationKey())) {
                showDiscount = true;
            }
        } else {
            // Without registration, paid, discount-title, preloaded and thesaurus editions count
            // as premium.
            if (MSDictApp.isPaidEdition(getActivity()) ||
                MSDictApp.isDiscountTitleEdition(getActivity()) ||
                MSDictApp.isPreloadedEdition(getActivity()) ||
                MSDictApp.isThesaurus(getActivity())) {
                hasPremium = true;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // findViewById returns null for ids missing from the chosen layout, which is why most
        // helpers check each view for null.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        titleView = v.findViewById(R.id.title);
        discountView = v.findViewById(R.id.textDiscount);
        progressBar = v.findViewById(R.id.progressPrice);
        buyButton = v.findViewById(R.id.buy_button);
        offlineIcon = v.findViewById(R.id.icon_offline);
        supportIcon = v.findViewById(R.id.icon_support);
        noAdsIcon = v.findViewById(R.id.icon_noads);
        audioIcon = v.findViewById(R.id.icon_audio);
        supportLabel = v.findViewById(R.id.label_support);
        trialDaysView = v.findViewById(R.id.trial_days);
        redeemCodeView = v.findViewById(R.id.redeem_code);
        noAdsSection = v.findViewById(R.id.section_noads);
        audioSection = v.findViewById(R.id.section_audio);
        topView = v.findViewById(R.id.top);

        // Each new view starts as not purchased.
        purchased = false;

        if (!hasPremium) {
            setRedeemListener();
            hideNoAdsSection();
        }

        // The audio section is hidden when audio is unsupported or already included.
        if (!MSDictApp.isAudioSupported(getActivity()) || MSDictApp.isAudioIncluded(getActivity())) {
            hideAudioSection();
        }
        if (MSDictApp.isThesaurus(getActivity()) && supportLabel != null) {
            supportLabel.setText(getString(R.string.label_thesaurus));
        }
        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closes the host activity when a non-premium user has no usable trial or should see the
        // promo.
        if (shouldFinishActivity()) {
            // close the parent activity
            getActivity().finish();
        }

        if (!purchased) {
            AnalyticsHelper.logSimpleEvent(getActivity(),
                com.fenlerel.msdict.viewer.dialogs.BuyFragment.closeEventName(comesFrom));
        }

        // The shown flag is written only the first time.
        if (!PurchaseUtils.wasBuyScreenShown(getActivity())) {
            PurchaseUtils.markBuyScreenShown(getActivity());
        }
    }

    private boolean shouldFinishActivity()
    {
        if (!hasPremium) {
            Registration registration = Registration.getInstance(getActivity());
            DictionaryManager settings = DictionaryManager.getInstance(getActivity());
            // Without a loaded dictionary the activity is never finished.
            if (settings.getDictionary() != null) {
                int trialDaysLeft = registration.getTrialDaysLeft();
                // Example: unregistered with 0 trial days gives true; registered with 0 days gives
                // true only when shouldShowPromo does; 3 days left always gives false.
                if ((!registration.isRegistered(settings.getRegistrationId(), settings.getRegistrationKey())
                        && trialDaysLeft <= 0) || shouldShowPromo(trialDaysLeft)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshed on each resume so the remaining day count stays current.
        if (!hasPremium && trialDaysView != null) {
            trialDaysView.setText(getTrialText());
        }

        // Under in-app or alternative billing with promos disallowed, an existing purchase closes
        // the screen without loading prices.
        if ((MSDictApp.usesInAppBilling(getActivity()) || MSDictApp.usesAlternativeBilling(getActivity())) &&
            !MSDictApp.isPromoAllowed(getActivity()) &&
            com.fenlerel.billing.BillingManager.isPurchased(getActivity())) {
            dismiss();
        } else {
            // During a discount the thesaurus shows the orange-tick icons and the discount-title
            // edition the today-only title; other editions change nothing here.
            if (Notificator.isDiscountActive(getActivity())) {
                if (MSDictApp.isThesaurus(getActivity())) {
                    showOwnedIcons();
                } else if (MSDictApp.isDiscountTitleEdition(getActivity())) {
                    showTodayOnly();
                } else {
                    setupDefaultState();
                }
            } else if (MSDictApp.isThesaurus(getActivity())) {
                showPremiumIcons();
            }
            // Runs on every resume, so the price is reloaded each time the screen returns.
            loadPrice();
        }
    }
}
