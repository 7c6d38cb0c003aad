/*
 * Builds promotion text and in-app product ids from discount percentages held in Firebase Remote
 * Config. The bulk key is used on a bulk-discount day as reported by Notificator; otherwise the
 * persona key is used. getPromoSku derives a product name from the package name and appends the
 * discount to form the sku.
 */
package com.fenlerel.msdict.util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;

public class PromoDiscount {
    public static final String TAG = "com.fenlerel.msdict.d.e";

    public static String getPromoDiscount(Context context) {
        String discount;
        if (Notificator.isBulkDiscountDay(context, LicenseManager.today())) {
            discount = FirebaseRemoteConfig.getInstance().getString("bulk_notification_discount");
        }
        else {
            discount = FirebaseRemoteConfig.getInstance().getString("persona_notification_discount");
        }
        return discount;
    }

    // Builds the promo in-app product id for the given discount.
    private static String getPromoSku(Context context, String discount) {
        // Strips the app package prefix, leaving the product name. Example: product "abc", prefix
        // "p_", suffix "_s" and discount "30" give "p_abc_s30".
        String product = context.getPackageName().replace(context.getString(R.string.app_package_prefix), "");
        String prefix = context.getString(R.string.in_app_prefix);
        String suffix = context.getString(R.string.in_app_suffix_promo);
        // One product-name prefix is shortened before use, and one product family gets no promo
        // suffix.
        if (product.startsWith("houghtonmifflinharcourt")) {
            product = product.replace("houghtonmifflinharcourt", "hmh");
        }
        String sku = product.startsWith("mcgrawhill") ? prefix + product : prefix + product + suffix;
        return sku + discount;
    }

    public static String buildDiscountMessage(final Context context, boolean now) {
        String discountText = "";
        // The text stays empty when no discount is available or building it throws. Example:
        // discount "25" with now true gives "GET 25% off now!".
        if (Notificator.isDiscountAvailable(context)) {
            try {
                discountText = "GET " + getPromoDiscount(context) + "% off";
                discountText += now ? " now!" : "!";
            } catch (Exception e) {
                Log.e(TAG, "Cannot parse discount.");
            }
        }
        return discountText;
    }

    public static String getBulkDiscountMessage(Context context) {
        // Returns the promo sku for the bulk discount, not display text.
        return getPromoSku(context, FirebaseRemoteConfig.getInstance().getString("bulk_notification_discount"));
    }

    public static String getPersonaDiscountMessage(Context context) {
        // Returns the promo sku for the persona discount.
        return getPromoSku(context, FirebaseRemoteConfig.getInstance().getString("persona_notification_discount"));
    }
}
