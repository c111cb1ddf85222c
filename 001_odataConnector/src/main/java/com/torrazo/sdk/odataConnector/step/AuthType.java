/*
 * Lists the authentication modes a connector step can be set to use.
 */
package com.torrazo.sdk.odataConnector.step;

public enum AuthType {

	Undefined,
	None,
	Basic,
	Windows,
	Digest
	
}
