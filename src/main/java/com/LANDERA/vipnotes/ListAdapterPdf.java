/*
 * Shows the pages of a PDF as RecyclerView rows, one ListItemPdf per page. Each item carries the
 * PdfRenderer, and onBindViewHolder sets the item's index to the bound position before renderPage
 * opens that page. renderPage draws the page into a bitmap at twice the page size, retries at the
 * page's own size if that fails, and otherwise shows the bad_picture drawable. Taps and long
 * presses on a row go to the registered listeners with the row's layout position.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.LANDERA.vipnotes.utils.PinchRecyclerView;
import com.LANDERA.vipnotesfree.R;

import java.util.ArrayList;

public class ListAdapterPdf extends RecyclerView.h_2<ListAdapterPdf.ViewHolder> {

	// класс массива для хранения данных
	public static class ListItemPdf {
		PdfRenderer pdfRenderer;

		PinchRecyclerView listView;

		public int index;

		public ListItemPdf(int i) {
			this.index = i;
		}
	}

	ArrayList<ListItemPdf> data = new ArrayList<>();
	Context context;

	// конструктор
	public ListAdapterPdf(Context ctx, ArrayList<ListItemPdf> pageArray) {
		// A null argument keeps the empty list created above; otherwise the caller's own list
		// object is used, not a copy.
		if (pageArray != null)
			data =  pageArray;
		context = ctx;
	}

	// элемент массива
	public class ViewHolder extends RecyclerView.e0_2 implements View.OnClickListener, View.OnLongClickListener {
		public final LinearLayout layer;
		public final AppCompatImageView imgView;

		//конструктор
		public ViewHolder(View view) {
			super(view);
			layer = (LinearLayout) view.findViewById(R.id.layerPage);
			imgView = (AppCompatImageView) view.findViewById(R.id.imgView);

			//слушатели
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}


		@Override
		public void onClick(View view) {


			if (mOnEntryClickListener != null) {
				mOnEntryClickListener.onEntryClick(view, this.getLayoutPosition());
			}


		}


		@Override
		public boolean onLongClick(View view) {


			if (mOnEntryLongClickListener != null) {
				mOnEntryLongClickListener.onEntryLongClick(view, this.getLayoutPosition());
			}

			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}


	}


	@NonNull
	@Override
	public ListAdapterPdf.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext())
			 .inflate(R.layout.list_item_pdf, parent, false);
		return new ListAdapterPdf.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ListAdapterPdf.ViewHolder holder, int index) {
		ListItemPdf s = data.get(index);

		if (s != null) {
			// The stored index is overwritten with the row position, and renderPage opens that
			// page number.
			s.index=index;
			if (s.pdfRenderer != null) {
				// Any exception from rendering is dropped, and the ImageView keeps whatever it
				// showed before.
				try {
					renderPage(s, holder.imgView);

				} catch (Exception e) {

				}

			}

		}

	}

	public void renderPage(ListItemPdf pdfItem, AppCompatImageView iv) {

		float scaleFactor = 1.0f;
		if (pdfItem.listView != null)
			scaleFactor = pdfItem.listView.getScaleFactor();

		// PdfRenderer allows only one open page at a time, so the finally block closes the page
		// even when rendering throws.
		PdfRenderer.Page page = pdfItem.pdfRenderer.openPage(pdfItem.index);
		try {
		if (iv != null) {
			Bitmap b = null;
			int screenDpi = iv.getContext().getResources().getDisplayMetrics().densityDpi;

			String er = "";
			try {
				int _2 = 2;
				// Doubling the size of a 612 x 792 page gives a 1224 x 1584 ARGB_8888 bitmap of
				// about 7.8 MB; OutOfMemoryError is caught too, so the smaller retry can run.
				int w = page.getWidth() * _2;
				int h = page.getHeight() * _2;

				b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				page.render(b, new Rect(0, 0, w, h), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			} catch (Exception | OutOfMemoryError e) {
				er = e.getMessage();
			}

			// при ошибке пробуем отрисовать в исходном размере
			if (!"".equals(er)) {
				try {
					int w = page.getWidth();
					int h = page.getHeight();

					b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					page.render(b, new Rect(0, 0, w, h), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				} catch (Exception e) {
					er = e.getMessage();
				}
			}

			// The placeholder appears only when no bitmap could be created at all.
			if (b != null) {
				iv.setImageBitmap(b);
			} else {
				iv.setImageDrawable(context.getDrawable(R.drawable.bad_picture));
			}

		}
		} finally {
			page.close();
		}


	}


	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public long getItemId(int i) {
		// Item ids are simply the row positions.
		return i;
	}


	private ListAdapterPdf.OnEntryClickListener mOnEntryClickListener;
	private ListAdapterPdf.OnEntryLongClickListener mOnEntryLongClickListener;

	public interface OnEntryClickListener {
		void onEntryClick(View entryView, int position);
	}

	public interface OnEntryLongClickListener {
		void onEntryLongClick(View entryView, int position);
	}

}
