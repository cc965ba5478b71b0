/*
 * Holds one scene row (database id, general scene number capped at 10, type, name, favourite flag)
 * and maps a scene to its starting memory position. Sensor-type scenes use fixed 96-position
 * blocks from 1929 to 2793. Every other type falls through to general scene blocks that start at
 * 2889 and are indexed by the general scene number. getAllGeneralScenes builds Scene objects from
 * the Scene table. The static getFirstScenePosition gives the same position from a bare type and
 * number, without an instance.
 */
package com.talvanix.farhodomotica.utils.dbentities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvanix.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Scene implements Serializable {

	private static final long serialVersionUID = 5L;

	private long id; // ID de la BD
	/**
	 * Both constructors and setIdGeneralScene cap this at 10; values below 1 are kept as given.
	 */
	private int idGeneralScene; // Numero de la escena general
	private int type;
	private boolean isAssociated; // Si esta escena esta en el favorito
	private String name;


	public Scene (long id, int idGeneralScene, int type, String name) {

		this.id = id;

		if (idGeneralScene > 10) {
			this.idGeneralScene = 10;
		}
		else {
			this.idGeneralScene = idGeneralScene; 
		}

		this.type = type;
		this.name = name;
	}

	public Scene (long id, int idGeneralScene, int type, String name, boolean isAssociated) {

		this.id = id;

		if (idGeneralScene > 10) {
			this.idGeneralScene = 10;
		}
		else {
			this.idGeneralScene = idGeneralScene; 
		}

		this.type = type;
		this.name = name;
		this.isAssociated = isAssociated;
	}

	public int getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public int getIdGeneralScene() {
		return idGeneralScene;
	}

	public void setIdGeneralScene(int idGeneralScene) {
		if (idGeneralScene > 10) {
			this.idGeneralScene = 10;
		}
		else {
			this.idGeneralScene = idGeneralScene; 
		}	
	}

	public void setId(int id) {
		if (id > 10) {
			this.id = 10l;
		}
		this.id = id;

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

	public boolean isAssociated() {
		return isAssociated;
	}

	public void setAssociated(boolean isAssociated) {
		this.isAssociated = isAssociated;
	}


	/*
	 * Memory positions
	 * Each scene block takes 96 positions.
	 * Sensor types have fixed blocks, general scenes follow from 2889.
	 */
	public int getFirstScenePosition() {

		int position = 0;

		switch (this.type) {
		case Constants.PRESENCIA_CODE:
			position = 1929;
			break;
		case Constants.INUNDACION_CODE:
			position = 2025;
			break;
		case Constants.INCENDIO_CODE:
			position = 2121;
			break;
		case Constants.GAS_CODE:
			position = 2217;
			break;
		case Constants.GENERIC1:
			position = 2313;
			break;
		case Constants.GENERIC2:
			position = 2409;
			break;
		case Constants.GENERIC3:
			position = 2505;
			break;
		case Constants.GENERIC4:
			position = 2601;
			break;
		case Constants.GENERIC5:
			position = 2697;
			break;
		case Constants.GENERIC6:
			position = 2793;
			break;
		// Example: general scene 3 gives (3-1)*96 + 2889 = 3081, and the cap at 10 puts the
		// highest start at 9*96 + 2889 = 3753. Scene 1 starts at 2889, right after the last sensor
		// block (2793 + 96).
		default:
			// General scenes
			position = ((this.idGeneralScene-1)*96) + 2889;
		break;
		}


		return position;
	}

	// Retorna las escenas generales
	// Si hubo una excepcion devuelve un listado vacio
	public static List<Scene> getAllGeneralScenes(SQLiteDatabase db) {

		final String table = "Scene";
		final String where = "sceneType=0"; // General Scene
		final String[] columns = {"identifierGeneralScene","name"};
		List<Scene> sceneList = new ArrayList<Scene>(); 
		Cursor cursor = null;

		try {

			// "1 ASC" sorts by the first selected column, so scenes come back in general scene
			// number order.
			cursor=db.query(table,columns,where,null,null,null,"1 ASC");

			if (cursor != null && cursor.moveToFirst()) {

				do {

					// Only the number and name are read; id and type are set to 0, and the
					// constructor still clamps the number to 10.
					Scene sce = new Scene (0, cursor.getInt(0), 0, cursor.getString(1));
					sceneList.add(sce);
				}while(cursor.moveToNext());

			}

		} catch (Exception e) {
			Log.e("Scene", "Excepcion en getAllGeneralScenes(): " + e.getMessage());
			// Any failure, even partway through the rows, empties the list, so callers get either
			// every row or none.
			sceneList.removeAll(sceneList); // Limpiamos en caso de excepcion.
		} finally {
			// Runs on success and failure alike, so the cursor is closed even when the query or a
			// read throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}        
		}


		return sceneList;
	}

	// Same as getFirstScenePosition() for a given type and general scene number
	public static int getFirstScenePosition (int type, int idGeneral) {

		int position = 0;

		switch (type) {
		case Constants.PRESENCIA_CODE:
			position = 1929;
			break;
		case Constants.INUNDACION_CODE:
			position = 2025;
			break;
		case Constants.INCENDIO_CODE:
			position = 2121;
			break;
		case Constants.GAS_CODE:
			position = 2217;
			break;
		case Constants.GENERIC1:
			position = 2313;
			break;
		case Constants.GENERIC2:
			position = 2409;
			break;
		case Constants.GENERIC3:
			position = 2505;
			break;
		case Constants.GENERIC4:
			position = 2601;
			break;
		case Constants.GENERIC5:
			position = 2697;
			break;
		case Constants.GENERIC6:
			position = 2793;
			break;
		default:
			// Unlike the instance method, idGeneral is not clamped here, so 11 yields 10*96 + 2889
			// = 3849.
			position = ((idGeneral - 1) * 96) + 2889;
		break;
		}

		return position;
	}


}
