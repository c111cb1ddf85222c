/*
 * Turns the key fields of an OData row into a map from field name to a typed value. getKey looks
 * for the row child named Key, whose data is a list of name and string-value pairs. For each pair
 * it asks EDMManager for the field's EDM primitive type and passes the string to buildValue, which
 * parses it into the matching Java type. Date and DateTimeOffset fields are also recorded, as raw
 * strings, in the static dateKeys map, which every call shares. Any failure is logged and rethrown
 * as SDKException.
 */
package com.torrazo.sdk.odataConnector;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;

public class KeyBuilder {
	public static final String KEY = "Key";
	/**
	 * Static, so entries from all calls and entities build up here; a repeated field name
	 * overwrites the earlier raw string, and nothing in this class removes entries.
	 */
	public static final HashMap<String, String> dateKeys = new HashMap<String, String>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static HashMap getKey(Object row, String schemaNamespace,
			String entityName, String serviceRoot) throws SDKException {

		// Insertion order keeps the key fields in the order the Key element lists them.
		LinkedHashMap keys = new LinkedHashMap();
		try {

			// get element
			if (row.getClass().equals(ArrayList.class)) {
				ArrayList<EntitySimpleData> elements = (ArrayList<EntitySimpleData>) row;
				for (EntitySimpleData rowChild : elements) {
					// get element Key
					if (rowChild.getName().equalsIgnoreCase(KEY)) {
						ArrayList<EntitySimpleData> keyElement = (ArrayList<EntitySimpleData>) rowChild
								.getData();
						for (EntitySimpleData keySimple : keyElement) {
							// field name
							String fieldName = keySimple.getName();
							// getting edm field name per field
							EdmElement edmElement = EDMManager
									.getEdmElementByName(serviceRoot,
											schemaNamespace, entityName,
											fieldName);

							// get the type of the field
							EdmPrimitiveTypeKind edmPrimitive = (EdmPrimitiveTypeKind) EDMManager
									.getODataElementType(edmElement);

							// field value
							String svalue = (String) keySimple.getData();

							// build the relevant type value
							Object value = KeyBuilder.buildValue(edmPrimitive,
									svalue);
							// For Date, the else branch of the next check also runs and replaces
							// this map entry with buildValue's result, so only dateKeys keeps the
							// raw string.
							if (edmPrimitive.name().equals("Date")) {
								// Save the raw date string
								dateKeys.put(fieldName, svalue);
								keys.put(fieldName, svalue);
							}

							// For DateTimeOffset the map keeps the raw string; buildValue still
							// ran, so an unparseable value has already thrown.
							if (edmPrimitive.name().equals("DateTimeOffset")) {
								// Save the raw date string
								dateKeys.put(fieldName, svalue);
								keys.put(fieldName, svalue);
							} else {

								keys.put(fieldName, value);
							}
						}
						return keys;
					}

				}
			}
			// Reached when the row is not an ArrayList or has no Key child.
			return null;
		} catch (Exception e) {
			Logger.logMessage(
					LogLevel.LEVEL_ERROR,
					"magicxpi.component.oData.step",
					"Delete operation failed. Entity_Id does not exist. ", e, 1);
			throw new SDKException(
					ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to "
							+ "getKey. entityName[" + entityName + "] object["
							+ row.toString() + "]" + e);
		}

	}
	
	/**
	 * Unlisted kinds hit the default branch and return null, so no error is raised for them.
	 */
	static Object buildValue(EdmPrimitiveTypeKind edmType,String sValue) throws SDKException{
    	Object value = null;
    	try{
		     switch (edmType)
		            {
		                case Boolean:
		                    // Only the exact string "1" gives true, so "true" gives false.
		                    value = sValue.equals("1");
		                    break;
		
		                case Byte:
		                    // The unsigned EDM Byte can reach 255, beyond Java's byte limit of
		                    // 127, so it is held in a Short; SByte fits in a Byte.
		                    value = Short.valueOf(sValue);
		                    break;
		
		                case SByte:
		                    value = Byte.valueOf(sValue);
		                    break;

		                case Date:
		                 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
		                	Date dd=sdf.parse(sValue);
							// The result is a String re-formatted from the parsed Date, not a Date
							// object.
							value =sdf.format(dd);
		                    break;

		                case DateTimeOffset:
		                   
		                	// Replacing T with a space fits the ISO form to the pattern; text
		                	// after the seconds, such as an offset, is ignored because
		                	// DateFormat.parse needs only a leading match, and the default time
		                	// zone applies.
		                	value= getDate("yyyy-MM-dd HH:mm:ss",sValue.replace('T', ' '));
		                    
		                    break;
		                    
		                case TimeOfDay:
		                    // Time.valueOf accepts only hh:mm:ss, so fractional seconds throw.
		                    value =Time.valueOf(sValue);
		                    break;
		
		                case Duration:
		                    // Parsed as a plain number, so an ISO duration such as PT1H throws.
		                    value = new BigDecimal(sValue);
		                    break;
		
		                case Decimal:
		                    value = new BigDecimal(sValue);
		                    break;
		
		                case Single:
		                    value = Float.valueOf(sValue);
		                    break;
		
		                case Double:
		                    value = Double.valueOf(sValue);
		                    break;

				case Guid:
					value = UUID.fromString(sValue);
					break;

				case Int16:
					value = Short.valueOf(sValue);
					break;

				case Int32:
					value = Integer.valueOf(sValue);
					break;

				case Int64:
					value = Long.valueOf(sValue);
					break;

				case String:
					value = sValue;
					break;

				default:
					break;
    		}
	
    	}
    	catch(Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR,"magicxpi.component.oData.step" , " getKey.buildValue failed ",e,1);                   
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "failed to " + "getKey.buildValue. edmType[" +edmType +"] value["+
					sValue +"]" +  e);  
		}
		return value;
    }
	
	private static Date getDate(String format, String value) throws ParseException {
	    // SimpleDateFormat is not thread-safe, so a new formatter is built for each call.
	    DateFormat formatter = new SimpleDateFormat(format);
	    return formatter.parse(value);
	}
}
