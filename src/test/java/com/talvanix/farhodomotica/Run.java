package com.talvanix.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubs.CentralUnit;

/** Drives the app as a user would: waits on its background work, runs the first installation. */
final class Run {

	static void until(Callable<Boolean> condition) throws Exception {
		// Polls for at most 90 s and fails after that.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Runs what background work posted to the main thread; the sleep gives worker threads
			// time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Runs what the last step posted, so the caller asserts on a settled UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NexhoApplication app() {
		return (NexhoApplication) RuntimeEnvironment.getApplication();
	}

	/** The phone is at home, on Wi-Fi (true), or away (false). */
	static void wifi(boolean connected) {
		android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Starts the unit's stand-in and the launcher at home, and walks the first installation. */
	static MainMenu install(CentralUnit unit) throws Exception {
		wifi(true);
		unit.start(true);
		// Wi-Fi and the unit are set up before MainMenu is built, so its setup already sees the
		// phone at home.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		until(() -> !app().isWrongInstallation());
		assertFalse(app().isWrongInstallation());
		return menu;
	}

	/** Runs the action and gives the dialog it opened (not the progress dialog it shows while it waits). */
	static AlertDialog dialogAfter(Callable<?> action) throws Exception {
		// Compared by identity, so only a dialog shown after the action counts.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.call();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the dialog's own text field and accepts it. */
	static void answer(AlertDialog dialog, String text) {
		((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** Builds the activity that the app asked to start last. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// built only once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens a main menu row: the module's tab bar (or the row's screen). */
	static <T extends Activity> T open(MainMenu menu, int row, Class<T> type) {
		shadowOf(menu.getListView()).performItemClick(row);
		return next(menu, type);
	}

	/**
	 * Builds a tab's activity from the intent the tab bar gave it: Robolectric's TabHost keeps the
	 * tabs' specs but starts no activity inside a TabActivity.
	 */
	static <T extends Activity> T tab(TabActivity bar, String tag, Class<T> type) {
		Intent intent = shadowOf(shadowOf(bar.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands what a screen started for result set back to the screen that started it. */
	static void result(Activity from, Activity child) {
		// The child's start intent is what receiveResult matches to find the original request.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(String sql) {
		android.database.Cursor c = app().getDb().rawQuery(sql, null);
		// Reads the first column of the first row, a COUNT(*) or one stored value; an empty result
		// throws.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	static String rowText(ListActivity activity, int position, int id) {
		android.widget.ListView list = activity.getListView();
		// Builds a new row view from the adapter, with no view to reuse.
		android.view.View row = list.getAdapter().getView(position, null, list);
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void clickRow(ListActivity activity, int position) {
		// Idles first so the list shows the adapter updates that were already posted.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity.getListView()).performItemClick(position);
	}
}
