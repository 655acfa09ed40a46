/*
 * Holds two mutable public WidgetParams references named first and second.
 */
package app.styleable;

import com.LANDERA.vipnotes.WidgetParams;

public class TablePair {
  public WidgetParams first;
  public WidgetParams second;
  
}
