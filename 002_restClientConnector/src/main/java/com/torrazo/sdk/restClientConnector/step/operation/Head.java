/*
 * Sends an HTTP HEAD request and returns the result of RestUtility.execute. execute calls
 * headRequest and turns its failures into SDKException codes. headRequest builds the URL from the
 * server URL, the path filled from the mapper XML's path parameters, and the query string. It
 * builds a header map, adds proxy and timeout settings when either is present, then runs the
 * request. No request state is kept between calls.
 */
package com.torrazo.sdk.restClientConnector.step.operation;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.restClientConnector.LogModules;
import com.torrazo.sdk.restClientConnector.PathParameter;
import com.torrazo.sdk.restClientConnector.RestResult;
import com.torrazo.sdk.restClientConnector.RestUtility;
import com.torrazo.sdk.restClientConnector.step.BusinessData;
import com.torrazo.sdk.restClientConnector.step.ResourceData;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Sends an HTTP HEAD request built from the resource and business data. Connection and socket
 * timeouts are reported with code 752, and every other failure with ERR_APPLICATIVE.
 */
public class Head {
	// Variable used for logging
	protected LogModules module = LogModules.STEP;
	/**
	 * Code for every failure that is not one of the three caught timeout types.
	 */
	public static final int ERR_APPLICATIVE = 9999;
	/**
	 * Key under which the map from RestUtility.parseMapperXML holds the path-parameter list.
	 */
	private String pathParameterKey = "PathParameter_Key";
	private String pathStringKey = "PathString_Key";
	private String withoutMultipartDataKey = "WithoutMultipartDataKey";
	/**
	 * The specific timeout catches must stay ahead of the catch for Exception, or they would never
	 * run. An SDKException thrown below is not passed through as is: the Exception catch rewraps
	 * it as ERR_APPLICATIVE.
	 */
	public RestResult execute(ResourceData resourceData, StepGeneralParams stepPparams, BusinessData businessData) throws SDKException {
		RestResult restResult = null;
		try {
			restResult = headRequest(resourceData, businessData, stepPparams);
		} catch (HttpHostConnectException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", "Received connection timeout exception");
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Head operation failed. Received connection timeout exception");
		} catch (ConnectTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Head operation failed. Received connection timeout exception");
		} catch (SocketTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT, "Head operation failed. Received socket timeout exception");
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Head operation failed.", e.getMessage());
			// The cause's toString follows the prefix with no space, e.g. "Head operation
			// failed.java.io.IOException: reset".
			throw new SDKException(ERR_APPLICATIVE, new StringBuilder("Head operation failed.").append(e).toString());
		}
		return restResult;
	}

	private RestResult headRequest(ResourceData resourceData, BusinessData businessData, StepGeneralParams stepPparams) throws SDKException, Exception {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side headRequest method");
		Logger.logMessage(
				LogLevel.LEVEL_DEBUG,
				module,
				new StringBuilder("serverURL:").append(resourceData.getServerURL()).append(" Path:").append(businessData.getPath()).append(" Operation:")
						.append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:")
						.append(businessData.getRequestContentType()).append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:")
						.append(businessData.getDesiredEncoding()).append(" charset:").append(businessData.getCharset()).toString());
		RestResult restResult = null;
		try {
			// Executing Head operation
			String serverUrl = "";
			String queryString = "";
			// The query string is appended directly after the URL built from the server and path,
			// with nothing added between them.
			queryString = RestUtility.getQueryParameter(businessData.getQueryParameters());
			String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
			String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
			
			HashMap<String, Object> mapperDataMap = RestUtility.parseMapperXML(stepPparams);
			List<PathParameter> pathParameterList = (List<PathParameter>) mapperDataMap.get(pathParameterKey);
			String pathString = RestUtility.getPathString(businessData.getPath(), pathParameterList);
			serverUrl = new StringBuilder(String.valueOf(RestUtility.getServerUrl(resourceData.getServerURL(), pathString))).append(queryString).toString();
			Map<String, String> headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			// Headers are logged before content-type and accept are added, so those two entries
			// never appear in this log.
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue()).toString());
			}
			// An empty content type means the header is not set. When set, these two entries
			// replace any value stored under the same key from the header parameters.
			if (!businessData.getRequestContentType().equals("")) {
				headerMap.put("content-type", businessData.getRequestContentType());
			}
			if (!businessData.getResponseContentType().equals("")) {
				headerMap.put("accept", businessData.getResponseContentType());
			}
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("ServerURL before HEAD request:").append(serverUrl).toString());
			HttpHead httpHead = new HttpHead(serverUrl);
			// When both the proxy and the timeout are null, no RequestConfig is attached and the
			// client's own defaults apply.
			if (hTTPProxyAddress != null || hTTPPTimeOut != null) {
				httpHead.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			}
			RestUtility.SetHeader(httpHead, headerMap, resourceData, businessData);
			restResult = RestUtility.execute(httpHead, resourceData, businessData, stepPparams);
		} catch (Exception e) {
			if (restResult != null) {
				restResult.setOperationSuccess(false);
			}
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "headRequest method:", e.getMessage());
			// The original exception is rethrown unchanged so execute can pick the error code by
			// its type.
			throw e;
		}
		return restResult;
	}
}
