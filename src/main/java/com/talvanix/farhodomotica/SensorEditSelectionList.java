/*
 * Lists the installation's sensors followed by its cameras in one list. A tap opens CameraEdition
 * for a camera, or SensorActivation in edit mode for any other sensor. The list is rebuilt in
 * onResume, so names changed on those screens show on return. getHeader, getSensors and
 * showSensors are protected so a subclass can change the header or the rows.
 */
package com.talvanix.farhodomotica;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.camera.CameraEdition;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;

import java.util.ArrayList;
import java.util.List;

/*
 * Sensores y cámaras de la instalación: un sensor se renombra en SensorActivation,
 * una cámara se configura en CameraEdition.
 */
public class SensorEditSelectionList extends ListActivity {

	protected NexhoApplication mApplication = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);
		((TextView) findViewById(R.id.tv_simple_list_header)).setText(getHeader());

		mApplication = (NexhoApplication) getApplication();
	}

	protected int getHeader() {
		return R.string.edit_sensor;
	}

	/** Los sensores, y las cámaras como los lista MenuSelectSensor */
	protected List<Sensor> getSensors() {
		// A null sensor list becomes empty so cameras can still be added, and a null camera list
		// adds nothing, so the result is never null.
		List<Sensor> sensors = mApplication.getDbHelper().getSensors();
		if (sensors == null) sensors = new ArrayList<Sensor>();
		List<Camera> cameras = mApplication.getDbHelper().getAllCameras();
		// Cameras are added as Sensor items, so they share the adapter and the click handler.
		if (cameras != null) sensors.addAll(cameras);
		return sensors;
	}

	@Override
	protected void onResume() {
		// Al volver se muestran los nombres nuevos
		showSensors();
		super.onResume();
	}

	protected void showSensors() {
		setListAdapter(new SensorAdapter(getSensors()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Sensor sensorChoice = (Sensor) l.getItemAtPosition(position);
		Intent i;
		// The type code decides the screen, and each screen reads its own extra key, Camera or
		// Sensor.
		if (sensorChoice.getType() == Constants.CAMERA_CODE) {	// Camera
			i = new Intent(this, CameraEdition.class);
			i.putExtra("Camera", sensorChoice);
		} else {
			i = new Intent(this, SensorActivation.class);
			i.putExtra("Sensor", sensorChoice);
			// EditionFlag true makes SensorActivation rename the sensor rather than toggle it.
			i.putExtra("EditionFlag", true);
		}
		startActivity(i);
	}

	private class SensorAdapter extends ArrayAdapter<Sensor> {

		public SensorAdapter(List<Sensor> list) {
			super(SensorEditSelectionList.this, R.layout.simple_icon_row, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = (convertView == null) ? getLayoutInflater().inflate(R.layout.simple_icon_row, null) : convertView;
			// Each row reads as the name plus the zone in brackets, for example Door (Hall). The
			// camera icon is used only for CAMERA_CODE.
			Sensor sensor = getItem(position);
			((TextView) v.findViewById(R.id.tv_simple_icon_row)).setText(sensor.getName() + " (" + sensor.getAssociatedZone().getName() + ")");
			((ImageView) v.findViewById(R.id.iv_simple_icon_row)).setImageResource(
					sensor.getType() == Constants.CAMERA_CODE ? R.drawable.camera_icon : R.drawable.icn_seguridad);
			return v;
		}
	}
}
