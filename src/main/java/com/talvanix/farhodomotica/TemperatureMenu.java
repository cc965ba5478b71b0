/*
 * Shows a list of heating zones and a setpoint display, queries one zone's room and module
 * temperatures, and sends a new setpoint to every zone in the list. Button clicks and list taps
 * start QueryAsyncTask or OrderAsyncTask, which talk to the connection on a background thread.
 * These tasks store results in activity fields and in the shared mAlertBox, then post a what-code
 * through IncomingHandler so handleMessage updates the views on the UI thread. The setpoint lives
 * only as text in mTVmoduleTemp: the plus, minus and modify handlers parse the number before the
 * first space, and the word OFF stands for the unit's minimum value. Units come from the
 * heating_units preference; only the two Fahrenheit codes select Fahrenheit, and anything else,
 * including the -1 default, means Celsius.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Favorite;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class TemperatureMenu extends ListActivity {

	// --------------+UI+----------------------------------------------------------------------
	private Button mBplus;
	private Button mBless;
	private TextView mTVroomTemp;
	private TextView mTVmoduleTemp;
	private Button  mBmodify;
	
	
	
	// --------------+Logic+-------------------------------------------------------------------
	
	private String LOG_TAG = TemperatureMenu.class.getSimpleName();
	/**
	 * Zones passed in the intent extra "zones"; onCreate reads index 0, so the list must hold at
	 * least one zone, and OrderAsyncTask sends the setpoint to each of them.
	 */
	private List<Zone> mZoneList;
	/**
	 * Query message shared by onCreate and onListItemClick; OrderAsyncTask replaces it with each
	 * order message it builds, so a later list tap reuses the last order's message after changing
	 * its zone and module count.
	 */
	private DirectMessage mMessage;
	private int mModuleType;
	private NexhoApplication mApplication = null;
	private int mUnits;
	
	
	// --------------+Handler+-------------------------------------------------------------------
	
	private IncomingHandler mInHandler;
	
	
	// --------------+List+Management+-----------------------------------------------------------
	
	private ZoneAdapter mAdapter;
	/**
	 * Single builder reused for every alert: background tasks set its title and message, and
	 * handleMessage shows it, so the text shown is whatever was set last.
	 */
	private AlertDialog.Builder mAlertBox;
	
	// --------------+Values+--------------------------------------------------------------------
	
	public static final int CELSIUS_MIN_VALUE = 0;
	public static final int CELSIUS_MAX_VALUE = 30;
	public static final int FAHRENHEIT_MIN_VALUE = 32;
	public static final int FAHRENHEIT_MAX_VALUE = 99;
	/**
	 * Marks a room or module reading that could not be parsed as an integer; handleMessage shows
	 * it as a question mark.
	 */
	public static final int ERROR_VALUE = -1;
	/**
	 * Written by QueryAsyncTask on its background thread and read by handleMessage only after the
	 * UPDATE_ROOM_TEMP code has been posted.
	 */
	private int mCurrentRoomValueInDegrees;
	private int mCurrentModValueInDegrees;
	/**
	 * Last setpoint accepted by the modify button; the UPDATE_MOD_TEMP case redraws mTVmoduleTemp
	 * from it.
	 */
	private int mCurrentInstructionValue;
	
	
	// --------------+onCreate+-----------------------------------------------------------	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		// A custom title must be requested before setContentView, and setFeatureInt can only fill
		// it in afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.temp_menu);
	    mApplication = ((NexhoApplication)getApplication());
	    // Created here on the UI thread, so messages posted from the background tasks are handled
	    // on the UI thread.
	    mInHandler = new IncomingHandler(this);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    ((TextView)findViewById(R.id.textTitle)).setText(R.string.temp);
	    mModuleType = Constants.CLIMATIZACION_CODE;
	    //----------+CREATION+OF+ALERTDIALOG+-------------------------------------------
	    createAlertDialog();
		//----------+RETRIEVING+ZONES+FROM+PREVIOUS+ACTIVITY+------------------------------------------------------
		mZoneList = (List<Zone>) getIntent().getSerializableExtra("zones");
		// A missing preference gives -1, which every unit check treats as Celsius.
		mUnits = Prefs.get(TemperatureMenu.this).getInt("heating_units", -1); 
		//----------+ASSIGN+BUTTONS+-----------------------------------------
		mBplus = (Button) findViewById(R.id.plus_button_temp);		
		mBless = (Button) findViewById(R.id.less_button_temp);
		mTVmoduleTemp = (TextView) findViewById(R.id.tv_module_temp);
		mTVroomTemp =  (TextView) findViewById(R.id.tv_room_temp);
		mBmodify = (Button) findViewById(R.id.modify_temp);
		mTVmoduleTemp.setBackgroundResource(R.drawable.rounded_corners);
		
		// The listeners read mUnits and the views, so they are attached after both have been set.
		setButtonsActions();
		// create our list and custom adapter  
	    mAdapter = new ZoneAdapter(this, mZoneList); 
	    setListAdapter(mAdapter);
	    
	    // Build the message for the first zone and launch aSyncTask
	    mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
	    // The first zone is queried as soon as the screen opens; the module count comes from the
	    // database for the climate module type and is used in the ER alert text.
	    mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(), mModuleType));
	    (new QueryAsyncTask()).execute(mMessage);	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a zone points the shared message at that zone and queries it; the count is set
		// to 1 before createQueryMessage and then replaced with the zone's module count from the
		// database, which the ER alert later reports.
		Zone z = (Zone)l.getItemAtPosition(position);
		mMessage.setZone(z);
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType, z.getCode()));
		(new QueryAsyncTask()).execute(mMessage);
   	}
	
		
	// --------------------+Dialogs+------------------------------------------------------	
	
	/**Alert box with a single OK button that does nothing*/
	private void createAlertDialog(){
		// OK only closes the dialog; the tasks fill in the title and message before each show.
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				//do nothing				
			}});
	}
	
	
	// -------------------+Onclick+Buttons+-----------------------------------------------	
	
	private void setButtonsActions(){
		//----------PLUS-BUTTON----------------------------------
		mBplus.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Plus raises the shown setpoint by one degree and never past the maximum. In
				// Fahrenheit, OFF becomes 33 ºF, "72 ºF" becomes "73 ºF" and "99 ºF" stays
				// unchanged. Unreadable text such as "? ºF" reaches the catch with degToSet still
				// 33, so it shows 33 ºF. Celsius works the same way, with 1 ºC and 30.
				int degToSet=1;
				boolean canModify=false;
				String modTemp = mTVmoduleTemp.getText().toString();
				
				if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
					degToSet=FAHRENHEIT_MIN_VALUE+1;
					if(modTemp.equalsIgnoreCase("OFF")){
						canModify=true;
					}
					else{
						try{
							// The number is the text before the first space; with no space,
							// indexOf returns -1 and substring throws, which the catch handles
							// like unreadable text.
							degToSet=Integer.parseInt(modTemp.substring(0,modTemp.indexOf(' ')));
							if(degToSet<FAHRENHEIT_MAX_VALUE){
								canModify=true;
								degToSet++;
							}
						}catch(Exception e){
							canModify=true;
						}
					}
					if(canModify){
						mTVmoduleTemp.setText(degToSet+" ºF");
					}
				}
				else{
					degToSet=CELSIUS_MIN_VALUE+1;
					if(modTemp.equalsIgnoreCase("OFF")){
						canModify=true;
					}
					else{
						try{
							degToSet=Integer.parseInt(modTemp.substring(0,modTemp.indexOf(' ')));
							if(degToSet<CELSIUS_MAX_VALUE){
								canModify=true;
								degToSet++;
							}
						}catch(Exception e){
							canModify=true;
						}
					}
					if(canModify){
						mTVmoduleTemp.setText(degToSet+" ºC");
					}
				}				
			}
		});
		
		
		//----------LESS-BUTTON----------------------------------
		mBless.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {					
				// Minus lowers the setpoint by one degree and turns it OFF at the bottom. In
				// Fahrenheit, "72 ºF" becomes "71 ºF" while 33 or less becomes OFF; in Celsius, 1
				// or less becomes OFF. OFF stays OFF, and unreadable text such as "? ºC" also
				// becomes OFF.
				int degToSet = CELSIUS_MIN_VALUE;
				String modTemp = mTVmoduleTemp.getText().toString();
				if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
					degToSet=FAHRENHEIT_MIN_VALUE;
					if(!modTemp.equalsIgnoreCase("OFF")){
						try{
							degToSet=Integer.parseInt(modTemp.substring(0,modTemp.indexOf(' ')));
							if(degToSet<=1+FAHRENHEIT_MIN_VALUE){
								mTVmoduleTemp.setText("OFF");
							}else{
								degToSet--;
								mTVmoduleTemp.setText(degToSet+" ºF");
							}
						}catch(Exception e){
							mTVmoduleTemp.setText("OFF");
						}
					}			
				}
				else{
					degToSet=CELSIUS_MIN_VALUE;
					if(!modTemp.equalsIgnoreCase("OFF")){
						try{
							degToSet=Integer.parseInt(modTemp.substring(0,modTemp.indexOf(' ')));
							if(degToSet<=1){
								mTVmoduleTemp.setText("OFF");
							}else{
								degToSet--;
								mTVmoduleTemp.setText(degToSet+" ºC");
							}
						}catch(Exception e){
							mTVmoduleTemp.setText("OFF");
						}
					}
				}								
			}
		});
		
		
		//-----------MODIFY-BUTTON-------------------------------
		mBmodify.setOnClickListener(new View.OnClickListener() {							
			@Override
			public void onClick(View v) {
				String modTemp = mTVmoduleTemp.getText().toString();
				int degToSet;
				// OFF is sent as the unit's minimum (32 or 0); a number outside the unit's range,
				// or unreadable text, returns without sending anything.
				if(modTemp.equalsIgnoreCase("OFF")){
					if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
						degToSet = FAHRENHEIT_MIN_VALUE;
					}else{
						degToSet = CELSIUS_MIN_VALUE;
					}
				}else{
					try{
						degToSet=Integer.parseInt(modTemp.substring(0,modTemp.indexOf(' ')));						
						if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
							if(degToSet<FAHRENHEIT_MIN_VALUE||degToSet>FAHRENHEIT_MAX_VALUE) return;	

						}else{
							if(degToSet<CELSIUS_MIN_VALUE||degToSet>CELSIUS_MAX_VALUE) return;
						}					
					}catch(Exception e){
						return;		
					}
				}
				// The display is redrawn from the accepted value before the order goes out;
				// OrderAsyncTask then sends it to every zone.
				mCurrentInstructionValue=degToSet;
				mInHandler.sendEmptyMessage(Constants.UPDATE_MOD_TEMP);
				(new OrderAsyncTask()).execute(degToSet);				
			}
		});
		
	}
	
	
	// --------------------------+Handler+Methods+--------------------------------
	
	static class IncomingHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are still queued; once
         * it is gone, queued messages are dropped.
         */
        private final WeakReference<TemperatureMenu> mActivity;
        IncomingHandler(TemperatureMenu activity) {mActivity = new WeakReference<TemperatureMenu>(activity);}
        @Override
        public void handleMessage(Message msg) {
        	TemperatureMenu activity = mActivity.get();
        	if(activity != null){
                activity.handleMessage(msg);
        	}
        }
	}
	
	/** Handle messages from {@link IncomingHandler}.*/
    private void handleMessage(Message msg) {
    	// Showing a dialog after the activity's window has gone throws BadTokenException, which is
    	// only logged.
    	try{
	        switch (msg.what) {
	            // SHOW_ALERTBOX and IMP_CONNECT both just show the builder with the title and
	            // message the task set before posting.
	            case Constants.SHOW_ALERTBOX:
	            	mAlertBox.show();
	            	break;
	            case Constants.IMP_CONNECT:
	            	mAlertBox.show();
	            	break;
	            case Constants.QUERY_ERROR:
            		// The room value becomes a question mark; the module text only gets a unit if
            		// it is a bare question mark, so a setpoint already shown there is kept.
            		if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
            			mTVroomTemp.setText("? ºF");
            			if(mTVmoduleTemp.getText().toString().equals("?")){
            				mTVmoduleTemp.setText("? ºF");
            			}
            		}else{
            			mTVroomTemp.setText("? ºC");
            			if(mTVmoduleTemp.getText().toString().equals("?")){
            				mTVmoduleTemp.setText("? ºC");
            			}
            		}
            		mAlertBox.show();
	            	break;
	            case Constants.UPDATE_MOD_TEMP:
	            	// The text comes from DirectMessage for this module type and these units, not
	            	// from a local format.
	            	String modTemp = DirectMessage.getValueToDisplayFromResp(mCurrentInstructionValue, mModuleType, mUnits);
	            	mTVmoduleTemp.setText(modTemp);
	            	break;
	            case Constants.UPDATE_ROOM_TEMP:
	                String units="";
	            	if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
	            		units = "F";
	            	}else{
	            		units = "C";
	            	}
	            	// Example in Celsius: room 21 and module 0 show "21 ºC" and OFF. A module
	            	// value equal to either minimum (0 or 32) shows OFF, and ERROR_VALUE shows a
	            	// question mark.
	            	if(mCurrentRoomValueInDegrees == ERROR_VALUE){
	            		mTVroomTemp.setText("? º"+units);
	            	}else{
	            		mTVroomTemp.setText(String.valueOf(mCurrentRoomValueInDegrees)+" º"+units);
	            	}
	            	if(mCurrentModValueInDegrees == CELSIUS_MIN_VALUE || mCurrentModValueInDegrees == FAHRENHEIT_MIN_VALUE){
	            		mTVmoduleTemp.setText("OFF");
	            	}else{
	            		if(mCurrentModValueInDegrees == ERROR_VALUE){
		            		mTVmoduleTemp.setText("? º"+units);
		            	}else{
		            		mTVmoduleTemp.setText(String.valueOf(mCurrentModValueInDegrees)+" º"+units);
		            	}
	            	}
	            	break;
	            default:
	                 break;
	        }
    	}catch(WindowManager.BadTokenException e){
    		Log.e(LOG_TAG, "BadTokenException: "+e.getMessage());
    	}
    }
    
    
    // --------------------+AsyncTasks+----------------------------------------------------------
    
    private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer>{
    	
    	/**
    	 * A new non-cancelable spinner is created for each query, so the user waits until the task
    	 * ends.
    	 */
    	private ProgressDialog dialog = new ProgressDialog(TemperatureMenu.this);
    	
    	@Override
    	protected void onPreExecute() {
    		//setting up the progressdialog 
    		dialog.setMessage(getString(R.string.checking));
    		//cannot be dismissed by pressing back
    		dialog.setCancelable(false);
    		//spinner
    		dialog.setIndeterminate(true);
    		dialog.show();
    		super.onPreExecute();
    	}
    	
    	@Override
        protected Integer doInBackground(DirectMessage...params){
    		int whatId=-1;
    		
    		DirectMessage msg = params[0];
    		// A blocking send using the retry and timeout constants; null means no response at all
    		// and leads to the connection alert.
    		String resp = mApplication.getConnection().sendDataAndRcvResp(msg.getMessageString(), Constants.RETRIES, Constants.TIMEOUT_5);
    		if(resp == null){
    			//FAILED ESTABLISHING CONN.
    			mAlertBox.setTitle(R.string.impossible_conn);
    			mAlertBox.setMessage(R.string.check_conn);
    			whatId=Constants.IMP_CONNECT;
    		}else{
    			//Connection successful--------
    			String[] splittedResp = resp.split(",");
    			// The response is comma-separated. Any code other than ER and OK_PARAM gives the
    			// command error alert.
    			switch(DirectMessage.getRespCode(resp)){
    			case ER: whatId=Constants.QUERY_ERROR;
										// The alert text gets the number of fields after the
										// first, the module count stored in the message, and the
										// zone name.
										mAlertBox.setMessage(String.format(getResources().getString(
																			R.string.impossible_to_comm_with), 
																			splittedResp.length-1, 
																			msg.getModuleCount(),
																			msg.getZone().getName()));
										break;
	        	// OK_PARAM carries the room value in field 1 and the module setpoint in field 2; a
	        	// value that is not an integer becomes ERROR_VALUE.
	        	case OK_PARAM:whatId=Constants.UPDATE_ROOM_TEMP;
        							try{
        								mCurrentRoomValueInDegrees = Integer.valueOf(splittedResp[1]);	
        							}catch(NumberFormatException e){
        								mCurrentRoomValueInDegrees = ERROR_VALUE;
        							}
        							try{
        								mCurrentModValueInDegrees = Integer.valueOf(splittedResp[2]);
        								// Module values below the unit's minimum are raised to it,
        								// so, for example, -3 in Celsius becomes 0 and is shown as
        								// OFF.
        								if(mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
        									if(mCurrentModValueInDegrees<FAHRENHEIT_MIN_VALUE)mCurrentModValueInDegrees=FAHRENHEIT_MIN_VALUE;
        								}else{
        									if(mCurrentModValueInDegrees<CELSIUS_MIN_VALUE)mCurrentModValueInDegrees=CELSIUS_MIN_VALUE;
        								}
        							}catch(NumberFormatException e){
        								mCurrentModValueInDegrees = ERROR_VALUE;
        							}
	        				break;                          
	    		default:
	    			whatId=Constants.SHOW_ALERTBOX;
                    mAlertBox.setTitle(R.string.command_error_title);
                    mAlertBox.setMessage(R.string.command_error_msg);
	       		}
    		}
    		// Fields and mAlertBox are written here on the background thread; the UI reads them
    		// only after onPostExecute posts this code.
    		return whatId;
    	}
    	
    	@Override
    	protected void onPostExecute(Integer what){
    		// Dismiss can throw IllegalArgumentException if the dialog's window is already
    		// detached; the exception is logged and the result is still posted.
    		try{
				if(dialog.isShowing()){
					dialog.dismiss();
				}
    		}catch(IllegalArgumentException e){
    			Log.e(LOG_TAG, "QueryCommAsyncTask", e);
    		}
    		if(what!=null){
	    		mInHandler.sendEmptyMessage(what);
    		}
	    	super.onPostExecute(what);
    	}
    }

    /*------------------------------------------------------------------------------*/
    /*---------------------ORDER_ASYNC_TASK-----------------------------------------*/
    /*------------------------------------------------------------------------------*/
    
    private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer>{
    	
    	private ProgressDialog dialog = new ProgressDialog(TemperatureMenu.this);
    	
    	@Override
    	protected void onPreExecute() {
    		//setting up the progressdialog 
    		dialog.setMessage(getString(R.string.sending_consingment));
    		//cannot be dismissed by pressing back
    		dialog.setCancelable(false);
    		//spinner
    		dialog.setIndeterminate(true);
    		dialog.show();
    		super.onPreExecute();
    	}
    	
    	@Override
	    protected Integer doInBackground(Integer...params){
	    	Integer whatId = null;
	    	boolean isStrict;
    		int degToSet = params[0];
    		boolean isFirst=true;
    		// Sends the setpoint zone by zone; zones without modules of this type are skipped and
    		// get no favorite row.
    		for(Zone zone:mZoneList){
    			int numMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());    			
    			if(numMod>0){
    				// The favorite ID is increased once per order, before the first saveFavorite,
    				// and only if at least one zone has modules.
    				if(isFirst){
    					Favorite.increaseFavID(mApplication.getDb(), mModuleType);
    					isFirst = false;
    				}
		    		//insert into favoriteTable
		    		if(mZoneList.size()<2){//isSingle
		    			isStrict = false;
		    		}else{
		    			isStrict= true;
		    		}
		    		Favorite.saveFavorite(mApplication.getDb(), mModuleType, degToSet, isStrict, zone.getCode());
	    	    	// Overwrites the activity's shared mMessage, which onListItemClick reuses
	    	    	// afterwards.
	    	    	mMessage = new DirectMessage(numMod, zone, mModuleType, degToSet);	    			
    				String resp = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 
    																			Constants.RETRIES, Constants.TIMEOUT_5);
	    			// No response stops the loop, so later zones are not sent, and the connection
	    			// alert code is returned.
	    			if(resp == null){
	            		//FAILED ESTABLISHING CONN.
	            		mAlertBox.setTitle(R.string.impossible_conn);
	            		mAlertBox.setMessage(R.string.check_conn);
	            		whatId = Constants.IMP_CONNECT;	            		
	            		///Stop sending more data
	            		break;
	            	}
    	            String[] splittedResp = resp.split(",");
    	            switch(DirectMessage.getRespCode(resp)){
    	            // ER shows its alert at once through the handler, whose messages run on the UI
    	            // thread, and the loop goes on with the next zone.
    	            case ER:
    	            						mAlertBox.setMessage(String.format(getResources().getString(
																			R.string.impossible_to_comm_with), 
																			splittedResp.length-1, 
																			mMessage.getModuleCount(),
																			mMessage.getZone().getName()));
    	            						mInHandler.sendEmptyMessage(Constants.SHOW_ALERTBOX);
    	            						break;
    	            case OK:  whatId= null;
		    							break;
    	            // An unreadable response returns at once with IMP_CONNECT, which shows the
    	            // command error title and message set here.
    	            default:	//ERROR. Could not parse the response
    	    	    		whatId = Constants.IMP_CONNECT;
    	    	            mAlertBox.setTitle(R.string.command_error_title);
    	    	            mAlertBox.setMessage(R.string.command_error_msg);
    	    	            ///Stop sending more data
    	    	            return whatId;
    	            }
	            }else{
	            	//no modules of this type in the zone: the next zones still get the order
	            	continue;
	            }
	    	}   		
	    	// Null when every zone sent answered OK or ER, in which case onPostExecute posts
	    	// nothing; otherwise IMP_CONNECT from the break.
	    	return whatId;
	     }   	  
    	
    	@Override
    	protected void onPostExecute(Integer whatID){
    		try{
				if(dialog.isShowing()){
					dialog.dismiss();
				}
    		}catch(IllegalArgumentException e){
    			Log.e(LOG_TAG, "OrderAsyncTask", e);
    		}    		
    		if(whatID != null){
				mInHandler.sendEmptyMessage(whatID);
			}
    		super.onPostExecute(whatID);
    	}
    }
    
    
    
    
    // -------------------+ZoneAdapter+Holder+----------------------------------------------
    
    private class ZoneAdapter extends BaseAdapter {
    	
    	List<Zone> fullList;
    	private LayoutInflater mInflater;

    	public ZoneAdapter(Context context, List<Zone> list) {
    		super();
    		fullList=list;
    		mInflater=LayoutInflater.from(context);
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
    		// The item ID is just the position in the list.
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		ViewHolder holder;
    		
    		// A recycled row is reused when it carries a holder tag; otherwise, or when there is
    		// no row, a fresh row is inflated and tagged.
    		if (v != null) 
    			if(v.getTag()!=null){
    				holder = (ViewHolder) v.getTag();
    			}
    			else{
    				// Reload the layout
    		        v = mInflater.inflate(R.layout.zonesrow_inner_menu, null);
    		        holder = new ViewHolder();
        			holder.tvZoneName = (TextView) v.findViewById(R.id.zone_name);
        			v.setTag(holder);
        		}
    		else{
    			v = mInflater.inflate(R.layout.zonesrow_inner_menu, null);
    			holder = new ViewHolder();
    			holder.tvZoneName = (TextView) v.findViewById(R.id.zone_name);
    			v.setTag(holder);
    		}
    		// The holder keeps the row's zone next to its name view; the tag is set again after
    		// the row is filled.
    		holder.zone = (Zone) getItem(position);

    		holder.tvZoneName.setText(holder.zone.getName());

    		v.setTag(holder);
    		
    		return v;
    	}
    }
    
    /**
     * Per-row cache of the zone shown and its name view, stored as the row's tag.
     */
    private class ViewHolder {
        Zone zone;
        TextView tvZoneName;
    }

}
