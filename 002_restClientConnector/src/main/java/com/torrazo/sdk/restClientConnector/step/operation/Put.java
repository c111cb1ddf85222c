/*
 * Sends an HTTP PUT for a REST connector step, with either a multipart form body or a raw body
 * decoded from Base64. execute picks the path from the request content type. For
 * "multipart/form-data", getMultiPartData merges the mapper entries with per-parameter settings
 * that parseResourseXML reads from the form-parameter XML, and multiPartRequest sends the parts.
 * For any other type, putRequest reads a single Base64 payload from the mapper XML, may re-encode
 * it, and sends it. Both paths build the URL, headers and proxy/timeout config through RestUtility
 * and send through RestUtility.execute. execute then maps failures to SDKException codes.
 */
package com.torrazo.sdk.restClientConnector.step.operation;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.restClientConnector.FormParameterRequestList;
import com.torrazo.sdk.restClientConnector.FormParameterRequestView;
import com.torrazo.sdk.restClientConnector.LogModules;
import com.torrazo.sdk.restClientConnector.MultiPartRequestData;
import com.torrazo.sdk.restClientConnector.PathParameter;
import com.torrazo.sdk.restClientConnector.RequestData;
import com.torrazo.sdk.restClientConnector.RestResult;
import com.torrazo.sdk.restClientConnector.RestUtility;
import com.torrazo.sdk.restClientConnector.step.BusinessData;
import com.torrazo.sdk.restClientConnector.step.ResourceData;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.io.File;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class Put {
	protected LogModules module = LogModules.STEP;
	/**
	 * Keys into the map from RestUtility.parseMapperXML; multipartDataKey and pathStringKey are
	 * also reused as keys in the map that getMultiPartData returns to execute.
	 */
	private String multipartDataKey="MultipartData_Key";
	private String pathParameterKey="PathParameter_Key";
	private String pathStringKey="PathString_Key";
	private String withoutMultipartDataKey="WithoutMultipartDataKey";
	
	/**
	 * ERR_APPLICATIVE is the code execute gives every failure that is neither a recognised timeout
	 * nor an empty payload.
	 */
	public static final int ERR_APPLICATIVE = 9999;
	public static final int ERR_BLOBEMPTY = 751;
		
	/**
	 * Returns the RestResult from whichever request path runs; it never returns null on success
	 * paths because both helpers return RestUtility.execute's result or throw.
	 */
	public RestResult execute(ResourceData resourceData,StepGeneralParams stepPparams,BusinessData businessData) throws SDKException {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side PUT execute method");
		RestResult restResult= null;
		try {

			// The match is exact and case-sensitive, so "multipart/form-data; boundary=x" or
			// "Multipart/Form-Data" goes down the raw-body path; a null content type throws inside
			// the try and ends as ERR_APPLICATIVE.
			if (businessData.getRequestContentType().equals("multipart/form-data"))
			{
				HashMap<String, Object> multiPartRequestMap = getMultiPartData(stepPparams,businessData);
				String pathString = (String)multiPartRequestMap.get(pathStringKey);
				List<MultiPartRequestData> multiPartRequestDataList=(List<MultiPartRequestData>)multiPartRequestMap.get(multipartDataKey);
				String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
				String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
				restResult= multiPartRequest( resourceData,stepPparams,pathString,multiPartRequestDataList, businessData,hTTPProxyAddress,hTTPPTimeOut);
			}
			else{
				restResult=putRequest(resourceData,businessData,stepPparams);
			}

		}catch(HttpHostConnectException e){
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method","Received connection timeout exception");
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Put operation failed. Received connection timeout exception");
		}
		catch(ConnectTimeoutException e){
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method",e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Put operation failed. Received connection timeout exception");
		}
		catch(SocketTimeoutException e){
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method",e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Put operation failed. Received socket timeout exception");
		}
		catch(Exception e){
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Put operation failed.",e.getMessage());
			if(e instanceof SDKException){
				SDKException exp=(SDKException)e;
				if( exp.getCode() == ERR_BLOBEMPTY){
					throw new SDKException(ERR_BLOBEMPTY,"Data BLOB should not be null for Post,Put,Patch methods.");
				}
			}
			throw new SDKException(ERR_APPLICATIVE,"Put operation failed."+e);

		}
		return restResult;

	}



	/**
	 * Unmarshals the form-parameter XML held in businessData and indexes each entry by parameter
	 * name; a repeated name keeps the last entry. Any failure is only logged at debug level, so
	 * the caller gets an empty map (or the entries added before the failure) and proceeds without
	 * part settings.
	 */
	HashMap<String,FormParameterRequestView> parseResourseXML(BusinessData businessData) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side parseResourseXML method");
		HashMap<String,FormParameterRequestView> requestViewMap=new HashMap<String,FormParameterRequestView>();
		try{  
			JAXBContext jc = JAXBContext.newInstance(FormParameterRequestList.class);  
			Unmarshaller unmarshaller = jc.createUnmarshaller();  
			// DTDs and external entities are disabled for the parsed XML
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// A null form-parameter string fails here and falls to the generic catch, yielding an
			// empty map.
			XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StringReader( businessData.getFormParametersRequestInfo() ));
			FormParameterRequestList formParameterRequestList=(FormParameterRequestList)unmarshaller.unmarshal(xmlReader);  

			List<FormParameterRequestView> formParameterRequestViews=formParameterRequestList.getRequestParameterList();
			for (FormParameterRequestView requestView : formParameterRequestViews) {
				requestViewMap.put(requestView.getFormParametername(), requestView);
			}
			return requestViewMap;

		}catch(JAXBException e){
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "parseResourseXML method",e.getMessage());

		}
		catch(Exception e){
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "parseResourseXML method",e.getMessage());

		}
		return requestViewMap;



	}

	/**
	 * Builds one MultiPartRequestData per mapper entry, in mapper order, copying name and text.
	 * Part type, content type and encoding come from the form-parameter entry with the same name,
	 * and stay unset when no such entry exists. A missing multipart list in the mapper makes the
	 * loop throw, which execute turns into ERR_APPLICATIVE.
	 */
	HashMap<String, Object> getMultiPartData(StepGeneralParams stepPparams, BusinessData businessData){
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side getMultiPartData method");
		HashMap<String,Object> mapperDataMap = RestUtility.parseMapperXML(stepPparams);
		List<PathParameter> pathParameterList = (List<PathParameter>)mapperDataMap.get(pathParameterKey);
		List<RequestData> mapperData = (List<RequestData>)mapperDataMap.get(multipartDataKey);
		HashMap<String,FormParameterRequestView> resourceDataMap=parseResourseXML(businessData);
		List<MultiPartRequestData> multiPartRequestDataList=new ArrayList<MultiPartRequestData>();


		// The resolved path is computed once here so multiPartRequest can append it to the server
		// URL without re-reading the mapper.
		String pathString = RestUtility.getPathString(businessData.getPath(),pathParameterList);
		HashMap<String, Object> multiPartRequestMap = new HashMap<String,Object>();

		for (RequestData data : mapperData) {
			MultiPartRequestData multiPartData= new MultiPartRequestData();
			multiPartData.setRequestName(data.getRequestName());
			multiPartData.setRequesttext(data.getRequesttext());

			if ( resourceDataMap.containsKey(data.getRequestName())){
				FormParameterRequestView view = resourceDataMap.get(data.getRequestName());
				multiPartData.setPartType(view.getFormParameterPartType());
				multiPartData.setContentType(view.getFormParameterContentType());
				multiPartData.setEncodingType(view.getFormParameterEncodingType());
			}
			multiPartRequestDataList.add(multiPartData);
		}
		multiPartRequestMap.put(pathStringKey,pathString);
		multiPartRequestMap.put(multipartDataKey,multiPartRequestDataList);
		return multiPartRequestMap;

	}




	/**
	 * Uses the path and part list prepared by getMultiPartData; proxy and timeout are passed in
	 * rather than read here.
	 */
	private RestResult multiPartRequest( ResourceData resourceData,StepGeneralParams stepPparams,String pathString,List<MultiPartRequestData> multiPartRequestDataList,BusinessData businessData, String hTTPProxyAddress, String hTTPPTimeOut) throws SDKException, Exception {		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side multiPartRequest method");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "serverURL:"+resourceData.getServerURL() +"/" +pathString+" Path:"+businessData.getPath()+" Operation:"+businessData.getOperation()+" security:"+businessData.getSecurity()+" requestContentType:"+businessData.getRequestContentType()+" responseContentType:"+businessData.getResponseContentType()+" desiredEncoding:"+businessData.getDesiredEncoding()+" charset:"+businessData.getCharset());
		RestResult restResult = null;		
		try{
			String queryString="";
			queryString=RestUtility.getQueryParameter(businessData.getQueryParameters());
			Map<String,String> headerMap=RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());//{{key,value}}


			for (Map.Entry<String, String> entry : headerMap.entrySet())
			{
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			}

			// Only an accept header is added; no content-type header is set, so the request type
			// comes from the multipart entity, which carries its own boundary.
			if(!businessData.getResponseContentType().equals("")){
				headerMap.put( "accept", businessData.getResponseContentType());

			}

			// The query string from getQueryParameter is appended verbatim after the server URL
			// and resolved path.
			HttpPut put = new HttpPut( RestUtility.getServerUrl(resourceData.getServerURL(),pathString) + queryString);
			// A request config is attached only when a proxy or timeout is configured; otherwise
			// the client's defaults apply.
			if(hTTPProxyAddress != null || hTTPPTimeOut != null)
				put.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			RestUtility.SetHeader(put, headerMap,resourceData, businessData);



			MultipartEntityBuilder builder = RestUtility.getMultipartEntityBuilder(resourceData.getHttpMultipartMode());

			// Only a part type of exactly "Text" is sent as a text body with the configured
			// charset; every other type treats the request text as a file path. For example,
			// "/data/in/a.pdf" is sent as a binary part with file name "a.pdf" and no charset.
			for (MultiPartRequestData multiPartRequestData : multiPartRequestDataList) {		
				if (multiPartRequestData.getPartType().equals("Text") ){
					builder.addTextBody(multiPartRequestData.getRequestName(),multiPartRequestData.getRequesttext(),ContentType.create(multiPartRequestData.getContentType(),multiPartRequestData.getEncodingType()));
				} 
				else{
					File file = new File(multiPartRequestData.getRequesttext());

					builder.addBinaryBody(multiPartRequestData.getRequestName(),file,
							ContentType.create(multiPartRequestData.getContentType()),file.getName());

				}
			}
			HttpEntity entity = builder.build();


			put.setEntity(entity);

			restResult= RestUtility.execute(put,resourceData,businessData,stepPparams);


		}
		catch(Exception e){
			if(restResult != null)
				restResult.setOperationSuccess(false);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "multiPartRequest method",e.getMessage());
			throw e;
		}
		return restResult;

	}

	/**
	 * Sends the non-multipart PUT. The body is the mapper's single Base64 payload, decoded and
	 * optionally re-encoded before sending. The payload must be present before any URL or header
	 * work is done.
	 */
	private RestResult putRequest(ResourceData resourceData,BusinessData businessData,StepGeneralParams stepPparams) throws SDKException,Exception {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side putRequest method");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "serverURL:"+resourceData.getServerURL()+" Path:"+businessData.getPath()+" Operation:"+businessData.getOperation()+" security:"+businessData.getSecurity()+" requestContentType:"+businessData.getRequestContentType()+" responseContentType:"+businessData.getResponseContentType()+" desiredEncoding:"+businessData.getDesiredEncoding()+" charset:"+businessData.getCharset());
		RestResult restResult = null;
		
		try{
			String serverUrl="";
			String queryString="";

			String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
			String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);

			HashMap<String,Object> mapperDataMap=RestUtility.parseMapperXML(stepPparams); 
			List<PathParameter> pathParameterList=(List<PathParameter>)mapperDataMap.get(pathParameterKey);
			queryString=RestUtility.getQueryParameter(businessData.getQueryParameters());
			String mapperData=(String)mapperDataMap.get(withoutMultipartDataKey);
			// Null, empty or whitespace-only payloads are rejected; e.g. "  " trims to length 0
			// and throws ERR_BLOBEMPTY.
			boolean isEmptyMapperData = mapperData == null || mapperData.trim().length() == 0;
			if (isEmptyMapperData){
				throw new SDKException(ERR_BLOBEMPTY,"failed withoutMultiPartRequest method. ");
			}	
			String  pathString=RestUtility.getPathString(businessData.getPath(),pathParameterList);
			serverUrl = RestUtility.getServerUrl(resourceData.getServerURL(),pathString) + queryString;
			Map<String,String> headerMap=RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());//{{key,value}}


			for (Map.Entry<String, String> entry : headerMap.entrySet())
			{
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			}
	
			// Unlike the multipart path, the request content type is sent as an explicit
			// content-type header whenever it is non-empty.
			if(!businessData.getRequestContentType().equals("")){
				headerMap.put( "content-type", businessData.getRequestContentType());

			}

			if(!businessData.getResponseContentType().equals("")){
				headerMap.put( "accept", businessData.getResponseContentType());

			}
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "ServerURL before PUT request:"+serverUrl);
			HttpPut put = new HttpPut( serverUrl);
			if(hTTPProxyAddress != null || hTTPPTimeOut != null)
				put.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));


			RestUtility.SetHeader(put, headerMap,resourceData, businessData);


			// Null or "Keep existing" sends the decoded bytes as they are; any other value selects
			// a target encoding.
			if( businessData.getDesiredEncoding()!=null && !businessData.getDesiredEncoding().equals("Keep existing"))
			{
				
				String encoding="";
				// "Ansi" maps to the JVM's default charset name. Any other value is used directly
				// as the charset name, e.g. "UTF-16" passes the decoded bytes to
				// RestUtility.encodingConversion("UTF-16", bytes).
				if  ( businessData.getDesiredEncoding().equals("Ansi"))
				{
					encoding=Charset.defaultCharset().toString();
				}
				else{
				encoding=businessData.getDesiredEncoding(); 
				}
				
				
				// "Binary" skips conversion, so its body matches the "Keep existing" case.
				if ( businessData.getDesiredEncoding().equals("Binary"))
				{
					put.setEntity(new ByteArrayEntity(DatatypeConverter.parseBase64Binary(mapperData)));
				}
				else{
					byte[] converted=RestUtility.encodingConversion(encoding,DatatypeConverter.parseBase64Binary(mapperData)); 
					put.setEntity(new ByteArrayEntity(converted));
				}
			}
			else{
				put.setEntity(new ByteArrayEntity(DatatypeConverter.parseBase64Binary(mapperData)));
			}

		  restResult= RestUtility.execute(put,resourceData,businessData,stepPparams);
			
		}
		catch(Exception e){
			if(restResult != null)
				restResult.setOperationSuccess(false);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "putRequest method",e.getMessage());
			if(e instanceof SDKException){
				SDKException exp=(SDKException)e;
				if( exp.getCode() == ERR_BLOBEMPTY){
					throw new SDKException(ERR_BLOBEMPTY,"Data BLOB should not be null for Post,Put,Patch methods.");
				}
			}
			throw e;
		} 

		return restResult;


	}
}
