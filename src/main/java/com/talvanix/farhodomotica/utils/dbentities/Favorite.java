/*
 * Keeps a ranked list of up to five favourites in SQLite, numbered 1 to 5, with the newest at 1.
 * Load favourites go in FavoritesLoad; all other module types share Favorites, filtered by
 * moduleType. increaseFavID drops slot 5 and moves the others down one place, which frees slot 1
 * for the row that saveFavorite always inserts there. updateFavoriteNumbers closes gaps after
 * deletions. The instance side carries a favourite's command and zones for display.
 */
package com.talvanix.farhodomotica.utils.dbentities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.talvanix.farhodomotica.utils.Constants;

import java.util.List;

public class Favorite {
	
	private static String LOG_TAG = "Favorite";

	private int command;
	private List<Zone> zones;
	private boolean multiple;
	private int modType;
	
	public Favorite(int command, List<Zone> zones, boolean multiple, int modType) {
		this.command = command;
		this.zones = zones;
		this.multiple = multiple;
		this.modType = modType;
	}
	
	
	/**
	 * Each non-load module type has its own numbering, so only rows of modType are shifted. Load
	 * rows are shifted as a whole table.
	 */
	public static void increaseFavID(SQLiteDatabase db, int modType){
		try{
			String table;
			if(modType == Constants.CARGAS_CODE)
				table = "FavoritesLoad";
			else
				table = "Favorites";
			//esto borra el 5 antiguo
			db.delete(table, "favoriteNumber" + " = 5" + (modType == Constants.CARGAS_CODE ? "" : " AND "+"moduleType" +" ="+modType), null);
			ContentValues cv = new ContentValues();
			//los pongo al revés porque al cambiar el 1 a 2 ya existe uno con el id 2. Y así sucesivamente.
			if(modType == Constants.CARGAS_CODE) {
				for (int i = 4; i >= 1; i--) {
					cv.put("favoriteNumber", (i + 1));
					db.update(table, cv, "favoriteNumber" + "=" + i, null);
					cv.clear();
				}
			}
			else{
				for (int i = 4; i >= 1; i--) {
					cv.put("favoriteNumber", (i + 1));
					db.update(table, cv, "favoriteNumber" + "=" + i +" AND "+"moduleType" +" ="+modType, null);
					cv.clear();
				}
			}

		}catch(SQLiteException ex){
			Log.e(LOG_TAG, "Excepción en increaseFavID()"+ex.getMessage());
		}
	}
	
	/**
	 * Walks slots 1 to 5 and fills each empty slot from the nearest occupied one up to four places
	 * above it. For example, with slots 1, 3 and 4 in use, slot 2 takes 3's row and then slot 3
	 * takes 4's row, giving 1, 2, 3.
	 */
	public static void updateFavoriteNumbers(SQLiteDatabase db, int modType){
		String table;
		if(modType == Constants.CARGAS_CODE)
			table = "FavoritesLoad";
		else
			table = "Favorites";
		Cursor cursor = null;
		String[] temp = {"favoriteNumber"};
		// For loads, the "1" is a condition that always holds, so the same "type AND ..." pattern
		// can be used without a moduleType filter.
		String type = (modType == Constants.CARGAS_CODE) ? "1" : "moduleType=" + modType; // Favorites holds every module type

		try {
			for (int i = 1; i <= 5; i++) {
				// Closes the cursor from the previous pass before a new query replaces it; the
				// finally block closes the last one.
				if (cursor != null) cursor.close();
				cursor = db.query(table, temp, type + " AND favoriteNumber" + "=" + i, null, null, null, null);
				if (!cursor.moveToFirst()) {
					// fills the gap with the next existing favorite number
					ContentValues cv = new ContentValues();
					cv.put("favoriteNumber", String.valueOf(i));
					if (db.update(table, cv, type + " AND favoriteNumber" + "=" + (i + 1), null) > 0) {

					} else if (db.update(table, cv, type + " AND favoriteNumber" + "=" + (i + 2), null) > 0) {

					} else if (db.update(table, cv, type + " AND favoriteNumber" + "=" + (i + 3), null) > 0) {

					} else if (db.update(table, cv, type + " AND favoriteNumber" + "=" + (i + 4), null) > 0) {

					} else if (i == 1) { // No more slots with values
						// Reached only when slot 1 is empty and none of slots 2 to 5 has a row; it
						// deletes every row that matches this module's filter.
						db.delete(table, type, null);
					}
				}
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				if (!cursor.isClosed())
					cursor.close();
		}
	}
	
	/**
	 * Always inserts at favoriteNumber 1, so call increaseFavID first or two rows share slot 1.
	 * Load rows get no moduleType column.
	 */
	public static void saveFavorite(SQLiteDatabase db, int modType, int degreesToSet, boolean multipleZones, int zCode){
		ContentValues cv = new ContentValues();
		String favoritesTable;
		if(modType == Constants.CARGAS_CODE)
			favoritesTable = "FavoritesLoad";
		else {
			favoritesTable = "Favorites";
			cv.put("moduleType", modType);
		}

		try {
			cv.put("command", degreesToSet);
			cv.put("favoriteNumber", 1);
			cv.put("multipleZones", multipleZones);
			cv.put("associatedZone", zCode);
			db.insert(favoritesTable, null, cv);
		}catch(Exception e){
			Log.e(LOG_TAG, "Excepción guardando un favorito"+e.getMessage());
		}
	}
	
	public List<Zone> getZones() {
		return zones;
	}
	public void setZones(List<Zone> zones) {
		this.zones = zones;
	}
	public boolean isMultiple() {
		return multiple;
	}
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}


	public int getModType() {
		return modType;
	}


	public void setModType(int modType) {
		this.modType = modType;
	}


	public int getCommand() {
		return command;
	}


	public void setCommand(int command) {
		this.command = command;
	}
	
	/**
	 * Joins zone names with ", " in list order; a null or empty zone list gives "".
	 */
	public String getZonesNames(){
		String name;
		
		if(zones == null)
			name = "";
		else {
			boolean first = true;
			name = "";
			
			for (Zone z : zones) {
				if(first){
					name = z.getName();
					first = false;
				}else{
					name += ", "+z.getName();
				}
			}
		}
		return name;
	}
}
