/*
 * Lets the user assign scenes to a number of slots reported by the module and saves the assignment
 * back to it. onCreate parses the comma-separated AssocResp extra, taking the association id and
 * slot count from it, and fills the list with one unassociated placeholder scene per slot. Tapping
 * a row opens MenuSelectScene for a result, and the returned scene is copied into that slot. The
 * save button builds one OPZA command from all slots and sends it in AssocAsyncTask.
 * IncomingHandler carries the result code back to handleMessage, which shows an alert or finishes
 * the activity on success.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.dbentities.Scene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneAssociation extends ListActivity {
	/* Constants */
	private static final String LOG_TAG = "SceneAssociation";
	/* Data */
	private NexhoApplication mApplication = null;
	List<Scene> mSceneList;
	private SceneAdapter mAdapter;
	private int mIconRsrcId;
	/**
	 * Set when the incoming data is unusable; the alert's OK button then closes the activity
	 * instead of only dismissing the alert.
	 */
	private boolean mMustFinish = false;
	/* Other data */
	private int mSelectedPosition;
	/**
	 * Field 1 of AssocResp, written back into the save command header.
	 */
	private int mIDassoc;
	private int mNumberOfAlerts;
	/* Views and widgets */
	private Button mBmade;
	private AlertDialog.Builder mAlertBox;

	/**
	 * Scroll position saved in onPause and restored in onResume, so returning from MenuSelectScene
	 * keeps the list where it was; both start at 0, so the first resume shows the top.
	 */
	private int mCurrentPosition = 0, mTopOffset = 0;

	private IncomingHandler mInHandler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Set xml view
		setContentView(R.layout.conf_assoc_act_list);

		// Set title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.scenes_title);

		// Set data
		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		// Create alert box
		createAlertBox();

		// Get extras from intent
		String resp = getIntent().getStringExtra("AssocResp");
		// finish only schedules the close; the else branch keeps the rest of the setup from
		// running.
		if (resp == null)
			finish();
		else {
			String[] splitResp = resp.split(",");
			// Any field count other than seven is rejected before parsing; for example
			// "a,12,b,c,d,e,3" gives mIDassoc 12 and 3 slots. Integer.parseInt throws
			// NumberFormatException if field 1 or 6 is not a number.
			if (splitResp.length != 7) {
				mMustFinish = true;
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				mAlertBox.show();
			} else {
				mIDassoc = Integer.parseInt(splitResp[1]);
				mNumberOfAlerts = Integer.parseInt(splitResp[6]);

				Button cancel = (Button) findViewById(R.id.b_associate_cancel);
				cancel.setVisibility(View.GONE);

				// Get button
				mBmade = (Button) findViewById(R.id.b_associate_made);
				mBmade.setText(R.string.save);

				// Center the button
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				mBmade.setLayoutParams(params);

				// Set button action
				setButtonsActions();

				// The icon to show in the associated items
				mIconRsrcId = R.drawable.icn_escena;

				// Slots are numbered 1 to mNumberOfAlerts; a count of zero or less gets the same
				// error alert as a malformed reply and closes on OK.
				if (mNumberOfAlerts > 0) {
					// Create an empty, not associated scene for each declared
					// slot
					mSceneList = new ArrayList<Scene>();
					for (int j = 1; j <= mNumberOfAlerts; j++) {
						mSceneList.add(new Scene(j, 0, 0, "", false));
					}

					// Associate a new adapter to be exposed and show the list
					// of scenes
					mAdapter = new SceneAdapter(this, mSceneList);
					setListAdapter(mAdapter);
				} else {
					mMustFinish = true;
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					mAlertBox.show();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Keep the position in the list
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Keep the position in the list
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// Pixel offset of the first visible row from the list top, or 0 when the list has no
		// children.
		mTopOffset = (view == null) ? 0 : view.getTop();
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Call for associating the input
		mSelectedPosition = position;

		Intent i = new Intent(SceneAssociation.this, MenuSelectScene.class);
		if (i != null) {
			i.putExtra("AssociationFlag", true);
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(i, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Receive the resulting intent and assign it
		if (resultCode == RESULT_OK && requestCode == 1) {
			Scene scene = (Scene) data.getSerializableExtra("Scene");
			// A RESULT_OK reply without a Scene extra closes this activity as well.
			if (scene == null) {
				SceneAssociation.this.finish();
				return;
			} else {
				// Only the general scene id, name and associated flag are copied, so the
				// placeholder keeps the slot number it was built with.
				mSceneList.get(mSelectedPosition).setIdGeneralScene(
						scene.getIdGeneralScene());
				mSceneList.get(mSelectedPosition).setName(scene.getName());
				mSceneList.get(mSelectedPosition).setAssociated(true);
				// Redraws the rows so the slot shows the chosen scene's name.
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void createAlertBox() {
		// Create alert box
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mMustFinish) {
							SceneAssociation.this
									.finishFromChild(SceneAssociation.this);
						}
					}
				});
	}
	
	/**
	 * Writes the header and then two values per slot in list order: the general scene id and 0 for
	 * an associated slot, or 0 and 0 otherwise, ending with a slash. With mIDassoc 5, two slots
	 * and the first bound to general scene 7, the result is OPZA203,0,0,2,5,K,2,7,0,0,0/.
	 */
	private String createMessage() {
		String msg = "OPZA203,0,0,2," + mIDassoc + ",K," + mNumberOfAlerts;
		for (Scene s : mSceneList) {
			if (s.isAssociated())
				msg = msg + "," + s.getIdGeneralScene() + ",0";
			else
				msg = msg + ",0,0";
		}
		msg = msg + "/";
		
		return msg;
	}

	private void setButtonsActions() {
		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = createMessage();
				// The message is built on the UI thread before the task starts, so it reflects the
				// slots at the moment of the press.
				new AssocAsyncTask().execute(msg);
			}
		});
	}

	private class AssocAsyncTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(
				SceneAssociation.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.waiting_for_module));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = null;
			String msg = params[0];

			// Tries to send
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg,
					Constants.RETRIES, Constants.TIMEOUT_5);

			// A null reply from the connection is reported as IMP_CONNECT.
			if (resp == null) {
				result = Constants.IMP_CONNECT;
			} else {
				// Check response
				switch (DirectMessage.getRespCode(resp)) {
				case OPOK:
					// FINISH makes handleMessage close the activity after a successful save.
					result = Constants.FINISH;
					break;
				case OPER:
					// The alert text is prepared here and shown later by handleMessage on the UI
					// thread.
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.assoc_err);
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
		protected void onPostExecute(Integer what) {
			// An IllegalArgumentException from the dismiss is swallowed so the result code is
			// still posted.
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
			}
			if (what != null) {
				mInHandler.sendEmptyMessage(what);
			}
			super.onPostExecute(what);
		}
	}

	/**
	 * Adapter for scene rows.
	 */
	private class SceneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<Scene> sceneList;

		/**
		 * Set the context and collection to work with.
		 * 
		 * @param context
		 * @param sceneList
		 */
		public SceneAdapter(Context context, List<Scene> sceneList) {
			this.sceneList = sceneList;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCount() {
			return sceneList.size();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getItem(int position) {
			return sceneList.get(position);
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
				// Creates a ViewHolder and store references to the views
				holder = new ViewHolder();
				v = mInflater.inflate(R.layout.conf_assoc_act_list_row, null);
				holder.tvAction = (TextView) v.findViewById(R.id.tv_action);
				holder.ivIcon = (ImageView) v.findViewById(R.id.iv_icon);

				// Associate the holder with the view for later reuse
				v.setTag(holder);
			} else {
				// Get holder back
				holder = (ViewHolder) v.getTag();
			}
			holder.scene = (Scene) getItem(position);

			// Bind data to the view elements
			if (holder.scene.isAssociated()) {
				holder.tvAction.setText(holder.scene.getName());
			} else {
				holder.tvAction.setText(holder.scene.getId() + " -> ("
						+ getString(R.string.not_defined) + ")");
			}
			// Every row gets the same icon, chosen in onCreate.
			holder.ivIcon.setImageResource(mIconRsrcId);

			// Update tag and return view
			v.setTag(holder);
			return v;
		}
	}

	private class ViewHolder {
		/* Data */
		Scene scene;
		/* Views */
		ImageView ivIcon;
		TextView tvAction;
	}

	/**
	 * Static with a weak reference so a pending message does not keep a closed activity in memory;
	 * messages that arrive after the activity is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SceneAssociation> mActivity;

		IncomingHandler(SceneAssociation activity) {
			mActivity = new WeakReference<SceneAssociation>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SceneAssociation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * SHOW_ALERTBOX shows the text the task set, IMP_CONNECT first sets connection-failure text,
	 * and FINISH closes the activity; other codes are ignored. mMustFinish is only set in
	 * onCreate's error paths, so these alerts only dismiss.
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
		case Constants.FINISH:
			SceneAssociation.this.finish();
			break;
		}
	}
}
