/*
 * Shows a drag indicator for one item. The icon is chosen by item type and, for folders, by
 * whether the folder has children. It is scaled for the screen and centred on the given point,
 * then drawn by OverlayView.onDraw.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import app.note.BitmapCache;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;
import app.widget.OverlayView;

public class IndicatorView extends OverlayView {
    

public IndicatorView(Context context) {
    super(context);
}

/**
 * Also sets visible, so the next draw shows the icon together with any highlight set earlier.
 */
public void showAt(ItemData itemData, int screenX, int screenY) { 
    visible = true;    
    // A PAGE item matches none of these branches, so the bitmap from the previous call is kept.
    if (itemData.type == ItemData.ItemType.FOLDER) {
        if (itemData.childCount > 0) {
            indicatorBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconFolderFull));
        } else {
            indicatorBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconFolderEmpty));
        }
    }
    else if(itemData.type == ItemData.ItemType.NOTE) {
    	indicatorBitmap  = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconNote));
    }
    else if(itemData.type == ItemData.ItemType.NOTE_BOOK) {
    	indicatorBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(ResourceIdsPrimary.iconNotebook));
    }
    
    int dw = indicatorBitmap.getWidth();
    int dh = indicatorBitmap.getHeight();
    // Each axis is scaled on its own. A scaled copy is made only when a size changes; otherwise
    // the cached bitmap is used as it is.
    int sw = ScreenUtils.scaleInt(true, dw);
    int sh = ScreenUtils.scaleInt(false, dh);
    if (dw != sw || dh != sh) {
        indicatorBitmap = Bitmap.createScaledBitmap(indicatorBitmap, sw, sh, true);
    }
    // Centres the icon on the point. For example, sw 40 and screenX 100 give offsetX 80.
    offsetX = screenX - (sw / 2);
    offsetY = screenY - (sh / 2);
    invalidate();
}
}
