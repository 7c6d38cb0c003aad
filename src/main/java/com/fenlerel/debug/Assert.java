package com.fenlerel.debug;

/**
 * Debug checks. A failed check is reported and never thrown: callers go on after it and raise
 * their own errors where they need to.
 */
public class Assert
{
	public static void check(boolean condition)
	{
		if (!condition)
		{
			// Names the first caller outside this class.
			StackTraceElement where = null;
			for (StackTraceElement e : new Throwable().getStackTrace())
			{
				if (!e.getClassName().startsWith("com.fenlerel.debug.Assert") && !e.getClassName().startsWith("com.fenlerel.util.Assert"))
				{
					where = e;
					break;
				}
			}
			log("[Assert] ", "check failed at " + where);
		}
	}

	public static void isTrue(boolean condition)
	{
		check(condition);
	}

	public static void assertTrue(boolean condition)
	{
		check(condition);
	}

	public static void log(String tag, String message)
	{
		System.err.println(tag + message);
	}
}
