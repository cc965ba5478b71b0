/*
 * Maps the ms status text of a gateway reply to a Type, returning UNKNOWN for null or unmatched
 * text.
 */
package com.talvanix.farhodomotica.comms;

public class NodeJsGwResponseMessage {

	
	protected static final String 	BUSY1 = "BUSY1",
								ERROR = "ERROR",
								DELIVERED = "DELIVERED",
								TIMEOUT = "TIMEOUT",
								SERVCH = "SERVCH",
								RETURN = "RETURN",
								NODATA = "NODATA",
								BUSY2 = "BUSY2";

	
	public enum Type {
		NODATA, SERVCH, ERROR, DELIVERED, BUSY1, BUSY2, TIMEOUT, RETURN, UNKNOWN 
	}
	
	/**
	 * Matching is case-sensitive. ERROR and TIMEOUT match by prefix and the rest must match
	 * exactly, so "ERROR 7" gives ERROR while "BUSY1 " with a trailing space gives UNKNOWN.
	 */
	public static Type getType(String tag){
		return tag == null ? Type.UNKNOWN : tag.equals(NODATA) ? Type.NODATA :
											   tag.equals(SERVCH) ? Type.SERVCH :
											   tag.startsWith(ERROR) ? Type.ERROR :
											   tag.equals(DELIVERED) ? Type.DELIVERED :
											   tag.equals(BUSY1) ? Type.BUSY1 :
											   tag.equals(BUSY2) ? Type.BUSY2 :
											   tag.startsWith(TIMEOUT) ? Type.TIMEOUT :
											   tag.equals(RETURN) ? Type.RETURN : Type.UNKNOWN;
			
	}


}
