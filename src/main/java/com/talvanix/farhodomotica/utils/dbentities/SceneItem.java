package com.talvanix.farhodomotica.utils.dbentities;

/**
 * Una accion de una escena: la orden que recibe una zona para un tipo de modulo
 * (tablas SceneItem y SceneItemLoad).
 */
public class SceneItem {

	private long id; // ID de la BD
	private int command;
	private Zone zone;
	private int modType;

	public SceneItem(long id, int command, Zone zone, int modType) {
		this.id = id;
		this.command = command;
		this.zone = zone;
		this.modType = modType;
	}

	public int getCommand() {
		return command;
	}

	public Zone getZone() {
		return zone;
	}

	public int getModType() {
		return modType;
	}
}
