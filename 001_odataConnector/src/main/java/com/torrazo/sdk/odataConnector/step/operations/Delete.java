package com.torrazo.sdk.odataConnector.step.operations;

import com.torrazo.sdk.odataConnector.ODataImpl;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData;

import java.util.HashMap;

import org.apache.olingo.client.api.domain.ClientEntity;

/**
 * Removes the entity of each payload row's Key. The rows are walked as for Put and Patch; each
 * row's result carries its key and no entity.
 */
public class Delete extends UpdateBase
{
	/**
	 * A service error fails the row with its HTTP status, as for Put and Patch.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected ClientEntity send(ODataImpl odataObj, String namespace, String entityName, EntitySimpleData simpleData, String entitySetName, HashMap keyValue) throws Exception
	{
		odataObj.deleteEntity(entitySetName, keyValue);
		return null;
	}
}
