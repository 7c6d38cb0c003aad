package com.fenlerel.f.contract;

import java.io.IOException;

/**
 * A store for one block of downloaded data.
 */
public abstract class BaseStorage {

	public abstract void save(byte[] data) throws IOException;

	public abstract byte[] load() throws IOException;

	public abstract void clear();
}
