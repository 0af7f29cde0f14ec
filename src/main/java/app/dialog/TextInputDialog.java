/*
 * Builds a borderless text-entry dialog entirely in code: a title, a single-line EditText and OK
 * and Cancel buttons, all sized from design pixels through ScreenUtils.scaleWidthPx. The
 * constructor stores its arguments in fields before initViews reads them, and ConfirmClickListener
 * later reads callback, inputText, needsConfirm and context directly to validate and deliver the
 * entry. Cancelling, whether by the Cancel button, the back key or a touch outside, ends in the
 * OnCancelListener, which calls Callback.onCancel. The callback is only assigned through
 * setCallback, so it should be set before the dialog can be cancelled or confirmed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class TextInputDialog extends Dialog {

    /**
     * onConfirm is called by ConfirmClickListener only for non-empty text, and onCancel by the
     * cancel listener set in the constructor.
     */
    public interface Callback {
        void onConfirm(Dialog dialog, String input);
        void onCancel();
    }

    Callback callback;
    private String   title;
    private String   hint;
    /**
     * Starts as the initial text and is replaced with the field's contents on each OK click.
     */
    String   inputText;
    boolean  needsConfirm;
    Context  context;

    public TextInputDialog(Context context, String title, String inputText, String hint, boolean needsConfirm) {
        super(context);
        this.context      = context;
        this.title       = title;
        this.inputText       = inputText;
        this.hint      = hint;
        this.needsConfirm = needsConfirm;
        // A transparent window background lets the root's own background drawable form the visible
        // frame, while the 0.6 dim still darkens the screen behind.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);
        // Must run before initViews, because Android rejects window feature requests after
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        initViews();
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        });
    }

    private void initViews() {
        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundResource(ResourceIdsPrimary.dialogBackground);
        // The root is 532 by 284 design pixels, and every position below is measured from its
        // top-left corner in the same units.
        final FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ScreenUtils.scaleWidthPx(532), ScreenUtils.scaleWidthPx(284));
        root.setLayoutParams(rootParams);
        setContentView(root, rootParams);

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextSize(0, ScreenUtils.scaleWidthPx(26));
        ViewGroup.MarginLayoutParams tvp = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(472), ScreenUtils.scaleWidthPx(53));
        // A 30-pixel left margin plus the 472 width leaves 30 pixels on the right of the 532-wide
        // root, so the centred title sits in the middle.
        tvp.setMargins(ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(20), 0, 0);
        titleText.setLayoutParams(tvp);
        titleText.setPadding(0, 0, 0, 0);
        titleText.setGravity(Gravity.CENTER);          // Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL == Gravity.CENTER
        titleText.setSingleLine();
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        root.addView(titleText);

        final EditText editText = new EditText(context);
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(
                ScreenUtils.scaleWidthPx(420), ScreenUtils.scaleWidthPx(42), Gravity.CENTER_HORIZONTAL);
        editParams.leftMargin = 0;
        editParams.topMargin  = ScreenUtils.scaleWidthPx(111);
        editText.setBackgroundDrawable(context.getResources().getDrawable(ResourceIdsPrimary.inputBackground));
        editText.setLayoutParams(editParams);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the scaled value is used as raw pixels, not as
        // scaled sp.
        editText.setTextSize(0, ScreenUtils.scaleWidthPx(20));
        editText.setTextColor(0xFF333333);
        editText.setSingleLine();
        editText.setHint(hint);
        editText.setPadding(ScreenUtils.scaleWidthPx(10), 0, ScreenUtils.scaleWidthPx(10), 0);
        editText.setText(inputText);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.requestFocus();
        // The request is delayed 100 ms so it runs after the dialog window has been shown and
        // focused; an immediate call may not open the keyboard.
        editText.postDelayed(new Runnable() {
            @Override public void run() {
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 100);
        // Selecting the whole initial text lets the first keystroke replace it; this must follow
        // setText so the range fits the field's contents.
        editText.setSelection(0, inputText.length());
        root.addView(editText);

        Button okBtn = new Button(context);
        StateListDrawable okDrawable = new StateListDrawable();
        // The negated attribute matches the not-pressed state, so this pair of states swaps
        // between the two images as the button is pressed and released.
        okDrawable.addState(new int[]{-android.R.attr.state_pressed},
                context.getResources().getDrawable(ResourceIdsPrimary.okButton));
        okDrawable.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(ResourceIdsPrimary.okButtonPressed));
        okBtn.setBackgroundDrawable(okDrawable);
        FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(
                ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41), Gravity.TOP | Gravity.LEFT);
        // OK spans 130 to 236 and Cancel spans 296 to 402, which leaves a 60-pixel gap between
        // them and 130-pixel margins on both sides of the 532-wide root.
        okParams.leftMargin = ScreenUtils.scaleWidthPx(130);
        okParams.topMargin = ScreenUtils.scaleWidthPx(192);
        okBtn.setLayoutParams(okParams);
        okBtn.setPadding(0, 0, 0, 0);
        root.addView(okBtn);
        okBtn.setOnClickListener(new ConfirmClickListener(this, editText));

        Button cancelBtn = new Button(context);
        StateListDrawable cancelDrawable = new StateListDrawable();
        cancelDrawable.addState(new int[]{-android.R.attr.state_pressed},
                context.getResources().getDrawable(ResourceIdsPrimary.cancelButton));
        cancelDrawable.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonPressed));
        cancelBtn.setBackgroundDrawable(cancelDrawable);
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(
                ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41), Gravity.TOP | Gravity.LEFT);
        cancelParams.leftMargin = ScreenUtils.scaleWidthPx(296);
        cancelParams.topMargin = ScreenUtils.scaleWidthPx(192);
        cancelBtn.setLayoutParams(cancelParams);
        cancelBtn.setPadding(0, 0, 0, 0);
        root.addView(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calling cancel() rather than dismiss() triggers the OnCancelListener, so the
                // Cancel button also reaches Callback.onCancel.
                cancel();
            }
        });
    }

    /**
     * Neither cancelling nor confirming is guarded against a missing callback, so this should be
     * called before the dialog is shown.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
