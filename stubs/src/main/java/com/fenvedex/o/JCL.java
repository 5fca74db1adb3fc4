// Stand-in for the object database engine's internal JCL class: the bytes of a Java class file
// being enhanced.
package com.fenvedex.o;

/**
 * A Java class file.
 */
public final class JCL {

	/** The class file bytes. */
	final byte[] m_bytes;

	/**
	 * Wraps class file bytes.
	 * @param bytes the bytes
	 */
	public JCL(byte[] bytes) {
		m_bytes = bytes;
	}

	/**
	 * Ends editing, checking that the bytes are still a class file.
	 * @throws IllegalStateException if they do not start with the class file magic number
	 */
	public void e() {
		if (m_bytes.length < 4 || (m_bytes[0] & 0xFF) != 0xCA || (m_bytes[1] & 0xFF) != 0xFE
				|| (m_bytes[2] & 0xFF) != 0xBA || (m_bytes[3] & 0xFF) != 0xBE) {
			throw new IllegalStateException("Not a class file");
		}
	}
}
