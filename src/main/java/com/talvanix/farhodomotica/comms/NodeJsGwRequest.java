/*
 * Holds three strings and serializes itself with Gson in toString, so the fields id, ms and ps
 * become the JSON keys.
 */
package com.talvanix.farhodomotica.comms;

import com.google.gson.Gson;

public class NodeJsGwRequest {
    private String 	id;
    private String 	ms;
    private String 	ps;

    public NodeJsGwRequest(String id, String ms, String ps) {
        this.id = id;
        this.ms = ms;
        this.ps = ps;
    }

    @Override
    public String toString(){

        Gson gsonParser = new Gson();
        return gsonParser.toJson(this);
    }

}
