/*
 * The grid and a progress dialog are only created in onShow, so stopGrid and the back-key handler
 * need the dialog to have been shown first, and a listener must be set before the grid sends
 * events. The progress dialog stays up until the grid reports onLoadFinished. Grid callbacks are
 * forwarded to listener methods with different names, and an empty confirmed selection shows a
 * notice instead of reaching the listener.
 */
package app.sylavik;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.dialog.DialogHelper;
import app.note.NoteDocument;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

import java.util.ArrayList;

/**
 * Full-screen, untitled dialog that hosts a SylaVikView2 and passes its events to the
 * ActionListener.
 */
public class ThumbPickerDialog extends Dialog 
{
	public ThumbPickerDialog(final Context con, NoteDocument doc)
	{
		super(con);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setCancelable(true);

		final FrameLayout layout = new FrameLayout(con);
		// The content is 773 scaled pixels wide and as tall as the grid needs.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(773), FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		setContentView(layout, params);

		// backkey 활성화
		setOnKeyListener(new OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only the key release goes to the grid; when handleBackPressed returns false, the
				// key continues to the dialog's normal handling.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					return grid.handleBackPressed();
				}
				return false;
			}
		});

		setOnShowListener(new OnShowListener()
		{
			public void onShow(DialogInterface dialog)
			{
				progressDialog = new ProgressDialog(con);
				progressDialog.setCancelable(true);
				progressDialog.setMessage(con.getString(ResourceIdsSecondary.progressMessage));
				progressDialog.show();

				grid = new SylaVikView2(con, doc);
				grid.setOnSylaVikActionListener(new SylaVikView2.SylaVikListener()
				{
					public void onPreviewRequested(int itemIndex)
					{
						listener.onItemClick(itemIndex);
					}

					// The mapping is onPreviewRequested to onItemClick, onItemMoved to
					// onCheckToggle and onItemDeleted to onItemLongClick; keep it when changing
					// either interface.
					public void onItemMoved(int itemIndex)
					{
						listener.onCheckToggle(itemIndex);
					}

					public void onItemDeleted(int itemIndex)
					{
						listener.onItemLongClick(itemIndex);
					}

					public void onConfirmed(ArrayList selection, boolean allSelected)
					{
						if(selection.size() > 0)
							listener.onSelectionConfirm(selection, allSelected);
						else
							DialogHelper.showConfirmDialog(con, con.getString(ResourceIdsSecondary.emptySelectionTitle), con.getString(ResourceIdsSecondary.emptySelectionMessage), new DialogInterface.OnClickListener()
							{
								// The click handler is empty, so nothing is forwarded to the
								// listener.
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});
					}

					public void onLoadFinished()
					{
						progressDialog.dismiss();
					}
				});
				// Each show adds a fresh grid to the layout.
				layout.addView(grid);
			}
		});
		
	}

	public void stopGrid()
	{
		grid.deleteCurrentItem();
	}

	private SylaVikView2 grid;

	private ProgressDialog progressDialog;

	private ActionListener listener;

	public void setListener(ActionListener l)
	{
		listener = l;
	}

	public interface ActionListener
	{
		public void onItemClick(final int itemIndex);
		public void onCheckToggle(final int itemIndex);
		public void onItemLongClick(final int itemIndex);
		public void onSelectionConfirm(final ArrayList selection, final boolean allSelected);
	}
}
