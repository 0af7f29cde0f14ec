/*
 * Turns a tap on a board cell into an action by working out which part of the cell was touched.
 * The touch-down point recorded by the board's DragTouchListener is mapped into the tapped cell's
 * own coordinates, and ItemView.getHitTarget picks rename, delete, convert or a plain open.
 * Rename, delete and convert only run in edit mode, a plain open only outside it, and none of them
 * runs while the board is busy after a long-press toggle. Each confirmed action is handed to a
 * small listener class that keeps this object and the item position.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;

import app.dialog.DialogHelper;
import app.dialog.FileNameDialog;
import app.res.ResourceIdsSecondary;

class BoardItemClickListener implements AdapterView.OnItemClickListener{
    BoardItemClickListener(BoardView view){
        boardView = view;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getGlobalVisibleRect gives screen coordinates, so shifting by the top-left of
        // boardBounds makes the cell relative to the board, the frame the hit test compares with
        // downX and downY; e.g. a cell at (300, 500) on a board at (100, 200) becomes (200, 300),
        // and a touch at (230, 340) lands at (30, 40) inside it.
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        rect.offset(0 - boardView.boardBounds.left, 0 - boardView.boardBounds.top);
        ItemView.ClickTarget hitTarget = ((ItemView) view).getHitTarget(boardView.dragListener.downX - rect.left, boardView.dragListener.downY - rect.top);
        switch(hitTarget){
            case RENAME:
                if(boardView.adapter.isEditMode() && !boardView.busy){
                    FileNameDialog dialog = new FileNameDialog(boardView.context, boardView.model.getItem(position).name);
                    dialog.setListener(new RenameCallback(this, position));
                    dialog.show();
                }
                break;
            case DELETE:
                if(boardView.adapter.isEditMode() && !boardView.busy){
                    DialogHelper.showChoiceDialog(
                            boardView.context, boardView.context.getString(ResourceIdsSecondary.DELETE_CONFIRM),
                            new DeleteConfirmListener(this, position),
                            new DialogInterface.OnClickListener(){
                                // Cancel does nothing; the chooser closes and no delete happens.
                                public void onClick(DialogInterface dialog, int which){}
                            });
                }
                break;
            case CONVERT:
                if(boardView.adapter.isEditMode() && !boardView.busy){
                    ItemData.ItemType type = boardView.model.getItem(position).type;
                    String question = (type == ItemData.ItemType.NOTE_BOOK) ?
                            boardView.context.getString(ResourceIdsSecondary.CONVERT_QUESTION, boardView.context.getString(ResourceIdsSecondary.NOTE_BOOK).toLowerCase()):
                            boardView.context.getString(ResourceIdsSecondary.CONVERT_QUESTION, boardView.context.getString(ResourceIdsSecondary.NOTE).toLowerCase());
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(boardView.context, android.R.style.Theme_Holo_Light_Dialog)
                            ).setTitle(ResourceIdsSecondary.TITLE
                            ).setMessage(question
                            ).setPositiveButton("OK", new ConvertConfirmListener(this, type, position)
                            ).setNegativeButton("Cancel", null);
                    // Only notebooks get an options button; its listener keeps the builder so the
                    // same confirmation can be shown again once the record settings dialog closes.
                    if(type == ItemData.ItemType.NOTE_BOOK){
                        builder.setNeutralButton(boardView.context.getString(ResourceIdsSecondary.OPTIONS), new ConvertOptionsListener(this, builder));
                    }
                    builder.show();
                }
                break;
            default:
                if(!boardView.adapter.isEditMode() && !boardView.busy){
                    boardView.openItem(position);
                }
                break;
        }
    }
    BoardView boardView;
}
