/*
 * Runs on the UI thread after a page is added: it refreshes the record buttons, then disables menu
 * item 7 when the current page index is 0 and enables it otherwise.
 */
package com.tormelor.edulecture;

class AddPageUiUpdater implements Runnable {
  final AddPageTask task;

  AddPageUiUpdater(AddPageTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    PageActivity.triggerUpdateRecordButtons(task.listener.pageActivity);
    if (PageActivity.getCurrentPageIndex(task.listener.pageActivity) == 0) {
      PageActivity.getControlBar(task.listener.pageActivity).forceDisableMenuItem(7);
    } else {
      PageActivity.getControlBar(task.listener.pageActivity).forceEnableMenuItem(7);
    }
  }
}
