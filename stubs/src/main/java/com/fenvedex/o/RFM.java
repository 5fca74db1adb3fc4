// Stand-in for the object database engine's internal RFM class: the file system of a database
// server. Each server is mapped onto a folder of this machine, named for its host and port under
// the temporary directory; user, password and security are not checked.
package com.fenvedex.o;

import java.io.File;

/**
 * A server's file system.
 */
public final class RFM {

	/** The folder standing for the server's root path. */
	private final File m_root;

	/** True once closed. */
	private boolean m_closed;

	/**
	 * Opens a server's file system.
	 * @param cfg the configuration
	 * @param host the server host name
	 * @param port the server port, as decimal text
	 * @param user the user name
	 * @param password the user password
	 * @param secured true to force secured access
	 */
	public RFM(CFG cfg, String host, String port, String user, String password, boolean secured) {
		m_root = new File(System.getProperty("java.io.tmpdir"), "fenvedex-server_" + host + "_" + port);
		if (!m_root.isDirectory() && !m_root.mkdirs()) {
			throw new IllegalStateException("Cannot create " + m_root);
		}
		cfg.i().a("server").d("Server " + host + ":" + port + " mapped onto " + m_root);
	}

	/**
	 * Gets a file of the server.
	 * @param path the root-relative path
	 * @return the file
	 */
	public File m(String path) {
		if (m_closed) throw new IllegalStateException("Server file system is closed");
		return new File(m_root, path);
	}

	/** Closes the file system. */
	public void Z5() {
		m_closed = true;
	}
}
