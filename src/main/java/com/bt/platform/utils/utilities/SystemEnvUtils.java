/*
 * Detects Linux by a case-insensitive match on the os.name system property.
 */
package com.bt.platform.utils.utilities;

public final class SystemEnvUtils
{
	private SystemEnvUtils() {}

	public static boolean isLinux()
	{
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}
}
