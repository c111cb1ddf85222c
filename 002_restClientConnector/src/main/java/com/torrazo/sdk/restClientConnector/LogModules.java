package com.torrazo.sdk.restClientConnector;

import com.torrazo.ibolt.commons.logging.ILogModules;

/**
 * Logger modules for this connector.
 */
public enum LogModules implements ILogModules {
		
		/**
		 * This string is the logger name that description() returns.
		 */
		STEP("magicxpi.component.restclient.step");
		
	private final String stringValue;
	
	/**
	 * Construct value, this cannot be set directly. Must be get from the values provided.
	 * @param matchStringValue
	 */
	private LogModules(String matchStringValue)
	{
		stringValue = matchStringValue;
	}
	
	/**
	 * returns the logger name
	 */
	public String description()
	{
		return this.stringValue;
	}
	
}
