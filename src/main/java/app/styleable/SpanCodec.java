/*
 * Converts text styling between Android Spannable objects and plain strings, so styled notes can
 * be stored as text. encodeSpans turns each non-empty span into name/value fields joined by the
 * three marker strings. decodeStyledText splits a stored note into its text part and span part,
 * parses the fields into SpanAttributes and re-creates the matching span on a new SpannableString.
 * Both directions rely on the same field names and Android span type ids, and the split uses the
 * sub-item delimiter picked through adjustDelimiterMode and NoteData.getDelimiter.
 */
package app.styleable;

import android.graphics.Color;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.LANDERA.vipnotes.BaseActivity;
import com.LANDERA.vipnotes.MyEdit;

public abstract class SpanCodec {
	/**
	 * Decoded fields of one span, where missing fields keep these defaults. Type 0 matches no
	 * branch in decodeStyledText, so a chunk without a type adds nothing; that includes the single
	 * empty chunk produced by an empty span string.
	 */
	public static class SpanAttributes {
        int version = 0;
        int type = 0;
        int start = 0;
        int end = 0;
        int flags = 0;
        String color = "#000000";
        float style = 0;
        String url = "";
    }

    /**
     * Spans are joined by SPAN_SEPARATOR, the fields of a span by FIELD_SEPARATOR, and a field's
     * name and value by VALUE_SEPARATOR. A value that itself contains one of these markers, such
     * as a URL, is cut at that point when decoded.
     */
    public static String SPAN_SEPARATOR = "<vn.span>";
    public static String FIELD_SEPARATOR = "<vn.spanfld>";
    public static String VALUE_SEPARATOR = "<vn.spanval>";

    /**
     * copySelectedSpans uses ZERO_LENGTH_FLAGS for the empty spans it adds; with inclusive ends,
     * such a span grows over text inserted at its position.
     */
    public static int ZERO_LENGTH_FLAGS = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
    public static int DEFAULT_FLAGS = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    /**
     * Attaches every ParcelableSpan that overlaps the selection of the focused MyEdit to editBox
     * as a zero-length span at position 0, so text typed there takes on that styling. The same
     * span objects are attached, not new ones. editBox's context must be a BaseActivity.
     */
    public static MyEdit copySelectedSpans(MyEdit editBox) {
        View focusedView = ((BaseActivity) editBox.getContext()).getCurrentFocus();
        // With no focused view, or a focused view that is not a MyEdit, editBox is returned
        // unchanged.
        if (focusedView == null || !MyEdit.class.isAssignableFrom(focusedView.getClass())) {
            return editBox;
        }
        MyEdit inputText = ((MyEdit) focusedView);
        // Clearing the composing state first keeps input-method composing spans from being copied
        // below.
        inputText.clearComposingText();
        Spanned sourceSpannable = inputText.getText();
        int selectionStart = inputText.getSelectionStart();
        int selectionEnd = inputText.getSelectionEnd();
        // A start of -1 means there is no selection or cursor, and a reversed range is refused as
        // well. A cursor-only range still collects the spans that touch the cursor.
        if (selectionEnd < selectionStart || selectionStart < 0) {
            return editBox;
        }
        ParcelableSpan[] spans = sourceSpannable.getSpans(selectionStart, selectionEnd, ParcelableSpan.class);
        for (int i = 0; i < spans.length; i++) {
            editBox.getText().setSpan(spans[i], 0, 0, ZERO_LENGTH_FLAGS);
        }
        return editBox;
    }

    /**
     * Returns the distinct strings in first-seen order; for example [a, b, a, c, b] gives [a, b,
     * c]. The check is quadratic, and elements must be non-null because kept elements are compared
     * with equals.
     */
    public static String[] removeDuplicates(String[] items) {
        String[] res = new String[items.length];
        int j = 0;
        for (int i = 0; i < items.length; i++) {
            boolean isDup = false;
            for (int k = 0; k < j; k++) {
                if (res[k].equals(items[i])) {
                    isDup = true;
                    break;
                }
            }
            if (!isDup) {
                res[j] = items[i];
                j++;
            }
        }
        String[] resShort = new String[j];
        System.arraycopy(res, 0, resShort, 0, j);
        return resShort;
    }

    /**
     * Same as decodeStyledText with nothing appended to the text part.
     */
    public static Spannable decodeSpans(String text, int delimiterMode) {
        String textApp = "";
        return decodeStyledText(text, textApp, delimiterMode);
    }

    /**
     * Decoded spans keep the start, end and flags they were encoded with, so their offsets refer
     * to the text part. Appending textApp does not shift them.
     */
    public static Spannable decodeStyledText(String text, String textApp, int delimiterMode) {
        // Splits the text from its encoded spans, appends textApp and applies the decoded spans
        String source = text;
        // This empty text survives in both cases, since the text part is split from text, not
        // from source.
        if (text.equals("◙")) {
            // A lone placeholder character stands for empty text
            text = "";
        }
        // The mode is picked from source, the value before any blanking. When getDelimiter returns
        // an empty string, the whole text is kept and no spans are decoded.
        String recognizedDelimiter = com.LANDERA.vipnotes.NoteData.getDelimiter("DelimSubItemFieldPart", adjustDelimiterMode(source, delimiterMode));
        String spanString = "";
        if (!recognizedDelimiter.equals("")) {
            // The text comes first, the encoded spans second
            String[] fields = text.split(recognizedDelimiter);
            // split drops trailing empty strings, so a text made only of delimiters yields no
            // fields, and anything after the second field is ignored. For example "Hello", then
            // the delimiter, then encoded spans yields the text "Hello" plus those spans.
            if (fields.length > 0) {
                text = fields[0];
            } else {
                text = "";
            }
            if (fields.length > 1) {
                spanString = fields[1];
            }
        }
        if (!textApp.equals("")) {
            text += textApp;
        }
        Spannable spannable = new SpannableString(text);
        String[] spanChunks = spanString.split(SPAN_SEPARATOR);
        // Identical chunks are applied once; encodeSpans also skips duplicates when writing.
        spanChunks = removeDuplicates(spanChunks);

        // Failures from setSpan below are collected here and logged together at the end, so one
        // bad span does not stop the others.
        String err = "";

        // Each chunk starts from fresh SpanAttributes, so values never carry over from one span to
        // the next.
        for (int spanCount = 0; spanCount < spanChunks.length; spanCount++) {
            // for each encoded span:
            SpanAttributes spatt = new SpanAttributes();
            String[] spanFields = spanChunks[spanCount].split(FIELD_SEPARATOR);
            for (int i = 0; i < spanFields.length; i++) {
                // for each name/value field
                String[] word = spanFields[i].split(VALUE_SEPARATOR);
                // Fields without a value part are skipped, unknown names are ignored, and a
                // repeated name keeps its last value. A non-numeric value for an int or float
                // field throws NumberFormatException out of this method, since only the setSpan
                // steps are guarded.
                if (word.length > 0) {
                    String name = word[0];
                    if (word.length > 1) {
                        String value = word[1];
                        if (name.equals("ver")) {
                            spatt.version = Integer.parseInt(value);
                        }
                        if (name.equals("type")) {
                            spatt.type = Integer.parseInt(value);
                        }
                        if (name.equals("start")) {
                            spatt.start = Integer.parseInt(value);
                        }
                        if (name.equals("end")) {
                            spatt.end = Integer.parseInt(value);
                        }
                        if (name.equals("flags")) {
                            spatt.flags = Integer.parseInt(value);
                        }
                        if (name.equals("color")) {
                            spatt.color = String.valueOf(value);
                        }
                        if (name.equals("style")) {
                            spatt.style = Float.parseFloat(value);
                        }
                        if (name.equals("url")) {
                            spatt.url = value;
                        }
                    }
                }
            }
            // Apply the decoded span by its type id
            if (spatt.type == 2) {
                // ForegroundColorSpan
                try {
                    // The type ids are Android's span type ids, and ids outside the branches below
                    // are dropped. A color Color.parseColor cannot read, or a range outside the
                    // text, throws here and is recorded in err.
                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor(spatt.color)), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }

            if (spatt.type == 3) {
                try {
                    // For this type, style holds the size multiplier; for example 1.5 draws the
                    // range at one and a half times the normal size.
                    spannable.setSpan(new RelativeSizeSpan(spatt.style), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }

            if (spatt.type == 5) {
                // StrikethroughSpan
                try {
                    spannable.setSpan(new StrikethroughSpan(), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
            if (spatt.type == 6) {
                // UnderlineSpan
                try {
                    spannable.setSpan(new UnderlineSpan(), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
            if (spatt.type == 7) {
                // StyleSpan
                try {
                    // style was parsed as a float, so a stored "1" becomes 1.0 and casts back to
                    // Typeface style 1 (bold); 2 is italic and 3 bold italic.
                    spannable.setSpan(new StyleSpan((int) spatt.style), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
            if (spatt.type == 11) {
                // UrlSpan
                try {
                    // When the chunk has no url field, url stays an empty string.
                    spannable.setSpan(new URLSpan(spatt.url), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
            if (spatt.type == 12) {
                // BackgroundColorSpan, alpha capped at 150
                try {
                    // The raw chunk is searched for a color field because spatt's default
                    // "#000000" cannot tell a missing color from black. encodeSpans leaves the
                    // field out for the current highlight color, so such spans take
                    // NoteData.highlightColorValue at decode time.
                    int color = spanChunks[spanCount].contains("color" + VALUE_SEPARATOR) ? Color.parseColor(spatt.color) : com.LANDERA.vipnotes.NoteData.highlightColorValue;
                    int alpha = Color.alpha(color);
                    // Alpha is capped at 150 of 255. For example opaque red 0xFFFF0000 becomes
                    // 0x96FF0000.
                    if (alpha > 150) {
                        alpha = 150;
                    }
                    color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                    spannable.setSpan(new BackgroundColorSpan(color), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
            if (spatt.type == 14) {
                // SuperscriptSpan
                try {
                    spannable.setSpan(new SuperscriptSpan(), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
            if (spatt.type == 15) {
                // SubscriptSpan
                try {
                    spannable.setSpan(new SubscriptSpan(), spatt.start, spatt.end, spatt.flags);
                } catch (Exception e) {
                    err += com.LANDERA.vipnotes.AppCore.lineBreak + e.getMessage();
                }
            }
        }
        // Each failure adds AppCore.lineBreak and its message, so err stays empty and nothing is
        // logged when every span was applied.
        if (!err.equals("")) {
            com.LANDERA.vipnotes.AppCore.appState.logError(err);
        }
        return spannable;
    }

    /**
     * Encodes every ParcelableSpan over the whole text as one chunk per span; a null text or one
     * without spans gives an empty string. For example, a bold StyleSpan over 0-5 with flags 33
     * becomes the fields ver 0, type 7, start 0, end 5, flags 33 and style 1. Each name is joined
     * to its value by VALUE_SEPARATOR and the fields by FIELD_SEPARATOR.
     */
    public static String encodeSpans(Spannable spannable) {

        if(spannable == null){
            return "";
        }

        int start = 0;
        int end = spannable.length();

        String encodedSpans = "";

        Object[] objects = spannable.getSpans(start, end, ParcelableSpan.class);

        if (objects == null || objects.length <= 0) {
            return "";
        }

        // Ids other than 2, 3, 7, 11 and 12 get only the five base fields. An id that
        // decodeStyledText does not handle is therefore written but dropped when read back.
        for(int i = 0; i < objects.length; i++){
            ParcelableSpan cs = (ParcelableSpan) objects[i];
            if (cs.getSpanTypeId() != 20 && spannable.getSpanStart(cs) != spannable.getSpanEnd(cs)) {
                // Span type 20 and empty spans are skipped
                String spanEncoded = "";
                // Span version
                spanEncoded += "ver" + VALUE_SEPARATOR + "0";
                // Span type
                spanEncoded += FIELD_SEPARATOR + "type" + VALUE_SEPARATOR + String.valueOf(cs.getSpanTypeId());
                // Span start position
                spanEncoded += FIELD_SEPARATOR + "start" + VALUE_SEPARATOR + String.valueOf(spannable.getSpanStart(cs));
                // Span end position
                spanEncoded += FIELD_SEPARATOR + "end" + VALUE_SEPARATOR + String.valueOf(spannable.getSpanEnd(cs));
                // Span flags
                spanEncoded += FIELD_SEPARATOR + "flags" + VALUE_SEPARATOR + String.valueOf(spannable.getSpanFlags(cs));
                // Color
                if (cs.getSpanTypeId() == 2) {
                    // decodeStyledText reads this hex value back with Color.parseColor.
                    spanEncoded += FIELD_SEPARATOR + "color" + VALUE_SEPARATOR + com.LANDERA.vipnotes.AppCore.colorToHex(((ForegroundColorSpan) cs).getForegroundColor());
                }
                // RelativeSize
                if (cs.getSpanTypeId() == 3) {
                    spanEncoded += FIELD_SEPARATOR + "style" + VALUE_SEPARATOR + String.valueOf(((RelativeSizeSpan) cs).getSizeChange());
                }
                // StyleSpan (Bold, Italic)
                if (cs.getSpanTypeId() == 7) {
                    spanEncoded += FIELD_SEPARATOR + "style" + VALUE_SEPARATOR + String.valueOf(((StyleSpan) cs).getStyle());
                }
                // Highlighted text (BackgroundColorSpan)
                if (cs.getSpanTypeId() == 12) {
                    BackgroundColorSpan bgcSpan = ((BackgroundColorSpan) cs);
                    // The color is written only when it differs from the current highlight color;
                    // otherwise decoding falls back to NoteData.highlightColorValue as it is at
                    // that time.
                    if (bgcSpan.getBackgroundColor() != com.LANDERA.vipnotes.NoteData.highlightColorValue) {
                        spanEncoded += FIELD_SEPARATOR + "color" + VALUE_SEPARATOR + com.LANDERA.vipnotes.AppCore.colorToHex(bgcSpan.getBackgroundColor());
                    }
                }
                // Url
                if (cs.getSpanTypeId() == 11) {
                    spanEncoded += FIELD_SEPARATOR + "url" + VALUE_SEPARATOR + ((URLSpan) cs).getURL();
                }
                // Wrapping both sides in SPAN_SEPARATOR makes the check match whole chunks only.
                // An identical span already written is skipped, and a chunk that is merely a
                // prefix of another is not mistaken for it.
                if (!(SPAN_SEPARATOR + encodedSpans + SPAN_SEPARATOR).contains(SPAN_SEPARATOR + spanEncoded + SPAN_SEPARATOR)) {
                    if (!encodedSpans.equals("")) {
                        encodedSpans += SPAN_SEPARATOR;
                    }
                    encodedSpans += spanEncoded;
                }
            }
        }
        return encodedSpans;
    }

    /**
     * Returns only the text before the sub-item delimiter, with the same mode rules as
     * decodeStyledText. A lone placeholder "◙" comes back as is; the callers blank it.
     */
    public static String firstSubItem(String text, int delimiterMode) {
        String source = text;
        if (text.equals("◙")) {
            text = "";
        }
        String recognizedDelimiter = com.LANDERA.vipnotes.NoteData.getDelimiter("DelimSubItemFieldPart", adjustDelimiterMode(source, delimiterMode));
        if (!recognizedDelimiter.equals("")) {
            // This splits source rather than the blanked text, so with a non-empty delimiter a
            // lone "◙" comes back unchanged. The blanked empty text is returned only when
            // getDelimiter gives an empty string.
            String[] fields = source.split(recognizedDelimiter);
            if (fields.length > 0) {
                text = fields[0];
            } else {
                text = "";
            }
        }
        return text;
    }

    /**
     * Other modes pass through unchanged. For example, mode 0 with text containing "<vn.itm>"
     * returns 1, while mode 2 stays 2 whatever the text holds.
     */
    public static int adjustDelimiterMode(String text, int delimiterMode) {
        // Mode 0 becomes 1 when the text already contains the long delimiters
        if (
                delimiterMode == 0 && (
                        text.contains("<vn.ln>")
                                || text.contains("<vn.itm>")
                                || text.contains("<vn.sub>")
                                || text.contains("<vn.fld>")
                                || text.contains("<vn.fldpart>")
                )
        ) {
            delimiterMode = 1;
        }
        return delimiterMode;
    }

}
