/*
 * Checks, with no unit running, the rules the other tests rely on. It covers how DirectMessage
 * sorts reply strings into ServerRespCode values and the command strings it builds for a zone,
 * module type and value, with the percentage-to-code mapping. It also covers a cipher round trip
 * through Base64 with trailing NUL padding, and the DataBaseHelper schema when it is created fresh
 * and when it is upgraded from versions 1 and 2 to 4.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.talvanix.farhodomotica.comms.AES256Cipher;
import com.talvanix.farhodomotica.utils.Constants.ServerRespCode;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: reply codes, commands, the database schema. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void replyCodesAsTheScreensReadThem() {
		// A reply carrying parameters counts as OK_PARAM whether it starts with OK or OPOK, while
		// bare OK and OPOK stay distinct and "ER,1" still maps to ER.
		assertEquals(ServerRespCode.OK_PARAM, DirectMessage.getRespCode("OK,21,22"));
		assertEquals(ServerRespCode.OK_PARAM, DirectMessage.getRespCode("OPOK,OPS1,3"));
		assertEquals(ServerRespCode.OK, DirectMessage.getRespCode("OK"));
		assertEquals(ServerRespCode.OPOK, DirectMessage.getRespCode("OPOK"));
		assertEquals(ServerRespCode.ER, DirectMessage.getRespCode("ER,1"));
		assertEquals(ServerRespCode.OPER, DirectMessage.getRespCode("OPER"));
	}

	@Test
	public void percentagesBecomeTheUnitsCodesPerModule() {
		Zone zone = new Zone(3, "Salon");
		// Type and zone follow the D, then the first constructor argument; for type 201, 100
		// becomes L#1 and 0 becomes L#2, while type 202 uses M#15 and M#5.
		assertEquals("D#201#3#2#0#0*L#1/", new DirectMessage(2, zone, 201, 100).getMessageString());
		assertEquals("D#202#3#1#0#0*M#15/", new DirectMessage(1, zone, 202, 100).getMessageString());
		assertEquals("D#201#3#1#0#0*L#2/", new DirectMessage(1, zone, 201, 0).getMessageString());
		assertEquals("D#202#3#1#0#0*M#5/", new DirectMessage(1, zone, 202, 0).getMessageString());
		// Type 199 drops the module type from the string and sends T followed by the value 21
		// itself.
		assertEquals("D#3#1#0#0*T21/", new DirectMessage(1, zone, 199, 21).getMessageString());
		assertEquals("D#200#3#1#0#0*Q#2/", new DirectMessage(1, zone, 200, 2).getMessageString());
		// For type 202, each multiple of 10 from 0 to 100 must survive percentageToCode followed
		// by codeToPercentage unchanged.
		for (int p = 0; p <= 100; p += 10) {
			assertEquals(p, DirectMessage.codeToPercentage(DirectMessage.percentageToCode(p, 202)));
		}
		// Type 201 has no code for 55, so percentageToCode returns -1.
		assertEquals(-1, DirectMessage.percentageToCode(55, 201));
	}

	@Test
	public void gatewayMessagesSurviveTheCipherAndNulPadding() throws Exception {
		byte[] key = "AES256_KEY_PLACEHOLDER_32_BYTES!".getBytes();
		AES256Cipher cipher = new AES256Cipher(new byte[16], key);
		String json = "{\"id\":\"7\",\"ms\":\"OPS1/\"}";
		String wire = org.kobjects.base64.Base64.encode(cipher.encrypt(json.getBytes("UTF-8")));
		char[] readBuff = new char[2048]; // the app reads replies into a 2048-char buffer
		wire.getChars(0, wire.length(), readBuff, 0);
		// Building a String from the whole buffer leaves NUL characters after the Base64 text, and
		// a newline is added; decoding and decrypting must still yield the original JSON.
		byte[] back = cipher.decrypt(org.kobjects.base64.Base64.decode(new String(readBuff) + "\n"));
		assertEquals(json, new String(back, "UTF-8"));
	}

	@Test
	public void databaseIsCreatedAndUpgradedFromVersionOne() {
		// A fresh helper must create every table listed below.
		DataBaseHelper dbh = new DataBaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = dbh.getDb();
		for (String t : new String[]{"General", "Zone", "ZoneLoad", "Module", "ModuleLoad", "Scene", "SceneItem",
				"SceneItemLoad", "SecurityModule", "Program", "ProgramDayDB", "Camera", "NotifDB"}) {
			assertTrue(t, tableExists(db, t));
		}
		// Version 1 had no camera tables, nor the notifications' table of version 4
		for (String t : new String[]{"Camera", "CameraEmail", "CameraProgram", "CameraProgramDay", "RejectedCamera", "NotifDB"}) {
			db.execSQL("DROP TABLE " + t);
		}
		// A General row with id 5 is stored and the version is set back to 1, so reopening the
		// helper runs the upgrades.
		db.execSQL("INSERT INTO General (synchronizationId) VALUES (5)");
		db.setVersion(1);
		db.close();
		db = new DataBaseHelper(RuntimeEnvironment.getApplication()).getDb();
		assertEquals(4, db.getVersion());
		assertTrue(tableExists(db, "Camera"));
		assertTrue(tableExists(db, "CameraProgramDay"));
		assertTrue(tableExists(db, "NotifDB"));
		Cursor c = db.rawQuery("SELECT synchronizationId FROM General", null);
		c.moveToFirst();
		// After the upgrade to 4, the stored synchronizationId reads 4 rather than the 5 written
		// above.
		assertEquals(4, c.getInt(0));
		c.close();

		// Version 2: camera e-mails without type and password, no notifications' table
		db.execSQL("DROP TABLE CameraEmail");
		// Rebuilds CameraEmail without the type and password columns so the database looks like
		// version 2.
		db.execSQL("CREATE TABLE CameraEmail (id INTEGER PRIMARY KEY, email TEXT NOT NULL, associatedCamera TEXT NOT NULL)");
		db.execSQL("DROP TABLE NotifDB");
		db.setVersion(2);
		db.close();
		db = new DataBaseHelper(RuntimeEnvironment.getApplication()).getDb();
		assertTrue(tableExists(db, "NotifDB"));
		// This insert names type and password, so it fails unless the upgrade from 2 added those
		// columns back.
		db.execSQL("INSERT INTO CameraEmail (email, associatedCamera, type, password) VALUES ('a@b.c', '1', 1, 'x')");
	}

	private static boolean tableExists(SQLiteDatabase db, String table) {
		// The table name is bound as an argument; moveToFirst is true only if sqlite_master lists
		// a table with that name.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}
}
