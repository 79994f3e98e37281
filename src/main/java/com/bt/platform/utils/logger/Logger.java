/*
 * Adapts a trace/debug/info/warn/error/fatal API onto java.util.logging, with trace at FINEST,
 * debug at FINE, warn at WARNING, and both error and fatal at SEVERE.
 */
package com.bt.platform.utils.logger;

import java.util.logging.Level;

/**
 * Project logger; hands every call on to java.util.logging.
 */
public final class Logger
{
	private final java.util.logging.Logger log;

	private Logger(java.util.logging.Logger log)
	{
		this.log = log;
	}

	/**
	 * Each call makes a new wrapper, but java.util.logging returns the same underlying logger for
	 * the same class name.
	 */
	public static Logger getLogger(Class<?> clazz)
	{
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	public boolean isTraceEnabled() { return log.isLoggable(Level.FINEST); }

	public boolean isDebugEnabled() { return log.isLoggable(Level.FINE); }

	public boolean isInfoEnabled() { return log.isLoggable(Level.INFO); }

	/**
	 * String.valueOf turns a null message into the text "null" instead of failing.
	 */
	public void trace(Object msg) { log.log(Level.FINEST, String.valueOf(msg)); }

	public void debug(Object msg) { log.log(Level.FINE, String.valueOf(msg)); }

	public void debug(Object msg, Throwable t) { log.log(Level.FINE, String.valueOf(msg), t); }

	public void info(Object msg) { log.log(Level.INFO, String.valueOf(msg)); }

	public void warn(Object msg) { log.log(Level.WARNING, String.valueOf(msg)); }

	public void error(Object msg) { log.log(Level.SEVERE, String.valueOf(msg)); }

	public void error(Object msg, Throwable t) { log.log(Level.SEVERE, String.valueOf(msg), t); }

	/**
	 * Fatal has no level of its own, so the FATAL prefix is what tells it apart from error.
	 */
	public void fatal(Object msg) { log.log(Level.SEVERE, "FATAL " + msg); }

	public void fatal(Object msg, Throwable t) { log.log(Level.SEVERE, "FATAL " + msg, t); }
}
