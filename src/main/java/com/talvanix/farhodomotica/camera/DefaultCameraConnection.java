/*
 * Sends HTTP GET requests to a camera's CGI endpoints and builds the addresses used to reach it.
 * The static helpers pick the host from the connection type: the gateway's public address, the
 * remote address, or the camera's own IP on the local network. Each instance keeps the user and
 * the URL-encoded password and appends them to every query, and it shares one HttpClient whose
 * connect and read timeouts are set in the constructor. Every request goes through
 * executeAndPrintLog, which turns timeouts and connection failures into a null response, so
 * callers get either a response or null.
 */
package com.talvanix.farhodomotica.camera;

import android.util.Log;

import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DefaultCameraConnection {
	private @SuppressWarnings("unused")
	static final String LOG_TAG = "DefaultCameraConnection";
	
	/**
	 * Sentinel for the three-argument constructor: passing -1 selects CONN_TIMEOUT instead of a
	 * caller value.
	 */
	public static final int DEFAULT_TIMEOUT = -1;
	
	/**
	 * 10*1000 = 10000 ms, used as both the connect timeout and the socket read timeout.
	 */
	private static final int CONN_TIMEOUT = 10*1000;
	/**
	 * One client is shared by all requests made through this instance, so they all use the
	 * timeouts chosen at construction.
	 */
	private HttpClient hc;
	private String user = "";
	/**
	 * Kept already URL-encoded, so it can be appended directly to query strings.
	 */
	private String encodedPwd = "";

	
	/**
	 * GATEWAY_NODE_JS uses the gateway's public address, REMOTE uses the connection's address, and
	 * any other type falls back to the camera's LAN IP.
	 */
	public static String getConnectionAddress(UDPConnection connection, Camera camera){
		String url = "";
		
		switch(connection.getConnectionType()){
			case GATEWAY_NODE_JS:
				url = connection.getRemotePublicAddress();
				break;
			case REMOTE:
				url = connection.getAddressAsString();
				break;
			default:
				url = camera.getIpAddress();
				break;
		}
		
		return url;
	}
	
	/**
	 * Uses the same three-way choice as getConnectionAddress, then appends /videostream.cgi and
	 * the camera's security query. For remote types the camera builds its external URL from the
	 * chosen host.
	 */
	public static String getVideoStreamUrl(UDPConnection connection, Camera camera){
		String url = "";
		
		switch(connection.getConnectionType()){
			case GATEWAY_NODE_JS:
				url = camera.getExternalURLForCamera(connection.getRemotePublicAddress()) + "/videostream.cgi" + camera.getSecurityParamsRequest();
				break;
			case REMOTE:
				url = camera.getExternalURLForCamera(connection.getAddressAsString()) + "/videostream.cgi" + camera.getSecurityParamsRequest();
				break;
			default:
				url = camera.getCameraURL() + "/videostream.cgi" + camera.getSecurityParamsRequest();
				break;
	}
		
		return url;
	}
	
	/**
	 * Uses CONN_TIMEOUT for both timeouts; this is the same as calling the other constructor with
	 * DEFAULT_TIMEOUT.
	 */
	public DefaultCameraConnection(String user, String pwd){
		this.user = user;
		this.encodedPwd = URLEncoder.encode(pwd);
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
		hc = new DefaultHttpClient(httpParameters);
	}
	
	/**
	 * With -1 both timeouts are 10000 ms; with any other value, for example 5000, both the connect
	 * and read timeouts become 5000 ms.
	 */
	public DefaultCameraConnection(String user, String pwd, int timeoutForConnection){
		this.user = user;
		this.encodedPwd = URLEncoder.encode(pwd);
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		if(timeoutForConnection==-1){
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
		}else{
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutForConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutForConnection);
		}
		hc = new DefaultHttpClient(httpParameters);
	}
	
	/** Obtiene los parámetros de configuración vitales de la cámara. */
	public HttpResponse getCameraParamsCGI(String ip, int port){
		// The user is inserted as given, while the password is the stored encoded form.
		String request = "/get_camera_params.cgi" + "?user=" + user + "&pwd=" + encodedPwd;
		HttpGet get = new HttpGet("http://" + ip + ":" + port + request);
		HttpResponse rp = null;
		try {
			// Timeouts and connection failures come back as null, and other IOExceptions are
			// caught below, so every failure returns null.
			rp = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "decoderControlCGI()", e);
		}
		return rp;
	}
	
	public HttpResponse getParamsCGI(String ip, int port){
		String request = "/get_params.cgi" + "?user=" + user + "&pwd=" + encodedPwd;
		HttpGet get = new HttpGet("http://" + ip + ":" + port + request);
		HttpResponse rp = null;
		try {
			rp = executeAndPrintLog(get);
		} catch (IOException e) {
		}
		return rp;
	}
	
	public HttpResponse getStatusCGI(String ip, int port){
		String request = "/get_status.cgi" + "?user=" + user + "&pwd=" + encodedPwd;
		HttpGet get = new HttpGet("http://" + ip + ":" + port + request);
		HttpResponse rp = null;
		try {
			rp = executeAndPrintLog(get);
		} catch (IOException e) {
		}
		return rp;
	}
	
	public HttpResponse reboot(String ip, int port){
		String request = "/reboot.cgi" + "?user=" + user + "&pwd=" + encodedPwd;
		HttpGet get = new HttpGet("http://" + ip + ":" + port + request);
		HttpResponse rp = null;
		try {
			rp = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "get_params.cgi", e);
		}
		return rp;
	}
	
	/** Returns a response (if it comes) to a request to set the network parameters from a camera. */
	public HttpResponse setNetworkCGI(Camera camera, String gateway, String dns){
		String set_network_cgi = "/set_network.cgi" +
							    "?next_url=rebootme.htm" +
							    "&ip=" + camera.getIpAddress() + 
							    "&mask=255.255.255.0" +
							    "&gateway=" + gateway + 
							    "&dns=" + dns +
							    "&port=" + (Camera.BASE_PORT + camera.getLastIPField()) + 
							    "&user=" + user +
							    "&pwd=" + encodedPwd;
		// Sent to the camera's current IP and port, not to the new port carried in the query.
		HttpGet get = new HttpGet("http://" + camera.getIpAddress() + ":" + camera.getPort() + set_network_cgi);
		HttpResponse rp = null;
		try {
			rp = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, get.getURI().toASCIIString(), e);
		}
		return rp;
	}

	/**Executes the GET request.<b>
	 * Does'nt care about incoming response*/
	protected HttpResponse executeMovement(HttpGet get) throws ClientProtocolException, IOException {
		HttpResponse rp = null;
		try {
			// On success the body stream is closed at once and the response is returned without
			// its content.
			rp = hc.execute(get);
			rp.getEntity().getContent().close();
			// The flag is set on success and again after any of the caught failures. Other
			// IOExceptions reach the caller without setting it.
			GlobalVars.movementReleased = true;
			return rp;
		} catch (ConnectTimeoutException cte) {
			if (rp != null) rp.getEntity().getContent().close();
		}catch (SocketTimeoutException ste) {
			if (rp != null) rp.getEntity().getContent().close();
		} catch (HttpHostConnectException hce){
			if (rp != null) rp.getEntity().getContent().close();
			Log.e(LOG_TAG, "HttpHostConnectException: " + hce.getMessage());
		} catch (IllegalStateException iee){
			if (rp != null) rp.getEntity().getContent().close();
			Log.e(LOG_TAG, "IllegalStateException: " + iee.getMessage());
		}
		GlobalVars.movementReleased = true;
		return null;
	}
	
	/**Executes the GET request.<b>
	 * Shows log messages on connection errors.*/
	protected HttpResponse executeAndPrintLog(HttpGet get) throws ClientProtocolException, IOException {
		try {
			// Connect and socket timeouts return null silently, while host-connect and
			// illegal-state failures are logged first. Any other IOException propagates.
			HttpResponse rp = hc.execute(get);
			return rp;
		} catch (ConnectTimeoutException cte) {	
		}catch (SocketTimeoutException ste) {
		} catch (HttpHostConnectException hce){
			Log.e(LOG_TAG, "HttpHostConnectException: " + hce.getMessage());
		} catch (IllegalStateException iee){
			Log.e(LOG_TAG, "IllegalStateException: " + iee.getMessage());
		}
		return null;
	}
	
	
	
	

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns the URL-encoded form, not the password as given.
	 */
	public String getPwd() {
		return encodedPwd;
	}

	/**
	 * Encodes on every set, so the getter and the query strings always see the encoded value.
	 */
	public void setPwd(String pwd) {
		this.encodedPwd = URLEncoder.encode(pwd);
	}
	
	
	
}
