/*
 * Saves the modified note on a worker thread, dismisses the page jump dialog that DELETE_PAGE
 * showed, then hands its index to DeletePageUiUpdater on the UI thread.
 */
package com.tormelor.edulecture;

class DeletePageTask implements Runnable {
  final ToolbarActionListener listener;
  final int index;

  DeletePageTask(ToolbarActionListener listener, int index) {
    this.listener = listener;
    this.index = index;
  }

  @Override
  public void run() {
    PageActivity.getPageView(listener.pageActivity).saveIfModified();
    PageActivity.getPageJumpDialog(listener.pageActivity).dismiss();
    listener.pageActivity.runOnUiThread(new DeletePageUiUpdater(this));
  }
}
