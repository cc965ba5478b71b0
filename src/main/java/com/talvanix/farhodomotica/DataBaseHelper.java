/*
 * Stores the app's data in one SQLite file: the nested OpenHelper creates the tables on first open
 * and migrates older schema versions, and the outer class keeps one writable handle, opened in the
 * constructor, that every query, insert, update and delete shares. Readers turn cursor rows into
 * entity objects. Several readers also delete rows they find inconsistent: cameras whose zone is
 * unknown, scene items whose zone has no modules left, and camera programs without days.
 * CameraEmail and CameraProgram rows are keyed by the camera's IP text, while CameraProgramDay
 * rows point to a program id. Most failures are printed and mapped to an empty, null, -1 or
 * default result, which differs from method to method.
 */
package com.talvanix.farhodomotica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.talvanix.farhodomotica.camera.CameraProgram;
import com.talvanix.farhodomotica.camera.CameraProgramDay;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.CameraEmail;
import com.talvanix.farhodomotica.utils.dbentities.General;
import com.talvanix.farhodomotica.utils.dbentities.RejectedCamera;
import com.talvanix.farhodomotica.utils.dbentities.SceneItem;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataBaseHelper {
	private String LOG_TAG = "DataBaseHelper";

	//A SQLite supports the following types: NULL, INTEGER, REAL, TEXT, and BLOB
	/*
	 * 
	 * SQLiteDataBase API
	 * 
	 * delete(String table,String whereClause,String[] whereArgs)
	 * insert(String table,String nullColumnHack,ContentValues values)
	 * query(String table,String[]columns,String selection,String[]selectionArgs,String groupBy,String having,String orderBy)
	 * Cursor ( setPosition(int pos), moveToFirst, moveToLast, moveToNext, moveToPrevious, where: int(-1) before first) 
	 * update(String table,ContentValues values, String whereClause,String[] whereArgs)
	 * 
	 */

	private static final String DATABASE_NAME = "nexho.db";
	/**
	 * Passed to SQLiteOpenHelper. When the stored file has a lower version, onUpgrade runs with
	 * that old number, so raising this value needs a matching case there. Version 4 is reached
	 * from 1, 2 or 3 through the cases in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 4;

	private Context context;
	/**
	 * The single writable handle opened in the constructor. Every data method works through it,
	 * and close() releases it.
	 */
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	/**
	 * Owns creation and migration. Its getWritableDatabase runs onCreate or onUpgrade when needed,
	 * before it returns the open database.
	 */
	private OpenHelper OHelper = null;
	
	/**
	 * Opens the database right away, so creating or upgrading the schema happens here, on the
	 * calling thread. A failure to open reaches the caller as an exception from
	 * getWritableDatabase.
	 */
	public DataBaseHelper(Context context) {
		this.context = context;
		OHelper = new OpenHelper(this.context);
		//**** Hay que cerrar la DB con la funcion close() ****
		db = OHelper.getWritableDatabase();
	}
	
	/**
	 * While the database stays open, SQLiteOpenHelper hands back the same cached instance, so this
	 * normally returns the handle already held in db. Closing what it returns therefore also
	 * closes the handle this object uses.
	 */
	public SQLiteDatabase getDb(){
		/** Hay que cerrar la DB con la funcion close() **/
		return OHelper.getWritableDatabase();
	}
	
	public long insert(String name) {
		this.insertStmt.bindString(1, name);
		return this.insertStmt.executeInsert();
	}
	
	/**
	 * With a zone, a row must match both the IP and the zone. With null, any row with that IP
	 * counts, whatever its zone. Only the presence of a first row matters. If the query throws,
	 * the answer is true, so callers act as if the camera were already stored.
	 */
	public boolean cameraExists(String ipAddress, Integer associatedZone){
		boolean exists = false;
		Cursor cursor = null;
		final String table = "Camera";
		final String query;
		final String[] args;
		if (associatedZone != null){
			query = "ipAddress=? AND associatedZone=?";
			// The zone code is bound as text. Because the column has INTEGER affinity, SQLite
			// converts the text before comparing, so "3" matches a stored 3. The same holds for
			// every String.valueOf argument in this class.
			args = new String[]{ipAddress, String.valueOf(associatedZone)};
		}else{
			query = "ipAddress=?";
			args = new String[]{ipAddress};
		}
		
		try{
			cursor = db.query(table, null, query, args, null, null, null);
			if (cursor == null){
				return false;
			}else if (cursor.moveToFirst() == true){ // Address exists in DB
				return true;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return true;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return exists;
	}
	
	/**
	 * Follows the same pattern as cameraExists, but on RejectedCamera and matching by IP only. A
	 * failing query also answers true here, so the address is treated as rejected.
	 */
	public boolean cameraIsRejected(String ipAddress){
		boolean isRejected = false;
		Cursor cursor = null;
		final String table = "RejectedCamera";
		final String query = "ipAddress=?";
		final String[] args = new String[]{ipAddress};
		
		try{
			cursor = db.query(table, null, query, args, null, null, null);
			if (cursor == null){
				return false;
			}else if (cursor.moveToFirst() == true){ // Address exists in DB
				return true;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			return true;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return isRejected;
	}
	
	/**
	 * Empties every table OpenHelper creates except NotifDB, all in one transaction. If any delete
	 * throws, setTransactionSuccessful is skipped and endTransaction rolls back the deletes
	 * already done. The tables are therefore either all emptied or left as they were. The
	 * exception itself is only printed.
	 */
	public void cleanDatabase(){
		db.beginTransaction();
		
		try{
			db.delete("Camera", null, null);
			db.delete("CameraEmail", null, null);
			db.delete("CameraProgram", null, null);
			db.delete("CameraProgramDay", null, null);
			db.delete("Favorites", null, null);
			db.delete("FavoritesLoad", null, null);
			db.delete("General", null, null);
			db.delete("LastProgramBlock", null, null);
			db.delete("Module", null, null);
			db.delete("ModuleLoad", null, null);
			db.delete("Program", null, null);
			db.delete("ProgramDayDB", null, null);
			db.delete("ProgramLoad", null, null);
			db.delete("ProgramLoadDayDB", null, null);
			db.delete("RejectedCamera", null, null);
			db.delete("Scene", null, null);
			db.delete("SceneItem", null, null);
			db.delete("SceneItemLoad", null, null);
			db.delete("SecurityModule", null, null);
			db.delete("Zone", null, null);
			db.delete("ZoneLoad", null, null);
			
			db.setTransactionSuccessful();
			
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Removes only the row for this IP in this zone, because the same IP can be stored once per
	 * zone. The camera's zone must be non-null, or getCode() throws before anything is deleted.
	 * Returns the number of rows removed.
	 */
	public long delete(Camera cam){
		final String whereClause = "ipAddress=?  AND associatedZone=?";
		final String[] whereArgs = new String[]{cam.getIpAddress(),  "" + cam.getAssociatedZone().getCode()};
		long result = db.delete("Camera", whereClause, whereArgs);
		return result;
	}
	
	/**
	 * Unlike delete(Camera), this removes the IP from every zone it is stored in.
	 */
	public long deleteCamera(String ip){
		final String where = "ipAddress=?";
		final String[] whereArgs = new String[]{ip};
		long result = db.delete("Camera", where, whereArgs);
		return result;
	}
	
	/**
	 * The argument is matched against associatedCamera, which the readers fill with the camera IP.
	 * A null argument becomes the text "null" through the concatenation.
	 */
	public long deleteCameraEmails(String cameraId){
		final String where = "associatedCamera=?";
		final String[] whereArgs = new String[]{cameraId + ""};
		long result = db.delete("CameraEmail", where, whereArgs);
		return result;
	}
	
	/**
	 * Removes every program row for that camera. The CameraProgramDay rows of those programs are
	 * not touched and have to be removed separately with deleteCameraProgramDays.
	 */
	public long deleteCameraProgram(String cameraId){
		final String where = "associatedCamera=?";
		final String[] whereArgs = new String[]{cameraId};
		long result = db.delete("CameraProgram", where, whereArgs);
		return result;
	}
	
	/**
	 * Matches one day of one program. The day is compared with the dayOfWeek value that
	 * insert(CameraProgramDay) stored from pd.day.
	 */
	public long deleteCameraProgramDay(long cameraProgramId, int day){
		final String delQuery = "associatedProgram=? AND dayOfWeek=?";
		final String[] delArgs = new String[]{cameraProgramId + "", day + ""};
		return db.delete("CameraProgramDay", delQuery, delArgs);
	}
	
	public long deleteCameraProgramDays(long cameraProgramId){
		final String delQuery = "associatedProgram=?";
		final String[] delArgs = new String[]{cameraProgramId + ""};
		return db.delete("CameraProgramDay", delQuery, delArgs);
	}

	
	public long deleteRejectedCamera(long rejectedCameraId){
		final String where = "id=?";
		final String[] whereArgs = new String[]{String.valueOf(rejectedCameraId)};
		return db.delete("RejectedCamera", where, whereArgs);
	}
	
	/**
	 * Called by getSceneItemsAndItemsLoads to drop items while it is still iterating over them.
	 */
	public long deleteSceneItem(long sceneItemId){
		final String where = "id=?";
		final String[] whereArgs = new String[]{String.valueOf(sceneItemId)};
		return db.delete("SceneItem", where, whereArgs);
	}
	
	/**
	 * The load counterpart of deleteSceneItem, also called from getSceneItemsAndItemsLoads during
	 * iteration.
	 */
	public long deleteSceneItemLoad(long sceneItemLoadId){
		final String where = "id=?";
		final String[] whereArgs = new String[]{String.valueOf(sceneItemLoadId)};
		return db.delete("SceneItemLoad", where, whereArgs);
	}
	
	/**
	 * Deletes every row of the named table. The name is used as given, so it has to be one of the
	 * tables OpenHelper creates, or SQLite throws. Returns the number of rows removed.
	 */
	public long deleteTable(String table){
		return db.delete(table, null, null);
	}
	
	/**
	 * Builds a Camera for each row whose zone getZoneById can resolve. A row pointing to an
	 * unknown zone is logged and deleted while the cursor is still open, so the table is pruned as
	 * a side effect of reading. If anything throws, the partial list is discarded and an empty one
	 * is returned.
	 */
	public List<Camera> getAllCameras(){
		Cursor cursor = null;
		final String table = "Camera";
		final String[] columns = new String[]{"id", "alarmActivated", "deviceId", "ipAddress", "isValidated", "name", "pwd", "port", "systemFirmware", "webVersion", "associatedZone"};
		List<Camera> cameras = new ArrayList<Camera>();

		// Columns positions. The order is important
		//0- id
		//1- alarmActivated
		//2- deviceId
		//3- ipAddress
		//4- isValidated
		//5- name
		//6- pwd
		//7- port
		//8- systemFirmware
		//9- webVersion
		//10- associatedZone

		try{
			// The "1" in ORDER BY refers to the first requested column, id, so cameras come back
			// in ascending id order.
			cursor = db.query(table, columns, null, null, null, null, "1 ASC");
			if (cursor == null){
				return cameras;
			}else if (cursor.moveToFirst() == true){
				do {
					int zoneId = cursor.getInt(cursor.getColumnIndex("associatedZone")); // Using column names here to avoid problems if new column are inserted in db->inserted in tables and inserted
					// The lookup passes 232 as the module type. getZoneById compares that value
					// with Constants.CARGAS_CODE to choose between ZoneLoad and Zone.
					Zone z = getZoneById(232, zoneId);
					if (z != null){
						// Using column numeric positions here for a better performance
						long cameraId = cursor.getLong(0);
						int alarmActivated = cursor.getInt(1);
						String deviceId = cursor.getString(2);
						String ipAddress = cursor.getString(3);
						int isValidated = cursor.getInt(4);
						String name = cursor.getString(5);
						String pwd = cursor.getString(6);
						int port = cursor.getInt(7);
						String systemFirmware = cursor.getString(8);
						String webVersion = cursor.getString(9);
						cameras.add(new Camera(cameraId, deviceId, ipAddress, isValidated, name, pwd, port, alarmActivated, systemFirmware, webVersion, z));
					}else{
						Log.e(LOG_TAG, "ID de la zona no válido: " + zoneId);
						
						Log.e(LOG_TAG, "La cámara " + cursor.getString(3) + ":" + cursor.getInt(7) + " se va a eliminar de la db");
						db.delete("Camera", "id=?", new String[]{cursor.getString(0)}); // solo esta fila: la IP puede estar en otras zonas
					}
				} while(cursor.moveToNext() == true);			
			}	
		}catch (Exception e){
			e.printStackTrace();
			cameras = new ArrayList<Camera>();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return cameras;
	}
	
	/**
	 * Same flow as getAllCameras without any zone check. Every row becomes a RejectedCamera,
	 * ordered by id, and an exception yields an empty list.
	 */
	public List<RejectedCamera> getAllRejectedCameras(){
		Cursor cursor = null;
		final String table = "RejectedCamera";
		final String[] columns = new String[]{"id", "deviceId", "ipAddress", "port", "systemFirmware", "webVersion"};
		List<RejectedCamera> cameras = new ArrayList<RejectedCamera>();

		// Columns positions. The order is important
		//0- id
		//1- deviceId
		//2- ipAddress
		//3- port
		//4- systemFirmware
		//5- webVersion

		try{
			cursor = db.query(table, columns, null, null, null, null, "1 ASC");
			if (cursor == null){
				return cameras;
			}else if (cursor.moveToFirst() == true){
				do {	
					long rejectedCameraId = cursor.getLong(0);
					String deviceId = cursor.getString(1);
					String ipAddress = cursor.getString(2);
					int port = cursor.getInt(3);
					String systemFirmware = cursor.getString(4);
					String webVersion = cursor.getString(5);
					cameras.add(new RejectedCamera(rejectedCameraId, deviceId, ipAddress, port, systemFirmware, webVersion));
				} while(cursor.moveToNext() == true);			
			}	
		}catch (Exception e){
			e.printStackTrace();
			cameras = new ArrayList<RejectedCamera>();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return cameras;
	}
	
	/**
	 * Reads only the first row NotifDB returns. An empty table and a failed read both give "", so
	 * callers can't tell those two cases apart.
	 */
	public String getLastTokenRegistered() {
		Cursor cursor = null;
		String token = "";
		String[] column = new String[] { "tokenInServer" };

		try {
			/** Simple table query, this query retrieve all the rows from the table **/
			cursor = db.query("NotifDB", column, null, null, null, null, null);

			/** The table has no rows **/
			if (cursor.moveToFirst() == false) {
				return token;
			}

			/** The only requested column is the token **/
			token = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return token;
	}
	
	/**
	 * -1 means NotifDB has no row or the read failed. Any stored state is returned as is,
	 * including the column default of 0.
	 */
	public int getNotificationStatus() {
		Cursor cursor = null;
		int status = -1;
		String[] column = new String[] { "notifState" };

		try {
			/** Simple table query, this query retrieve all the rows from the table **/
			cursor = db.query("NotifDB", column, null, null, null, null, null);

			/** The table has no rows **/
			if (cursor.moveToFirst() == false) {
				return status;
			}

			/** The only requested column is the notification state **/
			status = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return status;
	}
	
	//Update the registered token In SQLITE
	public void updateTokenRegistered(String tokenVal) {
		db.execSQL("UPDATE NotifDB SET tokenInServer = ?", new Object[]{tokenVal});
	}
	
	//Update notifications ON/OFF state In SQLITE
	public void updateNotificationsState(int notifStateVal) {
		// The int is inlined into the SQL text; for example, 1 gives "UPDATE NotifDB SET
		// notifState = 1". Like the token update, it changes every row, and none when the table is
		// empty.
		db.execSQL("UPDATE NotifDB SET notifState = " +notifStateVal);
	}
	
	/**
	 * Takes mainUrl from the first General row. Returns "" when the table is empty or the query
	 * fails.
	 */
	public String getNexhoNTIpAddress(){
		String ipAddress = "";
		Cursor cursor = null;
		String table = "General";
		String column[] = new String[]{"mainUrl"};
		
		try{
			cursor = db.query(table, column, null, null, null, null, null);
			if (cursor.moveToFirst() == false)
			{
				return ipAddress;
			}
			ipAddress = cursor.getString(0);
			
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return ipAddress;
	}
	
	/**
	 * Returns null in three cases: no row has that id, the row's zone id can't be resolved by
	 * getZoneById, or an exception occurs. Unlike getAllCameras, a row with an unknown zone is
	 * only logged here, not deleted.
	 */
	public Camera getCamera(long id){
		Cursor cursor = null;
		final String table = "Camera";
		final String where = "id=?";
		final String[] whereArgs = new String[]{String.valueOf(id)};
		final String[] columns = new String[]{"id", "alarmActivated", "deviceId", "ipAddress", "isValidated", "name", "pwd", "port", "systemFirmware", "webVersion", "associatedZone"};
		Camera camera = null;

		// Columns positions. The order is important
		//0- id
		//1- alarmActivated
		//2- deviceId
		//3- ipAddress
		//4- isValidated
		//5- name
		//6- pwd
		//7- port
		//8- systemFirmware
		//9- webVersion
		//10- associatedZone

		try{
			cursor = db.query(table, columns, where, whereArgs, null, null, "1 ASC");
			if (cursor == null){
				return camera;
			}else if (cursor.moveToFirst()){
				int zoneId = cursor.getInt(cursor.getColumnIndex("associatedZone")); // Using column names here to avoid problems if new column are inserted in db->inserted in tables and inserted
				Zone z = getZoneById(232, zoneId);
				if (z != null){
					// Using column numeric positions here for a better performance
					int alarmActivated = cursor.getInt(1);
					String deviceId = cursor.getString(2);
					String ipAddress = cursor.getString(3);
					int isValidated = cursor.getInt(4);
					String name = cursor.getString(5);
					String pwd = cursor.getString(6);
					int port = cursor.getInt(7);
					String systemFirmware = cursor.getString(8);
					String webVersion = cursor.getString(9);
					// The id argument is used instead of reading column 0, because the WHERE
					// clause makes them equal.
					camera = new Camera(id, deviceId, ipAddress, isValidated, name, pwd, port, alarmActivated, systemFirmware, webVersion, z);
				}else{
					Log.e(LOG_TAG, "ID de la zona no válido: " + zoneId);
					camera = null;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			camera = null;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return camera;
	}
	
	/**
	 * Lists the cameras stored for one zone, ordered by id. The zone is resolved again for every
	 * row, and since it is always the same zone, either all rows are kept or all are skipped and
	 * logged. An exception gives null here, not the empty list getAllCameras returns.
	 */
	public List<Camera> getCameraByZone(int zoneId){
		Cursor cursor = null;
		final String table = "Camera";
		final String[] columns = new String[]{"id", "alarmActivated", "deviceId", "ipAddress", "isValidated", "name", "pwd", "port", "systemFirmware", "webVersion", "associatedZone"};
		final String where = "associatedZone=?";
		final String[] whereArgs = new String[]{String.valueOf(zoneId)};
		List<Camera> camList = new ArrayList<Camera>();

		// Columns positions. The order is important
		//0- id
		//1- alarmActivated
		//2- deviceId
		//3- ipAddress
		//4- isValidated
		//5- name
		//6- pwd
		//7- port
		//8- systemFirmware
		//9- webVersion
		//10- associatedZone

		try{
			cursor = db.query(table, columns, where, whereArgs, null, null, "1 ASC");
			if (cursor == null){
				return camList;
			}else if (cursor.moveToFirst() == true){
				do {
					Zone z = getZoneById(232, zoneId);
					if (z != null){
						// Using column numeric positions here for a better performance
						long cameraId = cursor.getLong(0);
						int alarmActivated = cursor.getInt(1);
						String deviceId = cursor.getString(2);
						String ipAddress = cursor.getString(3);
						int isValidated = cursor.getInt(4);
						String name = cursor.getString(5);
						String pwd = cursor.getString(6);
						int port = cursor.getInt(7);
						String systemFirmware = cursor.getString(8);
						String webVersion = cursor.getString(9);
						camList.add(new Camera(cameraId, deviceId, ipAddress, isValidated, name, pwd, port, alarmActivated, systemFirmware, webVersion, z));
					}else{
						Log.e(LOG_TAG, "ID de la zona no válido: " + zoneId);
					}
				} while(cursor.moveToNext() == true);			
			}
		}catch (Exception e){
			e.printStackTrace();
			camList = null;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return camList;
	}
	
	/**
	 * Emails are keyed by the camera IP in associatedCamera. A type 1 row is built with its type
	 * and password; any other type uses the short constructor, which receives neither. No rows
	 * gives an empty list, and an exception gives null.
	 */
	public List<CameraEmail> getCameraEmails(String cameraIp){
		List<CameraEmail> emails = new ArrayList<CameraEmail>();
		final String table = "CameraEmail";
		final String where = "associatedCamera=?";
		final String[] whereArgs = new String[]{cameraIp};
		Cursor cursor = null;
		try{
			cursor = db.query(table, null, where, whereArgs, null, null, "1 ASC");
			if (cursor == null){
				return emails;
			}
			if (cursor.moveToFirst() == false)
			{
				return emails;
			}
			do {
				// The query asks for all columns, so each value is located by name rather than by
				// position. That keeps the read independent of the table's column order.
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				String email = cursor.getString(cursor.getColumnIndex("email"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String password = cursor.getString(cursor.getColumnIndex("password"));
				/*
				 * 0- id
				 * 1- email
				 * 2- associatedCamera
				 * 3- type
				 * 4- password
				 */
				CameraEmail camEmail;
				switch (type){
				case 1:
					camEmail = new CameraEmail(id, email, cameraIp, type, password);
					break;
				default:
					camEmail = new CameraEmail(id, email, cameraIp);
					break;
				}
				emails.add(camEmail);
			} while (cursor.moveToNext() == true);
		}catch (Exception e){
			e.printStackTrace();
			emails = null;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return emails;
	}
	
	/**
	 * Loads every day of the program and returns the first one whose day equals the argument.
	 * Returns null when nothing matches, which includes days whose rows getCameraProgramDays
	 * skipped because of a negative dayOfWeek or block1Command.
	 */
	public CameraProgramDay getCameraProgramDay(long associatedProgram, int day){
		List<CameraProgramDay> days = getCameraProgramDays(associatedProgram);
		if (days != null){
			Iterator<CameraProgramDay> itr = days.iterator();
			CameraProgramDay tempDay;
			while (itr.hasNext() == true){
				tempDay = itr.next();
				if (tempDay.day == day){
					return tempDay;
				}
			}
		}
		return null;
	}	
	
	/**
	 * Rebuilds each CameraProgramDay row into up to six blocks. A negative command marks the end
	 * of the used blocks: reading stops there and the day is added with only the blocks read so
	 * far. For example, block1Command 3 followed by block2Command -1 gives a day with only block 1
	 * filled in from the row. Rows with a negative dayOfWeek or block1Command are left out
	 * entirely. Inside the do-while, continue jumps to the moveToNext() test, so the next row is
	 * still read.
	 */
	public List<CameraProgramDay> getCameraProgramDays(long associatedProgram){
		final String table = "CameraProgramDay";
		final String[] columns = new String[]{"block1Command", "block1Init", "block1Finish"
				, "block2Command", "block2Init", "block2Finish"
				, "block3Command", "block3Init", "block3Finish"
				, "block4Command", "block4Init", "block4Finish"
				, "block5Command", "block5Init", "block5Finish"
				, "block6Command", "block6Init", "block6Finish"
				, "dayOfWeek"};
		// associatedProgram is a long, so inlining it adds only digits, for example
		// "associatedProgram=12".
		final String where = "associatedProgram=" + associatedProgram;
		List<CameraProgramDay> programDayList = new ArrayList<CameraProgramDay>();

		// Columns positions. The order is important
		//0- block1Command
		//1- block1Init
		//2- block1Finish
		//3- block2Command
		//4- block2Init
		//5- block2Finish
		//6- block3Command
		//7- block3Init
		//8- block3Finish
		//9- block4Command
		//10- block4Init
		//11- block4Finish
		//12- block5Command
		//13- block5Init
		//14- block5Finish
		//15- block6Command
		//16- block6Init
		//17- block6Finish
		//18- dayOfWeek

		Cursor cursor = null;
		try{
			// ORDER BY 1 sorts on the first requested column, block1Command, not on the day.
			cursor = db.query(table, columns, where, null, null, null, "1 ASC");
			int value;

			if (cursor == null){
				return programDayList;
			}else if (cursor.moveToFirst() == true){
				do {

					CameraProgramDay pd = new CameraProgramDay();
					pd.associatedProgram = associatedProgram;

					value = cursor.getInt(18); // Using column numeric positions here for a better performance
					if (value < 0) {
						continue;
					}
					pd.day = value;

					// Programming Block 1
					value = cursor.getInt(0);
					if (value < 0){
						continue;
					}
					pd.block1Command = value;
					pd.block1Init = cursor.getInt(1);
					pd.block1Finish = cursor.getInt(2);

					// Programming Block 2
					value = cursor.getInt(3);
					if (value < 0){
						programDayList.add(pd);
						continue;
					}
					pd.block2Command = value;
					pd.block2Init = cursor.getInt(4);
					pd.block2Finish = cursor.getInt(5);

					// Programming Block 3
					value = cursor.getInt(6);
					if (value < 0){
						programDayList.add(pd);
						continue;
					}
					pd.block3Command = value;
					pd.block3Init = cursor.getInt(7);
					pd.block3Finish = cursor.getInt(8);

					// Programming Block 4
					value = cursor.getInt(9);
					if (value < 0){
						programDayList.add(pd);
						continue;
					}
					pd.block4Command = value;
					pd.block4Init = cursor.getInt(10);
					pd.block4Finish = cursor.getInt(11);

					// Programming Block 5
					value = cursor.getInt(12);
					if (value < 0){
						programDayList.add(pd);
						continue;
					}
					pd.block5Command = value;
					pd.block5Init = cursor.getInt(13);
					pd.block5Finish = cursor.getInt(14);

					// Programming Block 6
					value = cursor.getInt(15);
					if (value < 0){
						programDayList.add(pd);
						continue;
					}
					pd.block6Command = value;
					pd.block6Init = cursor.getInt(16);
					pd.block6Finish = cursor.getInt(17);

					programDayList.add(pd);

				} while(cursor.moveToNext() == true);			
			}	
		}catch (Exception e){
			Log.e("ProgramDay", "Excepcion en getProgramDays(): " + e.getMessage());
			// On an exception, the days collected so far are removed, so the caller gets an empty
			// list rather than part of the week.
			programDayList.removeAll(programDayList);
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return programDayList;
	}
	
	/**
	 * Maps the first General row into a General object, reading each column by name. Because the
	 * query asks for all columns, ORDER BY 1 sorts on id, so this is the lowest id. Returns null
	 * when the table is empty or any read throws.
	 */
	public General getGeneral(){
		Cursor cursor = null;
		General general = null;
		String table = "General";

		try {
			cursor = db.query(table, null, null, null, null, null, "1 ASC");

			if (cursor == null) {
				return general;
			}else if (cursor.moveToFirst() == true){
					general = new General();
					general.setId(cursor.getLong(cursor.getColumnIndex("id")));
					general.setInstalationDate(cursor.getString(cursor.getColumnIndex("instalationDate")));
					general.setInstalationIdA(cursor.getInt(cursor.getColumnIndex("instalationIdA")));
					general.setInstalationIdB(cursor.getInt(cursor.getColumnIndex("instalationIdB")));
					general.setInstalationIdU(cursor.getInt(cursor.getColumnIndex("instalationIdU")));
					general.setInstalationPassword(cursor.getString(cursor.getColumnIndex("instalationPassword")));
					general.setMainPort(cursor.getInt(cursor.getColumnIndex("mainPort")));
					general.setMainUrl(cursor.getString(cursor.getColumnIndex("mainUrl")));
					general.setProgramsCargasSyncId(cursor.getInt(cursor.getColumnIndex("programsCargasSyncId")));
					general.setProgramsClimaSyncId(cursor.getInt(cursor.getColumnIndex("programsClimaSyncId")));
					general.setProgramsLucesSyncId(cursor.getInt(cursor.getColumnIndex("programsLucesSyncId")));
					general.setProgramsPersianasSyncId(cursor.getInt(cursor.getColumnIndex("programsPersianasSyncId")));
					general.setPushNotificationsActive(cursor.getInt(cursor.getColumnIndex("pushNotificationsActive")));
					general.setRequestPasswdInConfiguration(cursor.getInt(cursor.getColumnIndex("requestPasswdInConfiguration")));
					general.setRequestPasswdInModuleConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInModuleConf")));
					general.setRequestPasswdInSceneConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInSceneConf")));
					general.setRequestPasswdInSecurityActivation(cursor.getInt(cursor.getColumnIndex("requestPasswdInSecurityActivation")));
					general.setRequestPasswdInSensorConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInSensorConf")));
					general.setSmsNotificationsActive(cursor.getInt(cursor.getColumnIndex("smsNotificationsActive")));
					general.setSynchronizationId(cursor.getInt(cursor.getColumnIndex("synchronizationId")));
					if (cursor.getColumnIndex("storedToken") >= 0) // no column in General's schema
						general.setStoredToken(cursor.getString(cursor.getColumnIndex("storedToken")));
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "getGeneral()", e);
			general = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return general;
	}
	
	/**
	 * Combines mainUrl and mainPort from the first General row. new InetSocketAddress(String, int)
	 * tries to resolve the host name, which may wait on a name lookup. It throws
	 * IllegalArgumentException for a null host or a port outside 0 to 65535. Such a failure is
	 * printed and null is returned, the same result as an empty table.
	 */
	public InetSocketAddress getNexhoNTlocalAddress(){
		String ip = "";
		int port = -1;
		final String[] columns = new String[]{"mainUrl", "mainPort"};
		final String table = "General";
		Cursor cursor = null;

		try{
			cursor = db.query(table, columns, null, null, null, null, null);
			if (cursor.moveToFirst() == false)
			{
				return null;
			}
			ip = cursor.getString(0);
			port = cursor.getInt(1);
			return new InetSocketAddress(ip, port);
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Works in two steps: find the camera's program by IP, then read the dayOfWeek values of its
	 * CameraProgramDay rows in ascending order. A camera without a program yields an empty list,
	 * and an exception yields null. If the program exists but the day list is null or empty, the
	 * program row is deleted as inconsistent, and that null or empty list is still returned.
	 */
	public List<Integer> getProgrammedDaysForCamera(Camera c){
		String table = "CameraProgram";
		String where = "associatedCamera=?";
		String[] whereArgs = new String[]{c.getIpAddress()};
		String[] columns;
		List<Integer> integerList = null;
		Cursor cursor = null;
		
		try{
			// 1. Recuperar el ID del programa
			columns = new String[]{"id"};
			cursor = db.query(table, columns, where, whereArgs, null, null, null);
			if (cursor == null){
				return new ArrayList<Integer>();
			}else if (cursor.moveToFirst() == false){
				return new ArrayList<Integer>();
			}
			
			// Only the first program row the query returns is used, even if the camera has
			// several.
			int programID = cursor.getInt(0);
			
			// 2. Iterar por los CameraProgramDays para obtener los dias en los que el programa se ejecuta
			
			table = "CameraProgramDay";
			where = "associatedProgram=" + programID;
			String[] columns_day = new String[] { "dayOfWeek" };
			cursor = db.query(table, columns_day, where, null, null, null, "1 ASC");
			
			// Column 0 of this second query is dayOfWeek. Constants.getIntegerList builds the list
			// from that cursor.
			integerList = Constants.getIntegerList(cursor, 0, true);
			if (integerList == null || integerList.isEmpty() == true){
				Log.w(LOG_TAG, "Incongruencia en la DB. Hay que borrar el programa");
				where = "id = " + programID;
				db.delete("CameraProgram", where, null);
			}
			
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return integerList;
	}
	
	/**
	 * Returns the program for a camera IP. When several exist, the lowest id wins, because ORDER
	 * BY 1 sorts on id. Returns null when none exists or the query throws. The stored integer
	 * status is converted with CameraProgram.parseStatus.
	 */
	public CameraProgram getCameraProgram(String ip){
		String table = "CameraProgram";
		String where = "associatedCamera=?";
		String[] whereArgs = new String[]{ip};
		String[] columns;
		Cursor cursor = null;
		
		try{
			// El programa de una camara deberia ser unico 
			columns = new String[]{"id", "status"};
			cursor = db.query(table, columns, where, whereArgs, null, null, "1 ASC");
			if (cursor.moveToFirst() == false)
			{
				return null;
			}
						
			int id = cursor.getInt(0);
			int status = cursor.getInt(1);
			return new CameraProgram(id, CameraProgram.parseStatus(status), ip);
			
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return null;		
	}
	
	/**
	 * Turns every SecurityModule row into a Sensor, looking up each zone name through
	 * Zone.getZoneName with 2111 as the module type. An empty table gives null rather than an
	 * empty list, unlike getSensors(int, int), and an exception also gives null.
	 */
	public List<Sensor> getSensors(){
		final String table = "SecurityModule";
		List<Sensor> sensorList = new ArrayList<Sensor>();
		Cursor cursor = null;
		final String[] columns;
		int modType, state, zoneID;
		String name;
		
		try{
			columns = new String[]{"moduleType", "name", "state", "associatedZone"};
			// Columns positions. The order is important
			//0- moduleType
			//1- name
			//2- state
			//3- associatedZone
			
			cursor = db.query(table, columns, null, null, null, null, null);
			if (cursor.moveToFirst() == false)
			{
				return null;
			}
			
			Sensor s;
			Zone z;
			do {
				// Using column numeric positions here for a better performance
				modType = cursor.getInt(0);
				name = cursor.getString(1);
				state = cursor.getInt(2);
				zoneID = cursor.getInt(3);
				z = new Zone(zoneID, Zone.getZoneName(db, 2111, zoneID));
				s = new Sensor(modType, name, state, z);
				sensorList.add(s);
			} while(cursor.moveToNext() == true);			
			
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return sensorList;
	}
	
	/**
	 * Filters SecurityModule by module type and zone, both inlined into the SQL as ints, for
	 * example "moduleType=5 AND associatedZone=2". No match gives an empty list; null comes back
	 * only on an exception. The zone name is fetched again for each row, even though the zone is
	 * the same for all of them.
	 */
	public List<Sensor> getSensors(int moduleType, int associatedZone){
		final String table = "SecurityModule";
		List<Sensor> sensorList = new ArrayList<Sensor>();
		final String whereClause = "moduleType=" + moduleType + " AND associatedZone=" + associatedZone;
		Cursor cursor = null;
		final String[] columns;
		int state;
		String name;
		
		try{
			columns = new String[]{"name", "state"};
			
			cursor = db.query(table, columns, whereClause, null, null, null, null);
			if (cursor.moveToFirst() == false)
			{
				return sensorList;
			}
			
			Sensor s;
			Zone z;
			do {
				// Using column numeric positions here for a better performance
				name = cursor.getString(0);
				state = cursor.getInt(1);
				z = new Zone(associatedZone, Zone.getZoneName(db, 2111, associatedZone));
				s = new Sensor(moduleType, name, state, z);
				sensorList.add(s);
			} while(cursor.moveToNext() == true);			
			
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return sensorList;
	}
	
	/**
	 * Counts the modules of one type in one zone, from ModuleLoad when modType equals
	 * Constants.CARGAS_CODE and from Module otherwise. 0 means none were found, and -1 means the
	 * query threw. getSceneItemsAndItemsLoads treats both as "fewer than one" and deletes the
	 * item.
	 */
	public int getNumberOfModules(int modType, int zoneID){
		Cursor cursor = null;
		String table;
		if (modType == Constants.CARGAS_CODE){
			table = "ModuleLoad";
		}else{
			table = "Module";
		}
		
		try{
			String[] columns = new String[] {"id"};
			String where = "moduleType=? AND associatedZone=?";
			String[] whereArgs = new String[] {String.valueOf(modType), String.valueOf(zoneID)};
			cursor = db.query(table, columns, where, whereArgs, null, null, null);
			if (cursor == null){
				return 0;
			}else{
				return cursor.getCount(); // Count can be 0 if module table has not registers
			}
		}catch (Exception e){
			e.printStackTrace();
			return -1;
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	
	/**
	 * Merges the scene's SceneItem rows and its SceneItemLoad rows into one list: general items
	 * first, then load items, each group ordered by id. An item whose zone no longer has a module
	 * of its type is deleted from its table when it is reached, and left out of the list. An
	 * exception returns null, losing any items already gathered.
	 */
	public List<SceneItem> getSceneItemsAndItemsLoads(long sceneId){
		final String table = "SceneItem";
		List<SceneItem> sceneItemList = new ArrayList<SceneItem>(); 
		
		try{
			String[] columns = new String[]{"id", "moduleType", "value", "associatedZone"};
			
			String where = "associatedScene=" + sceneId;
			Cursor cursor = db.query(table, columns, where, null, null, null, "1 ASC");
			if (cursor != null){
				if (cursor.moveToFirst() == true){
					int modType, instruction;
					long id;
					int zoneID;
					
					do {
						// Using column numeric positions here for a better performance
						id = cursor.getLong(0);
						modType = cursor.getInt(1);
						instruction = cursor.getInt(2);
						zoneID = cursor.getInt(3);
						/** Items whose zone has no modules of this type left are removed **/
						int numberOfModules = getNumberOfModules(modType, zoneID); 
					
						if (numberOfModules < 1){
							// Delete the item
							deleteSceneItem(id);
							continue;
						}
						
						Zone z = new Zone(zoneID, Zone.getZoneName(db, modType, zoneID));
						sceneItemList.add(new SceneItem(id, instruction, z, modType));

					} while(cursor.moveToNext() == true);			
				}	
			}
			
			// SceneItemLoad
			String table2 = "SceneItemLoad";
			// moduleType is not read from SceneItemLoad. Every load item is counted and built with
			// the fixed type 200 set just below.
			String[] columnsLoads = new String[]{"id", "value", "associatedZone"};
			where = "associatedScene=" + sceneId;
			cursor = db.query(table2, columnsLoads, where, null, null, null, "1 ASC");
			if (cursor != null){
				if (cursor.moveToFirst() == true){
					int modType = 200, instruction;
					long id;
					int zoneID;
					
					do {
						// Using column numeric positions here for a better performance
						id = cursor.getLong(0);
						instruction = cursor.getInt(1);
						zoneID = cursor.getInt(2);
						
						/** Items whose zone has no load modules left are removed **/
						int numberOfModules = getNumberOfModules(modType, zoneID); 
					
						if (numberOfModules < 1){
							// Delete the item
							deleteSceneItemLoad(id);
							
							continue;
						}
						Zone z = new Zone(zoneID, Zone.getZoneName(db, modType, zoneID));
						sceneItemList.add(new SceneItem(id, instruction, z, modType));
																
					} while(cursor.moveToNext() == true);			
				}	
			}
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
		return sceneItemList;
	}
	
	/**
	 * Looks a zone up by its identifier column, not by the row id, in ZoneLoad when modType equals
	 * Constants.CARGAS_CODE and in Zone otherwise. Returns null when no row matches or the query
	 * throws. With several matches, the first row returned is used.
	 */
	public Zone getZoneById(int modType, int zoneID){
		String table;
		if (modType == Constants.CARGAS_CODE){
			table = "ZoneLoad";
		}else{
			table = "Zone";
		}
		
		Cursor cursor = null;
		try{
			String[] column = new String[] {"name"};
			/** Query the zone with the given identifier **/
			cursor = db.query(table, column, "identifier = " + zoneID, null, null, null, null);
			
			/** No matching zone **/
			if (cursor == null || cursor.moveToFirst() == false)
			{
				return null;
			}
			
			/** The first column of the information is the name **/
			return new Zone(zoneID, cursor.getString(0));
			
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Stores a new camera row and returns its row id. The camera's own id is not written, so
	 * SQLite assigns a new one. SQLiteDatabase.insert returns -1 instead of throwing when the row
	 * is rejected, for example when a null name, pwd or ipAddress breaks a NOT NULL column. The
	 * zone must be non-null for getCode().
	 */
	public  long insert(Camera camera){
		long newRow = 0;
		ContentValues cv = new ContentValues();
		cv.put("alarmActivated", camera.getState());
		cv.put("deviceId", camera.getDeviceId());
		cv.put("ipAddress", camera.getIpAddress());
		cv.put("isValidated", camera.getIsValidated());
		cv.put("name", camera.getName());
		cv.put("pwd", camera.getPwd());
		cv.put("port", camera.getPort());
		cv.put("systemFirmware", camera.getSystemFirmware());
		cv.put("webVersion", camera.getWebVersion());
		cv.put("associatedZone", camera.getAssociatedZone().getCode());
		
		newRow = db.insert("Camera", null, cv);
		
		return newRow;
	}
	
	/**
	 * creationDate is not set and stays NULL. associatedCamera is NOT NULL, so a null camera IP
	 * makes the insert return -1.
	 */
	public  long insert(CameraProgram program){
		ContentValues cv = new ContentValues();
		cv.put("status", program.getStatusAsInt());
		cv.put("associatedCamera", program.getAssociatedCamera());
		
		return db.insert("CameraProgram", null, cv);
	}
	
	/**
	 * Every block column is written explicitly, so the column DEFAULT -1 never applies. Unused
	 * blocks must already hold a negative command in the object for getCameraProgramDays to stop
	 * reading at them.
	 */
	public  long insert(CameraProgramDay programDay){
		ContentValues cv = new ContentValues();
		cv.put("block1Command", programDay.block1Command);
		cv.put("block1Init", programDay.block1Init);
		cv.put("block1Finish", programDay.block1Finish);
		cv.put("block2Command", programDay.block2Command);
		cv.put("block2Init", programDay.block2Init);
		cv.put("block2Finish", programDay.block2Finish);
		cv.put("block3Command", programDay.block3Command);
		cv.put("block3Init", programDay.block3Init);
		cv.put("block3Finish", programDay.block3Finish);
		cv.put("block4Command", programDay.block4Command);
		cv.put("block4Init", programDay.block4Init);
		cv.put("block4Finish", programDay.block4Finish);
		cv.put("block5Command", programDay.block5Command);
		cv.put("block5Init", programDay.block5Init);
		cv.put("block5Finish", programDay.block5Finish);
		cv.put("block6Command", programDay.block6Command);
		cv.put("block6Init", programDay.block6Init);
		cv.put("block6Finish", programDay.block6Finish);
		cv.put("dayOfWeek", programDay.day);
		cv.put("associatedProgram", programDay.associatedProgram);
		
		return db.insert("CameraProgramDay", null, cv); 
	}
	
	/**
	 * type and password are stored for every email, although getCameraEmails reads them back only
	 * for type 1 rows.
	 */
	public  long insert(CameraEmail email){
		ContentValues cv = new ContentValues();
		cv.put("associatedCamera", email.getAssociatedCamera());
		cv.put("email", email.getEmail());
		cv.put("type", email.getType());
		cv.put("password", email.getPassword());
		
		return db.insert("CameraEmail", null, cv);
	}
	
	/**
	 * deviceId, ipAddress and port are NOT NULL in RejectedCamera, so a null in any of them makes
	 * the insert return -1.
	 */
	public long insert(RejectedCamera camera){
		ContentValues cv = new ContentValues();
		cv.put("deviceId", camera.getDeviceId());
		cv.put("ipAddress", camera.getIpAddress());
		cv.put("port", camera.getPort());
		cv.put("systemFirmware", camera.getSystemFirmware());
		cv.put("webVersion", camera.getWebVersion());
		
		return db.insert("RejectedCamera", null, cv);
	}
	
	/**
	 * The sensor's zone must be non-null, since its code fills associatedZone.
	 */
	public long insert(Sensor sensor){
		ContentValues cv = new ContentValues();
		cv.put("moduleType", sensor.getType());
		cv.put("name", sensor.getName());
		cv.put("state", sensor.getState());
		cv.put("associatedZone", sensor.getAssociatedZone().getCode());
		
		return db.insert("SecurityModule", null, cv);
	}
	
	/**
	 * Answers false only when the first General row holds exactly 0. Any nonzero value, an empty
	 * table, a null cursor or an exception all answer true, so the password is asked for unless it
	 * is explicitly turned off.
	 */
	public boolean requestPasswdInSecurityActivation(){
		String table = "General";
		String[] column = new String[] {"requestPasswdInSecurityActivation"};
		Cursor cursor = null;
		
		try{
			cursor = db.query(table, column, null, null, null, null, null);
			if (cursor == null){
				return true;
			}else if (cursor.moveToFirst() == true){
				int value = cursor.getInt(0);
				if (value == 0){
					return false; // Password is not requested
				}
			}else{
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * Returns the id of the first Scene row with this sceneType. Returns -1 when none exists or
	 * the query fails.
	 */
	public long sceneAlreadyExists(int sceneType){
		String table = "Scene";
		String where = "sceneType=" + sceneType;
		String[] column = new String[] {"id"};
		Cursor cursor = null;
		try{
			cursor = db.query(table, column, where, null, null, null, null);
			if (cursor == null){
				return -1;
			}else if (cursor.moveToFirst() == true){
				return cursor.getLong(0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		// Scene is not present in database
		return -1;
	}

	/**
	 * Applies the given values to every row with this camera's IP, across all zones, whereas
	 * delete(Camera) also matches the zone. Returns the number of rows changed.
	 */
	public long update(Camera camera, ContentValues cv){
		final String where = "ipAddress=?";
		final String[] whereArgs = new String[]{camera.getIpAddress()};
		return db.update("Camera", cv, where, whereArgs);
	}
	
	/**
	 * Matches the program row by its id alone; the id is inlined into the SQL as a number.
	 */
	public long update(CameraProgram program, ContentValues cv){
		final String where = "id=" + program.getId();
		return db.update("CameraProgram", cv, where, null);
	}
	
	/**
	 * Finds the day by program id and day number and overwrites all eighteen block columns;
	 * dayOfWeek and associatedProgram stay unchanged. If no such day row exists, nothing is
	 * inserted and 0 is returned.
	 */
	public long update(CameraProgramDay programDay){
		final String where = "associatedProgram=" + programDay.associatedProgram + " AND dayOfWeek=" + programDay.day;
		ContentValues cv = new ContentValues();
		cv.put("block1Command", programDay.block1Command);
		cv.put("block1Init", programDay.block1Init);
		cv.put("block1Finish", programDay.block1Finish);
		cv.put("block2Command", programDay.block2Command);
		cv.put("block2Init", programDay.block2Init);
		cv.put("block2Finish", programDay.block2Finish);
		cv.put("block3Command", programDay.block3Command);
		cv.put("block3Init", programDay.block3Init);
		cv.put("block3Finish", programDay.block3Finish);
		cv.put("block4Command", programDay.block4Command);
		cv.put("block4Init", programDay.block4Init);
		cv.put("block4Finish", programDay.block4Finish);
		cv.put("block5Command", programDay.block5Command);
		cv.put("block5Init", programDay.block5Init);
		cv.put("block5Finish", programDay.block5Finish);
		cv.put("block6Command", programDay.block6Command);
		cv.put("block6Init", programDay.block6Init);
		cv.put("block6Finish", programDay.block6Finish);
		
		return db.update("CameraProgramDay", cv, where, null);
	}

	
	/**
	 * Adds value to synchronizationId in every General row; a negative value lowers it, so -1
	 * undoes one step. A NULL synchronizationId stays NULL, because NULL plus a number is NULL in
	 * SQLite.
	 */
	public void updateSynchronism(int value){
		String strSQL = "UPDATE General SET synchronizationId = synchronizationId + " + value;
		db.execSQL(strSQL);
	}
	
	public String getDBName(){
		return DATABASE_NAME;
	}
		
	/**
	 * Closes the shared handle only if it is still open, so calling this twice is harmless. After
	 * that, methods working through db no longer reach the database, and a new DataBaseHelper is
	 * needed.
	 */
	public void close() {
		if (db.isOpen() == true) db.close();
	}

	/**
	 * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when the
	 * stored version is below DATABASE_VERSION. Both are run inside a transaction it manages.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		private String LOG_TAG = "OpenHelper";
		
		Context context;
		
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(LOG_TAG, "Versión vieja:" + oldVersion + ". Versión nueva: " + newVersion);
			switch (oldVersion){
				case 1:
					createTable_Camera(db);
					createTable_CameraEmail(db);
					createTable_CameraProgram(db);
					createTable_CameraProgramDay(db);
					createTable_RejectedCamera(db);
					
					// Actualizamos synchronizationId para evitar posibles problemas futuros
					db.execSQL("UPDATE General SET synchronizationId = synchronizationId - 1");
					createTable_NotifDB(db); // CameraEmail ya se crea con los campos de la version 3
				break;
				case 2:
					db.execSQL("ALTER TABLE CameraEmail ADD COLUMN type INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE CameraEmail ADD COLUMN password TEXT");
					// sigue en el caso 3
				case 3:
					createTable_NotifDB(db);
				break;
			}
		}
		
		/**
		 * Creates the twenty-two tables in a fixed order. The first SQLiteException stops the
		 * remaining statements and makes the method return false.
		 */
		private boolean createAllTables(SQLiteDatabase db){
			boolean ok = true;
			try{
				createTable_Camera(db);
				createTable_CameraEmail(db);
				createTable_CameraProgram(db);
				createTable_CameraProgramDay(db);
				createTable_Favorites(db);
				createTable_FavoritesLoad(db);
				createTable_General(db);
				createTable_LastProgramBlock(db);
				createTable_Module(db);
				createTable_ModuleLoad(db);
				createTable_Program(db);
				createTable_ProgramDayDB(db);
				createTable_ProgramLoad(db);
				createTable_ProgramLoadDayDB(db);
				createTable_RejectedCamera(db);
				createTable_Scene(db);
				createTable_SceneItem(db);
				createTable_SceneItemLoad(db);
				createTable_SecurityModule(db);
				createTable_Zone(db);
				createTable_ZoneLoad(db);	
				createTable_NotifDB(db);
			}catch (SQLiteException e){
				ok = false;
			}
			return ok;
		}
		
		/**
		 * Holds the push token and the notification switch that the NotifDB methods read and
		 * update. notifState defaults to 0, and no row is inserted here.
		 */
		private void createTable_NotifDB(SQLiteDatabase db) {
			String table_name = "NotifDB";
			db.execSQL(
						"CREATE TABLE " + table_name + " ("
								+ "id INTEGER PRIMARY KEY, "
								+ "tokenInServer TEXT, "
								+ " notifState"
								+ " INTEGER DEFAULT 0"
								+ ")");
		}
		
		/**
		 * The readers request columns by name in a fixed list, so this declaration order can
		 * change without breaking them. No UNIQUE constraint is set, so the same IP can appear in
		 * several rows, one per associatedZone.
		 */
		private void createTable_Camera(SQLiteDatabase db){
			String table_name = "Camera";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"alarmActivated INTEGER NOT NULL, " +
					"deviceId TEXT, " +
					"ipAddress TEXT NOT NULL, " +
					"isValidated INTEGER NOT NULL, " +
					"name TEXT NOT NULL, " +
					"pwd TEXT NOT NULL, " +
					"port INTEGER NOT NULL, " +
					"systemFirmware TEXT,  " + 
					"webVersion TEXT, " +
					"associatedZone INTEGER NOT NULL" 
					+ ")");	
		}
		
		/**
		 * associatedCamera holds the camera IP text. type and password are the two columns that
		 * version 2 databases receive through ALTER TABLE in onUpgrade.
		 */
		private void createTable_CameraEmail(SQLiteDatabase db){
			String table_name = "CameraEmail";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"email TEXT NOT NULL, " +
					"associatedCamera TEXT NOT NULL, " +
					"type INTEGER DEFAULT 0, " +
					"password TEXT"  
					+ ")");	
		}
		
		/**
		 * Links a program to a camera by IP text. status is the integer that
		 * CameraProgram.parseStatus converts on read.
		 */
		private void createTable_CameraProgram(SQLiteDatabase db){
			String table_name = "CameraProgram";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"creationDate TEXT, " +
					"status INTEGER NOT NULL, " + 
					"associatedCamera TEXT NOT NULL" 
					+ ")");
		}
		
		/**
		 * Block columns default to -1, the negative value getCameraProgramDays treats as the end
		 * of the used blocks. dayOfWeek and associatedProgram are required.
		 */
		private void createTable_CameraProgramDay(SQLiteDatabase db){
			String table_name = "CameraProgramDay";
			db.execSQL(
					"CREATE TABLE " + table_name + " ("
					+ "id INTEGER PRIMARY KEY, "
					+ "block1Command INTEGER DEFAULT -1, "
					+ "block1Init INTEGER DEFAULT -1, "
					+ "block1Finish INTEGER DEFAULT -1, "
					
					+ "block2Command INTEGER DEFAULT -1, "
					+ "block2Init INTEGER DEFAULT -1, "
					+ "block2Finish INTEGER DEFAULT -1, "
					
					+ "block3Command INTEGER DEFAULT -1, "
					+ "block3Init INTEGER DEFAULT -1, "
					+ "block3Finish INTEGER DEFAULT -1, "
					
					+ "block4Command INTEGER DEFAULT -1, "
					+ "block4Init INTEGER DEFAULT -1, "
					+ "block4Finish INTEGER DEFAULT -1, "
					
					+ "block5Command INTEGER DEFAULT -1, "
					+ "block5Init INTEGER DEFAULT -1, "
					+ "block5Finish INTEGER DEFAULT -1, "
					
					+ "block6Command INTEGER DEFAULT -1, "
					+ "block6Init INTEGER DEFAULT -1, "
					+ "block6Finish INTEGER DEFAULT -1, "
					
					+ "dayOfWeek INTEGER NOT NULL, "
					+ "associatedProgram INTEGER NOT NULL"
					+")");
		}
		
		/**
		 * Favorites and FavoritesLoad are only created and emptied in this class; no method here
		 * reads or writes their rows.
		 */
		private void createTable_Favorites(SQLiteDatabase db){
			String table_name = "Favorites";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"command INTEGER, " +
					"date TEXT, " +
					"favoriteNumber INTEGER, " +
					"moduleType INTEGER, " +
					"multipleZones INTEGER, " +
					"associatedZone INTEGER" +
					")");
		}
		
		private void createTable_FavoritesLoad(SQLiteDatabase db){
			String table_name = "FavoritesLoad";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"command INTEGER, " +
					"date TEXT, " +
					"favoriteNumber INTEGER, " +
					"multipleZones INTEGER, " +
					"associatedZone INTEGER" +					
					")");
		}
		
		/**
		 * getGeneral reads every column here by name. mainUrl, mainPort,
		 * requestPasswdInSecurityActivation and synchronizationId are also read or changed by
		 * their own methods.
		 */
		private void createTable_General(SQLiteDatabase db){
			String table_name = "General";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"instalationDate TEXT, " +
					"instalationIdA INTEGER, " +
					"instalationIdB INTEGER, " +
					"instalationIdU INTEGER, " +
					"instalationPassword TEXT, " +
					"mainPort INTEGER, " +
					"mainUrl TEXT, " +
					"programsCargasSyncId INTEGER, " +
					"programsClimaSyncId INTEGER, " +
					"programsLucesSyncId INTEGER, " +
					"programsPersianasSyncId INTEGER, " +
					"pushNotificationsActive INTEGER, " +
					"requestPasswdInConfiguration INTEGER, " +
					"requestPasswdInModuleConf INTEGER, " +
					"requestPasswdInSceneConf INTEGER, " +
					"requestPasswdInSensorConf INTEGER, " +
					"requestPasswdInSecurityActivation INTEGER, " +
					"smsNotificationsActive INTEGER, " +
					"synchronizationId INTEGER" + 
					")");
		}
		
		/**
		 * Uses the same six-block layout with -1 defaults as the program day tables, plus
		 * programType.
		 */
		private void createTable_LastProgramBlock(SQLiteDatabase db){
			String table_name = "LastProgramBlock";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"block1Command INTEGER DEFAULT -1, " +
					"block1Init INTEGER DEFAULT -1, " +
					"block1Finish INTEGER DEFAULT -1, " +
					
					"block2Command INTEGER DEFAULT -1, " +
					"block2Init INTEGER DEFAULT -1, " +
					"block2Finish INTEGER DEFAULT -1, " +
					
					"block3Command INTEGER DEFAULT -1, " +
					"block3Init INTEGER DEFAULT -1, " +
					"block3Finish INTEGER DEFAULT -1, " +
					
					"block4Command INTEGER DEFAULT -1, " +
					"block4Init INTEGER DEFAULT -1, " +
					"block4Finish INTEGER DEFAULT -1, " +
					
					"block5Command INTEGER DEFAULT -1, " +
					"block5Init INTEGER DEFAULT -1, " +
					"block5Finish INTEGER DEFAULT -1, " +
					
					"block6Command INTEGER DEFAULT -1, " +
					"block6Init INTEGER DEFAULT -1, " +
					"block6Finish INTEGER DEFAULT -1, " +
					
					"programType INTEGER" +
					 ")");
		}
		
		/**
		 * getNumberOfModules counts rows here per moduleType and associatedZone. ModuleLoad has
		 * the same layout and is used for the Constants.CARGAS_CODE type.
		 */
		private void createTable_Module(SQLiteDatabase db){
			String table_name = "Module";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"linkDate INTEGER, " +
					"moduleType INTEGER, " +
					"associatedZone INTEGER"
					+ ")");
		}

		private void createTable_ModuleLoad(SQLiteDatabase db){
			String table_name = "ModuleLoad";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"linkDate INTEGER, " +
					"moduleType INTEGER, " +
					"associatedZone INTEGER"
					+ ")");
		}
		
		private void createTable_Program(SQLiteDatabase db){
			String table_name = "Program";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"creationDate TEXT, " +
					"programType INTEGER, " +
					"status INTEGER, " +
					"associatedZone INTEGER" 
					+ ")");	
		}
		
		/**
		 * Same block layout as CameraProgramDay, but dayOfWeek and associatedProgram may be NULL
		 * here.
		 */
		private void createTable_ProgramDayDB(SQLiteDatabase db){
			String table_name = "ProgramDayDB";
			db.execSQL(
					"CREATE TABLE " + table_name + " ("
					+ "id INTEGER PRIMARY KEY, "
					+ "block1Command INTEGER DEFAULT -1, "
					+ "block1Init INTEGER DEFAULT -1, "
					+ "block1Finish INTEGER DEFAULT -1, "
					
					+ "block2Command INTEGER DEFAULT -1, "
					+ "block2Init INTEGER DEFAULT -1, "
					+ "block2Finish INTEGER DEFAULT -1, "
					
					+ "block3Command INTEGER DEFAULT -1, "
					+ "block3Init INTEGER DEFAULT -1, "
					+ "block3Finish INTEGER DEFAULT -1, "
					
					+ "block4Command INTEGER DEFAULT -1, "
					+ "block4Init INTEGER DEFAULT -1, "
					+ "block4Finish INTEGER DEFAULT -1, "

					+ "block5Command INTEGER DEFAULT -1, "
					+ "block5Init INTEGER DEFAULT -1, "
					+ "block5Finish INTEGER DEFAULT -1, "

					+ "block6Command INTEGER DEFAULT -1, "
					+ "block6Init INTEGER DEFAULT -1, "
					+ "block6Finish INTEGER DEFAULT -1, "
					
					+ "dayOfWeek INTEGER, "
					+ "associatedProgram INTEGER" 
					+ ")");
				}
		
		/**
		 * Differs from Program only in the zone column's name, associatedZoneLoad.
		 */
		private void createTable_ProgramLoad(SQLiteDatabase db){
			String table_name = "ProgramLoad";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"creationDate TEXT, " +
					"programType INTEGER, " +
					"status INTEGER, " +
					"associatedZoneLoad INTEGER" 
					+ ")");	
		}
		
		/**
		 * Points to ProgramLoad through associatedProgramLoad rather than associatedProgram.
		 */
		private void createTable_ProgramLoadDayDB(SQLiteDatabase db){
			String table_name = "ProgramLoadDayDB";
			db.execSQL(
					"CREATE TABLE " + table_name + " ("
					+ "id INTEGER PRIMARY KEY, "
					+ "block1Command INTEGER DEFAULT -1, "
					+ "block1Init INTEGER DEFAULT -1, "
					+ "block1Finish INTEGER DEFAULT -1, "
					
					+ "block2Command INTEGER DEFAULT -1, "
					+ "block2Init INTEGER DEFAULT -1, "
					+ "block2Finish INTEGER DEFAULT -1, "
					
					+ "block3Command INTEGER DEFAULT -1, "
					+ "block3Init INTEGER DEFAULT -1, "
					+ "block3Finish INTEGER DEFAULT -1, "
					
					+ "block4Command INTEGER DEFAULT -1, "
					+ "block4Init INTEGER DEFAULT -1, "
					+ "block4Finish INTEGER DEFAULT -1, "
					
					+ "block5Command INTEGER DEFAULT -1, "
					+ "block5Init INTEGER DEFAULT -1, "
					+ "block5Finish INTEGER DEFAULT -1, "
					
					+ "block6Command INTEGER DEFAULT -1, "
					+ "block6Init INTEGER DEFAULT -1, "
					+ "block6Finish INTEGER DEFAULT -1, "
					
					+ "dayOfWeek INTEGER, "
					+ "associatedProgramLoad INTEGER" 
					+ ")");
				}
		
		private void createTable_RejectedCamera(SQLiteDatabase db){
			String table_name = "RejectedCamera";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"deviceId TEXT NOT NULL, " +
					"ipAddress TEXT NOT NULL, " +
					"port INTEGER NOT NULL, " +
					"systemFirmware TEXT, " + 
					"webVersion TEXT" + 
					")");	
		}
		
		/**
		 * sceneAlreadyExists searches sceneType. SceneItem and SceneItemLoad refer back to a scene
		 * through associatedScene.
		 */
		private void createTable_Scene(SQLiteDatabase db){
			String table_name = "Scene";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"identifierGeneralScene INTEGER, " +
					"name TEXT, " +
					"sceneType INTEGER" +					
					")");
		}
		private void createTable_SceneItem(SQLiteDatabase db){
			String table_name = "SceneItem";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"moduleType INTEGER, " +
					"value INTEGER, " +
					"associatedScene INTEGER, " +
					"associatedZone INTEGER" +					
					")");
		}
		
		/**
		 * Has a moduleType column, which getSceneItemsAndItemsLoads doesn't read.
		 */
		private void createTable_SceneItemLoad(SQLiteDatabase db){
			String table_name = "SceneItemLoad";
			db.execSQL(
					"CREATE TABLE " + table_name + " ("
					+ "id INTEGER PRIMARY KEY, "
					+ "moduleType INTEGER, "
					+ "value INTEGER, "
					+ "associatedScene INTEGER, "
					+ "associatedZone INTEGER"	
					+")");
		}
		
		/**
		 * Read by both getSensors methods and filled by insert(Sensor).
		 */
		private void createTable_SecurityModule(SQLiteDatabase db){
			String table_name = "SecurityModule";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " + 
					"moduleType INTEGER, " +
					"name TEXT, "+
					"state INTEGER, "+
					"associatedZone INTEGER"	
					+")");
		}
		
		/**
		 * getZoneById matches identifier, a column separate from the row id, so each zone keeps
		 * its own code apart from its position in the table.
		 */
		private void createTable_Zone(SQLiteDatabase db){
			String table_name = "Zone";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " +  
					"identifier INTEGER, " +
					"creationDate TEXT, " +
					"name TEXT" + 
					")");
		}
		
		/**
		 * Same layout as Zone. getZoneById chooses it for the Constants.CARGAS_CODE module type.
		 */
		private void createTable_ZoneLoad(SQLiteDatabase db){
			String table_name = "ZoneLoad";
			db.execSQL("CREATE TABLE " + table_name + " (id INTEGER PRIMARY KEY, " +  
					"identifier INTEGER, " +
					"creationDate TEXT, " +
					"name TEXT" + 
					")");
		}
	}

}
