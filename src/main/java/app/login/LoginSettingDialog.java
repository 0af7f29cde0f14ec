/*
 * Shows a login settings dialog with the stored user id, stored password and three check toggles,
 * laid out by margins inside one FrameLayout. The constructor reads the "LOGIN_SETTING"
 * preferences, decrypting the password when IS_ENC is set, and builds every view. It then wires
 * the toggles so that auto-login stays tied to both save options. The confirm button writes only
 * the three toggle states back through saveSettings and closes the dialog. The cancel button, or a
 * tap outside, closes it without writing anything.
 */
package app.login;

import app.download.DownloadResult;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

public class LoginSettingDialog extends Dialog {


	/**
	 * Read by the listeners of both save toggles, yet only assigned near the end of the
	 * constructor. Those listeners touch it only when a toggle goes from checked to unchecked,
	 * which cannot happen before it exists.
	 */
	private ToggleButton autoLoginToggle;

	private ToggleButton saveIdToggle;

	private ToggleButton savePwdToggle;

	/**
	 * Package-private and filled with the stored USER_ID; saveSettings never writes its text back.
	 */
	TextView userIdView;

	/**
	 * Filled with the stored password after any decryption, and shown masked.
	 */
	TextView userPwdView;



	/**
	 * Kept so saveSettings can reopen the same preferences file after the constructor returns.
	 */
	private Context context;

	public LoginSettingDialog(Context context) {
		super(context);
		this.context = context;
		// A fully transparent window background, so only the frame's own drawable shows behind the
		// content.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Android rejects window feature requests once content has been set, so this must stay
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Title
		// A tap outside dismisses the dialog the same way cancel does, so nothing is saved.
		setCanceledOnTouchOutside(true);

		FrameLayout vframe= new FrameLayout(context);
		FrameLayout.LayoutParams vframeParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(500), ScreenUtils.scaleWidthPx(470));
		vframe.setBackgroundResource(ResourceIdsPrimary.dialogBackground);
		vframe.setLayoutParams(vframeParams);

		setContentView(vframe, vframeParams);

		SharedPreferences sp = context
				.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		boolean IS_AUTO_LOGIN = sp.getBoolean("AUTO_LOGIN", false);
		boolean IS_SAVE_ID = sp.getBoolean("SAVE_ID", false);
		boolean IS_SAVE_PWD = sp.getBoolean("SAVE_PWD", false);
		String ID = sp.getString("USER_ID", "");
		String PWD = sp.getString("USER_PWD", "");
		// When IS_ENC is false, the USER_PWD string is shown exactly as stored.
		boolean IS_ENC = sp.getBoolean("IS_ENC", false);
		if (IS_ENC) {
			PWD = decryptPassword(PWD);
		}

		TextView t = new TextView(context);
		LayoutParams mLayoutParams=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		mLayoutParams.setMargins(0, ScreenUtils.scaleWidthPx(45), 0, 0);
		t.setLayoutParams(mLayoutParams);
		t.setBackgroundColor(Color.TRANSPARENT);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(30));
		t.setTextColor(Color.BLACK);
		t.setText("Setting");

		TextView userID = new TextView(context);
		LayoutParams userIDP = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		userIDP.setMargins(ScreenUtils.scaleWidthPx(50),
				ScreenUtils.scaleWidthPx(100), 0, 0);
		userID.setLayoutParams(userIDP);
		userID.setBackgroundColor(Color.TRANSPARENT);
		userID.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		userID.setTextColor(Color.BLACK);

		userID.setText(context.getString(ResourceIdsSecondary.userIdLabel));

		userIdView = new TextView(context);
		userIdView.setSingleLine();
		userIdView.setBackgroundResource(ResourceIdsPrimary.inputBackground);
		LayoutParams UIDP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377), ScreenUtils.scaleWidthPx(42));
		UIDP.setMargins(ScreenUtils.scaleWidthPx(60),
				ScreenUtils.scaleWidthPx(135), 0, 0);
		userIdView.setLayoutParams(UIDP);
		userIdView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		userIdView.setTextColor(Color.BLACK);
		userIdView.setText(ID);
		userIdView.setGravity(Gravity.CENTER_VERTICAL);
		// A raw 10 pixel padding, not passed through scaleWidthPx like the other sizes.
		userIdView.setPadding(10, 0, 0, 0);

		saveIdToggle = new ToggleButton(context);
		saveIdToggle.setBackgroundColor(Color.TRANSPARENT);
		// Text, textOn and textOff all get the same label, so the caption never changes; only the
		// check image shows the state.
		saveIdToggle.setText(context.getString(ResourceIdsSecondary.saveIdLabel));
		saveIdToggle.setTextOn(context.getString(ResourceIdsSecondary.saveIdLabel));
		saveIdToggle
				.setTextOff(context.getString(ResourceIdsSecondary.saveIdLabel));
		saveIdToggle.setTextColor(Color.BLACK);
		saveIdToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		LayoutParams button5LP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377), ScreenUtils.scaleWidthPx(41));
		button5LP.setMargins(ScreenUtils.scaleWidthPx(310),
				ScreenUtils.scaleWidthPx(100), 0, 0);
		saveIdToggle.setLayoutParams(button5LP);
		StateListDrawable button5StateDrawable = new StateListDrawable();

		// StateListDrawable takes the first state set that matches. Unchecked is listed first, so
		// checked views skip it and fall through to checkOn.
		button5StateDrawable.addState(
				new int[] { -android.R.attr.state_checked },
				context.getResources().getDrawable(ResourceIdsPrimary.checkOff));

		button5StateDrawable
				.addState(
						new int[] { android.R.attr.state_checked },
						context.getResources()
								.getDrawable(ResourceIdsPrimary.checkOn));
		// setCompoundDrawables draws a drawable at its own bounds, so these bounds must be set or
		// the check image has no size.
		button5StateDrawable.setBounds(
				0,
				0,
				ScreenUtils
						.scaleWidthPx(button5StateDrawable.getIntrinsicWidth()),
				ScreenUtils
						.scaleWidthPx(button5StateDrawable.getIntrinsicHeight()));

		saveIdToggle
				.setCompoundDrawablePadding(ScreenUtils.scaleWidthPx(10));
		saveIdToggle.setCompoundDrawables(button5StateDrawable, null, null,
				null);
		saveIdToggle.setPadding(ScreenUtils.scaleWidthPx(0), 0, 0, 0);
		saveIdToggle.setGravity(Gravity.CENTER_VERTICAL);
		// Unchecking "save id" also unchecks auto-login, so auto-login can never stay on without
		// it.
		saveIdToggle
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (!arg1) {
							autoLoginToggle.setChecked(false);
						}
					}

				});
		// setChecked(false) on a fresh toggle changes nothing, so the listener does not fire. Only
		// true can fire it, and then it does not touch the still-null autoLoginToggle.
		if (IS_SAVE_ID) {
			saveIdToggle.setChecked(true);
		} else {
			saveIdToggle.setChecked(false);
		}

		TextView userPASS = new TextView(context);
		LayoutParams userPASSP = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		userPASSP.setMargins(ScreenUtils.scaleWidthPx(50),
				ScreenUtils.scaleWidthPx(200), 0, 0);
		userPASS.setLayoutParams(userPASSP);
		userPASS.setBackgroundColor(Color.TRANSPARENT);
		userPASS.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		userPASS.setTextColor(Color.BLACK);

		userPASS.setText(context.getString(ResourceIdsSecondary.passwordLabel));

		userPwdView = new TextView(context);
		userPwdView.setSingleLine();
		// The password variation masks the characters shown in this TextView.
		userPwdView
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		userPwdView.setBackgroundResource(ResourceIdsPrimary.inputBackground);
		LayoutParams UPASSP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377), ScreenUtils.scaleWidthPx(42));
		UPASSP.setMargins(ScreenUtils.scaleWidthPx(60),
				ScreenUtils.scaleWidthPx(235), 0, 0);
		userPwdView.setLayoutParams(UPASSP);
		userPwdView.setPadding(10, 0, 0, 0);
		userPwdView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		userPwdView.setTextColor(Color.BLACK);
		userPwdView.setGravity(Gravity.CENTER_VERTICAL);
		userPwdView.setText(PWD);


		savePwdToggle = new ToggleButton(context);
		savePwdToggle.setBackgroundColor(Color.TRANSPARENT);
		savePwdToggle.setText(context.getString(ResourceIdsSecondary.savePasswordLabel));
		savePwdToggle
				.setTextOn(context.getString(ResourceIdsSecondary.savePasswordLabel));
		savePwdToggle.setTextOff(context
                .getString(ResourceIdsSecondary.savePasswordLabel));
		savePwdToggle.setTextColor(Color.BLACK);
		savePwdToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		LayoutParams save6LP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377), ScreenUtils.scaleWidthPx(41));
		save6LP.setMargins(ScreenUtils.scaleWidthPx(310),
				ScreenUtils.scaleWidthPx(200), 0, 0);
		savePwdToggle.setLayoutParams(save6LP);
		StateListDrawable button6StateDrawable = new StateListDrawable();

		button6StateDrawable.addState(
				new int[] { -android.R.attr.state_checked },
				context.getResources().getDrawable(ResourceIdsPrimary.checkOff));

		button6StateDrawable
				.addState(
						new int[] { android.R.attr.state_checked },
						context.getResources()
								.getDrawable(ResourceIdsPrimary.checkOn));
		button6StateDrawable.setBounds(
				0,
				0,
				ScreenUtils
						.scaleWidthPx(button6StateDrawable.getIntrinsicWidth()),
				ScreenUtils
						.scaleWidthPx(button6StateDrawable.getIntrinsicHeight()));

		savePwdToggle.setCompoundDrawablePadding(ScreenUtils.scaleWidthPx(10));
		savePwdToggle
				.setCompoundDrawables(button6StateDrawable, null, null, null);
		savePwdToggle.setPadding(ScreenUtils.scaleWidthPx(0), 0, 0, 0);
		savePwdToggle.setGravity(Gravity.CENTER_VERTICAL);
		// Same rule as for the id toggle: unchecking "save password" turns auto-login off.
		savePwdToggle
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (!arg1) {
							autoLoginToggle.setChecked(false);
						}

					}

				});
		// The same ordering holds here: only a true state can fire the listener before
		// autoLoginToggle exists.
		if (IS_SAVE_PWD) {
			savePwdToggle.setChecked(true);
		} else {
			savePwdToggle.setChecked(false);
		}

		autoLoginToggle = new ToggleButton(context);
		autoLoginToggle.setBackgroundColor(Color.TRANSPARENT);
		autoLoginToggle.setText(context.getString(ResourceIdsSecondary.autoLoginLabel));
		autoLoginToggle
				.setTextOn(context.getString(ResourceIdsSecondary.autoLoginLabel));
		autoLoginToggle.setTextOff(context
                .getString(ResourceIdsSecondary.autoLoginLabel));
		autoLoginToggle.setTextColor(Color.BLACK);
		autoLoginToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleWidthPx(20));
		LayoutParams btn6LP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377), ScreenUtils.scaleWidthPx(41));
		btn6LP.setMargins(ScreenUtils.scaleWidthPx(50),
				ScreenUtils.scaleWidthPx(300), 0, 0);
		autoLoginToggle.setLayoutParams(btn6LP);
		StateListDrawable button6StateDrawable1 = new StateListDrawable();

		button6StateDrawable1.addState(
				new int[] { -android.R.attr.state_checked },
				context.getResources().getDrawable(ResourceIdsPrimary.checkOff));

		button6StateDrawable1
				.addState(
						new int[] { android.R.attr.state_checked },
						context.getResources()
								.getDrawable(ResourceIdsPrimary.checkOn));
		button6StateDrawable1.setBounds(
				0,
				0,
				ScreenUtils
						.scaleWidthPx(button6StateDrawable1.getIntrinsicWidth()),
				ScreenUtils
						.scaleWidthPx(button6StateDrawable1.getIntrinsicHeight()));

		autoLoginToggle.setCompoundDrawablePadding(ScreenUtils.scaleWidthPx(10));
		autoLoginToggle
				.setCompoundDrawables(button6StateDrawable1, null, null, null);
		autoLoginToggle.setPadding(ScreenUtils.scaleWidthPx(0), 0, 0, 0);
		autoLoginToggle.setGravity(Gravity.CENTER_VERTICAL);

		// Checking auto-login forces both save toggles on. This makes auto-login on imply both
		// saves on for as long as the dialog is open.
		autoLoginToggle
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							saveIdToggle.setChecked(true);
							savePwdToggle.setChecked(true);
						}

					}

				});
		// This runs after the listener is attached, so a stored AUTO_LOGIN of true re-checks both
		// save toggles. For example, stored AUTO_LOGIN=true and SAVE_ID=false opens with "save id"
		// checked, and confirm then stores SAVE_ID=true.
		if (IS_AUTO_LOGIN) {
			autoLoginToggle.setChecked(true);
		} else {
			autoLoginToggle.setChecked(false);
		}

		Button button8 = new Button(context);
		LayoutParams button8LP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41));
		button8LP.setMargins(ScreenUtils.scaleWidthPx(120),
				ScreenUtils.scaleWidthPx(370), 0, 0);
		button8.setLayoutParams(button8LP);
		StateListDrawable button8StateDrawable = new StateListDrawable();

		// Not-pressed is listed first and matches whenever the button is up; while pressed it is
		// skipped and the pressed image is used.
		button8StateDrawable.addState(
				new int[] { -android.R.attr.state_pressed }, context
						.getResources().getDrawable(ResourceIdsPrimary.confirmButtonNormal));

		button8StateDrawable.addState(new int[] { android.R.attr.state_pressed },
				context.getResources().getDrawable(ResourceIdsPrimary.confirmButtonPressed));

		button8.setBackground(button8StateDrawable);

		button8.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Saving comes before dismiss so the toggle states are read while the views still
				// hold the user's choices.
				saveSettings();
				dismiss();
			}

		});

		Button button9 = new Button(context);
		LayoutParams button9LP = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41));
		button9LP.setMargins(ScreenUtils.scaleWidthPx(270),
				ScreenUtils.scaleWidthPx(370), 0, 0);
		button9.setLayoutParams(button9LP);
		StateListDrawable button9StateDrawable = new StateListDrawable();

		button9StateDrawable.addState(
				new int[] { -android.R.attr.state_pressed }, context
						.getResources().getDrawable(ResourceIdsPrimary.cancelButtonNormal));

		button9StateDrawable.addState(new int[] { android.R.attr.state_pressed },
				context.getResources().getDrawable(ResourceIdsPrimary.cancelButtonPressed));

		button9.setBackground(button9StateDrawable);

		button9.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel closes without saving, so any toggle changes made in this session are
				// dropped.
				dismiss();
			}

		});

		// Children are drawn in the order they are added, so later views such as the toggles and
		// buttons paint over earlier ones where margins overlap.
		vframe.addView(t);
		vframe.addView(userID);
		vframe.addView(userIdView);
		vframe.addView(userPASS);
		vframe.addView(userPwdView);
		vframe.addView(saveIdToggle);
		vframe.addView(savePwdToggle);
		vframe.addView(autoLoginToggle);
		vframe.addView(button8);
		vframe.addView(button9);

	}


	/**
	 * Writes only AUTO_LOGIN, SAVE_ID and SAVE_PWD from the current toggle states. USER_ID,
	 * USER_PWD and IS_ENC are left as they were.
	 */
	private void saveSettings() {
		SharedPreferences sp = context
				.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("AUTO_LOGIN", autoLoginToggle.isChecked());
		editor.putBoolean("SAVE_ID", saveIdToggle.isChecked());
		editor.putBoolean("SAVE_PWD", savePwdToggle.isChecked());

		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();

	}



	/**
	 * Passes the stored string to DownloadResult.decrypt. If that throws any Exception, the stack
	 * trace is printed and the input is returned unchanged, so the field then shows the stored
	 * string as it is.
	 */
	private String decryptPassword(String p) {
		try {
			return DownloadResult.decrypt(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

}
