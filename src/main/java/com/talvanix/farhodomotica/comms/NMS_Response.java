/*
 * Reply from the NMS, filled by Gson from the decrypted JSON line. ms carries the status tag,
 * which NMS_ResponseMessage classifies, and vl carries an optional payload. JSON keys with no
 * matching field are ignored, and missing keys leave fields null.
 */
package com.talvanix.farhodomotica.comms;

import com.google.gson.Gson;

public class NMS_Response {
    private String 	id;
    private String 	ms;
    private String 	vl;

    public NMS_Response() {
        super();
    }

    public NMS_Response(String id, String ms) {
        super();
        this.id = id;
        this.ms = ms;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getVl() {
        return vl;
    }

    public void setVl(String vl) {
        this.vl = vl;
    }

    /**
     * A null ms classifies as UNKNOWN, which NMS_Handler treats as a failed reply.
     */
    public NMS_ResponseMessage.Type getResponseType(){
        return NMS_ResponseMessage.getType(this.ms);
    }

    /**
     * Malformed JSON is swallowed here and gives null, the same result as no reply.
     */
    public static NMS_Response fromJson(String resp){
        NMS_Response rv = null;
        try {
            rv = new Gson().fromJson(resp, NMS_Response.class);
        } catch (Exception e) {
        }
        return rv;
    }

}
