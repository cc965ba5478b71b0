/*
 * Drives the Configuration screens end to end under Robolectric against a stub central unit,
 * checking that each change lands both in the app's database and in the unit's own state. Each
 * test installs the app from the unit, opens a main menu row into the tab bar and gets past the
 * Configuration password dialog. It then clicks through the zone, module, button association,
 * deletion or heating power screens. Assertions compare table counts with the unit's memory,
 * module tallies and association map, and most flows end by waiting until the stored
 * synchronization id equals the unit's.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.CentralUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * JUnit builds a new test instance for each test, so every test starts with its own stub unit;
	 * stopUnit shuts it down afterwards.
	 */
	private final CentralUnit unit = new CentralUnit();

	@After
	public void stopUnit() {
		unit.stop();
	}

	/** Main menu row -> tab bar -> Configuration tab, through its password. */
	private Configuration configuration(int row, String password) throws Exception {
		TabBar bar = Run.open(Run.install(unit), row, TabBar.class);
		// A one-slot array, because the lambda may only assign into an effectively final variable
		// and the tab is only created inside the action that raises the password dialog.
		Configuration[] conf = new Configuration[1];
		AlertDialog ask = Run.dialogAfter(() -> conf[0] = Run.tab(bar, "Configuration", Configuration.class));
		// The dialog must be the Configuration password prompt, so a wrong row or an earlier
		// dialog fails here rather than later.
		assertEquals(Run.app().getString(R.string.config_pwd), Run.title(ask));
		((EditText) shadowOf(ask).getView()).setText(password);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> true);
		return conf[0];
	}

	/**
	 * Sets the field and then sends IME_ACTION_DONE, as a press of Done on the keyboard would;
	 * callers then wait for the effect in the database or on the unit.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		EditText et = a.findViewById(id);
		et.setText(text);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * Run.count is given a plain column here, so its result is compared as the stored id itself
	 * with the unit's syncId.
	 */
	private void syncIdsAgree() throws Exception {
		Run.until(() -> Run.count("SELECT synchronizationId FROM General") == unit.syncId);
	}

	@Test
	public void aWrongPasswordIsAskedAgain() throws Exception {
		TabBar bar = Run.open(Run.install(unit), 0, TabBar.class);
		AlertDialog ask = Run.dialogAfter(() -> Run.tab(bar, "Configuration", Configuration.class));
		((EditText) shadowOf(ask).getView()).setText("guess");
		// The rejected guess must raise a second dialog titled wrong_pwd instead of opening the
		// tab.
		AlertDialog again = Run.dialogAfter(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(Run.app().getString(R.string.wrong_pwd), Run.title(again));
	}

	@Test
	public void noStoredPasswordIsAWrongPassword() throws Exception {
		TabBar bar = Run.open(Run.install(unit), 0, TabBar.class);
		// With the stored installation password cleared, even "nexho", the password the other
		// tests pass with, must be refused.
		Run.app().getDb().execSQL("UPDATE General SET instalationPassword=NULL");
		AlertDialog ask = Run.dialogAfter(() -> Run.tab(bar, "Configuration", Configuration.class));
		((EditText) shadowOf(ask).getView()).setText("nexho");
		AlertDialog again = Run.dialogAfter(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(Run.app().getString(R.string.wrong_pwd), Run.title(again));
	}

	@Test
	public void createAZoneWithAModule() throws Exception {
		Configuration conf = configuration(0, "nexho");
		Run.click(conf, R.id.b_config_add);
		ConfigZone zone = Run.next(conf, ConfigZone.class);
		type(zone, R.id.et_zone_name, "Garden");
		// Typing the name and pressing Done creates exactly one Zone row named Garden, and the new
		// zone's screen shows "0" installed modules.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Zone WHERE name='Garden'") == 1);
		Run.until(() -> "0".equals(((TextView) zone.findViewById(R.id.tv_n_inst_mod)).getText().toString()));
		// The stub's zone slot at offset 3 from CentralUnit.ZONES must now hold 4, the identifier
		// the module query below expects for this zone.
		assertEquals(4, unit.mem[CentralUnit.ZONES + 3]);
		syncIdsAgree();

		Run.click(zone, R.id.b_add_mod);
		// One press of add module must give exactly one type 201 module in zone 4, both in the
		// Module table and in the unit's tally.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Module WHERE moduleType=201 AND associatedZone=4") == 1);
		assertEquals(1, unit.modules(201, 4));
		syncIdsAgree();
	}

	@Test
	public void editAZone() throws Exception {
		Configuration conf = configuration(0, "nexho");
		Run.click(conf, R.id.b_config_edit);
		// The edit button only starts an intent, so the test builds ConfigEditZone from it with a
		// controller it can later pause and resume.
		Intent list = shadowOf(Run.app()).getNextStartedActivity();
		ActivityController<ConfigEditZone> edit = Robolectric.buildActivity(ConfigEditZone.class, list).setup();
		Run.clickRow(edit.get(), 0);
		ConfigZone zone = Run.next(edit.get(), ConfigZone.class);
		// Row 0 is zone 1, which the install gave two type 201 modules.
		assertEquals("2", ((TextView) zone.findViewById(R.id.tv_n_inst_mod)).getText().toString());

		type(zone, R.id.et_zone_name, "Kitchen");
		// The list is paused and resumed before row 0 is read, so the rename must show in the list
		// as it stands after a resume.
		edit.pause().resume();
		assertEquals("Kitchen", Run.rowText(edit.get(), 0, R.id.tv_edit_zone_item_text));

		Run.click(zone, R.id.b_add_mod);
		// One more module makes 2 + 1 = 3 on the unit first, then the database must agree.
		Run.until(() -> unit.modules(201, 1) == 3);
		assertEquals(3, Run.count("SELECT COUNT(*) FROM Module WHERE moduleType=201 AND associatedZone=1"));

		Run.click(zone, R.id.b_del_all_mod);
		// Idling the main looper lets the confirmation dialog raised by the delete-all click
		// appear before the latest dialog is fetched and confirmed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> unit.modules(201, 1) == 0);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Module WHERE moduleType=201 AND associatedZone=1") == 0);
		syncIdsAgree();

		// Finishing the zone screen, as the back key does, must leave a result whose Zone extra
		// still has code 1.
		zone.finish(); // back
		assertEquals(1, ((com.talvanix.farhodomotica.utils.dbentities.Zone) shadowOf(zone).getResultIntent().getSerializableExtra("Zone")).getCode());
	}

	@Test
	public void associateAModulesButtonsWithActions() throws Exception {
		Configuration conf = configuration(0, "nexho");
		Run.click(conf, R.id.b_config_edit);
		ConfigEditZone edit = Run.next(conf, ConfigEditZone.class);
		Run.clickRow(edit, 0);
		ConfigZone zone = Run.next(edit, ConfigZone.class);
		Run.click(zone, R.id.b_assoc_act);
		// Run.next is only called once the zone screen has actually started the next activity.
		Run.until(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		ConfigAssocActList buttons = Run.next(zone, ConfigAssocActList.class);
		// The button list has exactly CentralUnit.BUTTONS rows.
		assertEquals(CentralUnit.BUTTONS, buttons.getListAdapter().getCount());

		Run.clickRow(buttons, 0);
		ConfigPercentageAlert action = Run.next(buttons, ConfigPercentageAlert.class);
		// Choosing 100 % and done closes the percentage screen; each Run.result passes a child
		// screen's result back to the screen that opened it.
		Run.click(action, R.id.ib_alert_perc_100);
		Run.click(action, R.id.b_alert_perc_made);
		Run.result(buttons, action);
		Run.click(buttons, R.id.b_associate_made);
		Run.result(zone, buttons);
		Run.until(() -> unit.associations.containsKey("201#1#2"));
		// The whole stored string is compared, so a change in any field or in their order fails
		// here.
		assertEquals("1,A,4,1,253,253,253,253,253,253,253", unit.associations.get("201#1#2"));
	}

	/** Main menu row -> Configuration tab (then the given rows stored) -> remove -> the zone in that row, confirmed. */
	private ConfigDeleteZone removeZone(int menuRow, int zoneRow, String... stored) throws Exception {
		// The extra SQL runs after the password step and before the delete screen opens, so the
		// rows already exist when the deletion runs.
		Configuration conf = configuration(menuRow, "nexho");
		for (String sql : stored) Run.app().getDb().execSQL(sql);
		Run.click(conf, R.id.b_config_rmv);
		ConfigDeleteZone delete = Run.next(conf, ConfigDeleteZone.class);
		Run.clickRow(delete, zoneRow);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returns the list screen so callers can wait for its row count to drop once the deletion
		// is done.
		return delete;
	}

	@Test
	public void deleteAZonesModules() throws Exception {
		// Menu row 1 with zone row 0 deletes zone 2's type 202 modules; one favourite is stored
		// for those modules and one for zone 1's type 201 modules.
		ConfigDeleteZone delete = removeZone(1, 0, "INSERT INTO Favorites (command, favoriteNumber, moduleType, multipleZones, associatedZone) VALUES (10, 1, 202, 0, 2), (1, 1, 201, 0, 1)");
		Run.until(() -> unit.modules(202, 2) == 0);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Module WHERE moduleType=202 AND associatedZone=2") == 0);
		syncIdsAgree();
		// The list must fall to one row, and only the favourite of the deleted type 202 modules
		// may go.
		Run.until(() -> delete.getListAdapter().getCount() == 1);
		assertEquals(0, Run.count("SELECT COUNT(*) FROM Favorites WHERE moduleType=202"));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM Favorites WHERE moduleType=201")); // the lights' favourite stays
	}

	@Test
	public void aRefusedDeletionIsNotSentAgain() throws Exception {
		Configuration conf = configuration(0, "nexho");
		unit.mem[CentralUnit.ZONES] = 9; // the unit no longer has zone 1
		Run.click(conf, R.id.b_config_rmv);
		ConfigDeleteZone delete = Run.next(conf, ConfigDeleteZone.class);
		Run.clickRow(delete, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog sure = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		AlertDialog error = Run.dialogAfter(() -> sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(Run.app().getString(R.string.command_error_title), Run.title(error));
		// Counts what the unit has received before the error dialog is dismissed.
		int asked = unit.received.size();
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The half-second sleep gives any resent command time to reach the unit before the count
		// is compared again.
		Thread.sleep(500);
		Run.until(() -> true);
		assertEquals(asked, unit.received.size());
	}

	@Test
	public void deleteAZonesLoadsMovesTheSyncIdOnce() throws Exception {
		// Menu row 3 deletes the loads of zone 1, with one load favourite stored for zone 1 and
		// one for zone 2.
		ConfigDeleteZone delete = removeZone(3, 0, "INSERT INTO FavoritesLoad (command, favoriteNumber, multipleZones, associatedZone) VALUES (1, 1, 0, 1), (1, 2, 0, 2)");
		Run.until(() -> Run.count("SELECT COUNT(*) FROM ModuleLoad WHERE associatedZone=1") == 0);
		// Checked once, right after the loads are gone, rather than waited for: the stored id must
		// already equal the unit's.
		assertEquals(unit.syncId, Run.count("SELECT synchronizationId FROM General"));
		Run.until(() -> delete.getListAdapter().getCount() == 1);
		// Zone 2's favourite, stored as number 2, must now be number 1.
		assertEquals(1, Run.count("SELECT COUNT(*) FROM FavoritesLoad WHERE favoriteNumber=1 AND associatedZone=2")); // moved down, kept
	}

	@Test
	public void heatingPowerIsReadAndSaved() throws Exception {
		Configuration conf = configuration(2, "nexho");
		Run.click(conf, R.id.b_power_control);
		HeatingPowerControl power = Run.next(conf, HeatingPowerControl.class);
		// Waits until the power read from the unit is shown as "4600 W"; one press of plus and
		// then save must leave 470 in the unit.
		Run.until(() -> "4600 W".equals(((TextView) power.findViewById(R.id.tv_lapse)).getText().toString()));
		Run.click(power, R.id.b_plus);
		Run.click(power, R.id.b_save);
		Run.until(() -> unit.heatingPower == 470);
		syncIdsAgree();
	}

	@Test
	public void heatingPowerTurnedOnWhileAwayCanBeAdjusted() throws Exception {
		// With the unit reporting 0, the plus button must end up disabled.
		unit.heatingPower = 0;
		Configuration conf = configuration(2, "nexho");
		Run.click(conf, R.id.b_power_control);
		ActivityController<HeatingPowerControl> power = Robolectric.buildActivity(HeatingPowerControl.class,
				shadowOf(Run.app()).getNextStartedActivity()).setup();
		android.view.View plus = power.get().findViewById(R.id.b_plus);
		Run.until(() -> !plus.isEnabled());
		unit.heatingPower = 460;
		// A full stop and restart, as when leaving and returning to the screen, after the unit's
		// value became 460; the power toggle must then read on and plus must be enabled again.
		power.pause().stop().restart().start().resume();
		Run.until(() -> ((android.widget.ToggleButton) power.get().findViewById(R.id.tb_pwr_status)).isChecked());
		assertEquals(true, plus.isEnabled());
	}
}
