// Stand-in for the object database engine's internal STH class: string helpers.
package com.fenvedex.o;

/**
 * String helpers.
 */
public final class STH {

	/** No instances. */
	private STH() { }

	/**
	 * Turns a JVM internal class name, such as "a/b/C", into a class name, such as "a.b.C".
	 * @param internalName the internal name
	 * @return the class name
	 */
	public static String j(String internalName) {
		return internalName.replace('/', '.');
	}
}
