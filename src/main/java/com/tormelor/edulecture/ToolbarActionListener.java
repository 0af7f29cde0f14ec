/*
 * Routes toolbar callbacks from LectureMenuController into the PageActivity. Pen changes go
 * straight to the page view, while onToolAction dispatches on each ToolAction. For DELETE_PAGE,
 * INSERT_PIC and THUMBNAIL, when isNtb holds and the page view is modified, the page jump dialog
 * is shown and a worker thread runs a task object; ADD_PAGE always uses a worker thread behind a
 * progress dialog, and CHANGE_TEMPLATE does so for every accepted template. The DELETE_PAGE,
 * INSERT_PIC and THUMBNAIL tasks save, dismiss that dialog and come back to the UI thread through
 * runOnUiThread. All state is reached through PageActivity's static accessors.
 */
package com.tormelor.edulecture;

import app.image.DeviceStorage;
import app.image.PhotoToolController;
import app.media.AudioRecordView;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import view.NoteView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ContextThemeWrapper;

class ToolbarActionListener implements LectureMenuController.PenChangeListener {
      /**
       * Read by every task, updater and dismiss listener through their listener field, so they all
       * act on this same activity.
       */
      final PageActivity pageActivity;

      ToolbarActionListener(PageActivity pageActivity) {
        this.pageActivity = pageActivity;
      }

      /**
       * Each pen callback passes its value to the page view unchanged; no range check is done
       * here.
       */
      @Override
      public void onColorChanged(int color) {
        PageActivity.getPageView(pageActivity).setPenColor(color);
      }

      @Override
      public void onOpacityChanged(int opacity) {
        PageActivity.getPageView(pageActivity).setPenAlpha(opacity);
      }

      @Override
      public void onPenTypeChanged(NoteView.PenType penType) {
        PageActivity.getPageView(pageActivity).setPenType(penType);
      }

      @Override
      public void onSizeChanged(float size) {
        PageActivity.getPageView(pageActivity).setPenWidth(size);
      }

      @Override
      public void onToolAction(LectureMenuController.ToolAction action, int itemId) {
        // The meaning of itemId depends on the action: a page target, an on/off flag where 1 means
        // on, a menu item id for icon updates, a template id, or a page index where a negative
        // value means the current page.
        switch (action) {
          case NONE:
          default:
            break;
          case PREV_PAGE:
            PageActivity.triggerPrevPage(pageActivity);
            break;
          case NEXT_PAGE:
            PageActivity.triggerNextPage(pageActivity);
            break;
          case MOVE_TO_PAGE:
            PageActivity.triggerJumpToPage(pageActivity, itemId);
            break;
          case PLAY_PAUSE:
            // With no recorder view, PLAY_PAUSE does nothing, including the visibility step below.
            if (PageActivity.getRecorderView(pageActivity) != null) {
              // The play state cycles three ways: PLAY_STOP starts from a reset page, PLAYING
              // pauses, PLAY_PAUSE resumes; the tapped item's icon pair is swapped to match.
              if (PageActivity.getRecorderView(pageActivity).playState == AudioRecordView.RecordPlayState.PLAY_STOP) {
                PageActivity.getRecorderView(pageActivity).seeking = false;
                // The current page's playback is reset after seeking is cleared and before
                // startPlayer, so a stopped recording is replayed from its reset state rather than
                // resumed.
                PageActivity.getPageView(pageActivity)
                    .getCurrentNote()
                    .getPage(PageActivity.getCurrentPageIndex(pageActivity))
                    .resetPlayback();
                PageActivity.getRecorderView(pageActivity).startPlayer();
                PageActivity.triggerControlState(pageActivity, PageActivity.ControlState.PLAY);
                PageActivity.getControlBar(pageActivity)
                    .setMenuItemState(itemId, ResourceIdsPrimary.playingIcon, ResourceIdsPrimary.playingIconSelected);
              } else if (PageActivity.getRecorderView(pageActivity).playState == AudioRecordView.RecordPlayState.PLAYING) {
                PageActivity.getRecorderView(pageActivity).pausePlayback();
                PageActivity.triggerControlState(pageActivity, PageActivity.ControlState.PLAY);
                PageActivity.getControlBar(pageActivity)
                    .setMenuItemState(itemId, ResourceIdsPrimary.pausedIcon, ResourceIdsPrimary.pausedIconSelected);
              } else if (PageActivity.getRecorderView(pageActivity).playState == AudioRecordView.RecordPlayState.PLAY_PAUSE) {
                PageActivity.getRecorderView(pageActivity).resumePlayback();
                PageActivity.triggerControlState(pageActivity, PageActivity.ControlState.PLAY);
                PageActivity.getControlBar(pageActivity)
                    .setMenuItemState(itemId, ResourceIdsPrimary.playingIcon, ResourceIdsPrimary.playingIconSelected);
              }
              // While item 11 is selected, the action items view is hidden (4 is View.INVISIBLE).
              if (PageActivity.getControlBar(pageActivity).isMenuItemSelected(11)) {
                PageActivity.getActionItemsView(pageActivity).setVisibility(4);
              }
            }
            break;
          case ERASER:
            // Only itemId 1 turns eraser mode on; any other value, including 0 or negative, turns
            // it off.
            if (itemId == 1) {
              PageActivity.getPageView(pageActivity).setEraserMode(true);
            } else {
              PageActivity.getPageView(pageActivity).setEraserMode(false);
            }
            break;
          case ALL_CLEAR:
            PageActivity.getPageView(pageActivity).finishStroke();
            break;
          case ZOOM_MODE:
            if (itemId == 1) {
              PageActivity.getPageView(pageActivity).setZoomMode(true);
            } else {
              PageActivity.getPageView(pageActivity).setZoomMode(false);
            }
            break;
          case REC:
            PageActivity.triggerRecordPermission(pageActivity);
            break;
          case STOP:
            // In the isNtb case the recording is finished against the PDF uri, item 4 is unchecked
            // and released, controls go to STANBY, and the break skips the steps below.
            if (PageActivity.isNtb(pageActivity)) {
              PageActivity.triggerFinishRecording(pageActivity, PageActivity.getPdfUri(pageActivity));
              PageActivity.getControlBar(pageActivity).setMenuItemChecked(4, false);
              PageActivity.getControlBar(pageActivity).forceReleaseMenu(4);
              PageActivity.triggerControlState(pageActivity, PageActivity.ControlState.STANBY);
              break;
            }
            // Otherwise the tool panel, when present, is hidden (4 is View.INVISIBLE) while the
            // device is not ready.
            if (PageActivity.getToolPanel(pageActivity) != null && !pageActivity.isDeviceReady()) {
              PageActivity.getToolPanel(pageActivity).setVisibility(4);
            }
            // The pending page change and direction are cleared before toggling, so no queued page
            // move stays set across the toggle.
            PageActivity.setPendingPageChange(pageActivity, false);
            PageActivity.setPendingDirection(pageActivity, 0);
            PageActivity.triggerToggleRecording(pageActivity);
            break;
          case EXPORT:
            // E.g. a note with text but no serial and 8 selected pages shows the limit message
            // formatted with 5 and 8 and exports nothing; 5 pages pass. A note without text is
            // never limited.
            int selectedPageCount = PageActivity.getControlBar(pageActivity).getSelectedPageCount();
            // Limited notes without a valid serial may export at most 5 pages
            if (PageActivity.getPageView(pageActivity).getCurrentNote().hasText(true)
                && !DeviceStorage.hasSerial(PageActivity.getPageView(pageActivity).getCurrentNote().getText(true))
                && selectedPageCount > 5) {
              String message =
                  String.format(pageActivity.getString(ResourceIdsSecondary.exportPageLimitFormat), 5, selectedPageCount);
              (new AlertDialog.Builder(
                  new ContextThemeWrapper(PageActivity.getContext(pageActivity), android.R.style.Theme_Holo_Light_Dialog)))
                  .setTitle("Warning")
                  .setMessage(message)
                  .setPositiveButton(ResourceIdsSecondary.okLabel, null)
                  .show();
              break;
            }
            // Without a last date the user picks the export options first. Otherwise every page is
            // exported with the note's last date.
            if (!PageActivity.getPageView(pageActivity).getCurrentNote().hasLastDate()) {
              PageActivity.triggerExportDialog(pageActivity);
            } else {
              PageActivity.triggerExport(pageActivity, true,
                  PageActivity.getPageView(pageActivity).getCurrentNote().getLastDate());
            }
            break;
          case ADD_PAGE:
            // The progress dialog is shown on the UI thread before the worker starts; AddPageTask
            // dismisses it, and the listener set below then resets the pending action.
            ProgressDialog progressDialog = ProgressDialog.show(PageActivity.getContext(pageActivity), null,
                pageActivity.getString(ResourceIdsSecondary.addingPageMessage));
            progressDialog.setOnDismissListener(new ResetModeOnDismissListener(this));
            (new Thread(new AddPageTask(this, progressDialog))).start();
            break;
          case DELETE_PAGE:
            // Fast path when nothing must be saved first. A negative itemId means the current
            // page, e.g. -1 with current page 3 opens the dialog for page 3; DeletePageUiUpdater
            // applies the same rule after saving.
            if (!PageActivity.isNtb(pageActivity) || !PageActivity.getPageView(pageActivity).isModified()) {
              if (itemId < 0) {
                PageActivity.triggerDeletePageDialog(
                    pageActivity,
                    PageActivity.getContext(pageActivity),
                    PageActivity.getCurrentPageIndex(pageActivity)
                );
              } else {
                PageActivity.triggerDeletePageDialog(
                    pageActivity,
                    PageActivity.getContext(pageActivity),
                    itemId
                );
              }
              break;
            }
            // Save pending changes on a worker thread first
            PageActivity.getPageJumpDialog(pageActivity).show();
            (new Thread(new DeletePageTask(this, itemId))).start();
            break;
          case IMPORT_PDF:
            PageActivity.triggerOpenPdfPicker(pageActivity);
            break;
          case SHOW_LINK:
            // itemId 1 makes the action items view visible (0 is View.VISIBLE); any other value
            // hides it.
            if (itemId == 1) {
              PageActivity.getActionItemsView(pageActivity).setVisibility(0);
            } else {
              PageActivity.getActionItemsView(pageActivity).setVisibility(4);
            }
            break;
          case EDIT_RECORDING:
            // With no recorder view, EDIT_RECORDING does nothing.
            if (PageActivity.getRecorderView(pageActivity) != null) {
              // With no recording, an information dialog is shown and nothing else changes.
              if (!PageActivity.getRecorderView(pageActivity).hasRecording()) {
                (new AlertDialog.Builder(
                    new ContextThemeWrapper(PageActivity.getContext(pageActivity), android.R.style.Theme_Holo_Light_Dialog)
                )).setTitle(ResourceIdsSecondary.noRecordingTitle)
                    .setMessage(ResourceIdsSecondary.noRecordingMessage)
                    .setPositiveButton(ResourceIdsSecondary.okLabel, null)
                    .show();
                break;
              }
              // Every control is disabled and the recorder view made visible before the current
              // page's playback is reset.
              PageActivity.triggerControlState(pageActivity, PageActivity.ControlState.ALL_DISABLE);
              PageActivity.getRecorderView(pageActivity).setVisibility(0);
              if (PageActivity.getControlBar(pageActivity).isMenuItemSelected(11)) {
                PageActivity.getActionItemsView(pageActivity).setVisibility(4);
              }
              PageActivity.getPageView(pageActivity)
                  .getCurrentNote()
                  .getPage(PageActivity.getCurrentPageIndex(pageActivity))
                  .resetPlayback();
            }
            break;
          case INSERT_PIC:
            // Same save-first pattern as DELETE_PAGE: PhotoInsertTask saves and PhotoPickerOpener
            // then sets the same PHOTO mode on the UI thread.
            if (!PageActivity.isNtb(pageActivity) || !PageActivity.getPageView(pageActivity).isModified()) {
              PageActivity.getEditController(pageActivity).setMode(PhotoToolController.ToolMode.PHOTO);
              break;
            }
            PageActivity.getPageJumpDialog(pageActivity).show();
            (new Thread(new PhotoInsertTask(this))).start();
            break;
          case SET_ORIGIN:
            // Item 10 is released and zoom turned off before entering ORIGIN mode.
            PageActivity.getControlBar(pageActivity).forceReleaseMenu(10);
            PageActivity.getPageView(pageActivity).setZoomMode(false);
            PageActivity.getEditController(pageActivity).setMode(PhotoToolController.ToolMode.ORIGIN);
            break;
          case CHANGE_TEMPLATE:
            // Only templates matching the page orientation are accepted
            boolean landscape = PageActivity.getPageView(pageActivity).isLandscape();
            if (!landscape || itemId < ResourceIdsPrimary.firstLandscapeTemplate) {
              if (landscape || itemId >= ResourceIdsPrimary.firstLandscapeTemplate) {
                String title = "Invalid template";
                String message = landscape
                    ? pageActivity.getString(ResourceIdsSecondary.landscapeTemplateMessage)
                    : pageActivity.getString(ResourceIdsSecondary.portraitTemplateMessage);
                (new AlertDialog.Builder(new ContextThemeWrapper(PageActivity.getContext(pageActivity),
                    android.R.style.Theme_Holo_Light_Dialog)))
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
                    .setOnDismissListener(new TemplateDismissListener(this));
                break;
              }
              PageActivity.getPageJumpDialog(pageActivity).show();
              (new Thread(new ChangeTemplateTask(this, itemId))).start();
            } else {
              PageActivity.getPageJumpDialog(pageActivity).show();
              (new Thread(new ChangeTemplateTask(this, itemId))).start();
            }
            break;
          case HOME:
            PageActivity.triggerExitDialog(pageActivity, PageActivity.getContext(pageActivity));
            break;
          case THUMBNAIL:
            // Same save-first pattern: ThumbnailTask saves and ThumbnailUiUpdater then opens the
            // same page dialog on the UI thread.
            if (!PageActivity.isNtb(pageActivity) || !PageActivity.getPageView(pageActivity).isModified()) {
              PageActivity.getControlBar(pageActivity).showPageDialog();
              break;
            }
            PageActivity.getPageJumpDialog(pageActivity).show();
            (new Thread(new ThumbnailTask(this))).start();
        }

      }
    }
