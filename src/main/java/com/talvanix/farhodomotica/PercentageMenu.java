package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Favorite;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Clase que gestiona la activity Farhomatica_Application_PercentageMenu.
 * Menu de persianas o luces por porcentaje.
 */
public class PercentageMenu extends ListActivity {

	private static final String LOG_TAG = "PercentageMenu";

	// Datos pasados por el Intent
	private int mModuleType;
	private List<Zone> mZoneList;

	private Button mBplus;
	private Button mBless;
	private Button mBzero;
	private Button mBhundred;
	private Button mBmodify;
	private ImageView mMenuIcon;

	//Alertbox
	private AlertDialog.Builder mAlertBox;

	//General 
	private NexhoApplication mApplication = null;

	private DirectMessage mMessage;
	private boolean mFirstQueryFlag = true;

	//Potencialmente compartidos con el Handler
	private TextView mTVmodulePerc;
	private TextView mTVroomPerc;
	private int mCurrentInstructionValue;
	private int mPercToSet;

	//Adaptador para la lista
	private ZoneAdapter mAdapter;

	//Constantes usadas por el handler
	private final int UPDATE_ROOM_PERC = 1;
	private final int UPDATE_MOD_AND_ROOM_PERC = 2;
	private final int IMP_CONNECT = 3;
	private final int SHOW_ALERTBOX = 4;
	private final int QUERY_ERROR = 5;
	private final int ERROR = -1;

	// Handler
	private IncomingHandler mInHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.percentage_menu);

		mApplication = (NexhoApplication)getApplication();
		mInHandler = new IncomingHandler(this);

		//Configurar el AlertBox
		createAlertBox();

		//Recogida de Extras
		Intent mIntent = getIntent();
		mZoneList = (List<Zone>) mIntent.getSerializableExtra("zones");
		mModuleType = mIntent.getIntExtra("ModuleType", ERROR);

		if(mModuleType == ERROR || mZoneList == null)
			finish();
		else
		{
			//Se extraen las referencias a los componentes
			mMenuIcon = (ImageView)findViewById(R.id.iv_percentage);
			mBplus = (Button) findViewById(R.id.plus_button_ligths);
			mBless = (Button) findViewById(R.id.less_button_ligths);
			mBzero = (Button) findViewById(R.id.b_cero_ligths);
			mBhundred = (Button) findViewById(R.id.b_cien_ligths);
			mTVmodulePerc = (TextView) findViewById(R.id.tv_module_ligths);
			mTVroomPerc = (TextView) findViewById(R.id.tv_room_ligths);
			mBmodify = (Button) findViewById(R.id.modify_ligths);

			mTVmodulePerc.setBackgroundResource(R.drawable.rounded_corners); //Se asigna el borde redondeado al textview

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title); 
			TextView title = (TextView) findViewById(R.id.textTitle);
			setIconAndTitle(title);

			//Setear funciones para los botones
			setButtonsActions();

			//ListView modificaciones
			mAdapter = new ZoneAdapter(this,mZoneList);
			setListAdapter(mAdapter);

			//Mensajes de Query
			mMessage = new DirectMessage(1,mZoneList.get(0),mModuleType);
			// The zone list must hold at least one zone, because the first zone is read without a
			// check; an empty list throws here. The first query targets only that zone but carries
			// the module count of this module type in it.
			mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(), mModuleType));

			//Query inicial
			QueryAsyncTask query = new QueryAsyncTask();
			query.execute(mMessage);

			super.onResume(); 
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a zone only queries that zone; an order from the modify button still goes to
		// every zone in mZoneList.
		Zone zone = (Zone)l.getItemAtPosition(position);

		//Preparar el mensaje de Query
		mMessage.setZone(zone);
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		// The query string is built while the count is 1. The real module count is set afterwards,
		// so the error dialog can report how many of that zone's modules answered.
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode()));

		QueryAsyncTask query = new QueryAsyncTask();
		query.execute(mMessage);
	}

	/**
	 * Metodo para configurar el AlertBox
	 */
	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(this);

		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { 
				// Do nothing
			}
		}); 
	}

	/**
	 * Asigna el titulo y el icono dependiendo del tipo de modulo a configurar
	 */
	private void setIconAndTitle(TextView v)
	{
		if(mModuleType == Constants.ILUMINACION_CODE)
		{
			v.setText(R.string.ligths);
			mMenuIcon.setImageResource(R.drawable.img_luces);
		}
		else
		{
			v.setText(R.string.blinds);
			mMenuIcon.setImageResource(R.drawable.img_persianas);
		}
	}

	/**
	 * Establece las funcionalidades principales de los botones
	 */
	private void setButtonsActions()
	{
		//Boton subir porcentaje
		mBplus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer higherPerc = 0;

				//Obtener el porcentaje actual del textview
				String actualPerc = mTVmodulePerc.getText().toString();

				//Si el porcentaje actual es "OFF", se pasa al 10 %
				if(actualPerc.equalsIgnoreCase("OFF"))
				{
					mTVmodulePerc.setText("10 %");
					return;
				}

				//Obtener el porcentaje actual del textview
				String higherPercStr;

				try
				{
					// Text with no space ("OFF" is handled above) makes indexOf return -1 and
					// substring throw, so the display restarts at 10 %.
					higherPercStr = actualPerc.substring(0, actualPerc.indexOf(' '));
				}
				catch (IndexOutOfBoundsException e)
				{
					mTVmodulePerc.setText("10 %");
					return;
				}

				//Se compara el porcentaje con los niveles posibles
				//Si no es numerico, se inicializa el porcentaje en 10%
				try {
					// Non-numeric text such as "? %" also restarts at 10 %.
					higherPerc = Integer.parseInt(higherPercStr);
				}catch (NumberFormatException e) {
					higherPerc = 10;
					mTVmodulePerc.setText(higherPerc + " %");
					return;
				}

				// Steps up to the next multiple of 10: "35 %" becomes 40 and "40 %" becomes 50. At
				// "100 %" or above the text is left as is.
				if (higherPerc < 10)
					higherPerc = 10;
				else if (higherPerc < 20)
					higherPerc = 20;
				else if (higherPerc < 30)
					higherPerc = 30;
				else if (higherPerc < 40)
					higherPerc = 40;
				else if (higherPerc < 50)
					higherPerc = 50;
				else if (higherPerc < 60)
					higherPerc = 60;
				else if (higherPerc < 70)
					higherPerc = 70;
				else if (higherPerc < 80)
					higherPerc = 80;
				else if (higherPerc < 90)
					higherPerc = 90;
				else if (higherPerc < 100)
					higherPerc = 100;
				else if(higherPerc >= 100)
					return;

				//Se inicializa el valor del textview
				mTVmodulePerc.setText(higherPerc.toString() + " %");
			}
		});

		//Boton bajar porcentaje
		mBless.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer lowerPerc = -1;

				//Obtener el porcentaje actual del textview
				String actualPerc = mTVmodulePerc.getText().toString();

				//Si el porcentaje actual es "OFF", no se puede bajar mas
				if(actualPerc.equals("OFF"))
					return;

				try
				{
					lowerPerc = Integer.parseInt(actualPerc.substring(0, actualPerc.indexOf(' ')));
				}catch (StringIndexOutOfBoundsException e) {
					// Text without a space shows "? %", and lowerPerc stays -1, so the step below
					// is skipped.
					Log.e(LOG_TAG, "mBless.onClick", e);
					mTVmodulePerc.setText("? %");
				}catch (NumberFormatException e) {

					// Non-numeric text such as "? %" jumps straight to the minimum: "OFF" for
					// lights, "0 %" for blinds.
					if(mModuleType == Constants.ILUMINACION_CODE)
						mTVmodulePerc.setText("OFF");
					else
						mTVmodulePerc.setText("0 %"); //en el caso de las persianas
					return;
				}

				// Steps down to the previous multiple of 10: "35 %" becomes 30 and "40 %" becomes
				// 30. Values of 0 or less, and the -1 left after a parse failure, change nothing.
				if(lowerPerc > 0)
				{
					if (lowerPerc > 90)
						lowerPerc = 90;
					else if (lowerPerc > 80)
						lowerPerc = 80;
					else if (lowerPerc > 70)
						lowerPerc = 70;
					else if (lowerPerc > 60)
						lowerPerc = 60;
					else if (lowerPerc > 50)
						lowerPerc = 50;
					else if (lowerPerc > 40)
						lowerPerc = 40;
					else if (lowerPerc > 30)
						lowerPerc = 30;
					else if (lowerPerc > 20)
						lowerPerc = 20;
					else if (lowerPerc > 10)
						lowerPerc = 10;
					else if(lowerPerc > 0)
						lowerPerc = 0;

					//Se inicializa el valor del texto
					if(lowerPerc == 0 && mModuleType == Constants.ILUMINACION_CODE)
						mTVmodulePerc.setText("OFF");
					else
						mTVmodulePerc.setText(lowerPerc.toString() + " %");
				}
			}
		});

		//Boton Que pone al maximo (100%) y envia directamente los cambios
		mBhundred.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTVmodulePerc.setText("100 %");
				// Sets the text first, then runs the modify listener, so the order is sent without
				// a second tap.
				mBmodify.performClick();
			}
		});

		//Boton Que pone al minimo (OFF o 0 %) y envia directamente los cambios
		mBzero.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if(mModuleType == Constants.ILUMINACION_CODE)
					mTVmodulePerc.setText("OFF");
				else
					mTVmodulePerc.setText("0 %");
				mBmodify.performClick();
			}
		});

		//Boton Modificar
		mBmodify.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				//Conversión y extracción del porcentaje
				String perc = mTVmodulePerc.getText().toString();
				try {
					if(perc.equalsIgnoreCase("OFF")) {
						// "OFF" maps to 0; any other text must be "<number> <suffix>". Text that
						// doesn't parse sends no order at all.
						mPercToSet = 0;
					} else {
						perc = perc.substring(0, perc.indexOf(' '));
						mPercToSet = Integer.parseInt(perc);
					}
				} catch (Exception e) {
					return;
				}

				/*
				 * Ahora se prepara el mensaje. Se usa mMessage, debido a que suponemos que los mensajes posteriores
				 * a la query van a diferir o el tipo o el porcentaje.
				 */
				mCurrentInstructionValue = DirectMessage.percentageToCode(mPercToSet,mModuleType);

				// Both displays are updated from the value being sent before the order starts, not
				// from the modules' reply. Nothing rolls them back if the order later fails.
				mInHandler.sendEmptyMessage(UPDATE_MOD_AND_ROOM_PERC);

				OrderAsyncTask order = new OrderAsyncTask();
				order.execute(mPercToSet);
			}
		});
	}

	private void handleMessage(Message msg)    	
	{
		try
		{
			switch (msg.what) {
			case UPDATE_ROOM_PERC:
				String roomTemp;
				// A negative value is the ERROR marker set when the query reply could not be
				// parsed, and it is shown as "? %".
				if(mCurrentInstructionValue < 0)
					roomTemp = "? %";
				else
					roomTemp = DirectMessage.getValueToDisplayFromResp(mCurrentInstructionValue, mModuleType, 0);
				mTVroomPerc.setText(roomTemp);

				//En el caso del porcentaje del modulo, unicamente se actualiza la primera vez
				if(mFirstQueryFlag)
					mTVmodulePerc.setText(roomTemp);

				mFirstQueryFlag = false;
				break;
			case UPDATE_MOD_AND_ROOM_PERC:
				/*
				 * El valor que llega aqui esta "casteado" segun la salida que deberian entregar los modulos
				 * por eso se requiere el metodo "getTextualInstruction"
				 */

				//En caso de ser una respuesta a una orden
				String textToDisplay = DirectMessage.getTextualInstruction(mModuleType, mCurrentInstructionValue,null);
				mTVroomPerc.setText(textToDisplay);
				mTVmodulePerc.setText(textToDisplay);

				break;
			case IMP_CONNECT:
				mAlertBox.show();
				break;
			case SHOW_ALERTBOX:
				mAlertBox.show();
				break;
			case QUERY_ERROR:
				//Update de la vista a "? %"y mostrar mensaje
				mTVroomPerc.setText("? %");
				mAlertBox.show();			
				break;
			}
		}
		catch(WindowManager.BadTokenException e)
		{
			Log.e(LOG_TAG,"BadTokenException: " + e.getMessage());
		}

	}

	/**
	 * Task que consulta el valor actual de la zona
	 * Durante el mismo se muestra un dialogo de progresso
	 */
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(PercentageMenu.this);

		/**
		 * Antes de hacer la conexión se muestra
		 * un mensaje de progreso
		 */
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		/**
		 * Una vez realizada la conexion se cierra
		 * el dialogo de progreso
		 */
		protected void onPostExecute(Integer what)
		{
			try
			{
				if(dialog.isShowing())
					dialog.dismiss();
			}catch(IllegalArgumentException ex)
			{
				Log.e(LOG_TAG,"QueryCommAsyncTask: IllegalArgumentException");
			}

			//Enviamos el mensaje al Handler para que muestre la AlertBox o actualice la UI
			if(what != null)
			{
				// A null code means there is nothing to show, so no handler message is sent.
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}

		@Override
		protected Integer doInBackground(DirectMessage... params) {
			String resp;
			Integer what = null;

			//Obtener el mensaje
			DirectMessage query = params[0];

			//Enviar el mensaje
			resp = mApplication.getConnection().sendDataAndRcvResp(query.getMessageString(), Constants.RETRIES, Constants.TIMEOUT_5);

			//Salida por error de comunicación
			if(resp == null)
			{	
				//Avisar de problema de conexion, tanto para query como para orden
				//Mostrar mensaje a traves de UIThread.
				//Configuración del AlertBox
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				what = IMP_CONNECT; //enviar la orden al Handler para que muestre la alertbox
			}

			//Finalmente yendo a los resultados parseados
			else
			{
				//Get all the modules individual responses (DIR, EXE and RESP in this case)
				String[] splittedMod = resp.split(",");

				switch(DirectMessage.getRespCode(resp))
				{
				// Only the message is set here; the title stays whatever the builder last held.
				case ER:
					// The responding module count is the number of comma fields after the first: a
					// reply with 3 fields reports 2 modules.
					mAlertBox.setMessage(String.format(PercentageMenu.this.getResources().getString(R.string.impossible_to_comm_with),
							(splittedMod.length - 1),
							query.getModuleCount(),
							query.getZone().getName()));

					what = QUERY_ERROR;
					break;

				case OK_PARAM:
					try
					{
						// The instruction code is the second comma field of the reply.
						String instrCode = splittedMod[1];
						//Se asigna el valor obtenido a mCurrentInstructionValue
						mCurrentInstructionValue = Integer.valueOf(instrCode);
					}catch(NumberFormatException e)
					{
						Log.e(LOG_TAG,"QueryAsyncTask. Parseo de la respuesta",e);
						mCurrentInstructionValue = ERROR;
					}

					what = UPDATE_ROOM_PERC;
					break;

				default:
					//Configuración del AlertBox
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					what = SHOW_ALERTBOX; //Enviar al handler para que muestre la alertbox
				}
			}
			return what;
		}	
	}

	/**
	 * Task for modifying a module instruction
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(PercentageMenu.this);

		/**
		 * Antes de hacer la conexión se muestra
		 * un mensaje de progreso
		 */
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consingment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		/**
		 * Una vez realizada la conexion se cierra
		 * el dialogo de progreso
		 */
		protected void onPostExecute(Integer whatID)
		{
			try
			{
				if(dialog.isShowing())
					dialog.dismiss();
			}catch(IllegalArgumentException ex)
			{
				Log.e(LOG_TAG,"OrderAsyncTask: IllegalArgumentException");
			}

			if(whatID != null)
			{
				//Se manda el mensaje al Handler con la informacion necesaria
				mInHandler.sendEmptyMessage(whatID);				
			}
			super.onPostExecute(whatID);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			String resp;
			int percToSet = params[0];
			boolean firstInsertFlag = true;
			int numMod;

			//Check all rooms for errors - also inserting a favorite per room
			for(Iterator<Zone> itr = mZoneList.iterator(); itr.hasNext();)
			{
				Zone zoneItem = itr.next();

				numMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneItem.getCode());
				// Zones with no modules of this type get neither a favorite nor an order, and the
				// loop carries on with the next zone.
				if(numMod <= 0)
					continue; //No hay modulos en esta zona: las siguientes reciben la orden

				//Before sending this, save the favorite
				//Also we need to know if it is a multi-favorite, for using the insert flag
				if(firstInsertFlag)
				{
					//Increase the favorite ID. It affects every room
					Favorite.increaseFavID(mApplication.getDb(), mModuleType); 
					firstInsertFlag = false;
				}

				//Insert this as a favorite
				if(mZoneList.size() < 2)
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, percToSet,false,zoneItem.getCode());
				else
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, percToSet,true,zoneItem.getCode());

				// This replaces mMessage, so later taps on a zone build their query from this
				// order message.
				mMessage = new DirectMessage(numMod,zoneItem,mModuleType,percToSet);
				resp = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), Constants.RETRIES, Constants.TIMEOUT_5);

				//Salida por error de comunicación
				if(resp == null)
				{	
					//Avisar de problema de conexion, tanto para query como para orden
					//Mostrar mensaje a traves de UIThread.
					//Configuración del AlertBox
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					// A communication failure stops the loop. Zones not yet reached get no order,
					// while favorites already saved stay saved.
					return IMP_CONNECT; //enviar la orden al Handler para que muestre la alertbox
				}

				//Get all the modules individual responses (DIR, EXE and RESP in this case)
				String[] splittedMod = resp.split(",");

				switch(DirectMessage.getRespCode(resp))
				{
				case ER:
					mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
							(splittedMod.length - 1),
							mMessage.getModuleCount(),
							mMessage.getZone().getName()));

					// An ER reply only shows the alert and the loop goes on to the remaining
					// zones. Any other unexpected code aborts the loop, as a failed connection
					// does.
					mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
					break;

				case OK:
					//Se informa que la recepción ha sido exitosa
					break;

				default:
					//Configuración del AlertBox
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return IMP_CONNECT; //enviar la orden al Handler para que muestre la alertbox
				}
			}
			// Reaching the end means no abort occurred; the UI keeps the values set before
			// sending.
			return null;
		}	
	}



	static class IncomingHandler extends Handler
	{
		/**
		 * The weak reference keeps the handler from holding a closed activity alive. Messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<PercentageMenu> mActivity;

		IncomingHandler(PercentageMenu activity)
		{
			mActivity = new WeakReference<PercentageMenu>(activity);
		}

		public void handleMessage(Message msg) 
		{
			PercentageMenu activity = mActivity.get();
			if(activity != null) {
				activity.handleMessage(msg);
			}     	
		}
	}

	/**
	 * Viewholder for improving the ListView
	 *
	 */
	private class ViewHolder
	{
		Zone zone;
		TextView tvZoneName;
	}

	/**
	 * Adaptador para el ListView de las Zonas
	 */
	private class ZoneAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		List<Zone> fullList;

		public ZoneAdapter(Context context, List<Zone> list)
		{
			fullList = list;
			mInflater = LayoutInflater.from(context);
		}		


		@Override
		public int getCount() {
			return fullList.size();
		}

		@Override
		public Object getItem(int position) {
			return fullList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ViewHolder holder;

			//Cuando exista una vista para reutilizar
			if (v != null && v.getTag() != null)
				holder = (ViewHolder)v.getTag();
			else {
				v = mInflater.inflate(R.layout.zonesrow_inner_menu, null);

				holder = new ViewHolder();
				holder.tvZoneName = (TextView) v.findViewById(R.id.zone_name);

				v.setTag(holder);
			}

			holder.zone = (Zone)getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());

			v.setTag(holder);
			return v;
		}
	}



}
