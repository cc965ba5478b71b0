package com.talvanix.farhodomotica.utils.dbentities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A zone identified by its code. Zones for CARGAS_CODE modules live in ZoneLoad and the other
 * *Load tables, and all other zones in Zone.
 */
public class Zone implements Serializable {

	private static final long serialVersionUID = 1L;

	private static String LOG_TAG = "Zone";

	private String name;
	private int code;
	private Constants.PROGRAM_STATUS programStatus; // Defaults to NOT_PROGRAMMED


	public Zone (int code, String name) {

		this.name = name;
		this.code = code;
		this.programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
	}

	public Constants.PROGRAM_STATUS getProgramStatus() {
		return programStatus;
	}

	public void setProgramStatus(Constants.PROGRAM_STATUS programStatus) {
		this.programStatus = programStatus;
	}

	public void setProgramStatus(int programStatus) {

		// This is the numeric status: 2 is active, 1 is inactive and any other value is not
		// programmed. It is the same mapping used by getProgramStatusAsString(Context, int).
		switch (programStatus) {
		case 2: // ON
			this.programStatus = Constants.PROGRAM_STATUS.ACTIVE;
			break;
		case 1: // OFF
			this.programStatus = Constants.PROGRAM_STATUS.INACTIVE;
			break;
		default:  // Not programmed
			this.programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
			break;
		}
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(int code) {
		this.code = code;
	}

	// Retorna todas las zonas ordenadas por ID
	// Si hubo una excepcion devuelve un listado vacio
	public static List<Zone> getAllZones(SQLiteDatabase db, int moduleType) {

		String table = "Zone";
		final String[] columns = {"identifier","name"};
		List<Zone> zoneList = new ArrayList<Zone>(); 
		Cursor cursor = null;

		// If module is from a RI
		if (moduleType == Constants.CARGAS_CODE) {

			table = "ZoneLoad";
		}

		try {

			// Rows are ordered by identifier. An exception yields an empty list, not a partial
			// one.
			cursor=db.query(table,columns,null,null,null,null,"1 ASC");

			if (cursor != null && cursor.moveToFirst()) {				

				do {

					Zone zone = new Zone (cursor.getInt(0), cursor.getString(1));

					zoneList.add(zone);

				}while(cursor.moveToNext());

			}

		} catch (Exception e) {
			e.printStackTrace();
			zoneList.removeAll(zoneList); // Limpiamos en caso de excepcion.
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}


		return zoneList;
	}

	public int getNumberOfModules(SQLiteDatabase db, int moduleType) {

		Cursor cursor = null;
		String table = "Module";

		// If module is from a RI
		if (moduleType == Constants.CARGAS_CODE) {

			table = "ModuleLoad";
		}

		try {

			final String[] columns = {"id"};

			// Counts the modules of this zone's code for moduleType. The result is 0 when there
			// are none and -1 on any error.
			cursor = db.query(table,
					columns,
					"moduleType = " + moduleType + " AND associatedZone = " + this.code,
					null,
					null,
					null,
					null);
			return cursor.getCount();

		} catch (Exception e) {
			return -1;

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}
	}

	// El tipo de modulo para asignarlo en la operacion y no haya problemas
	// de consistencia
	public static int getNumberOfZones(int moduleType, SQLiteDatabase db) {

		String table = "Zone";
		Cursor cursor = null;

		// If module is from a RI
		if (moduleType == Constants.CARGAS_CODE) {

			table = "ZoneLoad";
		}

		try {

			final String[] column = {"identifier"};
			// Query all zones
			cursor = db.query(table, column, null, null, null, null, null);
			int numZones = 0;

			// Means that the first one is null, the table is empty.
			if (!cursor.moveToFirst()) { // First == false
				// Returns 0 for an empty table and -1 on error, so -1 must be told apart from a
				// real count.
				return 0;
			}
			else {
				numZones = cursor.getCount();
			}

			return numZones;

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}
	}

	public static String getProgramStatusAsString (Context context, Constants.PROGRAM_STATUS ps) {

		String res = "";

		switch (ps) {	
		case ACTIVE:
			res=context.getString(R.string.prog_active);
			break;
		case INACTIVE:		
			res=context.getString(R.string.prog_inactive);
			break;	
		default:			
			res=context.getString(R.string.not_progrmmed);
			break;
		}

		return res;
	}

	public static String getProgramStatusAsString (Context context, int programStatus) {

		String res = "";

		switch (programStatus) {	
		case 2:
			res=context.getString(R.string.prog_active);
			break;
		case 1:		
			res=context.getString(R.string.prog_inactive);
			break;	
		default:			
			res=context.getString(R.string.not_progrmmed);
			break;
		}

		return res;
	}

	public static String getZoneName (SQLiteDatabase db, int moduleType, int zoneID) {

		String zoneName = null;
		String table = "Zone";

		Cursor cursor = null;

		// If module is from a RI
		if (moduleType == Constants.CARGAS_CODE) {

			table = "ZoneLoad";
		}

		try {

			final String[] column = {"name"};

			cursor=db.query(
					table, 
					column, 
					"identifier" 
					+ " = " + zoneID, 
					null,
					null,
					null,
					null);

			// With no matching row, getString on the empty cursor throws and is caught, so null is
			// returned. Any other error also gives null.
			cursor.moveToFirst(); // This should be ok anyway
			zoneName = cursor.getString(cursor.getColumnIndex("name"));

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}

		return zoneName;
	}

	public static List<Zone> getZonesWithMod (SQLiteDatabase db, int moduleType) {

		Cursor cursor = null;

		// Returns null on error or when getIntegerList gives null. Otherwise it returns one Zone
		// per distinct zone ID, which may be an empty list.
		try {

			List<Zone> zones_List = null;

			switch (moduleType) {
			case Constants.CARGAS_CODE: {	            	

				final String[] columns_loads = {"id", "associatedZone"};
				cursor = db.query("ModuleLoad"
						,columns_loads
						,"moduleType = " + moduleType
						,null
						,null
						,null
						,"1 ASC");

				// Zone IDs come from column 1, associatedZone, without duplicates.
				List<Integer> zoneLoadID_List = Constants.getIntegerList(cursor, 1, true); // True for a distinct list

				if (zoneLoadID_List != null) {

					// Getting the zones names
					final String[] columns2 = {"name"};

					zones_List = new ArrayList<Zone>();

					// For each different zone ID, set the name
					for (int id : zoneLoadID_List) {

						// The needed zones columns
						cursor.close();
						// The previous cursor is closed before the variable is reassigned, because
						// finally only closes the last one.
						cursor = db.query("ZoneLoad"
								,columns2
								,"identifier = " + id
								,null
								,null
								,null
								,null);

						// Create a new zone for store the zone from the DB.
						// It should be one
						cursor.moveToFirst();
						// A zone ID with no ZoneLoad row makes getString throw, and the whole
						// method then returns null.
						zones_List.add(new Zone (id, cursor.getString(cursor.getColumnIndex("name"))));
					}
				}
			}
				break;
			default:
			{

				// We need the module ID and the zone ID
				final String[] columns = {"id", "associatedZone"};
				cursor = db.query("Module"
						,columns
						,"moduleType = " + moduleType
						,null
						,null
						,null
						,"1 ASC");

				List<Integer> zoneID_List = Constants.getIntegerList(cursor, 1, true); // True for a distinct list

				if (zoneID_List != null) {

					// Getting the zones names
					final String[] columns2 = {"name"};

					zones_List = new ArrayList<Zone>();

					// For each different zone ID, set the name
					for (int id : zoneID_List) {

						// The needed zones columns
						cursor.close();
						cursor = db.query("Zone"
								,columns2
								,"identifier = " + id
								,null
								,null
								,null
								,null);

						// Create a new zone for store the zone from the DB.
						// It should be one
						cursor.moveToFirst();
						// A zone ID with no Zone row makes getString throw, and the whole method
						// then returns null.
						zones_List.add(new Zone (id, cursor.getString(cursor.getColumnIndex("name"))));
					}
				}

				// zones_List stays null when no zone ID list was obtained
				return zones_List;
			}
			}

			// Only the CARGAS_CODE branch reaches this return.
			return zones_List;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}
	}

	/*
	 * Delete the modules of this zone and the favorites associated,
	 * reordering the remaining favorites.
	 * Delete also the program of this zone and its program days.
	 * Returns false if there was an error, true otherwise.
	 */
	@SuppressWarnings("resource")
	public boolean deleteZoneInDB (SQLiteDatabase db, int moduleType) {


		// Favorite slots run from 1 to 5. After this zone's rows are deleted, the remaining slots
		// are shifted down to close the gaps.
		Cursor cursor = null;

		try {
			String table = null;
			String where = null;

			if (moduleType == Constants.CARGAS_CODE) {

				table = "ModuleLoad";
				where = "associatedZone=" + code;
				db.delete(table, where, null); // Delete the modules
				table = "FavoritesLoad";
				db.delete(table, where, null); // Delete favorites
				// A gap at slot i is filled from the nearest non-empty slot among i+1 to i+4.
				// Every row in that slot moves, since one favorite may cover several zones.
				for (int i = 1; i <= 5; i++) {

					cursor = db.query(table,
							null,
							"favoriteNumber=" + i,
							null,
							null,
							null,
							null);

					if (!cursor.moveToFirst()) { // Does not have first element

						// Reordenar
						ContentValues cv = new ContentValues();
						cv.put("favoriteNumber", String.valueOf(i));

						if (db.update(
								table, 
								cv, 
								"favoriteNumber=" + (i + 1), 
								null) <= 0) {

							if (db.update(
									table, 
									cv, 
									"favoriteNumber=" + (i + 2), 
									null) <= 0) {

								if (db.update(
										table, 
										cv, 
										"favoriteNumber=" + (i + 3), 
										null) <= 0) {

									if (db.update(
											table, 
											cv, 
											"favoriteNumber=" + (i + 4), 
											null) <= 0) {

										// This is reached at slot 1 only when slots 1 to 5 are all
										// empty.
										if (i == 1) { // No more slots with values
											db.delete(table, null, null);
										}

									}
									else {
										i = 0;
									}
								}
								else {

									i = 0;
								}
							}
							else {
								// After a move, i is set to 0, so the loop restarts at slot 1. It
								// ends because each move lowers a slot number. For example, slots
								// {3,5}: 3 moves to 1, then 5 moves to 2, leaving {1,2}.
								i = 0;
							}

						}
						else { // Updated

							i = 0; 
						}
					}
					else {

						// A slot left with a single row no longer covers several zones, so its
						// multipleZones flag is cleared.
						if (cursor.getCount() == 1) { // Only one element

							// Then it no longer covers multiple zones
							ContentValues cv = new ContentValues();
							cv.put("multipleZones", 0); // False
							db.update(table, 
									cv, 
									"favoriteNumber=" + i, 
									null);
						}

					}
				}

				// IMPORTANT!!!! -- IF ERROR LOOK HERER -- Deleting also the program and program day

				// Get the ID of the program from this zone, then delete and
				// use the ID for delete the program day DB
				table = "ProgramLoad";
				where = "associatedZoneLoad=" + code;
				cursor = db.query(table,
						new String[]{"id"
						}, // Need the ID
						where, // Need the ID zone
						null,
						null,
						null,
						null);

				db.delete(table, where, null);

				if (cursor != null && cursor.moveToFirst()) {

					// Only the first returned program ID is used to delete program days.
					int programID = cursor.getInt(0); // The program ID

					// Delete the program day DB

					table = "ProgramLoadDayDB";
					where = "associatedProgramLoad=" + programID;
					db.delete(table, where, null);

				}
			}
			else {

				table = "Module";
				where = "associatedZone=" + code + " AND moduleType=" + moduleType;
				db.delete(table, where, null); // Delete the modules associated 
				table = "Favorites";
				db.delete(table, where, null); // Delete favorites associated 
				where = "moduleType=" + moduleType;

				// The same compaction runs for non-load favorites, limited to moduleType, but in a
				// single pass without restarting. For example, slots {2,4} become {1,2}.
				for (int i = 1; i <= 5; i++) {

					cursor = db.query(table,
							null,
							where + " AND favoriteNumber=" + i,
							null,
							null,
							null,
							null);

					if (!cursor.moveToFirst()) { // Does not have first element

						// Reordenar
						ContentValues cv = new ContentValues();
						cv.put("favoriteNumber", String.valueOf(i));

						if (db.update(
								table, 
								cv, 
								where + " AND favoriteNumber=" + (i + 1), 
								null) <= 0) {

							if (db.update(
									table, 
									cv, 
									where + " AND favoriteNumber=" + (i + 2), 
									null) <= 0) {

								if (db.update(
										table, 
										cv, 
										where + " AND favoriteNumber=" + (i + 3), 
										null) <= 0) {

									if (db.update(
											table, 
											cv, 
											where + " AND favoriteNumber=" + (i + 4), 
											null) <= 0) {

										if (i == 1) { // No more slots with values
											// Only this module type's favorites are deleted.
											db.delete(table, where, null); 
										}

									}

								}

							}
						}
					}
				}

				// IMPORTANT!!!! -- IF ERROR LOOK HERER -- Deleting also the program and program day

				// Get the ID of the program from this zone, then delete and
				// use the ID for delete the program day DB
				table = "Program";
				where = "associatedZone=" + code + " AND programType=" + moduleType;
				cursor = db.query(table,
						new String[]{"id"
						}, // Need the ID
						where, // Need the ID zone
						null,
						null,
						null,
						null);

				db.delete(table, where, null);

				if (cursor != null && cursor.moveToFirst()) {

					// Only the first returned program ID is used to delete program days.
					int programID = cursor.getInt(0); // The program ID

					// Delete the program day DB

					table = "ProgramDayDB";
					where = "associatedProgram=" + programID;
					db.delete(table, where, null);

				}			


			}

		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}

		return true;

	}

	/*
	 * Sets the text of the module type on the given TextView.
	 * Unknown module types leave the TextView untouched.
	 */
	public static void setModuleTypeString(int moduleType, TextView moduleTypeTV) {

		switch (moduleType) {

		case Constants.CARGAS_CODE:

			moduleTypeTV.setText(R.string.others);
			break;

		case Constants.CLIMATIZACION_CODE:
			moduleTypeTV.setText(R.string.temp);
			break;

		case Constants.ILUMINACION_CODE:
			moduleTypeTV.setText(R.string.ligths);
			break;

		case Constants.PERSIANAS_CODE:
			moduleTypeTV.setText(R.string.blinds);
			break;

		case Constants.ESCENAS_CODE:
			moduleTypeTV.setText(R.string.scenes_title);
			break;

		case Constants.CAMERA_CODE:
		// Cameras and the security module share one title.
		case Constants.SECURITY_CODE:
			moduleTypeTV.setText(R.string.security_title);
			break;

		}		

	}

	@Override
	public String toString() {
		// For example, code 3 with name "Hall" gives "3 - Hall", and a null name prints "3 -
		// null".
		return code + " - " + name; 
	}

}
