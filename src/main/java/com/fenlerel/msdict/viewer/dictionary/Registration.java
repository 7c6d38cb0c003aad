/*
 * Decides whether a dictionary product may be used and keeps the registration record on device
 * storage. RegistrationBase is extended with Android storage: state loads from the private file
 * ".reginfo" and falls back to a backup copy on external storage, and saveState writes both copies
 * when the record is dirty. isAllowed grants access for premium billing or an unlocked app before
 * asking the base entries and then the license manager. The device id is made once, from IMEI
 * digits, else Wi-Fi MAC digits, else two random numbers, and is saved so later calls return the
 * same value.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.config.ProductInfo;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Registration manager used to manage dictionary access.
 */
public class Registration extends RegistrationBase {
	Context appContext;
	
	/**
	 * Forwards onRegistrationChanged to onComplete, so implementers need supply only onComplete.
	 */
	public interface RegistrationListener extends com.fenlerel.msdict.viewer.dictionary.registration.RegistrationListener {
		public void onComplete();

		@Override
		default void onRegistrationChanged() {
			onComplete();
		}
	}
	
	protected Registration(Context appContext) {
		// The trial length handed to the base comes from DictionaryManager's default version.
		super(ProductInfo.PRODUCT_ID, DictionaryManager.getInstance(appContext).getDefaultVersion());
		this.appContext = appContext.getApplicationContext();
		loadState();
	}
	
	protected static Registration instance = null;
	/**
	 * Lazily made singleton; the context given on the first call is the one kept.
	 */
	public static Registration getInstance(Context appContext) {
		if (instance == null) {
			instance = new Registration(appContext);
			instance.loadState();
		}
		return instance;
	}
	
	/**
	 * Builds a fresh Registration, which loads saved state, so it returns the stored id or
	 * generates and saves a new one.
	 */
	public static String readDeviceId(Context context) {
		Registration r = new Registration(context);
		return r.getDeviceId();
	}
	
	/**
	 * Keeps decimal digits only, e.g. "01:23:ab" becomes "0123".
	 */
	private static String digitsOnly(String s){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The backup sits in a hidden directory under the external storage root and is named by the
	 * app's version code, so each version code has its own copy.
	 */
	static File getBackupFile(Context context) throws PackageManager.NameNotFoundException {
		File base = Environment.getExternalStorageDirectory();
		String path = "/Android/data/." + context.getPackageName();
		File pathdir = new File(base, path);
		pathdir.mkdirs();
		int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;		
		return new File(pathdir, String.valueOf(version));
	}
	
	/**
	 * Sources are tried in order: IMEI, then Wi-Fi MAC, then a random value.
	 */
	String generateDeviceId() {
		TelephonyManager telephonyManager = ((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			String imei = null;
			try {
				imei = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				// Android 10 and later keep the IMEI from apps
			}
			if (imei != null) {
				return digitsOnly(imei);
			}
		}
		
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			String mac = wifiManager.getConnectionInfo().getMacAddress();
			if (mac != null) {
				return digitsOnly(mac);
			}
		}
		
		// Gives a value like "1234-5678", each part from 0 to 65534; it differs every call, so
		// only the id saved by getDeviceId stays stable.
		Random r = new Random();
		// generate random
		String s = "";
		s += r.nextInt(0xFFFF);
		s += "-";
		s += r.nextInt(0xFFFF);
		return s;
	}
	
	@Override
	public boolean isAllowed(int productId, int editionId) {
		if (BillingManager.isPremium(appContext))
			return true;
		
		if (MSDictApp.isUnlocked(appContext))
			return true;
		
		// The base lookup may create a trial entry and mark the record dirty, which is why
		// saveState follows at once.
		boolean result = super.isAllowed(productId, editionId);
		saveState();
		if (!result) {
			LicenseManager manager = LicenseManager.getInstance();
			if (manager != null) {
				result = manager.isActivated();
			}
		}
		return result;
	}

	@Override
	public String getDeviceId() {
		String deviceId = super.getDeviceId();
		if (deviceId != null) {
			return deviceId;
		}
		
		// setDeviceId throws if an id is already set; this path calls it only when none is.
		deviceId = generateDeviceId();
		super.setDeviceId(deviceId);
		saveState();
		
		return deviceId;
	}

	/**
	 * Each source is tried in turn and any failure falls through silently; if both fail the state
	 * stays as it was.
	 */
	protected void loadState() {
		try {
			FileInputStream fis = appContext.openFileInput(".reginfo");
			load(fis);
			fis.close();
			return;
		} catch (IOException e) {
		}
		
		try {
			FileInputStream fis = new FileInputStream(getBackupFile(appContext));
			load(fis);
			fis.close();
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * The dirty check is made once, so the backup is still written after save clears the flag;
	 * write errors are ignored.
	 */
	public void saveState() {
		if (isDirty()) {
			try {
				FileOutputStream fos = appContext.openFileOutput(".reginfo", Context.MODE_PRIVATE);
				try {
					save(fos);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
			}
			
			try {
				FileOutputStream fos = new FileOutputStream(getBackupFile(appContext));
				try {
					save(fos);
				} finally {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The days left of the trial, as getLicenseDays counts them.
	 */
	public int getTrialDaysLeft() {
		return getLicenseDays();
	}

	/**
	 * Whether the product with this id and edition is registered.
	 */
	public boolean isRegistered(int productId, int editionId) {
		return isAllowed(productId, editionId);
	}

	/**
	 * The number of registered dictionaries.
	 */
	public int getDictionaryCount() {
		int count = 0;
		for (int i = 0; i < entries.size(); ++i) {
			if (((RegistrationEntry) entries.elementAt(i)).valid)
				count++;
		}
		return count;
	}

	/**
	 * Online search always gives 365; without a license manager the default version value is
	 * returned, the same value used as trial days.
	 */
	public int getLicenseDays() {
		if (DictionaryManager.getInstance(appContext).isSearchOnline()){
			return 365;
		}
		LicenseManager manager = LicenseManager.getInstance();
		if (manager != null) {
			return manager.checkRemaining();
		}
		else {
			return DictionaryManager.getInstance(appContext).getDefaultVersion();
		}
	}
}
