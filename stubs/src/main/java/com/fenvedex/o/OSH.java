// Stand-in for the object database engine's internal OSH class: operating system helpers.
package com.fenvedex.o;

/**
 * Operating system helpers.
 */
public final class OSH {

	/** No instances. */
	private OSH() { }

	/**
	 * Gets the id of this process.
	 * @return the process id, as decimal text
	 */
	public static String a() {
		return String.valueOf(ProcessHandle.current().pid());
	}
}
