/*
 * Lets the user read and switch the on/off state of one module type across a list of zones passed
 * in the intent. onCreate lists the zones and queries the first zone's state with QueryAsyncTask,
 * and tapping a zone queries that zone instead. The toggle sends an order through OrderAsyncTask
 * to every zone that has modules of this type, and the task also records the order as a favorite.
 * Both tasks share mMessage, mCurrentInstructionValue and the alert builder with the activity.
 * Each returns a result code that onPostExecute posts to IncomingHandler, so handleMessage updates
 * the state text, the toggle and the alerts on the UI thread.
 */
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Favorite;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class LoadMenu extends ListActivity {
	
	private static final String		LOG_TAG = "LoadMenu";
	private 	NexhoApplication 	mApplication = null;
	private		AlertDialog.Builder mAlertBox; 
	private		TextView			mTVcurrentState;
	/**
	 * State code shared by the tasks and handleMessage: 1 is shown as on, -1 as unknown, and any
	 * other value as off.
	 */
	private		int					mCurrentInstructionValue;
	private 	IncomingHandler 	mInHandler;
	private		List<Zone> 			mZoneList;

	private		ToggleButton		mTBonOff;
	private		LinearLayout		mLLMainText;
	private 	int 				mModuleType;
	/**
	 * Set in onCreate and reassigned by OrderAsyncTask for each zone it orders; onListItemClick
	 * reuses whichever instance is current and rebuilds it as a query.
	 */
	private		DirectMessage		mMessage;
	private		ZoneAdapter			mAdapter;
	/**
	 * Result codes local to this activity, matched by handleMessage.
	 */
	private final int UPDATE_ROOM_STATE = 1;
	private final int IMP_CONNECT = 2;
	private final int SHOW_ALERTBOX = 3;
	private final int QUERY_ERROR = 4;
	private final int ERROR = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.loads_menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        //Titulo
     	TextView tvtitle = (TextView)findViewById(R.id.textTitle);
     	tvtitle.setText(R.string.others);
        mApplication = (NexhoApplication)getApplication();
        mInHandler = new IncomingHandler(this);
        
        createAlertBox();
        getExtras();

        mTVcurrentState  = (TextView)	findViewById(R.id.tv_load_current_state);
        mLLMainText 	= (LinearLayout)findViewById(R.id.ll_on_off_loads);
        mTBonOff		= (ToggleButton)findViewById(R.id.tb_on_off_loads);
        mLLMainText.setBackgroundResource(R.drawable.rounded_corners);
        
        setViewActions();
        
        mAdapter = new ZoneAdapter(this, mZoneList);
        setListAdapter(mAdapter);
        
        // Assumes the zone list has at least one entry; on start, the first zone is queried with
        // its module count for this type read from the database.
        mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
        mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(),mModuleType));
        new QueryAsyncTask().execute(mMessage);
        
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Zone z = (Zone)l.getItemAtPosition(position);
		mMessage.setZone(z);
		// The query string is built while the count is 1, and the count is then set to the zone's
		// real number of modules so that an ER reply can report it.
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType, z.getCode()));
		new QueryAsyncTask().execute(mMessage);
	}
	private void createAlertBox(){
        mAlertBox = new AlertDialog.Builder(this);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    }
	@SuppressWarnings("unchecked")
	private void getExtras(){
		Intent i = getIntent();
		
		try{
			mZoneList = (List<Zone> )i.getSerializableExtra("zones");
			mModuleType = i.getIntExtra("ModuleType", -1);
		}catch(ClassCastException ex){
			ex.printStackTrace();
			finish();
			return;
		}
		// A missing ModuleType extra gives -1 and closes the activity.
		if(mModuleType == -1){
			finish();
		}
	}
	
	private void setViewActions(){
		
		mTBonOff.setOnClickListener(new View.OnClickListener() {
			
			
			
			public void onClick(View v) {
				ToggleButton tb = (ToggleButton)v;
				// Checked sends instruction 1 (on), and unchecked sends 2 (off).
				if(tb.isChecked()){
					mCurrentInstructionValue = 1;
				}else{
					mCurrentInstructionValue = 2;
				}
				// The label and toggle show the new value before the order is sent, without
				// waiting for the reply.
				mInHandler.sendEmptyMessage(UPDATE_ROOM_STATE);
				new OrderAsyncTask().execute(mCurrentInstructionValue);
			}
		});
	}
	
	
		
	private class ZoneAdapter extends BaseAdapter{
		
		List<Zone> fullList;
		private LayoutInflater mInflater;
		
		public ZoneAdapter(Context context, List<Zone> list){
			super();
			fullList =  list;
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			// The item id is simply the list position.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
			// inflated and its text view is looked up once.
			if(v != null && v.getTag() != null){
				holder = (ViewHolder)v.getTag();
			}else{
				v = mInflater.inflate(R.layout.zonesrow_inner_menu, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView)v.findViewById(R.id.zone_name);

				v.setTag(holder);
			}
			holder.zone = (Zone)getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());

			v.setTag(holder);
			return v;
		}
		
	}
	private class ViewHolder{
		Zone 				zone;
		TextView 			tvZoneName;

	}
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer>{
		
		private ProgressDialog dialog = new ProgressDialog(LoadMenu.this);
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(DirectMessage... params) {
    		DirectMessage 		msg		 		= params[0];
    		String  			resp			= mApplication.getConnection().sendDataAndRcvResp(msg.getMessageString(), Constants.RETRIES, Constants.TIMEOUT_5);
    		String[] 			splittedResp;
    		Integer 			what			= null;
    		
    		if(resp == null){	
    			// The alert texts are set here, so handleMessage only has to show the builder.
    			mAlertBox.setTitle(R.string.impossible_conn);
    			mAlertBox.setMessage(R.string.check_conn);
    			what = IMP_CONNECT;
    		}else{
    			splittedResp = resp.split(",");
    			switch(DirectMessage.getRespCode(resp)){
    			
    			case OK_PARAM:
    				try{
    					// Field 1 of the reply is the state; a missing or non-numeric field sets
    					// -1, which handleMessage shows as ?.
    					mCurrentInstructionValue = Integer.parseInt(splittedResp[1]);
    				}catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
    					Log.e(LOG_TAG, "QueryAsyncTask. Parseo de la respuesta", e);
    					mCurrentInstructionValue = -1;
    				}
    				what = UPDATE_ROOM_STATE;
    				break;
    			case ER:
    				// Formats the number of fields after the response code, the expected module
    				// count and the zone name; for example, a reply split into 3 fields with 5
    				// modules expected gives 2 and 5.
    				mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
							splittedResp.length-1, msg.getModuleCount(),msg.getZone().getName()));
    				what = QUERY_ERROR;
    				break;
    			default:
    				mAlertBox.setTitle(R.string.command_error_title);
    				mAlertBox.setMessage(R.string.command_error_msg);
    				what = SHOW_ALERTBOX;
    				break;
    			}
    		}
    		return what;

		}
		@Override
    	protected void onPostExecute(Integer what) {
			try{
	    		if(dialog.isShowing()){dialog.dismiss();}
    		}catch(IllegalArgumentException e){
    			Log.e(LOG_TAG, "QueryCommAsyncTask.onPostExecute()", e);
    		}
			if(what != null)mInHandler.sendEmptyMessage(what);
			super.onPostExecute(what);
		}
		
	}
	//ENVIA ORDENES A LOS MODULOS
		private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer>{
			
			private ProgressDialog dialog = new ProgressDialog(LoadMenu.this);
			@Override
			protected void onPreExecute() {
				dialog.setMessage(getString(R.string.sending_consingment));
				dialog.setCancelable(false);
				dialog.setIndeterminate(true);
				dialog.show();
				super.onPreExecute();
			}
			
			@Override
			protected Integer doInBackground(Integer... params) {
				int  			instruction		= params[0];
				int				numMod;
				String 			resp;
				String[] 		splittedResp;
				boolean 		firstInsertFlag = true;
				// Walks every zone in the list, and zones with no modules of this type send
				// nothing.
				Iterator<Zone> 	itr = mZoneList.iterator();
				Zone			zoneItem;

				while(itr.hasNext()){
					zoneItem = (Zone)itr.next();
					numMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneItem.getCode());
					if(numMod>0){
						// The favorite id is increased once per run, just before the first zone
						// that has modules.
						if(firstInsertFlag){
							//Incrementa el ID del Favorito
							Favorite.increaseFavID(mApplication.getDb(), mModuleType);
							firstInsertFlag = false;
						}
						//Graba el favorito en la base de datos
						if (mZoneList.size() < 2)	Favorite.saveFavorite(mApplication.getDb(), mModuleType, instruction, false, zoneItem.getCode());
						else						Favorite.saveFavorite(mApplication.getDb(), mModuleType, instruction, true,  zoneItem.getCode());
					
						// The favorite saved above is flagged true when the list holds two or more
						// zones; each zone then gets its own order message carrying its module
						// count.
						mMessage = new DirectMessage(numMod, zoneItem, mModuleType, instruction);
						resp = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), Constants.RETRIES, Constants.TIMEOUT_5);

						// A missing reply ends the task at once, so the remaining zones get no
						// order.
						if(resp == null){	
							//no hay conexion con el modulo
							mAlertBox.setTitle(R.string.impossible_conn);
							mAlertBox.setMessage(R.string.check_conn);
							return IMP_CONNECT;
						}else{
							splittedResp = resp.split(",");
							switch(DirectMessage.getRespCode(resp)){
							case OK:
								break;
							// An ER reply shows an alert for this zone and lets the loop go on,
							// while an unknown reply ends the task as IMP_CONNECT.
							case ER:
								mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
										splittedResp.length-1,	mMessage.getModuleCount(),	mMessage.getZone().getName()));
								mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
								break;

							default:
								mAlertBox.setTitle(R.string.command_error_title);
								mAlertBox.setMessage(R.string.command_error_msg);
								return IMP_CONNECT;
							}
						}
					}else{
						// the zone has no modules of this type: the next zones still get the order
						continue;
					}
				}
				// Null means no zone stopped the loop, and onPostExecute then posts nothing.
				return null;
			}

			@Override
	    	protected void onPostExecute(Integer whatID) {

				try{
		    		if(dialog.isShowing()){dialog.dismiss();}
	    		}catch(IllegalArgumentException e){
	    			Log.e(LOG_TAG, "OrderAsyncTask.onPostExecute()", e);
	    		}
				if(whatID != null){
					mInHandler.sendEmptyMessage(whatID);
				}
				super.onPostExecute(whatID);
			}
			
		}
	
	/******** MANEJO DE LA COMUNICACION ASINCRONA ****************/
	private void handleMessage(Message msg){

		/* we're operating down here on our UI thread */
		String stateString;
		switch(msg.what){

		case UPDATE_ROOM_STATE:
			// -1 from a failed parse shows ? with the toggle off, 1 shows ON, and any other value
			// shows OFF.
			if(mCurrentInstructionValue == -1){
				stateString = "?";
				mTBonOff.setChecked(false);
			}else if(mCurrentInstructionValue == 1){
				stateString = "ON";
				mTBonOff.setChecked(true);
			}else{
				stateString = "OFF";
				mTBonOff.setChecked(false);
			}
			mTVcurrentState.setText(stateString);
			break;
		case IMP_CONNECT:
			if(!isFinishing()){
				mAlertBox.show();
			}
			break;
			
		case SHOW_ALERTBOX:
			if(!isFinishing()){
				mAlertBox.show();
			}
			break;
		
		case QUERY_ERROR:
			// A query that got an ER reply shows ? as the state along with the alert.
			mTVcurrentState.setText("?");
			if(!isFinishing()){
				mAlertBox.show();
			}
			break;
		
		}
	}
	static class IncomingHandler extends Handler {
		private final WeakReference<LoadMenu> mActivity; 
		IncomingHandler(LoadMenu activity) { mActivity = new WeakReference<LoadMenu>(activity); }
		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			LoadMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
		
	}
}
