/*
 * Exercises the scene screens against a CentralUnit object, starting each screen straight from an
 * intent instead of through the tab bars. The tests run scenes, create, edit and delete them, tie
 * remote buttons to them, and check that a name is required. They check both the unit's memory
 * slots (mem) and values, and the app's Scene, SceneItem, SceneItemLoad and General rows.
 * addAction walks from a module button through the zone list to an action screen. It then hands
 * the results back two levels by hand, because Robolectric delivers none.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.talvanix.farhodomotica.programs.ProgAdvancedMenuLoad;
import com.talvanix.farhodomotica.programs.ProgAdvancedMenuPercentage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CentralUnit;

/** Each job starts from the screen that SecondaryTabBar (203) or SecTabBarConfigureMenu would open. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

	/**
	 * A newly created general scene is saved with identifier 2, and its slots are read from this
	 * base, 96 slots past the 2889 base that editAndDeleteAScene reads for scene 1.
	 */
	private static final int SCENE_2 = 2889 + 96;
	private final CentralUnit unit = new CentralUnit();

	@After
	public void stopUnit() {
		unit.stop();
	}

	private static <T extends Activity> T start(Class<T> type, Intent extras) {
		// setClass returns the same intent, so the caller's extras travel with it to the built
		// activity.
		return Robolectric.buildActivity(type, extras.setClass(Run.app(), type)).setup().get();
	}

	/** Scene screen -> module button -> first zone -> its action menu, which answers with the action. */
	private static void addAction(SceneItemsConfigurationMenu scene, int button, boolean load) throws Exception {
		Run.click(scene, button);
		SceneItemsZoneSelectionList zones = Run.next(scene, SceneItemsZoneSelectionList.class);
		Run.clickRow(zones, 0);
		Activity action;
		// With load set, the load screen's toggle picks the action; otherwise the percentage
		// screen sets the value to 100 %.
		if (load) {
			action = Run.next(zones, ProgAdvancedMenuLoad.class);
			Run.click(action, R.id.tb_prog_load);
			Run.click(action, R.id.b_prog_load_made);
		} else {
			action = Run.next(zones, ProgAdvancedMenuPercentage.class);
			Run.click(action, R.id.b_prog_hundred);
			Run.click(action, R.id.b_prog_made_perc);
		}
		// Results go back innermost first, action to zones and then zones to scene. In the other
		// order the scene would read a zone result that does not yet hold the action.
		Run.result(zones, action);
		Run.result(scene, zones);
	}

	@Test
	public void runAGeneralSceneAndSeeTheUnitRefuseAnEmptyOne() throws Exception {
		Run.install(unit);
		MenuSelectScene scenes = start(MenuSelectScene.class, new Intent());
		Run.clickRow(scenes, 0);
		SceneActivation run = Run.next(scenes, SceneActivation.class);
		// Scene row 0 comes with two items from the installation, so activating it should reach
		// both modules below.
		assertEquals(2, run.getListAdapter().getCount());
		Run.click(run, R.id.b_scene_activation);
		// Comparing from the constant side keeps the poll from failing on null while the unit has
		// not yet stored a value for that key.
		Run.until(() -> Integer.valueOf(100).equals(unit.values.get("201#1")));
		assertEquals(Integer.valueOf(50), unit.values.get("202#3"));

		// The queued answer replaces the normal reply for the next request, so the second
		// activation is refused and its dialog is titled op_err.
		unit.answer("OPW2889,2985");
		AlertDialog refused = Run.dialogAfter(() -> { Run.click(run, R.id.b_scene_activation); return null; });
		assertEquals(Run.app().getString(R.string.op_err), Run.title(refused));
	}

	@Test
	public void createAGeneralSceneAndASensorScene() throws Exception {
		Run.install(unit);
		SceneSelectionList types = start(SceneSelectionList.class, new Intent().putExtra("ModuleType", 203));
		Run.clickRow(types, 0);
		SceneItemsConfigurationMenu general = Run.next(types, SceneItemsConfigurationMenu.class);
		((EditText) general.findViewById(R.id.et_scene_edition_mod_type)).setText("Evening");
		addAction(general, R.id.b_config_scene_ligthing, false);
		addAction(general, R.id.b_config_scene_others, true);
		Run.click(general, R.id.b_save_scene_edition);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Scene WHERE name='Evening' AND identifierGeneralScene=2") == 1);
		// The test's own comments name these slots: 48 for the lights of zone 1, 50 for the 100 %
		// level, and 24 for a load of zone 1.
		assertEquals(1, unit.mem[SCENE_2 + 48]);      // lights of zone 1
		assertEquals(1, unit.mem[SCENE_2 + 50]);      // at 100 %
		assertEquals(1, unit.mem[SCENE_2 + 24]);      // a load of zone 1
		String evening = " AND associatedScene=(SELECT id FROM Scene WHERE name='Evening')";
		assertEquals(1, Run.count("SELECT COUNT(*) FROM SceneItem WHERE moduleType=201 AND value=1 AND associatedZone=1" + evening));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM SceneItemLoad WHERE associatedZone=1" + evening));
		// After saving, the app's General.synchronizationId has to catch up with the unit's
		// syncId.
		Run.until(() -> Run.count("SELECT synchronizationId FROM General") == unit.syncId);

		// Row 1 asks for the PIN first, and its screen starts only after the check, so the test
		// waits for the start.
		AlertDialog pin = Run.dialogAfter(() -> { Run.clickRow(types, 1); return null; });
		((EditText) shadowOf(pin).getView()).setText(CentralUnit.PIN);
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		SceneItemsConfigurationMenu presence = Run.next(types, SceneItemsConfigurationMenu.class);
		addAction(presence, R.id.b_config_scene_ligthing, false);
		Run.click(presence, R.id.b_save_scene_edition);
		// sceneType 211 is the presence scene, and its slots start at base 1929, as
		// editingASensorSceneKeepsItsName also uses.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Scene WHERE sceneType=211") == 1);
		assertEquals(1, unit.mem[1929 + 48]);
	}

	@Test
	public void editAndDeleteAScene() throws Exception {
		Run.install(unit);
		// EditionFlag true opens the list for editing; the same list with false below is used for
		// deleting.
		SceneEditSelectionList edit = start(SceneEditSelectionList.class, new Intent().putExtra("ModuleType", 203).putExtra("EditionFlag", true));
		Run.clickRow(edit, 0);
		SceneItemsConfigurationMenu scene = Run.next(edit, SceneItemsConfigurationMenu.class);
		assertEquals(2, scene.getListAdapter().getCount());
		addAction(scene, R.id.b_config_scene_others, true);
		Run.click(scene, R.id.b_save_scene_edition);
		// The poll waits on the load slot, which is zero until the edited scene is written back.
		Run.until(() -> unit.mem[2889 + 24] != 0);
		assertEquals(1, unit.mem[2889 + 48]);
		assertEquals(1, Run.count("SELECT COUNT(*) FROM SceneItemLoad"));

		SceneEditSelectionList delete = start(SceneEditSelectionList.class, new Intent().putExtra("ModuleType", 203).putExtra("EditionFlag", false));
		// Deleting asks for confirmation first; once it is accepted, both the database row and the
		// unit's slot are cleared.
		AlertDialog sure = Run.dialogAfter(() -> { Run.clickRow(delete, 0); return null; });
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Scene WHERE identifierGeneralScene=1") == 0);
		assertEquals(0, unit.mem[2889 + 48]);
		Run.until(() -> Run.count("SELECT synchronizationId FROM General") == unit.syncId);
	}

	@Test
	public void editingASensorSceneKeepsItsName() throws Exception {
		// The slots are set before Run.install, so the presence scene that the installation reads
		// already holds an action.
		unit.mem[1929 + 48] = 1; // presence scene: lights of zone 1 at 100 %
		unit.mem[1929 + 50] = 1;
		Run.install(unit);
		SceneEditSelectionList edit = start(SceneEditSelectionList.class, new Intent().putExtra("ModuleType", 203).putExtra("EditionFlag", true));
		AlertDialog pin = Run.dialogAfter(() -> { Run.clickRow(edit, 1); return null; });
		Run.answer(pin, CentralUnit.PIN);
		Run.until(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		SceneItemsConfigurationMenu scene = Run.next(edit, SceneItemsConfigurationMenu.class);
		Run.click(scene, R.id.b_save_scene_edition);
		// Saving without changes must still finish the screen and keep the sensor scene's
		// localized name.
		Run.until(scene::isFinishing);
		assertEquals(1, Run.count("SELECT COUNT(*) FROM Scene WHERE sceneType=211 AND name='" + Run.app().getString(R.string.sensor_presence) + "'"));
	}

	@Test
	public void tieRemoteButtonsToScenes() throws Exception {
		Run.install(unit);
		// The raw reply to this request is passed as AssocResp, and it is what the association
		// screen builds its rows from.
		String started = Run.app().getConnection().sendDataAndRcvResp("OPZA203,0,0,1/", 5, 45000);
		SceneAssociation remote = start(SceneAssociation.class, new Intent().putExtra("AssocResp", started));
		// One row per remote button that the unit reports.
		assertEquals(CentralUnit.BUTTONS, remote.getListAdapter().getCount());
		Run.clickRow(remote, 0);
		MenuSelectScene scenes = Run.next(remote, MenuSelectScene.class);
		Run.clickRow(scenes, 0);
		Run.result(remote, scenes);
		Run.click(remote, R.id.b_associate_made);
		Run.until(() -> unit.associations.containsKey("203#0#0"));
		// The unit stores one association string per key, and saving sends exactly this one.
		assertEquals("1,K,4,1,0,0,0,0,0,0,0", unit.associations.get("203#0#0"));
	}

	@Test
	public void aGeneralSceneNeedsAName() throws Exception {
		Run.install(unit);
		SceneSelectionList types = start(SceneSelectionList.class, new Intent().putExtra("ModuleType", 203));
		Run.clickRow(types, 0);
		SceneItemsConfigurationMenu general = Run.next(types, SceneItemsConfigurationMenu.class);
		addAction(general, R.id.b_config_scene_ligthing, false);
		AlertDialog alert = Run.dialogAfter(() -> { Run.click(general, R.id.b_save_scene_edition); return null; });
		assertEquals(Run.app().getString(R.string.empty_name_scene_title), Run.title(alert));
		// The title is the empty-name alert, and no scene with identifier 2 may have been stored.
		assertEquals(0, Run.count("SELECT COUNT(*) FROM Scene WHERE identifierGeneralScene=2"));
	}
}
