/*
 * Lists the installation's sensors from the database and, once a tapped sensor is confirmed, a
 * background task writes state 0 for it through SensorActivation.writeState. Only if that returns
 * no error does it delete the matching SecurityModule row. The header and the sensor list reach
 * SensorEditSelectionList through the two overrides, and showSensors runs after the task whatever
 * its outcome.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.talvanix.farhodomotica.utils.dbentities.Sensor;

import java.util.ArrayList;
import java.util.List;

/*
 * Sensores de la instalación: el elegido se da de baja en la central y se borra de la BD.
 */
public class SensorDeleteSelectionList extends SensorEditSelectionList {

	private static final String LOG_TAG = "SensorDeleteSelectionList";

	@Override
	protected int getHeader() {
		return R.string.delete_sensor;
	}

	@Override
	protected List<Sensor> getSensors() {
		List<Sensor> sensors = mApplication.getDbHelper().getSensors();
		// A null result from the helper becomes an empty list, so the screen gets no null.
		return (sensors == null) ? new ArrayList<Sensor>() : sensors;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Declared final so the confirmation listener can capture it.
		final Sensor sensorChoice = (Sensor) l.getItemAtPosition(position);
		new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.want_to_delete)
				.setNegativeButton(R.string.no_alertbox, null)
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteAsyncTask().execute(sensorChoice);
					}
				}).show();
	}

	/** Escribe la posición del sensor a 0 en la central y borra su fila */
	private class DeleteAsyncTask extends AsyncTask<Sensor, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Sensor... params) {
			Sensor sensor = params[0];
			// A non-null result is used as a string resource id for the error dialog. Returning
			// early keeps the database row when the write to the central unit fails.
			Integer error = SensorActivation.writeState(mApplication, sensor, 0);
			if (error != null) return error;
			// The row is matched by type and zone code, not by id, so every row with that pair is
			// removed.
			mApplication.getDb().delete("SecurityModule", "moduleType=" + sensor.getType()
					+ " AND associatedZone=" + sensor.getAssociatedZone().getCode(), null);
			return null;
		}

		@Override
		protected void onPostExecute(Integer error) {
			// Dismiss can throw IllegalArgumentException once the dialog's window is no longer
			// attached; it is logged instead of ending the activity.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "DeleteAsyncTask", e);
			}
			if (error != null) {
				new AlertDialog.Builder(SensorDeleteSelectionList.this).setTitle(R.string.error)
						.setMessage(error).setPositiveButton(R.string.ok_alertbox, null).show();
			}
			// Called on both outcomes, after any error dialog has been shown.
			showSensors();
			super.onPostExecute(error);
		}
	}
}
