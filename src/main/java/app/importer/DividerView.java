/*
 * Draws a solid filled rectangle, typically a thin separator line, whose size and left/top offset
 * are given in pixels when it is built. Each constructor stores the geometry and prepares a fill
 * paint. It also builds layout params of the parent's type, so the margins place the view. onDraw
 * then fills the view's own bounds with that paint.
 */
package app.importer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class DividerView extends View{
	private int left, top, width, height;
	private Paint paint;
	
	public DividerView(Context context, int l, int t, int w, int h, boolean isLinear) {
		super(context);
		
		this.left = l;
		this.top = t;
		this.width = w;
		this.height = h;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		
		// Default light gray for this constructor; the other constructor takes any color instead.
		int gray = Color.rgb(204, 204, 204);
		paint.setColor(gray);
		
		// The params class has to match the parent container, so the caller states whether the
		// view goes into a LinearLayout or a FrameLayout.
		if(!isLinear) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.setMargins(left, top, 0, 0);
			this.setLayoutParams(params);
		}else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(left, top, 0, 0);
			this.setLayoutParams(params);
		}
	}
	
	public DividerView(Context context, int l, int t, int w, int h, int color, boolean isLinear) {
		super(context);
		
		this.left = l;
		this.top = t;
		this.width = w;
		this.height = h;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		
		if(!isLinear) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
			params.setMargins(l, t, 0, 0);
			this.setLayoutParams(params);
		}else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			params.setMargins(l, t, 0, 0);
			this.setLayoutParams(params);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Drawing uses the view's own coordinates, so the stored left and top take effect only
		// through the margins.
		canvas.drawRect(0, 0, width, height, paint);
	}
}
