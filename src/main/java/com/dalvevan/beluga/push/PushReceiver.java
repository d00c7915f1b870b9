/*
 * On any broadcast it receives, restarts the push-notification display task; the intent's contents
 * are ignored.
 */
package com.dalvevan.beluga.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvevan.beluga.service.ShowPushNotificationTask;
import com.dalvevan.beluga.util.LogHelper;

public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = PushReceiver.class.getSimpleName();
	public static final String TAG_ACTION = "action";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogHelper.i(TAG, "onReceive.");
		try {
			ShowPushNotificationTask.restart(context);
		} catch (Exception e) {
			ShowPushNotificationTask.restart(context);
			e.printStackTrace();
		}
	}

}
