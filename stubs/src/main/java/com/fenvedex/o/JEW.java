// Stand-in for the object database engine's internal JEW class: the enhancer of one class file.
// No enhancer is available here, so it reports every class as needing no enhancement.
package com.fenvedex.o;

/**
 * A class file enhancer.
 */
public final class JEW {

	/** The class file enhanced. */
	private final JCL m_class;

	/**
	 * Creates an enhancer for a class file.
	 * @param classFile the class file
	 */
	public JEW(JCL classFile) {
		m_class = classFile;
	}

	/**
	 * Enhances the class file if it needs it.
	 * @param schema the schema manager of the class's loader
	 * @param flag1 a caller's option, unused here
	 * @param flag2 a caller's option, unused here
	 * @return false: this stand-in enhances nothing
	 */
	public boolean an(SCM schema, boolean flag1, boolean flag2) {
		return false;
	}

	/**
	 * Gets the class file bytes, as enhanced.
	 * @return the bytes
	 */
	public byte[] aq() {
		return m_class.m_bytes;
	}
}
