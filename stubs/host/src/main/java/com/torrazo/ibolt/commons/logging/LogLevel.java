/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.ibolt.commons.logging;

import java.util.logging.Level;

public enum LogLevel {
	LEVEL_DEBUG(Level.FINE), LEVEL_WARN(Level.WARNING), LEVEL_ERROR(Level.SEVERE);

	final Level level;

	LogLevel(Level level) {
		this.level = level;
	}
}
