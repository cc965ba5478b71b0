package com.talvanix.farhodomotica.programs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * La clase ProgramDay representa la programación asociada a una zona o a un
 * grupo para un dia específico.
 * 
 */
public class ProgramDay implements Serializable {
	private static final long serialVersionUID = 6L;

	/**
	 * -1 marks an unset field. A block whose command is -1 is treated as not configured.
	 */
	public int status = -1, block1Init = -1, block1Finish = -1,
			block1Command = -1, block2Init = -1, block2Finish = -1,
			block2Command = -1, block3Init = -1, block3Finish = -1,
			block3Command = -1, block4Init = -1, block4Finish = -1,
			block4Command = -1, block5Init = -1, block5Finish = -1,
			block5Command = -1, block6Init = -1, block6Finish = -1,
			block6Command = -1, day = -1, associatedProgram = -1;

	// ////////////////////// STATIC FUNCTIONS ////////////////////

	public static List<ProgramDay> getProgramDays(SQLiteDatabase db,
			int associatedProgram) {
		// Rows with a negative dayOfWeek or block1Command are dropped. Blocks are read in order
		// and reading stops at the first one with a negative command, so if block N is set, blocks
		// 1 to N-1 are set too. Later blocks stay -1 even when stored.
		String table = "ProgramDayDB";

		String[] columns = new String[] { "block1Command",
				"block1Init", "block1Finish",
				"block2Command",
				"block2Init", "block2Finish",
				"block3Command",
				"block3Init", "block3Finish",
				"block4Command",
				"block4Init", "block4Finish",
				"block5Command",
				"block5Init", "block5Finish",
				"block6Command",
				"block6Init", "block6Finish",
				"dayOfWeek" };
		String where = "associatedProgram="
				+ associatedProgram;
		List<ProgramDay> programDayList = new ArrayList<ProgramDay>();
		Cursor cursor = null;

		try {

			// "1 ASC" sorts by the first selected column, block1Command, and not by day.
			cursor = db.query(table, columns, where, null, null, null, "1 ASC");
			if (cursor == null)
				return programDayList;
			if (!cursor.moveToFirst())
				return programDayList;

			do {

				ProgramDay programDay = new ProgramDay();
				programDay.associatedProgram = associatedProgram;
				int value;
				// Index 18 is dayOfWeek, the last column. Each block takes three consecutive
				// indexes: command, init, finish.
				if ((value = cursor.getInt(18)) >= 0) {
					programDay.day = value;
				} else // Se salta el registro si no tiene dia de la semana
					continue;

				if ((value = cursor.getInt(0)) >= 0) {
					programDay.block1Command = value;
					programDay.block1Init = cursor.getInt(1);
					programDay.block1Finish = cursor.getInt(2);
				} else { // Si el bloque 1 no está configurado, no se añade
					// In a do-while, continue jumps to the while test, so moveToNext still runs
					// and the cursor advances.
					continue;
				}

				if ((value = cursor.getInt(3)) >= 0) {
					programDay.block2Command = value;
					programDay.block2Init = cursor.getInt(4);
					programDay.block2Finish = cursor.getInt(5);
				} else {// Si el bloque 2 no está configurado, no continua
					programDayList.add(programDay);
					continue;
				}

				if ((value = cursor.getInt(6)) >= 0) {
					programDay.block3Command = value;
					programDay.block3Init = cursor.getInt(7);
					programDay.block3Finish = cursor.getInt(8);
				} else {// Si el bloque 3 no está configurado, no continua
					programDayList.add(programDay);
					continue;
				}

				if ((value = cursor.getInt(9)) >= 0) {
					programDay.block4Command = value;
					programDay.block4Init = cursor.getInt(10);
					programDay.block4Finish = cursor.getInt(11);
				} else {// Si el bloque 4 no está configurado, no continua
					programDayList.add(programDay);
					continue;
				}

				if ((value = cursor.getInt(12)) >= 0) {
					programDay.block5Command = value;
					programDay.block5Init = cursor.getInt(13);
					programDay.block5Finish = cursor.getInt(14);
				} else {// Si el bloque 5 no está configurado, no continua
					programDayList.add(programDay);
					continue;
				}

				if ((value = cursor.getInt(15)) >= 0) {
					programDay.block6Command = value;
					programDay.block6Init = cursor.getInt(16);
					programDay.block6Finish = cursor.getInt(17);
				} else {// Si el bloque 6 no está configurado, no continua
					programDayList.add(programDay);
					continue;
				}

				programDayList.add(programDay);

			} while (cursor.moveToNext());

		} catch (Exception e) {
			Log.e("ProgramDay",
					"Excepcion en getProgramDays(): " + e.getMessage());
			// On any exception the partial list is emptied, so callers get either all days or
			// none.
			programDayList.removeAll(programDayList);
			return programDayList;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return programDayList;
	}

}
