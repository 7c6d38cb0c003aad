package com.fenlerel.billing;

/**
 * A stand-in for the billing library's record of purchases (not served). It holds, for this
 * process, whether the purchase was restored and whether the product is bought; both start
 * false (unpaid).
 */
public class BillingPreferences {
    private static volatile boolean restored;
    private static volatile boolean purchased;

    public static void setRestored(boolean value) {
        restored = value;
    }

    public static boolean isRestored() {
        return restored;
    }

    public static void setPurchased(boolean value) {
        purchased = value;
    }

    public static boolean isPurchased() {
        return purchased;
    }
}
