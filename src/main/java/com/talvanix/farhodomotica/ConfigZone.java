package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Constants.ServerRespCode;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/****
 * Esta clase sirve para añadir y/o configurar una zona en Nexho
 */
public class ConfigZone extends Activity {	
	private enum ActionCode {
		ADD_ZONE,
		ADD_MODULE,
		ASSOC_ACT_START,
		ASSOC_ACT_END,
		DEL_ALL_MOD;
	};
	
	private static final String LOG_TAG = "ConfigZone";
	
	private NexhoApplication mApplication = null;
	
	private int mNewZonePosition;
	private ActionCode mActionCode;
	private String mAssocRecvResp;
	private String mAssocMsgToSend;
	private AlertDialog.Builder mAlertBox;
	private AlertDialog.Builder mDeleteModulesAlertBox;
	private IncomingHandler mInHandler;

	private int mModuleType;
	private int mCurrentMod = 0;
	private Zone mZone;
	private String mName = null;
	private boolean mAddZoneCase;
	private boolean mZoneAlreadyCreated = false;
	private boolean mSyncFlag = true;
	
	private ImageView		mIVicon;
	private EditText 		mETzoneName;
	private TextView 		mTVnumOfMod;
	private Button 			mBaddMod;
	private Button 			mBassocActuators;
	private Button			mBdelAllMod;

	
	/**
	 * Handler de los mensajes 
	 * que se reciben en la actividad.
	 */
	static class IncomingHandler extends Handler {
		/**
		 * The weak reference lets a destroyed activity be collected while messages are still
		 * queued. Those messages are then dropped.
		 */
		private final WeakReference<ConfigZone> mActivity; 
		
		IncomingHandler(ConfigZone activity) {
			mActivity = new WeakReference<ConfigZone>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ConfigZone activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_zone);
		
		mApplication = (NexhoApplication) getApplication();
		
		// Creamos el handler para mensajes entrante
		mInHandler = new IncomingHandler(this);
		
		// Creamos los AlertBox
		createAlertBox();
	    
	    // Obtenemos el tipo de modulo a configurar
	    Intent i = getIntent();
	    mModuleType = i.getIntExtra("ModuleType", -1);
	    
	    // Si no lo obtenemos, no podemos continuar
	    if (mModuleType == -1) {
	    	// With no module type the screen cannot be set up, so it closes before any view is
	    	// bound.
	    	finish();
	    } 
	    
	    // Obtenemos la zona a configurar
	    else {
	    	this.mZone = (Zone)i.getSerializableExtra("Zone");
	    	
	    	// Si no hemos obtenido ninguna zona, entonces estamos en el caso de añadir una
	    	if (this.mZone == null) {
	    		this.mAddZoneCase = true;
	    	} else {
	    		this.mAddZoneCase = false;
	    	}
	    	
	    	// Aplicamos titulo y el layout de titulo
		    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView title = (TextView) findViewById(R.id.textTitle);
			
			// Muestra el titulo.
			displayTitle(mModuleType, title);
		
			// Capturamos los elementos del layout
			mIVicon = (ImageView) findViewById(R.id.iv_conf_add_zone_icon);
			mETzoneName = (EditText) findViewById(R.id.et_zone_name);
			mTVnumOfMod = (TextView) findViewById(R.id.tv_n_inst_mod);
			mBaddMod = (Button) findViewById(R.id.b_add_mod);
			mBassocActuators = (Button) findViewById(R.id.b_assoc_act);
			mBdelAllMod = (Button) findViewById(R.id.b_del_all_mod);
		
			// Establecemos el icono de esta actividad
			setIcon();
					
			// Establecemos las acciones a ralizar al pulsar los botones.
			setButtonsActions();
			
			// Si la zona no esta creada aun, entonces deshabilitamos los botones de asociacion y de borrado de todos los mod.
			if (mAddZoneCase) {
				resetButtons(false);
			}
			
			// Si estamos querien configurar una zona existente, entonces mostramos su nombre y el numero de modulos
			// que contiene.
			else {
				mETzoneName.setText(mZone.getName());
				// A negative count means the module count could not be read, and the activity
				// closes.
				mCurrentMod = mZone.getNumberOfModules(mApplication.getDb(), mModuleType);
				if (mCurrentMod >= 0) {
					mTVnumOfMod.setText(""+mCurrentMod);
					// Association and delete-all need at least one module.
					if (mCurrentMod == 0) {
						resetButtons(false);
					}
				} else {
					// No se pudo obtener el numero de modulos asociados a esta zona
					finish();
				}
			}
	    }
	}
	
	@Override
	protected void onResume() {
		if (this.mAddZoneCase) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mETzoneName, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// When editing, the keyboard stays hidden and the cursor is placed after the existing
			// name.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
			mETzoneName.setSelection(mETzoneName.getText().length());
		}
		
		super.onResume();
	}
	
	/**
	 * The result is always RESULT_OK and carries the current zone. That includes a zone created
	 * here, and null when no zone was received or created.
	 */
	@Override
	public void finish() {
		// Se devuelve la zona que se estaba editando.
		Intent intent = new Intent();
		intent.putExtra("Zone", this.mZone);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == Activity.RESULT_OK) {
	    	// Request code 1 is the one used when starting ConfigAssocActList after
	    	// ASSOC_ACT_START.
	    	if (requestCode == 1){
	    		mAssocMsgToSend = data.getStringExtra("Msg");
	    		if (mAssocMsgToSend == null) {
	    		}
	        
	    		new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_END);
	    	}
	    }
	    	
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/****
	 * Añade una zona en la BBDD.
	 * @param name
	 * @return true si todo ha ido correcto, false en caso contrario.
	 */
	private boolean addZoneInDB(final String name) {
		// Load zones live in their own tables, ZoneLoad and ModuleLoad. The other types share Zone
		// and Module.
		String table = (this.mModuleType == Constants.CARGAS_CODE) ? 
										"ZoneLoad" : 
											"Zone";
		
		boolean z = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("identifier", this.mZone.getCode());
			cv.put("name", name);
			this.mApplication.getDb().insertOrThrow(table, null, cv);
			z = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		
		return z;
	}
	
	/****
	 * Añade un modulo en la BBDD.
	 * @return true si todo ha ido correcto, false en caso contrario.
	 */
	private boolean addModuleInDB() {
		String table = (this.mModuleType == Constants.CARGAS_CODE) ? 
										"ModuleLoad" : 
											"Module";
										
		
		boolean z = false;
		try {
			String insert = "INSERT INTO " + table + " (moduleType, associatedZone) values ( "
													 + this.mModuleType + ", " 
													 + this.mZone.getCode() + ")";
			// Both values are ints, so they are concatenated directly into the statement.
			this.mApplication.getDb().execSQL(insert);
			z = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return z;
	}
	
	/****
	 * Limpia todos los modulos colocados en las posiciones dentro de la zona.
	 * @return el codigo de respuesta ServerRespCode
	 */
	private Constants.ServerRespCode cleanModulePositions(boolean allMod) {	
		
		String message = "";		
		UDPConnection conn = mApplication.getConnection();
		
		int zonePos;
		
		// Si estamos configurando los modulos de tipo carga, entonces no
		// tenemos que preparar la respuesta de la misma manera.
		if (mModuleType == Constants.CARGAS_CODE) {
			
			// Si la zona la estamos añadiendo, entonces cogemos la posicion que calculamos anteriormente.
			if (mAddZoneCase) {
				zonePos = mNewZonePosition;
			} 
			
			// En caso contrario, leemos todas las posiciones ocupadas con el fin de encontrar la posicion de la zona.
			else {	
				message = "OPS6/";
				String resp = conn.sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);
				
				if (resp == null) {
					return ServerRespCode.CONN_ERR;
				} else if (isSuccesfulOperation(resp) == false) {
					return ServerRespCode.OPER;
				}
				
				// Obtenemos los identificadores del servidor.
				if (!resp.startsWith("OPOK,OPS6,")) {
					return ServerRespCode.OPER;
				}
				String splResp[] = resp.substring("OPOK,OPS6,".length()).split(",");
				
				// Buscamos el identificador de la zona en la respuesta.
				zonePos = 1;
				while ((zonePos <= splResp.length) && 
						(Integer.parseInt(splResp[zonePos-1]) != this.mZone.getCode())) {
					zonePos++;
				}
				
				// Si no lo hemos encontrado, entonces hacemos un return, debido a que no se puede borrar.
				if (zonePos > splResp.length) {
					return ServerRespCode.OPER;
				}			
				
				// En otro caso, establecemos correctamente el valor que utilizaremos para obtener la posicion para mandar.
				zonePos += 488;
			}
			
			// Borramos la posición del modulo.
			message = "OPMW" + (zonePos + 120) + "," + 0 ;
			String resp = conn.sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);
			
			if (resp == null) {
				return ServerRespCode.CONN_ERR;
			} else if (isSuccesfulOperation(resp) == false) {
				return ServerRespCode.OPER;
			}
		}
		
		// Si no estamos trabajando con cargas, entonces recibimos la respuesta de la otra manera.
		else {
			// Si la zona la estamos añadiendo, entonces cogemos la posicion que calculamos anteriormente.
			if (mAddZoneCase) {
				zonePos = mNewZonePosition;
			} 
			
			// En caso contrario, leemos todas las posiciones ocupadas con el fin de encontrar la posicion de la zona.
			else {
				// Pedimos todos los modulos existentes
				message = "OPS2/";
				String resp = conn.sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);
				
				if (resp == null) {
					return ServerRespCode.CONN_ERR;
				} else if (isSuccesfulOperation(resp) == false) {
					return ServerRespCode.OPER;
				}
				
				// Obtenemos los identificadores del servidor.
				if (!resp.startsWith("OPOK,OPS2,")) {
					return ServerRespCode.OPER;
				}
				String splResp[] = resp.substring("OPOK,OPS2,".length()).split(",");
				
				// Buscamos el identificador de la zona en la respuesta.
				zonePos = 1;
				while ((zonePos <= splResp.length) && 
						(Integer.parseInt(splResp[zonePos-1]) != this.mZone.getCode())) {
					zonePos++;
				}
				
				// Si no lo hemos encontrado, entonces hacemos un return, debido a que no se puede borrar.
				if (zonePos > splResp.length) {
					return ServerRespCode.OPER;
				}
				
				// En otro caso, establecemos correctamente el valor que utilizaremos para obtener la posicion para mandar.
				zonePos += 8;
			}			

			// Si queremos limpiar todos los modulos
			if (allMod) {
				
				// Limpiamos las posiciones de climatizacion, iluminacion y persianas
				for(int i = 1; i <= 3; i++) {
					// This clears three slots spaced 120 apart, with the same offsets the
					// single-type switch below uses. For zonePos 10, the writes go to 130, 250 and
					// 370.
					message = "OPMW" + (zonePos + (i*120)) + "," + 0 ;
					String resp = mApplication.getConnection().sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);

					if (resp == null) {
						return ServerRespCode.CONN_ERR;
					} else if (isSuccesfulOperation(resp) == false) {
						return ServerRespCode.OPER;
					}
				}
				
				// Limpiamos las posiciones adicionales, situadas 600 posiciones mas adelante
				zonePos += 600;
				for(int i = 1; i <= 10; i++) {
					message = "OPMW" + (zonePos + (i*120)) + "," + 0 ;
					String resp = mApplication.getConnection().sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);

					if (resp == null) {
						return ServerRespCode.CONN_ERR;
					} else if (isSuccesfulOperation(resp) == false) {
						return ServerRespCode.OPER;
					}
				}
			} else {
				// Obtenemos la posicion en el servidor de ese tipo de modulo.
				switch (this.mModuleType) {
				case Constants.CLIMATIZACION_CODE: 		message = "OPMW" + (zonePos + 120) + "," + 0; break;
				case Constants.ILUMINACION_CODE: 		message = "OPMW" + (zonePos + 240) + "," + 0; break;
				case Constants.PERSIANAS_CODE: 		message = "OPMW" + (zonePos + 360) + "," + 0; break;
				default: 		break;
				}
			
				String resp = conn.sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);
			
				if (resp == null) {
					return ServerRespCode.CONN_ERR;
				} else if (isSuccesfulOperation(resp) == false) {
					return ServerRespCode.OPER;
				}
			}
		}
		// This resets the count after any successful clear, whether one module type or all were
		// cleared.
		mCurrentMod = 0;
		return ServerRespCode.OPOK;
	}
	
	/****
	 * Prepara las alert boxes que habrá en esta actividad.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface alert, int select) {
				// No hacemos nada especial
			}});
	    
		// Establecemos un Alertbox para cuando le demos a borrar todos los modulos de esta zona
		mDeleteModulesAlertBox = new AlertDialog.Builder(this);
		mDeleteModulesAlertBox.setTitle(R.string.delete);
		mDeleteModulesAlertBox.setMessage(R.string.want_to_delete);
		mDeleteModulesAlertBox.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// No hacemos nada, es una respuesta intencionada.
		        }
		    });
		mDeleteModulesAlertBox.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener(){	    
		    public void onClick(DialogInterface dialog, int which) {
		    	new ServerCommAsyncTask().execute(ActionCode.DEL_ALL_MOD);
		    }});
	}
	
	/****
	 * Se añade un nuevo modulo a la zona
	 * @return el codigo dentro del enum ServerRespCode
	 */
	private Constants.ServerRespCode createNewModule() {
		
		//Obtenemos el ID que tenemos para esta zona.
		int zoneID = mZone.getCode();
		
		// Obtenemos el número que le daremos al modulo mirando el siguiente libre en la zona.
		int i = mCurrentMod+1;
		
		// Preparamos el mensaje
		String msg = "OPZI" + mModuleType + "," + zoneID + "," + i + "/"; 
			
		// Enviamos al servidor.
		String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_45);
		
		// Si hemos añadido el módulo correctamente, entonces actualizamos la BBDD
		// además actualizamos las variables del número de modulos en la zona.
		if (resp == null) {
			return ServerRespCode.CONN_ERR;
		} else if (isSuccesfulOperation(resp) == false) {
			// No se pudo añadir el módulo por un error en el servidor.
			return ServerRespCode.OPER;
		} else {
			// Se añadió correctamente el módulo, aumentamos el contador global.
			mCurrentMod++;
			
			// Lo añadimos en la BBDD
			if (!addModuleInDB()) {
				// Si no ha ido bien, salimos para asegurar la correcto funcionamiento del sistema
				finish();
				return ServerRespCode.OPER;
			}

			// Por último, si estamos en el caso de la climatizacion, tenemos que añadir en las preferencias
			// el tipo de unidades de climatización que tenemos en este sistema domotico.
			if (mModuleType == Constants.CLIMATIZACION_CODE) {
				SharedPreferences prefs = Prefs.get(this);
				int units = prefs.getInt("heating_units", -1);
				// The server is queried only while the preference is unset, so the value is
				// fetched once and kept afterwards.
				if (units == -1) {
					// Mandamos mensaje al servidor para averiguar el tipo de unidades.
					int value;
					msg = "R#" + mZone.getCode() + "#" + i + "#0#0*?E#1#224/";
					resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
					
					// En caso de fallar este mensaje, entonces recuperaremos el valor por defecto: 39.
					if (resp == null) {
						value = 39;
					} else {
						Constants.ServerRespCode rc = DirectMessage.getRespCode(resp);
						switch(rc) {
							case OK_PARAM: {
								// This takes the text after the first "OK,". For example,
								// "...OK,40" parses to 40. A null reply, a non-OK_PARAM code, or
								// unparsable text all store 39 instead.
								String s = resp.substring(resp.indexOf("OK,") + "OK,".length());
								try {
									value =  Integer.parseInt(s);
								} catch (NumberFormatException e) {
									Log.e(LOG_TAG, "Error al parsear el entero que indica el tipo de unidades de clima", e);
									value =  39;
								}
								break;
							}
							
							default: {
								value = 39;
							}
						}
					}
					
					// Añadimos el valor a las SharedPreferences.
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("heating_units", value);
					ed.commit();
				}
			}
			
			// Actualizamos la sincronizacion
			mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");				
			return ServerRespCode.OPOK;
		}
	}
	
	/****
	 * Muestra el titulo en funcion del tipo de modulo que este siendo configurado
	 * @param module: int con el tipo de modulo.
	 * @param title: texto a modificar.
	 */
	private void displayTitle(int module, TextView title) {
		switch (module) {
			case Constants.CLIMATIZACION_CODE: 		title.setText(R.string.temp); break;
			case Constants.ILUMINACION_CODE: 		title.setText(R.string.ligths); break;
			case Constants.PERSIANAS_CODE: 		title.setText(R.string.blinds); break;
			default: 		title.setText(R.string.others); break;
		}
	}
	
	/****
	 * Obtiene el identificador mas pequeño que no tenga una zona asignado.
	 * Si ocurre un error, 0 sera el valor devuelto.
	 * @return id a utilizar para la nueva zona.
	 */
	private int getFirstAvailableID() {
		
		String table = (this.mModuleType == Constants.CARGAS_CODE) ? 
						"ZoneLoad" : 
							"Zone";
		
		Cursor cursor = null;
		// This walks the identifiers in ascending order and returns the first gap. Ids 1, 2, 4
		// give 3, and ids 1, 2, 3 give 4. A repeated id, as in 1, 1, 2, is passed over and gives
		// 3. An empty table gives 1.
		int newIdentifier = 1;
		try {
			String column[] = {"identifier"};
			cursor = this.mApplication.getDb().query(table, column, null, null, null, null, "identifier ASC");
	        if (cursor == null) {
	        	return newIdentifier;
	        }
	        
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(0);
					// Se ha encontrado un id con el que no podemos continuar.
					if (id == newIdentifier) {
						newIdentifier++;		
					}
					// Hemos dejado un hueco en los id. Caso muy extraño.
					else if (id > newIdentifier) {
						return newIdentifier;
					}
					cursor.moveToNext();
				}
			}
			
			// No habia ningun id en la tabla.
			else {
				newIdentifier = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A 0 result makes AddZoneAsyncTask reject the id, since it accepts only 1 to 120.
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return newIdentifier;
	}
	
	/****
	 * Finaliza el proceso de asociaion.
	 * @return el codigo dentro del enum ServerRespCode
	 */
	private Constants.ServerRespCode finishAssoc(String msg) {
			// Enviamos al servidor.
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
			
			// Evaluamos el mensaje recibido.
			if (resp == null) {
				return ServerRespCode.CONN_ERR;
			} else if (!resp.startsWith("OPOK")) {
				return ServerRespCode.OPER;
			}
			return ServerRespCode.OPOK;
	}
	
	/****
	 * Checkea la respuesta del servidor, buscando el correcto funcionamiento.
	 * @return true: todo correcto. false: comando erroneo.
	 */
	private boolean isSuccesfulOperation(String r) {
		return (r.startsWith("OPOK")) ? true : false;
	}
	
	/****
	 * Establece si esta el boton o no funcional, si es true, lo activamos, en caso
	 * contrario, lo desactivamos.
	 */
	private void resetButtons(boolean b) {
		// Focusability is switched together with enabled state, so disabled buttons cannot take
		// focus either.
		mBassocActuators.setEnabled(b);
		mBassocActuators.setFocusable(b);
		mBdelAllMod.setEnabled(b);
		mBdelAllMod.setFocusable(b);
	}
	
	/**
	 * Establecemos acciones detrás de los botones
	 * 
	 */
	private void setButtonsActions() {
		
		// Accion a realizar al pulsar el boton de añadir modulo.
		mBaddMod.setOnClickListener(new Button.OnClickListener() {public void onClick(View v) {
			// The checks run in order. A failed sync check on a new zone blocks first, then a zone
			// not yet created asks for a name. Only an existing or already created zone adds a
			// module.
			if (mAddZoneCase && !mSyncFlag) {
				mAlertBox.setTitle(R.string.resynchronization_title);
				mAlertBox.setMessage(R.string.resynchronization_msg);
				mAlertBox.show();
			} else if (!mZoneAlreadyCreated && mAddZoneCase) {
				// El nombre debe tener algo de texto.
				mAlertBox.setTitle(R.string.check_name);
				mAlertBox.setMessage(R.string.please_first_name);
				mAlertBox.show();
			} else {
				new ServerCommAsyncTask().execute(ActionCode.ADD_MODULE);
			}
		}});
		
		// Accion a realizar cuando se pulsa "Enter" en el campo de texto
		mETzoneName.setOnEditorActionListener(new EditText.OnEditorActionListener(){

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Input is accepted on IME "done", or on key-up of Enter or the 9 key.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
					(event != null 
							&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9)
							&& event.getAction() == KeyEvent.ACTION_UP))) {
					InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(mETzoneName.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mName = mETzoneName.getText().toString();
					
					// Si el nombre es invalido, entonces mostramos al usuario lo que ha fallado.
					if (mName == null || (mName = mName.trim()).equals("")) {
						mAlertBox.setTitle(R.string.check_name);
						mAlertBox.setMessage(R.string.please_first_name);
						mAlertBox.show();
						return false;
					} else {
						// El nombre es valido, lo añadimos.
						mName = mName.replace(',',  ' ' );
						mName = mName.replace('<', ' ');
						mName = mName.replace('>', ' ');
						mName = mName.replace('&', ' ');
						mETzoneName.setText(mName);
						mETzoneName.setSelection(mETzoneName.getText().length());
						// A new zone is not created directly. The sync check runs first and, on
						// success, posts message 15.
						if (mAddZoneCase && !mZoneAlreadyCreated) {
							new CheckSyncAsyncTask().execute();
						} else {
							// For an existing zone, the database is written only when the name
							// actually changed.
							if (mZone.getName().compareTo(mName) != 0) {
								updateZoneName(mName);
							}
						}
					}
				}
				return true;
			}
			
		});
		
		// Accion a realizar cuando se pulse en el boton de asociacion de actuadores.
		mBassocActuators.setOnClickListener(new Button.OnClickListener() {public void onClick(View v) {
			new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_START);
		}});
		
		// Accion a realizar cuando se pulse en el boton de borrado de todos los modulos.
		mBdelAllMod.setOnClickListener(new Button.OnClickListener() {public void onClick(View v) {	
			// The confirmation is not shown on a finishing activity, since its window may already
			// be going away.
			if (!isFinishing()) {
				mDeleteModulesAlertBox.show();
			}
		}});	
		
		
	}
	
	/****
	 * Establece el icono en la cabecera de la actividad segun el tipo de modulo.
	 */
	private void setIcon() {
		switch (mModuleType) {
			case Constants.CLIMATIZACION_CODE: 		
				mIVicon.setImageResource(R.drawable.img_climatizacion); 
				break;
			case Constants.ILUMINACION_CODE: 		
				mIVicon.setImageResource(R.drawable.img_luces); 
				break;
			case Constants.PERSIANAS_CODE: 		
				mIVicon.setImageResource(R.drawable.img_persianas); 
				break;
			default: 									
				mIVicon.setImageResource(R.drawable.img_otros_equipos); 
				break;
		}
	}
	
	/****
	 * Comienza el proceso de asociaion.
	 * @return el código del server.
	 */
	private Constants.ServerRespCode startAssoc() {
		
		//Obtenemos el ID que tenemos para esta zona.
		int zoneID = this.mZone.getCode();
		
		// Preparamos el mensaje, el estado siempre sera igual a uno.
		String msg = "OPZA" + this.mModuleType + "," + zoneID + "," + mCurrentMod + "," + 1 + "/"; 

		// Enviamos al servidor.
		String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_45);
		
		// Evaluamos el mensaje recibido.
		if (resp == null) {
			return ServerRespCode.CONN_ERR;
		} else if (!isSuccesfulOperation(resp)) {
			return ServerRespCode.OPER;
		}
		
		// Todo correcto, preparamos todo para entrar en la siguiente activdad.
		this.mAssocRecvResp = resp;
		return ServerRespCode.OPOK;
		
	}
	
	/****
	 * Actualiza el nombre de la zona en la BBDD.
	 * @param newName es el nuevo nombre a establecer.
	 */
	private void updateZoneName(String newName) {
		
		String table = (this.mModuleType == Constants.CARGAS_CODE) ? 
				"ZoneLoad" : 
					"Zone";
		
		int zoneIdentifier = this.mZone.getCode();
		
		// Actualizamos la zona
		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		try {
			// The identifier is an int, so it is concatenated into the where clause.
			this.mApplication.getDb().update(table, cv, "identifier=" + zoneIdentifier, null);
			// The in-memory name changes only if the update did not throw.
			this.mZone.setName(newName);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
	}
	
	/***
	 * Maneja los mensajes generados en otros hilos que se quieren
	 * mostrar en esta actividad.
	 * @param msg
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
			// Es momento de añadir la zona.
			case 15: {
				// CheckSyncAsyncTask sends 15 only when the local and server sync ids match. Zone
				// creation therefore always follows a successful sync check, using the name stored
				// in mName.
				new AddZoneAsyncTask().execute(mName);
				break;
			}
			
			// Hubo un error en la operación: mostramos el mensaje ya preparado.
			case Constants.SHOW_ALERTBOX: {
			    if (!isFinishing()) {
			    	mAlertBox.show();
				}
				break;
			}
			
			// Error en la conexion: mostramos que falla la conexion.
			case Constants.IMP_CONNECT: {
			    mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
			    if (!isFinishing()) {
				    mAlertBox.show();
				}
				break;
			} 
		}
	}
	
	// Clase para realizar el proceso del server en background.
	private class ServerCommAsyncTask extends AsyncTask <ActionCode, ActionCode, Constants.ServerRespCode> {
		
		/**
		 * The dialog is non-cancelable, so the screen stays blocked until the server exchange
		 * finishes.
		 */
		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this);
				
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Constants.ServerRespCode doInBackground(ActionCode... params) {
			
			// This is stored on the activity so onPostExecute can pick the UI update for the
			// action that just ran.
			mActionCode = params[0];
			Constants.ServerRespCode rc = null;
			
			// Establecemos la tarea necesaria, si no se encuentra, el valor es null.
			switch (mActionCode) {
				case ADD_MODULE:		rc			= createNewModule(); 				break;
				case ASSOC_ACT_START: 	rc 	  = startAssoc();							break;
				case ASSOC_ACT_END:		rc		 	  	= finishAssoc(mAssocMsgToSend); 	break;
				case DEL_ALL_MOD: 
					
					// Passing false clears only the slot of this module type. In the add-zone
					// case, the slot comes from mNewZonePosition.
					rc = cleanModulePositions(false);
					
					if (rc == ServerRespCode.OPOK) {
						// The counter is increased before the zone row is deleted. A failed delete
						// still returns OPER, with the counter already increased.
						mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
						
						if (!mZone.deleteZoneInDB(mApplication.getDb(), mModuleType)) {
							rc = Constants.ServerRespCode.OPER;
						}
					}
					break;
			}
			
			// rc stays null only for ADD_ZONE, which is never passed to this task. Zone creation
			// runs in AddZoneAsyncTask.
			return rc;
		}

		@Override
		protected void onPostExecute(Constants.ServerRespCode rcvResp) {
			
			try
			{
				// dismiss can throw if the dialog's window is no longer attached, for example
				// after the activity was destroyed.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "ServerCommAsyncTask.onPostExecute()", e);
			}
			
			try {
				switch (rcvResp) {
				case OPOK:
					switch (mActionCode)
					{
						case ASSOC_ACT_START:
							Intent i = new Intent(ConfigZone.this, ConfigAssocActList.class);
							i.putExtra("AssocResp", mAssocRecvResp);
							startActivityForResult(i, 1);
							break;
							
						case ADD_MODULE:
							mTVnumOfMod.setText(String.valueOf(mCurrentMod));
							// A count of 1 means this was the first module, so the association and
							// delete-all buttons turn on only then.
							if (mCurrentMod == 1) {
								resetButtons(true);
							}
							break;
							
						case DEL_ALL_MOD: 
							mTVnumOfMod.setText(String.valueOf(mCurrentMod));
							// After a delete-all the count is 0, so adding is re-enabled and
							// association and delete-all are disabled.
							if (mCurrentMod == 0) {
								mBaddMod.setEnabled(true);
								mBaddMod.setFocusable(true);
								resetButtons(false);
							}
							break;	
					}
					break;
					
				case OPER:
					mAlertBox.setTitle(R.string.op_err);
					switch (mActionCode)
					{
						case ASSOC_ACT_START:
						case DEL_ALL_MOD:
						default:
							mAlertBox.setMessage(R.string.op_err);
							mAlertBox.show();
							break;
							
						case ADD_MODULE:
							mAlertBox.setMessage(R.string.impossible_add_mod);
							mAlertBox.show();
							break;
							
						case ASSOC_ACT_END:
							mAlertBox.setMessage(R.string.assoc_err);
							mAlertBox.show();
							break;
					}
					
					break;
					
				case CONN_ERR:
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					mAlertBox.show();
					break;
					
				default: mAlertBox.show(); break;
				}
			}
			catch (WindowManager.BadTokenException e)
			{
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			
			super.onPostExecute(rcvResp);
		}
	}
	
	// Clase para realizar la comprobación de sincronización con el módulo con el servidor en segundo plano
	private class CheckSyncAsyncTask extends AsyncTask <Void, Void, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this);
				
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.connecting_nexho));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			// Sincronizacion
			Integer what;
			String msg = "OPS1/";
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
			
			if (resp == null) {
				what = Constants.IMP_CONNECT;
			} else {
				String[] splittedResp = resp.split(",");
				
				if (!resp.startsWith("OPOK,OPS1,")) {
					// La respuesta no es la esperada, bloqueamos las comunicaciones
					mAlertBox.setTitle(R.string.command_error_title);
	    			mAlertBox.setMessage(R.string.command_error_msg);
	    			// An unexpected reply to the sync check blocks communications
	    			// application-wide, not only in this screen.
	    			mApplication.setCommunicationsBlocked(true);
	    			what = Constants.SHOW_ALERTBOX;
				} else {
					Constants.ServerRespCode rc = DirectMessage.getRespCode(resp);
					switch (rc) {
						case OK_PARAM: {
		    				// Index 2 is the first field after "OPOK,OPS1,". For example,
		    				// "OPOK,OPS1,57" gives 57.
		    				int serverSyncID = Integer.parseInt(splittedResp[2]);
		    				Cursor cursor = null;
							try { 
		    					String column[] = {"synchronizationId"};
				    			cursor = mApplication.getDb().query("General", column, null, null, null, null, null);
								// The break leaves the switch, and finally still closes the
								// cursor.
								if (!cursor.moveToFirst()) {
				                	what = Constants.APP_ERROR;
				                	break;
				                }
								int appSyncID = cursor.getInt(0);
								if (appSyncID != serverSyncID) {
									// A false flag makes the add-module button show the
									// resynchronization warning instead of adding.
									mSyncFlag = false;
									// No estamos sincronizados, mostramos mensaje advirtiendo.
									mAlertBox.setTitle(R.string.resynchronization_title);
					    			mAlertBox.setMessage(R.string.resynchronization_msg);
					    			what = Constants.SHOW_ALERTBOX;
								} else {
									mSyncFlag = true;
									// Estamos sincronizados correctamente, continuamos el flujo de la
									// aplicación.
									what = 15;
								}
							} catch (Exception e) {
								e.printStackTrace();
								what = Constants.APP_ERROR;
							} finally {
		        				if (cursor != null && !cursor.isClosed()) {
									cursor.close();
		        				}
		        			}
		    				break;
		    			}
						default: {
							mAlertBox.setTitle(R.string.command_error_title);
			    			mAlertBox.setMessage(R.string.command_error_msg);
			    			what = Constants.SHOW_ALERTBOX;
			    			break;
						}
					}
				}
			}		
			return what;
		}

		@Override
		protected void onPostExecute(Integer what) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ChecSyncAsyncTask.onPostExecute()", e);
			}
			
			if (what != null) {
				// Codes other than success are routed to handleMessage on the UI thread.
				mInHandler.sendEmptyMessage(what);
			}
			
			super.onPostExecute(what);
		}
	}
	
	// Clase para realizar el proceso de añadir zona en la BBDD y en el servidor en segundo plano.
	private class AddZoneAsyncTask extends AsyncTask <String, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this);
				
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.creating_zone));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A null result means the zone was created. onPostExecute uses that to mark the zone
			// as created instead of posting a message.
			Integer what = null;
			String zoneName = params[0];
			
			int zonePosition = Zone.getNumberOfZones(mModuleType, mApplication.getDb());
			int newZoneIdentifier;
			String message;
			String resp;

			// Hubo un problema
			if (zonePosition < 0) {
				what = Constants.APP_ERROR;
			}
			
			// Hay demasiadas zonas con estos parametros. (maximo 120)
			else if (zonePosition >= 120) {
				mAlertBox.setTitle(R.string.max_number_of_zones_title);
				mAlertBox.setMessage(R.string.max_number_of_zones_msg);
				what = Constants.SHOW_ALERTBOX;
			}
			
			// Hay que añadir la zona.
			else {
				// Calculamos la posicion de la nueva zona en el servidor.
				// Hemos de dejar el hueco de los modulos, ademas de la cabecera, si eran de no 
				// tipo carga.
				if (mModuleType == Constants.CARGAS_CODE) {
					// zonePosition counts the zones that already exist, so the new zone takes the
					// next slot. The first load zone gets 0 + 489 = 489, and the first of the
					// other kind gets 0 + 9 = 9. cleanModulePositions must use the same offsets,
					// 488 and 8 on a 1-based index, to find these slots again.
					mNewZonePosition = zonePosition + 489;
				} else {
					mNewZonePosition = zonePosition + 9;
				}
				
				// Pedimos el nuevo identificador para esta nueva zona.
				newZoneIdentifier = getFirstAvailableID();
				
				// Tuvimos algun problema en la BBDD, o simplemente que no hemos podido obtener un id valido.
				if (newZoneIdentifier <= 0 || newZoneIdentifier > 120) {
					Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a añadir");
					what = Constants.APP_ERROR;
				}
				
				// Se ha obtenido un identificador correcto para la nueva zona.
				else {
					// Escribimos en el servidor.
					message = "OPMW" + mNewZonePosition + "," + newZoneIdentifier;
					resp = mApplication.getConnection().sendDataAndRcvResp(message, Constants.RETRIES, Constants.TIMEOUT_5);
					
					// Evaluamos la respuesta del servidor.
					if (resp == null) {
						what = Constants.IMP_CONNECT;
					}
					
					// Si ocurre algun error grave con el servidor salimos, debido a que
					// no tenemos manera de actualizar el id del servidor.
					else if (isSuccesfulOperation(resp) == false) {
						mAlertBox.setTitle(R.string.op_err);
						mAlertBox.setMessage(R.string.op_err);
						what = Constants.SHOW_ALERTBOX;
					}
					
					// Por ultimo intentamos hacer el añadido real
					else {
						// mZone must be assigned before addZoneInDB, which reads its code for the
						// identifier column.
						mZone = new Zone(newZoneIdentifier, zoneName);
						
						// Si todo ha ido bien, intentamos introducirlo en la BBDD.
						if (!addZoneInDB(zoneName)) {
							mAlertBox.setTitle(R.string.op_err);
							mAlertBox.setMessage(R.string.op_err);
							what = Constants.SHOW_ALERTBOX;
						} 
						
						// Hemos completado el proceso, aumentamos la sincronizacion.
						else {
							// Loads add 2 and other types add 4. CheckSyncAsyncTask compares
							// General.synchronizationId with the server's value, so the amount
							// must match what the server counts for this operation.
							int count = (mModuleType == Constants.CARGAS_CODE) ? 2 : 4;
							mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + " + count);
							
							// No tenemos que comprobar si se hizo correctamente, debido a que no implicaria 
							// la perdida del funcionamiento global del sistema.
							if (cleanModulePositions(true) == Constants.ServerRespCode.OPER) {
								// Evidentemente no se pudo actualizar
							}
						}
					}
				}
			}
				
			return what;
		}

		@Override
		protected void onPostExecute(Integer what) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}  catch (Exception e) {
				Log.e(LOG_TAG, "AddZoneAzyncTask.onPostExecute()", e);
			}
			
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			
			// Se ha añadido correctamente.
			else {
				// Lo que queda por hacer es inicializar el numero de modulos
				// y marcar la zona como creada
				mCurrentMod = 0;
				mZoneAlreadyCreated = true;
				mTVnumOfMod.setText("0");
			}
	
			// Ejecutamos super
			super.onPostExecute(what);
		}
	}
}
