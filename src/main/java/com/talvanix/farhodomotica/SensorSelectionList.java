/*
 * Adds a sensor in two steps on one list. A first tap picks a type from SENSOR_TYPES, stores it in
 * mSensorSelectedType and swaps the adapter for the zones that have no sensor of that type. A tap
 * in that zone list builds a Sensor and runs AddSensorAsyncTask, which writes state 1 through
 * SensorActivation.writeState and then inserts the sensor in the database. On success it closes
 * the activity; otherwise it shows the error resource. One IconAdapter serves both lists.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.dbentities.Sensor;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/*
 * Alta de un sensor: se elige el tipo y después una zona que no tenga uno de ese tipo;
 * se escribe en la central y se guarda en la BD.
 */
public class SensorSelectionList extends ListActivity {

	private final static String LOG_TAG = "SensorSelectionList";
	/**
	 * The order matters: the type list is built from this array, and a tap's position indexes back
	 * into it.
	 */
	private static final int[] SENSOR_TYPES = {211, 212, 213, 214, 225, 226, 227, 228, 229, 230};

	private NexhoApplication mApplication = null;
	private TextView mTVheader;
	private int mSensorSelectedType = 0;	// 0 mientras se elige el tipo

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);
		mTVheader = (TextView) findViewById(R.id.tv_simple_list_header);
		mTVheader.setText(R.string.add_sensor);

		mApplication = (NexhoApplication) getApplication();

		List<String> types = new ArrayList<String>();
		for (int type : SENSOR_TYPES) {
			types.add(Sensor.getSensorTypeAsString(this, type));
		}
		setListAdapter(new IconAdapter(types));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// mSensorSelectedType is never reset to 0 here, so after a failed add the zone list stays
		// and the next tap tries again with the same type.
		if (mSensorSelectedType == 0) {
			// Tipo elegido: se muestran las zonas sin un sensor de ese tipo
			mSensorSelectedType = SENSOR_TYPES[position];
			mTVheader.setText(R.string.select_zone);
			List<Zone> zones = new ArrayList<Zone>();
			// Only zones for which the helper finds no sensor of the chosen type and zone code are
			// kept, so this screen never offers a zone a second sensor of one type.
			for (Zone zone : Zone.getAllZones(mApplication.getDb(), 2111)) {
				if (mApplication.getDbHelper().getSensors(mSensorSelectedType, zone.getCode()).isEmpty()) {
					zones.add(zone);
				}
			}
			setListAdapter(new IconAdapter(zones));
		} else {
			Zone zone = (Zone) l.getItemAtPosition(position);
			// The Sensor is built from the type code, its display name, 1 and the tapped zone.
			new AddSensorAsyncTask().execute(new Sensor(mSensorSelectedType,
					Sensor.getSensorTypeAsString(this, mSensorSelectedType), 1, zone));
		}
	}

	/** Escribe el sensor (desactivado) en la central y lo inserta en la BD */
	private class AddSensorAsyncTask extends AsyncTask<Sensor, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(SensorSelectionList.this);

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
			Integer error = SensorActivation.writeState(mApplication, sensor, 1);
			if (error != null) return error;
			// A negative insert result is reported as op_err. By then the central unit has already
			// been written.
			if (mApplication.getDbHelper().insert(sensor) < 0) return R.string.op_err;
			return null;
		}

		@Override
		protected void onPostExecute(Integer error) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "AddSensorAsyncTask", e);
			}
			if (error != null) {
				new AlertDialog.Builder(SensorSelectionList.this).setTitle(R.string.error)
						.setMessage(error).setPositiveButton(R.string.ok_alertbox, null).show();
			} else {
				// The activity closes only on success, which leaves the zone list open for another
				// try after an error.
				finish();
			}
			super.onPostExecute(error);
		}
	}

	private class IconAdapter extends ArrayAdapter<Object> {

		@SuppressWarnings("unchecked")
		public IconAdapter(List<?> items) {
			// The unchecked cast lets the same adapter hold either the String type names or the
			// Zone objects.
			super(SensorSelectionList.this, R.layout.simple_icon_row, (List<Object>) items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when the list passes one; otherwise the row layout is
			// inflated without a parent.
			View v = (convertView == null) ? getLayoutInflater().inflate(R.layout.simple_icon_row, null) : convertView;
			Object item = getItem(position);
			((TextView) v.findViewById(R.id.tv_simple_icon_row)).setText(item instanceof Zone ? ((Zone) item).getName() : item.toString());
			((ImageView) v.findViewById(R.id.iv_simple_icon_row)).setImageResource(R.drawable.icn_seguridad);
			return v;
		}
	}
}
