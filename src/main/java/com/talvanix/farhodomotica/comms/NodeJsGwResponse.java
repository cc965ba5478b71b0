/*
 * Holds a gateway reply parsed from JSON by Gson, which fills the four string fields by their
 * names id, ms, sn and rc. The ms field selects the reply status through NodeJsGwResponseMessage.
 * The rc field carries the text that UDPConnection returns to its callers.
 */
package com.talvanix.farhodomotica.comms;

import com.google.gson.Gson;

public class NodeJsGwResponse {

	
	private String id;
	private String ms;
	private String sn;
	private String rc;

	
	/**
	 * After parsing, any field absent from the JSON stays null.
	 */
	public NodeJsGwResponse() {}

	public NodeJsGwResponse(String id, String ms, String sn) {
		this.id = id;
		this.ms = ms;
		this.sn = sn;
	}

	public NodeJsGwResponse(String id, String ms, String sn, String rc) {
		this.id = id;
		this.ms = ms;
		this.sn = sn;
		this.rc = rc;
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

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getRc() {
		return rc;
	}

	public void setRc(String rc) {
		this.rc = rc;
	}

	/**
	 * A null or unrecognised ms gives UNKNOWN, which NodeJsGwHandler.request returns as is.
	 */
	public NodeJsGwResponseMessage.Type getResponseType(){
		return NodeJsGwResponseMessage.getType(ms);
	}
	/**
	 * Malformed JSON gives null instead of an exception.
	 */
	public static NodeJsGwResponse fromJson(String jsonResponse){
		NodeJsGwResponse response = null;
		try {
			response = new Gson().fromJson(jsonResponse, NodeJsGwResponse.class);
		}catch(Exception ex){
		}
		return response;
	}


	
	
}
