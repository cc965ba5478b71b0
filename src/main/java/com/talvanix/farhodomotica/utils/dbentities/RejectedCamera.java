package com.talvanix.farhodomotica.utils.dbentities;

/**
 * Holds a camera's identity and network data on its own; it does not extend Sensor.
 */
public class RejectedCamera {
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
	 * Este representa el firmware del sistema.
	 */
	private String systemFirmware;

	/**
	 * Este representa la versión del web firmware.
	 */
	private String webVersion;

	private long id;

	public RejectedCamera(long id, String deviceId, String ipAddress, int port, String systemFirmware, String webVersion) {
		setId(id);
		this.deviceId = deviceId;
		this.ipAddress = ipAddress;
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

	public void setId(long id){
		this.id = id;
	}

	public long getId(){
		return id;
	}

	public void setPort(int port){
		this.port = port;
	}

	public int getPort(){
		return port;
	}

	/**
	 * Copies the id, deviceId, IP, port and both firmware strings. The name, password, validation
	 * value, state and zone are dropped. The string fields refer to the same objects as in the
	 * Camera.
	 */
	public static RejectedCamera parseCamera(Camera c){
		return new RejectedCamera(c.getId(), c.getDeviceId(), c.getIpAddress(), c.getPort(),
									c.getSystemFirmware(), c.getWebVersion());
	}
}
