/*
 * Draws one fixed-size page thumbnail cell: the image, or a translucent white box until it loads,
 * a check icon and a dim layer in select mode, delete and centre icons in edit mode, and a page
 * label. The constructor starts a background thread that loads the image from the bitmap cache or
 * a file and then posts an invalidate to the UI thread. loadThumb and onDraw are synchronized, so
 * drawing waits for a load that is under way. bind refreshes a recycled view, and hitTest maps
 * touches onto the rectangles built by layoutIcons.
 */
package app.sylavik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.image.DeviceStorage;
import app.note.BitmapCache;
import app.res.ResourceIdsPrimary;
import app.ui.ItemView;
import app.util.ScreenUtils;

import java.io.File;

public class ThumbView extends View 
{ 
	/**
	 * isFirst picks the focus colours: a reddish border with black text, otherwise a translucent
	 * black border with white text.
	 */
	public ThumbView(final Context con, int idx, ThumbInfo inf, boolean isFirst) 
	{ 
		super(con); 			 
		context   = con;
		itemIndex = idx;
		// The info is copied, and bind compares incoming data against this copy.
		info      = new ThumbInfo(inf);
				
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		dimPaint    = new Paint();
		dimPaint.setColor(Color.argb(150, 0, 0, 0));	
		borderPaint = new Paint();

		textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(ScreenUtils.scaleWidthPx(12));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if(!isFirst) 
		{
			borderPaint.setColor(Color.argb(150,0, 0, 0));
			textPaint.setColor(Color.WHITE);
		} 
		else 
		{
			borderPaint.setColor(Color.rgb(255, 100, 100));
			textPaint.setColor(Color.BLACK);
		}

		// Page numbers are 1-based, so index 0 is labelled p.1.
		label = "p." + (idx + 1);
		textPaint.getTextBounds(label, 0, label.length(), labelRect);
		
		// margin is negative, so inset enlarges the text bounds on each side; with margin -5,
		// 20x10 bounds become 30x20, and offsetTo then moves the box to the top-left corner.
		labelRect.inset(margin, margin);
		labelRect.offsetTo(0, 0);
		
		loadThread.start();
		layoutIcons();
	}

	/**
	 * Recycles the previous thumbnail first. If the file decode fails, thumbBitmap stays null and
	 * onDraw shows the white placeholder.
	 */
	private synchronized void loadThumb()
	{
		if(thumbBitmap != null && !thumbBitmap.isRecycled())
		{
			thumbBitmap.recycle();
			thumbBitmap = null;
		}
		
		if(!info.fromFile)
		{
			// 캐시의 bmp로 thumb
			Bitmap cache = BitmapCache.getInstance().get(info.path);
			thumbBitmap  = Bitmap.createScaledBitmap(cache, thumbWidth, thumbHeight, false);
		}
		else
		{
			// 파일에서 thumb - inSampleSize 2로 함.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sampling by 2 halves each side, so a 2000x3000 image decodes as 1000x1500 before it
			// is scaled to the thumb size.
			options.inSampleSize = 2;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap srcImg = DeviceStorage.decodeBitmap(new File(info.path), options);  
			if(srcImg != null)
			{
				thumbBitmap = Bitmap.createScaledBitmap(srcImg, thumbWidth, thumbHeight, false);  
				srcImg.recycle();
			}
			else
			{
				new StringBuilder().append("Thumb bmp is null - itemIndex : ").append(itemIndex);
			}
		}
	}

	/**
	 * Coordinates are view-local. The delete rectangle sits inside the top-right of the thumb, so
	 * it is tested first in edit mode. Points to the right of or below the thumb give NONE, and in
	 * select mode any other point counts as the check box, not just checkRect.
	 */
	public ItemView.ClickTarget hitTest(int x, int y)
	{
		if(editMode && deleteRect.contains(x, y))
			return ItemView.ClickTarget.DELETE;
		else if(x > thumbWidth || y > thumbHeight)
			return ItemView.ClickTarget.NONE;

		else if(!selectMode)
			return ItemView.ClickTarget.ITEM_BMP;
		else
			return ItemView.ClickTarget.CHECK_BOX;
	}

	/**
	 * Marks an update when the text colour, the key or path, the stored selected flag, the checked
	 * state or either mode differs; only a key or path change reloads the image. itemIndex and the
	 * label are left alone, which is why the adapter only rebinds a view built for the same
	 * position.
	 */
	public void bind(ThumbInfo inf, boolean isFirst, boolean editMode, boolean selectMode, boolean checked)
	{
		boolean needReload = false;
		boolean needUpdate = false;
		int prevTextColor  = textPaint.getColor();

		if(!isFirst) 
		{
			borderPaint.setColor(Color.argb(150, 0, 0, 0));
			textPaint.setColor(Color.WHITE);
		} 
		else 
		{
			borderPaint.setColor(Color.rgb(255, 100, 100));
			textPaint.setColor(Color.BLACK);
		}

		// Border and text colours always change together, so comparing the text colour is enough.
		if(textPaint.getColor() != prevTextColor)
			needUpdate = true;

		if(!info.key.equals(inf.key) || !info.path.equals(inf.path))
		{
			needReload = true;
			needUpdate = true;
		}
		else if(info.selected != inf.selected)
			needUpdate = true;

		if(this.checked != checked)
		{
			this.checked = checked;
			needUpdate   = true;
		}

		if(this.selectMode != selectMode)
		{
			this.selectMode = selectMode;
			needUpdate      = true;
		}

		if(this.editMode != editMode)
		{
			this.editMode  = editMode;
			needUpdate     = true;
		}
		
		if(needUpdate)
		{
			info = new ThumbInfo(inf);
			// The reload runs on the calling thread, because loadThread was already started and a
			// Thread cannot be started twice.
			if(needReload) loadThumb();
			invalidate();
		}
	}

	public int getItemIndex() { return itemIndex; }

	public Bitmap getThumbImg() { return thumbBitmap; }

	private Context context;

	private int itemIndex;

	private ThumbInfo info;

	/**
	 * The measured size is always thumbWidth by thumbHeight, because onMeasure ignores the
	 * parent's specs.
	 */
	private final int thumbWidth   = ScreenUtils.scaleWidthPx(117);

	private final int thumbHeight  = ScreenUtils.scaleWidthPx(153);

	private final int margin = ScreenUtils.scaleWidthPx(-5);

	private Bitmap thumbBitmap;

	// 편집화면에서 삭제 버튼/중앙 버튼
	private Bitmap deleteBitmap = null;

	private Rect deleteRect;

	private Bitmap centerBitmap = null;

	private Rect centerRect;

	// 선택 모드에서 체크 상태 bmp
	private Bitmap checkedBitmap;

	private Bitmap uncheckedBitmap;

	private Rect checkRect;

	private Paint bitmapPaint;

	private Paint dimPaint;
	
	// 아이템 순서 번호를 달고 있는 사각형
	private Paint borderPaint;

	private Paint textPaint;

	private String label;

	private Rect labelRect = new Rect();

	private boolean checked    = false;

	private boolean editMode   = false;

	private boolean selectMode = false;

	public void setChecked(boolean val) { checked = val; }	

	public void setEditMode(boolean mode)
	{
		if(editMode != mode) 
		{
			editMode = mode;
		}
	}

	public void setSelectMode(boolean mode)
	{
		if(selectMode != mode)
		{
			selectMode = mode;
		}
	}

	public void setItemIndex(int val) { itemIndex = val; }

	/**
	 * Each view has its own loader, and invalidate is posted because views must be invalidated on
	 * the UI thread.
	 */
	private Thread loadThread = new Thread(new Runnable()
	{
		@Override
		public void run() 
		{		
			loadThumb();
			post(new Runnable()
			{
				@Override
				public void run() 
				{
					invalidate();
				}
			});
		}
	});

	
	/**
	 * Takes icons from the bitmap cache by resource name and rescales each one only when
	 * scaleWidthPx changes its size. The delete box is at the thumb's top-right, the check box is
	 * a 45-unit scaled square at its bottom-right, and the centre box is centred: a 30x30 centre
	 * icon in an unscaled 117x153 thumb lands at (43, 61).
	 */
	private void layoutIcons()
	{
		int w = 0;
		int h = 0;

		w = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.deleteIcon)).getWidth();
		h = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.deleteIcon)).getHeight();

		int scaledWidth = ScreenUtils.scaleWidthPx(w);
		int scaledHeight = ScreenUtils.scaleWidthPx(h);

		deleteBitmap = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.deleteIcon));
		if(scaledWidth != w || scaledHeight != h)
		{
			deleteBitmap = Bitmap.createScaledBitmap(deleteBitmap, scaledWidth, scaledHeight, true);
		}

		deleteRect = new Rect(0, 0, scaledWidth, scaledHeight);		
		deleteRect.offsetTo(thumbWidth - deleteRect.width(), 0);

		checkedBitmap = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.checkedIcon));		
		uncheckedBitmap = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.uncheckedIcon));

		w = checkedBitmap.getWidth();
		h = checkedBitmap.getHeight();

		scaledWidth = ScreenUtils.scaleWidthPx(w);
		scaledHeight = ScreenUtils.scaleWidthPx(h);

		// Both check icons are scaled to the checked icon's size, and onDraw centres either one
		// using that size.
		if(scaledWidth != w || scaledHeight != h)
		{
			checkedBitmap = Bitmap.createScaledBitmap(checkedBitmap, scaledWidth, scaledHeight, true);
			uncheckedBitmap = Bitmap.createScaledBitmap(uncheckedBitmap, scaledWidth, scaledHeight, true);
		}

		scaledWidth = ScreenUtils.scaleWidthPx(45);
		scaledHeight = ScreenUtils.scaleWidthPx(45);

		checkRect = new Rect(0, 0, scaledWidth, scaledHeight);
		checkRect.offsetTo(thumbWidth - checkRect.width(), thumbHeight - checkRect.height());

		w = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.centerIcon)).getWidth();
		h = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.centerIcon)).getHeight();

		scaledWidth = ScreenUtils.scaleWidthPx(w);
		scaledHeight = ScreenUtils.scaleWidthPx(h);

		centerBitmap = BitmapCache.getInstance().get(getContext().getResources().getResourceName(ResourceIdsPrimary.centerIcon));
		if(scaledWidth != w || scaledHeight != h)
		{
			centerBitmap = Bitmap.createScaledBitmap(centerBitmap, scaledWidth, scaledHeight, true);
		}

		centerRect = new Rect(0, 0, scaledWidth, scaledHeight);		
		centerRect.offsetTo((thumbWidth - centerRect.width()) / 2, (thumbHeight - centerRect.height()) / 2);
	}
	

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		if(thumbBitmap != null)
			canvas.drawBitmap(thumbBitmap, 0, 0, bitmapPaint);
		else
		{
			// dimPaint is recoloured white for the placeholder and then restored, because the dim
			// layer below reuses it.
			dimPaint.setColor(Color.argb(150, 255, 255, 255));
			canvas.drawRect(0, 0, thumbWidth, thumbHeight, dimPaint);
			dimPaint.setColor(Color.argb(150, 0, 0, 0));
		}

		if(!editMode && selectMode)
		{
			if(checked)
				canvas.drawBitmap(checkedBitmap, (checkRect.left + (checkRect.width() - checkedBitmap.getWidth()) / 2), (checkRect.top + (checkRect.height() - checkedBitmap.getHeight()) / 2), bitmapPaint);   	
			else
			{
				canvas.drawBitmap(uncheckedBitmap, (checkRect.left + (checkRect.width() - checkedBitmap.getWidth()) / 2), (checkRect.top + (checkRect.height() - checkedBitmap.getHeight()) / 2), bitmapPaint);   	
			}
		}
		
		// The dim layer is drawn after the check icon, so it covers the icon for items whose
		// stored flag is unset.
		if(!info.selected && selectMode)
			canvas.drawRect(0, 0, thumbWidth, thumbHeight, dimPaint);
		
		if(editMode)
		{
			canvas.drawBitmap(deleteBitmap, (deleteRect.left + ScreenUtils.scaleWidthPx(10)), (deleteRect.top - ScreenUtils.scaleWidthPx(10)), bitmapPaint);
			canvas.drawBitmap(centerBitmap, centerRect.left, centerRect.top, bitmapPaint);
			
		}
		
		canvas.drawRect(labelRect, borderPaint);
		// With bottom 20, margin -5 and descent 3 the baseline is at 12, which keeps descenders
		// inside the box.
		canvas.drawText(label, labelRect.exactCenterX(), labelRect.bottom + margin - textPaint.descent(), textPaint);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{		
		int desiredWidth = thumbWidth;

		int desiredHeight = thumbHeight;

		setMeasuredDimension(desiredWidth, desiredHeight);
	}
}
