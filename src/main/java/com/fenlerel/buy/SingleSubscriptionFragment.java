/*
 * Offers one yearly subscription in a BaseDialogFragment that uses the subscription_single layout.
 * Each onResume shows a loading bar and calls BillingManager.loadPrices on a worker thread with
 * this fragment as listener. onPriceLoaded moves to the UI thread and picks the promo product
 * during a discount, or the getTertiaryPath product otherwise. It shows that price in both text
 * views and reveals the buttons. A buy click logs a click event and starts the yearly purchase on
 * the host. onDismiss logs a close event unless buy was clicked and marks the buy screen as shown.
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
import com.fenlerel.billing.ProductPrice;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class SingleSubscriptionFragment extends BaseDialogFragment implements
                                                                  View.OnClickListener, BillingManager.BillingListener {

    public final static String TAG = SingleSubscriptionFragment.class.getCanonicalName();

    private Button buyButton;
    private TextView discountText;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private ImageView discountBadge;
    private TextView  discountButtonText;

    /**
     * Set by a buy click so onDismiss skips the close event; reset in onCreateView.
     */
    private boolean purchased;

    private DictionaryManager appSettings;

    /**
     * Value of the "comes-from" argument, or null; used in the analytics event names.
     */
    private String comesFrom;

    private void onBuyYearlyClicked(View buyButton) {
        // Set before the purchase starts, so the dismiss that follows in onClick logs no close
        // event.
        purchased = true;
        sendTrackingEvent();
        startPurchase(BillingManager.ProductType.SubscriptionYearly20);
    }

    private void startPurchase(BillingManager.ProductType product){
        // Requires a host that implements the billing listener, else an IllegalStateException is
        // thrown; the purchase is started on the host as a PurchaseActivity.
        if (getActivity() instanceof BillingManager.BillingListener) {
            ((PurchaseActivity) getActivity()).purchaseDictionaries(product);
        } else {
            throw new IllegalStateException("BuyFragment must be called from activity that " +
                    "implements BillingUtils.BillingListener.");
        }
    }

    private void showPrice(ProductPrice price) {
        String stringPrice = price.getPriceText();

        // The localized per-year template receives the product's price text; the same string goes
        // into both discount text views.
        String dictMainPrice = String.format(getString(R.string.price_then_per_year), stringPrice);

        showButtons();

        discountText.setText(dictMainPrice, TextView.BufferType.SPANNABLE);
        discountButtonText.setText(dictMainPrice, TextView.BufferType.SPANNABLE);
        buyButton.setOnClickListener(this);
    }

    private ProductPrice getProduct() {

        String productId = Notificator.isDiscountActive(getActivity()) ? appSettings.getPromoProductId()
                : appSettings.getTertiaryPath();

        // May be null when no price is known for that id; onPriceLoaded then leaves the loading
        // state in place.
        return BillingManager.getProductPrice(productId);
    }

    // temporarily hide buttons - show loading bar instead
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        discountText.setVisibility(View.GONE);
        discountButtonText.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        // The badge is hidden too, so showButtons shows it again only during a discount.
        discountBadge.setVisibility(View.GONE);
    }

    private void sendTrackingEvent() {
        AnalyticsHelper.logSimpleEvent(getActivity(),
                BuyFragment.clickEventName(comesFrom));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.subscription_single;
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            dismiss();
        } else if (view == buyButton) {
            onBuyYearlyClicked(buyButton);
        }

        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null &&
                getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }

        appSettings = DictionaryManager.getInstance(getActivity());
    }

    private void loadProducts(){
        showLoading();
        new Thread(new Runnable()
        {
            public void run()
            {
                // Prepares a Looper for the worker thread; without loop() the thread ends once
                // loadPrices returns.
                Looper.prepare();
                if (getActivity() != null) {
                    com.fenlerel.billing.BillingManager.loadPrices(getActivity(), SingleSubscriptionFragment.this);
                }
            }
        }).start();
    }

    private void showButtons() {
        if (com.fenlerel.msdict.notifications.Notificator.isDiscountActive(getActivity())) {
            discountBadge.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountText.setVisibility(View.VISIBLE);
        discountButtonText.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPriceLoaded(final String string) {
        // The callback may come after detachment, so views are touched only through runOnUiThread
        // and only while the fragment is added.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isAdded()) {
                    ProductPrice p = getProduct();
                    if (p != null)
                        showPrice(p);
                }
                // The host also receives the price when it implements the listener.
                if (getActivity() instanceof BillingManager.BillingListener) {
                    ((BillingManager.BillingListener) getActivity()).onPriceLoaded(string);
                }
            }
        });
    }

    @Override
    public void onBillingError(String error) {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        closeButton = (ImageView) view.findViewById(R.id.imageClose);
        discountBadge = (ImageView) view.findViewById(R.id.off_50);
        discountText = (TextView) view.findViewById(R.id.textDiscount);
        buyButton = (Button) view.findViewById(R.id.buy_button);
        discountButtonText = (TextView) view.findViewById(R.id.textButtonDiscount);
        progressBar = (ProgressBar) view.findViewById(R.id.progressPrice);

        // Both buttons route to onClick; showPrice sets the buy button's listener again later.
        closeButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);

        // Each new view starts as not purchased.
        purchased = false;
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (!purchased) {
            AnalyticsHelper.logSimpleEvent(getActivity(),
                    BuyFragment.closeEventName(comesFrom));
        }

        // The shown flag is written only the first time.
        if (!PurchaseUtils.wasBuyScreenShown(getActivity())) {
            PurchaseUtils.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prices are reloaded on every resume, starting from the loading state.
        loadProducts();
    }
}
