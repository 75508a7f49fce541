/*
 * A broadcast reaches onReceive only while its receiver, compared by identity, is still registered
 * with the application.
 */
package com.selmemex.max.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's broadcast delivery (host part, not app code): as on a phone, a broadcast
 * still on its way to a receiver that has been unregistered meanwhile is dropped, not delivered.
 */
@Implements(BroadcastReceiver.class)
public class ShadowPhoneBroadcastReceiver extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver realReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() == realReceiver) {
				super.onReceive(context, intent, abort);
				return;
			}
		}
	}
}
