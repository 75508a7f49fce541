/*
 * Drives the wristband pairing and history download screen: tapping the circle image switches
 * Bluetooth on, scans for a device whose name matches Global.DEVICE_NAME and connects through the
 * bound MaxBLEService. Once connected, it runs a request/reply exchange. Replies arrive as
 * ACTION_RECEIVE_DATA broadcasts, and handleDataReceive advances a small state machine kept in
 * send_state and currentSn: settings, then activity records 0 to sn, then sleep records 0 to sn,
 * then language. Parsed hours collect in historyHourList and are handed to MyAsyncTask when the
 * exchange ends. Three Timers guard the Bluetooth switch-on, the scan and the sync; their tasks
 * only post codes to myHandler, so toasts and dialog changes run on the thread that built the
 * handler.
 */
package com.selmemex.max.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.view.GoalProgressbar;

import de.pearl.PX3763.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothActivity extends Activity{
	/** Tag for the {@link Log}. */
	private static String TAG = "BluetoothActivity";
	/** The service used to interact with device via bluetooth */
	private MaxBLEService	 mService					 = null;
	private BluetoothAdapter  mBtAdapter				 = null;
	/**
	 * Created lazily by showConnectingDialog and showSyncDialog, reused on later attempts and
	 * dismissed in onDestroy.
	 */
	private ProgressDialog    dialog_connecting			 = null;
	private ProgressDialog    dialog_sync			 = null;
	/**
	 * Armed once when sync begins and not re-armed by replies, so the whole exchange must reach
	 * message 14 within 5 s or message 15 aborts it.
	 */
	private Timer			  timer_sync_timeout;
	/**
	 * 3 s wait for the adapter to report STATE_ON after initBluetooth_auto; ends in message 16
	 * unless cancelled.
	 */
	private Timer			  timer_BLE_timeout;
	/**
	 * 6 s scan window; ends in message 11 unless a matching device is found first.
	 */
	private Timer			  timer_stop_scan;
	/**
	 * -1 means no profile, and saveHistoryHour writes nothing then; initProfileID never returns
	 * -1, so this value only lasts until onCreate.
	 */
	private int profileID = -1;
	
	/**
	 * Accumulates parsed activity and sleep hours across one sync; message 14 passes the list to
	 * MyAsyncTask.
	 */
	private List<HistoryHour> historyHourList=new ArrayList<HistoryHour>();
	/**
	 * Highest record number requested: with sn = 6 the band is asked for records 0..6, seven per
	 * kind.
	 */
	private int sn=6;
	/**
	 * Record number of the request in flight; reset to 0 when moving from activity to sleep, after
	 * the sleep pass and on a sync timeout.
	 */
	private int currentSn=0;
	/**
	 * Which request kind is outstanding, one of the SEND_ constants; the ERROR@5 branch uses it to
	 * choose the next request.
	 */
	private int send_state=0;
	private int SEND_DATETIME=1;
	private int SEND_ACTIVITY=2;
	private int SEND_SLEEP=3;

	private int SEND_LANGUAGE=4;
		
	// client: device found in scanning
	private Map<String, Integer>	deviceMap = new HashMap<String, Integer>();
	/**
	 * handle various message
	 */
	private Handler		 myHandler				  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				Toast.makeText(BluetoothActivity.this,
						getString(R.string.Do_not_find_any_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 12:
				Toast.makeText(
						BluetoothActivity.this,
						getString(R.string.Do_not_find_bounded_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 15:
				DialogHelper.hideDialog(dialog_sync);
				Toast.makeText(BluetoothActivity.this,getString(R.string.sync_timeout), Toast.LENGTH_SHORT)
						.show();
				// Drops the link and marks the service disconnected, so a later tap takes the scan
				// path in beginScanDevice instead of resyncing.
				mService.disconnect();
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				currentSn = 0;
				break;
			case 14:
				// Stops the 5 s guard first so message 15 cannot abort while the collected list is
				// being handed on.
				if (timer_sync_timeout!=null) {
					timer_sync_timeout.cancel();
				}
				MyAsyncTask mytask=new MyAsyncTask(BluetoothActivity.this,historyHourList,profileID,dialog_sync);
				mytask.execute(null,null,null);
				break;
			case 16:
				// The adapter did not report STATE_ON within 3 s of the tap, so any link is
				// dropped and the user is asked to switch Bluetooth on.
				if (timer_BLE_timeout!=null) {
					timer_BLE_timeout.cancel();
				}
				mService.disconnect();
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				Toast.makeText(BluetoothActivity.this,getString(R.string.please_open_bluetooth_in_your_phone), Toast.LENGTH_SHORT).show();
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private View.OnClickListener myOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_circle:
				// initBluetooth_auto calls enable() and arms the 3 s timer. If the adapter is
				// already on, the timer is cancelled here and the scan starts at once; otherwise
				// the scan waits for the STATE_ON broadcast.
				mBtAdapter = initBluetooth_auto(BluetoothActivity.this);  
                if (mBtAdapter != null) {
                    if (mBtAdapter.isEnabled()) {
                    	   if (timer_BLE_timeout!=null) {
   						timer_BLE_timeout.cancel();
   					}
                    	   beginScanDevice();
                        }	
                } else {
                    Toast.makeText(BluetoothActivity.this, getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT).show();
                }
				break;
			case R.id.layout_skip:
				// Leaves without pairing.
				actionSkip();
                break;
			default:
				break;
			}
		}
	};
	
	private BroadcastReceiver myBLEBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED)) {
				
				 // The profile is re-read on every connect so the sync uses the currently stored
				 // profile name.
				 profileID = initProfileID(BluetoothActivity.this);
				
				// Must be set before beginSync_write_date_time, which refuses to start unless it
				// reads STATE_CONNECTED.
				mService.setConnectionState(MaxBLEService.STATE_CONNECTED);
				DialogHelper.hideDialog(dialog_connecting);
				System.out.println("receive connected");
				beginSync_write_date_time(mService);
			} else if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED_FAIL)) {
				DialogHelper.hideDialog(dialog_connecting);
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			}else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
				
				// On link loss, deleteHistoryAfterNow is given the current time, listeners are
				// told the history changed and the sync dialog is hidden.
				DatabaseProvider.deleteHistoryAfterNow(BluetoothActivity.this,Calendar.getInstance());
				sendHistoryDataChangeBroadcast(BluetoothActivity.this);
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				DialogHelper.hideDialog(dialog_sync);
				
			}
			else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("device = " + device);
				if (device != null) {
					String deviceName = device.getName();
					System.out.println("device name = " + deviceName);
					// The name match ignores case. The first match cancels the 6 s scan timer, so
					// it cannot report "no device", and stops scanning before connecting.
					if ((deviceName != null) && deviceName.equalsIgnoreCase(Global.DEVICE_NAME)) {
						if (timer_stop_scan!=null) {
							timer_stop_scan.cancel();
						}
						mService.scan(false);
						mService.connect(device, false);
					}
				}
			}
			/************************* receiver data **************************/
			else if (action.equals(MaxBLEService.ACTION_RECEIVE_DATA)) {
				String value = intent.getStringExtra(MaxBLEService.KEY_RECEIVE_DATA);
				
				// Every reply from the band, including error replies, goes through
				// handleDataReceive.
				handleDataReceive(value);
				
			}
			else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				Log.i(TAG, "bluetooth state change");
				// Defaults to STATE_OFF when the extra is missing, which takes the disconnect
				// branch.
				int  blueToothState=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				// Turning the adapter on ends the 3 s wait from checkBLEopenTimeout and starts the
				// scan; this is how a tap made with Bluetooth off continues.
				if (blueToothState==BluetoothAdapter.STATE_ON) {
					Log.i(TAG, "bluetooth enable");
					if (timer_BLE_timeout!=null) {
						timer_BLE_timeout.cancel();
					}
					beginScanDevice();
				} 
				else if (blueToothState==BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
					mService.disconnect();
					mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				}
			}
		}
	};

   
	/** Defines callbacks for service binding, passed to bindService() */
	private final ServiceConnection myServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Cleared so later code does not call into a service that is no longer bound.
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		
		// Reads the stored profile so the upsert helpers get a real id.
		profileID = initProfileID(this);
		
		initUI();
		
		// Binding completes asynchronously, so mService stays null until onServiceConnected runs.
		initServiceConnection();

		initBroadcastReceiver();
	}
	                          
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling all three timers keeps their tasks from posting to myHandler or touching
		// mService after the activity is gone.
		if (timer_stop_scan!=null) {
			timer_stop_scan.cancel();
		}
		if (timer_sync_timeout!=null) {
			timer_sync_timeout.cancel();
		}
		if (timer_BLE_timeout!=null) {
			timer_BLE_timeout.cancel();
		}
		if (mService != null) {
			mService.scan(false);
		}
		
		// Undoes initServiceConnection and initBroadcastReceiver; both were done in onCreate, so
		// each runs exactly once per instance.
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
	
		
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	@Override
	public void onBackPressed() {
	
		super.onBackPressed();
		if (mService != null) {
			mService.disconnect();
		}
		System.exit(0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and replaced by a choice dialog; the key is not passed to the
		// superclass.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			showQuitAPPDialog(this, keyCode);		
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	private void showQuitAPPDialog(Context context, final int keyCode) {
		new AlertDialog.Builder(context).setTitle(R.string.Notice)
				.setMessage(getString(R.string.finish_app_select))
				.setPositiveButton(R.string.Running_in_the_background, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// moveTaskToBack(false) hides the task without finishing it, so the bound
						// service and any running timers keep going.
						moveTaskToBack(false);
					}
				})
				.setNegativeButton(R.string.Completely_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (keyCode==KeyEvent.KEYCODE_BACK) {
							finish();
						}
					}
				}).show().setCanceledOnTouchOutside(true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 11 is handled. On RESULT_OK a broadcast is sent with the action that
		// initBroadcastReceiver also registers.
		if (requestCode==11) {
			if (resultCode==Activity.RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				Intent intent=new Intent();
				intent.setAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
				 sendBroadcast(intent);
				 Log.i(TAG, "send com.selmemex.max.ACTION_MAX_BLUETOOTH_ENABLE");
			} else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(BluetoothActivity.this,getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	private void handleDataReceive(String value) {
		if (value!=null) {
			
			// Error replies are exactly nine characters, for example "[ERROR@5]". Only ERROR@5
			// changes the flow; the others are only logged.
			if (value.length()==9) {
				if (value.equalsIgnoreCase("[ERROR@0]")) {
					Log.i(TAG, "\u6570\u636e\u5305\u6ca1\u6709\u6536\u5b8c\u6574");
				}else if(value.equalsIgnoreCase("[ERROR@1]")){
					Log.i(TAG, "\u5305\u5934\u4e0d\u662f\u89c4\u5b9a\u7684\u5305\u5934");
				}else if (value.equalsIgnoreCase("[ERROR@2]")) {
					Log.i(TAG, "\u8bbe\u5b9a\u7684\u65f6\u95f4\u4e0d\u662f\u6709\u6548\u65f6\u95f4");
				}
				else if (value.equalsIgnoreCase("[ERROR@3]")) {
					Log.i(TAG, "\u8bbe\u5b9a\u7684\u65e5\u671f\u4e0d\u662f\u6709\u6548\u65e5\u671f");
				}
				else if (value.equalsIgnoreCase("[ERROR@4]")) {
					Log.i(TAG, "\u8bf7\u6c42\u7684\u8bb0\u5f55\u53f7\u4e0d\u5bf9");
				}

				else if (value.equalsIgnoreCase("[ERROR@5]")) {
					// ERROR@5 is treated like an empty record: the same next-request steps as
					// receiveWriteActivity and receiveWriteSleep run, so one invalid record does
					// not stall the sequence.
					Log.i(TAG, "请求的第" + currentSn + "条记录不是有效记录");
					System.out.println("state == "+ send_state);

					if (send_state==SEND_ACTIVITY) {
						if (currentSn < sn) {
							currentSn++;
							Log.i(TAG, "send sn:" + currentSn);
							mService.send_activity_request_command(currentSn);
							send_state=SEND_ACTIVITY;
						} else {
							currentSn = 0;
							mService.send_sleep_request_command(this, currentSn);
							send_state=SEND_SLEEP;
						}
					}
					else if (send_state==SEND_SLEEP) {
						if (currentSn < sn) {
							currentSn++;
							Log.i(TAG, "send sn:" + currentSn);
							mService.send_sleep_request_command(this, currentSn);
							send_state=SEND_SLEEP;
						} else {
							currentSn = 0;
							mService.send_language_setting_command(this);
							send_state=SEND_LANGUAGE;
							// Message 14 is posted right after the language command, without
							// waiting for its "[D1" reply.
							myHandler.sendEmptyMessage(14);
						}
					}
				}			
			}
			
			
			
			
			// The first three characters select the reply kind. An error reply also reaches this
			// point, and since it starts with "[ER" it matches no branch.
			String str=value.substring(0,3);
			// "[A1" answers the setting command from beginSync_write_date_time and starts the
			// activity pass at currentSn, which is 0 on a fresh sync.
			if (str.equalsIgnoreCase("[A1")) {
				Log.i(TAG, "receive setting back");
				mService.send_activity_request_command(currentSn);
				send_state=SEND_ACTIVITY;
			}else if (str.equalsIgnoreCase("[B1")) {
				Log.i(TAG, "receive activity back");		
				receiveData(value);
			}else if (str.equalsIgnoreCase("[C0")) {
				Log.i(TAG, "receive sleep back");
				receiveData(value);
			}else if(str.equalsIgnoreCase("[D1")){
				Log.i(TAG, "receive laguage back");
			}
		}
	}
	
	private void receiveData(String strResult){
		// Brackets are stripped, so "[B1@x@y]" becomes "B1@x@y", and the tag picks the parser.
		// Sleep needs "C01@", so a "[C0" reply with another digit is ignored and does not advance
		// the sequence.
		if (strResult.contains("[") && strResult.contains("]")) {
			String s=strResult.replace("[","").replace("]","");
			if (s.contains("B1@")) {
				receiveWriteActivity(s);
			}else if(s.contains("C01@")){
				receiveWriteSleep(s);
			}
		}
	}
	
	private void receiveWriteActivity(String value){

		// A null parse adds nothing, but the request number still advances.
		List<HistoryHour> historyList=ParserHelper.parseActivity(this, value);
		if (historyList!=null) {
			historyHourList.addAll(historyList);
		}
		// With sn = 6, after record 6 arrives currentSn resets to 0 and sleep record 0 is
		// requested.
		if (currentSn<sn) {
			currentSn++;
			Log.i(TAG, "send sn:"+currentSn);
			mService.send_activity_request_command(currentSn);
		}
		else {
			currentSn=0;
			mService.send_sleep_request_command(this, currentSn);
			send_state=SEND_SLEEP;
		}
	}
	
	private void receiveWriteSleep(String value){
		List<HistoryHour> historyList=null;
		String[] strResultArray=value.split("@");
		System.out.println("length = "+strResultArray.length);
		// Only a five-field reply such as "C01@a@b@c@d" is parsed; other shapes are dropped, but
		// the sequence continues.
		if (strResultArray.length==5) {
			historyList = ParserHelper.parseSleep(this, value);
		} 
		if (historyList!=null) {
			historyHourList.addAll(historyList);
		}
		if (currentSn < sn) {
			currentSn++;
			Log.i(TAG, "send sn:" + currentSn);
			mService.send_sleep_request_command(this, currentSn);
		} else {
			currentSn = 0;
			mService.send_language_setting_command(this);
			send_state=SEND_LANGUAGE;
			myHandler.sendEmptyMessage(14);
		}
	}
	
	/**
	 * Reads a byte as unsigned by adding 256 to negative values: -1 gives 255, -128 gives 128, and
	 * 127 stays 127.
	 */
	public  static int getByteValue(byte b) {  
        int value = b; 
        if(b < 0){  
            value += 256;  
        }  
        return value; 
    }  
	
	/**
	 * Hourly rows are selected with the current clock and the daily row with the today argument.
	 */
	public static	void deleteAllHistoryToday(Context context,int profileID,Calendar today){
		DatabaseProvider.deleteADayHistoryHour(context, profileID,Calendar.getInstance());
		DatabaseProvider.deleteHistoryDate(context, profileID, today);
	}
	
	/**
	 * Upserts each hour keyed by its date: if a row for that date exists it is updated, otherwise
	 * a row is inserted. Nothing is written for profile -1 or a null list.
	 */
	public static void saveHistoryHour(Context context,List<HistoryHour> historyHourList,int profileID){
		if (profileID!=-1) {
			if (historyHourList!=null) {
				for (HistoryHour historyHour : historyHourList) {
					HistoryHour temp = DatabaseProvider.queryHistoryHour(
							context, profileID, historyHour.getDate());
					if (temp == null) {
						DatabaseProvider.insertHistoryHour(context, profileID,
								historyHour);
					} else {
						DatabaseProvider.updateHistoryHour(context, profileID,
								historyHour);
					}
				}
			}		
		}	
	}
	
	/**
	 * The same query-then-insert-or-update for today, yesterday and the day before; each day is
	 * skipped when it is null.
	 */
	public static void saveHistoryDate(Context context,DataRead dataRead,int profileID){
		
		if (dataRead!=null&&profileID!=-1) {
			HistoryDay today=dataRead.getTodayHistory();
			if (today!=null) {
				HistoryDay temp_today = DatabaseProvider.queryHistoryDate(context, profileID,today.getDate());	
				if (temp_today == null) {
					DatabaseProvider.insertHistoryDate(context, profileID,today);
				} else {
					DatabaseProvider.updateHistoryDate(context, profileID, today);
				}
			}	
			
			HistoryDay yesterday=dataRead.getYesterdayHistory();
			if (yesterday!=null) {
				HistoryDay temp_yesterday = DatabaseProvider.queryHistoryDate(context, profileID,yesterday.getDate());	
				if (temp_yesterday == null) {
					DatabaseProvider.insertHistoryDate(context, profileID,yesterday);
				} else {
					DatabaseProvider.updateHistoryDate(context, profileID, yesterday);
				}
			}	
			
			HistoryDay beforeYesterday=dataRead.getBeforeYesterdayHistory();
			if (beforeYesterday!=null) {
				HistoryDay temp_before_yesterday = DatabaseProvider.queryHistoryDate(context, profileID,beforeYesterday.getDate());	
				if (temp_before_yesterday == null) {
					DatabaseProvider.insertHistoryDate(context, profileID,beforeYesterday);
				} else {
					DatabaseProvider.updateHistoryDate(context, profileID, beforeYesterday);
				}
			}	
		}
	}
	
	/**
	 * Action string that history screens listen for after the data changes.
	 */
	public static void sendHistoryDataChangeBroadcast(Context context){
		Intent intent = new Intent("ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/**
	 * begin to synchronize
	 * 
	 * @param mService
	 */
	private void beginSync_write_date_time(MaxBLEService mService) {
		// Requires STATE_CONNECTED. It starts the exchange with the setting command, whose "[A1"
		// reply triggers the activity pass, and arms the 5 s guard.
		if ((mService != null)
				&& (mService.getConnectionState() == MaxBLEService.STATE_CONNECTED)) {
			showSyncDialog();	
			mService.send_setting_command(this);
			send_state=SEND_DATETIME;
			checkIsBLESyncTimeout();			
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(BluetoothActivity.this,getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showConnectingDialog() {
		// Built once and reused. Back while it shows stops the scan, and returning false lets the
		// dialog's own back handling run.
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_BACK)) {
						if (mService!=null) {
							mService.scan(false);
							  Toast.makeText(getApplicationContext(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();		
						}
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		}else {
			dialog_connecting.show();
		}	
	}
	private void showSyncDialog(){
		if (dialog_sync==null) {
			dialog_sync=DialogHelper.showProgressDialog(BluetoothActivity.this, getString(R.string.synchronizing));
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();			
		}else {
			dialog_sync.show();
		}		
	}
	private void actionSkip(){
		Intent intent = new Intent(this,MainActivity.class);
		// Passes KEY_IS_NEW_START_UP as true and finishes this screen, so back from MainActivity
		// does not return here.
		intent.putExtra("KEY_IS_NEW_START_UP", true);
		startActivity(intent);
		finish();
	}
	private void beginScanDevice(){
					if (mService!=null) {
						int con=mService.getConnectionState();
						System.out.println("con = "+con);
						// When already connected, scanning is skipped and the sync starts
						// directly; states other than connected or disconnected do nothing.
						if (con==MaxBLEService.STATE_CONNECTED) {
							Log.i(TAG, "had already connect to device");
							showSyncDialog();
							beginSync_write_date_time(mService);
						}else if(con==MaxBLEService.STATE_DISCONNECTED){
							Log.i(TAG, "no connected device, begin to scan");
							deviceMap.clear();
					    	mService.scan(true);
					    	showConnectingDialog();	
					    	stopScanAndConnectToDevice();					    	
						}
					}else {
						Toast.makeText(BluetoothActivity.this,"click image bluetooth, service is null", Toast.LENGTH_SHORT).show();
					}	
	}
	/**
	 * After 6 s, on the Timer thread, scanning stops and connectToBLEDevice posts 11 unless the
	 * service is connected by then. A name match in the receiver cancels this timer first.
	 */
	private void stopScanAndConnectToDevice(){
		if (timer_stop_scan!=null) {
			timer_stop_scan.cancel();
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				mService.scan(false);
				// report a failure if no device got connected during the scan
				connectToBLEDevice(BluetoothActivity.this, myHandler,
						deviceMap, mService);		
			}
		}, 6000L);
	}

	/**
	 * Replaces any earlier guard, so only one 5 s countdown to message 15 exists at a time.
	 */
	private void checkIsBLESyncTimeout(){
		if (timer_sync_timeout!=null) {
			timer_sync_timeout.cancel();
		}
		timer_sync_timeout=new Timer();
		timer_sync_timeout.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(15);
			}
		}, 5000L);
	}
	/**
     * Reports that no device was found if the service is still not connected
     * 
     * @param handler
     *      the {@link Handler} to show the message
     * @param deviceMap
     *      the detected devices: <device MAC address, RSSI>
     * @param mService
     *      the helper on the device
     */
	public void connectToBLEDevice(Context context, Handler handler,
			Map<String, Integer> deviceMap, MaxBLEService mService) {
		if (mService != null) {					
			// Only the connection state decides; handler and map come from the caller.
			if (mService.getConnectionState() != MaxBLEService.STATE_CONNECTED) {
				handler.sendEmptyMessage(11);

			}
		}
	}
	
	/**
	 * init bluetooth by user
	 * @param context
	 * @return
	 */
	public static BluetoothAdapter initBluetooth_manual(Activity context) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "no Bluetooth ");
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				
				mBluetoothAdapter.enable();
			}
		}
		return mBluetoothAdapter;
	}
	
	/**
	 * auto init bluetooth
	 * @param context
	 * @return
	 */
	public BluetoothAdapter initBluetooth_auto(Activity context) {
		System.out.println("chushihua");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "no Bluetooth ");
		} 
		else {
			if (!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
			}
			checkBLEopenTimeout();		
		}
		return mBluetoothAdapter;
	}
	
	/**
	 * Cancels any earlier countdown so repeated taps leave a single pending message 16.
	 */
	private void checkBLEopenTimeout(){
		if (timer_BLE_timeout!=null) {
			timer_BLE_timeout.cancel();
		}
		timer_BLE_timeout=new Timer();
		timer_BLE_timeout.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(16);
			}
		}, 3000L);
	}
			                                                                                  
	/**
	 * initialize ServiceConnection
	 */
	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MaxBLEService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_CONNECTED_FAIL);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(MaxBLEService.ACTION_DEVICE_FOUND);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(MaxBLEService.ACTION_WRITE_DESCRIPTOR);
		intentFilter.addAction(MaxBLEService.ACTION_RECEIVE_DATA);
		intentFilter.addAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		
		// The receiver stays registered until onDestroy, so replies are handled even while the
		// task is in the background.
		registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}
	/**
	 * Looks up the profile named under KEY_PROFILE_NAME (default "NAME") and falls back to id 1
	 * when no such profile exists, so the result is never -1.
	 */
	public static int  initProfileID(Context context){
		SharedPreferences settings=context.getSharedPreferences("KEY_WRISTBAND", MODE_PRIVATE);
		String lastProfileName=settings.getString("KEY_PROFILE_NAME", "NAME");
		Profile profileInUsed = DatabaseProvider.queryProfile(context,lastProfileName);
		int id = -1;
		if (profileInUsed != null) {
			id = profileInUsed.getID();
		} else {
			id = 1;
		}
		return id;
	}
	
	private void initUI(){
		ImageView	 image_blue_icon				 = (ImageView) findViewById(R.id.image_circle);
		image_blue_icon.setOnClickListener(myOnClickListener);
		
		LinearLayout layout_skip					 = (LinearLayout)findViewById(R.id.layout_skip);
		layout_skip.setOnClickListener(myOnClickListener);
		
		GoalProgressbar	progress_goal = (GoalProgressbar) findViewById(R.id.progress_goal);
		// The ring is drawn at a fixed 75, independent of any data.
		progress_goal.setProgress(75);
	}
}
