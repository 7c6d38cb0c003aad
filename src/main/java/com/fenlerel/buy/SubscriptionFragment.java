/*
 * Dialog offering three subscription periods (yearly, three months and monthly) with prices
 * fetched at runtime. On every resume it hides the buttons behind a progress bar and asks
 * BillingManager for prices on a background thread. The onPriceLoaded callback hops back to the UI
 * thread, fills in the price texts, reveals the buttons and forwards the event to the host
 * activity. A buy click records purchaseClicked, logs an analytics event and hands the product
 * type to the hosting PurchaseActivity before the dialog closes. On dismiss it logs a close event
 * if nothing was bought and marks the buy screen as shown.
 */
package com.fenlerel.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class SubscriptionFragment extends BaseDialogFragment implements View.OnClickListener, BillingManager.BillingListener {

    /**
     * PurchaseUtils.getBuyScreenTag returns this tag for the "subscription-triple" type.
     */
    public static final String FRAGMENT_TAG = SubscriptionFragment.class.getCanonicalName();

    private TextView title;
    private ImageView closeButton;
    private ImageView discountBadge;
    private TextView discountText;
    private Button buyYearlyButton;
    private TextView discountButtonText;
    private Button buyThreeMonthsButton;
    private Button buyMonthlyButton;
    private ProgressBar progressBar;
    /**
     * Filled from the "comes-from" argument and stays null when that argument is absent. It is
     * used to build the click and close analytics event names.
     */
    private String comesFrom;
    /**
     * Set by each buy handler before the dialog is dismissed, so onDismiss can tell a purchase
     * click from a plain close.
     */
    private boolean purchaseClicked;

    private void onYearlyClick(View v) {
        purchaseClicked = true;
        trackBuyEvent();
        startPurchase(BillingManager.ProductType.SubscriptionYearly);
    }

    private void startPurchase(BillingManager.ProductType productId) {
        // The host activity must implement BillingListener; otherwise the purchase is not started
        // and an IllegalStateException is thrown.
        if (getActivity() instanceof BillingManager.BillingListener) {
            ((PurchaseActivity) getActivity()).purchaseDictionaries(productId);
        } else {
            throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
        }
    }

    /**
     * Starts the three-month subscription.
     */
    private void onOneTimeClick(View sender) {
        purchaseClicked = true;
        trackBuyEvent();
        startPurchase(BillingManager.ProductType.SubscriptionThreeMonths);
    }

    private void onMonthlyClick(View sender) {
        purchaseClicked = true;
        trackBuyEvent();
        startPurchase(BillingManager.ProductType.SubscriptionMonthly);
    }

    private String getPerYearPriceText() {

        // While a discount is active, the yearly price is looked up under getSenaryPath instead of
        // getPrimaryPath. The two other price methods switch paths the same way.
        String path = Notificator.isDiscountActive(getActivity()) ? DictionaryManager.getInstance(getActivity()).getSenaryPath() :
                DictionaryManager.getInstance(getActivity()).getPrimaryPath();

        String yearlyPrice = BillingManager.getFormattedPrice(path);

        // A null price makes showPrices return early, leaving the progress bar in place.
        if (yearlyPrice == null) {
            return null;
        }

        // For example, a formatted price of "$9.99" gives "then $9.99 per year".
        return String.format("then %s per year", yearlyPrice);
    }

    private String getThreeMonthsPriceText() {
        String path = Notificator.isDiscountActive(getActivity()) ? DictionaryManager.getInstance(getActivity()).getDecenaryPath() :
                DictionaryManager.getInstance(getActivity()).getQuinaryPath();

        String threeMonthsPrice = BillingManager.getFormattedPrice(path);

        if (threeMonthsPrice == null) {
            return null;
        }

        return String.format("3 months %s", threeMonthsPrice);
    }

    private String getMonthPriceText() {
        String unformatted = Notificator.isDiscountActive(getActivity()) ? DictionaryManager.getInstance(getActivity()).getNonaryPath() :
                DictionaryManager.getInstance(getActivity()).getQuaternaryPath();

        String monthPrice = BillingManager.getFormattedPrice(unformatted);

        if (monthPrice == null) {
            return null;
        }

        return String.format("1 month %s", monthPrice);
    }

    /**
     * Leaves only the spinner visible while prices load; showPriceViews reverses this.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        discountText.setVisibility(View.GONE);
        discountButtonText.setVisibility(View.GONE);
        buyYearlyButton.setVisibility(View.GONE);
        buyThreeMonthsButton.setVisibility(View.GONE);
        buyMonthlyButton.setVisibility(View.GONE);
        discountBadge.setVisibility(View.GONE);
    }

    private void trackBuyEvent() {
        AnalyticsHelper.logSimpleEvent(getActivity(), BuyFragment.clickEventName(comesFrom));
    }

    private void queryProducts() {

        // The buttons stay hidden until showPrices succeeds, so no purchase can start before
        // prices are known.
        showProgress();

        // Prices are requested off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Attaches a Looper to this worker thread before the billing request runs on it.
                Looper.prepare();
                // The fragment may have lost its activity before the thread runs; in that case the
                // request is skipped.
                if (getActivity() != null) {
                    BillingManager.requestPrices(getActivity(), SubscriptionFragment.this);
                }
            }
        }).start();

    }

    private void showPrices() {
        String perYearText = getPerYearPriceText();
        String threeMonthsText = getThreeMonthsPriceText();
        String monthText = getMonthPriceText();

        // All three texts are required. If any is missing, the spinner stays and the buttons stay
        // hidden until a later onPriceLoaded finds all three.
        if (perYearText == null || threeMonthsText == null || monthText == null) {
            return;
        }

        showPriceViews();

        // The same yearly text appears in two places: the discount label and the caption on the
        // yearly button.
        discountText.setText(perYearText, TextView.BufferType.SPANNABLE);
        discountButtonText.setText(perYearText, TextView.BufferType.SPANNABLE);
        buyThreeMonthsButton.setText(threeMonthsText, TextView.BufferType.SPANNABLE);
        buyMonthlyButton.setText(monthText, TextView.BufferType.SPANNABLE);

        buyYearlyButton.setOnClickListener(this);
        buyThreeMonthsButton.setOnClickListener(this);
        buyMonthlyButton.setOnClickListener(this);
    }

    private void showPriceViews() {
        // Only shows the badge and never hides it; hiding is left to showProgress.
        if (Notificator.isDiscountActive(getActivity())) {
            discountBadge.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountText.setVisibility(View.VISIBLE);
        discountButtonText.setVisibility(View.VISIBLE);
        buyYearlyButton.setVisibility(View.VISIBLE);
        buyThreeMonthsButton.setVisibility(View.VISIBLE);
        buyMonthlyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPriceLoaded(final String productType) {
        // Arrives from the billing thread. It is ignored when there is no activity or the fragment
        // is not attached.
        if (getActivity() != null)

            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can detach between posting this
                        // runnable and running it. The activity is still forwarded the event
                        // either way.
                        if (isAdded()) {
                            showPrices();
                        }

                        if (getActivity() instanceof BillingManager.BillingListener) {
                            ((BillingManager.BillingListener) getActivity()).onPriceLoaded(productType);
                        }
                    }
                });
            }
    }

    @Override
    public void onProductPurchased(String productId) {
        //do nothing
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.subscription_triple;
    }

    @Override
    public void onClick(View v) {
        // Every branch ends in the dismiss below. A buy click first sets purchaseClicked and
        // starts the purchase, so onDismiss does not log a close.
        if (v == closeButton) {
            dismiss();
        } else if (v == buyYearlyButton) {
            onYearlyClick(buyYearlyButton);
        } else if (v == buyThreeMonthsButton) {
            onOneTimeClick(buyThreeMonthsButton);
        } else if (v == buyMonthlyButton) {
            onMonthlyClick(buyMonthlyButton);
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this argument comesFrom stays null, and the event-name helpers receive null.
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentBuyView = super.onCreateView(inflater, container, savedInstanceState);

        closeButton = (ImageView) fragmentBuyView.findViewById(R.id.imageClose);
        discountBadge = (ImageView) fragmentBuyView.findViewById(R.id.off_50);
        title = (TextView) fragmentBuyView.findViewById(R.id.title);
        discountText = (TextView) fragmentBuyView.findViewById(R.id.textDiscount);
        buyYearlyButton = (Button) fragmentBuyView.findViewById(R.id.buy_button);
        discountButtonText = (TextView) fragmentBuyView.findViewById(R.id.textButtonDiscount);
        buyThreeMonthsButton = (Button) fragmentBuyView.findViewById(R.id.buy_button_three_months);
        buyMonthlyButton = (Button) fragmentBuyView.findViewById(R.id.buy_button_month);
        progressBar = (ProgressBar) fragmentBuyView.findViewById(R.id.progressPrice);


        closeButton.setOnClickListener(this);
        buyYearlyButton.setOnClickListener(this);
        buyThreeMonthsButton.setOnClickListener(this);
        buyMonthlyButton.setOnClickListener(this);

        // Reset whenever the view is created, so a recreated dialog starts as not purchased.
        purchaseClicked = false;

        return fragmentBuyView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only a close without a buy click counts as a close event.
        if (!purchaseClicked) {
            AnalyticsHelper.logSimpleEvent(getActivity(), BuyFragment.closeEventName(comesFrom));
        }

        // Sets the shown flag on the first dismissal only; later dismissals find it already true.
        if (!PurchaseUtils.wasBuyScreenShown(getActivity())) {
            PurchaseUtils.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the billing flow shows the spinner again and
        // refetches prices.
        queryProducts();
    }
}
