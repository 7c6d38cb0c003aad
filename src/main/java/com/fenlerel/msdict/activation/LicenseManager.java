/*
 * Tracks whether the app runs a counted trial or is activated, and keeps that state as an
 * encrypted record in a private file and in hidden copies on shared storage. One instance is built
 * once the dictionary is loaded. Its constructor runs refresh, which sets up the cipher, loads
 * stored state or takes it from an id store, fills in device and serial ids, settles a pending
 * device change and saves. Voucher activations are rechecked on a VoucherVerifier thread, whose
 * CheckListener writes the result back under the same lock. checkRemaining and consumeDays turn
 * stored day numbers into days left, and a clock set backward also costs trial days.
 */
package com.fenlerel.msdict.activation;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore.PageLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenseManager {
	/**
	 * Values of activationType are none, device-bound code, 13-digit voucher checked at the
	 * server, code from the bundled id store, and subscription found while online. Only
	 * ACTIVATION_UNKNOWN leaves activationCode out of the stored record.
	 */
	private final int ACTIVATION_UNKNOWN = 0;
	private final int ACTIVATION_DEVICE = 1;
	private final int ACTIVATION_EXTERNAL = 2;
	private final int ACTIVATION_BUILTIN = 3;
	private final int ACTIVATION_SUBSCRIPTION = 4;
	/**
	 * setupCrypto hashes these bytes with MD5 to form the AES key for the stored record.
	 */
	private final String THE_SIGNATURE = "STORAGE_KEY_PLACEHOLDER";
	private static LicenseManager instance;
	/**
	 * Day number that checkRemaining counts the trial from. It becomes -1 once no days remain, and
	 * from then on checkRemaining always yields 0.
	 */
	private int expiryDay;
	/**
	 * Day on which consumeDays last ran. A value of 0 means unset, and refresh replaces it with
	 * today.
	 */
	private int lastDay;
	private int startDay;
	private boolean activated;
	private String deviceId;
	/**
	 * Days left as last recorded by consumeDays, which only ever lowers it.
	 */
	private int remaining;
	private int counter;
	private int maxCount;
	private int maxSeats;
	private int initialDays;
	private int initialCount;
	private String activationCode;
	private int activationType;
	private int ticks;
	private boolean flagged;
	private WeakReference<Context> contextRef;
	private SecretKeySpec keySpec;
	private Cipher cipher;
	private String dirName;
	/**
	 * Format level of the stored record. readState reads the optional fields according to it, and
	 * writeState always writes 3. A level below 1 makes updateTrialFlag force a device id check.
	 */
	private int mode = 3;
	/**
	 * pending asks refresh to compare the stored device id with a fresh one. pendingDeviceId holds
	 * the new id while a voucher's server check decides whether to adopt it.
	 */
	private boolean pending = false;
	private String pendingDeviceId = null;
	private long lastCheckMillis = 0;
	private String serialNumber = null;
	private String userToken = null;
	
	/**
	 * A callback interface for knowing when our one-time initialization has completed.
	 */
	public static interface Callback {
		void onReady();
	}
	
	/**
	 * Callbacks waiting for the instance. create runs and clears them once, and initialize only
	 * adds one when it is about to call create.
	 */
	public static List<Callback> callbacks = new ArrayList<LicenseManager.Callback>();
	
	/**
	 * Handles the result of the background voucher check. When the context is still live, it
	 * adopts any pending device id, and a nonzero certID revokes the activation. It then records
	 * the check time and saves. An error changes nothing, so isCheckDue still reports the check as
	 * due.
	 */
	class CheckListener implements Listener {
		@Override
		public void onResult(int certID) {
			synchronized (LicenseManager.this) {
				Context context = contextRef.get();
				if (context != null) {
					if (pendingDeviceId != null) {
						deviceId = pendingDeviceId;
						pending = false;
						pendingDeviceId = null;
					}
					if (certID != 0) {
						activationType = ACTIVATION_UNKNOWN;
						activationCode = null;
						activated = false;
					}
					lastCheckMillis = System.currentTimeMillis();
					saveState(context);
				}
			}
		}

		@Override
		public void onError(Throwable t) {
		}
	}
	
	/**
	 * Stores the limits and runs refresh, so the instance is loaded and saved before create hands
	 * it out. remaining starts at the trial length until a stored record replaces it.
	 */
	private LicenseManager(Context context, int defaultDays, short defaultMax, short maxSeats, short defaultCount) 
    {
        contextRef = new WeakReference<Context>(context);
        this.initialDays = defaultDays;
		this.lastDay = 0;
		this.remaining = defaultDays;
        this.maxCount = defaultMax;
        this.maxSeats = maxSeats;
        this.initialCount = defaultCount;
        refresh(defaultMax, maxSeats, defaultCount);
    }
    /**
     * Reconciles the newly computed days left with the stored count and returns the smaller one.
     * Example: with remaining 7, restant 5 and today 100, remaining becomes 5. With remaining 7,
     * restant 10, lastDay 98 and today 100, remaining drops by 2 to 5. If today is before lastDay,
     * one day is taken off. A value of 0 is returned unchanged, and a negative value becomes 0
     * without saving.
     */
    private int consumeDays(int restant) {
		synchronized (this) {
			int today = today();
			if (restant > 0) {
				if (today < lastDay) {
					restant = --remaining;
				} else if (restant <= remaining) {
					remaining = restant;
				} else {
					if (today != lastDay) {
						remaining -= (today - lastDay);
					}
					restant = remaining;
				}
				lastDay = today;
				Context context = contextRef.get();
				if (context != null)
					saveState(context);
			} else if (restant < 0) {
				restant = 0;
			}
		}
		return restant;
	}
	public static LicenseManager getInstance() {
		return instance;
	}
	/**
	 * Example: with a storage path of "/sdcard", the result is "/sdcard/" + dirName + "/.nomedia".
	 */
	private final File getStorageFile(Context context, String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		File file = new File(path + this.dirName + "/.nomedia");
		return file;
	}
	public static void initialize(Context context) {
		initialize(context, (Callback)null);
	}

    /**
     * Creates the single instance and notifies the waiting callbacks.
     */
	public static void create(Context context, int days, short pageIndexPairs, short pageCount, short lang) {
		// Only the first call builds the instance, so later calls and their arguments are ignored.
		// The queued callbacks run on this thread after construction.
		if (instance == null) {
			instance = new LicenseManager(context.getApplicationContext(), days, pageIndexPairs, pageCount, lang);
			if (callbacks.size() > 0) {
				for (Callback cb : callbacks) {
					cb.onReady();
				}
				callbacks.clear();				
			}
		}
	}
	
	/**
	 * Takes the limits from the loaded dictionary, with the page layout replacing two of them, and
	 * passes them to create by position. getDefaultVersion becomes the trial days, the index count
	 * or page index becomes maxCount, the max index or page count becomes maxSeats, and 7 the
	 * initial count. If the dictionary is still not loaded after reloadFirst, no instance is made
	 * and the callback is not queued.
	 */
	public static void initialize(Context context, Callback callback) {
		if (getInstance() == null) {
			DictionaryManager dictionaryManagerInst = DictionaryManager.getInstance(context);
			if (!dictionaryManagerInst.isLoaded()) {
				dictionaryManagerInst.reloadFirst();
			}
			if (dictionaryManagerInst.isLoaded()) {
				int pageCount = dictionaryManagerInst.getIndexCount();
				int defaultDays = dictionaryManagerInst.getMaxIndex();
				int defaultMax = dictionaryManagerInst.getDefaultVersion();
				PageLayout cbs = dictionaryManagerInst.getCallbacks();
				if (cbs != null) {
					pageCount = cbs.getPageIndex();
					defaultDays = cbs.getPageCount();
				}
				if (callback != null) {
					callbacks.add(callback);
				}
	            create(context, (short) defaultMax, (short) pageCount, (short) defaultDays, (short) 7);
			}
		}
	}

	/**
	 * Calls back at once when the manager exists, else once initialization has completed.
	 */
	public static void checkLicense(Context context, Callback callback) {
		// In both paths the callback runs on the calling thread before this returns, unless the
		// dictionary could not be loaded.
		if (getInstance() != null) {
			callback.onReady();
		} else {
			initialize(context, callback);
		}
	}

	/**
	 * Reads the activation state from a stream. If this is an encrypted storage the
	 * stream will be decrypted.
	 * 
	 * @param context
	 *            Context to use for resource access
	 * @param inputStream
	 *            A stream holding the stored activation state
	 */
	private void readState(Context context, FileInputStream inputStream) {
		InputStream inputDataStream = null;
		DataInputStream db = null;
		try {
			inputDataStream = inputStream;
			if (cipher != null)
			{
				try {
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
					inputDataStream = new CipherInputStream(inputStream, cipher);
				} catch (Throwable t) {
					inputDataStream = inputStream;
				}
			}
			db = new DataInputStream(inputDataStream);
			// Fields are read in the order writeState writes them. The activation code is present
			// only when the type is known.
			deviceId = db.readUTF();
			expiryDay = db.readInt();
			activated = db.readBoolean();
			activationType = db.readInt();
			if (activationType != ACTIVATION_UNKNOWN) {
				activationCode = db.readUTF();
			}
			// An older record may end after the counter. mode then stays 0, and only the fields
			// that level allows are read.
			boolean failed = false;
			counter = 0;
			try {
				counter = db.readInt();
			} catch (Throwable t) {
				failed = true;
			}
			mode = 0;
			if (!failed) {
				try {
					mode = db.readInt();
				} catch (Throwable t) {
				}
			}
			if (mode >= 1) {
				pending = db.readBoolean();
				lastCheckMillis = db.readLong();
			}
			if (mode >= 2) {
				serialNumber = db.readUTF();
			} else {
				// A record without a serial takes it from DeviceIdStore.resolveStableId.
				serialNumber = (String) DeviceIdStore.resolveStableId(context).first;
			}
			if (mode >= 3) {
				flagged = db.readBoolean();
				ticks = db.readInt();
			}
			// Each trailing field is optional. A record that ends early keeps the values already
			// in the fields, such as remaining from the constructor.
			try {
				startDay = db.readInt();
			} catch (Exception e) {
				// Nothing to be done on failure
			}
			try {
				lastDay = db.readInt();
			} catch (Exception e) {
				// Nothing to be done on failure
			}
			try {
				remaining = db.readInt();
			} catch (Exception e) {
				// Nothing to be done on failure
			}
			try {
				mode = db.readInt();
			} catch (Throwable t) {
			}
			try {
				userToken = db.readUTF();
			} catch (Exception e) {
				// Nothing to be done on failure
			}
		} catch (Throwable t) {
			// Any other failure, such as a truncated head, clears deviceId, which loadState treats
			// as no usable record.
			deviceId = null;
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (IOException e) {
				}
			}
			if (inputDataStream != inputStream && inputDataStream != null) {
				try {
					inputDataStream.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the state to a stream encrypting it if that has been configured.
	 */
	private void writeState(FileOutputStream outputStream) {
		// Writes every field at level 3, so a record read at an older level is upgraded on the
		// next save. Closing the DataOutputStream also closes the CipherOutputStream, which writes
		// the final block. If the cipher cannot be initialized, the record is written unencrypted.
		OutputStream outputDataStream = outputStream;
		DataOutputStream db = null;
		try {
			if (cipher != null)
			{
				try {
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					outputDataStream = new CipherOutputStream(outputStream, cipher);
				} catch (Throwable t) {
				}
			}
			db = new DataOutputStream(outputDataStream);
			db.writeUTF(deviceId);
			db.writeInt(expiryDay);
			db.writeBoolean(activated);
			db.writeInt(activationType);
			if (activationType != ACTIVATION_UNKNOWN) {
				db.writeUTF(activationCode);
			}
			db.writeInt(counter);
			// Format level. readState reads pending, the check time, the serial, the flag and
			// ticks only at levels 1 to 3.
			db.writeInt(3);
			db.writeBoolean(pending);
			db.writeLong(lastCheckMillis);
			db.writeUTF(serialNumber);
			db.writeBoolean(flagged);
			db.writeInt(ticks);
			db.writeInt(startDay);
			db.writeInt(lastDay);
			db.writeInt(remaining);
			// A failure writing the token, such as a null value, is ignored, and the close below
			// still flushes the fields before it.
			try {
				db.writeUTF(userToken);
			} catch (Exception e) {
				// Nothing to be done on failure
			}
			db.close();
			db = null;
		} catch (Throwable t) {
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Refreshes the activation state. Stored state is read, or new state is
	 * initialized. Then this manager tries to get activated if it has not been
	 * already.
	 */
	private void refresh(short maxWords, short minutes, short tabs)
	{
		synchronized (this)
		{
			Context context = contextRef.get();
			if (context != null)
			{
				// Must run first, because loadState needs dirName to find the shared copies and
				// the cipher to read them.
				setupCrypto(context);
				// Sources are tried in order: the stored record, then a subscription check while
				// online, then the bundled id store. The first one that succeeds sets initialized.
				boolean initialized = loadState(context);
				if (!initialized)
				{
					initialized = tryBundledLicense(context);
				}
				if (!initialized)
				{
					initialized = queryLicense(context, maxWords, minutes, tabs);
				}
				touchIfIdle(initialized);
				// The app version code is stored again on each refresh.
				counter = DeviceUtils.getVersionCode(contextRef.get());
				// With no source at all, a fresh trial starts today with a new device id.
				if (!initialized)
				{
					deviceId = computeDeviceId(context);
					expiryDay = today();
					lastDay = today();
					activated = false;
					flagged = false;
					activationType = ACTIVATION_UNKNOWN;
					activationCode = null;
					mode = 3;
					serialNumber = (String) DeviceIdStore.resolveStableId(context).first;
				}
				else
				{
					if (deviceId == null)
					{
						deviceId = computeDeviceId(context);
						mode = 3;
					}
					if (serialNumber == null)
					{
						serialNumber = (String) DeviceIdStore.resolveStableId(context).first;
					}
				}
				// Records without these day fields get today. startDay takes the trial day unless
				// the trial has run out (-1).
				if (lastDay == 0) {
					lastDay = today();
				}
				if (startDay == 0) {
					startDay = (expiryDay != -1)? expiryDay: today();
				}
				updateTrialFlag(context);
				// If the fresh device id matches the stored one, the check is cleared. Otherwise
				// only an activated voucher keeps the old id and leaves pendingDeviceId set, so
				// scheduleCheck asks the server and CheckListener adopts the new id. Every other
				// state adopts the new id at once.
				if (pending)
				{
					pendingDeviceId = computeDeviceId(context);
					if (pendingDeviceId.equals(deviceId))
					{
						pending = false;
						pendingDeviceId = null;
					}
					else
					{
						if (!activated || activationType != ACTIVATION_EXTERNAL)
						{
							deviceId = pendingDeviceId;
							pending = false;
							pendingDeviceId = null;
						}
					}
				}
				saveState(context);
				scheduleCheck(context);
			}
		}
	}
	private void touchIfIdle(boolean initialized) 
    {
        if (initialized && !activated && !flagged) 
        {
        	WeakReference<Context> contextRef = this.contextRef;
        }
    }
	/**
	 * Reads the id store that DeviceIdStore holds, keyed with the trial length. A valid entry
	 * becomes a built-in activation whose code is formatted by IdCodec, and an invalid one leaves
	 * the manager unactivated. In both cases the trial day is set to today, the store's product id
	 * becomes the serial, the store is cleared, and the method returns true.
	 */
	private boolean queryLicense(Context context, short maxSpells, short maxDefinition, short maxFavorites) {
		DeviceIdStore store = new DeviceIdStore(context);
		store.setKeys(IdCodec.FLAG_TWO, (short) initialDays);
		if (store.hasStoredId()) {
			store.select(maxSpells, maxDefinition, maxFavorites);
			store.verify();
			String code;
			if (store.isValid()) {
				code = IdCodec.formatId(store.getEntryData());
				activated = true;
				activationType = ACTIVATION_BUILTIN;
				activationCode = code;
			} else {
				activationType = ACTIVATION_UNKNOWN;
				activationCode = null;
				activated = false;
			}
			expiryDay = today();
			serialNumber = store.getProductId();
			store.clearStore();
			return true;
		}
		return false;
	}
	/**
	 * Accepts exactly 13 ASCII digits. For example, "1234567890123" passes, while a 12-digit
	 * string or one containing a space fails.
	 */
	public static boolean isValidKey(String key) {
		final int KEY_DIGITS = 13;
		if (key.length() != KEY_DIGITS) {
			return false;
		}
		for (int i = 0; i < KEY_DIGITS; i++) {
			char ch = key.charAt(i);
			if (ch < '0' || ch > '9') {
				return false;
			}
		}
		return true;
	}
	/**
	 * Whole days since the epoch in UTC. Example: 172800000 ms divided by 86400000 ms per day
	 * gives day 2.
	 */
	public static int today() {
		return (int) (System.currentTimeMillis() / 86400000L);
	}
	private void scheduleCheck(Context context) 
    {
        // Only voucher activations are rechecked, and only when a device change is pending or more
        // than a day has passed. The old id is sent only while a change is pending, together with
        // the current id and both limits. The listener takes the lock again when it reports.
        if (activated && activationType == ACTIVATION_EXTERNAL) 
        {
            // If the license needs verification at the server either because
            // we switched to another device or because it is time for a
            // check then schedule checking now.
            if (pendingDeviceId != null || isCheckDue()) 
            {
                VoucherVerifier thread = new VoucherVerifier(
                        context,
                        new CheckListener(),
                        activationCode,
                        getPendingDeviceId(),
                        getCurrentDeviceId(),
                        getMaxCount(),
                        getMaxSeats(),
                        true
                );
                thread.start();
            }
        }
    }
	private void updateTrialFlag(Context context) {
		// A record read without a format level gets pending set, so refresh recomputes and
		// compares the device id.
		if (mode < 1) {
			pending = true;
		}
	}
	/**
	 * Hashes the ASCII bytes with SHA-1 and encodes the 20-byte digest as Base64 with flags 10
	 * (URL_SAFE | NO_WRAP). The result is 28 characters with no '/' or line break, so it also
	 * works as a directory name.
	 */
	private String sha1Base64(String text) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			android.util.Log.e("MSDict", "Error initializing SHA1 message digest");
		}
		try {
			digest.update(text.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] data = digest.digest();
		return android.util.Base64.encodeToString(data, 10);
	}
	private void setupCrypto(Context context) {
		// The 16-byte MD5 digest gives an AES-128 key. If hashing fails, the raw bytes are used as
		// the key. If the cipher cannot be created it stays null, and records are read and written
		// unencrypted.
		dirName = "." + sha1Base64(context.getPackageName());
		byte[] key = THE_SIGNATURE.getBytes();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(key);
			SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");
			key = skc.getEncoded();
		} catch (Throwable t) {
		}
		keySpec = new SecretKeySpec(key, "AES");
		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		}
	}
	private boolean tryBundledLicense(Context context) {
		// Only checked while online. Finding a stored id is enough to activate as a subscription
		// with an empty code, and queryLicense is then not reached.
		if (DeviceUtils.isOnline(context)) {
			DeviceIdStore store = new DeviceIdStore(context);
			store.setKeys(IdCodec.FLAG_TWO, (short) initialDays);
			if (store.hasStoredId()) {
				activated = true;
				activationType = ACTIVATION_SUBSCRIPTION;
				activationCode = "";
				return true;
			}
		}
		return false;
	}
	/**
	 * Uses the first id it gets from the phone IMEI, the Wi-Fi MAC, Build.SERIAL or a random UUID,
	 * and hashes it with sha1Base64. A random UUID differs on every call, so the result only
	 * repeats when a hardware source answers.
	 */
	private String computeDeviceId(Context context) {
		String source = phoneImei(context);
		if (source == null) {
			source = macAddress(context);
		}
		if (source == null) {
			source = serialFromBuild(context);
		}
		if (source == null) {
			source = randomId(context);
		}
		android.util.Log.v("SerialNumber2", "Device Id is |" + source + "|");
		return sha1Base64(source);
	}
	private String randomId(Context context) {
		UUID uid = UUID.randomUUID();
		String str = uid.toString();
		return str;
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String serialFromBuild(Context context) {
		// Build.SERIAL exists only from API level 9.
		if (android.os.Build.VERSION.SDK_INT >= 9)
			return android.os.Build.SERIAL;
		return null;
	}
	private String macAddress(Context context) {
		// Returns null when there is no Wi-Fi service or no connection info.
		String id = null;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			try {
				android.util.Log.v("SerialNumber2", "Wifi manager found.");
				WifiInfo wi = wifi.getConnectionInfo();
				if (wi != null) {
					id = wi.getMacAddress();
					android.util.Log.v("SerialNumber2", "Mac address is |" + id + "|");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return id;
	}
	@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
	private String phoneImei(Context context) {
		// Devices without a phone radio report PHONE_TYPE_NONE and give null. Any thrown error,
		// such as a SecurityException when the permission is missing, also gives null.
		String id = null;
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyMgr != null) {
				int type = mTelephonyMgr.getPhoneType();
				if (type != TelephonyManager.PHONE_TYPE_NONE) {
					android.util.Log.v("SerialNumber2", "Device type is " + type);
					id = mTelephonyMgr.getDeviceId();
					android.util.Log.v("SerialNumber2", "Device id from phone is |" + id + "|");
				}
			}
		} catch (Throwable t) {
		}
		return id;
	}
	private boolean loadState(Context context) {
		// deviceId doubles as the success flag, because readState clears it on failure.
		deviceId = null;
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(".mssnDatabase2");
			readState(context, inputStream);
		} catch (FileNotFoundException e) {
		}
		if (deviceId == null) {
			// If the private file is missing or unreadable, each shared copy is tried until one
			// yields a device id.
			Iterator<String> it = StorageLocator.getStoragePaths(context, false).iterator();
			while (it.hasNext()) {
				String storagePath = it.next();
				File nomediaFile = getStorageFile(context, storagePath);
				if (nomediaFile.exists()) {
					inputStream = null;
					try {
						inputStream = new FileInputStream(nomediaFile);
						readState(context, inputStream);
					} catch (FileNotFoundException e) {
					}
					if (deviceId != null)
						break;
				}
			}
		}
		if (deviceId != null) {
			return true;
		}
		return false;
	}
	/**
	 * Saves the activation state to both private and shared storage.
	 * 
	 * @param context
	 *            Context to use for resource access
	 */
	private void saveState(Context context) {
		// Without a device id there is nothing worth storing. Failures at any location are
		// skipped.
		if (deviceId == null) {
			return;
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = context.openFileOutput(".mssnDatabase2", Context.MODE_PRIVATE);
			writeState(outputStream);
		} catch (FileNotFoundException e) {
		}
		Iterator<String> it = StorageLocator.getStoragePaths(context, false).iterator();
		while (it.hasNext()) {
			String storagePath = it.next();
			File nomediaFile = getStorageFile(context, storagePath);
			// Each shared location has its directory created and its old copy deleted before a new
			// one is written.
			nomediaFile.getParentFile().mkdirs();
			nomediaFile.delete();
			outputStream = null;
			try {
				outputStream = new FileOutputStream(nomediaFile);
				writeState(outputStream);
			} catch (FileNotFoundException e) {
			}
		}
	}
	private boolean isCheckDue() {
		long now = System.currentTimeMillis();
		// Uses the absolute difference, so a clock set back by more than a day also makes a check
		// due.
		return Math.abs(now - lastCheckMillis) > 86400000L;
	}
	/**
	 * Gets called to set the activation code (the voucher).
	 */
	public void setActivationCode(String activationCode) {
		// A 13-digit key becomes a voucher that is checked at the server, and any other code is
		// device-bound. Either way the manager is marked activated right away.
		synchronized (this) {
			this.activationCode = activationCode;
			if (isValidKey(activationCode)) {
				activationType = ACTIVATION_EXTERNAL;
			} else {
				activationType = ACTIVATION_DEVICE;
			}
			activated = true;
			Context context = contextRef.get();
			if (context != null)
				saveState(context);
		}
	}
	
	public void setUserToken(String userToken) {
		this.userToken = userToken;
		saveState(this.contextRef.get());
	}
	
	public boolean isFlagged() {
		return this.flagged;
	}
	
	public boolean isActivated() {
		synchronized (this) {
			return this.activated;
		}
	}
	public int getStartDay()
	{
		return this.startDay;
	}
	
	public int getDaysUsed()
	{
		// Example: startDay 100 and today 103 give 3.
		return today() - getStartDay();
	}
	
	public int checkRemaining() 
    {
        synchronized (this) 
        {
            Context context = contextRef.get();
            // While online search is in use, -1 is returned and no days are counted.
            DictionaryManager dictMgr = DictionaryManager.getInstance(context);
            if (dictMgr.isSearchOnline())
            {
            	return -1;
            }
            int today = today();
            int restant = 0;
            // Example: a trial length of 7, expiryDay 100 and today 103 give 4. A day before
            // expiryDay, which a clock set back would produce, gives 0.
            if (expiryDay >= 0 && today >= expiryDay)
            {
            	restant = initialDays - (today - expiryDay);
            }
            if (restant < 0)
            {
            	restant = 0;
            }
            // The first time the count reaches zero, expiryDay is set to -1 and saved, so later
            // calls stay at zero.
            if (restant == 0 && expiryDay != -1)
            {
                expiryDay = -1;
                context = contextRef.get();
                if (context != null)
                {
                    saveState(context);
                }
            }
            return consumeDays(restant);
        }
    }
	
	public boolean isExpired()
	{
		synchronized(this)
		{
			// An activated manager never expires. Otherwise this calls checkRemaining, which may
			// update and save the day count, and -1 from online search does not count as expired.
			return !activated && checkRemaining() == 0;
		}
	}

	public boolean isValid()
	{
		return !isExpired();
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public String getPendingDeviceId()
	{
		// While a device change is pending, returns the old stored id, and otherwise null.
		// VoucherVerifier gets it as the id to move away from.
		synchronized(this)
		{
			if (pendingDeviceId != null)
			{
				return deviceId;
			}
		}
		return null;
	}
	
	public String getCurrentDeviceId()
	{
		synchronized(this)
		{
			// Returns the new id while a change is pending, and otherwise the stored one.
			if (pendingDeviceId == null)
			{
				return deviceId;
			}
			return pendingDeviceId;
		}
	}

	public int getMaxCount() 
	{
		synchronized(this)
		{
			return maxCount;
		}
	}
	
	public int getMaxSeats() 
	{
		synchronized(this)
		{
			return maxSeats;
		}
	}
	
	public String getPredefinedKey() 
	{
        InputStream is = null;
        try 
        {
            is = getClass().getResourceAsStream("/Resources/key");
            if (is == null) 
            {
                return null;
            }
            StringBuilder sb = new StringBuilder(13);
            for (int i = 0; i < 13; i++) 
            {
                int ch = is.read();
                if (ch >= '0' && ch <= '9') 
                {
                    sb.append((char) ch);
                } 
                else 
                {
                    return null;
                }
            }
            if (sb.length() != 13) 
            {
                return null;
            }
            return sb.toString();
        } 
        catch (Throwable t) 
        {
            return null;
        } 
        finally 
        {
            if (is != null) 
            {
                try 
                {
                    is.close();
                } 
                catch (Throwable t) 
                {
                }
            }
        }
    }
	
	public void flagForRenewal()
	{
		// Marks the manager with a count of 6 ticks and saves it. Both values persist only from
		// level 3 of the record.
		flagged = true;
		ticks = 6;
		Context context = contextRef.get();
		if (context != null)
		{
			saveState(context);
		}
	}
}
