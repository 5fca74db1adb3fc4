// Stand-in for the object database engine's internal LFL class: a local file.
package com.fenvedex.o;

import java.io.File;

/**
 * A local file.
 */
public final class LFL {

	/** The file. */
	private final File m_file;

	/**
	 * Wraps a file.
	 * @param file the file
	 */
	public LFL(File file) {
		m_file = file;
	}

	/**
	 * Tells whether the file is a directory.
	 * @return true for a directory
	 */
	public boolean f() {
		return m_file.isDirectory();
	}

	/**
	 * Gets the file path.
	 * @return the path
	 */
	public String Zr() {
		return m_file.getPath();
	}
}
