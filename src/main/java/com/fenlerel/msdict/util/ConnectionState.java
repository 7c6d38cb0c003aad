package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.activation.DeviceUtils;

/**
 * Whether the device is online, and whether it came back online since the last look.
 */
public class ConnectionState {

    public static boolean isNetworkConnected(Context context) {
        return DeviceUtils.isOnline(context);
    }

    public static boolean isConnected(Context context) {
        return DeviceUtils.isOnline(context);
    }

    /** True when the connection was restored since the last check. */
    public static boolean refreshConnection(Context context) {
        return DeviceUtils.isConnectionRestored(context);
    }
}
