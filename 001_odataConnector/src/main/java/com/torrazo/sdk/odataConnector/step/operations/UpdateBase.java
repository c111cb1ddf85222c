/*
 * Reads an XML payload of entity rows and updates each row on the OData service, collecting one
 * result per row. execute reads the namespace, entity set and entity name from the connection and
 * hands them to updateAll. updateAll walks the rows, builds each row's key from its data and
 * passes it to the overridable send. Failures are recorded per row, except an SDKException, which
 * ends the walk and reaches the caller as an infrastructure error.
 */
package com.torrazo.sdk.odataConnector.step.operations;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.KeyBuilder;
import com.torrazo.sdk.odataConnector.ODataImpl;
import com.torrazo.sdk.odataConnector.data.EntityResultSet;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData;
import com.torrazo.sdk.odataConnector.payloadHelper.XmlReaderHelper;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.xml.sax.SAXException;

/**
 * Shared row walk; Put and Patch choose the UpdateType that putEntity receives, Delete overrides send.
 */
public abstract class UpdateBase
{
	/**
	 * The field is package-private so that subclass constructors in this package can set it; a
	 * subclass that never sets it sends REPLACE.
	 */
	UpdateType updateType = UpdateType.REPLACE;

	public EntityResultSet execute(ODataImpl odataConnection, StepGeneralParams stepParams) throws SDKException
	{
		String namespace = "";
		String entitySetName = "";
		String entityName = "";

		try
		{
			namespace = odataConnection.getNamespace();
			entitySetName = odataConnection.getEntitySetName();
			entityName = odataConnection.getEntityName();

			return updateAll(odataConnection, stepParams.getPayloadOBject(), namespace, entitySetName, entityName);
		} catch (Exception ex)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "Put\\Patch operation failed. namespace [" + namespace + "]  entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);
			// An SDKException rethrown from updateAll also lands here, so an SDK failure partway
			// through the walk drops every result already recorded.
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "error in Put\\Patch operation." + ex);
		}
	}

	@SuppressWarnings("rawtypes")
	private EntityResultSet updateAll(ODataImpl odataObj, byte[] payload, String namespace, String entitySetName, String entityName) throws ParserConfigurationException, SAXException, IOException, XMLStreamException, SDKException
	{
		EntityResultSet updateResultSet = new EntityResultSet();
		XmlReaderHelper xmlReaderHelper = new XmlReaderHelper();
		xmlReaderHelper.createXmlReader(payload);
		// get first forward start element skip the first element
		xmlReaderHelper.getNextStartElement();
		xmlReaderHelper.xmlr.next();
		xmlReaderHelper.getNextStartElement();

		HashMap keyValue = null;
		while (xmlReaderHelper.xmlr.hasNext())
		{
			// This is cleared for each row: if getEntity or getKey throws, the result is recorded
			// with a null key, not the previous row's key.
			keyValue = null;
			try
			{
				EntitySimpleData simpleData = new EntitySimpleData();
				simpleData.setName(entityName);
				simpleData.setData(xmlReaderHelper.getEntity());

				// The key is built from the entity's own data and passed to send with it.
				keyValue = KeyBuilder.getKey(simpleData.getData(), namespace, entityName, odataObj.getServiceRoot());
				// send is protected, so a subclass can replace this call while updateAll, being
				// private, stays shared.
				ClientEntity resultObject = send(odataObj, namespace, entityName, simpleData, entitySetName, keyValue);
				updateResultSet.addResult(keyValue, true, 0, "", resultObject);
			} catch (ODataClientErrorException ex)
			{
				// A service rejection stores its HTTP status as the row's code, and the loop
				// continues.
				updateResultSet.addResult(keyValue, false, ex.getStatusLine().getStatusCode(), ex.getMessage(), null);
				Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "post failed. namespace [" + namespace + "] entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);
			}

			catch (SDKException ex)
			{
				// Code 11 is recorded, then the rethrow stops the walk before any later rows are
				// sent.
				updateResultSet.addResult(keyValue, false, 11, ex.toString(), null);
				Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "post failed. namespace [" + namespace + "] entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);
				throw ex;

			} catch (Exception ex)
			{
				// Other failures get code 10, and the next row is still tried.
				updateResultSet.addResult(keyValue, false, 10, ex.toString(), null);
				Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "post failed. namespace [" + namespace + "] entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);
			}
			// This runs after every row, whether it succeeded or was recorded as failed, so the
			// walk moves forward.
			xmlReaderHelper.getNextStartElement();
		}
		xmlReaderHelper.xmlr.close();
		return updateResultSet;
	}

	/**
	 * Sends one row's change: Put and Patch update the entity of the key with updateType.
	 */
	@SuppressWarnings("rawtypes")
	protected ClientEntity send(ODataImpl odataObj, String namespace, String entityName, EntitySimpleData simpleData, String entitySetName, HashMap keyValue) throws Exception
	{
		// updateType is read at call time, so it reflects whatever the subclass constructor
		// assigned.
		return odataObj.putEntity(namespace, entityName, simpleData, entitySetName, keyValue, updateType);
	}

}
