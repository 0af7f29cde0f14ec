/*
 * Builds a slide-in side menu over a dimming layer, with eight buttons in two titled sections
 * whose labels reflect global flags and a stored setting. The constructor reads the labels first
 * and then builds the view tree. showDrawer refreshes the labels that can change and animates the
 * drawer in. hideDrawer closes any notice or info overlay and animates the drawer out. Button taps
 * go through handleMenuAction, which either toggles the touch helper setting in place or closes
 * the drawer and reports to the listener given to setOnHomeMenuActionListener. That listener must
 * be set before the menu is used, because it is called without a null check.
 */
package app.importer;

import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HomeMenuView extends FrameLayout{

	private Context context;
	
	private FrameLayout dimmer;
	private FrameLayout drawer;
	private ScrollView scrollView;
	private NoticeView noticeView;
	private InfoView infoView = null;
	
	/**
	 * Drawer width in design units. The constructor turns it into pixels in drawerOffset, which is
	 * also how far left the hidden drawer sits.
	 */
	private final int drawerWidth = 600;
	private final float dimAlpha = 0.6f;
	/**
	 * Both the slide and the dim animation last this many milliseconds.
	 */
	private final long animDuration = 300;
	/**
	 * Buttons 0 to 2 form the first section and 3 to 7 the second. labels and items use the same
	 * index, and handleMenuAction switches on it.
	 */
	private final int itemCount = 8;
	
	private int drawerOffset = 0;
	/**
	 * Set when a show or hide animation starts, not when it ends.
	 */
	private boolean menuOpen = false;
	/**
	 * Mirrors the TOUCH_HELPER preference; it is read once during construction and flipped by menu
	 * item 3.
	 */
	private boolean touchHelperOn;
	
	private String[] labels;
	private MenuItemButton[] items;
	
	private HomeMenuListener menuListener;
	
	public HomeMenuView(Context context) {
		super(context);
		
		this.context = context;
		drawerOffset = ScreenUtils.scaleWidthPx(drawerWidth);
		menuOpen = false;
		labels = new String[itemCount];
		items = new MenuItemButton[itemCount];
		
		// The labels must exist before buildLayout, which passes them to the new buttons.
		refreshLabels(false);
		buildLayout();
	}
	
	/**
	 * Detaches, hides and destroys the info view, then drops the reference so the next tap on item
	 * 7 builds a fresh one. Does nothing when no info view is shown.
	 */
	private void removeInfoView() {
		if (infoView != null) {
			removeView(infoView);
			infoView.setVisibility(View.GONE);
			infoView.destroy();
			infoView = null;
		}
	}
	
	/**
	 * Works like removeInfoView for the notice view, but clears its children instead of destroying
	 * it.
	 */
	private void removeNoticeView() {
		if (noticeView != null) {
			removeView(noticeView);
			noticeView.setVisibility(View.GONE);
			noticeView.removeAllViews();
			noticeView = null;
		}
	}

	/**
	 * Fills labels 0 to 2 from TouchTransform.drawing, PenDeviceBridge.ready and
	 * AppState.penConnected. With isOpen false, during construction, it also reads the touch
	 * helper preference and loads labels 3 to 7 into the array only. With isOpen true the buttons
	 * already exist, so it pushes labels 0 to 2 and 6 onto them. Labels 3, 4, 5 and 7 keep their
	 * earlier text.
	 */
	private void refreshLabels(boolean isOpen) {
		// 필기 활성
		if (!TouchTransform.drawing) {
			labels[0] = context.getString(ResourceIdsSecondary.drawingOffLabel);
		} else {
			labels[0] = context.getString(ResourceIdsSecondary.drawingOnLabel);
		}

		// 펜 인식 활성
		if (!PenDeviceBridge.ready) {
			labels[1] = context.getString(ResourceIdsSecondary.penOffLabel);
		} else {
			labels[1] = context.getString(ResourceIdsSecondary.penOnLabel);
		}

		// 앱 활성
		if (!AppState.penConnected) {
			labels[2] = context.getString(ResourceIdsSecondary.activeOffLabel);
		} else {
			labels[2] = context.getString(ResourceIdsSecondary.activeOnLabel);
		}
		
		if (!isOpen) {
			// 터치헬퍼 활성
			SharedPreferences homeSetting = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
			// A missing preference counts as on.
			touchHelperOn = homeSetting.getBoolean("TOUCH_HELPER", true);
			if (touchHelperOn) {
				labels[3] = context.getString(ResourceIdsSecondary.touchHelperOnLabel);
			} else {
				labels[3] = context.getString(ResourceIdsSecondary.touchHelperOffLabel);
			}
			// 기타 메뉴
			labels[4] = context.getString(ResourceIdsSecondary.itemFourLabel);
			labels[5] = context.getString(ResourceIdsSecondary.itemFiveLabel);
			labels[6] = context.getString(ResourceIdsSecondary.noticeLabel);
			labels[7] = context.getString(ResourceIdsSecondary.infoLabel);
		} else {
			for (int i = 0; i < 3; i++) {
				items[i].setText(labels[i]);
			}
			SharedPreferences homeSetting = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
			boolean hasNoti = homeSetting.getBoolean("NEW_NOTICE", false);
			// Resetting the text first drops any badge appended on an earlier open, so badges
			// never pile up.
			items[6].setText(labels[6]);
			
			if (hasNoti) {
				// The badge side is the text ascent less 5 px. For an ascent of -28.4 px, round
				// gives -28 and abs gives 28, so the badge is 23 by 23 px.
				int resize = Math.abs(Math.round(items[6].getPaint().ascent())) - 5;
				Drawable d = getResources().getDrawable(ResourceIdsPrimary.noticeBadge);
				d.setBounds(0,0,resize,resize);
				// The ImageSpan covers only the character at index 1, so the label gains a space
				// followed by the badge image aligned to the baseline.
				SpannableString text = new SpannableString(" i");
				text.setSpan(new ImageSpan(d,ImageSpan.ALIGN_BASELINE), 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				items[6].append(text);
			}
		}
	}

	private void buildLayout() {
		FrameLayout.LayoutParams thisParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		thisParams.setMargins(0, 0, 0, 0);
		this.setLayoutParams(thisParams);
		
		dimmer = new FrameLayout(context);
		FrameLayout.LayoutParams dimmerParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		dimmerParams.setMargins(0, 0, 0, 0);
		dimmer.setLayoutParams(dimmerParams);
		dimmer.setBackgroundColor(Color.BLACK);
		// The dimmer starts hidden; a tap on it closes the menu.
		dimmer.setVisibility(View.INVISIBLE);
		dimmer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDrawer();
			}
		});
		// Added before the drawer, so the drawer draws on top of the dimmer.
		this.addView(dimmer);
		
		drawer = new FrameLayout(context);
		int drawerHidePos = 0 - drawerOffset;
		
		FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(drawerOffset, LayoutParams.FILL_PARENT);
		drawerParams.setMargins(0, 0, 0, 0);
		drawer.setLayoutParams(drawerParams);
		drawer.setBackgroundResource(ResourceIdsPrimary.drawerBackground);
		// Starts fully off screen to the left; the animations move it between -drawerOffset and 0.
		drawer.setTranslationX(drawerHidePos);
		this.addView(drawer);
		
		TextView version = new TextView(context);
		// Version row 80 design units tall at the top right of the drawer. The scroll view below
		// is pushed down by the same 80 so the two don't overlap.
		FrameLayout.LayoutParams version_params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, ScreenUtils.scaleWidthPx(80), Gravity.RIGHT);
		version_params.setMargins(0, 0, ScreenUtils.scaleWidthPx(20), 0);
		version.setLayoutParams(version_params);
		version.setTextColor(Color.rgb(150, 150, 150));
		version.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
		// If the package lookup fails, the version text is left empty.
		try {
			String vers = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			version.setText("Ver. " + vers);
		} catch (PackageManager.NameNotFoundException e) {
		}
		version.setGravity(Gravity.CENTER_VERTICAL);
		drawer.addView(version);
		
		scrollView = new ScrollView(context);
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollParams.setMargins(0, ScreenUtils.scaleWidthPx(80), 0, 0);
		scrollView.setLayoutParams(scrollParams);
		drawer.addView(scrollView);
		
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bodyParams.setMargins(0, 0, 0, 0);
		body.setLayoutParams(bodyParams);
		
		scrollView.addView(body);
		
		TextView activity = new TextView(context);
		activity.setPadding(ScreenUtils.scaleWidthPx(20), 0, 0, 0);
		FrameLayout.LayoutParams activity_params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScreenUtils.scaleWidthPx(60), Gravity.RIGHT);
		activity_params.setMargins(0, 0, 0, 0);
		activity.setLayoutParams(activity_params);
		activity.setTextColor(Color.rgb(75, 75, 75));
		activity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(25));
		activity.setText(ResourceIdsSecondary.mainSectionTitle);
		activity.setPaintFlags(activity.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		activity.setGravity(Gravity.CENTER_VERTICAL);
		activity.setBackgroundColor(Color.argb(20, 0, 0, 0));
		body.addView(activity);
		
		// First section: items 0 to 2, with a divider after each except the last, so two dividers.
		for (int i = 0; i < 3; i++) {
			items[i] = new MenuItemButton(context, i, labels[i]);
			// The handler reads the index from the clicked button, not from the loop variable.
			items[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuItemButton item = (MenuItemButton) v;
					handleMenuAction(item.getIndex());
				}
			});
			body.addView(items[i]);
			
			if (i < 2) {
				// Each divider starts 30 units in and is 540 wide, leaving 30 on the right of the
				// 600-unit drawer.
				body.addView(new DividerView(context, ScreenUtils.scaleWidthPx(30),
						0, ScreenUtils.scaleWidthPx(540), ScreenUtils.scaleWidthPx(2), true));
			}
		}
		
		// 기타항목 섹션 타이틀
		TextView etc = new TextView(context);
		etc.setPadding(ScreenUtils.scaleWidthPx(20), 0, 0, 0);
		FrameLayout.LayoutParams etc_params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScreenUtils.scaleWidthPx(60), Gravity.RIGHT);
		etc_params.setMargins(0, 0, 0, 0);
		etc.setLayoutParams(etc_params);
		etc.setTextColor(Color.rgb(75, 75, 75));
		etc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(25));
		etc.setText(ResourceIdsSecondary.etcSectionTitle);
		etc.setPaintFlags(etc.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		etc.setGravity(Gravity.CENTER_VERTICAL);
		etc.setBackgroundColor(Color.argb(20, 0, 0, 0));
		body.addView(etc);
		
		// Second section: items 3 to 7, again with dividers only between items.
		for (int j = 3; j < itemCount; j++) {
			items[j] = new MenuItemButton(context, j, labels[j]);
			items[j].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuItemButton item = (MenuItemButton) v;
					handleMenuAction(item.getIndex());
				}
			});
			body.addView(items[j]);
			
			if (j < itemCount - 1) {
				body.addView(new DividerView(context, ScreenUtils.scaleWidthPx(30),
						0, ScreenUtils.scaleWidthPx(540), ScreenUtils.scaleWidthPx(2), true));
			}
		}
	}

	/**
	 * Maps a button index to its action. Items 0 to 2 pass the opposite of the current global
	 * flag, so the listener receives the state being switched to. For example, with
	 * TouchTransform.drawing true, item 0 reports false.
	 */
	private void handleMenuAction(int index) {
		
		switch (index) {
		case 0:
			hideDrawer();
			menuListener.onBluetoothToggled(!TouchTransform.drawing);
			break;
		case 1:
			hideDrawer();
			menuListener.onPenTypeTwo(!PenDeviceBridge.ready);
			break;
		case 2:
			hideDrawer();
			menuListener.onPenTypeThree(!AppState.penConnected);
			break;
		case 3:
			// Item 3 keeps the drawer open. It flips the flag, updates only its own button text,
			// and stores the new value with commit, which writes synchronously.
			touchHelperOn = !touchHelperOn;
			if (touchHelperOn) {
				labels[3] = context.getString(ResourceIdsSecondary.touchHelperOnLabel);
			} else {
				labels[3] = context.getString(ResourceIdsSecondary.touchHelperOffLabel);
			}
			items[3].setText(labels[3]);
			
			SharedPreferences pref = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("TOUCH_HELPER", touchHelperOn);
			editor.commit();
			break;
		case 4:
			hideDrawer();
			menuListener.onLoginRequested();
			break;
		case 5:
			hideDrawer();
			menuListener.onVelsaZoRequested();
			break;
		case 6:
			// Opening the notice waits 100 ms. An existing notice view is reused, and the parent
			// check prevents adding it twice, which addView would reject. Resetting the item text
			// removes the new-notice badge.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (noticeView == null) {
						noticeView = new NoticeView(context);
						noticeView.setOnCancelListener(new NoticeView.OnCancelListener() {
							@Override
							public void onCancel() {
								removeNoticeView();
							}
						});
					}
					if (noticeView.getParent() == null) {
						addView(noticeView);
					}
					items[6].setText(labels[6]);
				}
			}, 100);
			break;
		case 7:
			// Reuses an existing info view or builds one, then adds it above the drawer.
			if (this.infoView == null) {
				infoView = new InfoView(context);
			}
			addView(infoView);
			break;
		}
	}

	/**
	 * Closes any overlays first, then slides the drawer from 0 to -drawerOffset while fading the
	 * dimmer from dimAlpha to 0. menuOpen turns false and the listener is told to refresh notices
	 * right away, before the animation ends.
	 */
	public void hideDrawer() {

		if (infoView != null) {
			removeInfoView();
		}
		
		if(noticeView != null) {
			removeNoticeView();
		}
		
		// Forces the dimmer to the starting values the animation expects, even if it was hidden.
		dimmer.setAlpha(dimAlpha);
		dimmer.setVisibility(View.VISIBLE);

		// These names only key the animated values read back in the update listener; they set no
		// object property.
		PropertyValuesHolder slideFrameToRight = PropertyValuesHolder.ofFloat("HIDE_SLIDE", 0, 0 - drawerOffset);
        PropertyValuesHolder dimToHide = PropertyValuesHolder.ofFloat("DIMMED_ALPHA", dimAlpha, 0);

        ValueAnimator hider = ValueAnimator.ofPropertyValuesHolder(slideFrameToRight, dimToHide);
        hider.setDuration(animDuration);
        hider.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Once fully faded, the dimmer turns invisible so it stops taking taps.
				dimmer.setAlpha(0);
				dimmer.setVisibility(View.INVISIBLE);
				arg0.removeAllListeners();
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
        hider.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				drawer.setTranslationX((Float) arg0.getAnimatedValue("HIDE_SLIDE"));
				dimmer.setAlpha((Float) arg0.getAnimatedValue("DIMMED_ALPHA"));
			}
		});
        hider.start();

		menuOpen = false;
		menuListener.onNoticeRefresh();
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	/**
	 * Closes only the top layer per call: the info view if shown, otherwise the notice view,
	 * otherwise the drawer if open. Does nothing when nothing is open.
	 */
	public void dismissOverlays() {

		if (infoView != null) {
			removeInfoView();
		} else if(noticeView != null) {
			removeNoticeView();
		} else if (menuOpen) {
			hideDrawer();
		}
	}

	/**
	 * Refreshes the labels that can change, scrolls the list back to the top, and slides the
	 * drawer in from -drawerOffset to 0 while the dimmer fades up to dimAlpha. menuOpen becomes
	 * true at once.
	 */
	public void showDrawer() {
		
		refreshLabels(true);
		scrollView.scrollTo(0, 0);
		dimmer.setAlpha(0);
		dimmer.setVisibility(View.VISIBLE);
		
		PropertyValuesHolder slideFrameToLeft = PropertyValuesHolder.ofFloat("SHOW_SLIDE", 0 - drawerOffset, 0);
        PropertyValuesHolder showDimAlpha = PropertyValuesHolder.ofFloat("DIMMED_ALPHA", 0, dimAlpha);

        ValueAnimator shower = ValueAnimator.ofPropertyValuesHolder(slideFrameToLeft, showDimAlpha);
        shower.setDuration(animDuration);
        shower.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
			@Override
			public void onAnimationEnd(Animator animator) {
				// Listeners are dropped after the run, since each show builds a new animator.
				animator.removeAllListeners();
			}
			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});
        shower.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				drawer.setTranslationX((Float) anim.getAnimatedValue("SHOW_SLIDE"));
				dimmer.setAlpha((Float) anim.getAnimatedValue("DIMMED_ALPHA"));
			}
		});
        shower.start();
        
		menuOpen = true;
	}

	public void setOnHomeMenuActionListener(final HomeMenuListener action) {
		menuListener = action;
	}

	/**
	 * Flat button that remembers its menu index for the click handler. It is 100 design units tall
	 * with 35 units of side padding, transparent normally and translucent green while pressed.
	 */
	private class MenuItemButton extends Button {
		private int index;
		private final int itemHeight = 100;
		private final int paddingH = 35;
		private int height = ScreenUtils.scaleWidthPx(itemHeight);
		public MenuItemButton(Context context, int index, String label) {
			super(context);
			this.index = index;
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			setPadding(ScreenUtils.scaleWidthPx(paddingH), 0, ScreenUtils.scaleWidthPx(paddingH), 0);
			params.setMargins(0, 0, 0, 0);
			setLayoutParams(params);
			
			StateListDrawable find_focused = new StateListDrawable();
			find_focused.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(0));
			find_focused.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x5500FF00));
			
			setBackgroundDrawable(find_focused);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(37));
			setTextColor(Color.rgb(75, 75, 75));
			setGravity(Gravity.CENTER_VERTICAL);
			setText(label);
		}

		int getIndex() {
			return index;
		}
	}
	
}
