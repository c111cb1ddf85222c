package com.torrazo.sdk.restClientConnector.step;

/********************************
 * Help Enum for possible security types
 ***********************************/
public enum Security 
{ 
    /**
     * Neither Undefined nor Windows is produced by parseSecurityType.
     */
    Undefined, 
    None,
    Basic,
    Windows,
    Digest,
    OAuth2
}
