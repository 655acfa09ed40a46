package com.LANDERA.vipnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.LANDERA.vipnotes.utils.PinchRecyclerView;

import java.util.ArrayList;

// Класс адаптер используется для представления страниц PDF в
// виде изображения в списке.
public class PdfPageAdapter extends RecyclerView.Adapter {

	// Контекст, устанавливается при создании адаптера
	Context context;
	
	// Массив данных адаптера
	ArrayList items = new ArrayList();

	// Класс для представления данных для одной страницы PDF
	public static class PageRequest {
		/**
		 * bindPage overwrites this from the holder before renderPage opens it.
		 */
		public int pageIndex;

		/**
		 * If this is null, bindPage shows nothing for the page.
		 */
		PdfRenderer renderer;
		PinchRecyclerView recycler;

		public PageRequest(int i) {
			pageIndex = i;
		}
	}
	
	// Держатель представления одной страницы
	public class PdfPageViewHolder extends
		 RecyclerView.ViewHolder implements
		View.OnClickListener,
		View.OnLongClickListener {

		public final LinearLayout container;
		public final AppCompatImageView pageView;

		public PdfPageViewHolder(final View itemView) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.pageContainer);
			pageView = (AppCompatImageView) itemView.findViewById(R.id.pdf_page);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			
			PdfPageAdapter.this.getPageClickListener(); 
		}
		
		@Override
		public boolean onLongClick(View v) {
			PdfPageAdapter.this.getPageLongClickListener();
			return true;
		}
	}

	public interface OnPageClickListener {
	}

	public interface OnPageLongClickListener {
	}

	private OnPageClickListener getPageClickListener() {
		return null;
	}

	private OnPageLongClickListener getPageLongClickListener() {
		return null;
	}

	public PdfPageAdapter(Context context, ArrayList items) {
		// A null list keeps the empty default.
		if (items != null) this.items = items;
		this.context = context;
	}
	
	// Связывание данных с представлением
	public void bindPage(PdfPageViewHolder pagesViewHolder, int position) {
		
		// Получение данных нужной страницы...
		final PageRequest item = (PageRequest)items.get(position);
		if (item != null) {
			item.pageIndex = pagesViewHolder.getLayoutPosition();
			if (item.renderer != null) {
				try {
					renderPage(item, pagesViewHolder.pageView);
				} catch (Exception ignored) {};
			}
		}
	}

	@Override 
	public PdfPageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// Подключение представления для одной страницы
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_page_preview, parent, false);
		return new PdfPageViewHolder(view);
	}
	
	// Локальная версия метода рендеринга страницы PDF в изображение для вывода в списке
	public void renderPage (PageRequest data, final AppCompatImageView pageView) {

		PinchRecyclerView recycler = data.recycler;

		if (recycler != null) {
				float scaleFactor = data.recycler.getScaleFactor(); // поправка по масштабированию
		}		
		
		// Рендерится одна страница в изображение, которая отображается для страницы
		// Для отображения используется pageView - элемент ImageView
		Bitmap pagePreview = null;

		// PdfRenderer allows one open page at a time, so this page must be closed before another
		// is opened.
		PdfRenderer.Page pageData = data.renderer.openPage(data.pageIndex);
		try {

		if (pageView != null) {
				final int density = pageView.getContext().getResources().getDisplayMetrics().densityDpi;
				String msg;
				try {

					int w = pageData.getWidth(); int h = pageData.getHeight();
					
					// Doubles both sides if either is under 2048; for example, a 600x800 page
					// renders at 1200x1600.
					if ((w<2048)||(h<2048)) {
						w*=2; h*=2;
					}
					
					pagePreview = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

					pageData.render(pagePreview, new Rect(0, 0, w, h), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

					msg = "";
				} catch (Exception | OutOfMemoryError e) {
					msg = e.getMessage();
				};

				// при ошибке повторяем рендеринг в исходном размере
				if (!"".equals(msg)) {
					
						// The first render failed, for example because the bitmap was too large,
						// so it is tried once more at page size.
						try {
							int w = pageData.getWidth(); int h = pageData.getHeight();
							pagePreview = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
							pageData.render(pagePreview, new Rect(0, 0, w, h), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
						} catch (Exception e1) {
							String msg2 = e1.getMessage();			
						};
				}
			
			if (pagePreview!=null) {
				pageView.setAdjustViewBounds(true);
				pageView.setImageBitmap(pagePreview);
			} else {
				// Shown when both render attempts failed.
				pageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notice));
			};
			
		}
		
		} finally {
		// Closing here lets the next bind open its page.
		pageData.close();
		}
	}
	
	// возвращение количества элементов массива данных

	@Override
	public int getItemCount() {
		return items.size();
	}

	// возвращиние идентификатора нужного элемента - его номера (позиции)

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when items are reordered.
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Переопределение метода привязки данных к представлению
		bindPage((PdfPageViewHolder)holder, position);
	}

}
