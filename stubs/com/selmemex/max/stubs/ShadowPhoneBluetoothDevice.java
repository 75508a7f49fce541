/*
 * Gets the socket from the real factory directly, then hands it to BandStandIn.link, which serves
 * or closes it.
 */
package com.selmemex.max.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the phone's RFCOMM link (host part, not app code): the socket that the app opens
 * to a device is handed to the band stand-in at that address, which plays the other end.
 */
@Implements(BluetoothDevice.class)
public class ShadowPhoneBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
		BandStandIn.link(realDevice.getAddress(), socket);
		return socket;
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
	}
}
