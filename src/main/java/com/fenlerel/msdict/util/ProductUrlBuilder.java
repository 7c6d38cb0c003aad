package com.fenlerel.msdict.util;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * Web addresses of the product's pages.
 */
public class ProductUrlBuilder {

    /** The help page, told which app and language it serves. */
    public static String getHelpUrl(Context context) {
        return Uri.parse(context.getString(R.string.help_url)).buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build().toString();
    }
}
