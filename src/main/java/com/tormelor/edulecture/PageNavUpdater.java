/*
 * Runs on the UI thread after PageLoader changes page and toggles menu items 7 and 8 only when the
 * move crosses the first or last page; in every other case their state is left unchanged.
 */
package com.tormelor.edulecture;

class PageNavUpdater implements Runnable {
  final PageLoader loader;

  PageNavUpdater(PageLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
      // Menu item 7 follows whether the current page is the first one
      if (loader.lastIndex == 0 && PageActivity.getCurrentPageIndex(loader.pageActivity) > 0) {
          PageActivity.getControlBar(loader.pageActivity).forceEnableMenuItem(7);
      } else if (loader.lastIndex > 0 && PageActivity.getCurrentPageIndex(loader.pageActivity) == 0) {
          PageActivity.getControlBar(loader.pageActivity).forceDisableMenuItem(7);
      }
      // Menu item 8 follows whether the current page is the last one
      if (PageActivity.hasFbActions(loader.pageActivity)) {
          // With pageCount 5, moving from 4 to 1 enables item 8 and moving from 2 to 4 disables
          // it; without hasFbActions item 8 is never touched.
          if (loader.lastIndex + 1 == loader.pageCount && PageActivity.getCurrentPageIndex(loader.pageActivity) + 1 < loader.pageCount) {
              PageActivity.getControlBar(loader.pageActivity).forceEnableMenuItem(8);
          } else if (loader.lastIndex + 1 < loader.pageCount && PageActivity.getCurrentPageIndex(loader.pageActivity) + 1 == loader.pageCount) {
              PageActivity.getControlBar(loader.pageActivity).forceDisableMenuItem(8);
          }
      }
  }
}
