/*
 * Runs the settings screen that links the phone to the wristband over Bluetooth, pulls its stored
 * records, and opens the settings sub-screens. Turning the toggle on enables the adapter, scans,
 * and connects to a device whose name matches Global.DEVICE_NAME. The sync button then starts a
 * request chain: a settings command, activity records 0..sn, sleep records 0..sn, and a language
 * command, with each reply driving the next request. Replies arrive as broadcasts from the bound
 * MaxBLEService; timers post numbered messages to myHandler so that their UI work runs on the
 * handler's thread. onCreateView binds the service and registers the receiver, and onDestroyView
 * undoes both.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.settings.SettingsAboutUsFragment;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.main.settings.SettingsRemindFunctionFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.splash.MyAsyncTask;

import de.pearl.PX3763.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Many failure paths call button_bluetooth_switch.setChecked(false), which reaches
 * myOnCheckedChangeListener when the state changes, so unchecking the toggle is the shared way to
 * stop scanning and disconnect.
 */
public class SettingsFragment extends Fragment {

	private static String TAG = "SettingsFragment";

	private ToggleButton button_bluetooth_switch;

	/**
	 * Both dialogs are created on first use and reused after that; onDestroyView dismisses them.
	 */
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_sync;

	/**
	 * Delays: timer_stop_scan ends a scan after 6000 ms, timer_sync_timeout ends a sync after 5000
	 * ms, and timer_BLE_timeout gives up on Bluetooth turning on after 3000 ms. Each one is
	 * cancelled before it is replaced.
	 */
	private Timer timer_stop_scan;
	private Timer timer_sync_timeout;
	private Timer timer_BLE_timeout;

	private FragmentManager fMgr;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the bind
	 * started in onCreateView completes.
	 */
	private MaxBLEService mService = null;

	/**
	 * Read when a GATT connection succeeds and passed to MyAsyncTask when the synced records are
	 * saved.
	 */
	private int profileID = -1;

	/**
	 * True while the receiver is unregistered because the fragment is hidden, so onDestroyView
	 * does not unregister it a second time.
	 */
	private boolean isHidden = false;

	/**
	 * Maps device address to signal strength; beginScanDevice clears it at the start of each scan.
	 */
	private Map<String,Integer> deviceMap = new HashMap<String, Integer>();

	/**
	 * Collects the records parsed from every activity and sleep reply of a sync; message 14 hands
	 * the list to MyAsyncTask.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();

	/**
	 * sn is the last record index requested and currentSn is the index of the next request. With
	 * sn = 6, each record kind takes seven requests, numbered 0 to 6.
	 */
	private int sn = 6;
	private int currentSn = 0;

	int connectState = 0;
	/**
	 * Holds the phase of the sync (one of the SEND_* values); the ERROR@5 handling uses it to
	 * decide which request to send next.
	 */
	private int send_state = 0;
	private int SEND_DATETIME = 1;
	private int SEND_ACTIVITY = 2;
	private int SEND_SLEEP = 3;
	private int SEND_LANGUAGE = 4;

	/**
	 * True only while a sync started from this screen is running. It decides whether
	 * handleDataReceive advances the request chain or only logs the reply.
	 */
	private boolean isFragmentSetting = false;


	private BluetoothAdapter adapter = null;
	private BluetoothSocket socket = null;

	/**
	 * Address of the device that last reported GATT connected. It is compared with the bound
	 * address before a sync and saved as the bound address when the sync finishes.
	 */
	private String address = null;

	/**
	 * initUI must run first, because the service connection callback and the receiver both use
	 * button_bluetooth_switch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		initUI(view);
		initServiceConnection();
		initBroadcastReceiver();

		return view;
	}

	/**
	 * The receiver is registered only while the fragment is visible, and isHidden tracks which
	 * state it is in.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		Log.i(TAG, "hidden "+hidden);
		if (hidden){
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
			isHidden = true;
		}
		else if (!hidden){
			initBroadcastReceiver();
			isHidden = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Timers are cancelled first so that none posts to myHandler after the view is gone. The
	 * receiver is unregistered only when it is still registered, because Android throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isFragmentSetting =false;
		if (timer_stop_scan != null){
			timer_stop_scan.cancel();
		}
		if (timer_sync_timeout != null){
			timer_sync_timeout.cancel();
		}
		if (timer_BLE_timeout != null){
			timer_BLE_timeout.cancel();
		}
		if (mService!=null){
			mService.scan(false);
			mService.disconnect();
		}

		getActivity().unbindService(myServiceConnection);
		if (!isHidden){
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
		}

		if (adapter != null) {
			adapter.cancelDiscovery();
			adapter = null;
		}

		if (socket != null){
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	/**
	 * Timer tasks run on their own threads; they send these codes here so that toasts, dialogs and
	 * the toggle are touched on the handler's thread. 11 means the scan found nothing, 12 means no
	 * bound device, 14 means the sync finished, 15 means the sync timed out, and 16 means
	 * Bluetooth did not turn on in time.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 11:
				Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				break;
			case 12:
				Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_bounded_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				break;
			case 14:
				// The timeout is cancelled first so that message 15 cannot follow a successful
				// sync. After that the records are saved in the background and the connected
				// address is stored as the bound device.
				if (timer_sync_timeout != null) {
					timer_sync_timeout.cancel();
				}
				MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), historyHourList, profileID, dialog_sync);
				myAsyncTask.execute(null, null, null);
				if(address != null){
					boundDevice(getActivity(), address); //绑定设备
				}
				ParserHelper.setSteps(0);
				break;
			case 15:
				// currentSn is reset so that the next sync asks for record 0 again.
				DialogHelper.hideDialog(dialog_sync);
				Toast.makeText(getActivity(), getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
				mService.disconnect();
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				currentSn = 0;
				break;
			case 16:
				if (timer_BLE_timeout !=null){
					timer_BLE_timeout.cancel();
				}
				button_bluetooth_switch.setChecked(false);
				Toast.makeText(getActivity(), getString(R.string.please_open_bluetooth_in_your_phone), Toast.LENGTH_SHORT).show();
				break;						
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.layout_profile:
				actionClickProfile();
				break;
			case R.id.layout_goal:
				actionClickGoal();
				break;
			case R.id.layout_alarm:
				actionClickAlarm();
				break;
			case R.id.layout_remind_function:
				actionClickRemindFunction();
				break;
			case R.id.layout_about_us:
				actionClickAboutUs();
				break;
			case R.id.button_sync:
				beginSync_write_date_time(mService);
				break;
			}
		}
	};

	/**
	 * When checked: if Bluetooth is already on, scanning starts now; otherwise enabling is
	 * requested, and the scan starts later when the ACTION_STATE_CHANGED broadcast reports
	 * STATE_ON. When unchecked, this is where every failure path ends: scanning stops and the link
	 * closes.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked){
				adapter = initBluetooth_auto(getActivity());
				if (adapter == null){
					Toast.makeText(getActivity(), getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT).show();
				}else if (adapter.isEnabled()){
					// initBluetooth_auto has just armed the 3000 ms timer; Bluetooth is already
					// on, so the timer is cancelled here to stop message 16 from unchecking the
					// toggle.
					if (timer_BLE_timeout != null){
						timer_BLE_timeout.cancel();
					}
					System.out.println("begin scan");
					beginScanDevice();

				}else{

					// Enabling is asynchronous; if STATE_ON does not arrive within 3000 ms,
					// message 16 unchecks the toggle.
					adapter.enable();
				}
			}else{
				System.out.println("00000");
				mService.scan(false);
				mService.disconnect();
			}
		}
	};

	/**
	 * Returns the default adapter, or null when the phone has no Bluetooth. When an adapter exists
	 * it always arms the 3000 ms timer, so each caller must cancel that timer once Bluetooth is
	 * known to be on.
	 */
	public BluetoothAdapter initBluetooth_auto(Activity context){
		System.out.println("chushihua");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			Log.e(TAG, "no Bluetooth ");
		}else{
			if (!mBluetoothAdapter.isEnabled()){ 
				mBluetoothAdapter.enable();				
			}
			checkBLEopenTimeout();
		}
		return mBluetoothAdapter;
	}

	/**
	 * Cancelling first keeps only one pending check; the new one posts message 16 after 3000 ms.
	 */
	private void checkBLEopenTimeout() {
		if (timer_BLE_timeout !=null){
			timer_BLE_timeout.cancel();
		}
		timer_BLE_timeout = new Timer();
		timer_BLE_timeout.schedule(new TimerTask() {
			public void run() {
				myHandler.sendEmptyMessage(16);
			}
		}, 3000);
	}

	/**
	 * The connection state stored on the service is set here from the GATT broadcasts, and other
	 * code reads it back through getConnectionState.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();

			if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED)) {
				Log.i(TAG, "连接成功");

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null){
					address = device.getAddress();
				}
				profileID = BluetoothActivity.initProfileID(getActivity());
				mService.setConnectionState(MaxBLEService.STATE_CONNECTED);
				DialogHelper.hideDialog(dialog_connecting);
			} else if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED_FAIL)) {
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				Toast.makeText(getActivity(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals(MaxBLEService.ACTION_GATT_DISCONNECTED)) {
				System.out.println("ACTION_ACL_DISCONNECTED");
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				DialogHelper.hideDialog(dialog_sync);
				button_bluetooth_switch.setChecked(false);
				DatabaseProvider.deleteHistoryAfterNow(getActivity(), Calendar.getInstance());
				BluetoothActivity.sendHistoryDataChangeBroadcast(getActivity());
			}else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				Log.i(TAG, "findDevice ");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("device = " + device);
				if (device != null){ 
					String deviceName = device.getName();
					System.out.println("device name = " + deviceName);
					if (deviceName != null && deviceName.equalsIgnoreCase(Global.DEVICE_NAME)) {
						if (timer_stop_scan !=null){
							timer_stop_scan.cancel();
						}
						mService.scan(false);
						mService.connect(device, false);
					}
				}	
			} else if (action.equals(MaxBLEService.ACTION_RECEIVE_DATA)) {
				String value = intent.getStringExtra(MaxBLEService.KEY_RECEIVE_DATA);
				System.out.println("value =="+ value );
				handleDataReceive(value);
			}else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){

				Log.i(TAG, "bluetooth state change");
				// The default STATE_OFF means an intent without the extra is handled as Bluetooth
				// turning off.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if(state == BluetoothAdapter.STATE_ON){
					if (timer_BLE_timeout != null){
						timer_BLE_timeout.cancel();
					}
					Log.i(TAG, "bluetooth enable");
					// beginScanDevice does nothing when the device is already connected or the
					// service is not bound yet.
					beginScanDevice();
				}else if(state == BluetoothAdapter.STATE_OFF){
					Log.i(TAG, "bluetooth disable");
					button_bluetooth_switch.setChecked(false);
				}
			}
		}
	};

	/**
	 * Replies are bracketed strings, and their first three characters name the kind of reply.
	 * During a sync, the [A1 reply to the settings command starts the activity requests, and each
	 * later reply requests the next record.
	 */
	private void handleDataReceive(String value){
		System.out.println("value = " + value);
		if (isFragmentSetting){
			if (value != null){
				String str = value.substring(0, 3);
				System.out.println(str);

				// Nine characters is the length of an "[ERROR@n]" reply.
				if (value.length() == 9) {

					if (value.equalsIgnoreCase("[ERROR@0]")) {
						Log.i(TAG, "数据包没有收完整");
					} else if (value.equalsIgnoreCase("[ERROR@1]")) {
						Log.i(TAG, "包头不是规定的包头");
					} else if (value.equalsIgnoreCase("[ERROR@2]")) {
						Log.i(TAG, "设定的时间不是有效时间");
					} else if (value.equalsIgnoreCase("[ERROR@3]")) {
						Log.i(TAG, "设定的日期不是有效日期");
					} else if (value.equalsIgnoreCase("[ERROR@4]")) {
						Log.i(TAG, "请求的记录号不对");
					} else if (value.equalsIgnoreCase("[ERROR@5]")) {

						Log.i(TAG, "请求的第" + currentSn + "条记录不是有效记录");
						System.out.println("state == " +send_state);
						if (send_state == SEND_ACTIVITY) {			
							if (currentSn < sn){
								currentSn++;
								Log.i(TAG,"send sn:"+currentSn);
								mService.send_activity_request_command(currentSn);
								send_state = SEND_ACTIVITY;
							}else{
								currentSn =0;
								mService.send_sleep_request_command(getActivity(),currentSn);
								send_state = SEND_SLEEP;							
							}
						}else if (send_state == SEND_SLEEP){
							if (currentSn < sn){
								currentSn++;
								Log.i(TAG,"send sn:"+currentSn);
								mService.send_sleep_request_command(getActivity(),currentSn);
								send_state = SEND_SLEEP;
							}else{
								currentSn =0;
								mService.send_language_setting_command(getActivity());
								send_state = SEND_LANGUAGE;
								myHandler.sendEmptyMessage(14);
							}			
						}
					}

				} 	
				// These prefixes are checked even after an error reply has been handled.
				if (str.equalsIgnoreCase("[E1")) {
					Log.i(TAG, "receive call back");
				} else if (str.equalsIgnoreCase("[F1")) {
					Log.i(TAG, "receive sms back");
				} else if (str.equalsIgnoreCase("[A1")) {// setting	
					Log.i(TAG, "receive setting back");				
					// currentSn is 0 at this point, because every finished or timed-out chain
					// resets it.
					mService.send_activity_request_command(currentSn);
					send_state = SEND_ACTIVITY;
				} else if (str.equalsIgnoreCase("[B1")) {// receive activity back
					Log.i(TAG, "receive activity back");
					receiveData(value);
				} else if (str.equalsIgnoreCase("[C0")) {// receive sleep back
					Log.i(TAG, "receive sleep back");
					receiveData(value);
				}else if (str.equalsIgnoreCase("[D1")) {// language back	
					Log.i(TAG, "receive laguage back");
				}
			}
		}else{

			// Outside a sync, replies are only logged and no further requests are sent.
			if (value != null){
				String str = value.substring(0, 3);
				System.out.println(str);
				if (value.length() == 9) {
					if (value.equalsIgnoreCase("[ERROR@0]")) {
						Log.i(TAG, "数据包没有收完整");
					} else if (value.equalsIgnoreCase("[ERROR@1]")) {
						Log.i(TAG, "包头不是规定的包头");
					} else if (value.equalsIgnoreCase("[ERROR@2]")) {
						Log.i(TAG, "设定的时间不是有效时间");
					} else if (value.equalsIgnoreCase("[ERROR@3]")) {
						Log.i(TAG, "设定的日期不是有效日期");
					}
				}		
				if (str.equalsIgnoreCase("[E1")) {
					Log.i(TAG, "receive call back");
				} else if (str.equalsIgnoreCase("[F1")) {
					Log.i(TAG, "receive sms back");
				} else if (str.equalsIgnoreCase("[A1")) {// setting	
					Log.i(TAG, "receive setting back");
				}else if (str.equalsIgnoreCase("[D1")) {// language back	
					Log.i(TAG, "receive language back");
				}
			}
		}
	}

	/**
	 * Strips the brackets and routes the reply by its tag; for example, "[B1@...]" becomes
	 * "B1@..." and goes to the activity parser.
	 */
	private void receiveData(String strResult) {
		if(strResult.contains("[") && strResult.contains("]")){
			String s = strResult.replace("[", "").replace("]", "");
			if (s.contains("B1@")){
				receiveWriteActivity(s);
			}
			else if(s.contains("C01@"))
				receiveWriteSleep(s);
		}
	}

	/**
	 * Appends the parsed records even when this reply was empty. While currentSn < sn it asks for
	 * the next activity record. After record sn it switches to sleep record 0.
	 */
	private void receiveWriteActivity(String value) {

		List<HistoryHour> historyList = ParserHelper.parseActivity(getActivity(), value);

		if (historyList!= null){			
			historyHourList.addAll(historyList);
		}
		if(currentSn < sn){
			currentSn++;
			Log.i(TAG,"send sn:"+currentSn);
			mService.send_activity_request_command(currentSn);
		}else
		{
			currentSn =0;
			mService.send_sleep_request_command(getActivity(),currentSn);
			send_state = SEND_SLEEP;							
		}
	}
	/**
	 * A sleep reply must split into exactly 5 fields on "@"; otherwise it adds nothing, but the
	 * chain still moves on. After sleep record sn, the language command is sent and message 14
	 * finishes the sync.
	 */
	private void receiveWriteSleep(String value) {

		List<HistoryHour> historyList = null;
		String[] strResultArray = value.split("@");
		System.out.println("lengthaaaa = "+strResultArray.length );

		if (strResultArray.length == 5 ) {		
			historyList = ParserHelper.parseSleep(getActivity(), value);
		}

		if (historyList!= null ){
			historyHourList.addAll(historyList);
		}
		if(currentSn < sn){
			currentSn++;
			Log.i(TAG,"send sn:"+currentSn);
			mService.send_sleep_request_command(getActivity(),currentSn);
		}else{
			currentSn =0;
			mService.send_language_setting_command(getActivity());
			send_state = SEND_LANGUAGE;
			myHandler.sendEmptyMessage(14);
		}
	}

	/**
	 * The request chain needs a live GATT connection; without one, only a toast is shown.
	 */
	private void beginSync_write_date_time(MaxBLEService mService) {
		
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED){

			showSyncDialog();
			if (address != null){
				String addressBounded = getBoundDeviceAddress(getActivity());
				// a different band than the bound one: drop the old data
				if (addressBounded !=null && !address.equalsIgnoreCase(addressBounded)){
					deleteAllAppData(getActivity());
				}
			}
			// The settings command must go first, because its [A1 reply is what starts the record
			// requests.
			mService.send_setting_command(getActivity());
			send_state = SEND_DATETIME;
			// The timeout is armed only here, so the whole chain must reach message 14 within 5000
			// ms, or message 15 disconnects.
			checkIsBLESyncTimeout();
			isFragmentSetting = true;
		}else{
			Log.i(TAG, "not connected to your device");
			Toast.makeText(getActivity(),getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears every table and every value in the KEY_WRISTBAND preferences, including the bound
	 * address and device id. It then broadcasts so that screens showing history reload.
	 */
	public static void deleteAllAppData(Context context) {
		DatabaseProvider.deleteAllTable(context);

		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();

		Intent intent = new Intent("ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/**
	 * Scans only when the service is bound and not connected. It clears the previous results,
	 * shows the connecting dialog, and arms the 6000 ms stop timer.
	 */
	private void beginScanDevice() {
		if (mService != null && mService.getConnectionState() != MaxBLEService.STATE_CONNECTED){
			Log.i(getTag(), "no connected device, begin to scan");

			deviceMap.clear();
			mService.scan(true);
			showConnectingDialog();
			stopScanAndConnectToDevice();
		}
	}

	/**
	 * If no matching device has connected by the time the timer fires, connectToBLEDevice sends
	 * message 11, which hides the dialog and unchecks the toggle.
	 */
	private void stopScanAndConnectToDevice() {
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			public void run() {
				mService.scan(false);
				connectToBLEDevice(getActivity(), myHandler, deviceMap, mService);
			}
		}, 6000);
	}

	/**
	 * Records only names that start with Global.DEVICE_NAME, matching case exactly. A repeated
	 * address overwrites its earlier reading with the latest one.
	 */
	public static void findADevice(Map<String, Integer> deviceMap, BluetoothDevice device, int rssi) {
		String name = device != null ? device.getName() : null;
		String address = device != null ? device.getAddress() : null;

		if (device != null && name!=null && address!=null && name.startsWith(Global.DEVICE_NAME)){
			Log.i("find device", address +", "+rssi);
			deviceMap.put(address, rssi);
		}
	}



	/**
	 * Replaces any earlier pending check; after 5000 ms it posts message 15.
	 */
	private void checkIsBLESyncTimeout() {
		if (timer_sync_timeout != null){
			timer_sync_timeout.cancel();
		}
		timer_sync_timeout = new Timer();
		timer_sync_timeout.schedule(new TimerTask() {
			public void run() {
				myHandler.sendEmptyMessage(15);
			}
		}, 5000);
	}

	public void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap, MaxBLEService mService) {
		// still not connected after the scan window: report that no device was found
		if (mService != null && mService.getConnectionState() != MaxBLEService.STATE_CONNECTED){
			myHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Returns null when nothing is bound, after unBoundDevice, or after deleteAllAppData.
	 */
	public static String getBoundDeviceAddress(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		String address = mPrefs.getString("KEY_DEVICE_ADDRESS", null);
		return address;
	}

	public static String getDeviceId(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		String deviceId = mPrefs.getString("KEY_DEVICE_ID", null);
		return deviceId;
	}

	/**
	 * commit writes synchronously before returning.
	 */
	public static void boundDevice(Context context, String address) {
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ADDRESS", address);
		edit.commit();
	}

	public static void saveBoundDeviceId(Context context, String deviceId) {
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ID", deviceId);
		edit.commit();
	}

	/**
	 * Storing null through SharedPreferences.Editor.putString removes the key, so
	 * getBoundDeviceAddress then returns null.
	 */
	public static void unBoundDevice(Context context) {
		boundDevice(context, null);
	}

	/**
	 * Picks the address with the largest signal value. For example, {A: -70, B: -55} gives B. The
	 * -9999 starting floor lets any real reading win, an empty map gives null, and on a tie the
	 * first address iterated is kept.
	 */
	public static String getNearestDeviceAddress(Map<String, Integer> deviceMap) {
		if (deviceMap!=null){

			Set<String> keySet = deviceMap.keySet();
			int rssiMax = -9999;
			String s = null;
			for (String address : keySet) {
				Integer rssiValue = deviceMap.get(address);
				if (rssiValue!=null && rssiValue>rssiMax){
					rssiMax = rssiValue;
					s = address;
				}
			}
			Log.i(TAG, "nearest address: "+s);
			return s;
		}else{
			return null;
		}
	}

	/**
	 * Pressing back unchecks the toggle, which stops the scan through the toggle listener.
	 * Returning false leaves the key to the dialog's default handling.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null){
			dialog_connecting = DialogHelper.showProgressDialog(getActivity(), getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK){
						if (mService != null){
							button_bluetooth_switch.setChecked(false);
							Toast.makeText(getActivity(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
						}
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		}else{
			dialog_connecting.show();
		}
	}

	/**
	 * Pressing back unchecks the toggle, which disconnects through the toggle listener and so ends
	 * the sync.
	 */
	private void showSyncDialog() {
		if (dialog_sync == null){
			dialog_sync = DialogHelper.showProgressDialog(getActivity(), getString(R.string.synchronizing));
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK){
						button_bluetooth_switch.setChecked(false);
						Toast.makeText(getActivity(), getString(R.string.stop_synchronizing), Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		}else{
			dialog_sync.show();
		}
	}

	/**
	 * Also caches fMgr on first use; the actionClick methods rely on this call running before they
	 * use fMgr.
	 */
	private void hideSettingFragment(){
		if (fMgr==null){
			fMgr = getActivity().getSupportFragmentManager();
		}
		SettingsFragment fragment_settings = (SettingsFragment)fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings!=null){
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.hide(fragment_settings);
			ft.commit();
		}
	}

	/**
	 * isFragmentSetting is cleared so that replies arriving after leaving the screen do not
	 * continue the request chain.
	 */
	private void actionClickProfile(){
		hideSettingFragment();

		Fragment fragment_profile = new SettingsProfileFragment();
		MainActivity.addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");

		isFragmentSetting = false;
	}

	private void actionClickGoal(){
		hideSettingFragment();

		Fragment fragment_goal = new SettingsGoalFragment();
		MainActivity.addFragment(fMgr, fragment_goal, "FRAGMENT_SETTINGS_GOAL");

		isFragmentSetting = false;
	}

	private void actionClickAlarm(){
		hideSettingFragment();

		Fragment fragment_alarm = new SettingsAlarmFragment();
		MainActivity.addFragment(fMgr, fragment_alarm, "FRAGMENT_SETTINGS_ALARM");

		isFragmentSetting = false;
	}

	private void actionClickAboutUs(){
		hideSettingFragment();
		Fragment fragment_about_us = new SettingsAboutUsFragment();
		MainActivity.addFragment(fMgr, fragment_about_us, "FRAGMENT_SETTINGS_ABOUT_US");

		isFragmentSetting = false;
	}

	private void actionClickRemindFunction(){
		hideSettingFragment();
		Fragment fragment_remind_function = new SettingsRemindFunctionFragment();
		MainActivity.addFragment(fMgr, fragment_remind_function, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
	}

	/**
	 * Sub-screens call this to come back. It removes the sub-screen, then shows the existing
	 * settings fragment by its tag, or adds a new one when none is found.
	 */
	public static void actionBack(FragmentActivity activity, Fragment fragment_remove){
		FragmentManager fMgr = activity.getSupportFragmentManager();
		MainActivity.removeFragment(fMgr, fragment_remove);
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings!=null){
			MainActivity.showFragment(fMgr, fragment_settings);
		}else{
			Fragment fragment_settings1 = new SettingsFragment();
			MainActivity.addFragment(fMgr, fragment_settings1, "FRAGMENT_SETTINGS");
		}
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if it is not running. mService arrives later in
	 * onServiceConnected.
	 */
	private void initServiceConnection(){
		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		getActivity().bindService(bindIntent, myServiceConnection, Activity.BIND_AUTO_CREATE);
	}

	/**
	 * The filter includes service and platform actions that onReceive does not handle; those
	 * broadcasts are ignored.
	 */
	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MaxBLEService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_CONNECTED_FAIL);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(MaxBLEService.ACTION_DEVICE_FOUND);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(MaxBLEService.ACTION_WRITE_DESCRIPTOR);
		intentFilter.addAction(MaxBLEService.ACTION_RECEIVE_DATA);

		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

		getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}

	private ServiceConnection myServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
			Log.i(TAG, "connect state :"+mService.getConnectionState());
			if (mService.getConnectionState() == MaxBLEService.STATE_CONNECTED){
				button_bluetooth_switch.setChecked(true);
			}else{
				button_bluetooth_switch.setChecked(false);
			}
		}
	};



	/**
	 * isFragmentSetting starts false for every new view, so replies only drive a sync after the
	 * sync button is pressed.
	 */
	private void initUI(View view) {

		isFragmentSetting = false;
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		ImageView image_lost_mode = (ImageView) view.findViewById(R.id.image_lost_mode);
		image_lost_mode.setOnClickListener(myOnClickListener);

		View view_profile = view.findViewById(R.id.layout_profile);
		view_profile.setOnClickListener(myOnClickListener);

		View view_goal = view.findViewById(R.id.layout_goal);
		view_goal.setOnClickListener(myOnClickListener);

		View view_alarm = view.findViewById(R.id.layout_alarm);
		view_alarm.setOnClickListener(myOnClickListener);

		View view_remind_function = view.findViewById(R.id.layout_remind_function);
		view_remind_function.setOnClickListener(myOnClickListener);

		View view_reminder = view.findViewById(R.id.layout_reminder);
		view_reminder.setOnClickListener(myOnClickListener);

		View view_about_us = view.findViewById(R.id.layout_about_us);
		view_about_us.setOnClickListener(myOnClickListener);

		button_bluetooth_switch = (ToggleButton) view.findViewById(R.id.button_bluetooth_switch);
		button_bluetooth_switch.setOnCheckedChangeListener(myOnCheckedChangeListener);

		Button button_sync = (Button) view.findViewById(R.id.button_sync);
		button_sync.setOnClickListener(myOnClickListener);
	}
}
