/*
 * Records which offered apps the user has accepted in exchange for an ad-free period, keeps that
 * state in an AES-encrypted binary record, and decides which offer to propose next. init creates
 * the single instance and reads the record from the app's private file, or else from a hidden file
 * on each storage path; if neither can be read, defaults are used and written to all locations.
 * Eligibility checks combine Firebase Remote Config values ("offer_apps" and per-key ad-free day
 * counts), installed-package checks and the acceptance flags. getInstance returns null until init
 * has run, so the static checks that use it depend on init having been called first.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.util.AdManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AdOfferManager {
    /**
     * Created once by init; stays null before that, so callers of getInstance must have called
     * init.
     */
    private static volatile AdOfferManager instance = null;

    private static long lastUpdate = 0;
    /**
     * Result of the last refreshOfferAvailable call, kept in a static so it is shared across the
     * process.
     */
    private static boolean offerAvailable = false;

    // The accepted offer app, stored as the literal "null" when there is none.
    private String pendingOffer;

    // The offer app currently proposed to the user, stored as the literal "null" when there is none.
    private String selectedOffer;

    // Acceptance flags of the various offer apps.
    // Office
    private boolean officeAccepted;

    //File Commander
    private boolean fileCommanderAccepted;

    //QuickPDF Scanner
    private boolean quickPdfAccepted;

    /**
     * Acceptance flag for the "translator" key; it is the last field of the saved record.
     */
    private boolean translatorAccepted;

    /**
     * Acceptance flag for the "media" key, whose installed check is isUbreaderInstalled.
     */
    private boolean mediaAccepted;

    // The day on which the ad-free period of the accepted offer ends.
    private int adFreeExpiry;

    /**
     * One cipher is shared by readState and writeState, which re-init it to decrypt or encrypt on
     * each call; it stays null if the provider lacks AES, and the record is then written and read
     * unencrypted.
     */
    private Cipher cipher;
    private SecretKeySpec cipherKey;
    /**
     * Set by initCipher; metaDataFile needs it, so initCipher must run before any read or save.
     */
    private String fileKeySuffix;

    private AdOfferManager() {
    }

    public static AdOfferManager getInstance() {
        return instance;
    }

    /**
     * Hashes the ASCII bytes of the name with SHA-1 and Base64-encodes the 20-byte digest URL-safe
     * without line breaks, giving 28 characters including one padding '='.
     */
    private String hashSha1(String pkg) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        String ret = "";
        try {
            md.update(pkg.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] hash = md.digest();

        ret = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP);

        return ret;
    }

    /**
     * Double-checked creation: only the first call builds the instance and loads its state, and
     * later calls return at once.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AdOfferManager.class) {
                if (instance == null) {
                    instance = new AdOfferManager();
                    instance.loadState(context);
                }
            }
        }
    }

    /**
     * Prepares the per-app directory name and the AES key that writeState and readState share.
     */
    private void initCipher(Context context) {
        // Directory name of the metadata file, derived from the package name.
        fileKeySuffix = "." + hashSha1(context.getPackageName());

        byte[] key = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
        try {
            // The MD5 digest is 16 bytes, so the key becomes AES-128; if hashing fails, the raw
            // literal bytes are used instead.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] keyHash = md.digest(key);
            SecretKeySpec secKey = new SecretKeySpec(keyHash, "AES");
            key = secKey.getEncoded();
        } catch (Throwable t) {
        }

        cipherKey = new SecretKeySpec(key, "AES");
        try {
            // The transformation names no mode or padding, so the provider's defaults apply; reads
            // and writes match because both use this same instance.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        }
    }

    /**
     * Writes the record in a fixed order (office, file commander, media and quick PDF flags,
     * selected offer, pending offer, expiry day, translator flag), which readState must read back
     * in the same order.
     */
    private void writeState(FileOutputStream fileOut) {
        DataOutputStream out = null;
        OutputStream outStream = fileOut;
        try {
            if (cipher != null) {
                try {
                    cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
                    outStream = new CipherOutputStream(fileOut, cipher);
                } catch (Throwable t) {
                }
            }

            out = new DataOutputStream(outStream);
            try {
                out.writeBoolean(officeAccepted);
            } catch (Exception e) {
            }
            try {
                out.writeBoolean(fileCommanderAccepted);
            } catch (Exception e) {
            }
            try {
                out.writeBoolean(mediaAccepted);
            } catch (Exception e) {
            }
            try {
                out.writeBoolean(quickPdfAccepted);
            } catch (Exception e) {
            }

            // The offer strings hold the literal "null" rather than Java null, so writeUTF always
            // receives a string.
            try {
                out.writeUTF(selectedOffer);
            } catch (Exception e) {
            }
            try {
                out.writeUTF(pendingOffer);
            } catch (Exception e) {
            }
            try {
                out.writeInt(adFreeExpiry);
            } catch (Exception e) {
            }
            // The translator flag comes after all the older fields, so readState can accept a
            // record that ends just before it.
            try {
                out.writeBoolean(translatorAccepted);
            } catch (Exception e) {
            }

        } catch (Throwable t) {
        } finally {
            // Closing the data stream also closes the cipher stream, which writes the final padded
            // block; the later closes then reach streams that are already closed, and their
            // IOExceptions are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

            if (outStream != fileOut && outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }

            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decrypts and reads the fields in writeState's order; the setters are called with save false
     * so that reading never writes the record back.
     */
    private boolean readState(Context context, FileInputStream fileIn) {
        DataInputStream in = null;
        InputStream inStream = fileIn;
        boolean ok = true;
        try {
            // If init fails, inStream stays the raw file and the bytes are read as plain data.
            if (cipher != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, cipherKey);
                    inStream = new CipherInputStream(fileIn, cipher);
                } catch (Throwable t) {
                }
            }

            in = new DataInputStream(inStream);
            try {
                officeAccepted = in.readBoolean();
            } catch (Exception e) {
                ok = false;
            }

            try {
                fileCommanderAccepted = in.readBoolean();
            } catch (Exception e) {
                ok = false;
            }

            try {
                mediaAccepted = in.readBoolean();
            } catch (Exception e) {
                ok = false;
            }

            try {
                quickPdfAccepted = in.readBoolean();
            } catch (Exception e) {
                ok = false;
            }

            try {
                setSelectedOffer(in.readUTF(), false, context);
            } catch (Exception e) {
                ok = false;
            }
            try {
                setPendingOffer(in.readUTF(), false, context);
            } catch (Exception e) {
                ok = false;
            }

            try {
                adFreeExpiry = in.readInt();
            } catch (Exception e) {
                ok = false;
            }

            try {
                translatorAccepted = in.readBoolean();
            } catch (Exception e) {
                // A record that ends right before the translator flag still yields true, and
                // translatorAccepted keeps its previous value; any other failure here yields
                // false.
                ok = e instanceof EOFException;
            }

        } catch (Throwable t) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (inStream != fileIn && inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }

            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                }
            }
        }

        return ok;
    }

    /**
     * Example: root "/sdcard" becomes "/sdcard/.<hash>/.metaData"; the slash is added only when
     * the root does not already end with one.
     */
    private File metaDataFile(Context context, String dataRoot) {
        if (!dataRoot.endsWith("/")) {
            dataRoot += "/";
        }
        return new File(dataRoot + fileKeySuffix + "/.metaData");
    }

    /**
     * With a null context nothing is loaded, and the fields keep their Java defaults.
     */
    private void loadState(Context context) {
        if (context == null)
            return;

        // Must come first, because readSavedState builds file paths from fileKeySuffix and
        // decrypts with the cipher.
        initCipher(context);

        // Try reading state from files in priority order
        if (!readSavedState(context)) {

            // Defaults when no saved state could be read
            officeAccepted = false;
            fileCommanderAccepted = false;
            quickPdfAccepted = false;
            mediaAccepted = false;
            translatorAccepted = false;
            setSelectedOffer(null, false, context);
            setPendingOffer(null, false, context);
            adFreeExpiry = 0;

            // Writes the defaults both to private storage and to every storage path, so the next
            // load finds a record.
            saveState(context);
        }
    }

    /**
     * Tries the private file first, then the storage paths in the order StorageLocator returns,
     * and stops at the first record that reads successfully.
     */
    private boolean readSavedState(Context context) {
        boolean ok = false;

        try {
            // private data
            FileInputStream fileIn = context.openFileInput(".msOfferAppData");
            // A missing private file throws FileNotFoundException, so ok stays false and the
            // storage copies are tried.
            ok = readState(context, fileIn);
        } catch (FileNotFoundException e) {
        }

        if (!ok) {
            // meta-data directory
            List<String> lstStorages = StorageLocator.getStoragePaths(context, false);
            for (String storage : lstStorages) {
                try {
                    File fileMetaData = metaDataFile(context, storage);
                    if (!fileMetaData.exists())
                        continue;
                    FileInputStream fileIn = new FileInputStream(fileMetaData);
                    ok = readState(context, fileIn);
                } catch (FileNotFoundException e) {
                }

                // A failed read of one copy moves on to the next storage path; a record that has
                // already been partly applied stays in the fields.
                if (ok)
                    break;
            }
        }

        return ok;
    }

    /**
     * Writes the same record to the private file and to every storage path; a location that cannot
     * be opened is skipped without stopping the others.
     */
    private void saveState(Context context) {
        FileOutputStream fileOut;
        try {
            // private data
            fileOut = context.openFileOutput(".msOfferAppData", Context.MODE_PRIVATE);
            writeState(fileOut);
        } catch (FileNotFoundException e) {
        }

        // meta-data directory
        List<String> lstStorages = StorageLocator.getStoragePaths(context, false);
        for (String storage : lstStorages) {
            try {
                File fileMetaData = metaDataFile(context, storage);
                // Creates the hidden per-app directory on first save; the old file is deleted so a
                // fresh one is written.
                fileMetaData.getParentFile().mkdirs();
                fileMetaData.delete();
                fileOut = new FileOutputStream(fileMetaData);
                writeState(fileOut);
            } catch (FileNotFoundException e) {
            }
        }
    }

    /**
     * @return Whether the app of the accepted offer is still installed.
     */
    private static boolean refreshOfferAvailable(Context context) {
        // Needs init to have run; before that getInstance returns null.
        String pendingOffer = getInstance().getPendingOffer();

        // With no pending offer nothing is checked and the result is false.
        offerAvailable = pendingOffer != null && isOfferAppInstalled(context, pendingOffer);

        return offerAvailable;
    }

    /**
     * Turns the "null" sentinel back into Java null for callers.
     */
    public String getPendingOffer() {
        if ("null".equals(pendingOffer))
            return null;
        else
            return pendingOffer;
    }

    /**
     * A null value is stored as "null" so that writeUTF can persist it.
     */
    public void setPendingOffer(String value, boolean save, Context context) {
        if (value == null)
            value = "null";
        pendingOffer = value;
        if (save)
            saveState(context);
    }

    public int getAdFreeExpiry() {
        return adFreeExpiry;
    }

    /**
     * Expiry is checked only when an offer is pending: accepted on day 100 with 30 days gives
     * expiry 130; day 130 is not expired, day 131 is.
     */
    public boolean isOfferExpired() {
        int adexp = getAdFreeExpiry();
        int today = LicenseManager.today();
        if (getPendingOffer() != null && today > adexp) {
            return true;
        }
        return false;

    }

    /**
     * True only when ads are enabled and at least one key from "offer_apps" passes its AdFree
     * check.
     */
    public static boolean isOfferEligible(Context context, int today) {
        // The AdFree checks call getInstance, so the instance is created here first.
        init(context);
        boolean isAdEnabled = AdManager.isAdEnabled(context);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String offer = firebaseRemoteConfig.getString("offer_apps");
        return isAdEnabled &&
                (AdOfferManager.isOfficeAdFree(context, offer, today) ||
                        AdOfferManager.isFileCommanderAdFree(context, offer, today) ||
                        AdOfferManager.isQuickPdfAdFree(context, offer, today) ||
                        AdOfferManager.isTranslatorAdFree(context, offer, today) ||
                        AdOfferManager.isMediaAdFree(context, offer, today));

    }

    public static boolean isOfficeInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.office") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.editor.office_registered") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.editor.office_with_reg");

    }

    public static boolean isScannerInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.mobiscanner") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.mobiscannerpro");
    }

    public static boolean isTranslatorInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    public static boolean isUbreaderInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.ubreader_west");
    }

    public static boolean isFileManagerInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.dcm") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.mobiron") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.sonychina") ||
                DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    /**
     * Maps an offer key to its installed-package check; an unknown key returns false, and value
     * must not be null.
     */
    public static boolean isOfferAppInstalled(Context context, String value) {
        switch (value) {
            case "office": {
                return isOfficeInstalled(context);
            }
            case "file_commander": {
                return isFileManagerInstalled(context);
            }
            case "translator": {
                return isTranslatorInstalled(context);
            }
            case "media": {
                return isUbreaderInstalled(context);
            }
            case "quick_pdf_scanner": {
                return isScannerInstalled(context);
            }
        }
        return false;
    }

    /**
     * Qualifies when "offer_apps" contains the key, the remote day count is positive, today is -1
     * or exceeds that count, the offer was not accepted and the app is absent. Example: with 30
     * days, today 45 passes, 20 fails.
     */
    public static boolean isTranslatorAdFree(Context context, String offer, int today) {
        if (offer.contains("translator")) {
            // An unset remote value reads as 0, which disables this offer.
            long daysAdFree = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_translator");
            if (daysAdFree > 0 &&
                    (today == -1 || today > daysAdFree) &&
                    !AdOfferManager.getInstance().getTranslatorAccepted() && !isTranslatorInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isTranslatorAdFree, using the "file_commander" key and "ad_free_days_fc".
     */
    public static boolean isFileCommanderAdFree(Context context, String offer, int today) {
        if (offer.contains("file_commander")) {
            long daysAdFree = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_fc");
            if (daysAdFree > 0 &&
                    (today == -1 || today > (daysAdFree)) &&
                    !AdOfferManager.getInstance().getFileCommanderAccepted() && !isFileManagerInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isTranslatorAdFree, using the "office" key and "ad_free_days_office".
     */
    public static boolean isOfficeAdFree(Context context, String offer, int today) {
        if (offer.contains("office")) {
            long daysAdFree = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
            if (daysAdFree > 0 &&
                    (today == -1 || today > (daysAdFree)) &&
                    !AdOfferManager.getInstance().getOfficeAccepted() && !isOfficeInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isTranslatorAdFree, using the "media" key and "ad_free_days_media".
     */
    public static boolean isMediaAdFree(Context context, String offer, int today) {
        if (offer.contains("media")) {
            long daysAdFree = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_media");
            if (daysAdFree > 0 &&
                    (today == -1 || today > (daysAdFree)) &&
                    !AdOfferManager.getInstance().getMediaAccepted() && !isUbreaderInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isTranslatorAdFree, using the "quick_pdf_scanner" key and "ad_free_days_qpdf".
     */
    public static boolean isQuickPdfAdFree(Context context, String offer, int today) {
        if (offer.contains("quick_pdf_scanner")) {
            long daysAdFree = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_qpdf");
            if (daysAdFree > 0 &&
                    (today == -1 || today > (daysAdFree)) &&
                    !AdOfferManager.getInstance().getQuickPdfAccepted() && !isScannerInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An offer that is already selected is returned without rechecking; otherwise the first
     * qualifying key in remote-config order wins, and the result is not stored as the selected
     * offer.
     */
    public static String getActiveOffer(Context context) {
        String activeOffer = AdOfferManager.getInstance().getSelectedOffer();
        if (activeOffer == null) {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            String offer = firebaseRemoteConfig.getString("offer_apps");
            String[] offers = null;
            if (!TextUtils.isEmpty(offer)) {
                // Keys are dash-separated; for example, with "media-office", if media does not
                // qualify, "office" is returned.
                offers = offer.split("-");
            }
            LicenseManager licenseManager = LicenseManager.getInstance();
            if (licenseManager != null && offers != null) {
                // This value is passed as today to each AdFree check; without a LicenseManager no
                // offer is chosen and null is returned.
                int today = licenseManager.checkRemaining();

                for (String offerItem : offers) {
                    if (offerItem.equals("translator") && AdOfferManager.isTranslatorAdFree(context, offer, today)) {
                        activeOffer = "translator";
                        break;
                    } else if (offerItem.equals("quick_pdf_scanner") && AdOfferManager.isQuickPdfAdFree(context, offer, today)) {
                        activeOffer = "quick_pdf_scanner";
                        break;
                    } else if (offerItem.equals("office") && AdOfferManager.isOfficeAdFree(context, offer, today)) {
                        activeOffer = "office";
                        break;
                    } else if (offerItem.equals("file_commander") && AdOfferManager.isFileCommanderAdFree(context, offer, today)) {
                        activeOffer = "file_commander";
                        break;
                    } else if (offerItem.equals("media") && AdOfferManager.isMediaAdFree(context, offer, today)) {
                        activeOffer = "media";
                        break;
                    }
                }
            }
        }
        return activeOffer;
    }

    /**
     * Returns false when there is no LicenseManager, without calling init.
     */
    public static boolean isCurrentOfferActive(Context context) {
        LicenseManager licenseManager = LicenseManager.getInstance();
        boolean isOfferActive = (licenseManager != null) &&
                AdOfferManager.isOfferEligible(context, licenseManager.checkRemaining());
        return isOfferActive;
    }

    /*
     * Set the offer acceptance flag. When accepted, the offer becomes the pending offer,
     * the ad-free expiry day is set and the selected offer is cleared.
     */
    public void setFileCommanderAccepted(boolean flag, boolean bSave, Context context) {
        // Passing false only clears the flag; the pending offer and expiry stay as they were.
        fileCommanderAccepted = flag;
        if (fileCommanderAccepted) {
            setPendingOffer("file_commander", false, context);

            long days = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_fc");
            // Expiry is the remote day count plus today; for example, 14 days on day 200 gives
            // 214.
            adFreeExpiry = (int)days + LicenseManager.today();

            // Clearing the selected offer lets getActiveOffer choose again, and the flag set above
            // keeps this key from qualifying.
            setSelectedOffer(null, false, context);
        }

        if (bSave)
            saveState(context);
    }

    /**
     * Same as setFileCommanderAccepted for the "office" key, using "ad_free_days_office".
     */
    public void setOfficeAccepted(boolean flag, boolean bSave, Context context) {
        officeAccepted = flag;
        if (officeAccepted) {
            setPendingOffer("office", false, context);

            long days = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
            adFreeExpiry = (int)days + LicenseManager.today();

            setSelectedOffer(null, false, context);
        }

        if (bSave)
            saveState(context);
    }

    /**
     * Same as setFileCommanderAccepted for the "media" key, using "ad_free_days_media".
     */
    public void setMediaAccepted(boolean flag, boolean bSave, Context context) {
        mediaAccepted = flag;
        if (mediaAccepted) {
            setPendingOffer("media", false, context);

            long days = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_media");
            adFreeExpiry = (int)days + LicenseManager.today();

            setSelectedOffer(null, false, context);
        }

        if (bSave)
            saveState(context);
    }

    /**
     * Same as setFileCommanderAccepted for the "quick_pdf_scanner" key, using "ad_free_days_qpdf".
     */
    public void setQuickPdfAccepted(boolean flag, boolean bSave, Context context) {
        quickPdfAccepted = flag;
        if (quickPdfAccepted) {
            setPendingOffer("quick_pdf_scanner", false, context);

            long days = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_qpdf");
            adFreeExpiry = (int)days + LicenseManager.today();

            setSelectedOffer(null, false, context);
        }

        if (bSave)
            saveState(context);
    }

    public boolean getOfficeAccepted() {
        return officeAccepted;
    }

    public String getSelectedOffer() {
        if ("null".equals(selectedOffer))
            return null;
        else
            return selectedOffer;
    }

    /**
     * Stores null as "null", and saves only when save is true.
     */
    public void setSelectedOffer(String value, boolean save, Context context) {
        if (value == null)
            value = "null";
        selectedOffer = value;
        if (save)
            saveState(context);
    }

    public boolean getFileCommanderAccepted() {
        return fileCommanderAccepted;
    }

    public boolean getQuickPdfAccepted() {
        return quickPdfAccepted;
    }

    public boolean getMediaAccepted() {
        return mediaAccepted;
    }

    public boolean getTranslatorAccepted() {
        return translatorAccepted;
    }

    /**
     * Same as setFileCommanderAccepted for the "translator" key, using "ad_free_days_translator".
     */
    public void setTranslatorAccepted(boolean flag, boolean bSave, Context context) {
        translatorAccepted = flag;
        if (translatorAccepted) {
            setPendingOffer("translator", false, context);

            long days = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_translator");
            adFreeExpiry = (int)days + LicenseManager.today();

            setSelectedOffer(null, false, context);
        }

        if (bSave)
            saveState(context);
    }

    /**
     * Checks the accepted offer and logs it when its app has been uninstalled
     * before the offer expired.
     *
     * @return True if there is an unexpired accepted offer whose app is still installed
     */
    public static boolean logOfferState(Context context) {
        init(context);
        String offer = getInstance().getPendingOffer();
        boolean expired = getInstance().isOfferExpired();
        // Also updates the static offerAvailable as a side effect.
        boolean offerAvailableVal = refreshOfferAvailable(context);
        // The uninstall event is logged only for an unexpired pending offer whose app is no longer
        // found.
        if (offer != null && !expired && offerAvailableVal == false) {
            AnalyticsHelper.logUninstallOffer(context, offer);
        }

        return offer != null && !expired && offerAvailableVal == true;
    }

    /*
     * If an offer is accepted, reset the flag which indicates that
     * the logging of the uninstalled apps has been already done.
     */
    private static void resetUninstallLogFlag(Context context) {
        // apply writes the preference in the background, so the method returns before it is
        // stored.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("accepted-app-uninstall-logged", false);
        editor.apply();
    }

    /**
     * Accepts the selected offer if its app is installed.
     *
     * @return True if the offer has been accepted now,
     * false if there is no selected offer, its app is not installed or it was accepted already
     */
    public static boolean acceptCurrentOffer(Context context) {
        init(context);
        String offer = getInstance().getSelectedOffer();
        boolean ret = false;
        // The selected offer's app must already be installed; an offer that is not installed is
        // not accepted.
        if (offer != null && isOfferAppInstalled(context, offer)) {
            ret = true;
            switch (offer) {
                case "office": {
                    if (!AdOfferManager.getInstance().getOfficeAccepted()) {
                        // Saving with true persists the new pending offer and expiry, and clears
                        // the selected offer, in one write.
                        AdOfferManager.getInstance().setOfficeAccepted(true, true, context);

                        AnalyticsHelper.logSimpleEvent(context, "Offer_Accepted_Office");
                    } else {
                        ret = false;
                    }
                    break;
                }

                case "file_commander": {
                    if (!AdOfferManager.getInstance().getFileCommanderAccepted()) {
                        AdOfferManager.getInstance().setFileCommanderAccepted(true, true, context);

                        AnalyticsHelper.logSimpleEvent(context, "Offer_Accepted_File_Commander");
                    } else {
                        ret = false;
                    }
                    break;
                }

                case "media": {
                    if (!AdOfferManager.getInstance().getMediaAccepted()) {
                        AdOfferManager.getInstance().setMediaAccepted(true, true, context);

                        AnalyticsHelper.logSimpleEvent(context, "Offer_Accepted_Media");
                    } else {
                        ret = false;
                    }
                    break;
                }

                case "quick_pdf_scanner": {
                    if (!AdOfferManager.getInstance().getQuickPdfAccepted()) {
                        AdOfferManager.getInstance().setQuickPdfAccepted(true, true, context);

                        AnalyticsHelper.logSimpleEvent(context, "Offer_Accepted_Quick_PDF");
                    } else {
                        ret = false;
                    }
                    break;
                }

                case "translator": {
                    if (!AdOfferManager.getInstance().getTranslatorAccepted()) {
                        AdOfferManager.getInstance().setTranslatorAccepted(true, true, context);

                        AnalyticsHelper.logSimpleEvent(context, "Offer_Accepted_Translator");
                    } else {
                        ret = false;
                    }
                    break;
                }

                default: {
                    ret = false;
                    break;
                }
            }
        }

        // The preference is reset only after a new acceptance, not when the offer had been
        // accepted before.
        if (ret)
            resetUninstallLogFlag(context);

        return ret;
    }
}
