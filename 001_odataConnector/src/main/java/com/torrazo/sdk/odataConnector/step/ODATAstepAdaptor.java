/*
 * Runs one OData step. It reads the operation, connection resource, headers, target entity and
 * query from the step parameters, loads the service metadata through EDMManager, and hands the
 * request to a Get, Put, Patch, Post or Delete operation object. A Get returns its XML bytes
 * directly. For the write operations, the returned EntityResultSet is turned into an XML document
 * with one row per entity: its key, its fields, any expanded entities and a success or error
 * block. The result bytes and an overall success flag are then copied into output user properties,
 * and optionally written to a file.
 */
package com.torrazo.sdk.odataConnector.step;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.ibolt.commons.util.IBBase64;
import com.torrazo.sdk.odataConnector.EDMGeoHelper;
import com.torrazo.sdk.odataConnector.EDMManager;
import com.torrazo.sdk.odataConnector.ODataImpl;
import com.torrazo.sdk.odataConnector.data.EntityResult;
import com.torrazo.sdk.odataConnector.data.EntityResultSet;
import com.torrazo.sdk.odataConnector.payloadHelper.XmlWritterHelper;
import com.torrazo.sdk.odataConnector.step.operations.Delete;
import com.torrazo.sdk.odataConnector.step.operations.Get;
import com.torrazo.sdk.odataConnector.step.operations.Patch;
import com.torrazo.sdk.odataConnector.step.operations.Post;
import com.torrazo.sdk.odataConnector.step.operations.Put;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.UserProperty;
import com.torrazo.xpi.sdk.step.IStep;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEnumValue;
import org.apache.olingo.client.api.domain.ClientInlineEntity;
import org.apache.olingo.client.api.domain.ClientInlineEntitySet;
import org.apache.olingo.client.api.domain.ClientLink;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;

/**
 * State for one invocation lives in instance fields that parseParams fills, so every later step
 * reads them only after invoke has called parseParams.
 */
public class ODATAstepAdaptor implements IStep {

	
	/**
	 * Log module name, also used by OperationBuilder so both classes log under one module.
	 */
	public static final String ODATA_CLIENT_LOG_MODULE = "magicxpi.component.oData.step";

	/** UI properties */
	// connection
	public static final String SERVICE_ROOT = "Root URL";
	// Operation
	public static final String URI = "URI";
	/**
	 * Output property names: the blob that receives the result bytes, the path of a file to copy
	 * them to, and the logical flag that resultToXpi always sets.
	 */
	public static final String RESULT_VAR = "StoreResultVar";
	public static final String RESULT_FILE = "StoreResultFile";
	public static final String SUCCESS = "OperationSuccess";

	// specific action
	public static final String entitySetNameProp = "SelectedEntitySet";
	public static final String entityNameProp = "SelectedEntity";
	public static final String HEADERS = "Headers";

	// metadata
	public static final String METADATA_HEADERS = "Metadata Headers";

	//Authentication
	public static final String Authentication_Type = "Authentication Type";
	public static final String User = "User";
	public static final String Password = "Password";
	public static final String Domain = "Domain";
	public static final String Workstation = "Workstation";
	public static final String ODATAQUERY = "ODataQuery";
	public static final String HTTPProxyAddress = "HTTPProxyAddress";

	/**
	 * Codes carried by SDKException; every failure raised in the shown code uses
	 * ERR_INFRASTRUCTURE.
	 */
	public static final int ERR_APPLICATIVE = 11;
	public static final int ERR_CONNECTION = 12;
	public static final int ERR_INFRASTRUCTURE = 13;

	/**
	 * Element names of the result XML that buildResult and parseGetResult write.
	 */
	private static final String EXPANDED_ENTITIES_ELEMENT_NAME = "Expanded_Entities";
	private static final String FIELDS_ELEMENT_NAME = "Fields";
	private static final String ROW_ELEMENT_NAME = "row";
	public static final String HTTPTimeout = "HTTPTimeout";
  
	private Operation operation;
	
	private AuthType authType;
	
	private String headers;
	/**
	 * Starts empty rather than null, so loadODataResource gets a string even when the resource has
	 * no metadata headers key.
	 */
	private String metadataHeaders = "";
	private String entityName;
	private String entitySetName;
	private String namespace;
	private String ODataQuery;
	private String serviceRoot;
	private String username;
	private String password;
	private String domain;
	private String workstation;
	private int authTypeCode;
	
	/**
	 * Assigned only when the selected entity name is namespace-qualified.
	 */
	private String entityResponseName;
	/**
	 * Replaced by buildResult on each write operation; parseGetResult and createExpandedElements
	 * write into it, so it must already hold an open document when they run.
	 */
	public XmlWritterHelper xml;
	/**
	 * Static, so a proxy address read by one invocation stays visible to every instance and later
	 * invocation, even one whose settings lack the key.
	 */
	public static String hTTPProxyAddress = null;
	/**
	 * Stays null unless the environment settings give a non-empty timeout.
	 */
	String hTTPPTimeOut = null;

	StepGeneralParams stepPparams;
	
	/**
	 * Null until an operation fills it; resultToXpi reads it for both the blob and the file
	 * output.
	 */
	private byte[] returnXml = null;
	/**
	 * Starts true, and only buildResult changes it, so a Get always reports success here.
	 */
	private boolean successOp = true;

	@Override
	public void invoke(StepGeneralParams params) throws SDKException {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, ODATA_CLIENT_LOG_MODULE,"oData client invoked. ");
		// Parameters must be parsed before the metadata load, because loadODataResource takes the
		// connection fields that parseResource fills.
		this.stepPparams = params;
		parseParams();
		
		EDMManager.loadODataResource(serviceRoot, serviceRoot,metadataHeaders,username, password, domain,
				workstation, authType,hTTPPTimeOut);
		
		    try {
				execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
	}

	private void execute() throws SDKException, UnsupportedEncodingException {
		// Built fresh on each call from the parsed fields, so nothing carries over between
		// invocations except the static proxy address.
		ODataImpl odata = new ODataImpl(serviceRoot, headers,
				namespace,
				entitySetName, entityName,username, password, domain,
				workstation, authType,hTTPPTimeOut);
		
		EntityResultSet entityResultSet = null;
		switch (operation) {

		case Get:
			Get getOp = new Get();
			// Get produces the final XML bytes itself; the write operations instead return an
			// EntityResultSet that buildResult serialises.
			returnXml = getOp.execute(odata,stepPparams,ODataQuery);
			break;
		case Put:
			Put putOp = new Put();
			entityResultSet = putOp.execute(odata,stepPparams);
			buildResult(entityResultSet);
			break;
		case Patch:
			Patch patchOp = new Patch();
			entityResultSet = patchOp.execute(odata,stepPparams);
			buildResult(entityResultSet);
			break;
		case Post:
			Post postOp = new Post();
			entityResultSet = postOp.execute(odata,stepPparams);
			buildResult(entityResultSet);
			break;
		case Delete:
			Delete deleteOp = new Delete();
			entityResultSet = deleteOp.execute(odata,stepPparams);
			buildResult(entityResultSet);
			break;
		// Reached for Undefined, which OperationBuilder returns for an unknown or unreadable
		// operation name.
		default:
			throw new SDKException(ERR_INFRASTRUCTURE, "Operation not supported.");
		}

		// Runs after every supported branch so the outputs and success flag are always published.
		resultToXpi();
	}
	 
	private void resultToXpi() throws SDKException {
		try {
			HashMap<String, UserProperty> userProperties = new HashMap<String, UserProperty>();
			
			// The blob output is produced only when the step declares that output property.
			if (stepPparams.getUserProperties().get(RESULT_VAR) != null) {
				UserProperty upClonedReturn = new UserProperty(
						UserProperty.XpiType.Blob.name(), UserProperty.Direction.Out.name(), returnXml);

				Logger.logMessage(LogLevel.LEVEL_DEBUG, ODATA_CLIENT_LOG_MODULE,
						"result into blob. data[" + new String(returnXml) + "]");

				userProperties.put(RESULT_VAR, upClonedReturn);
			}

			if (stepPparams.getUserProperties().get(RESULT_FILE) != null) {
				UserProperty upFileName = (UserProperty) stepPparams.getUserProperties().get(
						RESULT_FILE);
				Object value = upFileName.getValue();
				// The file is written only for a non-empty path; Commons IO creates missing parent
				// directories and overwrites an existing file.
				if (value != null && !value.equals("")) {
					String fileName = (String) value;
					Logger.logMessage(LogLevel.LEVEL_DEBUG,
							ODATA_CLIENT_LOG_MODULE,
							"result into file. file name[" + fileName
									+ "]  data[" + new String(returnXml) + "]");
					FileUtils.writeByteArrayToFile(new File(fileName), returnXml);
				}
			}

			// The success flag is set on every run, whether or not the result var or file outputs
			// are used.
			UserProperty upRetVal = new UserProperty(UserProperty.XpiType.Logical.name(),
					UserProperty.Direction.Out.name(), Boolean.valueOf(successOp));
			userProperties.put(SUCCESS, upRetVal);

			// The map passed back holds only the outputs built here.
			stepPparams.setUserProperties(userProperties);

		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, ODATA_CLIENT_LOG_MODULE,
					"failed to update out paremeters. ", e, 1);
			// Any failure while publishing outputs, including a failed file write, surfaces as
			// ERR_INFRASTRUCTURE.
			throw new SDKException(ERR_INFRASTRUCTURE,
					"update out parameters error. " + e);
		}
	}

	private void buildResult(EntityResultSet entityResultSet) throws SDKException, UnsupportedEncodingException {	
		// Reset before the loop so the overall flag is the AND of all rows: results true, false,
		// true give false, and an empty result set gives true.
		successOp = true;
		xml = new XmlWritterHelper();
		try {
			   // Write out new values					
			   xml.openDoc();
			   // The root element is named after the selected entity set, and each entity becomes
			   // one row inside it.
			   xml.openComplex(entitySetName);
			   for(EntityResult entityResult : entityResultSet.getResultSet()){
				successOp = successOp && entityResult.isSuccessVal();
				xml.openComplex(ROW_ELEMENT_NAME);
				
				// A Key element is always written, left empty when the result has no key map.
				xml.openComplex("Key");
				HashMap key = entityResult.getKey();
				if(key != null){
					Iterator it = key.entrySet().iterator();
					 while (it.hasNext()) {
						 Map.Entry pair = (Map.Entry)it.next();
						 xml.writeSimpleElement(pair.getKey().toString(), pair.getValue().toString());
					 }
				}
				xml.closeComplex();
				
				// Fields and expanded entities are written only for a successful row that carries
				// a response entity.
				if(entityResult.isSuccessVal() && entityResult.getResponse() != null){	
					xml.openComplex(FIELDS_ELEMENT_NAME);
					clientToXml(entityResult.getResponse());
					xml.closeComplex();
					createExpandedElements(entityResult.getResponse());					
				}

				// Every row ends with a Return block, and failed rows add the error code and
				// description.
				xml.openComplex("Return");
				xml.writeSimpleElement("Success", entityResult.isSuccessVal() ? "true" : "false");
                if (!entityResult.isSuccessVal())  {
                    xml.openComplex("error");
                    xml.writeSimpleElement("code", String.valueOf(entityResult.getErrorCode()));
                    xml.writeSimpleElement("description", entityResult.getErrorDescription());
                    xml.closeComplex();
                }
                xml.closeComplex();
                
                xml.closeComplex();
			}
			 xml.closeComplex();
			 // closeDoc yields the finished document bytes, which resultToXpi publishes.
			 returnXml = xml.closeDoc();
		} catch (XMLStreamException | FactoryConfigurationError e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, ODATA_CLIENT_LOG_MODULE,
					"failed to parse out paremeters. ", e, 1);
			throw new SDKException(ERR_INFRASTRUCTURE,
					"Parse out parameters error. " + e);
		}
				 
				 
		 
	}
	
	private void parseParams() throws SDKException {
		try {
		   // The operation is parsed first; an unknown name does not throw here but leaves
		   // Undefined for execute to reject.
		   operation = OperationBuilder.parseOperation(stepPparams);	
		   parseResource();
		   if(stepPparams.getUserProperty(HEADERS) != null)
			  headers = (String)stepPparams.getUserProperty(HEADERS).getValue();
		   
		   if(stepPparams.getUserProperty(entityNameProp) != null){
			  entityName =  (String)stepPparams.getUserProperty(entityNameProp).getValue();
			  
			   // Only a qualified name is split at its last dot: "NS.Sub.Customer" gives namespace
			   // "NS.Sub" and entity "Customer". A name whose only dot is at index 0 is kept
			   // whole.
			   if(entityName.indexOf(".") > 0){
					this.namespace = entityName.substring(0, entityName.lastIndexOf("."));
					this.entityName = entityName.substring(entityName.lastIndexOf(".")+1);
					this.entityResponseName = this.entityName;
				}
			}
		   
		  if(stepPparams.getUserProperty(entitySetNameProp) != null)	
		        entitySetName = (String)stepPparams.getUserProperty(entitySetNameProp).getValue();
		   
			
		  if(stepPparams.getUserProperty(ODATAQUERY) != null)	
			   ODataQuery = (String)stepPparams.getUserProperty(ODATAQUERY).getValue();
		   
		  // Proxy and timeout come from the environment settings, not from the connection
		  // resource.
		  if(stepPparams.getEnviromentSettings() != null){
		      if (stepPparams.getEnviromentSettings().containsKey(HTTPProxyAddress))
			    hTTPProxyAddress = (String)stepPparams.getEnviromentSettings().get(HTTPProxyAddress);
		      if(stepPparams.getEnviromentSettings().containsKey(HTTPTimeout)){
		    	  String timeOut =    (String)stepPparams.getEnviromentSettings().get(HTTPTimeout);
		    	  if(timeOut != null && !timeOut.isEmpty()){
		    		      hTTPPTimeOut = timeOut;
		    	  }
		      }
		  }
		   } catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, ODATA_CLIENT_LOG_MODULE,
					"failed to parse paremeters. ", e, 1);
			throw new SDKException(ERR_INFRASTRUCTURE,
					"Parse parameters error. " + e);
		}
 
	}
	
	/**
	 * Copies only the keys present. Without any resource, authType is not assigned at all.
	 */
	private void parseResource() {
			HashMap<String, String> resource = stepPparams.getResourceObject();
	        if(resource != null){
	        if(resource.containsKey(SERVICE_ROOT))
	        	this.serviceRoot = resource.get(SERVICE_ROOT);
	        if(resource.containsKey(METADATA_HEADERS))
	        	this.metadataHeaders = resource.get(METADATA_HEADERS);
	        if(resource.containsKey(User))
	        	this.username = resource.get(User);
	        if(resource.containsKey(Password))
	        	this.password = resource.get(Password);
	        if(resource.containsKey(Domain))
	        	this.domain = resource.get(Domain);
	        if(resource.containsKey(Workstation))
	        	this.workstation = resource.get(Workstation);
	        if(resource.containsKey(Authentication_Type)){
	        	try{
	        		// A value that is not a number falls back to code 0, which maps to
	        		// AuthType.None.
	        		this.authTypeCode = Integer.valueOf(resource.get(Authentication_Type));
	        	}catch(NumberFormatException e){
	        		this.authTypeCode = 0;
	        	}
		     
	        }
	        // When the resource lacks the key, authTypeCode keeps its earlier value, which is 0 on
	        // a new instance.
	        this.authType=parseAuthenticationType(authTypeCode);
	        }
		     
			 
	}
	
	/**
	 * Codes 0 to 3 map to None, Basic, Digest and Windows; any other code also maps to None.
	 */
	public static AuthType parseAuthenticationType(Integer authtype){
		AuthType authType=AuthType.None;
		switch (authtype)
		{
			case 0:authType=AuthType.None;break;
			case 1:authType=AuthType.Basic;break;
			case 2:authType=AuthType.Digest;break;
			case 3:authType=AuthType.Windows;break;
			default:
				authType=AuthType.None;
		}
		return authType;
	}
	
	public Operation getOperation() {
		return operation;
	}
	
	/**
	 * Writes each entity as a row with Fields and any expanded entities. It recurses through
	 * createExpandedElements to the depth of the expansion.
	 */
	public void parseGetResult(final List<ClientEntity> entitySet) throws SDKException {
		
	//	 Write out new values
		for (ClientEntity clientEntity : entitySet) {
			try {

				// Each entity gets a row element with its properties inside Fields, followed by
				// any expanded entities.
				xml.openComplex(ROW_ELEMENT_NAME);
				xml.openComplex(FIELDS_ELEMENT_NAME);
				
				clientToXml(clientEntity);
			
				xml.closeComplex();
				createExpandedElements(clientEntity);
				xml.closeComplex();
			} catch (Exception e) {
				throw new SDKException(ERR_INFRASTRUCTURE,
						"error in parseGetResult operation." + e.getMessage()
								+ ". " + e.getStackTrace());
			}
		}
		
	}

	/**
	 * Writes an Expanded_Entities element with one child per expanded navigation link, and
	 * recurses through parseGetResult for the entities inside each link.
	 */
	private void createExpandedElements(ClientEntity clientEntity)
			throws SDKException, XMLStreamException, FactoryConfigurationError {
		List<ClientLink> navigationLinks = clientEntity.getNavigationLinks();
		HashMap<String, ArrayList<ClientEntity>> expandedTypeMap = new HashMap<String, ArrayList<ClientEntity>>();
		buildExpandedTypesList(navigationLinks, expandedTypeMap);
		// When the entity has no inline links, no Expanded_Entities element is written at all.
		if (expandedTypeMap != null && expandedTypeMap.size() > 0) {
			xml.openComplex(EXPANDED_ENTITIES_ELEMENT_NAME);

			// HashMap iteration order is unspecified, so the order of the expanded groups in the
			// output is not fixed.
			Iterator entries = expandedTypeMap.entrySet().iterator();
			while (entries.hasNext()) {

				Map.Entry thisEntry = (Map.Entry) entries.next();
				List<ClientEntity> entities = (List<ClientEntity>) thisEntry
						.getValue();

				String entityName = (String) thisEntry.getKey();

				xml.openComplex(entityName);
				// An expanded link with no entities still gets an empty element of its own name.
				if (entities.size() > 0)
					parseGetResult(entities);
				xml.closeComplex();

			}
			xml.closeComplex();
		}
	}
	
	/**
	 * Fills the map with each navigation link's inline content, keyed by link name; links without
	 * inline content are skipped.
	 */
	private void buildExpandedTypesList(List<ClientLink> navigationLinks,
			HashMap<String, ArrayList<ClientEntity>> expandedTypeMap) {
			
		String inlineEntityKey;

		for (ClientLink clientLink : navigationLinks) {
			
			ClientInlineEntity inlineEntity = clientLink.asInlineEntity();
			
			if (inlineEntity != null) {
				inlineEntityKey = inlineEntity.getName();
				ArrayList<ClientEntity> entities = new ArrayList<ClientEntity>();
				entities.add(inlineEntity.getEntity());
				// A later link with the same name replaces the earlier entry.
				expandedTypeMap.put(inlineEntityKey, entities);
			} else {
				ClientInlineEntitySet inlineEntitySet = clientLink
						.asInlineEntitySet();
				if (inlineEntitySet != null) {
					ClientEntitySet inlineSet = inlineEntitySet.getEntitySet();
					List<ClientEntity> inlineEntities = inlineSet.getEntities();
					inlineEntityKey = inlineEntitySet.getName();
					ArrayList<ClientEntity> entities = new ArrayList<ClientEntity>();
					// The list is put into the map before it is filled; the map keeps the same
					// list object, so the added entities show up there.
					expandedTypeMap.put(inlineEntityKey, entities);
					for (ClientEntity entity : inlineEntities) {
						entities.add(entity);
					}
				}
			}

		}
	}
	
	/**
	 * Writes each property of the entity, then each media edit link that carries an ETag, as a
	 * simple element named after the link.
	 */
	private void clientToXml(ClientEntity ce) throws SDKException {
		try {
			List<ClientProperty> properties = ce.getProperties();
			List<ClientLink> link = ce.getMediaEditLinks();
			for (ClientProperty clientProperty : properties) {

				createNode(clientProperty);
				
			}
			
			if(link != null)
			{
				for(ClientLink mediaLink : link)
				{
					if(mediaLink.getMediaETag() != null)
					xml.writeSimpleElement(mediaLink.getName(), mediaLink.getMediaETag());
				}
			}
			
		} catch (Exception e) {
			throw new SDKException(ERR_INFRASTRUCTURE,
					"error in clientToXml operation." + e);
		}
	}
	
	private void createNode(ClientProperty clientProperty)
			throws FactoryConfigurationError, Exception {
		String elementName = clientProperty.getName();
		ClientValue valueImpl = clientProperty.getValue();
		Logger.logMessage(LogLevel.LEVEL_DEBUG,ODATA_CLIENT_LOG_MODULE, "createNode1. clientProperty [" + clientProperty + "] ");
		// Everything from the first '@' is cut off, so "Name@x" is written as element "Name".
		if (elementName.contains("@"))
			elementName = elementName.substring(0, elementName.indexOf('@'));

		// A property with no value writes no element at all.
		if (valueImpl != null) {
   		    createClientValue(elementName, valueImpl);
		}

	}

	private void createClientValue(String elementName, ClientValue valueImpl)
			throws FactoryConfigurationError, Exception {

		if (valueImpl != null) {

			// Non-null geo values go to EDMGeoHelper; every other primitive goes through
			// createPrimitive.
			if (valueImpl.isPrimitive()) {
				// A null geo value is written like other null primitives.
				if(EDMGeoHelper.isGeoType(valueImpl) && valueImpl.asPrimitive().toValue() != null)
					EDMGeoHelper.createGeoType(xml,elementName,valueImpl);
				else
					this.createPrimitive(elementName, valueImpl);

			} else if (valueImpl.isComplex()) {
				// A complex value becomes a nested element, and its members go back through
				// createNode.
				xml.openComplex(elementName);
				ClientComplexValue complexVal = valueImpl.asComplex();
				for (ClientProperty member : complexVal) {
					createNode(member);
				}

				xml.closeComplex();

			} else if (valueImpl.isCollection()) {
				// A collection becomes one wrapping element with one child per item.
				xml.openComplex(elementName);
				ClientCollectionValue<ClientValue> complexVal = valueImpl.asCollection();
				for(ClientValue clientValue : complexVal ) {
					String complexName = clientValue.getTypeName();
					boolean isPrimitive = clientValue.isPrimitive(); 
					// primitive items reuse the collection's element name, others use their short type name
					if (isPrimitive) {
						createClientValue(elementName, clientValue);
					} else {
						// Non-primitive items use the last segment of their type name, so
						// "NS.Address" gives "Address"; a name without a dot is used whole.
						createClientValue(complexName.substring(complexName.lastIndexOf(".") + 1), clientValue);
					}
					
				}

			xml.closeComplex();
		    
		} else if (valueImpl.isEnum()) {
			this.createEnum(elementName, valueImpl);
		}
		} 

	}

	private void createPrimitive(String elementName, ClientValue valueImpl)
			throws XMLStreamException, FactoryConfigurationError {
		ClientPrimitiveValue valuePrimitive = valueImpl.asPrimitive();
		String strValue = null;
		// Binary values are written as Base64 of the raw bytes; any other primitive uses its
		// string form.
		if (valueImpl.getTypeName().equals("Edm.Binary")) {
			
				byte[] b = (byte[]) valuePrimitive.toValue();
				if(b!=null) strValue = IBBase64.encodeBytes(b);

		} else {
			strValue = valuePrimitive.toString();
		}
		
		// A null result, as from empty binary content, writes no element.
		if (strValue != null)
			xml.writeSimpleElement(elementName, strValue);
	}

	private void createEnum(String elementName, ClientValue valueImpl)
			throws XMLStreamException, FactoryConfigurationError {
		ClientEnumValue valuePrimitive = valueImpl.asEnum();
		Object value = valuePrimitive.getValue();
		// A null enum value writes no element.
		if(value!=null){
			String strValue = null;
			if (valueImpl.getTypeName().equals("Edm.Binary")) {
				byte[] b = (byte[]) value;
				strValue = IBBase64.encodeBytes(b);
				
			} else {
				strValue = value.toString();
			}
			xml.writeSimpleElement(elementName, strValue);
		}
	}

	
}
