package com.talvanix.farhodomotica.utils.dbentities;

import java.net.URLEncoder;

/**
 * Cámara IP, tratada como un Sensor asociable a una Zona.
 *
 */
public class Camera extends Sensor {

	private static final long serialVersionUID = -5397608022759883004L;

	public static final int FTP_DEFAULT_PORT = 1033;
	public static int BASE_PORT = 5000;

	public static String DEFAULT_USER = "admin";
	public static String DEFAULT_PWD = "";
	public static int DEFAULT_PRIV = 2;


	public static final int MIN_NUMBER_CAM_ALERT = 1;
	public static final int MAX_NUMBER_CAM_ALERT = 100;

	public static final int CONTROL_MODE = 3;
	public static final int MODE_50_HZ = 0;
	public static final int MODE_60_HZ = 1;
	public static final int MODE_OUTDOOR = 2;
	/**
	 * Shares its value with MODE_60_HZ.
	 */
	public static final int MODE_INDOOR_DEFAULT = 1;

	public static final int CONTROL_RESOLUTION = 0;
	public static final int RESOLUTION_HIGH = 32;
	public static final int RESOLUTION_LOW = 8;

	public static final int MOTION_ALARM_ENABLED = 1;
	public static final int MOTION_ALARM_DISABLED = 0;

	public static final int MIN_LAPSE = 1;
	public static final int MAX_LAPSE = 100;

	public static final int SCAN_TIME = 5000;

	private long id;

	/**
	 * Este atributo sirve para identificar unívocamente a las cámaras.
	 */
	private String deviceId;

	/**
	 * La IP a la que se debe conectar para acceder a la cámara.
	 */
	private String ipAddress;

	/**
	 * Este atributo almacena el puerto de la cámara.
	 */
	private int port;

	/**
	 * Password de la cámara; se envía junto al usuario DEFAULT_USER en las peticiones.
	 */
	private String pwd;

	/**
	 * Este representa el firmware del sistema.
	 */
	private String systemFirmware;

	/**
	 * Este representa la versión del web firmware.
	 */
	private String webVersion;

	/**
	 * Kept as an int, not a boolean, and stored as given.
	 */
	private int isValidated;

	public Camera(long id, String deviceId, String ipAddress, int isValidated, String name, String pwd, int port,
				  int state, String systemFirmware, String webVersion, Zone zone) {
		super(232, name, state, zone);
		setId(id);
		this.deviceId = deviceId;
		this.ipAddress = ipAddress;
		this.isValidated = isValidated;
		this.pwd = pwd;
		setPort(port);
		this.systemFirmware = systemFirmware;
		this.webVersion = webVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(int port){
		this.port = port;
	}

	public int getPort(){
		return port;
	}

	public String getSystemFirmware() {
		return systemFirmware;
	}

	public void setSystemFirmware(String systemFirmware) {
		this.systemFirmware = systemFirmware;
	}

	public String getWebVersion() {
		return webVersion;
	}

	public void setWebVersion(String webVersion) {
		this.webVersion = webVersion;
	}

	public void setPwd(String pwd){
		this.pwd = pwd;
	}

	public String getPwd(){
		return pwd;
	}

	public void setId(long id){
		this.id = id;
	}

	public long getId(){
		return id;
	}

	public void setIsValidated(int isValidated){
		this.isValidated = isValidated;
	}

	public int getIsValidated(){
		return isValidated;
	}

	/**
	 * Devuelve la URL de la cámara con el siguiente formato: http://ip:port
	 */
	public String getCameraURL(){
		// Ends at the port, with no trailing slash.
		return ("http://"+ipAddress+":"+port);
	}

    /**
     * Same port as the local URL; only the host changes.
     */
    public String getExternalURLForCamera(String externalIP){
        return ("http://"+externalIP+":"+port);
    }

	/**
	 * Sirve para obtener el último campo de la IP de la cámara.
	 * @return -1 Si la IP no es válida.
	 */
	public int getLastIPField(){
		// Returns -1 both when the IP does not have four dot-separated fields and when the last
		// field is not a number. A last field of "20" gives 20.
		int ipField = -1;

		String[] splittedIP = ipAddress.split("\\.");

		if(splittedIP.length == 4)
			try {
				ipField = Integer.parseInt(splittedIP[(splittedIP.length)-1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		return ipField;
	}

	public static String get3FirstIPFields(String ip){
		String ipField = "";

		// split takes a regex, so the dot is escaped; an unescaped "." would match every
		// character.
		String[] splittedIP = ip.split("\\.");

		if(splittedIP.length == 4)
			ipField = splittedIP[0]+"."+splittedIP[1]+"."+splittedIP[2];

		return ipField;
	}

	public String getSecurityParamsRequest(){
		// Only the password is URL-encoded; DEFAULT_USER goes in as is. The _cam form differs only
		// in its parameter names.
		return ("?user="+DEFAULT_USER+"&pwd="+URLEncoder.encode(pwd));
	}

	public String getSecurityParamsRequest_cam(){
		return ("?cam_user="+DEFAULT_USER+"&cam_pwd="+URLEncoder.encode(pwd));
	}

	@Override
	public String toString() {
		return (ipAddress+":"+port);
	}

	
	@Override
	public boolean equals(Object o) {

		// Two cameras with the same IP and port are equal whatever their id or deviceId. Otherwise
		// Sensor's rule decides.
		if(o instanceof Camera){
			Camera c = (Camera)o;

			if(c.getCameraURL().equals(getCameraURL()))
				return true;
		}

		return super.equals(o);
	}
}
