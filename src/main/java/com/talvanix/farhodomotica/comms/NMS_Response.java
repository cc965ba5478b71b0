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
        this.vl = vl;
    }

    public String NMSgetId() {
        return id;
    }

    public void NMSsetId(String id) {
        this.id = id;
    }

    public String NMSgetMs() {
        return ms;
    }

    public void NMSsetMs(String ms) {
        this.ms = ms;
    }

    public String NMSgetVl() {
        return vl;
    }

    public void NMSsetVl(String vl) {
        this.vl = vl;
    }

    public NMS_ResponseMessage.Type getResponseType(){
        return NMS_ResponseMessage.getType(this.ms);
    }

    public static NMS_Response fromJson(String resp){
        NMS_Response rv = null;
        try {
            rv = new Gson().fromJson(resp, NMS_Response.class);
        } catch (Exception e) {
        }
        return rv;
    }

}
