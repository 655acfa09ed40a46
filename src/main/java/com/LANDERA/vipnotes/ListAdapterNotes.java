/*
 * Binds a list of MyListItem notes to RecyclerView rows and tracks which rows the user has marked.
 * onCreateViewHolder picks one of three layouts from listType, MyViewHolder looks up whatever
 * views that layout has, and onBindViewHolder fills them from the item, skipping absent views and
 * hiding optional fields according to the show* flags. Taps go to the registered listeners, or to
 * toggleSelection while selectionMode or dragMode is on. Selection is stored twice: as keys in
 * selectedItemsIds and as each item's selected flag. The selection setters update both stores.
 */
package com.LANDERA.vipnotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.LANDERA.vipnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.List;

class ListAdapterNotes extends RecyclerView.h_2<ListAdapterNotes.MyViewHolder> {

	RecyclerView listView;

	Context context = null;
	public List<MyListItem> listItems;
	/**
	 * Holds only true entries, because setSelected and setSelectedQuick delete a key instead of
	 * storing false, so size() equals the number of marked rows.
	 */
	SparseBooleanArray selectedItemsIds;
	/**
	 * While either flag is true, taps on a row or its menu toggle selection instead of reaching
	 * the click listeners; selectionMode also swaps the menu icon for a checkbox.
	 */
	Boolean selectionMode = false, dragMode = false;
	boolean rightPanelClickEnabled = true;
	boolean menuEnabled = true;
	/**
	 * Read in onCreateViewHolder to choose the layout and in onBindViewHolder to shrink the menu
	 * button; 0 and 1 have their own layouts and every other value shares the tile layout.
	 */
	int listType = 0;
	boolean
			showData = false,
			showDataEnc = false,
			showLabels = true,
			showNoteSize = false,
			showCounters = true,
			showNum = false
			;


	//listener
	private OnButtonSelectionClickListener mOnButtonSelectionClickListener;
	private OnEntryClickListener mOnEntryClickListener;
	private OnEntryLongClickListener mOnEntryLongClickListener;
	private OnEntryRightClickListener mOnEntryRightClickListener;

	public interface OnEntryClickListener {
		void onEntryClick(View view, int pos);
	}

	public interface OnEntryLongClickListener {
		void onEntryLongClick(View view, int pos);
	}


	public interface OnEntryRightClickListener {
		void onEntryRightClick(View view, int pos);
	}

	public interface OnButtonSelectionClickListener {
		void onButtonSelectionClick(View view, int pos);
	}

	ListAdapterNotes(Context ctx, List<MyListItem> listitems) {
		this.context = ctx;
		this.listItems = listitems;
		selectedItemsIds = new SparseBooleanArray();
	}

	@Override
	public int getItemCount() {
		return listItems.size();
	}


	//списочный ListItem
	static class MyListItem {
		/**
		 * index is the key handed to toggleSelection when a row is tapped in selection or drag
		 * mode, and id is what getSelectedValuesAsText reports.
		 */
		int id = 0, index = 0, noteCountChild, noteSortNum, noteIcon, noteEnc;
		int noteType;
		long noteSize , noteDateModified;
		int noteIdParent=0, ver_enc=0, ver_tag=0, noteTheme;
		/**
		 * selected mirrors the entry in selectedItemsIds and drives both the darker tint and the
		 * checked checkbox.
		 */
		boolean noteFullIcon, selected = false;
		int backcolor=0;
		String noteName, noteLabels,notePath, noteData;

		//конструктор
		MyListItem(int id, String name) {
			this.id = id;
			noteName = name;
		}
	}


	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		listView = recyclerView;
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int pos) {


		Resources res = context.getResources();

		//заносим загруженные записи из списка listItems
		MyListItem li = listItems.get(pos);


		//подложка
		if (holder.cardView != null) {
			int backColor = li.backcolor;
			try {
				// A backcolor of 0 means no custom color, so the color r_2.e gives for
				// R.attr.colorBodyLight is used instead.
				holder.cardView.setBackgroundColor(backColor==0?
				 r_2.e(context, R.attr.colorBodyLight):backColor);
			} catch (Exception e) {
			}


			if (li.selected){
				try {
					// A translucent black with alpha 0x30 is drawn over the background in SRC_ATOP
					// mode, so only the card's painted area darkens to show it is selected.
					holder.cardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#30000000")));
				} catch (Exception e) {
				}

				try {
					holder.cardView.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
				} catch (Exception e) {
				}
			} else {

				try {
					// Holders are recycled, so the tint must be removed explicitly or a row bound
					// after a selected one would stay dark.
					holder.cardView.setBackgroundTintList(null);
				} catch (Exception e) {
				}
			}

		}


		//иконка
		if (holder.noteIcon != null) {
			a_2.p0(context,holder.noteIcon,li.noteType,li.noteIcon,li.noteFullIcon);

			//icon size
			ViewGroup.LayoutParams layoutParams = holder.noteIcon.getLayoutParams();
			// Width and height use the same dimension times a_2.B, so the icon stays square.
			int iconSizeNote = Math.round(res.getDimension(R.dimen.icon_size) * a_2.B);
			int iconSizeNoteHeight = Math.round(res.getDimension(R.dimen.icon_size) * a_2.B);

			layoutParams.width = iconSizeNote;
			layoutParams.height = iconSizeNoteHeight;


			// Items with noteType -1 get no padding; all others get a left inset of a_2.w0(4).
			if (li.noteType != -1) {
				holder.noteIcon.setPadding(a_2.w0(4), a_2.w0(0), a_2.w0(0), a_2.w0(0));
			} else {
				holder.noteIcon.setPadding(0, 0, 0, 0);
			}

		}

		//поле Название
		if (holder.noteName != null) {
			String noteChildCountS="";
			// The child count is appended only when counters are on and the count is positive,
			// e.g. 3 children give " (3)".
			if (showCounters && li.noteCountChild > 0) {
				noteChildCountS = " (" + String.valueOf(li.noteCountChild) + ")";
			}



			//если надо, добавляем порядковый номер
			String noteNum="";
			// The sort-number prefix appears only when showNum is on and noteSortNum is positive,
			// e.g. 5 gives "5) ".
			if (!showNum || li.noteSortNum <= 0) {
				noteNum="";
			} else {
				noteNum=String.valueOf(li.noteSortNum)+ ") ";
			}

			Spannable noteNameS= g1.d_2.d(li.noteName, noteChildCountS,li.ver_tag);


			//счётчик дочерних записей выводим верхним индексом уменьшенного размера
			if (!noteChildCountS.equals("")) {

				int start = -1;
				int end = -1;
				// If the computed span falls outside the text, the exception is dropped and the
				// name is shown without the superscript.
				try {
					// The counter starts where the delimiter occurs in the name, or at the end of
					// the name when the delimiter is empty or absent; for the name "Note" with no
					// delimiter, start is 4 and end is 4 plus the 4 characters of " (3)", so
					// characters 4 to 8 are raised and shrunk to 60 percent.
					String delim = j_2.o0("DelimSubItemFieldPart", li.ver_tag);
					start = li.noteName.indexOf(delim);
					if (start < 0 || "".equals(delim))
						start = li.noteName.length();

					end = start + noteChildCountS.length();

					if (start < 0) start = 0;

					if (end > 0) {
						noteNameS.setSpan(new SuperscriptSpan(), start, end
								, g1.d_2.d);
						noteNameS.setSpan(new RelativeSizeSpan(0.60f), start, end,
								g1.d_2.d);
					}
				} catch (Exception e) {
				}
			}




			// A positive NoteNameRows setting caps the name at that many lines ending in an
			// ellipsis; zero or less removes the cap.
			int rows = a_2.c.g("NoteNameRows");


			if (rows > 0) {

				holder.noteName.setMaxLines(rows);
				holder.noteName.setEllipsize(TextUtils.TruncateAt.END);
			} else {

				holder.noteName.setMaxLines(Integer.MAX_VALUE);
			}

			if (!showNum || li.noteSortNum<=0 || noteNum.equals("")) {
				holder.noteName.setText(noteNameS);
			} else {
				holder.noteName.setText(TextUtils.concat(noteNum,noteNameS));
			}

			holder.noteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					res.getDimension(R.dimen.text_size_notename) * a_2.B);
		}


		//текст заметки
		if (holder.noteData != null
				&& ((showData && li.noteEnc==0)
				|| (showDataEnc && li.noteEnc==1 && a_2.R.n))
		) {
			// Reached for plain notes when showData is set, or for encrypted notes (noteEnc 1)
			// when showDataEnc is set and a_2.R.n is true; every other case hides the field.
			holder.noteData.setVisibility(View.VISIBLE);

			// A new j_2 is built from the note id on every bind, and its N(x) text is shown unless
			// it is empty or equal to a_2.y.
			j_2 so = new j_2(context, li.id);

			Spannable sp = so.N(so.x);

			if (sp.length() > 0&&!a_2.y.equals(sp.toString())) {

				holder.noteData.setText(sp);
				holder.noteData.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						res.getDimension(R.dimen.text_size_notetext) * a_2.B);
			} else {
				holder.noteData.setVisibility(View.GONE);
			}

		} else {
			holder.noteData.setVisibility(View.GONE);
		}


		//Метки
		if (holder.noteLabels != null && !"".equals(li.noteLabels) && showLabels) {
			holder.noteLabels.setVisibility(View.VISIBLE);
			holder.noteLabels.setText(li.noteLabels);

			holder.noteLabels.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					res.getDimension(R.dimen.text_size_notelabels) * a_2.B);

		} else {
			holder.noteLabels.setVisibility(View.GONE);
		}


		//Путь
		if (a_2.z) {
			String notePath = li.notePath;
			// A path consisting of a single backslash is hidden just like a null or empty one, and
			// no path shows at all unless a_2.z is set.
			if (notePath != null && notePath.length() > 0 && !"\\".equals(notePath)) {
				holder.notePath.setVisibility(View.VISIBLE);
				holder.notePath.setText(notePath);

				holder.notePath.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						res.getDimension(R.dimen.text_size_notepath) * a_2.B);

			} else {
				holder.notePath.setVisibility(View.GONE);
			}
		} else {
			holder.notePath.setVisibility(View.GONE);
		}


		//Размер
		if (holder.noteSize != null) {
			// Shown only for a positive noteSize with showNoteSize on; the text comes from a_2.t.
			if (showNoteSize&&li.noteSize>0) {

				holder.noteSize.setVisibility(View.VISIBLE);
				holder.noteSize.setText(a_2.t(li.noteSize));
				holder.noteSize.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						res.getDimension(R.dimen.text_size_notesize) * a_2.B);

			} else {

				holder.noteSize.setVisibility(View.GONE);
			}
		}

		//Дата
		if (holder.noteDateModified != null) {
			// Formats the millisecond timestamp as two-digit day, two-digit month and four-digit
			// year separated by dots, in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			holder.noteDateModified.setText(sdf.format(li.noteDateModified));
			holder.noteDateModified.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					res.getDimension(R.dimen.text_size_notedate) * a_2.B);

		}


		//иконка признака зашифрованности
		if (li.noteEnc == 1) {
			if (a_2.R.n) {
				holder.noteEnc.setImageResource(R.drawable.unlocked);
			} else {
				holder.noteEnc.setImageResource(R.drawable.locked);
			}

			//icon size
			ViewGroup.LayoutParams layoutParams = holder.noteEnc.getLayoutParams();
			int iconSize = Math.round(res.getDimension(R.dimen.icon_size_lock) * a_2.B);
			int iconSizeH = Math.round(res.getDimension(R.dimen.icon_size_lock) * a_2.B);

			layoutParams.width = iconSize;
			layoutParams.height = iconSizeH;


		} else {
			// Resource 0 clears the image, needed because a recycled holder may still show the
			// lock of an encrypted note.
			holder.noteEnc.setImageResource(0);
		}

		//кнопка меню
		if (holder.noteButtonMenu != null && menuEnabled) {
			holder.noteButtonMenu.setVisibility(View.VISIBLE);

			//icon size
			ViewGroup.LayoutParams layoutParams = holder.noteButtonMenu.getLayoutParams();
			int iconSizeMenu = Math.round(res.getDimension(R.dimen.icon_size_menu) * a_2.B);
			int iconSizeMenuH = Math.round(res.getDimension(R.dimen.icon_size_menu) * a_2.B);
			layoutParams.width = iconSizeMenu;
			layoutParams.height = iconSizeMenuH;

			//для listType <= 1 или >= 5 делаем размеры меньше
			if (listType <= 1 || listType >= 5) {
				layoutParams.width = Math.round(layoutParams.width * (float) 0.8);
				layoutParams.height = Math.round(layoutParams.height * (float) 0.8);
			}

			if (selectionMode == true) {
				if (li.selected) {
					holder.noteButtonMenu.setImageResource(R.drawable.checkbox_vector_checked);
				} else {
					holder.noteButtonMenu.setImageResource(R.drawable.checkbox_vector_unchecked);
				}
			} else {
				holder.noteButtonMenu.setImageResource(R.drawable.more_list_vector);
			}


		} else {
			holder.noteButtonMenu.setVisibility(View.GONE);
		}


		// When the layout has a right panel, the whole panel takes the menu tap and the button
		// gets no listener here; without a panel the button itself is the target. Listeners are
		// set on every bind because they capture this row's pos and item.
		if (rightPanelClickEnabled && holder.noteButtonMenu != null
				&& holder.panelRight != null) {
			holder.panelRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//кликаем по кнопке меню
					if (!selectionMode && !dragMode) {
						if (mOnEntryRightClickListener != null) {
							mOnEntryRightClickListener.onEntryRightClick(v, pos);
						}
					} else { //либо ставим чекбоксы

						// Selection is keyed by li.index, not by the adapter position pos, and
						// setSelected uses the same value to index listItems.
						toggleSelection(li.index);
					}
				}
			});
		} else if (rightPanelClickEnabled && holder.noteButtonMenu != null) {

			holder.noteButtonMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//кликаем по кнопке меню
					if (!selectionMode && !dragMode) {
						if (mOnEntryRightClickListener != null) {
							mOnEntryRightClickListener.onEntryRightClick(v, pos);
						}
					} else { //либо ставим чекбоксы

						toggleSelection(li.index);
					}
				}
			});
		}


		if (holder.cardView != null) {
			//Обработка нажатий на записи
			holder.cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// In normal mode a tap opens the entry through the click listener; in
					// selection or drag mode it toggles the row's mark.
					if (!selectionMode && !dragMode) {
						if (mOnEntryClickListener != null) {
							mOnEntryClickListener.onEntryClick(v, pos);

						}
					} else {
						toggleSelection(li.index);
					}
				}

			});

			holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mOnEntryLongClickListener != null) {
						mOnEntryLongClickListener.onEntryLongClick(v, pos);
					}

					// Returning false leaves the long press unconsumed, so the card's click
					// handler can still fire when the finger lifts.
					return false;
				}
			});
		}

	}


	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		int layoutType;
		// viewType is ignored and the layout depends only on listType at creation time, so holders
		// created before listType changes keep their old layout.
		if (listType == 0) {
			layoutType = R.layout.list_item_note;
		} else if (listType == 1) {
			layoutType = R.layout.list_item_note_tile1;
		} else {
			layoutType = R.layout.list_item_note_tile;
		}


		@SuppressLint("ResourceType") View v = LayoutInflater.from(parent.getContext()).inflate(layoutType, parent, false);

		MyViewHolder vh = new MyViewHolder(v);
		return vh;
	}


	public class MyViewHolder extends RecyclerView.e0_2 {

		CardView cardView;

		MyPanel panelRight,
						 panelBig;
		ImageView noteIcon,
							noteEnc,//признак зашифрованности
							noteButtonMenu;//кнопка меню

		TextView noteName;


		TextView noteData//Содержимое заметки (текст)
						,noteSize//размер
						,noteChildCount//
						,noteLabels//список Меток
						,notePath//Путь
						,noteDateModified;//дата последнего изменения




		MyViewHolder(View itemView) {
			super(itemView);

			// findViewById returns null for ids the chosen layout lacks, which is why
			// onBindViewHolder checks most views for null.
			cardView = (CardView) itemView.findViewById(R.id.cardView);

			noteChildCount = (TextView) itemView.findViewById(R.id.noteChildCount);
			noteIcon = (ImageView) itemView.findViewById(R.id.noteIcon);
			noteName = (TextView) itemView.findViewById(R.id.noteName);

			noteData = (TextView) itemView.findViewById(R.id.noteData);
			noteLabels = (TextView) itemView.findViewById(R.id.noteLabels);
			notePath = (TextView) itemView.findViewById(R.id.notePath);
			noteDateModified = (TextView) itemView.findViewById(R.id.noteDateModified);
			noteEnc = (ImageView) itemView.findViewById(R.id.noteEnc);
			noteButtonMenu = (ImageView) itemView.findViewById(R.id.noteButtonMenu);

			panelRight = (MyPanel) itemView.findViewById(R.id.panelMenu);
			panelBig = (MyPanel) itemView.findViewById(R.id.panelBig);

			noteSize = (TextView) itemView.findViewById(R.id.noteSize);


		}


	}


	public void setOnButtonSelectionClickListener(
					OnButtonSelectionClickListener onButtonClickListener) {
		this.mOnButtonSelectionClickListener = onButtonClickListener;
	}

	public void setOnEntryClickListener(
					OnEntryClickListener onActivateClickListener) {
		this.mOnEntryClickListener = onActivateClickListener;
	}


	public void setOnEntryLongClickListener(
					OnEntryLongClickListener onEntryLongClickListener) {
		this.mOnEntryLongClickListener = onEntryLongClickListener;
	}


	public void setOnEntryRightClickListener(
					OnEntryRightClickListener onEntryRightClickListener) {
		this.mOnEntryRightClickListener = onEntryRightClickListener;
	}

	/**
	 * Resets both selection stores and leaves selection mode, then redraws every row so tints and
	 * checkboxes clear.
	 */
	public void clearSelection() {

		selectedItemsIds = new SparseBooleanArray();
		for (int i=0; i < listItems.size(); i++)
			listItems.get(i).selected=false;
		selectionMode = false;

		notifyDataSetChanged();
	}


	//возвращает true или false для указаной позиции
	public boolean getSelected(int position) {
		// SparseBooleanArray.get returns false for positions never marked.
		return selectedItemsIds.get(position);
	}


	//возвращает запись определенную position
	public MyListItem getItem(int position) {
		return listItems.get(position);
	}

	//возвращает общее количество выбранных чекбоксов
	public int getSelectedCount() {
		return selectedItemsIds.size();
	}

	//возвращает список выбранных записей
	public SparseBooleanArray getSelectedIds() {
		return selectedItemsIds;
	}


	//возвращает id выбранных записей через запятую
	public String getSelectedValuesAsText() {
		String s = "";
		// Keys come out in ascending order and index listItems, so marked positions 2 and 5
		// holding ids 17 and 40 give "17,40"; with nothing marked the result is empty.
		for (int i = 0; i < getSelectedCount(); i++) {
			int id = listItems.get(
				 selectedItemsIds.keyAt(i)
			).id;
			if (!"".equals(s)) s += ",";
			s += String.valueOf(id);
		}
		return s;
	}

	//устанавливает чекбоксы
	public void setSelected(int position, boolean value) {
		// The item's flag is set only when position lies inside the list; selectionMode is left
		// unchanged here.
		if (value) {
			selectedItemsIds.put(position, value);
		} else {
			selectedItemsIds.delete(position);
		}
		if (listItems != null && listItems.size() > (position))
			listItems.get(position).selected=value;

		notifyDataSetChanged();
	}

	//устанавливает чекбоксы
	public void setSelectedQuick(int position, boolean value) {
		// Does the same update as setSelected but does not notify the adapter, so the caller must
		// refresh the rows; it also ends selection mode once the last mark is removed.
		if (value) {
			selectedItemsIds.put(position, value);
		} else {
			selectedItemsIds.delete(position);
		}
		if (listItems != null && listItems.size() > (position))
			listItems.get(position).selected=value;


		if (getSelectedCount() == 0) {
			selectionMode = false;
		}
	}

	//переключает выбор записи
	public void toggleSelection(int position) {
		// Flips the stored state and redraws, then tells the selection listener with a null view
		// and the same position.
		setSelected(position, !selectedItemsIds.get(position));


		if (mOnButtonSelectionClickListener != null) {
			mOnButtonSelectionClickListener.onButtonSelectionClick(null, position);
		}
	}

}
