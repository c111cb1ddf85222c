/*
 * Sends HTTP GET requests for a REST connector step and returns the reply as a RestResult. execute
 * delegates to getRequest and turns any failure into an SDKException; getRequest builds the URL
 * from the server URL, the path (substituting path parameters only when a {name} segment is
 * present) and the query parameters, adds headers and any proxy or timeout config, then hands the
 * request to RestUtility.execute. getMultipart is a separate entry point that reads a
 * multipart/form-data reply, saves file parts under a RestImages folder and returns an XML
 * document describing the parts. Unlike execute, it reports failure through the result's success
 * flag and does not throw.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Get {

	protected LogModules module = LogModules.STEP;
	/**
	 * Key under which RestUtility.parseMapperXML stores the List of PathParameter objects read
	 * from the step's mapper XML.
	 */
	private String pathParameterKey = "PathParameter_Key";
	private String pathStringKey = "PathString_Key";
	/**
	 * Error code for every failure that is not one of the three connection exceptions caught in
	 * execute.
	 */
	public static final int ERR_APPLICATIVE = 9999;

	/**
	 * The main method for get operation
	 * 
	 * @param resourceData
	 *            - Holds all general parameters of the step
	 * @param stepPparams
	 *            - Holds all prams of the step
	 * @param businessData
	 *            - Holds business data parameters of the step
	 * 
	 * @return the text of the step get response as RestResult object
	 */
	public RestResult execute(ResourceData resourceData,
			StepGeneralParams stepPparams, BusinessData businessData)
			throws SDKException {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
				"in side get execute method");
		try {
			// Connection failures map to SDKException code 752. Others map to ERR_APPLICATIVE
			// with only the message appended, which reads "null" when the exception has none.
			return getRequest(resourceData, businessData,stepPparams);
		} catch (HttpHostConnectException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", "Received connection timeout exception");
			throw new SDKException(RestUtility.ERR_TIME_OUT,"Get operation failed. Received connection timeout exception");
		}
		
		catch (ConnectTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT,"Get operation failed. Received connection timeout exception");
		}
		catch (SocketTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(RestUtility.ERR_TIME_OUT,"Get operation failed. Received socket timeout exception");	
		}
		catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,
					"Get operation failed.", e.getMessage());
			throw new SDKException(ERR_APPLICATIVE, new StringBuilder(
					"Get operation failed.").append(e.getMessage()).toString());
		}
	}

	/**
	 * @param resourceData
	 *            - Holds all general parameters of the step
	 * @param businessData
	 *            - Holds business data parameters of the step
	 * @param stepPparams
	 *            - Holds all prams of the step
	 * @return text of the step get response as RestResult object
	 * 
	 */
	private RestResult getRequest(ResourceData resourceData,
			BusinessData businessData, StepGeneralParams stepPparams)
			throws SDKException, Exception {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
				"in side getRequest method");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("serverURL:").append(resourceData.getServerURL()).append(" Path:").append(businessData.getPath())
        		.append(" Operation:").append(businessData.getOperation()).append(" security:").append(businessData.getSecurity()).append(" requestContentType:").append(businessData.getRequestContentType())
        		.append(" responseContentType:").append(businessData.getResponseContentType()).append(" desiredEncoding:").append(businessData.getDesiredEncoding())
        		.append(" charset:").append(businessData.getCharset()).toString());
		RestResult restResult =null;
		// Any exception here, including a NullPointerException from a null content type, is logged
		// and rethrown so that execute can map it to an SDKException.
		try {
			String serverUrl = "";
			String hTTPProxyAddress = RestUtility.getProxyDetail(stepPparams);
			String hTTPPTimeOut = RestUtility.getHttpTimeOut(stepPparams);

			String pathString = "";
			String queryString = "";
				
			// The mapper XML is parsed only when the path holds a segment such as {id}; a plain
			// path like /users skips that parse and goes straight into the URL.
			if(IspathParameterExist(businessData.getPath()))
			{
				HashMap<String, Object> mapperDataMap=RestUtility.parseMapperXML(stepPparams);
				@SuppressWarnings("unchecked")
				List<PathParameter> pathParameterList = (List<PathParameter>)mapperDataMap.get(pathParameterKey);
				pathString = RestUtility.getPathString(businessData.getPath(),	pathParameterList);
				queryString=RestUtility.getQueryParameter(businessData.getQueryParameters());
				// String.valueOf turns a null server URL from getServerUrl into the text "null"
				// rather than throwing, and the query string is appended directly after the path.
				serverUrl = new StringBuilder(String.valueOf(RestUtility.getServerUrl(
							resourceData.getServerURL(), pathString))).append(queryString).toString();  
			}
			else
			{
				//no path parameters, the path is used as is
				pathString = businessData.getPath();		    			
				queryString=RestUtility.getQueryParameter(businessData.getQueryParameters());
				serverUrl = new StringBuilder(String.valueOf(RestUtility.getServerUrl(
						resourceData.getServerURL(), pathString))).append(queryString).toString();   
			}
			
			
			Map<String, String> headerMap;
			headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue()).toString());
			 }
			//add the content type and the accept headers from the content type and accept controls
	        if(!businessData.getRequestContentType().equals(""))
	        {
	        	headerMap.put("content-type", businessData.getRequestContentType());
	        }	
	        if(!businessData.getResponseContentType().equals(""))
	        {
	        	headerMap.put("accept", businessData.getResponseContentType());
	        }
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("ServerURL before get request:").append(serverUrl).toString());
			HttpGet httpGet = new HttpGet(serverUrl);
			// Request config is set when either the proxy or the timeout is non-null; when both
			// are null the request keeps the client's defaults.
			if (hTTPProxyAddress != null || hTTPPTimeOut != null) {
				httpGet.setConfig(RestUtility.getProxyConfig(
						hTTPProxyAddress, hTTPPTimeOut));
			}
		RestUtility.SetHeader(httpGet, headerMap, resourceData, businessData);
		 restResult =RestUtility.execute(httpGet, resourceData, businessData,stepPparams);
		return restResult;
			} catch (Exception e) {
				if (restResult != null) {
			       restResult.setOperationSuccess(false);
			    }
				Logger.logMessage(LogLevel.LEVEL_ERROR, module,
						"getRequest method:", e.getMessage());
				throw e;
		}
	}

	/**
	 * Unlike getRequest, this always runs the path through the mapper XML, and it catches every
	 * exception itself. A non-200 reply returns a result with operationSuccess still true and only
	 * the status code set, so callers must check the status code as well as the flag.
	 */
	public RestResult getMultipart(ResourceData resourceData,
			BusinessData businessData, StepGeneralParams stepPparams) throws IOException {
		RestResult result = new RestResult();
		result.setOperationSuccess(true);
		CloseableHttpResponse response = null;
	    HttpClientContext context = null;
		CloseableHttpClient client = null;
		try {
			String PROJECTDIR=RestUtility.getProjectDIR(stepPparams);
			// No separator is added between the project directory and RestImages, so the project
			// directory must already end with one; a null directory yields a path starting with
			// "null".
			String FILE_PATH =new StringBuilder(String.valueOf(PROJECTDIR)).append("RestImages").append(File.separator).toString();
			try {
				File file = new File(FILE_PATH);
				// A failure to create the directory is only logged; the request still runs, and
				// saveFile fails later if the folder is missing.
				if (!file.isDirectory()) {
					file.mkdirs();
				}			
			} catch (Exception e) { 
				e.printStackTrace();
				Logger.logMessage(LogLevel.LEVEL_ERROR, module,
						"file creation error for multipart :", e.getMessage());
           }
			
			// Creating xml file 
						DocumentBuilderFactory docFactory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder docBuilder = docFactory
								.newDocumentBuilder();

						// root elements
						Document doc = docBuilder.newDocument();
						// The document's root is Path. RequestBody/Form is built first and passed
						// to the query overload, and ResponseBody/Form is added later for the
						// reply parts.
						Element root = doc.createElement("Path");
						doc.appendChild(root);

						Element el = doc.createElement("RequestBody");
						root.appendChild(el);

						Element multipartChild = doc.createElement("Form");
						el.appendChild(multipartChild);
						String hTTPProxyAddress = RestUtility
								.getProxyDetail(stepPparams);
						String hTTPPTimeOut = RestUtility
								.getHttpTimeOut(stepPparams);
						HashMap<String, Object> mapperDataMap=RestUtility.parseMapperXML(stepPparams);	

						@SuppressWarnings("unchecked")
						List<PathParameter> pathParameterList = (List<PathParameter>)mapperDataMap.get(pathParameterKey);
						String pathString = RestUtility.getPathString(businessData.getPath(),pathParameterList);
						// This overload also receives the document and the RequestBody element,
						// unlike the one used by getRequest.
						String queryString=RestUtility.getQueryParameter(businessData.getQueryParameters(),doc,el);
						String serverUrl = new StringBuilder(String.valueOf(RestUtility.getServerUrl(
								resourceData.getServerURL(), pathString))).append(queryString).toString(); 
						Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("SERVERURL BEFORE GET REQUEST:").append(serverUrl).toString());
				 client=RestUtility.getSecureClient(resourceData,businessData,stepPparams);
				HttpGet httpGet = new HttpGet(serverUrl);
				if (hTTPProxyAddress != null || hTTPPTimeOut != null) {
					httpGet.setConfig(RestUtility.getProxyConfig(
							hTTPProxyAddress, hTTPPTimeOut));
				}
				
				Map<String, String> headerMap;
				headerMap = RestUtility.getRequestHeaderMap(businessData.getHeaderParameters());
				for (Map.Entry<String, String> entry : headerMap.entrySet()) {
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Key = ").append(entry.getKey()).append(", Value = ").append(entry.getValue()).toString());
				 }
				//add the content type and the accept headers from the content type and accept controls
		        if(!businessData.getRequestContentType().equals(""))
		        {
		        	headerMap.put("content-type", businessData.getRequestContentType());
		        }	
		        if(!businessData.getResponseContentType().equals(""))
		        {
		        	headerMap.put("accept", businessData.getResponseContentType());
		        }
				
				RestUtility.SetHeader(httpGet, headerMap, resourceData, businessData);
				// el and multipartChild are reassigned to the response elements, so every part
				// added in the loop below goes under ResponseBody/Form, not RequestBody/Form.
				el = doc.createElement("ResponseBody");
				root.appendChild(el);
				multipartChild = doc.createElement("Form");
				el.appendChild(multipartChild);
				// A plain execute is used unless security is "Yes" and a security type other than
				// "None" is set. The secured call targets the server URL's host, scheme and port,
				// with a context from RestUtility.getContext.
				if(!businessData.getSecurity().equals("Yes") || resourceData.getSecurityType().toString().equals("None")){
					response = client.execute(httpGet);
				}else{
					// URL.getPort returns -1 when the server URL gives no port, and HttpHost then
					// falls back to the scheme's default port.
					URL aurl = new URL(resourceData.getServerURL());
			        HttpHost target = new HttpHost(aurl.getHost(), aurl.getPort(), aurl.getProtocol());
			        context=RestUtility.getContext(resourceData,businessData,target);
					response = client.execute(target, httpGet, context);
				}
			
	            InputStream in = new BufferedInputStream(response.getEntity().getContent());
	    
	    		if (response.getStatusLine().getStatusCode() == 200) {
	    				// ByteArrayDataSource reads the whole body into memory before
	    				// MimeMultipart splits it into parts.
	    				ByteArrayDataSource datasource = new ByteArrayDataSource(in,"multipart/form-data");
						MimeMultipart multipart = new MimeMultipart(datasource);
						for (int i = 0; i < multipart.getCount(); i++) {
							BodyPart bodyPart = multipart.getBodyPart(i);
							String[] headparts = bodyPart.getHeader("Content-Disposition");
							
							// If getName fails it returns an empty string, and createElement in
							// child then throws a DOMException; the outer catch turns that into
							// operationSuccess false.
							String fieldName=Get.getName(headparts);
							// A text/plain part that has a file name is saved and recorded by its
							// path. One without a file name is recorded by its text content. Any
							// other type is recorded by path and then saved.
							if (bodyPart.isMimeType("text/plain")){
								if(bodyPart.getFileName()!=null){
									saveFile(bodyPart, FILE_PATH) ;
									child(doc, fieldName, new StringBuilder(FILE_PATH).append(bodyPart.getFileName()).toString(), multipartChild);
								}
								else
									child(doc, fieldName,bodyPart.getContent().toString(), multipartChild);
							}
							else{                  
								child(doc, fieldName, new StringBuilder(FILE_PATH).append(bodyPart.getFileName()).toString(), multipartChild);
								saveFile(bodyPart, FILE_PATH) ;
								}						
						}
						//dom xml file to string
						TransformerFactory transformerFactory = TransformerFactory.newInstance();
						Transformer transformer = transformerFactory.newTransformer();
						DOMSource domSource = new DOMSource(doc);
						StringWriter writer = new StringWriter();
						StreamResult streamResult = new StreamResult(writer);
						transformer.transform(domSource, streamResult);
							
						result.setResult(writer.toString());
						// The integer status code is stored as a Double, for example 200 becomes
						// 200.0.
						result.setStatusCode(new Double(response.getStatusLine().getStatusCode()));
		              return result;
						} 
					
	    		result.setStatusCode(new Double(response.getStatusLine().getStatusCode()));
				System.err.println(new StringBuilder("Method failed: ").append(response.getStatusLine().getStatusCode()).toString());	
		
			return result;
		} catch (Exception e) {
			
			// The exception is not rethrown: the partly filled result is returned at the end with
			// operationSuccess false.
			result.setOperationSuccess(false);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,"getRequest multipart error:", e.getMessage());
			
			
		}  finally {
			if (client != null) {
				client.close();
			}

		}
		return result;
	}
/**
 * Takes the field name from the first Content-Disposition header value, reading only its second
 * ";" segment. For form-data; name="file1"; filename="a.png" the segment is  name="file1", quotes
 * are removed, it is split on "=", and the result is "file1".
 */
static String getName(String[] headparts){
	String name="";
	try{
		String[] list=headparts[0].split(";");
		String child=list[1];
		child= child.replaceAll("\"", "");
		String[] field=child.split("=");
		if(field.length>0)
		name=field[1];
		
	}catch(Exception e){
		e.printStackTrace();
		
	}
	return name;
}
	 /**
			 * @param document 
			 * @param key
			 *            -Key of a node
			 * @param value
			 *            -Value of a child node
			 * @param element
			 *            -Parent element
			 * 
			 * @return the created child element
			 *
			 */
	private static Element child(Document document ,String key,String value,Element element){
		// key becomes the element's tag name, so it must be a legal XML name; value becomes its
		// text node, appended to element.
		Element childElement = document.createElement(key);
		childElement.appendChild(document.createTextNode(value));
		element.appendChild(childElement);
		return childElement;		
	}
	 /**
	 * @param bodyPart -Multipart response object 
	 *            
	 * @param filepath
	 *            -file saved to the filepath
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws MessagingException 
	 *
	 */
	private static void saveFile(BodyPart bodyPart,String filepath) throws FileNotFoundException, IOException, MessagingException{
		// The part's file name is appended to filepath, so a name like ../x.png would resolve
		// outside the folder; the canonical-path check below rejects any target not under
		// filepath.
		File target = new File(new StringBuilder(filepath).append(bodyPart.getFileName()).toString());
		String baseDir = new File(filepath).getCanonicalPath();
		// The trailing separator stops a sibling folder such as RestImages2 from passing the
		// prefix test against RestImages.
		if (!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(baseDir)) {
			throw new IOException(new StringBuilder("Invalid file name: ").append(bodyPart.getFileName()).toString());
		}
		InputStream input = bodyPart.getInputStream();
		// An existing file with the same name is overwritten; try-with-resources closes the output
		// stream even if the copy fails.
		try (FileOutputStream output = new FileOutputStream(target)) {
			IOUtils.copy(input, output);
		}
	}

	 /**
	 * @param path
	 *            -request path
	 * 
	 * @return get the path paramater exist in path 
	 *
	 */	
     private boolean IspathParameterExist(String path){
    	 // A segment counts as a path parameter only if it starts with { and ends with }, so
    	 // /users/{id}/orders gives true and /users/{id}.json gives false. A null or empty path
    	 // gives false.
    	 boolean pathParameterFlag = false;
    	 if(path!=null && !path.equals(""))
    	 {
	    	 String[] pathsplit = path.split("/");
				for (String segment : pathsplit) {
					if (segment.startsWith("{")
							&& segment.endsWith("}")) {
						pathParameterFlag = true;
						break;
					}
				}
    	 }
		return pathParameterFlag;   		 
     }
}
