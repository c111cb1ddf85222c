/*
 * Turns a flat text payload into filled-in query templates. The caller sets payload and whereTpl,
 * then calls splitData, which must come first. Each record is then split into values that replace
 * the template's placeholders in order.
 */
package com.torrazo.sdk.odataConnector.payloadHelper;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;

/**
 * defines the delimiters // contains the data // handles all the parsing and formatting
 */

public class FlatFileHelper {

	private final static String LINE_DELIMITER = "\r\n";
	private final static String RECORD_DELIMITER = "@!M!@";

	private final static String TplBeginTag = "<!?";
	private final static String TplEndTag = "?!>";

	public String payload;
	public String whereTpl;

	public String[] records;

	/**
	 * Splits on CRLF; String.split drops trailing empty lines, so "a\r\nb\r\n" gives 2 records.
	 */
	public int splitData() {

		records = payload.split(LINE_DELIMITER);

		Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step", "FlatFileHelper. payload [ " + payload + "] records.length[" + records.length + "]");

		return records.length;
	}

	public String[] getRecord(int i) {

		return records[i].split(RECORD_DELIMITER);
	}

	public String getParsedRecord(int i) {

		String ret = whereTpl + "";

		String[] record = getRecord(i);

		int start = 0;
		int end = 0;

		// replace each template placeholder in turn with the next record value
		for (String value : record) {

			start = 0;
			end = 0;

			start = ret.indexOf(TplBeginTag);

			end = ret.indexOf(TplEndTag);

			// Surplus values leave the text unchanged, and placeholders without a value stay in
			// the text.
			if((end > start)&&(start >= 0))
				ret = ret.substring(0,start) + value + ret.substring(end + TplEndTag.length());
		}
		
		return ret;
	}


}
