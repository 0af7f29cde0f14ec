/*
 * Shows an untitled dialog where the user edits a name, prefilled with the one passed in, and
 * reports it through NameListener. The constructor sets up the window, then buildLayout places an
 * EditText and two buttons at fixed, scaled margins on a FrameLayout. OK sends the text, or
 * "noname" when the field is empty, to the listener and dismisses. Cancel only dismisses.
 * setListener must be called before OK is pressed, because the click handler uses the listener
 * without a check.
 */
package app.dialog;

import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

public class FileNameDialog extends Dialog
{
	
	private Context context;
	private String name;
	
	private NameListener listener;

	public FileNameDialog(Context context, String name)
	{
		super(context);		
		this.context = context;
		this.name = name;
		
		// The transparent window background lets the FrameLayout's own background image set the
		// visible shape, while the 0.6 dim darkens what lies behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lpr = getWindow().getAttributes();
		lpr.dimAmount = 0.6f;
		getWindow().setAttributes(lpr);
		
		// This must run before buildLayout, because requestWindowFeature is rejected once
		// setContentView has been called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		
		buildLayout();
	}

	private void buildLayout() 
	{		
		FrameLayout parentView = new FrameLayout(context);
		parentView.setBackgroundResource(ResourceIdsPrimary.fileNameBackground);
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(532),
				ScreenUtils.scaleWidthPx(284));
		parentView.setLayoutParams(listParams);
		this.setContentView(parentView, listParams);
		
		final EditText editText = new EditText(context);
		FrameLayout.LayoutParams etParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(420),
				ScreenUtils.scaleWidthPx(42), Gravity.CENTER_HORIZONTAL);
		etParams.leftMargin = 0;
		etParams.topMargin = ScreenUtils.scaleWidthPx(111);
		editText.setBackgroundDrawable(context.getResources().getDrawable(ResourceIdsPrimary.editTextBackground));
		editText.setLayoutParams(etParams);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
		editText.setTextColor(0xFF333333);
		editText.setSingleLine();
		editText.setHint(context.getString(ResourceIdsSecondary.fileNameHint));
		editText.setPadding(ScreenUtils.scaleWidthPx(10), 0, ScreenUtils.scaleWidthPx(10), 0);
		editText.setText(name);
		editText.setGravity(Gravity.CENTER_VERTICAL);

		editText.requestFocus();
		// The keyboard request is posted 100 ms later rather than made here, while the dialog is
		// still being built and not yet shown.
		editText.postDelayed(new Runnable()
		{
			public void run()
			{
				InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(editText, 0);
			}
		}, 100);
		// Selecting the whole preset name makes the first keystroke replace it. name must be
		// non-null because its length is read here.
		editText.setSelection(0, name.length());
		
		parentView.addView(editText);
	
		final Button okButton = new Button(context);
		StateListDrawable okDrawable = new StateListDrawable();
		// The not-pressed state is added first with a negated attribute. A StateListDrawable uses
		// the first entry whose states match, so the pressed image shows only during a press.
		okDrawable.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okButtonNormal));
		okDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okButtonPressed));
		okButton.setBackgroundDrawable(okDrawable);
		FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106),
				ScreenUtils.scaleWidthPx(41), Gravity.LEFT | Gravity.TOP);
		// OK at 130 and Cancel at 296 are both 106 wide and share the top margin 192, which leaves
		// a 60-unit gap between them (130 + 106 = 236).
		okParams.leftMargin = ScreenUtils.scaleWidthPx(130);
		okParams.topMargin = ScreenUtils.scaleWidthPx(192);
		okButton.setLayoutParams(okParams);
		okButton.setPadding(0, 0, 0, 0);
		parentView.addView(okButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{	
				String checkName = null;
				// Only a truly empty field becomes "noname". Whitespace-only text has a nonzero
				// byte length and is passed as typed.
				if (editText.getText().toString().getBytes().length != 0)
				{
					checkName = editText.getText().toString();
				}
				else
					checkName = "noname";
				
				// The callback runs before dismiss, so the dialog is still showing while the
				// listener handles the name.
				listener.onNameEntered(checkName);
				FileNameDialog.this.dismiss();
			}
		});
		
		final Button cancelButton = new Button(context);
		StateListDrawable cancelDrawable = new StateListDrawable();
		cancelDrawable.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonNormal));
		cancelDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonPressed));
		cancelButton.setBackgroundDrawable(cancelDrawable);
		FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106),
				ScreenUtils.scaleWidthPx(41), Gravity.LEFT | Gravity.TOP);
		cancelParams.leftMargin = ScreenUtils.scaleWidthPx(296);
		cancelParams.topMargin = ScreenUtils.scaleWidthPx(192);
		cancelButton.setLayoutParams(cancelParams);
		cancelButton.setPadding(0, 0, 0, 0);
		parentView.addView(cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel closes without calling the listener, as does the back key allowed by
				// setCancelable(true).
				FileNameDialog.this.dismiss();
			}
		});
	}
	
	public void setListener(NameListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * The name it receives is never empty, because an empty field is replaced by "noname".
	 */
	public interface NameListener
	{
		public void onNameEntered(String name);
	}
}
