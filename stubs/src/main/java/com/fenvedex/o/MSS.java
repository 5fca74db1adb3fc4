// Stand-in for the object database engine's internal MSS class: error message templates that
// make the exceptions to throw.
package com.fenvedex.o;

/**
 * An error message template.
 */
public final class MSS {

	/** The message for a member missing from a type. */
	public static final MSS az = new MSS("%s is not found in type %s");

	/** The template, in String.format syntax. */
	private final String m_template;

	/**
	 * Creates a message template.
	 * @param template the template
	 */
	private MSS(String template) {
		m_template = template;
	}

	/**
	 * Makes the exception for this message.
	 * @param arg1 the first template argument
	 * @param arg2 the second template argument
	 * @return the exception to throw
	 */
	public RuntimeException a(String arg1, String arg2) {
		return new IllegalArgumentException(String.format(m_template, arg1, arg2));
	}
}
