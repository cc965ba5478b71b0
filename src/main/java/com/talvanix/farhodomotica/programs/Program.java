/*
 * Holds one row of the Program table (a program's id, module type, status and zone) with an
 * optional ProgramDay, and offers static queries over the Program and ProgramDayDB tables.
 * getPrograms builds Program objects from the rows of one programType, isTimetableAssociation
 * checks a program's day rows, and getProgramStatus maps the stored status integer to
 * Constants.PROGRAM_STATUS.
 */
package com.talvanix.farhodomotica.programs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvanix.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * La clase Program representa la programación asociada a una zona o a un grupo.
 */
public class Program implements Serializable {
	private static final long serialVersionUID = 4L;
	private static final String LOG_TAG = "Program";

	/**
	 * Integer values of the status column; ProgOptionsMenu writes ACTIVE and INACTIVE after a
	 * command is acknowledged.
	 */
	public static final int NOT_PROGRAMMED = 0;
	public static final int INACTIVE = 1;
	public static final int ACTIVE = 2;
	public static final int RISED = 3;

	/**
	 * Public fields that are also reachable through the accessors; programDay is only set by the
	 * five-argument constructor.
	 */
	public int id, moduleType, associatedZone, status;
	public ProgramDay programDay;

	/**
	 * Leaves programDay null.
	 */
	public Program(int id, int modType, int status, int zoneID) {
		this.id = id;
		this.moduleType = modType;
		this.status = status;
		this.associatedZone = zoneID;
	}

	public Program(int id, int modType, int status, int zoneID,
			ProgramDay programDay) {
		this.id = id;
		this.moduleType = modType;
		this.status = status;
		this.associatedZone = zoneID;
		this.programDay = programDay;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the moduleType
	 */
	public int getModuleType() {
		return moduleType;
	}

	/**
	 * @param moduleType
	 *            the moduleType to set
	 */
	public void setModuleType(int moduleType) {
		this.moduleType = moduleType;
	}

	/**
	 * @return the associatedZone
	 */
	public int getAssociatedZone() {
		return associatedZone;
	}

	/**
	 * @param associatedZone
	 *            the associatedZone to set
	 */
	public void setAssociatedZone(int associatedZone) {
		this.associatedZone = associatedZone;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	// /////////////////////////////// STATIC FUNCTIONS ///////////////////////////

	public static boolean isTimetableAssociation(SQLiteDatabase db,
			int programID, int day) {
		// Matches a day row of this program whose first block starts at minute 0 and ends at 1440
		// or 0, that is, spans the whole day, and whose second block has a command.
		String table = "ProgramDayDB";
		String where = "associatedProgram=? AND dayOfWeek=? AND ("
				+ "block1Init=0 AND ("
				+ "block1Finish=1440 OR "
				+ "block1Finish=0) AND "
				+ "block2Command != -1)";
		String[] whereArgs = new String[] { String.valueOf(programID),
				String.valueOf(day) };
		Cursor cursor = null;
		try {
			cursor = db.query(table, new String[] { "id" },
					where, whereArgs, null, null, null);
			// No cursor or no matching row means no association.
			if (cursor == null)
				return false;
			if (!cursor.moveToFirst())
				return false;

		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return true;
	}

	public static List<Program> getPrograms(SQLiteDatabase db, int modType) {
		String table = "Program";
		String where = "programType=" + modType;
		String[] columns = new String[] { "id",
				"status", "associatedZone" };

		List<Program> programList = new ArrayList<Program>();
		Cursor cursor = null;

		try {
			// Ordered by the first selected column, id, ascending; each row becomes a Program with
			// the given module type.
			cursor = db.query(table, columns, where, null, null, null, "1 ASC");
			// Returns an empty list when nothing matches, but null after an exception, so callers
			// must handle both.
			if (cursor == null)
				return programList;
			if (!cursor.moveToFirst())
				return programList;

			do {
				Program zoneProgram = new Program(cursor.getInt(0), modType,
						cursor.getInt(1), cursor.getInt(2));
				programList.add(zoneProgram);
			} while (cursor.moveToNext());

		} catch (Exception e) {
			Log.e(LOG_TAG, "Excepcion en getPrograms(): " + e.getMessage());
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return programList;
	}

	/**
	 * 
	 * @param status
	 *            entero con el estado del programa guardado en la base de
	 *            datos
	 * @return el estado del programa correspondiente
	 */
	public static Constants.PROGRAM_STATUS getProgramStatus(int status) {
		Constants.PROGRAM_STATUS s;
		// Only 2 and 1 are mapped explicitly; 0, RISED (3) and any other value read as
		// NOT_PROGRAMMED.
		switch (status) {
		case ACTIVE:
			s = Constants.PROGRAM_STATUS.ACTIVE;
			break;
		case INACTIVE:
			s = Constants.PROGRAM_STATUS.INACTIVE;
			break;

		default:
			s = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
			break;
		}

		return s;
	}

}
