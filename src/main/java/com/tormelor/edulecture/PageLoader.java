/*
 * Switches the open page: it saves pending edits, records pageIndex as current, opens that page,
 * and posts PageNavUpdater to the UI thread. It then dismisses the page jump dialog, clears the
 * pending action and saves the page state.
 */
package com.tormelor.edulecture;

class PageLoader implements Runnable {
  final PageActivity pageActivity;
  final int pageIndex;
  final int lastIndex;
  final int pageCount;

  PageLoader(PageActivity pageActivity, int pageIndex, int lastIndex, int pageCount) {
    this.pageActivity = pageActivity;
    this.pageIndex = pageIndex;
    this.lastIndex = lastIndex;
    this.pageCount = pageCount;
  }

  @Override
  public void run() {
    PageActivity.getPageView(pageActivity).saveIfModified();
    // Must come before PageNavUpdater is posted, because that updater compares the current index
    // with lastIndex and pageCount.
    PageActivity.setCurrentPageIndex(pageActivity, pageIndex);
    PageActivity.getPageView(pageActivity).openPage(pageIndex, true);
    pageActivity.runOnUiThread(new PageNavUpdater(this));
    PageActivity.getPageJumpDialog(pageActivity).dismiss();
    PageActivity.getControlBar(pageActivity).setPendingAction(LectureMenuController.ToolAction.NONE);
    PageActivity.triggerSaveCurrentPageState(pageActivity);
  }
}
