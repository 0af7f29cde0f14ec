/*
 * Applies the template id chosen in the CHANGE_TEMPLATE case of ToolbarActionListener on a worker
 * thread. A modified note is saved first only when isNtb holds; then changePageStyle runs, the
 * page jump dialog the caller showed is dismissed and the pending action is reset to NONE.
 */
package com.tormelor.edulecture;

class ChangeTemplateTask implements Runnable {
  final ToolbarActionListener listener;
  final int style;

  ChangeTemplateTask(ToolbarActionListener listener, int style) {
    this.listener = listener;
    this.style = style;
  }

  @Override
  public void run() {
    if (PageActivity.isNtb(listener.pageActivity) && PageActivity.getPageView(listener.pageActivity).isModified()) {
      PageActivity.getPageView(listener.pageActivity).saveIfModified();
    }
    PageActivity.getPageView(listener.pageActivity).changePageStyle(style);
    PageActivity.getPageJumpDialog(listener.pageActivity).dismiss();
    PageActivity.getControlBar(listener.pageActivity).setPendingAction(LectureMenuController.ToolAction.NONE);
  }
}
