/*
 * Shows a progress dialog that cannot be cancelled and whose content, once shown, is replaced by a
 * bare ProgressBar.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class WaitDialog extends ProgressDialog {

  private Context context;

  public WaitDialog(Context context) {
    super(context);
    this.context = context;
    setCancelable(false);
  }

  @Override public void show() {
    super.show();
    setContentView(new ProgressBar(context));
  }
}
