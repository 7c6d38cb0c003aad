/*
 * Keeps the tap-to-translate settings (an enabled flag, a target package and an entry value) in
 * one shared instance and persists them to small binary files. initialize builds the instance
 * once: initCipher must run first, because it sets the AES key, the cipher and the hashed folder
 * name that the file paths and streams depend on. loadState then reads the first storage copy that
 * decodes fully; if none does, defaults are applied and saved. Each setter can save at once, and
 * saveState rewrites the app-private file and every storage-path copy through writeState, which
 * writes the fields in the same order readState reads them.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.activation.StorageLocator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TapToTranslatePrefs {

    /**
     * Key and cipher are shared by readState and writeState; a null cipher makes both use plain,
     * unencrypted streams.
     */
    private SecretKeySpec key;
    private Cipher cipher;
    private boolean enabled;
    private String targetPackage;
    private String entryValue;
    /**
     * Set by initCipher and used by getDataFile, so no data file path can be built before
     * initCipher has run.
     */
    private String folderName;

    /**
     * Volatile so that, with the double-checked lock in initialize, other threads see the instance
     * only once setUpState has finished.
     */
    private static volatile TapToTranslatePrefs instance = null;

    private TapToTranslatePrefs() {

    }

    /**
     * Returns null until initialize has been called with a non-null context.
     */
    public static TapToTranslatePrefs getInstance() {
        return instance;
    }

    /**
     * Reads a boolean and then two UTF strings, the order writeState uses. Each field is read on
     * its own, so a failed read marks the result false but does not stop later reads. Fields read
     * before the failure keep their new values. The given stream is always closed.
     */
    private boolean readState(Context context, FileInputStream fis) {
        InputStream in = fis;
        DataInputStream dis = null;
        boolean ok = true;

        try {
            try {
                if (cipher != null) {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    in = new CipherInputStream(in, cipher);
                }
            } catch (Throwable th) {

            }

            // Falls back to reading the plain stream if the cipher could not be set up
            dis = new DataInputStream(in);

            try {
                enabled = dis.readBoolean();
            } catch (Exception e) {
                ok = false;
            }

            try {
                setTargetPackage(dis.readUTF(), false, context);
            } catch (Exception e) {
                ok = false;
            }

            try {
                setEntryValue(dis.readUTF(), false, context);
            } catch (Exception e) {
                ok = false;
            }

        } finally {

            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {

                }
            }

            if (in != fis && in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }

        return ok;
    }

    /**
     * Writes the enabled flag, the target package and the entry value, the order readState
     * expects. Write errors are ignored, and the stream is always closed.
     */
    private void writeState(FileOutputStream fos) {
        OutputStream out = fos;
        DataOutputStream dos = null;
        try {
            try {
                if (cipher != null) {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    out = new CipherOutputStream(out, cipher);
                }
            } catch (Throwable t) {

            }

            // Falls back to writing the plain stream if the cipher could not be set up
            dos = new DataOutputStream(out);

            try {
                dos.writeBoolean(enabled);
            } catch (Exception ex) {
            }

            try {
                dos.writeUTF(targetPackage == null ? "null" : targetPackage);
            } catch (Exception ex) {
            }

            try {
                dos.writeUTF(entryValue);
            } catch (Exception ex) {
            }

        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {

                }
            }

            if (out != fos && out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Writes a copy to the app-private file and to a data file under each storage path. A path
     * that cannot be opened is skipped.
     */
    private void saveState(Context context) {
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(".msTTTData", Context.MODE_PRIVATE);
            writeState(fos);
        } catch (FileNotFoundException ex) {

        }

        for (String str : StorageLocator.getStoragePaths(context, false)) {

            File dataFile = getDataFile(context, str);

            File dataDir = dataFile.getParentFile();

            // The hashed folder may not exist yet, and FileOutputStream does not create parent
            // directories.
            dataDir.mkdirs();

            dataFile.delete();

            try {
                fos = new FileOutputStream(dataFile);
                writeState(fos);
            } catch (FileNotFoundException ex) {

            }
        }
    }

    public void setEnabled(boolean enabled, boolean save, Context context) {
        this.enabled = enabled;
        if (save) {
            saveState(context);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Passing save as false lets readState and setUpState change the value without writing files
     * part-way.
     */
    public void setTargetPackage(String packageName, boolean isSave, Context context) {
        // A missing value is stored as the literal "null"
        targetPackage = packageName == null ? "null" : packageName;

        if (isSave) {
            saveState(context);
        }

    }

    /**
     * Turns the stored literal back into null: after setTargetPackage(null, ...) the field holds
     * "null" and this returns null. A real package string "null" would come back as null too.
     */
    public String getTargetPackage() {
        String result = targetPackage;
        if ("null".equals(result)) {
            result = null;
        }
        return result;
    }

    public void setEntryValue(String entry, boolean isSave, Context context) {
        entryValue = entry == null ? "null" : entry;

        if (isSave) {
            saveState(context);
        }

    }

    public String getEntryValue() {
        String result = entryValue;
        if ("null".equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * A null context returns at once, leaving the fields at Java defaults: disabled, with a null
     * target and a null entry value.
     */
    private void setUpState(Context context) {

        if (context == null) {
            return;
        }

        initCipher(context);

        // readState runs, and may assign fields, even when the load fails, so the default branch
        // sets every field again.
        boolean readDefault = !loadState(context);

        if (readDefault) {
            Resources res = context.getResources();

            String[] entryValues = res.getStringArray(R.array.ttt_type_entry_values);

            setEnabled(true, false, context);

            // The target package is set only if this app itself supports tap-to-translate;
            // otherwise the target stays as it was.
            if (MSDictApp.supportsTapToTranslate(context)) {
                setTargetPackage(context.getPackageName(), false, context);
            }

            setEntryValue(entryValues[0], false, context);

            saveState(context);
        } else {
            // Fall back to this app if the saved target no longer has a receiver
            boolean exists = false;
            String curTarget = getTargetPackage();
            for (ResolveInfo info : TTTReceiver.queryReceivers(context)) {
                // A null curTarget matches no receiver, so it also leads to the fallback below.
                if (info != null && info.activityInfo.packageName.equals(curTarget)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                this.setTargetPackage(context.getPackageName(), true, context);
            }
        }

    }

    /**
     * Tries storage paths in order and stops at the first file that reads fully. A missing file or
     * a failed read moves on to the next path. Returns false if no path succeeds.
     */
    public boolean loadState(Context context) {
        File dataFile;

        boolean success = false;

        for (String str : StorageLocator.getStoragePaths(context, false)) {
            dataFile = getDataFile(context, str);
            if (dataFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(dataFile);
                    success = readState(context, fis);
                } catch (FileNotFoundException ex) {

                }
            }

            if (success) {
                break;
            }
        }

        return success;
    }

    /**
     * The instance is assigned only after setUpState, so the first caller does all loading while
     * holding the class lock.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (TapToTranslatePrefs.class) {
                if (instance == null) {
                    TapToTranslatePrefs prefs = new TapToTranslatePrefs();
                    prefs.setUpState(context);
                    instance = prefs;
                }
            }
        }
    }

    /**
     * SHA-1 gives 20 bytes, which encode to 28 URL-safe Base64 characters, with '-' and '_' in
     * place of '+' and '/', so the result can be used as a folder name.
     */
    private String sha1Base64(String input) {

        String result = null;

        MessageDigest sha1 = null;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, sha1 stays null and the next call throws.
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }

        try {
            sha1.update(input.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        result = Base64.encodeToString(sha1.digest(), Base64.URL_SAFE | Base64.NO_WRAP);

        return result;
    }

    private void initCipher(Context context) {
        // Gives a hidden folder name: a dot followed by the encoded hash of the app's package
        // prefix string.
        folderName = "." + sha1Base64(context.getString(R.string.app_package_prefix));

        String seedStr = "KEY_SEED_PLACEHOLDER";

        byte[] seed = seedStr.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 gives a 16-byte digest, which is the length of an AES-128 key. If the digest
            // fails, the raw seed bytes stay as the key.
            seed = md.digest(seed);

            SecretKeySpec keyTemp = new SecretKeySpec(seed, "AES");

            seed = keyTemp.getEncoded();
        } catch (Throwable th) {

        }

        key = new SecretKeySpec(seed, "AES");

        try {
            // The provider chooses the default mode and padding for "AES". If this fails, cipher
            // stays null and files are read and written as plain data.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        }
    }

    private File getDataFile(Context context, String path) {

        // For example, "/storage/x" becomes "/storage/x/" and then "/storage/x/.<hash>/.tttData".
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        File dataFile = new File(path + folderName + "/.tttData");
        return dataFile;
    }

}
