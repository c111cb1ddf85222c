/*
 * Makes the inherited update walk send every row with REPLACE.
 */
package com.torrazo.sdk.odataConnector.step.operations;

import org.apache.olingo.client.api.communication.request.cud.UpdateType;

public class Put extends UpdateBase
{
	public Put()
	{
		updateType = UpdateType.REPLACE;
	}
}
