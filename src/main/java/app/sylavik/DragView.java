/*
 * Shows a copy of the dragged bitmap as an overlay, centred on the point passed to startDrag.
 */
package app.sylavik;

import android.content.Context;
import android.graphics.Bitmap;

import app.widget.OverlayView;

public class DragView extends OverlayView {

	public DragView(Context context) {
		super(context);
	}
	
	public void startDrag(Bitmap b, int x, int y)
	{
		visible = true;
		if(indicatorBitmap != null)
		{
			indicatorBitmap.recycle();
			indicatorBitmap = null;
		}
		indicatorBitmap = Bitmap.createBitmap(b);
		// A 100x60 bitmap started at (300, 200) is drawn from (250, 170).
		offsetX = x - indicatorBitmap.getWidth() / 2;
		offsetY = y - indicatorBitmap.getHeight() / 2;

		invalidate();
	}

}
