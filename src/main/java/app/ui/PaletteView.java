package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import app.dialog.DialogHelper;
import app.dialog.FileNameDialog;
import app.util.Delays;
import app.res.ResourceIdsSecondary;
import app.download.DownloadResult;

/**
 * List view of boards and folders.
 * Handles navigation into and out of folders, as well as check-mode
 * operations such as deleting and renaming items.
 */
public class PaletteView extends ListView {
    // Core components
    private NoteListModel dataStore;
    private NoteListAdapter adapter;
    private Context context;
    private BoardListActionListener actionListener;

    // Navigation state
    private NoteListModel.FolderContents currentFolder = null;
    private Rect visibleRect = new Rect();
    /**
     * Any negative value means the root list is shown, because isInFolder only tests for >= 0.
     * Folder mode is entered only by a root click on a FOLDER item, and -999 is written back on
     * every return to the root.
     */
    private int openedIndex = -999;  // Index of currently opened folder
    /**
     * This holds the root's first visible row from when a folder was opened. handleBack restores
     * it after the root list is back, and -999 means nothing is saved.
     */
    private int savedPosition = -999;  // Saved scroll position for navigation

    // Message handler for displaying errors to user
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = "";
            // msg.obj must be a DownloadResult.ResultCode. Codes not listed here leave the message
            // empty, but the dialog is still shown with only a title.
            switch ((DownloadResult.ResultCode) msg.obj) {
                case NOT_ENOUGH_SPACE:
                    message = getHostContext(PaletteView.this).getString(ResourceIdsSecondary.i);
                    break;
                case JSON_ERROR:
                case FILE_NOT_FOUND:
                    message = getHostContext(PaletteView.this).getString(ResourceIdsSecondary.g);
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getHostContext(PaletteView.this), android.R.style.Theme_Holo_Light_Dialog)
            );
            builder.setTitle(ResourceIdsSecondary.j).setMessage(message).setPositiveButton("OK", null).show();
        }
    };

    /**
     * Constructor - initializes the list view and loads the root items
     * @param ctx Host context
     * @param dataSource Note list model
     * @param x Left position
     * @param y Top position
     * @param width View width
     * @param height View height
     */
    public PaletteView(Context ctx, NoteListModel dataSource, int x, int y, int width, int height) {
        super(ctx);
        context = ctx;
        dataStore = dataSource;

        // Set up layout parameters
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);

        // Configure appearance
        setBackgroundColor(0);
        // A zero cache color hint keeps rows from being painted with a solid color during
        // scrolling, since the list background is translucent.
        setCacheColorHint(0);

        // Create selector drawable for touch feedback
        StateListDrawable selectorStates = new StateListDrawable();
        // Rows turn green only while pressed. Every other state uses a transparent drawable, so a
        // selected row looks no different from the rest.
        selectorStates.addState(new int[]{android.R.attr.state_pressed},
            new ColorDrawable(Color.argb(255, 185, 210, 85)));  // Green on press
        selectorStates.addState(new int[]{-android.R.attr.state_pressed},
            new ColorDrawable(0));  // Transparent normally
        setSelector(selectorStates);

        // Setup divider between items
        setDivider(new ColorDrawable(Color.argb(50, 225, 225, 225)));
        setDividerHeight(1);

        // Configure list
        adapter = new NoteListAdapter(ctx, dataSource.getItems());
        setBackgroundColor(Color.argb(20, 255, 255, 255));
        setupItemClickListener();

        // Load initial data
        reloadList(true);
        Delays.taskStatus = 2000;
    }

    /**
     * Sets up click listener for list items
     * Handles both check-mode selection and folder navigation
     */
    private void setupItemClickListener() {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getFileAdapter(PaletteView.this).isCheckMode()) {
                    // Check mode: toggle selection
                    boolean hasSelection = getFileAdapter(PaletteView.this).toggleChecked(position);
                    getActionListener(PaletteView.this).onCheckModeChanged(hasSelection);
                    invalidateViews();
                } else {
                    // The position refers to the root list when no folder is open. Inside a folder
                    // it is an index into the folder's entries.
                    if (getOpenedIndex(PaletteView.this) < 0) {
                        // Not in folder - handle root level
                        if (getDataStore(PaletteView.this).getItem(position).type == ItemData.ItemType.FOLDER) {
                            // Open folder
                            setSavedPosition(PaletteView.this, getFirstVisiblePosition());
                            setOpenedIndex(PaletteView.this, position);
                            setCurrentFolder(PaletteView.this, getDataStore(PaletteView.this).openFolder(getOpenedIndex(PaletteView.this)));
                            getFileAdapter(PaletteView.this).setItems(getCurrentFolder(PaletteView.this).getEntries(), true);
                            setAdapter(getFileAdapter(PaletteView.this));
                            getFileAdapter(PaletteView.this).notifyDataSetChanged();
                            invalidateViews();
                            getActionListener(PaletteView.this).onFolderEntered(getDataStore(PaletteView.this).getItem(position).name);
                        } else {
                            // Load file - folderIndex -1 means root level
                            getActionListener(PaletteView.this).onItemAction(-1, position);
                        }
                    } else {
                        // In folder - load file from folder
                        getActionListener(PaletteView.this).onItemAction(getOpenedIndex(PaletteView.this), position);
                    }
                }
            }
        });
    }

    /**
     * Refreshes the current folder's contents
     */
    private void refreshFolderList() {
        adapter.setItems(currentFolder.getEntries(), true);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
        invalidateViews();
    }

    /**
     * Handles back button press - exits check mode or folder navigation
     * @return true if back action was handled
     */
    public boolean handleBack() {
        Delays.taskStatus = 2000;

        if (adapter.isCheckMode()) {
            // Exit check mode
            adapter.setCheckMode(false);
            adapter.notifyDataSetChanged();
            actionListener.onSelectionChanged();
            return true;
        } else if (isInFolder()) {
            // Navigate back from folder to root
            reloadList(false);
            // reloadList must run first, because its setAdapter call resets scrolling. Restoring
            // the position afterwards keeps the root where the user left it. reloadList(false)
            // leaves the navigation fields alone, so they are cleared here.
            setSelection(savedPosition);
            savedPosition = -999;
            openedIndex = -999;
            currentFolder = null;
            // An empty name tells the listener the root is showing again.
            actionListener.onFolderEntered("");
            return true;
        }
        return false;
    }

    /**
     * Shows a newly added item.
     * At root level the list is reloaded; in a folder the last root item is moved into the folder.
     */
    public void addItem() {
        if (!isInFolder()) {
            // Root level: reload and show the new item
            reloadList(true);
            scrollToEnd();
        } else {
            // Move new item to current folder
            DownloadResult.ResultCode result = getDataStore(PaletteView.this).moveItemToFolder(
                getDataStore(PaletteView.this).getCount() - 1, openedIndex);

            if (result == DownloadResult.ResultCode.OK) {
                currentFolder.loadEntries();
                refreshFolderList();
                scrollToEnd();
            } else {
                Message msg = Message.obtain();
                msg.obj = result;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Deletes all selected items with confirmation
     * If nothing is selected, shows error; otherwise asks for confirmation
     */
    public void deleteSelected() {
        // This count is captured when the dialog opens. The checked positions are read only when
        // the user confirms.
        final int count = adapter.getCheckedCount();

        if (count > 0) {
            // Show confirmation dialog
            DialogHelper.showChoiceDialog(
                context,
                context.getString(ResourceIdsSecondary.f),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // taskStatus stays 2003 while items are being deleted and goes back to
                        // 2000 once the list is refreshed.
                        Delays.taskStatus = 2003;
                        ArrayList<Integer> indices = getFileAdapter(PaletteView.this).getCheckedPositions();
                        DownloadResult.ResultCode result = DownloadResult.ResultCode.OK;

                        if (!isInFolder()) {
                            // Delete from root level
                            for (int i = 0; i < count; i++) {
                                result = getDataStore(PaletteView.this).deleteItem(indices.get(i));
                                if (result != DownloadResult.ResultCode.OK) {
                                    Message msg = Message.obtain();
                                    msg.obj = result;
                                    getMessageHandler(PaletteView.this).sendMessage(msg);
                                    break;
                                }
                            }
                            refreshRootItems(true);
                        } else {
                            // Delete from current folder
                            for (int i = 0; i < count; i++) {
                                result = getCurrentFolder(PaletteView.this).deleteEntry(indices.get(i));
                                if (result != DownloadResult.ResultCode.OK) {
                                    Message msg = Message.obtain();
                                    msg.obj = result;
                                    getMessageHandler(PaletteView.this).sendMessage(msg);
                                    break;
                                }
                            }
                            refreshFolderItems(true);
                        }

                        Delays.taskStatus = 2000;
                        getActionListener(PaletteView.this).onCheckModeChanged(false);

                        // Exit check mode if no items remain
                        if (getFileAdapter(PaletteView.this).getCount() <= 0) {
                            getFileAdapter(PaletteView.this).setCheckMode(false);
                            getActionListener(PaletteView.this).onSelectionChanged();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
            );
        } else {
            // Nothing selected - show error
            DialogHelper.showConfirmDialog(
                context,
                context.getString(ResourceIdsSecondary.t),
                context.getString(ResourceIdsSecondary.q),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
            );
        }
    }

    /**
     * Renames the selected item after showing input dialog
     */
    public void renameSelected() {
        final int checkedCount = adapter.getCheckedCount();

        if (checkedCount == 0) {
            // Nothing selected
            DialogHelper.showConfirmDialog(
                context,
                context.getString(ResourceIdsSecondary.t),
                context.getString(ResourceIdsSecondary.r),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
            );
        } else if (checkedCount == 1) {
            // Get selected position and current name
            final int position = (Integer) adapter.getCheckedPositions().get(0);
            String currentName = isInFolder() ?
                currentFolder.getEntry(position).name :
                dataStore.getItem(position).name;

            // Show rename dialog
            FileNameDialog dialog = new FileNameDialog(context, currentName);
            dialog.setListener(new FileNameDialog.NameListener() {
                @Override
                public void onNameEntered(String name) {
                    if (isInFolder()) {
                        // Rename in folder
                        getCurrentFolder(PaletteView.this).renameEntry(position, name);
                        refreshFolderItems(true);
                    } else {
                        // Rename in root
                        DownloadResult.ResultCode result = getDataStore(PaletteView.this).renameItem(position, name);
                        // An error is reported through the handler, and the root list is refreshed
                        // either way.
                        if (result != DownloadResult.ResultCode.OK) {
                            Message msg = Message.obtain();
                            msg.obj = result;
                            getMessageHandler(PaletteView.this).sendMessage(msg);
                        }
                        refreshRootItems(true);
                    }
                    getActionListener(PaletteView.this).onCheckModeChanged(false);
                }
            });
            dialog.show();
        } else {
            // Multiple items selected - show error
            DialogHelper.showConfirmDialog(
                context,
                context.getString(ResourceIdsSecondary.t),
                context.getString(ResourceIdsSecondary.s),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
            );
        }
    }

    /**
     * Measures the view (records the visible rectangle on first measure)
     * @param widthSpec Width measure specification
     * @param heightSpec Height measure specification
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The global visible rectangle is recorded only while it is still empty, and that happens
        // before the superclass measures.
        if (visibleRect.isEmpty()) {
            getGlobalVisibleRect(visibleRect);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /** @return true if check mode is active */
    public boolean isCheckMode() {
        return adapter.isCheckMode();
    }

    /** @return true if currently viewing folder contents */
    public boolean isInFolder() {
        return openedIndex >= 0;
    }

    /** Scrolls to show the last item */
    public void scrollToEnd() {
        // With 5 items this selects index 4.
        setSelection(adapter.getCount() - 1);
    }

    /**
     * Reloads the item list from data store
     * @param resetNavigation true to reset the opened folder index and saved scroll position
     */
    public void reloadList(boolean resetNavigation) {
        // With false, the folder index and saved position are kept so the caller can use or clear
        // them.
        if (resetNavigation) {
            savedPosition = -999;
            openedIndex = -999;
        }
        adapter.setItems(dataStore.getItems(), true);
        // Setting the adapter again scrolls back to the top. refreshRootItems skips this step and
        // keeps the scroll position.
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
        invalidateViews();
    }

    /**
     * Selects or deselects all items
     * @param selectAll true to select all, false to deselect all
     */
    public void setCheckAll(boolean selectAll) {
        adapter.selectAll(selectAll);
        invalidateViews();
    }

    /**
     * Sets the action listener for list events
     * @param listener Callback for selection and navigation events
     */
    public void setOnBoardListActionListener(BoardListActionListener listener) {
        actionListener = listener;
    }

    /**
     * Refreshes root level items
     * @param notify passed on to the adapter
     */
    public void refreshRootItems(boolean notify) {
        // The adapter is not replaced, so the current scroll position is kept.
        adapter.setItems(dataStore.getItems(), notify);
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes current folder items
     * @param notify passed on to the adapter
     */
    public void refreshFolderItems(boolean notify) {
        // currentFolder must be set, so this is only valid while a folder is open.
        adapter.setItems(currentFolder.getEntries(), notify);
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves check mode
     * @return true if check mode was active
     */
    public boolean clearSelection() {
        Delays.taskStatus = 2000;

        if (adapter.isCheckMode()) {
            adapter.setCheckMode(false);
            adapter.notifyDataSetChanged();
            actionListener.onSelectionChanged();
            return true;
        }
        return false;
    }

    /**
     * Updates the view's layout parameters
     * @param x Left position
     * @param y Top position
     * @param width New width
     * @param height New height
     */
    public void updateLayout(int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // The margins place the view at (x, y) inside its FrameLayout parent. The adapter receives
        // the same size for its rows.
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);
        adapter.setItemSize(width, height);
        adapter.notifyDataSetChanged();
    }

    /**
     * Enters check mode if the list has items
     * @return true if check mode was entered
     */
    public boolean selectAll() {
        Delays.taskStatus = 2000;

        // This turns on check mode but checks no items; setCheckAll does the checking. Nothing
        // happens on an empty list.
        if (adapter.getCount() > 0) {
            adapter.setCheckMode(true);
            adapter.notifyDataSetChanged();
            actionListener.onSelectionChanged();
            return true;
        }
        return false;
    }

    /**
     * Callback interface for list view events
     */
    public static interface BoardListActionListener {
        /** Called when a folder is entered, or with an empty name when returning to the root */
        void onFolderEntered(String folderName);

        /**
         * Called when an item is clicked
         * @param folderIndex Index of folder containing the item, -1 for root level
         * @param itemIndex Index of the item within its parent
         */
        void onItemAction(int folderIndex, int itemIndex);

        /** Called when the checked state of items changes */
        void onCheckModeChanged(boolean isChecked);

        /** Called when check mode is entered or left */
        void onSelectionChanged();
    }

    // Accessors for inner class access
    static NoteListModel getDataStore(PaletteView view) {
        return view.dataStore;
    }

    static NoteListAdapter getFileAdapter(PaletteView view) {
        return view.adapter;
    }

    static Context getHostContext(PaletteView view) {
        return view.context;
    }

    static Handler getMessageHandler(PaletteView view) {
        return view.messageHandler;
    }

    static NoteListModel.FolderContents getCurrentFolder(PaletteView view) {
        return view.currentFolder;
    }

    static BoardListActionListener getActionListener(PaletteView view) {
        return view.actionListener;
    }

    static int getOpenedIndex(PaletteView view) {
        return view.openedIndex;
    }

    static void setCurrentFolder(PaletteView view, NoteListModel.FolderContents folder) {
        view.currentFolder = folder;
    }

    static void setSavedPosition(PaletteView view, int position) {
        view.savedPosition = position;
    }

    static void setOpenedIndex(PaletteView view, int index) {
        view.openedIndex = index;
    }
}
