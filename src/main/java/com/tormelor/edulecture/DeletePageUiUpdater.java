/*
 * Opens the delete-page dialog through triggerDeletePageDialog on the UI thread after
 * DeletePageTask has saved, using the same index rule as the fast path in DELETE_PAGE.
 */
package com.tormelor.edulecture;

class DeletePageUiUpdater implements Runnable {
  final DeletePageTask task;

  DeletePageUiUpdater(DeletePageTask task) {
    this.task = task;
  }

  @Override
  public void run() {
      // A negative index means the current page
      if (task.index < 0) {
          // The current index is read now, after saving, not when the action fired; e.g. index -1
          // with current page 2 targets page 2.
          PageActivity.triggerDeletePageDialog(
                  task.listener.pageActivity,
                  PageActivity.getContext(task.listener.pageActivity),
                  PageActivity.getCurrentPageIndex(task.listener.pageActivity)
          );
      } else {
          PageActivity.triggerDeletePageDialog(
                  task.listener.pageActivity,
                  PageActivity.getContext(task.listener.pageActivity),
                  task.index
          );
      }
  }
}
