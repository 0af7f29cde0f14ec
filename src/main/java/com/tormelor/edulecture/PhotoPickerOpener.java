/*
 * Sets the edit controller to PHOTO mode once PhotoInsertTask has saved the note; INSERT_PIC makes
 * the same call directly when nothing needs saving.
 */
package com.tormelor.edulecture;

import app.image.PhotoToolController;

class PhotoPickerOpener implements Runnable {
  final PhotoInsertTask insertTask;

  PhotoPickerOpener(PhotoInsertTask task) {
    this.insertTask = task;
  }

  @Override
  public void run() {
    PageActivity.getEditController(insertTask.listener.pageActivity).setMode(PhotoToolController.ToolMode.PHOTO);
  }
}
