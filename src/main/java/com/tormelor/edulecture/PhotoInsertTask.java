/*
 * Saves the modified note on the worker thread started by INSERT_PIC, dismisses the page jump
 * dialog, then posts PhotoPickerOpener so photo mode is set on the UI thread.
 */
package com.tormelor.edulecture;

class PhotoInsertTask implements Runnable {
  final ToolbarActionListener listener;

  PhotoInsertTask(ToolbarActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    PageActivity.getPageView(listener.pageActivity).saveIfModified();
    PageActivity.getPageJumpDialog(listener.pageActivity).dismiss();
    listener.pageActivity.runOnUiThread(new PhotoPickerOpener(this));
  }
}
