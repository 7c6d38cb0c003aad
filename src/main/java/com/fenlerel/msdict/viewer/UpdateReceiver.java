/*
 * Handles two package broadcasts. After this app is updated, it refreshes remote config, then
 * reschedules notifications and runs the app's update handling. On a package removal, it makes
 * this app the tap-to-translate dictionary when no target package is set.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

public class UpdateReceiver extends BroadcastReceiver {

	public static void updateDictionary(Context context, String sourcePackage){
		// Only fills an empty choice; a package that is already selected is never overwritten.
		if (!hasDictionary(context)){
			TapToTranslatePrefs.getInstance().setTargetPackage(sourcePackage, true, context);
			AnalyticsHelper.logSimpleEvent(context, "TTT_Settings_Dict_Changed");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				TTTReceiver.notifySelectedPackage(context, sourcePackage );
			}
			else {
				TTTProvider.queryOthers(context, sourcePackage);
			}
			MSDictApp.updateTapToTranslate(context);
		}
	}

	public static boolean hasDictionary(Context context){
		// initialize runs first so that getInstance has state to read.
		TapToTranslatePrefs.initialize(context);
		return TapToTranslatePrefs.getInstance().getTargetPackage() != null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())){
			FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			remoteConfig.setDefaults(R.xml.default_config);
			// Notifications and update handling run only after a successful fetch; if the fetch
			// fails, neither happens.
			remoteConfig.fetch().addOnSuccessListener(new OnSuccessListener(){
				@Override
				public void onSuccess(Object o) {
					remoteConfig.activateFetched();
					Notificator.scheduleNotifications(context);
					MSDictApp.onAppUpdated(context);
				}
			});

		}
		else if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
			// The removed package is not inspected: any removal broadcast offers this app's own
			// package as the target.
			String sourcePackage = context.getPackageName();
			updateDictionary(context, sourcePackage);
		}
	}	
}
