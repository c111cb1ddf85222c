/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.ibolt.commons.logging;

/** Hands each message on to java.util.logging, under the module's name. */
public final class Logger {

	private Logger() {
	}

	public static void logMessage(LogLevel level, String module, String message) {
		java.util.logging.Logger.getLogger(module).log(level.level, message);
	}

	public static void logMessage(LogLevel level, String module, String message, Throwable error, int depth) {
		java.util.logging.Logger.getLogger(module).log(level.level, message, error);
	}

	public static void logMessage(LogLevel level, ILogModules module, String message) {
		logMessage(level, module.description(), message);
	}

	public static void logMessage(LogLevel level, ILogModules module, String where, String message) {
		logMessage(level, module.description(), where + " " + message);
	}
}
