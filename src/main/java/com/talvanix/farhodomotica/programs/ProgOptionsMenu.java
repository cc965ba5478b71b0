/*
 * Shows the selected zones for one module type with their stored program status, and lets the user
 * activate, deactivate or edit their programs. onCreate reads the module type and zone list from
 * the intent extras, and onStart reads the status from the local database when exactly one zone is
 * selected. The activate and deactivate buttons run OrderAsyncTask, which sends one command per
 * zone over the application's connection and writes the new status to the database when the reply
 * is OK. The task reports back through IncomingHandler, which calls handleMessage on the UI
 * thread; the shared alert builder gets its title and message in the task before handleMessage
 * shows it.
 */
package com.talvanix.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class ProgOptionsMenu extends Activity {
	private static final String LOG_TAG = "ProgOptionsMenu";

	/**
	 * Button codes passed to OrderAsyncTask.execute; doInBackground uses them to pick the ON or
	 * OFF suffix of the command.
	 */
	private static final int ACTIVATE = 1;
	private static final int DEACTIVATE = 2;

	private NexhoApplication mApplication = null;

	private Button mBactivate;
	private Button mBdeactivate;
	private Button mBedit;
	// Asociaciones Horario solo se muestra para el tipo de modulo 201
	private Button mBassociationsTimetable;

	private TextView mTVzones;
	// Esto es el status de programa correspondiente a la zona seleccionada
	private TextView mTVstatus;

	private IncomingHandler mInHandler;
	/**
	 * One builder is reused for every alert; OrderAsyncTask sets its title and message just before
	 * handleMessage shows it.
	 */
	private AlertDialog.Builder mAlertBox;
	/**
	 * Module type from the intent extra, -1 when missing; it selects the database table, the
	 * command prefix and whether the timetable button shows.
	 */
	private int mModuleType;
	/**
	 * Zones taken from the intent; the status line is only filled or updated when it holds exactly
	 * one zone.
	 */
	private List<Zone> mZoneList;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_options);

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		// getExtras may call finish(), but finish does not stop onCreate, so the null check below
		// returns before any view is touched.
		createAlertBox();
		getExtras();
		// Sin lista de zonas la actividad ya se esta cerrando
		if (mZoneList == null)
			return;
		// The custom title feature was requested before setContentView; the title layout is
		// attached here, after the content is set.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView mytitle = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, mytitle);

		mTVzones = (TextView) findViewById(R.id.tv_zones_to_be_prog);
		mTVstatus = (TextView) findViewById(R.id.tv_zone_is_prog);

		mBactivate = (Button) findViewById(R.id.b_prog_activate);
		mBdeactivate = (Button) findViewById(R.id.b_prog_deactivate);
		mBedit = (Button) findViewById(R.id.b_prog_edit);
		mBassociationsTimetable = (Button) findViewById(R.id.b_prog_assoc_timetable);

		setButtonsActions();

		// Construimos el texto con la lista de zonas a programar
		String zoneNames = "";
		boolean firstIt = true;
		// Joins zone names with commas, so zones A and B give "A, B".
		for (Zone z : mZoneList) {
			if (firstIt) {
				zoneNames += z.getName();
				firstIt = false;
			} else
				zoneNames += ", " + z.getName();

		}
		mTVzones.setText(zoneNames);

		// Las asociaciones de horarios son solo para el tipo de modulo 201
		if (mModuleType != Constants.ILUMINACION_CODE) {
			mBassociationsTimetable.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		// With several zones there is no single status to show, so the text view keeps its layout
		// text.
		if (mZoneList.size() == 1) {
			mTVstatus
					.setText(getProgramStatus(mZoneList.get(0).getCode()));
		}
		super.onStart();
	}

	/**
	 * The OK button has an empty listener, so clicking it only closes the dialog.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
	}

	protected void getExtras() {
		Intent i = getIntent();

		// -1 marks a missing extra; a missing module type or zone list ends the activity.
		mModuleType = i.getIntExtra("ModuleType", -1);
		mZoneList = (List<Zone>) i.getSerializableExtra("zones");
		if (mModuleType == -1 || mZoneList == null)
			finish();
	}

	/**
	 * @param zoneID
	 *            Zona a la cual se quiere obtener el status de su programa
	 * @return Texto correspondiente al estado del programa
	 */
	private String getProgramStatus(int zoneID) {
		Cursor cursor = null;
		String table;
		String where;

		// Load programs live in ProgramLoad and are keyed by zone only; other types share Program
		// and are also filtered by programType. For example, zone 3 gives associatedZone=3 AND
		// programType=<module type>.
		if (mModuleType == Constants.CARGAS_CODE) {
			table = "ProgramLoad";
			where = "associatedZoneLoad=" + zoneID;
		} else {
			table = "Program";
			where = "associatedZone=" + zoneID + " AND programType="
					+ mModuleType;
		}

		try {
			cursor = mApplication.getDb().query(table,
					new String[] { "status" }, where, null, null,
					null, null);
			// No matching row means the zone has no program yet.
			if (!cursor.moveToFirst())
				return Zone
						.getProgramStatusAsString(this, Constants.PROGRAM_STATUS.NOT_PROGRAMMED);
			int st = cursor.getInt(0);
			return Zone.getProgramStatusAsString(this, st);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		// Reached only after an exception, which is reported as not programmed.
		return Zone.getProgramStatusAsString(this, Constants.PROGRAM_STATUS.NOT_PROGRAMMED);
	}

	/**
	 * Define las acciones al pulsar cada botón
	 */
	private void setButtonsActions() {
		mBactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OrderAsyncTask().execute(ACTIVATE);
			}
		});
		mBdeactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OrderAsyncTask().execute(DEACTIVATE);
			}
		});
		// Edit and timetable associations both open ProgDaySelection with the same extras; only
		// the second adds AssocTimetable=true.
		mBedit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProgOptionsMenu.this,
						ProgDaySelection.class);
				i.putExtra("ModuleType", mModuleType);
				i.putExtra("zones", (Serializable) mZoneList);
				startActivity(i);
			}
		});
		mBassociationsTimetable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProgOptionsMenu.this,
						ProgDaySelection.class);
				i.putExtra("AssocTimetable", true);
				i.putExtra("ModuleType", mModuleType);
				i.putExtra("zones", (Serializable) mZoneList);
				startActivity(i);
			}
		});
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		// SHOW_ALERTBOX and IMP_CONNECT both show the builder with whatever title and message
		// OrderAsyncTask set last.
		case Constants.SHOW_ALERTBOX:
			mAlertBox.show();
			break;
		case Constants.IMP_CONNECT:
			mAlertBox.show();
			break;
		// Codes 7 and 8 are sent by OrderAsyncTask after the database status was changed to active
		// or inactive.
		case 7:
			if (mZoneList.size() == 1) {
				mTVstatus.setText(getString(R.string.prog_active));
			}
			break;
		case 8:
			if (mZoneList.size() == 1) {
				mTVstatus.setText(getString(R.string.prog_inactive));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Esta clase sirve cuando los parametros a transmitir con el comando a
	 * enviar cambian por cada una de las zonas seleccionadas
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(ProgOptionsMenu.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consingment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * @params Los parametros correspondiente al boton que se pulso para
		 *         enviar el mensaje
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			int button = params[0];

			String msg, resp;
			for (Iterator<Zone> itr = mZoneList.iterator(); itr.hasNext();) {
				Zone zoneItem = (Zone) itr.next();

				// Obtenemos el numero de modulos de la zona en especifico
				int numMod = mApplication.getDbHelper().getNumberOfModules(
						mModuleType, zoneItem.getCode());
				// Zones with no modules of this type get no command, and the loop moves on.
				if (numMod <= 0)
					continue; // the next zones still get the order

				// Climate commands leave out the module type field. For example, a non-climate
				// module type 5, zone 3, 2 modules and ACTIVATE give D#5#3#2#0#0*ON/.
				if (mModuleType == Constants.CLIMATIZACION_CODE) {
					msg = "D#";
				} else {
					msg = "D#" + mModuleType + "#";
				}

				switch (button) {
				case ACTIVATE:
					msg += zoneItem.getCode() + "#" + numMod + "#0#0*ON/";
					break;
				case DEACTIVATE:
					msg += zoneItem.getCode() + "#" + numMod + "#0#0*OFF/";
					break;
				}

				// Blocking network call, run here because doInBackground runs off the UI thread;
				// null means no reply after the retries.
				resp = mApplication.getConnection().sendDataAndRcvResp(msg,
						Constants.RETRIES, Constants.TIMEOUT_5);

				// Comprueba si no se pudo establecer conexion
				if (resp == null) {

					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					// Returning stops the loop, so later zones get no command; onPostExecute posts
					// this code to show the alert.
					return Constants.IMP_CONNECT;
				}

				// On an ER reply, the number of comma-separated parts minus one goes into the
				// alert text.
				String[] splittedResp = resp.split(",");

				// Comprueba si recibio el mensaje de error
				switch (DirectMessage.getRespCode(resp)) {
				case OK:

					String table;
					String where;

					// Same table choice as getProgramStatus, so the status read on the next start
					// matches what is written here.
					if (mModuleType == Constants.CARGAS_CODE) {
						table = "ProgramLoad";
						where = "associatedZoneLoad="
								+ zoneItem.getCode();
					} else {
						table = "Program";
						where = "programType="
								+ mModuleType +
								" AND associatedZone="
								+ zoneItem.getCode();
					}

					// Si se pudo activar se actualiza el status a activo que
					// corresponde a 2
					if (msg.endsWith("ON/"))
					{
						// An ON command stores Program.ACTIVE; the UI is only told when at least
						// one row changed.
						ContentValues cv = new ContentValues();
						cv.put("status", Program.ACTIVE);
						if (mApplication.getDb().update(table, cv, where, null) > 0)
							mInHandler.sendEmptyMessage(7);
					} else { // Si se pudo desactivar se actualiza el status a
								// inactivo que corresponde a 1
						ContentValues cv = new ContentValues();
						// An OFF command stores Program.INACTIVE and likewise only signals when a
						// row changed.
						cv.put("status", Program.INACTIVE);
						if (mApplication.getDb().update(table, cv, where, null) > 0)
							mInHandler.sendEmptyMessage(8);
					}

					break;
				case ER:
					mAlertBox.setMessage(String.format(getResources()
							.getString(R.string.impossible_to_comm_with),
							splittedResp.length - 1, numMod,
							zoneItem.getName()));
					// The error is shown, but the loop goes on with the next zone.
					mInHandler.sendEmptyMessage(Constants.SHOW_ALERTBOX);
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					// Any other reply skips the remaining zones, as a lost connection does.
					return Constants.IMP_CONNECT;

				}
			}
			// null tells onPostExecute that every zone was handled without a fatal reply.
			return null;

		}

		@Override
		protected void onPostExecute(Integer whatID) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached, as after the activity has gone; the exception is only logged.
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}
			if (whatID != null)
				mInHandler.sendEmptyMessage(whatID);

			super.onPostExecute(whatID);
		}

	}

	/**
	 * Holds the activity weakly so queued messages don't keep it alive; messages that arrive after
	 * it was collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ProgOptionsMenu> mActivity;

		IncomingHandler(ProgOptionsMenu activity) {
			mActivity = new WeakReference<ProgOptionsMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ProgOptionsMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	};
}
