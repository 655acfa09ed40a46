package scheduler;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.LANDERA.vipnotes.AppCore;
import com.LANDERA.vipnotes.MyWorker;
import com.LANDERA.vipnotes.tasks.Reminder;

/**
 * Runs the scheduled backup of a type-1 reminder: the same backup job ActivityBackup starts, into
 * the reminder's folder (dataUri). The reminder id makes MyWorker report the result as a
 * notification.
 */
public class NotificationScheduler {

    public void execute(Context context, Reminder reminder) {
        String path = DocumentFile.fromTreeUri(context, reminder.dataUri).getUri().toString();
        MyWorker.enqueueBackup(context, "com.LANDERA.vipnotes.action.BACKUP", path, AppCore.getCurrentTimestamp(), reminder.reminderId);
    }
}
