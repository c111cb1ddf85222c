/*
 * Collects entity outcomes in the order they are added and exposes them as one list.
 */
package com.torrazo.sdk.odataConnector.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.olingo.client.api.domain.ClientEntity;

public class EntityResultSet {
	
	private ArrayList<EntityResult> resultSet = new ArrayList<EntityResult>();
	
	/**
	 * Wraps the values in a new EntityResult and appends it; a null errorDescription is stored as
	 * an empty string.
	 */
	public void addResult(HashMap key,boolean successVal,int errorCode, String errorDescription, ClientEntity response){
		
		EntityResult entityResult = new EntityResult();
		
		entityResult.setErrorCode(errorCode);
		entityResult.setErrorDescription(errorDescription == null ? "" : errorDescription);
		entityResult.setKey(key);
		entityResult.setSuccessVal(successVal);
		entityResult.setResponse(response);
		
		this.resultSet.add(entityResult);
	}

	/**
	 * Returns the live list, so changes by the caller alter this set.
	 */
	public ArrayList<EntityResult> getResultSet() {
		return resultSet;
	}

}
