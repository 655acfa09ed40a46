/*
 * Binds notes and folders, held as NoteItem objects, into RecyclerView cards, picking one of three
 * card layouts from viewMode and sizing text and icons through the hosting BaseActivity's zoom.
 * Selection is kept twice, as position keys in selectedKeys and as the selected flag on each
 * NoteItem, and setItemSelected, setItemSelectedSilently and clearSelection update both together.
 * Card taps, taps on the icon area and long presses go to listeners the owner registers. While
 * selectionMode or selectionActive is set, taps toggle selection instead. joinSelectedIds turns
 * the selected positions into a comma-separated list of note ids.
 */
package com.LANDERA.vipnotes;

import app.styleable.SpanCodec;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;

// Адаптер для представления заметок и папок
class NoteListAdapter2 extends RecyclerView.Adapter {

	/**
	 * The same object as context, cast to BaseActivity; it supplies zoom and scaledDimension for
	 * every size computed in bindNote.
	 */
	BaseActivity host = null;

	Context context;
	public List items;
	RecyclerView recyclerView;

	/**
	 * Keys are list positions; only true entries are stored, because deselection deletes the key,
	 * so size() equals the number of selected items.
	 */
	SparseBooleanArray selectedKeys;

	boolean clickEnabled = true;
	boolean iconEnabled = true;

	/**
	 * Boxed flags that are unboxed in the click handlers; if either is true, taps become selection
	 * toggles. This class resets only selectionMode.
	 */
	Boolean selectionMode = Boolean.FALSE, selectionActive = Boolean.FALSE;

    private OnItemClickListener clickListener;
	private OnItemLongClickListener longClickListener;
	private OnMoreClickListener moreClickListener;
	private OnSelectionChangedListener selectionListener;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(View view, int position);
	}

	public interface OnMoreClickListener {
		void onMoreClick(View view, int position);
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(View view, int position);
	}

	// Класс, представляющий данные для одного элемента списка
	static class NoteItem {
		int noteId = 0;
		
		String content;
		String summary;
		String tag;
		String subtitle;
		
		/**
		 * The click handlers pass this value to toggleSelection instead of the bound position, so
		 * it must match the item's index in items for the right key to change.
		 */
		int position = 0; // позиция элемента
		/**
		 * Shown as an "n) " prefix on the title only when showNumbering is set and the value is
		 * above zero.
		 */
		int ordinal = 0; // порядковый номер для нумерации
		int flags = 0;
		int reserved1 = 0;
		int reserved2 = 0;
		
		/**
		 * A reminderTime of zero or less hides the reminder line; a zero creation or modification
		 * time leaves the date blank.
		 */
		long reminderTime = 0;
		long createdTime = 0;
		long modifiedTime = 0;
		
		/**
		 * A value of -1 enables the child count badge and removes the thumbnail's left padding.
		 */
		int folderId = 0; // код папки
		int childCount = 0; // количество дочерних заметок\файлов в папке
		
		int style = 0; // форматирование
		int kind = 0; // тип
		
		int imageIndex = 0; // индекс изображения

		boolean hasImage = false; // флаг наличия изображения
		
		boolean selected = false;
		
		/**
		 * Zero means the card uses the theme's card_background attribute instead.
		 */
		int backgroundColor = 0;
		
		// Конструктор класса для инициализации данных
		NoteItem(int noteId, String s) {
			this.noteId = noteId;
			content = s;

		}
	}

	/**
	 * Looks up every child view once per holder; a field stays null when the inflated layout lacks
	 * that id, which is why bindNote checks several of them before use.
	 */
	public class NoteViewHolder extends RecyclerView.ViewHolder {
		TextView bodyView, titleView, dateView, tagView, subtitleView, countView;

		ImageView typeIcon, checkIcon, thumbnailView;

		CardView card;
		MyPanel actionPanel, clickPanel;

		TextView timeView;

		// Конструктор для держателя представления
		NoteViewHolder(View itemView) {
			super(itemView);
			// Инициализация элементов интерфейса элемента списка
			card = (CardView) itemView.findViewById(R.id.container);
			countView = (TextView) itemView.findViewById(R.id.bottomText);
			thumbnailView = (ImageView) itemView.findViewById(R.id.miniImage);
			titleView = itemView.findViewById(R.id.topText);
			bodyView = itemView.findViewById(R.id.centralText);
			subtitleView = itemView.findViewById(R.id.subtext);
			tagView = itemView.findViewById(R.id.tagText);
			dateView = itemView.findViewById(R.id.dateText);
			typeIcon = (ImageView) itemView.findViewById(R.id.typeIcon);
			checkIcon = (ImageView) itemView.findViewById(R.id.checkIcon);
			clickPanel = (MyPanel) itemView.findViewById(R.id.clickPanel);
			actionPanel = (MyPanel) itemView.findViewById(R.id.actionPanel);
			timeView = itemView.findViewById(R.id.reminderTextView);
		}
	}

	/**
	 * Enable loading the full note text into the body line for kind 0 and kind 1 items
	 * respectively.
	 */
	boolean showTagsType0 = false;
	boolean showTagsType1 = false;

	boolean showSubtitle = true;
	boolean showTime = false;
	boolean showCountBadge = true;

	boolean showNumbering = false;

	/**
	 * Read when a holder is created, to choose its layout, and on every bind, to scale the check
	 * icon; holders created earlier keep the layout they were inflated with.
	 */
	int viewMode = 0;

	/**
	 * context must be a BaseActivity, since it is cast to one here.
	 */
	NoteListAdapter2(Context context, List items) {

		this.context = context;

		host = (BaseActivity)context;
		
		this.items = items;

		selectedKeys = new SparseBooleanArray();

	}

	public void bindNote(NoteViewHolder pictureCardViewHolder, int pos) {

		Resources r = context.getResources();

		// получение текущей заметки
		final NoteItem item = (NoteItem) items.get(pos);

		if (pictureCardViewHolder.card != null) {

			// A zero backgroundColor falls back to the theme's card color; each call is wrapped so
			// that a failure leaves the card's current look in place.
			int bgc = item.backgroundColor;

			try {
				if (bgc != 0) {
					pictureCardViewHolder.card.setBackgroundColor(bgc);
				} else {
					pictureCardViewHolder.card.setBackgroundColor(ThemeManager.resolveAttrData(context, R.attr.card_background));
				}
			} catch (Exception ignored) {};

			// Selected cards get a tint over their background; unselected ones have it cleared so
			// a recycled card does not keep the tint of a selected item.
			if (item.selected) {

				try {
					pictureCardViewHolder.card.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#30000000")));
				} catch (Exception ignored) {};

				try {
					pictureCardViewHolder.card.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
				} catch (Exception ignored) {};
				
			} else {

				try {pictureCardViewHolder.card.setBackgroundTintList(null);} catch (Exception ignored) {};

			}
		}
		// Если есть изображение, то осуществляется его загрузка
		if (pictureCardViewHolder.thumbnailView != null) {

			AppCore.setIconImage(context, pictureCardViewHolder.thumbnailView, item.folderId, item.imageIndex, item.hasImage);

			ViewGroup.LayoutParams lp = pictureCardViewHolder.thumbnailView.getLayoutParams();

			// The thumbnail is square: the miniIconSize dimension times the host zoom, rounded;
			// e.g. 48 px at zoom 1.25 gives 60 px each way.
			int w = Math.round(r.getDimension(R.dimen.miniIconSize) * host.zoom);
			int h = Math.round(r.getDimension(R.dimen.miniIconSize) * host.zoom);

			lp.width = w;
			lp.height = h;

			if (item.folderId != -1) {
				pictureCardViewHolder.thumbnailView.setPadding(AppCore.dpToPxResources(4.0f), AppCore.dpToPxResources(0.0f), AppCore.dpToPxResources(0.0f), AppCore.dpToPxResources(0.0f));
			} else {
				pictureCardViewHolder.thumbnailView.setPadding(0, 0, 0, 0);
			}


		}

		// Если папка заполнена, то под строкой выводится количество элементов в папке
		if (pictureCardViewHolder.countView != null && item.folderId == -1 && showCountBadge) {
			// Reached only for items with folderId -1 while showCountBadge is on; e.g. a
			// childCount of 7 displays " (7)".
			pictureCardViewHolder.countView.setVisibility(View.VISIBLE);
			pictureCardViewHolder.countView.setText(" (" + String.valueOf(item.childCount) + ")");
			pictureCardViewHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSize2));
		} else {
			pictureCardViewHolder.countView.setVisibility(View.GONE);
		}
		
		// Вывод основного текста-наименования
		if (pictureCardViewHolder.titleView != null) {

			String itemsCount = "";

			if (showCountBadge && (item.childCount > 0)) itemsCount = String.valueOf(item.childCount);

			// Built for every item but prepended only when showNumbering is on and ordinal is
			// positive; e.g. ordinal 3 puts "3) " before the styled title.
			String numbering = String.valueOf(item.ordinal)+") ";

			// The title comes from the item's content, decoded with its style value into styled
			// spans.
			Spannable span = SpanCodec.decodeStyledText(item.content, "", item.style);

			// The NoteNameRows flag limits the title to that many lines with a trailing ellipsis;
			// zero or less lifts the limit.
			int tr = AppCore.featureFlags.getInt("NoteNameRows");

			if (tr > 0) {
				pictureCardViewHolder.titleView.setMaxLines(tr);
				pictureCardViewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				pictureCardViewHolder.titleView.setMaxLines(Integer.MAX_VALUE);
			}

			if (showNumbering && (item.ordinal > 0) && !numbering.equals("")) {
				pictureCardViewHolder.titleView.setText(TextUtils.concat(numbering, span));
			} else {
				pictureCardViewHolder.titleView.setText(span);
			}

			pictureCardViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSizeMain));
		}
		
		// Если включен режим расширенного отображения списка, то выводится основной текст заметки
		if (pictureCardViewHolder.bodyView != null && (showTagsType0 && item.kind == 0 || showTagsType1 && item.kind == 1 && AppCore.appState.unlocked)) {
			
			// The enclosing condition groups as (showTagsType0 and kind 0) or (showTagsType1 and
			// kind 1 and app unlocked), because && binds tighter than ||.
			pictureCardViewHolder.bodyView.setVisibility(View.VISIBLE);
			
			// NoteData loads the note body on every bind of such a row; text that is empty, or
			// that equals AppCore.lineBreak, hides the body line instead.
			NoteData data = new NoteData(context, item.noteId);
			CharSequence dispText = data.toSpannable(data.decodedData);
			
			if (dispText.length()>0 && !AppCore.lineBreak.equals(dispText.toString())) {
				pictureCardViewHolder.bodyView.setText(dispText);
				pictureCardViewHolder.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSize4));
			} else {
				pictureCardViewHolder.bodyView.setVisibility(View.GONE);
			}
			
		} else {
			pictureCardViewHolder.bodyView.setVisibility(View.GONE);			
		}
		
		// Если для записи определена подстрока, то выводим подстроку
		if (pictureCardViewHolder.subtitleView != null && !"".equals(item.subtitle) && showSubtitle)
		{
			// Shown only when the subtitle is not the empty string and showSubtitle is set;
			// otherwise the line is removed from the layout.
			pictureCardViewHolder.subtitleView.setVisibility(View.VISIBLE);
			pictureCardViewHolder.subtitleView.setText(item.subtitle);
			pictureCardViewHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSize3));
		} else {
			pictureCardViewHolder.subtitleView.setVisibility(View.GONE);
		}

		// Если определена метка, то выводим метку
		if (AppCore.inProgress) {
			// Tags appear only while AppCore.inProgress is set, and a tag that is empty or a
			// single backslash is treated as no tag.
			if (item.tag != null && item.tag.length()>0 && !"\\".equals(item.tag)) {
				pictureCardViewHolder.tagView.setVisibility(View.VISIBLE);
				pictureCardViewHolder.tagView.setText(item.tag);
				pictureCardViewHolder.tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSizeTag));
			} else {
				pictureCardViewHolder.tagView.setVisibility(View.GONE);
			}
		} else {
			pictureCardViewHolder.tagView.setVisibility(View.GONE);
		}

		if (pictureCardViewHolder.timeView != null) {
			// Needs both showTime and a positive reminderTime; the text is AppCore.formatFileSize
			// applied to that value.
			if (showTime && item.reminderTime>0) {
				pictureCardViewHolder.timeView.setVisibility(View.VISIBLE);
				pictureCardViewHolder.timeView.setText(AppCore.formatFileSize(item.reminderTime));
				pictureCardViewHolder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSize2));
			} else {
				pictureCardViewHolder.timeView.setVisibility(View.GONE);
			}
		}

		if (pictureCardViewHolder.dateView != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			// The DateInList flag picks the date: 1 shows createdTime, 2 shows modifiedTime, and
			// any other value blanks it; a zero timestamp also blanks it.
			int df = AppCore.featureFlags.getInt("DateInList");

			if (df==1) {
				if (item.createdTime>0) {
					pictureCardViewHolder.dateView.setText(dateFormat.format(item.createdTime));			
				} else {
					pictureCardViewHolder.dateView.setText("");
				}
			} else if (df==2) {
				if (item.modifiedTime>0) {
					pictureCardViewHolder.dateView.setText(dateFormat.format(item.modifiedTime));			
				} else {
					pictureCardViewHolder.dateView.setText("");
				}				
			} else {
				pictureCardViewHolder.dateView.setText("");
			}

			pictureCardViewHolder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.scaledDimension(R.dimen.listTextSize));

		}
		
		// Для записи типа 1 выводим пиктограмму, соответствующую этому типу
		if(item.kind == 1) {
			// Kind 1 items get one of two icons depending on whether the app state is unlocked;
			// every other kind clears the icon by setting resource 0.
			if (AppCore.appState.unlocked) {
				pictureCardViewHolder.typeIcon.setImageResource(R.drawable.ic_value);
			} else {
				pictureCardViewHolder.typeIcon.setImageResource(R.drawable.type_value);
			}
			ViewGroup.LayoutParams lp = pictureCardViewHolder.typeIcon.getLayoutParams();
			int w = Math.round(r.getDimension(R.dimen.iconSize) * host.zoom);
			int h = Math.round(r.getDimension(R.dimen.iconSize) * host.zoom);

			lp.width = w;
			lp.height = h;

		} else {
			pictureCardViewHolder.typeIcon.setImageResource(0);
		}
		
		// выбор пиктограммы на левой кнопке в зависимости от режима - выделение или меню записи...
		if (pictureCardViewHolder.checkIcon != null && iconEnabled) {
			
			pictureCardViewHolder.checkIcon.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams lp = pictureCardViewHolder.checkIcon.getLayoutParams();
			int w = Math.round(r.getDimension(R.dimen.iconSize2) * host.zoom);
			int h = Math.round(r.getDimension(R.dimen.iconSize2) * host.zoom);
			
			int vm = viewMode;
			
			// In view modes 0, 1 and 5 upward the icon shrinks to 80%; e.g. 40 px at zoom 1.5
			// gives 60 px, then 48 px.
			if ((vm<=1)||(vm>=5)) {
				w = Math.round(w*0.8f);
				h = Math.round(h*0.8f);				
			}

			lp.width = w;
			lp.height = h;

			// In selection mode the icon reflects the item's selected flag; otherwise it shows the
			// more button.
			if (selectionMode) {
				if (item.selected) {
					pictureCardViewHolder.checkIcon.setImageResource(R.drawable.ic_button_ok);
				} else {
					pictureCardViewHolder.checkIcon.setImageResource(R.drawable.ic_button_dismiss);
				}	
			} else {
				pictureCardViewHolder.checkIcon.setImageResource(R.drawable.ic_button_more2);
			}
			
		} else {
			pictureCardViewHolder.checkIcon.setVisibility(View.GONE);
		}
		
		// далее - управляем работой с подэлементами, 
		// которые расположены в пределах границ самого элемента
		
		// обработка пиктограммы - ее работа зависит от конкретного режима
		if (clickEnabled && (pictureCardViewHolder.checkIcon != null)) {

			// Taps go to clickPanel when the layout has one, otherwise to checkIcon itself.
			if (pictureCardViewHolder.clickPanel != null) {
				pictureCardViewHolder.clickPanel.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (selectionMode || selectionActive) {
							// Toggles using the item's stored position, while the more callback
							// receives the position pos captured at bind time.
							toggleSelection(item.position);
						} else
							if (NoteListAdapter2.this.moreClickListener != null) NoteListAdapter2.this.moreClickListener.onMoreClick(v, pos);
					}
				});
			} else {
				pictureCardViewHolder.checkIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (selectionMode || selectionActive) {
							toggleSelection(item.position);
						} else
							if (NoteListAdapter2.this.moreClickListener != null) NoteListAdapter2.this.moreClickListener.onMoreClick(v, pos);
					}
				});	
			}
		}
		
		// обработчик выбора\действия
		if (pictureCardViewHolder.card != null) {
			// устанавливка обработчика нажатия
			pictureCardViewHolder.card.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (selectionMode || selectionActive) {
						toggleSelection(item.position);
					} else
					if (NoteListAdapter2.this.clickListener != null) NoteListAdapter2.this.clickListener.onItemClick(v, pos);
				}
			});
			// установка обработчика долгого нажатия
			pictureCardViewHolder.card.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
						// Returning false reports the long press as not consumed; this handler
						// changes no selection itself.
						if (NoteListAdapter2.this.longClickListener != null) NoteListAdapter2.this.longClickListener.onItemLongClick(v, pos);
					return false;
				}
			});
		}
	}

	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewMode 0 and 1 have their own layouts; every other value shares image_card_mode_2.
		int resourceId = 0;

		int md = viewMode;

		if (md == 0) {
			resourceId = R.layout.image_card_mode_0;
		} else if (md == 1) {
			resourceId = R.layout.image_card_mode_1;
		} else {
			resourceId = R.layout.image_card_mode_2;
		}
		
		// Создание представления для отдельной записи списка
		View itemView = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
		
		return new NoteViewHolder(itemView);
	}

	public void setSelectionListener(OnSelectionChangedListener oscl) {
		this.selectionListener = oscl;
	}

	public void setClickListener(OnItemClickListener ouicl) {
		this.clickListener = ouicl;
	}

	public void setLongClickListener(OnItemLongClickListener oulcl) {
		this.longClickListener = oulcl;
	}

	public void setMoreClickListener(OnMoreClickListener oumcl) {
		this.moreClickListener = oumcl;
	}

	/**
	 * Replaces the key array, clears every item's flag, leaves selection mode and redraws all
	 * rows; selectionActive is left unchanged.
	 */
	public void clearSelection() {
		selectedKeys = new SparseBooleanArray ();

		for (int i=0; i<items.size(); i++) {
			((NoteItem)items.get(i)).selected = false;
		}

		selectionMode = false;

		notifyDataSetChanged();
	}

	/**
	 * Casts like every other reader here, so items must hold only NoteItem objects.
	 */
	public NoteItem getItem(int position) {
		return (NoteItem)(items.get(position));
	}
	
	public boolean isSelected(int position) {
		// Positions with no key read as false.
		return (selectedKeys.get(position));
	}

	public int getSelectedCount() {
		return selectedKeys.size();
	}

	public SparseBooleanArray getSelectedKeys() {
		return selectedKeys;
	}

	/**
	 * Updates both the key and the item's flag, then redraws the whole list; for a position past
	 * the end of items, only the key changes.
	 */
	public void setItemSelected(int position, boolean selected) {
		if (selected) {
        	selectedKeys.put(position, selected);
        } else {
			selectedKeys.delete(position);
		}
		
		if (items!=null)
			if (items.size()>position) {
            ((NoteItem)items.get(position)).selected = selected;
		}

		notifyDataSetChanged();

	}

	/**
	 * Does the same update without redrawing, and also leaves selection mode once nothing remains
	 * selected, which setItemSelected does not do.
	 */
	public void setItemSelectedSilently(int position, boolean selected) {
		if (selected) {
			selectedKeys.put(position, selected);
		} else {
			selectedKeys.delete(position);
		}

		if (items!=null)
			if (items.size()>position) {
				((NoteItem)items.get(position)).selected = selected;
			}

		if (getSelectedCount() == 0) selectionMode = false;
	}

	/**
	 * Flips the current state through setItemSelected, then notifies the selection listener with a
	 * null view.
	 */
	public void toggleSelection(int position) {
		setItemSelected(position, !selectedKeys.get(position));

		if (selectionListener != null)
		    selectionListener.onSelectionChanged(null, position);
	}


	/**
	 * Maps each selected position, in ascending key order, to its note id; e.g. positions 0 and 3
	 * holding ids 12 and 40 give "12,40", and no selection gives an empty string.
	 */
	public String joinSelectedIds() {
		int l = getSelectedCount();

		int k;

		String buffer = "";

		for (int i=0; i<l; i++) {
			k = selectedKeys.keyAt(i);			
			int n = ((NoteItem)items.get(k)).noteId;

			if (!"".equals(buffer)) buffer = buffer + ",";
			buffer = buffer + String.valueOf(n);
		}

		return buffer;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		this.recyclerView = recyclerView;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Переопределение метода привязки данных к представлению
		bindNote((NoteViewHolder)holder, position);
	}
}
