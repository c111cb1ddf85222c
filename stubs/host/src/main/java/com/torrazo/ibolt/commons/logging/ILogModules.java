/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.ibolt.commons.logging;

public interface ILogModules {

	String description();
}
