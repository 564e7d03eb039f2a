package org.lorvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the repeating wake up alarm while the app is in the background. It holds a wake lock
 * for the native tick; the native side releases it through onReleaseWakelockCallback.
 */
public class mesWakeUpAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("MES","mesWakeUpAlarmReceiver onReceive()");

		// the process may have been restarted, then the adapter is built from the saved settings
		mesNativeAdapter adapter = mesNativeAdapter.createFromPreferences();
		// Acquired before the tick. The alarm only keeps the device awake until onReceive returns,
		// and the native work may run longer.
		adapter.acquireWakelock(context);
		adapter.onNativeBackgroundTick();
	}
}
