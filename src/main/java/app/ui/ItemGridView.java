/*
 * A GridView that, after each layout pass, reports its on-screen visible rectangle to one
 * listener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.GridView;

public class ItemGridView extends GridView{
    private Rect visibleRect;
    private UiChangeListener listener;
public ItemGridView(Context context) {
    super(context);
    visibleRect  = new Rect();
}

@Override
protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    getGlobalVisibleRect(visibleRect);
    // The listener is called with no null check, so setOnUiChangedListener must be called before
    // the first layout pass. The same Rect object is passed each time.
    listener.onVisibleRectChanged(visibleRect);
}

public void setOnUiChangedListener(UiChangeListener l) {
    listener = l;
}

public interface UiChangeListener{
    void onVisibleRectChanged(Rect r);
}
}
