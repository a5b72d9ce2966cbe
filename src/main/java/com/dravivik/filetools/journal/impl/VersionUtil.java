package com.dravivik.filetools.journal.impl;

/**
 * Version of the running build.
 */
public class VersionUtil {
	private VersionUtil() {
	}

	/**
	 * Returns the Implementation-Version of the jar manifest, or null when
	 * there is none.
	 */
	public static String getVersion() {
		return VersionUtil.class.getPackage().getImplementationVersion();
	}
}
