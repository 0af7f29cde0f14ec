/*
 * Feeds a GridView with ItemView cells built from an ArrayList of ItemData. It also holds the edit
 * mode and the selected position, which each cell picks up in getView.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import app.util.ScreenUtils;

public class ItemAdapter extends BaseAdapter {
    private int itemHeight;
    private int itemWidth;
    private Context context;
    private boolean editMode;
    private ArrayList items;
    private int spacing;
    private int selectedIndex;
    private int depth;
    private boolean showBoxes;

public ItemAdapter(Context context, ArrayList items, int depth, boolean showBoxes) {
    // These literals are overwritten by the scaled values below.
    this.itemHeight = 146;
    this.spacing = 20;
    this.itemWidth = 205;
    this.editMode = false;
    this.selectedIndex = -1;
    this.items = items;
    this.context = context;
    this.depth = depth;
    this.showBoxes = showBoxes;
    itemHeight = ScreenUtils.scaleWidthPx(146);
    itemWidth = ScreenUtils.scaleWidthPx(205);
    // Spacing is a fifth of the scaled width, and half of it is added back to the width. If
    // scaleWidthPx(205) returns 205, spacing is 41 and itemWidth is 225.
    spacing = itemWidth/5;
    itemWidth += spacing/2;
}

public int getSelectedPosition() {
	return this.selectedIndex;
}

public boolean isEditMode() {
    return editMode;
}

public void setItems(ArrayList list) {
    items = list;
}

public void setEditMode(boolean enabled) {
    editMode = enabled;
}

public void setSelectedPosition(int position) {
	selectedIndex = position;
}

@Override
public int getCount() {
    return items.size();
}

@Override
public Object getItem(int position) {
    return null;
}

@Override
public long getItemId(int position) {
    return 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
    ItemView view;   
    // A recycled view is reused only if it was built for this same position; otherwise a new
    // ItemView is built even when convertView is given.
    if (convertView != null) {
        view = (ItemView) convertView;
        if (view.getItemIndex() == position) {
            view.bind((ItemData) items.get(position), editMode);
            if(position == selectedIndex) {
            	// The selected cell is drawn at half opacity, and every other cell is reset to
            	// full opacity.
            	view.setAlpha(0.5f);
            }
            else {
            	view.setAlpha(1.0f);
            }
            return view;
        }
    }
    // In ItemView's parameter order, the view width and label width come from itemHeight, the
    // height from itemWidth and the label height from spacing.
    view = new ItemView (context, position, (ItemData) items.get(position), itemHeight, itemWidth, itemHeight, spacing, depth, showBoxes);
    // The negative shift becomes ItemView's gap between icon and label, so the label overlaps the
    // icon slightly.
    view.setLayoutMargins(0,0,0,0, ScreenUtils.scaleWidthPx(-5));
    view.setEditMode(editMode);
    if(position == selectedIndex) {
    	view.setAlpha(0.5f);
    }
    else {
    	view.setAlpha(1.0f);
    }
    return view;
}
}
