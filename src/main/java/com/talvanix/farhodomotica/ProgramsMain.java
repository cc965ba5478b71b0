/*
 * Shows the zones where one module type is installed, each with its program status, and lets the
 * user open ProgOptionsMenu for one zone, a chosen set, or all of them. On creation a
 * QueryAsyncTask asks the connection for the server's program sync id. IncomingHandler passes the
 * result to handleMessage, which compares that id with the one stored in the General table and can
 * offer a resynchronization. SynchronizationAsyncTask then fetches each zone's weekly program day
 * by day, rewrites the local program tables, and posts UPDATE_LIST, which reloads the list and
 * stores the new sync id. Background tasks and the UI share mZoneFullList, mServerProgSyncID and
 * the mAlertBox builder; the tasks set its text and the handler shows it on the main thread.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.programs.ProgOptionsMenu;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The list rows come from ZoneAdapter over mProgrammedZones, and the three CheckedTextViews act as
 * mutually exclusive selection modes.
 */
public class ProgramsMain extends ListActivity {
    private static final String LOG_TAG = "ProgramsMain";

    /**
     * Source of both the SQLite database and the device connection used by every query and task
     * here.
     */
    private NexhoApplication mApplication;
    /**
     * Shared alert builder: whichever path detects a problem first sets its title and message,
     * then posts SHOW_ALERTBOX so the main thread shows it.
     */
    private AlertDialog.Builder mAlertBox;
    /**
     * Asks the user whether to resynchronize; it is shown by the CHECK_SYNC message when checkSync
     * reports a mismatch.
     */
    private AlertDialog.Builder mNecSyncDialog;

    /**
     * Mode toggles: one zone opens the menu straight from a row tap, some zones shows row
     * checkboxes plus the proceed button, and all zones selects everything.
     */
    private CheckedTextView mChkOneZone;
    private CheckedTextView mChkMultipleZones;
    private CheckedTextView mChkAllZones;
    /**
     * Visible only in the "some zones" mode; initialState and the one-zone listener hide it again.
     */
    private Button mBproceed;

    /**
     * Built anew for each synchronization run; its maximum is the zone count and it advances by
     * one per zone.
     */
    private ProgressDialog mProgressBar;

    private ZoneAdapter mAdapter;
    /**
     * All zones with this module installed, as loaded by getAllZones. After a successful load it
     * is the same list object as mProgrammedZones, and synchronization iterates over it.
     */
    private List<Zone> mZoneFullList;
    /**
     * Backing list of the adapter and source for getSelectedZones; setCurrentStatus replaces a
     * null result with an empty list.
     */
    private List<Zone> mProgrammedZones;

    /**
     * True while the one-zone mode is active; it decides whether "all zones" opens the menu at
     * once or just ticks every row.
     */
    private boolean prevStateOneZoneButton;
    /**
     * Together with mTopOffset, holds the scroll position saved in onPause and restored in
     * onResume, so rebuilding the adapter keeps the user's place.
     */
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;

    /**
     * Module type from the launching intent; it picks the tables, the General sync column, the row
     * icon and the response field read for the sync id.
     */
    private int mModuleType;
    /**
     * Written by QueryAsyncTask on its background thread, compared by checkSync and stored by
     * updateSyncIDinDB.
     */
    private int mServerProgSyncID;

    /**
     * Created on the main thread in onCreate, so the messages it handles run there.
     */
    private IncomingHandler mInHandler;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.programs_zones);

        mApplication = ((NexhoApplication) getApplication());
        mInHandler = new IncomingHandler(this);

        // The dialogs must exist before any task or handler message can show them.
        createDialogs();

        // Reads the module type; when it is missing, finish() is requested but the rest of
        // onCreate still runs.
        getExtras();

        mChkOneZone = (CheckedTextView) findViewById(R.id.prog_one_zone);
        mChkMultipleZones = (CheckedTextView) findViewById(R.id.prog_some_zones);
        mChkAllZones = (CheckedTextView) findViewById(R.id.prog_all_zones);
        mBproceed = (Button) findViewById(R.id.b_prog_proceed);
        setButtonsActions();

        // Sends the sync-id query in the background; the list itself is filled by onResume through
        // setCurrentStatus, not here.
        new QueryAsyncTask().execute("OPS1/");
    }

    @Override
    protected void onRestart() {
        // Clears the checked rows left over from before the menu was opened, so the user starts
        // again with no selection.
        if(mAdapter != null){
            mAdapter.clearChecked();
            mAdapter.notifyDataSetChanged();
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Reloads the zones and their program states from the database each time the activity
        // becomes visible, so changes made in ProgOptionsMenu appear, then scrolls back to the
        // saved position.
        setCurrentStatus();
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and its top pixel offset; with no child views the offset
        // falls back to 0.
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        mTopOffset = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The logged zone number is 1-based while position is 0-based.
        Log.d(LOG_TAG, "Pulsado la zona " + String.valueOf(position + 1));

        // The tapped row's checkbox is toggled and mirrored into the adapter's selection array
        // even in one-zone mode, where the box is invisible; onRestart clears it afterwards.
        mCurrentPosition = position;
        Zone zoneChoice = (Zone) l.getItemAtPosition(position);
        CheckBox chkZoneName = (CheckBox) v.findViewById(R.id.checkbox);
        chkZoneName.toggle();
        mAdapter.set(position, chkZoneName.isChecked());

        // Delegate menu creation
        if(mChkOneZone.isChecked()){
            Intent i = new Intent(ProgramsMain.this, ProgOptionsMenu.class);
            ArrayList<Zone> selectedZone = new ArrayList<Zone>();
            selectedZone.add(zoneChoice);
            i.putExtra("zones", selectedZone);
            i.putExtra("ModuleType", mModuleType);
            startActivityForResult(i, 1);
        }// else -> Do nothing
    }

    /**
     *
     * @return true si es necesario resincronizar, false en otro caso o en caso de error
     */
    private boolean checkSync(){
        // Reads the module's sync column from the first General row. It reports a resync when that
        // id is negative, differs from the server id, or no row exists; stored 4 against server 5
        // gives true. Any exception, including the empty column name returned for an unknown
        // module type, finishes the activity and returns false.
        boolean res = false;
        Cursor c = null;
        try{
            String[] column = new String[]{ getSyncColumn() } ;
            c = mApplication.getDb().query("General", column, null, null, null, null, null);

            if(c.moveToFirst()){
                int syncID = c.getInt(0);
                if(syncID < 0 || syncID != mServerProgSyncID){
                    res = true;
                }
            }else{
                res = true; // Debereis resincronizar
            }
        }catch(Exception e){
            e.printStackTrace();
            finish();
        }finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return res;
    }

    /**
     * The OK button of the alert only dismisses it; the resync dialog's Yes starts a
     * SynchronizationAsyncTask.
     */
    private void createDialogs(){
        // Alert dialog
        mAlertBox = new AlertDialog.Builder(this);

        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        mNecSyncDialog = new AlertDialog.Builder(this);
        mNecSyncDialog.setTitle(R.string.resynchronization_title);
        mNecSyncDialog.setMessage(R.string.resynchronization_programs_msg);
        mNecSyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With no zones loaded, the Yes button does nothing, so no empty progress dialog
                // is shown.
                if(mProgrammedZones != null && mProgrammedZones.size() > 0){
                    new SynchronizationAsyncTask().execute();
                }
            }
        });
        mNecSyncDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
    }

    /**
     * Maps each known module type to its sync-id column in General; any other type yields an empty
     * string.
     */
    private String getSyncColumn(){
        String res = "";

        switch(mModuleType){
            case Constants.CLIMATIZACION_CODE:
                res = "programsClimaSyncId";
                break;
            case Constants.CARGAS_CODE:
                res = "programsCargasSyncId";
                break;
            case Constants.ILUMINACION_CODE:
                res = "programsLucesSyncId";
                break;
            case Constants.PERSIANAS_CODE:
                res = "programsPersianasSyncId";
                break;
        }

        return res;
    }

    private void getExtras(){
        // -1 marks the extra as absent.
        mModuleType = getIntent().getIntExtra("ModuleType", -1);
        if(mModuleType == -1){
            finish();
        }
    }

    /**
     * Loads every zone of the module and then copies the status of each matching program row onto
     * the zone objects. It returns mZoneFullList itself, or null when there are no zones or a
     * query fails. The empty-zone branch still leaves mZoneFullList as an empty list so that
     * synchronization can iterate over it.
     */
    private List<Zone> getZonesWithProgrammationState(){
        SQLiteDatabase db = mApplication.getDb();
        List<Zone> res = null;
        Cursor c = null;

        mZoneFullList = getAllZones(); // All zones where the module is installed
        if(mZoneFullList == null || mZoneFullList.isEmpty()){
            mZoneFullList = new ArrayList<Zone>();
            // Returns null, not the empty list; setCurrentStatus turns that into an empty list for
            // the adapter.
            return res;
        }

        try{
            switch(mModuleType){
                case Constants.CARGAS_CODE:
                    // Get all zones that have a load associated with programmed state
                    String[] columns_loads = {"status", "associatedZoneLoad"};
                    // Loads keep their programs in ProgramLoad, keyed by associatedZoneLoad, with
                    // no programType filter; "1 ASC" orders by the first result column, status.
                    c = db.query("ProgramLoad", columns_loads, null, null, null, null, "1 ASC");
                    List<Integer> programmedZoneLoadID_List = Constants.getIntegerList(c, 1, true); // id

                    List<Integer> programmedZoneLoadStatus_List = Constants.getIntegerList(c, 0, false); // status

                    // Each zone is checked against every program row, and when several rows match
                    // one zone the later entry in the list overwrites the earlier status.
                    if(programmedZoneLoadID_List != null){
                        for(int i = 0 ; i < mZoneFullList.size() ; i++){
                            int zoneID = mZoneFullList.get(i).getCode();

                            for(int j = 0 ; j < programmedZoneLoadID_List.size() ; j++){
                                if(zoneID == programmedZoneLoadID_List.get(j)){
                                    mZoneFullList.get(i).setProgramStatus(programmedZoneLoadStatus_List.get(j));
                                }
                            }
                        }
                    }

                    res = mZoneFullList;
                    break;

                default:
                    // Get the programmed state of the zones for this module type
                    String[] columns = {"status", "associatedZone"};
                    // Other modules share the Program table, so rows are filtered by programType
                    // before zone ids are matched the same way.
                    c = db.query("Program", columns, "programType = " + mModuleType, null, null, null, "1 ASC");
                    List<Integer> programmedZoneID_List = Constants.getIntegerList(c, 1, true); // id

                    List<Integer> programmedZoneStatus_List = Constants.getIntegerList(c, 0, false); // status

                    if(programmedZoneID_List != null){
                        for(int i = 0 ; i < mZoneFullList.size() ; i++){
                            int zoneID = mZoneFullList.get(i).getCode();

                            for(int j = 0 ; j < programmedZoneID_List.size() ; j++){
                                if(zoneID == programmedZoneID_List.get(j)){
                                    mZoneFullList.get(i).setProgramStatus(programmedZoneStatus_List.get(j));
                                }
                            }
                        }
                    }

                    res = mZoneFullList;
            }
        }catch(Exception e){
            e.printStackTrace();
            res = null;
        }finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return res;
    }

    /**
     * Reads the zone ids linked to this module type, then looks up each zone's name one id at a
     * time. Loads use ModuleLoad and ZoneLoad; the other types use Module and Zone. It returns
     * null when no ids come back or when any query or read fails.
     */
    private List<Zone> getAllZones(){
        SQLiteDatabase db = mApplication.getDb();
        Cursor c = null;

        List<Zone> zones_List = null;
        List<Integer> zoneID_List;
        try{
            switch(mModuleType){
                case Constants.CARGAS_CODE: {
                    String[] columns_loads = {"id", "associatedZone"};
                    c = db.query("ModuleLoad", columns_loads, "moduleType = " + mModuleType, null, null, null, "1 ASC");
                    zoneID_List = Constants.getIntegerList(c, 1, true); // associatedZone

                    if(zoneID_List == null){
                        return zones_List;
                    }

                    String[] columns2 = {"name"};
                    zones_List = new ArrayList<Zone>();
                    for (int id : zoneID_List) { // identifier
                        // The previous cursor is closed before the variable is reassigned, so only
                        // the last one is left for the finally block.
                        c.close();
                        c = db.query("ZoneLoad", columns2, "identifier = " + id, null, null, null, null);
                        // If no zone row matches the id, getString throws and the catch makes the
                        // whole method return null.
                        c.moveToFirst();
                        zones_List.add(new Zone(id, c.getString(0))); // id y name
                    }
                    break;
                }

                default: {
                    String[] columns = {"id", "associatedZone"};
                    c = db.query("Module", columns, "moduleType = " + mModuleType, null, null, null, "1 ASC");
                    zoneID_List = Constants.getIntegerList(c, 1, true); // associatedZone

                    if(zoneID_List == null){
                        return zones_List;
                    }

                    String[] columns2 = {"name"};
                    zones_List = new ArrayList<Zone>();
                    for (int id : zoneID_List) { // identifier
                        c.close();
                        c = db.query("Zone", columns2, "identifier = " + id, null, null, null, null);
                        c.moveToFirst();
                        zones_List.add(new Zone(id, c.getString(0))); // id y name
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            zones_List = null;
        }finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return zones_List;
    }

    /**
     * Turns the adapter's boolean selection array back into zones by index in mProgrammedZones; a
     * null array gives an empty list.
     */
    private ArrayList<Zone> getSelectedZones(){
        ArrayList<Zone> selectedZones = null;
        boolean[] selectedItems = mAdapter.getItemSelection();
        if(selectedItems == null){
            selectedZones = new ArrayList<Zone>();
        }else{
            selectedZones = new ArrayList<Zone>();
            for (int i = 0, len = selectedItems.length; i < len ; i++) {
                if(selectedItems[i]){
                    selectedZones.add(mProgrammedZones.get(i));
                }
            }
        }
        return selectedZones;
    }

    /**
     * Default mode for every freshly built list: one zone checked, the other modes unchecked and
     * the proceed button hidden.
     */
    private void initialState(){
        mChkOneZone.setChecked(true);
        prevStateOneZoneButton = true;

        mChkMultipleZones.setChecked(false);
        mChkAllZones.setChecked(false);

        mBproceed.setVisibility(View.GONE);
    }

    private void setButtonsActions(){
        // "One zone" button
        mChkOneZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking an already active mode is ignored; switching to one zone also unticks
                // every row, since checkboxes are hidden in that mode.
                if(!mChkOneZone.isChecked()){
                    mChkOneZone.toggle();
                    mBproceed.setVisibility(View.GONE);
                    prevStateOneZoneButton = true;
                    mChkMultipleZones.setChecked(false);
                    mChkAllZones.setChecked(false);

                    // Reset checkboxes
                    mAdapter.setItemSelection(false);

                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // "Some zones" button
        mChkMultipleZones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the current row selection; notifyDataSetChanged makes getView swap the
                // arrows for checkboxes.
                if(!mChkMultipleZones.isChecked()){
                    mChkMultipleZones.toggle();
                    mBproceed.setVisibility(View.VISIBLE);
                    mChkOneZone.setChecked(false);
                    mChkAllZones.setChecked(false);
                    prevStateOneZoneButton = false;

                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // "All zones" button
        mChkAllZones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In one-zone mode "all zones" opens the menu at once with the whole list;
                // otherwise it ticks every row and the user confirms with the proceed button.
                if(prevStateOneZoneButton){ // Delegate menu creation
                    Intent i = new Intent(ProgramsMain.this, ProgOptionsMenu.class);
                    // The list is passed through the Serializable putExtra overload.
                    i.putExtra("zones", (Serializable)mProgrammedZones);
                    i.putExtra("ModuleType", mModuleType);
                    startActivityForResult(i, 1);
                }else{
                    mChkAllZones.setChecked(true);
                    mAdapter.setItemSelection(true);
                }
            }
        });

        // Proceed button
        mBproceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Zone> selectedZones = getSelectedZones();
                // With nothing ticked the button does nothing.
                if(selectedZones != null && !selectedZones.isEmpty()){
                    // Delegate menu creation
                    Intent i = new Intent(ProgramsMain.this, ProgOptionsMenu.class);
                    i.putExtra("zones", (Serializable)selectedZones);
                    i.putExtra("ModuleType", mModuleType);
                    startActivityForResult(i, 1);
                }
            }
        });
    }

    private void setCurrentStatus(){
        // Rebuilds from the database, resets the mode buttons and installs a new adapter whose
        // selection array matches the new list size, so old selections never outlive a reload.
        mProgrammedZones = getZonesWithProgrammationState();
        if(mProgrammedZones == null){
            mProgrammedZones = new ArrayList<Zone>();
        }
        initialState();

        mAdapter = new ZoneAdapter(this, mProgrammedZones);
        setListAdapter(mAdapter);
    }

    ///////////////////// SYNCHRONIZATION METHODS \\\\\\\\\\\\\\\\\\\\\\\\\\\\

    private void updateSyncIDinDB(){
        // Stores the server id in the module's column; with no where clause, every General row is
        // updated. It runs only after a full synchronization reports UPDATE_LIST.
        ContentValues cv = new ContentValues();

        cv.put(getSyncColumn(), mServerProgSyncID);
        mApplication.getDb().update("General", cv, null, null);
    }

    ///////////////////// HANDLER METHODS \\\\\\\\\\\\\\\\\\\\\\\\\\\\

    private void handleMessage(Message msg){
        // Runs on the main thread, reached through IncomingHandler from the background tasks.
        switch(msg.what){
            // Problem
            case Constants.SHOW_ALERTBOX:
                // Shows whatever title and message the sender set on mAlertBox beforehand.
                mAlertBox.show();
                break;
            case Constants.IMP_CONNECT:
                // Sets the connection-error texts itself, so this case does not depend on earlier
                // builder state.
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                mAlertBox.show();
                break;

            // Other messages
            case Constants.CHECK_SYNC:
                // checkSync reads mServerProgSyncID, which QueryAsyncTask set before posting
                // CHECK_SYNC.
                if(checkSync()){
                    mNecSyncDialog.show();
                }
                break;
            case Constants.UPDATE_LIST:
                // The list is reloaded before the new sync id is stored.
                setCurrentStatus();
                updateSyncIDinDB();
                break;
            case Constants.UPDATE_PROGRESS_BAR:
                // Posted once per zone by the sync loops, matching the maximum set in
                // onPreExecute.
                mProgressBar.incrementProgressBy(1);
                break;
        }
    }

    /**
     * Main class for dispatching handler messages (for handling asynchronous messages)
     * Al usar una clase estática se evitan posibles "memory leaks"
     */
    static class IncomingHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are pending; messages
         * arriving after that are dropped.
         */
        private final WeakReference<ProgramsMain> mActivity;


        IncomingHandler(ProgramsMain activity) {
            mActivity = new WeakReference<ProgramsMain>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgramsMain activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    ////////////////////////////////////////////

    private static class ViewHolder{
        /**
         * Cached child views of one row, stored as the row's tag so recycled rows skip
         * findViewById.
         */
        CheckBox cb;
        TextView  tvZoneName;
        ImageView ivIcon;
        TextView tvProgStatus;
        ImageView ivArrow;
    }

    /**
     * The selection array runs parallel to fullList and is sized once in the constructor, so index
     * i always refers to the zone at position i.
     */
    private class ZoneAdapter extends BaseAdapter {
        List<Zone> fullList;
        private LayoutInflater mInflater;
        private boolean[] itemSelection;

        public ZoneAdapter(Context context, List<Zone> list) {
            fullList = list;
            mInflater = LayoutInflater.from(context);
            itemSelection = new boolean[list.size()];
        }

        public int getCount() {
            return fullList.size();
        }

        public Object getItem(int position) {
            return fullList.get(position);
        }

        public long getItemId(int position) {
            // Positions double as ids because rows have no other stable key here.
            return position;
        }

        public int getItemsLength(){
            // Returns 0 when no array exists.
            return (itemSelection != null) ? itemSelection.length : 0;
        }

        public void set(int i, boolean b){
            itemSelection[i] = b;
        }

        public boolean[] getItemSelection(){
            return itemSelection;
        }

        public void clearChecked(){
            if(itemSelection != null){
                for (int i = 0, len = itemSelection.length; i < len; i++) {
                    itemSelection[i] = false;
                }
            }
        }

        /**
         * Loops through the activity's mAdapter, which setCurrentStatus points at the adapter it
         * installs, then redraws so the checkboxes show the new state.
         */
        public void setItemSelection(boolean allSelected){
            for (int i = 0; i < mAdapter.getItemsLength(); i++) {
                mAdapter.set(i, allSelected);
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View v = convertView;

            // A recycled row reuses its holder; a new row is inflated and its views are looked up
            // once.
            if (v != null && v.getTag() != null) { // recycled row, reuse its holder
                holder = (ViewHolder)v.getTag();
            } else {
                v = mInflater.inflate(R.layout.programs_zones_row, null);
                holder = new ViewHolder();
                holder.tvZoneName = (TextView) v.findViewById(R.id.chk_prog_zone);
                holder.tvProgStatus = (TextView) v.findViewById(R.id.tv_prog_status);
                holder.ivIcon = (ImageView) v.findViewById(R.id.iv_prog_row);
                holder.ivArrow = (ImageView) v.findViewById(R.id.iv_item_select_arrow);
                holder.cb = (CheckBox) v.findViewById(R.id.checkbox);

                v.setTag(holder);
            }

            // The one-zone mode shows a navigation arrow instead of a checkbox; the same recycled
            // view switches between the two on every bind.
            if(mChkOneZone.isChecked()){
                holder.cb.setVisibility(View.INVISIBLE);
                holder.ivArrow.setVisibility(View.VISIBLE);
            }else{
                holder.ivArrow.setVisibility(View.INVISIBLE); 
                holder.cb.setVisibility(View.VISIBLE);
            }

            holder.tvZoneName.setText(((Zone) getItem(position)).getName());
            // Checkbox state always comes from the selection array, because a recycled view still
            // shows its previous row's state.
            holder.cb.setChecked(itemSelection[position]);
            holder.tvProgStatus.setText(getStatus((Zone) getItem(position)));
            setIcon(holder.ivIcon);
            v.setTag(holder); //set it in the wrapper so next time it's not new

            return v;
        }

        /**
         * Load modules have no icon of their own and fall through to the generic one.
         */
        private void setIcon(ImageView iv){
            switch(mModuleType){
                case Constants.CLIMATIZACION_CODE:
                    iv.setImageResource(R.drawable.icn_climatizacion);
                    break;
                case Constants.ILUMINACION_CODE:
                    iv.setImageResource(R.drawable.icn_luces);
                    break;
                case Constants.PERSIANAS_CODE:
                    iv.setImageResource(R.drawable.icn_persianas);
                    break;
                default:
                    iv.setImageResource(R.drawable.icn_otros_equipos);
                    break;
            }
        }

        /**
         * ACTIVE and INACTIVE get their own texts; any other status reads as not programmed.
         */
        private String getStatus(Zone zone){
            String res = null;
            switch(zone.getProgramStatus()){
                case ACTIVE:
                    res = getString(R.string.prog_active);
                    break;
                case INACTIVE:
                    res = getString(R.string.prog_inactive);
                    break;
                default:
                    res = getString(R.string.not_progrmmed);
                    break;
            }

            return res;
        }
    }

    private class QueryAsyncTask extends AsyncTask<String, Void, Integer> {
        /**
         * Created with the task, so each execute() gets its own non-cancelable spinner.
         */
        private ProgressDialog dialog = new ProgressDialog(ProgramsMain.this);

        @Override
        protected void onPreExecute() {            
            dialog.setMessage(getString(R.string.checking_sync));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer what = null;

            String msg = params[0];
            // Blocks this background thread until a reply arrives or the retries run out; null
            // means no reply.
            String resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.OPS_RETRIES, Constants.TIMEOUT_OPS);

            if(resp == null){ 
                // The alert text is set here in the background, then IMP_CONNECT is posted and
                // shown on the main thread.
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                what = Constants.IMP_CONNECT;
            }else{
                // The full response, code prefix included, is split on commas; getProgSyncId
                // indexes into this array.
                String[] splittedResp = resp.split(",");
                switch(DirectMessage.getRespCode(resp)){
                    case OK_PARAM:
                        try{
                            // A short or non-numeric response throws here and is reported as a
                            // command error instead of a sync check.
                            mServerProgSyncID = getProgSyncId(splittedResp);
                            what = Constants.CHECK_SYNC;
                        }catch(Exception e){
                            // -- Alert box
                            mAlertBox.setTitle(R.string.command_error_title);
                            mAlertBox.setMessage(R.string.command_error_msg);
                            what = Constants.SHOW_ALERTBOX;
                        }
                        break;

                    default: // -- Alert box
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        what = Constants.SHOW_ALERTBOX;
                        break;
                }// switch resp
            }

            return what;
        }

        @Override
        protected void onPostExecute(Integer what) {
            // Dismissing can throw IllegalArgumentException when the dialog's window is already
            // gone, which is logged and ignored.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "QueryCommAsyncTask", e);
            }

            if(what != null){
                // Results go through the handler so that dialogs are shown from handleMessage.
                mInHandler.sendEmptyMessage(what);
            }

            super.onPostExecute(what);
        }

        /**
         * Each module type reads its own field of the split response: climatisation 3, lights 4,
         * blinds 5, loads 6. For climatisation, the value at splittedResp[3] is parsed as an int.
         * An unknown type returns 0.
         */
        private int getProgSyncId(String[] splittedResp){
            int prog = 0;

            switch(mModuleType){
                case Constants.CLIMATIZACION_CODE:
                    prog = Integer.parseInt(splittedResp[3]);
                    break;
                case Constants.ILUMINACION_CODE:
                    prog = Integer.parseInt(splittedResp[4]);
                    break;
                case Constants.PERSIANAS_CODE:
                    prog = Integer.parseInt(splittedResp[5]);		
                    break;
                case Constants.CARGAS_CODE:
                    prog = Integer.parseInt(splittedResp[6]);		
                    break;
            }

            return prog;
        }
    } // QueryAsyncTask

    /**
     * <b>Synchronize cron programs in DDBB</b>
     */
    private class SynchronizationAsyncTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Fetches the device programs for every zone and rewrites the local tables, reporting
         * progress per zone and posting the outcome code on completion.
         */
        @Override
        protected void onPreExecute() {
            // Determinate horizontal bar whose maximum is the number of zones about to be
            // synchronized.
            mProgressBar = new ProgressDialog(ProgramsMain.this);
            mProgressBar .setMessage(getString(R.string.synchronizing));
            mProgressBar .setMessage(getString(R.string.synchronizing));
            mProgressBar .setCancelable(false);
            mProgressBar .setIndeterminate(false);
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressBar.setProgress(0);
            mProgressBar.setMax(mZoneFullList.size());
            mProgressBar .show();

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Climatisation uses heatingSync, which clears programs zone by zone; every other type
            // uses generalSync, which clears all programs of the type first.
            return (mModuleType == Constants.CLIMATIZACION_CODE)
                    ? heatingSync(params)
                    : generalSync(params);
        }

        @Override
        protected void onPostExecute(Integer whatID) {
            try {
                // Same guarded dismiss as QueryAsyncTask, since the window may already be
                // detached.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            }catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "SynchronizationAsyncTask", e);
            }

            if(whatID != null){
                mInHandler.sendEmptyMessage(whatID);
            }
            super.onPostExecute(whatID);
        }

        /**
         * <b>Synchronize heating programs from the device into DDBB</b>
         */
        private Integer heatingSync(Integer... params){
            // For each zone it counts the modules and sends an initial request, skipping the zone
            // if the reply starts with ER. It then deletes the zone's stored heating programs and
            // asks for days 0 to 6. Each non-empty day becomes a ProgramDayDB row under one
            // Program row created for the zone. It returns UPDATE_LIST only after all zones, or an
            // error code at the first fatal failure.
            Integer what = null;
            Iterator<Zone> itr = mZoneFullList.iterator();

            int programID;
            String msg;
            String resp;

            String table = "Program";
            String tableDay = "ProgramDayDB";
            String assocZone = "associatedZone";
            String assocProg = "associatedProgram";

            while(itr.hasNext()){
                // Reset per zone so each zone gets at most one Program row, created lazily on its
                // first non-empty day.
                programID = -1;
                Zone zoneItem = itr.next();
                int zoneID = zoneItem.getCode();
                // A zone without modules aborts the whole run with APP_ERROR; handleMessage has no
                // case for that code, so only the progress dialog closes.
                int numMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneID);
                if(numMod <= 0){ // Error
                    Log.e(LOG_TAG, "Error en getNumberOfModules(). numMod = " + numMod);

                    what = Constants.APP_ERROR;
                    return what;
                }

                mInHandler.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR); // Progressbar check current zone sincro

                // For zone 3 with 2 modules this builds "R#3#2#0#0*?F/".
                msg = "R#" + String.valueOf(zoneID) + "#" + String.valueOf(numMod) + "#0#0*?F/";
                resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
                if(resp == null){ // -- Alert box
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);

                    what = Constants.IMP_CONNECT;
                    return what;
                }else{
                    // An ER reply posts an alert and moves to the next zone; this zone's stored
                    // programs stay as they were, since deletion comes later.
                    if(resp.startsWith("ER")){
                        mAlertBox.setMessage(
                                String.format(getResources().getString(R.string.error_sync_programs), zoneItem.getName(), getModTypeAsString()));
                        mInHandler.sendEmptyMessage(Constants.SHOW_ALERTBOX);

                        continue; // Go to next module
                    }
                }

                // Old programs are removed only after the device answered the initial request for
                // this zone.
                if(deleteHeatingProgram(zoneID)){
                    boolean finishFlag = false;
                    // Requests the seven days by index i; finishFlag stops the remaining days of
                    // this zone after an ER reply.
                    for(int i=0 ; i < 7 && !finishFlag ; i++){
                        // For zone 3, 2 modules and day 4 this builds "R#3#2#0#0*OD4/".
                        msg = "R#" + String.valueOf(zoneID) + "#" + String.valueOf(numMod) + "#0#0*OD";
                        msg += String.valueOf(i) + "/";

                        resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
                        if(resp == null){ // -- Alert box
                            mAlertBox.setTitle(R.string.impossible_conn);
                            mAlertBox.setMessage(R.string.check_conn);

                            what = Constants.IMP_CONNECT;
                            return what;
                        }else{
                            switch(DirectMessage.getRespCode(resp)){
                                case OK_PARAM:
                                    int command;
                                    int initHour;
                                    int initMin;
                                    int initTime;
                                    int finishHour;
                                    int finishMin;
                                    int finishTime;

                                    try{
                                        // Getting params
                                        resp = resp.substring(3);
                                        String[] splittedResp = resp.split(",");
                                        ContentValues programDayCV = new ContentValues();
                                        int j;
                                        // Up to six blocks of five fields each: command, start
                                        // hour, start minute, end hour, end minute, at offset j*5;
                                        // block j=2 reads fields 10 to 14.
                                        for (j = 0; j < 6; j++) {
                                            command = Integer.parseInt(splittedResp[j*5]);
                                            initHour = Integer.parseInt(splittedResp[j*5+1]);
                                            // Check this block
                                            if((command == 253)
                                                    || (mModuleType == Constants.CLIMATIZACION_CODE
                                                    && command == 5
                                                    && initHour == 24)){
                                                break;
                                            }

                                            // -- Adding command
                                            programDayCV.put("block" + (j+1) + "Command", command);
                                            // -- Adding initTime in minutes
                                            initMin = Integer.parseInt(splittedResp[j*5+2]);
                                            // Times are stored as minutes from midnight: 07:30
                                            // gives 7*60+30 = 450.
                                            initTime = (initHour*60)+initMin;
                                            programDayCV.put("block" + (j+1) + "Init", initTime);
                                            // -- Adding finishTime in minutes
                                            if(mModuleType != Constants.PERSIANAS_CODE){
                                                finishHour = Integer.parseInt(splittedResp[j*5+3]);
                                                finishMin = Integer.parseInt(splittedResp[j*5+4]);
                                                finishTime = (finishHour*60)+finishMin;
                                                // An end of 00:00 is stored as 1440, that is 24*60,
                                                // so the block runs to the end of the day; 22:00
                                                // stays 1320.
                                                if(finishTime == 0){ // Final de bloque
                                                    finishTime = 1440;
                                                }
                                            }else{ // Blinds -> bloque completo
                                                // Blinds read no end fields, and every block runs to
                                                // 1440.
                                                finishTime = 1440;
                                            }
                                            programDayCV.put("block" + (j+1) + "Finish", finishTime);
                                        }// for j

                                        // Check for empty day program
                                        if(j != 0){
                                            ContentValues programCV = new ContentValues();
                                            programCV.put("programType", mModuleType);
                                            // Field 33, just past the thirty block fields, chooses
                                            // status 1 when it is 0 and status 2 otherwise.
                                            if(Integer.parseInt(splittedResp[33]) == 0){
                                                programCV.put("status", 1);
                                            }else{
                                                programCV.put("status", 2);
                                            }
                                            programCV.put(assocZone, zoneID);
                                            if(programID < 0){ // Insert Program if is necessary
                                                // The first non-empty day inserts the Program row
                                                // and later days reuse its id; if insert returns -1,
                                                // the next non-empty day tries again.
                                                programID = (int) mApplication.getDb().insert(table, null, programCV);
                                            }
                                            programDayCV.put(assocProg, programID);
                                            // The day index i is the one that was requested.
                                            programDayCV.put("dayOfWeek", i);
                                            // Add day to current program
                                            mApplication.getDb().insert(tableDay, null, programDayCV);
                                        }
                                    }catch(NumberFormatException e){
                                        e.printStackTrace();
                                        // Show alert box
                                        mAlertBox.setTitle(R.string.command_error_title);
                                        mAlertBox.setMessage(R.string.command_error_msg);

                                        what = Constants.SHOW_ALERTBOX;
                                        return what;
                                    }
                                    break;

                                // ER ends this zone's remaining days while later zones are still
                                // processed; days already stored for it are kept.
                                case ER: // -- Alert box
                                    mAlertBox.setMessage(
                                            String.format(getResources().getString(R.string.error_sync_programs), zoneItem.getName(), getModTypeAsString()));
                                    mInHandler.sendEmptyMessage(Constants.SHOW_ALERTBOX);

                                    finishFlag = true;
                                    break;

                                // Any other reply code aborts the run with a command error.
                                default:
                                    // Show alert box
                                    mAlertBox.setTitle(R.string.command_error_title);
                                    mAlertBox.setMessage(R.string.command_error_msg);

                                    what = Constants.SHOW_ALERTBOX;
                                    return what;
                            }// switch
                        }// if-else resp
                    }
                }else{
                    // Show alert box
                    Log.e(LOG_TAG, "Error en deleteData()");
                    // A failed deletion aborts the run before any day is fetched for this zone.
                    mAlertBox.setTitle(R.string.op_err);
                    mAlertBox.setMessage(R.string.op_err);

                    what = Constants.SHOW_ALERTBOX;
                    return what;
                }
            }// while

            // Reached only when every zone went through without a fatal error, which triggers the
            // list reload and the sync-id update.
            what = Constants.UPDATE_LIST;
            return what;
        }

        /**
         * <b>Synchronize programs of the non-heating modules into DDBB</b>
         */
        private Integer generalSync(Integer... params){
            // Works like heatingSync except that it deletes all programs of the type before any
            // request, sends no initial per-zone request, and puts the module type first in each
            // request. The block parsing and the lazy Program insert are the same.
            Integer what = null;
            Iterator<Zone> itr = mZoneFullList.iterator();

            int programID;
            String msg;
            String resp;

            String table;
            String tableDay;
            String assocZone;
            String assocProg;

            // Tablas
            if(mModuleType == Constants.CARGAS_CODE){
                table = "ProgramLoad";
                tableDay = "ProgramLoadDayDB";
                assocZone = "associatedZoneLoad";
                assocProg = "associatedProgramLoad";
            }else{
                table = "Program";
                tableDay = "ProgramDayDB";
                assocZone = "associatedZone";
                assocProg = "associatedProgram";
            }

            // Clearing happens before any device request, so if the run stops early the local
            // programs of this type stay missing. The sync id is not updated then, so checkSync
            // still reports a mismatch next time.
            if(!deleteData(table, tableDay, assocProg)){
                // Show alert box
                Log.e(LOG_TAG, "Error en deleteData()");
                mAlertBox.setTitle(R.string.op_err);
                mAlertBox.setMessage(R.string.op_err);

                what = Constants.SHOW_ALERTBOX;
                return what;
            }

            while(itr.hasNext()){
                // One Program row per zone at most, created on the first non-empty day.
                programID = -1; // Without program for this module
                Zone zoneItem = itr.next();
                int zoneID = zoneItem.getCode();
                int numMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneID);
                if(numMod <= 0){ // Error
                    Log.e(LOG_TAG, "Error en getNumberOfModules(). numMod = " + numMod);

                    what = Constants.APP_ERROR;
                    return what;
                }

                // One progress step per zone, posted before the day requests.
                mInHandler.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR); // Progressbar check current zone sync

                boolean endModFlag = false;
                for(int i=0 ; i < 7 && !endModFlag ; i++){
                    // For zone 3 with 2 modules, day 4 gives "R#" plus the module type, then
                    // "#3#2#0#0*OD4/".
                    msg = "R#" + String.valueOf(mModuleType) + "#" + String.valueOf(zoneID) + "#" + String.valueOf(numMod) + "#0#0*OD";
                    msg += String.valueOf(i) + "/";

                    resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
                    if(resp == null){ // -- Alert box
                        mAlertBox.setTitle(R.string.impossible_conn);
                        mAlertBox.setMessage(R.string.check_conn);

                        what = Constants.IMP_CONNECT;
                        return what;
                    }else{
                        switch(DirectMessage.getRespCode(resp)){
                            case OK_PARAM: // Agrega al modulo el correspondiente programa del periférico
                                int command;
                                int initHour;
                                int initMin;
                                int initTime;
                                int finishHour;
                                int finishMin;
                                int finishTime;

                                try{
                                    // Getting params
                                    resp = resp.substring(3);
                                    String[] splittedResp = resp.split(",");
                                    ContentValues programDayCV = new ContentValues();
                                    int j;
                                    // Six blocks of five fields each; this method never runs for
                                    // climatisation, so here only command 253 ends the list early.
                                    for (j = 0; j < 6; j++) {
                                        command = Integer.parseInt(splittedResp[j*5]);
                                        initHour = Integer.parseInt(splittedResp[j*5+1]);
                                        // Check this block
                                        if((command == 253)
                                                || (mModuleType == Constants.CLIMATIZACION_CODE
                                                && command == 5
                                                && initHour == 24)){
                                            break;
                                        }

                                        // -- Adding command
                                        programDayCV.put("block" + (j+1) + "Command", command);
                                        // -- Adding initTime in minutes
                                        initMin = Integer.parseInt(splittedResp[j*5+2]);
                                        // Example: start 18:45 becomes 18*60+45 = 1125 minutes.
                                        initTime = (initHour*60)+initMin;
                                        programDayCV.put("block" + (j+1) + "Init", initTime);
                                        // -- Adding finishTime in minutes
                                        if(mModuleType != Constants.PERSIANAS_CODE){
                                            finishHour = Integer.parseInt(splittedResp[j*5+3]);
                                            finishMin = Integer.parseInt(splittedResp[j*5+4]);
                                            finishTime = (finishHour*60)+finishMin;
                                            if(finishTime == 0){ // Final de bloque
                                                finishTime = 1440;
                                            }
                                        }else{ // Blinds -> bloque completo
                                            finishTime = 1440;
                                        }
                                        programDayCV.put("block" + (j+1) + "Finish", finishTime);
                                    }// for j

                                    // Check for empty day program
                                    if(j != 0){
                                        ContentValues programCV = new ContentValues();
                                        programCV.put("programType", mModuleType);
                                        if(Integer.parseInt(splittedResp[33]) == 0){
                                            programCV.put("status", 1);
                                        }else{
                                            programCV.put("status", 2);
                                        }
                                        programCV.put(assocZone, zoneID);
                                        if(programID < 0){
                                            programID = (int) mApplication.getDb().insert(table, null, programCV);
                                        }
                                        programDayCV.put(assocProg, programID);
                                        programDayCV.put("dayOfWeek", i);
                                        // Add day to current program
                                        mApplication.getDb().insert(tableDay, null, programDayCV);
                                    }
                                }catch(NumberFormatException e){
                                    e.printStackTrace();
                                    // Show alert box
                                    mAlertBox.setTitle(R.string.command_error_title);
                                    mAlertBox.setMessage(R.string.command_error_msg);

                                    what = Constants.SHOW_ALERTBOX;
                                    return what;
                                }
                                break;

                            // ER stops the remaining days of this zone only; the loop goes on to
                            // the next zone.
                            case ER: // -- Alert box
                                mAlertBox.setMessage(
                                        String.format(getResources().getString(R.string.error_sync_programs), zoneItem.getName(), getModTypeAsString()));
                                mInHandler.sendEmptyMessage(Constants.SHOW_ALERTBOX);

                                endModFlag = true; // End program iteration
                                break;

                            // Unexpected reply codes end the whole run with a command error.
                            default: // -- Alert box
                                // Show alert box
                                mAlertBox.setTitle(R.string.command_error_title);
                                mAlertBox.setMessage(R.string.command_error_msg);

                                what = Constants.SHOW_ALERTBOX;
                                return what;
                        }// switch resp
                    }// else resp
                }// for i
            }// while

            what = Constants.UPDATE_LIST;
            return what;
        }

        /**
         * Delete heating program from database for the given zone
         * @param zoneID
         * @return false on error
         */
        private boolean deleteHeatingProgram(int zoneID) {
            // Finds every Program row of this zone and module type, deletes its days and then the
            // row itself. It returns true when nothing was found and false if any query or delete
            // throws.
            Cursor cursor = null;
            try {
                // Consulta: obtener los programas existentes para la zona y tipo especificados
                cursor = mApplication.getDb().query("Program",
                        new String[]{"id"},
                        "associatedZone=? AND programType=?",
                        new String[]{String.valueOf(zoneID), String.valueOf(mModuleType)},
                        null, null, null);

                // Days are deleted before their program row, by the program id read from the
                // cursor.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long programId = cursor.getLong(0);
                        // Delete all days of this program
                        mApplication.getDb().delete("ProgramDayDB", "associatedProgram=?",
                                new String[]{String.valueOf(programId)});

                        // Delete the program itself
                        mApplication.getDb().delete("Program", "id=?",
                                new String[]{String.valueOf(programId)});

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }

        /**
         * Delete all programs of this module type
         * @return false on error
         */
        private boolean deleteData(String table, String tableDay, String assocProg){
            // Loads get no where clause, so every ProgramLoad row has its days removed; other
            // types are limited to their programType. The program rows are then deleted with a
            // programType filter.
            Cursor cursor = null;            
            String where = mModuleType == Constants.CARGAS_CODE ? null : "programType=" + mModuleType;
            try{
                // Get all programs of this type
                cursor = mApplication.getDb().query(table,
                        new String[]{ "id" }, where, null, null, null, null);
                // Delete all days for this ID
                if(cursor.moveToFirst()){
                    // Deletes the day rows linked to each program id before the programs
                    // themselves go.
                    do{
                        // Delete all days for the current program
                        mApplication.getDb().delete(tableDay, assocProg + "=" + cursor.getInt(0), null);
                    }while(cursor.moveToNext());
                }

                // Delete program itself
                mApplication.getDb().delete(table, "programType=" + mModuleType, null);
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }finally{
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }

            return true;
        }

        /**
         * Returns module name based on value of mModuleType
         */
        private String getModTypeAsString(){
            // Module name used in the per-zone sync error text; an unknown type shows "?".
            String res;
            switch(mModuleType){
                case Constants.CLIMATIZACION_CODE:
                    res = getString(R.string.temp);
                    break;
                case Constants.ILUMINACION_CODE:
                    res = getString(R.string.ligths);
                    break;
                case Constants.PERSIANAS_CODE:
                    res = getString(R.string.blinds);
                    break;
                case Constants.CARGAS_CODE:
                    res = getString(R.string.others);
                    break;
                default:
                    res = "?";
                    break;
            }

            return res;
        }
    }
}
