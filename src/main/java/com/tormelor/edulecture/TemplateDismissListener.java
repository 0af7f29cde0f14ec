/*
 * Attached to the invalid-template warning in CHANGE_TEMPLATE; closing that dialog resets the
 * pending action to NONE, as ChangeTemplateTask does on the accepted path.
 */
package com.tormelor.edulecture;

import android.content.DialogInterface;

class TemplateDismissListener implements DialogInterface.OnDismissListener {
  final ToolbarActionListener listener;

  TemplateDismissListener(ToolbarActionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    PageActivity.getControlBar(listener.pageActivity).setPendingAction(LectureMenuController.ToolAction.NONE);
  }
}
