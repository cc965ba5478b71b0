package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.dbentities.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.CentralUnit;

@RunWith(RobolectricTestRunner.class)
public class ZoneModulesTest {

	/**
	 * JUnit builds a new test instance for each test, so each test starts from the seeded state.
	 * Values written or units marked unplugged in one test never carry over to the next.
	 */
	private final CentralUnit unit = new CentralUnit();

	@After
	public void stopUnit() {
		// Closes the unit's socket and waits up to 2 s for its thread, so the next test's unit can
		// bind the same address.
		unit.stop();
	}

	/** Main menu row -> the module's tab bar -> its zones tab. */
	private MenuSelectZone zones(int row) throws Exception {
		TabBar bar = Run.open(Run.install(unit), row, TabBar.class);
		return Run.tab(bar, "Zones", MenuSelectZone.class);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void selectOneZoneOrAllZones() throws Exception {
		MenuSelectZone lights = zones(0);
		// Only zones 1 and 2 have lights (counts 2,1,0), so two rows.
		assertEquals(2, lights.getListAdapter().getCount());

		Run.clickRow(lights, 1);
		PercentageMenu one = Run.next(lights, PercentageMenu.class);
		List<Zone> chosen = (List<Zone>) one.getIntent().getSerializableExtra("zones");
		assertEquals(1, chosen.size());
		// Row 1 is the second lit zone, zone 2.
		assertEquals(2, chosen.get(0).getCode());
		assertEquals(201, one.getIntent().getIntExtra("ModuleType", -1));

		Run.click(lights, R.id.all_zones);
		// This reads the intent straight from Robolectric's queue of started activities, because
		// no screen is awaited after this click.
		Intent all = org.robolectric.Shadows.shadowOf(Run.app()).getNextStartedActivity();
		assertEquals(2, ((List<Zone>) all.getSerializableExtra("zones")).size());
	}

	@Test
	public void heatingReadsAndSetsTheTemperature() throws Exception {
		MenuSelectZone heating = zones(2);
		Run.clickRow(heating, 0);
		TemperatureMenu temp = Run.next(heating, TemperatureMenu.class);
		// For a ?T query the unit answers with 19 + zone as the room reading, plus the stored set
		// point. For zone 1 that is 20 and the seeded 21.
		Run.until(() -> text(temp, R.id.tv_room_temp).equals("20 ºC"));
		assertEquals("21 ºC", text(temp, R.id.tv_module_temp));

		Run.click(temp, R.id.plus_button_temp);
		Run.click(temp, R.id.modify_temp);
		// Heating orders are stored as plain degrees, so one step up from 21 gives 22.
		Run.until(() -> unit.values.get("199#1") == 22);

		while (!text(temp, R.id.tv_module_temp).equals("OFF")) Run.click(temp, R.id.less_button_temp);
		Run.click(temp, R.id.modify_temp);
		Run.until(() -> unit.values.get("199#1") == 0);
	}

	@Test
	public void lightsAndBlindsLevels() throws Exception {
		MenuSelectZone lights = zones(0);
		Run.clickRow(lights, 0);
		PercentageMenu light = Run.next(lights, PercentageMenu.class);
		Run.until(() -> text(light, R.id.tv_module_ligths).equals("OFF"));
		Run.click(light, R.id.b_cien_ligths);
		// "201#1" is not seeded, so get gives null until the first order arrives. Integer.equals
		// tolerates that where unboxing would not.
		Run.until(() -> Integer.valueOf(100).equals(unit.values.get("201#1")));

		MenuSelectZone blinds = zones(1);
		// Blinds exist only in zones 2 and 3, so row 1 is zone 3.
		Run.clickRow(blinds, 1);
		PercentageMenu blind = Run.next(blinds, PercentageMenu.class);
		Run.until(() -> text(blind, R.id.tv_module_ligths).equals("0 %"));
		Run.click(blind, R.id.plus_button_ligths);
		Run.click(blind, R.id.modify_ligths);
		// The unit maps percentage codes 6 to 14 to 10 to 90 %, and codes 1 and 15 to 100 %. A
		// stored 10 therefore means the code for one step up from 0.
		Run.until(() -> Integer.valueOf(10).equals(unit.values.get("202#3")));
	}

	@Test
	public void loadsSwitchOnAndOff() throws Exception {
		MenuSelectZone others = zones(3);
		Run.clickRow(others, 1);
		LoadMenu loads = Run.next(others, LoadMenu.class);
		// Waiting for the state text makes sure the first toggle acts on a known state. The unit
		// stores 1 for on and 2 for off.
		Run.until(() -> text(loads, R.id.tv_load_current_state).length() > 0);
		Run.click(loads, R.id.tb_on_off_loads);
		Run.until(() -> Integer.valueOf(1).equals(unit.values.get("200#2")));
		Run.click(loads, R.id.tb_on_off_loads);
		Run.until(() -> Integer.valueOf(2).equals(unit.values.get("200#2")));
	}

	@Test
	public void anOrderForAllZonesSkipsAZoneLeftWithoutModules() throws Exception {
		MainMenu menu = Run.install(unit);
		MenuSelectZone others = Run.tab(Run.open(menu, 3, TabBar.class), "Zones", MenuSelectZone.class);
		Run.click(others, R.id.all_zones);
		LoadMenu loads = Run.next(others, LoadMenu.class);
		// Zone 1's rows are deleted only after the all-zones screen is open. The order must then
		// still reach zone 2.
		Run.app().getDb().execSQL("DELETE FROM ModuleLoad WHERE associatedZone=1");
		Run.click(loads, R.id.tb_on_off_loads);
		Run.until(() -> Integer.valueOf(1).equals(unit.values.get("200#2")));

		MenuSelectZone heating = Run.tab(Run.open(menu, 2, TabBar.class), "Zones", MenuSelectZone.class);
		Run.click(heating, R.id.all_zones);
		TemperatureMenu temp = Run.next(heating, TemperatureMenu.class);
		Run.app().getDb().execSQL("DELETE FROM Module WHERE moduleType=199 AND associatedZone=1");
		Run.click(temp, R.id.plus_button_temp);
		Run.click(temp, R.id.modify_temp);
		// "199#2" is seeded as 0, so any change shows that the order reached zone 2.
		Run.until(() -> unit.values.get("199#2") != 0);

		MenuSelectZone lights = Run.tab(Run.open(menu, 0, TabBar.class), "Zones", MenuSelectZone.class);
		Run.click(lights, R.id.all_zones);
		PercentageMenu light = Run.next(lights, PercentageMenu.class);
		Run.app().getDb().execSQL("DELETE FROM Module WHERE moduleType=201 AND associatedZone=1");
		Run.click(light, R.id.b_cien_ligths);
		Run.until(() -> Integer.valueOf(100).equals(unit.values.get("201#2")));
	}

	@Test
	public void favouritesSendTheLastCommandAgain() throws Exception {
		TabBar bar = Run.open(Run.install(unit), 0, TabBar.class);
		MenuSelectZone lights = Run.tab(bar, "Zones", MenuSelectZone.class);
		Run.clickRow(lights, 0);
		PercentageMenu light = Run.next(lights, PercentageMenu.class);
		Run.until(() -> text(light, R.id.tv_module_ligths).equals("OFF"));
		Run.click(light, R.id.b_cien_ligths);
		Run.until(() -> Integer.valueOf(100).equals(unit.values.get("201#1")));

		// Resetting to 0 makes the favourite's replay the only thing that can bring the value back
		// to 100.
		unit.values.put("201#1", 0);
		FavoritesMenu favorites = Run.tab(bar, "Favorites", FavoritesMenu.class);
		assertEquals(1, favorites.getListAdapter().getCount());
		Run.clickRow(favorites, 0);
		Run.until(() -> Integer.valueOf(100).equals(unit.values.get("201#1")));
	}

	@Test
	public void eachModuleKeepsItsOwnFiveFavourites() throws Exception {
		MainMenu menu = Run.install(unit);
		TabBar blindsBar = Run.open(menu, 1, TabBar.class);
		MenuSelectZone blinds = Run.tab(blindsBar, "Zones", MenuSelectZone.class);
		Run.clickRow(blinds, 1);
		PercentageMenu blind = Run.next(blinds, PercentageMenu.class);
		Run.until(() -> text(blind, R.id.tv_module_ligths).equals("0 %"));
		// Five orders on one blind should leave five favourites for type 202.
		for (int i = 0; i < 5; i++) Run.click(blind, R.id.b_cien_ligths);
		Run.until(() -> Run.count("SELECT COUNT(*) FROM Favorites WHERE moduleType=202") == 5);

		MenuSelectZone lights = Run.tab(Run.open(menu, 0, TabBar.class), "Zones", MenuSelectZone.class);
		Run.clickRow(lights, 0);
		PercentageMenu light = Run.next(lights, PercentageMenu.class);
		Run.until(() -> text(light, R.id.tv_module_ligths).equals("OFF"));
		Run.click(light, R.id.b_cien_ligths);
		Run.until(() -> Integer.valueOf(100).equals(unit.values.get("201#1")));
		// A later light order must not displace any of the blinds' five favourites.
		assertEquals(5, Run.tab(blindsBar, "Favorites", FavoritesMenu.class).getListAdapter().getCount());
	}

	@Test
	public void aModuleThatDoesNotAnswer() throws Exception {
		// An unplugged "type#zone" gets "ER,1" for every request. Zone 1 has two lights seeded,
		// hence "1 of 2".
		unit.unplugged.add("201#1");
		MenuSelectZone lights = zones(0);
		Run.clickRow(lights, 0);
		android.app.AlertDialog alert = Run.dialogAfter(() -> Run.next(lights, PercentageMenu.class));
		assertEquals("1 of 2 modules of zone Z1 did not answer",
				org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
	}
}
