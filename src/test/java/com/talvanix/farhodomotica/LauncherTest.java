/*
 * Covers how the app starts. A first installation copies the unit's zones, loads, modules,
 * sensors, cameras and scenes into the database and stores its id and address. A later start
 * compares the database with the unit and either offers a resync or reports that there is no
 * connection. The help screen must show the unit's firmware, ids, address and port. Each test has
 * its own stub unit, stopped after it.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.comms.UDPConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.CentralUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private final CentralUnit unit = new CentralUnit();

	@After
	public void stopUnit() {
		unit.stop();
	}

	/**
	 * Returns the first column of the first row, so it serves both COUNT(*) and a single stored
	 * value; the query must return at least one row, or getInt on the unmoved cursor throws.
	 */
	private static int count(String sql) {
		Cursor c = Run.app().getDb().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** The start: first installation, then what the main menu shows (printed, and as target/main-menu.png). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstInstallationCopiesTheUnitAndShowsTheMainMenu() throws Exception {
		MainMenu menu = Run.install(unit);

		assertEquals("127.0.0.2", Run.app().getConnection().getAddressAsString());
		assertEquals(unit.syncId, count("SELECT synchronizationId FROM General"));
		assertEquals(3, count("SELECT COUNT(*) FROM Zone"));
		assertEquals(2, count("SELECT COUNT(*) FROM ZoneLoad"));
		assertEquals(2, count("SELECT COUNT(*) FROM Module WHERE moduleType=201 AND associatedZone=1"));
		assertEquals(2, count("SELECT COUNT(*) FROM ModuleLoad WHERE associatedZone=2"));
		assertEquals(2, count("SELECT COUNT(*) FROM SecurityModule"));
		assertEquals(1, count("SELECT COUNT(*) FROM Camera WHERE ipAddress='127.0.0.3' AND port=5003"));
		assertEquals(1, count("SELECT COUNT(*) FROM Scene WHERE identifierGeneralScene=1"));
		// The unit's idu is stored as a string under idU in the ShPrefIDs preferences.
		assertEquals(String.valueOf(unit.idu), Run.app().getSharedPreferences("ShPrefIDs", 0).getString("idU", null));

		ListView list = menu.getListView();
		StringBuilder shown = new StringBuilder("Main menu:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.append("\n  ").append(((TextView) row.findViewById(R.id.tv_simple_icon_row)).getText());
		}
		System.out.println(shown);
		// Every row label is printed before the count is checked, so a failure shows what the menu
		// held.
		assertEquals(7, list.getAdapter().getCount());

		View root = menu.getWindow().getDecorView();
		// The decor view gets an exact 480x800 layout so it has a size to draw at; writing the PNG
		// needs the target directory to exist, otherwise FileOutputStream throws.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A later start reconnects to the stored address, sees the unit changed, and copies it again. */
	@Test
	public void laterStartResynchronisesWhenTheUnitChanged() throws Exception {
		Run.install(unit);
		unit.answer("OPMW9,5");  // zone 1's slot now holds zone 5: the unit's sync id moves on
		// The connection is rebuilt from the stored idU, as a later start of the app would.
		Run.app().setConnection(new UDPConnection(Run.app().getSharedPreferences("ShPrefIDs", 0).getString("idU", null)));

		AlertDialog ask = Run.dialogAfter(() -> Robolectric.buildActivity(MainMenu.class).setup());
		assertEquals(Run.app().getString(R.string.resynchronization_title), Run.title(ask));
		assertEquals("127.0.0.2", Run.app().getConnection().getAddressAsString());
		// Once the change is seen, the app is flagged as a wrong installation; accepting the
		// resync dialog copies the unit again and clears the flag.
		assertTrue(Run.app().isWrongInstallation());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> !Run.app().isWrongInstallation());

		assertEquals(unit.syncId, count("SELECT synchronizationId FROM General"));
		// Zone 5 must be present and zone 2 kept.
		assertEquals(1, count("SELECT COUNT(*) FROM Zone WHERE identifier=5"));
		assertEquals(1, count("SELECT COUNT(*) FROM Zone WHERE identifier=2"));
	}

	@Test
	public void laterStartWithAUnitThatDoesNotAnswer() throws Exception {
		Run.install(unit);
		// Stopped after the install, so the next main menu start gets no reply and must show
		// impossible_conn.
		unit.stop();

		AlertDialog alert = Run.dialogAfter(() -> Robolectric.buildActivity(MainMenu.class).setup());
		assertEquals(Run.app().getString(R.string.impossible_conn), Run.title(alert));
	}

	@Test
	public void triggeredSensorKeepsItsRowOnACopy() throws Exception {
		// The sensor state set in the unit's security memory must reach its SecurityModule row as
		// state 3 when the unit is copied.
		unit.mem[CentralUnit.SECURITY + 120] = 3;
		Run.install(unit);
		assertEquals(1, count("SELECT COUNT(*) FROM SecurityModule WHERE moduleType=211 AND state=3"));
	}

	@Test
	public void helpShowsTheUnitsIdsAndAddress() throws Exception {
		MainMenu menu = Run.install(unit);
		HelpActivity help = Run.open(menu, 6, HelpActivity.class);
		TextView firmware = help.findViewById(R.id.tv_help_firmware);
		Run.until(() -> firmware.getText().length() > 0);

		assertEquals(CentralUnit.FIRMWARE, firmware.getText().toString());
		// The installation id is shown as idA-idB/idu.
		assertEquals(unit.idA + "-" + unit.idB + "/" + unit.idu, ((TextView) help.findViewById(R.id.tv_help_inst_id)).getText().toString());
		assertEquals("127.0.0.2", ((TextView) help.findViewById(R.id.tv_help_ip)).getText().toString());
		assertEquals("6653", ((TextView) help.findViewById(R.id.tv_help_port)).getText().toString());

		// With the wrong installation flag set, a freshly built help screen must open with the
		// resync warning.
		Run.app().setWrongInstallation(true);
		AlertDialog warning = Run.dialogAfter(() -> Robolectric.buildActivity(HelpActivity.class).setup());
		assertEquals(help.getString(R.string.resynchronization_title), Run.title(warning));
	}
}
