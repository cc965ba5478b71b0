/*
 * Activity that edits the alarm email settings of one camera, passed in the intent under "Camera".
 * fillScreen loads the camera's stored emails by IP, puts the receivers in the list and shows the
 * first sender in the two edit fields. Receivers can be added (up to four), edited or deleted, and
 * these changes stay in the adapter's list until Save. Save validates the sender, then
 * SetEmailsTask sends sender, password and receivers to the camera. Only on HTTP 200 does it
 * replace the camera's rows in the database and post FINISH through IncomingHandler, which closes
 * the activity. On failure it shows the error dialog whose ID it publishes as progress.
 */
package com.talvanix.farhodomotica.camera;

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
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.DataBaseHelper;
import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.CameraEmail;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class EmailList extends ListActivity {
	private static final String LOG_TAG = "EmailList";

	//dialog IDs
	private final static int DIALOG_NO_CONNECTION = 0;
	/**
	 * SetEmailsTask passes dialog IDs as progress values: 0 for no connection and 2 for a camera
	 * error.
	 */
	private final static int DIALOG_OPTIONS = 1;
	private final static int DIALOG_CAMERA_ERROR = 2;
	private static final int DIALOG_NEED_SENDER = 3;
	private static final int DIALOG_NEED_SENDER_PWD = 4;
	private static final int DIALOG_NEED_GMAIL_SENDER = 5;

	/**
	 * Its IP address keys both the database reads and writes and the new CameraEmail entries.
	 */
	private Camera mCamera = null;
	private EditText mETsender;
	private EditText mETsenderPwd;
	/**
	 * Set by onListItemClick before the options dialog opens; edit and delete both act on this
	 * index.
	 */
	private int mSelectedPos = 0;
	private EmailAdapter mEmailAdapter;
	private NexhoApplication mApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_email_list);
		// The caller gets RESULT_CANCELED unless a later setResult changes it.
		setResult(RESULT_CANCELED);
		
		mApplication = (NexhoApplication)getApplication();
		// Must exist before any SetEmailsTask finishes, because onPostExecute posts to it.
		mInHandler = new IncomingHandler(this);
		mCamera = (Camera)getIntent().getSerializableExtra("Camera");
		
		((Button)findViewById(R.id.b_add_email)).setOnClickListener(mListener);
		((Button)findViewById(R.id.b_cancel)).setOnClickListener(mListener);
		((Button)findViewById(R.id.b_save)).setOnClickListener(mListener);
		mETsender = (EditText)findViewById(R.id.et_sender);
		mETsenderPwd = (EditText)findViewById(R.id.et_sender_pwd);
		fillScreen();
	}
	
	/**
	 * Splits one database query into receivers, which back the list, and senders, which fill the
	 * edit fields.
	 */
	private void fillScreen(){
		List<CameraEmail> fullList = mApplication.getDbHelper().getCameraEmails(mCamera.getIpAddress());
		mEmailAdapter = new EmailAdapter(this, R.layout.email_list_item, R.id.tv_email, CameraEmail.removeSenders(fullList));
		setListAdapter(mEmailAdapter);
		
		List<CameraEmail> senders = CameraEmail.getSenders(fullList);
		// Only the first sender is shown; with none, the fields keep their layout text.
		if(senders.size()>0){
			CameraEmail sender = senders.get(0);
			mETsender.setText(sender.toString());
			mETsenderPwd.setText(sender.getPassword());
		}
	}
	
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.b_cancel:
				EmailList.this.finish();
				break;
			case R.id.b_add_email:
				// Clicks are ignored once four receivers are listed.
				if(mEmailAdapter.emailList.size()<4)
					newEmailDialog();
				break;
			case R.id.b_save:
				String sender = mETsender.getText().toString();
				String password = mETsenderPwd.getText().toString();
				if(sender!=null && !sender.equals(getString(R.string.at_gmail)) && !sender.trim().equals("")){
					if(!sender.trim().endsWith("@gmail.com")){
						showDialog(DIALOG_NEED_GMAIL_SENDER);
						break;
					}
					if(password==null || password.equals("")){
						showDialog(DIALOG_NEED_SENDER_PWD);
						break;
					}
					SetEmailsTask setWifiTask = new SetEmailsTask();
					// The sender is sent trimmed and the password as typed.
					setWifiTask.execute(sender.trim(), password);
				}else{
					showDialog(DIALOG_NEED_SENDER);
					break;
				}
				break;
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// If building the dialog throws BadTokenException, the error is logged and the call falls
		// through to the superclass, which returns no dialog for these IDs.
		try{
		switch (id) {
        case DIALOG_NO_CONNECTION:
                return new AlertDialog.Builder(EmailList.this)
                        .setCancelable(false)
                        .setTitle(R.string.impossible_conn_camera_title)
                        .setMessage(R.string.impossible_conn_camera_msg)
                        .setPositiveButton(R.string.ok_alertbox,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
		case DIALOG_NEED_SENDER:
			return new AlertDialog.Builder(EmailList.this)
			.setTitle(R.string.error)
			.setMessage(R.string.camera_insert_sender)
			.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
			.create();
		case DIALOG_NEED_SENDER_PWD:
			return new AlertDialog.Builder(EmailList.this)
			.setTitle(R.string.error)
			.setMessage(R.string.camera_insert_sender_pwd)
			.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
			.create();
		case DIALOG_NEED_GMAIL_SENDER:
			return new AlertDialog.Builder(EmailList.this)
			.setTitle(R.string.error)
			.setMessage(R.string.camera_sender_gmail)
			.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
			.create();
		case DIALOG_CAMERA_ERROR:
			return new AlertDialog.Builder(EmailList.this)
			.setCancelable(false)
			.setTitle(R.string.camera_conn_error_title)
			.setMessage(R.string.camera_conn_error_msg)
			.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
			.create();
		case DIALOG_OPTIONS:
			return new AlertDialog.Builder(EmailList.this)
			.setCancelable(true)
			.setTitle(R.string.camera_email)
			.setMessage(R.string.camera_email_options_question)
			.setPositiveButton(R.string.camera_email_edit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showEditionDialog();
				}})
			.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removes from the adapter's backing list only; the database changes on a
					// successful Save.
					mEmailAdapter.emailList.remove(mSelectedPos);
					mEmailAdapter.notifyDataSetChanged();
				}})
			.create();
		}
		}catch(WindowManager.BadTokenException bte){
			Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mSelectedPos = position;
		showDialog(DIALOG_OPTIONS);
	}
	
	protected void newEmailDialog() {
		final EditText editText = new EditText(this);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.camera_introduce_email);
		dialog.setView(editText);
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		dialog.setNegativeButton(R.string.cancel_alertbox, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int btn) {
			}
		});
		dialog.setPositiveButton(R.string.accept, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int btn) {
				String s = editText.getText().toString().trim();
				s = s.replaceAll(" ", "");
				if(!s.equals("")){
					mEmailAdapter.emailList.add(new CameraEmail(0, s, mCamera.getIpAddress()));
					mEmailAdapter.notifyDataSetChanged();
				}
			}
		});
		if ( !isFinishing() ) {
			dialog.show();
		}
	}
	
	protected void showEditionDialog() {
		final EditText editText = new EditText(this);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.camera_introduce_email);
		dialog.setView(editText);
		editText.setText(mEmailAdapter.getItem(mSelectedPos).toString());
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		dialog.setNegativeButton(R.string.cancel_alertbox, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int btn) {
			}
		});
		dialog.setPositiveButton(R.string.accept, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int btn) {
				String s = editText.getText().toString().trim();
				s = s.replaceAll(" ", "");
				if(!s.equals("")){
					// Replaces the entry with a new one whose id is 0. Save deletes and reinserts
					// every row anyway.
					mEmailAdapter.emailList.set(mSelectedPos,new CameraEmail(0, s, mCamera.getIpAddress()));
					mEmailAdapter.notifyDataSetChanged();
				}
			}
		});
		if ( !isFinishing() ) {
			dialog.show();
		}
	}
	
	private class SetEmailsTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Created with the task, so each Save needs a new SetEmailsTask instance.
		 */
		private ProgressDialog dialog = new ProgressDialog(EmailList.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Stays null on every failure, so no FINISH is posted and the activity stays open.
			Integer whatID = null;
			HttpResponse rp = null;
			String sender = params[0];
			String senderPwd = params[1];
			// Defaults to DIALOG_CAMERA_ERROR; it is used for null arguments and for non-200
			// replies.
			int responseID = 2;
			
			if(sender==null || senderPwd==null){
				publishProgress(responseID);
				return whatID;
			}
			
			try {
				// An UnknownHostException is swallowed, which leaves rp null so the no-connection
				// dialog is shown.
				CameraConnection cc = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				rp = cc.setMail(sender, senderPwd, mEmailAdapter.emailList);
			} catch (UnknownHostException uhe) {}
			/* Conexión no pudo ser establecida */
			if (rp == null) {
				responseID = 0;
				publishProgress(responseID);
			}
			else if (rp.getStatusLine().getStatusCode() == 200) {
				try {
					// Reads the body to the end so the entity is consumed; the text is discarded.
					EntityUtils.toString(rp.getEntity());
				} catch (IOException e) {}
				whatID = Constants.FINISH;
				/* Remove sender and receivers(s) from DB */
				DataBaseHelper dbh = mApplication.getDbHelper();
				// Deletes all stored emails for this camera IP, inserts each receiver, then
				// inserts the sender with its password. A stale list is therefore never mixed with
				// old rows.
				dbh.deleteCameraEmails(mCamera.getIpAddress());
				/* Insert receiver(s) in DB */
				for(CameraEmail camEmail : mEmailAdapter.emailList){
					dbh.insert(camEmail);
				}
				/* Insert sender in DB */
				dbh.insert(new CameraEmail(0, sender, mCamera.getIpAddress(), 1, senderPwd));
			} else if (rp.getStatusLine().getStatusCode() != 200) {
				publishProgress(responseID);
			}
			return whatID;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The progress value is a dialog ID, so it is shown directly.
			EmailList.this.showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer whatID) {
			try{
				// The dismiss is guarded because it can throw IllegalArgumentException once the
				// activity's window is gone.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch(IllegalArgumentException iae){}
			if(whatID!=null){
				mInHandler.sendEmptyMessage(whatID);
			}
			super.onPostExecute(whatID);
		}
	}
	
	/**
	 * Tagged on each row view so recycled rows can be told apart from views without a holder.
	 */
	private static class ViewHolder {
		CameraEmail camEmail;
	}
	
	private class EmailAdapter extends ArrayAdapter<CameraEmail>{

		/**
		 * The same list object passed to ArrayAdapter; the activity adds, sets and removes on it
		 * directly and then calls notifyDataSetChanged.
		 */
		List<CameraEmail> emailList;
		private int resource;
		private int textViewResourceName;
		private LayoutInflater mInflater;

		public EmailAdapter(Context context, int resource, int textViewResourceId, List<CameraEmail> objects) {
			super(context, resource, textViewResourceId, objects);
			emailList = objects;
			this.resource = resource;
			this.textViewResourceName = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return emailList.size();
		}

		@Override
		public CameraEmail getItem(int position) {
			return emailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			ViewHolder holder;
			
			// Inflates a new row when there is nothing to recycle or the recycled view carries no
			// holder.
			if (v == null || v.getTag()==null) {
				v = mInflater.inflate(resource, null);
				holder = new ViewHolder();
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}
			
			holder.camEmail = getItem(position);
	        TextView email = (TextView) v.findViewById(textViewResourceName);
	        email.setText(holder.camEmail.getEmail());
	        
	        v.setTag(holder);
			return v;
		}
	}
	
	private IncomingHandler mInHandler;
	
	static class IncomingHandler extends Handler {
        /**
         * Weak, so a pending message does not keep a finished activity alive; if it has been
         * collected, the message is dropped.
         */
        private final WeakReference<EmailList> mActivity; 

        IncomingHandler(EmailList activity) { 
            mActivity = new WeakReference<EmailList>(activity); 
        } 
        
        @Override 
        public void handleMessage(Message msg) {
        	EmailList activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            } 
        } 
	}
	
	/**
	 * Only FINISH is handled; other codes are ignored.
	 */
	private void handleMessage(Message message){
		switch (message.what) {
		case Constants.FINISH:
			finish();
			break;
		}
	}
}
