// Stand-in for the object database engine's internal SYH class: facts about the running JVM and
// the location of the engine's code.
package com.fenvedex.o;

import java.io.File;
import java.net.URISyntaxException;

/**
 * System helpers.
 */
public final class SYH {

	/** The JVM specification version, e.g. 17.0 or 1.8. */
	public static final double q = Double.parseDouble(System.getProperty("java.vm.specification.version"));

	/** The JVM name. */
	public static final String o = System.getProperty("java.vm.name");

	/** No instances. */
	private SYH() { }

	/**
	 * Gets where the engine's classes were loaded from.
	 * @return the class directory or JAR file
	 */
	public static File i() {
		try {
			return new File(SYH.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		catch (URISyntaxException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
