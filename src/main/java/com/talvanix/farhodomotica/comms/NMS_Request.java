/*
 * Request body sent to the NMS, serialised to JSON by Gson in toString. Field names become the
 * JSON keys, so renaming a field changes the wire format.
 */
package com.talvanix.farhodomotica.comms;

import com.google.gson.Gson;

public class NMS_Request {
    private String 	id;
    private String 	ms;
    private String 	vl;
    private String 	ps;

    public NMS_Request() {

    }
    public NMS_Request(String id, String ms, String vl, String ps) {
        this.id = id;
        this.ms = ms;
        this.vl = vl;
        this.ps = ps;
    }

    // Gets & Sets

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPs() {
        return ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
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
     * Gson leaves out null fields by default. Example: id "u1", ms "cmd", vl null and ps "p" give
     * {"id":"u1","ms":"cmd","ps":"p"}.
     */
    @Override
    public String toString(){

        Gson gsonParser = new Gson();
        return gsonParser.toJson(this);
    }

}
