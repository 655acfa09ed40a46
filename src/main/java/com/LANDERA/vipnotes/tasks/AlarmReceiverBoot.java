package com.LANDERA.vipnotes.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: after BOOT_COMPLETED every enabled reminder is armed again.
 * Reminder.enableBootReceiver turns this receiver on.
 */
public class AlarmReceiverBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// rescheduleAll initializes the app state first.
			Reminder.rescheduleAll(context);
		}
	}

}
