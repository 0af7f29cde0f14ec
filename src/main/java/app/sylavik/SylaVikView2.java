/*
 * Shows the pages of a NoteDocument as a four-column thumbnail grid under a toolbar and above a
 * footer. It has a browse state, an edit state for dragging and deleting pages, and a select state
 * for checking pages and confirming them. The constructor builds the bars and buttons, then starts
 * a background thread that turns each page summary into a ThumbInfo in items. That thread sends
 * message 2, and the handler then builds the grid on the UI thread and calls onLoadFinished.
 * DragTouchListener records where each touch starts, and the click and long-click handlers use
 * that point for hit testing. It also posts the delayed long-press message 1 and, while a
 * thumbnail is dragged, works out the drop position from cached cell rectangles and scrolls the
 * grid near its edges. items, dropTarget, dragging, cellBounds and visibleBounds are shared by
 * these paths, and the action listener must be set before loading finishes.
 */
package app.sylavik;

import app.note.NoteDocument;
import app.note.PageInfo;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.ui.ItemView.ClickTarget;
import app.util.ScreenUtils;
import app.widget2.PressableButton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SylaVikView2 extends FrameLayout {

    private final int cellPadding = 20;
    private final int[] gradientColors = { 0x8855FF55, 0x0055FF55 };
    private final int gradientStart = 1;
    private final int gradientEnd = 2;

    /**
     * The system long-press delay plus 200 ms. Message 1, which toggles edit mode, therefore fires
     * after the grid's own long click, so onItemLongClick can remove it first when a drag starts.
     */
    private final long longPressTimeout = ViewConfiguration.getLongPressTimeout() + 200;
    /**
     * Delay and period in milliseconds of the auto-scroll Timer while a drag sits in a scroll
     * zone.
     */
    private final long scrollInterval = 50L;
    /**
     * Holds an unscaled design value until setupGrid scales it in place. The same holds for
     * scrollZoneHeight and dragWidth, so setupGrid must run only once; it is reached only through
     * message 2.
     */
    private int scrollStep = 15;
    private int scrollZoneHeight = 50;
    private int dragWidth = 3;
    private final int animationDuration = 100;
    /**
     * Design width 773 scaled to the screen. The toolbar, grid frame and footer all use it, so the
     * three bars line up.
     */
    private final int contentWidth = ScreenUtils.scaleWidthPx(773);

    private Context context;
    private Vibrator vibrator;

    private SylaVikAdapter adapter;
    private NoteDocument dataSource;
    /**
     * ThumbInfo entries in page order, filled by the loader thread and given to the adapter.
     * moveItem and deleteCurrentItem change it, and refreshGrid(true) then pushes it back into the
     * adapter.
     */
    private ArrayList items;
    private SylaVikView gridView;
    private FrameLayout.LayoutParams gridParams;
    /**
     * Top auto-scroll zone; scrollZone3 below is the bottom one. Each is visible only while a drag
     * is inside its band.
     */
    private FrameLayout scrollZone2;
    private FrameLayout scrollZone3;
    private DragView dragPreview;

    private FrameLayout toolbar;
    private FrameLayout gridContainer;
    private FrameLayout gridFrame;
    private FrameLayout footerBar;

    private PressableButton confirmButton;
    private PressableButton selectButton;
    private PressableButton editButton;
    private ToggleButton toggleButton2;
    private ToggleButton toggleButton3;

    private DragTouchListener touchListener;
    private SylaVikListener actionListener;
    /**
     * A cancelled Timer cannot schedule again, so scheduleScrollUp and scheduleScrollDown each
     * make a new one, and hideScrollZones cancels whichever is current.
     */
    private Timer scrollTimer = new Timer();

    private Thread loaderThread;
    private Handler handler;

    /**
     * Global visible rectangle of the grid, reported by its UiChangeListener. Subtracting its
     * origin turns global child rectangles into the grid-local coordinates that touch events use.
     */
    private Rect visibleBounds = new Rect();

    /**
     * Cache of the visible children's rectangles, rebuilt lazily during a drag. It is cleared on
     * every scroll and on entering a scroll zone, because child positions shift then.
     */
    private ArrayList cellBounds = new ArrayList<Rect>();
    /**
     * Set when the long-press message fires and cleared on each ACTION_DOWN. While true, the
     * delete target in the click handler is ignored for the rest of that gesture.
     */
    private boolean dragging = false;
    /**
     * Insertion position in adapter terms for the current drag, from 0 up to the item count. -999
     * means no target, and dropItem ignores any negative value.
     */
    private int dropTarget = -999;
    /**
     * Position last reported through onItemDeleted. deleteCurrentItem later removes this entry
     * from items.
     */
    private int deleteIndex = -1;


    public SylaVikView2(Context context, NoteDocument dataSource) {
        super(context);

        // Loads thumbnails off the UI thread. items is assigned inside run, so it stays null until
        // the thread starts. The handler message moves the rest of the setup back onto the thread
        // that owns the handler.
        loaderThread = new Thread(
                new Runnable() {
                    public void run() {
                        items = new ArrayList();

                        for (int i = 0; i < SylaVikView2.this.dataSource.getPageCount(); ++i) {
                            SylaVikView2.this.loadItem(i);
                        }

                        SylaVikView2.this.handler.sendEmptyMessage(2);
                    }
                });

        // The Handler is created without a Looper argument, so it binds to the constructing
        // thread's looper. Message 1 is the delayed long press; message 2 means loading has
        // finished.
        handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        dragging = true;
                        vibrator.vibrate(100L);
                        // Toggles rather than sets, so a long press on an empty part of the grid
                        // enters edit mode, and a second one leaves it.
                        setEditMode(!adapter.isEditMode());
                        break;
                    case 2:
                        setupGrid();
                        // Called without a null check, so setOnSylaVikActionListener has to run
                        // before the loader thread completes.
                        actionListener.onLoadFinished();
                }

            }
        };

        this.context = context;
        this.dataSource = dataSource;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        setLayoutParams(new FrameLayout.LayoutParams(contentWidth, -2));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, -2));
        toolbar = new FrameLayout(context);
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, ScreenUtils.scaleInt(false, 80)));
        toolbar.setBackgroundResource(ResourceIdsPrimary.toolbarBackground);
        gridFrame = new FrameLayout(context);
        gridFrame.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, ScreenUtils.scaleInt(false, 660)));
        gridFrame.setBackgroundResource(ResourceIdsPrimary.gridBackground);
        gridContainer = new FrameLayout(context);
        // With the 773 content width, a 673-wide grid plus a 50 left margin leaves 50 on the
        // right, centring the grid in design units.
        gridParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(673), -1);
        gridParams.setMargins(ScreenUtils.scaleWidthPx(50), 0, 0, 0);
        gridContainer.setLayoutParams(gridParams);
        gridFrame.addView(gridContainer);
        footerBar = new FrameLayout(context);
        footerBar.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, ScreenUtils.scaleInt(false, 28)));
        footerBar.setBackgroundResource(ResourceIdsPrimary.footerBackground);
        layout.addView(toolbar);
        layout.addView(gridFrame);
        layout.addView(footerBar);
        this.addView(layout);
        // Confirm and select share the same spot. setSelectMode shows confirm and hides select in
        // select mode, and the reverse outside it.
        confirmButton = new PressableButton(context, context.getString(ResourceIdsSecondary.confirmText));
        FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleInt(false, 41));
        confirmParams.leftMargin = ScreenUtils.scaleWidthPx(626);
        confirmParams.topMargin = ScreenUtils.scaleInt(false, 39);
        confirmButton.setLayoutParams(confirmParams);
        confirmButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View view) {
                        // Hands the adapter's sorted selection and the state of toggleButton3 to
                        // the listener. The listener is the only place that toggle's state is
                        // read.
                        actionListener.onConfirmed(adapter.getSortedSelection(), toggleButton3.isChecked());
                    }
                });
        toolbar.addView(confirmButton);
        selectButton = new PressableButton(context, context.getString(ResourceIdsSecondary.selectText));
        FrameLayout.LayoutParams selectParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleInt(false, 41));
        selectParams.leftMargin = ScreenUtils.scaleWidthPx(626);
        selectParams.topMargin = ScreenUtils.scaleInt(false, 39);
        selectButton.setLayoutParams(selectParams);
        selectButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View view) {
                        // adapter is null until setupGrid runs, so taps before loading completes
                        // do nothing.
                        if (adapter != null) {
                            // Select mode is entered only when the adapter reports a positive
                            // count; otherwise an informational dialog is shown and the mode is
                            // unchanged.
                            if (adapter.getSelectedCount() > 0) {
                                setSelectMode(true);
                            } else {
                                (new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)))
                                        .setTitle(ResourceIdsSecondary.noSelectionTitle)
                                        .setMessage(ResourceIdsSecondary.noSelectionMessage)
                                        .setPositiveButton(ResourceIdsSecondary.okText, (android.content.DialogInterface.OnClickListener) null)
                                        .show();
                            }
                        }

                    }
                });
        toolbar.addView(selectButton);
        editButton = new PressableButton(context, context.getString(ResourceIdsSecondary.editText));
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleInt(false, 41));
        editParams.leftMargin = ScreenUtils.scaleWidthPx(41);
        editParams.topMargin = ScreenUtils.scaleInt(false, 39);
        editButton.setLayoutParams(editParams);
        editButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View view) {
                        if (adapter != null) {
                            setEditMode(true);
                        }
                    }
                });
        toolbar.addView(editButton);
        toggleButton2 = new ToggleButton(context);
        toggleButton2.setText(context.getString(ResourceIdsSecondary.selectAllText));
        toggleButton2.setTextOn(context.getString(ResourceIdsSecondary.selectAllText));
        toggleButton2.setTextOff(context.getString(ResourceIdsSecondary.selectAllText));
        toggleButton2.setTextColor(Color.BLACK);
        toggleButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)ScreenUtils.scaleInt(false, 20));
        ViewGroup.MarginLayoutParams toggleParams2 = new FrameLayout.LayoutParams(-2, ScreenUtils.scaleInt(false, 50));
        toggleParams2.setMargins(ScreenUtils.scaleWidthPx(70), ScreenUtils.scaleInt(false, 35), 0, 0);
        toggleButton2.setLayoutParams((ViewGroup.LayoutParams)toggleParams2);
        StateListDrawable toggleDrawable2 = new StateListDrawable();
        // The state list shows one drawable for the unchecked state and the other for the checked
        // state, and it is drawn as a left compound drawable.
        toggleDrawable2.addState(new int[]{-16842912}, context.getResources().getDrawable(ResourceIdsPrimary.toggleUnchecked));
        toggleDrawable2.addState(new int[]{16842912}, context.getResources().getDrawable(ResourceIdsPrimary.toggleChecked));
        // setCompoundDrawables uses the drawable's current bounds rather than its intrinsic size,
        // so the bounds are set here to the intrinsic size scaled to the screen.
        toggleDrawable2.setBounds(0, 0, ScreenUtils.scaleWidthPx(toggleDrawable2.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(toggleDrawable2.getIntrinsicHeight()));
        // A transparent background leaves only the compound drawable and the text visible.
        toggleButton2.setBackgroundColor(0);
        toggleButton2.setCompoundDrawablePadding(10);
        toggleButton2.setCompoundDrawables(toggleDrawable2, (Drawable)null, (Drawable)null, (Drawable)null);
        toggleButton2.setPadding(ScreenUtils.scaleWidthPx(5), 0, ScreenUtils.scaleWidthPx(15), 0);
        toggleButton2.setGravity(Gravity.CENTER_VERTICAL);
        toggleButton2.setChecked(false);
        toggleButton2.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View view) {
                        // Marks or clears every selectable item through selectMarked, and enables
                        // the confirm button only when the result is "all selected".
                        if (toggleButton2.isChecked()) {
                            adapter.selectMarked(true);
                            confirmButton.setEnabled(true);
                        } else {
                            adapter.selectMarked(false);
                            confirmButton.setEnabled(false);
                        }

                    }
                });
        toolbar.addView(toggleButton2);
        toggleButton2.setVisibility(View.INVISIBLE);
        toggleButton3 = new ToggleButton(context);
        toggleButton3.setText(context.getString(ResourceIdsSecondary.optionText));
        toggleButton3.setTextOn(context.getString(ResourceIdsSecondary.optionText));
        toggleButton3.setTextOff(context.getString(ResourceIdsSecondary.optionText));
        toggleButton3.setTextColor(Color.BLACK);
        toggleButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)ScreenUtils.scaleInt(false, 20));
        ViewGroup.MarginLayoutParams toggleParams3 = new FrameLayout.LayoutParams(-2, ScreenUtils.scaleInt(false, 50));
        toggleParams3.setMargins(ScreenUtils.scaleWidthPx(250), ScreenUtils.scaleInt(false, 35), 0, 0);
        toggleButton3.setLayoutParams((ViewGroup.LayoutParams)toggleParams3);
        StateListDrawable toggleDrawable3 = new StateListDrawable();
        toggleDrawable3.addState(new int[]{-16842912}, context.getResources().getDrawable(ResourceIdsPrimary.toggleUnchecked));
        toggleDrawable3.addState(new int[]{16842912}, context.getResources().getDrawable(ResourceIdsPrimary.toggleChecked));
        toggleDrawable3.setBounds(0, 0, ScreenUtils.scaleWidthPx(toggleDrawable3.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(toggleDrawable3.getIntrinsicHeight()));
        toggleButton3.setBackgroundColor(0);
        toggleButton3.setCompoundDrawablePadding(10);
        toggleButton3.setCompoundDrawables(toggleDrawable3, (Drawable)null, (Drawable)null, (Drawable)null);
        toggleButton3.setPadding(ScreenUtils.scaleWidthPx(5), 0, ScreenUtils.scaleWidthPx(15), 0);
        toggleButton3.setGravity(Gravity.CENTER_VERTICAL);
        toggleButton3.setChecked(false);
        toggleButton3.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View view) {
                    }
                });
        toolbar.addView(toggleButton3);
        toggleButton3.setVisibility(View.INVISIBLE);

        // Started only after dataSource and handler are assigned, because the thread reads the
        // first and posts to the second.
        loaderThread.start();

        // Confirm stays disabled until a checkbox or select-all produces at least one selection.
        confirmButton.setEnabled(false);
        confirmButton.setVisibility(View.INVISIBLE);

        // With fixed bounds, pages cannot be edited. The edit button stays hidden, ACTION_DOWN
        // schedules no long press, and setSelectMode does not show the button again.
        if (dataSource.isFixedBounds()) {
            editButton.setVisibility(View.INVISIBLE);
        }

        // Applies the layout for the current orientation at once. This replaces the bar layout
        // params set above with LinearLayout params.
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Appends one ThumbInfo for the page at index, so the order of calls decides the grid order.
     * The third argument is always true in notebook mode and otherwise follows hasValidAudio; the
     * checkbox handler only lets items with this flag be toggled. If the thumbnail file is
     * missing, the background path is used instead, and the last flag becomes the inverse of
     * isStyleBackground.
     */
    private void loadItem(int index) {
        PageInfo pageInfo = dataSource.getPageSummary(index);
        File thumbnailFile = pageInfo.getThumbnailFile();
        boolean selected = dataSource.isNotebookMode() ? true : pageInfo.hasValidAudio();

        if (thumbnailFile.exists()) {
            items.add(new ThumbInfo(pageInfo.getId(), thumbnailFile.getAbsolutePath(), selected, true));
        } else {
            items.add(
                    new ThumbInfo(
                            pageInfo.getId(),
                            pageInfo.getBackgroundPath(),
                            selected,
                            pageInfo.isStyleBackground() ^ true));
        }

    }

    /**
     * Stops any auto-scroll and hides both zones. Calling Timer.cancel again on an already
     * cancelled timer has no effect, so this can run on every touch.
     */
    private void hideScrollZones() {
        scrollTimer.cancel();
        scrollZone2.setVisibility(View.INVISIBLE);
        scrollZone3.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs once on the UI thread from message 2. The drag code below assumes exactly four columns,
     * as in i += 3, (i + 1) % 4 and the division by 4 in the gap calculation. syncSelection needs
     * the adapter already attached, and dragPreview is added last so it draws above the grid and
     * both scroll zones.
     */
    private void setupGrid() {
        touchListener = new DragTouchListener();
        scrollZoneHeight = ScreenUtils.scaleInt(false, scrollZoneHeight);
        dragWidth = ScreenUtils.scaleWidthPx(dragWidth);
        scrollStep = ScreenUtils.scaleInt(false, scrollStep);
        adapter = new SylaVikAdapter(context, items);
        gridView = new SylaVikView(context);
        gridView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        gridView.setNumColumns(4);
        gridView.setGravity(Gravity.CENTER);
        gridView.setVerticalSpacing(ScreenUtils.scaleInt(false, 25));
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnTouchListener(touchListener);
        gridView.setPadding(ScreenUtils.scaleWidthPx(0), ScreenUtils.scaleWidthPx(20), ScreenUtils.scaleWidthPx(0), ScreenUtils.scaleWidthPx(20));

        syncSelection();

        gridView.setOnUiChangedListener(
                new SylaVikView.UiChangeListener() {
                    public void onVisibleRectChanged(Rect rect) {
                        visibleBounds.set(rect);
                    }

                });
        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parentView, View view, int pos, long id) {
                        // Turns the cell's global rectangle into grid-local coordinates so it
                        // matches touchStartX/Y. For example, with the grid at global (100,200)
                        // and the cell at (260,450), the cell starts at local (160,250), and a
                        // touch at (180,300) is tested at (20,50).
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        rect.offset(0 - visibleBounds.left, 0 - visibleBounds.top);

                        ClickTarget hitTest = ((ThumbView)view).hitTest(touchListener.touchStartX - rect.left, touchListener.touchStartY - rect.top);
                        switch (hitTest) {
                            case ITEM_BMP:
                                if ( ! adapter.isEditMode()) {
                                    // Opening a preview is suppressed in edit mode, where taps on
                                    // the thumbnail only prepare a drag.
                                    actionListener.onPreviewRequested(pos);
                                }
                                break;
                            case DELETE:
                                // The dragging check keeps the long press that just entered edit
                                // mode from also deleting the item under the finger.
                                if (adapter.isEditMode() && ! dragging) {
                                    actionListener.onItemDeleted(pos);
                                    deleteIndex = pos;
                                }
                                break;
                            case CHECK_BOX:
                                // Only items flagged selectable in loadItem respond to their
                                // checkbox.
                                if (((ThumbInfo)items.get(pos)).selected) {
                                    // The result is compared with getSelectedCount to keep
                                    // select-all in step. For example, with a count of 5, a result
                                    // of 5 checks select-all, 3 clears it, and 0 also disables
                                    // confirm.
                                    int checked = adapter.toggleSelection(pos);
                                    if (checked > 0) {
                                        confirmButton.setEnabled(true);

                                        if (checked == adapter.getSelectedCount()) {
                                            toggleButton2.setChecked(true);
                                        } else {
                                            toggleButton2.setChecked(false);
                                        }
                                    } else {
                                        confirmButton.setEnabled(false);
                                        toggleButton2.setChecked(false);
                                    }

                                    refreshGrid(false);
                                }
                                break;
                        }

                    }
                });
        gridView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView parentView, View view, int pos, long id) {
                        boolean longClickActioned = false;
                        // Starts a drag only in edit mode and only on the thumbnail area. Removing
                        // message 1 stops the delayed toggle from leaving edit mode in the middle
                        // of the drag. The adapter's dimmed index then becomes the drag source
                        // that dropItem reads.
                        if (adapter.isEditMode()) {
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);
                            rect.offset(0 - visibleBounds.left, 0 - visibleBounds.top);
                            ThumbView thumbView = (ThumbView)view;

                            if (thumbView.hitTest(touchListener.touchStartX - rect.left, touchListener.touchStartY - rect.top) == ClickTarget.ITEM_BMP) {
                                longClickActioned = true;
                                handler.removeMessages(1);
                                dragPreview.startDrag(thumbView.getThumbImg(), touchListener.touchStartX, touchListener.touchStartY);
                                view.setAlpha(0.5F);
                                adapter.setDimmedIndex(pos);
                            }

                        }

                        // Returning true consumes the long click; otherwise the grid treats it as
                        // not handled.
                        return longClickActioned;
                    }
                });
        gridView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Any scroll moves the children, so the cached cell rectangles are dropped
                        // and rebuilt on the next move.
                        cellBounds.clear();
                    }

                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // State 1 is AbsListView's touch-scroll state. Dropping message 1 here
                        // means a scroll gesture never toggles edit mode.
                        if (scrollState == 1) {
                            handler.removeMessages(1);
                        }

                    }
                });
        gridContainer.addView(gridView);
        scrollZone2 = new FrameLayout(context);
        // Sits on the band that ACTION_MOVE treats as the top zone, y no more than
        // scrollZoneHeight, where dragging scrolls up. scrollZone3 covers the matching bottom
        // band.
        FrameLayout.LayoutParams zoneParams = new FrameLayout.LayoutParams(-1, scrollZoneHeight, 48);
        scrollZone2.setLayoutParams(zoneParams);
        scrollZone2.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));
        gridContainer.addView(scrollZone2);
        scrollZone3 = new FrameLayout(context);
        zoneParams = new FrameLayout.LayoutParams(-1, scrollZoneHeight, 80);
        scrollZone3.setLayoutParams(zoneParams);
        scrollZone3.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors));
        gridContainer.addView(scrollZone3);
        hideScrollZones();
        dragPreview = new DragView(context);
        dragPreview.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        gridContainer.addView(dragPreview);
    }

    /**
     * The data source moves the page first; a negative result means it failed, and items is then
     * left unchanged. to is an insertion point before the item now at to. Once from is removed,
     * later items shift down one. With 8 items, from 2 to 5 inserts at 4; from 5 to 1 inserts at
     * 1; to 8 appends. onItemMoved fires only when the returned index differs from the current
     * index.
     */
    private void moveItem(int from, int to) {
        int size = items.size();
        int newIndex = dataSource.movePage(from, to);
        if (newIndex >= 0) {
            ThumbInfo item = (ThumbInfo)items.get(from);
            items.remove(from);
            if (to < size) {
                if (to < from) {
                    items.add(to, item);
                } else {
                    items.add(to - 1, item);
                }
            } else {
                items.add(item);
            }

            if (newIndex != dataSource.getCurrentIndex()) {
                actionListener.onItemMoved(newIndex);
            }
        } else {
            (new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)))
                    .setTitle(ResourceIdsSecondary.moveFailedTitle)
                    .setMessage(ResourceIdsSecondary.moveFailedMessage)
                    .setPositiveButton(ResourceIdsSecondary.okText, (android.content.DialogInterface.OnClickListener) null)
                    .show();
        }
    }

    /**
     * The source is the adapter's dimmed index. A target one past the source, for example from 2
     * to 3, reinserts at 2 and keeps the order.
     */
    private void dropItem() {
        int dimmedIndex = adapter.getDimmedIndex();
        if (dimmedIndex >= 0) {
            int target = dropTarget;
            if (target >= 0 && target != dimmedIndex) {
                moveItem(dimmedIndex, target);
                refreshGrid(true);
            }
        }
    }

    /**
     * With reload, the adapter gets items again and the focus and scroll position are reset.
     * Without it, the existing views are only redrawn, for example after mode or checkbox changes.
     */
    private void refreshGrid(boolean reload) {
        if (reload) {
            adapter.setItems(items);
            syncSelection();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The Timer thread cannot touch views, so each tick posts smoothScrollBy to the grid's UI
     * thread. A positive distance scrolls down, and a zero duration applies each step at once.
     */
    private void scheduleScrollDown() {
        scrollTimer = new Timer();
        scrollTimer.schedule(
                new TimerTask() {
                    public void run() {
                        gridView.post(new Runnable() {
                            public void run() {
                                gridView.smoothScrollBy(scrollStep, 0);
                            }
                        });
                    }
                }, scrollInterval, scrollInterval);
    }

    /**
     * Same as scheduleScrollDown but with a negative distance, scrolling the grid up while the
     * drag stays in the top zone.
     */
    private void scheduleScrollUp() {
        scrollTimer = new Timer();
        scrollTimer.schedule(
                new TimerTask() {
                    public void run() {
                        gridView.post(new Runnable() {
                            public void run() {
                                gridView.smoothScrollBy(scrollStep * -1, 0);
                            }
                        });
                    }

                }, scrollInterval, scrollInterval);
    }

    /**
     * Focuses the current page and scrolls one row of four above it into view. With current 10 the
     * selection goes to 6, whose row sits above the row holding 10; with current 2, 2 - 4 is
     * negative, so 2 itself is selected.
     */
    private void syncSelection() {
        int current = dataSource.getCurrentIndex();
        adapter.setFocusIndex(current);
        int pos = current - 4;
        if (pos < 0) {
            pos = current;
        }

        gridView.setSelection(pos);
    }

    /**
     * Removes the entry recorded as deleteIndex. If the list becomes empty, edit mode ends and
     * page 0 is reloaded from the data source, so the data source must still have a page at index
     * 0 then.
     */
    public void deleteCurrentItem() {
        items.remove(deleteIndex);
        if (items.size() <= 0) {
            setEditMode(false);
            loadItem(0);
        }

        refreshGrid(true);
    }

    /**
     * Returns true when Back was used to leave a mode. Edit mode is checked before select mode,
     * and false means the caller should handle Back itself.
     */
    public boolean handleBackPressed() {
        if (adapter != null) {
            if (adapter.isEditMode()) {
                setEditMode(false);
                return true;
            }

            if (adapter.isSelectMode()) {
                setSelectMode(false);
                return true;
            }
        }

        return false;
    }

    /**
     * While editing, both edit and select are hidden, so the only ways out are another long press
     * or Back.
     */
    private void setEditMode(boolean value) {
        adapter.setEditMode(value);

        if (value) {
            editButton.setVisibility(View.INVISIBLE);
            selectButton.setVisibility(View.INVISIBLE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
        }

        refreshGrid(false);
    }

    /**
     * Both toggles are cleared on every switch, so each entry into select mode starts with nothing
     * pre-checked. With fixed bounds, the edit button is never shown here.
     */
    private void setSelectMode(boolean value) {
        toggleButton2.setChecked(false);
        toggleButton3.setChecked(false);
        adapter.setSelectMode(value);

        if (value) {
            confirmButton.setVisibility(View.VISIBLE);

            if ( ! dataSource.isFixedBounds()) {
                editButton.setVisibility(View.INVISIBLE);
            }

            selectButton.setVisibility(View.INVISIBLE);
            toggleButton2.setVisibility(View.VISIBLE);
            toggleButton3.setVisibility(View.VISIBLE);
        } else {
            if ( ! dataSource.isFixedBounds()) {
                editButton.setVisibility(View.VISIBLE);
            }

            selectButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            toggleButton2.setVisibility(View.INVISIBLE);
            toggleButton3.setVisibility(View.INVISIBLE);
        }

        refreshGrid(false);
    }

    /**
     * Only the grid height differs. In design units, portrait gives 80 + 792 + 28 = 900 and
     * landscape gives 80 + 642 + 28 = 750. The toolbar children get fresh params with the same
     * offsets as in the constructor.
     */
    public void applyLayoutForOrientation(boolean portrait) {
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(contentWidth, ScreenUtils.scaleInt(false, 80));
        toolbar.setLayoutParams(barParams);
        int gridHeight = portrait ? 792 : 642;

        barParams = new LinearLayout.LayoutParams(contentWidth, ScreenUtils.scaleInt(false, gridHeight));
        gridFrame.setLayoutParams(barParams);
        barParams = new LinearLayout.LayoutParams(contentWidth, ScreenUtils.scaleInt(false, 28));
        footerBar.setLayoutParams(barParams);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleInt(false, 41));
        buttonParams.leftMargin = ScreenUtils.scaleWidthPx(626);
        buttonParams.topMargin = ScreenUtils.scaleInt(false, 39);
        confirmButton.setLayoutParams(buttonParams);
        buttonParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleInt(false, 41));
        buttonParams.leftMargin = ScreenUtils.scaleWidthPx(626);
        buttonParams.topMargin = ScreenUtils.scaleInt(false, 39);
        selectButton.setLayoutParams(buttonParams);
        buttonParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleInt(false, 41));
        buttonParams.leftMargin = ScreenUtils.scaleWidthPx(41);
        buttonParams.topMargin = ScreenUtils.scaleInt(false, 39);
        editButton.setLayoutParams(buttonParams);
        ViewGroup.MarginLayoutParams toggleParams = new FrameLayout.LayoutParams(-2, ScreenUtils.scaleInt(false, 50));
        toggleParams.setMargins(ScreenUtils.scaleWidthPx(70), ScreenUtils.scaleInt(false, 35), 0, 0);
        toggleButton2.setLayoutParams((ViewGroup.LayoutParams)toggleParams);
        toggleParams = new FrameLayout.LayoutParams(-2, ScreenUtils.scaleInt(false, 50));
        toggleParams.setMargins(ScreenUtils.scaleWidthPx(250), ScreenUtils.scaleInt(false, 35), 0, 0);
        toggleButton3.setLayoutParams((ViewGroup.LayoutParams)toggleParams);
    }

    /**
     * Orientations other than portrait and landscape leave the current layout as it is.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyLayoutForOrientation(true);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLayoutForOrientation(false);
        }
    }

    /**
     * Keeps one listener, and a later call replaces it. It must be set before loading completes.
     */
    public void setOnSylaVikActionListener(SylaVikListener listener) {
        actionListener = listener;
    }

    /**
     * Always returns false, so the grid still gets every event for its own clicks, long clicks and
     * scrolling. The start point saved here is read by the grid's click and long-click handlers.
     */
    class DragTouchListener implements View.OnTouchListener {
        private int touchStartX;
        private int touchStartY;
        private final float dragRatio;

        DragTouchListener() {
            dragRatio = 0.5F;
        }

        public boolean onTouch(View view, MotionEvent event) {
            int x;
            int y;
            switch (event.getAction()) {
                // Records the start point and clears the per-gesture state. The long-press message
                // is scheduled only when pages can be edited and select mode is off.
                case MotionEvent.ACTION_DOWN:
                    x = (int)event.getX();
                    y = (int)event.getY();
                    hideScrollZones();
                    touchStartX = x;
                    touchStartY = y;
                    dragging = false;
                    if ((dataSource.isFixedBounds() || adapter.isSelectMode()) == false) {
                        handler.sendEmptyMessageDelayed(1, longPressTimeout);
                    }

                    dropTarget = -999;
                    break;
                // Cancels any pending long press. If a drag is active, the preview is hidden and
                // the source child gets full opacity again when it is on screen, then the drop is
                // applied. For example, dimmed index 9 with first visible 4 gives child 5.
                case MotionEvent.ACTION_UP:
                    handler.removeMessages(1);
                    hideScrollZones();
                    if (adapter.isEditMode() && dragPreview.isVisible()) {
                        int childIndex = adapter.getDimmedIndex() - gridView.getFirstVisiblePosition();
                        dragPreview.hide();
                        if (childIndex >= 0 && childIndex < gridView.getChildCount()) {
                            gridView.getChildAt(childIndex).setAlpha(1.0F);
                        }

                        dropItem();
                        adapter.setDimmedIndex(-1);
                        dropTarget = -999;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    x = (int)event.getX();
                    y = (int)event.getY();
                    // Runs only while a thumbnail is being dragged. The visibility checks make
                    // each scroll zone start its timer once per entry, and hideScrollZones cancels
                    // the other zone's timer first.
                    if (adapter.isEditMode() && dragPreview.isVisible()) {
                        if (y <= scrollZoneHeight) {
                            if (scrollZone2.getVisibility() == View.INVISIBLE) {
                                hideScrollZones();
                                scrollZone2.setVisibility(View.VISIBLE);
                                scheduleScrollUp();
                                dropTarget = -999;
                                dragPreview.clearHighlight();
                                cellBounds.clear();
                            }
                        } else if (y >= gridView.getHeight() - scrollZoneHeight) {
                            if (scrollZone3.getVisibility() == View.INVISIBLE) {
                                hideScrollZones();
                                scrollZone3.setVisibility(View.VISIBLE);
                                scheduleScrollDown();
                                dropTarget = -999;
                                dragPreview.clearHighlight();
                                cellBounds.clear();
                            }
                        } else {
                            // In the middle band, scrolling stops. The cache is filled from the
                            // children's positions, which share the grid-local coordinate space
                            // with x and y.
                            hideScrollZones();
                            int childCount = gridView.getChildCount();
                            if (cellBounds.isEmpty()) {
                                for (int i = 0; i < childCount; ++i) {
                                    cellBounds.add(
                                            new Rect(
                                                    gridView.getChildAt(i).getLeft(),
                                                    gridView.getChildAt(i).getTop(),
                                                    gridView.getChildAt(i).getRight(),
                                                    gridView.getChildAt(i).getBottom()));
                                }
                            }

                            // horizontal space left over per column
                            int gap = (visibleBounds.width() - ((Rect)cellBounds.get(0)).width() * 4) / 4;

                            // Walks cells row by row. When y is between rows, no branch matches,
                            // so dropTarget and the marker keep their previous values.
                            for (int i = 0; i < childCount; ++i) {
                                // Below this cell's bottom, so the whole row is skipped. i += 3
                                // plus the loop's ++i lands on the next row's first cell.
                                if (y > ((Rect)cellBounds.get(i)).bottom) {
                                    i += 3;
                                } else if (y >= ((Rect)cellBounds.get(i)).top) {
                                    dropTarget = -999;
                                    float touchX = (float)x;
                                    // The left half of a cell can only match at a row's first
                                    // cell, because later cells are reached only after x passed
                                    // their midpoint. The marker goes to the left edge, and the
                                    // target is that cell's position.
                                    if (touchX <= ((float)((Rect)cellBounds.get(i)).left) + (float)((Rect)cellBounds.get(i)).width() * 0.5F) {
                                        int markerX = gap / 4 - dragWidth / 2;
                                        dragPreview.setHighlightRect(markerX, ((Rect)cellBounds.get(i)).top, dragWidth, ((Rect)cellBounds.get(i)).height());
                                        dropTarget = i + gridView.getFirstVisiblePosition();
                                        break;
                                    }

                                    if (touchX >= (float)((Rect)cellBounds.get(i)).left + (float)((Rect)cellBounds.get(i)).width() * 0.5F) {
                                        // Not the row's last column or the last child. If x is
                                        // also past the next cell's midpoint, the check moves on
                                        // to the next cell.
                                        if (i != childCount - 1 && (i + 1) % 4 != 0) {
                                            if (touchX > (float)((Rect)cellBounds.get(i + 1)).left + (float)((Rect)cellBounds.get(i + 1)).width() * 0.5F) {
                                                continue;
                                            }

                                            // The marker sits midway between this cell's right and
                                            // the next cell's left. For example, right 160 and
                                            // left 178 give 169 minus half the marker width, and
                                            // the target is inserting after this cell.
                                            int markerX = (((Rect)cellBounds.get(i)).right + ((Rect)cellBounds.get(i + 1)).left) / 2
                                                    - dragWidth / 2;
                                            dragPreview.setHighlightRect(markerX, ((Rect)cellBounds.get(i)).top, dragWidth, ((Rect)cellBounds.get(i)).height());
                                            dropTarget = i + gridView.getFirstVisiblePosition() + 1;
                                            break;
                                        }

                                        // In the last column or at the last child, the marker goes
                                        // a quarter gap past the cell's right edge. The target is
                                        // one past this cell, so the item goes to the end of the
                                        // row.
                                        int markerX = ((Rect)cellBounds.get(i)).left + ((Rect)cellBounds.get(i)).width() + gap / 4
                                                - dragWidth / 2;
                                        dragPreview.setHighlightRect(markerX, ((Rect)cellBounds.get(i)).top, dragWidth, ((Rect)cellBounds.get(i)).height());
                                        dropTarget = i + gridView.getFirstVisiblePosition() + 1;
                                        break;
                                    }
                                }
                            }
                        }

                        // The preview follows the finger on every move, whatever the branches
                        // above decided.
                        dragPreview.setIndicatorPosition(x, y);
                    }
            }

            return false;
        }
    }

    /**
     * Callbacks to the host. onConfirmed gets the sorted selection and the second toggle's state.
     * onItemDeleted and onPreviewRequested get adapter positions, and onItemMoved gets the index
     * returned by movePage.
     */
    public interface SylaVikListener {
        void onConfirmed(ArrayList selection, boolean optionChecked);

        void onItemDeleted(int position);

        void onItemMoved(int newIndex);

        void onLoadFinished();

        void onPreviewRequested(int position);
    }
}
