package app.styleable;

import android.content.Context;

import ui.BaseDialog;

public class AppDialog extends BaseDialog {
  public AppDialog(Context context) {
    super(context);
  }
  
  public AppDialog(Context context, int theme) {
    super(context, theme);
  }
}
