/*
 * Draws one grid cell by hand. The cell shows an item icon chosen by type and folder fill, and a
 * two-line label rendered through an off-screen TextView. In edit mode it also shows rename,
 * delete, move and an optional convert button. The constructor copies the item data, loads and
 * scales every bitmap, then places them. setLayoutMargins places them again, and bind updates a
 * reused cell in place. getHitTarget tests touches against the same positions that onDraw uses.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.note.BitmapCache;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class ItemView extends View {
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    /**
     * The vertical gap between icon and label, set as the shift of setLayoutMargins; it may be
     * negative.
     */
    private int paddingBottomExtra;
    private int labelX;
    private int labelY;
    private int height;
    private int width;
    private int labelWidth;
    private int labelHeight;
    private int iconX;
    private int iconY;
    private int iconWidth;
    private int iconHeight;
    /**
     * The adapter position this cell was built for; ItemAdapter compares it before reusing the
     * view.
     */
    private int itemIndex;
    private boolean editMode;
    private Context context;
    private ItemData itemData;
    private Bitmap iconBitmap;
    private Bitmap deleteBitmap;
    private Bitmap renameBitmap;
    private Bitmap moveBitmap;
    private Bitmap convertBitmap;
    private Rect convertRect;
    private Rect deleteRect;
    private Rect moveRect;
    private Rect renameRect;
    private Paint paint;
    private TextView labelView;
    public static enum ClickTarget{
        NONE,
        RENAME,
        DELETE,
        MOVE,
        ITEM_BMP,
        ITEM_LABEL,
        CONVERT,
        CHECK_BOX
    }
    private boolean showConvert;
    /**
     * True when convertBitmap is a private scaled copy rather than the shared cached bitmap, so
     * only such a copy is recycled.
     */
    private boolean convertBitmapScaled;
    
public ItemView(Context context, int itemIndex, ItemData itemData, int width, int height, int labelWidth, int labelHeight, int depth, boolean showConvert) {
    super(context);
    this.paddingLeft = 0;
    this.paddingTop = 0;
    this.paddingRight = 0;
    this.paddingBottom = 0;
    this.paddingBottomExtra = 0;
    this.iconX = 0;
    this.iconY = 0;
    this.labelX = 0;
    this.labelY = 0;
    this.height = 0;
    this.width = 0;
    this.labelWidth = 0;
    this.labelHeight = 0;
    this.iconWidth = 0;
    this.iconHeight = 0;
    this.itemIndex = -1;
    this.editMode = false;
    this.iconBitmap = null;
    this.deleteBitmap = null;
    this.renameBitmap = null;
    this.moveBitmap = null;
    this.convertBitmap = null;
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.showConvert = true;
    this.context = context;
    this.width = width;
    this.height = height;
    this.itemIndex = itemIndex;
    this.itemData = new ItemData(itemData);
    this.labelWidth = labelWidth;
    this.labelHeight = labelHeight;
    this.showConvert = showConvert;
    labelView = new TextView(context);
    labelView.setLayoutParams(new FrameLayout.LayoutParams(labelWidth, labelHeight));
    // Unit 0 is pixels, so the text is 40% of the label height; a label height of 41 gives 16.4
    // px.
    labelView.setTextSize(0, 0.4f * labelHeight); 
    labelView.setPadding(0, 0, 0, 0);
    labelView.setText(itemData.name);
    // The depth argument is used as the text colour int as it stands.
    labelView.setTextColor(depth);
    labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    labelView.setLines(2); 
    labelView.setEllipsize(TextUtils.TruncateAt.END); 
    if (itemData.type == ItemData.ItemType.FOLDER) {
        if (itemData.childCount > 0) {
            iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconFolderFull));
        } else {
            iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconFolderEmpty));
        }
    }  
    else if(itemData.type == ItemData.ItemType.NOTE_BOOK) {
    	iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconNotebook));
    }	
    else if(itemData.type == ItemData.ItemType.NOTE) {
    	iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconNote));
    }	
    // Both sides go through scaleWidthPx, so the icon keeps its aspect ratio under a single
    // factor.
    this.iconWidth = ScreenUtils.scaleWidthPx(iconBitmap.getWidth());
    this.iconHeight = ScreenUtils.scaleWidthPx(iconBitmap.getHeight());
    // loadBitmaps must run first, because scaleIcon may call layoutElements, which moves the
    // rename, delete and move rects that loadBitmaps creates.
    loadBitmaps();
    scaleIcon();
}



/**
 * Computes the icon and label origins and moves the button rects to match. The button rects must
 * already exist.
 */
private void layoutElements() {
    // Centres the icon horizontally within the width left after the side padding.
    iconX = paddingLeft + (width - paddingLeft - paddingRight - iconWidth) / 2;    
    if (labelHeight > 0) {
        labelX = paddingLeft + (width - paddingLeft - paddingRight - labelWidth) / 2;
        // If icon, gap and label fit, the block is centred vertically. With height 146, zero
        // padding, gap -5, icon 100 and label 41, the total is 136, so iconY is 5 and labelY is
        // 100. Otherwise the icon is pinned to the top and the label to the bottom.
        if (height >= paddingTop + paddingBottomExtra+iconHeight + labelHeight + paddingBottom) {
            int totalHeight = iconHeight + labelHeight +paddingBottomExtra;
            iconY = paddingTop + (height - paddingTop - paddingBottom - totalHeight) / 2;
            labelY = iconY + iconHeight + paddingBottomExtra;
        } else {
            iconY = paddingTop;
            labelY = height  - labelHeight - paddingBottomExtra - paddingBottom;
        }
    } else {
        // With no label, only the icon is centred, and labelX and labelY keep their old values.
        iconY = paddingTop + (height - paddingTop - paddingBottom - iconHeight) / 2;
    }
    // Rename goes top-left, delete top-right, move centred on the icon, and convert at the left
    // edge just above the label.
    renameRect.offsetTo(0, 0);
    deleteRect.offsetTo(width - deleteBitmap.getWidth(), 0);
    moveRect.offsetTo(iconX + (iconWidth - moveBitmap.getWidth()) / 2, iconY + (iconHeight - moveBitmap.getHeight()) / 2);
    if(showConvert && convertBitmap != null) {
    	convertRect.offsetTo(0,labelY - convertBitmap.getHeight());
    }
}

/**
 * Resizes the icon to iconWidth by iconHeight. It lays out again only when a copy was made;
 * otherwise it only moves the convert rect, and the other positions wait for setLayoutMargins.
 */
private void scaleIcon() {
    int dst_w, dst_h;
    int src_w = iconBitmap.getWidth();
    int src_h = iconBitmap.getHeight();
    
    dst_w = iconWidth;
    dst_h = iconHeight;

    if (dst_w != src_w || dst_h != src_h) {
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, dst_w, dst_h, true);
        layoutElements();
    }
    else {
    	if(showConvert && convertBitmap != null) {
    		convertRect.offsetTo(0, labelY - convertBitmap.getHeight());
    	}
    }
}

/**
 * Fetches each button icon from BitmapCache by resource name, scales a copy only when its size
 * changes, and creates its rect at the origin. layoutElements positions the rects later.
 */
private void loadBitmaps() {
    deleteBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconDelete));
    int dw = deleteBitmap.getWidth();
    int dh = deleteBitmap.getHeight();
    int sw = ScreenUtils.scaleWidthPx(dw);
    int sh = ScreenUtils.scaleWidthPx(dh);
    if (dw != sw || dh != sh) {
        deleteBitmap = Bitmap.createScaledBitmap(deleteBitmap, sw, sh, true);
    }
    deleteRect = new Rect(0, 0, sw, sh);
    renameBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconRename));
    int rw = renameBitmap.getWidth();
    int rh = renameBitmap.getHeight();
    int sw1 =  ScreenUtils.scaleWidthPx(rw);
    int sh1 =  ScreenUtils.scaleWidthPx(rh);
    if (rw != sw1 || rh != sh1) {
        renameBitmap = Bitmap.createScaledBitmap(renameBitmap, sw1, sh1, true);
    }
    renameRect = new Rect(0, 0, sw1, sh1);
    moveBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconMove));
    int mcw = moveBitmap.getWidth();
    int mch = moveBitmap.getHeight();
    int smcw =  ScreenUtils.scaleWidthPx(mcw);
    int smch =  ScreenUtils.scaleWidthPx(mch);
    if (smcw != mcw || smch != mch) {
        moveBitmap = Bitmap.createScaledBitmap(moveBitmap, smcw, smch, true);
    }
    moveRect = new Rect(0, 0, smcw, smch);
    // Folders, and cells built with showConvert false, get no convert button. Notes and notebooks
    // each get their own convert icon.
    if(itemData.type != ItemData.ItemType.FOLDER && showConvert) {
    	if(itemData.type == ItemData.ItemType.NOTE) {
    	    convertBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconConvertNote));
    	}
    	else if(itemData.type == ItemData.ItemType.NOTE_BOOK) {
    	    convertBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconConvertNotebook));
    	}
    	int cw = convertBitmap.getWidth();
    	int ch = convertBitmap.getHeight();
    	int scw =  ScreenUtils.scaleWidthPx(cw);
    	int sch =  ScreenUtils.scaleWidthPx(ch);
    	if (scw != cw || sch != ch) {
    		convertBitmap = Bitmap.createScaledBitmap(convertBitmap, scw, sch, true);
    		convertBitmapScaled = true;
    	}
    	convertRect = new Rect(0, 0, scw, sch);
    }
    else {
    	// Drops any convert icon, so the later null checks in layoutElements, getHitTarget and
    	// onDraw skip it.
    	releaseConvertBitmap();
    }

}

/**
 * Buttons are tested before the label and icon, so a button drawn over them wins. The move rect is
 * not tested, so a touch on it reports ITEM_BMP because it sits over the icon.
 */
public ClickTarget getHitTarget(int x, int y) {
	if (editMode && renameRect.contains(x, y)) 
		return  ClickTarget.RENAME;
	if (editMode && deleteRect.contains(x, y)) 
		return  ClickTarget.DELETE;
	if (editMode && showConvert && convertBitmap != null && convertRect.contains(x, y)) 
		return  ClickTarget.CONVERT;
	// The bounds include both edges, so a point on the far right or bottom edge still counts as a
	// hit.
	if (x >= labelX && x <= labelX + labelWidth && y >= labelY && y <= labelY + labelHeight) 
		return  ClickTarget.ITEM_LABEL;
	if (x >= iconX && x <= iconX + iconWidth && y >= iconY && y <= iconY + iconHeight) 
		return  ClickTarget.ITEM_BMP;
	return ClickTarget.NONE;
}

/**
 * Sets the padding and the icon-to-label gap, then positions every element again straight away.
 */
public void setLayoutMargins(int left, int top, int right, int bottom, int shift) {
    this.paddingLeft = left;
    this.paddingTop = top;
    this.paddingRight = right;
    this.paddingBottom = bottom;
    this.paddingBottomExtra = shift;
    layoutElements();
}

/** Drops the convert icon; only a copy this cell scaled is recycled, the one BitmapCache holds is shared. */
private void releaseConvertBitmap() {
    if(convertBitmap != null) {
    	if(convertBitmapScaled) convertBitmap.recycle();
    	convertBitmap = null;
    	convertBitmapScaled = false;
    }
}

/**
 * Updates a reused cell from new data and compares it against the cell's own stored copy; the
 * second argument becomes the edit mode.
 */
public void bind(ItemData data, boolean bookmarkMode) {
    boolean needUpdate = false;
    if (!itemData.name.equals(data.name)) {
        labelView.setText(data.name);
        needUpdate = true;
    }
    if (editMode != bookmarkMode) {
        editMode = bookmarkMode;
        needUpdate = true;
    }
    // Type or folder fill state changed: reload the icon and the convert button
    if (itemData.type != data.type || (data.type == ItemData.ItemType.FOLDER&&itemData.childCount != data.childCount)) {
        // A folder never has a convert button, so any convert icon is dropped.
        if (data.type == ItemData.ItemType.FOLDER) {
            if (data.childCount > 0) {
                iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconFolderFull));
            } else {
                iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconFolderEmpty));
            }
            releaseConvertBitmap();
        }
        else if (data.type == ItemData.ItemType.NOTE) {
        	iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconNote));
            // The old convert icon is released before a new one is loaded, so a scaled copy left
            // over from the previous type is recycled.
            releaseConvertBitmap();
            if(showConvert) {
                convertBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconConvertNote));
                int cw = convertBitmap.getWidth();
                int ch = convertBitmap.getHeight();
                int scw =  ScreenUtils.scaleWidthPx(cw);
                int sch =  ScreenUtils.scaleWidthPx(ch);
                if (scw != cw || sch != ch) {
                    convertBitmap = Bitmap.createScaledBitmap(convertBitmap, scw, sch, true);
                    convertBitmapScaled = true;
                }
                convertRect = new Rect(0, 0, scw, sch);
            }
        }
        else if (data.type == ItemData.ItemType.NOTE_BOOK) {
        	iconBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconNotebook));
            releaseConvertBitmap();
            if(showConvert) {
                convertBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconConvertNotebook));
                int cw = convertBitmap.getWidth();
                int ch = convertBitmap.getHeight();
                int scw =  ScreenUtils.scaleWidthPx(cw);
                int sch =  ScreenUtils.scaleWidthPx(ch);
                if (scw != cw || sch != ch) {
                    convertBitmap = Bitmap.createScaledBitmap(convertBitmap, scw, sch, true);
                    convertBitmapScaled = true;
                }
                convertRect = new Rect(0, 0, scw, sch);
            }
            
        }
        // Rescales the new icon to the cell's fixed iconWidth and iconHeight, and lays out again
        // if a copy was made.
        scaleIcon();
        needUpdate = true;
    }
    // The stored copy changes only when something visible changed. For example, a different
    // childCount on a non-folder item alone is ignored.
    if (needUpdate) {
    	this.itemData = new ItemData(data);
        invalidate();
    }
}

public int getItemIndex() {
    return itemIndex;
}

@Override
protected void onDraw(Canvas canvas) {
    canvas.drawBitmap(iconBitmap, iconX, iconY, paint);
    if (editMode) {
        canvas.drawBitmap(renameBitmap, renameRect.left, renameRect.top, paint);
        canvas.drawBitmap(deleteBitmap, deleteRect.left, deleteRect.top, paint);
        canvas.drawBitmap(moveBitmap, moveRect.left, moveRect.top, paint);
        if(showConvert && convertBitmap != null) {
        	canvas.drawBitmap(convertBitmap, convertRect.left, convertRect.top, paint);      
        }
    }

    String name = itemData.name;
    if (name != null && !name.isEmpty()) {
    	// The label is rendered on every draw. The TextView is measured and laid out at exactly
    	// the label size, and its drawing cache is drawn at the label origin. The cache is then
    	// turned off.
    	labelView.setDrawingCacheEnabled(true);
        labelView.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
        labelView.layout(0, 0, labelView.getMeasuredWidth(), labelView.getMeasuredHeight());
        canvas.drawBitmap(labelView.getDrawingCache(), labelX, labelY, paint);
        labelView.setDrawingCacheEnabled(false);
    }
    super.onDraw(canvas);
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The cell always reports its constructor size, whatever the parent's measure specs.
    setMeasuredDimension(width, height);
}

/**
 * Only the flag changes; unlike bind, no redraw is requested here.
 */
public void setEditMode(boolean enabled) {
    if (editMode != enabled) {
        editMode = enabled;        
    }
}
}
