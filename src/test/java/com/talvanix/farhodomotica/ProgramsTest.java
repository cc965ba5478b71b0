/*
 * Drives the Programs screens through Run as a user would, against a CentralUnit object, and
 * checks two sides of each action: what the unit recorded (programsOn, programs, progSync) and
 * what the app stored in its Program, ProgramDayDB and General tables. Each test instance has its
 * own unit, and the unit is stopped after every test. The helpers chain navigation: programs()
 * installs and opens a menu row's Programs tab, days() goes on to a zone's options and day
 * selection, and twoBlocksOnTheFirstDay() adds and saves a block there. The app does its work in
 * the background, so any check on state written later is wrapped in Run.until, which polls and
 * idles the main looper.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talvanix.farhodomotica.programs.ProgAdvancedMenu;
import com.talvanix.farhodomotica.programs.ProgAdvancedMenuPercentage;
import com.talvanix.farhodomotica.programs.ProgAssocTimetableAdvancedMenu;
import com.talvanix.farhodomotica.programs.ProgDaySelection;
import com.talvanix.farhodomotica.programs.ProgOptionsMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.CentralUnit;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

	private static final String EMPTY = "#253#24#60#24#60";
	/**
	 * JUnit builds a new test instance for each test, so no unit state (queued answers, programs,
	 * sync counters) carries over between tests.
	 */
	private final CentralUnit unit = new CentralUnit();

	@After
	public void stopUnit() {
		// Runs even when a test fails, so a failed test still stops its unit before the next one
		// builds another.
		unit.stop();
	}

	/** Main menu row -> tab bar -> Programs tab, after the check of the unit's program sync id. */
	private ProgramsMain programs(int row) throws Exception {
		// Run.install runs the whole first installation, so every call to this helper starts from
		// a freshly installed app.
		TabBar bar = Run.open(Run.install(unit), row, TabBar.class);
		return Run.tab(bar, "Programs", ProgramsMain.class);
	}

	/** A zone of the row's Programs tab (lights of zone 1: 0, 0): its options, then the day selection. */
	private ProgDaySelection days(int menuRow, int zoneRow, String button) throws Exception {
		ProgramsMain main = programs(menuRow);
		Run.clickRow(main, zoneRow);
		ProgOptionsMenu options = Run.next(main, ProgOptionsMenu.class);
		// Any value other than "edit" picks the timetable association button, so the "assoc" that
		// callers pass is only a label.
		Run.click(options, button.equals("edit") ? R.id.b_prog_edit : R.id.b_prog_assoc_timetable);
		return Run.next(options, ProgDaySelection.class);
	}

	/** Day selection -> first day -> a second block, at 100 % -> saved. */
	private void twoBlocksOnTheFirstDay(ProgDaySelection days) throws Exception {
		Run.clickRow(days, 0);
		ProgAdvancedMenu blocks = Run.next(days, ProgAdvancedMenu.class);
		Run.click(blocks, R.id.b_prog_adv_menu_plus);
		// The block's instruction text is what opens the percentage screen for the new block.
		Run.click(blocks, R.id.tv_prog_adv_instruction);
		ProgAdvancedMenuPercentage level = Run.next(blocks, ProgAdvancedMenuPercentage.class);
		Run.click(level, R.id.b_prog_hundred);
		Run.click(level, R.id.b_prog_made_perc);
		// Robolectric delivers no activity results, so each result is handed back by hand,
		// innermost screen first: the level to the blocks, then the blocks to the days.
		Run.result(blocks, level);
		Run.click(blocks, R.id.b_prog_adv_save);
		Run.result(days, blocks);
	}

	@Test
	public void changedProgramsAreReadBackFromTheUnit() throws Exception {
		// Canned answers are queued in order. The assertions below expect a first block stored
		// with command 3 from 480 to 600, which matches 8·60+0 and 10·60+0 taken from this answer.
		unit.answer("D#1#1#0#0*P#1#3#8#0#10#0" + "#5#24#60#24#60#5#24#60#24#60#5#24#60#24#60#5#24#60#24#60#5#24#60#24#60");
		unit.answer("D#1#1#0#0*ON");
		// A one-element array lets the lambda hand the screen back, because a lambda cannot assign
		// a local variable.
		ProgramsMain[] heating = new ProgramsMain[1];
		AlertDialog ask = Run.dialogAfter(() -> heating[0] = programs(2));
		assertEquals(Run.app().getString(R.string.resynchronization_programs_msg),
				org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Run.count reads the first column of the first row, so this waits for the stored sync id
		// to equal 1, not for a row count.
		Run.until(() -> Run.count("SELECT programsClimaSyncId FROM General") == 1);

		assertEquals(1, Run.count("SELECT COUNT(*) FROM Program WHERE programType=199 AND associatedZone=1 AND status=2"));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM ProgramDayDB WHERE dayOfWeek=0 AND block1Command=3 AND block1Init=480 AND block1Finish=600"));
		// The list row is built straight from the adapter, so this checks the status text that the
		// row would show.
		assertEquals(Run.app().getString(R.string.prog_active), Run.rowText(heating[0], 0, R.id.tv_prog_status));
	}

	@Test
	public void programSwitchedOnAndOff() throws Exception {
		unit.answer("D#201#1#2#0#0*P#1#1#7#0#8#0" + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY);
		ProgramsMain[] main = new ProgramsMain[1];
		// Opening the tab raises the resynchronization dialog, and accepting it is what loads the
		// canned program.
		Run.dialogAfter(() -> main[0] = programs(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProgramsMain lights = main[0];
		Run.until(() -> Run.count("SELECT programsLucesSyncId FROM General") == 1);
		Run.clickRow(lights, 0);
		ProgOptionsMenu options = Run.next(lights, ProgOptionsMenu.class);

		Run.click(options, R.id.b_prog_activate);
		// Run.count returns the first row's status, which is 2 once the unit has accepted the
		// activation and 1 after the deactivation.
		Run.until(() -> Run.count("SELECT status FROM Program WHERE associatedZone=1") == 2);
		// Keys such as "201#1" pair module type 201 with zone 1, the same pair of columns that the
		// Module delete in allZonesAreSwitchedOnThoughOneHasNoModulesLeft uses.
		assertTrue(unit.programsOn.contains("201#1"));
		Run.click(options, R.id.b_prog_deactivate);
		Run.until(() -> Run.count("SELECT status FROM Program WHERE associatedZone=1") == 1);
		assertTrue(!unit.programsOn.contains("201#1"));

		Run.click(options, R.id.b_prog_edit);
		Run.next(options, ProgDaySelection.class);
	}

	@Test
	public void allZonesAreSwitchedOnThoughOneHasNoModulesLeft() throws Exception {
		ProgramsMain lights = programs(0);
		Run.click(lights, R.id.prog_all_zones);
		ProgOptionsMenu options = Run.next(lights, ProgOptionsMenu.class);
		// The modules are deleted after the options screen is open, so activating all zones has to
		// skip zone 1 and still reach zone 2.
		Run.app().getDb().execSQL("DELETE FROM Module WHERE moduleType=201 AND associatedZone=1");
		Run.click(options, R.id.b_prog_activate);
		Run.until(() -> unit.programsOn.contains("201#2"));
	}

	@Test
	public void blocksAreSentAndStoredAndTheLastOneReused() throws Exception {
		ProgDaySelection days = days(0, 0, "edit");
		twoBlocksOnTheFirstDay(days);
		// progSync[1] goes up by one for each program save the unit accepts, which lets the next
		// steps tell the first save from the second.
		Run.until(() -> unit.progSync[1] == 1);
		int[] monday = unit.programs.get("201#1")[0];
		// A block takes five ints, so the first ten values cover both blocks. Index 10, where a
		// third block would begin, must hold 253.
		assertArrayEquals(new int[]{2, 0, 0, 1, 0, 1, 1, 0, 2, 0}, Arrays.copyOf(monday, 10));
		assertEquals(253, monday[10]);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM ProgramDayDB WHERE dayOfWeek=0 AND block2Command=1 AND block2Init=60") == 1);

		Run.clickRow(days, 1);
		ProgAdvancedMenu tuesday = Run.next(days, ProgAdvancedMenu.class);
		Run.click(tuesday, R.id.b_load_last_program);
		Run.click(tuesday, R.id.b_prog_adv_save);
		Run.result(days, tuesday);
		Run.until(() -> unit.progSync[1] == 2);
		// Loading the last program and saving it unchanged must send Tuesday the same whole array
		// as Monday.
		assertArrayEquals(monday, unit.programs.get("201#1")[1]);

		// No blocks left: the program is deleted
		Run.clickRow(days, 0);
		ProgAdvancedMenu empty = Run.next(days, ProgAdvancedMenu.class);
		// Two "less" clicks remove both blocks. Saving then clears day 0 on the unit and drops its
		// ProgramDayDB row.
		Run.click(empty, R.id.b_prog_adv_menu_less);
		Run.click(empty, R.id.b_prog_adv_menu_less);
		Run.click(empty, R.id.b_prog_adv_save);
		Run.result(days, empty);
		Run.until(() -> unit.programs.get("201#1")[0][0] == 253);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM ProgramDayDB WHERE dayOfWeek=0") == 0);
	}

	@Test
	public void theLastProgramLoadedAfterRemovingEveryBlockCanGrow() throws Exception {
		ProgDaySelection days = days(0, 0, "edit");
		twoBlocksOnTheFirstDay(days);
		Run.until(() -> unit.progSync[1] == 1);
		Run.clickRow(days, 1);
		ProgAdvancedMenu tuesday = Run.next(days, ProgAdvancedMenu.class);
		// Six "less" clicks are more than the day has, so removing blocks from an empty day must
		// not fail or block the later load.
		for (int i = 0; i < 6; i++) Run.click(tuesday, R.id.b_prog_adv_menu_less);
		Run.click(tuesday, R.id.b_load_last_program);
		Run.click(tuesday, R.id.b_prog_adv_menu_plus);
		Run.click(tuesday, R.id.b_prog_adv_save);
		Run.result(days, tuesday);
		Run.until(() -> unit.progSync[1] == 2);
		int[] monday = unit.programs.get("201#1")[0], next = unit.programs.get("201#1")[1];
		assertArrayEquals(Arrays.copyOf(monday, 10), Arrays.copyOf(next, 10));
		// As in the other tests, a value other than 253 at index 10 shows that the added block was
		// stored after the two copied ones.
		assertTrue(next[10] != 253); // a third block
	}

	@Test
	public void lightsTimetableAssociation() throws Exception {
		ProgDaySelection days = days(0, 0, "assoc");
		Run.clickRow(days, 0);
		ProgAssocTimetableAdvancedMenu assoc = Run.next(days, ProgAssocTimetableAdvancedMenu.class);
		Run.click(assoc, R.id.b_prog_assoc_timetable_adv_menu_plus);
		Run.click(assoc, R.id.b_prog_assoc_timetable_adv_save);
		Run.result(days, assoc);
		Run.until(() -> unit.progSync[1] == 1);
		int[] monday = unit.programs.get("201#1")[0];
		// The association block is five ints long. A value other than 253 at index 5 means that
		// something follows it.
		assertArrayEquals(new int[]{2, 0, 0, 0, 0}, Arrays.copyOf(monday, 5));
		assertTrue(monday[5] != 253);

		// Another day without a program takes the last one and a block more
		Run.clickRow(days, 1);
		ProgAssocTimetableAdvancedMenu tuesday = Run.next(days, ProgAssocTimetableAdvancedMenu.class);
		Run.click(tuesday, R.id.b_assoc_timetable_load_last_program);
		Run.click(tuesday, R.id.b_prog_assoc_timetable_adv_menu_plus);
		Run.click(tuesday, R.id.b_prog_assoc_timetable_adv_save);
		Run.result(days, tuesday);
		Run.until(() -> unit.progSync[1] == 2);
		int[] next = unit.programs.get("201#1")[1];
		assertArrayEquals(Arrays.copyOf(monday, 10), Arrays.copyOf(next, 10));
		// The first ten values match the loaded program, so the arrays can only differ through the
		// extra block.
		assertTrue(!Arrays.equals(monday, next));
	}

	@Test
	public void aProgramSavedOnThisPhoneNeedsNoResynchronisation() throws Exception {
		// Menu row 3 with zone row 1 goes with progSync[3] and the programsCargasSyncId column
		// below.
		ProgDaySelection days = days(3, 1, "edit");
		Run.clickRow(days, 0);
		ProgAdvancedMenu blocks = Run.next(days, ProgAdvancedMenu.class);
		Run.click(blocks, R.id.b_prog_adv_menu_plus);
		Run.click(blocks, R.id.b_prog_adv_save);
		Run.result(days, blocks);
		Run.until(() -> unit.progSync[3] == 1);
		// The phone stores the unit's new sync id itself after saving, so the check made when the
		// tab next opens finds nothing to resynchronize.
		Run.until(() -> Run.count("SELECT programsCargasSyncId FROM General") == unit.progSync[3]);
	}

	@Test
	public void theUnitRefusesAProgram() throws Exception {
		ProgDaySelection days = days(0, 0, "edit");
		// The unit gives no answer for this zone's module, so the save is reported as a partial
		// failure and the unit's counter stays at 0.
		unit.unplugged.add("201#1");
		AlertDialog alert = Run.dialogAfter(() -> {
			twoBlocksOnTheFirstDay(days);
			// Callable needs a return value, so the void helper is wrapped and null is returned.
			return null;
		});
		assertEquals("1 of 2 modules of zone Z1 did not answer", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
		assertEquals(0, unit.progSync[1]);
	}
}
