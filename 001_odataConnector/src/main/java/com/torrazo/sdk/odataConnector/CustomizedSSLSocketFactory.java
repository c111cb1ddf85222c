package com.torrazo.sdk.odataConnector;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * extended the SSLSocketFactory
 * Add the option to customized Cipher Suites and TLS Protocols
 * Cipher Suites and TLS Protocols are taken from the array as provided in the '_tlsCipherSuites' and '_tlsProtocols'
 * if the above mentioned elements are null, the default system configuration is used 
 *
 */
public class CustomizedSSLSocketFactory  extends SSLSocketFactory
{
    /**
     * A null protocol array keeps the socket's default protocols. The same applies to a null
     * cipher-suite array.
     */
    private String[] _tlsProtocols;
    private String[] _tlsCipherSuites;


    public CustomizedSSLSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier, String[] tlsProtocols, String[] cipherSuites)
    {
        super(sslContext, hostnameVerifier);
        if(tlsProtocols!=null) {
            _tlsProtocols = tlsProtocols;
        }
        if(cipherSuites!=null){
            _tlsCipherSuites = cipherSuites;
        }
    }

    @Override
    protected void prepareSocket(SSLSocket socket) throws IOException {
        if(_tlsProtocols!=null) {
            socket.setEnabledProtocols(_tlsProtocols);
        }
        if(_tlsCipherSuites!=null) {
            socket.setEnabledCipherSuites(_tlsCipherSuites);
        }

    }


}
