/*
 * Shows one folder's entries in a four-column grid inside a centred panel, where a delayed long
 * press toggles an edit mode in which entries can be dragged to a new slot or out of the folder,
 * or renamed, deleted or converted through targets on each item. Touches flow through
 * DragTouchListener, which records the down point, tracks the drop slot in targetPosition or
 * pendingMove, and runs edge auto-scroll timers. On release, finishDrag asks itemSource to move
 * the entry and reloads the adapter. Failures from the model reach resultHandler as ResultCode
 * messages, while longPressHandler handles the edit-mode toggle and completed conversions. The
 * constructor must build the layout before the grid, because setupGrid adds views into gridHolder.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.dialog.DialogHelper;
import app.dialog.FileNameDialog;
import app.dialog.RecordSettingsDialog;
import app.note.RecordSettings;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.download.DownloadResult.ResultCode;
import app.util.Delays;
import app.util.ScreenUtils;

public class DragGridDialog extends Dialog {
    /**
     * Both codes go to longPressHandler. MSG_CONVERT_DONE is sent from the conversion worker
     * thread, so the reload and the completion dialog run on the handler's thread rather than the
     * worker's.
     */
    private final int MSG_LONG_PRESS = 1001;
    private final int MSG_CONVERT_DONE = 1002;

    private Context context;
    private String title=null;
    private FrameLayout topHint,bottomHint,titleFrame,bodyFrame,footerFrame,gridHolder;
    private LinearLayout panel;
    private ItemGridView grid;
    private ItemAdapter adapter;
    private IndicatorView dragIndicator;
    private NoteListModel.FolderContents itemSource;
    private int pageId;
    /**
     * Visible rectangle of the grid, kept current by onVisibleRectChanged. Its left and top are
     * added to grid-local touch points to place the drag indicator, and are subtracted from item
     * rectangles when hit-testing clicks.
     */
    private Rect gridBounds=new Rect();
    private DragTouchListener dragListener;
    private Vibrator vibrator;
    /**
     * Set when the delayed long-press message fires and cleared on every ACTION_DOWN. Click
     * handlers ignore taps while it is true, so the release that ends a long press does not also
     * rename, delete, convert or insert.
     */
    private boolean busy=false;
    private ItemActionListener listener;

    /**
     * Given in unscaled units and passed through ScreenUtils.scaleInt wherever it is compared with
     * touch coordinates.
     */
    private final int EDGE_ZONE = 80;
    private final int FOOTER_HEIGHT=28;
    /**
     * The system long-press time plus 500 ms. The grid's own item long-click comes first, and when
     * it starts a drag it removes this message, so edit mode only toggles if no drag began.
     */
    private final long LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout()+500;
    private final long SCROLL_INTERVAL = 50;// auto scroll timer period, ms
    /**
     * Both hint bands fade between these two colours, which differ only in alpha (0x88 to 0x00).
     */
    private final int[] gradientColors={0x8855FF55, 0x0055FF55};
    /**
     * These three hold design units until the constructor rescales them once. After that, they are
     * in pixels.
     */
    private int hintHeight = 50;
    private int scrollStep = 15;
    private int dragWidth = 3;
    /**
     * A cancelled Timer cannot be scheduled again, so each scheduleScroll method replaces this
     * field with a fresh Timer, and stopScroll cancels whichever one is current.
     */
    private Timer scrollTimer = new Timer();
    /**
     * True when the last drag move ended outside the accepted region. finishDrag then moves the
     * entry out of the folder instead of reordering it.
     */
    private boolean pendingMove = false;
    /**
     * -999 means no drop slot. finishDrag only reorders when this is zero or more.
     */
    private int targetPosition = -999;
    /**
     * Bounds of the grid's visible children in child order. They are filled lazily on the first
     * move in the middle zone and cleared on scroll or on entering an edge band, because child
     * positions change then.
     */
    private ArrayList rectCache=new ArrayList();

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the dialog.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONG_PRESS:
                    Delays.taskStatus = 2000;
                    // Marks the current gesture as consumed by the long press, so the click that
                    // follows is ignored.
                    busy = true;
                    vibrator.vibrate(100);
                    // Flips edit mode. notifyDataSetChanged makes the item views redraw in the new
                    // mode.
                    if(adapter.isEditMode()){
                        adapter.setEditMode(false);
                    } else{
                        adapter.setEditMode(true);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_CONVERT_DONE:
                    // Reloading before the dialog appears makes the converted entry visible behind
                    // it.
                    reloadItems();
                    ContextThemeWrapper ctw = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
                    new AlertDialog.Builder(ctw)
                            .setTitle(ResourceIdsSecondary.convertTitle)
                            .setMessage(ResourceIdsSecondary.convertDone)
                            .setPositiveButton("OK", null)
                            .show();
                    break;
            }
        }
    };

    /**
     * Callbacks to the owner that carry the folder id (pageId). They are called directly, so
     * setListener must run before any move-out, delete or insert path.
     */
    public interface ItemActionListener{
        void onItemMoved(int dirId,int itemId);
        void onItemDeleted(int dirId);
        void onItemInserted(int dirId,int itemId);
    }
    /**
     * Records the down point, which the click and long-click listeners read to hit-test items, and
     * drives the drag on move and the drop on release. onTouch returns false so the grid still
     * performs its own clicks, long-clicks and scrolling.
     */
    class DragTouchListener implements View.OnTouchListener{
        private int downX,downY;

        @Override
        public boolean onTouch(View v,MotionEvent e){
            int action = e.getAction();
            int x = (int)e.getX();
            int y = (int)e.getY();

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels any auto-scroll left running from a previous gesture.
                    stopScroll();
                    downX = x;
                    downY = y;
                    busy=false;
                    // No long-press message is posted for an empty folder, so edit mode cannot be
                    // entered with nothing to edit.
                    if(itemSource.getCount()>0){
                        longPressHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, LONG_PRESS_TIMEOUT);
                    }
                    // Clears the drop state left from the previous gesture.
                    targetPosition = -999;
                    pendingMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only while a drag is in progress: edit mode is on and the indicator was
                    // shown by ItemLongClickListener.
                    if (adapter.isEditMode()&&dragIndicator.isVisible()){
                        // Reset on every move, so only the latest position decides the drop.
                        pendingMove=false;
                        targetPosition = -999;
                        // The accepted region, in grid coordinates, runs from EDGE_ZONE above the
                        // grid top down to the body height plus the footer, and from 0 to the
                        // 735-unit holder width. A move outside it arms a move-out drop instead.
                        if(y>=-1*ScreenUtils.scaleInt(true,EDGE_ZONE)&&y<=ScreenUtils.scaleInt(true,FOOTER_HEIGHT)+bodyFrame.getHeight()&&x>=0&&x<=ScreenUtils.scaleInt(true,735)){
                            // The top band, including the area above the grid down to -EDGE_ZONE,
                            // starts scrolling up. The INVISIBLE check means the timer starts only
                            // on entering the band, not on every move inside it.
                            if(y<=hintHeight){
                                if(topHint.getVisibility()==View.INVISIBLE){
                                    stopScroll();
                                    topHint.setVisibility(View.VISIBLE);
                                    scheduleScrollUp();
                                    dragIndicator.clearHighlight();
                                    rectCache.clear();
                                }
                            } else if(y>=grid.getHeight()-hintHeight){
                                if(bottomHint.getVisibility()==View.INVISIBLE){
                                    stopScroll();
                                    bottomHint.setVisibility(View.VISIBLE);
                                    scheduleScrollDown();
                                    dragIndicator.clearHighlight();
                                    rectCache.clear();
                                }
                            }else{
                                // Leaving a band stops scrolling, and the cell under the finger
                                // decides the slot.
                                stopScroll();
                                int itemCount=grid.getChildCount();
                                // Rects are cached on the first move after a scroll or an edge
                                // visit, because reading child bounds on every move is repeated
                                // work.
                                if(rectCache.isEmpty()){
                                    for(int i=0;i<itemCount;i++){
                                        rectCache.add(new Rect(grid.getChildAt(i).getLeft(),grid.getChildAt(i).getTop(),grid.getChildAt(i).getRight(),grid.getChildAt(i).getBottom()));
                                    }
                                }
                                // left quarter of a cell drops before it, right quarter after it, the middle hides the marker
                                for(int i=0;i<itemCount;i++){
                                    // Below this cell: i+=3 plus the loop's i++ jumps four
                                    // children, one row of the four-column grid. For example, with
                                    // y in the second row, i goes from 0 straight to 4.
                                    if(y>((Rect)rectCache.get(i)).bottom){
                                        i+=3;
                                        continue;
                                    }
                                    // Above this cell, which can only happen within the row
                                    // already reached, so the loop steps one cell at a time.
                                    if(y<((Rect)rectCache.get(i)).top){
                                        continue;
                                    }
                                    // For example, with a cell left of 100 and a width of 160:
                                    // x≤140 drops before it, 140<x<220 clears the marker, and
                                    // x≥220 drops after it. The marker is dragWidth wide and
                                    // centred on the cell's left edge.
                                    if(x<=((Rect)rectCache.get(i)).left+((Rect)rectCache.get(i)).width()/4){
                                        dragIndicator.setHighlightRect(gridBounds.left+((Rect)rectCache.get(i)).left-dragWidth/2,((Rect)rectCache.get(i)).top+gridBounds.top,dragWidth,((Rect)rectCache.get(i)).height());
                                        // Child index plus the first visible adapter position
                                        // gives an adapter position.
                                        targetPosition = grid.getFirstVisiblePosition() + i;
                                        break;
                                    } else if(x>((Rect)rectCache.get(i)).left+((Rect)rectCache.get(i)).width()/4&&x<((Rect)rectCache.get(i)).left+((Rect)rectCache.get(i)).width()*3/4){
                                        dragIndicator.clearHighlight();
                                        break;
                                    } else if(x>=((Rect)rectCache.get(i)).left+((Rect)rectCache.get(i)).width()*3/4){
                                        // Last visible child or fourth column: there is no
                                        // neighbour to the right in this row, so the marker sits
                                        // on the cell's right edge and the slot is after this
                                        // cell.
                                        if(i==itemCount-1||(i+1)%4==0){
                                            dragIndicator.setHighlightRect(gridBounds.left+((Rect)rectCache.get(i)).left+((Rect)rectCache.get(i)).width()-dragWidth/2,((Rect)rectCache.get(i)).top+gridBounds.top,dragWidth,((Rect)rectCache.get(i)).height());
                                            targetPosition = grid.getFirstVisiblePosition() + i + 1;
                                            break;
                                        }else{
                                            // When x is already past the next cell's left quarter,
                                            // the next iteration lets that cell decide. Otherwise
                                            // the marker sits midway in the gap between the two
                                            // cells. Both cases yield slot i+1, the same as
                                            // "before the next cell".
                                            if(x>((Rect)rectCache.get(i+1)).left+((Rect)rectCache.get(i+1)).width()/4){
                                                continue;
                                            }else{
                                                dragIndicator.setHighlightRect(gridBounds.left+(((Rect)rectCache.get(i)).right+((Rect)rectCache.get(i+1)).left)/2-dragWidth/2,((Rect)rectCache.get(i)).top+gridBounds.top,dragWidth,((Rect)rectCache.get(i)).height());
                                                targetPosition = grid.getFirstVisiblePosition() + i + 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            stopScroll();
                            pendingMove = true;
                        }
                        // The indicator follows the finger on every drag move, even outside the
                        // accepted region, after conversion by the gridBounds offset.
                        dragIndicator.setIndicatorPosition(x+gridBounds.left,y+gridBounds.top);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing before the timeout cancels the pending edit-mode toggle.
                    longPressHandler.removeMessages(MSG_LONG_PRESS);
                    stopScroll();
                    if (adapter.isEditMode()&&dragIndicator.isVisible()) {
                        int firstVisible = grid.getFirstVisiblePosition();
                        // The selected position is an adapter position and is converted to a child
                        // index. The range check skips restoring the 0.5 alpha when the dragged
                        // view has scrolled off screen.
                        int index = adapter.getSelectedPosition() - firstVisible;
                        dragIndicator.hide();
                        if (index >= 0 && index < grid.getChildCount()) {
                            View child = grid.getChildAt(index);
                            child.setAlpha(1.0f);
                        }
                        // finishDrag reads the selected position, so it runs before the selection
                        // is cleared.
                        finishDrag();
                        adapter.setSelectedPosition(-1);
                        targetPosition = -999;
                        pendingMove = false;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Timer.cancel stops future runs, and repeated calls have no further effect. The hint
     * visibility doubles as the "not scrolling" flag that ACTION_MOVE checks before starting a
     * timer.
     */
    private void stopScroll() {
        scrollTimer.cancel();
        topHint.setVisibility(View.INVISIBLE);
        bottomHint.setVisibility(View.INVISIBLE);
    }

    /**
     * Depends on gridHolder from setupLayout and on hintHeight already being scaled. It builds the
     * grid, the two hint bands that overlay its top and bottom, and the indicator overlay.
     */
    private void setupGrid() {
        dragListener = new DragTouchListener();
        grid = new ItemGridView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        grid.setLayoutParams(params);
        // The slot search in onTouch assumes rows of exactly four children.
        grid.setNumColumns(4);
        grid.setGravity(Gravity.CENTER);
        // A transparent selector means taps do not paint a highlight behind items.
        grid.setSelector(new ColorDrawable(0));
        grid.setOnTouchListener(dragListener);
        grid.setOnUiChangedListener(new ItemGridView.UiChangeListener() {
            @Override
            public void onVisibleRectChanged(Rect r) {
                gridBounds.set(r);
            }
        });
        grid.setOnItemClickListener(new ItemClickListener());
        grid.setOnItemLongClickListener(new ItemLongClickListener());
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once the finger starts scrolling the list, the pending long press is dropped, so
                // a slow scroll is not taken as a long press.
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    longPressHandler.removeMessages(MSG_LONG_PRESS);
                }
            }

            @Override
            public void onScroll(AbsListView view, int i, int i1, int i2) {
                // Called as the list scrolls. Child bounds shift, so the cache is rebuilt on the
                // next middle-zone move.
                rectCache.clear();
            }
        });

        gridHolder.addView(grid);

        topHint = new FrameLayout(context);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, hintHeight, Gravity.TOP);
        topHint.setLayoutParams(p);
        topHint.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));
        gridHolder.addView(topHint);

        bottomHint = new FrameLayout(context);
        p = new FrameLayout.LayoutParams(-1, hintHeight, Gravity.BOTTOM);
        bottomHint.setLayoutParams(p);
        bottomHint.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors));
        gridHolder.addView(bottomHint);

        // Starts with both hints invisible, which is the state ACTION_MOVE requires before it will
        // start auto-scrolling.
        stopScroll();

        dragIndicator = new IndicatorView(context);
        dragIndicator.setLayoutParams(params);
        // The indicator is a full-window content view added last, so it draws above the panel and
        // can follow the finger past the grid's edges.
        addContentView(dragIndicator, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * The root fills the window and dismisses the dialog on a click. The panel's empty click
     * listener consumes clicks inside it, so they never reach the root. In portrait, the title
     * (80), body (792) and footer (28) add up to the 900-unit panel height.
     */
    private void setupLayout() {
        FrameLayout root = new FrameLayout(context);
        setContentView(root, new FrameLayout.LayoutParams(-1, -1));
        root.setScrollContainer(false);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,900), Gravity.CENTER);
        panel.setLayoutParams(p);
        addContentView(panel, p);

        titleFrame = new FrameLayout(context);
        titleFrame.setBackgroundResource(ResourceIdsPrimary.panelTop);
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,80));
        titleFrame.setLayoutParams(p2);
        panel.addView(titleFrame);
        TextView titTv = new TextView(context);
        FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        titTv.setLayoutParams(p3);
        titTv.setText(title);
        titTv.setTextColor(0xff000000);
        titTv.setSingleLine();
        titTv.setGravity(Gravity.BOTTOM);
        titTv.setPadding(ScreenUtils.scaleInt(true,40), 0, ScreenUtils.scaleInt(true,40), ScreenUtils.scaleInt(false,10));
        titTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenUtils.scaleInt(false,35));
        titTv.setEllipsize(TextUtils.TruncateAt.END);
        titleFrame.addView(titTv);

        bodyFrame = new FrameLayout(context);
        bodyFrame.setBackgroundResource(ResourceIdsPrimary.panelBody);
        p2 = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,792));
        bodyFrame.setLayoutParams(p2);
        panel.addView(bodyFrame);
        gridHolder = new FrameLayout(context);
        // 735 units wide inside the 773-unit body, and centred. The same 735 bounds x in onTouch.
        FrameLayout.LayoutParams p4 = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,735),-1,Gravity.CENTER);
        gridHolder.setLayoutParams(p4);
        bodyFrame.addView(gridHolder);

        footerFrame = new FrameLayout(context);
        footerFrame.setBackgroundResource(ResourceIdsPrimary.panelBottom);
        p2 = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false, FOOTER_HEIGHT));
        footerFrame.setLayoutParams(p2);
        panel.addView(footerFrame);

        // Views start with portrait sizes and are switched here if the dialog opens in landscape.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLayoutForOrientation(false);
        }
    }
    /**
     * The two branches differ only in panel height (900 or 750) and body height (792 or 642).
     * Either way, 80 + body + 28 equals the panel height, while the title, footer and grid holder
     * keep the same sizes.
     */
    public void updateLayoutForOrientation(boolean isPortrait) {
        if (isPortrait) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,900), Gravity.CENTER);
            panel.setLayoutParams(p);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,80));
            titleFrame.setLayoutParams(p2);
            p2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,792));
            bodyFrame.setLayoutParams(p2);
            p2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false, FOOTER_HEIGHT));
            footerFrame.setLayoutParams(p2);
            FrameLayout.LayoutParams p4 = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,735),-1,Gravity.CENTER);
            gridHolder.setLayoutParams(p4);
        } else {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,750), Gravity.CENTER);
            panel.setLayoutParams(p);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,80));
            titleFrame.setLayoutParams(p2);
            p2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false,642));
            bodyFrame.setLayoutParams(p2);
            p2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true,773), ScreenUtils.scaleInt(false, FOOTER_HEIGHT));
            footerFrame.setLayoutParams(p2);
            FrameLayout.LayoutParams p4 = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true,735),-1,Gravity.CENTER);
            gridHolder.setLayoutParams(p4);
        }
    }

    /**
     * There are three outcomes. A valid target different from the source reorders, for example
     * moveEntry(2, 5). No target with pendingMove moves the entry out and reports the old index to
     * the listener. Anything else moves nothing. The reload runs whenever an entry was selected,
     * so the grid matches the model after any attempt.
     */
    private void finishDrag() {
        int index = adapter.getSelectedPosition();
        if (index >= 0) {
            ResultCode result = ResultCode.OK;
            if (targetPosition >= 0 && targetPosition != index) {
                result = itemSource.moveEntry(index, targetPosition);
                if (result != ResultCode.OK) {
                    Message msg = Message.obtain();
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            } else if (pendingMove) {
                result = itemSource.moveEntryOut(index);
                if (result == ResultCode.OK) {
                    listener.onItemMoved(pageId, index);
                } else {
                    Message msg = Message.obtain();
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            }
            reloadItems();
        }
    }

    /**
     * Maps a tap to a part of the item view. The view's global rect, shifted by gridBounds, is
     * turned into grid coordinates, and the recorded down point minus that rect gives a point
     * local to the item.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView p1, View view, final int pos, long p4) {
            Rect bounds = new Rect();
            view.getGlobalVisibleRect(bounds);
            bounds.offset(0-gridBounds.left,0-gridBounds.top);
            ItemView.ClickTarget target = ((ItemView)view).getHitTarget(dragListener.downX-bounds.left,dragListener.downY-bounds.top);
            switch (target){
                case RENAME:
                    // Rename, delete and convert work only in edit mode and outside a long-press
                    // gesture.
                    if(adapter.isEditMode()&&!busy){
                        FileNameDialog dlg = new FileNameDialog(context,itemSource.getEntry(pos).name);
                        dlg.setListener(new FileNameDialog.NameListener() {
                                @Override
                                public void onNameEntered(String name) {
                                    // pos is captured when clicked, so the rename applies to
                                    // whatever entry sits at that index when the name is entered.
                                    itemSource.renameEntry(pos,name);
                                    reloadItems();
                                }
                        });
                        dlg.show();
                    }
                    break;
                case DELETE:
                    if(adapter.isEditMode()&&!busy){
                        DialogHelper.showChoiceDialog(context, context.getString(ResourceIdsSecondary.deleteConfirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ResultCode code;
                                        Delays.taskStatus = 2003;
                                        code = itemSource.deleteEntry(pos);
                                        if (code == ResultCode.OK) {
                                            // Edit mode ends once the folder is empty, matching
                                            // ACTION_DOWN, which never schedules a long press for
                                            // an empty folder.
                                            if (itemSource.getCount() <= 0) {
                                                adapter.setEditMode(false);
                                            }
                                            reloadItems();
                                            listener.onItemDeleted(pageId);
                                        } else {
                                            // On failure, the dialog leaves edit mode and reloads
                                            // before reporting, so the grid shows the model's
                                            // actual state.
                                            adapter.setEditMode(false);
                                            reloadItems();
                                            Message msg = Message.obtain();
                                            msg.obj = code;
                                            resultHandler.sendMessage(msg);
                                        }
                                        Delays.taskStatus = 2000;
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                    break;
                case CONVERT:
                    if(adapter.isEditMode()&&!busy){
                        // The entry type picks the wording of the prompt, whether saved record
                        // settings are used, and whether the record-settings button appears.
                        ItemData.ItemType type = itemSource.getEntry(pos).type;
                        String msg;
                        if(type==ItemData.ItemType.NOTE_BOOK){
                            msg=context.getString(ResourceIdsSecondary.convertConfirm,context.getString(ResourceIdsSecondary.convertTargetForNotebook).toLowerCase());
                        }else{
                            msg=context.getString(ResourceIdsSecondary.convertConfirm,context.getString(ResourceIdsSecondary.convertTargetForOther).toLowerCase());
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
                                .setTitle(ResourceIdsSecondary.convertTitle)
                                .setMessage(msg)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        Delays.taskStatus = 2002;
                                        // The progress dialog is not cancelable, so the user waits
                                        // for the worker thread to finish.
                                        final ProgressDialog progDlg = new ProgressDialog(context);
                                        progDlg.setMessage(context.getString(ResourceIdsSecondary.converting)+"\n0.0%");
                                        progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progDlg.setCancelable(false);
                                        progDlg.show();
                                        // Created on the click thread, so progress messages posted
                                        // from convertEntry update the dialog there. The message
                                        // data is read for a "PerStr" string appended before "%".
                                        final Handler progHandler = new Handler(){
                                            @Override
                                            public void handleMessage(Message msg) {
                                                String perStr = msg.getData().getString("PerStr");
                                                progDlg.setMessage(context.getString(ResourceIdsSecondary.converting)+"\n"+perStr+"%");
                                            }
                                        };
                                        // Conversion runs on its own thread, and both outcomes are
                                        // handed back through handlers.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ResultCode code = ResultCode.OK;
                                                // Notebook conversions load the saved record
                                                // settings at the moment the conversion starts, so a
                                                // change made through the neutral button is picked
                                                // up. Other types pass null.
                                                if(type==ItemData.ItemType.NOTE_BOOK){
                                                    RecordSettings settings = new RecordSettings();
                                                    settings.load(context);
                                                    code = itemSource.convertEntry(pos, settings, progHandler);
                                                }else{
                                                    code = itemSource.convertEntry(pos, null, progHandler);
                                                }
                                                if(code!=ResultCode.OK){
                                                    Message msg = Message.obtain();
                                                    msg.obj = code;
                                                    resultHandler.sendMessage(msg);
                                                    progDlg.dismiss();
                                                }else{
                                                    // On success, the reload and completion dialog go
                                                    // through MSG_CONVERT_DONE on longPressHandler.
                                                    longPressHandler.sendEmptyMessage(MSG_CONVERT_DONE);
                                                    progDlg.dismiss();
                                                }
                                                Delays.taskStatus = 2000;
                                            }
                                        }).start();
                                    }
                                })
                                .setNegativeButton("Cancel", null);

                        // Pressing any button closes the alert, so both settings callbacks call
                        // builder.show() to build a fresh prompt from the same builder.
                        if(type==ItemData.ItemType.NOTE_BOOK){
                            builder.setNeutralButton(context.getString(ResourceIdsSecondary.recordSettings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final RecordSettings settings = new RecordSettings();
                                    settings.load(context);
                                    RecordSettingsDialog dlg = new RecordSettingsDialog(context,settings.getSampleRate(),settings.getChannels(),settings.getBitsPerSample());
                                    dlg.setListener(new RecordSettingsDialog.Listener() {
                                        @Override
                                        public void onConfirm(int sampleRate, short channels, short bitsPerSample) {
                                            // Saving here is what lets the conversion thread's own
                                            // load() see the new values.
                                            settings.set(sampleRate, channels,bitsPerSample);
                                            settings.save(context);
                                            builder.show();
                                        }

                                        @Override
                                        public void onCancel() {
                                            builder.show();
                                        }
                                    });
                                    dlg.show();
                                }
                            });
                        }
                        builder.show();
                    }
                    break;
                default:
                    // Outside edit mode, a tap anywhere on an item asks the owner to insert at
                    // that position.
                    if(!adapter.isEditMode()&&!busy){
                        insertAt(pos);
                    }
                    break;
            }
        }
    }
    /**
     * Starts a drag only in edit mode and only when the press began on the item's ITEM_BMP target.
     * Returning true consumes the long click. Otherwise, false lets the delayed edit-mode toggle
     * proceed.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener{
        @Override
        public boolean onItemLongClick(AdapterView p1, View view, int pos, long p4) {
            if(adapter.isEditMode()){
                Rect bounds = new Rect();
                view.getGlobalVisibleRect(bounds);
                bounds.offset(0-gridBounds.left,0-gridBounds.top);
                ItemView.ClickTarget target = ((ItemView)view).getHitTarget(dragListener.downX-bounds.left,dragListener.downY-bounds.top);

                if (target == ItemView.ClickTarget.ITEM_BMP){
                    // Cancels the pending toggle, so starting a drag does not also leave edit
                    // mode.
                    longPressHandler.removeMessages(MSG_LONG_PRESS);
                    dragIndicator.showAt(itemSource.getEntry(pos),dragListener.downX+gridBounds.left,dragListener.downY+gridBounds.top);
                    // The dimmed source view is restored to full alpha in ACTION_UP.
                    view.setAlpha(0.5f);
                    adapter.setSelectedPosition(pos);
                    // The indicator is clipped to the visible grid area.
                    dragIndicator.setIndicatorClipArea(gridBounds);
                    return true;
                }
            }
            return false;
        }
    }

    private void insertAt(int pos){
        listener.onItemInserted(pageId, pos);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a fresh entry list from itemSource, so the adapter reflects every move, rename, delete
     * and conversion.
     */
    private void reloadItems() {
        adapter.setItems(itemSource.getEntries());
        adapter.notifyDataSetChanged();
    }
    /**
     * Order matters here. The sizes are scaled before setupGrid uses hintHeight, the layout is
     * built before the grid that goes into gridHolder, and the adapter is attached after the grid
     * exists.
     */
    public DragGridDialog(Context context,NoteListModel model,int id,String title,boolean showCon){
        super(context);
        this.context=context;
        this.title=title;
        itemSource=model.openFolder(id);
        pageId=id;
        hintHeight = ScreenUtils.scaleInt(false, hintHeight);
        dragWidth = ScreenUtils.scaleInt(true, dragWidth);
        scrollStep = ScreenUtils.scaleInt(false, scrollStep);
        vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setupLayout calls
        // setContentView.
        requestWindowFeature(1);
        final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag,flag);
        this.setCancelable(true);
        // Outside taps cancel the dialog, and a click on the transparent root also dismisses it.
        this.setCanceledOnTouchOutside(true);
        // 48 is SOFT_INPUT_ADJUST_NOTHING, so the window is not resized or panned when a keyboard
        // appears.
        getWindow().setSoftInputMode(48);
        setupLayout();
        setupGrid();
        adapter = new ItemAdapter(context,itemSource.getEntries(),0xff000000,showCon);
        grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        grid.invalidateViews();
        Delays.taskStatus = 2000;
    }

    /**
     * Timer tasks run off the UI thread, so each tick posts smoothScrollBy to the grid. It runs
     * every 50 ms after a 50 ms delay, until stopScroll cancels it.
     */
    private void scheduleScrollDown() {
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                grid.post(new Runnable() {
                    @Override
                    public void run() {
                        grid.smoothScrollBy(scrollStep, 0);
                    }
                });
            }
        }, SCROLL_INTERVAL, SCROLL_INTERVAL);
    }

    /**
     * Same as scheduleScrollDown with a negated step, scrolling the grid up.
     */
    private void scheduleScrollUp() {
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                grid.post(new Runnable() {
                    @Override
                    public void run() {
                        grid.smoothScrollBy(-1*scrollStep, 0);
                    }
                });
            }
        }, SCROLL_INTERVAL, SCROLL_INTERVAL);
    }

    /**
     * In edit mode, the first back press only leaves edit mode, and a second one dismisses the
     * dialog.
     */
    @Override
    public void onBackPressed(){
        Delays.taskStatus = 2000;
        if (adapter.isEditMode()){
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Maps a failure ResultCode to a message. FILE_NOT_FOUND and JSON_ERROR share one text,
     * NOT_ENOUGH_SPACE has its own, and any other code shows the error dialog with an empty
     * message.
     */
    private Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String str="";
            switch ((ResultCode)msg.obj){
                case FILE_NOT_FOUND:
                case JSON_ERROR:
                    str = context.getString(ResourceIdsSecondary.fileError);
                    break;
                case NOT_ENOUGH_SPACE:
                    str = context.getString(ResourceIdsSecondary.notEnoughSpace);
                    break;
            }

            ContextThemeWrapper ctw = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
            new AlertDialog.Builder(ctw)
                    .setTitle(ResourceIdsSecondary.errorTitle)
                    .setMessage(str)
                    .setPositiveButton("OK", null)
                    .show();
        }
    };

}
