/*
 * Lets the user choose an action for each numbered alert slot of an association and returns them
 * as a single command string. onCreate parses the comma-separated "AssocResp" extra, which must
 * have seven fields with the first one ignored. It builds one Alert per slot and shows them
 * through SensorAdapter. Tapping a row opens an editor activity chosen by module type, and the
 * editor's result fills that slot. The "made" button then builds the OPZA message and returns it
 * in the "Msg" extra, but only after at least one slot has come back from an editor.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.Utils;
import com.talvanix.farhodomotica.utils.dbentities.Alert;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

public class ConfigAssocActList extends ListActivity{

	private static final String LOG_TAG = "ConfigAssocActList";
	
	private SensorAdapter mAdapter;
	
	private int mIconRsrcId;
	/**
	 * Becomes true after the first edited slot comes back, and the "made" button will not build
	 * the message until then.
	 */
	private boolean mAssociationAlreadyDefined = false;

	/**
	 * These six fields hold positions 1 to 6 of the "AssocResp" string, and createMessage writes
	 * them back into the OPZA message.
	 */
	private int mModuleType;
	private int mIDzone;
	private String mLetterToSend;
	private int mNumberOfAlerts;
	private int mIDassoc;
	private int mNumberOfMod;

	private AlertDialog.Builder mAlertBox;
	/**
	 * Set only when the response is malformed, so pressing OK on the shared dialog closes the
	 * activity; other uses of the same dialog leave the activity open.
	 */
	private boolean mMustFinish = false;

	private Button mBcancel, mBmade;

	/**
	 * Scroll position saved in onPause and restored in onResume.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;
	
	/**
	 * Read only for the climate module, with -1 when the preference is absent; it decides whether
	 * temperatures are labelled in Fahrenheit or Celsius.
	 */
	private int mHeatingUnits;
	
	/**
	 * One Alert per slot with ids 1 to mNumberOfAlerts in order, so a slot's id minus one is its
	 * list index; it is not created when the response is malformed or announces no alerts.
	 */
	List<Alert> mAlertList;
	
	public ConfigAssocActList(){}
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and its layout is
        // only attached later, once the response parses.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conf_assoc_act_list);
        
        // Built before parsing so the error path below can show it.
        createAlertBox();
        
        /*Get every intent data*/
        String resp = getIntent().getStringExtra("AssocResp");
        
        if(resp != null){
        	String[] splitResp = resp.split(",");
        	// Example: "X,5,2,3,1,A,4" gives association 5, module type 2, zone 3, module number
        	// 1, letter A and four alert slots; field 0 is never read.
        	if(splitResp.length != 7){
        		//There isn't enough information. Sorry.
        		mMustFinish = true;
        		mAlertBox.setTitle(R.string.command_error_title);
        		mAlertBox.setMessage(R.string.command_error_msg);
        		mAlertBox.show();
        	}else{
        		mIDassoc = Integer.valueOf(splitResp[1]);
        		mModuleType = Integer.valueOf(splitResp[2]);
        		mIDzone = Integer.valueOf(splitResp[3]);
        		mNumberOfMod = Integer.valueOf(splitResp[4]);
        		mLetterToSend = splitResp[5];
        		mNumberOfAlerts = Integer.valueOf(splitResp[6]);
        		
        		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        		TextView title = (TextView)findViewById(R.id.textTitle);
        		Zone.setModuleTypeString(mModuleType, title);
        		
        		if(mModuleType == Constants.CLIMATIZACION_CODE)
        			mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
        		
        		mIconRsrcId = getIcon();
        		
        		mBcancel = (Button) findViewById(R.id.b_associate_cancel);
        		mBmade = (Button) findViewById(R.id.b_associate_made);
        		
        		setButtonsActions();
        		
        		// With zero alerts no list or adapter is created, so the list stays empty.
        		if(mNumberOfAlerts>0){
        			mAlertList = new ArrayList<Alert>();
        			for(int index=1; index<=mNumberOfAlerts; index++){
        				mAlertList.add(new Alert(index));
        			}
        			mAdapter = new SensorAdapter(this, mAlertList);
        			setListAdapter(mAdapter);
        		}
        	}
        } 
	 
    }
	
   
    @Override
    protected void onResume() {
		// Restores the position saved by onPause; on first start both values are 0, which is the
		// top of the list.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
    }
    
    @Override
    protected void onPause() {
    	mCurrentPosition = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	// Keeps the pixel offset of the first visible row's top edge, so resuming returns to the
    	// same scroll position and not just the same row.
    	mTopOffset = (view == null) ? 0 : view.getTop();
    	
    	super.onPause();
    }


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Alert alertChoice = (Alert)l.getItemAtPosition(position);
		Intent selectAlert = null;
		
		// Climate alerts open the temperature editor, load alerts open the load editor, and every
		// other type opens the percentage editor; each editor gets the module type and the tapped
		// Alert, and answers with request code 1.
		switch(mModuleType){
		case Constants.CLIMATIZACION_CODE:
			selectAlert = new Intent(this, ConfigTemperatureAlert.class);
			break;
		case Constants.CARGAS_CODE:
			selectAlert = new Intent(this, ConfigLoadAlert.class);
			break;
		default:
			selectAlert = new Intent(this, ConfigPercentageAlert.class);
			break;
		}
		
		if(selectAlert != null){
			selectAlert.putExtra("ModuleType", mModuleType);
			selectAlert.putExtra("Alert", alertChoice);
			startActivityForResult(selectAlert, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case 1:
				Alert alert = (Alert)data.getSerializableExtra("Alert");
				// A successful result that carries no Alert closes this screen as well, without
				// setting a result.
				if(alert == null){
					finish();
					return;
				}else{
					// Ids start at 1, so id 3 updates list index 2; the returned command and delay
					// are copied into the existing slot, which is then marked defined.
					mAlertList.get(alert.getId()-1).setValues(alert.getCommand(), alert.getDelay(), true);
				
					mAssociationAlreadyDefined = true;
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	//************************************************************************************************
	//********************************METODOS PRIVADOS************************************************
	//************************************************************************************************
	
	private void createAlertBox(){
        mAlertBox = new AlertDialog.Builder(this);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Because only the malformed-response path sets the flag, OK there ends the
				// activity, while OK on the "not defined" warning only closes the dialog.
				if(mMustFinish){
					finishFromChild(ConfigAssocActList.this);	
				}
			}        	
        });
	}
	
	private String createMessage(){
		String msg;
		
		// Trace: type 2, zone 3, module 1, id 5, letter A and two slots, where slot 1 has command
		// 1 with delay 8 and slot 2 is undefined, gives "OPZA2,3,1,2,5,A,2,1,8,253,253/". A fixed
		// 2 always follows the module number.
		msg = "OPZA" + mModuleType + "," + mIDzone + "," + mNumberOfMod + ",2," +
				mIDassoc + "," + mLetterToSend + "," + mNumberOfAlerts;
		
		for(Alert alert : mAlertList){
			if(alert.isDefined()){
				// A defined slot whose delay is zero or less sends 253 in place of the delay.
				if(alert.getDelay() <= 0){
					msg += "," + alert.getCommand() + "," + "253";
				}else{
					msg += "," + alert.getCommand() + "," + alert.getDelay();
				}
			}else{
				msg += ",253,253";
			}
		}
		msg += "/";
		
		return msg;
	}
	
	private int getIcon(){
		int iconRsrcId = -1;
		
		switch(mModuleType){
		case Constants.PERSIANAS_CODE:
			iconRsrcId = R.drawable.icn_persianas;
			break;
		case Constants.ILUMINACION_CODE:
			iconRsrcId = R.drawable.icn_luces;
			break;
		case Constants.CLIMATIZACION_CODE:
			iconRsrcId = R.drawable.icn_climatizacion;
			break;
		default:
			iconRsrcId = R.drawable.icn_otros_equipos;
			break;
		}
		
		return iconRsrcId;
	}

	private void setButtonsActions(){
		mBmade.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!mAssociationAlreadyDefined){  
	    			mAlertBox.setTitle(R.string.assoc_not_def);
	    			mAlertBox.setMessage(R.string.define_assoc);
	    			mAlertBox.show();
				}else{
					String msg = createMessage();
					Intent data = new Intent();
					data.putExtra("Msg",msg);
					setResult(RESULT_OK, data);
					finish();
				} 
			}
		});

		mBcancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancel ends the activity without setting a result.
				finishFromChild(ConfigAssocActList.this);	
			}
		});
	}
	
	//************************************************************************************************
	//**********************************CLASES PRIVADAS***********************************************
	//************************************************************************************************

	private class ViewHolder{
		TextView tvAction;
		ImageView icon;
		Alert alert;
	}
	
	private class SensorAdapter extends BaseAdapter{

		List<Alert> sensorList;
		private LayoutInflater mInflater;
		
		public SensorAdapter(Context context, List<Alert> list) {
			sensorList = list;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return sensorList.size();
		}
		@Override
		public Object getItem(int position) {
			return sensorList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			// A recycled row that has no holder tag is inflated again, just like a new row.
			if( v == null || v.getTag() == null ) {
				holder = new ViewHolder();
				v = mInflater.inflate(R.layout.conf_assoc_act_list_row, null);

				holder.tvAction = (TextView)v.findViewById(R.id.tv_action);
				holder.icon = (ImageView)v.findViewById(R.id.iv_icon);
				
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();	
			}
			holder.alert = (Alert)this.getItem(position);
			if(holder.alert.isDefined()){
				
				String actionStr = new String();
				Alert alert = holder.alert;
				int delay = alert.getDelay();
				int command = alert.getCommand();
				
				switch(mModuleType){
				case Constants.PERSIANAS_CODE:
					Utils utils = new Utils(ConfigAssocActList.this);
					actionStr = utils.getActionAsString(mModuleType, command, 0);
					
					// The delay is split by 4: a delay of 9 passes 2 as the first argument and
					// getSecondToDisplay(1) as the second.
					actionStr += " - " + Alert.getDelayToDisplay(delay/4, Alert.getSecondToDisplay(delay%4));
					
					break;
				case Constants.ILUMINACION_CODE:
					// Commands 3 and 4 are relative steps shown as +10 % and -10 %; any other
					// command uses the Utils text.
					if(command == 3 || command == 4){
						String change = new String();
						if(command == 3){
							change = "+10 %";
						}else{
							change = "-10 %";
						}
						actionStr = String.format(getResources().getString(R.string.ligths_to_string_value), change);
					}else{
						Utils ut = new Utils(ConfigAssocActList.this);
						actionStr = ut.getActionAsString(mModuleType, command, 0);
					}
					
					// Only lighting checks the delay, and a negative delay leaves the time off the
					// label.
					if(delay >= 0){
						actionStr += " - " + Alert.getDelayToDisplay(delay/4, Alert.getSecondToDisplay(delay%4));
					}
					break;
				case Constants.CLIMATIZACION_CODE:
					// Climate rows never show a delay. Fahrenheit labels are used only for the two
					// Fahrenheit unit codes, and any other value, including the -1 default, is
					// shown in Celsius.
					if(command == 3){ //+1
						
						if(mHeatingUnits == Constants.HEATING_XP_FAHRENHEIT || mHeatingUnits == Constants.HEATING_CL_FAHRENHEIT){
							actionStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "+1 ºF");
						}else{
							actionStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "+1 ºC");
						}
					}else if(command == 0 || command == 32){ //OFF
						actionStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "OFF");
					}else{
						if(mHeatingUnits == Constants.HEATING_XP_FAHRENHEIT || mHeatingUnits == Constants.HEATING_CL_FAHRENHEIT){
							actionStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c), String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits)));
							actionStr += " ºF";
						}else{
							actionStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c), String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits)));
							actionStr += " ºC";
						}
					}
					break;
				default:
					// Command 1 reads as on, and any other command reads as off.
					if(holder.alert.getCommand() == 1) 
						actionStr = getString(R.string.on);
					else 
						actionStr = getString(R.string.off);
					actionStr += " - " + Alert.getDelayToDisplay(delay/4, Alert.getSecondToDisplay(delay%4));
					break;
				}
				
				// Rows read as "id -> action", for example "2 -> " followed by the action text.
				holder.tvAction.setText(holder.alert.getId() + " -> " + actionStr);
			}else{
				holder.tvAction.setText(holder.alert.getId() + " -> " + "(" + getString(R.string.not_defined) + ")");
			}
			
			// Every row shows the same icon, chosen once from the module type in onCreate.
			holder.icon.setImageResource(mIconRsrcId);
			
			v.setTag(holder);
			return v;
		}
	}
}
