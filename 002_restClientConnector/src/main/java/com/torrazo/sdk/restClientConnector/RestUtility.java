/*
 * Builds and sends outbound HTTP requests for a REST step and turns the responses into RestResult
 * objects. parseMapperXML reads the step payload into request parts, path parameters and a raw
 * body. getPathString, getQueryParameter and getRequestHeaderMap turn '#!#'-separated settings
 * into URL parts and headers, and SetHeader adds those headers with a charset. execute builds a
 * client through getSecureClient, which reads TLS versions from a file and adds credentials; it
 * then picks an auth target and context or fetches an OAuth2 bearer token, runs the request and
 * hands the response to getResult, which can save multipart parts to disk through parseMultipart.
 * All members are static, and the fields hold fixed codes and key names, so calls share no
 * per-request state.
 */
package com.torrazo.sdk.restClientConnector;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.restClientConnector.step.BusinessData;
import com.torrazo.sdk.restClientConnector.step.ResourceData;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;
import com.torrazo.xpi.server.common.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helper with no instances; each request passes its ResourceData, BusinessData and
 * StepGeneralParams into every call, so one request's settings never leak into another.
 */
public class RestUtility {
	// logger module
	protected static LogModules module = LogModules.STEP;

	/**
	 * Error code given to every SDKException this class creates, whether from TLS file loading,
	 * request execution, proxy setup or OAuth2 token retrieval.
	 */
	public static final int ERR_APPLICATIVE = 9999;
	public static final int ERR_TIME_OUT = 752;

	public static final String ERR_CONNECTION_TIME_OUT = "Received connection timeout exception";
	public static final String ERR_SOCKET_TIME_OUT = "Received socket timeout exception";

	// StepGeneralParams.payloadObject
	// payload object contains map
	// each key represent a
	// 1. multipart data details
	// 2. no multipart data details
	// 3. path parameter
	// identifier keys
	private static String multipartDataKey = "MultipartData_Key";
	/**
	 * Together with multipartDataKey and withoutMultipartDataKey, these strings name the entries
	 * parseMapperXML puts in its result map; callers must read the map back with the same keys.
	 */
	private static String pathParameterKey = "PathParameter_Key";
	private static String pathStringKey = "PathString_Key";
	private static String withoutMultipartDataKey = "WithoutMultipartDataKey";

	// EnvironmentSettings
	// attribute related stuff ..
	public static final String HTTPProxyAddress = "HTTPProxyAddress";
	/**
	 * HTTPProxyAddress and HTTPTimeout are the environment-setting names read by getProxyDetail
	 * and getHttpTimeOut.
	 */
	public static final String HTTPTimeout = "HTTPTimeout";
	/**
	 * Environment-setting keys read by getProjectDIR and getServerId.
	 */
	private static String PROJECT_DIR = "PROJECT_DIR";
	private static String SERVER_ID = "ServerId";

	/***
	 * replace the {name} placeholders of the path with the url-encoded
	 * parameter values
	 * 
	 * @param path
	 * @param list
	 * @return replaced path
	 */
	public static String getPathString(String path, List<PathParameter> list) {
		// On any failure, such as a null list or a null parameter value, the catch logs and
		// returns the path with only the replacements done so far.
		try {
			for (PathParameter pathParameter : list) {
				// The parameter name goes unescaped into a regular expression, so regex characters
				// in a name keep their regex meaning. The encoded value contains no '$' or '\', so
				// it is inserted literally. Example: "/customers/{id}" with id "a b" encodes to
				// "a+b", becomes "a%20b", and gives "/customers/a%20b".
				path = path.replaceAll("\\{" + pathParameter.getParameterName() + "\\}",

						URLEncoder.encode(pathParameter.getParameterValue(), "UTF-8").replace("+", "%20"));
			}
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Url encoding failled", e.getMessage());
		}
		return path;
	}

	/***
	 * prepare HashMap from string seperated string
	 * 
	 * @param headerParameters eg1 content-type:text.html#!#content-encoding:gzip
	 * @return string map
	 */
	public static HashMap<String, String> getRequestHeaderMap(String headerParameters) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " in side getRequestHeaderMap=" + headerParameters);

		String keyvalseparator = ":";
		String recordseparator = "#!#";

		HashMap<String, String> headerMap = new HashMap<String, String>();
		// Each record is split on "#!#". A record without ':' adds nothing, and a repeated key
		// keeps the last value. headerParameters must not be null, or split throws.
		String[] headers = headerParameters.split(recordseparator);
		for (String header : headers) {
			// Limit 2 keeps any later colons in the value: "x-ref:a:b" gives key "x-ref" and value
			// "a:b".
			String[] splitHeader = header.split(keyvalseparator, 2);
			if (splitHeader.length > 1) {
				// Keys are lower-cased so that SetHeader's exact check for "content-type" matches
				// the header whatever case the setting used.
				headerMap.put(splitHeader[0].toLowerCase(), splitHeader[1]);
			}
		}
		return headerMap;

	}

	/***
	 * prepare query string from string seperated string
	 * 
	 * @param queryParameters eg1 customerId:12345#!#eliminateItems:1
	 * @return query string
	 * @throws UnsupportedEncodingException
	 */
	public static String getQueryParameter(String queryParameters) throws UnsupportedEncodingException {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " in side getQueryParameter=" + queryParameters);

		String queryString = "";
		String keyvalueSeparator = ":";
		String recordseparator = "#!#";

		StringBuilder builder = new StringBuilder();
		// A null or empty input returns "" with no '?', so callers can always append the result to
		// the URL.
		if (queryParameters != null && !queryParameters.equals("")) {
			String[] parameters = queryParameters.split(recordseparator);
			for (String parameter : parameters) {
				String[] splitparameter = parameter.split(keyvalueSeparator, 2);
				if (splitparameter.length > 1) {
					// Only the value is URL-encoded, with '+' turned into "%20". The name is used
					// as written. Example: "customerId:12345#!#eliminateItems:1" gives
					// "customerId=12345&eliminateItems=1&" before trimming.
					builder.append(splitparameter[0] + "=" + URLEncoder.encode(splitparameter[1], "UTF-8").replace("+", "%20"));
				}
				// '&' is added even for a record without ':', so "a:1#!#b" ends up as "?a=1&"
				// after the last '&' is removed.
				builder.append("&");
			}
			// Removes the one trailing '&' and adds the leading '?'.
			queryString = "?" + builder.deleteCharAt(builder.length() - 1);
			return queryString;
		}
		return queryString;
	}

	/***
	 * prepare query string for request body in form of xml from string seperated
	 * string
	 * 
	 * @param queryParameters eg1 customerId:12345#!#eliminateItems:1
	 * @param doc
	 * @param element
	 * @return
	 */
	public static String getQueryParameter(String queryParameters, Document doc, Element element) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " in side getQueryParameter=" + queryParameters);
		String queryString = "";
		String keyvalueSeparator = ":";
		String recordseparator = "#!#";

		StringBuilder builder = new StringBuilder();
		if (queryParameters != null && !queryParameters.equals("")) {
			String[] parameters = queryParameters.split(recordseparator);
			for (String parameter : parameters) {
				// Unlike the other overload, this split has no limit, so a value containing ':' is
				// cut: "time:10:30" yields the value "10".
				String[] splitparameter = parameter.split(keyvalueSeparator);
				if (splitparameter.length > 1) {
					// Each pair also becomes a child element under element, named by the key with
					// the raw value as text. createElement throws a DOMException if the key is not
					// a legal XML name. Values are not URL-encoded in this overload.
					Element childElement = doc.createElement(splitparameter[0]);
					childElement.appendChild(doc.createTextNode(splitparameter[1]));
					element.appendChild(childElement);
					builder.append(splitparameter[0] + "=" + splitparameter[1]);
				}
				builder.append("&");
			}
			queryString = "?" + builder.deleteCharAt(builder.length() - 1);
			return queryString;
		}
		return queryString;
	}

	/***
	 * builds the result of a remote request; a multipart response is parsed
	 * into an xml when multipart content is expected
	 * 
	 * @param response
	 * @param businessData
	 * @param stepPparams
	 * @return RestResult,Contains content
	 */
	public static RestResult getResult(HttpResponse response, BusinessData businessData, StepGeneralParams stepPparams) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " in side getResult");

		RestResult restResult = new RestResult();
		String message = null;
		// Computed before the try block, so an exception from the filter lookup reaches the caller
		// instead of being turned into a failed result.
		String headerFilters = RestUtility.getHeaderFilters(response, businessData);
		try {
			// The status code is stored as a Double, which RestResult expects.
			restResult.setStatusCode(new Double(response.getStatusLine().getStatusCode()));
			restResult.setHeaderParam(headerFilters);
			// Any 4xx or 5xx status marks the operation as failed, and the response body becomes
			// the message.
			if (response.getStatusLine().getStatusCode() >= 400 && response.getStatusLine().getStatusCode() <= 599) {
				restResult.setOperationSuccess(false);
				// buffered, so the body can be read again below for the byte result
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				// The body is read as UTF-8 text. If it is empty, the standard reason phrase is
				// used instead, e.g. 404 gives "Not Found".
				message = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (message != null && !message.equals("")) {
					restResult.setMessage(message);
				} else {
					restResult.setMessage(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.getStatusLine().getStatusCode(), null));
				}

			} else {
				restResult.setOperationSuccess(true);
				// Successful and informational statuses always carry the reason phrase, e.g. 200
				// gives "OK", never the body.
				restResult.setMessage(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.getStatusLine().getStatusCode(), null));
			}

			// A response with no entity makes this throw a NullPointerException, which the final
			// catch only logs. The result keeps the status and message already set and has no
			// bytes.
			Header contentType = response.getEntity().getContentType();

			if (contentType == null) {
				restResult.setByteResult(IOUtils.toByteArray(response.getEntity().getContent()));
			} else {

				// Strips any parameters from the type, e.g. "multipart/form-data; boundary=xyz"
				// becomes "multipart/form-data".
				String mimeType = contentType.getValue().split(";")[0].trim();

				// The body is turned into the XML parts description only when the step expects
				// multipart and the server actually sent multipart. The XML string is stored with
				// the platform default charset.
				if (businessData.getResponseContentType().equalsIgnoreCase("multipart/form-data") && "multipart/form-data".equalsIgnoreCase(mimeType)) {
					restResult.setByteResult(parseMultipart(stepPparams, response.getEntity().getContent(), businessData.getOperation()).getBytes());
				} else {
					restResult.setByteResult(IOUtils.toByteArray(response.getEntity().getContent()));
				}

			}

		} catch (IOException e) {
			// Read failures, including those from parseMultipart, mark the result as failed.
			// ParseException and any other exception are only logged, so operationSuccess keeps
			// whatever value was already set.
			restResult.setOperationSuccess(false);
			restResult.setMessage(e.getMessage());
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, e.getMessage());
		} catch (ParseException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, e.getMessage());
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, e.getMessage());
		}
		return restResult;

	}

	/***
	 * get particular http response headers based on filter in any case
	 * fileter==null it will retrun entire 
	 * 
	 * @param response
	 * @param businessData,contain filter
	 * @return
	 */
	public static String getHeaderFilters(HttpResponse response, BusinessData businessData) {

		StringBuffer headParams = new StringBuffer();
		// The filter is a comma-separated list of header names, e.g. "ETag,Location". Names are
		// not trimmed, so a space after a comma becomes part of the looked-up name.
		if (businessData.getheaderFilter() != null && !businessData.getheaderFilter().equals("")) {
			String[] headers = businessData.getheaderFilter().split(",");
			for (String headername : headers) {
				for (Header header : response.getHeaders(headername)) {
					// Output is "name:value" pairs joined by commas, e.g. "ETag:x,Location:/a".
					// Commas inside values are not escaped, so a reader cannot always split the
					// pairs back apart.
					headParams.append(header.getName() + ":" + header.getValue() + ",");
				}
			}
		} else {
			for (Header header : response.getAllHeaders()) {
				headParams.append(header.getName() + ":" + header.getValue() + ",");
			}
		}
		// drop the trailing separator, if any header was added
		if (headParams.length() > 0) {
			headParams.deleteCharAt(headParams.length() - 1);
		}
		return headParams.toString();
	}

	/***
	 * set header on httpRequestbase
	 * 
	 * @param requestBase
	 * @param headerMap
	 * @param resourceData,currently not used
	 * @param businessData,encoding details for the content type charset
	 */
	public static void SetHeader(HttpRequestBase requestBase, Map<String, String> headerMap, ResourceData resourceData, BusinessData businessData) {
		for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			// merge content type with defined destination here
			if (entry.getKey().equals("content-type")) {
				// Only the lower-case key "content-type" gets a charset appended:
				// "application/json" with desired encoding "UTF-8" becomes
				// "application/json;charset=UTF-8". When no charset applies, the value is sent
				// unchanged.
				String contentTypeCharset = getCharsetForContentType(businessData);
				if (!contentTypeCharset.equals("")) {
					requestBase.addHeader(entry.getKey(), entry.getValue() + ";charset=" + contentTypeCharset);
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " in side SetHeader :" + entry.getKey() + ":" + entry.getValue() + "; " + contentTypeCharset);
				} else {
					requestBase.addHeader(entry.getKey(), entry.getValue());
				}
			} else {
				// addHeader appends rather than replaces, so headers already on requestBase stay
				// and a name can appear twice.
				requestBase.addHeader(entry.getKey(), entry.getValue());
			}
		}

	}

	/***
	 * it will return charset based on the desired encoding
	 * 
	 * @param businessData,contain encoding details
	 * @return
	 */
	private static String getCharsetForContentType(BusinessData businessData) {
		String charset = "";
		
		// With a null desired encoding, no charset is added. "Keep existing" reuses the configured
		// charset unless it is empty or "Binary". Any other desired encoding is mapped through
		// getEncoding unless the charset is "Binary". Example: desired "Unicode" with charset
		// "UTF-8" gives "UTF-16LE".
		if (businessData.getDesiredEncoding() != null) {
			if (businessData.getDesiredEncoding().equals("Keep existing")) {
				if (businessData.getCharset() != null && !businessData.getCharset().equals("") && !businessData.getCharset().equals("Binary")) {
					charset = businessData.getCharset();
				}
			} else if (!"Binary".equals(businessData.getCharset())) {
				charset = getEncoding(businessData.getDesiredEncoding());
			}
		}
		
		return charset;
	}


	/***
	 * it will provide the charset mapped to the desired encoding
	 * 
	 * @param desiredEncoding
	 * @return encoding in string formate
	 */
	private static String getEncoding(String desiredEncoding) {
		String charset = "";
		// The caller has already checked for null, which a String switch would reject with a
		// NullPointerException. An unknown name leaves "", so SetHeader adds no charset.
		switch (desiredEncoding) {
		case "Ansi":
			// "Ansi" means the JVM default charset name, so the result depends on the platform the
			// server runs on.
			charset = java.nio.charset.Charset.defaultCharset().toString();

			break;
		case "Unicode":
			charset = "UTF-16LE";
			break;
		case "UTF-8 with BOM":
			// A header charset cannot express a byte-order mark, so "UTF-8 with BOM" maps to plain
			// "UTF-8" here; encodingConversion is what writes the BOM bytes.
			charset = "UTF-8";

			break;
		case "UTF-8":
			charset = "UTF-8";
			break;
		default:
			System.out.println("BINARY");
		}
		return charset;
	}

	// ---------------------------------------------------------------------------
	/***
	 * MapperXML parse
	 * @param stepPparams
	 */
	public static HashMap<String, Object> parseMapperXML(StepGeneralParams stepPparams) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "in side parseMapperXML method");

		List<RequestData> requestDataList = new ArrayList<RequestData>();
		List<PathParameter> pathParameterList = new ArrayList<PathParameter>();
		HashMap<String, Object> mapperDataMap = new HashMap<String, Object>();
		try {
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			// Coalescing delivers each element's text as one event. Each text event completes and
			// stores a RequestData or PathParameter, so text split across events would otherwise
			// store partial values or the same entry twice.
			inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
			// The payload bytes are parsed as a stream. The loop below is a small state machine
			// driven by three flags: inside Form, inside PathParameter, and inside DataBlob.
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(stepPparams.getPayloadOBject()));

			boolean formflag = false;
			boolean pathParameterFlag = false;
			boolean withoutformflag = false;
			RequestData requestData = null;
			PathParameter parameter = null;
			String dataBLOB = null;

			while (reader.hasNext()) {
				switch (reader.next()) {
				case XMLStreamConstants.START_ELEMENT:
					// Inside Form, every start element begins a new request part. Its name comes
					// from the nativeName attribute in that namespace when present, otherwise from
					// the local name.
					if (formflag) {
						requestData = new RequestData();
						String nativeNameAttrValue = reader.getAttributeValue("BF95B20BC2464EF3A9A9D4A4B858E18F", "nativeName");
						requestData.setRequestName(nativeNameAttrValue != null ? nativeNameAttrValue : reader.getLocalName());
					}
					// Names are matched with contains on the full qualified name, so any element
					// whose name includes "RequestBody" qualifies. The two next() calls assume
					// exactly one node, such as indentation whitespace, between RequestBody and
					// its first child, and then test that child.
					if (reader.getName().toString().contains("RequestBody")) {
						reader.next();
						reader.next();
						if (reader.getName().toString().contains("Form")) {
							formflag = true;
						}
						if (reader.getName().toString().contains("DataBlob")) {
							withoutformflag = true;
						}
					}

					// Checked before the flag is set below, so the PathParameter element itself
					// never becomes a parameter; only its children do.
					if (pathParameterFlag) {
						parameter = new PathParameter();
						parameter.setParameterName(reader.getLocalName());
					}

					if (reader.getName().toString().contains("PathParameter")) {
						pathParameterFlag = true;
					}

					break;

				case XMLStreamConstants.END_ELEMENT:
					// Leaving PathParameter ends path-parameter mode, so later elements are not
					// taken as parameters.
					if (reader.getName().toString().contains("PathParameter")) {
						pathParameterFlag = false;
					}

					// Form mode ends only when the Form end tag is followed, one node later, by
					// the RequestBody end tag. A Form closing anywhere else leaves the flag set.
					if (reader.getName().toString().contains("Form")) {
						reader.next();
						reader.next();
						if (reader.getName().toString().contains("RequestBody")) {
							formflag = false;
						}
					}

					if (reader.getName().toString().contains("DataBlob")) {
						reader.next();
						reader.next();
						if (reader.getName().toString().contains("RequestBody")) {
							withoutformflag = false;
						}
					}

					break;

				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.SPACE:
					String text = reader.getText();
					// Whitespace-only text is skipped, so indentation never creates entries. An
					// element with no text is never added to a list.
					if (!text.trim().isEmpty()) {
						if (formflag) {
							// The text completes the current part and adds it. This relies on a
							// start element inside Form having created requestData first.
							requestData.setRequesttext(text);
							requestDataList.add(requestData);
						}
						if (pathParameterFlag) {
							parameter.setParameterValue(text);
							pathParameterList.add(parameter);
						}
						if (withoutformflag) {
							// If a DataBlob holds several non-blank text events, the last one
							// wins.
							dataBLOB = text;
						}
					}

					break;
				}
			}

			// After a full parse the map always holds all three keys. The DataBlob entry is null
			// when no raw body text was found.
			mapperDataMap.put(multipartDataKey, requestDataList);
			mapperDataMap.put(pathParameterKey, pathParameterList);
			mapperDataMap.put(withoutMultipartDataKey, dataBLOB);

			return mapperDataMap;
		} catch (XMLStreamException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "parseMapperXML method", e.getMessage());
		}

		// If XMLStreamException is thrown, the map comes back with none of the three keys, so
		// callers see null for each.
		return mapperDataMap;
	}

//-------------------------- AUTHENTICATION CLOSED_CLIENT HTTPS ------------------------------------------

	/***
	 * to get httpclient context for client seucrity BASIC/DIGEST
	 * 
	 * @param resourceData
	 * @param businessData
	 * @param target
	 * @return
	 */
	public static HttpClientContext getContext(ResourceData resourceData, BusinessData businessData, HttpHost target) {
		HttpClientContext localContext = null;
		try {
			// Create AuthCache instance
			AuthCache authCache = new BasicAuthCache();
			// Generate DIGEST/BASIC scheme object, initialize it and add it
			// to the local
			// auth cache
			if (resourceData.getSecurityType().toString().equals("Digest")) {
				DigestScheme digestAuth = new DigestScheme();

				// prime the digest scheme with realm and nonce parameters
				digestAuth.overrideParamter("realm", "realm");
				digestAuth.overrideParamter("nonce", "nonce");

				// A cached scheme for this host, port and protocol lets HttpClient send the
				// Authorization header on the first request, without waiting for a 401. The host
				// must equal the target that execute passes along with the request.
				authCache.put(target, digestAuth);
			}

			if (resourceData.getSecurityType().toString().equals("Basic")) {
				authCache.put(target, new BasicScheme());
			}

			// Add AuthCache to the execution context
			localContext = HttpClientContext.create();
			localContext.setAuthCache(authCache);

		} catch (Exception e) {
			// On any failure, null is returned and execute passes that null context to the client.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "getContext method", e.getMessage());
		}
		return localContext;
	}

	/***
	 * Generate HTTPs/HTTP httpclient on builder patern; credentials are added
	 * when security is enabled
	 * 
	 * @param resourceData,Add
	 *            credentail to httpclient
	 * @param businessData,purpose
	 *            is to cross check security
	 * @param stepPparams,enviromment
	 *            propirties proxy
	 * @return
	 * @throws SDKException
	 */
	public static CloseableHttpClient getSecureClient(ResourceData resourceData, BusinessData businessData, StepGeneralParams stepPparams) throws SDKException {
		CloseableHttpClient client = null;
		SSLConnectionSocketFactory connectionSocketFactory = null;

		// TLS PROTOCOL AND HTTPS AUTH
		try {
			// A malformed server URL is only logged, and the client is then built without a TLS
			// factory.
			URL url = new URL(resourceData.getServerURL());
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				// The TLS versions file is read again on every call. Its SDKException, when the
				// file is missing, reaches the caller. A null factory from getSSLFactory falls
				// back to the builder's default SSL setup.
				connectionSocketFactory = getSSLFactory(getTlsVersions());
			}
			// digest through a proxy goes over https
			if (resourceData.getSecurityType().toString().equals("Digest") && getProxyDetail(stepPparams) != null) {
				connectionSocketFactory = getSSLFactory(getTlsVersions());
			}
		} catch (MalformedURLException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "RESOURCE URL MISMATCH", e.getMessage());
		}

		// Credentials are registered for AuthScope.ANY, so they apply to any host, port and realm
		// that challenges this client. getSecurity must be exactly "Yes". No request config is set
		// here: proxy and timeouts must come from the request's own config.
		if (businessData.getSecurity().equals("Yes") && !resourceData.getSecurityType().toString().equals("None")) {
			CredentialsProvider provider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(resourceData.getUsername(), resourceData.getPassword());
			provider.setCredentials(AuthScope.ANY, credentials);

			if (connectionSocketFactory != null) {
				client = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).setSSLSocketFactory(connectionSocketFactory).build();
			} else {
				client = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();
			}
		} else {
			if (connectionSocketFactory != null) {
				client = HttpClientBuilder.create().setSSLSocketFactory(connectionSocketFactory).build();
			} else {
				client = HttpClientBuilder.create().build();
			}
		}
		return client;
	}

	/***
	 * converts the timeout in seconds to milliseconds; 0 gives 120 seconds,
	 * values above 300 are limited to 300 seconds
	 * 
	 * @param timeout
	 * @return
	 * @throws NumberFormatException
	 */
	private static int timeToMillis(String timeout) throws NumberFormatException {
		// parseLong throws NumberFormatException for non-numeric text, which getProxyConfig wraps.
		// Examples: "0" gives 120000, "500" gives 300000, "60" gives 60000.
		long seconds = Long.parseLong(timeout);
		int milliseconds = 0;
		if (seconds == 0) {
			milliseconds = (int)TimeUnit.SECONDS.toMillis(120);
		} else if (seconds > 300) {
			milliseconds = (int)TimeUnit.SECONDS.toMillis(300);
		} else {
			milliseconds = (int)TimeUnit.SECONDS.toMillis(seconds);
		}
		return milliseconds;
	}

	/***
	 * it will return ssl factory using the default trust store
	 * 
	 * @param tlsVersions
	 * @return
	 */
	public static SSLConnectionSocketFactory getSSLFactory(String[] tlsVersions) {

		try {
			// A null key store makes the builder use the JVM's default trust material, so
			// certificates are checked against the default trust store.
			SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, (TrustStrategy) null).build();

			// Handshakes are limited to the given protocol names, and the default cipher suites
			// and default hostname verifier are used. null is returned on failure so callers fall
			// back to a plain builder.
			return new SSLConnectionSocketFactory(sslContext, tlsVersions, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ssl factory error", e.getMessage());
			return null;
		}

	}

	/***
	 * 
	 * @return tlsVersions as String[]
	 * @throws SDKException
	 *             - if file not found
	 */
	public static String[] getTlsVersions() throws SDKException {
		String[] tlsProtocol = null;
		// The path is built from the com.torrazo.ibolt.home system property. If the property is
		// unset, the path starts with "null" and the missing file becomes an SDKException.
		String filepath = System.getProperty("com.torrazo.ibolt.home");
		try {
			BufferedReader in = new BufferedReader(new FileReader(filepath + File.separator + "java" + File.separator + "conf" + File.separator + "tlsProtocols.dat"));
			String str;
			ArrayList<String> lines = new ArrayList<String>();
			// One protocol name per line, e.g. "TLSv1.2". Lines are not trimmed, and blank lines
			// become empty entries.
			while ((str = in.readLine()) != null) {
				lines.add(str);
			}
			in.close();
			tlsProtocol = lines.toArray(new String[lines.size()]);
			return tlsProtocol;
		} catch (FileNotFoundException e) {
			throw new SDKException(ERR_APPLICATIVE, "TLS FILE NOT FOUND. " + e);
		} catch (IOException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "GET TLS FILE", e.getMessage());
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ERROR IN GET TLS FILE", e.getMessage());
		}
		// Only a missing file throws. Other read errors are logged and return null or whatever was
		// read so far.
		return tlsProtocol;
	}

	/**
	 * Debugging help for the request.
	 * @param httpMethod
	 */
	private static void doRequestLogging(HttpRequestBase httpMethod) {
		try {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Request Info URI :-").append(httpMethod.getURI()).toString());
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Request Method :-").append(httpMethod.getMethod()).toString());
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Request Config :-").append(httpMethod.getConfig()).toString());
			
			HttpEntity reqEntity = null;
			if (httpMethod instanceof HttpPost) {
				reqEntity = ((HttpPost) httpMethod).getEntity();
			} else if (httpMethod instanceof HttpPut) {
				reqEntity = ((HttpPut) httpMethod).getEntity();
			} else if (httpMethod instanceof HttpPatch) {
				reqEntity = ((HttpPatch) httpMethod).getEntity();
			}

			if (reqEntity != null) {
				// EntityUtils reads the body here, before sending. A request entity must be
				// repeatable for its content to be read again when the request goes out.
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Request Entity :-").append(EntityUtils.toString(reqEntity)).toString());
			}
			
			// All headers present at this point are logged at debug level. The OAuth2
			// Authorization header is added after this call, so it is not shown.
			for (Header head : httpMethod.getAllHeaders()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, new StringBuilder("Request Header :-").append(head).toString());
			}

		} catch (Exception e) {
			// Errors are only printed, so logging problems never stop the request.
			e.printStackTrace();
		}
	}

	/**
	 * execute the request
	 * @param requestBase
	 * @param resourceData
	 * @param businessData
	 * @param stepPparams
	 * @return
	 * @throws SDKException
	 * @throws IOException
	 * @throws Exception
	 */
	public static RestResult execute(HttpRequestBase requestBase, ResourceData resourceData, BusinessData businessData, StepGeneralParams stepPparams) throws SDKException, IOException, Exception {

		CloseableHttpClient client = null;
		HttpResponse response = null;
		HttpClientContext context = null;

		doRequestLogging(requestBase);
		
		try {
			// A new client is built for each call and closed before returning. The connection is
			// never reused across calls.
			client = getSecureClient(resourceData, businessData, stepPparams);
			// Same condition as in getSecureClient, so a context and target are only set up when
			// the client also carries credentials.
			if (businessData.getSecurity().equals("Yes") && !resourceData.getSecurityType().toString().equals("None")) {
				URL aurl = new URL(resourceData.getServerURL());
				HttpHost target = null;
				// For digest through a proxy, the target is always https on port 443, whatever the
				// URL's scheme or port.
				if (resourceData.getSecurityType().toString().equals("Digest") && getProxyDetail(stepPparams) != null) {
					target = new HttpHost(aurl.getHost(), 443, "https");
				} else if ("https".equalsIgnoreCase(aurl.getProtocol()) && resourceData.getSecurityType().toString().equals("Basic")) {
					// For https with basic auth, a URL without a port gets 443.
					target = new HttpHost(aurl.getHost(), aurl.getPort() < 0 ? 443 : aurl.getPort(), "https");
				} else {
					if (aurl.getPort() < 0) {
						// For other cases, the protocol's default port is used, e.g. 80 for http
						// when the URL has none.
						target = new HttpHost(aurl.getHost(), aurl.getDefaultPort(), aurl.getProtocol());
					} else
						target = new HttpHost(aurl.getHost(), aurl.getPort(), aurl.getProtocol());
				}

				context = RestUtility.getContext(resourceData, businessData, target);

				if (resourceData.getSecurityType().toString().equals("OAuth2")) {
					// A new token is fetched through a separate client on every OAuth2 call, and
					// the request runs without target or context.
					String accessToken = getOAuth2Token(resourceData, businessData, stepPparams);
					requestBase.addHeader("Authorization", "Bearer " + accessToken);
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Before getting response");
					response = client.execute(requestBase);
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "After getting response");
				} else {
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Before getting response");
					// Passing the explicit target and context lets the cached auth scheme for that
					// host be used on the first request.
					response = client.execute(target, requestBase, context);
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "After getting response");
				}
			} else {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Before getting response");
				response = client.execute(requestBase);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "After getting response");
			}

		} catch (HttpHostConnectException e) {
			// Refused connections and timeouts are rethrown unchanged so callers can tell them
			// apart. Every other error, including an SDKException from building the client, is
			// wrapped in a new SDKException.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw e;
		} catch (ConnectTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw e;
		} catch (SocketTimeoutException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw e;
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "execute method", e.getMessage());
			throw new SDKException(ERR_APPLICATIVE, "failed execute method. " + e);
		} finally {
			// without a response the client is not needed below
			if (response == null && client != null) {
				client.close();
			}
		}
		RestResult result = getResult(response, businessData, stepPparams);
		
		if (client != null) {
			client.close();
		}

		return result;
	}

	/**
	 * The name says self-signed certificates are accepted, but the code uses the default SSL
	 * context and default hostname verifier. Certificates are checked against the JVM default
	 * trust store, and only TLSv1.2 and TLSv1.3 are allowed.
	 */
	public static CloseableHttpClient createAcceptSelfSignedCertificateClient()
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

		SSLContext sslContext = SSLContexts.createDefault();

		// the host name is verified against the certificate
		HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

		// create an SSL Socket Factory to use the SSLContext with the host name verifier
		SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext,
				new String[] { "TLSv1.2", "TLSv1.3" }, null, hostnameVerifier);

		// finally create the HttpClient using HttpClient factory methods and assign the
		// ssl socket factory
		return HttpClients.custom().setSSLSocketFactory(connectionFactory).build();
	}

	// -------------------------- ENCODING START
	// ------------------------------------------------------
	/**
	 * encoding conversion
	 * @param to
	 * @param inputbyte
	 * @return
	 * @throws IOException
	 */
	public static byte[] encodingConversion(String to, byte[] inputbyte) throws IOException {

		byte[] UTF8_BOM = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		byte[] UTF16BE_BOM = new byte[] { (byte) 0xFE, (byte) 0xFF };
		byte[] remove_BOM = new byte[] {};
		String from = "";

		// The type code from Utils.getBlobDataType picks the source charset: "8" is UTF-8, "A" is
		// the JVM default, "U" is UTF-16. Any other code leaves the source charset as "".
		String type = Utils.getBlobDataType(inputbyte);

		if (type.equals("U")) {
			// Java's "UTF-16" decoder reads a BOM to choose byte order and assumes big-endian
			// without one, so FF FE is put in front to force little-endian. The FE FF mark removed
			// below does not match this prefix, so the decoder consumes it instead. Example: 41 00
			// becomes FF FE 41 00, which decodes to "A".
			inputbyte = getByteWithUnicodeBOM(inputbyte);
		}

		switch (type) {
		case "8":
			from = "UTF-8";
			remove_BOM = UTF8_BOM;
			System.out.println("UTF-8");
			break;
		case "A":
			from = java.nio.charset.Charset.defaultCharset().toString();
			System.out.println("ANSI");
			break;
		case "U":
			from = "UTF-16";
			remove_BOM = UTF16BE_BOM;
			System.out.println("Unicode(UTF-16)");
			break;
		default:
			System.out.println("BINARY");
		}

		ByteArrayOutputStream converted = new ByteArrayOutputStream();

		// "UTF-8 with BOM" writes EF BB BF first and then plain UTF-8. "Unicode" becomes UTF-16LE
		// without a BOM. Other values go straight to Java as charset names, and unknown ones make
		// OutputStreamWriter throw UnsupportedEncodingException.
		if (to.equals("UTF-8 with BOM")) {
			to = "UTF-8";
			converted.write(UTF8_BOM);
		}
		if (to.equals("Unicode")) {
			to = "UTF-16LE";
		}

		// The source BOM is stripped so it is not decoded as a U+FEFF character and copied into
		// the output.
		ByteArrayInputStream original = new ByteArrayInputStream(removeBOM(inputbyte, remove_BOM));
		OutputStreamWriter writer = null;

		try {
			char[] buf = new char[16384];
			writer = new OutputStreamWriter(converted, to);
			Reader reader = new InputStreamReader(original, from);

			int count;

			while ((count = reader.read(buf)) > -1) {
				writer.write(buf, 0, count);
			}
		} finally {
			if (writer != null) {
				// Closing the writer flushes the encoder's buffered characters into converted.
				// Without it, the end of the text could be missing from the returned bytes.
				writer.close();
			}

		}
		return converted.toByteArray();
	}

	/**
	 * Removes the BOM from the byte array
	 * 
	 * @param array
	 * @param BOM
	 * @return
	 */
	private static byte[] removeBOM(byte[] array, byte[] BOM) {
		// Check for BOM
		boolean hasBOM = true;

		// array must be at least as long as BOM, or the comparison indexes past its end. An empty
		// BOM matches every array. Example: EF BB BF 41 with the UTF-8 BOM returns just 41.
		for (int i = 0; i < BOM.length && hasBOM; i++)
			if (array[i] != BOM[i])
				hasBOM = false;

		// Cut the BOM if needed
		if (hasBOM)
			return ArrayUtils.subarray(array, BOM.length, array.length); // Cut the header (BOM)
		else
			return array; // Or leave the array as is

	}

	/**
	 * Adds the Unicode BOM. array will be in little Endian format : 0xFF - 0xFE.
	 * 
	 * @param sourcearray
	 * @return
	 */
	private static byte[] getByteWithUnicodeBOM(byte[] sourcearray) {
		// The result is two bytes longer than the source: [41, 00] becomes [FF, FE, 41, 00].
		byte[] destarr = new byte[sourcearray.length + 2];

		// Add the BOM to the little endian array
		destarr[0] = (byte) 0xFF;
		destarr[1] = (byte) 0xFE;

		System.arraycopy(sourcearray, 0, destarr, 2, sourcearray.length);

		return destarr;
	}

	/////////////////// PROXY TIME OUT

	public static RequestConfig getProxyConfig(String hTTPProxy, String hTTPPTimeOut) throws SDKException {

		// null is returned when both arguments are null, and callers pass that straight to
		// setConfig.
		RequestConfig config = null;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "getProxyConfig method", "hTTPPTimeOut: " + hTTPPTimeOut);

		try {
			if (hTTPProxy != null && hTTPPTimeOut != null) {
				// Half the configured timeout is applied to each of the connect, pool and socket
				// timeouts. Example: "60" gives 60000 / 2 = 30000 ms, and "0" gives 120000 / 2 =
				// 60000 ms.
				int timeOutMilliseconds = timeToMillis(hTTPPTimeOut) / 2;
				// The proxy is "host:port", e.g. "proxyhost:8080" gives host "proxyhost" and port
				// 8080. A missing or non-numeric port fails and is wrapped in an SDKException.
				String[] hTTPProxyAddress = hTTPProxy.split(":");

				HttpHost proxy = new HttpHost(hTTPProxyAddress[0], Integer.parseInt(hTTPProxyAddress[1]));

				config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(timeOutMilliseconds).setConnectionRequestTimeout(timeOutMilliseconds).setSocketTimeout(timeOutMilliseconds).build();

			} else if (hTTPProxy != null) {

				String[] hTTPProxyAddress = hTTPProxy.split(":");

				HttpHost proxy = new HttpHost(hTTPProxyAddress[0], Integer.parseInt(hTTPProxyAddress[1]));

				// With only a proxy, the client's default timeouts stay in effect.
				config = RequestConfig.custom().setProxy(proxy).build();
			} else if (hTTPPTimeOut != null) {
				int timeOutMilliseconds = timeToMillis(hTTPPTimeOut) / 2;
				config = RequestConfig.custom().setConnectTimeout(timeOutMilliseconds).setConnectionRequestTimeout(timeOutMilliseconds).setSocketTimeout(timeOutMilliseconds).build();
			}

		} catch (Exception e) {
			throw new SDKException(ERR_APPLICATIVE, "failed to set proxy and time out " + e);
		}
		return config;

	}

	public static String getProxyDetail(StepGeneralParams stepPparams) {
		String hTTPProxyAddress = null;

		if (stepPparams.getEnviromentSettings() != null) {
			if (stepPparams.getEnviromentSettings().containsKey(HTTPProxyAddress)) {
				String proxy = (String) stepPparams.getEnviromentSettings().get(HTTPProxyAddress);
				// Null and empty strings are treated as absent, so callers only need to test the
				// result for null.
				if (proxy != null && !proxy.isEmpty() && !"".equals(proxy)) {
					hTTPProxyAddress = (String) stepPparams.getEnviromentSettings().get(HTTPProxyAddress);
				}
			}
		}
		return hTTPProxyAddress;
	}

	public static String getProjectDIR(StepGeneralParams stepPparams) {

		String projectDir = null;

		if (stepPparams.getEnviromentSettings() != null) {
			if (stepPparams.getEnviromentSettings().containsKey(PROJECT_DIR)) {
				// Unlike the proxy and timeout lookups, an empty value is returned as is here. A
				// non-String value fails the cast.
				projectDir = (String) stepPparams.getEnviromentSettings().get(PROJECT_DIR);
			}
		}
		return projectDir;

	}

	public static String getHttpTimeOut(StepGeneralParams stepPparams) {
		String hTTPPTimeOut = null;

		if (stepPparams.getEnviromentSettings() != null) {
			if (stepPparams.getEnviromentSettings().containsKey(HTTPTimeout)) {
				String timeOut = (String) stepPparams.getEnviromentSettings().get(HTTPTimeout);
				// Empty values count as absent, the same way as in getProxyDetail.
				if (timeOut != null && !timeOut.isEmpty() && !"".equals(timeOut)) {
					hTTPPTimeOut = (String) stepPparams.getEnviromentSettings().get(HTTPTimeout);
				}
			}
		}
		return hTTPPTimeOut;
	}

	public static String getServerId(StepGeneralParams stepPparams) {
		String serverId = null;
		if (stepPparams.getEnviromentSettings() != null) {
			if (stepPparams.getEnviromentSettings().containsKey(SERVER_ID)) {
				// Used in parseMultipart to keep attachment folders apart across servers.
				serverId = (String) stepPparams.getEnviromentSettings().get(SERVER_ID);
			}
		}
		return serverId;

	}

	// ------- MERGE PATH STRING

	public static String getServerUrl(String url, String pathString) {

		// check if string ends with / then ignore
		if (url != null && url.length() > 0 && url.endsWith("/")) {
			// Exactly one slash is removed from each side of the join, so "base/" and "/v1/x" give
			// "base/v1/x". A null url or path appears as the text "null".
			url = url.substring(0, url.length() - 1);
		}

		// check if string start with / then ignore
		if (pathString != null && pathString.length() > 0 && pathString.startsWith("/")) {
			pathString = pathString.substring(1, pathString.length());
		}

		return new StringBuilder(String.valueOf(url)).append("/").append(pathString).toString();

	}

	// --------------------OAUTH2 AUTHENTICATION

	public static String getOAuth2Token(ResourceData resourceData, BusinessData businessData, StepGeneralParams stepPparams) throws Exception {

		CloseableHttpClient client = null;
		try {
			// The token request uses its own client, closed in the finally block, with the same
			// TLS and credential setup as the main request.
			client = getSecureClient(resourceData, businessData, stepPparams);
			String hTTPProxyAddress = getProxyDetail(stepPparams);
			// The stored refresh token is Base64-decoded with the platform charset and appended to
			// the URL without URL encoding.
			String url = resourceData.getAccessTokenURL() + "?grant_type=refresh_token&refresh_token=" + new String(Base64.decodeBase64(resourceData.getRefreshToken()));
			String credentials = resourceData.getClientId() + ":" + resourceData.getClientSecret();
			// Client id and secret are joined as "id:secret" and Base64-encoded for the Basic
			// Authorization header.
			String encodedCredentials = new String(Base64.encodeBase64(credentials.getBytes()));
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Authorization", "Basic " + encodedCredentials);
			if (hTTPProxyAddress != null) {
				// Only the proxy is applied to this request; no timeout is set for it.
				httpPost.setConfig(getProxyConfig(hTTPProxyAddress, null));
			}
			HttpResponse response = client.execute(httpPost);
			// Any status other than 200 fails. The SDKException thrown here is caught below and
			// wrapped again, so its text appears nested in the final message.
			if (response.getStatusLine().getStatusCode() != 200) {
				String msg = EntityUtils.toString(response.getEntity());
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, "OAuth 2 security error", msg);
				throw new SDKException(ERR_APPLICATIVE, "OAuth 2 security error" + msg);
			} else {
				String tokenResult = EntityUtils.toString(response.getEntity());
				// The body must be a JSON object whose values read as strings. Otherwise Gson
				// throws, or an empty body returns null, and either way the catch turns it into an
				// SDKException.
				HashMap<String, String> result = new Gson().fromJson(tokenResult, new TypeToken<HashMap<String, String>>() {
				}.getType());
				if (!result.containsKey("access_token")) {
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, "OAuth 2 security token not found", tokenResult);
					throw new SDKException(ERR_APPLICATIVE, "OAuth 2 security token not found" + tokenResult);
				}
				return result.get("access_token");
			}
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "OAuth 2 security error", e.getMessage());
			throw new SDKException(ERR_APPLICATIVE, "OAuth 2 security error" + e);
		} finally {
			if (client != null) {
				client.close();
			}
		}

	}

	public static MultipartEntityBuilder getMultipartEntityBuilder(String mode) {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " in side getMultipartEntityBuilder");
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();

		// The mode must match in exact case. Any other non-null value falls back to STRICT.
		switch (mode) {

		case "STRICT":
			builder.setMode(HttpMultipartMode.STRICT);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " MultipartRequest Mode: STRICT");

			return builder;

		case "BROWSER_COMPATIBLE":
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " MultipartRequest Mode: BROWSER_COMPATIBLE");

			return builder;

		default:
			builder.setMode(HttpMultipartMode.STRICT);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " MultipartRequest Mode: STRICT");
			return builder;

		}

	}

	/**
	 * saves the parts of a multipart response and returns an xml describing
	 * the parts
	 *
	 * @param stepPparams
	 * @param inputStream
	 * @param operation
	 * @return
	 * @throws IOException
	 */
	public static String parseMultipart(StepGeneralParams stepPparams, InputStream inputStream, String operation) throws IOException {

		try {

			// The project directory is joined directly to the relative path, so it must end with a
			// file separator.
			String PROJECTDIR = getProjectDIR(stepPparams);
			// Server id, thread id and current milliseconds make a separate folder per call, e.g.
			// "RestAttachments/upload/S1_42_<millis>", so threads saving at the same time do not
			// share a folder.
			String uniqueFilepath = "RestAttachments" + File.separator + operation + File.separator + getServerId(stepPparams) + "_" + Thread.currentThread().getId() + "_"
					+ System.currentTimeMillis();

			String FILE_PATH = PROJECTDIR + uniqueFilepath + File.separator;
			try {
				File file = new File(FILE_PATH);

				// A failed mkdirs is not reported here. Saving a file into the missing folder
				// fails later and becomes an IOException.
				if (!file.isDirectory()) {
					file.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, "file creation error for multipart :", e.getMessage());

			}

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("Path");
			doc.appendChild(root);
			Element element = doc.createElement("RequestBody");
			root.appendChild(element);

			Element form = doc.createElement("Form");
			element.appendChild(form);
			// form is reassigned to the ResponseBody's Form, so every part is listed there and
			// RequestBody/Form stays empty.
			element = doc.createElement("ResponseBody");
			root.appendChild(element);
			form = doc.createElement("Form");
			element.appendChild(form);

			// The whole multipart stream is read into memory before the parts are parsed.
			ByteArrayDataSource datasource = new ByteArrayDataSource(inputStream, "multipart/form-data");

			MimeMultipart multipart = new MimeMultipart(datasource);

			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				String[] headparts = bodyPart.getHeader("Content-Disposition");
				String fieldName = getName(headparts);
				// Text and JSON parts without a file name are inlined as element text. Named text
				// parts and all other types are saved to disk, and their element holds the full
				// file path.
				if (bodyPart.isMimeType("text/plain") || bodyPart.isMimeType("application/json")) {
					if (bodyPart.getFileName() != null) {
						saveFile(bodyPart, FILE_PATH);
						child(doc, fieldName, FILE_PATH + bodyPart.getFileName(), form);
					} else {
						child(doc, fieldName, bodyPart.getContent().toString(), form);
					}
				} else {
					child(doc, fieldName, FILE_PATH + bodyPart.getFileName(), form);
					saveFile(bodyPart, FILE_PATH);
				}
			}

			// A default transformer writes an XML declaration and no indentation. For example, one
			// inline field gives a tree like
			// <Path><RequestBody><Form/></RequestBody><ResponseBody><Form><name>value</name></Form></ResponseBody></Path>.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult streamResult = new StreamResult(writer);
			transformer.transform(domSource, streamResult);

			return writer.toString();
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "getRequest multipart error:", e.getMessage());
			// Every failure becomes an IOException, which getResult treats as a failed operation.
			throw new IOException("getRequest multipart error: " + e.getMessage(), e);
		}
	}

	// get the field name from the Content-Disposition header
	static String getName(String[] headparts) {
		String name = "";
		try {
			// Example: 'form-data; name="file"; filename="a.txt"' takes segment ' name="file"',
			// drops the quotes, splits on '=' and returns "file". Only the second segment is read,
			// so the name must be the first parameter.
			String[] list = headparts[0].split(";");
			String child = list[1];
			child = child.replaceAll("\"", "");
			String[] field = child.split("=");
			if (field.length > 0)
				name = field[1];

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Errors such as a missing header or segment are printed and return "". An empty name then
		// makes createElement fail in parseMultipart.
		return name;
	}

	private static Element child(Document document, String key, String value, Element element) {

		// The value is added as a text node, so markup characters in it are escaped when the
		// document is written.
		Element childElement = document.createElement(key);
		childElement.appendChild(document.createTextNode(value));
		element.appendChild(childElement);
		return childElement;

	}

	private static void saveFile(BodyPart bodyPart, String filepath) throws FileNotFoundException, IOException, MessagingException {
		String fileName = bodyPart.getFileName();
		// Canonical paths resolve ".." and links. The target must lie strictly inside the base
		// directory, so a name like "../x.txt" is rejected with an IOException before anything is
		// written.
		File baseDir = new File(filepath).getCanonicalFile();
		File target = new File(filepath + fileName).getCanonicalFile();
		if (target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Invalid attachment file name: " + fileName);
		}
		InputStream partStream = bodyPart.getInputStream();
		// try-with-resources closes the output file even if the copy fails partway.
		try (FileOutputStream out = new FileOutputStream(target)) {
			IOUtils.copy(partStream, out);
		}
	}

}
