/*
 * Shows one security sensor received in the Sensor extra, with its name, zone and state, and runs
 * one action from its button. With EditionFlag set, the name field is editable and the button
 * saves a new name to the database. Without it, the button toggles the sensor on the central unit,
 * first asking for a numeric password when the database requires one. ActivateSensorAsyncTask does
 * the network work and reports back through IncomingHandler, while writeState holds the two-step
 * write to the unit.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;

import java.lang.ref.WeakReference;

/*
 * Un sensor: su nombre, zona y estado. Se activa o desactiva en la central,
 * o se renombra cuando se abre para edición.
 */
public class SensorActivation extends Activity {

	private final static String LOG_TAG = "SensorActivation";
	private NexhoApplication mApplication = null;
	private Sensor mSensor;
	/**
	 * Read once from the EditionFlag extra, with false as the default. It decides the button text,
	 * whether the name is editable and what a click does.
	 */
	private boolean mEditionFlag;

	/* View and widgets */
	private EditText mETname;
	private TextView mTVstate;
	private Button mBaction;
	private AlertDialog.Builder mAlertBox;

	/* Other data */
	private IncomingHandler mInHandler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sensor_activation);

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, null);

		mSensor = (Sensor) getIntent().getSerializableExtra("Sensor");
		mEditionFlag = getIntent().getBooleanExtra("EditionFlag", false);
		// Without a sensor nothing can be shown, so the activity finishes before any view is
		// touched.
		if (mSensor == null) {
			finish();
			return;
		}

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);

		mETname = (EditText) findViewById(R.id.et_sensor_name);
		mTVstate = (TextView) findViewById(R.id.tv_sensor_state);
		mBaction = (Button) findViewById(R.id.b_sensor_activation);
		mETname.setText(mSensor.getName());
		mETname.setEnabled(mEditionFlag);
		((TextView) findViewById(R.id.tv_sensor_zone)).setText(mSensor.getAssociatedZone().getName());
		showState();

		mBaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mEditionFlag) {
					rename(mETname.getText().toString().trim());
				} else if (mApplication.getDbHelper().requestPasswdInSecurityActivation()) {
					askForSecurityPassword(true);
				} else {
					// A null password tells the task to skip the password check and write the new
					// state straight away.
					new ActivateSensorAsyncTask().execute((String) null);
				}
			}
		});
	}

	private void showState() {
		mTVstate.setText(Sensor.getStateAsString(this, mSensor));
		mTVstate.setTextColor(Sensor.getColorRsrcID(this, mSensor));
		if (mEditionFlag) {
			mBaction.setText(R.string.save);
		} else {
			// State 1 offers activation and any other state offers deactivation, matching the
			// toggle in ActivateSensorAsyncTask.
			mBaction.setText(mSensor.getState() == 1 ? R.string.activate : R.string.deactivate);
		}
	}

	private void rename(String name) {
		// The name arrives already trimmed, so a name made only of spaces is also rejected and the
		// screen stays open.
		if (name.equals("")) {
			mAlertBox.setTitle(R.string.check_name);
			mAlertBox.setMessage(R.string.please_first_name);
			mAlertBox.show();
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		// The row is matched by module type and zone code, so every SecurityModule row sharing
		// that pair gets the new name. The name is stored only in the local database; nothing is
		// sent to the unit.
		mApplication.getDb().update("SecurityModule", cv, "moduleType=" + mSensor.getType()
				+ " AND associatedZone=" + mSensor.getAssociatedZone().getCode(), null);
		mSensor.setName(name);
		setResult(RESULT_OK);
		finish();
	}

	private void askForSecurityPassword(boolean firstTime) {
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());
		AlertDialog.Builder numericPasswordDialog = new AlertDialog.Builder(this);
		numericPasswordDialog.setCancelable(false);
		numericPasswordDialog.setTitle(firstTime ? R.string.security_pwd : R.string.wrong_pwd);
		numericPasswordDialog.setView(editText);
		numericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, null);
		numericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int which) {
				// OPKTc,c,c,c/ donde c es cada caracter de la clave
				String msg = "OPKT";
				// For example, typing 1234 builds OPKT1,2,3,4/. No comma goes before the first
				// digit because msg is still four characters long then. An empty entry gives
				// OPKT/.
				for (char c : editText.getText().toString().toCharArray()) {
					msg += (msg.length() > 4 ? "," : "") + c;
				}
				new ActivateSensorAsyncTask().execute(msg + "/");
			}
		});
		numericPasswordDialog.show();
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		case Constants.SHOW_ALERTBOX:
			// The title and message were already set by the background task before it sent this
			// code.
			mAlertBox.show();
			break;
		case Constants.UPDATE:
			showState();
			// Sets RESULT_OK so the caller knows something changed, while the screen stays open
			// showing the new state.
			setResult(RESULT_OK);
			break;
		case Constants.SHOW_AGAIN_SEC:
			askForSecurityPassword(false);
			break;
		}
	}

	/** Comprueba la clave (si la hay) y escribe el nuevo estado del sensor en la central */
	private class ActivateSensorAsyncTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(SensorActivation.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String resp;
			// With a password, the unit must answer OPOK before anything is written. No reply
			// shows the connection alert, and any other answer reopens the password dialog with
			// its wrong-password title.
			if (params[0] != null) {
				resp = mApplication.getConnection().sendDataAndRcvResp(params[0], Constants.RETRIES, Constants.TIMEOUT_5);
				if (resp == null) {
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return Constants.SHOW_ALERTBOX;
				}
				if (DirectMessage.getRespCode(resp) != Constants.ServerRespCode.OPOK) return Constants.SHOW_AGAIN_SEC;
			}
			// State 1 becomes 2, and any other state becomes 1.
			int newState = (mSensor.getState() == 1) ? 2 : 1;
			Integer error = writeState(mApplication, mSensor, newState);
			// On failure the database and mSensor keep the old state, and error holds a string
			// resource id used as the alert message.
			if (error != null) {
				mAlertBox.setTitle(R.string.error);
				mAlertBox.setMessage(error);
				return Constants.SHOW_ALERTBOX;
			}
			// The local row and object change only after writeState returned null, so they follow
			// what the unit accepted.
			ContentValues cv = new ContentValues();
			cv.put("state", newState);
			mApplication.getDb().update("SecurityModule", cv, "moduleType=" + mSensor.getType()
					+ " AND associatedZone=" + mSensor.getAssociatedZone().getCode(), null);
			mSensor.setState(newState);
			return Constants.UPDATE;
		}

		@Override
		protected void onPostExecute(Integer what) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ActivateSensorAsyncTask", e);
			}
			if (what != null)
				mInHandler.sendEmptyMessage(what);
			super.onPostExecute(what);
		}
	}

	/**
	 * Escribe el estado de un sensor en su posición de la central (0 sin sensor, 1 desactivado, 2 activado).
	 * @return null si la central lo aceptó, o el texto del error
	 */
	static Integer writeState(NexhoApplication application, Sensor sensor, int state) {
		// First reads with OPS2/. The reply must start with OPOK,OPS2, and its comma fields go to
		// getMemoryPosition to find where this sensor's state is written.
		String resp = application.getConnection().sendDataAndRcvResp("OPS2/", Constants.RETRIES, Constants.TIMEOUT_5);
		if (resp == null) return R.string.impossible_conn;
		if (!resp.startsWith("OPOK,OPS2,")) return R.string.command_error_msg;
		// If getMemoryPosition gives 120 and the state is 2, the write sent is OPMW120,2/.
		resp = application.getConnection().sendDataAndRcvResp("OPMW" + sensor.getMemoryPosition(resp.split(",")) + "," + state + "/", Constants.RETRIES, Constants.TIMEOUT_5);
		if (resp == null) return R.string.impossible_conn;
		if (DirectMessage.getRespCode(resp) != Constants.ServerRespCode.OPOK) return R.string.op_err;
		return null;
	}

	static class IncomingHandler extends Handler {
		/**
		 * If the activity has been collected, messages for it are simply dropped.
		 */
		private final WeakReference<SensorActivation> mActivity;

		IncomingHandler(SensorActivation activity) {
			mActivity = new WeakReference<SensorActivation>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SensorActivation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
