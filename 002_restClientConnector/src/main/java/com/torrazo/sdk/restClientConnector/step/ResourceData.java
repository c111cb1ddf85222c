/*
 * Holds connection and authentication settings read from a string map keyed by the constants
 * below, such as "Server URL" or "Client Id". The constructor copies each key that is present, and
 * parseSecurityType turns the numeric Security entry into a Security value; absent keys leave
 * their field null. Getters and setters then read and replace the values with no checks between
 * them, so setSecurity does not change the Security type.
 */
package com.torrazo.sdk.restClientConnector.step;

import com.torrazo.sdk.restClientConnector.LogModules;

import java.util.HashMap;

/***************************************
 * container for resource data passed from magic 
 * and parsed to java
 *
 ***************************************/
public class ResourceData 
{
	protected LogModules module=LogModules.STEP;
    /**
     * These strings are the exact keys the constructor looks up; a key that differs in case or
     * spacing is not found and its field stays null.
     */
    public static final String SERVERURL = "Server URL";
    public static final String SECURITY = "Security";
    public static final String USER = "User";
    public static final String PASSWORD = "Password";
    //OAuth2
    public static final String ACCESSTOKENURL = "Access Token URL";
    public static final String CLIENTID = "Client Id";
    public static final String CLIENTSECRET = "Client Secret";
    public static final String REFRESHTOKEN = "OAuth Refresh Token";
    public static final String HTTPMULTIPARTMODE = "HttpMultipartMode";
	
	   
    private String serverURL;
    private String username;
    private String password;
    /**
     * Raw numeric security code from the map; it stays 0 when the Security key is absent, and 0
     * maps to Security.None.
     */
    private int    security;
    private Security   SecurityType;
    //OAuth2
    private String accessTokenURL;
    private String clientId;
    private String clientSecret;
    private String refreshToken;
    private String httpMultipartMode;
       

	   /****************************************
	    * Builds the parsed object from the params
	    ****************************************/
	   public ResourceData(HashMap<String, String> resource) 
	   {
		   		// With a null map every field keeps its default: strings null, security 0, and
		   		// SecurityType null, because parseSecurityType is only called inside this block.
		   		if(resource!=null)
		   		{
					   if (resource.containsKey(SERVERURL))
					   {
						   serverURL = resource.get(SERVERURL);
					   }
	
					   if (resource.containsKey(USER))
					   {
						   username = resource.get(USER);
					   }
	
					   if (resource.containsKey(PASSWORD))
					   {
						   password = resource.get(PASSWORD);
					   }
					   
					   //OAuth2
					   if (resource.containsKey(ACCESSTOKENURL))
					   {
						   accessTokenURL = resource.get(ACCESSTOKENURL);
					   }
					   //OAuth2
					   if (resource.containsKey(CLIENTID))
					   {
						   clientId = resource.get(CLIENTID);
					   }
					   //OAuth2
					   if (resource.containsKey(CLIENTSECRET))
					   {
						   clientSecret = resource.get(CLIENTSECRET);
					   }
					   //OAuth2
					   if (resource.containsKey(REFRESHTOKEN))
					   {
						   refreshToken = resource.get(REFRESHTOKEN);
					   }
					   //multipartmode
					   if (resource.containsKey(HTTPMULTIPARTMODE))
					   {
						   httpMultipartMode = resource.get(HTTPMULTIPARTMODE);
					   }

					   if (resource.containsKey(SECURITY))
					   {
						  // An empty value is treated as "0"; a non-numeric value such as "abc"
						  // makes Integer.valueOf throw NumberFormatException, which is not caught
						  // here and leaves the constructor.
						  security = Integer.valueOf(resource.get(SECURITY).isEmpty()?"0":resource.get(SECURITY));
					   }
					   // Runs whether or not the Security key was present, so a missing key still
					   // gives Security.None from the default code 0.
					   SecurityType=parseSecurityType(security);
		   		}
	   }
	   
	   /**
	    * Codes 0 to 3 map to None, Basic, Digest and OAuth2; any other code, for example 7 or -1,
	    * falls to None, so Undefined and Windows are never returned. The switch unboxes the
	    * Integer, so a null argument throws NullPointerException.
	    */
	   public static Security parseSecurityType(Integer security) 
	   {
        Security securityType = Security.None;
        switch (security)
        {
	        case 0:
	        	securityType = Security.None;
	        	break;
	        case 1:
	        	securityType = Security.Basic;
	        	break;
	        case 2:
	        	securityType = Security.Digest;
	        	break;
	        case 3:
	        	securityType = Security.OAuth2;
	        	break;
	        default:
	        	securityType = Security.None;
        	break;	        
        }
       
        return securityType;
   }

	   
	   
	   
	    public String getServerURL()
	    {
	        return serverURL;
	    }

	    public void setServerURL(String serverURL)
	    {
	        this.serverURL = serverURL;
	    }
	    
	    public String getUsername()
	    {
	        return username;
	    }

	    public void setUsername(String username)
	    {
	        this.username = username;
	    }

	    public String getPassword()
	    {
	        return password;
	    }

	    public void setPassword(String password)
	    {
	        this.password = password;
	    }

	    public int getSecurity()
	    {
	        return security;
	    }

	    public void setSecurity(int security)
	    {
	        this.security = security;
	    }
	    
	    public Security getSecurityType()
	    {
	        return SecurityType;
	    }

	    public void setSecurityType(Security securityType)
	    {
	        this.SecurityType = securityType;
	    }


	    public String getAccessTokenURL()
	    {
	        return accessTokenURL;
	    }

		public void setAccessTokenURL(String accessTokenURL) 
		{
			this.accessTokenURL = accessTokenURL;
		}
		
		public String getClientId() 
		{
			return clientId;
		}
		
		public void setClientId(String clientId)
		{
			this.clientId = clientId;
		}
		public String getClientSecret() 
		{
			return clientSecret;
		}
		
		public void setClientSecret(String clientSecret)
		{
			this.clientSecret = clientSecret;
		}
		
		public String getRefreshToken()
		{
			return refreshToken;
		}
		
		public void setRefreshToken(String refreshToken)
		{
			this.refreshToken = refreshToken;
		}
		
		public String getHttpMultipartMode()
		{
			return httpMultipartMode;
		}
		
		public void setHttpMultipartMode(String httpMultipartMode)
		{
			this.httpMultipartMode = httpMultipartMode;
		}
		

	   

}
