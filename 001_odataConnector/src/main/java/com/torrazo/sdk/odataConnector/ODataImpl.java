/*
 * Wraps an Olingo OData client for one service root and runs read, count, create, update and
 * delete requests through it. The constructor turns the timeout text into milliseconds, builds an
 * EDM-enabled client through the static factory method that matches the authentication type, and
 * turns off chunked transfer. Each request method builds a URI, applies the custom header text
 * through setHeaders, and executes the request. getEntitySet stores the set's count, which
 * getCount then returns. deleteEntity and putEntity read the shared static KeyBuilder.dateKeys map
 * and then clear it, so that map must be filled just before the call it is meant for.
 */
package com.torrazo.sdk.odataConnector;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData;
import com.torrazo.sdk.odataConnector.step.AuthType;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataValueRequest;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.client.core.http.NTLMAuthHttpClientFactory;
import org.apache.olingo.client.core.http.ProxyWrappingHttpClientFactory;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.format.ContentType;

/**
 * An instance keeps the settings for one service root; count is the only field that request
 * methods change after construction.
 */
public class ODataImpl {
	// seperator for multiple header componenets where the key and value is
	// divided.
	private static final String HEADERS_SPLIT_SEPERATOR = "\n";
	// seperator for a single header key and value.
	private static final String HEADER_SPLIT_SEPERATOR = ":";
	/**
	 * Error code passed to SDKException when the authentication type is Undefined.
	 */
	private static final int ERR_INFRASTRUCTURE = 0;
	private String serviceRoot;

	/**
	 * Static and shared by every factory method, so all clients are created with JSON as their
	 * content type.
	 */
	private static ContentType contentType = ContentType.JSON;

	/**
	 * Assigned once, in the constructor's authentication switch.
	 */
	private final ODataClient client;
	/**
	 * Raw header text of "Key:Value" lines separated by "\n", parsed again by setHeaders on every
	 * request.
	 */
	private String headers;
	private String namespace;
	private String entitySetName;
	private String entityName;

	private String username;

	private String password;

	private String domain;
	private String workstation;

	/**
	 * Keeps the timeout text as given, in seconds; the millisecond value is derived only in the
	 * constructor.
	 */
	String hTTPPTimeOut;
	private AuthType authType;
	/**
	 * keep the count enumeration for usage only come from get entity call or
	 * entity set.
	 */
	private Integer count = null;

	public String getServiceRoot() {
		return serviceRoot;
	}

	/**
	 * Client for no authentication. With no proxy address, the factory gets empty credentials and
	 * the timeout. With a proxy address and a root that does not contain "localhost", getProxy
	 * installs a proxy factory, which takes no timeout. With a proxy address and a localhost root,
	 * neither branch runs and the client keeps the factory Olingo configured.
	 */
	public static ODataClient getClient(String serviceRoot,
			Integer hTTPPTimeOut) throws SDKException {
		// Create an EDM from the metadata document.
		Edm edm = EDMManager.getEdm(serviceRoot);
		// Initialize an ODataClient and set some configuration options.
		ODataClient client = ODataClientFactory.getEdmEnabledClient(
				serviceRoot, edm, serviceRoot, contentType);
		if (ODATAstepAdaptor.hTTPProxyAddress == null
				|| ODATAstepAdaptor.hTTPProxyAddress.isEmpty()) {
			CustomeBasicAuthHttpClientFactory clientNone = new CustomeBasicAuthHttpClientFactory(
					"", "", hTTPPTimeOut);
			client.getConfiguration().setHttpClientFactory(clientNone);
		} else if ((ODATAstepAdaptor.hTTPProxyAddress != null || !ODATAstepAdaptor.hTTPProxyAddress
				.isEmpty())
				&& !serviceRoot.contains("localhost")) {
			ODataImpl.getProxy(client);
		}

		return client;
	}

	/**
	 * Sets a factory with the given credentials and the timeout; the static proxy address is not
	 * read here.
	 */
	public static ODataClient getBasicClient(String serviceRoot,
			String username, String password, Integer hTTPPTimeOut)
			throws SDKException {
		// Create an EDM from the metadata document.
		Edm edm = EDMManager.getEdm(serviceRoot);
		// Initialize an ODataClient and set some configuration options.
		ODataClient client = ODataClientFactory.getEdmEnabledClient(
				serviceRoot, edm, serviceRoot, contentType);
		CustomeBasicAuthHttpClientFactory basicfact = new CustomeBasicAuthHttpClientFactory(
				username, password, hTTPPTimeOut);

		client.getConfiguration().setHttpClientFactory(basicfact);
		return client;
	}

	/**
	 * Builds the same CustomeBasicAuthHttpClientFactory as getBasicClient, with the same
	 * arguments, so requests are configured just as they are for Basic.
	 */
	public static ODataClient getDigestClient(String serviceRoot,
			String username, String password, Integer hTTPPTimeOut)
			throws SDKException {
		// Create an EDM from the metadata document.
		Edm edm = EDMManager.getEdm(serviceRoot);
		// Initialize an ODataClient and set some configuration options.
		ODataClient client = ODataClientFactory.getEdmEnabledClient(
				serviceRoot, edm, serviceRoot, contentType);
		CustomeBasicAuthHttpClientFactory basicfact = new CustomeBasicAuthHttpClientFactory(
				username, password,hTTPPTimeOut);
		client.getConfiguration().setHttpClientFactory(basicfact);
		return client;
	}

	/**
	 * Uses Olingo's NTLM factory with domain and workstation; the timeout argument is not passed
	 * to it and no proxy is set.
	 */
	public static ODataClient getWindowsNTLMClient(String serviceRoot,
			String username, String password, String domain,
			String workstation, Integer hTTPPTimeOut) throws SDKException {
		// Create an EDM from the metadata document.
		Edm edm = EDMManager.getEdm(serviceRoot);
		// Initialize an ODataClient and set some configuration options.
		ODataClient client = ODataClientFactory.getEdmEnabledClient(
				serviceRoot, edm, serviceRoot, contentType);
		NTLMAuthHttpClientFactory ntlm = new NTLMAuthHttpClientFactory(
				username, password, domain, workstation);
		client.getConfiguration().setHttpClientFactory(ntlm);
		return client;
	}

	/**
	 * Parses the static proxy address and replaces the client's factory with a
	 * ProxyWrappingHttpClientFactory; a null or empty address leaves the client unchanged.
	 */
	private static void getProxy(ODataClient client) throws SDKException {
		if (ODATAstepAdaptor.hTTPProxyAddress == null) {
			return;
		}
		if (ODATAstepAdaptor.hTTPProxyAddress.isEmpty()) {
			return;
		}
		String scheme = "http";
		String proxyInfo = null;
		int port = 0;
		String host = null;
		String userInfo = null;
		String user = null;
		String pass = null;
		// split "user:pass@host:port" into its parts
		String[] userProxy = ODATAstepAdaptor.hTTPProxyAddress.split("@");
		// For example, "bob:pw@proxy:8080" splits into userInfo "bob:pw" and proxyInfo
		// "proxy:8080". Three or more "@" parts match neither branch, so proxyInfo and host stay
		// null.
		if (userProxy.length == 1) {
			userInfo = null;
			proxyInfo = userProxy[0];
		} else if (userProxy.length == 2) {
			userInfo = userProxy[0];
			proxyInfo = userProxy[1];
		}
		if (proxyInfo != null) {
			String[] proxyInfoSplitted = proxyInfo.split(":");
			host = proxyInfoSplitted[0];
			if (proxyInfoSplitted.length > 1) {
				// A port that is not numeric throws NumberFormatException, which is not caught
				// here. With no port, port stays 0.
				port = Integer.parseInt(proxyInfoSplitted[1]);
			}
		}
		if (userInfo != null) {
			// The split has no limit, so for "bob:a:b" the password becomes "a".
			String[] userPass = userInfo.split(":");
			user = userPass[0];
			if (userPass.length > 1) {
				pass = userPass[1];
			}

		}

		URI uri;
		try {
			// The scheme is always http. A URISyntaxException is turned into an SDKException.
			uri = new URI(scheme, null, host, port, null, null, null);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step",
					"Proxy created. [" + uri + "]");
		} catch (URISyntaxException e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "unable create URI proxy. " + e);
		}

		HttpClientFactory clientProxy = new ProxyWrappingHttpClientFactory(uri,
				user, pass);

		client.getConfiguration().setHttpClientFactory(clientProxy);

	}

	/**
	 * Stores the settings and builds the client for authType; Undefined throws an SDKException
	 * before any client is built.
	 */
	public ODataImpl(String serviceRoot, String headers, String namespace,
			String entitySetName, String entityName, String username,
			String password, String domain, String workstation,
			AuthType authType, String hTTPPTimeOut) throws SDKException {
		this.namespace = namespace;
		this.entityName = entityName;
		this.entitySetName = entitySetName;
		this.serviceRoot = serviceRoot;
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.authType = authType;
		this.hTTPPTimeOut = hTTPPTimeOut;
		// A timeout that is not numeric throws NumberFormatException out of the constructor; blank
		// text gives null, which is passed on to the factories.
		Integer timeOutMilliseconds = getTimeOutToMili(hTTPPTimeOut);

		switch (authType) {
		case Undefined:
			throw new SDKException(ERR_INFRASTRUCTURE,
					"Authtication type  not supported.");

		case None:
			client = ODataImpl.getClient(serviceRoot, timeOutMilliseconds);
			break;

		case Basic:
			client = ODataImpl.getBasicClient(serviceRoot, username, password,
					timeOutMilliseconds);
			break;

		case Windows:
			client = ODataImpl.getWindowsNTLMClient(serviceRoot, username,
					password, domain, workstation, timeOutMilliseconds);
			break;

		case Digest:
			client = ODataImpl.getDigestClient(serviceRoot, username, password,
					timeOutMilliseconds);
			break;
		default:
			client = ODataImpl.getClient(serviceRoot, timeOutMilliseconds);
			break;
		}

		// Set after the switch so that chunking is off whatever factory was chosen.
		client.getConfiguration().setUseChuncked(false);
		this.headers = headers;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step",
				"ODataImpl created. SERVICE_ROOT [" + serviceRoot
						+ "] HEADERS[" + headers + "] entityName["
						+ this.entityName + "] entitySetName["
						+ this.entitySetName + "]");
	}

	/**
	 * 
	 * @param uri
	 *            - The URL to get count for
	 * @return count
	 */

	public String getEntityCount(String uri) {
		URI entityURI = null;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step",
				"getEntity - count. query [" + uri + "] ");
		// The base is empty and the whole uri argument is appended as one segment, so the caller
		// supplies the full path. Errors are not caught, and count is not changed.
		entityURI = client.newURIBuilder("").appendEntitySetSegment(uri)
				.build();
		ODataValueRequest req = client.getRetrieveRequestFactory()
				.getValueRequest(entityURI);
		setHeaders(req, headers);
		ODataRetrieveResponse<ClientPrimitiveValue> clientPrimitiveValue = req
				.execute();
		ClientPrimitiveValue count = clientPrimitiveValue.getBody()
				.asPrimitive();
		// The cast throws ClassCastException if the primitive's value is not a String.
		return (String) count.toValue();
	}

	/**
	 * Checking that query has ( and )
	 */
	boolean isByKey(String uri) {
		// Assumes uri starts with serviceRoot, because substring throws if uri is shorter. For
		// example, root + "Products(5)" counts as by-key.
		String lastStatement = uri.substring(serviceRoot.length());
		return lastStatement.contains("(") && lastStatement.contains(")");

	}

	/**
	 * Reads an entity set, or a single entity when uri is by key, and returns it as a list. Any
	 * failure is logged and rethrown as an SDKException with ERR_APPLICATIVE and the original
	 * message.
	 */
	public List<ClientEntity> getEntitySet(String uri) throws SDKException {

		ClientEntitySet ceSet = null;
		URI entityURI = null;
		ODataEntitySetRequest<ClientEntitySet> req = null;

		try {
			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "getEntity. query [" + uri
							+ "] ");
			entityURI = client.newURIBuilder("").appendEntitySetSegment(uri)
					.build();
			// Built before the by-key check because that check reads the query part of this
			// request's URI.
			req = client.getRetrieveRequestFactory().getEntitySetRequest(
					entityURI);
				// A by-key path with no query options names one entity, which the entity-set
				// request cannot read. It is read with an entity request on uri, with the custom
				// headers and auth factory, and returned as a one-item list. count is left
				// unchanged.
				if ((req.getURI().getQuery() == null) && (isByKey(uri))) {
					ODataEntityRequest<ClientEntity> request = client
							.getRetrieveRequestFactory().getEntityRequest(entityURI);
					setHeaders(request, headers);
					ArrayList<ClientEntity> entities = new ArrayList<ClientEntity>();
					entities.add(request.execute().getBody());
					return entities;
				} else {
					setHeaders(req, headers);
					ODataRetrieveResponse<ClientEntitySet> entity = req.execute();
					ceSet = entity.getBody();
				}

		} catch (Exception e) {
			Logger.logMessage(
					LogLevel.LEVEL_ERROR,
					"magicxpi.component.oData.step",
					"getEntity failed. uri [" + uri + "]. req[" + req + "]", e, 1);
			String messageError = e.getMessage();
			throw new SDKException(ODATAstepAdaptor.ERR_APPLICATIVE, messageError);
		}
		// Reached only on the entity-set path, so count reflects the latest set read.
		count = ceSet.getCount();
		return ceSet.getEntities();
	}

	/**
	 * Failures are logged and rethrown unchanged, so a service error reaches the caller as an
	 * ODataClientErrorException carrying its HTTP status.
	 */
	public void deleteEntity(String entitySet, HashMap keys) throws Exception {
		URI entityURI = null;
		try {
			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "deleteEntity. entitySet ["
							+ entitySet + "] keys[" + keys + "]");
			// Unlike the reads, this URI is built on serviceRoot and then has the keys appended.
			entityURI = client.newURIBuilder(serviceRoot)
					.appendEntitySetSegment(entitySet).appendKeySegment(keys)
					.build();

			// KeyBuilder.dateKeys is a shared static map of key names to values that must
			// appear unquoted. For example, "Id='X'" in the built URI becomes "Id=X".
			HashMap<String, String> edmDates = KeyBuilder.dateKeys;
			if (!edmDates.isEmpty()) {
				for (Map.Entry<String, String> entry : edmDates.entrySet()) {
					String keyFilter = entry.getKey() + "='" + entry.getValue()
							+ "'";
					if (entityURI.toString().contains(keyFilter)) {
						// We should consider assume that there is no
						// duplication of the key because
						// there is always only one key.
						entityURI = new URI(entityURI.toString().replace(
								keyFilter, entry.getKey() + "=" + entry.getValue()));
					}
				}
				// Cleared even when no entry matched, so the map only ever affects the next delete
				// or put.
				KeyBuilder.dateKeys.clear();
			}

			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "deleteEntity. entitySet ["
							+ entitySet + "] keys[" + keys + "] URI["
							+ entityURI + "]");
			ODataDeleteRequest req = client.getCUDRequestFactory()
					.getDeleteRequest(entityURI);

			setHeaders(req, headers);
			req.execute();

		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR,
					"magicxpi.component.oData.step", "deleteEntity. entitySet ["
							+ entitySet + "] keys[" + keys + "] URI["
							+ entityURI + "]", e, 1);
			throw e;
		}
	}

	/**
	 * POSTs the entity built from data to serviceRoot/entitySetName and returns the entity the
	 * server sent back. Errors are logged and rethrown unchanged.
	 */
	public ClientEntity postEntity(String namespace, String entityName,
			EntitySimpleData data, String entitySetName) throws Exception {

		ODataEntityCreateRequest<ClientEntity> req = null;
		ClientEntityBuilder helper = null;
		ClientEntity clientEntity = null;
		URI entityURI = null;
		try {
			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "postEntity. entityName ["
							+ entityName + "] data[" + data + "] serviceName ["
							+ entitySetName + "]");
			helper = new ClientEntityBuilder(data, client, namespace,
					serviceRoot, entityName);
			clientEntity = helper.buildClientEntityParameters();
			entityURI = client.newURIBuilder(serviceRoot)
					.appendEntitySetSegment(entitySetName).build();
			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "postEntity. entityName ["
							+ entityName + "] data[" + data + "] serviceName ["
							+ entitySetName + "] entityURI[ " + entityURI
							+ "] clientEntity [" + clientEntity + "]");
			req = client.getCUDRequestFactory().getEntityCreateRequest(
					entityURI, clientEntity);
			setHeaders(req, headers);
			ODataEntityCreateResponse<ClientEntity> res = req.execute();
			clientEntity = res.getBody();
			return clientEntity;
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR,
					"magicxpi.component.oData.step", "postEntity. entityName ["
							+ entityName + "] data[" + data + "] serviceName ["
							+ entitySetName + "] entityURI [ " + entityURI
							+ "] clientEntity [" + clientEntity + "]", e, 1);
			throw e;
		}

	}

	/**
	 * Builds the entity from data, sends an update of the given type, and returns the server's
	 * entity, or the one that was sent when the reply is 204. Errors are logged and rethrown
	 * unchanged.
	 */
	public ClientEntity putEntity(String namespace, String entityName,
			EntitySimpleData data, String entitySetName, HashMap keys,
			UpdateType updateType) throws Exception {

		ODataEntityUpdateRequest<ClientEntity> req = null;
		ClientEntityBuilder helper = null;
		ClientEntity clientEntity = null;
		URI entityURI = null;
		try {
			helper = new ClientEntityBuilder(data, client, namespace,
					serviceRoot, entityName);
			clientEntity = helper.buildClientEntityParameters();
			// When dateKeys has entries, the keys argument is ignored. The URI is rebuilt for each
			// entry, so with several entries only the last one is used.
			if (KeyBuilder.dateKeys.isEmpty()) {
				entityURI = client.newURIBuilder(serviceRoot)
						.appendEntitySetSegment(entitySetName).appendKeySegment(keys)
						.build();
			} else {

				HashMap<String, String> edmDates = KeyBuilder.dateKeys;
				if (!edmDates.isEmpty()) {
					for (Map.Entry<String, String> entry : edmDates.entrySet()) {
						String keyFilter = entry.getKey() + "='"
								+ entry.getValue() + "'";
						entityURI = client.newURIBuilder(serviceRoot)
								.appendEntitySetSegment(entitySetName)
								.appendKeySegment(keyFilter).build();
						// We should consider assume that there is no
						// duplication of the key because
						// there is always only one key.
						entityURI = new URI(entityURI.toString().replace(
								keyFilter,
								entry.getKey() + "=" + entry.getValue()));

					}
					KeyBuilder.dateKeys.clear();
				}
			}
			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "putEntity. entityName ["
							+ entityName + "] data [" + data
							+ " ] serviceName [" + entitySetName
							+ "] entityURI[" + entityURI + "] clientEntity["
							+ clientEntity + "]");
			req = client.getCUDRequestFactory().getEntityUpdateRequest(
					entityURI, updateType, clientEntity);
			// Asks the server to send the updated entity back in the response.
			req.setPrefer("return-content");
			setHeaders(req, headers);
			ODataEntityUpdateResponse<ClientEntity> res = req.execute();
			int statusCode = res.getStatusCode();

			if (statusCode == 204) {
				// no content returned, keep the entity that was sent
			} else {
				clientEntity = res.getBody();
			}
			return clientEntity;
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR,
					"magicxpi.component.oData.step", "putEntity. entityName ["
							+ entityName + "] data [" + data
							+ " ] serviceName [" + entitySetName
							+ "] entityURI [" + entityURI + "] clientEntity["
							+ clientEntity + "]", e, 1);
			throw e;
		}

	}

	/**
	 * Adds each "Key:Value" line as a custom header; null text adds nothing. Each line is split at
	 * its first ":", so "A:1\nB:x:y" adds A="1" and B="x:y". Lines with no ":" are skipped, and
	 * keys and values are not trimmed.
	 */
	public static void setHeaders(ODataRequest req, String headers) {
		if (headers != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					"magicxpi.component.oData.step", "attempt to add headers. "
							+ headers);
			String[] headersList = headers.split(HEADERS_SPLIT_SEPERATOR);
			String[] headerKeyVal = null;
			for (String string : headersList) {
				headerKeyVal = string.split(HEADER_SPLIT_SEPERATOR, 2);
				if (headerKeyVal.length > 1) {
					Logger.logMessage(LogLevel.LEVEL_DEBUG,
							"magicxpi.component.oData.step", "Header added. key ["
									+ headerKeyVal[0] + "] value["
									+ headerKeyVal[1] + "]");
					req.addCustomHeader(headerKeyVal[0], headerKeyVal[1]);
				}
			}
		}
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getEntitySetName() {
		return this.entitySetName;
	}

	public String getEntityName() {
		return this.entityName;
	}

	/**
	 * Null until getEntitySet has read an entity set.
	 */
	public Integer getCount() {
		return this.count;
	}

	/**
	 * The number is read as seconds. For example, "30" gives 30000 ms,
	 * "0" means 120 seconds (120000 ms), and blank gives null. Values above 2147483 seconds
	 * overflow the int cast.
	 */
	private static Integer getTimeOutToMili(String timeOut)
			throws NumberFormatException {
		if (!StringUtils.isBlank(timeOut)) {
			// Text with spaces around the number, such as " 30", fails here even though it is not
			// blank. A negative value passes through, so "-5" gives -5000.
			long seconds = Long.parseLong(timeOut);
			int milliseconds = 0;
			if (seconds == 0) {
				milliseconds = (int) TimeUnit.SECONDS.toMillis(120);
			} else {
				milliseconds = (int) TimeUnit.SECONDS.toMillis(seconds);
			}
			return milliseconds;
		}
		return null;
	}
}
