/*
 * Opens the control bar's page dialog on the UI thread once ThumbnailTask has saved the note.
 */
package com.tormelor.edulecture;

class ThumbnailUiUpdater implements Runnable {
  final ThumbnailTask task;

  ThumbnailUiUpdater(ThumbnailTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    PageActivity.getControlBar(task.listener.pageActivity).showPageDialog();
  }
}
