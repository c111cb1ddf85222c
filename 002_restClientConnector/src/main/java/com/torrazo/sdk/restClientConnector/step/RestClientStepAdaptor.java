/*
 * Runs one REST call as a step: invoke stores the parameters and builds ResourceData from the
 * resource map and BusinessData from the user properties. execute then picks an operation class by
 * the selected method and runs it. buildResult copies the returned RestResult into instance
 * fields, and resultToXpi turns those fields into output user properties that replace the step's
 * user property map. The calls must go in that order, because execute reads businessData and
 * stepPparams set in invoke, and resultToXpi reads the fields that buildResult fills.
 */
package com.torrazo.sdk.restClientConnector.step;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.restClientConnector.LogModules;
import com.torrazo.sdk.restClientConnector.RestResult;
import com.torrazo.sdk.restClientConnector.step.operation.Delete;
import com.torrazo.sdk.restClientConnector.step.operation.Get;
import com.torrazo.sdk.restClientConnector.step.operation.Head;
import com.torrazo.sdk.restClientConnector.step.operation.Patch;
import com.torrazo.sdk.restClientConnector.step.operation.Post;
import com.torrazo.sdk.restClientConnector.step.operation.Put;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.UserProperty;
import com.torrazo.xpi.sdk.step.IStep;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/*******************************************************************
 * Java SDK Rest client Step functionality 
 * The main method 'invoke' receives a StepGeneralParams object
 * with the step's resource and user properties
 ******************************************************************/

public class RestClientStepAdaptor implements IStep 
{
	
	protected LogModules module=LogModules.STEP;
	/**
	 * Kept from invoke so execute can pass it to the operation and resultToXpi can read and
	 * replace its user properties.
	 */
	StepGeneralParams stepPparams;
	
    public static final String RESULT_VAR="StoreResultVar";
    public static final String RESULT_FILE="StoreResultFile";
    public static final String SUCCESS = "OperationSuccess";
    public static final String STATUSCODE = "StatusCode";
    public static final String MESSAGE = "Message";
    public static final String OUTPUTHEADER = "Header";
    
	/**
	 * These result fields start as true and null and change only in buildResult, so values from an
	 * earlier invoke on the same instance remain when a later result omits them.
	 */
	private boolean successOp=true;
	private Double statusCode;
	private String message;
	private byte[] header;


	
    /**
     * Error code used for every SDKException this class throws, both for unsupported methods and
     * for failures while writing outputs.
     */
    public static final int ERR_APPLICATIVE = 9999;

    public static final String SERVERURL = "Server URL";
    public static final String SECURITY = "Security";
    public static final String USER = "User";
    public static final String PASSWORD = "Password";

	private BusinessData businessData = null;
	private ResourceData resourceData = null;
	private byte[] returnXml = null;
	
		/****************************************************
		 * Initiate a restClient operation
		 ****************************************************/
	    @Override
	    public void invoke(StepGeneralParams params) throws SDKException
	    {
	    	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, " Rest client invoked");
	    	stepPparams = params;
	    	initData(params);
	    	execute();
	    }

	    /*********************************
	     * Initialize class objects with the step parameters
		 * @throws SDKException 
	     *********************************/
	    private void initData(StepGeneralParams args) throws SDKException
	    {
	           // step resources
	           resourceData = new ResourceData(args.getResourceObject());
	           businessData = new BusinessData(args.getUserProperties());
	    }
	    
	    
	    
	   /*****************************************************************
	    *  call one of the operation types according 
	    * to the selected method.
	    * The results are returned as response code and in some 
	    * operation types the response body (as in GET). 
	    *******************************************************************/
	   private void execute() throws SDKException 
	   {
		   RestResult restResult=null;
			switch (businessData.getMethod())
	        {
			case Undefined:
	            	// An Undefined method throws before any request is made and before resultToXpi
	            	// runs, so no output properties are written.
	            	throw new SDKException(ERR_APPLICATIVE, "Operation not supported.");
	            case Get:
	    		        	Get get =new Get();
	    					restResult=get.execute(resourceData, stepPparams, businessData);
	    					buildResult(restResult);
	                            break;
	            case Put:
			        	Put put =new Put();
						restResult=put.execute(resourceData, stepPparams, businessData);
						buildResult(restResult);
	                    break;
	            case Patch:
			        	Patch patch =new Patch();
						restResult=patch.execute(resourceData, stepPparams, businessData);
						buildResult(restResult);
	                    break;
	            case Post:
			        	Post post =new Post();
						restResult=post.execute(resourceData, stepPparams, businessData);
						buildResult(restResult);
	                    break;
	
	            case Delete:
			        	Delete delete =new Delete();
						restResult=delete.execute(resourceData, stepPparams, businessData);
						buildResult(restResult);
	                    break;
	            case Head:
			        	Head head =new Head();
						restResult=head.execute(resourceData, stepPparams, businessData);
						buildResult(restResult);
	                    break;
	            // Reached only by an Operation value that has no case listed above.
	            default:
	            	 throw new SDKException(ERR_APPLICATIVE, "Operation not supported.");

	        }
			// Runs after every case that returns normally, including when the operation returned
			// null; in that case the unchanged fields are written.
			resultToXpi();
	   }


	    /*************************************************
	     * place result data into StepGeneralParams object
	     * and pass back to Magic server
	     *************************************************/
	    private void resultToXpi() throws SDKException
	    {
	        try 
	        {
	        	// A fresh map: after setUserProperties it holds only the outputs built here, not
	        	// the step's original input properties.
	        	HashMap<String, UserProperty> userProperties =new HashMap<String, UserProperty>();
	        	//Response body
	        	if(stepPparams.getUserProperties().get(RESULT_VAR)!=null)
	        	{
				   UserProperty value=new UserProperty(UserProperty.XpiType.Blob.name(), UserProperty.Direction.Out.name(), returnXml);
				   userProperties.put(RESULT_VAR, value);
	        	}
	        	//Response body to file
	        	if(stepPparams.getUserProperties().get(RESULT_FILE)!=null)
	        	{
	        		UserProperty resultFile=(UserProperty)stepPparams.getUserProperties().get(RESULT_FILE);
		        	Object resultFileObj=resultFile.getValue();
		        	// A null or empty file name skips writing; a value that is not a String fails
		        	// the cast, and the catch below reports that as an SDKException.
		        	if(resultFileObj!=null && !resultFileObj.equals(""))
		        	{
		        		String fileName =(String)resultFileObj;
		        		if(returnXml!=null)
		        		{
		        			// Writes the body bytes to the named file and overwrites any existing
		        			// content; an I/O failure also ends in the catch.
		        			FileUtils.writeByteArrayToFile(new File(fileName),returnXml);
		        		}
		        	}
	        	}
	        	//success-true/false
			   UserProperty success=new UserProperty(UserProperty.XpiType.Logical.name(), UserProperty.Direction.Out.name(), successOp);
			   // The four status outputs are always added, whatever the caller declared;
			   // statusCode is a Double and may be null.
			   userProperties.put(SUCCESS, success);
	
			   //statuscode 200...
			   UserProperty statuscode=new UserProperty(UserProperty.XpiType.Numeric.name(), UserProperty.Direction.Out.name(), statusCode);
			   userProperties.put(STATUSCODE, statuscode);
	
	
			   //message
			   UserProperty messageproperty=new UserProperty(UserProperty.XpiType.Alpha.name(), UserProperty.Direction.Out.name(), message);
			   userProperties.put(MESSAGE, messageproperty);
	
			   //HEADER
			   UserProperty headerParam=new UserProperty(UserProperty.XpiType.Blob.name(), UserProperty.Direction.Out.name(), header);
			   userProperties.put(OUTPUTHEADER, headerParam);
			   
	           stepPparams.setUserProperties(userProperties);
	        }
	        catch (Exception e) 
	        {
	        	Logger.logMessage(LogLevel.LEVEL_DEBUG, module,"update out parameters error");  
	            // Any failure while building or storing outputs is rethrown as an SDKException
	            // with ERR_APPLICATIVE and the exception text appended.
	            throw new SDKException(ERR_APPLICATIVE, "update out parameters error. " + e);
	        }
	    }
	    
	    //build result
			public void buildResult(RestResult restResult) throws SDKException
			{
				// A null result leaves every field as it was, so the defaults or the values from a
				// previous call are reported.
				if(restResult!=null)
				{
					if(restResult.getByteResult()!=null)
					{
						// The body is replaced only when the result has one, so a null byte result
						// keeps the earlier returnXml.
						this.returnXml=restResult.getByteResult();
					}
					this.successOp=restResult.isOperationSuccess();
					this.statusCode=restResult.getStatusCode();
					this.message=restResult.getMessage();
					
					// The header text is stored as bytes in the platform default charset, and only
					// when it is non-null and non-empty; otherwise header keeps its previous
					// value.
					if(restResult.getHeaderParam()!=null && !restResult.getHeaderParam().equals(""))
					{
						this.header=restResult.getHeaderParam().getBytes();
					}
				}
			}

}
