/*
 * Shows one scene passed in the launching intent, lists its items from the database with a zone
 * name and a readable instruction for each, and lets the user activate the scene on the module.
 * Pressing the button runs an AsyncTask that sends an OPE command carrying the scene's general id,
 * waits for the reply and maps it to a message code. That code reaches the UI thread through
 * IncomingHandler, which holds the activity weakly and calls its handleMessage. The task fills in
 * the shared alert builder's title and message before posting, so handleMessage only has to show
 * it.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.Utils;
import com.talvanix.farhodomotica.utils.dbentities.Scene;
import com.talvanix.farhodomotica.utils.dbentities.SceneItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneActivation extends ListActivity {
	/* Data */
	private final static String LOG_TAG = "SensorActivation";
	private NexhoApplication mApplication = null;
	private Scene mScene;
	private List<SceneItem> mSceneItemList = null;
	private SceneItemAdapter mAdapter;
	/**
	 * Read once in onCreate and passed to every row's instruction text, so it must be set before
	 * the adapter is created.
	 */
	private int mHeatingUnits;
	/* View and widgets */
	private TextView mTVname;
	private Button mBactivate;
	private AlertDialog.Builder mAlertBox;
	/* Other data */
	private IncomingHandler mInHandler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set XML view
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scene_activation);

		// Set data
		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		// Create alert box
		createAlertBox();

		// Get extras from intent
		getExtras();
		// getExtras has already called finish when the intent carried no Scene; returning here
		// stops the code below from using the null scene.
		if (mScene == null)
			return;

		// Set title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.scenes_title);

		// Get widgets
		mTVname = (TextView) findViewById(R.id.tv_scene_activation_name);
		mBactivate = (Button) findViewById(R.id.b_scene_activation);

		// Set scene name and button action
		mTVname.setText(mScene.getName());
		// -1 is the value used when the heating_units preference was never stored.
		mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
		setButtonAction();

		// Get the scene items from database
		mSceneItemList = mApplication.getDbHelper().getSceneItemsAndItemsLoads(
				mScene.getId());

		// An empty list keeps getCount and getItem working when the database returns nothing.
		if (mSceneItemList == null)
			mSceneItemList = new ArrayList<SceneItem>();

		// Associate a new adapter to be exposed
		mAdapter = new SceneItemAdapter(this, mSceneItemList);
		setListAdapter(mAdapter);
	}

	/**
	 * One builder is reused for every alert; its title and message are set by the task before
	 * SHOW_ALERTBOX or by the IMP_CONNECT case, and its OK button only dismisses.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// nothing, simply closes itself
					}
				});
	}

	protected void getExtras() {
		// Get extras from intent
		mScene = (Scene) getIntent().getSerializableExtra("Scene");
		if (mScene == null)
			finish();
	}

	private void setButtonAction() {
		mBactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each press starts a new task; the non-cancelable progress dialog covers the
				// screen until the reply is handled.
				new ActivateSceneAsyncTask().execute(new Void[0]);
			}
		});
	}

	/**
	 * Runs on the UI thread via IncomingHandler. SHOW_ALERTBOX shows the builder as the task left
	 * it, IMP_CONNECT first sets the connection-failure text, and any other code is ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case Constants.SHOW_ALERTBOX:
			mAlertBox.show();
			break;
		case Constants.IMP_CONNECT:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			mAlertBox.show();
			break;
		}
	}

	private class ActivateSceneAsyncTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(SceneActivation.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.waiting_for_module));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Null means success: onPostExecute posts nothing then, so an OPOK reply only closes
			// the progress dialog.
			Integer result = null;

			// Message to send
			String msg = "OPE" + String.valueOf(mScene.getIdGeneralScene())
					+ "/";
			// Tries to send
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg,
					Constants.RETRIES, Constants.TIMEOUT_45);

			// A null reply from the connection is reported as IMP_CONNECT.
			if (resp == null) {
				result = Constants.IMP_CONNECT;
			} else {
				// Check response
				Constants.ServerRespCode respCode = DirectMessage.getRespCode(resp);
				switch (respCode) {
				case OPOK:
					break;
				case OPER:
					// The title and message are set here and shown later by handleMessage on the
					// UI thread.
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);
					result = Constants.SHOW_ALERTBOX;
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					result = Constants.SHOW_ALERTBOX;
					break;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer whatID) {
			// IllegalArgumentException from the dismiss is caught and logged so the result code is
			// still delivered.
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ActivateSceneAsyncTask: "
						+ "IllegalArgumentException");
			}
			if (whatID != null)
				mInHandler.sendEmptyMessage(whatID);

			super.onPostExecute(whatID);
		}
	}

	/**
	 * Stored as the row view's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {

		TextView tvZoneName;
		TextView tvInstruction;

		SceneItem sceneItem;
	}

	/**
	 * Adapter for scene item rows.
	 */
	private class SceneItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<SceneItem> fullList;

		/**
		 * Set the context and collection to work with.
		 * 
		 * @param context
		 * @param fullList
		 */
		public SceneItemAdapter(Context context, List<SceneItem> fullList) {
			this.fullList = fullList;

			mInflater = LayoutInflater.from(context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCount() {
			return fullList.size();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getItem(int position) {
			return fullList.get(position);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			/*
			 * When convertView is not null and holds a ViewHolder, we can
			 * reuse it directly, there is no need to re-inflate it. Otherwise
			 * a new View is inflated.
			 */
			if (v == null || v.getTag() == null) {

				v = mInflater.inflate(R.layout.scene_item_row, null);

				// Creates a ViewHolder and store references to the views
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) v
						.findViewById(R.id.tv_scene_item_zone_name);
				holder.tvInstruction = (TextView) v
						.findViewById(R.id.tv_scene_item_instruction);

				// Associate the holder with the view for later reuse
				v.setTag(holder);
			} else {
				// Get holder back
				holder = (ViewHolder) v.getTag();
			}
			// Rebound on every call because a recycled row still holds the item it showed before.
			holder.sceneItem = (SceneItem) getItem(position);

			// Bind data to the view elements
			holder.tvZoneName.setText(holder.sceneItem.getZone().getName());
			// Utils turns the item's module type and command into display text, using the heating
			// units read in onCreate.
			holder.tvInstruction.setText(new Utils(SceneActivation.this)
					.getActionAsString(holder.sceneItem.getModType(),
							holder.sceneItem.getCommand(), mHeatingUnits));

			// Save object in tag
			v.setTag(holder);

			return v;
		}
	}

	/**
	 * Static with a weak reference so a pending message does not keep a closed activity in memory;
	 * messages that arrive after the activity is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SceneActivation> mActivity;

		IncomingHandler(SceneActivation activity) {
			mActivity = new WeakReference<SceneActivation>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SceneActivation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
