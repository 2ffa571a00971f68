/*
 * Adapts the Log interface onto an SLF4J logger looked up by name from a copy of SLF4J packaged
 * under the plugin's own namespace, forwarding each level check and log call directly. Every
 * message is turned into text with toString before forwarding, so a null message throws
 * NullPointerException.
 */
package com.mysql.cj.log;

import org.braretec.chatModer.shaded.slf4j.Logger;
import org.braretec.chatModer.shaded.slf4j.LoggerFactory;

public class Slf4JLogger implements Log {
	/**
	 * Fixed at construction, so a name passed to the constructor decides which SLF4J logger
	 * receives every call.
	 */
	private Logger log;

	public Slf4JLogger(String name) {
		log = LoggerFactory.getLogger(name);
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return log.isErrorEnabled();
	}

	/**
	 * SLF4J has no fatal level, so fatal checks and fatal messages, including both logFatal
	 * overloads, go to the error level.
	 */
	public boolean isFatalEnabled() {
		return log.isErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}

	public void logDebug(Object msg) {
		log.debug(msg.toString());
	}

	public void logDebug(Object msg, Throwable thrown) {
		log.debug(msg.toString(), thrown);
	}

	public void logError(Object msg) {
		log.error(msg.toString());
	}

	public void logError(Object msg, Throwable thrown) {
		log.error(msg.toString(), thrown);
	}

	public void logFatal(Object msg) {
		log.error(msg.toString());
	}

	public void logFatal(Object msg, Throwable thrown) {
		log.error(msg.toString(), thrown);
	}

	public void logInfo(Object msg) {
		log.info(msg.toString());
	}

	public void logInfo(Object msg, Throwable thrown) {
		log.info(msg.toString(), thrown);
	}

	public void logTrace(Object msg) {
		log.trace(msg.toString());
	}

	public void logTrace(Object msg, Throwable thrown) {
		log.trace(msg.toString(), thrown);
	}

	public void logWarn(Object msg) {
		log.warn(msg.toString());
	}

	public void logWarn(Object msg, Throwable thrown) {
		log.warn(msg.toString(), thrown);
	}
}
