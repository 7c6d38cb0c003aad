/*
 * Answers an ordered dictionary-enumeration broadcast by appending this app's dictionaries to
 * three lists kept in the broadcast's result extras, so each receiver in the chain adds to what
 * earlier ones stored. The lists run parallel by index: dictionary path as id, display name and
 * package name. It also publishes this app's article preview service under a key built from the
 * package name.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;

public class DictionaryEnumerationHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS".equals(action)) {
            DictionaryManager dictManager = DictionaryManager.getInstance(context);
            DictionaryInfo[] dictInfos = dictManager.getDictionaries();
            // A null array adds nothing, not even the preview service.
            if (dictInfos != null) {
                // Identify this app
                String appPackageName = context.getPackageName();

                String toolName;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackageName, 0);

                    // The app's label is the base of every display name; if the package cannot be
                    // found, nothing is added.
                    toolName = appInfo.loadLabel(packageManager).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                // true creates the bundle if no earlier receiver made one, so earlier results are
                // kept.
                Bundle resultExtras = getResultExtras(true);
                ArrayList<String> dictIds = resultExtras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS");
                ArrayList<String> dictNames = resultExtras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES");
                ArrayList<String> dictPackages = resultExtras.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES");

                // Missing lists are created and put into the bundle first; the adds below then go
                // into the same list objects the bundle holds.
                if (dictIds == null) {
                    dictIds = new ArrayList<String>(dictInfos.length);
                    resultExtras.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS", dictIds);
                }
                if (dictNames == null) {
                    dictNames = new ArrayList<String>(dictInfos.length);
                    resultExtras.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES", dictNames);
                }
                if (dictPackages == null) {
                    dictPackages = new ArrayList<String>(dictInfos.length);
                    resultExtras.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES", dictPackages);
                }

                // Publish the article preview service of this app
                ComponentName service = new ComponentName(context, ArticlePreviewService.class);
                resultExtras.putParcelable(appPackageName + ".preview-service", service);

                // Add extra information
                if (dictInfos.length == 1) {
                    DictionaryInfo dictInfo = dictInfos[0];

                    dictIds.add(dictInfo.getPath());
                    dictNames.add(toolName);
                    dictPackages.add(appPackageName);
                } else {
                    for (DictionaryInfo dictInfo : dictInfos) {
                        String dictId = dictInfo.getPath();
                        String dictDesc = toolName + " (" + dictInfo.getName() + ")";
                        dictIds.add(dictId);
                        dictNames.add(dictDesc);
                        dictPackages.add(appPackageName);
                    }
                }
            }
        }
    }
}
