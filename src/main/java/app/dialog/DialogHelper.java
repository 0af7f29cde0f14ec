/*
 * Builds dialogs in code instead of from layouts: two custom dialogs drawn on a fixed-size
 * FrameLayout with image-backed buttons, and one standard AlertDialog with a single OK button. The
 * two custom dialogs follow the same recipe. They size every child through
 * ScreenUtils.scaleWidthPx on a 532 by 289 design grid, show the dialog, and then add the text
 * views and buttons to the layout that is already attached. Each button passes a BUTTON_POSITIVE
 * or BUTTON_NEGATIVE code to the caller's listener and then dismisses the dialog, so the listener
 * runs while the dialog is still open.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public abstract class DialogHelper {

  /**
   * The title fills the band from 20 to 73, the message fills 73 to 193, and one centred button
   * sits at 195, all in design units. Every size and margin, heights included, goes through the
   * same ScreenUtils.scaleWidthPx call, so all of them are given on one grid. listener must be
   * non-null because the click handler calls it directly.
   */
  public static void showConfirmDialog(Context context, String title, String msg,
                                       final DialogInterface.OnClickListener listener) {

    final FrameLayout layout = new FrameLayout(context);
    layout.setBackgroundResource(ResourceIdsPrimary.confirmDialogBackground);
    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(532),
        ScreenUtils.scaleWidthPx(289));
    layout.setLayoutParams(containerParams);

    final Dialog dialog = new Dialog(context);
    // ColorDrawable(0) is fully transparent, so the layout's own background image sets the visible
    // shape instead of the default dialog frame.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    // requestWindowFeature has to come before setContentView, because Android throws if features
    // are requested after content is added.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(true);
    dialog.setContentView(layout, containerParams);
    // The dialog is shown before its children are added; views added to the attached layout
    // afterwards still appear on the next layout pass.
    dialog.show();

    //title
    final TextView titleLabel = new TextView(context);
    titleLabel.setText(title);
    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(26));
    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(472),
        ScreenUtils.scaleWidthPx(53));
    // The 30-unit left margin and the 472-unit width leave 30 units on the right, since 30 + 472 +
    // 30 = 532.
    titleParams.setMargins(ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(20), 0, 0);
    titleLabel.setLayoutParams(titleParams);
    titleLabel.setPadding(0, 0, 0, 0);
    titleLabel.setGravity(Gravity.CENTER);
    titleLabel.setSingleLine();
    // The flag is ORed into the existing paint flags so settings such as anti-aliasing are kept
    // while the default typeface is bolded synthetically.
    titleLabel.setPaintFlags(titleLabel.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    layout.addView(titleLabel);

    //message
    final TextView msgLabel = new TextView(context);
    msgLabel.setText(msg);
    msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(21));
    FrameLayout.LayoutParams msgParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(472),
        ScreenUtils.scaleWidthPx(120));
    // The message starts at 73, exactly where the title ends (20 + 53), and runs down to 193.
    msgParams.setMargins(ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(73), 0, 0);
    msgLabel.setPadding(0, 0, 0, 0);
    msgLabel.setGravity(Gravity.CENTER);
    msgLabel.setLayoutParams(msgParams);
    layout.addView(msgLabel);

    Button confirmBtn = new Button(context);
    StateListDrawable confirmBtnBg = new StateListDrawable();
    // The minus sign makes this entry match whenever the view is not pressed, so together with the
    // next entry both states are covered.
    confirmBtnBg.addState(new int[]{-android.R.attr.state_pressed},
        context.getResources().getDrawable(ResourceIdsPrimary.okButton));
    confirmBtnBg.addState(new int[]{android.R.attr.state_pressed},
        context.getResources().getDrawable(ResourceIdsPrimary.okButtonPressed));
    confirmBtn.setBackgroundDrawable(confirmBtnBg);
    FrameLayout.LayoutParams confirmParams =
        new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106),
            ScreenUtils.scaleWidthPx(41), Gravity.CENTER_HORIZONTAL);
    // CENTER_HORIZONTAL centres the 106-wide button, so only a top margin is needed; the button
    // ends at 195 + 41 = 236, inside the 289 height.
    confirmParams.setMargins(0, ScreenUtils.scaleWidthPx(195), 0, 0);
    confirmBtn.setLayoutParams(confirmParams);
    confirmBtn.setPadding(0, 0, 0, 0);
    layout.addView(confirmBtn);
    confirmBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The listener runs before dismiss, so it still receives an open dialog; if the listener
        // throws, dismiss is skipped.
        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
      }
    });
  }

  /**
   * Returns null without showing anything when the activity is already finishing, so callers must
   * handle a null result. context must be an Activity, or the cast throws ClassCastException.
   */
  public static AlertDialog showAlertDialog(Context context, String title, String message) {
    if (((Activity) context).isFinishing()) {
      return null;
    }
    // ContextThemeWrapper applies the Holo light dialog theme whatever the app's own theme is.
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
        android.R.style.Theme_Holo_Light_Dialog));
    builder.setCancelable(true);
    if (title != null) {
      builder.setTitle(title);
    }
    builder.setMessage(message);
    // With a null listener the OK button only dismisses the dialog.
    builder.setPositiveButton("OK", null);
    return builder.show();
  }

  /**
   * Uses the same frame as the confirm dialog but has no title; the message keeps its offset of
   * 73, so the title band stays empty. The Yes and No buttons share row 195. Both listeners must
   * be non-null.
   */
  public static void showChoiceDialog(Context context, String msg,
                                      final DialogInterface.OnClickListener listenerYes,
                                      final DialogInterface.OnClickListener listenerNo) {
    final FrameLayout layout = new FrameLayout(context);
    layout.setBackgroundResource(ResourceIdsPrimary.choiceDialogBackground);
    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
        ScreenUtils.scaleWidthPx(532), ScreenUtils.scaleWidthPx(289));
    layout.setLayoutParams(containerParams);

    final Dialog dialog = new Dialog(context);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(true);
    dialog.setContentView(layout, containerParams);
    dialog.show();

    //message
    final TextView msgLabel = new TextView(context);
    msgLabel.setText(msg);
    msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(21));
    FrameLayout.LayoutParams msgParams = new FrameLayout.LayoutParams(
        ScreenUtils.scaleWidthPx(472), ScreenUtils.scaleWidthPx(120));
    msgParams.setMargins(ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(73), 0, 0);
    msgLabel.setPadding(0, 0, 0, 0);
    msgLabel.setGravity(Gravity.CENTER);
    msgLabel.setLayoutParams(msgParams);
    layout.addView(msgLabel);

    Button yesBtn = new Button(context);
    StateListDrawable yesBtnBg = new StateListDrawable();
    yesBtnBg.addState(new int[]{-android.R.attr.state_pressed},
        context.getResources().getDrawable(ResourceIdsPrimary.okButton));
    yesBtnBg.addState(new int[]{android.R.attr.state_pressed},
        context.getResources().getDrawable(ResourceIdsPrimary.okButtonPressed));
    yesBtn.setBackgroundDrawable(yesBtnBg);
    FrameLayout.LayoutParams yesParams = new FrameLayout.LayoutParams(
        ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41),
        Gravity.TOP | Gravity.LEFT);
    // The Yes button spans x 110 to 216 and the No button mirrors it at 316 to 422, leaving a
    // 100-unit gap (532 − 2·110 − 2·106 = 100).
    yesParams.setMargins(ScreenUtils.scaleWidthPx(110), ScreenUtils.scaleWidthPx(195), 0, 0);
    yesBtn.setLayoutParams(yesParams);
    yesBtn.setPadding(0, 0, 0, 0);
    layout.addView(yesBtn);
    yesBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        listenerYes.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
      }
    });

    Button nonBtn = new Button(context);
    StateListDrawable nonBtnBg = new StateListDrawable();
    nonBtnBg.addState(new int[]{-android.R.attr.state_pressed},
        context.getResources().getDrawable(ResourceIdsPrimary.cancelButton));
    nonBtnBg.addState(new int[]{android.R.attr.state_pressed},
        context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonPressed));
    nonBtn.setBackgroundDrawable(nonBtnBg);
    FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(
        ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41),
        Gravity.TOP | Gravity.RIGHT);
    confirmParams.setMargins(0, ScreenUtils.scaleWidthPx(195), ScreenUtils.scaleWidthPx(110), 0);
    nonBtn.setLayoutParams(confirmParams);
    nonBtn.setPadding(0, 0, 0, 0);
    layout.addView(nonBtn);
    nonBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Reports BUTTON_NEGATIVE, so one listener instance passed for both buttons can still tell
        // them apart.
        listenerNo.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog.dismiss();
      }
    });
  }
}
