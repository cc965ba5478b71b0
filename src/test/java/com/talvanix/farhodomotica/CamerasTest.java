/*
 * Robolectric tests that drive the camera screens against the CentralUnit and IpCamera from the
 * stubs package. The tests read back the camera's received commands, settings, password and
 * reboots. installWithACamera starts the camera, installs the app from the unit and takes the
 * first camera from the database; stopDevices stops both afterwards. Each test opens a screen
 * through open with the Camera extra, acts on views and dialogs through Run, and checks the
 * devices or database values.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.talvanix.farhodomotica.camera.AlertConfiguration;
import com.talvanix.farhodomotica.camera.CameraEdition;
import com.talvanix.farhodomotica.camera.EmailList;
import com.talvanix.farhodomotica.camera.MjpegCameraViewer;
import com.talvanix.farhodomotica.camera.ProgAdvancedMenu;
import com.talvanix.farhodomotica.camera.ProgDaySelection;
import com.talvanix.farhodomotica.camera.WifiSelectionList;
import com.talvanix.farhodomotica.utils.dbentities.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import stubs.CentralUnit;
import stubs.IpCamera;

/** Each job starts from the screen that MenuSelectSensor or SensorEditSelectionList would open, with "Camera". */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

	private final CentralUnit unit = new CentralUnit();
	private final IpCamera cam = new IpCamera(3);
	private Camera camera;

	@Before
	public void installWithACamera() throws Exception {
		cam.start();
		Run.install(unit);
		// Only the first camera is used, so a test that adds a second camera still opens this one.
		camera = Run.app().getDbHelper().getAllCameras().get(0);
	}

	@After
	public void stopDevices() {
		cam.stop();
		unit.stop();
	}

	private <T extends Activity> T open(Class<T> type) {
		// setup drives the activity through create, start and resume, so each screen has done its
		// opening work before the test acts.
		return Robolectric.buildActivity(type, new Intent(Run.app(), type).putExtra("Camera", camera)).setup().get();
	}

	private static void touch(Activity a, int id, int action) {
		// Sends a single event with the given action at point 0,0, which is enough for the move
		// buttons that react separately to press and release.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void liveViewAndControlsReachTheCamera() throws Exception {
		MjpegCameraViewer viewer = open(MjpegCameraViewer.class);
		SurfaceView surface = viewer.findViewById(R.id.sv_camera);
		// Robolectric's fake surface holder does not create a surface on its own, so each
		// registered callback is called by hand before any frames are expected.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
		}
		// More than three frames served shows that the video keeps flowing, not just that a first
		// frame arrived.
		Run.until(() -> cam.jpegsServed() > 3);

		// Pressing a move button is expected to send command 0, and releasing it command 5.
		touch(viewer, R.id.b_cv_top, MotionEvent.ACTION_DOWN);
		Run.until(() -> cam.commands.contains(0));
		touch(viewer, R.id.b_cv_top, MotionEvent.ACTION_UP);
		Run.until(() -> cam.commands.contains(5));
		Thread.sleep(500); // the viewer takes new commands once it has handled the camera's reply
		// Patrol, infrared and flip are expected to reach the camera as command 28, command 95 and
		// a flip setting of 1.
		Run.click(viewer, R.id.b_cv_horizontal_patrol);
		Run.until(() -> cam.commands.contains(28));
		Thread.sleep(500);
		Run.click(viewer, R.id.b_cv_ir_on);
		Run.until(() -> cam.commands.contains(95));
		Thread.sleep(500);
		Run.click(viewer, R.id.b_cv_flip);
		Run.until(() -> "1".equals(cam.settings.get("flip")));
	}

	@Test
	public void aShortPressStillStopsTheCamera() throws Exception {
		MjpegCameraViewer viewer = open(MjpegCameraViewer.class);
		touch(viewer, R.id.b_cv_left, MotionEvent.ACTION_DOWN);
		// The release comes straight after the press, so command 5 must still be sent while the
		// move is unanswered.
		touch(viewer, R.id.b_cv_left, MotionEvent.ACTION_UP); // before the camera has answered the move
		Run.until(() -> cam.commands.contains(5));
	}

	@Test
	public void leavingTheViewerClosesTheVideo() throws Exception {
		org.robolectric.android.controller.ActivityController<MjpegCameraViewer> viewer = Robolectric.buildActivity(MjpegCameraViewer.class,
				new Intent(Run.app(), MjpegCameraViewer.class).putExtra("Camera", camera)).setup();
		SurfaceView surface = viewer.get().findViewById(R.id.sv_camera);
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
		}
		Run.until(() -> cam.jpegsServed() > 3);
		// After pause, the frame count is taken once the stream has had time to stop, and it must
		// not grow over the next second.
		viewer.pause();
		Thread.sleep(300);
		int served = cam.jpegsServed();
		Thread.sleep(1000);
		assertEquals(served, cam.jpegsServed());
	}

	@Test
	public void theAlarmReachesEveryCameraOfTheZone() throws Exception {
		IpCamera second = new IpCamera(4);
		second.start();
		try {
			Run.app().getDb().execSQL("INSERT INTO Camera (alarmActivated, deviceId, ipAddress, isValidated, name, pwd, port, associatedZone)"
					+ " SELECT alarmActivated, 'CAM004', '127.0.0.4', isValidated, 'Camera 4', pwd, 5004, associatedZone FROM Camera");
			// Different sensitivities per address let the test tell that the second camera got its
			// own value, 7, rather than the first camera's.
			Run.app().setCameraSensitivity("127.0.0.3", 3);
			Run.app().setCameraSensitivity("127.0.0.4", 7);
			MjpegCameraViewer viewer = open(MjpegCameraViewer.class);
			// Arming asks for the unit PIN. Once it is given, every camera of the zone, not only
			// the opened one, is expected to be armed.
			AlertDialog pin = Run.dialogAfter(() -> { Run.click(viewer, R.id.b_cv_activate_alarm); return null; });
			Run.answer(pin, CentralUnit.PIN);
			Run.until(() -> "1".equals(second.settings.get("motion_armed")));
			assertEquals("7", second.settings.get("motion_sensitivity"));

			CameraEdition edition = open(CameraEdition.class);
			AlertDialog again = Run.dialogAfter(() -> { Run.click(edition, R.id.b_act_desact_alarm); return null; });
			Run.answer(again, CentralUnit.PIN);
			Run.until(() -> "0".equals(second.settings.get("motion_armed")));
		} finally {
			second.stop();
		}
	}

	@Test
	public void snapshotIsSavedToStorage() throws Exception {
		MjpegCameraViewer viewer = open(MjpegCameraViewer.class);
		// The snapshot is expected in a folder named after the app in external storage, holding
		// exactly one .jpg file.
		File dir = new File(Environment.getExternalStorageDirectory(), Run.app().getString(R.string.app_name));
		Run.click(viewer, R.id.b_cv_snap_right);
		Run.until(() -> dir.list() != null && dir.list().length == 1);
		assertTrue(dir.listFiles()[0].getName().endsWith(".jpg"));
	}

	@Test
	public void armTheMotionAlarmFromTheViewerAndFromItsSettings() throws Exception {
		MjpegCameraViewer viewer = open(MjpegCameraViewer.class);
		AlertDialog pin = Run.dialogAfter(() -> { Run.click(viewer, R.id.b_cv_activate_alarm); return null; });
		Run.answer(pin, CentralUnit.PIN);
		Run.until(() -> "1".equals(cam.settings.get("motion_armed")));
		// The arm state is also checked in the database, with alarmActivated expected as 1 after
		// arming and 0 after disarming.
		Run.until(() -> Run.count("SELECT alarmActivated FROM Camera") == 1);

		CameraEdition edition = open(CameraEdition.class);
		pin = Run.dialogAfter(() -> { Run.click(edition, R.id.b_act_desact_alarm); return null; });
		Run.answer(pin, CentralUnit.PIN);
		Run.until(() -> "0".equals(cam.settings.get("motion_armed")));
		Run.until(() -> Run.count("SELECT alarmActivated FROM Camera") == 0);
	}

	@Test
	public void renameChangePasswordModeAndInfo() throws Exception {
		CameraEdition edition = open(CameraEdition.class);
		EditText name = edition.findViewById(R.id.et_camera_name);
		name.setText("Porch");
		name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		Run.until(() -> "Porch".equals(cam.settings.get("alias")));

		edition.onContextItemSelected(new RoboMenuItem(R.id.menu_cam_mode_outdoor));
		Run.until(() -> "2".equals(cam.settings.get("mode")));

		AlertDialog current = Run.dialogAfter(() -> { Run.click(edition, R.id.b_pwd); return null; });
		// The password change runs through three dialogs: the current password, here empty, then
		// the new one twice. Both the camera and the stored row must end with the new password.
		AlertDialog first = Run.dialogAfter(() -> { Run.answer(current, ""); return null; });
		AlertDialog second = Run.dialogAfter(() -> { Run.answer(first, "s3cret"); return null; });
		Run.answer(second, "s3cret");
		Run.until(() -> "s3cret".equals(cam.password));
		Run.until(() -> "s3cret".equals(Run.app().getDbHelper().getAllCameras().get(0).getPwd()));

		AlertDialog info = Run.dialogAfter(() -> { Run.click(edition, R.id.b_info); return null; });
		assertTrue(shadowOf(info).getMessage().toString().contains("127.0.0.3"));

		// Another phone changed it: the app asks for the camera password again
		cam.password = "other";
		CameraEdition[] again = new CameraEdition[1];
		// With the camera password changed elsewhere, opening the screen is expected to ask for
		// it, and after answering, a rename still reaches the camera. The one-element array
		// carries the activity out of the lambda.
		AlertDialog ask = Run.dialogAfter(() -> again[0] = open(CameraEdition.class));
		assertEquals(Run.app().getString(R.string.camera_pwd), Run.title(ask));
		Run.answer(ask, "other");
		EditText newName = again[0].findViewById(R.id.et_camera_name);
		newName.setText("Yard");
		newName.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		Run.until(() -> "Yard".equals(cam.settings.get("alias")));
	}

	@Test
	public void wifiScanAfterTheCameraPasswordChanged() throws Exception {
		cam.password = "other";
		WifiSelectionList[] wifis = new WifiSelectionList[1];
		// The Wi-Fi list also asks for the camera password first, and after that the camera offers
		// two networks.
		AlertDialog ask = Run.dialogAfter(() -> wifis[0] = open(WifiSelectionList.class));
		assertEquals(Run.app().getString(R.string.camera_pwd), Run.title(ask));
		Run.answer(ask, "other");
		Run.until(() -> wifis[0].getListAdapter().getCount() == 2);
		AlertDialog key = Run.dialogAfter(() -> { Run.clickRow(wifis[0], 0); return null; });
		Run.answer(key, "wifikey");
		// Choosing a network and giving its key is expected to reboot the camera once and close
		// the list.
		Run.until(() -> cam.reboots == 1 && wifis[0].isFinishing());
		assertEquals("HomeNet", cam.settings.get("ssid"));
	}

	@Test
	public void putTheCameraOnAnotherWifi() throws Exception {
		WifiSelectionList wifis = open(WifiSelectionList.class);
		Run.until(() -> wifis.getListAdapter().getCount() == 2);
		AlertDialog key = Run.dialogAfter(() -> { Run.clickRow(wifis, 0); return null; });
		Run.answer(key, "wifikey");
		Run.until(() -> cam.reboots == 1);
		assertEquals("HomeNet", cam.settings.get("ssid"));
		assertEquals("wifikey", cam.settings.get("wpa_psk"));
	}

	@Test
	public void alertEmailsNeedAGmailSender() throws Exception {
		EmailList emails = open(EmailList.class);
		AlertDialog add = Run.dialogAfter(() -> { Run.click(emails, R.id.b_add_email); return null; });
		Run.answer(add, "me@home.example");
		((EditText) emails.findViewById(R.id.et_sender)).setText("sender@yahoo.example");
		((EditText) emails.findViewById(R.id.et_sender_pwd)).setText("pw");
		// With the first sender address, saving leaves mail_user empty. After the sender is
		// changed, the same save writes it along with the added receiver.
		Run.dialogAfter(() -> { Run.click(emails, R.id.b_save); return null; });
		assertEquals("", cam.settings.get("mail_user"));

		((EditText) emails.findViewById(R.id.et_sender)).setText("sender@gmail.com");
		Run.click(emails, R.id.b_save);
		Run.until(() -> "sender@gmail.com".equals(cam.settings.get("mail_user")));
		assertEquals("me@home.example", cam.settings.get("mail_receiver1"));
	}

	@Test
	public void weeklyAlarmSchedule() throws Exception {
		CameraEdition edition = open(CameraEdition.class);
		// Opening the edition screen is expected to create one CameraProgram row before the
		// schedule is edited.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM CameraProgram") == 1);
		Run.click(edition, R.id.b_cam_schedule);
		ProgDaySelection days = Run.next(edition, ProgDaySelection.class);
		Run.clickRow(days, 1);
		ProgAdvancedMenu blocks = Run.next(days, ProgAdvancedMenu.class);
		Run.click(blocks, R.id.b_prog_adv_menu_plus);
		Run.click(blocks, R.id.b_prog_adv_save);
		// Adding a block on the second day and saving must give some schedule_*_0 setting a
		// non-zero value and turn schedule_enable on. It must leave one CameraProgramDay row and
		// still one CameraProgram.
		Run.until(() -> cam.settings.entrySet().stream().anyMatch(e -> e.getKey().startsWith("schedule_") && e.getKey().endsWith("_0") && !"0".equals(e.getValue())));
		assertEquals("1", cam.settings.get("schedule_enable"));
		Run.until(() -> Run.count("SELECT COUNT(*) FROM CameraProgramDay") == 1);
		assertEquals(1, Run.count("SELECT COUNT(*) FROM CameraProgram"));

		// Stepping the start's minutes up from 45 goes on to the next hour
		AlertDialog start = Run.dialogAfter(() -> { Run.click(blocks, R.id.tv_prog_adv_start_time); return null; });
		android.widget.TimePicker picker = start.findViewById(R.id.timePicker);
		picker.setCurrentHour(10);
		picker.setCurrentMinute(45);
		// Moving the minute from 45 to 46 is expected to land on 11:00, stepping into the next
		// hour.
		picker.setCurrentMinute(46);
		assertEquals(11, (int) picker.getCurrentHour());
		assertEquals(0, (int) picker.getCurrentMinute());
	}

	@Test
	public void alertCountAndIntervalAreWrittenToTheUnit() throws Exception {
		AlertConfiguration alerts = Robolectric.buildActivity(AlertConfiguration.class).setup().get();
		// AlertConfiguration reads from the unit first, and the test waits for that read before
		// pressing the plus buttons and saving.
		Run.until(() -> unit.received.contains("OPMR4387/"));
		Run.until(() -> true);
		Run.click(alerts, R.id.b_plus_number_cam);
		Run.click(alerts, R.id.b_plus_lapse);
		Run.click(alerts, R.id.b_save);
		Run.until(() -> unit.mem[4385] == 4);
		// Saving is expected to write 4 at unit memory index 4385 and leave the stored
		// synchronization id equal to the unit's.
		Run.until(() -> Run.count("SELECT synchronizationId FROM General") == unit.syncId);
	}

	@Test
	public void aCameraThatDoesNotAnswer() throws Exception {
		// With the camera stopped, opening the edition screen must show the camera connection
		// error title.
		cam.stop();
		AlertDialog alert = Run.dialogAfter(() -> open(CameraEdition.class));
		assertEquals(Run.app().getString(R.string.impossible_conn_camera_title), Run.title(alert));
	}
}
