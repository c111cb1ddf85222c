/*
 * Maps the step's SelectedOperation property to an Operation value, returning Undefined and
 * logging an error when the name is unknown or cannot be read.
 */
package com.torrazo.sdk.odataConnector.step;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.sdk.UserProperty;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

public class OperationBuilder {

	//property short names
	public static final String OPERATION = "SelectedOperation";
	
	//operation types
	public static final String OPERATION_GET = "Get";
	public static final String OPERATION_PUT = "Put";
	public static final String OPERATION_DELETE = "Delete";
	public static final String OPERATION_POST = "Post";
	public static final String OPERATION_PATCH = "Patch";
	
	/**
	 * Never throws: any failure while reading or comparing the property is logged and returns
	 * Undefined, which the adaptor's execute rejects.
	 */
	public static Operation parseOperation(StepGeneralParams params) {
		Operation operation = Operation.Undefined;
		// Placeholder so the log line still shows something when reading the property fails before
		// a name is known.
		String operationStr = "N/A";
		try {
			UserProperty upOperation = params.getUserProperty(OperationBuilder.OPERATION);
			operationStr = (String) upOperation.getValue();

			// Matching is exact and case-sensitive, so "get" or " Get" stays Undefined.
			if (operationStr.equals(OPERATION_GET)) {
				operation = Operation.Get;
			} else if (operationStr.equals(OPERATION_PUT)) {
				operation = Operation.Put;
			} else if (operationStr.equals(OPERATION_DELETE)) {
				operation = Operation.Delete;
			} else if (operationStr.equals(OPERATION_POST)) {
				operation = Operation.Post;
			} else if (operationStr.equals(OPERATION_PATCH)) {
				operation = Operation.Patch;
			}

			if (operation.equals(Operation.Undefined)){
				Logger.logMessage(LogLevel.LEVEL_ERROR, ODATAstepAdaptor.ODATA_CLIENT_LOG_MODULE,  "parseOperation failed. operationStr[" + operationStr + "]");
			}
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, ODATAstepAdaptor.ODATA_CLIENT_LOG_MODULE, "parseOperation failed. operationStr[" + operationStr + "]", e, 1);
		}
		
		return operation;
	}
}
