package com.fenlerel.msdict.activation;

import com.fenlerel.MutableLong;

import java.util.Vector;

/**
 * Caches license entries and checks whether the selected one is valid.
 */
public abstract class RegistrationCache  {

	/**
	 * Change the key
	 */
	public void setKeys(short keyA, short keyB) {

		// New keys reset the reference day and force a reload.
		synchronized (this) {
			this.keyA = keyA;
			this.keyB = keyB;
			stamp = currentDay();
			reload();
		}
	}

	/**
	 * Select a specific field set.
	 */
	public void select(short code, short sub, short sub2) {

		synchronized (this) {

			this.code = code;
			this.sub = sub;
			this.sub2 = sub2;
			valid = false;

			// find the entry

			boolean persist = false;
			// An unseen triple gets a new entry, which is persisted at once.
			int index = findEntry(code, sub, sub2);
			if (index == -1) {
				index = addEntry(code, sub, sub2);
				persist = true;
			}
			CacheEntry entry = entries.elementAt(index);

			// reset the entry's stamp if it is out of range

			getProductId();
			// An entry stamped after the reference day, or more than keyB days before it, restarts
			// at 1, e.g. stamp 19000, keyB 30, entry 18960 resets because 18990 < 19000.
			if (stamp < entry.stamp || entry.stamp + keyB < stamp) {
				entry.stamp = 1;
				persist();
			}

			// persist a new entry

			if (persist)
				persist();
			cachedStamp = entry.stamp;

			// reset the alternative entries

			sequence = new short[17];
			count = 0;
		}
	}

	/**
	 * Verify the key (or try the alternative keys)
	 */
	public synchronized void verify() {

		// Only ever sets valid to true; select() is what clears it.
		MutableLong permitId = new MutableLong();
		MutableLong entryId = new MutableLong();
		MutableLong expiryTime = new MutableLong();
		MutableLong entryTime = new MutableLong();
		MutableLong version = new MutableLong();

		// check the current key

		int index = findEntry(code, sub, sub2);
		if (index != -1 && IdCodec.decodeFields(entries.elementAt(index).data, permitId, entryId, expiryTime, entryTime, version)
				&& this.code == permitId.value && sub == entryId.value && (sub2 <= expiryTime.value)
				&& (keyA & entryTime.value) != 0 && isPermitted((int) version.value)) {

			valid = true;
			return;
		}

		// check the alternative ones

		for (int i = 0; i < count; i++) {
			// Bits 0-7, 12-15 and 8-11 of each alternative, e.g. 0x2345 gives 0x45, 2 and 3. >>
			// keeps the sign, so a negative value gives a negative carrierId.
			short keys = sequence[i];
			short confMask = (short) (keys & 0xff);
			short carrierId = (short) (keys >> 12);
			short methodId = (short) ((keys >> 8) & 0xf);

			int lastIndex = findEntry(confMask, carrierId, methodId);
			if (lastIndex != -1 && (IdCodec.decodeFields(entries.elementAt(lastIndex).data, permitId, entryId, expiryTime, entryTime, version)
					&& confMask == permitId.value && carrierId == entryId.value && methodId <= expiryTime.value
					&& (keyA & entryTime.value) != 0 && isPermitted((int) version.value))) {

				valid = true;
				return;
			}
		}
	}

	/**
	 * Whether the last selected entry is valid.
	 */
	public boolean isValid() {

		synchronized (this) {
			return valid;
		}
	}

	/**
	 * Get the data of the selected entry
	 */
	public IdCodec.Key getEntryData() {

		synchronized (this) {
			int index = findEntry(code, sub, sub2);
			if (index < 0)
				return null;
			return entries.elementAt(index).data;
		}
	}

	/**
	 * Returns the first index matching all three fields; -1 when nothing matches or no entries
	 * exist.
	 */
	int findEntry(short x, short y, short z) {

		if (entries == null)
			return -1;

		int size = entries.size();
		for (int i = 0; i < size; i++) {
			if (entries.elementAt(i) == null)
				continue;
			CacheEntry entry = entries.elementAt(i);
			if (entry.keyA == x && entry.keyB == y && entry.code == z) {
				return i;
			}
		}
		return -1;
	}

	abstract void reload();
	abstract void persist();
	abstract boolean isPermitted(int version);

	abstract public String getProductId();

	int addEntry(short keyA, short keyB, short code) {

		CacheEntry entry = new CacheEntry();
		entry.keyA = keyA;
		entry.keyB = keyB;
		entry.code = code;
		entry.stamp = currentDay();
		if (entries == null) {
			entries = new Vector<>(3, 3);
		}
		entries.addElement(entry);
		return entries.size() - 1;
	}

	/**
	 * Whole days since 1970 in UTC, 86,400,000 ms each.
	 */
	int currentDay() {
		return (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
	}

	// persisted entries
	Vector<CacheEntry> entries;
	int cachedStamp;
	boolean valid;

	short keyA;
	short keyB;
	short code;
	short sub;
	short sub2;
	short sequence[];
	int count;
	int stamp;

	/*
	* A cached entry
	*/
	static class CacheEntry {
		short keyA;
		short keyB;
		short code;
		int stamp;
		IdCodec.Key data = new IdCodec.Key();
	};
}
