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

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Runs a REST DELETE step. It builds the URL from the server URL, the path with its path
 * parameters and the query string, adds the headers, and hands the request to RestUtility.execute.
 */
public class Delete {
	protected LogModules module = LogModules.STEP;
	public static final int ERR_APPLICATIVE = 9999;
	
	private String pathParameterKey = "PathParameter_Key";
	private String pathStringKey = "PathString_Key";
	private String withoutMultipartDataKey= "WithoutMultipartDataKey";
	/**
	 * The main method for Delete operation
	 * @param resourceData
	 *            - Holds all general parameters of the step
	 * @param stepPparams
	 *            - Holds all prams of the step
	 * @param businessData
	 *            - Holds business data parameters of the step
	 * @return the text of the step delete response as RestResult object
	 */
	
	public RestResult execute(ResourceData resourceData, StepGeneralParams stepPparams,
			BusinessData businessData) throws SDKException {
		try
		{	
			// Connection failures are reported as SDKException code 752 and every other failure as
			// ERR_APPLICATIVE (9999). The three specific catches must stay before catch
			// (Exception), which would otherwise make them unreachable.
			return deleteRequest(resourceData, businessData, stepPparams);
		}
		catch (HttpHostConnectException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", "Received connection timeout exception");
			throw new SDKException(RestUtility.ERR_TIME_OUT,"Delete operation failed. Received connection timeout exception");
		}
		catch (ConnectTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT,"Delete operation failed. Received connection timeout exception");
		}
		catch (SocketTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT,"Delete operation failed. Received socket timeout exception");	
		}
		catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,"Delete operation failed.", e.getMessage());
			// The exception itself is appended, so its class name and message follow "failed."
			// directly, with no separator.
			throw new SDKException(ERR_APPLICATIVE, new StringBuilder(
					"Delete  operation failed.").append(e ).toString());	
		}	
		
	}
/**
 * @param resourceData
 *            - Holds all general parameters of the step
 *            @param businessData
 *            - Holds business data parameters of the step
 * @param stepPparams
 *            - Holds all prams of the step
 * @return text of the step delete response as RestResult object
 * 
 */
	private RestResult deleteRequest(ResourceData resourceData, BusinessData businessData,
			StepGeneralParams stepPparams) throws SDKException, Exception 
	{
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
                "in side deleteRequest method");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("serverURL:").append(resourceData.getServerURL()).append(" Path:").append(businessData.getPath())
        		.append(" Operation:").append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:").append(businessData.getRequestContentType())
        		.append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:").append(businessData.getDesiredEncoding())
        		.append(" charset:").append(businessData.getCharset()).toString());
		RestResult restResult =null;
		try
		{
			
			String serverUrl = "";
			String queryString = "";
			queryString=RestUtility.getQueryParameter(businessData.getQueryParameters());
			String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
			String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);
			
			// Unlike Get.execute, the mapper XML is always parsed here, even when the path holds
			// no {name} segment.
			HashMap<String, Object> mapperDataMap=RestUtility.parseMapperXML(stepPparams);
			@SuppressWarnings("unchecked")
			List<PathParameter> pathParameterList = (List<PathParameter>)mapperDataMap.get(pathParameterKey);
			String pathString = RestUtility.getPathString(businessData.getPath(),pathParameterList);
			// A null from getServerUrl becomes the text "null". The query string is appended
			// exactly as returned, with nothing added between.
			serverUrl =new StringBuilder(String.valueOf(RestUtility.getServerUrl(resourceData.getServerURL(),pathString))).append(queryString).toString(); 
			Map<String, String> headerMap;
			headerMap= RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue()).toString());
			 }
			//add the content type and the accept headers from the content type and accept controls
	        if(!businessData.getRequestContentType().equals(""))
	        {
	        	// These controls replace a header parameter stored under exactly the same key, and
	        	// an empty control leaves the header map untouched. A null content type fails here
	        	// and is reported like any other failure.
	        	headerMap.put("content-type", businessData.getRequestContentType());
	        }	
	        if(!businessData.getResponseContentType().equals(""))
	        {
	        	headerMap.put("accept", businessData.getResponseContentType());
	        }
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("ServerURL before Delete request:").append(serverUrl).toString());
			HttpDelete httpDelete = new HttpDelete(serverUrl);
			// With neither a proxy nor a timeout, no request config is set and the client's
			// defaults apply.
			if (hTTPProxyAddress != null || hTTPPTimeOut != null) {
				httpDelete.setConfig(RestUtility.getProxyConfig(hTTPProxyAddress, hTTPPTimeOut));
			}
		
			RestUtility.SetHeader(httpDelete, headerMap, resourceData, businessData);
			restResult = RestUtility.execute(httpDelete, resourceData, businessData, stepPparams);
			return restResult;
				
		}
		
		catch (Exception e) {
			if (restResult != null) {
		       restResult.setOperationSuccess(false);
		    }
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,"deleteRequest method:", e.getMessage());
			// Rethrown unchanged so that execute can map connection and timeout failures to code
			// 752.
			throw e;
		} 
		
	}
	
	
}
