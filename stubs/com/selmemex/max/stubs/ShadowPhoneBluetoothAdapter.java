/*
 * enable() sets the state to turning on and posts the switch to on, with its broadcast, to the
 * main looper. startDiscovery() broadcasts one ACTION_FOUND for each band in range as soon as it
 * is called.
 */
package com.selmemex.max.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's Bluetooth radio (host part, not app code). As on a phone, enable()
 * switches the radio on a moment later and says so with ACTION_STATE_CHANGED, and a discovery
 * reports each band in range with ACTION_FOUND.
 */
@Implements(BluetoothAdapter.class)
public class ShadowPhoneBluetoothAdapter extends ShadowBluetoothAdapter {

	@Implementation
	protected boolean enable() {
		if (getState() != BluetoothAdapter.STATE_ON && getState() != BluetoothAdapter.STATE_TURNING_ON) {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setState(BluetoothAdapter.STATE_ON);
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
							.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
				}
			});
		}
		return true;
	}

	@Implementation
	protected boolean startDiscovery() {
		boolean started = super.startDiscovery();
		for (BandStandIn band : BandStandIn.inRange()) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.getAddress());
			shadowOf(device).setName(band.getName());
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		return started;
	}
}
