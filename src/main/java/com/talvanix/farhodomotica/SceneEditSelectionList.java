package com.talvanix.farhodomotica;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Scene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity to show the Scenes stored in the database.
 * Depending on the path followed to reach this activity, the
 * user has the possibility of editing a scene or deleting it.
 */
public class SceneEditSelectionList extends ListActivity {
    
    /* Application and its components */
    private NexhoApplication mApplication = null;
    private Cursor mCursor;    
    
    /* Data */
    private boolean mEditionFlag = false;
    private List<Scene> mSceneList = null;
    private SceneAdapter mAdapter;
    private Scene mSelectedScene  = null;
    
    /* Widgets */
    private TextView mTVheader;
    
    /* Dialogs */
    private AlertDialog.Builder mAlertBox;
    private AlertDialog.Builder mConfirmationDialog;
    private AlertDialog.Builder mNumericPasswordDialog;
    
    /** Tag for console Log */
    private static final String LOG_TAG = "SceneEditSelectionList";

    /** Handler */
    private IncomingHandler mInHandler;
    
    /** Scroll Saving feature */
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;


    /** Activity's onCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The custom title must be requested before setContentView. setFeatureInt only takes
        // effect after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.list_simple_menu_with_header);
        
        mApplication = (NexhoApplication)getApplication();
        mInHandler = new IncomingHandler(this);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView mTitleTV = (TextView) findViewById(R.id.textTitle);
        mTitleTV.setText(R.string.scenes_title);
        
        createAlertBox();
        createDialog();
        
        // Without the extra the screen opens in delete mode.
        mEditionFlag = getIntent().getBooleanExtra("EditionFlag", false);
        mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);
        
        if(mEditionFlag)
            mTVheader.setText(R.string.scene_to_edit);
        else
            mTVheader.setText(R.string.select_scene_delete);
        
        showScenes();
    }

    @Override 
    protected void onResume() {
        // On the first resume both values are 0, so the list starts at the top.
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The first visible row and its pixel offset are saved so onResume can put the list back
        // where it was. With no rows the offset falls back to 0.
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        mTopOffset = (v == null)? 0 : v.getTop();
        super.onPause();
    }
    
     /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both editor launches use request code 1. When the editor returns RESULT_OK, this list is
        // closed too.
        if(resultCode == Activity.RESULT_OK && requestCode == 1)
            finish();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Scene sceneChoice = (Scene)l.getItemAtPosition(position);    
        // The choice is kept in a field because the delete confirmation and the PASS_OK message
        // act on it later.
        mSelectedScene = sceneChoice;
        
        /* If the selection was made from Edition */
        if (mEditionFlag){
            /* If its an End Scene */
            if (mSelectedScene.getType() == 0) { 
                // End scenes, type 0, open the editor directly without any password check.
                Intent i = new Intent(this, SceneItemsConfigurationMenu.class);
                i.putExtra("Scene", mSelectedScene);
                i.putExtra("EditionFlag", true);

                startActivityForResult(i, 1);
            }
            else {
                /* Non-end scenes (attack or security) may require the
                 * security password before being edited
                 */
                if(requestPassword()) {
                    askForSecurityPassword(true);
                } else {
                    // Without a password, the same PASS_OK path as an accepted password opens the
                    // editor.
                    mInHandler.sendEmptyMessage(Constants.PASS_OK);
                }
            }
        }
        /* If selection was made from deletion */
        else {            
            /* Construct dialog to validate delete */
            mConfirmationDialog
            .show();   
        }
    }
    
    /**
     * Method to pop up the box to enter password for the secure actions
     * on attack and security sensors
     * @param bool whether is the first time that the dialog pop ups or is being
     * relaunched
     */
    private void askForSecurityPassword(boolean bool){

        // Creating secondary box
        final EditText editText = new EditText(this); 
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setKeyListener(new DigitsKeyListener());
        // A new builder is made on each call so the title can differ between the first prompt and
        // a retry after a wrong password.
        mNumericPasswordDialog = new AlertDialog.Builder(this);
        
        // The dialog can be left only through its two buttons.
        mNumericPasswordDialog.setCancelable(false);
        
        //Dialog title
        if(bool)
            mNumericPasswordDialog.setTitle(R.string.security_pwd);
        else
            mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
        
        //Sets the edittext into the dialog
        mNumericPasswordDialog.setView(editText);
        
        //Sets actions for cancel and ok on the dilog
        mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });

        mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                            int which) {
                        String userPass = editText.getText().toString();
                        char[] pass = userPass.toCharArray();
                        
                        /* Password digits are sent separated by commas */
                        String msg = "OPKT";
                        // The first digit follows the prefix directly and every later digit is
                        // preceded by a comma, so "4821" becomes "OPKT4,8,2,1". DigitsKeyListener
                        // keeps each character a single digit.
                        for (int i = 0; i < pass.length; i++) {
                            if (i != 0)
                                msg = msg + "," + pass[i];
                            else
                                msg = msg + pass[0];
                        }
                        msg = msg + "/";
                        Message message = new Message();
                        message.obj = msg;
                        
                        // The command travels in msg.obj. The task reads it back as a String.
                        new CheckSecPwdAsyncTask().execute(message);
                    }
                });
        mNumericPasswordDialog.show();
    }
    
    /**
     * Creates a simple alert Box with an "OK" button signature.
     */
    private void createAlertBox(){
        mAlertBox = new AlertDialog.Builder( this );
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                    // Nothing happens.
                }
            }
        );
    }
    
    /**
     * Creates a Dialog to confirm Scene deletion.
     */
    private void createDialog(){
        /* Construct dialog to validate delete */
        mConfirmationDialog = new AlertDialog.Builder( this );
        
        mConfirmationDialog.setTitle(R.string.delete);
        mConfirmationDialog.setMessage(R.string.want_to_delete);
        
        mConfirmationDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                    // nothing happens
                }
            }
        );
        mConfirmationDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                    // Start the task that deletes the selected scene
                    new DeleteAsyncTask().execute(mSelectedScene);
                }
            }
        );
    }
    
    /**
     * Method to get all the scenes that are stored in the device's database.
     * @return A list of the scenes found in the database.
     */
    private List<Scene> getScenes(){
        
        String tableName = "Scene";
        List<Scene> sceneList = new ArrayList<Scene>();
        mCursor = null;
        
        /* Get scenes found in the Scene table */
        try{
            String[] columns = { 
                    "id", 
                    "identifierGeneralScene",
                    "sceneType",
                    "name"
            };
    
            // Scenes of type 0 are read first and all other types second, so end scenes always
            // head the list. "1 ASC" orders by the first selected column, id, within each group.
            mCursor = mApplication.getDb().query(tableName, columns, "sceneType=0", null, null, null, "1 ASC");
            
            if(mCursor != null && mCursor.moveToFirst()){
                do{
                    int id = mCursor.getInt(0);
                    int idGS = mCursor.getInt(1);
                    String name = mCursor.getString(3);
                    // The type is fixed at 0 because the query only returns rows with sceneType=0.
                    sceneList.add(new Scene(id,idGS,0,name));
                } while ( mCursor.moveToNext() );
            }
            // The cursor is closed here because the field is reused for the second query.
            mCursor.close();
            mCursor = mApplication.getDb().query(tableName, columns, "sceneType!=0", null, null, null, "1 ASC");
            
            if(mCursor != null && mCursor.moveToFirst()){
                do{
                    int id = mCursor.getInt(0);
                    int idGS = mCursor.getInt(1);
                    int type = mCursor.getInt(2);
                    String name = mCursor.getString(3);
                    sceneList.add(new Scene(id,idGS,type,name));
                } while ( mCursor.moveToNext() );
            }
            mCursor.close();
        } catch(Exception e){
            e.printStackTrace();
            // A null result signals a failed read; showScenes then shows an empty list instead.
            sceneList = null;
        }
        
        return sceneList;
    }

    /**
     * Method to show all the scenes in a ListView.
     */
    private void showScenes(){
        /* Get scenes from the data base */
        mSceneList = getScenes();

        /* In case the scene list is null it sets the list empty */
        if(mSceneList == null)
            mSceneList = new ArrayList<Scene>();

        /* Create the adaptor */
        mAdapter = new SceneAdapter(this, mSceneList);

        /* Assign the adaptor into the ListView */            
        setListAdapter(mAdapter);
    }
    
    /**
     * Verifies if the user has to enter a password to edit the attack or
     * security sensors.
     * @return a boolean which indicates whether if a security password has 
     * to be requested or not
     */
    private boolean requestPassword() {

        boolean returned = false;
        // Only the first row of General is read.
        String table = "General";
        Cursor cursor = null;
        int password = 0;

        try {
            cursor = mApplication.getDb().query(table,
                    new String[] { "requestPasswdInSensorConf" }, null, null,
                    null, null, null);

            if (null != cursor && cursor.moveToFirst()) {
                password = cursor.getInt(0);
                // A stored 0 turns the password off. Any other value, a missing row, or a failed
                // query all require it.
                if (password == 0) {
                    returned = false;
                } else {
                    returned = true;
                }
            } else {
                returned = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a read error the password is still required and the activity is finished.
            returned = true;
            finish();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return returned;
    }

    /**
     * Clase encargada de manejar los mensajes para actualizar la interfaz 
     * desde un hilo no principal.
     **/
    static class IncomingHandler extends Handler {
        
         /**
          * A weak reference is used so pending messages do not keep the activity alive. Messages
          * that arrive after it has been collected are dropped.
          */
         private final WeakReference<SceneEditSelectionList> mActivity; 
         IncomingHandler(SceneEditSelectionList activity) { 
              mActivity = new WeakReference<SceneEditSelectionList>(activity); 
         } 

         @Override 
         public void handleMessage(Message msg) { 
              SceneEditSelectionList activity = mActivity.get();
              if (activity != null) {
                activity.handleMessage(msg);
              }
         } 
    } 
    
    /**
     * Method that handles handler's messages
     * @param msg, message received
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
        case Constants.SHOW_ALERTBOX:
            mAlertBox.show();
            break;
        /* A scene was deleted correctly */
        case Constants.UPDATE_LIST:
            // Only the first scene with the selected id is removed. The loop stops right after
            // list.remove, because calling next again after a direct removal would throw
            // ConcurrentModificationException.
            Iterator<Scene> iter = mSceneList.iterator();
            while(iter.hasNext()){
                Scene s = iter.next();
                if(s.getId() == mSelectedScene.getId()){
                    mSceneList.remove(s);
                    break;
                }
            }
            /* Update ListView */
            mAdapter.notifyDataSetChanged();
            break;
        case Constants.SHOW_AGAIN_SEC:
            // Request security password again to the user
            askForSecurityPassword(false);            
            break;
        case Constants.PASS_OK:
            // Password accepted, open the scene for edition
            Intent i = new Intent(this, SceneItemsConfigurationMenu.class);
            i.putExtra("Scene", mSelectedScene);
            i.putExtra("EditionFlag", true);
            
            startActivityForResult(i, 1);
            break;
        // Any other code, IMP_CONNECT included, is ignored here.
        default:
            break;
        }
    }
    
    public class ViewHolder {
        TextView tvName;
        ImageView ivIcon;
        Scene scene;
    }

    private class SceneAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Scene> fullList; // The list of scenes
        
        /**
         * Default Constructor.
         * @param context the context in which this is constructed
         * @param list the list of scenes that this will manage
         */
        public SceneAdapter(Context context, List<Scene> list) {
            fullList = list;
            mInflater = LayoutInflater.from(context);
        }

        ////////////////////////////////////////
        // LIFECYCLE FUNCTIONS
        ////////////////////////////////////////

        
        /**
         * @return int indicating how many items are in the list
         */
        public int getCount() {
            return fullList.size();
        }

        
        ////////////////////////////////////////
        // ACCESSOR FUNCTIONS
        ////////////////////////////////////////
        
        /**
         * @param position position of the object to get
         * @return the Scene located in position from the adapter
         */
        public Object getItem(int position) {
            return fullList.get(position);
        }

        
        /**
         * @param position position of the object to get its id
         * @return the position given
         */
        public long getItemId(int position) {
            // The item id is the row position, not the scene id.
            return position;
        }
        
        
        ////////////////////////////////////////
        // SERVICE FUNCTIONS
        ////////////////////////////////////////

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;

            /* Check possibility to recycle view */
            if(v != null && v.getTag() != null){
                holder = (ViewHolder)v.getTag();
            } else {

                v = mInflater.inflate(R.layout.simple_icon_row, null);       
                holder = new ViewHolder();
                /* Assign values of the row */
                holder.tvName = (TextView)v.findViewById(R.id.tv_simple_icon_row);
                holder.ivIcon = (ImageView)v.findViewById(R.id.iv_simple_icon_row);

                /* Save ViewHolder into v Tag */
                v.setTag(holder);
            }

            // The scene is set on every bind because recycled holders still point to the scene
            // from their previous row.
            holder.scene = (Scene)getItem(position);
            holder.tvName.setText(holder.scene.getName());
            // Type 0 scenes get the scene icon. Every other type gets the security icon.
            if(holder.scene.getType() == 0){
                holder.ivIcon.setImageResource(R.drawable.icn_escena);
            } else {
                holder.ivIcon.setImageResource(R.drawable.icn_seguridad);
            }
            
            v.setTag(holder);
            return v;
        }

    }
    

    private class DeleteAsyncTask extends AsyncTask<Scene, Void, Integer> {

        private ProgressDialog dialog = new ProgressDialog(SceneEditSelectionList.this);
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            
            super.onPreExecute();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Integer doInBackground(Scene... params) {
            
            // Only the first scene passed in is deleted.
            Scene s = params[0];
            
            // null means nothing to post once the progress dialog is closed.
            Integer what = null;

            /* Build command */
            int pos = s.getFirstScenePosition();
            // The command carries the first scene position and that position plus 96, for example
            // position 3 gives "OPW3,99/".
            String command = "OPW" + String.valueOf(pos) + "," + String.valueOf(pos+96) + "/";
            
            /* Send message */
            String dataRcv = mApplication.getConnection().sendDataAndRcvResp(command, Constants.RETRIES, Constants.TIMEOUT_5);
            
            /* If there is no response */
            if(null == dataRcv){
                what = Constants.IMP_CONNECT;
            } 
            /* If there was a response */
            else {
                /* Fetch the response code */
                Constants.ServerRespCode src =  DirectMessage.getRespCode(dataRcv);
                /* Act depending on the code */
                switch (src) {
                /* Received ok */
                case OPOK:
                    /* If we are in this screen because we want to 
                     * delete a scene, the scene should be deleted 
                     */
                    String where;
                    /* If we deleted a general scene */
                    if(s.getType() == 0)
                    {
                        /* Delete it with this argument */
                        where = "sceneType=" + s.getType() + " AND identifierGeneralScene=" 
                                + s.getIdGeneralScene();
                    }
                    /* if we deleted a non-general scene */
                    else
                    {
                        /* Delete the non general scene of that type */
                        where = "sceneType=" + s.getType();
                    }
                    
                    /* Delete scene from the side of the mobile device */
                    int returnValue = mApplication.getDb().
                       delete("Scene", where, null);
                    
                   /* If the scene was deleted */
                   if(returnValue > 0){
                       /* Delete the corresponding scene items and load scene messages */
                       where = "associatedScene=" + s.getId();                           
                       mApplication.getDb().delete("SceneItem", where, null);
                       mApplication.getDb().delete("SceneItemLoad", where, null);
                       // On success the list update is posted from here and the task returns null.
                       // The handler was created on the main thread, so the removal runs there.
                       mInHandler.sendEmptyMessage(Constants.UPDATE_LIST);
                   }
                   /* Update synchronizationId */
                   mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
                    
                    break;
                /* Received error response */
                default:
                    /* Construct error msg and error code to message queue */
                    mAlertBox.setTitle(R.string.command_error_title);
                    mAlertBox.setMessage(R.string.command_error_msg);
                    what = Constants.SHOW_ALERTBOX;
                    break;
                }
            }
            
            return what;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer whatID) {
            /* Unproxy screen */
            try {
                // Dismissing can throw IllegalArgumentException if the activity window is already
                // gone. That case is ignored.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // Protect from abnormal activity finish.
            }
            
            /* Process if there is task to do */
            if(null != whatID){
                mInHandler.sendEmptyMessage(whatID);
            }
            super.onPostExecute(whatID);
        }
    }
    
    private class CheckSecPwdAsyncTask extends AsyncTask<Message, Void, Integer> {

        private ProgressDialog dialog = new ProgressDialog(SceneEditSelectionList.this);
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            
            super.onPreExecute();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Integer doInBackground(Message... params) {
            
            Message msg = params[0];
            String msgString = (String)msg.obj;
            
            Integer what = null;

            /* Too short to hold a complete password */
            if(msgString.length() < 11){
                what = Constants.SHOW_AGAIN_SEC;
            } else { 
                /* Send message */
                String dataRcv = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);
                
                /* If there is no response */
                if(null == dataRcv){
                    what = Constants.IMP_CONNECT;
                } 
                /* If there was a response */
                else {
                    /* Fetch the response code */
                    Constants.ServerRespCode src =  DirectMessage.getRespCode(dataRcv);
                  
                    /* Act depending on the code */
                    switch (src) {
                    /* Received ok */
                    case OPOK:
                        // OPOK opens the editor, OPER asks again under the wrong-password title,
                        // and any other code shows the error box.
                        what = Constants.PASS_OK;
                        break;
                    /* Received error response */
                    case OPER:
                        what = Constants.SHOW_AGAIN_SEC;
                        break;
                    /* Received not allowed do error response */
                    default:
                        /* Construct error msg and error code to message queue */
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        what = Constants.SHOW_ALERTBOX;
                        break;
                    }
                }
            }
            
            return what;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer what) {
            /* Unproxy screen */
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // Protect from abnormal activity finish.
            }
            
            /* Process if there is task to do */
            if(null != what){
                mInHandler.sendEmptyMessage(what);
            }
            super.onPostExecute(what);
        }
    }
}
