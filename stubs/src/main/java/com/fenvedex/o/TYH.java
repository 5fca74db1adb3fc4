// Stand-in for the object database engine's internal TYH class: type helpers for the enhancer.
package com.fenvedex.o;

/**
 * Type helpers.
 */
public final class TYH {

	/** Name prefixes of the JDK's and the engine's own classes, which are never enhanced. */
	private static final String[] SYSTEM_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "com.fenvedex."};

	/** No instances. */
	private TYH() { }

	/**
	 * Gets the loader that stands for the boot class loader.
	 * @return the system class loader
	 */
	public static ClassLoader k() {
		return ClassLoader.getSystemClassLoader();
	}

	/**
	 * Tells whether a class may be enhanced: any class but the JDK's and the engine's own.
	 * @param className the class name
	 * @return true for a class that may be enhanced
	 */
	public static boolean I(String className) {
		for (String prefix : SYSTEM_PREFIXES) {
			if (className.startsWith(prefix)) return false;
		}
		return true;
	}
}
