/*
 * Sends an HTTP PATCH request in one of two ways, chosen in execute by the request content type.
 * For multipart/form-data, getMultiPartData pairs each mapper XML part with the form-parameter
 * metadata that parseResourseXML reads from the business data, and multiPartRequest sends the
 * parts as a multipart entity. For any other type, patchRequest Base64-decodes the mapper body,
 * may re-encode it, and sends it as raw bytes. Both paths build the URL, the headers and the
 * proxy/timeout config the same way. execute maps connection and socket timeouts to
 * RestUtility.ERR_TIME_OUT, an empty body to ERR_BLOBEMPTY and any other failure to
 * ERR_APPLICATIVE.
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

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Instances hold only the log module and constant map keys, so no request state carries over
 * between calls.
 */
public class Patch {
	// Variable used for logging
	protected LogModules module = LogModules.STEP;
	/**
	 * Used as a key twice: in the mapper map for the list of parts, and in the map that
	 * getMultiPartData returns for the enriched part list.
	 */
	private String multipartDataKey = "MultipartData_Key";
	private String pathParameterKey = "PathParameter_Key";
	/**
	 * Key used only within the map built by getMultiPartData and read back in execute.
	 */
	private String pathStringKey = "PathString_Key";
	/**
	 * Key under which the mapper map holds the single body string sent by patchRequest.
	 */
	private String withoutMultipartDataKey = "WithoutMultipartDataKey";
	// applicative code error number
	public static final int ERR_APPLICATIVE = 9999;
	/**
	 * Raised by patchRequest when the mapper body is null or blank; execute passes this code
	 * through instead of ERR_APPLICATIVE.
	 */
	public static final int ERR_BLOBEMPTY = 751;

	/**
	 * The multipart check is an exact, case-sensitive match. "multipart/form-data; boundary=x" or
	 * "Multipart/Form-Data" goes to patchRequest instead.
	 */
	public RestResult execute(ResourceData resourceData, StepGeneralParams stepPparams, BusinessData businessData) throws SDKException {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side Patch execute method");
		RestResult restResult = null;
		try {
			// Executing PATCH operation for MultiPartRequest and Rest call for non multipart request
			if (businessData.getRequestContentType().equals("multipart/form-data")) {
				HashMap<String, Object> multiPartRequestMap = getMultiPartData(stepPparams, businessData);
				String pathString = (String) multiPartRequestMap.get(pathStringKey);
				List<MultiPartRequestData> multiPartRequestDataList = (List<MultiPartRequestData>) multiPartRequestMap.get(multipartDataKey);
				// On this path the proxy and timeout are read here and passed in; patchRequest
				// reads them itself.
				String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
				String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
				restResult = multiPartRequest(resourceData, stepPparams, pathString, multiPartRequestDataList, businessData, hTTPProxyAddress, hTTPPTimeOut);
			}else{
				restResult = patchRequest(resourceData, businessData, stepPparams);
			}
		} catch (HttpHostConnectException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", "Received connection timeout exception");
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Patch operation failed. Received connection timeout exception");
		} catch (ConnectTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Patch operation failed. Received connection timeout exception");
		} catch (SocketTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Patch operation failed. Received socket timeout exception");
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Patch operation failed.", e.getMessage());
			// Only an empty-body SDKException keeps its code. Every other exception, including
			// other SDKExceptions, is rethrown as ERR_APPLICATIVE.
			if(e instanceof SDKException){
				SDKException exp = (SDKException)e;
				if(exp.getCode() == ERR_BLOBEMPTY){
					// The incoming message is replaced with this fixed text; only the code is
					// kept.
					throw (new SDKException(ERR_BLOBEMPTY, "Data BLOB should not be null for Post,Put,Patch methods."));
				}
			}
			// Produces, e.g., "Patch operation failed.java.lang.NullPointerException".
			throw new SDKException(ERR_APPLICATIVE, new StringBuilder("Patch operation failed.").append(e).toString());
		}
		return restResult;
	}

	/**
	 * Unmarshals the form-parameter XML into a map keyed by form parameter name; a later entry
	 * with the same name replaces an earlier one. Any parse or read failure is only logged at
	 * debug level, and the map is returned as filled so far, usually empty. Parts then go without
	 * metadata instead of failing here.
	 */
	@SuppressWarnings({ "unchecked", "null" })
	HashMap<String, FormParameterRequestView> parseResourseXML(BusinessData businessData) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side parseResourseXML method");
		HashMap<String, FormParameterRequestView> requestViewMap = new HashMap<String, FormParameterRequestView>();
		try {
			// XML parsing
			JAXBContext jc = JAXBContext.newInstance(FormParameterRequestList.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			FormParameterRequestList formParameterRequestList = (FormParameterRequestList) unmarshaller.unmarshal(new StringReader(businessData
					.getFormParametersRequestInfo()));
			List<FormParameterRequestView> formParameterRequestViews = formParameterRequestList.getRequestParameterList();
			for (FormParameterRequestView requestView : formParameterRequestViews) {
				requestViewMap.put(requestView.getFormParametername(), requestView);
			}
		} catch (JAXBException e) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "parseResourseXML method", e.getMessage());
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "parseResourseXML method", e.getMessage());
		}
		return requestViewMap;

	}

	/**
	 * Builds one MultiPartRequestData per mapper entry, in mapper order, copying the name and
	 * text. The path string and the part list are returned together in one map for execute to
	 * unpack.
	 */
	@SuppressWarnings("unchecked")
	HashMap<String, Object> getMultiPartData(StepGeneralParams stepPparams, BusinessData businessData) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side getMultiPartData method");
		/*
		 * Call to the function for parsing the Mapper XMl and getting the
		 * Multipart data from it . MapperDataMap contain the multiPartRequest
		 * data from mapper XML
		 */
		HashMap<String, Object> mapperDataMap = RestUtility.parseMapperXML(stepPparams);
		List<PathParameter> pathParameterList = (List<PathParameter>) mapperDataMap.get(pathParameterKey);
		// If the mapper map has no list under this key, the loop below throws
		// NullPointerException, which execute reports as ERR_APPLICATIVE.
		List<RequestData> mapperData = (List<RequestData>) mapperDataMap.get(multipartDataKey);
		HashMap<String, FormParameterRequestView> resourceDataMap = parseResourseXML(businessData);
		List<MultiPartRequestData> multiPartRequestDataList = new ArrayList<MultiPartRequestData>();
		// The path is resolved here rather than in multiPartRequest, and it reaches that method
		// through the returned map.
		String pathString = RestUtility.getPathString(businessData.getPath(), pathParameterList);
		HashMap<String, Object> multiPartRequestMap = new HashMap<String, Object>();
		// Loop for all the mapperData(parseMapperXML)
		for (RequestData data : mapperData) {
			MultiPartRequestData multiPartData = new MultiPartRequestData();
			multiPartData.setRequestName(data.getRequestName());
			multiPartData.setRequesttext(data.getRequesttext());
			/*
			 * If required information for multipart call is present in
			 * resourceDataMap then containsKey returns true
			 */
			if (resourceDataMap.containsKey(data.getRequestName())) {
				// Without a matching name, the part type, content type and encoding keep whatever
				// defaults MultiPartRequestData gives them.
				FormParameterRequestView view = resourceDataMap.get(data.getRequestName());
				multiPartData.setPartType(view.getFormParameterPartType());
				multiPartData.setContentType(view.getFormParameterContentType());
				multiPartData.setEncodingType(view.getFormParameterEncodingType());
			}
			
			multiPartRequestDataList.add(multiPartData);
		}
		//Fill hash map with path string and multipart data
		multiPartRequestMap.put(pathStringKey, pathString);
		multiPartRequestMap.put(multipartDataKey, multiPartRequestDataList);
		
		return multiPartRequestMap;
	}

	/**
	 * Unlike patchRequest, only accept is added to the header map here; content-type is never put
	 * into it. The body is the multipart entity assembled from the parts in list order.
	 */
	private RestResult multiPartRequest(ResourceData resourceData, StepGeneralParams stepPparams, String pathString, List<MultiPartRequestData> multiPartRequestDataList,
			BusinessData businessData, String hTTPProxyAddress, String hTTPPTimeOut) throws SDKException, Exception {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side multiPartRequest method");
		// The "/" in this log line appears only in the message; the real URL comes from
		// RestUtility.getServerUrl.
		Logger.logMessage(
				LogLevel.LEVEL_DEBUG,
				module,
				new StringBuilder("serverURL:").append(resourceData.getServerURL()).append("/").append(pathString).append(" Path:").append(businessData.getPath())
						.append(" Operation:").append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:")
						.append(businessData.getRequestContentType()).append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:")
						.append(businessData.getDesiredEncoding()).append(" charset:").append(businessData.getCharset()).toString());
		RestResult restResult = null;
		try {
			String queryString = "";
			queryString = RestUtility.getQueryParameter(businessData.getQueryParameters());
			Map<String, String> headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue()).toString());
			}
			// Creating Multipart operation
			if (!businessData.getResponseContentType().equals("")) {
				headerMap.put("accept", businessData.getResponseContentType());
			}
			HttpPatch patch = new HttpPatch(new StringBuilder(String.valueOf(RestUtility.getServerUrl(resourceData.getServerURL(), pathString))).append(queryString).toString());
			if (hTTPProxyAddress != null || hTTPPTimeOut != null) {
				patch.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			}
			RestUtility.SetHeader(patch, headerMap, resourceData, businessData);
			MultipartEntityBuilder builder = RestUtility.getMultipartEntityBuilder(resourceData.getHttpMultipartMode());
			for (MultiPartRequestData multiPartRequestData : multiPartRequestDataList) {
				// Only the exact part type "Text" becomes a text body, with the part's encoding
				// type as charset. Any other value makes requesttext a file path. For example,
				// type "File" with text "/tmp/a.pdf" sends that file's bytes under file name
				// "a.pdf".
				if (multiPartRequestData.getPartType().equals("Text")) {
					builder.addTextBody(multiPartRequestData.getRequestName(), multiPartRequestData.getRequesttext(),
							ContentType.create(multiPartRequestData.getContentType(), multiPartRequestData.getEncodingType()));
				} else {
					File file = new File(multiPartRequestData.getRequesttext());
					// Adding binary data to Http call
					builder.addBinaryBody(multiPartRequestData.getRequestName(), file, ContentType.create(multiPartRequestData.getContentType()), file.getName());
				}
			}
			// The entity is built only after every part has been added, then attached as the PATCH
			// body.
			HttpEntity entity = builder.build();
			patch.setEntity(entity);
			restResult = RestUtility.execute(patch, resourceData, businessData, stepPparams);
		} catch (Exception e) {
			if (restResult != null) {
				restResult.setOperationSuccess(false);
			}
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "multiPartRequest method", e.getMessage());
			// Rethrown unchanged so execute can still tell timeout types apart.
			throw e;
		}
		return restResult;
	}

	/**
	 * Reads the body string from the mapper XML and rejects it if empty before any URL or request
	 * is built. It then sets headers and config and sends the Base64-decoded body as a byte array.
	 */
	private RestResult patchRequest(ResourceData resourceData, BusinessData businessData, StepGeneralParams stepPparams) throws SDKException, Exception {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side patchRequest method");
		Logger.logMessage(
				LogLevel.LEVEL_DEBUG,
				module,
				new StringBuilder("serverURL:").append(resourceData.getServerURL()).append(" Path:").append(businessData.getPath()).append(" Operation:")
						.append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:")
						.append(businessData.getRequestContentType()).append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:")
						.append(businessData.getDesiredEncoding()).append(" charset:").append(businessData.getCharset()).toString());
		RestResult restResult = null;
		try {
			String serverUrl = "";
			String queryString = "";
			queryString = RestUtility.getQueryParameter(businessData.getQueryParameters());
			String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
			String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
			// Getting the body from the mapper
			HashMap<String, Object> mapperDataMap = RestUtility.parseMapperXML(stepPparams);
			List<PathParameter> pathParameterList = (List<PathParameter>) mapperDataMap.get(pathParameterKey);
			String mapperData = (String) mapperDataMap.get(withoutMultipartDataKey);
			// Whitespace counts as empty: a body of "   " trims to length 0 and raises
			// ERR_BLOBEMPTY, so no request is sent.
			boolean isEmptyMapperData = mapperData == null || mapperData.trim().length() == 0;
			//Data BLOB should not be null for Post,Put,Patch methods.
			if(isEmptyMapperData){
				throw new SDKException(ERR_BLOBEMPTY, "failed withoutMultiPartRequest method. ");
			}
			String pathString = RestUtility.getPathString(businessData.getPath(), pathParameterList);
			serverUrl = new StringBuilder(String.valueOf(RestUtility.getServerUrl(resourceData.getServerURL(), pathString))).append(queryString).toString();
			Map<String, String> headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue()).toString());
			}
			// An empty content type means the header is not set; a non-empty value replaces any
			// content-type entry from the header parameters.
			if (!businessData.getRequestContentType().equals("")) {
				headerMap.put("content-type", businessData.getRequestContentType());
			}
			if (!businessData.getResponseContentType().equals("")) {
				headerMap.put("accept", businessData.getResponseContentType());
			}
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("ServerURL before PATCH request:").append(serverUrl).toString());
			HttpPatch patch = new HttpPatch(serverUrl);
			if (hTTPProxyAddress != null || hTTPPTimeOut != null) {
				patch.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			}
			RestUtility.SetHeader(patch, headerMap, resourceData, businessData);
			// The mapper body is always treated as Base64 and decoded. Null, "Keep existing" and
			// "Binary" send the decoded bytes as they are. "Ansi" converts them to the JVM default
			// charset; any other value is passed to encodingConversion as the target charset name.
			if (businessData.getDesiredEncoding() != null && !businessData.getDesiredEncoding().equals("Keep existing")) {
				String encoding = "";
				if (businessData.getDesiredEncoding().equals("Ansi")) {
					// Charset.toString gives the charset's canonical name, e.g. "UTF-8" or
					// "windows-1252".
					encoding = Charset.defaultCharset().toString();
				} else {
					encoding = businessData.getDesiredEncoding();
				}
				if (businessData.getDesiredEncoding().equals("Binary")) {
					patch.setEntity(new ByteArrayEntity(DatatypeConverter.parseBase64Binary(mapperData)));
				} else {
					byte[] converted = RestUtility.encodingConversion(encoding, DatatypeConverter.parseBase64Binary(mapperData));
					patch.setEntity(new ByteArrayEntity(converted));
				}
			} else {
				patch.setEntity(new ByteArrayEntity(DatatypeConverter.parseBase64Binary(mapperData)));
			}
			restResult = RestUtility.execute(patch, resourceData, businessData, stepPparams);
		} catch (Exception e) {
			if (restResult != null) {
				restResult.setOperationSuccess(false);
			}
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "patchRequest method", e.getMessage());
			// An empty-body error is rethrown with a fixed message. Every other exception is
			// rethrown unchanged so execute can classify it.
			if(e instanceof SDKException){
				SDKException exp = (SDKException)e;
				if(exp.getCode() == ERR_BLOBEMPTY){
					throw (new SDKException(ERR_BLOBEMPTY, "Data BLOB should not be null for Post,Put,Patch methods."));
				}
			}
			throw e;
		}
		return restResult;
	}
}
