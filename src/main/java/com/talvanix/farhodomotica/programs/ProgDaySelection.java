package com.talvanix.farhodomotica.programs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Constants.PROGRAM_STATUS;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Esta actividad se presenta dentro de un subnivel del árbol de menús de programación.<br>
 * Este menú permite al usuario especificar los días para los que desea programar las
 * opciones seleccionadas en el menú anterior, permitiendo una programación para un día
 * concreto, varios días a la vez, o todos los días.
 * 
 * @see ProgAdvancedMenu
 */

public class ProgDaySelection extends ListActivity 
{
	private final static String LOG_TAG = "ProgDaySelection";
	private NexhoApplication mApplication = null;
	private Cursor mCursor;
	private IncomingHandler mInHandler;
	private int mModuleType;
	private List<Zone> mZoneList;
	private AlertDialog.Builder mAlertBox;
	private ArrayList<ItemHolder> mOptions = null;
	private Button mBproceed;
	private CheckedTextView mChkOneDay, mChkMultipleDays, mChkAllDay;
	private DayListAdapter mAdapter;
	private TextView mTVzones;						// Contiene el valor de las zonas
	private boolean prevStateOneZoneButton, 		// Guarda el estado del boton OneZone desde que se realiza una programacion de todos los dias
					mAssocTimetableFlag = false;	// Flag que indica si se está realizando una asociación horaria
	private ScheduleBlock[] mSchedBlockArrary = new ScheduleBlock[6]; // Array que almacena los bloques de un día, para poder enviarlo al presionar 'Enviar'
	private int mCurrentPosition = 0,				// Almacena la posicion del primer item en la lista
				mTopOffset = 0;						// Almacena el offset del primer item en la lista
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        // requestWindowFeature must be called before setContentView, and the custom title is
        // applied with setFeatureInt only after it.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        setContentView( R.layout.programs_day_selection );
        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);
        
        createAlertBox();
        // getExtras may call finish(), but onCreate keeps running. The null check below skips the
        // list setup when no zones arrived.
        getExtras();
        
        // Asignación del título de la ventana
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title );
        TextView title = (TextView) findViewById( R.id.textTitle );
        Zone.setModuleTypeString( mModuleType, title );

        referenceViews();
        
        if (mZoneList != null )
        {
            setZonesNames();
            setButtonsActions();
	        
	        mOptions = new ArrayList<ItemHolder>();
	    	mAdapter = new DayListAdapter( this, R.layout.programs_day_selection_row, mOptions );
        
	    	setListAdapter( mAdapter );
	        
	    	boolean allNotProgrammed = false;
	        
	        /* En el caso de que se vayan a programar luces, y haya una sola zona, habrá que comprobar
	         * si ya existe una programación o una asociación horaria definida, pues en ese caso se
	         * mostrará un mensaje avisando de que si se realizan modificaciones se perderá, y los
	         * días se mostrarán como no programados
	         */
	        if ((mModuleType == Constants.ILUMINACION_CODE) && (mZoneList.size() == 1))
	        {
	        	if (mAssocTimetableFlag)
	        	{
		        	if ( checkLigthingPrograms( mZoneList.get( 0 ) )) 
		        	{
		        		mAlertBox.setTitle( R.string.attention );
		                mAlertBox.setMessage( R.string.if_modify_delete_programs );
		                mAlertBox.show();
		                allNotProgrammed = true;
		        	}
		        }
	        	else
	        	{
	        		if ( checkTimeAssociations( mZoneList.get( 0 ) )) {
	        			mAlertBox.setTitle( R.string.attention );
	        			mAlertBox.setMessage( R.string.if_modify_delete_time_associations );
	        			mAlertBox.show();
	        			allNotProgrammed = true;
	        		}
	        	}
	        }
	        
 	        // When allNotProgrammed is true, the database state is not read.
 	        initOptionsList( allNotProgrammed );
        }
    }
    
    @Override
    protected void onStart() {
    	// Runs on every start, including the return from the next screen, so the mode always falls
    	// back to one-day.
    	initialState();
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);		
		super.onResume();
	}
    
    @Override
    protected void onPause() {
    	// Saves the first visible row and its pixel offset so onResume can restore the scroll
    	// position. The offset is 0 when the list has no child views.
    	mCurrentPosition = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	mTopOffset = (view != null) ? view.getTop() : 0;
   		super.onPause();
   	}
    
 
    /**
     * Esta función es llamada cuando ProgAdvancedMenu vuelve de enviar la configuración requerida.
     * En este callback habrá que diferenciar según tipos de funcionalidades:<br>
     * <ul><li>Si se optó por "Asociación Horaria", se asigna un bloque fijo a la primera posición del
     * array de ScheduleBlock y el resto de bloques se recuperan de 'data'.</li>
     * <li>En otro caso, se recuperarán todos los bloques de 'data' y se almacenarán en mSchedBlockArrary, 
     * para asignar a los días seleccionados inmediatamente más adelante</li>
     * </ul><br>
     * Si no hay ningún bloque definido se envía una orden de desactivación de la programación; en otro
     * caso se lanza un hilo para enviar a los dispositivos la programación
     * @param requestCode Vale 1 (ProgAdvancedMenu)
     * @param resultCode Vale ok si se programó algo; cualquier valor distinto en otro caso
     * @param data Contiene los bloques a asignar a los días selccionados
     */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		// 1 is the only request code this activity uses.
		if (resultCode == RESULT_OK && requestCode == 1)
		{
			if (mAssocTimetableFlag)
			{
				// Asignar el bloque único a la primera posicion
				mSchedBlockArrary[0] = new ScheduleBlock(0, mModuleType, 2, 0, 0, 0, 0, true);
				
				for (int i=1; i<6; i++)
				{
					ScheduleBlock sb = (ScheduleBlock) data.getSerializableExtra( Constants.blockName[i-1]);
					mSchedBlockArrary[i] = sb;
				}
				
				// Se envía la orden de borrar la programación de los días indicados (sólo en caso de que no haya nada que enviar)
				if ((mSchedBlockArrary[1] != null) && (mSchedBlockArrary[1].isDefined()))
					new OrderAsyncTask().execute(0);
				else
					new DeactivateProgAsyncTask().execute();
				
				// Refrescar la programación mostrada en la lista
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				for (int i=0; i<6; i++)
				{
					ScheduleBlock sb = (ScheduleBlock) data.getSerializableExtra( Constants.blockName[i]);
					mSchedBlockArrary[i] = sb;
				}
				
				// Se envía la orden de borrar la programación de los días indicados (sólo en caso de que no haya nada que enviar)
				if ((mSchedBlockArrary[0] != null) && (mSchedBlockArrary[0].isDefined()))
					new OrderAsyncTask().execute(0);
				else
					new DeactivateProgAsyncTask().execute();

				// Refrescar la programación mostrada en la lista
				mAdapter.notifyDataSetChanged();
			}

		}
		
		else {
			// A cancel or any other result clears the selection so no day stays checked.
			mAdapter.setItemSelection( false );
		}
		super.onActivityResult( requestCode, resultCode, data );
	}


    /** 
     * Cada vez que se pulsa sobre un item se cambia el estado de su checkbox. Si es el modo de
     * selección por un solo dia, se lanza la actividad ProgAdvancedMenu con el campo 'día' con
     * el valor seleccionado.
     * @param l La lista
     * @param v La vista
     * @param position Posición a la que corresponde el item pulsado
     * @param id El id del item pulsado (no utilizado)
     */
	@Override
    protected void onListItemClick( ListView l, View v, int position, long id ) 
	{
		ItemHolder itemChoice = (ItemHolder) l.getItemAtPosition(position);
        CheckBox chkZoneName = (CheckBox) v.findViewById( R.id.chk_prog_day );
        chkZoneName.toggle();
        
        // The adapter's flags are indexed by position, which equals the day index.
        mAdapter.set( position, chkZoneName.isChecked() );

        // In one-day mode the tap opens the next screen at once for that day.
        if ( mChkOneDay.isChecked() ) {
            // Have an intent here and put values to go to next activity
        	Intent i;
        	if (mAssocTimetableFlag)
        		i = new Intent( ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class );
        	else
        		i = new Intent( ProgDaySelection.this, ProgAdvancedMenu.class );
            i.putExtra( "Day", itemChoice.dayID );	
            // The zone is passed only when exactly one zone is selected. With several zones the
            // next screen gets none.
            if (mZoneList.size() == 1)
            	i.putExtra( "zones", mZoneList.get( 0 ) );			
            i.putExtra( "ModuleType", mModuleType );
            startActivityForResult( i, 1 );	
        }
    }
	
/*---------------------------------------------------------------------------------------------------------------------------------*
 * Métodos privados                                                                                                                *
 *---------------------------------------------------------------------------------------------------------------------------------*/

	/**
 	* Comprueba si ya existe alguna programación de luces para la zona 'z' seleccionada, con
 	* la condición de que el bloque 1 no ocupe el día completo (de 00:00 a 24:00). En cuyo
 	* caso, se mostrará un mensaje avisando de que al realizar modificaciones se borrarán
 	* los programas existentes.
 	* @param z La zona que se va a validar
 	* @return True si hay ya definida una programación para dicha zona; falso si está
 	* la programación por defecto. True si se produce una excepción en el acceso a la Base de Datos
 	*/
	private boolean checkLigthingPrograms( Zone z ) 
	{
		Cursor cursor = null;
		String[] columns; String where; String table;
		
		columns = new String[] {
		 	"id"
		};
		
		table = "Program";
		where = "programType=201 AND associatedZone=" + z.getCode();
		
		try
		{
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, null );
			
			int programID;
			if ((cursor != null) && cursor.moveToFirst())
			{
				programID = cursor.getInt( 0 );	
			}
			else {
				return false;									// Si el programa no existía, no hay que validar nada
			}
			
			// Counts as an existing program any day row whose block 1 does not span the whole day.
			// That is, it starts anywhere but minute 0, or ends anywhere but 1440 (24:00) or 0.
			table = "ProgramDayDB";
			where = "associatedProgram=" + programID + 
					" AND (block1Init!=0 " +
							" OR (block1Finish!=1440 " +
							"AND block1Finish!=0))";
			cursor.close();
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, null );
			
			if (cursor == null)
				return false;
			
			if (cursor.moveToFirst()) {
				return true;
			}
			else
				return false;	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On a query error the zone is treated as programmed, so the warning is shown and the
			// days are listed as not programmed.
			return true;											// Si la consulta genera excepción, devolver true para evitar errores posteriores
		}
		finally
		{
			if (cursor != null)
				if (!cursor.isClosed()) cursor.close();
		}
	}
	
	/**
	* Comprueba si se han definido asociaciones horarias para la zona seleccionada, si es que esta
	* sera la única zona seleccionada.
	* @param z La zona que se va a validar
	* @return Verdadero si hay asociaciones horarias definidas, falso en otro caso
	*/
	private boolean checkTimeAssociations( Zone z )
	{
		Cursor cursor = null;
		String[] columns; String where; String table;
		
		columns = new String[] {
		 	"id"
		};
		
		table = "Program";
		where = "programType=201 AND associatedZone=" + z.getCode();
		
		try
		{
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, null );
			
			int programID;
			if ((cursor != null) && cursor.moveToFirst())
			{
				programID = cursor.getInt( 0 );	
			}
			else {
				return false;									// Si el programa no existía, no hay que validar nada
			}
			
			// Time associations are day rows whose block 1 covers the whole day (0 to 1440, or
			// ending at 0) and whose block 2 is set, where -1 means unset.
			table = "ProgramDayDB";
			where = "associatedProgram="+programID + " AND (block1Init=0 " +
					" AND (block1Finish=1440" +
							" OR block1Finish=0)" +
					" AND block2Command != -1)";
			
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, null );
			
			if (cursor == null)
				return false;
			
			if (cursor.moveToFirst()) {
				return true;
			}
			else
				return false;	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;											// Si la consulta genera excepción, devolver true para evitar errores posteriores
		}
		finally
		{
			if (cursor != null)
				if (!cursor.isClosed()) cursor.close();
		}
	}
	
	/**
	 * Crea el cuadro de diálogo que servirá para notificar errores.
	 */
	private void createAlertBox() 
	{
		mAlertBox = new AlertDialog.Builder( this );
		// The dialog cannot be cancelled, so the user has to press the button. The builder is
		// shared: callers set the title and message just before show(), and each show() builds a
		// new dialog with the latest text.
		mAlertBox.setCancelable( false );
		mAlertBox.setPositiveButton( R.string.ok_alertbox,			// El usuario pulsó "Aceptar"
				new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
					}
				});
	}
	
	/**
	 * Recupera los valores que se han pasado como campos en el Intent llamante. Entre ellos,
	 * el tipo de módulo [ModuleType], la lista de zonas [zones] y si es una asociación horaria [AssocTimetable].
	 */
	private void getExtras() 
	{
		Intent i = getIntent();
		// -1 marks a missing ModuleType extra.
		mModuleType = i.getIntExtra( "ModuleType", -1 );
        mZoneList = (List<Zone>) i.getSerializableExtra( "zones"); 
        mAssocTimetableFlag = i.getBooleanExtra("AssocTimetable", false);
        if (mModuleType == -1)
        {
 			Log.e(LOG_TAG, "Error al obtener mModuleType del Intent");

        	finish();
        }
        else if (mZoneList == null)
        {
 			Log.e(LOG_TAG, "Error al obtener mZoneList del Intent");

        	finish();
        }
	}
	
	/**
	 * Dado un tipo de módulo y una zona, consulta el día/s ya programado/s.
	 * @param z La zona sobre la que se va a hacer la consulta
	 * @return Lista con los días ya programados. Null si no existe el programa, o si se produce 
	 * excepción en la consulta a la BD
	 */
	private List<Integer> getProgrammedDays(Zone z)
	{
		Cursor cursor = null;
		String[] columns; String where; String table;
		
		if (mModuleType == Constants.CARGAS_CODE)
		{
			columns = new String[] {
			 	"id"
			};
			
			table = "ProgramLoad";
			where = "associatedZoneLoad = " + z.getCode();
		}
		else
		{
			columns = new String[] {
			 	"id"
			};
			
			table = "Program";
			where = "programType=" + mModuleType + " AND associatedZone=" + z.getCode();
		}
		
		try
		{
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, null );
			
			int programID;
			if ( (cursor != null) && cursor.moveToFirst()) 
			{
				programID = cursor.getInt( 0 );
			}
			else
			{
				return null; 
			}
			
			if (mModuleType == Constants.CARGAS_CODE)
			{
				table = "ProgramLoadDayDB";
				where = "associatedProgramLoad = " + programID;
			}
			else
			{
				table = "ProgramDayDB";
				where = "associatedProgram=" + programID;
			}
			
			columns = new String[] {
				"dayOfWeek"
			};
			
			// "1 ASC" orders by the first selected column, dayOfWeek.
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, "1 ASC" );
			
			List<Integer> integerList = Constants.getIntegerList( cursor, 0, true );
			
			// Si el programa no tiene ningún día programado, se elimina
			if ( (integerList == null) || integerList.isEmpty() )
			{
				if (mModuleType == Constants.CARGAS_CODE)
					table = "ProgramLoad";
				else
					table = "Program";
				where = "id = " + programID;
				
				// Reading the days has a side effect: a program with no day rows is deleted here.
				mApplication.getDb().delete( table, where, null );
				
			}
			
			return integerList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;		// Si la consulta genera excepción, devolver null
		}
		finally
		{
			if (cursor != null)
				if (!cursor.isClosed()) cursor.close();
		}
	}
	
	/**
	 * Recupera el estado de la programación para una zona dada
	 * @param zoneID Código identificador de la zona sobre la que se está ejecutando la actividad
	 * @return Estado de la programación para el día elegido (ACTIVE/INACTIVE/NOT_PROGRAMMED)
	 */
	private Constants.PROGRAM_STATUS getProgramStatus(int zoneID) 
	{
		Cursor cursor = null;
		String[] columns; String where; String table;
		
		if (mModuleType == Constants.CARGAS_CODE)
		{
			table = "ProgramLoad";
			where = "associatedZoneLoad=" + zoneID;
		}
		else 
		{
			table = "Program";
			where = "associatedZone=" + zoneID + " AND programType=" + mModuleType;
		}
		
		try
		{
			columns = new String[] { "status" };
			
			cursor = mApplication.getDb().query( table, columns, where, null, null, null, null );
			
			// A missing program shows as NOT_PROGRAMMED, and so does any query error.
			if ( !cursor.moveToFirst() )		// Si el programa no existía, devolver estado no programado
				return PROGRAM_STATUS.NOT_PROGRAMMED;
			
			int progStatus = cursor.getInt(0);
			return Program.getProgramStatus( progStatus );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
		}
		finally
		{
			if (cursor != null)
				if (!cursor.isClosed()) cursor.close();
		}
	}
	
	/**
	 * Devuelve las posiciones de los días marcados como seleccionados
	 * @return Lista con los días seleccionados
	 */
	private ArrayList<Integer> getSelectedDays()
	{
		// Recorrer ArrayList e incluir en la selección los días que tengan una entrada a true
		ArrayList<Integer> daySelection;
		// This is the adapter's own array of seven flags, not a copy. Indexes are returned in
		// ascending order.
		boolean[] itemSelection = mAdapter.getItemSelection();

		if (itemSelection == null) {
			daySelection = new ArrayList<Integer>();
		}
		else {
			daySelection = new ArrayList<Integer>();
			for (int i=0, len=itemSelection.length; i<len; i++)
			{
				if (itemSelection[i]) daySelection.add( i );
			}
		}

		return daySelection;
	}

	/**
	 * Vuelve a asignar estados por defecto a los controles
	 */
    private void initialState() {
    	// Presentar como estado inicial el botón "One Zone" y un estado de los checkboxes según si están activadas las zonas o no
        mChkOneDay.setChecked( true );
        // prevStateOneZoneButton records whether the last mode chosen was one-day. The all-days
        // button reads it.
        prevStateOneZoneButton = true;
        mChkMultipleDays.setChecked( false );
        mChkAllDay.setChecked( false );
        // Proceed is shown only in multiple-day mode.
        mBproceed.setVisibility( View.GONE );
        
        mAdapter.notifyDataSetChanged();
    }

	/**
	 * Rellena inicialmente la lista de días con su estado de programación
	 * @param defaultNotProgrammed True si la lista debe estar marcada como sin programar, independientemente
	 * de la B.B.D.D.
	 */
	private void initOptionsList( boolean defaultNotProgrammed ) 
	{
		try
		{
			// Staging list. The adapter was built on the earlier list, so rows reach it only
			// through add() below.
			mOptions = new ArrayList<ItemHolder>();
			Constants.PROGRAM_STATUS status = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
			// Rellenar los contenidos de la lista propia de la subclase
			
			for (int i=0, len=7; i<len; i++) {
				ItemHolder h = new ItemHolder();
				
				switch (i)
				{
				case 0:
					h.itemDay = getString( R.string.monday );
					break;
				case 1:
					h.itemDay = getString( R.string.tuesday );
					break;
				case 2:
					h.itemDay = getString( R.string.wednesday );
					break;
				case 3:
					h.itemDay = getString( R.string.thursday );
					break;
				case 4:
					h.itemDay = getString( R.string.friday );
					break;
				case 5:
					h.itemDay = getString( R.string.saturday );
					break;
				case 6:
					h.itemDay = getString( R.string.sunday );
					break;
				}
				h.ps = status;
				h.dayID = i;
				mOptions.add( h );
			}
			
			// Statuses are read from the database only for a single zone. With several zones every
			// day shows NOT_PROGRAMMED.
			if ((mZoneList.size() == 1) && !defaultNotProgrammed)
			{
				status = getProgramStatus( mZoneList.get( 0 ).getCode() );
				
				List<Integer> daysList = getProgrammedDays( mZoneList.get( 0 ) );
				
				if ((daysList != null) && (!daysList.isEmpty()))
				{
					int i;
					for (Integer integer : daysList) {
						i = integer;
						// The status belongs to the whole program, so every programmed day shows
						// the same one. A dayOfWeek outside 0–6 throws, is caught below, and the
						// rows are still added.
						mOptions.get( i ).ps = status;
			    	}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		final int size = mOptions.size();
		if ((mOptions != null) && (size > 0)) {
			for (int i=0; i < size; i++) {
				mAdapter.add( mOptions.get( i ) );
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Obtiene las referencias a los componentes de la vista, para su utilizaci&oacute;n posterior
	 */
	private void referenceViews() {
		mChkOneDay = (CheckedTextView) findViewById( R.id.prog_one_day );
		mChkMultipleDays = (CheckedTextView) findViewById( R.id.prog_multiple_days );
		mChkAllDay = (CheckedTextView) findViewById( R.id.prog_all_days );
		mBproceed = (Button) findViewById( R.id.b_prog_day_proceed );
        mTVzones = (TextView) findViewById( R.id.tv_prog_day_zones_name );
	}


	/**
	 * Define las acciones a llevar a cabo cada vez que se pulse uno de los botones
	 */
    private void setButtonsActions() {
    	
    	mChkOneDay.setOnClickListener( new OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// Clicking a mode that is already checked does nothing, so the three modes behave
				// as a radio group.
				if ( !mChkOneDay.isChecked() ) 
				{
					mChkOneDay.toggle();
					mBproceed.setVisibility( View.GONE );
					prevStateOneZoneButton = true;
					mChkMultipleDays.setChecked( false );
					mChkAllDay.setChecked( false );
					// Switching to one-day mode clears every selected day.
					mAdapter.setItemSelection( false ); 
					mAdapter.notifyDataSetChanged();
				}
			}
		});
    	
    	mChkMultipleDays.setOnClickListener( new OnClickListener() 
    	{
			public void onClick(View v) 
			{
				if ( !mChkMultipleDays.isChecked() ) 
				{
					mChkMultipleDays.toggle();
					mBproceed.setVisibility( View.VISIBLE );
					mChkOneDay.setChecked( false );
					mChkAllDay.setChecked( false );
					// The current selection is kept when switching to multiple days.
					prevStateOneZoneButton = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		});
    	
    	mChkAllDay.setOnClickListener( new OnClickListener() 
    	{
			public void onClick( View v ) 
			{
				// Coming from one-day mode, all days are selected and the next screen opens at
				// once with Day -1. From multiple-day mode the days are only checked, and Proceed
				// must be pressed.
				if (prevStateOneZoneButton)
				{
					mAdapter.setItemSelection( true );
					
		            // Have an intent here and put values to go to next activity
					Intent i;
		        	if (mAssocTimetableFlag)
		        		i = new Intent( ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class );
		        	else
		        		i = new Intent( ProgDaySelection.this, ProgAdvancedMenu.class );
		            
		            i.putExtra( "Day", -1 );			
		            if (mZoneList.size() == 1)
		            	i.putExtra( "zones", (Serializable)mZoneList.get( 0 ) );
		            i.putExtra( "ModuleType", mModuleType );
		            startActivityForResult( i, 1 );
				}
				else
				{
					mChkAllDay.setChecked( true );
					mAdapter.setItemSelection( true ); 
					mAdapter.notifyDataSetChanged();
				}
			}
		});
    	
    	// Al pulsar el botón, se hará la llamada a la siguiente actividad, pasando el día seleccionado
    	// si sólo hay uno, o -1 si hay varios
    	mBproceed.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
	            List<Integer> selectedDays = getSelectedDays();

	            // Nothing happens when no day is checked.
	            if ((selectedDays != null) && !selectedDays.isEmpty())
	            {
		            // Have an intent here and put values to go to next activity
					Intent i;
		        	if (mAssocTimetableFlag)
		        		i = new Intent( ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class );
		        	else
		        		i = new Intent( ProgDaySelection.this, ProgAdvancedMenu.class );
		            
		            // Day is the single index chosen, or -1 for several days.
		            if (selectedDays.size() == 1)
		            	i.putExtra( "Day", selectedDays.get( 0 ) );
		            else
		            	i.putExtra( "Day", -1 );				
		            if (mZoneList.size() == 1)
		            	i.putExtra( "zones", (Serializable)mZoneList.get( 0 ) );
		            i.putExtra( "ModuleType", mModuleType );
		            startActivityForResult( i, 1 );	
	            }
			}
		});
	}

	/**
	 * Rellena el campo "tv_prog_day_zones_name" con la lista de las zonas seleccionadas
	 */
	private void setZonesNames() {
		String zoneNames = "";
		boolean firstIt = true;
		
		// Names are joined with ", ". An empty list leaves the text empty.
		for (Zone z : mZoneList) {
			if (firstIt) {
				zoneNames += z.getName();
				firstIt = false;
			} else {
				zoneNames += ", " + z.getName();
			}
		}
		
		mTVzones.setText( zoneNames );
	}
	
static class IncomingHandler extends Handler 
{
	/**
	 * The weak reference keeps queued messages from holding a finished activity. Messages that
	 * arrive after it has been collected are dropped.
	 */
	private final WeakReference<ProgDaySelection> mActivity;
	IncomingHandler(ProgDaySelection activity)
	{
		mActivity = new WeakReference<ProgDaySelection>(activity);
	}

	@Override					
	public void handleMessage( Message msg ) 
	{
		ProgDaySelection activity = mActivity.get();
		if (activity != null)
		{
			activity.handleMessage( msg );
		}
	}
}

    /**
     * Se utiliza para acceder a los componentes de la vista, para así poder modificar el estado 
     * de los checkboxes según se produzca
     * 
     */
    public class ItemHolder 
    {
        /** Nombre del día */
        String itemDay;
        /** Estado de programación del día */
        Constants.PROGRAM_STATUS ps;
        /** ID del día */
        int dayID;
        /** Checkbox de la vista */
        CheckBox cb;
        /** Icono de la flecha de siguiente nivel */
        ImageView ivSelectArrow;
    }

    /**
     * Define la estructura de la vista y cómo se presentan sus distintos componentes
     */
    public class DayListAdapter extends ArrayAdapter<ItemHolder> 
    {
        /** Lista de ItemHolders */
    	private ArrayList<ItemHolder> items;
        /** Lista de booleans para indicar qué días han sido seleccionados (usados si se elige "Programar todos los días juntos" o "Programar varios días juntos" */
    	private boolean[] itemSelection;

        /** 
         * Crea un adaptador para definir cómo se presentan los componentes predefinidos
         * @param context Contexto de la actividad
         * @param textViewResourceId Layout de cada fila
         * @param items Lista de ItemHolders (items) a presentar
         */
        public DayListAdapter( Context context, int textViewResourceId, ArrayList<ItemHolder> items ) {
                super( context, textViewResourceId, items );
                this.items = items;
                // Seven flags, one per day, created before any row is added.
                this.itemSelection = new boolean[7];              // Almacena qué días están seleccionados
        }
        
        /**
         * Devuelve en forma binaria los días seleccionados
         * @return Máscara de bits con un bit por cada día seleccionado
         */
        public int getBinaryDays() {
        	
        	int num = 0;
        	
        	ArrayList<Integer> selectedDays = getSelectedDays();
        	
            for (Integer d : selectedDays) {
        		// Bit d stands for day index d, with Monday as 0 and Sunday as 6. Monday and
        		// Wednesday give 1 + 4 = 5, and all seven days give 127. The same indexes are
        		// stored as dayOfWeek in the day tables.
        		num += (int)(Math.pow(2.0, (double)d));
            }
        	return num;
        }
        
        /**
         * Devuelve el número de items que se van a presentar
         * @return Número de items
         */
        @Override
        public int getCount() {
			return items.size();
		}
        
        /**
         * Recupera el item de una posición
         * @param position Posición del item
         * @return El item
         */
        @Override
        public ItemHolder getItem(int position) {
        	return items.get( position );
        }

        /**
         * Devuelve el ID del item en una posición
         * @param position Posición del item
         * @return La propia posición
         */
        @Override
        public long getItemId(int position) {
			return position;
		}
        
        /**
         * Devuelve el número de estados de selección
         * @return Longitud del array de selección, o 0 si no existe
         */
        public int getItemsLength() {
			return (itemSelection == null) ? 0 : itemSelection.length;
		}
        
        /**
         * Establece si un item se considera seleccionado o no
         * @param i posición en la lista del item
         * @param b estado de selección del item
         */
		public void set(int i, boolean b) {
			// There is no bounds check, so i must be between 0 and 6.
			itemSelection[i] = b;
		}
		
		/**
         * Obtiene la lista con los booleanos de cada item
         * @return Array con el estado de selección de cada día
         */
		public boolean[] getItemSelection() {
			return itemSelection;
		}

		/**
         * Establece el mismo estado de selección para todos los items de la lista
         * @param item estado de selección de los items
         */
		public void setItemSelection(boolean item) {
			// Applies the same state to all seven flags and repaints the list.
			final int len = mAdapter.getItemsLength();
			for (int i=0; i < len; i++) {
				mAdapter.set( i, item );
			}
			
			notifyDataSetChanged();
		}

		/**
         * Establece los valores con los que estará compuesta una vista, en este caso un item de la lista.
         * @param position Posición del item cuyo contenido se va a mostrar
         * @param convertView Vista reutilizable
         * @param parent Vista padre
         * @return La vista del item
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
        View v = convertView;
        if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = vi.inflate( R.layout.programs_day_selection_row, null );
        }
        final ItemHolder holder = items.get( position );
        if (holder != null) {
        	TextView tvDay = (TextView) v.findViewById( R.id.tv_prog_day_name );
        	TextView tvStatus = (TextView) v.findViewById( R.id.tv_prog_day_status );
        	if ( (tvDay != null) && (tvStatus != null)) 
        	{
        		tvDay.setText( holder.itemDay );
        		tvStatus.setText( Zone.getProgramStatusAsString( ProgDaySelection.this, holder.ps ) );
        	}
            // Views are stored back into the holder on every bind. They point to whichever row
            // last showed this item.
            holder.cb = (CheckBox) v.findViewById( R.id.chk_prog_day );
            holder.ivSelectArrow = (ImageView) v.findViewById( R.id.iv_item_select_arrow );
            // The checkbox state comes from itemSelection, not from the recycled view, so a reused
            // row shows the correct day.
            holder.cb.setChecked( itemSelection[position] );
            // One-day mode hides the checkbox and shows the arrow. The other modes do the reverse.
            if (mChkOneDay.isChecked()) {
            	holder.cb.setVisibility( View.INVISIBLE );
            	holder.ivSelectArrow.setVisibility( View.VISIBLE );
            }
            else {
            	holder.ivSelectArrow.setVisibility( View.INVISIBLE );
            	holder.cb.setVisibility( View.VISIBLE );
            }
        }
        return v;
        }
    }

	
/*---------------------------------------------------------------------------------------------------------------------------------*
 * Métodos y clases privados                                                                                                       *
 *---------------------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Se encarga de manejar los mensajes del hilo
	 * @param msg Mensaje recibido
	 */
    private void handleMessage( Message msg ) 
    {
        switch ( msg.what ) {
        case Constants.SHOW_ALERTBOX: mAlertBox.show(); return; // una zona fallo: la tarea sigue con las demas y aun lee la seleccion
        case 1: mAlertBox.show(); break;
        // Shows the alert whose text the task set before returning.
        case Constants.IMP_CONNECT: mAlertBox.show(); break;
        case Constants.DELETED_PROG: // OK al borrar toda la programación de un día, se repinta el día
        {
        	List<Integer> daysDel = getSelectedDays();
        	
        	for (Integer pos : daysDel) {
        		// Marks the days that are selected when the message arrives. This relies on the
        		// selection being unchanged since the task read it.
        		mAdapter.getItem( pos ).ps = PROGRAM_STATUS.NOT_PROGRAMMED;
        	}

        	mAdapter.notifyDataSetChanged();
        	break;
        }
        case Constants.UPDATED_PROG: // OK al programar un día, se repinta el día
        {
        	List<Integer> daysUpd = getSelectedDays();
        	
        	for (Integer pos : daysUpd) {
        		mAdapter.getItem( pos ).ps = PROGRAM_STATUS.ACTIVE;
        	}
        	// The status belongs to the whole program, so days still shown as INACTIVE are brought
        	// in line with the newly active program.
        	for (int i = 0; i < 7; i++){
        		if (mAdapter.getItem( i ).ps == PROGRAM_STATUS.INACTIVE){
        			mAdapter.getItem( i ).ps = PROGRAM_STATUS.ACTIVE;
        		}
        	}
        	
        	mAdapter.notifyDataSetChanged();        	
        	break;
        }
        }
        
        // Selection is cleared only at the end, after the rows have been repainted from it. Both
        // background tasks read the selection again for every zone, so it has to stay as it is
        // until the task's final message arrives.
        mAdapter.setItemSelection( false );

    }
	
	
/*---------------------------------------------------------------------------------------------------------------------------------*
 * Clases privadas no final                                                                                                        *
 *---------------------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Envía a los módulos la orden de desactivar la programación de los días seleccionados
	 * y elimina esos días de la base de datos
	 */
    private class DeactivateProgAsyncTask extends AsyncTask<Void, Void, Integer> 
    {
         /**
          * A non-cancelable dialog stays up from onPreExecute until onPostExecute.
          */
         private ProgressDialog dialog = new ProgressDialog( ProgDaySelection.this );

         @Override
         protected void onPreExecute() 
         {
              dialog.setMessage( getString( R.string.checking ) );
              dialog.setCancelable( false );
              dialog.setIndeterminate( true );
              dialog.show();
              super.onPreExecute();
         }

         @Override
         protected Integer doInBackground( Void... params ) 
         {
               boolean modFlag = false;
        	   
        	   // Computed once and sent to every zone. The rows deleted below come from a fresh
        	   // read of the selection for each zone.
        	   int days = mAdapter.getBinaryDays();
        	   
               Iterator<Zone> itr = mZoneList.iterator();
               Zone zoneItem;
               int zoneItemID, numMod = 0;
               while ( itr.hasNext() ) 
               {
                    zoneItem = itr.next();
                    zoneItemID = zoneItem.getCode();

    		   	    numMod = mApplication.getDbHelper().getNumberOfModules( mModuleType, zoneItemID );
    		   	    if (numMod <= 0) continue;	// sin modulos: las siguientes zonas reciben la orden
    		   	    
    		   	    String msg;
                    if (mModuleType == Constants.CLIMATIZACION_CODE)
                    {
                    	// Ignorar el parámetro del receptor
                        msg = "D#" + zoneItemID + "#" + numMod + "#0#0*P#" + (days);
                    }
                    else
                    	msg = "D#" + mModuleType + "#" + zoneItemID + "#"+ numMod + "#0#0*P#" + (days);
                    
                    msg += getDeactivateProgMsg() + "/";
                    
                    String resp = mApplication.getConnection().sendDataAndRcvResp( msg, Constants.RETRIES, Constants.TIMEOUT_5 );
                    if (resp == null) {
                    	 mAlertBox.setTitle( R.string.impossible_conn );
                         mAlertBox.setMessage( R.string.check_conn );    
                         return Constants.IMP_CONNECT;
                    }
                    
                    String[] splittedResp = resp.split( "," );
		   	    	// As when sending a schedule, only OK touches the database, ER alerts and
		   	    	// continues, and any other code ends the task.
		   	    	switch (DirectMessage.getRespCode( resp )) 
		            {
						case ER:
						{		
							mAlertBox.setMessage( String.format( 
									getResources().getString( R.string.impossible_to_comm_with ), 
									( splittedResp.length - 1 ), numMod, zoneItem.getName() ) );
							mInHandler.sendEmptyMessage( Constants.SHOW_ALERTBOX );
							break;
						}
						case OK: 
						try
						{
							int programID = -1;
							String table = null, tableDay, whereColumn;
							
							if (mModuleType == Constants.CARGAS_CODE)
							{
								table = "ProgramLoad";
								tableDay = "ProgramLoadDayDB";
								whereColumn = "associatedProgramLoad";
							}
							else
							{
								table = "Program";
								tableDay = "ProgramDayDB";
								whereColumn = "associatedProgram";
							}						
							
							programID = getProgramId( zoneItemID );
	                              
							List<Integer> selectedDays = getSelectedDays();

							for (int i=0; i < selectedDays.size(); i++)
							{
								// One DELETE is made per selected day, limited to this zone's
								// program.
								mApplication.getDb().delete( tableDay, whereColumn + "=" + programID + " AND dayOfWeek=" + selectedDays.get( i ), null );
							}
						   	 
							// This runs after the day rows are deleted, so a program left without
							// any day row is removed too.
							deleteProgramIfNecessary( table, tableDay, whereColumn, zoneItemID, programID);
							modFlag = true;
					   	    
						    String column;
			   	    		switch (mModuleType)
				   	    	{
				   	    	case Constants.CLIMATIZACION_CODE:
				   	    		column = "programsClimaSyncId";
				   	    		break;
				   	    	case Constants.CARGAS_CODE:
				   	    		column = "programsCargasSyncId";
				   	    		break;
				   	    	case Constants.ILUMINACION_CODE:
				   	    		column = "programsLucesSyncId";
				   	    		break;
				   	    	case Constants.PERSIANAS_CODE:
				   	    		column = "programsPersianasSyncId";
				   	    		break;
				   	    	default:
				   	    		modFlag = true;
				   	    		continue;
				   	    	}
			   	    		
			   	    		// Actualizar la zona indicando que hubo un cambio en la programación...
			   	    		mApplication.getDb().execSQL( "UPDATE General" +
   	   		            			 " SET " + column + " = " + column + " + 1" );
						}
				   	    catch ( SQLiteException ex ) 
				   	    {
				   	    	ex.printStackTrace();
							finish();
							// After a database error the activity is finished and null is
							// returned, so onPostExecute posts nothing.
							return null;
							// Este error no se recupera de ninguna manera, así que terminamos directamente
						}
						break;
		            	default:
		            		mAlertBox.setTitle( R.string.command_error_title );
		            		mAlertBox.setMessage( R.string.command_error_msg );
		            		return Constants.IMP_CONNECT;		//Si se recibe un código de error de respuesta
		            }
	             }
	             // null when no zone succeeded (all skipped or all ER). No message is posted, so
	             // the selection is not cleared.
	             if (modFlag) return Constants.DELETED_PROG;			// El hilo terminó correctamente
	             else return null;
          }
        
        /**
         * Tras haber realizado las operaciones en segundo plano, cerrará el diálogo de progreso,
         * y notificará el fin de la ejecución al Handler correspondiente
         * @param whatID mensaje a mostrar
         */
         @Override
         protected void onPostExecute(Integer whatID) 
         {
              try {
                   if (dialog.isShowing()) {
                        dialog.dismiss();
                   }
              } catch ( IllegalArgumentException e ) {
            	 // Dismissing a dialog whose window is already gone throws
            	 // IllegalArgumentException. It is caught so the result is still posted.
            	 Log.e(LOG_TAG, "OrderAsyncTask", e);
              }
              if (whatID != null)
            	  mInHandler.sendEmptyMessage( whatID );
              super.onPostExecute( whatID );
         }
         
         /**
          * Dependiendo del tipo de módulo, construye una cadena con las instrucciones para
          * desactivar el envío de programación
          * @return La cadena con las instrucciones especificadas
          */
         private String getDeactivateProgMsg()
         {
         	String msg = "";
 			switch(mModuleType)
 			{
 			case Constants.CLIMATIZACION_CODE:
 				// Six identical default groups, one per block slot. This is the same group
 				// OrderAsyncTask sends for undefined blocks. Climate uses a different instruction
 				// value than the other types.
 				for (int i=0; i<6; i++)
 					msg+="#5#24#60#24#60";
 				break;
 			default:
 				for (int i=0; i<6; i++)
 					msg+="#253#24#60#24#60";
 			}
 			return msg;
         }
         
         /**
          * Si después de haber enviado 'Borrar' no queda nada programado en ninguno de los días, también se eliminará
          * el programa correspondiente
          * @param tableProgram Tabla de programas
          * @param tableDay Tabla de días de un programa
          * @param whereColumn Columna de la relación entre tabla de programas y tabla de días de un programa
          * @param zoneID Identificador de la zona a cuyo programa afecta
          * @param programID Identificador del programa a borrar
          * @return True si se borró, false en otro caso
          */
         private boolean deleteProgramIfNecessary(String tableProgram, String tableDay, String whereColumn, int zoneID, int programID) 
         {	
			mCursor = mApplication.getDb().query( tableDay, new String[] {"id"}, whereColumn+"="+programID, null, null, null, null );
			
			// When no day row remains for the program, the program row itself is deleted.
			if ( !mCursor.moveToFirst() )
			{
				mApplication.getDb().delete( tableProgram, "id="+programID, null );

				return true;
			}
			else
				return false;
		}
                 
         /**
          * Dado el identificador de zona o de carga, consulta el programa asociado
          * @param zoneID Identificador de la zona o carga, según el valor de mModuleType
          * @return Identificador del programa asociado a la zona o carga correspondiente
          */
		private int getProgramId(int zoneID) 
		{
			String table; String where; String whereArgs[];
			
			if (mModuleType == Constants.CARGAS_CODE)
			{
				table = "ProgramLoad";
				where = "associatedZoneLoad=?";
				whereArgs = new String[] {String.valueOf( zoneID )};
			}
			else
			{ 
				table = "Program";
				where = "programType=? AND associatedZone=?";
				whereArgs = new String[] {String.valueOf( mModuleType ), String.valueOf( zoneID )};
			}						
			
			mCursor = mApplication.getDb().query( table, new String[] {"id"}, where, whereArgs, null, null, null );
			
			// Returns -1 when the zone has no program.
			return ((mCursor != null) && mCursor.moveToFirst()) ? mCursor.getInt( 0 ) : -1;

		}
    }

	
	
	/**
	 * Envía a los módulos la programación de los días seleccionados y la guarda
	 * en la base de datos
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> 
	{
		 private ProgressDialog dialog = new ProgressDialog( ProgDaySelection.this );

		 @Override
		 protected void onPreExecute() 
		 {
			  dialog.setMessage( getString( R.string.sending_consingment ) );
			  dialog.setCancelable( false );
			  dialog.setIndeterminate( true );
			  dialog.show();
			  super.onPreExecute();
		 }

		 @Override
		 protected Integer doInBackground(Integer... params) 
		 {
	         boolean modFlag = false;
			   
	         // The default group is built once and reused for every undefined slot in every zone.
	         String notProgDay = getDefaultDayProg();
	         // The bitmask is computed once and used for all zones. The stored day rows come from
	         // a fresh getSelectedDays() for each zone.
	         int days = mAdapter.getBinaryDays();
			 int zoneItemID, numMod = 0;
			 
	         for (Zone zoneItem : mZoneList)
		   	 {
		   		zoneItemID = zoneItem.getCode();
				   	    
		   	    numMod = mApplication.getDbHelper().getNumberOfModules( mModuleType, zoneItemID );
		   	    if (numMod <= 0) continue;	// sin modulos: las siguientes zonas reciben la orden
        		 
        		String msg;
                // Wire format for each zone is "D#", the module type (left out for climate), the
                // zone code, the number of modules, "#0#0*P#", the day bitmask, six block groups
                // and a closing "/". For zone 3 with 2 modules on Monday and Wednesday it starts
                // with "#3#2#0#0*P#5".
                if (mModuleType == Constants.CLIMATIZACION_CODE)
                {
                	// Ignorar el parámetro del receptor
                    msg = "D#" + zoneItemID + "#" + numMod + "#0#0*P#" + days;
                }
                else
                	msg = "D#" + mModuleType + "#" + zoneItemID + "#"+ numMod + "#0#0*P#" + days;
        		
				// Exactly six groups are always appended, one per block slot. A null or undefined
				// slot still sends the default group, so the message always carries six groups of
				// five fields.
				for (int i=0; i<6; i++)
				{
					ScheduleBlock sb = mSchedBlockArrary[i];				// Bloque a analizar en esta iteración
					if ((sb != null) && sb.isDefined())
					{
						int initHour = sb.initHour;
						// Hour 24 is turned into 0 only in the message. The database row below
						// stores getInitTime() and getFinishTime() of the block unchanged.
						if (initHour == 24) initHour = 0;					// Corregir el caso en el que la hora de comienzo es 24:mm
						int finishHour = sb.finishHour;
						if (finishHour == 24) finishHour = 0;				// Corregir el caso en el que la hora de fin es 24:mm
						// Each group holds the instruction, start hour, start minute, end hour and
						// end minute, each preceded by '#'.
						msg += "#" + sb.instruction + "#" + initHour + "#" + sb.initMinute + "#" + finishHour + "#" + sb.finishMinute;
					}
					else
						msg += notProgDay;
				}
				
                msg += "/";
		   	    
                // With no reply, the remaining zones are not sent and the task ends with
                // IMP_CONNECT. Rows already written for earlier zones stay in the database.
                String resp = mApplication.getConnection().sendDataAndRcvResp( msg, Constants.RETRIES, Constants.TIMEOUT_45 );
                if (resp == null) {
                	 mAlertBox.setTitle( R.string.impossible_conn );
                     mAlertBox.setMessage( R.string.check_conn );    
                     return Constants.IMP_CONNECT;
                }
                
                String[] splittedResp = resp.split( "," );
            	// Only OK writes to the database. ER shows an alert and moves on to the next zone,
            	// and any other code ends the whole task.
            	switch (DirectMessage.getRespCode( resp )) 
                {
				case ER:
				{		
					// The first format argument is the number of comma-separated parts after the
					// first one. For example, a reply "ER,x,y" gives 2.
					mAlertBox.setMessage( String.format( 
							getResources().getString( R.string.impossible_to_comm_with ), 
							( splittedResp.length - 1 ), numMod, zoneItem.getName() ) );
					// The alert text is set here on the background thread, and the dialog is shown
					// on the UI thread through the handler.
					mInHandler.sendEmptyMessage( Constants.SHOW_ALERTBOX );
					break;
				}
				case OK: 
				try
				{
			   	    int programID = -1;
			   	    String table = null, where = null, associatedProgram = null;
					
					if (mModuleType==Constants.CARGAS_CODE)
					{
						// Load modules use their own program table, their own day table and their
						// own link column.
						programID = updateOrCreateProgramLoad( zoneItemID );
						table = "ProgramLoadDayDB";
						where = "associatedProgramLoad="+programID+" AND dayOfWeek=";
						associatedProgram = "associatedProgramLoad";
					}	
					else
					{
						programID = updateOrCreateProgram( "Program", zoneItemID );
						table = "ProgramDayDB";
						where = "associatedProgram="+programID+" AND dayOfWeek=";
						associatedProgram = "associatedProgram";
					}
						
					
				   	String insertFields = "INSERT INTO " + table + " ("
							+ "block1Command, block1Init, block1Finish, "
							+ "block2Command, block2Init, block2Finish, "
							+ "block3Command, block3Init, block3Finish, "
							+ "block4Command, block4Init, block4Finish, "
							+ "block5Command, block5Init, block5Finish, "
							+ "block6Command, block6Init, block6Finish, "
							+ "dayOfWeek,"+ associatedProgram +" ) values (";
		   	    	String insertValues = "";
		   	    	
		   	    	List<Integer> selectedDays = getSelectedDays();
		   	    	int currentDay;
		   	    	for (int i=0; i<selectedDays.size(); i++)
		   	    	{
		   	    		currentDay = selectedDays.get( i );
			   	    	
		   	    		// Any existing row for the day is removed first, so after this loop the
		   	    		// program holds at most one row per dayOfWeek.
		   	    		mApplication.getDb().delete( table, where+currentDay, null );
		   	    		
		   	    		for (int j=0; j<6; j++) 	// Recorrer los 6 bloques de programación y recuperar cada uno de sus valores
		   	    		{
		   	    			if (j!=0) insertValues +=",";
			   	    		if ((mSchedBlockArrary[j]!=null) && mSchedBlockArrary[j].isDefined())
			   	    		{
			   	    			insertValues +=  mSchedBlockArrary[j].instruction + ",";
			   	    			insertValues += mSchedBlockArrary[j].getInitTime()+ ",";
			   	    			insertValues += mSchedBlockArrary[j].getFinishTime();
			   	    		}
			   	    		else
			   	    		{
			   	    			// An unset block is stored as -1 in all three of its columns.
			   	    			// checkTimeAssociations uses block2Command != -1 to find a set
			   	    			// second block.
			   	    			insertValues += "-1,-1,-1";
			   	    		}
		   	    		}
		   	    		
	   	    			// For Wednesday with only block 1 set, the row reads (instruction, init,
	   	    			// finish, then fifteen -1 values, 2, programID).
	   	    			insertValues += ","+currentDay+","+programID+")";
		   	    		String insert = insertFields + insertValues;
		   	    		mApplication.getDb().execSQL( insert );
           	    		// The values are reset for each day so the next INSERT does not carry the
           	    		// previous day's values.
           	    		insertValues="";
		   	    	}
		   	    		
		   	    	String column;
		   	    	switch (mModuleType)
			   	    {
			   	    case Constants.CLIMATIZACION_CODE:
			   	    	column = "programsClimaSyncId";
			   	    	break;
			   	    case Constants.CARGAS_CODE:
			   	    	column = "programsCargasSyncId";
			   	    	break;
			   	    case Constants.ILUMINACION_CODE:
			   	    	column = "programsLucesSyncId";
			   	    	break;
			   	    case Constants.PERSIANAS_CODE:
			   	    	column = "programsPersianasSyncId";
			   	    	break;
			   	    default:
			   	    	modFlag = true;
			   	    	// Module types outside these four have no counter column here. The update
			   	    	// is skipped, but the zone still counts as stored.
			   	    	continue;
			   	    }
		   	    		
		   	    	// Actualizar la zona indicando que hubo un cambio en la programación...
		   	    	mApplication.getDb().execSQL( "UPDATE General" +
		            			 " SET " + column + " = " + column + " + 1" );
		   	    	// modFlag becomes true as soon as any zone has been stored, so a later zone
		   	    	// that answers ER still ends with UPDATED_PROG.
		   	    	modFlag = true;
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
					finish();
					return null;
					// Este error no se recupera de ninguna manera, así que terminamos directamente
				}
				break;
            	default:
            		mAlertBox.setTitle( R.string.command_error_title );
            		mAlertBox.setMessage( R.string.command_error_msg );
            		return Constants.IMP_CONNECT;		//Si se recibe un código de error de respuesta
                }
			 }
	         if (modFlag) return Constants.UPDATED_PROG;			// El hilo terminó correctamente
	         else return null;
		 }

		 /**
		  * Tras haber realizado las operaciones en segundo plano, cerrará el diálogo de progreso,
		  * y notificará el fin de la ejecución al Handler correspondiente
		  * @param whatID mensaje a mostrar
		  */
		 @Override
		 protected void onPostExecute(Integer whatID) 
		 {
			  try {
				   if (dialog.isShowing()) {
				        dialog.dismiss();
				   }
			  } catch ( IllegalArgumentException e ) {
				  Log.e(LOG_TAG, "OrderAsyncTask", e);
			  }
			  if (whatID != null)
				  mInHandler.sendEmptyMessage( whatID );
			  super.onPostExecute( whatID );
		 }
		 
		 /**
		  * Dependiendo del tipo de módulo, construye una cadena con las instrucciones para
		  * establecer una programación por defecto
		  * @return La cadena con las instrucciones especificadas
		  */
		 private String getDefaultDayProg()
		 {
			 /*
			  *  Inicializar día con programación por defecto, que variará
	    	    * dependiendo de si el módulo es de climatización o no
	    	    */
				String s;
				switch(mModuleType)
				{
				case Constants.CLIMATIZACION_CODE:
					s = "#5#24#60#24#60";
					break;
				default:
					s = "#253#24#60#24#60";
					break;
				}
				
			return s;
		 }
                 
		/**
		 * Dada una tabla de programa, actualiza el programa de la zona o inserta uno nuevo con valores predefinidos si no existe
		 * @param table Tabla a consultar
		 * @param zoneID Identificador de la zona sobre la que se está trabajando
		 * @return Identificador del programa existente o creado, según el caso
		 */
		private int updateOrCreateProgram(String table, int zoneID) {
			
			String where = "programType=" + mModuleType + " AND associatedZone=" + zoneID;
			
			int pID;
			
			ContentValues cv = new ContentValues();
			cv.put( "programType", mModuleType );
			// The same values serve both insert and update, so every send writes status 2 again
			// and keeps the type and zone.
			cv.put( "status", 2 );
			cv.put( "associatedZone", zoneID );
		
			mCursor = mApplication.getDb().query( table, new String[] {"id"}, where, null, null, null, null );
			
			if ((mCursor == null) || !mCursor.moveToFirst()) 
			{
				// insertOrThrow throws instead of returning -1. The caller's catch then finishes
				// the activity. The row id is narrowed to int.
				pID = (int) mApplication.getDb().insertOrThrow( table, null, cv );
			}
			else 
			{
				// Si ya existe, actualizar el programa y recuperar su identificador
				mApplication.getDb().update( table, cv, where, null );
				mCursor = mApplication.getDb().query( "Program", new String[] {"id"}, where, null, null, null, null );
				
				// -1 is returned when the second query finds no row, and the day rows are then
				// written with that id.
				pID = ((mCursor != null) && mCursor.moveToFirst()) ? mCursor.getInt( 0 ) : -1;
			}
			return pID;
		}
		
		/**
		 * Dada una zona de carga, actualiza su programa o inserta uno nuevo con valores predefinidos si no existe
		 * @param zoneID Identificador de la zona sobre la que se está trabajando
		 * @return Identificador del programa existente o creado, según el caso
		 */
		private int updateOrCreateProgramLoad(int zoneID) 
		{
			String where = "associatedZoneLoad=" + zoneID;
			
			int pID;
			   	     	   	    	
			ContentValues cv = new ContentValues();
			// Load programs always get this fixed programType, whatever mModuleType holds.
			cv.put( "programType", 200 );
			cv.put( "status", 2 );
			cv.put( "associatedZoneLoad", zoneID );
		
			String table = "ProgramLoad";
			mCursor = mApplication.getDb().query( table, null, where, null, null, null, null );
			
			if ((mCursor == null) || !mCursor.moveToFirst()) 
			{
				pID = (int) mApplication.getDb().insertOrThrow( table, null, cv );
			}
			else 
			{
				// Si ya existe, actualizar el programa y recuperar su identificador
				mApplication.getDb().update( table, cv, where, null );
				mCursor = mApplication.getDb().query( "ProgramLoad", new String[] {"id"}, where, null, null, null, null );
				
				pID = ((mCursor != null) && mCursor.moveToFirst()) ? mCursor.getInt( 0 ) : -1;
			}
			
			return pID;
		}
	}
}
