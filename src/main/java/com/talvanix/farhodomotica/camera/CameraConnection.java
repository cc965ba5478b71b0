/*
 * Builds HTTP GET requests for a network camera's CGI endpoints, sends them through the inherited
 * connection helpers, and returns the raw HttpResponse, or null when an IOException is caught and
 * logged. The static createConnection factories choose the addressing from the UDPConnection's
 * type: gateway and remote types use the resolved address as an external IP, and every other type
 * uses the camera's own URL. getRequest is the one place that puts that base URL in front of each
 * CGI path. Static parsers read single values out of the semicolon-terminated text the camera
 * returns. The held Camera and the inherited password are kept equal by setPwd and setCamera.
 */
package com.talvanix.farhodomotica.camera;

import android.util.Log;

import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.CameraEmail;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

public class CameraConnection extends DefaultCameraConnection implements MessagesCGI {

	private static final String LOG_TAG = "CameraConnection";
	/**
	 * Supplies the base URLs and the security query parameters, and receives password changes
	 * through setPwd, so it must be non-null for any request to be built.
	 */
	private Camera camera;
	/**
	 * Set only by the external-IP constructors, and read only when isExternalConnectivity is true,
	 * as the argument to camera.getExternalURLForCamera.
	 */
	private String externalIP;
	/**
	 * Left false by the local constructors and set true only after a non-null externalIP is
	 * stored; getRequest and getSnapshotRequest use it to pick the base URL.
	 */
	private boolean isExternalConnectivity;
	
	/**
	 * Local constructor: externalIP stays null and isExternalConnectivity stays false, so every
	 * URL comes from camera.getCameraURL().
	 */
	public CameraConnection(Camera camera) {
		// Las cámaras vienen con user por defecto
		super(Camera.DEFAULT_USER, camera.getPwd());
		this.camera = camera;
	}
	
	/**
	 * Same as the local constructor, with the timeout passed on to the parent.
	 */
	public CameraConnection(Camera camera, int timeout) {
		super(Camera.DEFAULT_USER, camera.getPwd(), timeout);
		this.camera = camera;
	}
	
	public CameraConnection(Camera camera, String externalIP) {
		super(Camera.DEFAULT_USER, camera.getPwd());
		this.camera = camera;
		// Rejecting null here means getExternalURLForCamera is never called with null once the
		// external flag is set; the check runs after the parent constructor and the camera
		// assignment, so the flag stays false when it throws.
		if (externalIP == null)
			throw new NullPointerException("La ip externa indicada es null");
		this.externalIP = externalIP;
		isExternalConnectivity = true;
	}
	
	/**
	 * Same as the external constructor above, with the timeout passed on to the parent.
	 */
	public CameraConnection(Camera camera, String externalIP, int timeout) {
		super(Camera.DEFAULT_USER, camera.getPwd(), timeout);
		this.camera = camera;
		if (externalIP == null)
			throw new NullPointerException("La ip externa indicada es null");
		this.externalIP = externalIP;
		isExternalConnectivity = true;
	}
	
	/**
	 * Método factoría para crear el objeto CameraConnection.
	 * @param camera la cámara a la que nos queremos conectar
	 * @param conn la conexión que estamos utilizando para llegar a la cámara
	 * @return un CameraConnection según los parámetros proporcionados
	 * @throws UnknownHostException si no se puede averiguar la dirección de acceso
	 */
	public static CameraConnection createConnection(Camera camera, UDPConnection conn) throws UnknownHostException{
		// getConnectionAddress resolves the address from conn and camera, and a null result
		// becomes an UnknownHostException. For types other than GATEWAY_NODE_JS and REMOTE, addr
		// is only checked for null and then not used.
		String addr;
		CameraConnection connection;
		
		// Averiguamos a qué ip conectarnos para hablar con la cámara y la guardamos en addr
		addr = getConnectionAddress(conn, camera);
		
		// Generamos la conexión
		if (addr == null)
			throw new UnknownHostException ("imposible averiguar la direcci\u00f3nn de acceso adecuada");
		else {
			// Example: a REMOTE connection that resolves to address A produces new
			// CameraConnection(camera, A), which sets isExternalConnectivity to true. Any other
			// connection type produces the local constructor.
			switch (conn.getConnectionType()) {
			case GATEWAY_NODE_JS:
			case REMOTE:
				connection = new CameraConnection (camera, addr);
				break;
				
			default:
				connection = new CameraConnection (camera);
				break;
			}
		}
		return connection;
	}
	
	
	/**
	 * Mirrors the factory above, but passes timeout to whichever constructor the connection type
	 * selects.
	 */
	public static CameraConnection createConnection(Camera camera, UDPConnection conn, int timeout) throws UnknownHostException{
		String addr;
		CameraConnection connection;
		
		// Averiguamos a qué ip conectarnos para hablar con la cámara y la guardamos en addr
		addr = getConnectionAddress(conn, camera);
		
		// Generamos la conexión
		if (addr == null)
			throw new UnknownHostException ("imposible averiguar la direcci\u00f3nn de acceso adecuada");
		else {
			switch (conn.getConnectionType()) {
			case GATEWAY_NODE_JS:
			case REMOTE:
				connection = new CameraConnection (camera, addr, timeout);
				break;
				
			default:
				connection = new CameraConnection (camera, timeout);
				break;
			}
		}
		return connection;
	}
	
	
	/////////////////////////////////////////////////////////
	// 			Métodos relacionados con las peticiones CGI//
	/////////////////////////////////////////////////////////
	
	@Override
	public HttpResponse cameraControlCGI(int param, int value) {
		// The security parameters must open the query string, because the remaining fields are
		// joined with '&'. Example: param=1 and value=5 give
		// "/camera_control.cgi<params>&param=1&value=5".
		String request = "/camera_control.cgi" + camera.getSecurityParamsRequest() + "&param=" + param + "&value=" + value;
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			// An IOException is logged and swallowed, so callers receive null rather than an
			// exception and must check for it.
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "cameraControlCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse decoderControlCGI(int command) {
		// Unlike the other requests, this one takes its credentials from this connection's getUser
		// and getPwd rather than from camera.getSecurityParamsRequest, and appends them as they
		// are.
		String request = "/decoder_control.cgi?user=" + getUser() + "&pwd=" + getPwd() + "&command=" + command;
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		// Marcamos que todavía no hemos soltado el botón
		GlobalVars.movementReleased = false;
		
		try {
			// The shared flag is already false while executeMovement runs, because it is cleared
			// before the request is sent. executeMovement is used here in place of
			// executeAndPrintLog.
			rp = executeMovement (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "decoderControlCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse getCameraParamsCGI(){
		// Read-only query; the returned text is what the static parsers below expect.
		String request = "/get_camera_params.cgi" + camera.getSecurityParamsRequest();
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "decoderControlCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse getParamsCGI() {
		// Returns the camera's parameter dump, from which getAlarmScheduleStatusFromHttpResponse,
		// getMotionAlarmStatusFromHttpResponse and getProgramFromHttpResponse can read values.
		String request = "/get_params.cgi" + camera.getSecurityParamsRequest();
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e("CameraConnection", "get_params.cgi", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse getStatusCGI() {
		// Status query whose response carries quoted fields of the form read by
		// getDeviceIdFromHttpResponse, getAliasFromHttpResponse, getFirmwareFromHttpResponse and
		// getWebUIVersFromHttpResponse.
		String request = "/get_status.cgi" + camera.getSecurityParamsRequest();
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "getStatusCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse getWifiScanResultCGI() {
		// Reads the results of a scan; wifiScanCGI is the request that starts one.
		String request = "/get_wifi_scan_result.cgi" + camera.getSecurityParamsRequest();
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "getWifiScanResultCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse restoreFactoryCGI() {
		String request = "/restore_factory.cgi" + camera.getSecurityParamsRequest();
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "restoreFactoryCGI()", e);
		}
		
		return rp;
	}
	
	
	
	@Override
	public HttpResponse setAlarmCGI(int newState, int sensitivity, int scheduleEnable,
			int sun0, int sun1, int sun2, int mon0, int mon1, int mon2,
			int tue0, int tue1, int tue2, int wed0, int wed1, int wed2, 
			int thu0, int thu1, int thu2,int fri0, int fri1, int fri2, 
			int sat0, int sat1, int sat2){
		// Only the motion state, sensitivity, schedule flag and 21 schedule values come from the
		// caller. input_armed, motion_compensation, iolinkage, mail, upload_interval and the I/O
		// levels are fixed. The schedule is sent as sun_0..sat_2, the same order in which
		// getProgramFromHttpResponse reads it back, so a list from that parser maps one-to-one
		// onto these parameters.
		String request = "/set_alarm.cgi"
				+ camera.getSecurityParamsRequest() 
				+ "&motion_armed=" + newState 
				+ "&input_armed=1&motion_sensitivity="

				+ sensitivity
				+ "&motion_compensation=0&iolinkage=0&mail=1&upload_interval=1&ioin_level=1&ioout_level=1&schedule_enable="
				+ scheduleEnable
				+ "&schedule_sun_0="
				+ sun0
				+ "&schedule_sun_1="
				+ sun1
				+ "&schedule_sun_2="
				+ sun2
				+ "&schedule_mon_0="
				+ mon0
				+ "&schedule_mon_1="
				+ mon1
				+ "&schedule_mon_2="
				+ mon2
				+ "&schedule_tue_0="
				+ tue0
				+ "&schedule_tue_1="
				+ tue1
				+ "&schedule_tue_2="
				+ tue2
				+ "&schedule_wed_0="
				+ wed0
				+ "&schedule_wed_1="
				+ wed1
				+ "&schedule_wed_2="
				+ wed2
				+ "&schedule_thu_0="
				+ thu0
				+ "&schedule_thu_1="
				+ thu1
				+ "&schedule_thu_2="
				+ thu2
				+ "&schedule_fri_0="
				+ fri0
				+ "&schedule_fri_1="
				+ fri1
				+ "&schedule_fri_2="
				+ fri2
				+ "&schedule_sat_0="
				+ sat0
				+ "&schedule_sat_1="
				+ sat1
				+ "&schedule_sat_2="
				+ sat2;
			
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "setAlarmCGI()", e);
		}
		
		return rp;
	}

	@Override
	public HttpResponse setAliasCGI(String newAlias) {
        // The single-argument URLEncoder.encode uses the platform default charset. Encoding stops
        // spaces or '&' in the alias from splitting the query; for example "Sala 1" becomes
        // "Sala+1".
        String alias = URLEncoder.encode(newAlias);
		String request = "/set_alias.cgi" + camera.getSecurityParamsRequest() + "&alias=" + alias;
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
            rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "setAliasCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse setFtpCGI(String svr, int port) {
		// Uses getSecurityParamsRequest_cam instead of getSecurityParamsRequest and sends a fixed
		// FTP user with an empty password and directory; only the server and port vary.
		String request = "/set_ftp.cgi" + camera.getSecurityParamsRequest_cam() 
				+ "&user=adminftp&pwd=&svr=" + svr + "&port=" + port + "&mode=0&dir=&upload_interval=0"; 
		HttpGet get = getRequest (request);
		// Adds an HTTP Basic Authorization header built from this connection's user and password,
		// encoded as UTF-8; false marks it as a server header, not a proxy header.
		get.addHeader(BasicScheme.authenticate(
				new UsernamePasswordCredentials(getUser(), getPwd()), "UTF-8", false));
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "setFtpCGI()", e);
		}
		
		return rp;
	}

    @Override
    public HttpResponse setMail(String sender, String senderPwd, List<CameraEmail> recipients) {
    	// Slots without a recipient stay empty strings, so the receiver parameters are always
    	// sent, even when empty.
    	String email1 = "", email2 = "", email3 = "", email4 = "";
    	String escapedSender = URLEncoder.encode(sender);
    	String encodedSenderPwd = URLEncoder.encode(senderPwd);
    	
    	// Only the first four recipients are used, and later entries are ignored. Example: with
    	// two recipients, receiver1 and receiver2 are filled and receiver3 and receiver4 are sent
    	// empty. A null list throws here, outside the try.
    	if (recipients.size() > 0) {
    		email1 = URLEncoder.encode(recipients.get(0).getEmail());
    		if (recipients.size() > 1) {
        		email2 = URLEncoder.encode(recipients.get(1).getEmail());
        		if (recipients.size() > 2) {
            		email3 = URLEncoder.encode(recipients.get(2).getEmail());
            		if (recipients.size() > 3) {
                		email4 = URLEncoder.encode(recipients.get(3).getEmail());
            		}
        		}
    		}
    	}
    	
    	HttpResponse rp = null;
    	// The SMTP server, port 465 and TLS are fixed, and the sender address also serves as the
    	// SMTP user name.
    	String request = "/set_mail.cgi" + camera.getSecurityParamsRequest_cam() 
    		+ "&sender=" + escapedSender + "&receiver1=" + email1
            + "&receiver2=" + email2 + "&receiver3=" + email3
            + "&receiver4=" + email4 + "&svr=smtp.gmail.com&port=465&mail_inet_ip=0&user=" + escapedSender
    		+ "&pwd=" + encodedSenderPwd + "&tls=1";
    	// This catches Exception rather than IOException, so any failure while building, logging
    	// or sending is logged and yields null.
    	try {
            HttpGet get = getRequest (request);

            get.addHeader(BasicScheme.authenticate(
    				new UsernamePasswordCredentials(getUser(), getPwd()), "UTF-8", false));

            // Logs only the method name, which is always "GET" for an HttpGet.
            Log.d(LOG_TAG, get.getRequestLine().getMethod());

            rp = executeAndPrintLog (get);
    	} catch (Exception e) {
            Log.e(LOG_TAG, "setMail()", e);
    	}

    	return rp;
    }
	
	@Override
	public HttpResponse setUserCGI(String user, String pwd, int priv) {
		// Encoding pwd on args
		String encodedPwd = URLEncoder.encode(pwd);
		
		// Only the first user slot gets the caller's values. Slots two to eight are sent with
		// empty names and passwords and privilege 0. The password is URL-encoded and the user name
		// is appended as given.
		String request = "/set_users.cgi" + camera.getSecurityParamsRequest() 
				+ "&user1=" + user + "&pwd1=" + encodedPwd + "&pri1=" + priv 
				+ "&user2=&pwd2=&pri2=0&user3=&pwd3=&pri3=0&user4=&pwd4=&pri4=0"
				+ "&user5=&pwd5=&pri5=0&user6=&pwd6=&pri6=0&user7=&pwd7=&pri7=0&user8=&pwd8=&pri8=0";
		
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "setUserCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse setWifiCGI(WifiItem wifiItem) {

        // The passphrase and SSID are encoded because they are free text; the other WifiItem
        // fields are appended as returned. The four WEP keys are always sent empty with 0 bits.
        String pwd = URLEncoder.encode(wifiItem.getWpa_psk());
        String ssid = URLEncoder.encode(wifiItem.getSsid());
		String request = "/set_wifi.cgi" + camera.getSecurityParamsRequest() + "&channel=" + wifiItem.getChannel()
				+"&mode=" + wifiItem.getMode() + "&enable=" + wifiItem.getEnable() + "&ssid=" + ssid
				+ "&encrypt=" + wifiItem.getEncrypt() + "&authtype=" + wifiItem.getAuthType()
				+ "&keyformat=" + wifiItem.getKeyFormat() + "&defkey=" + wifiItem.getDefKey()
				+ "&key1=&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=" + pwd;
		
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "setWifiCGI()", e);
		}
		
		return rp;
	}
	
	@Override
	public HttpResponse wifiScanCGI(){//busca todos los wifi
		
		// Starts a scan on the camera; the results are read separately with getWifiScanResultCGI.
		String request = "/wifi_scan.cgi" + camera.getSecurityParamsRequest();
		HttpGet get = getRequest (request);
		HttpResponse rp = null;
		
		try {
			rp = executeAndPrintLog (get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "wifiScanCGI()", e);
		}
		
		return rp;
	}
	
	
	
	/////////////////////////////////////////////////////////
	// 			Getters y setters                          //
	/////////////////////////////////////////////////////////
	public void setCamera(Camera camera) {
		// The camera is replaced before setPwd runs, so the overridden setPwd writes the password
		// into the new camera, not the old one. The user is reset to the default.
		this.camera = camera;
		setPwd(camera.getPwd());
		setUser(Camera.DEFAULT_USER);
	}

	public Camera getCamera() {
		return camera;
	}
	
	@Override
	public void setPwd (String pwd) {
		// Keeps the camera's password and the inherited one equal, so requests built from either
		// source use the same value.
		camera.setPwd(pwd);
		super.setPwd (pwd);
	}

	/**
	 * Obtiene la request a la cámara HTTP, completa incluida la ip completa
	 * @param request la parte de la request HTTP a continuación de "http://ip:puerto"
	 * @return el HttpGet de la request pasada como argumento completa
	 */
	public HttpGet getRequest (String request) {
		HttpGet get;
		// The external URL is built from externalIP on each call, so a connection never switches
		// between external and local addressing after it is constructed.
		if (isExternalConnectivity)
			get = new HttpGet(camera.getExternalURLForCamera(externalIP) + request);
		else
			get = new HttpGet(camera.getCameraURL() + request);
		return get;
	}
	
	/**
	 * @return the request for a snapshot
	 */
	@Override
	public String getSnapshotRequest (){
		String imageURL;
		
		if (isExternalConnectivity)
			imageURL = camera.getExternalURLForCamera(externalIP);
		else
			imageURL = camera.getCameraURL();
		
		// Only builds the snapshot URL string and sends nothing; it uses the same base-URL choice
		// as getRequest.
		return imageURL + "/snapshot.cgi" + camera.getSecurityParamsRequest();
	}
	
	/**
	 * Every key must be present, followed by a number and ';'. For each of the 21 keys, the code
	 * skips the 21-character key, including its '=', and parses up to the next ';'. Example:
	 * "alarm_schedule_sun_0=15;" gives 15. The list order, sun_0 through sat_2, matches the
	 * schedule parameters of setAlarmCGI.
	 */
	public static List<Long> getProgramFromHttpResponse(String stringResp){

		List<Long> dayList = new ArrayList<Long>();
		String subsString;
		
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_sun_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_sun_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_sun_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_mon_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_mon_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_mon_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_tue_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_tue_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_tue_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_wed_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_wed_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_wed_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_thu_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_thu_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_thu_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_fri_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_fri_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_fri_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_sat_0=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_sat_1=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		subsString = stringResp.substring(stringResp.indexOf("alarm_schedule_sat_2=") + 21);
		dayList.add(Long.valueOf(Long.parseLong(subsString.substring(0, subsString.indexOf(";")))));
		
		return dayList;
	}
	
	public static int getAlarmScheduleStatusFromHttpResponse (String stringResp){
		String subsFromStatus, status;
		int statusIndex, endStatusIndex;
		
		// 22 is the length of "alarm_schedule_enable=". Example: "alarm_schedule_enable=1;" gives
		// 1. A value that is not numeric throws NumberFormatException.
		statusIndex = stringResp.indexOf("alarm_schedule_enable=");
		subsFromStatus = stringResp.substring(statusIndex + 22);
		endStatusIndex = subsFromStatus.indexOf(";");
		status = subsFromStatus.substring(0, endStatusIndex);
		
		return Integer.parseInt(status);
	}
	
	public static int getMotionAlarmStatusFromHttpResponse (String stringResp){
		String subsFromStatus, status;
		int statusIndex, endStatusIndex;
		
		// The tag is searched without its '=', so the offset of 19 skips the 18-character name
		// plus '='. Example: "alarm_motion_armed=0;" gives 0.
		statusIndex = stringResp.indexOf("alarm_motion_armed");
		subsFromStatus = stringResp.substring(statusIndex + 19);
		endStatusIndex = subsFromStatus.indexOf(";");
		status = subsFromStatus.substring(0, endStatusIndex);
		
		return Integer.parseInt(status);
	}
	
	public static int getMotionSensitivityFromHttpResponse (String stringResp){
		String subsFromStatus, status;
		int statusIndex, endStatusIndex;
		// The offset comes from tag.length(), so changing the tag keeps the skip correct.
		String tag = "motion_sensitivity=";
		
		statusIndex = stringResp.indexOf(tag);
		subsFromStatus = stringResp.substring(statusIndex + tag.length());
		endStatusIndex = subsFromStatus.indexOf(";");
		status = subsFromStatus.substring(0, endStatusIndex);
		
		return Integer.parseInt(status);
	}
	
	public static String getDeviceIdFromHttpResponse (String stringResp){
		String subsFromId, id;
		int idIndex, endIdIndex;
		
		// Skips "id" plus two characters, the '=' and the opening quote, and reads up to "';".
		// Example: "id='ABC';" gives "ABC".
		idIndex = stringResp.indexOf("id");
		subsFromId = stringResp.substring(idIndex + 4);
		endIdIndex = subsFromId.indexOf("';");
		id = subsFromId.substring(0, endIdIndex);
		
		return id;
	}
	
	public static String getAliasFromHttpResponse (String stringResp){
		String subsFromAlias, name;
		int aliasIndex, endAliasIndex;
		
		// 7 is the length of "alias='". Example: "alias='Sala';" gives "Sala".
		aliasIndex = stringResp.indexOf("alias");
		subsFromAlias = stringResp.substring(aliasIndex + 7);
		endAliasIndex = subsFromAlias.indexOf("';");
		name = subsFromAlias.substring(0, endAliasIndex);
		
		return name;
	}
	
	public static String getFirmwareFromHttpResponse (String stringResp){
		String subsFromFirm, firmware;
		int firmIndex, endFirmIndex;
		
		// 9 is the length of "sys_ver='". The value runs up to the closing "';".
		firmIndex = stringResp.indexOf("sys_ver");
		subsFromFirm = stringResp.substring(firmIndex + 9);
		endFirmIndex = subsFromFirm.indexOf("';");
		firmware = subsFromFirm.substring(0, endFirmIndex);
		
		return firmware;
	}
	
	public static String getWebUIVersFromHttpResponse (String stringResp){
		String subsFromWeb, webVer;
		int webIndex, endWebIndex;
		
		// 9 is the length of "app_ver='". Example: "app_ver='1.2';" gives "1.2".
		webIndex = stringResp.indexOf("app_ver");
		subsFromWeb = stringResp.substring(webIndex + 9);
		endWebIndex = subsFromWeb.indexOf("';");
		webVer = subsFromWeb.substring(0, endWebIndex);
		
		return webVer;
	}

	/**
	 * True only for connections built with an external IP, for example by createConnection for the
	 * gateway and remote types.
	 */
	public boolean isExternalConnectivity() {
		return isExternalConnectivity;
	}


}
