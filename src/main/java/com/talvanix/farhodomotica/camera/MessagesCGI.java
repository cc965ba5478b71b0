package com.talvanix.farhodomotica.camera;

import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.CameraEmail;

import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Fields in an interface are implicitly public, static and final, so every implementation shares
 * these paths and values. Each command path keeps its leading slash and the .cgi suffix. Apart
 * from getSnapshotRequest, which returns a String, every call hands back the raw HttpResponse,
 * leaving its status and body to the caller.
 */
public interface MessagesCGI {	
	
	// Commands
	public static final String CAMERA_CONTROL="/camera_control.cgi";
	public static final String DECODER_CONTROL="/decoder_control.cgi";
	public static final String GET_CAMERA_PARAMS="/get_camera_params.cgi";
	public static final String GET_PARAMS="/get_params.cgi";
	public static final String GET_STATUS="/get_status.cgi";
	public static final String GET_WIFI_SCAN_RESULT="/get_wifi_scan_result.cgi";
	public static final String REBOOT="/reboot.cgi";
	public static final String VIDEOSTREAM="/videostream.cgi";
	public static final String RESTORE_FACTORY="/restore_factory.cgi";
	public static final String SET_ALARM="/set_alarm.cgi";
	public static final String SET_ALIAS="/set_alias.cgi";
	public static final String SET_FTP="/set_ftp.cgi";
	public static final String SET_MAIL="/set_mail.cgi";
	public static final String SET_NETWORK="/set_network.cgi";
	public static final String SET_USERS="/set_users.cgi";
	public static final String SET_WIFI="/set_wifi.cgi";
	public static final String SNAPSHOT="/snapshot.cgi";
	public static final String WIFI_SCAN="/wifi_scan.cgi";
	
	// Constant values for image resolution
	public static final int RESOLUTION_LOW=8;
	public static final int RESOLUTION_MEDIUM=32;
	
	public String getSnapshotRequest();
	
	/**
	 * Get Network params
	 * @return http response
	 */
	public HttpResponse getCameraParamsCGI();
	
	/**
	 * Get Camera General params
	 * @return http response
	 */
	public HttpResponse getParamsCGI();
	
	/**
	 * Get Camera Status params
	 * @return http response
	 */
	public HttpResponse getStatusCGI();
	
	/**
	 * Get Wifi Scan result
	 * @return http response
	 */
	public HttpResponse getWifiScanResultCGI();
	
	/**
	 * Camera control command
	 * @param cmd command to send
	 * @param params command parameters
	 * @return http response
	 */
	public HttpResponse cameraControlCGI(int cmd, int params);
	
	/**
	 * Decoder control command
	 * @param cmd command to send
	 * @return http response
	 */
	public HttpResponse decoderControlCGI(int cmd);
	
	/**
	 * Reboot Camera command
	 * @return http response
	 */
	public HttpResponse reboot(String username, int locationID);
	
	/**
	 * Restore Factory Command
	 * @return http response
	 */
	public HttpResponse restoreFactoryCGI();
	
	/**
	 * Set Camera Alias command
	 * @param alias new Camera Alias
	 * @return http response
	 */
	public HttpResponse setAliasCGI(String alias);
	
	/**
	 * Set Camera Network parameters
	 * @param camera camera to set
	 * @param ip_address
	 * @param netmask
	 * @return http response
	 */
	public HttpResponse setNetworkCGI(Camera camera, String ip_address, String netmask);
	
	/**
	 * Set FTP configuration parameters
	 * @param server FTP server url
	 * @param port
	 * @return http response
	 */
	public HttpResponse setFtpCGI(String server, int port);
	
	/**
	 * Set users/accounts parameters
	 * @param user name
	 * @param password
	 * @param level user level privileges
	 * @return http response
	 */
	public HttpResponse setUserCGI(String user, String password, int level);
	
	/**
	 * Sets Wifi network parameters
	 * @param wifi wifi network
	 * @return
	 */
	public HttpResponse setWifiCGI(WifiItem wifi);
	
	/**
	 * Performs a Wifi scan, updates the info about close existing wifi networks
	 * @return
	 */
	public HttpResponse wifiScanCGI();
	
	/**
	 * Send time and date information about scheduling the Camera Alarm
	 * @return
	 */
	public HttpResponse setAlarmCGI(int hour_0,int hour_1,int hour_2,int hour_3,int hour_4,int hour_5,
			int hour_6,int hour_7,int hour_8,int hour_9,int hour_10,int hour_11,int hour_12,
			int hour_13,int hour_14,int hour_15,int hour_16,int hour_17,int hour_18,int hour_19,
			int hour_20,int hour_21,int hour_22,int hour_23);
	
	/**
	 * Set Mail Configuration parameters
	 * @param mail_sender
	 * @param mail_server
	 * @param emails
	 * @return
	 */
	public HttpResponse setMail(String mail_sender, String mail_server, List<CameraEmail> emails);
}
