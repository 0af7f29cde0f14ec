/*
 * Draws tappable action items over a page and reports taps on them. refreshItems and
 * refreshExtraItems copy the page-level and global ActionItem lists from VelsaZoManager, then
 * scale each item's relative coordinates by the size given at construction. onDraw maps those
 * bounds through the model matrix from setMatrices and draws each item's icon or color swatch with
 * a nine-patch frame over it, global items first. onTouchEvent maps the touch point through the
 * combined bitmap and view matrix and hit-tests the same bounds, global items first, handing the
 * tapped item to the listener.
 */
package media.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velsazo.ActionItem;
import app.velsazo.VelsaZoManager;
import app.util.PaintFactory;
import app.res.ResourceIdsPrimary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActionItemsView extends View {

    private Context context;
    /**
     * items and itemBounds are parallel lists: entry i of itemBounds is the scaled RectF of the
     * ActionItem at index i; extraItems and extraItemBounds pair up the same way for global
     * actions.
     */
    private ArrayList items;
    private ArrayList itemBounds;
    private ArrayList extraItems;
    private ArrayList extraItemBounds;
    private Drawable currentIcon;
    private Paint fillPaint;
    private Matrix baseMatrix;
    private Matrix drawMatrix;
    private NinePatchDrawable background;
    /**
     * Shared scratch rectangle: onDraw sets it for the current item before calling drawItem, which
     * draws into it.
     */
    private Rect iconBounds = new Rect();
    private RectF tempRect = new RectF();
    /**
     * Width and height given at construction; relative item coordinates are multiplied by these.
     */
    private double scaleX, scaleY;
    private ActionItemListener listener;
    private final int noSelection = -2;
    @SuppressWarnings("serial")
    private final HashMap iconResources = new HashMap() {
        {
            put("eraser", ResourceIdsPrimary.iconEraser);
            put("highlighter", ResourceIdsPrimary.iconHighlighter);
            put("next", ResourceIdsPrimary.iconNext);
            put("pen", ResourceIdsPrimary.iconPen);
            put("prev", ResourceIdsPrimary.iconPrev);
            put("rec", ResourceIdsPrimary.iconRec);
            put("stop", ResourceIdsPrimary.iconStop);
        }
    };


    public ActionItemsView(Context context, int width, int height) {
        super(context);

        this.context = context;

        items = new ArrayList();
        itemBounds = new ArrayList();

        extraItems = new ArrayList();
        extraItemBounds = new ArrayList();

        this.scaleX = width;
        this.scaleY = height;

        baseMatrix = new Matrix();
        drawMatrix = new Matrix();

        // The frame drawn over every item; the cast requires this resource to be a nine-patch.
        background = (NinePatchDrawable) getResources()
                .getDrawable(ResourceIdsPrimary.actionItemFrame);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    
    /**
     * Receives the ActionItem under a finger when it is lifted over that item.
     */
    public static interface ActionItemListener {
        
        public void onActionItemClicked(ActionItem item); 
    }


    /**
     * Draws the content of one item into iconBounds, chosen by actionType: exactly 300 is a named
     * built-in icon or a color, above 300 is an icon looked up by numeric code, and anything below
     * 300 draws nothing.
     */
    private void drawItem(Canvas canvas, int actionType, String[] actionData) {

        //built-in icon or plain color
        
        if (actionType == 300) {
            String key = actionData[0];

            if (iconResources.containsKey(key)) {
                currentIcon = getResources().getDrawable((Integer) iconResources.get(key));
                currentIcon.setBounds(iconBounds);
                currentIcon.draw(canvas);
            
            } else {                
                // With key "rgb" the color comes from actionData[1]; otherwise the key itself is
                // tried as a color string such as "#FF0000".
                if (key.equals("rgb")) {
                    key = actionData[1];
                }

                // Color.parseColor throws on an unrecognised string, and the empty catch then
                // leaves the item without content.
                try {
                    fillPaint.setColor(Color.parseColor(key));
                    canvas.drawRect(iconBounds, fillPaint);

                } catch (Exception e) {
                }
            }

        } else if (actionType > 300) {

            // "<icon code>|<text>"
            String[] additionalData = actionData[3].split("\\|");

            // additionalData[0] must be numeric; a NumberFormatException here is not caught in
            // this method.
            int iconCode = Integer.parseInt(additionalData[0]);
            //load icon image resource
            int iconId = getResources().getIdentifier(
                    "action_btn_icon_" + additionalData[0], "drawable", context.getPackageName());
            if (iconId == 0)
                return;
            currentIcon = getResources().getDrawable(iconId);
            if (currentIcon == null)
                return;
            
            // Code 99999 draws the icon with the text from additionalData[1] laid over it; other
            // codes draw the icon alone.
            if (iconCode == 99999) {

                int size = 0;
                // Uses the longer side: bounds of 100x60 give a 100x100 bitmap and a 20 px text
                // size, and the bitmap is then scaled into the 100x60 bounds.
                if (iconBounds.width() > iconBounds.height()) {
                    size = iconBounds.width();
                } else {
                    size = iconBounds.height();
                }

                //render the icon with its text into a square bitmap
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas rateBitmapCanvas = new Canvas(bitmap);

                //clear
                rateBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                //draw background icon
                currentIcon.setBounds(new Rect(0, 0, size, size));
                currentIcon.draw(rateBitmapCanvas);

                // The label is measured and laid out at size x size in a LinearLayout that is
                // never attached to a window, so that it can be drawn straight into the bitmap.
                LinearLayout rateLayout = new LinearLayout(context);

                //the text over the icon
                TextView label = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(0, 0, 0, 0);
                label.setLayoutParams(params);
                label.setVisibility(View.VISIBLE);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 5.0f);
                label.setTextColor(Color.BLACK);
                label.setGravity(Gravity.CENTER);
                String txt = additionalData[1];
                // Turns the two-character sequence backslash-n from the data into real line
                // breaks.
                txt = txt.replace("\\n", "\n");
                label.setText(txt);
                label.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);

                rateLayout.addView(label);
                rateLayout.measure(size, size);
                rateLayout.layout(0, 0, size, size);

                //draw the view on the canvas
                rateLayout.draw(rateBitmapCanvas);

                //draw on actual canvas
                canvas.drawBitmap(bitmap, new Rect(0, 0, size, size),
                        iconBounds, PaintFactory.getBitmapPaint());

            } else {
                //draw other icons
                currentIcon.setBounds(iconBounds);
                currentIcon.draw(canvas);
            }
        }
    }

    /**
     * Returns the index of the first item whose bounds contain the point, or -99 when none does;
     * callers only test for a non-negative result.
     */
    private int hitItem(float x, float y) {

        int count = itemBounds.size();

        for (int i = 0; i < count; i++) {
            if (((RectF) itemBounds.get(i)).contains(x, y)) {
                return i;
            }
        }

        return -99;
    }

    /**
     * Same scan as hitItem, over the global items.
     */
    private int hitExtraItem(float x, float y) {

        int count = extraItemBounds.size();

        for (int i = 0; i < count; i++) {
            if (((RectF) extraItemBounds.get(i)).contains(x, y)) {
                return i;
            }
        }

        return -99;
    }

    /**
     * Rebuilds the page item lists from scratch and schedules a redraw; bounds are computed only
     * here, so call this again whenever the page actions change.
     */
    public void refreshItems() {
        
        List pageActionItems = VelsaZoManager.getInstance().getPageActions();
        items.clear();
        itemBounds.clear();
        RectF bounds = new RectF();
        
        for (Iterator i = pageActionItems.iterator(); i.hasNext();) {
            try {
                // An element that is not an ActionItem fails the cast and is skipped by the empty
                // catch.
                ActionItem item = (ActionItem) i.next();
                items.add(item);
                // item coordinates are relative; scale them to the view size
                bounds.set((float) (item.startX * scaleX),
                        (float) (item.startY * scaleY),
                        (float) (item.endX * scaleX),
                        (float) (item.endY * scaleY));
                // A copy is stored because bounds is reused for every element.
                itemBounds.add(new RectF(bounds));

            } catch (Exception e) {
            }
        }

        invalidate();
    }
    
    public void refreshExtraItems() {
        
        List globalActions = VelsaZoManager.getInstance().getGlobalActions();
        extraItems.clear();
        extraItemBounds.clear();
        RectF bounds = new RectF();
        
        for (Iterator i = globalActions.iterator(); i.hasNext();) {
            try {
                ActionItem item = (ActionItem) i.next();
                
                extraItems.add(item);
                bounds.set((float) (item.startX * scaleX),
                        (float) (item.startY * scaleY),
                        (float) (item.endX * scaleX),
                        (float) (item.endY * scaleY));
                
                extraItemBounds.add(new RectF(bounds));

            } catch (Exception e) {
            }
        }

        invalidate();
    }


    /**
     * baseMatrix maps stored bounds to drawing coordinates; drawMatrix applies bitmapMatrix and
     * then viewMatrix, and is used on touch points before they are compared with the stored
     * bounds.
     */
    public void setMatrices(Matrix modelMatrix, Matrix bitmapMatrix, Matrix viewMatrix) {
        baseMatrix.set(modelMatrix);
        drawMatrix.set(bitmapMatrix);
        drawMatrix.postConcat(viewMatrix);
        invalidate();
    }

    
    public int getTotalActionItemCount() {
        return items.size() + extraItems.size();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        tempRect.setEmpty();

        int count = extraItemBounds.size();

        for (int i = 0; i < count; i++) {
            // Each rectangle is mapped through baseMatrix, grown by 2 px on every side and rounded
            // outward: a mapped left of 10.4 becomes 8.4 and then 8, and a right of 50.2 becomes
            // 52.2 and then 53.
            baseMatrix.mapRect(tempRect, (RectF) extraItemBounds.get(i));
            tempRect.inset(-2, -2);

            iconBounds.set((int) Math.floor(tempRect.left),
                    (int) Math.floor(tempRect.top),
                    (int) Math.ceil(tempRect.right),
                    (int) Math.ceil(tempRect.bottom));

            // Content is drawn only when useDefaultImg is set; the frame is drawn in either case,
            // on top of the content.
            if (((ActionItem) extraItems.get(i)).useDefaultImg) {
                drawItem(canvas, 
                        ((ActionItem) extraItems.get(i)).code, 
                        ((ActionItem) extraItems.get(i)).values);                
            }

            background.setBounds(iconBounds);
            background.draw(canvas);
        }

        // Page items are drawn after global ones, so they paint over any global item they overlap.
        count = itemBounds.size();

        for (int i = 0; i < count; i++) {
            baseMatrix.mapRect(tempRect, (RectF) itemBounds.get(i));
            tempRect.inset(-2, -2);

            iconBounds.set((int) Math.floor(tempRect.left),
                    (int) Math.floor(tempRect.top),
                    (int) Math.ceil(tempRect.right),
                    (int) Math.ceil(tempRect.bottom));

            if (((ActionItem) items.get(i)).useDefaultImg) {
                drawItem(canvas, ((ActionItem) items.get(i)).code, ((ActionItem) items.get(i)).values);                
            }

            background.setBounds(iconBounds);
            background.draw(canvas);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction includes pointer-index bits, so secondary-pointer events fall through to
        // default and are not consumed.
        int action = event.getAction();
        boolean retval = false;
        boolean consumed = false;
        float[] coors = {event.getX(), event.getY()};
        drawMatrix.mapPoints(coors);
        float x = coors[0];
        float y = coors[1];

        switch (action) {
            // Returning true for a down over an item makes the view receive the rest of the
            // gesture, including the up that triggers the click.
            case MotionEvent.ACTION_DOWN:
                if (hitExtraItem(x, y) >= 0) {
                    consumed = true;

                } else if (hitItem(x, y) >= 0) {
                    consumed = true;
                }
                break;
            // The click is decided by where the finger lifts, not where it went down, and a global
            // item wins over a page item at the same point; the listener is called without a null
            // check, so set it before items can be tapped.
            case MotionEvent.ACTION_UP:
                int selectedExtra = hitExtraItem(x, y);
                int selected = hitItem(x, y);

                if (selectedExtra >= 0) {
                    listener.onActionItemClicked((ActionItem) extraItems.get(selectedExtra));
                    consumed = true;

                } else if (selected >= 0) {
                    listener.onActionItemClicked((ActionItem) items.get(selected));
                    consumed = true;
                }
                break;
            default:
                break;
        }

        if (consumed) {
            retval = true;
        } else {
            retval = false;
        }

        return retval;
    }

    
    public void setOnFbActionItemsViewListener(ActionItemListener listener) {
        this.listener = listener;
    }
}
