/*
 * Sends one HTTP POST for a REST step and returns the RestResult that RestUtility.execute builds
 * from the response. execute picks one of two paths from the request content type. The multipart
 * path has getMultiPartData join the mapper entries from RestUtility.parseMapperXML with
 * form-parameter settings that parseResourseXML reads from XML in BusinessData; multiPartRequest
 * then turns each entry into a text part or a file part. The raw path, withoutMultiPartRequest,
 * reads a Base64 body from the mapper result, decodes it, may convert its encoding, and posts it.
 * Both paths log and rethrow the original exception, and execute maps it to an SDKException code.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class Post {
	/**
	 * Log module passed with every Logger call in this class.
	 */
	protected LogModules module = LogModules.STEP;
	// -------------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------------
	private String multipartDataKey = "MultipartData_Key";
	/**
	 * Lookup key into the map returned by RestUtility.parseMapperXML. multipartDataKey (above)
	 * keys both that map and the map getMultiPartData returns to execute.
	 */
	private String pathParameterKey = "PathParameter_Key";
	/**
	 * Used only in the map that getMultiPartData builds; execute reads the resolved path back
	 * under this key.
	 */
	private String pathStringKey = "PathString_Key";
	/**
	 * Key of the raw Base64 body text in the parseMapperXML result, read only by
	 * withoutMultiPartRequest.
	 */
	private String withoutMultipartDataKey = "WithoutMultipartDataKey";
	/**
	 * ERR_APPLICATIVE is the generic failure code. ERR_BLOBEMPTY marks a missing request body and
	 * is kept through both catch layers.
	 */
	public static final int ERR_APPLICATIVE = 9999;
	public static final int ERR_BLOBEMPTY = 751;

	/**
	 * Perform Post operation.
	 * 
	 * @param resourceData
	 *            ResourceData instance
	 * @param stepPparams
	 *            StepGeneralParams instance
	 * @param businessData
	 *            BusinessData instance
	 * @return RestResult----a bean which describes the result of rest step
	 *         operation.
	 * @throws SDKException
	 */
	public RestResult execute(ResourceData resourceData, StepGeneralParams stepPparams, BusinessData businessData) throws SDKException {
		// Stays null only if a branch throws, and in that case the method never reaches the
		// return.
		RestResult restResult = null;
		try {
			// Only the exact, case-sensitive value "multipart/form-data" takes the multipart path.
			// A content type with parameters or different casing is sent as a raw body instead. A
			// null content type throws here and is reported as ERR_APPLICATIVE.
			if (businessData.getRequestContentType().equals("multipart/form-data")) {
				HashMap<String, Object> multiPartRequestMap = getMultiPartData(stepPparams, businessData);
				String pathString = (String) multiPartRequestMap.get(pathStringKey);
				List<MultiPartRequestData> multiPartRequestDataList = (List<MultiPartRequestData>) multiPartRequestMap.get(multipartDataKey);
				// On the multipart path, proxy and timeout are read here and passed in.
				// withoutMultiPartRequest reads them itself.
				String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
				String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
				restResult = multiPartRequest(resourceData, stepPparams, pathString, multiPartRequestDataList, businessData, hTTPProxyAddress, hTTPPTimeOut);
			} else {
				restResult = withoutMultiPartRequest(resourceData, businessData, stepPparams);
			}
		} catch (HttpHostConnectException e) {
			// A refused or unreachable host also gets the timeout code ERR_TIME_OUT, and its own
			// message is not logged. These typed catches work because both request methods rethrow
			// the original exception unchanged.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", "Received connection timeout exception");
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Post operation failed. Received connection timeout exception");
		} catch (ConnectTimeoutException e) {
			// The connect timeout and the socket (read) timeout below share ERR_TIME_OUT and
			// differ only in the message text.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Post operation failed. Received connection timeout exception");
		} catch (SocketTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Post operation failed. Received socket timeout exception");
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Post operation failed.", e.getMessage());
			// Only ERR_BLOBEMPTY keeps its code. Every other exception, including other
			// SDKExceptions, is reported as ERR_APPLICATIVE with the exception's toString
			// appended directly after the message.
			if (e instanceof SDKException) {
				SDKException exp = (SDKException) e;
				if (exp.getCode() == ERR_BLOBEMPTY) {
					throw new SDKException(ERR_BLOBEMPTY, "Data BLOB should not be null for Post,Put,Patch methods.");
				}
			}
			throw new SDKException(ERR_APPLICATIVE, new StringBuilder("Post operation failed.").append(e).toString());
		}
		return restResult;
	}

	/**
	 * get FormParametersRequestInfo
	 * 
	 * @param businessData
	 *            input parameter
	 * @return HashMap<String, FormParameterRequestView>
	 */
	HashMap<String, FormParameterRequestView> parseResourseXML(BusinessData businessData) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side parseResourseXML method");
		HashMap<String, FormParameterRequestView> requestViewMap = new HashMap<String, FormParameterRequestView>();
		// A new JAXBContext is built on every call. Any failure, such as a null info string
		// reaching StringReader or a null parameter list, is logged only at debug level. The
		// caller then gets an empty map, or just the entries put before the failure.
		try {
			JAXBContext jc = JAXBContext.newInstance(FormParameterRequestList.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			FormParameterRequestList formParameterRequestList = (FormParameterRequestList) unmarshaller.unmarshal(new StringReader(businessData.getFormParametersRequestInfo()));
			List<FormParameterRequestView> formParameterRequestViews = formParameterRequestList.getRequestParameterList();
			for (FormParameterRequestView requestView : formParameterRequestViews) {
				// Keyed by form parameter name, so if two views have the same name, the later one
				// replaces the earlier one.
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
	 * get data for MultipartData
	 * 
	 * @param stepPparams
	 *            input parameter
	 * @param businessData
	 *            input parameter
	 * @return HashMap<String, Object>
	 */
	HashMap<String, Object> getMultiPartData(StepGeneralParams stepPparams, BusinessData businessData) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side getMultiPartData method");
		// The mapper map supplies both the path parameters and the list of multipart entries,
		// which are read back under the key fields.
		HashMap<String, Object> mapperDataMap = RestUtility.parseMapperXML(stepPparams);
		List<PathParameter> pathParameterList = (List<PathParameter>) mapperDataMap.get(pathParameterKey);
		List<RequestData> mapperData = (List<RequestData>) mapperDataMap.get(multipartDataKey);
		HashMap<String, FormParameterRequestView> resourceDataMap = parseResourseXML(businessData);
		List<MultiPartRequestData> multiPartRequestDataList = new ArrayList<MultiPartRequestData>();
		// The request path is resolved here once, from the BusinessData path template and the
		// mapper's path parameters, and is handed back to execute under pathStringKey.
		String pathString = RestUtility.getPathString(businessData.getPath(), pathParameterList);
		HashMap<String, Object> multiPartRequestMap = new HashMap<String, Object>();
		// If the mapper result has no list under multipartDataKey, this loop throws
		// NullPointerException, which execute reports as ERR_APPLICATIVE.
		for (RequestData data : mapperData) {
			MultiPartRequestData multiPartData = new MultiPartRequestData();
			multiPartData.setRequestName(data.getRequestName());
			multiPartData.setRequesttext(data.getRequesttext());
			// Entries are matched to form-parameter settings by request name. An entry with no
			// match keeps only its name and text, with no part type, content type or encoding set
			// here.
			if (resourceDataMap.containsKey(data.getRequestName())) {
				FormParameterRequestView view = resourceDataMap.get(data.getRequestName());
				multiPartData.setPartType(view.getFormParameterPartType());
				multiPartData.setContentType(view.getFormParameterContentType());
				multiPartData.setEncodingType(view.getFormParameterEncodingType());
			}
			multiPartRequestDataList.add(multiPartData);
		}
		// The result carries two things: the resolved path String and the List of
		// MultiPartRequestData, in mapper order.
		multiPartRequestMap.put(pathStringKey, pathString);
		multiPartRequestMap.put(multipartDataKey, multiPartRequestDataList);
		return multiPartRequestMap;
	}

	/**
	 * Executes (multi Part Request)HttpPost request
	 * 
	 * @param resourceData
	 *            input parameter
	 * @param stepPparams
	 *            input parameter
	 * @param pathString
	 *            input parameter
	 * @param multiPartRequestDataList
	 *            input parameter
	 * @param businessData
	 *            input parameter
	 * @param hTTPProxyAddress
	 *            input parameter
	 * @param hTTPPTimeOut
	 *            input parameter
	 * @return RestResult object
	 */
	private RestResult multiPartRequest(ResourceData resourceData, StepGeneralParams stepPparams, String pathString, List<MultiPartRequestData> multiPartRequestDataList, BusinessData businessData,
			String hTTPProxyAddress, String hTTPPTimeOut) throws SDKException, Exception {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side multiPartRequest method");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("serverURL:").append(resourceData.getServerURL()).append("/").append(pathString).append(" Path:").append(businessData.getPath())
				.append(" Operation:").append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:").append(businessData.getRequestContentType())
				.append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:").append(businessData.getDesiredEncoding()).append(" charset:")
				.append(businessData.getCharset()).toString());
		RestResult restResult = null;
		try {
			String queryString = "";
			// The query string is added directly to the end of the server URL below; no separator
			// is added in this class.
			queryString = RestUtility.getQueryParameter(businessData.getQueryParameters());
			Map<String, String> headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			// header values may carry credentials, so only the keys are logged
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).toString());
			}
			// An empty response content type means no accept entry is added. Otherwise the value
			// overwrites any user header stored under the exact lowercase key accept. A null value
			// throws.
			if (!businessData.getResponseContentType().equals("")) {
				headerMap.put("accept", businessData.getResponseContentType());
			}
			// String.valueOf turns a null server URL result into the text "null" instead of
			// throwing.
			HttpPost post = new HttpPost(new StringBuilder(String.valueOf(RestUtility.getServerUrl(resourceData.getServerURL(), pathString))).append(queryString).toString());
			// The request config is set when at least one of proxy or timeout is present, so a
			// timeout alone still gets a config.
			if ((hTTPProxyAddress != null) || (hTTPPTimeOut != null)) {
				post.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			}
			// Headers are applied after the accept entry is added, so that entry is part of the
			// map SetHeader receives.
			RestUtility.SetHeader(post, headerMap, resourceData, businessData);
			MultipartEntityBuilder builder = RestUtility.getMultipartEntityBuilder(resourceData.getHttpMultipartMode());
			for (MultiPartRequestData multiPartRequestData : multiPartRequestDataList) {
				// Only the exact value "Text" makes a text part, using the content type and the
				// encoding name as its charset. Any other part type treats the request text as a
				// file path. The file's last path element is sent as the file name, for example
				// "/tmp/in/report.pdf" is sent as "report.pdf", and no charset is given.
				if (multiPartRequestData.getPartType().equals("Text")) {
					builder.addTextBody(multiPartRequestData.getRequestName(), multiPartRequestData.getRequesttext(),
							ContentType.create(multiPartRequestData.getContentType(), multiPartRequestData.getEncodingType()));
				} else {
					File file = new File(multiPartRequestData.getRequesttext());
					builder.addBinaryBody(multiPartRequestData.getRequestName(), file, ContentType.create(multiPartRequestData.getContentType()), file.getName());
				}
			}
			HttpEntity entity = builder.build();
			post.setEntity(entity);
			restResult = RestUtility.execute(post, resourceData, businessData, stepPparams);
		} catch (Exception e) {
			if (restResult != null) {
				restResult.setOperationSuccess(false);
			}
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "multiPartRequest method", e.getMessage());
			// The original exception is rethrown so execute can still tell timeouts and connection
			// failures apart.
			throw e;
		}
		return restResult;

	}

	/**
	 * Executes (withoutMultiPart) HttpPost request
	 * 
	 * @param resourceData
	 *            input parameter
	 * @param businessData
	 *            input parameter
	 * @param stepPparams
	 *            input parameter
	 * @return RestResult object
	 */
	private RestResult withoutMultiPartRequest(ResourceData resourceData, BusinessData businessData, StepGeneralParams stepPparams) throws SDKException, Exception {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side withoutMultiPartRequest method");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("serverURL:").append(resourceData.getServerURL()).append(" Path:").append(businessData.getPath()).append(" Operation:")
				.append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:").append(businessData.getRequestContentType())
				.append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:").append(businessData.getDesiredEncoding()).append(" charset:")
				.append(businessData.getCharset()).append("QueryParameters").append(businessData.getQueryParameters()).toString());
		RestResult restResult = null;
		try {
			String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
			String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
			String queryString = "";
			queryString = RestUtility.getQueryParameter(businessData.getQueryParameters());
			// On this path the mapper result must carry the whole request body as Base64 text
			// under withoutMultipartDataKey.
			HashMap<String, Object> mapperDataMap = RestUtility.parseMapperXML(stepPparams);
			List<PathParameter> pathParameterList = (List<PathParameter>) mapperDataMap.get(pathParameterKey);
			String mapperData = (String) mapperDataMap.get(withoutMultipartDataKey);
			// A whitespace-only body counts as empty: "   " trims to length 0 and gives
			// ERR_BLOBEMPTY. This check comes before the path, headers and request are built, so
			// nothing is sent.
			boolean isEmptyMapperData = mapperData == null || mapperData.trim().length() == 0;
			if (isEmptyMapperData) {
				throw new SDKException(ERR_BLOBEMPTY, "failed withoutMultiPartRequest method. ");
			}
			String pathString = RestUtility.getPathString(businessData.getPath(), pathParameterList);
			Map<String, String> headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			// header values may carry credentials, so only the keys are logged
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).toString());
			}
			// if there is header parameter Content-Type already in map which
			// added by user we need replace it with BusinessData_field of
			// requestContentType.
			if (!businessData.getRequestContentType().equals("")) {
				headerMap.put("content-type", businessData.getRequestContentType());
			}
			// As on the multipart path, a non-empty response content type replaces any user accept
			// entry.
			if (!businessData.getResponseContentType().equals("")) {
				headerMap.put("accept", businessData.getResponseContentType());
			}
			HttpPost post = new HttpPost(new StringBuilder(String.valueOf(RestUtility.getServerUrl(resourceData.getServerURL(), pathString))).append(queryString).toString());
			// if proxy or timeout values are not null then set the
			// configuration.
			if ((hTTPProxyAddress != null) || (hTTPPTimeOut != null)) {
				// Same rule as the multipart path: one non-null value of proxy or timeout is
				// enough to set the config.
				post.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			}
			RestUtility.SetHeader(post, headerMap, resourceData, businessData);
			// The encoding choice works like this. With null or "Keep existing", the decoded bytes
			// are sent unchanged. "Binary" also sends them unchanged, and the encoding computed
			// for it is unused. "Ansi" converts to the JVM default charset name. Any other value
			// is passed as the target name, for example "UTF-16" leads to
			// encodingConversion("UTF-16", decodedBytes).
			if (businessData.getDesiredEncoding() != null && !businessData.getDesiredEncoding().equals("Keep existing")) {
				String encoding = "";
				if (businessData.getDesiredEncoding().equals("Ansi"))
					encoding = Charset.defaultCharset().toString();
				else
					encoding = businessData.getDesiredEncoding();

				if (businessData.getDesiredEncoding().equals("Binary")) {
					// DatatypeConverter.parseBase64Binary decodes the mapper text from Base64. The
					// ByteArrayEntity gets no content type of its own.
					post.setEntity(new ByteArrayEntity(DatatypeConverter.parseBase64Binary(mapperData)));
				} else {
					byte[] converted = RestUtility.encodingConversion(encoding, DatatypeConverter.parseBase64Binary(mapperData));
					post.setEntity(new ByteArrayEntity(converted));
				}
			} else
				post.setEntity(new ByteArrayEntity(DatatypeConverter.parseBase64Binary(mapperData)));
			// POST method need to provide an entity.
			restResult = RestUtility.execute(post, resourceData, businessData, stepPparams);
		} catch (Exception e) {
			if (restResult != null) {
				restResult.setOperationSuccess(false);
			}
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "withoutMultiPartRequest method", e.getMessage());
			// ERR_BLOBEMPTY is rethrown with the message the user sees. execute then rethrows the
			// same code and message again.
			if (e instanceof SDKException) {
				SDKException exp = (SDKException) e;
				if (exp.getCode() == ERR_BLOBEMPTY) {
					throw new SDKException(ERR_BLOBEMPTY, "Data BLOB should not be null for Post,Put,Patch methods.");
				}
			}
			// Every other exception leaves this method unchanged, so its type reaches execute's
			// catches.
			throw e;
		}
		return restResult;
	}
}
