/*
 * Makes the inherited update walk send every row as PATCH.
 */
package com.torrazo.sdk.odataConnector.step.operations;

import org.apache.olingo.client.api.communication.request.cud.UpdateType;

public class Patch extends UpdateBase
{
	public Patch()
	{
		updateType = UpdateType.PATCH;
	}
}
