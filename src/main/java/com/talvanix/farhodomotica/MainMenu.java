/*
 * Starts the app. On the first run it clones the configuration from the central unit. On later
 * runs it picks a LAN or gateway connection, starts push registration and compares the unit's
 * synchronization id with the stored one. The main list is built from three parallel arrays, and a
 * tap opens the tab screen, the secondary tab screen or help for that row. Background tasks report
 * back only through IncomingHandler as integer codes, and handleMessage turns each code into an
 * alert, a resync prompt, a progress step or a new connection.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talvanix.farhodomotica.comms.Globals;
import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Constants.ServerRespCode;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.Utils;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Lanzador: instalacion inicial o comprobacion de sincronizacion con la central,
 * y menu principal con una fila por modulo.
 */
public class MainMenu extends ListActivity {

	private static final String LOG_TAG = "MainMenu";

	/**
	 * ROW_NAMES, ROW_MODULES and ROW_ICONS are indexed together by list position, so all three
	 * must keep the same length and order. The last row uses 0 as its module, which
	 * onListItemClick routes to HelpActivity.
	 */
	private static final int[] ROW_NAMES = {R.string.ligths, R.string.blinds, R.string.temp, R.string.others,
			R.string.scenes_title, R.string.security_title, R.string.help_title};
	private static final int[] ROW_MODULES = {Constants.ILUMINACION_CODE, Constants.PERSIANAS_CODE, Constants.CLIMATIZACION_CODE,
			Constants.CARGAS_CODE, Constants.ESCENAS_CODE, Constants.SECURITY_CODE, 0};
	private static final int[] ROW_ICONS = {R.drawable.icn_luces, R.drawable.icn_persianas, R.drawable.icn_climatizacion,
			R.drawable.icn_otros_equipos, R.drawable.icn_escena, R.drawable.icn_seguridad, 0};

	private NexhoApplication mApplication;
	private AlertDialog.Builder mAlertBox;
	private AlertDialog.Builder mResyncDialog;
	private ProgressDialog mProgressBar;
	private IncomingHandler mInHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < ROW_NAMES.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", getString(ROW_NAMES[i]));
			row.put("icon", ROW_ICONS[i]);
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.simple_icon_row, new String[]{"name", "icon"},
				new int[]{R.id.tv_simple_icon_row, R.id.iv_simple_icon_row}));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.app_name);

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		createAlertBoxes();

		// The first run clones everything with install=true; later runs only check that the stored
		// copy still matches the unit.
		if (mApplication.isInitialInstallation()) {
			new CloningAsyncTask().execute(true);
		} else {
			// On Wi-Fi the app talks straight to the unit's saved LAN address. A failure to set it
			// is only logged, and the sync check still runs.
			if (Utils.isWifiConnected(this)) {
				// Direccion de la central guardada en la instalacion
				InetSocketAddress address = mApplication.getDbHelper().getNexhoNTlocalAddress();
				try {
					mApplication.setConnectionAddress(address.getHostString(), address.getPort(), UDPConnection.ConnType.LAN);
				} catch (Exception e) {
					Log.e(LOG_TAG, "onCreate()", e);
				}
			} else {
				// Fuera de casa: a traves de la pasarela
				mApplication.setConnectionGw();
			}
			startService(new Intent(this, RegistrationIntentService.class));
			new CheckSyncAsyncTask().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.clone_from_another_app);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.remove_push_notifications);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first item is added without an id, so it gets id 0, and any id other than 1 starts
		// cloning from another phone.
		if (item.getItemId() == 1)
			startService(new Intent(this, UnRegistrationIntentService.class));
		else
			new CloneFromAnotherAppAsyncTask().execute();
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Dispatch is by the module code at the tapped index, not by the position itself, so
		// reordering the arrays moves rows without touching this switch.
		switch (ROW_MODULES[position]) {
			case Constants.CLIMATIZACION_CODE:
			case Constants.CARGAS_CODE:
			case Constants.ILUMINACION_CODE:
			case Constants.PERSIANAS_CODE:
				startActivity(new Intent(this, TabBar.class).putExtra("ModuleType", ROW_MODULES[position]));
				break;
			case Constants.ESCENAS_CODE:
			case Constants.SECURITY_CODE:
				startActivity(new Intent(this, SecondaryTabBar.class).putExtra("ModuleType", ROW_MODULES[position]));
				break;
			case 0:
				startActivity(new Intent(this, HelpActivity.class));
				break;
		}
	}

	private void createAlertBoxes() {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, null);

		// Answering yes re-clones with install=false, so startInitialInstallation is skipped and
		// only the configuration is copied again.
		mResyncDialog = new AlertDialog.Builder(this);
		mResyncDialog.setTitle(R.string.resynchronization_title);
		mResyncDialog.setMessage(R.string.resynchronization_msg);
		mResyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new CloningAsyncTask().execute(false);
			}
		});
		mResyncDialog.setNegativeButton(R.string.no_alertbox, null);
	}

	/** Instalacion inicial (true) o nueva copia de la configuracion de la central (false) */
	private class CloningAsyncTask extends AsyncTask<Boolean, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// The bar runs from 0 to CloningManager.MAX_OPS and advances one step for each
			// UPDATE_PROGRESS_BAR message sent through mInHandler during the copy. It cannot be
			// cancelled.
			mProgressBar = new ProgressDialog(MainMenu.this);
			mProgressBar.setMessage(getString(R.string.connecting_nexho));
			mProgressBar.setCancelable(false);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressBar.setProgress(0);
			mProgressBar.setMax(CloningManager.MAX_OPS);
			mProgressBar.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Boolean... install) {
			CloningManager cloningManager = new CloningManager(MainMenu.this, mApplication);
			// With install false the search is skipped, and cloneInfo runs on the connection
			// already set.
			try {
				// Los errores de la busqueda de la central ya se envian al handler
				if (install[0] && cloningManager.startInitialInstallation(mInHandler) == null) return null;

				ServerRespCode rc = cloningManager.cloneInfo(mInHandler);
				// OK becomes UPDATE_LIST, which rebuilds the connection in handleMessage. Any code
				// other than OK, CONN_ERR or APP_ERROR becomes 1, the generic command error alert.
				switch (rc) {
					case OK: return Constants.UPDATE_LIST;
					case CONN_ERR: return Constants.IMP_CONNECT;
					case APP_ERROR: return Constants.APP_ERROR;
					default: return 1;
				}
			} finally {
				// finish runs on every path, including the early null return and any exception
				// thrown while cloning.
				cloningManager.finish();
			}
		}

		@Override
		protected void onPostExecute(Integer what) {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached. The exception is only logged, so the result code is still delivered.
			try {
				if (mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CloningAsyncTask", e);
			}
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}
	}

	/** Recibe nombres y programas de calefaccion desde otro telefono */
	private class CloneFromAnotherAppAsyncTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(MainMenu.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// OK returns null, so no alert follows. A connection failure shows the connection
			// alert, and anything else shows the command error.
			switch (new CloningManager(MainMenu.this, mApplication).cloneInfoFromAnotherApp()) {
				case OK: return null;
				case CONN_ERR: return Constants.IMP_CONNECT;
				default: return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer what) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CloneFromAnotherAppAsyncTask", e);
			}
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}
	}

	/** Compara el identificador de sincronizacion de la central con el guardado */
	private class CheckSyncAsyncTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// A null reply means there was no answer within the LAN sync retries and timeout.
			String resp = mApplication.getConnection().sendDataAndRcvResp("OPS1/",
					Globals.RETRIES_INITIAL_SYNC_LAN, Globals.TIMEOUT_INITIAL_SYNC_LAN);
			if (resp == null) {
				return Constants.IMP_CONNECT;
			}
			// Any reply without the OPOK,OPS1, prefix blocks further communications in the
			// application and shows the command error.
			if (!resp.startsWith("OPOK,OPS1,")) {
				mApplication.setCommunicationsBlocked(true);
				return 1;
			}
			Cursor cursor = null;
			try {
				cursor = mApplication.getDb().query("General", new String[]{"synchronizationId"}, null, null, null, null, null);
				// No row in General means there is no stored id to compare, which is reported as
				// an application error.
				if (!cursor.moveToFirst()) {
					return Constants.APP_ERROR;
				}
				// The third comma field is the unit's id. A reply OPOK,OPS1,17 with 16 stored
				// marks the installation wrong and offers resynchronization. With 17 stored, the
				// task returns null and nothing is shown.
				if (Integer.parseInt(resp.split(",")[2]) != cursor.getInt(0)) {
					mApplication.setWrongInstallation(true);
					return Constants.CHECK_SYNC;
				}
			} finally {
				// Closes the cursor on every return path, including the early ones inside the try.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer what) {
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}
	}

	/******** MANEJO DE LA COMUNICACION ASINCRONA ****************/
	private void handleMessage(Message msg) {
		// Codes that break only prepare mAlertBox and share the show at the end; codes that return
		// act without any alert.
		switch (msg.what) {
			case Constants.SHOW_ALERTBOX:
				// A null obj keeps the previous message, and the title is not changed here, so the
				// alert shows whatever title the last alert set.
				if (msg.obj != null) mAlertBox.setMessage((String) msg.obj);
				break;
			case 1:
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				break;
			case Constants.IMP_CONNECT:
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				break;
			case Constants.APP_ERROR:
				mAlertBox.setTitle(R.string.error);
				mAlertBox.setMessage(R.string.op_err);
				break;
			case Constants.SOCKET_BIND_ERROR:
				mAlertBox.setTitle(R.string.error);
				mAlertBox.setMessage(R.string.impossible_conn);
				break;
			case Constants.CHECK_SYNC:
				if (!isFinishing()) mResyncDialog.show();
				return;
			case Constants.UPDATE_PROGRESS_BAR:
				mProgressBar.incrementProgressBy(1);
				return;
			case Constants.UPDATE_LIST:
				// Copia terminada: la conexion se rehace con el idU de la instalacion
				mApplication.setWrongInstallation(false);
				// The new connection uses the installation's idU from Prefs and the unit's LAN
				// address from the database. If building it throws, the error is only logged and
				// the registration service is not started.
				InetSocketAddress address = mApplication.getDbHelper().getNexhoNTlocalAddress();
				try {
					mApplication.setConnection(new UDPConnection(Prefs.getIdu(this), address.getPort(),
							address.getHostString(), UDPConnection.ConnType.LAN));
					startService(new Intent(this, RegistrationIntentService.class));
				} catch (Exception e) {
					Log.e(LOG_TAG, "handleMessage()", e);
				}
				return;
			default:
				return;
		}
		if (!isFinishing()) mAlertBox.show();
	}

	static class IncomingHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while tasks still hold the handler,
		 * and messages arriving after that are dropped.
		 */
		private final WeakReference<MainMenu> mActivity;

		IncomingHandler(MainMenu activity) {
			mActivity = new WeakReference<MainMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
