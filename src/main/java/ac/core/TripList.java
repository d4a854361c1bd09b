/*
 * Lists the stored trips and lets the user open a trip on a map, upload it, or upload it and post
 * a tweet. Everything depends on DataService: onCreate only binds it, and onServiceConnected gets
 * the lifecycle manager and file manager, fills and sorts the trip list and attaches the adapter.
 * The menu and click handlers therefore assume the connection has already happened. The list field
 * is shared by the adapter, the sort and sport dialogs and the action handlers, which find the
 * tapped trip through actionFileIndex. Uploads run in UploadAsyncTask, whose status code picks the
 * toast or dialog shown afterwards. A Twitter authorization detour parks the pending trips in the
 * lifecycle manager and resumes them when the activity starts with a callback URI.
 */
package ac.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import somo.android.file.FileManager;
import somo.android.file.Logger;
import somo.android.file.TripStats;
import somo.common.ApplConfig;
import somo.core.web.CommunicationException;
import somo.core.web.FileUploader;

public class TripList extends ListActivity {
	private static final String TAG = "TripList";
	/**
	 * Intent extra holding a trip name; if present, the list scrolls to that trip once it is
	 * filled.
	 */
	public static final String SELECTED_FILE = "SELECTED_FILE";

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_SORT = 1;
	private static final int DIALOG_SPORT_SELECTOR = 2;
	private static final int DIALOG_LONG_CLICK = 3;
	private static final int DIALOG_UPLOAD_RESULT_BAD_CONNECTION = 4;
	private static final int DIALOG_UPLOAD_RESULT_BAD_TWITTER = 5;
	private static final int DIALOG_UPLOAD_TWITTER_MESSAGE = 6;
	private static final int DIALOG_UPLOAD_VERSION_EXPIRED = 7;
	private static final int DIALOG_UPLOAD_RESULT_LINK = 8;
	private static final int DIALOG_UPLOAD_NO_GPS_DATA = 9;
	
	/**
	 * Positions of the entries in R.array.tripcontext, as matched by selectAction.
	 */
	private static final int CONTEXT_ACTION_VIEW = 0;
	private static final int CONTEXT_ACTION_UPLOAD = 1;
	private static final int CONTEXT_ACTION_UPLOAD_TWEET = 2;
	private static final int CONTEXT_ACTION_DELETE = 3;
	
	private FileManager fileManager;
	/**
	 * Trip names currently shown, replaced on each sport change and sorted in place; the adapter
	 * reads it directly.
	 */
	private List<String> list;
	/**
	 * File-name suffix passed to listTrips, or null for all sports.
	 */
	private String sport = null;
	/**
	 * Position of the last tapped row, read later by the context and tweet dialogs.
	 */
	private int actionFileIndex;
	private TripListAdapter adapter;
	/**
	 * Sport titles for the selector; index 6 is "All".
	 */
	private String[] sportItems;
	private DataService mBoundService;
	private LifecycleManager lifecycleManager;
	/**
	 * Written by the upload task on its background thread and read when the link dialog is built.
	 */
	private String tripLink;
	/**
	 * Last sort direction, reused by selectSport so a new sport filter keeps the chosen order.
	 */
	private boolean ascendant = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Binds the data service; the list is filled once it is connected

		sportItems = new String[] { getString(R.string.title_sport_mtb),
				getString(R.string.title_sport_ask),
				getString(R.string.title_sport_snb),
				getString(R.string.title_sport_xcs),
				getString(R.string.title_sport_trr),
				getString(R.string.title_sport_rdc), "All" };

		// Flag 0 means the service is not created by this bind, so the bind only connects if it is
		// already running.
		boolean bound = bindService(new Intent(TripList.this,
				DataService.class), mConnection, 0);

		// Without the service there is no file manager, so the activity cannot work and closes.
		if (!bound) {
			Log.e(TAG,
					"onCreate(): Service cannot be bound, finishing activity");
			Toast.makeText(this, "AlpineSport service cannot be bound", Toast.LENGTH_LONG).show(); // TODO
																			// language
			finish();
		}

		setContentView(R.layout.trip_list);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {

		if (mConnection != null)
			unbindService(mConnection);

		super.onDestroy();
	}

	/**
	 * Receives the service binder and performs all list setup, because the trip files are reached
	 * only through the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((DataService.LocalBinder) service).getService();

			// Kept for the upload task, which gets the file uploader and persisted data from it.
			lifecycleManager = mBoundService.getLifecycleManager();

			lifecycleManager.setAirplaneMode(false, false);
			fileManager = lifecycleManager.getFileManager();

			// sport is still null on first connect, so every trip is listed and the title says
			// "All".
			list = fileManager.listTrips(sport);
			sortList(false);
			adapter = new TripListAdapter();
			setListAdapter(adapter);

			setTitle(getString(R.string.app_name) + ": " + "All" + " " + getString(R.string.title_mytrips));

			String selected = getIntent().getStringExtra(SELECTED_FILE);

			// With no matching extra the list keeps its default scroll position.
			if (selected != null) {
				int index = list.indexOf(selected);
				getListView().setFocusableInTouchMode(true);
				setSelection(index);
			}

			// Detects callback from Twitter OAuth URL authentication
			Uri uri = getIntent().getData();
			// The intent carries data only when the activity is reopened from the Twitter
			// authorization redirect.
			if (uri != null) {
				String result = uri.getQueryParameter("result");
				if (result != null) {
					if (result.contains("OK")) { // TODO language
						Toast.makeText(TripList.this,
								R.string.triplist_twitter_callback_ok,
								Toast.LENGTH_LONG).show();

						// Trips and tweet text were stored by the upload task when Twitter was
						// disabled; with the token now granted the same upload is restarted.
						Object trips = lifecycleManager.retrieveData("trips");
						Object tweettext = lifecycleManager
								.retrieveData("tweettext");

						if (trips != null)
							new UploadAsyncTask(
									UploadAsyncTask.ACTION_UPLOAD_AND_TWEET)
									.execute(trips, tweettext);
					} else {
						Toast.makeText(TripList.this,
								R.string.triplist_twitter_callback_fail,
								Toast.LENGTH_LONG).show();
						// Shows the Twitter dialog again, so the user can request a new token.
						showDialog(DIALOG_UPLOAD_RESULT_BAD_TWITTER);
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the service reference is cleared; fileManager and lifecycleManager keep their
			// last values.
			mBoundService = null;
		}
	};

	/**
	 * Trip names begin with a yyMMddHHmmss timestamp, so plain string order is also time order.
	 * False puts the newest trip first, which is the order used when the list is first filled.
	 * The order is kept for the lists of the sport filter.
	 */
	private void sortList(boolean ascendant) {
		// Stored so a later sport change sorts the new list the same way.
		this.ascendant = ascendant;

		if (ascendant) {
			// Plain string order, so "120101…" comes before "120315…".
			Collections.sort(list, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {

					return object1.compareTo(object2);
				}
			});
		} else {
			// Reversed arguments, so "120315…" comes before "120101…".
			Collections.sort(list, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {

					return object2.compareTo(object1);
				}
			});
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// A tap shows the action menu for this row rather than opening it directly.
		actionFileIndex = position;
		showDialog(DIALOG_LONG_CLICK);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_SORT:

			dialog = new AlertDialog.Builder(this).setTitle("Map mode")
					.setSingleChoiceItems(R.array.trip_list_sorting, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {

									// Choice 0 sorts newest first and choice 1 oldest first,
									// matching sortList(false) and sortList(true).
									switch (which) {
									case 0:
										sortList(false);
										break;
									case 1:
										sortList(true);
										break;
									}

									dismissDialog(id);
									// The list is sorted in place, so the adapter only needs to
									// redraw.
									adapter.notifyDataSetChanged();
								}
							}).create();
			break;
		case DIALOG_SPORT_SELECTOR:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.settings_sport_title).setSingleChoiceItems(
					sportItems, 6, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							dismissDialog(id);
							// which runs 0 to 6, so the byte cast keeps its value.
							selectSport((byte) which);
						}
					}).create();
			break;
		case DIALOG_LONG_CLICK:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.tripcontext_title).setItems(R.array.tripcontext,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(id);
							selectAction(which);
						}
					}).create();
			break;
		case DIALOG_UPLOAD_RESULT_BAD_CONNECTION:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.triplist_upload_fail_connection).setPositiveButton(
					"OK", null).create();
			break;
		case DIALOG_UPLOAD_RESULT_BAD_TWITTER:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.triplist_twitter_disabled).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK starts the token request, whose result opens the Twitter
							// authorization page in the browser.
							new UploadAsyncTask(
									UploadAsyncTask.ACTION_REQUEST_TWITTER_TOKEN)
									.execute();
						}
					}).setNegativeButton("Cancel", null).create();
			break;
		case DIALOG_UPLOAD_TWITTER_MESSAGE:

			// Inflated once per dialog, and the Send handler reads the tweet text back from this
			// same view.
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.trip_list_twitter_message, null);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.triplist_upload_tweet_title).setMessage(
					R.string.triplist_upload_tweet_msg).setView(textEntryView)
					.setPositiveButton("Send", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Upload-and-tweet takes a list of trip names plus the text,
									// unlike the single-trip upload.
									List<String> files = new ArrayList<String>();
									files.add(list.get(actionFileIndex));

									new UploadAsyncTask(
											UploadAsyncTask.ACTION_UPLOAD_AND_TWEET)
											.execute(
													files,
													((TextView) textEntryView
															.findViewById(R.id.triplist_twitter_message_text))
															.getText()
															.toString());
								}
							}).setNegativeButton("Cancel", null).create();
			break;
		case DIALOG_UPLOAD_VERSION_EXPIRED:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.triplist_version_expired).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setCancelable(true).create();
			break;
		case DIALOG_UPLOAD_NO_GPS_DATA:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.triplist_no_gps_data).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setCancelable(true).create();
			break;
			
		case DIALOG_UPLOAD_RESULT_LINK:
			
			// tripLink is null when uploadFile returned no link.
			if (tripLink == null) {
				String message = getString(R.string.triplist_upload_trip_link_fail);
				dialog = new AlertDialog.Builder(this).setMessage(
						message).setPositiveButton("OK", null).create();
			} else {
				String message = getString(R.string.triplist_upload_trip_link) + " " + tripLink;
				dialog = new AlertDialog.Builder(this).setMessage(
						message).setNegativeButton(
						"Cancel", null)
						.setNeutralButton("Show map", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the returned link in whatever app handles ACTION_VIEW for
								// it.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse(tripLink)));
							}
						}).create();
			}
			break;
		}

		return dialog;
	}

	private void selectAction(int which) {

		final String actionFile = list.get(actionFileIndex);

		switch (which) {
		case CONTEXT_ACTION_VIEW:

			Intent intent = new Intent(TripList.this, MapScreen.class);
			// MapScreen receives the trip name under the key TRIP_FILE.
			intent.putExtra("TRIP_FILE", list.get(actionFileIndex));
			
			startActivity(intent);
			break;
		case CONTEXT_ACTION_UPLOAD:
			
			// Only trips whose stats show a non-zero distance are sent to the uploader.
			if (containsGPSData(actionFile)) {
				new UploadAsyncTask(UploadAsyncTask.ACTION_UPLOAD).execute(actionFile);
			} else {
				showDialog(DIALOG_UPLOAD_NO_GPS_DATA);
			}
			
			break;
		case CONTEXT_ACTION_UPLOAD_TWEET:

			// The tweet text is asked for only after the GPS check passes; the send itself starts
			// from that dialog.
			if (containsGPSData(actionFile)) {
				showDialog(DIALOG_UPLOAD_TWITTER_MESSAGE);
			} else {
				showDialog(DIALOG_UPLOAD_NO_GPS_DATA);
			}
			
			break;
		}
	}
	
	/**
	 * Reads the stats header of the trip file and treats a zero distance as no GPS track.
	 */
	private boolean containsGPSData(String file) {
		
		try {
			TripStats stats = Logger.readComment(
					fileManager.getTripInputStream(file));
			
			return stats != null && stats.distance != 0.0F;
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	private void selectSport(byte sportIndex) {

		// Maps the selector position to the suffix passed to listTrips; 6 ("All") falls to default
		// and clears the filter.
		switch (sportIndex) {
		case 0:
			sport = "_mtb";
			break;
		case 1:
			sport = "_ask";
			break;
		case 2:
			sport = "_snb";
			break;
		case 3:
			sport = "_xcs";
			break;
		case 4:
			sport = "_trr";
			break;
		case 5:
			sport = "_rdc";
			break;
		default:
			sport = null;
		}

		String sportName = "All";

		// Index 6 has no entry in the settings array, so the title keeps "All".
		if (sportIndex < 6) {
			sportName = getResources().getStringArray(
					R.array.settings_sport_options)[sportIndex];
		}

		setTitle(getString(R.string.app_name) + ": " + sportName + " " + getString(R.string.title_mytrips));

		list = fileManager.listTrips(sport);
		// A new list object replaces the old one, so it has to be sorted again before the redraw.
		sortList(ascendant);

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.trip_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false passes unknown items on to the framework.
		boolean processed = true;
		
		switch (item.getItemId()) {
		case R.id.menu_trip_list_sorting:
			showDialog(DIALOG_SORT);
			break;
		case R.id.menu_sport_triplist:
			showDialog(DIALOG_SPORT_SELECTOR);
			break;
		default:
			processed = false;
		}

		return processed;
	}

	/**
	 * Shows each trip as two lines: a date built from the file name, and time, distance and file
	 * size read from the file.
	 */
	private class TripListAdapter extends BaseAdapter {

		final Resources resources;
		final LayoutInflater factory; 
		
		TripListAdapter() {
			
			resources = getResources();
			factory = LayoutInflater.from(TripList.this);
		}
		
		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Ids are plain positions, so they change whenever the list is re-sorted or filtered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TwoLineListItem result;

			// Recycled rows are reused, and both text lines are overwritten below so no old text
			// remains.
			if (convertView == null) {
				result = (TwoLineListItem) factory.inflate(
						android.R.layout.simple_list_item_2, null);
			} else {
				result = (TwoLineListItem) convertView;
			}

			result.getText1().setText(
					getTimestamp(list.get(position)));
			
			try {
				// The size is measured before readComment reads from the stream, so it covers the
				// whole file; 5000 bytes gives "4Kb" by integer division.
				FileInputStream input = fileManager.getTripInputStream(list.get(position)); 
				String size = input.available() / 1024 + "Kb";
				TripStats info = Logger.readComment(input);

				StringBuilder sb = new StringBuilder();
				
				// With no stats the second line holds only a tab and the size.
				if (info != null) {
					sb.append(ApplConfig.formatTime(info.time));
					sb.append('\t');

					// the distance with its unit, e.g. "1.234 km"
					sb.append(ApplConfig.formatDistance(info.distance, true));
				}
				sb.append('\t');
				sb.append(size);
				
				result.getText2().setText(sb);
			} catch (IOException e) {
				e.printStackTrace();
				result.getText2().setText("");
			}
			return result;
		}

		/**
		 * Turns the first 14 characters into "20yy/MM/dd HH:mm:ss LapNN", so "11030514302201…"
		 * gives "2011/03/05 14:30:22 Lap01".
		 */
		private String getTimestamp(String name) {

			StringBuilder timestamp = new StringBuilder();

			try {

				timestamp.append("20");
				timestamp.append(name.substring(0, 2));
				timestamp.append("/");
				timestamp.append(name.substring(2, 4));
				timestamp.append("/");
				timestamp.append(name.substring(4, 6));
				timestamp.append(" ");
				timestamp.append(name.substring(6, 8));
				timestamp.append(":");
				timestamp.append(name.substring(8, 10));
				timestamp.append(":");
				timestamp.append(name.substring(10, 12));
				timestamp.append(" Lap");
				timestamp.append(name.substring(12, 14));

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return timestamp.toString();
		}
	}

	/**
	 * Runs the network calls off the UI thread; params depend on the action: one trip name for
	 * ACTION_UPLOAD, a list of names and the tweet text for ACTION_UPLOAD_AND_TWEET, none for a
	 * token request.
	 */
	private class UploadAsyncTask extends AsyncTask<Object, Integer, Integer> {

		public static final int ACTION_UPLOAD = 1;
		public static final int ACTION_UPLOAD_AND_TWEET = 2;
		public static final int ACTION_REQUEST_TWITTER_TOKEN = 3;

		/**
		 * Result codes that onPostExecute turns into a toast, a dialog or a browser launch.
		 */
		public static final int STATUS_OK = 1;
		public static final int STATUS_OK_REQUEST_TWITTER_TOKEN = 2;
		public static final int STATUS_CONNECTION_FAILED = 3;
		public static final int STATUS_TWITTER_DISABLED = 4;
		public static final int STATUS_VERSION_EXPIRED = 5;
		public static final int STATUS_LINK_OBTAINED = 6;

		private final int action;
		private ProgressDialog progress;
		/**
		 * Authorization URL returned by the token request and opened in the browser afterwards.
		 */
		private String twitterlink;

		public UploadAsyncTask(int action) {

			this.action = action;
		}

		@Override
		protected void onPreExecute() {

			// The first message covers the user check; onProgressUpdate replaces it once uploading
			// begins.
			progress = ProgressDialog.show(TripList.this, null,
					getString(R.string.triplist_checking_twitter));
		}

		@Override
		protected Integer doInBackground(Object... params) {

			switch (action) {
			case ACTION_UPLOAD_AND_TWEET:
			case ACTION_UPLOAD:

				try {
					// checkUser runs before every upload, so an expired version or a disabled
					// Twitter account stops the upload before any file is sent.
					int status = lifecycleManager.getFileUploader()
							.checkUser();

					// 1: the application version has expired
					if (status == 1)
						return STATUS_VERSION_EXPIRED;

					// the CHECK_TWITTER_OK bit: Twitter is enabled for the user
					if (action == ACTION_UPLOAD_AND_TWEET
							&& (status & FileUploader.CHECK_TWITTER_OK) == 0) {

						// Saved so onServiceConnected can restart this upload after the Twitter
						// callback.
						lifecycleManager.persistData("trips", params[0])
								.persistData("tweettext", params[1]);
						return STATUS_TWITTER_DISABLED;
					}

					// The value sent is a string resource id, which onProgressUpdate resolves.
					publishProgress(R.string.triplist_uploading);

					// A plain upload sends one file and waits for its link; only the tweet action
					// goes on to uploadFiles.
					if (action != ACTION_UPLOAD_AND_TWEET) {
						tripLink = 
							lifecycleManager.getFileUploader().uploadFile(
								fileManager, (String) params[0]);
						Log.d(TAG, "triplink:" + tripLink);
						return STATUS_LINK_OBTAINED;
					}

					lifecycleManager.getFileUploader().uploadFiles(
							fileManager, (List) params[0],
							action == ACTION_UPLOAD_AND_TWEET,
							(String) params[1]);
				} catch (CommunicationException e) {
					// Any communication failure, during the check or the upload, ends in the
					// connection dialog.
					return STATUS_CONNECTION_FAILED;
				}
				return STATUS_OK;

			case ACTION_REQUEST_TWITTER_TOKEN:

				try {
					twitterlink = lifecycleManager.getFileUploader()
							.requestTwitterToken();

				} catch (CommunicationException e) {
					return STATUS_CONNECTION_FAILED;
				}
				return STATUS_OK_REQUEST_TWITTER_TOKEN;
			}

			// Reached only for an action code with no case above.
			return STATUS_OK;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			progress.setMessage(getString(values[0].intValue()));
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The progress dialog is dismissed before any result dialog is shown.
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			switch (result.intValue()) {
			case STATUS_OK:
				Toast.makeText(TripList.this, R.string.triplist_upload_success,
						Toast.LENGTH_LONG).show();
				break;
			case STATUS_OK_REQUEST_TWITTER_TOKEN:

				Toast.makeText(TripList.this, R.string.triplist_token_ok,
						Toast.LENGTH_LONG).show();
				Intent browser = new Intent(Intent.ACTION_VIEW,
						Uri.parse(twitterlink));
				// These flags keep the browser page out of the back stack and the recent tasks
				// list.
				browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				browser.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(browser);

				break;
			case STATUS_CONNECTION_FAILED:
				showDialog(DIALOG_UPLOAD_RESULT_BAD_CONNECTION);
				break;
			case STATUS_TWITTER_DISABLED:
				showDialog(DIALOG_UPLOAD_RESULT_BAD_TWITTER);
				break;
			case STATUS_VERSION_EXPIRED:
				showDialog(DIALOG_UPLOAD_VERSION_EXPIRED);
				break;
			case STATUS_LINK_OBTAINED:				
				// built anew from this upload's link
				removeDialog(DIALOG_UPLOAD_RESULT_LINK);
				showDialog(DIALOG_UPLOAD_RESULT_LINK);
				break;
			}
		}
	}
}
