/*
 * Sits in front of the default uncaught-exception handler that was in place when the class was
 * initialized. Crashes on threads other than the initializing one are dropped when their top stack
 * frames match one of the listed Play services frames; everything else is passed to the saved
 * handler. If no default handler existed, every exception is dropped.
 */
package com.fenlerel.msdict.viewer;

public class GmsExceptionFilterHandler implements Thread.UncaughtExceptionHandler {
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	/**
	 * Id of the thread that initializes the class. Exceptions on that thread are never filtered.
	 */
	private static final long mainThreadId = Thread.currentThread().getId();

	private static final String[] ignoredFrames = new String[] {
			"com.google.android.gms.common.internal.zzbs.zza",
			"com.google.android.gms.common.internal.hi.J",
			"com.google.android.gms.internal.zzeb.zzb",
			"com.google.android.gms.common.internal.li.J" };

	private static boolean isIgnoredException(Thread thread, Throwable throwable,
			long mainThreadId) {
		// The stack must be non-empty before isIgnoredStack reads its first frame.
		return throwable != null && thread.getId() != mainThreadId
				&& throwable.getStackTrace() != null && throwable.getStackTrace().length > 0
				&& isIgnoredStack(throwable.getStackTrace());
	}

	/**
	 * Matches when the top frame contains entry 0, 1 or 3, or when the first two frames are
	 * Parcel.readException and the third contains entry 2.
	 */
	private static boolean isIgnoredStack(StackTraceElement[] stackTrace) {
		boolean result = false;

		result |= stackTrace[0].toString().contains(ignoredFrames[0]);
		result |= stackTrace[0].toString().contains(ignoredFrames[1]);
		if (stackTrace.length > 2) {
			if (stackTrace[0].toString().contains("android.os.Parcel.readException")
					&& stackTrace[1].toString().contains("android.os.Parcel.readException")
					&& stackTrace[2].toString().contains(ignoredFrames[2])) {
				result = true;
			}
		}
		result |= stackTrace[0].toString().contains(ignoredFrames[3]);
		return result;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (defaultHandler == null) {
			return;
		}
		if (isIgnoredException(thread, throwable, mainThreadId)) {
			return;
		}
		defaultHandler.uncaughtException(thread, throwable);
	}
}
