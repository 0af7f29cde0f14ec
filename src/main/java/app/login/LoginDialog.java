/*
 * Shows a full-screen login dialog with ID and password fields, an auto-login toggle and OK,
 * cancel and register buttons, and checks the entered credentials against a login server. The
 * context-only constructor restores the fields from the LOGIN_SETTING preferences, while the
 * id/password constructor fills them directly and saves nothing. Pressing OK, or calling show()
 * when auto-login applies, runs attemptLogin, which checks the input, shows a wait dialog and
 * starts requestLogin on a worker thread. The worker reports success through the LoginListener and
 * failures through the handler, which shows an alert. setListener must be called before any of
 * these paths run.
 */
package app.login;

import app.download.DownloadResult;

import app.dialog.WaitDialog;

import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;

import app.util.ScreenUtils;
import app.util.ServerAddress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class LoginDialog extends Dialog {
	/**
	 * Action passed to the listener; OK carries the logged-in id, while CANCEL and REGISTER carry
	 * null.
	 */
	public enum LoginAction { OK, CANCEL, REGISTER }
	public interface LoginListener {
		public void onAction(LoginAction action, String argument);
	}
	
	/**
	 * Shown by attemptLogin and dismissed by the worker thread when requestLogin finishes, whether
	 * it succeeded or failed.
	 */
	private WaitDialog loadingDialog;
	
	private Context context;
	private LoginListener listener;
	
	private EditText idInput;
	private EditText passwordInput;
	private ToggleButton autoLoginToggle;
	
	/**
	 * True only for the context-only constructor; it decides both whether requestLogin writes
	 * preferences after a success and whether show() waits for the auto-login setting.
	 */
	private boolean saveCredentials = true;
	/**
	 * Loaded from AUTO_LOGIN in the context-only constructor and read only by show().
	 */
	private boolean autoLogin = false;
	private boolean saveId = false;
	private boolean savePassword = false;
	
	/**
	 * Message codes posted by the worker; they match server results 0, 2, 3 and 4, and 1000 also
	 * covers HTTP errors and exceptions.
	 */
	private final int MSG_RESULT_0 = 1000;
	private final int MSG_RESULT_2 = 1002;
	private final int MSG_RESULT_3 = 1003;
	private final int MSG_RESULT_4 = 1004;
	
	/**
	 * Created on the thread that builds the dialog, so messages posted from the worker thread are
	 * handled on that thread, where the alert can be shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stays -999 for an unknown what, so the message > 0 check below skips it and no alert
			// appears.
			int message = -999;
			switch (msg.what) {
			case MSG_RESULT_0:
				message = ResourceIdsSecondary.md_msg_6;
				break;
			case MSG_RESULT_2:
				message = ResourceIdsSecondary.md_msg_8;
				break;
			case MSG_RESULT_3:
				message = ResourceIdsSecondary.md_msg_7;
				break;
			case MSG_RESULT_4:
				message = ResourceIdsSecondary.md_msg_9;
				break;
			}
			if (message > 0)
				new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
					.setTitle(ResourceIdsSecondary.common_7)
					.setMessage(message)
					.setPositiveButton(ResourceIdsSecondary.common_17, null)
					.show();
		};
	};
	
	/**
	 * Logs in with the given credentials: the fields are filled here, show() starts the login at
	 * once, and nothing is written to preferences.
	 */
	public LoginDialog(Context context, String id, String password) {
		super(context);
		saveCredentials = false;
		this.context = context;
		
		// buildLayout creates idInput and passwordInput, so it must run before the setText calls
		// below or they would hit null fields.
		buildLayout();
		
		idInput.setText(id);
		passwordInput.setText(password);
	}

	public LoginDialog(final Context context) {
		super(context);
		saveCredentials = true;
		this.context = context;
		
		buildLayout();
		
		// Restores the state that requestLogin writes after the last successful login.
		SharedPreferences pref = context.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		autoLogin = pref.getBoolean("AUTO_LOGIN", false);
		saveId = pref.getBoolean("SAVE_ID", false);
		savePassword = pref.getBoolean("SAVE_PWD", false);
		
		String id = pref.getString("USER_ID", "");
		String pass = pref.getString("USER_PWD", "");
		
		// IS_ENC records whether USER_PWD went through encryptPassword; a value stored with IS_ENC
		// false is used as it is.
		boolean isEnc = pref.getBoolean("IS_ENC", false);
		if (isEnc) {
			pass = decryptPassword(pass);
		}
		
		// USER_ID is saved on every successful login, but it is shown only when SAVE_ID is set,
		// which requestLogin does only when the auto-login toggle is checked.
		if (saveId) {
			idInput.setText(id);
		}
		
		if (savePassword) {
			passwordInput.setText(pass);
		}
	}
	
	/**
	 * Runs on its own thread; every path ends by dismissing loadingDialog, because each failure is
	 * caught and turned into a handler message.
	 */
	private void requestLogin(final String id, final String password) {
		new Thread() {
			@Override
			public void run() {
				// The encrypted form is only stored, while the request below carries the entered
				// password URL-encoded. If encryption throws, encryptPassword returns its input,
				// so isEnc becomes false and the password is stored as entered.
				String encPassword = encryptPassword(password);
				boolean isEnc = !encPassword.equals(password);
				
				try {
					URL contractURL = new URL(ServerAddress.of("https://login-server.example/edu_login_v2.asp?id=")
							+ URLEncoder.encode(id, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8"));
					HttpURLConnection conn = (HttpURLConnection)contractURL.openConnection();
					
					if (conn != null) {
						try {
							conn.setConnectTimeout(10000);
							conn.setUseCaches(false);
							
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								BufferedReader input = new BufferedReader(
										new InputStreamReader(conn.getInputStream()));
								
								String data, result = "";
								
								// Lines are joined without separators, so a body of "1" followed
								// by a newline still compares equal to "1".
								while ((data = input.readLine()) != null) {
									result += data;
								}
								
								input.close();
								
								// "1" means success, and "0", "2", "3" and "4" each raise their
								// own alert; any other body shows nothing and only closes the wait
								// dialog.
								if (result.equals("1")) {
									if (saveCredentials) {		// 기본 생성자로 만든 경우에만 로그인 정보를 저장
										SharedPreferences pref = context.getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										
										// A checked toggle turns on all three flags; an unchecked
										// one clears only AUTO_LOGIN and leaves SAVE_ID and
										// SAVE_PWD as they were.
										if (autoLoginToggle.isChecked()) {
											editor.putBoolean("AUTO_LOGIN", true);
											editor.putBoolean("SAVE_ID", true);
											editor.putBoolean("SAVE_PWD", true);
										} else {
											editor.putBoolean("AUTO_LOGIN", false);
										}
										editor.putString("USER_ID", id);
										editor.putString("USER_PWD", encPassword);
										editor.putBoolean("IS_ENC", isEnc);
										
										editor.commit();
									}
									// Called on the worker thread, not the UI thread.
									listener.onAction(LoginAction.OK, id);
								} else if (result.equals("0")) {
									handler.sendEmptyMessage(MSG_RESULT_0);
								} else if (result.equals("2")) {
									handler.sendEmptyMessage(MSG_RESULT_2);
								} else if (result.equals("3")) {
									handler.sendEmptyMessage(MSG_RESULT_3);
								} else if (result.equals("4")) {
									handler.sendEmptyMessage(MSG_RESULT_4);
								}
							} else { 
								// A status other than 200 is reported the same way as result "0".
								handler.sendEmptyMessage(MSG_RESULT_0);
							}
						} catch (Exception ex) {
							handler.sendEmptyMessage(MSG_RESULT_0);
						}
					} else {
						handler.sendEmptyMessage(MSG_RESULT_0);
					}
				} catch (Exception ex) {
					handler.sendEmptyMessage(MSG_RESULT_0);
				}
				
				loadingDialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * Returns the input unchanged if DownloadResult.decrypt throws, so a failed decrypt puts the
	 * stored text into the password field.
	 */
	private String decryptPassword(String enc) {
		String decrypted = enc;
		
		try {
			decrypted = DownloadResult.decrypt(enc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return decrypted;
	}
	
	private String encryptPassword(String text) {
		String encrypted = text;
		
		try {
			encrypted = DownloadResult.encrypt(text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return encrypted;
	}
	
	private void buildLayout() {
		// requestWindowFeature must come before setContentView below, since Android rejects it
		// once content has been added.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		setCanceledOnTouchOutside(false);
		
		// The frame places each child by its top and left margins; all sizes and offsets go
		// through ScreenUtils.scaleWidthPx, so they are written in the same unscaled units as the
		// 500 by 400 frame.
		FrameLayout mainView = new FrameLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(500),
				ScreenUtils.scaleWidthPx(400));
		
		mainView.setBackgroundResource(ResourceIdsPrimary.common_dialog_background);
		mainView.setLayoutParams(params);
		
		setContentView(mainView, params);
		
		TextView txtDesc = new TextView(context);
		FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);
		
		descParams.setMargins(0, ScreenUtils.scaleWidthPx(45), 0, 0);
		
		txtDesc.setLayoutParams(descParams);
		txtDesc.setBackgroundColor(Color.TRANSPARENT);
		txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(30));
		txtDesc.setTextColor(Color.BLACK);
		txtDesc.setText(ResourceIdsSecondary.md_msg_1);
		
		idInput = new EditText(context);
		idInput.setSingleLine();
		idInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		idInput.setBackgroundResource(ResourceIdsPrimary.login_id_input_background);
		
		FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377),
				ScreenUtils.scaleWidthPx(42));
		
		// The ID field sits at offset 60, 120 and the password field at 60, 190; with a height of
		// 42 that leaves a gap of 28 unscaled units between them.
		inputParams.setMargins(ScreenUtils.scaleWidthPx(60), ScreenUtils.scaleWidthPx(120), 0, 0);
		idInput.setLayoutParams(inputParams);
		idInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
		
		idInput.setTextColor(Color.BLACK);
		idInput.setHint("Input ID");
		idInput.setPadding(10, 0, 0, 0);
		
		passwordInput = new EditText(context);
		passwordInput.setSingleLine();
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setBackgroundResource(ResourceIdsPrimary.login_id_input_background);
		
		inputParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377),
				ScreenUtils.scaleWidthPx(42));
		
		inputParams.setMargins(ScreenUtils.scaleWidthPx(60), ScreenUtils.scaleWidthPx(190), 0, 0);
		passwordInput.setLayoutParams(inputParams);
		passwordInput.setPadding(10, 0, 0, 0);
		passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
		passwordInput.setTextColor(Color.BLACK);
		passwordInput.setHint("Input password");
	    
		// 로그인 비밀번호 텍스트 박스에는 영문자와 숫자만 입력받음
	    InputFilter[] passwordInputFilter = createInputFilters();
	    passwordInput.setFilters(passwordInputFilter);
		
		autoLoginToggle = new ToggleButton(context);
		autoLoginToggle.setText(context.getString(ResourceIdsSecondary.md_msg_5));
		autoLoginToggle.setTextOn(context.getString(ResourceIdsSecondary.md_msg_5));
		autoLoginToggle.setTextOff(context.getString(ResourceIdsSecondary.md_msg_5));
		autoLoginToggle.setTextColor(Color.BLACK);
		autoLoginToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
		
		inputParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(377),
				ScreenUtils.scaleWidthPx(41));
		
		inputParams.setMargins(ScreenUtils.scaleWidthPx(60), ScreenUtils.scaleWidthPx(250), 0, 0);
		autoLoginToggle.setLayoutParams(inputParams);
		
		// Shows the unchecked or checked image as a left compound drawable; setCompoundDrawables
		// draws only within bounds that are already set, hence setBounds with the scaled intrinsic
		// size.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_checked }, context.getResources().getDrawable(ResourceIdsPrimary.login_button_checkbox_normal));
		states.addState(new int[] { android.R.attr.state_checked }, context.getResources().getDrawable(ResourceIdsPrimary.login_button_checkbox_pushed));
		states.setBounds(0, 0, ScreenUtils.scaleWidthPx(states.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(states.getIntrinsicHeight()));
		 
		autoLoginToggle.setBackgroundColor(Color.TRANSPARENT);
		autoLoginToggle.setCompoundDrawablePadding(10);
		autoLoginToggle.setCompoundDrawables(states, null, null, null);
		autoLoginToggle.setPadding(ScreenUtils.scaleWidthPx(0), 0, 0, 0);
		autoLoginToggle.setGravity(Gravity.CENTER_VERTICAL);
		autoLoginToggle.setChecked(false);
		autoLoginToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		Button okBtn = new Button(context);
		FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(106),
				ScreenUtils.scaleWidthPx(41));
		// On the row at 320, OK spans 121 to 227 and cancel spans 273 to 379; the register button
		// sits at the top right at 349, 45.
		footerParams.setMargins(ScreenUtils.scaleWidthPx(121), ScreenUtils.scaleWidthPx(320), 0, 0);
		okBtn.setLayoutParams(footerParams);
		states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_pressed }, context.getResources().getDrawable(ResourceIdsPrimary.common_button_ok_normal));
		states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(ResourceIdsPrimary.common_button_ok_pushed));
		okBtn.setBackground(states);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		
		Button cancelBtn = new Button(context);
		footerParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(106),
				ScreenUtils.scaleWidthPx(41));
		footerParams.setMargins(ScreenUtils.scaleWidthPx(273), ScreenUtils.scaleWidthPx(320), 0, 0);
		cancelBtn.setLayoutParams(footerParams);
		states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_pressed }, context.getResources().getDrawable(ResourceIdsPrimary.common_button_cancel_normal));
		states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(ResourceIdsPrimary.common_button_cancel_pushed));
		cancelBtn.setBackground(states);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// listener is used without a null check, here and in requestLogin.
				listener.onAction(LoginAction.CANCEL, null);
			}
		});
		
		Button registerBtn = new Button(context);
		footerParams = new FrameLayout.LayoutParams(
				ScreenUtils.scaleWidthPx(106),
				ScreenUtils.scaleWidthPx(41));
		footerParams.setMargins(ScreenUtils.scaleWidthPx(349), ScreenUtils.scaleWidthPx(45), 0, 0);
		registerBtn.setLayoutParams(footerParams);
		states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_pressed }, context.getResources().getDrawable(ResourceIdsPrimary.login_sign_up_background_normal));
		states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(ResourceIdsPrimary.login_sign_up_background_pushed));
		registerBtn.setBackground(states);
		registerBtn.setText(ResourceIdsSecondary.md_msg_2);
		registerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 18));
		registerBtn.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 5));
		registerBtn.setTextColor(Color.WHITE);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAction(LoginAction.REGISTER, null);
			}
		});
		
		mainView.addView(txtDesc);
		mainView.addView(idInput);
		mainView.addView(passwordInput);
		mainView.addView(autoLoginToggle);
		mainView.addView(okBtn);
		mainView.addView(cancelBtn);
		mainView.addView(registerBtn);
		
		// Created at the end of layout so that attemptLogin can show it.
		loadingDialog = new WaitDialog(context);
	}
	
	// 통신 전에 아이디와 비밀번호가 비어 있지 않은지 확인
	private void attemptLogin() {
		// Each empty field gets its own alert and stops the attempt before the wait dialog or the
		// worker thread starts.
		if (idInput.length() == 0) {
			new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
			.setTitle(ResourceIdsSecondary.common_7)
			.setMessage(ResourceIdsSecondary.md_msg_14)
			.setPositiveButton(ResourceIdsSecondary.common_17, null)
			.show();
			return;
		}
		
		if (passwordInput.length() == 0) {
			new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
			.setTitle(ResourceIdsSecondary.common_7)
			.setMessage(ResourceIdsSecondary.md_msg_15)
			.setPositiveButton(ResourceIdsSecondary.common_17, null)
			.show();
			return;
		}
			
		loadingDialog.show();
		requestLogin(idInput.getText().toString(), passwordInput.getText().toString());
		
		// Hides the keyboard using the ID field's window token; both fields share that window, so
		// this works whichever field has focus.
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
		
	}
	public InputFilter[] createInputFilters() {
	    InputFilter[] filters = { 
	        new InputFilter() {
	        	@Override
	            public CharSequence filter(CharSequence source, int start, int end, 
	            		Spanned dest, int dstart, int dend) {
	                // The pattern is tested against the inserted text only, so a typed or pasted
	                // chunk is kept or dropped whole: pasting "ab12" is accepted, while pasting
	                // "ab-12" inserts nothing. A deletion has an empty source, fails the match,
	                // and returning "" keeps it a deletion.
	                Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
	                
	                if(!ps.matcher(source).matches())
	                	return "";
	                else
	                	return null;
	            }
	        }
	    };
	    return filters;
	}
	
	public void setListener(LoginListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A dialog built with credentials always starts the login as soon as it is shown.
	 */
	@Override
	public void show() {
		super.show();
		
		if (saveCredentials) {
			if (autoLogin) {	// 자동로그인 설정을 켜놓지 않았으면 로그인을 시작하지 않음
				// Checking the toggle before attemptLogin makes the successful login save the
				// auto-login flags again.
				autoLoginToggle.setChecked(true);
				attemptLogin();
			}
		} else {
			attemptLogin();
		}
	}
}
