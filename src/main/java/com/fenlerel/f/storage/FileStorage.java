package com.fenlerel.f.storage;

import com.fenlerel.f.contract.BaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An object of the class extends BaseStorage. It allows to save downloaded
 * audio data to a file and then load data from the file.
 *
 * @see com.fenlerel.f.contract.BaseStorage
 */
public class FileStorage extends BaseStorage {

	// this is used to store audio data
	private File file;

	// throws IOException if file can not be created.
	public FileStorage(String aCacheDir) throws IOException {
		// create cache dir if it does not yet exist
		File cacheDir = new File(aCacheDir);
		cacheDir.mkdirs();

		// ensure data file exists, create if not
		file = new File(aCacheDir, "ASC.dat");
		if (!file.exists())
			file.createNewFile();

	}

	// throws IOException if the data can not be saved
	@Override
	public void save(byte[] aData) throws IOException {

		// Opening the stream truncates the file, so each save replaces the previous data rather
		// than appending.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(aData);
		} finally {
			fos.close();
		}
	}

	// throws IOException, if the data can not be read from file
	@Override
	public byte[] load() throws IOException {

		// The whole file is read into memory; an empty file gives an empty array.
		ByteArrayOutputStream to = new ByteArrayOutputStream();
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				int len = 0;
				byte[] buf = new byte[4096];
				while (len != -1) {
					len = fis.read(buf);
					if (len != -1)
						to.write(buf, 0, len);
				}
			} finally {
				fis.close();
			}

			byte[] res = to.toByteArray();

			return res;
		} finally {
			to.close();
		}
	}

	@Override
	public void clear() {
		// The file is not recreated here, so load fails until the next save creates it again.
		file.delete();
	}

}
