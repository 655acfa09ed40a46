/*
 * Lists Reminder tasks, each wrapped in a TaskEntry, as rows that show a name, a type, the next
 * trigger time, a task-specific panel and a state icon. The list stays sorted because
 * notifyDataSetChanged sorts it before every refresh, putting enabled tasks first and earlier
 * trigger times ahead of later ones. getView reuses recycled rows, resets each part of the row and
 * rebuilds the embedded panel from Reminder.createPanelView on every bind.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.LANDERA.vipnotes.tasks.Reminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TaskListAdapter extends BaseAdapter {

	Context context;
	ArrayList tasks = new ArrayList();
	
	public static class TaskEntry {
		Reminder task;
		
		TaskEntry(Reminder r) {
			task = r;
		}
	}
	
	// используется для связи адаптера с объектом представления (элементом, контейнером и т.д.)
	public TaskListAdapter(Context context, ArrayList tasks) {
		if (tasks!= null) this.tasks = tasks;
	    this.context = context;
	}

	// сортировка заданий по времени срабатывания и признаку активности
	public void sortTasks () {
		
		// Enabled tasks come before disabled ones, then trigger times ascend; e.g. enabled at 100,
		// disabled at 50 and enabled at 20 sort to 20, 100, 50.
		Comparator c = new Comparator() {
			public int compareTasks(TaskEntry n1, TaskEntry n2) {
				if ((n1==null)||(n2==null)||(n1.task==null)||(n2.task==null)) return -1;
				if (n1.task.enabled != n2.task.enabled) return n1.task.enabled ? -1 : 1;
				if (n1.task.triggerTime < n2.task.triggerTime) return -1;
				if (n1.task.triggerTime > n2.task.triggerTime) return 1;
				return 0;
			}
			public int compare(Object o1, Object o2) {
				return compareTasks((TaskEntry)o1, (TaskEntry)o2);
			}
		};

		// Sorts the shared list in place, so the positions used by getItem and getView follow the
		// new order.
		Collections.sort(tasks, c);

	}
	
	public int getCount() {
		return tasks.size();
	}

	// возвращиние идентификатора нужного элемента - его номера (позиции)

	public long getItemId(int position) {
		return position;
	}

	// возвращиние указателя на нужный элемент списка
	public Object getItem(int position) {
		return tasks.get(position);
	}
	
	// создание нового представления или конвертации старого
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Reminder rem;
		TaskEntry entry = (TaskEntry) tasks.get(position);

	    // создание представления контейнера
	    LayoutInflater inflater = LayoutInflater.from(context);
		
	    if (convertView == null) {	    
			convertView = inflater.inflate(R.layout.task_entry, parent, false);
		}

		TextView textView;
		
		// наименование задания
	    textView = (TextView) convertView.findViewById(R.id.taskName);
	    textView.setText(String.valueOf(entry.task.reminderName));

	    // An empty name hides this line, leaving the type and time.
	    if ("".equals(entry.task.reminderName)) {
	    	textView.setVisibility(View.GONE);
	    } else {
	    	textView.setVisibility(View.VISIBLE);
	    }
	    
	    String[] typesOfTask = context.getResources().getStringArray(R.array.task_type_list);

		// тип задания
		textView = (TextView) convertView.findViewById(R.id.title);
		// reminderType is used as an index into the task_type_list string array, so it must be
		// within that array's bounds.
		textView.setText(String.valueOf(typesOfTask[entry.task.reminderType]));
		
		// время напоминания
		textView = (TextView) convertView.findViewById(R.id.taskTime);
	    // Disabled tasks, and tasks without a positive trigger time, show "-" instead of a date.
	    if ((entry.task.triggerTime>0) && entry.task.enabled) {
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm E");
			textView.setText(df.format(entry.task.triggerTime));	    	
	    } else {
	    	textView.setText("-");
	    }
	    
		MyPanel inputDataPanel = (MyPanel) convertView.findViewById(R.id.inputData);
		// Cleared before adding, because a recycled row still holds the panel of the task it
		// showed before.
		inputDataPanel.removeAllViews();
		
		MyPanel taskRelatedInfo;

		// формируем подпанель задания, которая будет вставлена в представление списка
		rem = entry.task;

		taskRelatedInfo = rem.createPanelView(context, false);	    

		// When createPanelView returns null, the area stays empty.
		if (taskRelatedInfo != null) inputDataPanel.addView(taskRelatedInfo);
	    
	    // пиктограмма задния
		MyImage icon = (MyImage) convertView.findViewById(R.id.image);
		int rt = entry.task.reminderType;
		
		if (rt==0) {
			// Type 0 shows ic_clock when a note is linked and ic_clock_off when noteId is 0, type
			// 1 shows the reminder icon, and other types get a blank image.
			icon.setImageResource(entry.task.noteId != 0 ? R.drawable.ic_clock : R.drawable.ic_clock_off);
		} else if (rt==1) {
			icon.setImageResource(R.drawable.ic_reminder);
		} else {
		    icon.setImageResource(R.drawable.ic_blank);
		}

		icon.setImageTintList(null);

		// Enabled tasks use the foreground text color and disabled ones the saved_text_color
		// attribute.
		if (entry.task.enabled) {
			icon.setImageTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(context, R.attr.textForegroundColor)));
		} else {
			icon.setImageTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(context, R.attr.saved_text_color)));
		}

		return convertView;
	}

	public void notifyDataSetChanged() {
		// Sorting first keeps every refresh in enabled-then-time order without callers having to
		// sort.
		sortTasks();
		super.notifyDataSetChanged();
	}
}
