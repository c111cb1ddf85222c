package com.torrazo.sdk.odataConnector.step.operations;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.ODataImpl;
import com.torrazo.sdk.odataConnector.payloadHelper.FlatFileHelper;
import com.torrazo.sdk.odataConnector.payloadHelper.XmlWritterHelper;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

/**
 * Runs the step's ODataQuery and writes the entities as rows under an element named after the
 * entity set. A flat-file payload makes the query a template, run once per record.
 */
public class Get
{
	private static final String COUNT_ELEMENT_NAME = "Count";
	private static final String COUNT_SEGMENT = "/$count";

	public byte[] execute(ODataImpl odata, StepGeneralParams stepParams, String query) throws SDKException
	{
		try
		{
			// The adaptor's writers build the rows, so Get's rows look like those of the other
			// operations.
			ODATAstepAdaptor rows = new ODATAstepAdaptor();
			rows.xml = new XmlWritterHelper();
			rows.xml.openDoc();
			rows.xml.openComplex(odata.getEntitySetName());
			byte[] payload = stepParams.getPayloadOBject();
			if (payload == null || payload.length == 0)
			{
				getOne(odata, rows, query);
			} else
			{
				FlatFileHelper flatFile = new FlatFileHelper();
				flatFile.payload = new String(payload);
				flatFile.whereTpl = query;
				int records = flatFile.splitData();
				for (int i = 0; i < records; i++)
					getOne(odata, rows, flatFile.getParsedRecord(i));
			}
			rows.xml.closeComplex();
			return rows.xml.closeDoc();
		} catch (SDKException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, ODATAstepAdaptor.ODATA_CLIENT_LOG_MODULE, "Get operation failed. query [" + query + "] ", ex, 1);
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "error in Get operation." + ex);
		}
	}

	/**
	 * A query on the $count segment gives only Count; otherwise the rows, then Count when the
	 * service sent one ($count=true).
	 */
	private void getOne(ODataImpl odata, ODATAstepAdaptor rows, String query) throws Exception
	{
		if (query.split("\\?")[0].endsWith(COUNT_SEGMENT))
		{
			rows.xml.writeSimpleElement(COUNT_ELEMENT_NAME, odata.getEntityCount(query));
			return;
		}
		rows.parseGetResult(odata.getEntitySet(query));
		if (odata.getCount() != null)
			rows.xml.writeSimpleElement(COUNT_ELEMENT_NAME, odata.getCount().toString());
	}
}
