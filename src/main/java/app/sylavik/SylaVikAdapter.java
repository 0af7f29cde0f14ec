/*
 * Feeds ThumbView cells to a grid from a list of ThumbInfo items and tracks two separate things: a
 * count of items whose stored selected flag is set, and a list of positions checked in select
 * mode. getView either builds a new ThumbView or rebinds a recycled one with the current focus
 * index, edit and select modes, checked state and dim alpha. The mode setters and setItems clear
 * the checked positions, and within this class only selectMarked calls notifyDataSetChanged.
 */
package app.sylavik;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SylaVikAdapter extends BaseAdapter
{
	public SylaVikAdapter(Context con, ArrayList itemList)
	{
		context = con;
		items   = itemList;
		recountSelected();
	}

	/**
	 * Counts items whose selected flag is true and ignores selectedPositions, so getSelectedCount
	 * and the checked list can differ.
	 */
	private void recountSelected()
	{
		selectedCount = 0;
		int size = items.size();
		for(int i = 0; i < size; i++)
		{
			if(((ThumbInfo)items.get(i)).selected)
				selectedCount++;
		}
	}

	/**
	 * Sorts the checked positions in place, largest first, and returns the field itself, so [2, 7,
	 * 4] becomes [7, 4, 2].
	 */
	public ArrayList getSortedSelection()
	{
		Collections.sort(selectedPositions, new Comparator()
		{
			public int compare(Object left, Object right)
			{
				return ((Integer)right).compareTo((Integer)left);
			}
		});
		return selectedPositions;
	}

	public int getSelectedCount()
	{
		return selectedCount;
	}

	public int getDimmedIndex()
	{
		return dimmedIndex;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public boolean isSelectMode()
	{
		return selectMode;
	}

	private Context context;

	private ArrayList items;

	private ArrayList selectedPositions = new ArrayList();

	private boolean editMode   = false;

	private boolean selectMode = false;

	private int dimmedIndex    = -1;

	private int selectedCount  = 0;

	/**
	 * No position equals -999, so no cell gets the focus colours until setFocusIndex is called.
	 */
	private int focusIndex = -999;

	public void setItems(ArrayList item)
	{
		items = item;
		selectedPositions.clear();
		recountSelected();
	}

	public int selectMarked(boolean flagMarked)
	{
		selectedPositions.clear();

		if(flagMarked)
		{
			int size = items.size();
			for(int i = 0; i < size; i++)
			{
				boolean flagItem = ((ThumbInfo)items.get(i)).selected;
				if(flagItem)
					selectedPositions.add(i);
			}
		}
		notifyDataSetChanged();

		return selectedPositions.size();
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Boolean isSelectedPosition = selectedPositions.contains(position);

		// A recycled view is only rebound when it was built for this same position, because a
		// ThumbView's index and page label are set once in its constructor.
		if (convertView == null || ( ((ThumbView) convertView).getItemIndex() != position) )
		{
			ThumbView view = new ThumbView(context, position, (ThumbInfo)items.get(position), (focusIndex == position) ? true : false );
			view.setEditMode(editMode);
			view.setSelectMode(selectMode);
			view.setChecked(isSelectedPosition);

			if (position == dimmedIndex)
			{
				view.setAlpha(0.5f);

			} 
			else
			{
				view.setAlpha(1.0f);
			}

			return view;
		} 
		else 
		{
			ThumbView existingView = (ThumbView) convertView;
			existingView.bind((ThumbInfo)items.get(position), (focusIndex == position) ? true : false, editMode, selectMode, isSelectedPosition);
			if (position == dimmedIndex)
			{
				existingView.setAlpha(0.5f);

			} 
			else
			{
				existingView.setAlpha(1.0f);
			}
			return convertView;
		}
	}
	
	public void setFocusIndex(int idx)
	{
		focusIndex = idx;
	}

	public void setEditMode(boolean flagMode)
	{
		editMode = flagMode;			
		selectedPositions.clear();
	}

	public void setDimmedIndex(int idx)
	{
		dimmedIndex = idx;
	}

	public void setSelectMode(boolean flagMode)
	{
		selectMode = flagMode;	
		selectedPositions.clear();
	}

	public int toggleSelection(int position)
	{
		// The Object cast makes remove delete the matching Integer value instead of the element at
		// that index.
		if(selectedPositions.contains(position))
			selectedPositions.remove((Object)position);
		else
			selectedPositions.add(position);

		return selectedPositions.size();
	}
}
