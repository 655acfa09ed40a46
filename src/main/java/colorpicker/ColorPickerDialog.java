/*
 * Builds an AlertDialog whose content is a GridLayout of clickable colour swatches: a "none"
 * swatch first, then the fixed palette in order, with only a Cancel button. Each click handler
 * reads the listener and the dialog field at click time. The listener can therefore be assigned
 * after construction, while the dialog reference exists only once create has run;
 * AlertDialog.Builder.show also goes through create. The swatch equal to initialColor is drawn
 * with a thicker outline.
 */
package colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Colour picker: a grid of swatches, the first of which is "none" (colour 0, which callers treat
 * as clearing the colour). Choosing a swatch calls listener.onColorSelected and closes the dialog.
 */
public class ColorPickerDialog extends AlertDialog.Builder {

    /**
     * There are 24 opaque colours; with the leading "none" swatch that makes 25 cells, five full
     * rows of COLUMNS.
     */
    private static final int[] PALETTE = {
            0xFF000000, 0xFF424242, 0xFF757575, 0xFFBDBDBD, 0xFFFFFFFF,
            0xFFB71C1C, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
            0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B };
    private static final int COLUMNS = 5;

    /**
     * Public so it can be set after the dialog is built; when it is null, a click only closes the
     * dialog.
     */
    public ColorSelectListener listener;
    private final int initialColor;
    private AlertDialog dialog;

    public ColorPickerDialog(Context context, int initialColor) {
        this(context, initialColor, null);
    }

    public ColorPickerDialog(Context context, int initialColor, ColorSelectListener listener) {
        super(context);
        this.initialColor = initialColor;
        this.listener = listener;
        setView(buildGrid(context));
        setNegativeButton(android.R.string.cancel, null);
    }

    @Override
    public AlertDialog create() {
        // Keeps the created dialog so that a swatch click can dismiss it.
        dialog = super.create();
        return dialog;
    }

    private GridLayout buildGrid(Context context) {
        // Sizes are in dp scaled to pixels. At density 2.0 a swatch is 80 px with 8 px margins,
        // and the grid padding is 32 px on three sides and 8 px at the bottom.
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(40 * density);
        int margin = Math.round(4 * density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin);
        // Colour 0 is the "none" swatch; when initialColor is 0, this is the swatch outlined as
        // selected.
        grid.addView(createSwatch(context, 0, size, margin, density));
        for (int color : PALETTE) {
            grid.addView(createSwatch(context, color, size, margin, density));
        }
        return grid;
    }

    private View createSwatch(Context context, final int color, int size, int margin, float density) {
        View swatch = new View(context);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
        swatch.setLayoutParams(params);
        swatch.setBackground(new SwatchDrawable(color, color == initialColor, density));
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onColorSelected(color);
                if (dialog != null) dialog.dismiss();
            }
        });
        return swatch;
    }

    /** A filled square with a grey outline; the "none" swatch is crossed out instead of filled. */
    private static class SwatchDrawable extends Drawable {
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float stroke;

        SwatchDrawable(int color, boolean selected, float density) {
            this.color = color;
            // Selected swatches get a 4 dp outline, all others 1 dp.
            this.stroke = (selected ? 4 : 1) * density;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            paint.setStyle(Paint.Style.FILL);
            if (color != 0) {
                paint.setColor(color);
                canvas.drawRect(b, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.GRAY);
            // The stroke is centred on the rectangle's edge, so insetting by half its width keeps
            // the whole outline inside the bounds: a 4 px stroke is drawn 2 px in from each side.
            float h = stroke / 2;
            canvas.drawRect(b.left + h, b.top + h, b.right - h, b.bottom - h, paint);
            if (color == 0) {
                paint.setColor(Color.RED);
                // The red diagonal runs from bottom-left to top-right across the unfilled "none"
                // square.
                canvas.drawLine(b.left, b.bottom, b.right, b.top, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the "none" swatch leaves its interior unpainted and setAlpha can
            // change the paint's alpha.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
