/*
 * Runs the history processing that follows a sync off the UI thread: burn values are computed for
 * the hourly history list, saved under the given profile, stored history dated after the current
 * time is deleted, and a history-changed broadcast is sent. Afterwards onPostExecute, on the UI
 * thread, clears the list, hides the sync progress dialog and shows a sync-finished toast.
 */
package com.selmemex.max.splash;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.DialogHelper;

import de.pearl.PX3763.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyAsyncTask extends AsyncTask<Object, Object, Object> {

	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	Context context;
	private ProgressDialog dialog_sync;
	private int profileID = -1;

	public MyAsyncTask(Context context, List<HistoryHour> historyHourList,
			int profileID, ProgressDialog dialog_sync) {
		this.historyHourList = historyHourList;
		this.context = context;
		this.profileID = profileID;
		this.dialog_sync = dialog_sync;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Clears the list that CalculateHelper returned, which is the one now held in this field.
		historyHourList.clear();
		DialogHelper.hideDialog(dialog_sync);
		Toast.makeText(context, context.getString(R.string.sync_finished),
				Toast.LENGTH_SHORT).show();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<HistoryHour> doInBackground(Object... params) {
		historyHourList = CalculateHelper.calculateAllBurn(context,
				historyHourList);
		BluetoothActivity.saveHistoryHour(context, historyHourList, profileID);
		// Uses the current time, so records dated later than now are removed after the new data is
		// saved.
		DatabaseProvider.deleteHistoryAfterNow(context,
				Calendar.getInstance());
		BluetoothActivity.sendHistoryDataChangeBroadcast(context);
		return historyHourList;
	}
}
