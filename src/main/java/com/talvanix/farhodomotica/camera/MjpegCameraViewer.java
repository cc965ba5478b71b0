/*
 * Shows a live MJPEG stream from the camera passed in the "Camera" intent extra and lets the user
 * move it, change image orientation, switch the IR LED, take snapshots and switch the alarm.
 * Network work runs on AsyncTasks and plain threads through a CameraConnection shared in mCamConn
 * and created by whichever path needs it first. The pending camera action lives in mActionState,
 * and the WAIT/RELEASE value in state gates new commands. Background code reports to the UI thread
 * only through IncomingHandler messages: 0 for a dialog, 10 for a camera password, 13 for a button
 * refresh, 19 and 20 for the security password. The order is onCreate reading the camera, then
 * onResume refreshing the alarm button, building the view and running StartupTask, which reads the
 * flip state before the stream starts.
 */
package com.talvanix.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Utils;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * isReachable is the ConnectionChecker method, and onResume hands this activity to the MjpegView
 * it builds.
 */
public class MjpegCameraViewer extends Activity implements MjpegView.ConnectionChecker {

	protected static final String LOG_TAG = "MjpegCameraViewer";

	/**
	 * Dialog ids go to showDialog, either from publishProgress or as msg.obj of a what=0 message.
	 * They also go as arg1 when msg.obj carries a camera name instead, so they must not clash with
	 * the handler's own what codes 10, 13, 19 and 20.
	 */
	private final static int DIALOG_NO_CONNECTION_WITH_CAMERA = 1;
	private final int DIALOG_CAMERA_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;
	private final static int DIALOG_OPER = 8;
	private final static int DIALOG_NO_CONNECTION = 9;


	//Declaracion de los Estados
	private static int WAIT = 1;
	private static int RELEASE = 2;

	//Declaramos el estado del Boton a RELEASE, por defecto.
	private volatile int mActionState = -1; //Accion pendiente de enviar a la camara.
	/**
	 * -1 in mActionState means nothing is pending. -2 here matches no action code, so the first
	 * ACTION_DOWN after a reset never counts as a repeat of the previous press.
	 */
	private volatile int mPreviousActionState = -2;
	/**
	 * Flip, mirror, IR and the preset/patrol buttons act only while this is RELEASE. Each sets
	 * WAIT before starting its sender, and responseManager or a failure path puts it back to
	 * RELEASE. The direction pad does not check it.
	 */
	private int state = RELEASE;

	private MjpegView mv;
	/**
	 * Read from the intent in onCreate; doStatusUpdate in onResume dereferences it without a null
	 * check.
	 */
	private Camera mCamera = null;
	/**
	 * Created lazily on first use by any worker thread. After StartupTask with a password
	 * succeeds, it also carries that password.
	 */
	private CameraConnection mCamConn = null;
	/**
	 * Kept apart from mCamConn and used only by isReachable.
	 */
	private CameraConnection checkerConnection = null;
	/**
	 * mFlipped and mMirrored hold the image orientation as four combinations, matching control
	 * commands 0 (neither), 1 (flip), 2 (mirror) and 3 (both), as the switches in responseManager
	 * and SenderThread show.
	 */
	private boolean mFlipped;
	private boolean mMirrored;
	private Button mBtoggle;
	/**
	 * True only when all four flip, mirror and IR buttons were found; onCreateOptionsMenu then
	 * skips the menu that offers the same actions.
	 */
	private boolean mAllButtons = false;
	private NexhoApplication mApplication;
	private IncomingHandler mInHandler;

	/**
	 * Set on the first ACTION_DOWN. Cleared only by a movement thread that gets a 200 reply while
	 * mActionState is 5, so further presses are ignored until that happens.
	 */
	private boolean movementButtonPressed = false;
	/**
	 * Stops the movement listener from starting a thread for a press that repeats the previous one
	 * or for a release the running thread will still send.
	 */
	private boolean noLaunch = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Cada vez que entramos en el activity es libre, para enviar comandos.
		GlobalVars.movementReleased = true;

		// requestWindowFeature must come before setContentView. So the title style is chosen here:
		// no title on smaller screens, a custom title on extra-large ones.
		if (!Utils.isXlargeScreen(this)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.camera_viewer);
		if (Utils.isXlargeScreen(this)) {
			// A custom title layout can only be attached after setContentView, which is why the
			// screen size is checked a second time.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			((TextView) (findViewById(R.id.textTitle))).setText(R.string.security_title);
		}


		mApplication = (NexhoApplication)getApplication();

		// The handler is created on the UI thread, so messages posted by worker threads run their
		// dialogs and button updates there.
		mInHandler = new IncomingHandler( this );

		//Asociamos los botones a los listener.
		((Button) findViewById(R.id.b_cv_top_left)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_top)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_top_right)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_left)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_right)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_bottom_left)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_bottom)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_bottom_right)).setOnTouchListener(mMovementListener);

		((Button) findViewById(R.id.b_cv_center_round)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_vertical_patrol)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_vert_stop)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_horizontal_patrol)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_horiz_stop)).setOnClickListener(mCommandListener);

		((Button) findViewById(R.id.b_cv_snap_right)).setOnClickListener(mButtonListener);
		// The alarm toggle; doStatusUpdate rewrites its label from mCamera's state.
		mBtoggle = ((Button) findViewById(R.id.b_cv_activate_alarm));
		mBtoggle.setOnClickListener(mButtonListener);

		// Set buttons' listeners if exists specifics button
		try {
			((Button) findViewById(R.id.b_cv_flip)).setOnClickListener(mButtonListener);
			((Button) findViewById(R.id.b_cv_mirror)).setOnClickListener(mButtonListener);
			((Button) findViewById(R.id.b_cv_ir_off)).setOnClickListener(mButtonListener);
			((Button) findViewById(R.id.b_cv_ir_on)).setOnClickListener(mButtonListener);
			// Reached only if all four buttons exist. findViewById returns null for an id missing
			// from this layout, and the resulting NullPointerException skips the rest, so
			// listeners set before the missing one stay in place.
			mAllButtons = true;
		} catch (NullPointerException npe) {
			// No action
		} 

		Intent intent = getIntent();
		// The camera arrives serialized in the extra; later code assumes it is present.
		mCamera = (Camera) intent.getSerializableExtra("Camera");
	}

	@Override
	protected void onResume() {
		// Runs first so the alarm label matches the stored state before any network work starts.
		doStatusUpdate();
		// A new view is built on each resume; onPause stops its playback.
		mv = new MjpegView(this, this);
		mv.setDisplayMode(4);
		// With no argument, StartupTask takes the first-attempt path using the camera's stored
		// credentials.
		new StartupTask().execute();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the stream and finishes the activity, so a paused viewer never resumes; returning
		// to it means launching it again.
		mv.stopPlayback();
		if(!isFinishing()){
			finish();
		}
	}



	/**
	 * Builds one OK-only alert per known id, and only while the activity is not finishing.
	 * BadTokenException is logged, and unknown ids fall to the base class. Activity caches a
	 * dialog per id after the first showDialog, so each one is built once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			if(!isFinishing()){
				switch (id) {
				case DIALOG_NEXHONT_NO_CONNECTION:
					return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_COMMAND_ERROR:
					return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.command_error_title)
					.setMessage(R.string.command_error_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_CAMERA_ERROR:
					return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.camera_conn_error_title)
					.setMessage(R.string.camera_conn_error_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_NO_CONNECTION_WITH_CAMERA:
					return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.impossible_conn_camera_title)
					.setMessage(R.string.impossible_conn_camera_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_OPER:
					return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setMessage(R.string.op_err)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_NO_CONNECTION:
					return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();

				}
			}
		} catch (WindowManager.BadTokenException bte) {
			Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only load camera menu if application doesn't display all buttons
		if (!mAllButtons) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.camera_viewer, menu);
		}
		return true;
	}

	/**
	 * Returns false while a command is in flight or for an unknown item. Flip and mirror each
	 * toggle one flag and derive the command from the new pair. For example, with mFlipped true
	 * and mMirrored false, choosing mirror sends command 3 and sets mMirrored. Setting
	 * mActionState to 101 makes the later responseManager call fall into its default branch and
	 * just release.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		if (state == RELEASE) {
			int command = 0;
			boolean isControlCommand = false;//Inicializamos a FALSE y lo ponemos a TRUE cuando se accione un botón.

			switch (item.getItemId()) {
			case R.id.menu_flip:
				isControlCommand = true;
				//Establemos el estado del Botón a acción
				mActionState = 101;

				// Define buttons' commands
				if (mFlipped) {
					if (mMirrored) {
						// flip+mirror->mirror
						command = 2;
						mFlipped = false;
					} else {
						// flip->none
						command = 0;
						mFlipped = false;
					}
				} else {
					if (mMirrored) {
						// mirror->flip+mirror
						command = 3;
						mFlipped = true;
					} else {
						// none->flip
						command = 1;
						mFlipped = true;
					}
				}
				break;
			case R.id.menu_mirror:
				isControlCommand = true;
				//Establemos el estado del Botón a acción
				mActionState = 101;

				// Define buttons' commands
				if (mFlipped) {
					if (mMirrored) {
						// flip+mirror->flip
						command = 1;
						mMirrored = false;
					} else {
						// flip->flip+mirror
						command = 3;
						mMirrored = true;
					}
				} else {
					if (mMirrored) {
						// mirror->none
						command = 0;
						mMirrored = false;
					} else {
						// none->mirror
						command = 2;
						mMirrored = true;
					}
				}
				break;
			// The IR parent item only opens its submenu. mActionState stays as it was, so with
			// nothing pending the check below ends the call.
			case R.id.menu_ir:
				// Ir menu is ignored
				break;
			// IR leaves command at 0 and isControlCommand false, so SenderThread sends the 95 or
			// 94 value through decoderControlCGI.
			case R.id.menu_ir_on:
				//Establemos el estado del Botón a acción - Encender LED IR
				mActionState = 95;
				break;
			case R.id.menu_ir_off:
				//Establemos el estado del Botón a acción - Apagar LED IR
				mActionState = 94;
				break;
			default:
				return result;

			}

			//Comprueba si hay alguna accion pendiente.
			if (mActionState == -1) {
				result = true;
			} else {
				//Si hay una accion, el estado pasa a ser WAIT
				state = WAIT;
				//Lanzamos el Thread que envia el comando a la camara.
				new SenderThread(command, isControlCommand).start();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Ask for camera password. If the password is correct, grant access to the camera view.
	 */
	private void askForCameraPassword() {
		// Accepting runs StartupTask with the typed text, which takes the password branch of
		// initialState. Cancelling leaves the viewer without a stream.
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);
		passwordDialog.setTitle(R.string.camera_pwd);
		passwordDialog.setView(editText);
		passwordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		passwordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String pwd = editText.getText().toString();
				new StartupTask().execute(pwd);
			}
		});
		try {
			passwordDialog.show();
		} catch (WindowManager.BadTokenException bte) {
			Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
		}
	}

	/**
	 * Ask for security password. If the password is correct, the alarm state is toggled.
	 */
	private void askForSecurityPassword(boolean firstTime) {
		// The field takes digits only, and the dialog cannot be dismissed without a button.
		// firstTime chooses between the first prompt and the wrong-password title used when
		// CheckSecurityPass reports failure.
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());

		AlertDialog.Builder numericPasswordDialog = new AlertDialog.Builder(this);

		numericPasswordDialog.setCancelable(false);
		if (firstTime) {
			numericPasswordDialog.setTitle(R.string.security_pwd);
		} else {
			numericPasswordDialog.setTitle(R.string.wrong_pwd);
		}
		numericPasswordDialog.setView(editText);
		numericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		numericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the progress dialog of CheckSecurityPass appears.
				in.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String userPass = editText.getText().toString();
				char [] pass = userPass.toCharArray();
				// Builds "OPKT", then the digits joined by commas, then "/". For example, 1234
				// gives "OPKT1,2,3,4/" (12 characters). Three digits give 10 characters and empty
				// input gives "OPKT/", and CheckSecurityPass rejects anything under 11 without
				// sending it, so at least four digits are needed.
				String msg = "OPKT";
				for (int i = 0, len = pass.length; i < len; i++) {
					if (i != 0) {
						msg += "," + pass[i];
					} else {
						msg += pass[0];
					}
				}
				msg += "/";
				// Se envia la contraseña al modulo y se espera la respuesta.
				new CheckSecurityPass().execute(msg);
			}
		});
		try {
			numericPasswordDialog.show();
		} catch (WindowManager.BadTokenException bte) {
			Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
		}
	}

	/**
	 * Keeps the label style the layout started with: the long activate/deactivate pair if the
	 * button already shows one of those, otherwise the short on/off pair. Camera state 0 picks the
	 * activate/on label; any other value picks deactivate/off. It touches a view, so it must run
	 * on the UI thread, from onResume or handler message 13.
	 */
	private void doStatusUpdate() {
		String currentText = mBtoggle.getText().toString();
		boolean larger = (currentText.equals(getString(R.string.activate)) || currentText.equals(getString(R.string.deactivate)));
		if (mCamera.getState() == 0) {
			int stringID = (larger ? R.string.activate : R.string.on);
			mBtoggle.setText(stringID);
		} else {
			int stringID = (larger ? R.string.deactivate : R.string.off);
			mBtoggle.setText(stringID);
		}
	}

	/**
	 * Removes every listed character so the name can prefix a snapshot file name; for example,
	 * "Hall/Door:1" becomes "HallDoor1". Any exception, such as a null name, yields an empty
	 * prefix.
	 */
	private String getValidCameraName() {
		String[] reservedChars = new String[] {"|","/","\\","?","*","<","\"",":",">","+","[","]","'"};
		String validCameraName = mCamera.getName();
		try {
			//El nombre de la camara se usa para guardar la imagen en un .jpg,
			//por lo que se quitan los caracteres reservados por el Sistema.
			for (String s : reservedChars) {
				validCameraName = validCameraName.replace(s,"");
			}
		} catch (Exception e) {
			validCameraName = "";
		}
		return validCameraName;
	}

	/**
	 * Runs on a worker thread after a 200 reply and reads the body so the response is fully
	 * consumed. The direction values 0, 2, 4 and 6 become one higher, and 90 to 93 become 1. That
	 * new value is then sent as a second decoder request after a 100 ms pause. All other values
	 * clear mActionState, so nothing follows.
	 */
	private void responseManager(HttpResponse resp) {
		try {
			switch (mActionState) {
			case 0:
				mActionState = 1;
				EntityUtils.toString(resp.getEntity());
				break;
			case 2:
				mActionState = 3;
				EntityUtils.toString(resp.getEntity());
				break;
			case 4:
				mActionState = 5;
				EntityUtils.toString(resp.getEntity());
				break;
			case 6:
				mActionState = 7;
				EntityUtils.toString(resp.getEntity());
				break;
			case 90:
				mActionState = 1;
				EntityUtils.toString(resp.getEntity());
				break;
			case 91:
				mActionState = 1;
				EntityUtils.toString(resp.getEntity());
				break;
			case 92:
				mActionState = 1;
				EntityUtils.toString(resp.getEntity());
				break;
			case 93:
				mActionState = 1;
				EntityUtils.toString(resp.getEntity());
				break;
			// Value 100 is set by StartupTask.initialState to read the orientation from the params
			// reply. The text after "flip" plus one separator, up to ";", is parsed. For example,
			// "...flip=3;..." gives "3", which sets both flags. Any parse failure leaves st at 0,
			// which clears both flags.
			case 100:
				int st = 0;
				try {
					String stringResp = EntityUtils.toString(resp.getEntity());
					int flipIndex = stringResp.indexOf("flip");
					String subsFromFlip = stringResp.substring(flipIndex + 5);
					int endFlipIndex = subsFromFlip.indexOf(";");
					String stringState = subsFromFlip.substring(0, endFlipIndex);
					st = Integer.parseInt(stringState);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Parseo del estado del flip", e);
				}

				switch (st) {
				case 0:
					mFlipped = false;
					mMirrored = false;
					break;
				case 1:
					mFlipped = true;
					mMirrored = false;
					break;
				case 2:
					mFlipped = false;
					mMirrored = true;
					break;
				case 3:
					mFlipped = true;
					mMirrored = true;
					break;
				default:
					mFlipped = false;
					mMirrored = false;
					break;
				}
				mActionState = -1;
				break;
			default:
				mActionState = -1;
				try {
					EntityUtils.toString(resp.getEntity());
				} catch (IOException e) {
					// No action
				}
				break;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "responseManager()", e);
		} catch (IllegalStateException e) {
			// An IllegalStateException releases the gate and returns without a follow-up request.
			Log.e(LOG_TAG, "responseManager()", e);
			state = RELEASE;
			return;
		}
		if (mActionState != -1) {
			try {
				Thread.sleep(100); //Esperamos 100 ms
			} catch (InterruptedException ie) {
				//No actions
			}
			HttpResponse rp = mCamConn.decoderControlCGI(mActionState);
			if (rp == null) {
				// Follow-up failures reach the UI only as handler dialogs; the gate is released
				// either way.
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();			
			} else {
				if (rp.getStatusLine().getStatusCode() == 200) {
					try {
						EntityUtils.toString(rp.getEntity());
					} catch (IOException e) {
						// No action
					}
				} else {
					mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
				}
			}
		}
		state = RELEASE;
	}

	/**
	 * Asks for the opposite of the stored state: 1 becomes 0, and any other value becomes 1.
	 */
	private void toggleState() {
		if (mCamera.getState() == 1) {
			new ToggleStateTask().execute(0);
		} else {
			new ToggleStateTask().execute(1);
		}
	}


	/**
	 * Pushes the new alarm state to this camera, then to every other camera in the same zone, then
	 * to the zone's presence sensors, under a modal progress dialog. Database rows and Camera
	 * objects are updated only after a 200 reply. doInBackground returns null on every path, so
	 * onPostExecute never forwards a handler message; errors appear through onProgressUpdate or
	 * direct handler messages.
	 */
	private class ToggleStateTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer newState = params[0];

			boolean scheduleEnable = false;
			// The schedule is used only when the camera has a program and a day list. Indexes 0 to
			// 20 of days are read below, so the formatted array must hold at least 21 values.
			int[] days = null;

			CameraProgram program = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
			if (program != null) {
				List<CameraProgramDay> camProgdayList = mApplication.getDbHelper().getCameraProgramDays(program.id);
				if (camProgdayList != null) {
					scheduleEnable = true;
					days = CameraProgram.getFormattedDays(camProgdayList);
				}
			}
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
			}
			HttpResponse rp;
			ContentValues cv = new ContentValues();
			if (scheduleEnable) {
				// scheduleStatus is 1 as soon as any day value is non-zero. For example, 21 zeros
				// send 0 with those zeros.
				int scheduleStatus = 0;
				for (int i = 0; i < days.length; i++) {
					if (days[i] != 0) {
						scheduleStatus = 1;
						break;
					}
				}
				rp = mCamConn.setAlarmCGI(newState, mApplication.getCameraSensitivity(mCamera.getIpAddress()), scheduleStatus, days[0], days[1], days[2], days[3],
						days[4], days[5], days[6], days[7], days[8], days[9], days[10], days[11], days[12], days[13], days[14], days[15], days[16],
						days[17], days[18], days[19], days[20]);
			} else {
				// Without a program, schedule status and all 21 day values go out as 0.
				rp = mCamConn.setAlarmCGI(newState, mApplication.getCameraSensitivity(mCamera.getIpAddress()), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			}
			// A null reply for this camera shows the dialog but skips the zone cameras and
			// sensors, since they sit in the else branch.
			if (rp == null) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
			} else {
				int status = rp.getStatusLine().getStatusCode();
				if (status == 200) {
					try {
						EntityUtils.toString(rp.getEntity());
					} catch (IOException e) {
						// No action
					}
					cv.put("alarmActivated", newState);
					mApplication.getDbHelper().update(mCamera, cv);
					mCamera.setState(newState);
					// Message 13 makes the UI thread relabel the toggle from the updated mCamera.
					mInHandler.sendEmptyMessage(13);
				} else {
					publishProgress(DIALOG_CAMERA_ERROR);
					return null;
				}

				// Every other camera in the zone gets the same new state with its own sensitivity
				// and schedule. The first failure posts a what=0 message carrying the camera name
				// and the dialog id in arg1, stops this loop, and moves on to the sensors.
				List<Camera> camList = mApplication.getDbHelper().getCameraByZone(mCamera.getAssociatedZone().getCode());
				for (Camera cam : camList) {
					if (cam.equals(mCamera)) {
						continue;
					}
					scheduleEnable = false;
					days = null;
					program = mApplication.getDbHelper().getCameraProgram(cam.getIpAddress());
					if (program != null) {
						List<CameraProgramDay> camProgdayList = mApplication.getDbHelper().getCameraProgramDays(program.id);
						if (camProgdayList != null) {
							scheduleEnable = true;
							days = CameraProgram.getFormattedDays(camProgdayList);
						}
					}
					CameraConnection camConn;
					try {
						camConn = CameraConnection.createConnection(cam, mApplication.getConnection());
					} catch (UnknownHostException e) {
						Message m = mInHandler.obtainMessage(0, cam.getName());
						m.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
						m.sendToTarget();
						break;
					}
					if (scheduleEnable) {
						int scheduleStatus = 0;
						for (int i = 0; i < days.length; i++) {
							if (days[i] != 0) {
								scheduleStatus = 1;
								break;
							}
						}
						rp = camConn.setAlarmCGI(newState, mApplication.getCameraSensitivity(cam.getIpAddress()), scheduleStatus, days[0], days[1], days[2], days[3],
								days[4], days[5], days[6], days[7], days[8], days[9], days[10], days[11], days[12], days[13], days[14], days[15], days[16],
								days[17], days[18], days[19], days[20]);
					} else {
						rp = camConn.setAlarmCGI(newState, mApplication.getCameraSensitivity(cam.getIpAddress()), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
					}
					if (rp == null) {
						Message m = mInHandler.obtainMessage(0, cam.getName());
						m.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
						m.sendToTarget();
						break;
					}
					status = rp.getStatusLine().getStatusCode();
					if (status == 200) {
						try {
							EntityUtils.toString(rp.getEntity());
						} catch (IOException e) {
							// No action
						}

						// cv is reused, so it is cleared before each row update.
						cv.clear();
						cv.put("alarmActivated", newState);
						mApplication.getDbHelper().update(cam, cv);
						cam.setState(newState);
						mInHandler.sendEmptyMessage(13);
					} else {
						Message m = mInHandler.obtainMessage(0, cam.getName());
						m.arg1 = DIALOG_CAMERA_ERROR;
						m.sendToTarget();
						break;
					}
				}

				int memPos;
				Constants.ServerRespCode src;
				// Sensors are fetched with type 211 for the camera's zone. Each one queries
				// "OPS2/" anew, and any null, unexpected or two-field reply stops the whole task.
				List<Sensor> presenceSensorList = mApplication.getDbHelper().getSensors(211, mCamera.getAssociatedZone().getCode());
				for (Sensor s : presenceSensorList) {
					String resp = mApplication.getConnection().sendDataAndRcvResp("OPS2/", Constants.RETRIES, Constants.TIMEOUT_5);
					if (resp == null) {
						publishProgress(DIALOG_NO_CONNECTION);
						return null;
					} else if (!resp.startsWith("OPOK,OPS2,")) {
						publishProgress(DIALOG_COMMAND_ERROR);
						return null;
					} else {
						String[] splittedResp = resp.split(",");
						if (splittedResp.length == 2) {
							publishProgress(DIALOG_OPER);
							return null;
						}
						// The memory position comes from the comma-separated fields of the OPS2
						// reply.
						memPos = s.getMemoryPosition(splittedResp);
						String msg;
						// Enabling the alarm (state 1) writes 2 to the sensor position, and
						// disabling writes 1. For example, position 7 while enabling sends
						// "OPMW7,2/".
						switch (newState) {
						case 1:
							msg = "OPMW" + String.valueOf(memPos) + "," + String.valueOf(2) + "/";
							break;
						default:
							msg = "OPMW" + String.valueOf(memPos) + "," + String.valueOf(1) + "/";
							break;
						}
						resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
						if (resp == null) {
							publishProgress(DIALOG_NO_CONNECTION);
							return null;
						}
						src = DirectMessage.getRespCode(resp);
						switch (src) {
						case OPOK:
							// The where clause matches on module type and zone, so every
							// SecurityModule row with that pair takes the new state.
							String where = "moduleType=" + s.getType() + " AND associatedZone=" + s.getAssociatedZone().getCode();
							if (msg.endsWith("2/")) {
								cv.clear();
								cv.put("state", Integer.valueOf(2));
								mApplication.getDb().update("SecurityModule", cv, where, null);
							} else {
								cv.clear();
								cv.put("state", Integer.valueOf(1));
								mApplication.getDb().update("SecurityModule", cv, where, null);
							}
							break;
						// A rejected write shows the command error and continues with the next
						// sensor.
						default:
							// Si se produce un error en el modulo de presencia se pasa al siguiente.
							publishProgress(DIALOG_COMMAND_ERROR);
							break;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// publishProgress carries dialog ids; they are shown here on the UI thread.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer what) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Do nothing
				Log.e(LOG_TAG, "ToggleStateTask", e);
			}
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);

		}
	}



	/**
	 * Downloads one still image from the camera's snapshot URL and stores it as a quality-100 JPEG
	 * in a folder named after the app string under external storage. It then adds the file to the
	 * MediaStore image collection. Results are reported as toasts through publishProgress.
	 */
	private class SnapshotTask extends AsyncTask<String, String, Void> {

		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(getString(R.string.camera_snapshot_error));
					return null;
				}
			}
			String imageURL = mCamConn.getSnapshotRequest();
			URL myImageURL;
			try {
				myImageURL = new URL(imageURL);
			} catch (MalformedURLException error) {
				error.printStackTrace();
				publishProgress(getString(R.string.camera_snapshot_error));
				return null;
			}
			try {
				// The stream is decoded straight into a Bitmap; a null result means the data could
				// not be decoded and gives the error toast.
				HttpURLConnection connection = (HttpURLConnection) myImageURL.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				if (myBitmap != null) {
					String path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name);
					File fileDir = new File(path);
					// mkdir's result is ignored. An existing folder is fine, and one that cannot
					// be made surfaces as an IOException when the file is opened.
					fileDir.mkdir();
					// Name is the cleaned camera name followed by the current time in
					// milliseconds, so repeated snapshots get distinct files.
					File file = new File(fileDir, getValidCameraName() + new Date().getTime() + ".jpg");
					OutputStream fOut = new FileOutputStream(file);
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					publishProgress(getString(R.string.camera_snapshot_stored));
					MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
				} else {
					publishProgress(getString(R.string.camera_snapshot_error));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On IOException, the storage state decides the message: mounted media points to a
				// network or other failure, anything else to the storage card.
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					// Any other reason that could produce the failure (internet connection, etc)
					publishProgress(getString(R.string.camera_snapshot_error));
				} else {
					// SD card not mounted
					publishProgress(getString(R.string.camera_snapshot_sd_error));
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			try {
				Toast.makeText(MjpegCameraViewer.this, values[0], Toast.LENGTH_LONG).show();
			} catch (WindowManager.BadTokenException bte) {
				Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void param) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Do nothing
				Log.e(LOG_TAG, "SnapshotTask", e);
			}
			super.onPostExecute(param);
		}
	}

	/**
	 * With no argument, it tries the stored credentials. With one argument, it retries with a
	 * password typed in askForCameraPassword. Success starts the video on a separate thread, while
	 * failures reach the UI through handler messages.
	 */
	private class StartupTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String pwd = null;
			boolean first = true;
			if (params.length > 0) {
				pwd = params[0];
				first = false;
			}
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
					return false;
				}
			}
			// A password that worked is stored in the Camera object, the shared connection and the
			// database, so later requests and launches use it.
			if (initialState(mCamConn, first, pwd)) {
				if (pwd != null) {
					mCamera.setPwd(pwd);
					mCamConn.setPwd(pwd);
					ContentValues cv = new ContentValues();
					cv.put("pwd", pwd);
					mApplication.getDbHelper().update(mCamera, cv);
				}
				return true;
			}
			return false;
		}

		/**
		 * Sets mActionState to 100 and WAIT so a 200 reply makes responseManager parse the flip
		 * state and release the gate. A 401 posts message 10, which opens the camera password
		 * dialog; another wrong password does the same, until the user cancels.
		 */
		private boolean initialState(CameraConnection conn, boolean firstTime, String pwd) {
			boolean result = false;
			mActionState = 100;
			state = WAIT;

			HttpResponse rp;
			if (firstTime) {
				rp = conn.getCameraParamsCGI();
				if (rp == null) {
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
					state = RELEASE;
				} else {
					int status = rp.getStatusLine().getStatusCode();
					if (status == 200) {
						responseManager(rp);
						result = true;
					} else if (status == 401) {
						try {
							EntityUtils.toString(rp.getEntity());
						} catch (IOException e) {
							// No action
						}
						mInHandler.sendEmptyMessage(10);
						state = RELEASE;
					} else {
						mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
						try {
							EntityUtils.toString(rp.getEntity());
						} catch (IOException e) {}
						state = RELEASE;
					}
				}
			} else if (!firstTime && pwd != null) {
				DefaultCameraConnection defaultConn = new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
				String addr = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera);
				rp = null;
				if (addr != null) {
					rp = defaultConn.getCameraParamsCGI(addr, mCamera.getPort());
				}
				if (rp == null) {
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
					state = RELEASE;
				} else {
					if (rp.getStatusLine().getStatusCode() == 200) {
						responseManager(rp);
						result = true;
					} else if (rp.getStatusLine().getStatusCode() == 401) {
						try {
							EntityUtils.toString(rp.getEntity());
						} catch (IOException e) {
							// No action
						}
						mInHandler.sendEmptyMessage(10);
						state = RELEASE;
					} else {
						try {
							EntityUtils.toString(rp.getEntity());
						} catch (IOException e) {
						}
						state = RELEASE;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean connect) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Do nothing
				Log.e(LOG_TAG, "StartupTask", e);
			}
			// connect is false after any failure, and then no stream is started. Exceptions inside
			// the stream thread are only printed, so a stream that fails there shows no dialog.
			if (connect) {
				// Arranca la reproduccion del video en un hilo aparte.
				try {
					new Thread() {
						public void run() {
							try {
								String url = DefaultCameraConnection.getVideoStreamUrl(mApplication.getConnection(), mCamera);
								mv.setSource(MjpegInputStream.read(url));
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
				}
			}
			super.onPostExecute(connect);
		}
	}


	/**
	 * Sends the built OPKT message to the module. OPOK leads to message 20, which toggles the
	 * alarm, and OPER to message 19, which asks again with the wrong-password title. No reply or
	 * any other code shows a dialog and sends nothing further.
	 */
	private class CheckSecurityPass extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this);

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
			Integer what = null;
			String msgString = params[0];
			// Under 11 characters means fewer than four digits, so it is treated as wrong without
			// contacting the module.
			if (msgString.length() < 11) {
				what = 19;
			} else {
				String resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);
				if (resp == null) {
					publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				} else {
					Constants.ServerRespCode src = DirectMessage.getRespCode(resp);
					switch (src) {
					case OPOK:
						what = 20;
						break;
					case OPER:
						what = 19;
						break;
					default:
						publishProgress(DIALOG_COMMAND_ERROR);
						break;
					}
				}
			}
			return what;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer what) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}
	}

	/**
	 * mmIsControlThread selects cameraControlCGI with the 0 to 3 orientation command, or else
	 * decoderControlCGI with the current mActionState. On 200, responseManager releases the gate.
	 * For control commands, the flags are then set again from the command that was sent, so they
	 * match the camera even if the earlier optimistic toggle differed.
	 */
	private class SenderThread extends Thread {

		private int mmCommand = 0;
		private boolean mmIsControlThread = false;

		public SenderThread(int command, boolean isControlThread) {
			mmCommand = command;
			mmIsControlThread = isControlThread;
		}

		@Override
		public void run() {
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
					state = RELEASE;
					return;
				}
			}
			HttpResponse rp;

			if (mmIsControlThread) {
				rp = mCamConn.cameraControlCGI(5, mmCommand);
			} else {
				rp = mCamConn.decoderControlCGI(mActionState);
			}
			if (rp == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
				state = RELEASE;
			} else {
				if (rp.getStatusLine().getStatusCode() == 200) {
					responseManager(rp);
					if (mmIsControlThread) {
						switch (mmCommand) {
						case 0:
							mFlipped = false;
							mMirrored = false;
							break;
						case 1:
							mFlipped = true;
							mMirrored = false;
							break;
						case 2:
							mFlipped = false;
							mMirrored = true;
							break;
						case 3:
							mFlipped = true;
							mMirrored = true;
							break;
						default:
							mFlipped = false;
							mMirrored = false;
							break;
						}
					}
				} else {
					// Non-200 replies show the camera error, drain the body and release the gate.
					mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
					try {
						EntityUtils.toString(rp.getEntity());
					} catch (IOException e) {
						// No action
					}
					state = RELEASE;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. For what=0, msg.obj is either a dialog id or a camera name. A name
	 * makes the Integer cast throw ClassCastException, which leads to a one-off dialog titled with
	 * that name and a message chosen by arg1; other arg1 values leave the dialog with only its OK
	 * button.
	 */
	private void handleMessage( Message msg ) {
		switch (msg.what) {
		case 10:
			// Pedir la contraseña de la camara
			askForCameraPassword();
			break;
		case 20:
			// Cambiar el estado de la alarma
			toggleState();
			break;
		case 13:
			// Refrescar el boton de la alarma
			doStatusUpdate();
			break;
		case 19:
			// Pedir de nuevo la contraseña de seguridad
			askForSecurityPassword(false);
			break;
		case 0:
			// Mostrar un dialogo de error
			try {
				showDialog((Integer) msg.obj);
			} catch (ClassCastException cce) {
				// It is identifing a camera
				String cameraName = (String) msg.obj;
				if (cameraName != null) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MjpegCameraViewer.this);
					dialog.setPositiveButton(getString(R.string.ok_alertbox), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// No action needed
						}
					});
					switch (msg.arg1) {
					case DIALOG_NO_CONNECTION_WITH_CAMERA:
						dialog.setTitle(cameraName);
						dialog.setMessage(R.string.impossible_conn_camera_msg);
						break;
					case DIALOG_CAMERA_ERROR:
						dialog.setTitle(cameraName);
						dialog.setMessage(R.string.camera_conn_error_msg);
						break;
					}
					try {
						dialog.show();
					} catch (WindowManager.BadTokenException e) {
						// Do nothing
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; messages that arrive after the activity is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<MjpegCameraViewer> mActivity; 

		IncomingHandler(MjpegCameraViewer activity) {
			mActivity = new WeakReference<MjpegCameraViewer>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MjpegCameraViewer activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Any non-null reply counts as reachable, whatever its status code. The body is drained, and a
	 * connection that cannot be created reports false.
	 */
	@Override
	public boolean isReachable() {
		boolean result = false;
		if (checkerConnection == null) {
			try {
				checkerConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
			} catch (UnknownHostException e) {
				return result;
			}
		}
		HttpResponse rp = checkerConnection.getCameraParamsCGI();
		if (rp != null) {
			try {
				EntityUtils.toString(rp.getEntity());
			} catch (IOException ignored) {}
			result = true;
		}
		return result;
	}

	/**
	 * Handle the button commands.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		// Snapshot and alarm toggle ignore the WAIT gate. Flip, mirror and IR need RELEASE and
		// silently return otherwise. The alarm asks for the security password first when the
		// database requires it; otherwise it toggles at once. Flip and mirror derive their command
		// the same way as the options menu.
		public void onClick(View v) {

			int command = 0;//Los comandos de control son 0 a 3; el estado contiene lo demás.
			boolean isControlCommand = false;

			switch (v.getId()) {
			case R.id.b_cv_snap_right:
				new SnapshotTask().execute();
				return;
			case R.id.b_cv_flip:
				if (state == RELEASE) {
					isControlCommand = true;
					mActionState = 101;

					// Define buttons' commands
					if (mFlipped) {
						if (mMirrored) {
							// flip+mirror->mirror
							command = 2;
							mFlipped = false;
						} else {
							// flip->none
							command = 0;
							mFlipped = false;
						}
					} else {
						if (mMirrored) {
							// mirror->flip+mirror
							command = 3;
							mFlipped = true;
						} else {
							// none->flip
							command = 1;
							mFlipped = true;
						}
					}
				} else {
					return;
				}
				break;
			case R.id.b_cv_mirror:
				if (state == RELEASE) {
					isControlCommand = true;
					mActionState = 101;

					// Define buttons' commands
					if (mFlipped) {
						if (mMirrored) {
							// flip+mirror->flip
							command = 1;
							mMirrored = false;
						} else {
							// flip->flip+mirror
							command = 3;
							mMirrored = true;
						}
					} else {
						if (mMirrored) {
							// mirror->none
							command = 0;
							mMirrored = false;
						} else {
							// none->mirror
							command = 2;
							mMirrored = true;
						}
					}
				} else {
					return;
				}
				break;

			case R.id.b_cv_activate_alarm:
				boolean mFalsePassword = mApplication.getDbHelper().requestPasswdInSecurityActivation();
				if (mFalsePassword) {
					askForSecurityPassword(true);
				} else {
					toggleState();
				}
				return;
			case R.id.b_cv_ir_on:
				if (state == RELEASE) {
					mActionState = 95;
				} else {
					return;
				}
				break;
			case R.id.b_cv_ir_off:
				if (state == RELEASE) {
					mActionState = 94;
				} else {
					return;
				}
				break;
			default:
				return;
			}
			// Flip and mirror set 101 and IR sets 95 or 94, so reaching here always starts a
			// SenderThread.
			if (mActionState != -1) {
				state = WAIT;
				new SenderThread(command, isControlCommand).start();
			}
		}
	};

	/**
	 * Listener for the direction buttons. When press a button, send the corresponding command to the camera. Send the direction STOP when release
	 * a button.
	 */
	private View.OnTouchListener mMovementListener = new View.OnTouchListener() {
		// ACTION_DOWN picks a direction code for the first press, and a press matching the
		// previous code is not sent again. ACTION_UP sets 5. If the press is still being sent, the
		// running thread picks up that value; otherwise a new thread sends it. A thread starts
		// only for a non-negative code, with noLaunch false and GlobalVars.movementReleased set.
		// Returning true consumes the touch, so the buttons get no click events.
		public boolean onTouch(View v, MotionEvent event) {
			
			//Si el dedo ya está pulsado en la pantalla, no se lanzan nuevas peticiones al Thread.
			if(event.getAction()== MotionEvent.ACTION_DOWN){
				if(!movementButtonPressed){
					
					movementButtonPressed = true;
					
					noLaunch = false;
					switch (v.getId()) {
						//Direcciones
						case R.id.b_cv_top_left: mActionState = 91; break;
						case R.id.b_cv_top: mActionState = 0; break;
						case R.id.b_cv_top_right: mActionState = 90; break;
						case R.id.b_cv_left: mActionState = 6; break;
						case R.id.b_cv_right: mActionState = 4; break;
						case R.id.b_cv_bottom_left: mActionState = 93; break;
						case R.id.b_cv_bottom: mActionState = 2; break;
						case R.id.b_cv_bottom_right: mActionState = 92; break;
						//En el caso que no pulsemos una posicion, el valor sera STOP
						default: mActionState = 1; break;
					}
					
					// Comprueba si es el mismo que el anterior.
					if(mActionState == mPreviousActionState){
						noLaunch = true;
					}else{
						noLaunch = false;
					}
					mPreviousActionState = mActionState;
					
				}else{
					//Si el dedo esta pulsado
					noLaunch = true;
				}
				
				//Soltamos el dedo de la Pantalla
			}else if (event.getAction()== MotionEvent.ACTION_UP){
				
				// mActionState equal to mPreviousActionState means a movement thread has not
				// finished, because it resets both when done; so only the value changes here.
				if(mActionState == mPreviousActionState){
					noLaunch = true;
					mActionState = 5; // su movimiento aun no ha vuelto: el hilo manda el STOP al acabar
				}else{
					//State = RELEASED. Activamos el boton STOP solo si no se ha liberado anteriormente
					mActionState = 5;
					mPreviousActionState = 5;
					noLaunch = false;
				}
			}
			
			//Nos Aseguramos de que la llamada Thread solo se ejecute una vez.
			if(mActionState>=0 && !noLaunch && GlobalVars.movementReleased ){
				//Creamos el Thread para que envie los datos.
							

				Thread movement = new Thread(){
					public void run(){
						if (mCamConn == null) {
							try {
								mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
							} catch (UnknownHostException e) {
								mInHandler.obtainMessage(0,DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
								return;
							}
						}
						
						//Lanzamos el Comando a la camara
						mPreviousActionState = mActionState;
						// Each send is followed by a check for a value changed meanwhile. For
						// example, pressing top sends 0; if the finger lifts during that request,
						// mActionState becomes 5, the loop sends 5, and a 200 reply with 5 clears
						// movementButtonPressed.
						HttpResponse rp = mCamConn.decoderControlCGI(mActionState);
						while(mActionState != mPreviousActionState){ // soltado mientras se enviaba
							mPreviousActionState = mActionState;
							rp = mCamConn.decoderControlCGI(mActionState);
						}
						if(rp != null){		
							if(rp.getStatusLine().getStatusCode()==200){
								if(mActionState == 5){
									//Estado del Boton, movimiento liberado
									movementButtonPressed = false;
								}
							}
						}
						
						// Resetting to -1 and -2 lets the next ACTION_DOWN start fresh and marks
						// the thread as finished for the ACTION_UP check.
						mActionState = -1;
						mPreviousActionState = -2;
					}
				};
				//Iniciamos del Thread de envio al decoder de la información.
				movement.start();
			}
			
			return true;
		}

	};

	/**
	 * Sends the preset and patrol codes 25 to 29 on a new thread while the gate is RELEASE.
	 * responseManager takes its default branch for these codes, clears the action and releases the
	 * gate.
	 */
	private View.OnClickListener mCommandListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (state == RELEASE) {
				switch (v.getId()) {
				//Mover camara a la posición inicial
				case R.id.b_cv_center_round: mActionState = 25; break;
				//Mover multiples veces de arriba abajo, hasta recibir la parada
				case R.id.b_cv_vertical_patrol: mActionState = 26; break;
				//Parar la patrulla vertical
				case R.id.b_cv_vert_stop: mActionState = 27; break;
				//Mover multiples veces de izda a dcha, hasta recibir la parada
				case R.id.b_cv_horizontal_patrol: mActionState = 28; break;
				//Parar la patrulla horizontal
				case R.id.b_cv_horiz_stop: mActionState = 29; break;
				//Ninguna acción
				default: mActionState = -1; break;
				}
				state = WAIT;
				if (mActionState == -1) {
					return;
				} else {
					//Crea un nuevo Thread para mandar el comando al decoder.
					new Thread(){
						public void run(){
							if (mCamConn == null) {
								try {
									mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
								} catch (UnknownHostException e) {
									mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
									state = RELEASE;
									return;
								}
							}
							HttpResponse rp = mCamConn.decoderControlCGI(mActionState);
							if (rp == null) {
								mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
								state = RELEASE;
							} else if (rp.getStatusLine().getStatusCode() == 200) {
								responseManager(rp);
							} else {
								mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
								try {
									EntityUtils.toString(rp.getEntity());
								} catch (IOException e) {
									// No action
								}
								state = RELEASE;
							}
						}
					}.start();
				}
			}
		}
	};
}
