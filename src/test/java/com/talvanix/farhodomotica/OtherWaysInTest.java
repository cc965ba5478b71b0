/*
 * Tests the ways in other than a direct local link. With Wi-Fi off, commands must go through a
 * stub gateway, even when the gateway and a stub push-notification server split their replies in
 * two. A push token must be registered and later removed, and names and a heating program sent
 * from another phone must be stored. The gateway and nms stubs are started only by the tests that
 * need them, and all three stubs are stopped after each test.
 */
package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.talvanix.farhodomotica.comms.UDPConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import stubs.CentralUnit;
import stubs.Gateway;
import stubs.Nms;
import stubs.OtherPhone;

@RunWith(RobolectricTestRunner.class)
public class OtherWaysInTest {

	private final CentralUnit unit = new CentralUnit();
	private final Gateway gateway = new Gateway();
	private final Nms nms = new Nms();

	@After
	public void stopServers() {
		gateway.stop();
		nms.stop();
		unit.stop();
	}

	/** A later start away from home Wi-Fi: the launcher takes the gateway. */
	private MainMenu startAway() throws Exception {
		// Installs while Wi-Fi is still on, so the unit's address is stored; only then is the
		// gateway started and Wi-Fi turned off before the new main menu is built.
		Run.install(unit);
		gateway.start();
		Run.wifi(false);
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	@Test
	public void awayFromHomeEveryCommandGoesThroughTheGateway() throws Exception {
		MainMenu menu = startAway();
		// Waits for at least one message through the gateway, then the connection must be of the
		// gateway type.
		Run.until(() -> gateway.forwarded > 0);
		assertEquals(UDPConnection.ConnType.GATEWAY_NODE_JS, Run.app().getConnection().getConnectionType());

		HelpActivity help = Run.open(menu, 6, HelpActivity.class);
		TextView firmware = help.findViewById(R.id.tv_help_firmware);
		Run.until(() -> firmware.getText().length() > 0);
		assertEquals(CentralUnit.FIRMWARE, firmware.getText().toString());
		// The total forwarded is pinned at two, so an extra or a missing message through the
		// gateway fails here.
		assertEquals(2, gateway.forwarded);
	}

	@Test
	public void repliesThatArriveInTwoPartsAreRead() throws Exception {
		// Both stubs split their replies; the registration service is run on this thread with the
		// intent the app started, and it must mark the token as sent.
		gateway.split = true;
		nms.split = true;
		nms.start();
		MainMenu menu = startAway();
		Intent started = shadowOf(Run.app()).getNextStartedService();
		Robolectric.buildIntentService(RegistrationIntentService.class, started).get().onHandleIntent(started);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Run.app()).getBoolean(nexhoGCMPreferences.SENT_TOKEN_TO_SERVER, false));

		HelpActivity help = Run.open(menu, 6, HelpActivity.class);
		TextView firmware = help.findViewById(R.id.tv_help_firmware);
		Run.until(() -> firmware.getText().length() > 0);
		assertEquals(CentralUnit.FIRMWARE, firmware.getText().toString());
	}

	@Test
	public void theGatewayTimesOutWhenTheUnitSaysNothing() throws Exception {
		Run.install(unit);
		// The gateway is up but the unit is not, so the start must time out with impossible_conn.
		unit.stop();
		gateway.start();
		Run.wifi(false);
		AlertDialog alert = Run.dialogAfter(() -> Robolectric.buildActivity(MainMenu.class).setup());
		assertEquals(Run.app().getString(R.string.impossible_conn), Run.title(alert));
	}

	@Test
	public void pushTokenIsRegisteredAndRemoved() throws Exception {
		nms.start();
		MainMenu menu = Run.install(unit);
		Intent started = shadowOf(Run.app()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).get().onHandleIntent(started);
		String idu = String.valueOf(unit.idu);
		// The stub push server keys tokens by the unit's idu as a string; a registered token must
		// be longer than 10 characters.
		assertTrue(nms.tokens.get(idu).length() > 10);

		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		// The options menu is built into a RoboMenu; its second item must be the remove push
		// notifications entry.
		MenuItem remove = options.getItem(1);
		assertEquals(Run.app().getString(R.string.remove_push_notifications), remove.getTitle().toString());
		menu.onOptionsItemSelected(remove);
		Intent unregister = shadowOf(Run.app()).getNextStartedService();
		assertEquals(UnRegistrationIntentService.class.getName(), unregister.getComponent().getClassName());
		Robolectric.buildIntentService(UnRegistrationIntentService.class, unregister).get().onHandleIntent(unregister);
		assertTrue(!nms.tokens.containsKey(idu));
		// Unregistering must both drop the token on the server and empty the InstanceID
		// preferences.
		assertTrue(Run.app().getSharedPreferences("InstanceID", 0).getAll().isEmpty());
	}

	@Test
	public void namesAndHeatingProgramsFromAnotherPhone() throws Exception {
		MainMenu menu = Run.install(unit);
		// The item with id 0 is selected before the other phone sends.
		menu.onOptionsItemSelected(new RoboMenuItem(0));
		OtherPhone.send("<nexho><zones><zone><identifier>1</identifier><zonename>Kitchen</zonename></zone></zones>"
				+ "<zoneloads><zoneload><zoneloadidentifier>2</zoneloadidentifier><zoneloadname>Garage</zoneloadname></zoneload></zoneloads>"
				+ "<scenes><scene><sceneidentifier>1</sceneidentifier><scenename>Night</scenename></scene></scenes>"
				+ "<securitymodules><securitymodule><type>211</type><associatedzoneid>1</associatedzoneid><sensorname>Hall</sensorname></securitymodule></securitymodules>"
				+ "<heatingprograms><heatingprogram><associatedheatingzoneid>1</associatedheatingzoneid><heatingprogramstatus>2</heatingprogramstatus>"
				+ "<dayofweek>3</dayofweek><block1init>08:00:00</block1init><block1finish>10:30:00</block1finish><block1command>21ºC</block1command>"
				+ "</heatingprogram></heatingprograms></nexho>", 2);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM ProgramDayDB WHERE dayOfWeek=3") == 1);
		assertEquals(1, Run.count("SELECT COUNT(*) FROM Zone WHERE identifier=1 AND name='Kitchen'"));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM ZoneLoad WHERE identifier=2 AND name='Garage'"));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM Scene WHERE identifierGeneralScene=1 AND name='Night'"));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM SecurityModule WHERE moduleType=211 AND name='Hall'"));
		// Block times 08:00 and 10:30 are stored as minutes from midnight, 8 × 60 = 480 and 10 ×
		// 60 + 30 = 630, and "21ºC" as 21.
		assertEquals(1, Run.count("SELECT COUNT(*) FROM ProgramDayDB WHERE block1Init=480 AND block1Finish=630 AND block1Command=21"));
	}

	@Test
	public void aNameWithACommaFromAnotherPhone() throws Exception {
		MainMenu menu = Run.install(unit);
		menu.onOptionsItemSelected(new RoboMenuItem(0));
		OtherPhone.send("<nexho><zoneloads><zoneload><zoneloadidentifier>2</zoneloadidentifier>"
				+ "<zoneloadname>Riego, jard\u00edn</zoneloadname></zoneload></zoneloads></nexho>", 1);
		// The comma and the accented letter must both survive, so the whole name is stored as one
		// value.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM ZoneLoad WHERE identifier=2 AND name='Riego, jard\u00edn'") == 1);
	}
}
