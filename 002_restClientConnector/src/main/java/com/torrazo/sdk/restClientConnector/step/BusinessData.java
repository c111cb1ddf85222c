/*
 * Wraps the user-property map the host passes to the step and reads each setting by its fixed
 * name, returning the value as text. Every getter goes through one lookup, so a missing map, a
 * missing property or a null value all give null. getMethod passes the Operation text on to
 * OperationBuilder.parseOperation.
 */
package com.torrazo.sdk.restClientConnector.step;

import com.torrazo.xpi.sdk.UserProperty;

import java.util.HashMap;

/***************************************
 * container for the step's user properties
 * passed from the host and parsed to java
 ***************************************/
public class BusinessData
{
    /**
     * User property names, looked up exactly as written.
     */
    public static final String OPERATION = OperationBuilder.OPERATION;
    public static final String PATH = "Path";
    public static final String SECURITY = "Security";
    public static final String REQUESTCONTENTTYPE = "RequestContentType";
    public static final String RESPONSECONTENTTYPE = "ResponseContentType";
    public static final String DESIREDENCODING = "DesiredEncoding";
    public static final String CHARSET = "Charset";
    public static final String QUERYPARAMETERS = "QueryParameters";
    public static final String HEADERPARAMETERS = "HeaderParameters";
    public static final String FORMPARAMETERSREQUESTINFO = "FormParametersRequestInfo";
    public static final String HEADERFILTER = "HeaderFilter";

    /**
     * The reference is kept, not copied, so later changes to the host's map show up in the
     * getters.
     */
    private final HashMap<String, UserProperty> userProperties;

    public BusinessData(HashMap<String, UserProperty> userProperties)
    {
        this.userProperties = userProperties;
    }

    /**
     * The property's value as a String; null when the property is absent.
     */
    private String value(String name)
    {
        // A null map is treated like one without the property rather than failing, and toString
        // turns any value type into text.
        UserProperty property = userProperties == null ? null : userProperties.get(name);
        return property == null || property.getValue() == null ? null : property.getValue().toString();
    }

    public String getOperation()
    {
        return value(OPERATION);
    }

    public Operation getMethod()
    {
        // A missing Operation property reaches parseOperation as null, so its handling of null
        // decides the result here.
        return OperationBuilder.parseOperation(getOperation());
    }

    public String getPath()
    {
        return value(PATH);
    }

    public String getSecurity()
    {
        return value(SECURITY);
    }

    public String getRequestContentType()
    {
        return value(REQUESTCONTENTTYPE);
    }

    public String getResponseContentType()
    {
        return value(RESPONSECONTENTTYPE);
    }

    public String getDesiredEncoding()
    {
        return value(DESIREDENCODING);
    }

    public String getCharset()
    {
        return value(CHARSET);
    }

    public String getQueryParameters()
    {
        return value(QUERYPARAMETERS);
    }

    public String getHeaderParameters()
    {
        return value(HEADERPARAMETERS);
    }

    public String getFormParametersRequestInfo()
    {
        return value(FORMPARAMETERSREQUESTINFO);
    }

    public String getheaderFilter()
    {
        // Reads the HeaderFilter property; callers must spell the method with the lowercase h it
        // has.
        return value(HEADERFILTER);
    }
}
