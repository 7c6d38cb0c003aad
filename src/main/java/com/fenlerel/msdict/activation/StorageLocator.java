/*
 * Lists storage root paths and fills a static map from path to VolumeInfo that `getDisplayName`
 * reads. `getStoragePaths` first asks StorageManager through reflection for its volumes and keeps
 * each mounted volume that has a path and a description. If that fails, or `clearCache` is true,
 * it falls back to primary external storage when that is mounted. Without `clearCache`, the
 * fallback also adds vfat, texfat and tntfs mounts parsed from the output of the `mount` command.
 * Each route replaces `volumeCache` as a whole, and all access to the static state happens under
 * the class lock.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Discover storage places
 */

public class StorageLocator {

	/**
	 * Filled lazily once; used to mark the primary volume and to skip it while parsing mount
	 * lines.
	 */
	private static String externalPath;

	/**
	 * The prefixes are tried in this order, and the first one found in a mount line fixes where
	 * the path starts.
	 */
	static final String[] mountPrefixes = new String[] {
			"/mnt/",
			"/Removable/",
			"/storage/",
	};

	private static String getVolumeDescription(Context context, Object volume) {

		// try getDescriptionId

		String description = null;
		// Any reflection or resource failure leaves `description` null, which lets the next lookup
		// run.
		try {
			Method method = volume.getClass().getMethod("getDescriptionId");
			int descriptionId = (Integer) method.invoke(volume);
			description = context.getString(descriptionId);
		} catch (Throwable e) {
		}

		// try getDescription

		if (description == null || description.length() == 0) {
			try {
				Method method = volume.getClass().getMethod("getDescription");
				description = (String) method.invoke(volume);
				// A description such as "@string/x" is resolved through `getIdentifier("string/x",
				// null, "android")`. An id of 0 means no resource was found, so the raw text is
				// kept.
				try { // resolve a resource reference
					if (description.startsWith("@")) {
						int resourceId = context.getResources().getIdentifier(description.substring(1), null, "android");
						if (resourceId != 0) {
							description = context.getString(resourceId);
						}
					}
				} catch (Throwable e) {
					// possible NotFoundException
				}
			} catch (Throwable e) {
			}
		}

		return description;
	}

	private static String getVolumePath(Object volume) {

		// Returns null on any failure, including a volume class with no `getPath`.
		try {
			Method method = volume.getClass().getMethod("getPath");
			String path = (String) method.invoke(volume);
			return path;
		} catch (Throwable e) {
		}

		return null;
	}

	/**
	 * Get the storage's cached name
	 * @param path The path to select
	 * @return The display name to use
	 */
	public static String getDisplayName(String path) {

		synchronized (StorageLocator.class) {
			if (volumeCache != null) {
				VolumeInfo info = volumeCache.get(path);
				if (info != null) {
					return info.description;
				}
			}

			// The fallback name is built from the last path segment, with underscores turned into
			// spaces, then trimmed, and the first letter upper-cased. For example,
			// "/storage/sd_card" becomes "sd card" and then "Sd card".
			String name = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
			name = name.trim();
			String firstLetter = name.substring(0, 1).toUpperCase(Locale.ENGLISH);
			return firstLetter + name.substring(1);
		}
	}

	private static ArrayList<String> listVolumesFromManager(Context context) {

		StorageManager storage = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		// A null return makes `getStoragePaths` use the mount-table fallback.
		if (storage == null)
			return null;

		if (externalPath == null)
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// get the volume objects

		Object[] volumeArray = getVolumeArray(storage);
		if (volumeArray == null)
			return null;

		// process the volumes

		ArrayList<String> paths = new ArrayList<>();
		Map<String, VolumeInfo> cache = new HashMap<>(5 + volumeArray.length);

		for (int i = 0; i < volumeArray.length; i++) {
			Object volume = volumeArray[i];
			if (volume == null)
				continue;

			// get info

			String path = getVolumePath(volume);
			String description = getVolumeDescription(context, volume);
			// A failed state query, including a null path or a null state, counts as not mounted.
			boolean mounted = isVolumeMounted(storage, path);

			// get the display name

			if ((description == null || description.length() == 0) && path != null && mounted) {
				description = getDisplayName(path);
			}

			// cache the volume

			if (path == null || description == null || !mounted)
				continue;
			
			boolean removable = isVolumeRemovable(volume);

			VolumeInfo info = new VolumeInfo();
			info.description = description;
			info.path = path;
			info.removable = removable;
			// A volume is marked primary only when its path string exactly equals the external
			// storage path.
			info.isPrimary = path.equals(externalPath);
			paths.add(path);
			cache.put(path, info);
		}
		// The cache is replaced even when no volume qualified. An empty list is still non-null, so
		// the fallback is skipped.
		volumeCache = cache;

		return paths;
	}

	private static Map<String, VolumeInfo> volumeCache;

	public static ArrayList<String> getStoragePaths(Context context, boolean clearCache) {

		synchronized (StorageLocator.class) {

			// try the StorageManager API first

			if (!clearCache) {
				// With `clearCache` true, the StorageManager route is skipped entirely.
				ArrayList<String> storage = listVolumesFromManager(context);
				if (storage != null) {
					return storage;
				}
			}

			// otherwise fall back to the primary storage and the mount table

			ArrayList<String> paths = new ArrayList<>();
			// This local map hides the static field until it is stored into it at the end.
			HashMap<String, VolumeInfo> volumeCache = new HashMap<>(1);

			if (externalPath == null)
				externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			String state = Environment.getExternalStorageState();
			// The primary storage is added when it is mounted either read-write or read-only.
			if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				paths.add(externalPath);
				VolumeInfo info = new VolumeInfo();
				info.path = externalPath;
				info.isPrimary = true;
				info.description = context.getText(R.string.external_storage).toString();
				info.removable = true;
				volumeCache.put(externalPath, info);
			}

			if (!clearCache) {

				Process mount = null;
				InputStream is = null;

				try {

					mount = new ProcessBuilder()
							.command("mount")
							.redirectErrorStream(true)
							.start();
					// `waitFor` blocks until `mount` exits, and the output is read only when the
					// exit code is 0.
					if (mount.waitFor() == 0) {

						is = mount.getInputStream();
						StringBuilder currentLine = new StringBuilder();
						byte[] buf = new byte[4096];
						// Each byte is cast straight to a char. The loop stops at the first read
						// that does not fill the 4096-byte buffer, including the -1 returned at
						// end of stream.
						for (;;) {
							int numRead = is.read(buf);
							for (int i = 0; i < numRead; i++) {
								char c = (char) buf[i];
								if (c == '\n') {
									parseMountLine(paths, volumeCache, currentLine.toString());
									currentLine.delete(0, currentLine.length());
								} else {
									currentLine.append(c);
								}
							}
							if (numRead != buf.length)
								break;
						}
						// parse the last line if it has no line break
						if (currentLine.length() > 0) {
							parseMountLine(paths, volumeCache, currentLine.toString());
						}
					}

				} catch (Throwable e) {
				} finally {

					// The stream is closed and the process cleaned up whether or not parsing
					// succeeded.
					if (is != null) {
						try {
							is.close();
						} catch (Throwable e) {
						}
					}

					destroyProcess(mount);
				}
			}

			StorageLocator.volumeCache = volumeCache;

			return paths;
		}
	}

	private static void destroyProcess(Process mount) {

		if (mount == null)
			return;

		try {

			// `exitValue` throws IllegalThreadStateException while the process still runs, and
			// only then is it destroyed.
			try {
				mount.exitValue();
			} catch (IllegalThreadStateException e) {
				// this means the process is still running
				mount.destroy();
			}

		} catch (Throwable t) {
		}
	}

	private static void parseMountLine(ArrayList<String> paths, HashMap<String, VolumeInfo> volumeCache, String line) {

		// Only lines mentioning one of these three filesystem types are considered.
		if (line.contains(" vfat ") || line.contains(" texfat ") || line.contains(" tntfs ")) {

			// skip asec and apk mounts

			if (line.contains("asec") || line.contains("apk")) {
				return;
			}

			// find path start

			int startIndex = -1;
			for (int i = 0; i < mountPrefixes.length; i++) {
				startIndex = line.indexOf(mountPrefixes[i]);
				if (startIndex != -1) {
					break;
				}
			}

			if (startIndex == -1) {
				return;
			}

			// find path end

			int endIndex = line.indexOf(' ', startIndex);
			if (endIndex == -1) {
				return;
			}

			// extract path

			String path = line.substring(startIndex, endIndex);
			// The primary path was added before any mount lines were parsed, so adding it here
			// would duplicate it.
			if (path.equals(externalPath)) {
				return; // it was already added at the beginning
			}

			paths.add(path);

			// volume has been added to paths already, so add it to volumeCache

			VolumeInfo info = new VolumeInfo();
			info.path = path;
			info.description = getDisplayName(path);
			info.removable = true;
			volumeCache.put(path, info);
		}
	}

	private static boolean isVolumeMounted(StorageManager storage, String path) {

		boolean mounted = false;
		try {
			// The state is looked up by path through the hidden `getVolumeState` method.
			Method sm_getVolumeState = storage.getClass().getMethod("getVolumeState", (Class<?>[]) new Class<?>[] { String.class });
			if (sm_getVolumeState != null) {
				String state = (String) sm_getVolumeState.invoke(storage, path);
				mounted = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
			}
		} catch (Throwable e1) {
		}

		return mounted;
	}

	private static Object[] getVolumeArray(StorageManager storage) {

		Object[] volumeArray = null;
		try {
			Method sm_getVolumeList = storage.getClass().getMethod("getVolumeList");
			if (sm_getVolumeList != null) {
				volumeArray = (Object[]) sm_getVolumeList.invoke(storage);
			}
		} catch (Throwable e) {
		}

		return volumeArray;
	}

	private static boolean isVolumeRemovable(Object volume) {

		// accessed by reflection; defaults to removable

		boolean removable = true;
		// When `isRemovable` is missing or fails, the volume counts as removable.
		try {
			Method isRemovable = volume.getClass().getMethod("isRemovable");
			if (isRemovable != null) {
				removable = (Boolean) isRemovable.invoke(volume);
			}
		} catch (Throwable e) {
		}
		return removable;
	}

	static class VolumeInfo {

		public String path;
		public String description;
		public boolean removable;
		public boolean isPrimary;
	};
}
