/*
 * Builds a PIN entry dialog entirely in code: an optional title, optional text, a four-digit
 * numeric password field and image-backed OK and Cancel buttons in a row. The constructor also
 * shows the dialog and forces the soft keyboard open, so the caller must call setListener right
 * after construction. OK passes whatever was typed, which may be empty or shorter than four
 * digits, to onPinEntered. The Cancel button and the Back key both call onCancel. The dialog never
 * dismisses itself; the listener decides when to close it.
 */
package app.bluetooth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

/**
 * Widths and horizontal margins are scaled with ScreenUtils.scaleInt(true, …) and heights and
 * vertical margins with scaleInt(false, …) or scaleFloat(false, …).
 */
public class PinDialog extends Dialog {
    private PinListener listener;
    /**
     * Holds the last text submitted with OK; it stays null until OK is pressed.
     */
    private String pin = null;


    public PinDialog(Context context, String title, String text) {
        super(context);
        LinearLayout v = new LinearLayout(context);
        v.setBackgroundResource(ResourceIdsPrimary.dialogBackground);
        v.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(rlp);
        v.setPadding(0, 0, 0, 0);
        // A transparent window background lets the layout's own dialogBackground resource be the
        // only visible frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Android requires window features to be requested before content is set, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setCancelable(true);
        setContentView(v, rlp);
        // A null title or text adds no view, so the field moves up in the layout.
        if (title != null) {
            TextView t1 = new TextView(context);
            t1.setText(title);
            t1.setGravity(Gravity.CENTER);
            t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleFloat(false, 26.0f));
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.setMargins(0, ScreenUtils.scaleInt(false, 30), 0, 0);
            t1.setLayoutParams(lp1);
            t1.setPadding(0, 0, 0, 0);
            v.addView(t1);
        }
        if (text != null) {
            TextView t2 = new TextView(context);
            t2.setText(text);
            t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleFloat(false, 20.0f));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true, 400), LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(ScreenUtils.scaleInt(true, 40), ScreenUtils.scaleInt(false, 14), ScreenUtils.scaleInt(true, 40), 0);
            t2.setLayoutParams(lp2);
            t2.setPadding(0, 0, 0, 0);
            v.addView(t2);
        }
        final EditText pinInput = new EditText(context);
        pinInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleFloat(false, 20.0f));

        LinearLayout.LayoutParams pinInputParams = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true, 350), LinearLayout.LayoutParams.WRAP_CONTENT);
        pinInputParams.setMargins(ScreenUtils.scaleInt(true, 65), ScreenUtils.scaleInt(false, 15), ScreenUtils.scaleInt(true, 65), 0);
        pinInput.setLayoutParams(pinInputParams);
        // Numeric password input shows digits only and masks them as they are typed.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        InputFilter[] FilterArray = new InputFilter[1];
        // Input is capped at four characters; a shorter entry is still accepted when OK is
        // pressed.
        FilterArray[0] = new InputFilter.LengthFilter(4);
        pinInput.setFilters(FilterArray);

        v.addView(pinInput);

        LinearLayout hl = new LinearLayout(context);
        hl.setOrientation(LinearLayout.HORIZONTAL);
        hl.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, ScreenUtils.scaleInt(false, 20), 0, ScreenUtils.scaleInt(false, 30));
        hl.setLayoutParams(llp);
        v.addView(hl);

        Button okButton = new Button(context);

        StateListDrawable okButtonState = new StateListDrawable();
        // States are matched in the order added; the not-pressed entry uses the normal image and
        // the pressed entry the pressed image.
        okButtonState.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okButtonNormal));
        okButtonState.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okButtonPressed));
        okButton.setBackground(okButtonState);
        okButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41)));
        okButton.setPadding(0, 0, 0, 0);
        hl.addView(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pinInput.getText().toString();
                // listener has no null check here, so pressing OK before setListener would fail.
                listener.onPinEntered(pin);
            }
        });
        Button cancelButton = new Button(context);
        StateListDrawable cancelButtonState = new StateListDrawable();
        cancelButtonState.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonNormal));
        cancelButtonState.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonPressed));
        cancelButton.setBackground(cancelButtonState);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41));
        // The 70-unit left margin separates Cancel from OK within the centred row.
        clp.setMargins(ScreenUtils.scaleInt(true, 70), 0, 0, 0);
        cancelButton.setLayoutParams(clp);
        cancelButton.setPadding(0, 0, 0, 0);
        hl.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button and the Back-key cancel listener both call onCancel, giving
                // one path for abandoning entry.
                listener.onCancel();
            }
        });
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the screen behind the dialog to 60 percent.
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        // Showing from the constructor means the dialog is on screen before setListener runs.
        this.show();
        // Set after show so the keyboard opens with the dialog already visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public interface PinListener {
        public void onPinEntered(String pin);

        public void onCancel();
    }

    /**
     * Must be called right after construction; OK, Cancel and Back all call this listener.
     */
    public void setListener(PinListener listener) {
        this.listener = listener;
    }
}
