/*
 * Saves the open note, asks the page view's createNote for a new page index, and on success makes
 * that page current and posts AddPageUiUpdater to the UI thread. A negative index instead sends
 * message 1001 to the dialog handler.
 */
package com.tormelor.edulecture;

import android.app.ProgressDialog;

class AddPageTask implements Runnable {
  final ToolbarActionListener listener;
  final ProgressDialog dialog;

  AddPageTask(ToolbarActionListener listener, ProgressDialog dialog) {
    this.listener = listener;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    PageActivity.getPageView(listener.pageActivity).saveIfModified();
    int index = PageActivity.getPageView(listener.pageActivity).createNote();
    if (index >= 0) {
      PageActivity.setCurrentPageIndex(listener.pageActivity, index);
      listener.pageActivity.runOnUiThread(new AddPageUiUpdater(this));
    } else {
      // Report the failure to the activity's handler
      PageActivity.getDialogHandler(listener.pageActivity).sendEmptyMessage(1001);
    }
    // Reached on success and on failure alike; dismissing fires the ResetModeOnDismissListener
    // attached in ADD_PAGE, which returns the pending action to NONE.
    dialog.dismiss();
  }
}
