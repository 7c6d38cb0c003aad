/*
 * Holds per product and edition registration entries plus an optional device id, and reads and
 * writes them in a binary DataStream format. The format is an int version, an int count, then for
 * each entry its product id, edition, valid flag and expiry in milliseconds, followed, for version
 * above 1, by a boolean and a UTF device id if that boolean is true. The dirty flag is raised when
 * an entry is created or the device id set, and save clears it. isAllowed looks up entries through
 * findEntry, which creates any missing entry as not valid with a trial expiry.
 */
package com.fenlerel.msdict.viewer.dictionary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Registration manager used to manage dictionary access.
 */
class RegistrationBase {
	/**
	 * One record per product and edition pair; valid starts false and expiry at zero until set.
	 */
	static class RegistrationEntry {
		public RegistrationEntry(int productId, int edition) {
			this.productId = productId;
			this.edition = edition;
		}
		int productId;
		int edition;
		boolean valid = false;
		long expiry = 0;
	}
	
	/**
	 * The constructor always replaces this default with its own value.
	 */
	int trialDays = 7;
	int productId;
	String deviceId = null;
	
	RegistrationBase(int productId, int trialDays) {
		this.productId = productId;
		this.trialDays = trialDays;
	}
	
	boolean dirty = false;
	Vector entries = new Vector();

	/**
	 * Clears entries before reading; an IOException partway keeps the entries read so far, and the
	 * device id is left unchanged when the stream has none. The dirty flag is not touched.
	 */
	public void load(InputStream inputStream) {
		entries.removeAllElements();

		try {
			DataInputStream dis = new DataInputStream(inputStream);
			int version = dis.readInt();
			int cnt = dis.readInt();
			while (cnt-- > 0) {
				int productId = dis.readInt();
				int editionId = dis.readInt();
				RegistrationEntry entry = new RegistrationEntry(productId, editionId);
				entry.valid = dis.readBoolean();
				entry.expiry = dis.readLong();
				entries.addElement(entry);
			}
			if (version > 1 && dis.readBoolean()) {
				deviceId = dis.readUTF();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Always writes version 2, so a file saved here carries the device id flag that load reads
	 * back.
	 */
	void save(OutputStream outputStream) throws IOException {
		DataOutputStream dos = new DataOutputStream(outputStream);
		dos.writeInt(2);
		dos.writeInt(entries.size());
		for (int i = 0; i < entries.size(); ++i) {
			RegistrationEntry entry = (RegistrationEntry) entries.elementAt(i);
			dos.writeInt(entry.productId);
			dos.writeInt(entry.edition);
			dos.writeBoolean(entry.valid);
			dos.writeLong(entry.expiry);
		}
		if (deviceId != null) {
			dos.writeBoolean(true);
			dos.writeUTF(deviceId);
		} else {
			dos.writeBoolean(false);
		}
		dirty = false;
	}

	/**
	 * May succeed only once per record; a second call throws.
	 */
	void setDeviceId(String deviceId) {
		if (this.deviceId != null) {
			throw new RuntimeException("_deviceId MUST be null");
		}
		this.deviceId = deviceId;
		dirty = true;
	}

	/**
	 * Product id 0 is always allowed; otherwise the valid flag decides, and expiry is not
	 * consulted here.
	 */
	public boolean isAllowed(int productId, int editionId) {
		if (productId == 0)
			return true;
		RegistrationEntry reg = findEntry(productId, editionId);
		return reg.valid;
	}

	/** find existing or create product entry */
	RegistrationEntry findEntry(int productId, int editionId) {
		for (int i = 0; i < entries.size(); ++i) {
			RegistrationEntry e = (RegistrationEntry) entries.elementAt(i);
			if (e.productId == productId && e.edition == editionId) {
				return e;
			}
		}

		// Entries created here start not valid, so the call that creates one gets false from
		// isAllowed.
		RegistrationEntry e = new RegistrationEntry(productId, editionId);
		// With 7 trial days this adds 604800000 ms; the long literal keeps the product from
		// overflowing int.
		e.expiry = new Date().getTime() + (trialDays * 86400000l); // number of milliseconds in a day (24 * 60 * 60 * 1000)
		entries.addElement(e);
		dirty = true;
		return e;
	}
	
	private static final short[][] codeTable = {
		{  31,  3, 32,  0 },
		{  31,  4, 32,  0 },
		{   9,  1, 11,  0 },
		{   9,  1, 247, 0 },
		{   9,  1, 35,  0 },
		{   9,  2, 11,  0 },
		{   9,  3, 11,  0 },
		{   9,  4, 11,  0 },
		{   9,  5, 247, 0 },
		{   9,  6, 247, 0 },
		{  25,  1, 12,  0 },
		{  25,  2, 12,  0 },
		{  25,  3, 12,  0 },
		{  16,  1, 247, 0 },
		{  16,  2, 247, 0 },
		{   9,  7, 11,  0 },
		{  24,  1, 35,  0 },
		{  24,  1, 34,  0 },
		{  16,  3, 34,  0 },
		{  39,  2, 40,  0 },
		{  39,  3, 40,  0 },
		{  16,  3, 52,  0 },
		{  16,  4, 52,  0 },
		{  16,  5, 52,  0 },
		{  16,  6, 52,  0 },
		{  24,  2, 52,  0 },
		{  16,  3,244,  0 },
		{  24,  1,244,  0 },
		{  56,  0,244,  0 },
		{   9,  1,244,  1 },
		{  24,  1,244,  1 },
		{  56,  1,244,  1 },
		{   9,  1,244,  2 },
		{   9,  5,244,  2 },
		{   9,  6,244,  2 },
		{  16,  1,244,  2 },
		{  16,  2,244,  2 },
		{  56,  1,244,  2 },
		{  16,  3,244,  3 },
		{  16,  4,244,  3 },
		{  16,  5,244,  3 },
		{  16,  6,244,  3 },
		{  24,  2,244,  3 },
		{  56,  0,244,  3 },
		{  16,  3,244,  4 },
		{  56,  0,244,  4 },
		{  16,  6,244,  5 },
		{  56,  0,244,  5 },
		{  16,  5,244,  6 },
		{  56,  0,244,  6 },
		{  24,  2,244,  7 },
		{  56,  0,244,  7 },
		{  16,  4,243,  0 },
		{  56,  0,243,  0 },
		{  39,  2,243,  1 },
		{  39,  3,243,  1 },
		{  56,  0,243,  1 },
		{  39,  2,243,  2 },
		{  56,  0,243,  2 },
		{  24,  1,243,  3 },
		{  56,  1,243,  3 },
		{  39,  3,243,  4 },
		{  56,  1,243,  4 },
		{   9,  1,243,  5 },
		{  56,  1,243,  5 },
		{  16,  1,243,  6 },
		{  56,  1,243,  6 },
		{   9,  5,243,  7 },
		{  56,  1,243,  7 },
		{  24,  4,242,  0 },
		{  56,  1,242,  0 },
		{   9,  6,242,  1 },
		{  56,  1,242,  1 },
		{  24,  6,242,  2 },
		{  56,  1,242,  2 },
		{  16,  2,242,  3 },
		{  56,  1,242,  3 },
		{  24,  3,242,  4 },
		{  56,  1,242,  4 },
		{  39,  4,242,  5 },
		{  56,  1,242,  5 },
		{  39,  1,242,  6 },
		{  56,  1,242,  6 },
		{  16,  7,242,  7 },
		{  56,  2,242,  7 },
		{  62,  1,236,  0 },
		{  39,  5,236,  0 },
		{  66,  0,231,  3 },
		{  66,  2,231,  3 },
		{  66,  1,231,  4 },
		{  66,  2,231,  4 },
	};
	
	String getDeviceId() {
		return deviceId;
	}

	/**
	 * True after findEntry creates an entry or setDeviceId runs, until save is called.
	 */
	public boolean isDirty() {
		return dirty;
	}
}
