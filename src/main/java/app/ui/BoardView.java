/*
 * Shows the notes model as a grid of cells and lets the user enter an edit mode with a long press,
 * then drag a cell to a new slot or into a folder. DragTouchListener tracks every touch: a press
 * arms a delayed message that toggles edit mode, moves during a drag compute either an insert
 * position (dragFrom) or a folder target (dragTarget) and drive the indicator and edge
 * auto-scroll, and a release hands both to commitDrop. Taps go to BoardItemClickListener, which
 * reads downX, downY and busy from here. Model errors from every path end up in resultHandler,
 * which shows an error dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import app.util.Delays;
import app.util.ScreenUtils;
import app.download.DownloadResult.ResultCode;
import app.res.ResourceIdsSecondary;
import app.ui.ItemData.ItemType;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BoardView extends FrameLayout {

    /**
     * Field sizes are scaled through ScreenUtils before setupGrid runs, since the shadow strips
     * take their height from edgeSize; the adapter starts with no selected position (-1).
     */
    public BoardView(Context context, NoteListModel model, int x, int y, int width, int height, boolean allowEdit) {
        super(context);
        this.context = context;
        this.model = model;
        this.allowEdit = allowEdit;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.adapter = new ItemAdapter(context, model.getItems(), -1, allowEdit);
        edgeSize = ScreenUtils.scaleInt(false, edgeSize);
        indicatorWidth = ScreenUtils.scaleInt(true, indicatorWidth);
        scrollAmount = ScreenUtils.scaleInt(false, scrollAmount);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);
        setupGrid();
        refresh();
        // Sets the shared Delays.taskStatus to 2000, the value the delete, conversion and folder
        // paths also restore when their work ends.
        Delays.taskStatus = 2000;
    }

    private void setupGrid() {
        dragListener = new DragTouchListener();
        gridView = new ItemGridView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        // Starts at four columns; relayout switches to five when the board is wider than tall.
        columnCount = 4;
        gridView.setNumColumns(columnCount);
        gridView.setGravity(Gravity.CENTER);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The touch listener returns false, so the grid still sees every event for its own clicks,
        // long clicks and scrolling.
        gridView.setOnTouchListener(dragListener);
        gridView.setOnUiChangedListener(new ItemGridView.UiChangeListener() {
            @Override
            public void onVisibleRectChanged(Rect rect) {
                // boardBounds is what the click and long-click hit tests subtract from cell
                // rectangles to match the grid's touch coordinates.
                boardBounds.set(rect);
            }
        });
        gridView.setOnItemClickListener(new BoardItemClickListener(this));
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press in edit mode that lands on the cell's picture starts a drag: the
            // pending edit-mode toggle is cancelled, the indicator floats at the touch point, the
            // cell is dimmed and its position becomes the adapter's selection, which ACTION_UP and
            // commitDrop read back. Returning true stops the grid from also treating it as a
            // click; every other long press returns false.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(adapter.isEditMode()){
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    rect.offset(0 - boardBounds.left, 0 - boardBounds.top);
                    ItemView.ClickTarget hitTarget = ((ItemView) view).getHitTarget(dragListener.downX - rect.left, dragListener.downY - rect.top);
                    if (hitTarget == ItemView.ClickTarget.ITEM_BMP) {
                        longPressHandler.removeMessages(LONG_PRESS_WHAT);
                        dropIndicator.showAt(model.getItem(position), dragListener.downX, dragListener.downY);
                        view.setAlpha(0.5F);
                        adapter.setSelectedPosition(position);
                        return true;
                    }
                }
                return false;
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once the finger scrolls the grid, the delayed long-press toggle is withdrawn so
                // a scroll does not flip edit mode.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    longPressHandler.removeMessages(LONG_PRESS_WHAT);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Cached cell rectangles are in view coordinates, which change with every scroll,
                // so they are dropped and rebuilt on the next move.
                itemRects.clear();
            }
        });
        addView(gridView);
        topShadow = new FrameLayout(context);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, edgeSize, Gravity.TOP);
        topShadow.setLayoutParams(topParams);
        topShadow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));
        addView(topShadow);
        bottomShadow = new FrameLayout(context);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, edgeSize, Gravity.BOTTOM);
        bottomShadow.setLayoutParams(bottomParams);
        bottomShadow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors));
        addView(bottomShadow);
        // Hides both strips at start; hideShadows also cancels the placeholder timer created with
        // the field.
        hideShadows();
        // Added last so it draws over the grid and both shadow strips; it reuses the grid's
        // match-parent params.
        dropIndicator = new IndicatorView(context);
        dropIndicator.setLayoutParams(params);
        addView(dropIndicator);
    }

    /**
     * The dragged item is the adapter's selected position; nothing happens if no drag was started.
     * An insert position different from the item's own slot reorders the model; otherwise a note
     * or notebook released over a folder's middle moves into that folder. Since ACTION_MOVE resets
     * dragFrom whenever it sets dragTarget and the other way round, at most one of them holds a
     * live value. The adapter is refreshed after any drag so the grid matches the model.
     */
    private void commitDrop() {
        int dragTo = adapter.getSelectedPosition();
        if(dragTo >= 0){
            ResultCode result = ResultCode.OK;
            if(dragFrom >= 0 && dragFrom != dragTo){
                result = model.moveItem(dragTo, dragFrom);
                if(result != ResultCode.OK){
                    Message msg = Message.obtain();
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            }else if(model.getItem(dragTo).type == ItemType.NOTE || model.getItem(dragTo).type == ItemType.NOTE_BOOK){
                if(dragTarget >= 0 && model.getItem(dragTarget).type == ItemType.FOLDER){
                    result = model.moveItemToFolder(dragTo, dragTarget);
                    if(result == ResultCode.OK){
                        // A move into a folder can leave the board with no items, in which case
                        // edit mode is switched off and the listener told.
                        if(model.getCount() <= 0){
                            adapter.setEditMode(false);
                            actionListener.onEmpty();
                        }
                    }else{
                        Message msg = Message.obtain();
                        msg.obj = result;
                        resultHandler.sendMessage(msg);
                    }
                }
            }
            refreshAdapter();
        }
    }

    /**
     * Folders open in a DragGridDialog over the same model; every other item type is passed to the
     * action listener with count -1. folderOpened and folderDialog stay set until the dialog is
     * dismissed, so relayout can resize it meanwhile.
     */
    void openItem(int position){
        if(model.getItem(position).type == ItemType.FOLDER){
            folderOpened = true;
            folderDialog = new DragGridDialog(context, model, position,
                    model.getItem(position).name, allowEdit);
            folderDialog.show();
            // The listener is attached after show; changes made inside the folder refresh this
            // board's adapter.
            folderDialog.setListener(new DragGridDialog.ItemActionListener() {
                @Override
                public void onItemDeleted(int position) {
                    refreshAdapter();
                }
                @Override
                public void onItemMoved(int from, int to) {
                    refreshAdapter();
                    scrollToEnd();
                }
                @Override
                public void onItemInserted(int count, int position) {
                    actionListener.onItemAction(count, position);
                }
            });
            folderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Delays.taskStatus = 2000;
                    folderOpened = false;
                    folderDialog = null;
                }
            });
        }else{
            actionListener.onItemAction(-1, position);
        }
    }

    /**
     * TimerTask.run runs on the timer's own thread, so each tick posts the scroll to the grid's UI
     * thread. Every 50 ms the list moves by scrollAmount pixels; smoothScrollBy's second argument
     * is a duration, here 0. A new Timer is made each time because hideShadows cancels the
     * previous one, and a cancelled Timer cannot schedule again.
     */
    private void startScrollRight() {
        scrollTimer = new Timer();
        TimerTask scrollTask = new TimerTask() {
            @Override
            public void run() {
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.smoothScrollBy(scrollAmount, 0);
                    }
                });
            }
        };
        scrollTimer.schedule(scrollTask, scrollInterval, scrollInterval);
    }

    /**
     * Same as startScrollRight with a negative distance; used while the finger sits in the top
     * edge zone.
     */
    private void startScrollLeft() {
        scrollTimer = new Timer();
        TimerTask scrollTask = new TimerTask() {
            @Override
            public void run() {
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.smoothScrollBy(-scrollAmount, 0);
                    }
                });
            }
        };
        scrollTimer.schedule(scrollTask, scrollInterval, scrollInterval);
    }

    /**
     * Cancels whatever scroll timer is running, so hiding the strips always stops auto-scroll too.
     */
    private void hideShadows() {
        scrollTimer.cancel();
        topShadow.setVisibility(View.INVISIBLE);
        bottomShadow.setVisibility(View.INVISIBLE);
    }

    public boolean isEditMode(){
        return adapter.isEditMode();
    }

    public boolean isFolderOpened(){
        return folderOpened;
    }

    public void scrollToEnd() {
        // Selecting the last index brings the end of the list into view; with an empty adapter the
        // index is -1.
        gridView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Unlike refreshAdapter, this sets the adapter on the grid again, redraws every cell view and
     * clears folderOpened.
     */
    public void refresh() {
        folderOpened = false;
        adapter.setItems(model.getItems());
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        gridView.invalidateViews();
    }

    public void refreshAdapter() {
        adapter.setItems(model.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when edit mode was on and has been switched off, so a caller can tell
     * whether the call consumed the action.
     */
    public boolean exitEditMode() {
        Delays.taskStatus = 2000;
        if(adapter.isEditMode()){
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
            actionListener.onEmpty();
            return true;
        }
        return false;
    }

    public void relayout(int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);
        // Landscape (width greater than height) gets five columns, anything else four; ACTION_MOVE
        // uses columnCount for its row skipping and edge zones.
        if(width > height){
            columnCount = 5;
            gridView.setNumColumns(columnCount);
        }else{
            columnCount = 4;
            gridView.setNumColumns(columnCount);
        }
        // An open folder dialog is told whether the new shape is portrait.
        if(folderOpened && folderDialog != null){
            if(height > width)folderDialog.updateLayoutForOrientation(true);
            else folderDialog.updateLayoutForOrientation(false);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnBoardGridActionListener(BoardActionListener listener) {
        actionListener = listener;
    }

    public interface BoardActionListener {
        void onItemAction(int count, int position);
        void onEmpty();
    }
    /**
     * Message codes for longPressHandler; ConvertTask sends the raw value of CONVERT_DONE_WHAT
     * when a conversion succeeds.
     */
    private final int LONG_PRESS_WHAT = 0x03E9;
    private final int CONVERT_DONE_WHAT = 0x03EA;
    /**
     * The edit-mode toggle fires half a second after the platform's own long-press timeout, so an
     * item long click arriving first can cancel it.
     */
    private final long longPressDelay = ViewConfiguration.getLongPressTimeout() + 500;
    private final int[] gradientColors = new int[]{0x8855FF55, 0x0055FF55};
    private final long scrollInterval = 50;
    /**
     * Created without a Looper argument, so it runs on the thread that builds the view;
     * ConvertTask uses it to get back to that thread from its worker.
     */
    final Handler longPressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case LONG_PRESS_WHAT:
                    Delays.taskStatus = 2000;
                    // busy makes BoardItemClickListener ignore the tap that ends this long press;
                    // the next ACTION_DOWN clears it.
                    busy = true;
                    vibrator.vibrate(100);
                    if(adapter.isEditMode())adapter.setEditMode(false);
                    else adapter.setEditMode(true);
                    // onEmpty is called on every toggle, not only when the board empties.
                    actionListener.onEmpty();
                    adapter.notifyDataSetChanged();
                    break;
                case CONVERT_DONE_WHAT:
                    // Sent after a conversion succeeds: the grid reloads from the model, then a
                    // done dialog is shown.
                    refreshAdapter();
                    new AlertDialog.Builder(new ContextThemeWrapper(
                            context, android.R.style.Theme_Holo_Light_Dialog)
                            ).setTitle(ResourceIdsSecondary.TITLE
                            ).setMessage(ResourceIdsSecondary.CONVERT_DONE
                            ).setPositiveButton("OK", null).show();
                    break;
            }
        }
    };
    /**
     * downX and downY are in the grid's own coordinates and are read by both click listeners for
     * hit testing.
     */
    class DragTouchListener implements View.OnTouchListener {
        int downX, downY;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch(action){
                case MotionEvent.ACTION_DOWN:
                    hideShadows();
                    downX = x;
                    downY = y;
                    busy = false;
                    // An empty board arms no edit-mode toggle. dragFrom and dragTarget start at
                    // -999, which every check here treats as unset since they test for values of
                    // zero or more.
                    if(model.getCount() > 0)longPressHandler.sendEmptyMessageDelayed(LONG_PRESS_WHAT, longPressDelay);
                    dragFrom = -999;
                    dragTarget = -999;
                    break;
                case MotionEvent.ACTION_MOVE:{
                    if(adapter.isEditMode() && dropIndicator.isVisible()){
                        // Only a move over a cell's middle sets the folder target again, so an
                        // edge zone or the space below the last row drops onto no folder.
                        dragTarget = -999;
                        // Entering the top or bottom edge zone starts auto-scroll only on the
                        // first move into it, while the strip is still invisible, and clears the
                        // insert position and cached rectangles because cells will shift under the
                        // finger.
                        if(y <= edgeSize){
                            if(topShadow.getVisibility() == View.INVISIBLE){
                                hideShadows();
                                topShadow.setVisibility(View.VISIBLE);
                                startScrollLeft();
                                dragFrom = -999;
                                dropIndicator.clearHighlight();
                                itemRects.clear();
                            }
                        }else if(y >= gridView.getHeight() - edgeSize){
                            if(bottomShadow.getVisibility() == View.INVISIBLE){
                                hideShadows();
                                bottomShadow.setVisibility(View.VISIBLE);
                                startScrollRight();
                                dragFrom = -999;
                                dropIndicator.clearHighlight();
                                itemRects.clear();
                            }
                        }else{
                            hideShadows();
                            // Rectangles are taken from the visible children once and reused until
                            // a scroll or an edge zone clears them.
                            int count = gridView.getChildCount();
                            if(itemRects.isEmpty())for(int j = 0; j < count; ++j)itemRects.add(new Rect(gridView.getChildAt(j).getLeft(), gridView.getChildAt(j).getTop(),
                                    gridView.getChildAt(j).getRight(), gridView.getChildAt(j).getBottom()));
                            // Near a cell's left or right edge marks an insert position, its middle marks a drop target
                            for(int k = 0; k < count; ++k){
                                // Children are laid out row by row, so a finger below a cell's
                                // bottom skips the rest of that row: with four columns k goes from
                                // 0 to 3, then the loop's ++k makes it 4, the first cell of the
                                // next row.
                                if(y > itemRects.get(k).bottom){
                                    k += columnCount - 1;
                                    continue;
                                }else if(y < itemRects.get(k).top){
                                    continue;
                                }else{
                                    dragFrom = -999;
                                    dragTarget = -999;
                                    // Zones are fractions of the cell width by columnCount; for a
                                    // 200-pixel cell with four columns, x up to left+50 is the
                                    // left insert zone, left+50 to left+150 the folder zone, and
                                    // from left+150 the right insert zone.
                                    if(x <= itemRects.get(k).left + itemRects.get(k).width() / columnCount){
                                        dropIndicator.setHighlightRect(
                                                itemRects.get(k).left - indicatorWidth / 2,
                                                itemRects.get(k).top,
                                                indicatorWidth, itemRects.get(k).height());
                                        // Positions add the first visible position, since k
                                        // indexes only on-screen children.
                                        dragFrom = gridView.getFirstVisiblePosition() + k;
                                    }else if(x > itemRects.get(k).left + itemRects.get(k).width() / columnCount &&
                                            x < itemRects.get(k).left + itemRects.get(k).width() * (columnCount - 1) / columnCount){
                                        dropIndicator.clearHighlight();
                                        dragTarget = gridView.getFirstVisiblePosition() + k;
                                    }else if(x >= itemRects.get(k).left + itemRects.get(k).width() * (columnCount - 1) / columnCount){
                                        // At a row's last cell or the last child there is no
                                        // neighbour, so the insert bar goes at this cell's right
                                        // edge; otherwise it is centred in the gap, but only while
                                        // x is not past the neighbour's left zone, else the loop
                                        // moves on to k+1.
                                        if(k == count - 1 || (k + 1) % columnCount == 0){
                                            dropIndicator.setHighlightRect(
                                                    itemRects.get(k).left + itemRects.get(k).width() - indicatorWidth / 2,
                                                    itemRects.get(k).top,
                                                    indicatorWidth, itemRects.get(k).height());
                                            dragFrom = gridView.getFirstVisiblePosition() + k + 1;
                                        }else if(x <= itemRects.get(k + 1).left + itemRects.get(k + 1).width() / columnCount){
                                            dropIndicator.setHighlightRect(
                                                    (itemRects.get(k).right + itemRects.get(k + 1).left) / 2 - indicatorWidth / 2,
                                                    itemRects.get(k).top,
                                                    indicatorWidth, itemRects.get(k).height());
                                            dragFrom = gridView.getFirstVisiblePosition() + k + 1;
                                        }else
                                            continue;
                                    }
                                }
                                // The first cell whose row contains y settles the move.
                                break;
                            }
                        }
                        // The floating indicator follows the finger even when no slot or target is
                        // hit.
                        dropIndicator.setIndicatorPosition(x, y);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    longPressHandler.removeMessages(LONG_PRESS_WHAT);
                    hideShadows();
                    if(adapter.isEditMode() && dropIndicator.isVisible()){
                        // Converts the dragged item's adapter position to a child index, which is
                        // only valid while that cell is still on screen; then its alpha is
                        // restored.
                        int result = adapter.getSelectedPosition() - gridView.getFirstVisiblePosition();
                        dropIndicator.hide();
                        if(result >= 0 && result < gridView.getChildCount())
                            gridView.getChildAt(result).setAlpha(1.0F);
                        commitDrop();
                        // Clears the selection after commitDrop has read it.
                        adapter.setSelectedPosition(-1);
                        dragFrom = -999;
                    }
                    break;
                }
            }
            // Returning false lets the grid process the same events.
            return false;
        }
    }
    Context context;
    ItemGridView gridView;
    FrameLayout topShadow;
    FrameLayout bottomShadow;
    IndicatorView dropIndicator;
    NoteListModel model;
    ItemAdapter adapter;
    DragTouchListener dragListener;
    /**
     * Unscaled defaults; the constructor converts them in place.
     */
    int scrollAmount = 15;
    int edgeSize = 50;
    int indicatorWidth = 3;
    private final int maxItems = 100;
    /**
     * Cached bounds of the visible children, in grid coordinates, indexed the same as getChildAt.
     */
    ArrayList<Rect> itemRects = new ArrayList<Rect>();
    Rect boardBounds = new Rect();
    /**
     * Placeholder so hideShadows can cancel before any auto-scroll has started.
     */
    Timer scrollTimer = new Timer();
    boolean folderOpened = false;
    /**
     * True from a long-press toggle until the next touch down; tap actions are skipped while it is
     * set.
     */
    boolean busy = false;
    DragGridDialog folderDialog;
    int dragFrom = -999, dragTarget = -999;
    boolean allowEdit = true;
    int columnCount = 4;
    Vibrator vibrator;
    BoardActionListener actionListener;
    /**
     * Receives a ResultCode in msg.obj from any model call that failed, including those made off
     * the UI thread. Load and space errors get their own text; every other code shows the error
     * title with an empty message.
     */
    final Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String msgStr = "";
            switch((ResultCode)msg.obj){
                case JSON_ERROR:
                case FILE_NOT_FOUND:
                    msgStr = context.getString(ResourceIdsSecondary.LOAD_ERROR);
                    break;
                case NOT_ENOUGH_SPACE:
                    msgStr = context.getString(ResourceIdsSecondary.SPACE_ERROR);
                    break;
                default:break;
            }
            new AlertDialog.Builder(
                    new ContextThemeWrapper(
                            context, android.R.style.Theme_Holo_Light_Dialog)
                    ).setTitle(ResourceIdsSecondary.ERROR_TITLE
                    ).setMessage(msgStr).setPositiveButton("OK", null).show();
        }
    };
}
