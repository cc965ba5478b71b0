/*
 * Represents a security sensor or camera module with a type code, name, numeric state and zone,
 * and turns these into display colors, type names and state text from app resources.
 * getAllSecurityModules loads sensors from the SecurityModule table with state 0 and a zone that
 * carries only its code. getMemoryPosition finds the sensor's zone in a split OPS2 array and adds
 * a per-type block offset. saveSensor inserts a first-slot favorite row into Favorites or
 * FavoritesLoad, depending on the module type. Cameras number their states differently from other
 * sensors in both the color and text mappings.
 */
package com.talvanix.farhodomotica.utils.dbentities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sensor implements Serializable {

	private static final long serialVersionUID = 4L;
	private static String LOG_TAG = "Sensor";

	private int type; // Sensor type code
	private String name;
	/**
	 * For non-camera sensors, 0, 2 and 3 each have a meaning and any other value reads as
	 * deactivated; cameras use 0 and 1, and treat other values as not configured.
	 */
	private int state;
	private Zone associatedZone;

	public Sensor (int type, String name, int state, Zone associatedZone) {

		this.type = type;
		this.name = name;
		this.state = state;
		this.associatedZone = associatedZone;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Zone getAssociatedZone() {
		return associatedZone;
	}

	public void setAssociatedZone(Zone associatedZone) {
		this.associatedZone = associatedZone;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static List<Sensor> getAllSecurityModules(SQLiteDatabase db) {

		final String table = "SecurityModule";
		final String[] columns = {"moduleType", "name", "associatedZone"};
		List<Sensor> sensorList = new ArrayList<Sensor>(); 
		Cursor cursor = null;

		try {

			cursor=db.query(table,columns,null,null,null,null,"1 ASC");

			if (cursor != null && cursor.moveToFirst()) {

				do {

					// State starts at 0, which non-camera mappings show as uninstalled; the zone
					// gets only its code and an empty name.
					Sensor mod = new Sensor(cursor.getInt(0), cursor.getString(1), 0, new Zone(cursor.getInt(2), ""));
					sensorList.add(mod);	
				}while(cursor.moveToNext());

			}

		} catch (Exception e) {
			e.printStackTrace();
			// Clearing on any exception means a partial read is never returned.
			sensorList.removeAll(sensorList); // Limpiamos en caso de excepcion.
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}


		return sensorList;
	}

	/**
	 * Returns the color value already resolved through getColor, not a resource id; every branch
	 * assigns, so the initial -1 is never returned.
	 */
	public static int getColorRsrcID(Context context, Sensor mod) {

		int color = -1;

		// En cada caso tenemos el color correspondiente al mensaje de
		// estado registrado en cada canal.
		if (mod.getType() != Constants.CAMERA_CODE) {

			switch (mod.getState()) {
			case 2: // Activado
				color = context.getResources().getColor(R.color.green_active);
				break;
			case 0: // No instalado
				color = context.getResources().getColor(R.color.prog_grey);
				break;
			case 3: // Se disparo
				color = context.getResources().getColor(R.color.red_raised);
				break;		
			default: // Desactivado
				color = context.getResources().getColor(R.color.brown);

			}

		}

		else {

			// Here 1 is active and 0 inactive, while any other value, including 2 and 3, falls to
			// grey.
			switch(mod.getState()) {
			case 1: // Activado
				color = context.getResources().getColor(R.color.green_active);
				break;
			case 0: // Desactivado
				color = context.getResources().getColor(R.color.brown);
				break;
			default: // No configurado
				color = context.getResources().getColor(R.color.prog_grey);
			}
		}

		return color;

	}

	/**
	 * Same mapping as getSensorTypeAsString without the six generic codes, which here fall to the
	 * unknown_zone text.
	 */
	public static String getSensorTypeNoGenericsAsString(Context context, int sensorType) {

		String res = "";

		switch (sensorType) {	
		case Constants.PRESENCIA_CODE:
			res=context.getString(R.string.sensor_presence);
			break;
		case Constants.INUNDACION_CODE:		
			res=context.getString(R.string.sensor_flooding);
			break;	
		case Constants.INCENDIO_CODE:			
			res=context.getString(R.string.sensor_fire);
			break;		
		case Constants.GAS_CODE:			
			res=context.getString(R.string.sensor_gas);
			break;				
		case Constants.CAMERA_CODE:			
			res=context.getString(R.string.sensor_camera);
			break;
		default:
			res=context.getString(R.string.unknown_zone);
			break;
		}

		return res;
	}

	public static String getSensorTypeAsString(Context context, int sensorType) {

		String res = "";

		switch (sensorType) {	
		case Constants.PRESENCIA_CODE:
			res=context.getString(R.string.sensor_presence);
			break;
		case Constants.INUNDACION_CODE:		
			res=context.getString(R.string.sensor_flooding);
			break;	
		case Constants.INCENDIO_CODE:			
			res=context.getString(R.string.sensor_fire);
			break;		
		case Constants.GAS_CODE:			
			res=context.getString(R.string.sensor_gas);
			break;	
		case Constants.GENERIC1:			
			res=context.getString(R.string.sensor_generec1);
			break;	
		case Constants.GENERIC2:			
			res=context.getString(R.string.sensor_generec2);
			break;	
		case Constants.GENERIC3:			
			res=context.getString(R.string.sensor_generec3);
			break;	
		case Constants.GENERIC4:			
			res=context.getString(R.string.sensor_generec4);
			break;	
		case Constants.GENERIC5:			
			res=context.getString(R.string.sensor_generec5);
			break;	
		case Constants.GENERIC6:			
			res=context.getString(R.string.sensor_generec6);
			break;	
		case Constants.CAMERA_CODE:			
			res=context.getString(R.string.sensor_camera);
			break;
		default:
			res=context.getString(R.string.unknown_zone);
			break;
		}

		return res;
	}

	protected static void saveSensor(SQLiteDatabase db, int moduleType, int command, boolean multiZones, int zoneID) {

		ContentValues cv = new ContentValues();
		String table = "Favorites";

		// If module is from a RI
		if (moduleType == Constants.CARGAS_CODE) {

			table = "FavoritesLoad";
		}
		else {
			cv.put("moduleType", moduleType);
		}


		try {

			cv.put("command", command); // The degrees
			cv.put("favoriteNumber", 1); // The first possition by default
			cv.put("multipleZones", multiZones); // True or False
			cv.put("associatedZone", zoneID); // The zone ID


			// SQLiteDatabase.insert returns -1 on a failed insert instead of throwing, so such
			// failures do not reach the catch.
			db.insert (table, null, cv);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Get theoretical memory position for a particular element
	 */
	public int getMemoryPosition(String[] splittedOPS2) {

		int leIndex = 2; // Index in the OPS2 array where the zones begin
		int leposition = -2;

		// Requires associatedZone to be set. Each scanned entry goes through Integer.parseInt, so
		// a non-numeric entry throws NumberFormatException out of this method.
		int zoneNumber = associatedZone.getCode();

		// Find the index of the associated zone in the splitted OPS2 array
		while (leIndex < splittedOPS2.length 
				&& Integer.parseInt(splittedOPS2[leIndex]) != zoneNumber)
		{leIndex++;}
		
		// If no entry matches, the loop stops at the array length, so the base becomes length + 7.
		// Example: a zone code found at index 4 gives 4 + 7 = 11.
		leIndex += 7;

		// Offset of the security card for each sensor type
		switch (type) {	

		// Blocks are 120 apart and start at 720: with base 11, presence gives 731, GENERIC1 gives
		// 1211 and GENERIC6 gives 1811.
		case Constants.PRESENCIA_CODE:
			leposition = leIndex + 720;
			break;
		case Constants.INUNDACION_CODE:
			leposition = leIndex + 840;
			break;
		case Constants.INCENDIO_CODE:		
			leposition = leIndex + 960;
			break;
		case Constants.GAS_CODE:
			leposition = leIndex + 1080;
			break;
		case Constants.GENERIC1:
			leposition = leIndex + 1200;
			break;
		case Constants.GENERIC2:
			leposition = leIndex + 1320;
			break;
		case Constants.GENERIC3:
			leposition = leIndex + 1440;
			break;
		case Constants.GENERIC4:
			leposition = leIndex + 1560;
			break;
		case Constants.GENERIC5:
			leposition = leIndex + 1680;
			break;
		case Constants.GENERIC6:
			leposition = leIndex + 1800;
			break;

		// Any other type keeps the -2 start value and is logged.
		default:
			Log.e(LOG_TAG, "getMemoryPosition() --> type=" + type);
		break;
		}

		return leposition;
	}

	/**
	 * Text counterpart of getColorRsrcID with the same state split: non-camera 2, 0, 3 and other;
	 * camera 1, 0 and other.
	 */
	public static String getStateAsString(Context context, Sensor sens) {

		String res = "";

		if (sens.getType() != Constants.CAMERA_CODE) {

			switch (sens.getState()) {
			case 2: // Activado
				res=context.getString(R.string.active);			
				break;
			case 0: // No instalado
				res=context.getString(R.string.uninstalled);
				break;
			case 3: // Se disparo
				res=context.getString(R.string.active_and_raised_state);
				break;
			default: // Desactivado
				res=context.getString(R.string.inactive);	
				break;
			}	
		}
		else {

			switch (sens.getState()) {
			case 1: // Activado
				res=context.getString(R.string.active);
				break;
			case 0: // Desactivado
				res=context.getString(R.string.inactive);
				break;
			default: // No configurado
				res=context.getString(R.string.not_progrmmed);
			}
		}

		return res;
	}
}
