/*
 * Builds a note board panel that shows one NoteListModel either as a BoardView grid or as a
 * PaletteView list, under a toolbar row across the top. The constructor creates the model, then
 * the toolbar, then both views, and wires each view's callbacks back into updateControlVisibility
 * and on to the external BoardActionListener. The viewMode field, flipped by the toolbar toggle,
 * decides which view is visible and which one addEntry, loadFile, handleBack, isFolderOpen and
 * exitSelection delegate to. Sizes are fixed design units passed through ScreenUtils.scaleInt, and
 * applyOrientation recomputes them on rotation.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONException;

import app.dialog.DialogHelper;
import app.download.DownloadResult.ResultCode;
import app.note.NoteDatabase;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.ui.ItemData.ItemType;
import app.util.Delays;
import app.util.ScreenUtils;

public class BoardPanel extends FrameLayout {
	/**
	 * Starts as GRID, which matches the view mode toggle's initial unchecked state; the toggle's
	 * listener is the only place that changes it.
	 */
	private ViewMode viewMode = ViewMode.GRID;
	private NoteDatabase dataSource = null;
	/**
	 * One model built over dataSource and handed to both the grid and the list, so both views show
	 * the same items and loadFile can update folder counts in it.
	 */
	private NoteListModel storage = null;
	private Context context = null;
	private final int originX = 0;
	private final int portraitMarginTop = 148;
	private final int portraitWidth = 800;
	/**
	 * 1280 - 148 = 1132 units: the panel's long side, used as the height in portrait and as the
	 * width in landscape.
	 */
	private final int landscapeWidth = 1280 - 148;
	/**
	 * 400 / 5 = 80 units: the toolbar height and the vertical offset at which the grid and list
	 * begin.
	 */
	private final int rowHeight = 400 / 5;

	private BoardView gridView = null;
	private ToggleButton viewModeToggle = null;
	private PaletteView listView = null;
	private FrameLayout toolbar = null;
	private TextView statusText = null;
	private Button clearButton = null;
	private ToggleButton selectAllToggle = null;
	private Button cutButton = null;
	private Button pasteButton = null;
	private Button moreButton = null;

	/**
	 * Must be set through setOnBoardActionListener before any item is tapped, because both view
	 * callbacks call it without a null check.
	 */
	private BoardActionListener actionListener = null;

	public BoardPanel(Context context, NoteDatabase dataSource,
			boolean allowEdit) {
		super(context);
		this.context = context;
		this.dataSource = dataSource;
		// In portrait the panel is 800 x 1132 units, pushed down 148 units from the top.
		LayoutParams lp = new LayoutParams(ScreenUtils.scaleInt(true, portraitWidth), ScreenUtils
				.scaleInt(false, landscapeWidth));
		lp.setMargins(ScreenUtils.scaleInt(true, originX), ScreenUtils.scaleInt(false, portraitMarginTop), 0,
				0);
		setLayoutParams(lp);

		storage = new NoteListModel(dataSource);
		createToolbar();
		// The grid starts below the toolbar at y = 80 and is 1132 - 80 = 1052 units tall, so it
		// never covers the toolbar; the list uses the same frame.
		gridView = new BoardView(context, storage, originX, ScreenUtils.scaleInt(false, rowHeight),
				ScreenUtils.scaleInt(true, portraitWidth), ScreenUtils
						.scaleInt(false, landscapeWidth - rowHeight), allowEdit);
		gridView.setOnBoardGridActionListener(new BoardView.BoardActionListener() {
			@Override
			public void onEmpty() {
				updateControlVisibility();
			}

			@Override
			public void onItemAction(int row, int col) {
				BoardPanel.this.actionListener.onCellAction(row, col);
			}
		});
		listView = new PaletteView(context, storage, originX, ScreenUtils.scaleInt(false, rowHeight),
				ScreenUtils
						.scaleInt(true, portraitWidth), ScreenUtils
						.scaleInt(false, landscapeWidth - rowHeight));
		// The list starts hidden; updateViewVisibility below sets the real state from viewMode.
		listView.setVisibility(View.INVISIBLE);
		listView.setOnBoardListActionListener(new PaletteView.BoardListActionListener() {
			@Override
			public void onSelectionChanged() {
				updateControlVisibility();
			}

			@Override
			public void onItemAction(int row, int col) {
				BoardPanel.this.actionListener.onCellAction(row, col);
			}

			@Override
			public void onFolderEntered(String folderName) {
				// change status text
				statusText.setText(folderName);
				// if parent is valid, enable paste button
				if (listView.isInFolder())
					pasteButton.setVisibility(View.VISIBLE);
				else
					pasteButton.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onCheckModeChanged(boolean isChecked) {
				// Mirrors the list's check mode onto the toolbar toggle so its checked image stays
				// in step.
				selectAllToggle.setChecked(isChecked);
			}

		});
		addView(gridView);
		addView(listView);
		// Both calls read gridView and listView, so they can only run after both views exist.
		updateViewVisibility();
		updateControlVisibility();
	}

	private void createToolbar() {
		// Toolbar slots in design units: buttons 50 wide, 15 apart, starting 30 from the left, so
		// slot n begins at 30 + 65n.
		int leftMargin = ScreenUtils.scaleInt(true, 30);
		int pad = ScreenUtils.scaleInt(true, 15);
		int topMargin = ScreenUtils.scaleInt(false, 15);
		// set toolbar frame
		toolbar = new FrameLayout(context);
		toolbar.setLayoutParams(new LayoutParams(ScreenUtils.scaleInt(true, portraitWidth),
				ScreenUtils.scaleInt(true, rowHeight)));
		addView(toolbar);
		// add clear button
		int btnSize = ScreenUtils.scaleInt(true, 50);
		clearButton = new Button(context);
		LayoutParams bp = new LayoutParams(btnSize, btnSize);
		bp.setMargins(leftMargin, topMargin, 0, 0);
		clearButton.setLayoutParams(bp);
		// A StateListDrawable uses the first state set that matches, so the pressed and
		// not-pressed images each cover half of the button's states.
		StateListDrawable bgSrc = new StateListDrawable();
		bgSrc.addState(new int[] {android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.clearPressed));
		bgSrc.addState(new int[] {-android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.clearNormal));
		clearButton.setBackgroundDrawable(bgSrc);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When listView.selectAll() returns true the toolbar toggle is reset and the
				// buttons switch to the check-mode set.
				if (listView.selectAll()) {
					selectAllToggle.setChecked(false);
					updateControlVisibility();
				} else {
					// Otherwise a confirmation dialog is shown using the clear alert title and
					// message strings.
					DialogHelper.showConfirmDialog(context, context
							.getString(ResourceIdsSecondary.clearAlertTitle),
							context
									.getString(ResourceIdsSecondary.clearAlertMessage),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
				}
			}
		});
		toolbar.addView(clearButton);

		// add select all button
		selectAllToggle = new ToggleButton(context);
		bp = new LayoutParams(btnSize, btnSize);
		bp.setMargins(leftMargin, topMargin, 0, 0);
		selectAllToggle.setLayoutParams(bp);
		bgSrc = new StateListDrawable();
		// These four entries cover every checked and pressed combination, so the toggle always has
		// an image.
		bgSrc.addState(new int[] {
				android.R.attr.state_checked,
				android.R.attr.state_pressed}, this.getResources().getDrawable(
				ResourceIdsPrimary.selectAllCheckedPressed));
		bgSrc.addState(new int[] {
				android.R.attr.state_checked,
				-android.R.attr.state_pressed}, this.getResources().getDrawable(
				ResourceIdsPrimary.selectAllChecked));
		bgSrc.addState(new int[] {
				-android.R.attr.state_checked,
				android.R.attr.state_pressed}, this.getResources().getDrawable(
				ResourceIdsPrimary.selectAllUncheckedPressed));
		bgSrc.addState(new int[] {
				-android.R.attr.state_checked,
				-android.R.attr.state_pressed}, this.getResources().getDrawable(
				ResourceIdsPrimary.selectAllUnchecked));
		selectAllToggle.setBackgroundDrawable(bgSrc);
		// All texts are emptied so the toggle shows only its background image and no On/Off label.
		selectAllToggle.setTextOff("");
		selectAllToggle.setTextOn("");
		selectAllToggle.setText("");
		selectAllToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ToggleButton flips its checked state before the click listener runs, so
				// isChecked already holds the new value here.
				listView.setCheckAll(selectAllToggle.isChecked());
			}
		});
		toolbar.addView(selectAllToggle);

		// add cut button
		cutButton = new Button(context);
		bp = new LayoutParams(btnSize, btnSize);
		// Slot 1: x = 30 + 65 = 95 units.
		bp.setMargins(leftMargin + (btnSize + pad), topMargin, 0, 0);
		cutButton.setLayoutParams(bp);
		bgSrc = new StateListDrawable();
		bgSrc.addState(new int[] {android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.cutPressed));
		bgSrc.addState(new int[] {-android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.cutNormal));
		cutButton.setBackgroundDrawable(bgSrc);
		cutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.deleteSelected();
			}
		});
		toolbar.addView(cutButton);

		// add paste button
		pasteButton = new Button(context);
		bp = new LayoutParams(btnSize, btnSize);
		// Also slot 1, shared with cut: paste is shown only outside check mode and cut only inside
		// it.
		bp.setMargins(leftMargin + (btnSize + pad), topMargin, 0, 0);
		pasteButton.setLayoutParams(bp);
		bgSrc = new StateListDrawable();
		bgSrc.addState(new int[] {android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.pastePressed));
		bgSrc.addState(new int[] {-android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.pasteNormal));
		pasteButton.setBackgroundDrawable(bgSrc);
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.handleBack();
			}
		});
		toolbar.addView(pasteButton);

		// add more button
		moreButton = new Button(context);
		bp = new LayoutParams(btnSize, btnSize);
		// Slot 2: x = 30 + 130 = 160 units.
		bp.setMargins(leftMargin + (btnSize + pad) * 2, topMargin, 0, 0);
		moreButton.setLayoutParams(bp);
		bgSrc = new StateListDrawable();
		bgSrc.addState(new int[] {android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.morePressed));
		bgSrc.addState(new int[] {-android.R.attr.state_pressed}, this.getResources()
				.getDrawable(ResourceIdsPrimary.moreNormal));
		moreButton.setBackgroundDrawable(bgSrc);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.renameSelected();
			}
		});
		toolbar.addView(moreButton);

		// add status text
		statusText = new TextView(context);
		// The text starts after slot 2 at 30 + 195 = 225 and is 800 - 2 × 225 = 350 units wide, so
		// equal margins keep it centred in the toolbar; long names are cut with an ellipsis.
		bp = new LayoutParams(ScreenUtils.scaleInt(true, portraitWidth) - (leftMargin + (btnSize + pad) * 3) * 2,
				ScreenUtils.scaleInt(false, rowHeight));
		bp.setMargins(leftMargin + (btnSize + pad) * 3, 0, 0, 0);
		statusText.setLayoutParams(bp);
		statusText.setTextColor(Color.argb(0xff, 0xb9, 0xd2, 0x55));
		statusText.setPadding(0, 0, 0, 0);
		statusText.setGravity(Gravity.CENTER);
		statusText.setSingleLine();
		statusText.setEllipsize(TextUtils.TruncateAt.END);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(false, 30));
		toolbar.addView(statusText);

		// add view mode toggle
		viewModeToggle = new ToggleButton(context);
		bp = new LayoutParams(ScreenUtils.scaleInt(true, 122), ScreenUtils
				.scaleInt(true, 44));
		// Right-aligned: x = 800 - (30 + 122) = 648 units, leaving the same 30-unit margin as the
		// left side.
		bp.setMargins(ScreenUtils.scaleInt(true, portraitWidth) - (leftMargin + ScreenUtils.scaleInt(true, 122)), ScreenUtils
				.scaleInt(false, 18), 0, 0);
		viewModeToggle.setLayoutParams(bp);
		bgSrc = new StateListDrawable();
		bgSrc.addState(new int[] {android.R.attr.state_checked}, this.getResources()
				.getDrawable(ResourceIdsPrimary.viewModeList));
		bgSrc.addState(new int[] {-android.R.attr.state_checked}, this.getResources()
				.getDrawable(ResourceIdsPrimary.viewModeGrid));
		viewModeToggle.setBackgroundDrawable(bgSrc);
		viewModeToggle.setTextOff("");
		viewModeToggle.setTextOn("");
		viewModeToggle.setText("");
		viewModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sets the shared Delays.taskStatus flag, which loadFile checks, and clears any
				// folder name left in the status text.
				Delays.taskStatus = 2000;
				statusText.setText("");
				if (isChecked) {
					viewMode = ViewMode.LIST;
				} else {
					viewMode = ViewMode.GRID;
				}
				updateViewVisibility();
				updateControlVisibility();
			}
		});
		toolbar.addView(viewModeToggle);
	}

	/**
	 * Each view reloads its data before it is shown, so edits made while it was hidden appear.
	 */
	private void updateViewVisibility() {
		if (viewMode == ViewMode.GRID) {
			gridView.refresh();
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			listView.reloadList(true);
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * In grid mode every list button is hidden and the view mode toggle shows unless the grid is
	 * editing; in list mode check mode picks between the normal set and the selection set.
	 */
	private void updateControlVisibility() {
		if (viewMode == ViewMode.GRID) {
			if (!gridView.isEditMode())
				viewModeToggle.setVisibility(View.VISIBLE);
			else
				viewModeToggle.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
			selectAllToggle.setVisibility(View.INVISIBLE);
			cutButton.setVisibility(View.INVISIBLE);
			moreButton.setVisibility(View.INVISIBLE);
			pasteButton.setVisibility(View.INVISIBLE);
		} else {
			if (!listView.isCheckMode()) {
				viewModeToggle.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.VISIBLE);
				selectAllToggle.setVisibility(View.INVISIBLE);
				cutButton.setVisibility(View.INVISIBLE);
				moreButton.setVisibility(View.INVISIBLE);
				// if parent is valid, enable paste button
				if (listView.isInFolder())
					pasteButton.setVisibility(View.VISIBLE);
				else
					pasteButton.setVisibility(View.INVISIBLE);
			} else {
				viewModeToggle.setVisibility(View.INVISIBLE);
				clearButton.setVisibility(View.INVISIBLE);
				selectAllToggle.setVisibility(View.VISIBLE);
				cutButton.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.VISIBLE);
				pasteButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The item goes into the shared model first; the grid then redraws and scrolls to the end,
	 * while the list adds the row itself.
	 */
	public void addEntry(ItemType type, String name, int pos) {
		storage.addItem(type, name, pos);
		if (viewMode == ViewMode.GRID) {
			gridView.refresh();
			gridView.scrollToEnd();
		} else
			listView.addItem();
	}

	/**
	 * Rebuilds layout params for the panel, both views, the toolbar, the status text and the
	 * toggle; the left-anchored buttons keep their positions, since only the width changes.
	 */
	public void applyOrientation(Configuration cf) {
		int leftMargin = ScreenUtils.scaleInt(true, 30);
		int pad = ScreenUtils.scaleInt(true, 15);
		int btnSize = ScreenUtils.scaleInt(true, 50);
		// Orientations other than portrait and landscape match no case and leave the layout
		// unchanged.
		switch (cf.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				LayoutParams lp = new LayoutParams(ScreenUtils.scaleInt(true, portraitWidth),
						ScreenUtils
								.scaleInt(false, landscapeWidth));
				lp.setMargins(ScreenUtils.scaleInt(true, originX), ScreenUtils
						.scaleInt(false, portraitMarginTop), 0, 0);
				setLayoutParams(lp);
				gridView.relayout(originX, ScreenUtils.scaleInt(false, rowHeight), ScreenUtils
						.scaleInt(true, portraitWidth), ScreenUtils
						.scaleInt(false, landscapeWidth - rowHeight));
				listView.updateLayout(originX, ScreenUtils.scaleInt(false, rowHeight),
						ScreenUtils
								.scaleInt(true, portraitWidth), ScreenUtils
								.scaleInt(false, landscapeWidth - rowHeight));
				toolbar.setLayoutParams(new LayoutParams(ScreenUtils
						.scaleInt(true, portraitWidth), ScreenUtils
						.scaleInt(true, rowHeight)));
				// Status width follows the same rule as in createToolbar: panel width minus twice
				// the 225-unit left offset.
				lp = new LayoutParams(ScreenUtils.scaleInt(true, portraitWidth)
						- (leftMargin + (btnSize + pad) * 3) * 2, ScreenUtils
						.scaleInt(false, rowHeight));
				lp.setMargins(leftMargin + (btnSize + pad) * 3, 0, 0, 0);
				statusText.setLayoutParams(lp);
				lp = new LayoutParams(ScreenUtils.scaleInt(true, 122), ScreenUtils
						.scaleInt(true, 44));
				lp.setMargins(ScreenUtils.scaleInt(true, portraitWidth) - (leftMargin + ScreenUtils.scaleInt(true, 122)),
						ScreenUtils.scaleInt(false, 18), 0, 0);
				viewModeToggle.setLayoutParams(lp);
				break;
			// Landscape swaps the axes: the panel is 1132 x 800 units, moved 148 units in from the
			// left instead of down from the top.
			case Configuration.ORIENTATION_LANDSCAPE:
				lp = new LayoutParams(ScreenUtils.scaleInt(true, landscapeWidth),
						ScreenUtils.scaleInt(false, portraitWidth));
				lp.setMargins(ScreenUtils.scaleInt(true, portraitMarginTop), ScreenUtils
						.scaleInt(false, originX), 0, 0);
				setLayoutParams(lp);
				// Views still start at y = 80, now 800 - 80 = 720 units tall.
				gridView.relayout(originX, ScreenUtils.scaleInt(false, rowHeight), ScreenUtils
						.scaleInt(true, landscapeWidth), ScreenUtils
						.scaleInt(false, portraitWidth - rowHeight));
				listView.updateLayout(originX, ScreenUtils.scaleInt(false, rowHeight),
						ScreenUtils
								.scaleInt(true, landscapeWidth), ScreenUtils
								.scaleInt(false, portraitWidth - rowHeight));
				toolbar.setLayoutParams(new LayoutParams(ScreenUtils
						.scaleInt(true, landscapeWidth), ScreenUtils
						.scaleInt(true, rowHeight)));
				lp = new LayoutParams(ScreenUtils.scaleInt(true, landscapeWidth)
						- (leftMargin + (btnSize + pad) * 3) * 2, ScreenUtils
						.scaleInt(false, rowHeight));
				lp.setMargins(leftMargin + (btnSize + pad) * 3, 0, 0, 0);
				statusText.setLayoutParams(lp);
				lp = new LayoutParams(ScreenUtils.scaleInt(true, 122), ScreenUtils
						.scaleInt(true, 44));
				lp.setMargins(ScreenUtils.scaleInt(true, landscapeWidth) - (leftMargin + ScreenUtils.scaleInt(true, 122)),
						ScreenUtils.scaleInt(false, 18), 0, 0);
				viewModeToggle.setLayoutParams(lp);
				break;
		}
	}

	/**
	 * Removes the named item: location[0] is the folder index or negative for a top-level item,
	 * and location[1] is the item index or negative when nothing is found.
	 */
	public ResultCode loadFile(String fileName) {
		int[] location = dataSource.findItem(fileName);
		if (location[1] < 0) {
			return ResultCode.FILE_NOT_FOUND;
		}
		boolean isMove = false;
		// If the toggle's flag is 2000 it is changed to 2003 for the duration of the removal and
		// put back to 2000 afterwards; any other value is left alone.
		if (Delays.taskStatus == 2000) {
			Delays.taskStatus = 2003;
			isMove = true;
		}

		ResultCode ret = ResultCode.OK;
		// For example, {-1, 3} deletes top-level item 3 through the model and returns its result
		// code, while {2, 5} removes item 5 from pack 2.
		if (location[0] < 0) {
			ret = storage.deleteItem(location[1]);
		} else {
			try {
				if (dataSource.getPack(location[0]).removeItem(location[1])) {
					ret = ResultCode.OK;
					// update count of corresponding folder
					((ItemData) storage.getItems().get(location[0])).childCount = dataSource.getPack(location[0])
							.size();
				} else {
					// A false result from removeItem is reported as NOT_ENOUGH_SPACE.
					ret = ResultCode.NOT_ENOUGH_SPACE;
				}
			} catch (JSONException e) {
				ret = ResultCode.JSON_ERROR;
			}
		}

		if (isMove) {
			Delays.taskStatus = 2000;
		}
		// Views are refreshed only on success; the list refreshes whichever level, folder or root,
		// is showing.
		if (ret == ResultCode.OK)
			if (viewMode == ViewMode.GRID) {
				gridView.refreshAdapter();
			} else {
				if (listView.isInFolder()) {
					listView.refreshFolderItems(true);
				} else {
					listView.refreshRootItems(true);
				}
			}

		return ret;
	}

	/**
	 * Returns the visible view's result: the grid leaves edit mode, the list goes through its own
	 * back handling.
	 */
	public boolean handleBack() {
		if (viewMode == ViewMode.GRID) {
			return gridView.exitEditMode();
		} else {
			return listView.handleBack();
		}
	}

	/**
	 * Reports whether the grid is in edit mode, or whether the list is in check mode. Nothing is
	 * changed.
	 */
	public boolean isSelecting() {
		if (viewMode == ViewMode.GRID) {
			return gridView.isEditMode();
		} else {
			return listView.isCheckMode();
		}
	}

	/**
	 * In grid mode this asks whether the grid has a folder opened; in list mode whether the list
	 * is inside a folder.
	 */
	public boolean isFolderOpen() {
		if (viewMode == ViewMode.GRID) {
			return gridView.isFolderOpened();
		} else {
			return listView.isInFolder();
		}
	}

	/**
	 * The grid handles this the same way as handleBack; the list instead clears its selection.
	 */
	public boolean exitSelection() {
		if (viewMode == ViewMode.GRID) {
			return gridView.exitEditMode();
		} else {
			return listView.clearSelection();
		}
	}

	public void setOnBoardActionListener(BoardActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Receives the row and column of a tapped cell from whichever view is showing.
	 */
	public static interface BoardActionListener {
		public void onCellAction(int row, int col);
	}

	/**
	 * GRID shows the BoardView and LIST the PaletteView; the toolbar toggle's checked state maps
	 * to LIST.
	 */
	private enum ViewMode {
		GRID,
		LIST
	}
}
