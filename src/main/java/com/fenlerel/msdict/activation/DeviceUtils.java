package com.fenlerel.msdict.activation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

/**
 * Facts about the device: network, permissions, installed packages, the app's version and
 * install time.
 */
public class DeviceUtils {

    /** The network state seen by the last isConnectionRestored call; null before the first. */
    private static Boolean lastOnline = null;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    /** True when the last call saw no network and there is one now. */
    public static synchronized boolean isConnectionRestored(Context context) {
        boolean online = isOnline(context);
        boolean restored = lastOnline != null && !lastOnline && online;
        lastOnline = online;
        return restored;
    }

    /** Shared storage is writable: the permission is granted, or not needed from Android 10 on. */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Whole days since the app was first installed. */
    public static int getDaysSinceInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long elapsed = System.currentTimeMillis() - info.firstInstallTime;
            return (int) Math.max(0, elapsed / (24L * 60 * 60 * 1000));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /** Some app can show a web page. */
    public static boolean canOpenWebsite(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The Galaxy S8 family (its tall screen needs its own dialog layout). */
    public static boolean isGalaxyS8() {
        String model = Build.MODEL != null ? Build.MODEL : "";
        return model.startsWith("SM-G950") || model.startsWith("SM-G955") || model.startsWith("SC-02J")
                || model.startsWith("SCV36") || model.startsWith("SC-03J") || model.startsWith("SCV35");
    }
}
