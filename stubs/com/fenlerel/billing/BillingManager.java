package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the store billing library behind com.fenlerel.billing (not served). There is
 * no store here: billing is unavailable, nothing is bought and no product has a price. Price
 * requests report a billing error, a purchase request fails with IllegalStateException, and no
 * purchase callback is ever made. Only a test's own call (setPrice, or
 * BillingPreferences.setPurchased) puts a price or a purchase in place.
 */
public class BillingManager {

    /** The products the app sells. */
    public enum ProductType {
        OneTime,
        SubscriptionMonthly,
        SubscriptionThreeMonths,
        SubscriptionYearly,
        SubscriptionYearly20
    }

    /**
     * Billing events. Every method has an empty default, so each listener overrides only the
     * events it handles.
     */
    public interface BillingListener {
        /** A product was bought (or restored); productId names it. */
        default void onProductPurchased(String productId) {
        }

        /** The kind of purchase that was made: "one-time" or a subscription. */
        default void onPurchaseType(String purchaseType) {
        }

        /** Prices are known; the argument names the product or price loaded. */
        default void onPriceLoaded(String productId) {
        }

        default void onBillingError(String error) {
        }
    }

    private static final String UNAVAILABLE = "Billing is not available on this device.";

    private static BillingManager instance;
    private static final Map<String, ProductPrice> pricesBySku = new HashMap<>();
    private static final Map<ProductType, ProductPrice> pricesByType = new HashMap<>();

    private BillingListener listener;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /** Connects the listener; with no store there is nothing to restore. */
    public static void setup(Activity activity, BillingListener listener) {
        getInstance().listener = listener;
    }

    public static boolean isAvailable(Context context) {
        return false;
    }

    public static boolean isBillingAvailable(Context context) {
        return isAvailable(context);
    }

    public static boolean isPurchased(Context context) {
        return BillingPreferences.isPurchased();
    }

    public static boolean hasPurchased(Context context) {
        return isPurchased(context);
    }

    public static boolean isPremium(Context context) {
        return isPurchased(context);
    }

    public static boolean isPremiumPurchased(Context context) {
        return isPurchased(context);
    }

    /**
     * Asks the store for prices. Each price known reaches listener.onPriceLoaded(sku); with none
     * known the store's answer is a billing error.
     */
    public static void loadPrices(Activity activity, BillingListener listener) {
        Map<String, ProductPrice> known;
        synchronized (BillingManager.class) {
            known = new HashMap<>(pricesBySku);
        }
        if (known.isEmpty()) {
            listener.onBillingError(UNAVAILABLE);
            return;
        }
        for (String sku : known.keySet()) {
            listener.onPriceLoaded(sku);
        }
    }

    public static void requestPrice(Activity activity, BillingListener listener) {
        loadPrices(activity, listener);
    }

    public static void requestPrices(Activity activity, BillingListener listener) {
        loadPrices(activity, listener);
    }

    public static synchronized boolean arePricesLoaded() {
        return !pricesBySku.isEmpty();
    }

    public static synchronized ProductPrice getProductPrice(String sku) {
        return sku != null ? pricesBySku.get(sku) : null;
    }

    /** The one-time product's price. */
    public static synchronized ProductPrice getProductPrice() {
        return pricesByType.get(ProductType.OneTime);
    }

    public static String getFormattedPrice(String sku) {
        ProductPrice price = getProductPrice(sku);
        return price != null ? price.getPriceText() : null;
    }

    public static String getRegularPrice(String sku) {
        return getFormattedPrice(sku);
    }

    public static String getDisplayPrice() {
        ProductPrice price = getProductPrice();
        return price != null ? price.getPriceText() : null;
    }

    public static String getPrice() {
        return getDisplayPrice();
    }

    /** The store offers no discounted product. */
    public static String getDiscountedPrice() {
        return null;
    }

    public static void purchase(Activity activity, boolean trialExpired, BillingListener listener) {
        purchase(activity, trialExpired, listener, ProductType.OneTime);
    }

    /** With no store a purchase cannot start. */
    public static void purchase(Activity activity, boolean trialExpired, BillingListener listener, ProductType productType) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    /** No purchase flow is ever started, so no result belongs to billing. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For tests: puts a price for one product in the store. */
    public static synchronized void setPrice(ProductType type, ProductPrice price) {
        pricesByType.put(type, price);
        pricesBySku.put(price.getSku(), price);
    }

    /** For tests: empties the store again. */
    public static synchronized void reset() {
        pricesByType.clear();
        pricesBySku.clear();
        BillingPreferences.setPurchased(false);
        BillingPreferences.setRestored(false);
    }
}
