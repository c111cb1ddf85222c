/*
 * Holds the outcome of one entity operation: the key map that identifies the entity, a success
 * flag, an error code and text, and the returned Olingo entity.
 */
package com.torrazo.sdk.odataConnector.data;

import java.util.HashMap;

import org.apache.olingo.client.api.domain.ClientEntity;

public class EntityResult {
	
	/**
	 * Starts as an empty map; setKey stores the caller's map itself, so later changes to that map
	 * show here.
	 */
	private HashMap key = new HashMap();
	/**
	 * False until set, so a result that is never set reads as failed.
	 */
	private boolean successVal;
	private int errorCode;
	private String errorDescription;
	private ClientEntity response;

	public HashMap getKey() {
		return key;
	}

	public void setKey(HashMap key) {
		this.key = key;
	}

	
	


	public boolean isSuccessVal() {
		return successVal;
	}

	public void setSuccessVal(boolean successVal) {
		this.successVal = successVal;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public ClientEntity getResponse() {
		return response;
	}

	public void setResponse(ClientEntity response) {
		this.response = response;
	}

	
}
