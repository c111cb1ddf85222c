package com.torrazo.sdk.restClientConnector.step;

/*******************************
 * Helper Enum for possible operation types
 *******************************/
public enum Operation 
{ 
    /**
     * Fallback value from parseOperation; execute rejects it with an SDKException.
     */
    Undefined, 
    Get,
    Put,
    Patch,
    Post,
    Delete,
    Head
}
