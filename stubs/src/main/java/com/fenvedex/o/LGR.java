// Stand-in for the object database engine's internal LGR class: a named logger that forwards
// onto slf4j.
package com.fenvedex.o;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named logger writing to slf4j.
 */
public final class LGR {

	/** The slf4j logger written to. */
	private final Logger m_logger;

	/**
	 * Creates a logger.
	 * @param name the logger name
	 */
	LGR(String name) {
		m_logger = LoggerFactory.getLogger(name);
	}

	/**
	 * Gets a child logger.
	 * @param name the child name, appended to this logger's name after a dot
	 * @return the child logger
	 */
	public LGR a(String name) {
		return new LGR(m_logger.getName() + "." + name);
	}

	/**
	 * Logs at info level.
	 * @param message the message
	 */
	public void i(String message) {
		m_logger.info(message);
	}

	/**
	 * Logs at debug level.
	 * @param message the message
	 */
	public void d(String message) {
		m_logger.debug(message);
	}

	/**
	 * Logs a warning with its cause.
	 * @param message the message
	 * @param t the cause
	 */
	public void j(String message, Throwable t) {
		m_logger.warn(message, t);
	}

	/**
	 * Logs an error for a throwable.
	 * @param t the throwable
	 */
	public void e(Throwable t) {
		m_logger.error(t.toString(), t);
	}
}
