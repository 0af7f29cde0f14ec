/*
 * Builds an untitled, fullscreen-flagged dialog where the user picks a recording sample rate, bit
 * depth and channel count from three rows of radio buttons, preselected from the constructor
 * values. buildLayout creates every view once on a ConfigChangeLayout and places each at margins
 * computed from ScreenUtils-scaled design numbers. When that layout reports a configuration
 * change, updateLayout recomputes the same numbers and reapplies them without recreating views or
 * changing selections. OK maps each group's checked child index back to a value, stores it and
 * passes all three to Listener.onConfirm. Cancel calls onCancel, and both then dismiss.
 * setListener must be called before either button is pressed.
 */
package app.dialog;

import app.note.RecordSettings;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RecordSettingsDialog extends Dialog
{

	private Context context;
	/**
	 * This root view's configuration-change callback is what drives updateLayout.
	 */
	private ConfigChangeLayout layout;
	/**
	 * The view fields are kept so that updateLayout can resize the views that buildLayout created.
	 */
	private TextView titleView;
	private TextView sampleRateLabel;
	private RadioGroup sampleRateGroup;
	private TextView bitsLabel;
	private RadioGroup bitsGroup;
	private TextView channelLabel;
	private RadioGroup channelGroup;
	private Button okButton;
	private Button cancelButton;
	
	private Listener listener;

	/**
	 * These start as the caller's values for preselection and are overwritten by the OK handler. A
	 * group with no checked button leaves its field unchanged.
	 */
	private int sampleRate;
	private short channels;
	private short bitsPerSample;
	
	/**
	 * bitsPerSample must be 8 or 16 and channels 1 or 2, because buildLayout turns them directly
	 * into child indexes. A sampleRate absent from RecordSettings.sampleRates simply leaves that
	 * group unchecked.
	 */
	public RecordSettingsDialog(Context context, int sampleRate, short channels, short bitsPerSample)
	{
		super(context);
		
		this.context = context;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
		
		buildLayout();
	}

	/**
	 * Creates all views once, top to bottom. The measures here are repeated in updateLayout, so
	 * the two must change together. In this code the boolean passed to scaleInt is true for
	 * horizontal sizes and margins and false for vertical ones.
	 */
	private void buildLayout()
	{	
		// RadioGroup width //
		int f20 = ScreenUtils.scaleInt(true, 450);
		
		// Label & RadioGroup measures //
		int t1 = ScreenUtils.scaleInt(false, 100);
		// t1 is the top of the first label, t2 is the step between rows and hh is the drop from a
		// label to its group. In design units the rows fall at 100/150, 230/280 and 360/410, and
		// the buttons at 100 + 260 + 150 = 510, ending at 551 inside the 600-high background.
		int t2 = ScreenUtils.scaleInt(false, 130);
		int hh = ScreenUtils.scaleInt(false, 50);
		
		// initial window creation //
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Touching outside closes the dialog, and neither onConfirm nor onCancel fires in that
		// case.
		this.setCanceledOnTouchOutside(true);
		
		// This must precede setContentView below, which would otherwise make requestWindowFeature
		// fail.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// background create //
		layout = new ConfigChangeLayout(context);
		layout.setBackgroundResource(ResourceIdsPrimary.recordSettingsBackground);	
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 550), ScreenUtils.scaleInt(false, 600));
	
		layout.setLayoutParams(layoutParams);
		// The whole sizing pass re-runs each time the root view receives a configuration change,
		// so margins follow the new screen measures.
		layout.setOnConfigurationChangedListener(new ConfigChangeLayout.OnConfigurationChangedListener()
		{
			@Override
			public void onConfigurationChanged(Configuration newConfig)
			{
				updateLayout();
			}
		});
		setContentView(layout, layoutParams);
		
		// Title create //
		titleView = new TextView(context);
		ViewGroup.MarginLayoutParams titleParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 550), ScreenUtils.scaleInt(false, 80));
		titleParams.setMargins(0, ScreenUtils.scaleInt(false, 20), 0, 0);
		titleView.setLayoutParams(titleParams);
		
		titleView.setText("Record settings");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 28));
		titleView.setTextColor(0xFF000000);
		titleView.setGravity(Gravity.CENTER);
		
		layout.addView(titleView);
		
		// sample rate label create //
		sampleRateLabel = new TextView(context);
		ViewGroup.MarginLayoutParams sampleRateLabelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 300), ScreenUtils.scaleInt(false, 50));
		sampleRateLabelParams.setMargins(ScreenUtils.scaleInt(true, 50), t1, 0, 0);
		sampleRateLabel.setLayoutParams(sampleRateLabelParams);
		
		sampleRateLabel.setText("\u25a0 Sample rate :");
		sampleRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 23));
		sampleRateLabel.setTextColor(0xFF000000);
		sampleRateLabel.setGravity(Gravity.CENTER_VERTICAL);
		
		layout.addView(sampleRateLabel);
		
		// sample rate radio group create //
		sampleRateGroup = new RadioGroup(context);
		ViewGroup.MarginLayoutParams sampleRateGroupParams = new FrameLayout.LayoutParams(f20, ScreenUtils.scaleInt(false, 50));
		sampleRateGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), t1 + hh, 0, 0);
		sampleRateGroup.setLayoutParams(sampleRateGroupParams);
		sampleRateGroup.setOrientation(RadioGroup.HORIZONTAL);
		
		// There is one button per entry of RecordSettings.sampleRates, in the same order, so a
		// child's index is also the index of its rate.
		for (int i = 0; i < RecordSettings.sampleRates.length; i++)
		{
			RadioButton radioButton = new RadioButton(context);
			StateListDrawable buttonDrawable = new StateListDrawable();
			
			buttonDrawable.addState(new int[]{-android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.radioUnchecked));
			buttonDrawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.radioChecked));
			// setCompoundDrawables draws with the drawable's own bounds, so those bounds are set
			// here from the intrinsic size scaled to the screen.
			buttonDrawable.setBounds(0, 0, ScreenUtils.scaleWidthPx(buttonDrawable.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(buttonDrawable.getIntrinsicHeight()));
			radioButton.setBackgroundColor(0x00000000);
			// An empty PaintDrawable replaces the platform radio circle. The state list used as
			// the left compound drawable shows the checked state instead.
			radioButton.setButtonDrawable(new PaintDrawable(0));
			radioButton.setCompoundDrawablePadding(10);
			radioButton.setCompoundDrawables(buttonDrawable, null, null, null);
			radioButton.setPadding(0, 0, 0, 0);
			radioButton.setGravity(Gravity.CENTER_VERTICAL);
			
			radioButton.setText(String.valueOf(RecordSettings.sampleRates[i]));
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
			
			// The group width is split evenly. For example, with 450 units and 5 rates each button
			// is 90 wide.
			radioButton.setMinWidth(f20 / RecordSettings.sampleRates.length);
			radioButton.setMaxWidth(f20 / RecordSettings.sampleRates.length);
			radioButton.setTextColor(0xFF000000);
			sampleRateGroup.addView(radioButton);
		}
		
		// The first button whose rate equals sampleRate is checked. With no match none is checked,
		// and the OK handler then keeps the rate that was passed in. The ids used here are the
		// ones RadioGroup gives to children that had none when added.
		for (int i = 0; i < RecordSettings.sampleRates.length; i++)
		{
			if (RecordSettings.sampleRates[i] == sampleRate)
			{
				sampleRateGroup.check(sampleRateGroup.getChildAt(i).getId());
				break;
			}
		}
		layout.addView(sampleRateGroup);
		
		// bits/sample label create //
		bitsLabel = new TextView(context);
		ViewGroup.MarginLayoutParams bitsLabelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 300), ScreenUtils.scaleInt(false, 50));
		bitsLabelParams.setMargins(ScreenUtils.scaleInt(true, 50), t1 + t2, 0, 0);
		bitsLabel.setLayoutParams(bitsLabelParams);
		
		bitsLabel.setText("\u25a0 Bits per sample :");
		bitsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 23));
		bitsLabel.setTextColor(0xFF000000);
		bitsLabel.setGravity(Gravity.CENTER_VERTICAL);
		
		layout.addView(bitsLabel);
		
		// bits/sample radio group create //
		bitsGroup = new RadioGroup(context);
		ViewGroup.MarginLayoutParams bitsGroupParams = new FrameLayout.LayoutParams(f20, ScreenUtils.scaleInt(false, 50));
		bitsGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), t1 + t2 + hh, 0, 0);
		bitsGroup.setLayoutParams(bitsGroupParams);
		bitsGroup.setOrientation(RadioGroup.HORIZONTAL);
		
		for (int i = 0; i < 2; i++)
		{
			RadioButton radioButton = new RadioButton(context);			
			StateListDrawable buttonDrawable = new StateListDrawable();
			
			buttonDrawable.addState(new int[]{-android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.radioUnchecked));
			buttonDrawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.radioChecked));
			buttonDrawable.setBounds(0, 0, ScreenUtils.scaleWidthPx(buttonDrawable.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(buttonDrawable.getIntrinsicHeight()));
			radioButton.setBackgroundColor(0x00000000);
			radioButton.setButtonDrawable(new PaintDrawable(0));
			radioButton.setCompoundDrawablePadding(10);
			radioButton.setCompoundDrawables(buttonDrawable, null, null, null);
			radioButton.setPadding(0, 0, 0, 0);
			radioButton.setGravity(Gravity.CENTER_VERTICAL);
			
			// Child 0 reads 8 bits and child 1 reads 16 bits, so index and depth convert as (i +
			// 1) * 8.
			radioButton.setText((i + 1) * 8 + " bits");
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
			
			// With two buttons, each is at least a third and at most half of the group width, for
			// example 150 to 225 of 450 units.
			radioButton.setMinWidth(f20 / 3);
			radioButton.setMaxWidth(f20 / 2);
			radioButton.setTextColor(0xFF000000);
			bitsGroup.addView(radioButton);
		}
		
		// This inverts the label formula: 16 / 8 - 1 = 1 checks the 16-bit button. Only 8 and 16
		// map to an existing child.
		bitsGroup.check(bitsGroup.getChildAt((bitsPerSample / 8) - 1).getId());
		
		layout.addView(bitsGroup);
		
		// channel label create //
		channelLabel = new TextView(context);
		ViewGroup.MarginLayoutParams channelLabelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 300), ScreenUtils.scaleInt(false, 50));
		channelLabelParams.setMargins(ScreenUtils.scaleInt(true, 50), t1 + t2 * 2, 0, 0);
		channelLabel.setLayoutParams(channelLabelParams);
		
		channelLabel.setText("\u25a0 Channel :");
		channelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 23));
		channelLabel.setTextColor(0xFF000000);
		channelLabel.setGravity(Gravity.CENTER_VERTICAL);
	
		layout.addView(channelLabel);
	
		// channel radio group create //
		channelGroup = new RadioGroup(context);
		ViewGroup.MarginLayoutParams channelGroupParams = new FrameLayout.LayoutParams(f20, ScreenUtils.scaleInt(false, 50));
		channelGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), t1 + t2 * 2 + hh, 0, 0);
		channelGroup.setLayoutParams(channelGroupParams);
		channelGroup.setOrientation(RadioGroup.HORIZONTAL);
		
		// Index 0 is mono and index 1 is stereo, so a channel count is the index plus one, and
		// channels 1 or 2 selects the matching button below.
		String channelTexts[] = {"Mono", "Stereo"};
		for (int i = 0; i < 2; i++)
		{
			RadioButton radioButton = new RadioButton(context);
			StateListDrawable buttonDrawable = new StateListDrawable();
			
			buttonDrawable.addState(new int[]{-android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.radioUnchecked));
			buttonDrawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.radioChecked));
			buttonDrawable.setBounds(0, 0, ScreenUtils.scaleWidthPx(buttonDrawable.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(buttonDrawable.getIntrinsicHeight()));
			radioButton.setBackgroundColor(0x00000000);
			radioButton.setButtonDrawable(new PaintDrawable(0));
			radioButton.setCompoundDrawablePadding(10);
			radioButton.setCompoundDrawables(buttonDrawable, null, null, null);
			radioButton.setPadding(0, 0, 0, 0);
			radioButton.setGravity(Gravity.CENTER_VERTICAL);
			
			radioButton.setText(channelTexts[i]);
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
			
			radioButton.setMinWidth(f20 / 3);
			radioButton.setMaxWidth(f20 / 2);
			radioButton.setTextColor(0xFF000000);
			channelGroup.addView(radioButton);
		}
		
		channelGroup.check(channelGroup.getChildAt(channels - 1).getId());
		
		layout.addView(channelGroup);
		
		// Ok button create //
		okButton = new Button(context);
		
		StateListDrawable okDrawable = new StateListDrawable();
		okDrawable.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okButtonNormal));
		okDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okButtonPressed));
		okButton.setBackgroundDrawable(okDrawable);
		
		FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106),
				ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
		okParams.leftMargin = ScreenUtils.scaleInt(true, 129);
		// The buttons sit at hh * 3 below the channel label, which is one row height under the
		// bottom of the channel group.
		okParams.topMargin = t1 + t2 * 2 + hh * 3;
		okButton.setLayoutParams(okParams);
		okButton.setPadding(0, 0, 0, 0);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each group is scanned by child index for the checked id, and the index found is
				// turned back into a value with the same mapping used for the labels.
				// getCheckedRadioButtonId returns -1 when nothing is checked; that matches no
				// child and keeps the field's current value.
				int checkedRadioId = sampleRateGroup.getCheckedRadioButtonId();
				int count = sampleRateGroup.getChildCount();
				for (int i = 0; i < count; i++)
				{
					if (checkedRadioId == sampleRateGroup.getChildAt(i).getId())
					{
						sampleRate = RecordSettings.sampleRates[i];
						break;
					}
				}
				checkedRadioId = bitsGroup.getCheckedRadioButtonId();
				count = bitsGroup.getChildCount();
				for (int i = 0; i < count; i++)
				{
					if (checkedRadioId == bitsGroup.getChildAt(i).getId())
					{
						// Index 0 becomes 8 and index 1 becomes 16.
						bitsPerSample = (short)((i + 1) * 8);
						break;
					}
				}
				
				checkedRadioId = channelGroup.getCheckedRadioButtonId();
				count = channelGroup.getChildCount();
				for (int i = 0; i < count; i++)
				{
					if (checkedRadioId == channelGroup.getChildAt(i).getId())
					{
						channels = (short)(i + 1);
						break;
					}
				}
				
				// The listener must already be set; it is called before dismiss, while the dialog
				// is still showing.
				listener.onConfirm(sampleRate, channels, bitsPerSample);
				
				dismiss();
			}
		});
		layout.addView(okButton);
		
		// Cancel button create //
		cancelButton = new Button(context);
		StateListDrawable cancelDrawable = new StateListDrawable();
		cancelDrawable.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonNormal));
		cancelDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonPressed));
		cancelButton.setBackgroundDrawable(cancelDrawable);
		FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41),
				Gravity.LEFT | Gravity.TOP);
		// Cancel sits 315 units from the left, 80 units past the end of OK (129 + 106 = 235).
		cancelParams.leftMargin = ScreenUtils.scaleInt(true, 315);
		cancelParams.topMargin = t1 + t2 * 2 + hh * 3;
		cancelButton.setLayoutParams(cancelParams);
		cancelButton.setPadding(0, 0, 0, 0);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only this button reports onCancel; back-key and outside-touch dismissals do not.
				listener.onCancel();
				dismiss();
			}
		});
		layout.addView(cancelButton);
		
	}

	/**
	 * Reapplies the layout params, text sizes and per-button widths of every view from
	 * buildLayout, using freshly computed ScreenUtils values. It creates no views and leaves text,
	 * checks and listeners alone, so current selections survive. It assumes buildLayout has run
	 * and each group still holds its original children, because it casts and indexes them
	 * directly.
	 */
	private void updateLayout()
	{
		
		// RadioGroup width //
		int f20 = ScreenUtils.scaleInt(true, 450);
		
		// Label & RadioGroup measures //
		int t1 = ScreenUtils.scaleInt(false, 100);
		int t2 = ScreenUtils.scaleInt(false, 130);
		int hh = ScreenUtils.scaleInt(false, 50);
		
		// New LayoutParams objects are built rather than editing the old ones, and setLayoutParams
		// on each view requests a fresh layout pass.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 550),
				ScreenUtils.scaleInt(false, 600));
		
		layout.setLayoutParams(layoutParams);
		
		ViewGroup.MarginLayoutParams titleParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 550), ScreenUtils.scaleInt(false, 80));
		titleParams.setMargins(0, ScreenUtils.scaleInt(false, 20), 0, 0);
		titleView.setLayoutParams(titleParams);
		
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 28));
		
		ViewGroup.MarginLayoutParams sampleRateLabelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 300), ScreenUtils.scaleInt(false, 50));
		sampleRateLabelParams.setMargins(ScreenUtils.scaleInt(true, 50), t1, 0, 0);
		sampleRateLabel.setLayoutParams(sampleRateLabelParams);
		
		sampleRateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 23));
			
		ViewGroup.MarginLayoutParams sampleRateGroupParams = new FrameLayout.LayoutParams(f20, ScreenUtils.scaleInt(false, 50));
		sampleRateGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), t1 + hh, 0, 0);
		sampleRateGroup.setLayoutParams(sampleRateGroupParams);		
		
		// These are the same width splits as in buildLayout, recomputed from the new f20.
		for (int i = 0; i < RecordSettings.sampleRates.length; i++)
		{	
			((RadioButton)sampleRateGroup.getChildAt(i)).setMinWidth(f20 / RecordSettings.sampleRates.length);
			((RadioButton)sampleRateGroup.getChildAt(i)).setMaxWidth(f20 / RecordSettings.sampleRates.length);
		}
		
		ViewGroup.MarginLayoutParams bitsLabelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 300), ScreenUtils.scaleInt(false, 50));
		bitsLabelParams.setMargins(ScreenUtils.scaleInt(true, 50), t1 + t2, 0, 0);
		bitsLabel.setLayoutParams(bitsLabelParams);
		
		bitsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 23));
	
		ViewGroup.MarginLayoutParams bitsGroupParams = new FrameLayout.LayoutParams(f20, ScreenUtils.scaleInt(false, 50));
		bitsGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), t1 + t2 + hh, 0, 0);
		bitsGroup.setLayoutParams(bitsGroupParams);
		
		for (int i = 0; i < 2; i++)
		{
			((RadioButton)bitsGroup.getChildAt(i)).setMinWidth(f20 / 3);
			((RadioButton)bitsGroup.getChildAt(i)).setMaxWidth(f20 / 2);
		}
		
		ViewGroup.MarginLayoutParams channelLabelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 300), ScreenUtils.scaleInt(false, 50));
		channelLabelParams.setMargins(ScreenUtils.scaleInt(true, 50), t1 + t2 * 2, 0, 0);
		channelLabel.setLayoutParams(channelLabelParams);
	
		channelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 23));
		
		ViewGroup.MarginLayoutParams channelGroupParams = new FrameLayout.LayoutParams(f20, ScreenUtils.scaleInt(false, 50));
		channelGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), t1 + t2 * 2 + hh, 0, 0);
		channelGroup.setLayoutParams(channelGroupParams);
		
		for (int i = 0; i < 2; i++)
		{
			((RadioButton)channelGroup.getChildAt(i)).setMinWidth(f20 / 3);
			((RadioButton)channelGroup.getChildAt(i)).setMaxWidth(f20 / 2);
		}
		
		// The buttons keep their padding, state drawables and click handlers from buildLayout, so
		// only their size and position are replaced here.
		FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106),
				ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
		okParams.leftMargin = ScreenUtils.scaleInt(true, 129);
		okParams.topMargin = t1 + t2 * 2 + hh * 3;
		okButton.setLayoutParams(okParams);
		
		FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41),
				Gravity.LEFT | Gravity.TOP);
		cancelParams.leftMargin = ScreenUtils.scaleInt(true, 315);
		cancelParams.topMargin = t1 + t2 * 2 + hh * 3;
		cancelButton.setLayoutParams(cancelParams);	
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * onConfirm receives the values read from the checked buttons, in the order sampleRate,
	 * channels, bitsPerSample.
	 */
	public interface Listener
	{
		public void onCancel();
		public void onConfirm(int sampleRate, short channels, short bitsPerSample);
	}
	
}
