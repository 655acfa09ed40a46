/*
 * Handles an alarm broadcast. It loads the reminder named by the id_reminder extra, shows a note
 * notification for type 0 or runs NotificationScheduler for type 1, then disables one-shot
 * reminders and re-arms the enabled ones.
 */
package com.LANDERA.vipnotes.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.LANDERA.vipnotes.AppCore;

import scheduler.NotificationScheduler;

public class AlarmReceiver extends BroadcastReceiver {
	
	Context context = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent == null) return;
			int id_reminder = intent.getIntExtra("id_reminder", 0);
			int reminderType = intent.getIntExtra("reminderType", 0);
			AppCore.initialize(context);
			AppCore.initTaskHelper(context);
			Reminder reminder = new Reminder(id_reminder);
			if (reminderType == 0) {
				NotificationHelper.showNoteNotification(reminder);
			} else
			if (reminderType == 1) {
				try {
					new NotificationScheduler().execute(context, reminder);
				} catch (Exception e) {
				}
			}
			if (reminder.repeatType.equals("once") || reminder.repeatType.equals("")) {
				reminder.enabled = false;
				reminder.updateEnabled(this.context);
			}

			// The fired alarm is cancelled before rescheduling, so the next alarm replaces it.
			reminder.cancelAlarm(this.context, reminder.reminderId);
			if (reminder.enabled) reminder.scheduleAlarm(this.context);
	}

}
