/*
 * Grid view that, after every layout pass, reports its visible on-screen rectangle to the listener
 * set with setOnUiChangedListener.
 */
package app.sylavik;

import android.content.Context;
import android.graphics.Rect;
import android.widget.GridView;

public class SylaVikView extends GridView
{
	public SylaVikView(final Context con)
	{
		super(con);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// One Rect is reused and passed each time, so a listener that keeps it sees it change.
		getGlobalVisibleRect(r1);
		{
			uiListener.onVisibleRectChanged(r1);
		}
	}

	private Rect r1 = new Rect();

	private UiChangeListener uiListener;

	public void setOnUiChangedListener(UiChangeListener l)
	{
		uiListener = l;
	}

	public interface UiChangeListener
	{
		public void onVisibleRectChanged(Rect rect);
	}
}
