/*
 * Builds a bar of twelve image items, plus a toggle button on the right that shows or hides the
 * strip holding them. The constructor first computes each item's left margin with layoutItems. It
 * then creates the items under keys 0 to 11 in menuTable and wraps their callbacks so they reach
 * one OnMenuBarChangeListener. The public methods look items up by key and pass state changes on
 * to MenuItemView. Every index-taking method needs an existing key, since a missing key makes the
 * lookup return null.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

import java.util.Hashtable;

/**
 * 菜单栏
 * */
public class MenuBar extends FrameLayout {
	
	
	/**
	 * Item size in unscaled units; it is converted with ScreenUtils.scaleWidthPx wherever pixels
	 * are needed, and the toggle button uses this width for both sides.
	 */
	private final int itemWidth = 45;
	private final int itemHeight = 45;
	/**
	 * Left margin in pixels for each item, indexed by the same key as menuTable; filled by
	 * layoutItems and read when items are built or repositioned.
	 */
	private int[] itemPositions = new int[12];
	private final int itemGap = 9;
	private Button toggleButton;
	private FrameLayout menuContainer;
	private Hashtable<Integer, MenuItemView> menuTable;
	private OnMenuBarChangeListener listener;
	private boolean ntbMode = false;
	private final int barHeight = ScreenUtils.scaleWidthPx(45);
	private FrameLayout.LayoutParams layoutParams;

	
	/**
	 * Receives item events with the item's key as index, and also indexes made up by the bar
	 * itself: -1 for a tap on the bar that no item or the toggle consumes, 101 when the toggle
	 * hides the items and 102 when it shows them. These calls pass selected false and a null
	 * event.
	 */
	public interface OnMenuBarChangeListener {
		
		public void onMenuItemLongPress(int index);
		public void onMenuItemSelected(int index, boolean selected, MotionEvent event);
	}
	
	
	public int getBarHeight() {
		return barHeight;
	}

	
	public MenuBar(Context context, int paddingTop, int paddingBottom) {
		super(context);
		layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		
		// setMargins takes left, top, right, bottom, so paddingTop becomes the left margin and
		// paddingBottom the top margin.
		layoutParams.setMargins(paddingTop, paddingBottom, 0, 0);
		setLayoutParams(layoutParams);
		
		final RelativeLayout rl = new RelativeLayout(context);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		addView(rl);

		toggleButton = new Button(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(itemWidth), ScreenUtils.scaleWidthPx(itemWidth));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toggleButton.setLayoutParams(lp);
		// This id must match the LEFT_OF rule given to menuContainer below, which keeps the item
		// strip from running under the button.
		toggleButton.setId(1000);
		toggleButton.setBackgroundResource(ResourceIdsPrimary.resIdF0);
		toggleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding uses INVISIBLE, so the strip keeps its space. The listener is called here
				// without a null check, so one must be set before the toggle can be tapped.
				if (menuContainer != null) {
					if (menuContainer.isShown()) {
						toggleButton.setBackgroundResource(ResourceIdsPrimary.resIdG0);
						menuContainer.setVisibility(View.INVISIBLE);
						listener.onMenuItemSelected(101,
								false, null);
					} else {
						toggleButton.setBackgroundResource(ResourceIdsPrimary.resIdF0);
						menuContainer.setVisibility(View.VISIBLE);
						listener.onMenuItemSelected(102,
								false, null);
					}
				}
			}
		});
		rl.addView(toggleButton);

		menuContainer = new FrameLayout(context);
		RelativeLayout.LayoutParams menuContainerLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The strip spans the bar minus the toggle button, and items are placed inside it by left
		// margin alone.
		menuContainerLp.addRule(RelativeLayout.LEFT_OF, 1000);
		menuContainer.setLayoutParams(menuContainerLp);
		menuContainer.setBackgroundResource(ResourceIdsPrimary.resIdE0);
		rl.addView(menuContainer);

		// Must run before the items are created, since each item's constructor reads its left
		// margin from itemPositions.
		layoutItems();
		
		menuTable = new Hashtable<Integer, MenuItemView>();
		// Each key equals the index given to its view, which is the index later reported to the
		// listener. Arguments: normal and selected bitmap ids, pixel width and height, left
		// margin, top margin, checkable flag. Items 0, 1, 2, 4, 10 and 11 toggle on each tap;
		// items 3 and 5 to 9 show the selected bitmap only while pressed.
		menuTable
				.put(0, new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIda0,
						ResourceIdsPrimary.resIdb0,
						0,
						ScreenUtils.scaleWidthPx(itemWidth),
						ScreenUtils.scaleWidthPx(itemHeight),
						itemPositions[0],
						ScreenUtils.scaleInt(false, 0), true));
		menuTable
				.put(1,
						new MenuItemView(
								getContext(),
								ResourceIdsPrimary.resIdg0,
								ResourceIdsPrimary.resIdh0,
								1,
								ScreenUtils.scaleWidthPx(itemWidth),
								ScreenUtils.scaleWidthPx(itemHeight),
								itemPositions[1],
								ScreenUtils.scaleInt(false, 0), true));
		menuTable
				.put(2,
						new MenuItemView(
								getContext(),
								ResourceIdsPrimary.resIdo0,
								ResourceIdsPrimary.resIdp0, 
								2,
								ScreenUtils.scaleWidthPx(itemWidth),
								ScreenUtils.scaleWidthPx(itemHeight),
								itemPositions[2],
								ScreenUtils.scaleInt(false, 0),
								true));
		// Items 3 and 5 are 88 units wide and item 4 is 44, the widths layoutItems subtracts and
		// adds when placing this group.
		menuTable
				.put(3,
						new MenuItemView(
								getContext(),
								ResourceIdsPrimary.resIdg1,
								ResourceIdsPrimary.resIdh1,
								3,
								ScreenUtils.scaleWidthPx(
										88),
								ScreenUtils.scaleWidthPx(
										45),
								itemPositions[3],
								ScreenUtils.scaleInt(false, 0),
								false));
		menuTable
				.put(4,
						new MenuItemView(
								getContext(),
								ResourceIdsPrimary.resIdy1,
								ResourceIdsPrimary.resIdz1,
								4,
								ScreenUtils.scaleWidthPx(
										44),
								ScreenUtils.scaleWidthPx(
										45),
								itemPositions[4],
								ScreenUtils.scaleInt(false, 0),
								true));
		
		
		menuTable
		.put(5,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIdO1,
						ResourceIdsPrimary.resIdP1,
						5,
						ScreenUtils.scaleWidthPx(
								88),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[5],
						ScreenUtils.scaleInt(false, 0),
						false));
		
		menuTable
		.put(6,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIdm0,
						ResourceIdsPrimary.resIdn0,
						6,
						ScreenUtils.scaleWidthPx(
								45),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[6],
						ScreenUtils.scaleInt(false, 0),
						false));

		menuTable
		.put(7,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIdi0,
						ResourceIdsPrimary.resIdj0,
						7,
						ScreenUtils.scaleWidthPx(
								45),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[7],
						ScreenUtils.scaleInt(false, 0),
						false));
		
		menuTable
		.put(8,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIde0,
						ResourceIdsPrimary.resIdf0,
						8,
						ScreenUtils.scaleWidthPx(
								45),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[8],
						ScreenUtils.scaleInt(false, 0),
						false));
		
		menuTable
		.put(9,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIdc0,
						ResourceIdsPrimary.resIdd0,
						9,
						ScreenUtils.scaleWidthPx(
								45),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[9],
						ScreenUtils.scaleInt(false, 0),
						false));
		
		menuTable
		.put(10,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIdq0,
						ResourceIdsPrimary.resIdr0,
						10,
						ScreenUtils.scaleWidthPx(
								45),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[10],
						ScreenUtils.scaleInt(false, 0),
						true));
		menuTable
		.put(11,
				new MenuItemView(
						getContext(),
						ResourceIdsPrimary.resIdk0,
						ResourceIdsPrimary.resIdl0,
						11,
						ScreenUtils.scaleWidthPx(
								45),
						ScreenUtils.scaleWidthPx(
								45),
						itemPositions[11],
						ScreenUtils.scaleInt(false, 0),
						true));
		
		// Only item 1 reports long presses, and after one fires, that touch produces no selection
		// callback.
		menuTable.get(1).setEnableLongPress(true);
		
		// The wrapper checks the listener on every event, so setOnMenuBarChangeListener may be
		// called after construction; events before then are dropped.
		for (MenuItemView mi : menuTable.values()) {
			mi.setOnItemSelectListener(new MenuItemView.OnItemSelectListener() {		
				@Override
				public void onItemSelected(int index, boolean selected, MotionEvent event) {
					if (listener != null) {
						listener.onMenuItemSelected(index, selected, event);
					}
				}

				@Override
				public void onItemLongPress(int index) {
					if (listener != null) {
						listener.onMenuItemLongPress(index);
					}
				}
			});
			menuContainer.addView(mi);
		}
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMenuItemSelected(-1,
							false, null);
				}
			}
		});
	}
	
	// items 0-2, 10 and 11 are placed from the left edge, 3-5 at fixed positions, 6-9 from the right edge
	private void layoutItems() {
		// If scaling returned its input unchanged (left 12, width 45, gap 9), items 0, 1, 2, 10
		// and 11 would start at 12, 66, 120, 174 and 228.
		int left = ScreenUtils.scaleIntDirect(true, 12);
		int width = ScreenUtils.scaleWidthPx(itemWidth);
		int gap = ScreenUtils.scaleIntDirect(true, itemGap); 
		
		itemPositions[0] = left;
		itemPositions[1] = left + width + gap;
		itemPositions[2] = left + (width + gap) * 2;
		itemPositions[10] = left + (width + gap) * 3;
		itemPositions[11] = left + (width + gap) * 4;
		
		// In unscaled units item 3 spans 281 to 369, item 4 starts at 378 and item 5 at 387 + 44 =
		// 431, so the group keeps 9-unit gaps around item 4's width of 44.
		itemPositions[3] = ScreenUtils.scaleIntDirect(true, 369)
				- ScreenUtils.scaleWidthPx(88);
		itemPositions[4] = ScreenUtils.
				scaleIntDirect(true, 378);
		itemPositions[5] = ScreenUtils.
				scaleIntDirect(true, 387)  + ScreenUtils.scaleWidthPx(44);
		
		// The first width subtracted is the toggle button's, so item 9's right edge sits left
		// units inside the strip's right edge. With unchanged scaling and an 800-pixel window,
		// items 9, 8, 7 and 6 start at 698, 644, 590 and 536.
		int endPosition = ScreenUtils.windowWidth - ScreenUtils.scaleWidthPx(itemWidth) - left - width;
		
		itemPositions[9] = endPosition;
		itemPositions[8] = endPosition - (width + gap);
		itemPositions[7] = endPosition - (width + gap) * 2;
		itemPositions[6] = endPosition - (width + gap) * 3;
	}
	
	/**
	 * Simulates a tap: the item shows its pressed state at once, then updates its selection and
	 * calls the listener with a null event 150 ms later.
	 */
	public void selectMenuItem(int index) {
		menuTable.get(index).selectItem();
	}
	
	public boolean isMenuItemSelected(int index) {
		return menuTable.get(index).isItemSelected();
	}
	
	public boolean isMenuShown() {
		return menuContainer.isShown();
	}
	
	public boolean isMenuItemEnabled(int index) {
		return !menuTable.get(index).isItemDisabled();
	}
	
	public Hashtable<Integer, MenuItemView> getMenuTable() {
		return menuTable;
	}
	
	/**
	 * Items 6 to 9 are derived from ScreenUtils.windowWidth, so this must be called after that
	 * width changes to keep them aligned right; every top margin is reset to the scaled zero.
	 */
	public void refreshLayout() {
		layoutItems();
		
		menuTable.get(0).setItemPosition(itemPositions[0],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(1).setItemPosition(itemPositions[1],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(2).setItemPosition(itemPositions[2],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(3).setItemPosition(itemPositions[3],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(4).setItemPosition(itemPositions[4],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(5).setItemPosition(itemPositions[5],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(6).setItemPosition(itemPositions[6],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(7).setItemPosition(itemPositions[7],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(8).setItemPosition(itemPositions[8],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(9).setItemPosition(itemPositions[9],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(10).setItemPosition(itemPositions[10],
				ScreenUtils.scaleInt(false, 0));
		menuTable.get(11).setItemPosition(itemPositions[11],
				ScreenUtils.scaleInt(false, 0));
	}
	
	/**
	 * Sets only the flag, so touches are ignored but the item is neither faded nor redrawn, unlike
	 * setForceMenuItemDisable.
	 */
	public void setMenuItemDisabled(int index, boolean disabled) {
		menuTable.get(index).setDisabled(disabled);
	}
	
	/**
	 * The normal bitmap is reloaded and drawn at once, even on a selected item; the selected id is
	 * used the next time the item loads its selected bitmap.
	 */
	public void setMenuItemBitmaps(int index, int resId, int resSelectedId) {
		menuTable.get(index).setBitmapResId(resId);
		menuTable.get(index).setBitmapResSelectedId(resSelectedId);
	}
	
	/**
	 * Selects a checkable item without calling the listener; activateItem leaves non-checkable
	 * items unchanged.
	 */
	public void setForceActivateMenu(int index) {
		if (index > menuTable.size())
			return;
		
		if (!menuTable.get(index).isItemSelected()) {
			menuTable.get(index).activateItem();
		}
	}
	
	public void setForceMenuItemDisable(int index) {
		menuTable.get(index).disableItem();
	}
	
	public void setForceMenuItemEnable(int index) {
		menuTable.get(index).enableItem();
	}
	
	public void setForceReleaseMenu(int index) {
		if (index > menuTable.size())
			return;
		
		if (menuTable.get(index).isItemSelected()) {
			menuTable.get(index).releaseItem();
		}
	}
	
	public void setHideItem(int index) {
		menuTable.get(index).setVisibility(View.INVISIBLE);
	}
	
	public void setItemRelease(int index) {
		menuTable.get(index).releaseItem();
	}
	
	/**
	 * Replaces only the table the lookups use; the views already in the strip, their listeners and
	 * their positions stay as they were.
	 */
	public void setMenuTable(Hashtable<Integer, MenuItemView> menuTable) {
		this.menuTable = menuTable;
	}
	
	/**
	 * In this mode item 3 is hidden and item 4 gets other bitmaps; passing false only stores the
	 * flag and restores neither.
	 */
	public void setNtbMode(boolean mode) {
		this.ntbMode = mode;
		
		if (ntbMode) {
			menuTable.get(3).setVisibility(View.INVISIBLE);
			menuTable.get(4).setBitmapResId(
					ResourceIdsPrimary.resIdI1);
			menuTable.get(4).setBitmapResSelectedId(
					ResourceIdsPrimary.resIdJ1);
		}
	}
	
	public void setOnMenuBarChangeListener(OnMenuBarChangeListener listener) {
		this.listener = listener;
	}
	
	public void setShowItem(int index) {
		menuTable.get(index).setVisibility(View.VISIBLE);
	}
}
