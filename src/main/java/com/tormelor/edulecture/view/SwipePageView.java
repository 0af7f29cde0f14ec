/*
 * Shows a horizontally paged strip of preview bitmaps, with itemsPerBlock cells per page. The
 * constructor loads count bitmaps from consecutive resource IDs and builds one hit rectangle per
 * slot on a page. A GestureDetector drives touches: drags move scrollOffset directly, while flings
 * and long drags change currentBlock. Short drags snap back. Page moves start a ScrollThread,
 * which steps scrollOffset in the background and posts redraws to a UI-thread handler; while it
 * runs, touches bypass the gesture handling. Taps select a slot and report page and slot to the
 * PageChangeListener. reconfigure reloads everything at new sizes and realigns the offset to
 * currentBlock.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

import java.util.ArrayList;

/**
 * Collection-like view that paginates a horizontally scrolling list of bitmap cells.
 */
public class SwipePageView extends View
{
   /**
    * Vertical shift for both the bitmaps and the selection frame; nothing in this class changes it
    * from 0.
    */
   private int topOffset = 0;
   /** Total width of the content for each page chunk. */
   private int pageWidth = 0;
   /** Width of each rendered cell, including its gap. */
   private int cellWidth = 0;
   /**
    * True from a tap on a slot holding an item until the next ACTION_DOWN. scrollOffset is 0 on
    * the first page and -pageWidth*currentBlock when aligned to a later page.
    */
   private boolean selected;
   /**
    * The x of the last ACTION_DOWN, compared on ACTION_UP to measure the drag.
    */
   private float touchDownX;
   /** Current scroll offset of the content inside the viewport. */
   private volatile float scrollOffset;
   private int viewWidth, viewHeight;
   private int bitmapWidth, bitmapHeight;
   /**
    * The last page index is (itemCount-1)/itemsPerBlock; e.g. 10 items at 4 per page give pages 0
    * to 2.
    */
   private int itemCount, itemsPerBlock;
   private int currentBlock;
   /**
    * The slot within the current page, 0 to itemsPerBlock-1, or -1 when nothing is selected.
    */
   private int selectedIndex;
   /**
    * The selection frame is larger than a bitmap by these amounts and is drawn offset by half of
    * them, so it surrounds the cell evenly.
    */
   private int selectionWidth = ScreenUtils.scaleInt(true, 4);
   private int selectionHeight = ScreenUtils.scaleInt(
         false, 4);
   /**
    * An untyped list of Bitmap objects; every read casts.
    */
   private ArrayList bitmaps;
   private Bitmap selectionBitmap;
   /**
    * Set true when a ScrollThread is constructed and false when its loop ends. It is volatile
    * because the thread and the UI thread both touch it.
    */
   private volatile boolean animating;
   private GestureDetector gestureListener;
   /**
    * Slot rectangles are in view coordinates and ignore scrollOffset, so a tap maps to a slot on
    * the current page.
    */
   private Rect[] blockRects;
   /**
    * Holds the thread most recently started by this instance. onDetachedFromWindow stops that
    * thread.
    */
   private ScrollThread scrollThread;
   private PageChangeListener pageListener;
   /**
    * Entry i holds styleFirst + i, parallel to the preview IDs; both arrays are exposed through
    * getters.
    */
   private int[] bitmapStyleResIdArr;
   private int[] bitmapPrevResIdArr;
   private GestureDetector.OnGestureListener gestureDetector = new GestureDetector.OnGestureListener()
   {
      @Override
      public boolean onDown(MotionEvent e)
      {
         return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            final float velocityY)
      {
         boolean returnVal = false;
         // A fling must exceed 500 px/s horizontally and its direction must agree with the net
         // finger movement. A leftward fling goes to the next page, a rightward one to the
         // previous page.
         if (Math.abs(velocityX) > 500) {
            if (velocityX < 0 && ((e2.getX() - e1.getX()) < 0))
            {
               showNextBlock();
               invalidate();
               returnVal = true;
            }
            else if (velocityX > 0 && ((e2.getX() - e1.getX()) > 0))
            {
               showPreviousBlock();
               invalidate();
               returnVal = true;
            }
         }
         return returnVal;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
      {
         boolean returnVal = false;
         // Dragging is allowed only while the offset stays strictly inside half a cell past either
         // end. With cellWidth 100, pageWidth 400 and 10 items at 4 per page, the range is (-850,
         // 50). Once outside it, moves are ignored until a snap brings the offset back.
         int rightOffset = (cellWidth / 2);
         int leftOffset = ((pageWidth * ((itemCount - 1) / itemsPerBlock) + cellWidth / 2) * -1);
         if (scrollOffset < rightOffset && scrollOffset > leftOffset)
         {
            // distanceX is the previous x minus the current x, so subtracting makes the content
            // follow the finger.
            scrollOffset -= distanceX;
            invalidate();
            returnVal = true;
         }

         return returnVal;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
      }

      @Override
      public void onShowPress(MotionEvent e)
      {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
         if (!selected)
         {
            // If no slot contains the tap, selectedIndex keeps the -1 set on ACTION_DOWN.
            for (int i = 0; i < blockRects.length; i++)
            {
               if (blockRects[i].contains((int) e.getX(), (int) e.getY()))
               {
                  selectedIndex = i;
                  selected = true;
                  break;
               }
            }

            // Slots beyond the last item on a partial final page are rejected. With 10 items at 4
            // per page, page 2 slot 2 maps to item 10 and clears the selection.
            if (selectedIndex >= 0 && itemsPerBlock * currentBlock + selectedIndex < itemCount)
            {
               if (pageListener != null)
                  pageListener.onItemTapped(currentBlock, selectedIndex);
            }
            else
            {
               selectedIndex = -1;
               selected = false;
            }

            // Redraws to show or clear the frame; the tap is always consumed.
            invalidate();
            return true;
         }

         return true;
      }
   };

   /**
    * w/h give the view size, count the number of items, block the items per page, bmpW/bmpH each
    * bitmap's size, and gap the horizontal space between cells. All bitmaps are loaded here.
    */
   public SwipePageView(Context context, int w, int h, int count, int block,
         int bmpW, int bmpH, int gap)
   {
      super(context);
      viewWidth = w;
      viewHeight = h;
      bitmapWidth = bmpW;
      bitmapHeight = bmpH;
      itemCount = count;
      itemsPerBlock = block;
      selectionBitmap = ScreenUtils.loadScaledBitmap(context,
            ResourceIdsPrimary.selectionFrame, selectionWidth + bitmapWidth,
            selectionHeight + bitmapHeight);

      // Slot i starts at i*(bmpW+gap); with bmpW 90 and gap 10, slot 2 spans 200 to 290.
      blockRects = new Rect[itemsPerBlock];
      for (int i = 0; i < blockRects.length; i++)
      {
         int left = (bmpW * i) + (i * gap);
         blockRects[i] = new Rect(left, 0, left + bmpW, bmpH);
      }
      bitmaps = new ArrayList();

      // prev resource ID array
      bitmapPrevResIdArr = new int[count];

      // style resource ID array;
      bitmapStyleResIdArr = new int[count];

      for (int i = 0; i < count; i++)
      {
         bitmaps.add(ScreenUtils.loadScaledBitmap(context,
               ResourceIdsPrimary.previewFirst + i, bmpW, bmpH));

         // prev resource ID array
         bitmapPrevResIdArr[i] = ResourceIdsPrimary.previewFirst + i;

         // style resource ID array
         bitmapStyleResIdArr[i] = ResourceIdsPrimary.styleFirst + i;
      }

      gestureListener = new GestureDetector(context, gestureDetector);
      // With long press disabled, holding a finger still ends in onSingleTapUp instead of being
      // swallowed as a long press.
      gestureListener.setIsLongpressEnabled(false);

      cellWidth = bmpW + gap;
      // One page's width, which is both the scroll distance per page and the drawing cutoff in
      // onDraw.
      pageWidth = cellWidth * itemsPerBlock;
   }

   /**
    * Returns the offset to the current page after a drag shorter than one cell. For a rightward
    * drag, remaining is |offset| minus pageWidth*block and the motion is leftward; e.g. block 1,
    * pageWidth 400 and offset -350 give 50 px back to -400. A zero or leftward drag takes the
    * other branch and moves right.
    */
   private void snapToBlock(int direction)
   {
      // Handle cases when scrolling backwards and forwards
      if (direction > 0)
      {
         int remaining = (int) (Math.abs(scrollOffset) - (pageWidth * currentBlock));
         scrollThread = new ScrollThread(-1, Math.abs(remaining));
      }
      else
      {
         int remaining = (int) ((currentBlock * pageWidth) - Math.abs(scrollOffset));
         scrollThread = new ScrollThread(1, Math.abs(remaining));
      }

      // Run scroll thread to time animation on views
      scrollThread.setDaemon(true);
      scrollThread.start();
   }

   private void showPreviousBlock()
   {
      // The target is -block*pageWidth and remaining is the target minus the offset. Going from
      // block 2 to 1 with offset -820 and pageWidth 400 gives 420 px to the right. On page 0, the
      // offset itself is animated leftward back to 0.
      if (currentBlock > 0)
      {
         currentBlock--;
         int remaining = (int) ((currentBlock * pageWidth * -1) - scrollOffset);
         scrollThread = new ScrollThread(1, remaining);
         scrollThread.setDaemon(true);
         scrollThread.start();
         if (pageListener != null)
         {
            // The listener is told the new page as the animation starts, not when it ends.
            pageListener.onPageChanged(currentBlock);
         }
      }
      else
      {
         int remaining = (int) scrollOffset;
         scrollThread = new ScrollThread(-1, remaining);
         scrollThread.setDaemon(true);
         scrollThread.start();
      }
   }

   private void showNextBlock()
   {
      // Moves forward only up to the last page index. When moving, remaining is block*pageWidth
      // plus the offset; going to block 1 from offset -30 gives 370 px to the left. On the last
      // page, the content bounces right back into alignment instead.
      if (currentBlock < (itemCount - 1) / itemsPerBlock)
      {
         currentBlock++;
         int remaining = (int) ((currentBlock * pageWidth) + scrollOffset);
         scrollThread = new ScrollThread(-1, remaining);
         scrollThread.setDaemon(true);
         scrollThread.start();
         if (pageListener != null)
         {
            pageListener.onPageChanged(currentBlock);
         }
      }
      else
      {
         int remaining = (int) ((currentBlock * pageWidth * -1) - scrollOffset);
         scrollThread = new ScrollThread(1, remaining);
         scrollThread.setDaemon(true);
         scrollThread.start();
      }
   }

   public int getBitmapHeight()
   {
      return bitmapHeight;
   }

   public int[] getBitmapPrevResIdArr() { return bitmapPrevResIdArr; }

   public int[] getBitmapStyleResIdArr() { return bitmapStyleResIdArr; }

   public int getBitmapWidth()
   {
      return bitmapWidth;
   }

   public int getCurrentBlockIndex()
   {
      return currentBlock;
   }

   public int getSelectedPosition()
   {
      return selectedIndex;
   }

   /**
    * Reports this view's tap selection rather than View's own selected state; setSelected below
    * likewise only sets the field.
    */
   @Override
   public boolean isSelected()
   {
      return selected;
   }

   @Override
   protected void onDetachedFromWindow()
   {
      // The thread exits its loop at its next check, after which it clears animating.
      if (scrollThread != null)
      {
         scrollThread.requestStop(true);
      }
      super.onDetachedFromWindow();
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      if (selected)
      {
         // The frame uses view coordinates like blockRects. It is drawn before the bitmaps, so the
         // selected bitmap covers the frame's centre and leaves its border visible.
         float left = cellWidth * selectedIndex;

         canvas.drawBitmap(selectionBitmap, left - selectionWidth / 2,
               0 + topOffset - selectionHeight / 2, null);
      }

      // Draw each bitmap that lies within the visible range
      for (int i = 0; i < bitmaps.size(); i++)
      {
         // Cells are drawn only if they overlap 0 to pageWidth. With a bitmap width of 90, a cell
         // at left -95 ends at -6 and is skipped.
         float left = scrollOffset + (cellWidth * i);
         float right = left + bitmapWidth;

         if ((right - 1) >= 0 && left <= pageWidth)
         {
            canvas.drawBitmap((Bitmap) bitmaps.get(i), left, 0 + topOffset,
                  null);
         }
      }

      super.onDraw(canvas);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // The measure specs are ignored: width is fixed at viewWidth and height is 1.2 times
      // viewHeight, e.g. 200 becomes 240.
      int measuredHeight = (int) (viewHeight * 1.2f);
      setMeasuredDimension(viewWidth, measuredHeight);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      // While a ScrollThread runs, events bypass the detector entirely, including ACTION_DOWN, so
      // a drag begun mid-animation reaches it without its start.
      if (!animating)
      {
         int actionPerformed = event.getAction();

         if (actionPerformed == MotionEvent.ACTION_DOWN)
         {
            touchDownX = event.getX();
            selectedIndex = -1;
            selected = false;
         }

         // Handle gestures and taps
         if (!gestureListener.onTouchEvent(event)
               && actionPerformed == MotionEvent.ACTION_UP)
         {
            // Check in offset and snap if gesture not met
            int xDiff = (int) (event.getX() - touchDownX);

            // This runs only on ACTION_UP when the detector did not consume the event as a tap or
            // fling. A drag longer than one cell changes page; e.g. with cellWidth 100, a drag of
            // -150 goes to the next page, while -60 snaps back.
            if (Math.abs(xDiff) > (cellWidth * 1.0f))
            {
               if (xDiff < 0)
               {
                  showNextBlock();
               }
               else
               {
                  showPreviousBlock();
               }
            }
            else
            {
               snapToBlock(xDiff);
            }
         }

         return true;
      }
      else
      {
         return super.onTouchEvent(event);
      }
   }

   /**
    * Recreates the bitmap resources and layout state for new view and bitmap dimensions.
    *
    * @param context owning context used to reload scaled bitmaps
    * @param w new full width of the view
    * @param h new full height of the view
    * @param bmpW width of each item bitmap
    * @param bmpH height of each item bitmap
    * @param gap gap between neighboring items
    */
   public void reconfigure(Context context, int w, int h, int bmpW, int bmpH,
         int gap)
   {
      // itemCount, itemsPerBlock and the selection state are kept. The rectangles and list entries
      // are updated in place, and the old bitmaps are recycled before their replacements load.
      selectionWidth = ScreenUtils.scaleInt(true, 4);
      selectionHeight = ScreenUtils.scaleInt(
            false, 4);
      viewWidth = w;
      viewHeight = h;
      bitmapWidth = bmpW;
      bitmapHeight = bmpH;

      if (selectionBitmap != null && !selectionBitmap.isRecycled())
         selectionBitmap.recycle();
      selectionBitmap = ScreenUtils.loadScaledBitmap(context,
            ResourceIdsPrimary.selectionFrame, selectionWidth + bitmapWidth,
            selectionHeight + bitmapHeight);

      for (int i = 0; i < blockRects.length; i++)
      {
         int left = (bmpW * i) + (i * gap);
         blockRects[i].set(left, 0, left + bmpW, bmpH);
      }

      for (int i = 0; i < itemCount; i++)
      {
         if (bitmaps.get(i) != null && !((Bitmap) bitmaps.get(i)).isRecycled())
            ((Bitmap) bitmaps.get(i)).recycle();
         bitmaps.set(i, ScreenUtils.loadScaledBitmap(context,
               ResourceIdsPrimary.previewFirst + i, bmpW, bmpH));
      }
      cellWidth = bmpW + gap;
      pageWidth = cellWidth * itemsPerBlock;
      // The offset is set exactly on the current page, discarding any partial drag; e.g. block 2
      // with pageWidth 400 gives -800.
      scrollOffset = pageWidth * currentBlock * -1;
      invalidate();
   }

   public void setBitmapHeight(int bitmapHeight)
   {
      this.bitmapHeight = bitmapHeight;
   }

   public void setBitmapPrevResIdArr(int[] bitmapPrevResIdArr)
   {
      this.bitmapPrevResIdArr = bitmapPrevResIdArr;
   }

   public void setBitmapStyleResIdArr(int[] bitmapStyleResIdArr)
   {
      this.bitmapStyleResIdArr = bitmapStyleResIdArr;
   }

   public void setBitmapWidth(int bitmapWidth)
   {
      this.bitmapWidth = bitmapWidth;
   }

   public void setCurrentBlockIndex(int currentBlock)
   {
      // Only the index changes; scrollOffset stays where it was until a snap or reconfigure moves
      // it.
      this.currentBlock = currentBlock;
   }

   public void setOnPageChangeListener(PageChangeListener listener)
   {
      pageListener = listener;
   }

   @Override
   public void setSelected(boolean selected)
   {
      this.selected = selected;
   }

   public void setSelectedPosition(int position)
   {
      this.selectedIndex = position;
   }

   /**
    * index is the slot within page; the item's position in the full list is page*itemsPerBlock +
    * index.
    */
   public interface PageChangeListener
   {
      public void onItemTapped(int page, int index);

      public void onPageChanged(int page);
   }

   /**
    * Animates scrollOffset toward a target by moving stepSize pixels about every 10 ms, reading
    * and writing the outer view's fields.
    */
   class ScrollThread extends Thread
   {
      /** Remaining pixels to move during the current animation pass. */
      private int remaining;
      /** Scroll direction multiplier: -1 for left, 1 for right. */
      private int direction;
      /**
       * With stepSize 15 and remaining 40, the offset moves 15, 15, then 10, and the loop stops.
       */
      private int stepSize = ScreenUtils.scaleWidthPx(15);
      private volatile boolean stopRequested;

      public ScrollThread(int direction, int remaining)
      {
         this.direction = direction;
         this.remaining = remaining;
         // Setting this at construction, before start, diverts touches as soon as the animation is
         // created.
         animating = true;
      }

      /**
       * Handler() binds to the Looper of the thread constructing the ScrollThread, the UI thread
       * for touch-driven calls, so invalidate runs there.
       */
      private final Handler handler = new Handler()
      {
         @Override
         public void handleMessage(Message message)
         {
            // Have UI thread do the redrawing of screen
            invalidate();
            super.handleMessage(message);
         }
      };

      /**
       * The flag is read once per step, so stopping takes effect after at most one more step.
       */
      public void requestStop(boolean forceStop)
      {
         stopRequested = forceStop;
      }

      /**
       * Interruption is swallowed, so it cannot end the animation early.
       */
      public void sleepQuietly(long ms)
      {
         try
         {
            Thread.sleep(ms);
         }
         catch (Exception ignored)
         {
         }
      }

      @Override
      public void run()
      {
         animating = true;
         while (!stopRequested)
         {
            // A remaining of zero or less is applied in the single final step.
            if (remaining > stepSize)
            {
               remaining -= stepSize;
               scrollOffset += stepSize * direction;
            }
            else
            {
               scrollOffset += (remaining) * direction;
               remaining = 0;
               stopRequested = true;
            }
            // Each step posts one redraw; the offset write is already visible through the volatile
            // field.
            handler.sendEmptyMessage(0);
            // Short pause between animation steps
            sleepQuietly(10);
         }
         // Reached whether the animation finished or a stop was requested, which re-enables touch
         // handling.
         animating = false;
         super.run();
      }
   }
}
