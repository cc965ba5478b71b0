package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.programs.ProgAdvancedMenuLoad;
import com.talvanix.farhodomotica.programs.ProgAdvancedMenuPercentage;
import com.talvanix.farhodomotica.programs.ProgAdvancedMenuTemp;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that presents the user with the zones a Scene Items's conditions can be related with.
 */
public class SceneItemsZoneSelectionList extends ListActivity {
    
    /** Constants */
    private static final String LOG_TAG = "SceneItemsConfigurationMenu";
    
    /** Members */
    private NexhoApplication mApplication = null;
    private AlertDialog.Builder mAlertBox;
    private ZoneAdapter mAdapter;
    private Cursor mCursor;
    private List<Zone> mZoneList = null;
    private Zone mSelectedZone = null;
    private String mSceneName;
    private int mSceneType, mModuleType, mUnits;
    
    /** References to the elements of the layout */
    private EditText mETname;
    private Button mBcancelZone;
    private TextView mTVtype, mTVtext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout can
        // only be set after the content view exists; swapping these calls makes Android throw.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.scene_edition);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView tv = (TextView)findViewById(R.id.textTitle);
        tv.setText(R.string.scenes_title);
        
        mApplication = (NexhoApplication)getApplication(); //get the application class
        createAlertBox();
        getExtras();
        referenceViews();
        
        // Only scene type 0 shows its name, and a null key listener keeps it read-only; other
        // types hide the field.
        if(mSceneType == 0){
        	mETname.setText(mSceneName, TextView.BufferType.EDITABLE);
            mETname.setKeyListener(null);
        }else        	//if not user scene type 
        	mETname.setVisibility(View.GONE);
            
        mTVtype.setText(getSceneTypeAsString(mSceneType));
        
        mTVtext.setText(R.string.select_zone);
        mETname.setEnabled(false);

        //get units
        SharedPreferences prefs = Prefs.get(this);
        // Yields -1 when the preference has never been saved.
        mUnits = prefs.getInt("heating_units", -1);

        // Must run after referenceViews, which assigns mBcancelZone.
        setButtonsActions();
    }
    
    @Override
    protected void onStart(){
        // Zones are re-queried every time the activity becomes visible, so the list reflects the
        // database after returning from another screen.
        showZones();
        super.onStart();
    }    

    /**
     * Handles clicks in the presented list
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        Zone zoneChoice = (Zone) l.getItemAtPosition(position);
        // Kept so onActivityResult can return the zone the user picked.
        mSelectedZone = zoneChoice;
        
        Intent i;
        switch (mModuleType) {
        case Constants.CARGAS_CODE:
            i = new Intent(this, ProgAdvancedMenuLoad.class);
            i.putExtra("Instruction", 0); //assign "on" value by default
            break;
        case Constants.ILUMINACION_CODE:
             i = new Intent(this, ProgAdvancedMenuPercentage.class);
             i.putExtra("ModuleType", 201);//range of percentage
             i.putExtra("Instruction", 2);//value by default for instruction
             break;
        // Same target as lighting; only the ModuleType and Instruction extras differ.
        case Constants.PERSIANAS_CODE:
             i = new Intent(this, ProgAdvancedMenuPercentage.class);
             i.putExtra("ModuleType", 202);//range of percentage
             i.putExtra("Instruction", 5);//value by default for instruction
             break;
        case Constants.CLIMATIZACION_CODE:
             i = new Intent(this, ProgAdvancedMenuTemp.class);
             // Fahrenheit installations get default instruction 41, every other units value gets
             // 5.
             if(mUnits==Constants.HEATING_CL_FAHRENHEIT || mUnits==Constants.HEATING_XP_FAHRENHEIT)//check if must pass to ProgAdvancedMenuTemp(units)
               i.putExtra("Instruction", 41);//value by default for instruction
             else
               i.putExtra("Instruction", 5);//value by default for instruction
             break;
        // Unknown module types, including -1 from a missing extra, fall back to the load menu.
        default:
            i = new Intent(this, ProgAdvancedMenuLoad.class);
            i.putExtra("Instruction", 0);   //assign "on" value by default
            break;
        }        
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(i, 1);
    }
    
    @Override
    protected void onDestroy() {
        // getZones leaves its last lookup cursor open, so it is closed here.
        if (mCursor != null && !mCursor.isClosed()) {  
            mCursor.close();        
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        /* Choosed zone, close this view and add instruction to seleted zone */
        if(resultCode == Activity.RESULT_OK && requestCode == 1) {
            
            // Falls back to -1 if the child screen returned OK without an Instruction extra.
            int instruction = data.getIntExtra("Instruction", -1);
            
            Intent intent = new Intent();
            intent.putExtra("Instruction", instruction);
            // putExtra only accepts a Zone if it is Serializable or Parcelable, so Zone must keep
            // implementing one of them.
            intent.putExtra("zones", mSelectedZone);
            intent.putExtra("ModuleType", mModuleType);
            
            setResult(Activity.RESULT_OK, intent);
            finish();            
            
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Creates an alert dialog builder with an OK button */
    private void createAlertBox(){
        mAlertBox = new AlertDialog.Builder(this); 
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
           } 
        });
    }

    /**
     * Gets extras from the Intent that launched this view
     */
    private void getExtras() {
        Intent i = getIntent();
        mSceneType = i.getIntExtra("SceneType", -1);
        mModuleType = i.getIntExtra("ModuleType", -1);
        mSceneName = i.getStringExtra("Name");
        
        // finish() only schedules the close, so the rest of onCreate still runs with the -1
        // values; a -1 module type takes the default branch in onListItemClick.
        if(mSceneType == -1 || mModuleType == -1){  //really odd case
            finish();
        }
    }

    /**
     * Gets a list of all zones that contain the modules related to the {@link #mModuleType}.
     * That is, gets the list of zones in which the user can add a new instruction.
     * @return - a list of those zones in the database
     */
    private List<Zone> getZones() {
        List<Zone> zones_List = null;
        try{
            SQLiteDatabase db = mApplication.getDb();
            // showZones runs on every onStart, so the cursor from the previous load is released
            // first.
            if (mCursor != null) mCursor.close();
            mCursor = null;
            
            // Loads read their identifiers and names from ModuleLoad and ZoneLoad; every other
            // module type uses Module and Zone.
            if(mModuleType == Constants.CARGAS_CODE){
                /* Get group identifiers located in loads */
                String[] columns = new String[]{"id", "associatedZone"};  
                // The filter is built from an int, never from user text; "1 ASC" sorts by the
                // first selected column.
                mCursor = db.query("ModuleLoad", columns, "moduleType = "+mModuleType, null, null, null, "1 ASC");
                List<Integer> zoneLoadID_List = Constants.getIntegerList(mCursor, 1, true);
                List<Zone> groups_List = new ArrayList<Zone>();
                if (zoneLoadID_List != null) {
                    /* Getting group names */ 
                    String[] columns2 = new String[]{"name"};
                    groups_List = new ArrayList<Zone>();
                    for ( int id : zoneLoadID_List) {
                        // Each name lookup reuses mCursor, so only the last lookup stays open
                        // until the next load or onDestroy.
                        mCursor.close();
                        mCursor = db.query("ZoneLoad", columns2, "identifier = "+id, null, null, null, null);
                        // If no row matches the identifier, getString throws, the catch below
                        // discards the whole list, and the screen shows no zones.
                        mCursor.moveToFirst();
                        groups_List.add(new Zone(id, mCursor.getString(mCursor.getColumnIndex("name"))));

                    }//end for
                }
                zones_List = groups_List;
            }
            else{
                
                /* Get zone identifiers located in modules */
                String[] columns = new String[]{"id", "associatedZone"};  
                mCursor = mApplication.getDb().query("Module", columns, "moduleType = "+mModuleType, null, null, null, "1 ASC");
                List<Integer> zoneID_List = Constants.getIntegerList(mCursor, 1, true);
                zones_List = new ArrayList<Zone>();
                if (zoneID_List != null) {
                    /* Getting zone names */
                    String[] columns2 = new String[]{"name"};
                    zones_List = new ArrayList<Zone>();
                    for ( int id : zoneID_List) {
                        mCursor.close();
                        mCursor = mApplication.getDb().query("Zone", columns2, "identifier = "+id, null, null, null, null);
                        mCursor.moveToFirst();
                        zones_List.add(new Zone(id, mCursor.getString(mCursor.getColumnIndex("name"))));
                    }//end for
                }
            }
            
        }catch(Exception e){
            // Any failure returns null, which showZones turns into an empty list.
            e.printStackTrace();
            zones_List = null;
        }
        
        return zones_List;
    }
    
    /**
     * Gets the type of a scene as a String.
     * @param type - the type returned by the database
     * @return - the appropriate String to represent this type
     */
    private String getSceneTypeAsString(int type) {
        String stype;
        switch (type) {
        case Constants.GENERIC1:
            stype = getString(R.string.scene_generec1);
            break;
        case Constants.GENERIC2:
            stype = getString(R.string.scene_generec2);
            break;
        case Constants.GENERIC3:
            stype = getString(R.string.scene_generec3);
            break;
        case Constants.GENERIC4:
            stype = getString(R.string.scene_generec4);
            break;
        case Constants.GENERIC5:
            stype = getString(R.string.scene_generec5);
            break;
        case Constants.GENERIC6:
            stype = getString(R.string.scene_generec6);
            break;
        case Constants.PRESENCIA_CODE:
            stype = getString(R.string.sensor_presence);
            break;
        case Constants.INCENDIO_CODE:
            stype = getString(R.string.sensor_fire);
            break;
        case Constants.INUNDACION_CODE:
            stype = getString(R.string.sensor_flooding);
            break;
        case Constants.GAS_CODE:
            stype = getString(R.string.sensor_gas);
            break;
        default:
            stype = getString(R.string.general);
            break;
        }
        return stype;
    }
    
    /** Gets references to the elements of the view */
    private void referenceViews(){
    	mTVtype = (TextView)findViewById(R.id.tv_scene_edition_scene_type);
        mETname = (EditText)findViewById(R.id.et_scene_edition_mod_type);
        mTVtext = (TextView)findViewById(R.id.tv_select_type_or_zone);
        
        //Reference the Cancel button
        mBcancelZone = (Button)findViewById(R.id.b_save_scene_edition);
        mBcancelZone.setText(R.string.cancel_new_zone);
        
        //hide Button's Layout
        LinearLayout layout = (LinearLayout)findViewById(R.id.ll_config_scene_mod_type_buttons);
        layout.setVisibility(View.GONE);
    }
    
    private void setButtonsActions(){
    	//Buttons
    	mBcancelZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); //returns to previous Activity
            }
        });
    }

    
    /**
     * Shows zones in the database where this type of scene item can add an instruction.
     */
    private void showZones() {
        mZoneList = getZones();
        if(mZoneList == null)
            mZoneList = new ArrayList<Zone>();
        // The adapter keeps a reference to mZoneList rather than a copy.
        mAdapter = new ZoneAdapter(this, mZoneList);
        setListAdapter(mAdapter);
    }
    
    /**
     * ViewHolder class for the rows of the list.
     */
    private class ViewHolder {
        Zone zone;
        TextView tvZoneName;   //name of zone
    }
    
    /**
     * Adapter for the mZoneList that must be shown
     */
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
            // The row id is the position, not the zone identifier; clicks look the zone up by
            // position.
            return position;
        }

        /**
         * Converts every Zone in the list into a View, so it can be used
         * as a level in the list, reusing the row's view holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           ViewHolder holder;  
           
           // A recycled row without a tag gets a fresh layout, so the cast below never sees null.
           if (convertView == null || convertView.getTag() == null) {  
               convertView = mInflater.inflate(R.layout.simple_icon_row, null);  
               holder = new ViewHolder();  
               holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);  
           }else { 
               holder = (ViewHolder) convertView.getTag();  
           }
           
           holder.zone = (Zone)getItem(position);
           holder.tvZoneName.setText(holder.zone.getName());
           // Set on every call so a recycled row always carries its holder.
           convertView.setTag(holder);  
           
           return convertView;
        }
    }
}
