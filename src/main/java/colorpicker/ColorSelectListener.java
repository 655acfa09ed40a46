package colorpicker;

/**
 * Receives the colour chosen in a ColorPickerDialog; 0 means "none".
 */
public interface ColorSelectListener {
    void onColorSelected(int color);
}
