/*
 * Reads an XML payload of entity rows and creates each row on the OData service, collecting one
 * result per row. execute takes the namespace, entity set and entity name from the connection,
 * then postAll walks the rows with one XmlReaderHelper, building each row's key and posting it.
 * Row failures are recorded and the walk continues, except an SDKException, which stops it and
 * reaches the caller as an infrastructure error.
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
import org.apache.olingo.client.api.domain.ClientEntity;
import org.xml.sax.SAXException;

public class Post
{

    public EntityResultSet execute (ODataImpl odataConnection, StepGeneralParams stepParams) throws SDKException
    {
        // These start empty so the catch block's log can print whichever names were read before
        // the failure.
        String namespace = "";
        String entitySetName = "";
        String entityName = "";

        try
        {
            namespace = odataConnection.getNamespace();
            entitySetName = odataConnection.getEntitySetName();
            entityName = odataConnection.getEntityName();

            return postAll(odataConnection, stepParams.getPayloadOBject(), namespace, entitySetName, entityName);
        }
        catch (Exception ex)
        {
            Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step",
                    "Post operation failed. namespace [" + namespace + "]  entityName [" + entityName + "] entitySetName [" + entitySetName + "] " , ex, 1);
            // An SDKException rethrown from postAll is wrapped here too, so the caller gets no
            // partial result set.
            throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "error in Post operation." + ex);
        }
    }

    @SuppressWarnings("rawtypes")
    private EntityResultSet postAll(ODataImpl odataObj, byte[] payload, String namespace, String entitySetName, String entityName) throws ParserConfigurationException, SAXException, IOException, XMLStreamException, SDKException
    {
        EntityResultSet postResultSet = new EntityResultSet();
        XmlReaderHelper xmlReaderHelper = new XmlReaderHelper();
        xmlReaderHelper.createXmlReader(payload);
        // get first forword start element skip the first element
        xmlReaderHelper.getNextStartElement();
        xmlReaderHelper.xmlr.next();
        xmlReaderHelper.getNextStartElement();

        HashMap keyValue = null;

        while (xmlReaderHelper.xmlr.hasNext())
        {
            // This is reset for each row, so a row that fails in getEntity or getKey is recorded
            // with a null key instead of the previous row's key.
            keyValue = null;
            try
            {
                EntitySimpleData simpleData = new EntitySimpleData();

                simpleData.setName(entityName);
                simpleData.setData(xmlReaderHelper.getEntity());

                // The key is built from the row's own data before posting, so a failed post is
                // still reported under that row's key.
                keyValue = KeyBuilder.getKey(simpleData.getData(), namespace, entityName, odataObj.getServiceRoot());
                ClientEntity resultObject = odataObj.postEntity(namespace, entityName, simpleData, entitySetName);
                // Success is recorded with code 0 and an empty message, together with the entity
                // that postEntity returned.
                postResultSet.addResult(keyValue, true, 0, "", resultObject);
            }
            catch (ODataClientErrorException ex)
            {
                // A service rejection stores its HTTP status as the row's code, and the loop goes
                // on to the next row.
                postResultSet.addResult(keyValue, false, ex.getStatusLine().getStatusCode(), ex.getMessage(), null);
                Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "post failed. namespace [" + namespace + "] entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);

            }
            catch (SDKException ex)
            {
                // Code 11 is recorded, but the rethrow ends the walk, and execute then discards
                // the set.
                postResultSet.addResult(keyValue, false, 11, ex.toString(), null);
                Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "post failed. namespace [" + namespace + "] entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);
                throw ex;

            }
            catch (Exception ex)
            {
                // Any other row failure gets code 10 and, unlike the SDKException case, lets the
                // loop continue.
                postResultSet.addResult(keyValue, false, 10, ex.toString(), null);
                Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "post failed. namespace [" + namespace + "] entityName [" + entityName + "] entitySetName [" + entitySetName + "] ", ex, 1);

            }
            // The reader advances outside the try, so it moves on whether the row succeeded or its
            // failure was recorded.
            xmlReaderHelper.getNextStartElement();
        }
        xmlReaderHelper.xmlr.close();
        return postResultSet;
    }
}
