// Stand-in for the object database engine's internal CFG class: a configuration that hands out
// loggers writing to slf4j and creates temporary files.
package com.fenvedex.o;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration.
 */
public final class CFG {

	/** The configurations made so far, by logger root name. */
	private static final Map<String, CFG> ms_configs = new ConcurrentHashMap<>();

	/** The root logger of this configuration. */
	private final LGR m_logger;

	/**
	 * Creates a configuration.
	 * @param root the root name of its loggers
	 */
	private CFG(String root) {
		m_logger = new LGR(root);
	}

	/**
	 * Gets a shared configuration.
	 * @param root the root name of its loggers, null for the default "com.fenvedex"
	 * @return the configuration
	 */
	public static CFG f(String root) {
		return ms_configs.computeIfAbsent(root == null ? "com.fenvedex" : root, CFG::new);
	}

	/**
	 * Gets the root logger, whose a(name) gives the logger of a subsystem.
	 * @return the root logger
	 */
	public LGR i() {
		return m_logger;
	}

	/**
	 * Gets the logger that reports the errors of a subsystem.
	 * @param name the subsystem name
	 * @return the logger
	 */
	public LGR j(String name) {
		return m_logger.a(name);
	}

	/**
	 * Creates a temporary file, deleted when the JVM exits.
	 * @param prefix the file name prefix
	 * @param suffix the file name suffix
	 * @return the created file
	 * @throws IOException if the file cannot be created
	 */
	public LFL z(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix);
		file.deleteOnExit();
		return new LFL(file);
	}
}
