/*
 * Tests the security screens against a CentralUnit object and an IpCamera: the sensor list, arming
 * behind the PIN, the configure tab behind the installation password, adding, editing and removing
 * sensors and cameras, and a camera password. Both devices start before each test, and the app is
 * installed once per test with its main menu kept; both are stopped afterwards. sensors() opens
 * menu row 5's Favorites tab and waits until the unit has had the sensor request and the looper is
 * idle. configure(row) opens the Zones tab and answers its password dialog. Checks read unit
 * memory at offsets from CentralUnit.SECURITY, camera settings, and SecurityModule and Camera
 * rows.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.talvanix.farhodomotica.camera.AlertConfiguration;
import com.talvanix.farhodomotica.camera.CameraEdition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CentralUnit;
import stubs.IpCamera;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	/**
	 * The slot reads 1 before arming, as aWrongSecurityPin asserts, 2 once armed, and 0 after the
	 * sensor is removed.
	 */
	private static final int PRESENCE_ZONE_1 = CentralUnit.SECURITY + 120;
	private final CentralUnit unit = new CentralUnit();
	/**
	 * The camera editor later expects the name "Camera 3" from this device.
	 */
	private final IpCamera cam = new IpCamera(3);
	private MainMenu menu;

	@Before
	public void install() throws Exception {
		cam.start();
		menu = Run.install(unit);
	}

	@After
	public void stopDevices() {
		cam.stop();
		unit.stop();
	}

	/** Main menu row -> SecondaryTabBar -> its select tab. */
	private MenuSelectSensor sensors() throws Exception {
		SecondaryTabBar bar = Run.open(menu, 5, SecondaryTabBar.class);
		MenuSelectSensor list = Run.tab(bar, "Favorites", MenuSelectSensor.class);
		// Waiting for an idle looper as well as the request lets the list adapter fill before
		// callers count its rows.
		Run.until(() -> unit.received.contains("OPS2/") && shadowOf(android.os.Looper.getMainLooper()).isIdle());
		return list;
	}

	/** Main menu row -> SecondaryTabBar -> its configure tab, through the configuration password. */
	private SecTabBarConfigureMenu configure(int row) throws Exception {
		SecondaryTabBar bar = Run.open(menu, row, SecondaryTabBar.class);
		SecTabBarConfigureMenu[] conf = new SecTabBarConfigureMenu[1];
		// Opening the Zones tab shows the password dialog before the screen can be used, so the
		// screen is captured inside the action.
		AlertDialog pwd = Run.dialogAfter(() -> conf[0] = Run.tab(bar, "Zones", SecTabBarConfigureMenu.class));
		Run.answer(pwd, "nexho");
		return conf[0];
	}

	@Test
	public void armAndDisarmEverythingBehindThePin() throws Exception {
		MenuSelectSensor list = sensors();
		assertEquals(3, list.getListAdapter().getCount());
		AlertDialog pin = Run.dialogAfter(() -> { Run.click(list, R.id.b_activate_presence_sensor); return null; });
		Run.answer(pin, CentralUnit.PIN);
		// One PIN entry arms both the unit's presence slot and the camera's motion detection.
		Run.until(() -> unit.mem[PRESENCE_ZONE_1] == 2 && "1".equals(cam.settings.get("motion_armed")));
		Run.until(() -> Run.count("SELECT state FROM SecurityModule WHERE moduleType=211") == 2);
	}

	@Test
	public void armOneSensorAndRenameIt() throws Exception {
		MenuSelectSensor list = sensors();
		Run.clickRow(list, 0);
		SensorActivation sensor = Run.next(list, SensorActivation.class);
		AlertDialog pin = Run.dialogAfter(() -> { Run.click(sensor, R.id.b_sensor_activation); return null; });
		Run.answer(pin, CentralUnit.PIN);
		Run.until(() -> unit.mem[PRESENCE_ZONE_1] == 2);
		Run.until(() -> Run.count("SELECT state FROM SecurityModule WHERE moduleType=211") == 2);

		SecTabBarConfigureMenu conf = configure(5);
		Run.click(conf, R.id.b_secod_tabbar_config_edit);
		SensorEditSelectionList edit = Run.next(conf, SensorEditSelectionList.class);
		Run.clickRow(edit, 0);
		SensorActivation rename = Run.next(edit, SensorActivation.class);
		((EditText) rename.findViewById(R.id.et_sensor_name)).setText("Hall");
		Run.click(rename, R.id.b_sensor_activation);
		// No wait is needed: the rename is checked straight after the click.
		assertEquals(1, Run.count("SELECT COUNT(*) FROM SecurityModule WHERE moduleType=211 AND name='Hall'"));
	}

	@Test
	public void addOpenAndRemoveSensorsAndCameras() throws Exception {
		SecTabBarConfigureMenu conf = configure(5);
		Run.click(conf, R.id.b_second_tabbar_config_add);
		SensorSelectionList add = Run.next(conf, SensorSelectionList.class);
		// Clicks on the same list: the test's comments mark row 2 as fire and then row 0 as zone
		// 1. The unit slot at offset 360 and a type 213 row record the addition.
		Run.clickRow(add, 2);                     // fire
		Run.clickRow(add, 0);                     // zone 1
		Run.until(() -> unit.mem[CentralUnit.SECURITY + 360] == 1);
		assertEquals(1, Run.count("SELECT COUNT(*) FROM SecurityModule WHERE moduleType=213 AND associatedZone=1 AND state=1"));

		Run.click(conf, R.id.b_secod_tabbar_config_edit);
		SensorEditSelectionList edit = Run.next(conf, SensorEditSelectionList.class);
		// The camera is the last row of the edit list.
		Run.clickRow(edit, edit.getListAdapter().getCount() - 1);
		CameraEdition camera = Run.next(edit, CameraEdition.class);
		// The name field fills only after the camera has answered, so the test polls for it.
		Run.until(() -> "Camera 3".equals(((EditText) camera.findViewById(R.id.et_camera_name)).getText().toString()));

		Run.click(conf, R.id.b_second_tabbar_config_rmv);
		SensorDeleteSelectionList remove = Run.next(conf, SensorDeleteSelectionList.class);
		AlertDialog sure = Run.dialogAfter(() -> { Run.clickRow(remove, 0); return null; });
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> unit.mem[PRESENCE_ZONE_1] == 0);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM SecurityModule WHERE moduleType=211") == 0);
	}

	@Test
	public void aCameraPasswordIsKeptAsTyped() throws Exception {
		SecTabBarConfigureMenu conf = configure(5);
		Run.click(conf, R.id.b_secod_tabbar_config_edit);
		SensorEditSelectionList edit = Run.next(conf, SensorEditSelectionList.class);
		Run.clickRow(edit, edit.getListAdapter().getCount() - 1);
		CameraEdition camera = Run.next(edit, CameraEdition.class);
		AlertDialog current = Run.dialogAfter(() -> { Run.click(camera, R.id.b_pwd); return null; });
		// The current password is left empty, and the new one is typed twice, each in its own
		// dialog.
		AlertDialog first = Run.dialogAfter(() -> { Run.answer(current, ""); return null; });
		AlertDialog second = Run.dialogAfter(() -> { Run.answer(first, "Cl@ve 77"); return null; });
		Run.answer(second, "Cl@ve 77");
		Run.until(() -> "Cl@ve 77".equals(cam.password));

		// With motion armed on the camera, refreshing the sensor list marks the camera row as
		// alarmed. The stored password must still match what was typed, including the "@" and the
		// space.
		cam.settings.put("motion_armed", "1");
		sensors();
		Run.until(() -> Run.count("SELECT alarmActivated FROM Camera") == 1);
		assertEquals("Cl@ve 77", Run.app().getDbHelper().getAllCameras().get(0).getPwd());
	}

	@Test
	public void scenesConfigurationLeadsToEveryScreen() throws Exception {
		SecondaryTabBar scenes = Run.open(menu, 4, SecondaryTabBar.class);
		Run.tab(scenes, "Favorites", MenuSelectScene.class);
		SecTabBarConfigureMenu conf = configure(4);
		Run.click(conf, R.id.b_second_tabbar_config_add);
		Run.next(conf, SceneSelectionList.class);
		Run.click(conf, R.id.b_secod_tabbar_config_edit);
		assertEquals(true, Run.next(conf, SceneEditSelectionList.class).getIntent().getBooleanExtra("EditionFlag", false));
		Run.click(conf, R.id.b_second_tabbar_config_rmv);
		assertEquals(false, Run.next(conf, SceneEditSelectionList.class).getIntent().getBooleanExtra("EditionFlag", true));
		Run.click(conf, R.id.b_second_tabbar_config_assoc);
		// The association screen starts only after the unit has answered, so the test waits for
		// the start.
		Run.until(() -> shadowOf(Run.app()).peekNextStartedActivity() != null);
		assertEquals(CentralUnit.BUTTONS, Run.next(conf, SceneAssociation.class).getListAdapter().getCount());
		Run.click(conf, R.id.b_second_tabbar_edit_alerts);
		Run.next(conf, AlertConfiguration.class);
	}

	@Test
	public void noStoredPasswordIsAWrongPassword() throws Exception {
		// With no stored password even the usual password is refused, and the dialog is shown
		// again titled wrong_pwd.
		Run.app().getDb().execSQL("UPDATE General SET instalationPassword=NULL");
		SecondaryTabBar bar = Run.open(menu, 5, SecondaryTabBar.class);
		AlertDialog pwd = Run.dialogAfter(() -> Run.tab(bar, "Zones", SecTabBarConfigureMenu.class));
		AlertDialog again = Run.dialogAfter(() -> { Run.answer(pwd, "nexho"); return null; });
		assertEquals(Run.app().getString(R.string.wrong_pwd), Run.title(again));
	}

	@Test
	public void aCameraRowInAMissingZoneIsRemovedAlone() throws Exception {
		// Copies every camera row into zone 99. Loading the sensor list removes only those copies,
		// and the list stays at three rows.
		Run.app().getDb().execSQL("INSERT INTO Camera (alarmActivated, deviceId, ipAddress, isValidated, name, pwd, port, associatedZone)"
				+ " SELECT alarmActivated, deviceId, ipAddress, isValidated, name, pwd, port, 99 FROM Camera");
		MenuSelectSensor list = sensors();
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals(1, Run.count("SELECT COUNT(*) FROM Camera WHERE associatedZone=1"));
		assertEquals(0, Run.count("SELECT COUNT(*) FROM Camera WHERE associatedZone=99"));
	}

	@Test
	public void anActivationThatReachesNothingLeavesTheButtonAsItWas() throws Exception {
		MenuSelectSensor list = sensors();
		TextView all = list.findViewById(R.id.b_activate_presence_sensor);
		assertEquals(Run.app().getString(R.string.activate_sec_in_all_zones), all.getText().toString());
		// With no zone listed by the unit and the camera stopped, activation reaches nothing. The
		// test waits until no progress dialog is showing and then checks the button label.
		unit.mem[CentralUnit.ZONES] = 0; // the unit lists no zone with sensors
		cam.stop();
		AlertDialog pin = Run.dialogAfter(() -> { Run.click(list, R.id.b_activate_presence_sensor); return null; });
		Run.answer(pin, CentralUnit.PIN);
		Run.until(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
		assertEquals(Run.app().getString(R.string.activate_sec_in_all_zones), all.getText().toString());
	}

	@Test
	public void aWrongSecurityPin() throws Exception {
		MenuSelectSensor list = sensors();
		Run.clickRow(list, 0);
		SensorActivation sensor = Run.next(list, SensorActivation.class);
		AlertDialog pin = Run.dialogAfter(() -> { Run.click(sensor, R.id.b_sensor_activation); return null; });
		// A wrong PIN reopens the dialog titled wrong_pwd, and the presence slot keeps its unarmed
		// value 1.
		AlertDialog again = Run.dialogAfter(() -> { Run.answer(pin, "9999"); return null; });
		assertEquals(Run.app().getString(R.string.wrong_pwd), Run.title(again));
		assertEquals(1, unit.mem[PRESENCE_ZONE_1]);
	}
}
