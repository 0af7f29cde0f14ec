/*
 * Draws one row of the note list as a single custom view: an optional check box, an icon for the
 * item's type and a one-line title. The constructor copies the item data, scales the spacing and
 * margin, builds an offscreen TextView for the title and loads the scaled bitmaps. These steps
 * fill three rectangles that onDraw later uses to place each part. setSelectionMode recomputes
 * those rectangles when the check box column appears or disappears. update folds new data, check
 * state and mode into the view and invalidates only when something changed. The title view is
 * never attached to a parent; onDraw measures it, lays it out and copies its drawing cache onto
 * the canvas.
 */
package app.ui;

import app.note.BitmapCache;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 Shows an item in the note list
 */
public class NoteItemView extends View
{
    private Context context;
    /**
     * Replaced with a fresh copy in update whenever the row changes.
     */
    private ItemData entry;
    /**
     * Position this view was built for; the adapter reuses a recycled view only when this matches
     * the requested position.
     */
    private int index;
    /**
     * Row size in pixels, already scaled by the adapter; onMeasure reports exactly these values.
     */
    private int width = 0;
    private int height = 0;

    private boolean selectionMode = false;
    private boolean checked = false;

    // Cached bitmaps
    private Bitmap checkedBitmap;
    private Bitmap uncheckedBitmap;
    private Bitmap typeIcon;

    /**
     * Gap between columns and the outer horizontal margin, given in unscaled units and scaled once
     * in the constructor.
     */
    private int spacing = 20;
    private int margin = 30;

    // Text view for item title
    private TextView titleView;
    // Layout parameters for text view
    private FrameLayout.LayoutParams titleParams;

    /**
     * Column boxes in view coordinates, each spanning the full row height; bitmaps are centered
     * inside checkRect and iconRect, and the title is drawn at the top-left of textRect.
     */
    private Rect checkRect = new Rect();
    private Rect iconRect = new Rect();
    private Rect textRect = new Rect();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     Called from NoteListAdapter
     */
    public NoteItemView(Context context, int position, ItemData entry, int width, int height)
    {
        super(context);

        this.context = context;
        index = position;
        this.entry = new ItemData(entry);
        this.width = width;
        this.height = height;

        // Scaling must happen before createTitle and loadBitmaps, which both read spacing and
        // margin to lay out the columns.
        spacing = ScreenUtils.scaleInt(true, spacing);
        margin = ScreenUtils.scaleInt(true, margin);

        createTitle();
        loadBitmaps();
    }

    /**
     * Fetches the shared check box and type bitmaps from the cache and replaces each with a scaled
     * copy only when scaling changes its size, so a cached bitmap that needs no scaling is used as
     * is.
     */
    private void loadBitmaps()
    {
        Bitmap bitmap;

        bitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.checkOn));
        checkedBitmap = bitmap;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        int scaledWidth = ScreenUtils.scaleInt(true, imageWidth);
        int scaledHeight = ScreenUtils.scaleInt(true, imageHeight);

        if (scaledWidth != imageWidth || scaledHeight != imageHeight)
        {
            checkedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }

        bitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.checkOff));
        uncheckedBitmap = bitmap;

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        scaledWidth = ScreenUtils.scaleInt(true, imageWidth);
        scaledHeight = ScreenUtils.scaleInt(true, imageHeight);

        if (scaledWidth != imageWidth || scaledHeight != imageHeight)
        {
            uncheckedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }

        // The check column width comes from the scaled unchecked bitmap, since scaledWidth was
        // last set from it.
        checkRect.set(margin, 0, margin + scaledWidth, height);

        // A folder with at least one child shows the full-folder icon, and a folder with none
        // shows the empty-folder icon.
        if (entry.type == ItemData.ItemType.FOLDER)
        {
            if (entry.childCount > 0)
            {
                typeIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.folderFull));
            }
            else
            {
                typeIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.folderEmpty));
            }
        }
        else
        {
            if (entry.type == ItemData.ItemType.NOTE)
            {
                typeIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.noteIcon));
            }
            else
            {
                if (entry.type == ItemData.ItemType.NOTE_BOOK)
                {
                    typeIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.notebookIcon));
                }
            }
        }

        imageWidth = typeIcon.getWidth();
        imageHeight = typeIcon.getHeight();

        scaledWidth = ScreenUtils.scaleInt(true, imageWidth);
        scaledHeight = ScreenUtils.scaleInt(true, imageHeight);

        // The icon starts at the left margin, where the check column would be; setSelectionMode
        // shifts it right when check boxes show.
        iconRect.set(margin, 0, margin + scaledWidth, height);

        if (scaledWidth != imageWidth || scaledHeight != imageHeight)
        {
            typeIcon = Bitmap.createScaledBitmap(typeIcon, scaledWidth, scaledHeight, true);
        }
    }

    private void createTitle()
    {
        titleView = new TextView(context);

        // The title starts after an icon slot as wide as the row height and ends at width -
        // margin; with width 800, height 80, spacing 20 and margin 30 this gives left 130 and
        // right 770, a 640-pixel title.
        textRect.set(spacing + height + margin, 0, spacing + height + margin + width - (spacing + height) - (margin * 2), height);

        titleParams = new FrameLayout.LayoutParams(width - (height + spacing) - (margin * 2), height);
        titleView.setLayoutParams(titleParams);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine();
        titleView.setPadding(0, 0, 0, 0);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(false, 30));
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        titleView.setText(entry.name);
    }

    /**
     * Returns true only when the mode actually changes, after moving the icon and text columns;
     * calling it with the current mode does nothing.
     */
    public boolean setSelectionMode(boolean select)
    {
        if (selectionMode != select)
        {
            selectionMode = select;

            if (select == true)
            {
                // With margin 30, a 40-pixel check column, spacing 20 and a 50-pixel icon, the
                // icon spans 90 to 140 and the text runs from 160 to width - 30.
                int left = margin + checkRect.width() + spacing;
                int right = left + typeIcon.getWidth();
                iconRect.set(left, 0, right, height);

                left = right + spacing;
                right = width - margin;
                textRect.set(left, 0, right, height);
            }
            else
            {
                int left = margin;
                int right = left + typeIcon.getWidth();
                iconRect.set(left, 0, right, height);

                left = right + spacing;
                right = width - margin;
                textRect.set(left, 0, right, height);
            }

            titleParams = new FrameLayout.LayoutParams(textRect.width(), height);
            titleView.setLayoutParams(titleParams);
            titleView.setText(entry.name);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Brings a recycled row up to date with new data, selection mode and check state (in), and
     * redraws only if any of them differ.
     */
    public void update(ItemData newEntry, boolean selectMode, boolean in)
    {
        boolean changed = false;

        if (TextUtils.equals(entry.name, newEntry.name) == false)
        {
            // Change title
            titleView.setText(newEntry.name);
            entry = new ItemData(newEntry);
            changed = true;
        }

        if (checked != in)
        {
            checked = in;
            changed = true;
        }

        // setSelectionMode is called first, so it runs even when the name or check state has
        // already changed.
        if (setSelectionMode(selectMode) || changed)
        {
            changed = true;
        }

        if (changed)
        {
            // Re-copies the entry so that fields other than the name also follow newEntry.
            entry = new ItemData(newEntry);
            invalidate();
        }
    }

    public int getItemIndex()
    {
        return index;
    }

    /**
     * Draws the check box only in selection mode, then the type icon, then the title, each
     * centered vertically in its box.
     */
    protected void onDraw(Canvas canvas)
    {
        int x;
        int y;

        if (selectionMode)
        {
            if (checked == false)
            {
                // Centering offset: in an 80-pixel-high box, a 40-pixel-high bitmap gets y = top +
                // 20.
                x = checkRect.left + (checkRect.width() - uncheckedBitmap.getWidth())/ 2;
                y = checkRect.top + (checkRect.height() - uncheckedBitmap.getHeight())/ 2;
                canvas.drawBitmap(uncheckedBitmap, x, y, paint);
            }
            else
            {
                x = checkRect.left + (checkRect.width() - checkedBitmap.getWidth())/ 2;
                y = checkRect.top + (checkRect.height() - checkedBitmap.getHeight())/ 2;
                canvas.drawBitmap(checkedBitmap, x, y, paint);
            }
        }

        x = iconRect.left + (iconRect.width() - typeIcon.getWidth())/ 2;
        y = iconRect.top + (iconRect.height() - typeIcon.getHeight())/ 2;
        canvas.drawBitmap(typeIcon, x, y, paint);

        if (entry.name != null && entry.name.isEmpty() == false)
        {
            // Draw title
            titleView.setDrawingCacheEnabled(true);
            // The title view has no parent, so it is measured exactly to textRect and laid out at
            // the origin here before its drawing cache is captured.
            titleView.measure(MeasureSpec.makeMeasureSpec(textRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(textRect.height(), MeasureSpec.EXACTLY));

            titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
            Bitmap bitmap = titleView.getDrawingCache();
            canvas.drawBitmap(bitmap, textRect.left, textRect.top, paint);
            // The cache is enabled only around the capture.
            titleView.setDrawingCacheEnabled(false);
        }

        super.onDraw(canvas);
    }

    /**
     * Ignores the parent's measure specs and always takes the fixed row size passed to the
     * constructor.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(width, height);
    }

    /**
     * Sets the state without invalidating; the adapter calls it on a freshly built view before it
     * is first drawn.
     */
    public void setItemChecked(boolean in)
    {
        checked = in;
    }
}
