/*
 * Holds one set of Wi-Fi settings as plain fields: channel, mode, on/off flag, SSID, encryption,
 * authentication, key format, default key index and WPA passphrase. Public int constants name the
 * codes used for the flag, encryption, authentication and key format. Three constructors fill
 * different subsets and leave the rest at the field defaults. Getters and setters read and write
 * each field without checks.
 */
package com.talvanix.farhodomotica.camera;

public class WifiItem {

	  public  final static int DISABLED = 0;
	  public  final static int ENABLED = 1;
	  
	  /**
	   * These initializers (channel 5, default key 0, empty passphrase) stay in place whenever a
	   * constructor does not set the field.
	   */
	  private int channel = 5;
	  private int mode;
	  private int enable;
	  private String ssid;
	  private int encrypt;
	  private int authType;
	  private int keyFormat;
	  private int defKey = 0;
	  private String wpa_psk = "";
	 
	 
	  public final static int DEFAULT_MODE	= 0;
	  public final static int DEFAULT_CHANNEL	= 5;
	  
	  /**
	   * encrypt
	   *	0: no encrypt
	   *	1: wep
	   *	2: wpa tkip
	   *	3: wpa aes
	   *	4: wpa2 aes
	   *	5: wpa2 tkip+aes
	   */
	  public final static int NO_ENCRYPT = 0;
	  public final static int WEP = 1;
	  public final static int WPA_TKIP = 2;
	  public final static int WPA_AES = 3;
	  public final static int WPA2_AES = 4;
	  public final static int WPA2_TKIP_AES = 5;
	  
	  /**
	   * authType
	   *	0: open sys
	   *	1: share
	   */
	  public final static int AUTH_OPEN = 0;
	  public final static int AUTH_SHARE = 1;
	  
	  /**
	   * keyFormat
	   *	0: hex
	   *	1: ascii
	   */
	  public final static int KEY_FORMAT_HEX = 0;
	  public final static int KEY_FORMAT_ASCII = 1;
	  
	  public final static int DEFAULT_KEY = 0;
	  
	  

	  public WifiItem(int channel, int mode, int enable, 
			  	 String ssid, int encrypt, int authType, 
			  	 int keyFormat, int defKey, String wpa_psk){
		  this.channel   = channel;  
		  this.mode      = mode;     
		  // Any non-zero enable value is stored as ENABLED, e.g. 2 becomes 1; setEnable, by
		  // contrast, stores its value unchanged.
		  if(enable == DISABLED){
		    this.enable = DISABLED;
		  } else {
			this.enable = ENABLED;
		  }
		  this.setSsid(ssid);   
		  this.encrypt   = encrypt;  
		  this.authType  = authType; 
		  this.keyFormat = keyFormat;
		  this.defKey    = defKey;   
		  this.wpa_psk   = wpa_psk;  
	  }
	  
	  /**
	   * Leaves channel at 5 and defKey at 0 from the field initializers.
	   */
	  public WifiItem(int enable, int mode, String ssid, 
			  		int encrypt, int authType, int keyFormat, String wpa_psk){

			if(enable == DISABLED){
			    this.enable = DISABLED;
			} else {
				this.enable = ENABLED;
			}
		      
			this.setMode(mode);         
			this.setSsid(ssid);        
			this.encrypt   = encrypt;  
			this.authType  = authType; 
			this.keyFormat = keyFormat;
			this.wpa_psk   = wpa_psk;  
		  }
	  
	/**
	 * Sets the item enabled, with open authentication and ASCII key format and channel 5; defKey
	 * stays 0 and the passphrase stays empty from the initializers, and ssid is assigned directly
	 * rather than through setSsid.
	 */
	public WifiItem(String ssid, int encrypt, int mode) {
		this.enable = 1;
		this.ssid = ssid;
		this.mode = mode;
		this.encrypt = encrypt;
		this.authType = 0;
		this.keyFormat = 1;
		this.channel = 5;

	}

	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getEnable() {
		return enable;
	}
	public void setEnable(int enable) {
		this.enable = enable;
	}
	
	public int getEncrypt() {
		return encrypt;
	}
	public void setEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}
	public int getAuthType() {
		return authType;
	}
	public void setAuthType(int authType) {
		this.authType = authType;
	}
	public int getKeyFormat() {
		return keyFormat;
	}
	public void setKeyFormat(int keyFormat) {
		this.keyFormat = keyFormat;
	}

	public int getDefKey() {
		return defKey;
	}
	public void setDefKey(int defKey) {
		this.defKey = defKey;
	}
	public String getWpa_psk() {
		return wpa_psk;
	}
	public void setWpa_psk(String wpa_psk) {
		this.wpa_psk = wpa_psk;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}
	  
}
