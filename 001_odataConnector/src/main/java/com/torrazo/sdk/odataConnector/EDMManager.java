package com.torrazo.sdk.odataConnector;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.step.AuthType;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.core.edm.EdmProviderImpl;

@SuppressWarnings("deprecation")
public final class EDMManager
{
	/**
	 * Separates complex-type segments in a field name. For example, "Address/@/Street" splits into
	 * "Address" and "Street".
	 */
	public static final String	COMPLEX_DELIMITED	= "/@/";
	private static final int ERR_INFRASTRUCTURE = 0;
	/**
	 * Keyed by resource name, then by schema namespace. These maps are static and shared by all
	 * callers. They are written only in loadODataResource, and read without its lock.
	 */
	private static ConcurrentHashMap<String, HashMap<String, ODataSchemaImpl>> odataResourcesMap = new ConcurrentHashMap<String, HashMap<String, ODataSchemaImpl>>();
	// Hold EDM object for each resource.
	private static ConcurrentHashMap<String, Edm> edmMap = new ConcurrentHashMap<String, Edm>();

	/*
	 * return  edm object that hold all the meta data.
	 */
	public static Edm getEdm(String key)
	{
		return edmMap.get(key);
	}
	/**
	 * 	get  TimeOut Parameter in String and return  Integer value
	 */
	private static Integer getTimeOutToMili(String timeOut) throws NumberFormatException{
		
		Integer milliseconds;
		if(!StringUtils.isBlank(timeOut)) {

			long seconds = Long.parseLong(timeOut);
			if(seconds == 0) {
				milliseconds = (int) TimeUnit.SECONDS.toMillis(120);
			}
			else {
				milliseconds = (int) TimeUnit.SECONDS.toMillis(seconds);
			}

			return milliseconds;
		}
		return  null;
	}
	/**
	 * @param resourceName
	 * @param url
	 * @param metadataHeaders
	 * @param authtype
	 * @throws SDKException 
	 */
	public static synchronized void loadODataResource(String resourceName, String url, String metadataHeaders, 
			String username, String password, String domain, String workstation, AuthType authtype, String hTTPPTimeOut) throws SDKException
	{
		// This parse happens outside the try, so a bad timeout reaches the caller as
		// NumberFormatException rather than SDKException 12.
		Integer timeOutMilliseconds =getTimeOutToMili(hTTPPTimeOut);
		
		ODataClient client;
		try
		{
			// Each resource is loaded once. Later calls with the same name do nothing, even if the
			// url, credentials or headers differ.
			if (!odataResourcesMap.containsKey(resourceName))
			{
				
				switch (authtype)
				{
					case Undefined:
						// This is thrown inside the try, so the caller sees it rewrapped as
						// SDKException 12.
						throw new SDKException(ERR_INFRASTRUCTURE, "Authtication type  not supported.");
					case None:
						client = ODataImpl.getClient(url, timeOutMilliseconds);
						break;
					case Basic:
						client = ODataImpl.getBasicClient(url, username, password, timeOutMilliseconds);
						break;
					case Windows:
						client = ODataImpl.getWindowsNTLMClient(url, username, password, domain, workstation, timeOutMilliseconds);
						break;
					case Digest:
						client	= ODataImpl.getDigestClient(url, username, password, timeOutMilliseconds);
						break;
					default:
						client = ODataImpl.getClient(url, timeOutMilliseconds);
						break;
				}
				
				ODataRetrieveResponse<Edm> edm = getEdmODataProvider(client, url, metadataHeaders);
				EdmProviderImpl edmProvider = (EdmProviderImpl)edm.getBody();
				// The Edm is stored before the schemas. If schema loading then fails, getEdm still
				// returns it, and a later call will load the resource again.
				edmMap.put(resourceName, edmProvider);
				HashMap<String, ODataSchemaImpl> newSchemas = loadOdataSchemas(edmProvider.getSchemas());
				odataResourcesMap.put(resourceName, newSchemas);
			}
		}
		catch (Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "failed to loadODataResources. resourceName[" + resourceName + "] headers ["+metadataHeaders + "]", e, 1);
			throw new SDKException(ODATAstepAdaptor.ERR_CONNECTION, "failed to loadODataResources. " + e);
		}
	}

	/**
	 * Return OData Element/Property for a specific field name.
	 * @param resourceName holding all the metadata information from 
	 * @param schemaNamespace namespace of the scheme will recive in the field name
	 * @param entityName will be Service entity name in case the field name is a navigation property 
	 * @param fieldName will the the base of the search  
	 * @return EdmElement property/element of the request filed name.
	 * in case that property was not found will return null reference
	 */
	public static EdmElement getEdmElementByName(String resourceName, String schemaNamespace, String entityName, String fieldName)
	{
			// The resource and namespace must already be loaded. Otherwise a map lookup returns
			// null and this line throws NullPointerException.
			ODataSchemaImpl schema = odataResourcesMap.get(resourceName).get(schemaNamespace);		
			String[] fieldHierarchy = fieldName.split(EDMManager.COMPLEX_DELIMITED);
			EdmStructuredType edmStructured = null;
			// The segment before the last names the complex type. For "Address/@/Street" that is
			// "Address".
			if(fieldHierarchy.length > 1)
				edmStructured = 	schema.getComplexTypes().get(fieldHierarchy[fieldHierarchy.length-2]);
			
			// fall back to the entity type when no matching complex type was found
			if((fieldHierarchy.length <= 1) || (edmStructured == null))
				edmStructured = schema.getEntityTypes().get(entityName);
			
			fieldName = fieldHierarchy[fieldHierarchy.length-1];  // get last element (filed name or navigation property name)			
			
			if (edmStructured == null)
			{
				return null;
			}
			
			// A navigation property takes precedence over an ordinary property of the same name.
			EdmNavigationProperty edm = edmStructured.getNavigationProperty(fieldName);
			if(edm!=null){
				return edm;
			}			
			if (edmStructured != null)
			{				
				return  edmStructured.getProperty(fieldName);
			}
		
		return null;
	}
	/**
	 * build the odata element type using odata dictionary
	 * return the odata type of the element.
	 * if the type is a complex collection return String  type
	 * return the EdmTypeKind if the property is enum or entity
	 * @param property
	 * @return
	 */
	public static Object getODataElementType(EdmElement property){
		EdmType propertyType = property.getType();			

		switch(propertyType.getKind()){
			case PRIMITIVE:				
				return EdmPrimitiveTypeKind.valueOf(propertyType.getName());				
			case COMPLEX:
				if(property.isCollection())
				{
					return EdmPrimitiveTypeKind.valueOf("String");  // if complex it means array so we set it as String.  
				}
				break;
			case ENUM: 
				return property.getType().getKind();
			case ENTITY:
				return property.getType().getKind();
			default:
				break;
		}
		return null;
	}
	
	private static HashMap<String, ODataSchemaImpl> loadOdataSchemas(List<EdmSchema> schemas)
	{
		HashMap<String, ODataSchemaImpl> newSchemas = new HashMap<String, ODataSchemaImpl>();
		// If two schemas share a namespace, the later one replaces the earlier.
		for (EdmSchema edmSchema : schemas)
		{
			ODataSchemaImpl newODataSchema = new ODataSchemaImpl(edmSchema);
			newSchemas.put(edmSchema.getNamespace(), newODataSchema);
		}

	    return newSchemas;
	}
	
	private static ODataRetrieveResponse<Edm> getEdmODataProvider(final ODataClient client, final String url, final String metadataHeaders) 
			throws SDKException, IOException
	{
				
		final EdmMetadataRequest req = client.getRetrieveRequestFactory().getMetadataRequest(url);
		// Metadata headers are applied before execution, so they are sent with the metadata
		// request.
		ODataImpl.setHeaders(req, metadataHeaders);
		return req.execute();
	}

	private static void debugResult(EdmMetadataRequest req) throws FileNotFoundException, IOException
	{
		InputStream is  = req.rawExecute();
		StringWriter writer = new StringWriter();
		Charset encoding = Charset.defaultCharset();
		OutputStream outputStream = new FileOutputStream(new File("c:\\temp\\1.xml"));
		int read = 0;
		byte[] bytes = new byte[1024];

		while ((read = is.read(bytes)) != -1) {
			outputStream.write(bytes, 0, read);
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	  
		IOUtils.copy(is, writer, encoding);
		writer.toString();
	}
	
	  // Just for test
    public static void main(String[] args) throws Exception 
    {
    	String serviceRoot = System.getProperty("odata.serviceRoot", "http://services.odata.org/V4/(S(dchjampcqumrfa4002s1orlb))/OData/OData.svc"); // OData Demo 
    	String resourceName = "ODataDemoMagic";
    	String schemaNamespace  = "ODataDemo";
    	String entityName = "Supplier";
    	loadODataResource(resourceName, serviceRoot, "", null, null, null, null, AuthType.None, "30");
    	
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "ID"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Name"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Address"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Address/@/Street"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Address/@/City"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Address/@/State"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Address/@/ZipCode"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Address/@/Country"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Location"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Concurrency"));
    	System.out.println(getEdmElementByName(resourceName, schemaNamespace, entityName, "Products"));

    	
    }

}
