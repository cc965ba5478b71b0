package com.talvanix.farhodomotica.camera;

/** This class stores some (many) global variables. Be careful. */
public class GlobalVars {
	/** Canvi de posició bloquejat per una petita quantitat de temps */
	public static boolean movementReleased = false;
}
