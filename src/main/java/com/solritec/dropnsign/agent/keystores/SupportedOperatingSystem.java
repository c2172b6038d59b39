package com.solritec.dropnsign.agent.keystores;

/**
 * The operating systems that have a key store of their own; every other system is "other".
 */
public enum SupportedOperatingSystem {

	windows, mac, other;

	/**
	 * @return The operating system that the "os.name" system property names
	 */
	public static SupportedOperatingSystem getCurrentOperatingSystem() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return windows;
		}
		return name.startsWith("mac") ? mac : other;
	}

}
