/*
 * Subclasses the Material alert dialog builder with pass-through constructors, one of which also
 * takes a theme resource id.
 */
package app.styleable;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AppDialog extends MaterialAlertDialogBuilder {
  public AppDialog(Context context) {
    super(context);
  }
  
  public AppDialog(Context context, int theme) {
    super(context, theme);
  }
}
