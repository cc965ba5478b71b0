/*
 * Reads the heating power setting and its on/off state through the connection held by the
 * application, lets the user change the power in 100 W steps, and writes it back. Every onStart
 * runs setup, which resets the display and starts ReadStatusTask; its result returns to the UI
 * thread as MESSAGE_UPDATE_VALUE_AND_STATUS through IncomingHandler. The save button starts
 * WriteStatusTask, whose success stores the value in preferences and disables save again with
 * MESSAGE_STATUS_SAVED. Both tasks report failures by publishing a dialog id, which
 * onProgressUpdate passes to showDialog and onCreateDialog builds.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ToggleButton;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/**
 * Activity that shows the heating zone to adjust the power and control of the heating system.
 */
public class HeatingPowerControl extends Activity {

	private String LOG_TAG = "HeatingPowerControl";
	
	/* Application context */
	private NexhoApplication mApplication;

	/** Buttons and textview that we use */
	private Button mBless;
	private Button mBplus;
	private Button mBsave;
	private ToggleButton mTBstatus;
	private TextView mTVvalue;

	/** Constant values used */
	public static final int MIN_POWER = 1100;
	/**
	 * The device exchanges power in tens of watts: writes divide mCurrentValue by 10 and reads
	 * multiply by 10, so 3300 W travels as 330.
	 */
	public static final int MAX_POWER = 15000;
	public static final int DEFAULT_POWER = 3300;
	public static final int STEP = 100;

	/** Current value */
	private int mCurrentValue = DEFAULT_POWER;

	/**
	 * Dialog ids, published by the tasks and built by onCreateDialog.
	 */
	private final int DIALOG_OPERATION_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;

	/** Handler to send messages to user from threads */
	private IncomingHandler mInHandler;

	/** Messages understood by the mInHandler */
	private final int MESSAGE_UPDATE_VALUE_AND_STATUS = 1;
	/**
	 * MESSAGE_UPDATE_VALUE_AND_STATUS can carry a Boolean in obj for the toggle state.
	 */
	private final int MESSAGE_STATUS_SAVED = 2;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView (R.layout.temp_power_config);

		mApplication = (NexhoApplication)getApplication();

		mInHandler = new IncomingHandler(this);

		// Customize title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView)findViewById(R.id.textTitle);
		Zone.setModuleTypeString(Constants.CLIMATIZACION_CODE, title);

		/* Configure button listeners and configure layout */
		mBplus = (Button)findViewById(R.id.b_plus);
		mBplus.setOnClickListener(mListener);

		mBless = (Button)findViewById(R.id.b_less);
		mBless.setOnClickListener(mListener);

		mBsave = (Button)findViewById(R.id.b_save);
		mBsave.setOnClickListener(mListener);

		mTVvalue = (TextView)findViewById(R.id.tv_lapse);

		mTBstatus = (ToggleButton)findViewById(R.id.tb_pwr_status);
		mTBstatus.setOnClickListener(mListener);
	}

	@Override
	protected void onStart() {
		// Runs on each start, so coming back to the activity reads the device state again.
		setup();
		super.onStart();
	}

	@Override
	protected Dialog onCreateDialog (int id) {

		try {
			// No dialog is built while the activity is finishing; unknown ids fall through to the
			// superclass, which returns null.
			if (!isFinishing()) {
				switch (id) {
				case (DIALOG_OPERATION_ERROR): {
					return new AlertDialog.Builder (HeatingPowerControl.this)
					.setCancelable (false)
					.setTitle(R.string.op_err)
					.setMessage(R.string.op_err)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create ();
				}
				case (DIALOG_COMMAND_ERROR): {
					return new AlertDialog.Builder (HeatingPowerControl.this)
					.setCancelable (false)
					.setTitle(R.string.command_error_title)
					.setMessage(R.string.command_error_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				}
				case (DIALOG_NEXHONT_NO_CONNECTION): {
					return new AlertDialog.Builder (HeatingPowerControl.this)
					.setCancelable (false)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				}
				}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog (id);
	}

	private void setup() {
		// The value resets and save stays disabled until the read finishes or the user presses a
		// button.
		mCurrentValue = MIN_POWER;
		mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
		mBsave.setEnabled(false);

		new ReadStatusTask().execute();
	}

	/**
	 * Listener that waits for events when the user touches the buttons
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			// Any press enables save, including the on/off toggle; pressing save itself also
			// starts the write.
			if (!mBsave.isEnabled()) mBsave.setEnabled(true);

			switch (v.getId()){
			case R.id.b_save: {
				new WriteStatusTask().execute();
				break;
			}
			case R.id.tb_pwr_status: {
				// Power can be adjusted only while the toggle is on.
				if (((ToggleButton)v).isChecked()) {
					mBless.setEnabled(true);
					mBplus.setEnabled(true);
				} else {
					mBless.setEnabled(false);
					mBplus.setEnabled(false);
				}
				break;
			}
			case R.id.b_plus:
				// The limit is checked before the step: from 14900, one press gives 15000 and the
				// next press does nothing.
				if (mCurrentValue < MAX_POWER) {
					mCurrentValue += STEP;
					mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
				}
				break;
			case R.id.b_less:
				// From 1200, one press gives 1100, and further presses do nothing.
				if (mCurrentValue > MIN_POWER) {
					mCurrentValue -= STEP;
					mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
				}
				break;
			}
		}
	};

	
	/**
	 * Handle messages for the main thread
	 * 
	 * @param msg Message received
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_UPDATE_VALUE_AND_STATUS: {
			// Clamps the value set by ReadStatusTask into MIN_POWER..MAX_POWER before showing it;
			// for example, a read of 20000 shows 15000.
			if (mCurrentValue > MAX_POWER) mCurrentValue = MAX_POWER;
			else if (mCurrentValue < MIN_POWER) mCurrentValue = MIN_POWER;
			mTVvalue.setText(String.valueOf(mCurrentValue) + " W");

			// A null obj keeps the current toggle state; the plus and minus buttons then follow
			// the toggle.
			if (msg.obj != null) {
				mTBstatus.setChecked((Boolean)msg.obj);
			}

			if (mTBstatus.isChecked()) {
				mTBstatus.setChecked(true);
				mBplus.setEnabled(true);
				mBless.setEnabled(true);
			} else {
				mTBstatus.setChecked(false);
				mBplus.setEnabled(false);
				mBless.setEnabled(false);
			}
			break;
		}
		case MESSAGE_STATUS_SAVED:
			// Save stays disabled until the next button press.
			mBsave.setEnabled(false);
			break;
		}
	}


	/**
	 * Task to write status
	 */
	private class WriteStatusTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog dialog  = new ProgressDialog(HeatingPowerControl.this);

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

			// Build the message to Nexho
			String msg;

			if (mTBstatus.isChecked()) {
				// 3300 W gives "OPMPW330/"; integer division drops anything below 10 W, and the
				// off state sends "OPMPW0/".
				int valueToSend = mCurrentValue / 10;
				msg = "OPMPW" + String.valueOf(valueToSend) + "/";
			} else {
				msg = "OPMPW" + "0" + "/";
			}


			// Send to Nexho and depending on the result notice the user
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);

			if (resp == null) { 
				// publishProgress hands the dialog id to onProgressUpdate on the UI thread.
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
			} else {
				switch (DirectMessage.getRespCode(resp)) {
				case OPOK: {
					// Only an OPOK reply stores the power and disables save. The value is stored
					// even when the toggle is off, so a later read of an off state restores it.
					mApplication.getDbHelper().updateSynchronism(1);
					
					// Update data and inform the user
					SharedPreferences prefs = Prefs.get(HeatingPowerControl.this);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("heating_current_power", mCurrentValue);
					edit.commit();
					mInHandler.sendEmptyMessage(MESSAGE_STATUS_SAVED);
					break;
				}
				// OPER and every other code show the same operation error.
				case OPER:
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				default:
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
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
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				//To avoid the app to crash if we rotate the screen but we have to dismiss the dialog
				Log.e(LOG_TAG, "WriteStatusTask", e);
			}
			super.onPostExecute(what);
		}
	}

	/**
	 * Task to read status
	 */
	private class ReadStatusTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog dialog  = new ProgressDialog(HeatingPowerControl.this);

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
			// Build the message to Nexho
			String msgString = "OPMPR/";

			// Get the response and depending on the response inform the user
			String resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);
			
			if (resp == null) {
				// Without a response, the no-connection dialog shows and the toggle is set off,
				// keeping the MIN_POWER value set by setup.
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				mInHandler.obtainMessage(MESSAGE_UPDATE_VALUE_AND_STATUS, Boolean.valueOf(false)).sendToTarget();
			} else {
				String[] splittedResp = resp.split(",");
				switch (DirectMessage.getRespCode(resp)) {
				case OK_PARAM: {
					// Replies with fewer than five fields are rejected as an operation error;
					// fields 1 and 3 are read below.
					if (splittedResp.length < 5) {
						publishProgress(DIALOG_OPERATION_ERROR);
					} else {
					
						Boolean status;
						
						try {
							int cpon = Integer.parseInt(splittedResp[1]);
							
							// Field 1 equal to 0 means off, and the last saved power is shown, or
							// 3300 if none was saved. Otherwise field 3 holds tens of watts, so
							// 330 becomes 3300.
							if (cpon == 0) {
								SharedPreferences prefs = Prefs.get(HeatingPowerControl.this);
								int savedValue = prefs.getInt("heating_current_power", DEFAULT_POWER);
								mCurrentValue = savedValue;
								status = false;
							} else {
								mCurrentValue = Integer.parseInt(splittedResp[3]) * 10;
								status = true;
							}
							// mCurrentValue is written on this worker thread; the handler clamps
							// and shows it on the UI thread.
							mInHandler.obtainMessage(MESSAGE_UPDATE_VALUE_AND_STATUS, status).sendToTarget();
						} catch (NumberFormatException e) {
							// A non-numeric field shows the operation error and leaves the display
							// as setup left it.
							publishProgress(DIALOG_OPERATION_ERROR);
						}
					}
					break;
				}
				case OPER:
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				default:
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, where showDialog has to be called.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		

		@Override
		protected void onPostExecute(Void what) {

			try {
				// Dismissing can throw IllegalArgumentException once the dialog's window is gone,
				// for example after a screen rotation; it is logged instead.
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				//To avoid the app to crash if we rotate the screen but we have to dismiss the dialog
				Log.e(LOG_TAG, "ReadStatusTask", e);
			}
			super.onPostExecute(what);
		}
	}

	/**
	 * Handler used in this activity to receive messages from other threads
	 */
	static class IncomingHandler extends Handler {
		/** Class reference with weak reference */
		private final WeakReference<HeatingPowerControl> mActivity; 

		IncomingHandler(HeatingPowerControl activity) {
			mActivity = new WeakReference<HeatingPowerControl>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			HeatingPowerControl activity = mActivity.get();
			// Messages that arrive after the activity was collected are dropped.
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
