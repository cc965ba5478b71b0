/*
 * A plain data holder for one installation's settings row: identifiers, password, main URL and
 * port, stored token, per-module program sync ids and several int-valued switches. It has only
 * getters and setters, with no checks or defaults, so unset numeric fields read as 0 and unset
 * strings as null.
 */
package com.talvanix.farhodomotica.utils.dbentities;

public class General {

	private long id;
	private String instalationDate, instalationPassword, mainUrl, storedToken;
	/**
	 * The request and notification switches are stored as ints rather than booleans, and this
	 * class does not limit their range.
	 */
	private int instalationIdA, instalationIdB, instalationIdU, programsClimaSyncId, programsLucesSyncId,
		programsPersianasSyncId, programsCargasSyncId, mainPort, requestPasswdInModuleConf, requestPasswdInSensorConf,
		requestPasswdInSceneConf, requestPasswdInConfiguration, smsNotificationsActive, requestPasswdInSecurityActivation,
		pushNotificationsActive, synchronizationId;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getInstalationDate() {
		return instalationDate;
	}

	public void setInstalationDate(String instalationDate) {
		this.instalationDate = instalationDate;
	}

	public int getInstalationIdA() {
		return instalationIdA;
	}

	public void setInstalationIdA(int instalationIdA) {
		this.instalationIdA = instalationIdA;
	}

	public int getInstalationIdB() {
		return instalationIdB;
	}

	public void setInstalationIdB(int instalationIdB) {
		this.instalationIdB = instalationIdB;
	}

	public int getInstalationIdU() {
		return instalationIdU;
	}

	public void setInstalationIdU(int instalationIdU) {
		this.instalationIdU = instalationIdU;
	}

	public String getInstalationPassword() {
		return instalationPassword;
	}

	public void setInstalationPassword(String instalationPassword) {
		this.instalationPassword = instalationPassword;
	}

	public int getMainPort() {
		return mainPort;
	}

	public void setMainPort(int mainPort) {
		this.mainPort = mainPort;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getProgramsCargasSyncId() {
		return programsCargasSyncId;
	}

	public void setProgramsCargasSyncId(int programsCargasSyncId) {
		this.programsCargasSyncId = programsCargasSyncId;
	}

	public int getProgramsClimaSyncId() {
		return programsClimaSyncId;
	}

	public void setProgramsClimaSyncId(int programsClimaSyncId) {
		this.programsClimaSyncId = programsClimaSyncId;
	}

	public int getProgramsLucesSyncId() {
		return programsLucesSyncId;
	}

	public void setProgramsLucesSyncId(int programsLucesSyncId) {
		this.programsLucesSyncId = programsLucesSyncId;
	}

	public int getProgramsPersianasSyncId() {
		return programsPersianasSyncId;
	}

	public void setProgramsPersianasSyncId(int programsPersianasSyncId) {
		this.programsPersianasSyncId = programsPersianasSyncId;
	}

	public int getPushNotificationsActive() {
		return pushNotificationsActive;
	}

	public void setPushNotificationsActive(int pushNotificationsActive) {
		this.pushNotificationsActive = pushNotificationsActive;
	}

	public int getRequestPasswdInConfiguration() {
		return requestPasswdInConfiguration;
	}

	public void setRequestPasswdInConfiguration(int requestPasswdInConfiguration) {
		this.requestPasswdInConfiguration = requestPasswdInConfiguration;
	}

	public int getRequestPasswdInModuleConf() {
		return requestPasswdInModuleConf;
	}

	public void setRequestPasswdInModuleConf(int requestPasswdInModuleConf) {
		this.requestPasswdInModuleConf = requestPasswdInModuleConf;
	}

	public int getRequestPasswdInSceneConf() {
		return requestPasswdInSceneConf;
	}

	public void setRequestPasswdInSceneConf(int requestPasswdInSceneConf) {
		this.requestPasswdInSceneConf = requestPasswdInSceneConf;
	}

	public int getRequestPasswdInSensorConf() {
		return requestPasswdInSensorConf;
	}

	public void setRequestPasswdInSensorConf(int requestPasswdInSensorConf) {
		this.requestPasswdInSensorConf = requestPasswdInSensorConf;
	}

	public int getRequestPasswdInSecurityActivation() {
		return requestPasswdInSecurityActivation;
	}

	public void setRequestPasswdInSecurityActivation(int requestPasswdInSecurityActivation) {
		this.requestPasswdInSecurityActivation = requestPasswdInSecurityActivation;
	}

	public int getSmsNotificationsActive() {
		return smsNotificationsActive;
	}

	public void setSmsNotificationsActive(int smsNotificationsActive) {
		this.smsNotificationsActive = smsNotificationsActive;
	}

	public int getSynchronizationId() {
		return synchronizationId;
	}

	public void setSynchronizationId(int synchronizationId) {
		this.synchronizationId = synchronizationId;
	}

	public String getStoredToken() {
		return storedToken;
	}

	public void setStoredToken(String storedToken) {
		this.storedToken = storedToken;
	}
}
