/*
 * Maps a reply's status tag to the Type enum. NODATA, AAT_OK and AAT_ERROR must match exactly,
 * while the other tags match by prefix, tested in a fixed order with the first hit winning.
 * Example: "ERROR_X" gives ERROR, but "AAT_ERRORX" matches no exact tag and no prefix, so it gives
 * UNKNOWN.
 */
package com.talvanix.farhodomotica.comms;

public class NMS_ResponseMessage {

    public enum Type {
        NODATA, AAT_OK, AAT_ERROR, ERROR, AAT_FULL, AAT_DEL, GSAOK, GSAEMPTY, IPOK, UNKNOWN
    }

    /**
     * These strings must equal the server's tags. NMSConnection tests "GSAOK" and "IPOK" with its
     * own literals, so changing a constant here does not change that test.
     */
    protected static final String AAT_OK 		    = "AAT_OK";
    protected static final String AAT_ERROR 	    = "AAT_ERROR";
    protected static final String NODATA 	        = "NODATA";
    protected static final String ERROR			    = "ERROR";
    protected static final String AAT_FULL		    = "AAT_FULL";
    protected static final String AAT_DEL		    = "AAT_DEL";
    protected static final String GSAOK	            = "GSAOK";
    protected static final String GSAEMPTY	        = "GSAEMPTY";
    protected static final String IPOK	            = "IPOK";

    /**
     * A new tag that starts with an existing prefix must be tested before that prefix, or the
     * earlier branch claims it.
     */
    public static Type getType(String tag){
        if(tag == null){
            return Type.UNKNOWN;
        } else if(tag.equals(NODATA)) {
            return Type.NODATA;
        } else if(tag.equals(AAT_OK)){
            return Type.AAT_OK;
        } else if(tag.equals(AAT_ERROR)){
            return Type.AAT_ERROR;
        } else if(tag.startsWith(ERROR)){
            return Type.ERROR;
        } else if(tag.startsWith(AAT_FULL)){
            return Type.AAT_FULL;
        } else if(tag.startsWith(AAT_DEL)){
            return Type.AAT_DEL;
        } else if(tag.startsWith(GSAOK)){
            return Type.GSAOK;
        }  else if(tag.startsWith(GSAEMPTY)){
            return Type.GSAEMPTY;
        } else if(tag.startsWith(IPOK)){
            return Type.IPOK;
        } else {
            return Type.UNKNOWN;
        }
    }
}
