/*
 * Keeps one Bluetooth serial (RFCOMM) link to a wristband, hands itself to local clients through
 * LocalBinder, and forwards app commands and phone events to the band. connect stores the address
 * and starts clientThread, which opens the socket, marks the state connected, starts ReadThread
 * and broadcasts ACTION_GATT_CONNECTED, or broadcasts ACTION_GATT_CONNECTED_FAIL on an
 * IOException. The send_ and write_ methods take bytes from ParserHelper and write them to the
 * shared socket, so they need a connected socket first. ReadThread rebuilds bracketed text from
 * the input stream and broadcasts it as ACTION_RECEIVE_DATA, while disconnect and close take the
 * link down.
 */
package com.selmemex.max.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selmemex.max.helper.ParserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MaxBLEService extends Service {

	private String TAG = "EnergiBLEService";
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	/**
	 * The well-known Serial Port Profile UUID; clientThread asks the device for an RFCOMM socket
	 * on this service record.
	 */
	private final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	UUID uuid = UUID.fromString(SPP_UUID);
	private clientThread clientThread = null;
	private ReadThread readThread = null;
	private BluetoothSocket socket = null;
	/**
	 * Static, so it is shared by every instance; ReadThread sets it from the socket, and
	 * ReadThread.cancel clears it, which ends the read loop on its next pass.
	 */
	private static InputStream is = null;
	OutputStream os = null;
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	/**
	 * Set to STATE_CONNECTED only after socket.connect() returns in clientThread, and back to
	 * STATE_DISCONNECTED by shutdownClient or the null-socket branch; the reminder receiver
	 * forwards nothing unless it is STATE_CONNECTED.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	public final static String ACTION_GATT_CONNECTED = "com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_CONNECTED_FAIL = "com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL";
	public final static String ACTION_GATT_DISCONNECTED = "com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.selmemex.max.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_RECEIVE_DATA = "com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA";
	public final static String ACTION_READ_REMOVE_RSSI = "com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI";
	public final static String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";
	public final static String ACTION_DEVICE_FOUND = "com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND";
	public final static String ACTION_WRITE_DESCRIPTOR = "com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR";

	public final static String KEY_RECEIVE_DATA = "com.selmemex.max.le.UPADTEDATA";

	public String getDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	/**
	 * Returns the value just stored.
	 */
	public int setConnectionState(int connectionState) {
		this.mConnectionState = connectionState;
		return this.mConnectionState;
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// When all clients unbind, the output stream and socket are closed, so the link ends with
		// its last bound client.
		close();
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		public MaxBLEService getService() {
			return MaxBLEService.this;
		}
	}

	@Override
	public void onCreate() {
		initialize();
		// Phone-state and incoming-SMS broadcasts are heard for the whole life of the service;
		// onDestroy unregisters the same receiver.
		IntentFilter reminderFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		reminderFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		registerReceiver(reminderReceiver, reminderFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(reminderReceiver);
		super.onDestroy();
	}

	/**
	 * While the link is up, an incoming call or SMS goes to the band when its reminder is on in the
	 * remind-function screen.
	 */
	private final BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			if (mConnectionState != STATE_CONNECTED) {
				return;
			}
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
						&& mPrefs.getBoolean("KEY_CALL_REMINDER", false)) {
					// The caller's number, not a contact name, is passed as the name argument.
					write_call_reminder(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), 1);
				}
			} else if (mPrefs.getBoolean("KEY_SMS_REMINDER", false)) {
				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				if (messages != null && messages.length > 0) {
					// Only the first part's sender is used, so a message split into several parts
					// still gives one reminder.
					write_sms_reminder(messages[0].getOriginatingAddress());
				}
			}
		}
	};

	// 发送写设置命令
	public void send_setting_command(Context mContext) {
		byte[] command_setting_value = ParserHelper.getSettingValue(mContext);
		try {
			// Each send fetches the output stream from the current socket again and keeps it in
			// os, which close() later closes; an IOException is only printed, so the caller is not
			// told that the write failed.
			os = socket.getOutputStream();
			os.write(command_setting_value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send_activity_request_command(int currentPage) {
		byte[] command_activity_request_value = ParserHelper
				.getActivityRequestValue(currentPage);
		try {
			os = socket.getOutputStream();
			os.write(command_activity_request_value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mContext is not used here; only the sleep serial number shapes the request.
	 */
	public void send_sleep_request_command(Context mContext, int currentSleepSn) {
		byte[] command_sleep_request_value = ParserHelper
				.getSleepRequestValue(currentSleepSn);
		try {
			os = socket.getOutputStream();
			os.write(command_sleep_request_value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send_language_setting_command(Context mContext) {
		byte[] language_setting_request_value = ParserHelper
				.getLanguageRequestValue(mContext);
		try {
			os = socket.getOutputStream();
			os.write(language_setting_request_value);
			System.out.println("write laguage success");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void write_call_reminder(String name, int type) {
		byte[] call_reminder_request_value = ParserHelper
				.getCallValue(name, type);
		try {
			os = socket.getOutputStream();
			os.write(call_reminder_request_value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void write_sms_reminder(String msg) {
		byte[] sms_reminder_request_value = ParserHelper.getSMSValue(msg);
		try {
			os = socket.getOutputStream();
			os.write(sms_reminder_request_value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送广播
	 */
	private void broadcastUpdate(final String action, String key, String value) {
		// Each broadcast carries a single string extra under key; ReadThread sends its text under
		// KEY_RECEIVE_DATA.
		final Intent intent = new Intent(action);
		intent.putExtra(key, value);
		this.sendBroadcast(intent);

	}

	/**
	 * 初始化BluetoothAdapter
	 */
	public boolean initialize() {
		// Returns false only when the device has no Bluetooth adapter; an adapter already cached
		// is reused on later calls.
		boolean flag = true;
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			flag = false;
		}
		return flag;
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {

		if (mBluetoothAdapter == null || device == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Returning true means only that the connection thread started; the outcome arrives later
		// as ACTION_GATT_CONNECTED or ACTION_GATT_CONNECTED_FAIL.
		mBluetoothDeviceAddress = device.getAddress();
		// Each call starts a new thread and replaces the reference held here; shutdownClient
		// interrupts only the thread in this field.
		clientThread = new clientThread(device);
		clientThread.start();
		return true;
	}
	/**
	 * 断开连接
	 */
	public void disconnect() {
		// Teardown runs on its own thread, so this returns before the socket is closed and before
		// ACTION_GATT_DISCONNECTED is broadcast.
		shutdownClient();
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			// Reads up to 1024 bytes per call; each chunk is copied to an array of exact length
			// and decoded with the platform default charset.
			byte[] buffer = new byte[1024];
			int bytes;
			// head and tail persist across chunks, so a message may span several reads.
			String tail = null;
			String head = null;
			try {
				is = socket.getInputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Messages are text framed by '[' and ']'. A chunk holding both is broadcast at once.
			// Otherwise a chunk with '[' starts the head, a chunk with neither is added to it, and
			// one with ']' alone is the tail: the head and the tail joined are broadcast once they
			// hold both, and a tail ends the message either way. For example, "[12", ",3" then
			// "4]" gives "[12,34]".
			while (true) {
				try {
					// cancel() may drop the stream at any time: read from the one still held, or stop
					InputStream stream = is;
					if (stream == null) {
						break;
					}
					bytes = stream.read(buffer);
					if (bytes > 0) {
						byte[] buf_data = new byte[bytes];
						for (int i = 0; i < bytes; i++) {
							buf_data[i] = buffer[i];
						}
						String temp = new String(buf_data);
						if (temp.contains("[") && temp.contains("]")) {
							broadcastUpdate(ACTION_RECEIVE_DATA,
									KEY_RECEIVE_DATA, temp);
							Log.i("read", temp);
						} else {
							// 数据被分成多段时，拼接后再广播
							if (!temp.contains("]")) {
								// A chunk with '[' starts a new head and drops any unfinished
								// earlier head.
								head = (head == null || temp.contains("[")) ? temp : head + temp;
							} else if (!temp.contains("[")) {
								tail = temp;
							}
							// Concatenation turns a missing head or tail into "null", and head
							// chunks never hold ']' while tail chunks never hold '[', so the join
							// holds both brackets only when a head with '[' and a tail with ']'
							// were both seen.
							temp = head + tail;
							if (temp.contains("[") && temp.contains("]")) {
								broadcastUpdate(ACTION_RECEIVE_DATA,
										KEY_RECEIVE_DATA, temp);
							}
							// A tail ends the message whether or not it was broadcast, so a lone
							// "4]" arriving with no head is dropped.
							if (tail != null) {
								tail = null;
								head = null;
							}
						}
					}
				} catch (IOException e) {
					// A read fails once the socket is closed by shutdownClient or close; the
					// stream is then closed and the loop ends.
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}

		}

		/**
		 * Only drops the shared stream reference; a read already blocked keeps waiting until data
		 * or an error arrives, and the loop stops on its next pass.
		 */
		public void cancel() {
			try {
				if (is != null) {
					is = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs one connection attempt off the caller's thread, because socket.connect() blocks until
	 * the link is made or fails.
	 */
	private class clientThread extends Thread {

		private BluetoothDevice device = null;

		public clientThread(BluetoothDevice d) {
			device = d;
		}

		public void run() {
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return;
			} else {
				Log.i(TAG, "address in clientThread" + device.getAddress());
				try {
					// the field holds this attempt's socket, or none while it cannot be made
					socket = null;
					socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
					if (socket != null) {
						System.out.println("connecting...");
						// Blocks until the band accepts or an IOException is thrown; the state,
						// the reader and the broadcast are set up only after it returns.
						socket.connect();
						setConnectionState(STATE_CONNECTED);
						Log.d("connect", "connect succesed");
						readThread = new ReadThread();
						readThread.start();
						Intent intent = new Intent();
						intent.setAction(ACTION_GATT_CONNECTED);
						// The device goes with the broadcast so receivers can tell which band
						// connected.
						intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
						MaxBLEService.this.sendBroadcast(intent);
					} else {
						System.out.println("connect fail");
						Intent intent = new Intent();
						intent.setAction(ACTION_GATT_CONNECTED_FAIL);
						MaxBLEService.this.sendBroadcast(intent);
						socket.close();
						clientThread.interrupt();
						setConnectionState(STATE_DISCONNECTED);
					}
				} catch (IOException e) {
					try {
						Log.w(TAG, "e1 " + e.toString());
						// The socket is closed only if it was created; the failure broadcast comes
						// after the close and is skipped if the close itself throws.
						if (socket != null) {
							socket.close();
						}
						Intent intent = new Intent();
						intent.setAction(ACTION_GATT_CONNECTED_FAIL);
						MaxBLEService.this.sendBroadcast(intent);
					} catch (IOException e1) {
						Log.w(TAG, "e1 " + e1.toString());
						e1.printStackTrace();
						Log.e("close", "close fail", e);
					}
					Log.e("connect", "connect fail", e);
					return;
				}
			}
		}
	}

	private void shutdownClient() {
		new Thread() {
			public void run() {
				// The reader's stream is dropped and the connect thread interrupted before the
				// socket closes; closing the socket then makes a blocked read fail, which ends the
				// reader.
				if (readThread != null) {
					readThread.cancel();
					readThread.interrupt();
				}
				if (clientThread != null) {
					clientThread.interrupt();
					clientThread = null;
				}
				if (socket != null) {
					try {
						socket.close();
						// The state turns STATE_DISCONNECTED only when a socket existed and closed
						// without error, yet ACTION_GATT_DISCONNECTED is broadcast even when there
						// was no socket or closing failed.
						setConnectionState(STATE_DISCONNECTED);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						Log.w(TAG, e.toString());
					}
				}
				Intent intent1 = new Intent();
				intent1.setAction(ACTION_GATT_DISCONNECTED);
				MaxBLEService.this.sendBroadcast(intent1);
			}
		}.start();
	}

	public void close() {
		// Unlike shutdownClient, this runs on the caller's thread, changes neither the connection
		// state nor the reader, sends no broadcast, and clears socket only when its close
		// succeeds.
		if (os != null) {
			try {
				os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动或停止扫描
	 */
	public void scan(final boolean enable) {
		if (mBluetoothAdapter != null) {
			if (enable) {
				// A scan already running is cancelled first, so enabling always begins a fresh
				// discovery.
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				mBluetoothAdapter.startDiscovery();
				Log.i(TAG, "start Discovery ");
			} else {
				System.out.println("start = " + enable);
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				Log.i(TAG, "cancle Discovery ");
			}
		} else {
			Log.i(TAG, "bluetoothadapter is null");
		}
	}

}
