/*
 * Resolves an identifier for the device and keeps it, together with a list of cache entries, in a
 * small binary file. The id comes from the telephony id, else the Wi-Fi MAC address, else a
 * "deviceId" preference, else eight random digits, and only its digits are kept. reload reads the
 * app-private file first and falls back to a hidden file on external storage. persist writes both
 * copies through writeTo, and readFrom restores the id from the string that follows the entries.
 * ensureChecksum hashes the id once and caches the 12-bit result that isPermitted compares stamps
 * against.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class DeviceIdStore extends RegistrationCache {

  /** Whether the stored id came from the phone; such an id is saved as the "IMEI" marker. */
  private boolean hashed;

  /** Thrown when no device ID is available. */
  public static class NoIdentityException extends RuntimeException {
    NoIdentityException(String error) { super(error); }
  }

  public DeviceIdStore(Context _context) {
    context = _context;
  }

  Context context;
  /**
   * -1 means not yet computed; hashString yields 0..4095, so once set the value is never negative
   * again.
   */
  private int checksum = -1;
  /**
   * Null until readFrom finds a trailing id or getFilteredId resolves and saves one.
   */
  private String deviceId = null;

  /** Resolve device ID from the environment, keeping only its digits. Unlike
      resolveDeviceId, falls back to the id stored in the preferences and then
      to a random number when no device ID is available.
      The value is returned as a Pair<String,Boolean>, where <first> is the
      filtered or random id, and <second> is a boolean denoting whether the id
      came from the phone. */
  public static Pair<String,Boolean> resolveStableId(Context context) {
    // resolveDeviceId never returns null, but its first element may be null when neither telephony
    // nor Wi-Fi gives an id.
    Pair<String,Boolean> raw = resolveDeviceId(context);
    String resolvedId = null;
    boolean hashed = false;
    if (raw != null) {
      resolvedId = raw.first;
      hashed = raw.second;
    }
    // A MAC address keeps only its digits, e.g. "02:00:00:1a:2b:3c" becomes "020000123".
    if (resolvedId != null) resolvedId = keepDigits(resolvedId);
    if (resolvedId == null || resolvedId.length() == 0) {
      resolvedId = loadPrefsId(context);
    }
    if (resolvedId == null || resolvedId.length() == 0) {
      resolvedId = randomDigits();
    }
    // The flag still reflects the telephony result even when the id came from preferences or the
    // random fallback, though in those cases it is false because no phone id was kept.
    return new Pair<String, Boolean>(resolvedId, hashed);
  }

  private static String loadPrefsId(Context context) {
    SharedPreferences prefs =
      context.getSharedPreferences("com.fenlerel.office.rs", 0);
    return prefs.getString("deviceId", "");
  }

  /**
   * Returns the raw telephony id without filtering, or null when there is no telephony service,
   * the phone type is NONE, or the id contains no digits.
   */
  public static String getPhoneId(Context context) {
    TelephonyManager tm =
      (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      Log.v("OfficeSuite", "Device type is " + tm.getPhoneType());
      String deviceId = tm.getDeviceId();
      Log.v("OfficeSuite", "Device id from phone is |"+deviceId+"|");
      if (deviceId == null || keepDigits(deviceId).length() != 0) {
        return deviceId;
      }
    }
    return null;
  }

  public static Pair<String,Boolean> resolveDeviceId(Context context) {
    TelephonyManager tm =
      (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceId = null;
    boolean phoneId = false;
    if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      Log.v("OfficeSuite", "Device type is " + tm.getPhoneType());
      try {
        deviceId = tm.getDeviceId();
      } catch (Throwable throwable) {
      }
      Log.v("OfficeSuite", "Device id from phone is |"+deviceId+"|");
      // An id with no digit at all is dropped so that the Wi-Fi MAC is tried instead; the flag is
      // true only for a non-null id that was kept.
      if (deviceId == null || keepDigits(deviceId).length() != 0) {
        phoneId = deviceId != null;
      } else {
        deviceId = null;
      }
    }
    if (deviceId == null) {
      // Reached when there is no telephony or getDeviceId threw, returned null or had no digits.
      WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wmgr != null) {
        try {
          Log.v("OfficeSuite", "Wifi manager found.");
          WifiInfo info = wmgr.getConnectionInfo();
          if (info != null) {
            deviceId = info.getMacAddress();
            Log.v("OfficeSuite", "Mac address is |"+deviceId+"|");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    Log.v("OfficeSuite", "Device id is |"+deviceId+"|");
    return new Pair<String,Boolean>(deviceId, phoneId);
  }

  protected short toUnsigned(byte value) {
    // Masks the sign extension, so (byte)0xF0, which is -16, becomes 240; readFrom relies on this
    // to keep every stored byte in 0..255.
    return (short)((short)value & 0xff);
  }

  private String getStoredId(Context context) {
    // The context is unused; this returns the id cached in memory.
    return deviceId;
  }

  private final File getStoreFile() {
    return new File(Environment.getExternalStorageDirectory().getPath() +
                    "/Android/data/." + context.getPackageName() +
                    "/.nomedia");
  }

  private static String keepDigits(String id) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < id.length(); ++i) {
      char c = id.charAt(i);
      if (c >= '0' && c <= '9') buf.append(c);
    }
    return buf.toString();
  }

  private static String randomDigits() {
    StringBuilder builder = new StringBuilder();
    // Seeding with the clock means two calls in the same millisecond give the same eight digits;
    // leading zeros are kept.
    Random rnd = new Random(System.currentTimeMillis());
    int NUM = 8;
    for (int i = 0; i < NUM; ++i) {
      builder.append(rnd.nextInt(10));
    }
    return builder.toString();
  }

  @Override
  void reload() {
    synchronized(this) {
      // Cleared first so that a null after the internal read shows it failed or the file was
      // absent, which selects the external copy.
      entries = null;
      try {
        readFrom(context.openFileInput(".mssnDatabase"));
      } catch (FileNotFoundException e) {
      }
      if (entries == null) {
        File f = getStoreFile();
        if (f.exists()) {
          try {
            readFrom(new FileInputStream(f));
          } catch (FileNotFoundException e) {
          }
        }
      }
    }
  }

  /**
   * Expects an int count, then per entry seven bytes and an int stamp, then an optional UTF id;
   * any I/O failure leaves entries null and the stream is always closed.
   */
  void readFrom(FileInputStream istream) {
    DataInputStream dataIn = null;
    entries = null;
    try {
      dataIn = new DataInputStream(istream);
      int count = dataIn.readInt();
      // The count read from the file sizes the vector, which then grows by three when full.
      entries = new Vector<CacheEntry>(count, 3);
      for (int i = 0; i < count; ++i) {
        CacheEntry entry = new CacheEntry();
        entry.keyA = toUnsigned(dataIn.readByte());
        entry.keyB = toUnsigned(dataIn.readByte());
        entry.code = toUnsigned(dataIn.readByte());
        entry.data.words[0] = toUnsigned(dataIn.readByte());
        entry.data.words[1] = toUnsigned(dataIn.readByte());
        entry.data.words[2] = toUnsigned(dataIn.readByte());
        entry.data.words[3] = toUnsigned(dataIn.readByte());
        entry.stamp = dataIn.readInt();
        entries.addElement(entry);
      }
      // A file that ends after the entries is accepted: the failed readUTF is swallowed, the
      // entries are kept and deviceId keeps its previous value.
      try {
         deviceId = dataIn.readUTF();
         if (deviceId != null) {
           if (deviceId.equals("IMEI")) {
             // The marker means the real id was not written out, so it is resolved again from the
             // device.
             Pair<String,Boolean> resolvedId = resolveStableId(context);
             deviceId = resolvedId.first;
             hashed = resolvedId.second;
           } else {
             String phoneId = getPhoneId(context);
             // Compared with the unfiltered phone id, so a match needs a phone id made only of
             // digits.
             if (phoneId != null) {
               if (deviceId.equals(phoneId)) hashed = true;
             }
           }
         }
      } catch (Exception e) { }
    } catch (FileNotFoundException ex1) {
      entries = null;
    } catch (IOException ex2) {
      entries = null;
    } finally {
      if (dataIn != null) {
        try {
          dataIn.close();
        } catch (IOException ex3) { }
      }
      if (istream != null) {
        try {
          istream.close();
        } catch (IOException ex4) { }
      }
    }
  }

  void writeTo(FileOutputStream ostream) {
    synchronized(this) {
      DataOutputStream dataOut = null;
      try {
        dataOut = new DataOutputStream(ostream);
        // Null slots are counted out so the header count matches the records that follow.
        int count = 0;
        for (int i = 0; i < entries.size(); ++i) {
          if (entries.elementAt(i) != null) ++count;
        }
        dataOut.writeInt(count);
        for (int i = 0; i < entries.size(); ++i) {
          if (entries.elementAt(i) != null) {
            CacheEntry e = entries.elementAt(i);
            dataOut.writeByte(e.keyA & 0xff);
            dataOut.writeByte(e.keyB & 0xff);
            dataOut.writeByte(e.code & 0xff);
            dataOut.writeByte(e.data.words[0] & 0xff);
            dataOut.writeByte(e.data.words[1] & 0xff);
            dataOut.writeByte(e.data.words[2] & 0xff);
            dataOut.writeByte(e.data.words[3] & 0xff);
            dataOut.writeInt(e.stamp);
          }
        }
        if (deviceId != null)
          dataOut.writeUTF(hashed ? "IMEI" : deviceId);
        dataOut.close();
        // Nulling each stream after closing keeps the catch block from closing it a second time.
        dataOut = null;
        ostream.close();
        ostream = null;
      } catch (IOException ex1) {
        // a failed write drops the internal database
        if (dataOut != null) {
          try {
            dataOut.close();
          } catch (IOException ex3) { }
        }
        if (ostream != null) {
          try {
            ostream.close();
          } catch (IOException ex5) { }
        }
        // The private file is deleted whichever of the two destination streams failed.
        context.deleteFile(".mssnDatabase");
      }
    }
  }

  @Override
  boolean isPermitted(int stamp) {
    // May throw NoIdentityException before any comparison is made.
    ensureChecksum();
    return stamp == checksum;
  }

  @Override
  void persist() {
    synchronized(this) {
      // Nothing is written until entries exist, so an id saved earlier stays only in memory.
      if (entries != null) {
        File f = getStoreFile();
        f.getParentFile().mkdirs();
        // Each write runs in its own try so that a missing external storage does not stop the
        // private copy from being written.
        f.delete();
        try {
          writeTo(new FileOutputStream(f));
        } catch (Throwable throwable) { }
        try {
          writeTo(context.openFileOutput(".mssnDatabase", 0));
        } catch (Throwable throwable) { }
      }
    }
  }

  private void saveId(String id, boolean hashed) {
    deviceId = id;
    this.hashed = hashed;
    // The new id reaches disk only if entries are loaded, since persist skips writing otherwise.
    persist();
  }

  public String getFilteredId(Context context) {
    String filteredId = getStoredId(context);
    // An empty stored id is treated like a missing one and triggers a fresh resolve and save.
    if (filteredId == null || filteredId.length() == 0) {
      Pair<String,Boolean> resolved = resolveStableId(context);
      filteredId = resolved.first;
      saveId(filteredId, resolved.second);
      Log.v("OfficeSuite", "Filtered device Id is |"+filteredId+"|");
    }
    return filteredId;
  }

  public boolean hasStoredId() {
    return deviceId != null;
  }

  @Override
  public String getProductId() {
    return getFilteredId(context);
  }

  void ensureChecksum() {
    if (checksum < 0) {
      // resolveStableId falls back to random digits, so a fresh id is never empty; the throw
      // covers an empty id.
      String devId = getFilteredId(context);
      if (devId.length() > 0)
        checksum = IdCodec.hashString(devId);
      else
        throw new NoIdentityException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi.");
    }
  }

  public void clearStore() {
    // Removes both files but leaves deviceId, entries and checksum in memory unchanged.
    try {
      getStoreFile().delete();
      context.deleteFile(".mssnDatabase");
    } catch (Throwable th) {
    }
  }

}
