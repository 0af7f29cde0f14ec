/*
 * Saves the modified note on the worker thread started by THUMBNAIL, dismisses the page jump
 * dialog, then posts ThumbnailUiUpdater so the page dialog opens on the UI thread.
 */
package com.tormelor.edulecture;

class ThumbnailTask implements Runnable {
  final ToolbarActionListener listener;

  ThumbnailTask(ToolbarActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    PageActivity.getPageView(listener.pageActivity).saveIfModified();
    PageActivity.getPageJumpDialog(listener.pageActivity).dismiss();
    listener.pageActivity.runOnUiThread(new ThumbnailUiUpdater(this));
  }
}
