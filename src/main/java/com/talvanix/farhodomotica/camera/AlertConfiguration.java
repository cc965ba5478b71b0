/*
 * Lets the user view and change a camera count and an interval, each kept between 1 and 100, by
 * reading them from the application's connection and writing them back. onStart resets both values
 * and starts ReadStateTask, which sends read commands in the background and passes parsed values
 * to the UI thread through IncomingHandler. The plus and minus buttons change the fields directly
 * and enable Save, which starts WriteStateTask. WriteStateTask sends the count, then the interval
 * split into seconds and minutes, and closes the activity only if all three writes are accepted.
 * Both tasks report failures by publishing a dialog id that onCreateDialog turns into an alert.
 */
package com.talvanix.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

public class AlertConfiguration extends Activity {

	/**
	 * The count and interval fields are written by the background tasks and read on the UI thread;
	 * the handler messages are what make new values visible on screen.
	 */
	private NexhoApplication mApplication;
	private Button mBsave;
	private IncomingHandler mInHandler;
	private TextView mTVcamNum;
	private TextView mTVlapse;
	private String LOG_TAG = "CameraEdition";
	private int mCurrentNumber = 1;
	private int mCurrentLapse = 1;

	/**
	 * These ids are passed through publishProgress to showDialog, so each must match a case in
	 * onCreateDialog.
	 */
	private final int DIALOG_OPERATION_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;

	/**
	 * These are handler message codes. Their values overlap the dialog ids, but the two sets are
	 * never mixed because they travel through different channels.
	 */
	private final int MESSAGE_UPDATE_NUMBER = 1;
	private final int MESSAGE_UPDATE_LAPSE = 2;
	private final int MESSAGE_FINISH = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Título personalizado para la ventana
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.camera_alert_config);

		mApplication = (NexhoApplication) getApplication();

		// The handler is built here on the UI thread, so messages the tasks send from background
		// threads are handled on the UI thread.
		mInHandler = new IncomingHandler(this);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		TextView title = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(Constants.CAMERA_CODE, title);

		Button ib = (Button) findViewById(R.id.b_plus_number_cam);
		ib.setOnClickListener(mListener);

		ib = (Button) findViewById(R.id.b_plus_lapse);
		ib.setOnClickListener(mListener);

		ib = (Button) findViewById(R.id.b_less_number_cam);
		ib.setOnClickListener(mListener);

		ib = (Button) findViewById(R.id.b_less_lapse);
		ib.setOnClickListener(mListener);

		mBsave = (Button) findViewById(R.id.b_save);
		mBsave.setOnClickListener(mListener);

		mTVcamNum = (TextView) findViewById(R.id.tv_number_of_cams);

		mTVlapse = (TextView) findViewById(R.id.tv_lapse);

	}

	@Override
	protected void onStart() {

		// Calling setup here rather than in onCreate re-reads the device state each time the
		// activity becomes visible again, discarding any unsaved edits.
		setup();

		super.onStart();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Los diálogos sólo se crean si la activity no está terminando
		try{
			// For an unknown id, or when the activity is finishing, control falls through to the
			// super call, which yields no dialog.
			if(!isFinishing()) {
				switch (id) {
				case DIALOG_OPERATION_ERROR:
	
					return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.op_err).setMessage(R.string.op_err)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								// The empty handler is enough, because pressing an AlertDialog
								// button dismisses the dialog.
								public void onClick(DialogInterface dialog, int whichButton) {
	
								}
							}).create();
	
				case DIALOG_COMMAND_ERROR:
					return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.command_error_title)
							.setMessage(R.string.command_error_msg)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
	
								}
							}).create();
	
				case DIALOG_NEXHONT_NO_CONNECTION:
	
					return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.impossible_conn).setMessage(R.string.check_conn)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
	
								}
							}).create();
	
				default:
					break;
				}
			}
		} catch (WindowManager.BadTokenException e) {
			// A BadTokenException is logged and the default result is returned, so a failed dialog
			// never crashes the activity.
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog(id);
	}

	private void setup() {

		// Values start at 1 and Save starts disabled until the read task and the user's edits
		// supply real values.
		mCurrentNumber = 1;
		mCurrentLapse = 1;

		mTVcamNum.setText(String.valueOf(mCurrentNumber));
		mTVlapse.setText(String.valueOf(mCurrentLapse));

		mBsave.setEnabled(false);

		new ReadStateTask().execute();

	}

	/**
	 * The weak reference lets a finished activity be collected even while a task still holds this
	 * handler; messages that arrive after that are dropped.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<AlertConfiguration> mActivity;

		IncomingHandler(AlertConfiguration activity) {

			mActivity = new WeakReference<AlertConfiguration>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			AlertConfiguration activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {

		switch (msg.what) {

		case MESSAGE_UPDATE_NUMBER:

			// A value read from the device can be out of range, so it is clamped to 1–100 here
			// before display. For example, a read of 0 shows as 1, and 150 shows as 100.
			if (mCurrentNumber > 100) {

				mCurrentNumber = 100;

			} else if (mCurrentNumber < 1) {

				mCurrentNumber = 1;
			}

			mTVcamNum.setText(String.valueOf(mCurrentNumber));

			break;

		case MESSAGE_UPDATE_LAPSE:

			if (mCurrentLapse > 100) {

				mCurrentLapse = 100;

			} else if (mCurrentLapse < 1) {

				mCurrentLapse = 1;
			}

			mTVlapse.setText(String.valueOf(mCurrentLapse));

			break;

		case MESSAGE_FINISH:
			
			// The check stops finish from running twice if more than one finish message arrives.
			if(!isFinishing())
				finish();
			
			break;

		default:
			break;
		}
	}

	private class WriteStateTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * The progress dialog is not cancelable, so it blocks further button taps until
		 * onPostExecute dismisses it.
		 */
		private ProgressDialog dialog = new ProgressDialog(AlertConfiguration.this);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.connecting_nexho));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Escribir el número de cámaras
			String msgString = "OPMW4385," + mCurrentNumber + "/";

			// A null response is treated as no connection and skips both interval writes. Any
			// non-null reply, even an error, still lets the interval writes go ahead.
			String resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);

			if (resp == null) {

				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);

			} else {

				switch (DirectMessage.getRespCode(resp)) {

				case OPER:
					// Mostrar que algo ha fallado
					publishProgress(DIALOG_OPERATION_ERROR);
					break;

				case OPOK:

					// updateSynchronism(1) is called after each write the device accepts.
					mApplication.getDbHelper().updateSynchronism(1);

					break;

				default:
					// Mostrar que algo ha fallado
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}

				// The interval is sent as separate minutes and seconds. For example, 75 gives
				// minutes = 1 and seconds = 15; any value up to 59 gives minutes = 0.
				int minutes = mCurrentLapse / 60;
				int seconds = mCurrentLapse - (minutes * 60);

				// Escribir los segundos del intervalo
				msgString = "OPMW4386," + seconds + "/";

				resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);

				if (resp == null) {

					publishProgress(DIALOG_NEXHONT_NO_CONNECTION);

				} else {

					switch (DirectMessage.getRespCode(resp)) {

					case OPER:
						// Mostrar que algo ha fallado
						publishProgress(DIALOG_OPERATION_ERROR);
						break;

					case OPOK:

						// The minutes are written only after the seconds are accepted, so a
						// rejected seconds write leaves the minutes unchanged on the device.
						mApplication.getDbHelper().updateSynchronism(1);

						// Escribir los minutos del intervalo
						msgString = "OPMW4387," + minutes + "/";

						resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);

						if (resp == null) {

							publishProgress(DIALOG_NEXHONT_NO_CONNECTION);

						} else {

							switch (DirectMessage.getRespCode(resp)) {

							case OPER:
								// Mostrar que algo ha fallado
								publishProgress(DIALOG_OPERATION_ERROR);
								break;

							case OPOK:

								mApplication.getDbHelper().updateSynchronism(1);

								// The activity closes only when all three replies are accepted.
								// Earlier failures show a dialog and leave the screen open so the
								// user can retry.
								mInHandler.sendEmptyMessage(MESSAGE_FINISH);

								break;

							default:
								// Mostrar que algo ha fallado
								publishProgress(DIALOG_OPERATION_ERROR);
								break;
							}
						}

						break;

					default:
						// Mostrar que algo ha fallado
						publishProgress(DIALOG_OPERATION_ERROR);
						break;
					}
				}

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// This runs on the UI thread, so showDialog can be called safely here with the dialog
			// id sent from doInBackground.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void what) {

			try {
				// IllegalArgumentException is caught because the dialog's window may already be
				// gone if the activity was closed while the task ran.
				if (dialog.isShowing()) {

					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "WriteStateTask", e);
			}
			super.onPostExecute(what);
		}
	}

	private class ReadStateTask extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog dialog = new ProgressDialog(AlertConfiguration.this);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Leer el número de cámaras
			String msgString = "OPMR4385/";

			String resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);

			if (resp == null) {

				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);

			} else {

				// The value is taken from the second comma-separated field of the reply when the
				// response code is OK_PARAM.
				String[] splittedResp = resp.split(",");
				// Si la transmisión ha sido correcta, chequear el tipo de respuesta que ha tenido
				switch (DirectMessage.getRespCode(resp)) {

				case OPER:
					// Mostrar que algo ha fallado
					publishProgress(DIALOG_OPERATION_ERROR);
					break;

				case OK_PARAM:

					try {

						mCurrentNumber = Integer.parseInt(splittedResp[1]);
						
					} catch (NumberFormatException e) {

						// This break leaves the switch, so a parse failure skips the display
						// update but still goes on to read the interval.
						publishProgress(DIALOG_OPERATION_ERROR);
						break;
					}

					mInHandler.sendEmptyMessage(MESSAGE_UPDATE_NUMBER);

					break;

				default:
					// Mostrar que algo ha fallado
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}

				// Leer los segundos del intervalo
				msgString = "OPMR4386/";

				resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);

				if (resp == null) {

					publishProgress(DIALOG_NEXHONT_NO_CONNECTION);

				} else {

					splittedResp = resp.split(",");

					switch (DirectMessage.getRespCode(resp)) {

					case OPER:
						// Mostrar que algo ha fallado
						publishProgress(DIALOG_OPERATION_ERROR);
						break;

					case OK_PARAM:

						// Seconds must be read successfully before the minutes are requested. If
						// either read fails, mCurrentLapse keeps its earlier value.
						int seconds = 0;

						try {

							seconds = Integer.parseInt(splittedResp[1]);

						} catch (NumberFormatException e) {

							publishProgress(DIALOG_OPERATION_ERROR);
							break;
						}

						// Leer los minutos del intervalo
						msgString = "OPMR4387/";

						resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);

						if (resp == null) {

							publishProgress(DIALOG_NEXHONT_NO_CONNECTION);

						} else {

							splittedResp = resp.split(",");

							switch (DirectMessage.getRespCode(resp)) {

							case OPER:
								// Mostrar que algo ha fallado
								publishProgress(DIALOG_OPERATION_ERROR);
								break;

							case OK_PARAM:

								int minutes = 0;

								try {

									minutes = Integer.parseInt(splittedResp[1]);

								} catch (NumberFormatException e) {

									publishProgress(DIALOG_OPERATION_ERROR);
									break;
								}

								// The two parts are combined back into one interval. For example,
								// minutes = 1 and seconds = 30 give 90. A result above 100 is
								// clamped when the handler displays it.
								mCurrentLapse = (minutes * 60) + seconds;

								mInHandler.sendEmptyMessage(MESSAGE_UPDATE_LAPSE);

								break;

							default:
								// Mostrar que algo ha fallado
								publishProgress(DIALOG_OPERATION_ERROR);
								break;
							}
						}

						break;

					default:
						// Mostrar que algo ha fallado
						publishProgress(DIALOG_OPERATION_ERROR);
						break;
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void what) {

			try {
				if (dialog.isShowing()) {

					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ReadStateTask", e);
			}
			super.onPostExecute(what);
		}
	}

	/**
	 * Each plus or minus press changes its value by one within 1–100, updates the label and
	 * enables Save. A press at a limit does nothing and does not enable Save.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.b_plus_number_cam:

				if (mCurrentNumber < 100) {

					mCurrentNumber++;

					mTVcamNum.setText(String.valueOf(mCurrentNumber));

					if (!mBsave.isEnabled()) {

						mBsave.setEnabled(true);
					}
				}

				break;

			case R.id.b_less_number_cam:

				if (mCurrentNumber > 1) {

					mCurrentNumber--;

					mTVcamNum.setText(String.valueOf(mCurrentNumber));

					if (!mBsave.isEnabled()) {

						mBsave.setEnabled(true);
					}
				}

				break;

			case R.id.b_plus_lapse:

				if (mCurrentLapse < 100) {

					mCurrentLapse++;

					mTVlapse.setText(String.valueOf(mCurrentLapse));

					if (!mBsave.isEnabled()) {

						mBsave.setEnabled(true);
					}
				}

				break;

			case R.id.b_less_lapse:

				if (mCurrentLapse > 1) {

					mCurrentLapse--;

					mTVlapse.setText(String.valueOf(mCurrentLapse));

					if (!mBsave.isEnabled()) {

						mBsave.setEnabled(true);
					}
				}

				break;

			case R.id.b_save:

				// Each Save press starts a new write task with the current values; the task's
				// modal progress dialog keeps a second press from starting another one at the same
				// time.
				new WriteStateTask().execute();

				break;

			default:
				break;
			}
		}
	};
}
