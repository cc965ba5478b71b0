/*
 * Shows the configuration tab for either scenes or sensors, chosen by the integer "ModuleType"
 * extra; without that extra the activity finishes at once. After binding views and labels, it
 * reads flags from the local "General" table and, when the flag for this module type is non-zero,
 * covers the menu with a password dialog that the handler reopens after every mismatch. The add,
 * edit and delete buttons start list activities and pass them the same module type. The scene
 * association button runs a background request whose outcome reaches the main thread through
 * IncomingHandler and handleMessage. All error dialogs come from one builder, mAlertBox, whose
 * title and message are set just before it is shown.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvanix.farhodomotica.camera.AlertConfiguration;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class SecTabBarConfigureMenu extends Activity{

	private static final String LOG_TAG = "SecTabBarConfigureMenu";

	private LinearLayout mLLfullScreen;
	private ImageView mIVicon;
	private Button mBadd, mBdel, mBedit, mBassocScenes, mBeditalerts;
	private NexhoApplication mApplication = null; //Puntero a la aplicación
	/**
	 * Created in onCreate on the main thread, so messages posted from dialog listeners and from
	 * AssocAsyncTask's worker thread are all handled on the main thread.
	 */
	private IncomingHandler mInHandler;
	//AlertDialog que se mostrará cuando se produzca algún error al recibir la respuesta
	private AlertDialog.Builder mAlertBox;
	/**
	 * Holds -1 when the extra is missing; Constants.ESCENAS_CODE selects scenes, and every other
	 * value takes the sensor branches.
	 */
	private int mModuleType;

	/**
	 * Filled only when a password is required; if the read fails it stays null, no typed text
	 * equals null, and the dialog keeps reopening.
	 */
	private String mConfigPwd;

	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_tabbar_config_menu); //Definimos la vista

		mApplication = (NexhoApplication) getApplication(); //Obtenemos el puntero a la aplicación
		mInHandler = new IncomingHandler(this);

		//Definimos el cuadro de diálogo que mostrará los errores
		createAlertBox();

		Intent i = getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		// Finishing here skips view binding, so no method below runs with unbound buttons.
		if(mModuleType == -1){
			finish();
		}
		else {
			mLLfullScreen = (LinearLayout) findViewById(R.id.ll_sec_tabar_conf);
			mIVicon = (ImageView) findViewById(R.id.iv_second_tabbar_config_icon);
			mBadd = (Button) findViewById(R.id.b_second_tabbar_config_add);
			mBedit = (Button) findViewById(R.id.b_secod_tabbar_config_edit);
			mBdel = (Button) findViewById(R.id.b_second_tabbar_config_rmv);
			mBassocScenes = (Button) findViewById(R.id.b_second_tabbar_config_assoc);
			mBeditalerts = (Button) findViewById(R.id.b_second_tabbar_edit_alerts);

			// Must follow the findViewById calls because it writes into those views;
			// requestPassword can show its dialog before the listeners are attached.
			setIconAndTexts();
			requestPassword();
			setButtonsActions();
		}		
	}

	/*
	 * Muestra un diálogo para pedir la contraseña de configuración
	 * @param firstTry Indica si es el primer intento o si la contraseña anterior era incorrecta
	 */
	AlertDialog.Builder mPasswordDialog;

	/**
	 * Builds a new builder on each call, so the title reflects this attempt: the prompt when
	 * firstTry is true, the wrong-password title otherwise.
	 */
	private void askForConfigPassword(boolean firstTry){
		final EditText editText = new EditText(this);
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordDialog = new AlertDialog.Builder(this);

		//El usuario no podrá cancelar el diálogo haciendo click fuera de él.
		mPasswordDialog.setCancelable(false);

		if (firstTry)
			mPasswordDialog.setTitle(R.string.config_pwd);
		else
			mPasswordDialog.setTitle(R.string.wrong_pwd);

		mPasswordDialog.setView(editText);

		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Cancelling hides the whole layout and every button, and nothing in this class
				// makes them visible again.
				mLLfullScreen.setVisibility(View.GONE);
				mBadd.setVisibility(View.GONE);
				mBdel.setVisibility(View.GONE);
				mBedit.setVisibility(View.GONE);
				mBassocScenes.setVisibility(View.GONE);
				mBeditalerts.setVisibility(View.GONE);
			}
		});

		mPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String pwd = editText.getText().toString();

				// A match just lets the dialog close and leaves the menu usable; a mismatch posts
				// SHOW_AGAIN, which makes handleMessage call askForConfigPassword(false).
				if(!pwd.equals(mConfigPwd))
					mInHandler.sendEmptyMessage(Constants.SHOW_AGAIN);
			}

		});
		mPasswordDialog.show();
	}

	/**
	 * The OK listener is empty, so the button only closes the dialog; the builder is reused, so
	 * each show uses the title and message set last.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});		
	}

	/**
	 * Returns the first row's instalationPassword, or null when the table is empty or the query
	 * throws; the cursor is closed in every case.
	 */
	private String getConfPwd(){
		Cursor c = null;
		String ret = null;
		try{
			String col[] = {"instalationPassword"};
			c = mApplication.getDb().query("General", col, null, null, null, null, null);

			if(c.moveToFirst()){
				ret = c.getString(0);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			ret = null;
		}
		finally{
			if(c!=null && !c.isClosed())c.close();
		}

		return ret;
	}

	/**
	 * The flag column depends on the module type; a zero flag or an empty table leaves the menu
	 * open without a prompt, while an exception finishes the activity.
	 */
	private void requestPassword(){
		Cursor c = null;
		try{
			if (mModuleType == Constants.ESCENAS_CODE)
				c = mApplication.getDb().query("General", new String[]{"requestPasswdInSceneConf"}, null, null, null, null, null);
			else
				c = mApplication.getDb().query("General", new String[]{"requestPasswdInSensorConf"}, null, null, null, null, null);

			if(c!=null && c.moveToFirst()){
				if(c.getInt(0)!=0){
					//Si se requiere contraseña, se solicita al usuario
					mConfigPwd = this.getConfPwd();
					askForConfigPassword(true);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			finish();
		}
		finally{
			if( c!= null && !c.isClosed() ) c.close();
		}
	}

	/**
	 * Every listener forwards mModuleType so the launched list knows whether it handles scenes or
	 * sensors.
	 */
	private void setButtonsActions() {	  
		mBadd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				if (mModuleType == Constants.ESCENAS_CODE)
					i = new Intent(SecTabBarConfigureMenu.this,SceneSelectionList.class);
				else
					i = new Intent(SecTabBarConfigureMenu.this,SensorSelectionList.class);

				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		mBedit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				// For scenes, edit and delete open the same list; EditionFlag is true here and
				// false for delete.
				if (mModuleType == Constants.ESCENAS_CODE) {
					i = new Intent(SecTabBarConfigureMenu.this,SceneEditSelectionList.class);
					i.putExtra("EditionFlag", true);
				}
				else
					i = new Intent(SecTabBarConfigureMenu.this,SensorEditSelectionList.class);

				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		mBdel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				if (mModuleType == Constants.ESCENAS_CODE) {
					i = new Intent(SecTabBarConfigureMenu.this,SceneEditSelectionList.class);
					i.putExtra("EditionFlag", false);
				}
				else
					i = new Intent(SecTabBarConfigureMenu.this,SensorDeleteSelectionList.class);

				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		mBassocScenes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Obtenemos las escenas asociadas mediante un AsyncTask
				new AssocAsyncTask().execute();
			}
		});
		
		// Reachable only for sensors, because setIconAndTexts hides this button for scenes.
		mBeditalerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SecTabBarConfigureMenu.this,AlertConfiguration.class));
			}
		});
	}

	private void setIconAndTexts(){
		// Only scenes have their own case; any other module type gets the sensor icon and labels
		// and loses the scene association button.
		switch(mModuleType) {
		case Constants.ESCENAS_CODE: //Scenes
			mIVicon.setImageResource(R.drawable.img_escena);
			mBadd.setText(R.string.add_scene);
			mBedit.setText(R.string.edit_scene);
			mBdel.setText(R.string.delete_scene);

			mBeditalerts.setVisibility(View.GONE);
			break;

		default: //Sensors
			mIVicon.setImageResource(R.drawable.img_configuracion);
			mBadd.setText(R.string.add_sensor);
			mBedit.setText(R.string.edit_sensor);
			mBdel.setText(R.string.delete_sensor);

			mBassocScenes.setVisibility(View.GONE);
		}
	}

	//AsyncTask que conecta con el servidor
	private class AssocAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Built when the task object is created in the click listener on the main thread, before
		 * execute runs.
		 */
		private ProgressDialog dialog = new ProgressDialog(SecTabBarConfigureMenu.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			// Not cancelable, so the user waits until a response arrives or the retries and
			// timeout run out.
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
			protected Integer doInBackground(Void... params) {
			String msg = "OPZA203" + "," + Integer.toString(0) + "," + Integer.toString(0) + "," + Integer.toString(1) + "/";
			Integer what = null;
			// Blocking call that runs off the main thread; a null result means no response and
			// becomes IMP_CONNECT, which handleMessage shows with the connection error texts.
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_45);

			if (resp == null) {
				//Error de conexión
				what = Constants.IMP_CONNECT;
			}			
			else {
				// On OK_PARAM the response goes straight to the handler as message 20 and what
				// stays null. The other codes set the shared builder's texts here and return
				// SHOW_ALERTBOX, so the dialog is shown on the main thread.
				switch (DirectMessage.getRespCode(resp)) {

				case OK_PARAM:
					//Creamos un mensaje que enviaremos al Handler con la respuesta
					Message m = new Message();
					m.obj = resp;
					m.what = 20;
					mInHandler.sendMessage(m);
					break;

				case OPER:
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);
					what = Constants.SHOW_ALERTBOX;
					break;

				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					what = Constants.SHOW_ALERTBOX;
					break;
				}
			}
			return what;
		}

		@Override
		protected void onPostExecute(Integer what) {
			// Catches the IllegalArgumentException that dismiss can throw when the dialog's window
			// is no longer attached.
			try {if (dialog.isShowing()) dialog.dismiss();} 
			catch (IllegalArgumentException e) {}
			// Null only in the OK_PARAM case, where message 20 was already posted, so no second
			// message is sent.
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}


	}

	/**
	 * Static and holding only a weak reference, so pending messages do not keep a destroyed
	 * activity reachable; messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<SecTabBarConfigureMenu> mActivity; 

		IncomingHandler(SecTabBarConfigureMenu activity) {
			mActivity = new WeakReference<SecTabBarConfigureMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SecTabBarConfigureMenu activity = mActivity.get();

			if (activity != null) {
				activity.handleMessage(msg);
			}
		}

	};

	/*
	 * Manejador de mensajes
	 */
	private void handleMessage(Message msg) {
		// Showing a dialog after the activity's window is gone raises BadTokenException; it is
		// logged instead of stopping the app.
		try {
			Intent i = null;
			switch (msg.what) {
			case Constants.SHOW_ALERTBOX: //Error OPE o que no sea de conexión
				mAlertBox.show();
				break;

			case Constants.IMP_CONNECT: //Error de conexión
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mAlertBox.show();
				break;

			case Constants.SHOW_AGAIN:
				askForConfigPassword(false);
				break;

			// Sent from doInBackground with the raw server response in obj, which is passed on as
			// the AssocResp extra.
			case 20: //Mostramos las escenas asociadas
				if (mModuleType == Constants.ESCENAS_CODE) {
					i = new Intent(this, SceneAssociation.class);
					i.putExtra("AssocResp", (String) msg.obj);
				}
				startActivity(i);
				break;

			default:
				break;
			}
		}
		catch(WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "Imposible mostrar el diálogo", e);
		}

	};
}
