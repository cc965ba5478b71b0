package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 * FarhoDomotica
 * 
 * SceneSelectionList.java
 * 
 * Este activity muestra los tipos de escena que se pueden elegir para
 * configurar una nueva escena.
 * 
 * Cuando se seleciona una opcion se lanza la actividad para hacer la configuracion de los
 * modulos para la escena que se a seleccionado.
 * 	
 */

public class SceneSelectionList extends ListActivity {

	private final static String LOG_TAG = "SceneSelectionList";// TAG PARA EL DEBUGUER
	
	private NexhoApplication mApplication = null;//OBJETO APLICACION
	
	private ArrayList<ItemHolder> mOptions = null;//ARRAY LIST DE LOS ELEMENTOS DEL MENU PRINCIPAL
	private IconListViewAdapter mAdapter; //ADAPTADOR PARA MOSTRAR EL MENU
	private AlertDialog.Builder mAlertBox;//ALERT DIALOG 
	private AlertDialog.Builder mNumericPasswordDialog;//ALERT DIALOG
	
	//Variables para saber la ultima posicion
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;
	//-----------------
	
	//Header de la lista
	private TextView mTVheader;
	
	private int mSensorSelectedType;//TIPO DE SENSOR QUE SE HA PINCHADO
	
	private IncomingHandler mInHandler;//HANDLER PARA LOS MENSAJES
	/*
	 *	Constantes y nombre de tablas en la BD  
	 */	
	private static final String BD_TABLE_GENERAL = "General";
	private static final String BD_TABLE_SCENES = "Scene";
	//----------------------------------------
	
	//	Metodo principal CREATE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//Indicamos que usamos titulo custom
		setContentView(R.layout.list_simple_menu_with_header);
		
		mApplication = (NexhoApplication)getApplication();//Obtenemos el objeto de la aplicacion
		mInHandler = new IncomingHandler(this);//Manejador de mensajes
		
		//get the custom view for the title
		Window window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		//Titulo de la ventana
		TextView tv = (TextView)findViewById(R.id.textTitle);
		tv.setText(R.string.scenes_title);
		//--------------------------
		
		createAlertBox();//CREAMOS EL MENU PARA LOS ALERTDIALOG
		
		mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);//Inicializamos el header
		mTVheader.setText(R.string.select_scene_type);//Texto del header
		
		//Creamos el adaptador para el Array Liste de los elementos
		mOptions = new ArrayList<ItemHolder>();
		mAdapter = new IconListViewAdapter(this, R.layout.main_row,
				mOptions);

		setListAdapter(mAdapter);
		
		initOptions();//Seleccionamos que tipos de escena podemos configurar.
	}
	//--------------------------------------------------------------------------------
	
	
	//Restauramos la ultima posicion
	@Override
	protected void onResume() {
		// This restores the scroll position saved in onPause. It runs before super.onResume.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
	}
	//------------------------------------------
	
	//Al pausar la actividad guardamos la ultima posicion
	@Override
	protected void onPause() {
		mCurrentPosition = getListView().getFirstVisiblePosition();
		// The first row's top offset keeps a partly scrolled row in place. With no visible rows it
		// is 0.
		mTopOffset = (getListView().getChildAt(0) != null) ? getListView()
				.getChildAt(0).getTop() : 0;
		super.onPause();
	}
	//-----------------------------------------------------
	//Cuando vuelve el intent al que se a acedido
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Si salimos porque hemos elegio salir de la aplicacion entonces salimos
		if (resultCode == RESULT_OK && requestCode == 1) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//Cuando se selecciona una opcion
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The type is kept in a field because the password check finishes later. PASS_OK reads it
		// when it launches the configuration screen.
		mSensorSelectedType = ((ItemHolder)l.getItemAtPosition(position)).getSensorType();
		
		switch (mSensorSelectedType){
		// General scenes (type 0) never ask for the password.
		case 0:
			//LLamamos del intent para la configuracion de los elementos actuadores
			Intent i = new Intent(this, SceneItemsConfigurationMenu.class);
			i.putExtra("ModuleType", mSensorSelectedType);
			if (i != null) {
				this.startActivityForResult(i, 1);
			}
			break;
		default:
			//-- Si hay que pedir clave para entrar a los sensores
			
			if (requestPassword()) {
				this.askForSecurityPassword(true);
			} else {
				//Return true
				mInHandler.sendEmptyMessage(Constants.PASS_OK);
			}
			
			//---------------------------------------------------
			break;
		}
	}
	//-----------------------------------------------------
	
	// Preguntamos al usuario por la clave	
	private void askForSecurityPassword(boolean standarTitleDialog){
		
		// Creamos la entrada de texto pra el password de seguridad
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Only digits can be typed, so the command carries nothing but digits and commas.
		editText.setKeyListener(new DigitsKeyListener());
		//--------------------------
		
		mNumericPasswordDialog = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with Back. Only OK sends the password, and Cancel just
		// closes it.
		mNumericPasswordDialog.setCancelable(false);
		
		//TITLE 
		if (standarTitleDialog) {
			mNumericPasswordDialog.setTitle(R.string.security_pwd);
		} else {
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
		}
		//-------------------------------
		mNumericPasswordDialog.setView(editText);//Metemos el campo de texto
		
		//Boton de Cancel
		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            
			        	
			        }
				});
		//------------------------
		
		//Boton de OK
		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							//Cogemos el texto del EditText
							String userPass = editText.getText().toString();
							char[] pass = userPass.toCharArray();
							
							// A password of "1234" becomes "OPKT1,2,3,4/". The first digit takes
							// no leading comma.
							String msg = "OPKT";
							int numVals = pass.length;
							
							//Lo pasamos a formato OPKTc,c,c,c,../ donde c es cada caracter de la clave
							for (int i = 0; i < numVals; i++) {
								if (i != 0) {
									msg += "," + pass[i];
								} else {
									msg += pass[0];
								}
							}

							msg += "/";
							Message message = new Message();
							message.obj = msg;
							CheckSecPwdAsyncTask pwd = new CheckSecPwdAsyncTask();
							pwd.execute(message);//Comprobamos el password
									
						}
					});
		//-------------------------------------------

		mNumericPasswordDialog.show();//Mostramos el dialog
			
		return;
	}
		
	// Creamos el altertDialog
	private void createAlertBox() {

		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {



					}
				});
	}
	//--------------------------------------------------
	
	//	Inicializa el array con los tipos de escena que aun se pueden crear
	private void initOptions() {
		
		// This is a new list, not the one the adapter holds. Rows reach the adapter only through
		// mAdapter.add below.
		mOptions = new ArrayList<ItemHolder>();
		
		// Options are added in this order, and that is the order they appear on screen. Each one
		// is left out once a scene of its type exists.
		try {
			if (! this.sceneAlreadyExists(0)){
				//------------------ Generic Options
				ItemHolder ih1 = new ItemHolder();
				ih1.setItemName(this.getString(R.string.general));
				ih1.setSensorType(0);
				mOptions.add(ih1);				
			} 
			//------------------
			
			//--------------------- Tipos de Sensores
			if (! this.sceneAlreadyExists(Constants.PRESENCIA_CODE)){
				ItemHolder ih2 = new ItemHolder();
				ih2.setItemName(this.getString(R.string.sensor_presence));
				ih2.setSensorType(Constants.PRESENCIA_CODE);
				mOptions.add(ih2);
			} 
			if (! this.sceneAlreadyExists(Constants.INUNDACION_CODE)){
				ItemHolder ih2 = new ItemHolder();
				ih2.setItemName(this.getString(R.string.sensor_flooding));
				ih2.setSensorType(Constants.INUNDACION_CODE);
				mOptions.add(ih2);
			} 
			if (! this.sceneAlreadyExists(Constants.INCENDIO_CODE)){
				ItemHolder ih3 = new ItemHolder();
				ih3.setItemName(this.getString(R.string.sensor_fire));
				ih3.setSensorType(Constants.INCENDIO_CODE);
				mOptions.add(ih3);
			} 
			if (! this.sceneAlreadyExists(Constants.GAS_CODE)){
				ItemHolder ih4 = new ItemHolder();
				ih4.setItemName(this.getString(R.string.sensor_gas));
				ih4.setSensorType(Constants.GAS_CODE);
				mOptions.add(ih4);
			} 
			if (! this.sceneAlreadyExists(Constants.GENERIC1)){
				ItemHolder ih5 = new ItemHolder();
				ih5.setItemName(this.getString(R.string.sensor_generec1));
				ih5.setSensorType(Constants.GENERIC1);
				mOptions.add(ih5);
			} 
			if (! this.sceneAlreadyExists(Constants.GENERIC2)){
				ItemHolder ih6 = new ItemHolder();
				ih6.setItemName(this.getString(R.string.sensor_generec2));
				ih6.setSensorType(Constants.GENERIC2);
				mOptions.add(ih6);
			} 
			if (! this.sceneAlreadyExists(Constants.GENERIC3)){
				ItemHolder ih7 = new ItemHolder();
				ih7.setItemName(this.getString(R.string.sensor_generec3));
				ih7.setSensorType(Constants.GENERIC3);
				mOptions.add(ih7);
			} 
			if (! this.sceneAlreadyExists(Constants.GENERIC4)){
				ItemHolder ih8 = new ItemHolder();
				ih8.setItemName(this.getString(R.string.sensor_generec4));
				ih8.setSensorType(Constants.GENERIC4);
				mOptions.add(ih8);
			} 
			if (! this.sceneAlreadyExists(Constants.GENERIC5)){
				ItemHolder ih9 = new ItemHolder();
				ih9.setItemName(this.getString(R.string.sensor_generec5));
				ih9.setSensorType(Constants.GENERIC5);
				mOptions.add(ih9);
			} 
			if (! this.sceneAlreadyExists(Constants.GENERIC6)){
				ItemHolder ih10 = new ItemHolder();
				ih10.setItemName(this.getString(R.string.sensor_generec6));
				ih10.setSensorType(Constants.GENERIC6);
				mOptions.add(ih10);
			} 
			//--------------------
			
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
			return;
		}
			
		if ((mOptions != null) && (mOptions.size() > 0)){
			
			for (int i = 0; i < mOptions.size(); i++){
				mAdapter.add(mOptions.get(i));
			}	
		}	
		mAdapter.notifyDataSetChanged();	
	}
	
	private boolean requestPassword() {
		String table = BD_TABLE_GENERAL;
		String[] column = { "requestPasswdInSensorConf" };
		Cursor c = null;

		// This defaults to true: an empty General table or a failed query still asks for the
		// password. Only a stored 0 in the first row skips it.
		boolean isRequested = true;
		
		try {
			c = mApplication.getDb().query(table, column, null, null, null, null, null);
			
			if (c != null && c.moveToFirst()){
				int hasToRequest = c.getInt(0);
				
				if (hasToRequest == 0){
					isRequested = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The activity is closed on error, but this call still returns true to its caller.
			finish();
		} finally {
			// close cursor
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return isRequested;
	}
	
	// Comprueba si ya existe una escena del tipo indicado
	// (las escenas generales se consideran completas a partir de 10)
	private boolean sceneAlreadyExists(int sceneType) {
		String table = BD_TABLE_SCENES;
		// The type is an int, so it goes straight into the where clause without quoting.
		String where = "sceneType=" + sceneType;
		String[] column = { "id" };
		Cursor c = null;

		boolean exists = false;
		
		try {
			c = mApplication.getDb().query(table, column, where, null, null, null, null);
			
			if (c != null && c.moveToFirst()){
				// Sensor scene types count as existing once any row has them. The general type 0
				// only counts as full at 10 rows, so up to ten general scenes can be created.
				if (sceneType != 0){
					exists = true;
				} else if (c.getCount() >= 10){
					exists = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// close cursor
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return exists;
	}
	
	
	//----------------------------------------------------
	
	//	Clase que gestiona los items del menu principal
	public class ItemHolder {
		private String itemName;
		private int sensorType;
		
		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public int getSensorType() {
			return sensorType;
		}

		public void setSensorType(int sensorType) {
			this.sensorType = sensorType;
		}
	}
	
	//	Adaptador para mostrar el menu principal
	public class IconListViewAdapter extends ArrayAdapter<ItemHolder> {
		
		//ArrayList de elementos 
		private ArrayList<ItemHolder> items;

		public IconListViewAdapter(Context context,	int textViewResourceId,	ArrayList<ItemHolder> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
	
		//	Obtener la vista de la fila del array list
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled row view is reused. A new one is inflated only when none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_icon_row, null);
			}
			
			// Chequeamos si existe un elemento en la posicion i-esima del array
			ItemHolder holder = items.get(position);

			if (holder != null) {
				
				//	Mostramos el titulo o nombre del elemento
				TextView tt = (TextView) v.findViewById(R.id.tv_simple_icon_row);
				if (tt != null) {
					tt.setText(holder.getItemName());
				}
				
				//	Mostramos el icono que corresponda al tipo del elemento
				ImageView iv = (ImageView) v.findViewById(R.id.iv_simple_icon_row);
				// Type 0 rows get the scene icon and every sensor type gets the security icon.
				if (holder.getSensorType() == 0){
					iv.setImageResource(R.drawable.icn_escena);
				} else {
					iv.setImageResource(R.drawable.icn_seguridad);
				}
			}

			return v;
		}
	}
	//-----------------------------------------------------

	private void handleMessage(Message msg){
		switch (msg.what) {
			case Constants.SHOW_ALERTBOX:
				mAlertBox.show();
				break;
			case Constants.IMP_CONNECT:
				// This changes the shared builder, so later alerts keep this title unless it is
				// set again.
				mAlertBox
						.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mAlertBox.show();
				break;
			case Constants.SHOW_AGAIN_SEC:
				askForSecurityPassword(false);
				break;
			case Constants.PASS_OK:
				
				//Lanzamos la actividad especial
				Intent i = new Intent(this, SceneItemsConfigurationMenu.class);
				i.putExtra("ModuleType", mSensorSelectedType);
				if (i != null) {
					this.startActivityForResult(i, 1);
				}
				//-----------------
				break;
		}
	}
	
	/**
	 * Holds the activity only weakly, so a pending message does not keep a closed activity alive.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
        private final WeakReference<SceneSelectionList> mActivity; 

        IncomingHandler(SceneSelectionList activity) {
            mActivity = new WeakReference<SceneSelectionList>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
        	SceneSelectionList activity = mActivity.get();
            if (activity != null)
            {
            	activity.handleMessage(msg);
            }
        }
    }
	
	
	/*
	 * ####################################################
	 * 			ASYNCH TASK									
	 * ####################################################	
	 */
	private class CheckSecPwdAsyncTask extends AsyncTask<Message, Void, Integer> {
		
		/**
		 * The progress dialog is created with the task. Each password attempt runs a new task.
		 */
		private ProgressDialog dialog = new ProgressDialog(SceneSelectionList.this);
		
		protected void onPreExecute() {	
			
			this.dialog.setMessage(getString(R.string.waiting_for_module));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			
			super.onPreExecute();
		}

		protected Integer doInBackground(Message... msg) {
				
			Message message = msg[0];
			
			String msgString = (String) message.obj;
			int numVals = msgString.length();
			String resp = null;
			
			// Every branch below overwrites -1, so a message is always sent back.
			int what = -1;//Que mensaje mando de vuelta
			
			// The command is "OPKT" plus the digits separated by commas plus "/", so n digits give
			// 2n+4 characters. Under 11 means three digits or fewer ("123" gives "OPKT1,2,3/", 10
			// chars) and is rejected without sending. An empty entry gives "OPKT/" (5 chars). Four
			// digits give "OPKT1,2,3,4/" (12 chars), the shortest that is sent.
			if (numVals < 11){
				// Password not correctly formatted
				what = Constants.SHOW_AGAIN_SEC;
			} else {
				// Send the command and wait for response
				resp = mApplication.getConnection().sendDataAndRcvResp(msgString,
						Constants.RETRIES, Constants.TIMEOUT_5);
				// A null response means no reply arrived after the given retries and timeout.
				if ( resp == null ) {
					// Notify that the ACK has never been got
					what = Constants.IMP_CONNECT;
				} else {
					//Chequeamos la respuesta
					switch (DirectMessage.getRespCode(resp)){
					case OPER:
						//Return the wrong pwd message
						what = Constants.SHOW_AGAIN_SEC;
						break;
					
					case OPOK:						
						// Return true for acepted pwd
						what = Constants.PASS_OK;
						break;
					default:
						// The alert text is set here so that SHOW_ALERTBOX in handleMessage only
						// has to show it.
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						
						what = Constants.SHOW_ALERTBOX;
						break;
					}
				}
			}
			
			return what;
		}
		
		protected void onPostExecute(Integer what) {
			
			try{
				if (dialog.isShowing()){
					dialog.dismiss();
				}
			}catch(IllegalArgumentException iae){}
			
			if (what != null){
				mInHandler.sendEmptyMessage(what);
			}
			
			super.onPostExecute(what);
		}
	}
}
