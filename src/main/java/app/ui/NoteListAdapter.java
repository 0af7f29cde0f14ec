/*
 * Supplies NoteItemView rows for a list widget from a list of ItemData and tracks which positions
 * are checked while check mode is on. Positions are stored as Integer values in checkedPositions.
 * toggleChecked, selectAll and setCheckMode edit that list, and getView reads it to give each row
 * its check state. getView reuses a recycled view only when it was built for the same position and
 * otherwise builds a new one.
 */
package app.ui;

import app.util.ScreenUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 Show a list of notes
 */
public class NoteListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Raw list holding ItemData; getView casts each element.
     */
    private ArrayList items;
    private int itemWidth = 800;
    private int itemHeight = 80;

    private boolean checkMode = false;
    /**
     * Checked positions as Integer objects, kept in toggle order until getCheckedPositions sorts
     * them.
     */
    private ArrayList checkedPositions = new ArrayList();

    public NoteListAdapter(Context c, ArrayList note)
    {
        // Store parameters
        context = c;

        // Note items
        items = note;

        if (items != null)
        {
            checkedPositions.clear();
        }
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public boolean toggleChecked(int position)
    {
        if (checkedPositions.contains(position))
        {
            // The cast makes this remove(Object), which deletes the value; without it remove(int)
            // would delete by index.
            checkedPositions.remove((Integer)position);
        }
        else
        {
            checkedPositions.add(position);
        }

        // True when every item is checked, judged by count; for example, 5 positions checked out
        // of 5 items.
        return (checkedPositions.size() == items.size());
    }

    public void setCheckMode(boolean check)
    {
        checkMode = check;
        // Entering or leaving check mode always starts with nothing checked.
        checkedPositions.clear();
    }

    public void selectAll(boolean selected)
    {
        checkedPositions.clear();

        if (selected)
        {
            int count = items.size();

            for (int i = 0; i < count; i++)
            {
                checkedPositions.add(i);
            }
        }
    }

    public void setItemSize(int width, int height)
    {
        // Only the width is stored; the row height stays at itemHeight.
        itemWidth = width;
    }

    public void setItems(ArrayList list, boolean reset)
    {
        items = list;

        if (list != null)
        {
            if (reset)
            {
                checkedPositions.clear();
            }
        }
    }

    public boolean isCheckMode()
    {
        return checkMode;
    }

    /**
     * Sorts the live list in place, highest first, and returns it rather than a copy; removing
     * items by index in this order, for example 7, 3, 1, leaves the lower positions still valid.
     */
    public ArrayList getCheckedPositions()
    {
        // Sort in descending order
        Collections.sort(checkedPositions, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Integer v1 = (Integer)o1;
                Integer v2 = (Integer)o2;
                return v2.compareTo(v1);
            }
        });
        return checkedPositions;
    }

    /**
     Return the number of items selected
     */
    public int getCheckedCount()
    {
        return checkedPositions.size();
    }

    public View getView(int position, View convertView, ViewGroup viewgroup)
    {
        final int ITEM_WIDTH = itemWidth;
        final int ITEM_HEIGHT = itemHeight;
        NoteItemView view = null;

        boolean checked = false;

        if (checkedPositions.contains(position))
        {
            checked = true;
        }

        if (convertView != null)
        {
            /*
             Reuse or replace NoteItemView
             */
            view = (NoteItemView)convertView;
            // A recycled view built for another position is replaced by a new one, since the
            // item's icon and initial layout are set only at construction.
            if (view.getItemIndex() == position)
            {
                view.update((ItemData) items.get(position), checkMode, checked);
            }
            else
            {
                // Width and height are scaled with different first arguments of scaleInt; the new
                // view then gets the current mode and check state.
                view = new NoteItemView(context, position, (ItemData) items.get(position), ScreenUtils.scaleInt(true, ITEM_WIDTH), ScreenUtils.scaleInt(false, ITEM_HEIGHT));
                view.setSelectionMode(checkMode);
                view.setItemChecked(checked);
            }
        }
        else
        {
            view = new NoteItemView(context, position, (ItemData) items.get(position), ScreenUtils.scaleInt(true, ITEM_WIDTH), ScreenUtils.scaleInt(false, ITEM_HEIGHT));
            view.setSelectionMode(checkMode);
            view.setItemChecked(checked);
        }

        return view;
    }
}
