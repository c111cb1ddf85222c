/*
 * Maps an operation name onto the Operation enum by exact, case-sensitive comparison with the
 * string constants declared here; parseOperation is the single entry point and keeps no state.
 */
package com.torrazo.sdk.restClientConnector.step;

public class OperationBuilder 
{
    /**********************************
     * Operation constants
     **********************************/
    static final public String  OPERATION    	= "SelectedOperation";
    /**
     * Each value equals the name of an enum constant, so "Patch" maps to Operation.Patch.
     */
    static final public String  OPERATION_GET	= "Get";
    static final public String  OPERATION_PUT	= "Put";
    static final public String  OPERATION_DELETE= "Delete";
    static final public String  OPERATION_POST  = "Post";
    static final public String  OPERATION_HEAD  = "Head";
    static final public String  OPERATION_PATCH	= "Patch";
    
    /**************************************
     * Try to parse an operation contained as a string to
     * predefined Enum
     *************************************/
    public static Operation parseOperation(String operationStr)
    {
        // Starts as Undefined, so a string that matches no constant, such as "get" or "GET",
        // returns Undefined.
        Operation operation = Operation.Undefined;

        // A null operationStr throws NullPointerException on the first equals call; the catch
        // below absorbs it, so null also yields Undefined rather than an exception.
        try
        {
            if (operationStr.equals(OPERATION_GET))
            {
                operation = Operation.Get;
            }
            else if (operationStr.equals(OPERATION_PUT))
            {
                operation = Operation.Put;
            }
            else if (operationStr.equals(OPERATION_DELETE))
            {
                operation = Operation.Delete;
            }
            else if (operationStr.equals(OPERATION_POST))
            {
                operation = Operation.Post;
            }
            else if (operationStr.equals(OPERATION_HEAD))
            {
                operation = Operation.Head;
            }
            else if (operationStr.equals(OPERATION_PATCH))
            {
                operation = Operation.Patch;
            }
        }
        catch (Exception ex)
        {
            // unparsable input stays Undefined
        }

        return operation;
    }

}
