/*
 * Attached to the ADD_PAGE progress dialog, so that when AddPageTask dismisses it, the control
 * bar's pending action goes back to NONE.
 */
package com.tormelor.edulecture;

import android.content.DialogInterface;

class ResetModeOnDismissListener implements DialogInterface.OnDismissListener {
  final ToolbarActionListener listener;

  ResetModeOnDismissListener(ToolbarActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    PageActivity.getControlBar(listener.pageActivity).setPendingAction(LectureMenuController.ToolAction.NONE);
  }
}
