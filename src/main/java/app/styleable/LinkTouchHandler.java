package app.styleable;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchHandler extends LinkMovementMethod {

  /**
   * SpanInfo is a class that contains info about a clicked link:
   * 1. The span that is clicked (ie. a URLSpan with url & display text).
   */
  protected static class SpanInfo	{
    private ClickableSpan span;
    private String url;

    /**
     * Constructor for the SpanInfo class.
     */
    protected SpanInfo (ClickableSpan span, String url) {
      this.span = span;
      this.url = url;
    }

    /**
     * Returns a SpanInfo object for the given span.
     *
     * @param widget  reference to the TextView widget
     * @param span    reference to the span in TextView
     * @return        a SpanInfo object
     */
    protected static SpanInfo forSpan (TextView widget, ClickableSpan span) {
      String url;
      Spanned txt = (Spanned) widget.getText();

      // Get the URL. If we are dealing with a URLSpan then we need to use
      // the getURL() method, otherwise we just take the substring of chars.
      if (span instanceof URLSpan) {
        url = ((URLSpan)span).getURL();
      } else {
        int start = txt.getSpanStart(span);
        int end = txt.getSpanEnd(span);
        url = txt.subSequence(start, end).toString();
      }

      return new SpanInfo(span, url);
    }

    /**
    * Returns the ClickableSpan that was clicked.
    *
    * @return reference to the clicked ClickableSpan
    */
    protected ClickableSpan getSpan () {
      return span;
    }

  }

  // a reference to the current span that is marked as "clicked"/"pressed"
  private ClickableSpan	pressedSpan;

  // hash of the last widget handled; a new widget gets its auto-link mask cleared
  private int lastWidgetHash = 0;

  /**
   * Dispatches a click on the object to the onClick method.
   */
  protected void dispatchClick(TextView widget, ClickableSpan span) {
    // Get SpanInfo of span and call onClick method
    SpanInfo.forSpan(widget, span).getSpan().onClick(widget);
  }

  /**
   * Finds the span at the location specified by the event e.
   *
   * @param widget          the textview.
   * @param buffer          the spannable textbuffer.
   * @param e               the touch event.
   * @return                the span at the position specified by the touch event
   */
  protected ClickableSpan findSpanAt(TextView widget, Spannable buffer,MotionEvent e) {
    ClickableSpan[] spans;
    int x = (int) e.getX();
    int y = (int) e.getY();

    x -= widget.getTotalPaddingLeft();
    y -= widget.getTotalPaddingTop();

    x += widget.getScrollX();
    y += widget.getScrollY();

    Layout layout = widget.getLayout();

    int line = layout.getLineForVertical(y);
    int off = layout.getOffsetForHorizontal(line, x);

    lineBounds.left = layout.getLineLeft(line);
    lineBounds.top = layout.getLineTop(line);
    lineBounds.right = lineBounds.left + layout.getLineWidth(line);
    lineBounds.bottom = layout.getLineBottom(line);

    if (lineBounds.contains(x,y)) {
      // x,y is within the parameters of the line the user clicked on.
      spans = buffer.getSpans(off, off, ClickableSpan.class);

      for (Object span : spans) {
        if (span instanceof ClickableSpan) {
          return (ClickableSpan) span;
        }
      }
    }
    return null;
  }

  /**
   * Empty method that is called when a span is pressed, ie. a user
   * puts his/her finger on a link.
   *
   * @param span    the span that is pressed.
   * @param textView  the text view that is associated with the span.
   */
  protected void onSpanPressed(TextView textView, ClickableSpan span, Spannable text) {}

  /**
   * Empty method that is called when the press on a span is cancelled.
   *
   * @param textView  the textview that the span was pressed in.
   */
  protected void onPressCancelled(TextView textView) {}

  private final RectF lineBounds = new RectF();

  protected static abstract class ClickTask implements Runnable {}
  
  /**
   * Reset objects and de-select/de-highlight a ClickableSpan if one
   * was selected.
   *
   * @param textView    the reference to the associated TextView
   */
  private void reset(TextView textView) {
    clickPending = false;
    pressedSpan = null;
    onReset(textView);
    onPressCancelled(textView);
  }

  /**
   * Empty method that is called when the object needs to reset its state.
   *
   * @param textView  the textview that the span was pressed in.
   */
  protected void onReset(TextView textView) {}

  /**
   * Handler for touch events.
   *
   * @param   widget                the TextView.
   * @param   buffer                the body of the TextView.
   * @param   event                 the motion event.
   * @return                        boolean indicating if the event was handled.
   */
  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer,MotionEvent event) {
    // check if this is a new widget
    if (lastWidgetHash != widget.hashCode()) {
      lastWidgetHash = widget.hashCode();
      widget.setAutoLinkMask(0);
    }

    ClickableSpan span = findSpanAt(widget, buffer, event);

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      pressedSpan = span;
    }

    boolean res = pressedSpan != null;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (span != null) {
          onSpanPressed(widget, span, buffer);
        }
        return res;
      case MotionEvent.ACTION_CANCEL:
        reset(widget);
        return false;
      case MotionEvent.ACTION_MOVE:
        if (span != pressedSpan) {
          onPressCancelled(widget);
        }
        return res;
      case MotionEvent.ACTION_UP:
        if (!clickPending && res && span == pressedSpan) {
          dispatchClick(widget, span);
        }
        reset(widget);
        return res;
    }
    return false;
  }
  
  private boolean clickPending = false;
  private ClickTask pendingClick;
  
  private static LinkTouchHandler instance;
  
  protected LinkTouchHandler() {}
  
  public static LinkTouchHandler getInstance() { 
    if (instance == null) {
      instance = new LinkTouchHandler();
    } 
    return instance;
  }
}
