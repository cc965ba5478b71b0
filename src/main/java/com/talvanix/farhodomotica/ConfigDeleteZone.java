/*
 * Lists the zones that use the module type given in the "ModuleType" extra, and deletes a tapped
 * zone after the user confirms. The list is reloaded from the database on every resume. Deletion
 * runs in DeleteZoneAsyncTask. It first asks the device over UDP for its zone list to find the
 * zone's position, then sends an OPMW write for the slot derived from that position and raises the
 * sync counter. Only after that does it remove the zone from the database and the list. The
 * background thread reports errors by posting SHOW_ALERTBOX messages to IncomingHandler, which
 * opens the matching dialog on the UI thread.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConfigDeleteZone extends ListActivity {

	private static final String LOG_TAG = "ConfigDeleteZone";
	/**
	 * These are dialog ids passed to showDialog; onCreateDialog matches 1 and 2 by their literal
	 * values, so those numbers must stay as they are.
	 */
	private static final int DIALOG_NO_CONNECTION = 3;
	private final int DIALOG_CONFIRM_DELETION = 1;
	private final int DIALOG_COMMAND_ERROR = 2;
	private NexhoApplication mApplication = null;
	
	private int mModuleType;
	
	protected boolean mMustFinish = false;

	private ZoneAdapter mAdapter;
	private List<Zone> mZonesWithMod;
	/**
	 * Set on item click, then read by the confirm button and by onPostExecute to remove the row.
	 */
	private Zone mSelectedZone;

	/**
	 * Lets the background task hand dialog requests over to the UI thread.
	 */
	private IncomingHandler mInHandler;

	
	public ConfigDeleteZone(){}

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.list_simple_menu_with_header);
        
		mApplication = (NexhoApplication)getApplication();
		mInHandler = new IncomingHandler(this);
        
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		
		if(mModuleType == -1){
			finish();
		}else{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView title = (TextView)findViewById(R.id.textTitle);
			Zone.setModuleTypeString(mModuleType, title);
			
			TextView tvHeader = (TextView)findViewById(R.id.tv_simple_list_header);
			tvHeader.setText(R.string.select_zone_to_delete);
		}
    }
	
	
	@Override
	protected void onResume() {
		// Reloaded on every resume so zones changed elsewhere appear; a null result leaves the
		// previous adapter in place.
		mZonesWithMod = Zone.getZonesWithMod(mApplication.getDb(), mModuleType);
		
		if(mZonesWithMod != null){
			mAdapter = new ZoneAdapter(this, mZonesWithMod);
			setListAdapter(mAdapter);
		}
		
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case 1:
			// If building the dialog throws BadTokenException, the exception is logged and the
			// default result is returned.
			try{
				return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.delete).setMessage(R.string.want_to_delete).setPositiveButton(R.string.yes_alertbox, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletion runs off the UI thread because it waits on UDP replies.
						new DeleteZoneAsyncTask().execute(mSelectedZone);
					}
				}).setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
			}catch(WindowManager.BadTokenException e){
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				return super.onCreateDialog(id);
			}
		case 2:
			try{
				return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.command_error_title).setMessage(R.string.command_error_msg).setPositiveButton(R.string.ok_alertbox,
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			}catch(WindowManager.BadTokenException e){
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				return super.onCreateDialog(id);
			}
		case DIALOG_NO_CONNECTION:
			try{
				return new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.impossible_conn).setMessage(R.string.check_conn).setPositiveButton(R.string.ok_alertbox,
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			}catch(WindowManager.BadTokenException e){
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				return super.onCreateDialog(id);
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	
	protected void onListItemClick(ListView l, View v, int position, long id) {

		mSelectedZone = (Zone)l.getItemAtPosition(position);
		// Shows the confirmation dialog; the delete itself only starts from its Yes button.
		this.showDialog(1);
	}

	private void handleMessage(Message msg){
		// arg1 carries the id of the dialog to show.
		switch(msg.what){
    	case Constants.SHOW_ALERTBOX:
    		this.showDialog(msg.arg1);
    		break;
		}
	}
	//Esto debería estar en zona.java
	private boolean cleanModulePosition(Zone zone){
		// Finds where the zone sits in the device's zone list and clears that module slot. Returns
		// true only when the final OPMW write answers OPOK; each failure path posts a dialog and
		// returns false.
		boolean response = false;
		String str2Send;
    	String resp;
    	UDPConnection conn = mApplication.getConnection();
    	
		// Load zones are read with OPS6 and all others with OPS2; the reply lists zone codes after
		// the "OPOK,OPS6," or "OPOK,OPS2," prefix.
		if(mModuleType == Constants.CARGAS_CODE){
        	//Obtengo las zonas del módulo para saber la posición de esta dentro del módulo 
    		str2Send = "OPS6/";
			resp = conn.sendDataAndRcvResp(str2Send, Constants.RETRIES, Constants.TIMEOUT_5);
			if(resp != null){
				if(isSuccesfulOperation(resp) && resp.startsWith("OPOK,OPS6,")){
					resp = resp.substring("OPOK,OPS6,".length());
					String []splResp = resp.split(",");
					int index=1;
					// index is 1-based; if the loop finishes without a match, index ends one past
					// the end, which marks the zone as not found.
					for(; index<=splResp.length; index++){
						if(Integer.parseInt(splResp[index-1]) == zone.getCode()) break;
					}
					//No tendría por qué ocurrir
					if(index <= splResp.length){
						index += 488; //Lo ordeno para que después me pete número de zona + 488 = posición módulo
						// Trace: a zone listed third in the reply gives 3 + 488 = 491, then 491 +
						// 120 = 611, so the command becomes "OPMW611,0".
						str2Send = "OPMW" + (index+120) + ",0"; //Cambio el módulo y desactivo la alarma
					}else{
						mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_COMMAND_ERROR, 0).sendToTarget();
						return response;
					}
				}else{
					mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_COMMAND_ERROR, 0).sendToTarget();
					return response;
				}
			}else {
				mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_NO_CONNECTION, 0).sendToTarget();
				return response;
			}
        }else{
    		str2Send = "OPS2/";
    		int index;
			resp = conn.sendDataAndRcvResp(str2Send, Constants.RETRIES, Constants.TIMEOUT_5);
			if(resp != null){
				if(isSuccesfulOperation(resp) && resp.startsWith("OPOK,OPS2,")){
					resp = resp.substring("OPOK,OPS2,".length());
					String []splResp = resp.split(",");
					index=1;
					for(; index<=splResp.length; index++){
						if(Integer.parseInt(splResp[index-1]) == zone.getCode()) break;
					}
					//No tendría por qué ocurrir
					if(index <= splResp.length){
						// Trace: a zone listed second gives 2 + 8 = 10, which the switch below
						// turns into OPMW130,0 for climate, OPMW250,0 for lighting or OPMW370,0
						// for blinds.
						index += 8; //Lo ordeno para que después me pete número de zona + 8 = posición módulo
					}else{
						//Esto sí podría ocurrir...
						mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_COMMAND_ERROR, 0).sendToTarget();
						return response;
					}
				}else{
					mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_COMMAND_ERROR, 0).sendToTarget();
					return response;
				}
			}else {
				mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_NO_CONNECTION, 0).sendToTarget();
				return response;
			}

			switch(mModuleType){
			case Constants.CLIMATIZACION_CODE:
				str2Send = "OPMW" + (index+120) + ",0"; //Cambio el módulo y desactivo la alarma
				break;
			case Constants.ILUMINACION_CODE:
				str2Send = "OPMW" + (index+240) + ",0"; //Cambio el módulo y desactivo la alarma
				break;
			case Constants.PERSIANAS_CODE:
				str2Send = "OPMW" + (index+360) + ",0"; //Cambio el módulo y desactivo la alarma
				break;
			} //Fin del switch
        	
        }
		//Enviamos el comando
		resp = conn.sendDataAndRcvResp(str2Send, Constants.RETRIES, Constants.TIMEOUT_5);
		// The slot write is the second exchange with the device; a null reply means no answer
		// arrived within the retries.
		if(resp == null){
			mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_NO_CONNECTION, 0).sendToTarget();
		}else{
			if(!isSuccesfulOperation(resp)){
				mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_COMMAND_ERROR, 0).sendToTarget();
			}else{
				// The synchronization counter in General is raised only after the device confirms
				// the write.
				mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
				response = true;
			}
		}
		
		return response;
	}
	
	private boolean deleteZone(Zone zone){
		boolean response = false;
		
		// The database row is removed only if the device slot was cleared first; a failed device
		// step leaves the zone in place in both.
		if(cleanModulePosition(zone)){			
			boolean deleted = mSelectedZone.deleteZoneInDB(mApplication.getDb(), mModuleType);
			
			if(!deleted){
				mInHandler.obtainMessage(Constants.SHOW_ALERTBOX, DIALOG_COMMAND_ERROR, 0).sendToTarget();
			}else{
				response = true;
			}
		}
		
		return response;
	}
	
	private boolean isSuccesfulOperation(String response){
		// Any reply beginning with OPOK counts as success, including the list replies checked
		// above.
		return response.startsWith("OPOK");
	}
	
	//**********************************************************************************************
	//**********************APARTADO DE CLASES PRIVADAS***********************************************
	//**********************************************************************************************
	private class ViewHolder{
		Zone zone;
		TextView tvZoneName;
		ImageView ivIcon;
	}
	private class ZoneAdapter extends BaseAdapter{

		List<Zone> fullList;
		private LayoutInflater mInflater;
		
		public ZoneAdapter(Context context, List<Zone> list) {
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
			
			// A recycled row without a holder tag is inflated again, just like a new row.
			if( v == null || v.getTag() == null ) {
				v = mInflater.inflate(R.layout.list_item_entry, null);
				
				holder = new ViewHolder();
				holder.tvZoneName = (TextView)v.findViewById(R.id.tv_edit_zone_item_text);
				holder.ivIcon = (ImageView)v.findViewById(R.id.iv_edit_zone_item_icon);
		
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder)v.getTag();
			}
			
			holder.zone = (Zone)getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			setIcon(holder.ivIcon);
			v.setTag(holder);
			return v;
		}
		
		private void setIcon(ImageView iv){
			switch(mModuleType){
			case Constants.PERSIANAS_CODE:
				iv.setImageResource(R.drawable.icn_persianas);
				break;
			case Constants.ILUMINACION_CODE:
				iv.setImageResource(R.drawable.icn_luces);
				break;
			case Constants.CLIMATIZACION_CODE:
				iv.setImageResource(R.drawable.icn_climatizacion);
				break;
			default:
				iv.setImageResource(R.drawable.icn_otros_equipos);
				break;
			}
		}
	}
	
	private class DeleteZoneAsyncTask extends AsyncTask<Zone, Void, Boolean>{
		/**
		 * Created along with the task on the UI thread, and shown non-cancelable in onPreExecute
		 * so the list cannot be used while the delete runs.
		 */
		private ProgressDialog dialog = new ProgressDialog(ConfigDeleteZone.this);

	    @Override
	    protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected Boolean doInBackground(Zone... params) {
			// Only the first zone passed to execute is used.
			return deleteZone(params[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean opOK) {
	        // Dismissal sits inside a try because the window may already be gone, and any failure
	        // is only logged.
	        try {
			        if (dialog.isShowing()) {
				        dialog.dismiss();
			        }
		    } catch (Exception e) {
		    	Log.e(LOG_TAG, "Excepción", e);
		    }
		    
		    if(opOK == true){
		    	// On success the zone is removed from the in-memory list, so its row disappears
		    	// without waiting for the next reload in onResume.
		    	mZonesWithMod.remove(mSelectedZone);
		    	mAdapter.notifyDataSetChanged();
		    }
	        
	        super.onPostExecute(opOK);
	    }
	}
	
  	static class IncomingHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a finished activity alive; messages that
		 * arrive after the activity has been collected are dropped.
		 */
		private final WeakReference<ConfigDeleteZone> mActivity; 
		
		IncomingHandler(ConfigDeleteZone activity) { 
			mActivity = new WeakReference<ConfigDeleteZone>(activity); 
		}
		@Override
        public void handleMessage(Message msg) {
			ConfigDeleteZone activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
  	}
}
