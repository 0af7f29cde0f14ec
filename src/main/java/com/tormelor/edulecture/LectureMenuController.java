/*
 * Builds the lecture screen's menu layer (side menu bar, pen toolbar, pen settings menu, tool box
 * and an optional magnifier) and wires their callbacks together. UI events update the current
 * pen's state in the PenStore singleton, refresh the other views and are reported to one
 * PenChangeListener. Menu bar item ids arrive in onMenuItemSelected and become ToolAction
 * requests. Pen menu and toolbar events rewrite stroke, opacity and colors and push the results
 * back to both views. The constructor adds only the menu bar to the container.
 * setPenChangeListener must run before attach, because attach calls applyPenState, which reports
 * to the listener; attach also supplies the NoteDocument that item 5 and hideToolBox read. Steps
 * that start a page or dialog flow record a pendingAction, which callers read with
 * getPendingAction and which the cancel paths reset to NONE.
 */
package com.tormelor.edulecture;

import app.note.NoteDocument;
import app.res.ResourceIdsPrimary;
import app.sylavik.ThumbPickerDialog;
import app.util.ScreenUtils;

import R.ColorEntry;
import R.PenStore;

import view.NoteView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tormelor.edulecture.view.MagnifierView;
import com.tormelor.edulecture.view.MenuBar;
import com.tormelor.edulecture.view.PageIndicator;
import com.tormelor.edulecture.view.PenMenuView;
import com.tormelor.edulecture.view.PenToolbar;
import com.tormelor.edulecture.view.SwipePageView;
import com.tormelor.edulecture.view.ToolBoxView;

import java.util.ArrayList;

/**
 * 강의 화면의 전체 메뉴 UI를 총괄 관리하는 컨트롤러.
 * <p>
 * 사이드 메뉴바, 필기 도구바(펜), 펜 설정 메뉴, 도구 박스 등 모든 하위 메뉴 뷰를 생성하고
 * 상호 연결한다. 펜 및 도구 변경은 PenChangeListener 콜백으로 전달한다.
 * </p>
 */
public class LectureMenuController
{

    // ── 내부 이벤트 열거형 ──────────────────────────────────────

    /** 도구 액션 유형 */
    public enum ToolAction
    {
        /**
         * Values reach the listener through onToolAction; most carry 0. ZOOM_MODE, SHOW_LINK and
         * ERASER carry a 1/0 toggle. MOVE_TO_PAGE and DELETE_PAGE carry a page position (or -1).
         * CHANGE_TEMPLATE carries a template resource id, and PLAY_PAUSE carries its menu id.
         */
        ERASER(),
        INSERT_PIC(),
        SET_ORIGIN(),
        IMPORT_PDF(),
        CHANGE_TEMPLATE(),
        DELETE_PAGE(),
        ADD_PAGE(),
        EDIT_RECORDING(),
        ZOOM_MODE(),
        PLAY_PAUSE(),
        REC(),
        STOP(),
        EXPORT(),
        MOVE_TO_PAGE(),
        PREV_PAGE(),
        NEXT_PAGE(),
        HOME(),
        THUMBNAIL(),
        SHOW_LINK(),
        ALL_CLEAR(),
        /**
         * Value held in pendingAction when nothing is pending; the constructor sets it, and the
         * template and thumbnail cancel listeners, the template Cancel button and
         * dismissPageDialog reset to it.
         */
        NONE(),
    }

    /** 퀵 액션 유형 */
    public enum QuickAction
    {
        /**
         * PEN, HIGHLIGHTER and ERASER are handled by selectPenTool, and REC, STOP, NEXT, PREV and
         * LINK by handleQuickAction; the COLOR values have no case in either method.
         */
        PEN(),
        HIGHLIGHTER(),
        ERASER(),
        COLOR_BLACK(),
        COLOR_RED(),
        COLOR_GREEN(),
        COLOR_BLUE(),
        COLOR_YELLOW(),
        REC(),
        STOP(),
        NEXT(),
        PREV(),
        LINK(),     
    }

    /**
     * 펜 변경 결과를 전달하는 리스너 인터페이스.
     */
    public interface PenChangeListener
    {
        /** 펜 타입이 변경되었을 때 */
        void onPenTypeChanged(NoteView.PenType penType);

        /** 펜 굵기가 변경되었을 때 */
        void onSizeChanged(float size);

        /** 펜 색상이 변경되었을 때 */
        void onColorChanged(int color);

        /** 펜 불투명도가 변경되었을 때 */
        void onOpacityChanged(int opacity);

        /** 도구 액션 실행 요청 */
        void onToolAction(ToolAction action, int value);
    }

    // ── 멤버 변수 ───────────────────────────────────────────────

    /** 컨트롤러 컨텍스트 */
    private Context context;

    /** 메뉴 레이어 컨테이너 */
    private FrameLayout container;

    /** 사이드 메뉴 바 */
    private MenuBar menuBar;

    /** 필기 도구 바 */
    private PenToolbar penToolbar;

    /** 펜 설정 메뉴 */
    private PenMenuView penMenu;

    /** 도구 박스 */
    private ToolBoxView toolBox;

    /** 터치 보조 돋보기 뷰 */
    private MagnifierView touchHelper;

    /** 터치 보조 기능 활성화 여부 */
    private boolean touchHelperEnabled;

    /** 현재 강의 모드에 대한 참조 */
    private NoteDocument lectureMode;

    /** 펜 변경 리스너 */
    private PenChangeListener penListener;

    /** 대기 중인 도구 액션 */
    private ToolAction pendingAction;

    /** 썸네일 다이얼로그 */
    private ThumbPickerDialog pageDialog;

    /** 선택된 페이지 목록 */
    private ArrayList selectedPages;

    /** 다중 선택 여부 */
    private boolean multiSelect;

    // ── 생성자 / 초기화 ─────────────────────────────────────────

    /**
     * 생성자.
     * 메뉴바, 펜 도구바, 펜 설정 메뉴, 도구박스를 초기화하고 메뉴바를 컨테이너에 추가한다.
     *
     * @param ctx       컨텍스트
     * @param container 메뉴 뷰를 담을 컨테이너
     */
    public LectureMenuController(Context ctx, FrameLayout container)
    {
        // touchHelperEnabled starts true but is overwritten from preferences below, and
        // touchHelper stays null whenever the preference turns the feature off, so later uses are
        // guarded by touchHelperEnabled or by a null check.
        this.pageDialog = null;
        this.touchHelperEnabled = true;
        this.touchHelper = null;
        this.selectedPages = new ArrayList();
        this.pendingAction = ToolAction.NONE;
        this.multiSelect = false;
        this.context = ctx;
        this.container = container;

        // Order matters: initPenToolbar reads menuBar.getBarHeight(), and the magnifier is built
        // with the menu bar, so initMenuBar must come first; the listeners in the other init
        // methods reach penMenu and penToolbar only when events fire, after all four views exist.
        this.initMenuBar();
        this.initPenToolbar();
        this.initPenMenu();
        this.initToolBox();

        // 터치 보조 설정 로드
        SharedPreferences prefs = ctx.getSharedPreferences("HOME_SETTING", 0);
        this.touchHelperEnabled = prefs.getBoolean("TOUCH_HELPER", true);

        if (this.touchHelperEnabled)
        {
            this.initTouchHelper();
        }
    }

    /**
     * 사이드 메뉴바를 생성하고 이벤트 리스너를 설정한다.
     */
    private void initMenuBar()
    {
        // All menu bar events arrive through this listener; the same item ids are used by
        // handleQuickAction, selectPenTool and the force enable, disable and release methods.
        this.menuBar = new MenuBar(this.context, 0, 0);
        this.menuBar.setOnMenuBarChangeListener(new MenuBar.OnMenuBarChangeListener()
                                            {
                                                @Override
                                                public void onMenuItemLongPress(int menuId)
                                                {
                                                    // A long press opens the pen settings menu only when
                                                    // it is hidden, closing the tool box and hiding the
                                                    // pen toolbar while it is up; hidePenMenu later
                                                    // tries to restore the toolbar through
                                                    // showPenToolbarIfReady.
                                                    if (penMenu.getVisibility() == View.INVISIBLE)
                                                    {
                                                        hideToolBox();
                                                        penMenu.setVisibility(View.VISIBLE);
                                                        penToolbar.setVisibility(View.INVISIBLE);
                                                    }
                                                }

                                                @Override
                                                public void onMenuItemSelected(int menuId, boolean selected,
                                                                               MotionEvent event)
                                                {
                                                    // The magnifier content is re-captured on every item
                                                    // event, before the switch changes any view; the
                                                    // guard is required because touchHelper is null when
                                                    // the feature is off.
                                                    if (touchHelperEnabled)
                                                    {
                                                        touchHelper.captureContent();
                                                    }

                                                    // Most branches first close the pen menu and tool
                                                    // box so they do not stay open behind the new state;
                                                    // an id with no case does nothing beyond the capture
                                                    // above.
                                                    switch (menuId)
                                                    {
                                                        // Only closes the pen menu and tool box, with no
                                                        // listener call.
                                                        case -1:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            break;
                                                        // Item 5 sends STOP only when selected; outside
                                                        // notebook mode it also hides the pen toolbar. It
                                                        // reads lectureMode, so a selection before attach
                                                        // would throw NullPointerException.
                                                        case 5:
                                                            hidePenMenu();
                                                            hideToolBox();

                                                            if (!lectureMode.isNotebookMode())
                                                            {
                                                                hidePenToolbar();
                                                            }

                                                            if (selected)
                                                            {
                                                                penListener.onToolAction(ToolAction.STOP, 0);
                                                            }
                                                            break;
                                                        // HOME is sent on every event for item 9, selected
                                                        // or not.
                                                        case 9:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            penListener.onToolAction(ToolAction.HOME, 0);
                                                            break;
                                                        // The zoom value is 1 when the item turns selected
                                                        // and 0 when it turns off, so the listener receives
                                                        // the new toggle state.
                                                        case 10:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                penListener.onToolAction(ToolAction.ZOOM_MODE, 1);
                                                            } else
                                                            {
                                                                penListener.onToolAction(ToolAction.ZOOM_MODE, 0);
                                                            }
                                                            break;
                                                        // Selecting the eraser item forces item 1 disabled,
                                                        // sends ERASER 1 and puts the toolbar into force
                                                        // click mode at the stroke stored in pen slot 4.
                                                        // While that mode lasts, the toolbar's onSizeChanged
                                                        // writes sizes to slot 4. Deselecting reverses all
                                                        // three steps; selectPenTool and releasePenToolbar
                                                        // repeat parts of this reversal.
                                                        case 0:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                menuBar.setForceMenuItemDisable(1);
                                                                penListener.onToolAction(ToolAction.ERASER, 1);
                                                                penToolbar.enterForceClickMode((int) PenStore.getInstance().getPen(4).getStroke());
                                                            } else
                                                            {
                                                                menuBar.setForceMenuItemEnable(1);
                                                                penListener.onToolAction(ToolAction.ERASER, 0);
                                                                penToolbar.exitForceClickMode();
                                                            }
                                                            break;
                                                        // Selecting item 1 shows the toolbar only if
                                                        // showPenToolbarIfReady's test passes, which also
                                                        // needs the bar shown and item 1 enabled or the
                                                        // eraser active. It also closes the pen menu if it
                                                        // is on screen; deselecting just hides the toolbar.
                                                        case 1:
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                showPenToolbarIfReady();
                                                                if (penMenu.isShown())
                                                                {
                                                                    penMenu.setVisibility(View.INVISIBLE);
                                                                }
                                                            } else
                                                            {
                                                                penToolbar.setVisibility(View.INVISIBLE);
                                                            }
                                                            break;
                                                        // pendingAction is set before the listener call, so
                                                        // the listener can already read THUMBNAIL through
                                                        // getPendingAction.
                                                        case 6:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                pendingAction = ToolAction.THUMBNAIL;
                                                                penListener.onToolAction(ToolAction.THUMBNAIL, 0);
                                                            }
                                                            break;
                                                        // PLAY_PAUSE passes the menu id itself, 3, as its
                                                        // value, while the other actions in this switch pass
                                                        // 0 or a toggle flag.
                                                        case 3:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                penListener.onToolAction(ToolAction.PLAY_PAUSE, menuId);
                                                            }
                                                            break;
                                                        case 4:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                penListener.onToolAction(ToolAction.REC, 0);
                                                            }
                                                            break;
                                                        // Item 2 opens the tool box and hides the pen
                                                        // toolbar; when deselected, hideToolBox closes the
                                                        // box, releases item 2 and in notebook mode tries to
                                                        // bring the toolbar back.
                                                        case 2:
                                                            hidePenMenu();
                                                            if (selected)
                                                            {
                                                                toolBox.setVisibility(View.VISIBLE);
                                                                penToolbar.setVisibility(View.INVISIBLE);
                                                            } else
                                                            {
                                                                hideToolBox();
                                                            }
                                                            break;
                                                        // Previous and next page requests fire on every
                                                        // event, whether or not the item reports selected,
                                                        // and are recorded in pendingAction.
                                                        case 7:
                                                            pendingAction = ToolAction.PREV_PAGE;
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            penListener.onToolAction(ToolAction.PREV_PAGE, 0);
                                                            break;
                                                        case 8:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            pendingAction = ToolAction.NEXT_PAGE;
                                                            penListener.onToolAction(ToolAction.NEXT_PAGE, 0);
                                                            break;
                                                        // SHOW_LINK carries 1 or 0 from the toggle state;
                                                        // attach shows item 11 only for documents whose
                                                        // isFixedBounds is true.
                                                        case 11:
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            if (selected)
                                                            {
                                                                penListener.onToolAction(ToolAction.SHOW_LINK, 1);
                                                            } else
                                                            {
                                                                penListener.onToolAction(ToolAction.SHOW_LINK, 0);
                                                            }
                                                            break;
                                                        // 101 hides the magnifier, pen menu, tool box and
                                                        // toolbar together, leaving the menu bar as it is.
                                                        case 101:
                                                            if (touchHelperEnabled)
                                                            {
                                                                touchHelper.setVisibility(View.INVISIBLE);
                                                            }
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            penToolbar.setVisibility(View.INVISIBLE);
                                                            break;
                                                        // 102 re-captures and shows the magnifier, then
                                                        // brings the toolbar back only if
                                                        // showPenToolbarIfReady's conditions hold.
                                                        case 102:
                                                            if (touchHelperEnabled)
                                                            {
                                                                touchHelper.captureContent();
                                                                touchHelper.setVisibility(View.VISIBLE);
                                                            }
                                                            hidePenMenu();
                                                            hideToolBox();
                                                            showPenToolbarIfReady();
                                                            break;
                                                    }
                                                }
                                            });

        // Only the menu bar is added here; attach adds the pen menu, tool box, toolbar and
        // magnifier after it, and later FrameLayout children draw on top.
        this.container.addView(this.menuBar);
    }

    /**
     * 펜 설정 메뉴를 초기화하고 이벤트 리스너를 연결한다.
     */
    private void initPenMenu()
    {
        this.penMenu = new PenMenuView(this.context,
                ScreenUtils.scaleInt(true, 50),
                ScreenUtils.scaleInt(false, 100));
        // Starts invisible; the long press handler in initMenuBar is the only place that makes it
        // visible.
        this.penMenu.setVisibility(View.INVISIBLE);

        // The callbacks below read the current pen from PenStore and write the change into that
        // pen's stored state. They then push the resulting color, opacity or size to the dot
        // preview, the pen toolbar and the PenChangeListener so the three stay in step.
        this.penMenu.setOnPenMenuEventListener(new PenMenuView.OnPenMenuEventListener()
        {
            @Override
            public void onPaletteTabChanged(int newPos)
            {
                // The tab is stored on the pen first, so applyPenState restores the same tab when
                // this pen is selected again.
                int currentPen = PenStore.getInstance().getCurrentPen();
                PenStore.getInstance().getPen(currentPen).setTab(newPos);
                int opacity = (int) PenStore.getInstance().getPen(currentPen).getOpacity();
                int startIdx;
                int savedSwatchPos;

                switch (newPos)
                {
                    // Tab 0 restores the pen's stored color and swatch selector. The color is
                    // forced opaque by rebuilding its hex string: 0xFF112233 gives "ff112233",
                    // eight digits, so two are dropped and "#ff112233" is parsed. A seven-digit
                    // string such as "f112233" drops one digit and also yields "#ff112233".
                    // Opacity is sent separately.
                    case 0:
                        savedSwatchPos = PenStore.getInstance().getPen(currentPen).getCurrentColor();
                        int swatchPos = PenStore.getInstance().getPen(currentPen).getSwatchPos();
                        savedSwatchPos = Color.parseColor(
                                "#" + ("ff") + (new String(Integer.toHexString(savedSwatchPos))
                                .substring((Integer.toHexString(savedSwatchPos)).length() < 8 ? 1 : 2)));
                        penMenu.getDotSightCv().setCircleColor(savedSwatchPos);
                        penMenu.getDotSightCv().setCircleOpacity(opacity);
                        penMenu.getPaletteCv().getSwatchPaletteCv().getSwatchCv().setSelectorPosition(swatchPos);
                        penListener.onColorChanged(savedSwatchPos);
                        penListener.onOpacityChanged(opacity);
                        penToolbar.setPenColorAndOpacity(savedSwatchPos, opacity);
                        break;
                    // Tab 1 takes the color block's selected entry instead of the stored color,
                    // forces it opaque the same way, and leaves the swatch selector alone.
                    case 1:
                        startIdx = penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv()
                                .getCurrentSelectedColorItemIndex();
                        savedSwatchPos = penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv()
                                .getColorAt(startIdx);
                        savedSwatchPos = Color.parseColor(
                                "#" + ("ff") + (new String(Integer.toHexString(savedSwatchPos))
                                .substring((Integer.toHexString(savedSwatchPos)).length() < 8 ? 1 : 2)));
                        penMenu.getDotSightCv().setCircleColor(savedSwatchPos);
                        penMenu.getDotSightCv().setCircleOpacity(opacity);
                        penListener.onColorChanged(savedSwatchPos);
                        penListener.onOpacityChanged(opacity);
                        penToolbar.setPenColorAndOpacity(savedSwatchPos, opacity);
                        break;
                }
            }

            @Override
            public void onPaletteTouched(int target, float value, int customColor, MotionEvent event)
            {
                // target picks which channel of the pen's entry at index hsbPos the 0-255 slider
                // value rewrites. Targets 2, 3 and 4 are mapped into the ranges Color.HSVToColor
                // expects, and any other target changes nothing.
                int currentPen = PenStore.getInstance().getCurrentPen();
                int startIdx = PenStore.getInstance().getPen(currentPen).getHsbPos();
                int opacity = (int) PenStore.getInstance().getPen(currentPen).getOpacity();

                switch (target)
                {
                    case 2:
                        // Hue is scaled from 0-255 to 0-360 and truncated: value 128 gives 180.7,
                        // stored as 180, and value 255 gives 360.
                        PenStore.getInstance().getPen(currentPen).getColorEntry(startIdx).setH((int) (value * 1.0F *
                                (360.0F / 255.0F)));
                        penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv()
                                .selectColor(computeHsvColor(currentPen, startIdx), startIdx);
                        penMenu.getDotSightCv().setCircleColor(
                                computeHsvColor(currentPen, startIdx));
                        penMenu.getDotSightCv().setCircleOpacity(opacity);
                        penToolbar.setPenColorAndOpacity(
                                computeHsvColor(currentPen, startIdx), opacity);
                        // A nonzero customColor is also stored as the entry's color and painted on
                        // the saturation slider; 0 means none was supplied.
                        if (customColor != 0)
                        {
                            penMenu.getPaletteCv().getHsbPaletteCv().getS_seekBar()
                                    .setSeekBarBgColor(customColor);
                            PenStore.getInstance().getPen(currentPen).getColorEntry(startIdx).setColor(customColor);
                        }
                        penListener.onColorChanged(
                                computeHsvColor(currentPen, startIdx));
                        penListener.onOpacityChanged(opacity);
                        penMenu.getPaletteCv().getHsbPaletteCv().getS_seekBar()
                                .setSeekBarBgColor(
                                        computeHsvColorWithOpacity(currentPen, startIdx));
                        break;
                    case 3:
                        // Saturation is scaled from 0-255 to 0-1: value 51 gives 0.2.
                        PenStore.getInstance().getPen(currentPen).getColorEntry(startIdx).setS(value * 1.0F *
                                (1.0F / 255.0F));
                        penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv()
                                .selectColor(computeHsvColor(currentPen, startIdx), startIdx);
                        penMenu.getDotSightCv().setCircleColor(
                                computeHsvColor(currentPen, startIdx));
                        penMenu.getDotSightCv().setCircleOpacity(opacity);
                        penToolbar.setPenColorAndOpacity(
                                computeHsvColor(currentPen, startIdx), opacity);
                        penListener.onColorChanged(
                                computeHsvColor(currentPen, startIdx));
                        penListener.onOpacityChanged(opacity);
                        break;
                    case 4:
                        // Brightness is scaled the same way; value 255 gives 1.0, full value in
                        // HSVToColor.
                        PenStore.getInstance().getPen(currentPen).getColorEntry(startIdx).setB(value * 1.0F *
                                (1.0F / 255.0F));
                        penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv()
                                .selectColor(computeHsvColor(currentPen, startIdx), startIdx);
                        penMenu.getDotSightCv().setCircleColor(
                                computeHsvColor(currentPen, startIdx));
                        penMenu.getDotSightCv().setCircleOpacity(opacity);
                        penToolbar.setPenColorAndOpacity(
                                computeHsvColor(currentPen, startIdx), opacity);
                        penListener.onColorChanged(
                                computeHsvColor(currentPen, startIdx));
                        penListener.onOpacityChanged(opacity);
                        penMenu.getPaletteCv().getHsbPaletteCv().getS_seekBar()
                                .setSeekBarBgColor(
                                        computeHsvColorWithOpacity(currentPen, startIdx));
                        break;
                }
            }

            @Override
            public void onSeekBarChanged(int target, float value, MotionEvent event)
            {
                // target 0 is the size slider and 1 the opacity slider, both reporting 0-255;
                // other targets do nothing.
                int currentPen = PenStore.getInstance().getCurrentPen();
                int opacity;
                float sizeRatio;

                switch (target)
                {
                    case 0:
                        // The raw slider value is stored as the stroke, but the preview and
                        // listener get 23 * value / 255 with a floor of 1. Value 255 gives 23,
                        // value 100 gives about 9.02, and value 5 gives 0.45, raised to 1.
                        // applyPenState and the toolbar's onSizeChanged use the same formula, so
                        // all three must change together.
                        PenStore.getInstance().getPen(currentPen).setStroke(value);
                        sizeRatio = 23.0F * value / 255.0F;
                        if (sizeRatio < 1.0F)
                        {
                            sizeRatio = 1.0F;
                        }
                        penMenu.getDotSightCv().setCircleSize(sizeRatio);
                        penListener.onSizeChanged(sizeRatio);
                        penToolbar.setPenSizePosition((int) value);
                        break;
                    case 1:
                        // The opacity slider runs inverted: thumb 0 means opacity 255 and thumb
                        // 255 means 0, so value 55 stores 200. applyPenState moves the thumb back
                        // with 255 - opacity.
                        PenStore.getInstance().getPen(currentPen).setOpacity(255.0F - value);
                        opacity = (int) (255.0F - value);
                        penMenu.getDotSightCv().setCircleOpacity(opacity);
                        penListener.onOpacityChanged(opacity);
                        penToolbar.setPenOpacity(opacity);
                        // Re-syncs the sliders so the saturation slider's background picks up the
                        // new alpha through computeHsvColorWithOpacity.
                        syncPenPickerFromState();
                        break;
                }
            }

            @Override
            public void onHsbChanged(int selectedIndex, boolean isSelected, int startIdx)
            {
                int currentPen = PenStore.getInstance().getCurrentPen();
                // The selected block index is stored first, because syncPenPickerFromState reads
                // the entry at the stored index to move the three sliders.
                PenStore.getInstance().getPen(currentPen).setHsbPos(selectedIndex);
                syncPenPickerFromState();
                int opacity = (int) PenStore.getInstance().getPen(currentPen).getOpacity();
                // This color keeps the pen's opacity as alpha instead of forcing ff. Opacity 128
                // becomes "80" and opacity 10 is padded to "0a". startIdx, whose value is parsed
                // here as a color, gives "ff336699" for 0xFF336699 with its first two digits
                // dropped, so "#80336699" is parsed.
                int circleColor = Color.parseColor(
                        "#" + ((Integer.toHexString(opacity)).length() < 2 ? "0" + Integer.toHexString(
                                opacity) : Integer.toHexString(opacity))
                                + (new String(Integer.toHexString(startIdx))
                                .substring((Integer.toHexString(startIdx)).length() < 8 ? 1 : 2)));
                penMenu.getDotSightCv().setCircleColor(circleColor);
                penListener.onColorChanged(circleColor);
                penToolbar.setPenColor(circleColor);
            }

            @Override
            public void onPenBlockSelected(int penBlockIndex)
            {
                // The current pen is stored before the listener call and before applyPenState,
                // which reads everything from PenStore for that index; an index outside
                // NoteView.PenType.values() throws ArrayIndexOutOfBoundsException.
                PenStore.getInstance().setCurrentPen(penBlockIndex);
                penListener.onPenTypeChanged(NoteView.PenType.values()[penBlockIndex]);
                applyPenState(penBlockIndex);
                syncPenPickerFromState();
                penToolbar.setSelectedPen(penBlockIndex);
            }

            @Override
            public void onPaletteUpdate(int swatchPos, int startIdx)
            {
                // Picking a swatch stores both its position and its color, forced opaque, as the
                // pen's current color; tab 0 in onPaletteTabChanged and applyPenState read these
                // back later.
                int currentPen = PenStore.getInstance().getCurrentPen();
                int opacity = (int) PenStore.getInstance().getPen(currentPen).getOpacity();
                int circleColor = Color.parseColor(
                        "#" + ("ff") + (new String(Integer.toHexString(startIdx))
                        .substring((Integer.toHexString(startIdx)).length() < 8 ? 1 : 2)));
                PenStore.getInstance().getPen(currentPen).setSwatchPos(swatchPos);
                PenStore.getInstance().getPen(currentPen).setCurrentColor(circleColor);
                penListener.onColorChanged(circleColor);
                penListener.onOpacityChanged(opacity);
                penMenu.getDotSightCv().setCircleColor(circleColor);
                penMenu.getDotSightCv().setCircleOpacity(opacity);
                penToolbar.setPenColorAndOpacity(circleColor, opacity);
            }
        });
    }

    /**
     * 펜 도구바를 초기화하고 이벤트 리스너를 설정한다.
     */
    private void initPenToolbar()
    {
        // Built with the menu bar's bar height, so initMenuBar must have run or menuBar would be
        // null here.
        this.penToolbar = new PenToolbar(this.context, 0, this.menuBar.getBarHeight());
        this.penToolbar.setOnPenToolbarActionListener(new PenToolbar.OnPenToolbarActionListener()
        {
            @Override
            public void onPenTypeChanged(int penType)
            {
                // Same sequence as onPenBlockSelected, except that the pen menu's block selector
                // is updated here instead of the toolbar's.
                PenStore.getInstance().setCurrentPen(penType);
                penListener.onPenTypeChanged(NoteView.PenType.values()[penType]);
                penMenu.getPenBlockCv().setSelectedPen(penType);
                applyPenState(penType);
                syncPenPickerFromState();
            }

            @Override
            public void onSizeChanged(float size)
            {
                // In force click mode, entered by selecting the eraser item, the size goes only to
                // pen slot 4 and the listener, leaving the current pen, the preview and the size
                // slider alone. Otherwise it updates the current pen and both pen menu controls.
                // Both paths use 23 * size / 255 with a floor of 1.
                float circleSize;
                if (!penToolbar.isForceClickMode())
                {
                    int currentPen = PenStore.getInstance().getCurrentPen();
                    PenStore.getInstance().getPen(currentPen).setStroke(size);
                    circleSize = 23.0F * size / 255.0F;
                    if (circleSize < 1.0F)
                    {
                        circleSize = 1.0F;
                    }
                    penMenu.getDotSightCv().setCircleSize(circleSize);
                    penMenu.getPenSizeSeekBar().setThumbPosition((int) size);
                    penListener.onSizeChanged(circleSize);
                } else
                {
                    float penSize = 23.0F * size / 255.0F;
                    if (penSize < 1.0F)
                    {
                        penSize = 1.0F;
                    }
                    PenStore.getInstance().getPen(4).setStroke(size);
                    penListener.onSizeChanged(penSize);
                }
            }

            @Override
            public void onColorChanged(int color)
            {
                int currentPen = PenStore.getInstance().getCurrentPen();
                // A toolbar color pick is forced opaque, using the same hex rebuild as tab 0. It
                // resets the pen to tab 0 with no swatch selected (-1) and opacity 255, which
                // matches the opacity thumb at 0 under the slider's inverted scale.
                int displayColor = Color.parseColor(
                        "#" + ("ff") + (new String(Integer.toHexString(color))
                        .substring((Integer.toHexString(color)).length() < 8 ? 1 : 2)));

                PenStore.getInstance().getPen(currentPen).setTab(0);
                PenStore.getInstance().getPen(currentPen).setCurrentColor(displayColor);
                PenStore.getInstance().getPen(currentPen).setSwatchPos(-1);
                PenStore.getInstance().getPen(currentPen).setOpacity(255);

                penListener.onColorChanged(displayColor);
                penListener.onOpacityChanged(255);

                penMenu.setSelectedTab(0);
                penMenu.getDotSightCv().setCircleColor(displayColor);
                penMenu.getDotSightCv().setCircleOpacity(255);
                penMenu.getPaletteCv().getSwatchPaletteCv().getSwatchCv().setSelectorPosition(-1);
                penMenu.getPenOpacitySeekBar().setThumbPosition(0);
            }

            @Override
            public void onClearAll()
            {
                // Forwarded directly with value 0; no pen state changes.
                penListener.onToolAction(ToolAction.ALL_CLEAR, 0);
            }
        });

        // Starts hidden; attach and menu item 1 decide when it appears.
        this.penToolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * 펜 설정 메뉴의 현재 상태(선택된 펜, 색상, 불투명도 등)를 적용한다.
     *
     * @param penIndex 적용할 펜 인덱스
     */
    private void applyPenState(int penIndex)
    {
        // Reads every stored setting of the pen at penIndex and pushes it to the pen menu, the
        // toolbar and the listener, so it needs penListener set. attach and both pen-change
        // callbacks use it to restore a pen in full.
        int size = (int) PenStore.getInstance().getPen(penIndex).getStroke();
        int opacity = (int) PenStore.getInstance().getPen(penIndex).getOpacity();
        int tabIndex = PenStore.getInstance().getPen(penIndex).getTab();
        int swatchPos = PenStore.getInstance().getPen(penIndex).getSwatchPos();
        int currentColor = PenStore.getInstance().getPen(penIndex).getCurrentColor();
        int hsbPosition = PenStore.getInstance().getPen(penIndex).getHsbPos();

        int hsbArgb = computeHsvColor(penIndex, hsbPosition);

        float[] hsb = PenStore.getInstance().getPen(penIndex).getColorEntry(hsbPosition).getHsb();
        // The same conversions as syncPenPickerFromState: hue 0-360 and S, B 0-1 to seek values 0-255.
        int hSeekValue = (int) ((hsb[0] * 1.0F) * (255.0F / 360.0F));
        float sSeekValue = (hsb[1] * 1.0F) * 255.0F;
        float bSeekValue = (hsb[2] * 1.0F) * 255.0F;

        // Builds one opaque color per stored entry so the color block shows every entry of this
        // pen; an empty colors array gives an empty block.
        ColorEntry[] colors = PenStore.getInstance().getPen(penIndex).getColors();
        int[] colorBlockArray = new int[colors.length];
        for (int i = 0; i < colors.length; i++)
        {
            colorBlockArray[i] = computeHsvColor(penIndex, i);
        }

        penMenu.setSelectedTab(tabIndex);
        // Only tabs 0 and 1 set the color; any other stored tab leaves the preview, toolbar and
        // listener color unchanged.
        switch (tabIndex)
        {
            case 0:
                penMenu.getDotSightCv().setCircleColor(currentColor);
                penToolbar.setPenColorAndOpacity(currentColor, opacity);
                penListener.onColorChanged(currentColor);
                break;
            case 1:
                penMenu.getDotSightCv().setCircleColor(hsbArgb);
                penToolbar.setPenColorAndOpacity(hsbArgb, opacity);
                penListener.onColorChanged(hsbArgb);
                break;
        }

        // The stroke was truncated to int above, so stroke 100.7 is shown as 100 * 23 / 255, about
        // 9.02.
        float displaySize = size * 23.0F / 255.0F;
        penMenu.getDotSightCv().setCircleSize(displaySize < 1.0F ? 1.0F : displaySize);
        penListener.onSizeChanged(displaySize < 1.0F ? 1.0F : displaySize);
        penMenu.getPenSizeSeekBar().setThumbPosition(size);
        penToolbar.setPenSizePosition(size);
        // The opacity slider is inverted, so opacity 200 places the thumb at 55.
        penMenu.getPenOpacitySeekBar().setThumbPosition(255 - opacity);
        penMenu.getDotSightCv().setCircleOpacity(opacity);
        penListener.onOpacityChanged(opacity);

        penMenu.getPaletteCv().getSwatchPaletteCv().getSwatchCv().setSelectorPosition(swatchPos);
        penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv().setColorItemSelect(hsbPosition);
        penMenu.getPaletteCv().getHsbPaletteCv().getH_seekBar().setThumbPosition(hSeekValue);
        penMenu.getPaletteCv().getHsbPaletteCv().getS_seekBar().setThumbPosition((int) sSeekValue);
        penMenu.getPaletteCv().getHsbPaletteCv().getB_seekBar().setThumbPosition((int) bSeekValue);
        penMenu.getPaletteCv().getHsbPaletteCv().getColorBlockCv().setBlockColor(colorBlockArray);
    }

    /** 펜 설정 메뉴의 HSB 피커 값을 현재 펜 상태와 동기화한다 */
    private void syncPenPickerFromState()
    {
        // Slider positions are the stored values scaled back to 0-255 and truncated: hue 180 gives
        // 127, and saturation 0.5 gives 127.
        int currentPen = PenStore.getInstance().getCurrentPen();
        int hsbPosition = PenStore.getInstance().getPen(currentPen).getHsbPos();
        float[] hsb = PenStore.getInstance().getPen(currentPen).getColorEntry(hsbPosition).getHsb();
        int hSeekValue = (int) (hsb[0] * (255.0F / 360.0F));
        penMenu.getPaletteCv().getHsbPaletteCv().getH_seekBar().setThumbPosition(hSeekValue);
        penMenu.getPaletteCv().getHsbPaletteCv().getS_seekBar().setThumbPosition((int) (hsb[1] * 255.0F));
        penMenu.getPaletteCv().getHsbPaletteCv().getS_seekBar()
                .setSeekBarBgColor(computeHsvColorWithOpacity(currentPen, hsbPosition));
        penMenu.getPaletteCv().getHsbPaletteCv().getB_seekBar().setThumbPosition((int) (hsb[2] * 255.0F));
    }

    /** HSB 인덱스에서 불투명도 없는 HSV 색상을 반환한다 */
    private int computeHsvColor(int penIndex, int hsbIndex)
    {
        // Alpha is fixed at 255 whatever the pen's opacity; HSVToColor reads the stored array as
        // hue 0-360 and saturation and value 0-1.
        return Color.HSVToColor(255, PenStore.getInstance().getPen(penIndex).getColorEntry(hsbIndex).getHsb());
    }

    /** HSB 인덱스에서 현재 불투명도가 적용된 HSV 색상을 반환한다 */
    private int computeHsvColorWithOpacity(int penIndex, int hsbIndex)
    {
        // Same color with the pen's opacity as alpha, truncated to int: opacity 127.6 gives alpha
        // 127.
        return Color.HSVToColor((int) PenStore.getInstance().getPen(penIndex).getOpacity(),
                PenStore.getInstance().getPen(penIndex).getColorEntry(hsbIndex).getHsb());
    }

    /** 도구 박스를 초기화하고 이벤트 리스너를 설정한다 */
    private void initToolBox()
    {
        this.toolBox = new ToolBoxView(this.context,
                ScreenUtils.scaleInt(true, 50),
                ScreenUtils.scaleInt(false, 100));
        // Starts invisible; menu item 2 shows it and hideToolBox closes it.
        this.toolBox.setVisibility(View.INVISIBLE);

        this.toolBox.setOnToolBoxEventListener(new ToolBoxView.OnToolBoxEventListener()
        {
            @Override
            public void onToolSelected(int itemPos, boolean isSelected)
            {
                // The box closes before the action is dispatched, so any dialog or listener
                // response starts with the box already gone.
                hideToolBox();
                // itemPos follows the order documented on setToolBoxItemState. Positions 0, 1 and
                // 6 dispatch without recording a pending action; 2 to 5 record theirs first. Other
                // positions only close the box.
                switch (itemPos)
                {
                    case 0:
                        penListener.onToolAction(ToolAction.INSERT_PIC, 0);
                        break;
                    case 1:
                        penListener.onToolAction(ToolAction.SET_ORIGIN, 0);
                        break;
                    case 2:
                        pendingAction = ToolAction.IMPORT_PDF;
                        penListener.onToolAction(ToolAction.IMPORT_PDF, 0);
                        break;
                    // Template change opens this controller's own dialog instead of calling the
                    // listener; the listener hears CHANGE_TEMPLATE only when OK is pressed with a
                    // template chosen.
                    case 3:
                        pendingAction = ToolAction.CHANGE_TEMPLATE;
                        showTemplateDialog();
                        break;
                    case 4:
                        pendingAction = ToolAction.DELETE_PAGE;
                        // -1 is passed as the page for a delete from the tool box, while the
                        // thumbnail long press passes the pressed position.
                        penListener.onToolAction(ToolAction.DELETE_PAGE, -1);
                        break;
                    case 5:
                        pendingAction = ToolAction.ADD_PAGE;
                        penListener.onToolAction(ToolAction.ADD_PAGE, 0);
                        break;
                    case 6:
                        penListener.onToolAction(ToolAction.EDIT_RECORDING, 0);
                        break;
                }
            }
        });
    }

    /** 돋보기 도구를 초기화한다 */
    private void initTouchHelper()
    {
        // The magnifier receives the container and menu bar; it is added to the container only in
        // attach.
        this.touchHelper = new MagnifierView(this.context, this.container, this.menuBar);
    }

    // ── 내부 메서드 ─────────────────────────────────────────────

    /** 메뉴바의 펜 항목이 선택되어 있으면 필기 도구바를 표시한다 */
    private void showPenToolbarIfReady()
    {
        // Passes only when the bar is shown and item 1 is selected, and either item 1 is enabled
        // or item 0 is both selected and enabled; the second case covers item 1 disabled by the
        // eraser branch. It never hides the toolbar, so on failure the current visibility is kept.
        if (this.menuBar.isMenuShown() && this.menuBar.isMenuItemSelected(1)
                && (this.menuBar.isMenuItemEnabled(1)
                || (this.menuBar.isMenuItemSelected(0)
                && this.menuBar.isMenuItemEnabled(0))))
        {
            this.penToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 템플릿 변경 다이얼로그를 표시한다.
     * {@link SwipePageView}로 배경 템플릿 프리뷰를 좌우 스와이프하며 선택한다.
     */
    private void showTemplateDialog()
    {
        // The dialog is assembled by hand: a fixed-size background frame holding a page indicator,
        // a swipe view of template previews and OK and Cancel buttons, all sized through
        // ScreenUtils.scaleWidthPx.
        FrameLayout dialogLayout = new FrameLayout(this.context);
        dialogLayout.setBackgroundResource(ResourceIdsPrimary.templateDialogBackground);
        FrameLayout.LayoutParams dialogParams =
                new FrameLayout.LayoutParams(
                        ScreenUtils.scaleWidthPx(686),
                        ScreenUtils.scaleWidthPx(492));
        dialogLayout.setLayoutParams(dialogParams);

        final Dialog dialog = new Dialog(this.context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(true);
        // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before setContentView, as
        // here; with the transparent window background only dialogLayout's own background shows.
        dialog.requestWindowFeature(1);
        dialog.setContentView(dialogLayout, dialogParams);
        dialog.show();

        // Back or outside-touch cancel clears the pending CHANGE_TEMPLATE; dismiss() alone does
        // not fire this listener, which is why the Cancel button resets pendingAction itself.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingAction = ToolAction.NONE;
            }
        });

        final PageIndicator indicator = new PageIndicator(this.context,
                ScreenUtils.scaleWidthPx(10),
                13,
                3,
                ScreenUtils.scaleWidthPx(378));
        dialogLayout.addView(indicator);

        final SwipePageView swipePageView = new SwipePageView(this.context,
                ScreenUtils.scaleWidthPx(462),
                ScreenUtils.scaleWidthPx(178),
                13,
                3,
                ScreenUtils.scaleWidthPx(122),
                ScreenUtils.scaleWidthPx(188),
                ScreenUtils.scaleWidthPx(48));
        FrameLayout.LayoutParams pviewParams =
                new FrameLayout.LayoutParams(
                        ScreenUtils.scaleWidthPx(462),
                        ScreenUtils.scaleWidthPx(178),
                        Gravity.CENTER_HORIZONTAL);
        pviewParams.topMargin = ScreenUtils.scaleWidthPx(150);
        swipePageView.setLayoutParams(pviewParams);
        dialogLayout.addView(swipePageView);

        // Page changes only move the indicator and taps are ignored; the selection is read from
        // the swipe view when OK is pressed.
        swipePageView.setOnPageChangeListener(new SwipePageView.PageChangeListener()
        {
            @Override
            public void onItemTapped(int page, int position) {}

            @Override
            public void onPageChanged(int page)
            {
                indicator.setIndicatorPosition(page);
            }
        });

        Button btnOk = new Button(this.context);
        StateListDrawable okBtnBg = new StateListDrawable();
        okBtnBg.addState(new int[]{-android.R.attr.state_pressed},
                this.context.getResources()
                        .getDrawable(ResourceIdsPrimary.templateOkNormal));
        okBtnBg.addState(new int[]{android.R.attr.state_pressed},
                this.context.getResources()
                        .getDrawable(ResourceIdsPrimary.templateOkPressed));
        btnOk.setBackground(okBtnBg);
        FrameLayout.LayoutParams okParams =
                new FrameLayout.LayoutParams(
                        ScreenUtils.scaleWidthPx(106),
                        ScreenUtils.scaleWidthPx(41),
                        Gravity.TOP | Gravity.LEFT);
        okParams.leftMargin = ScreenUtils.scaleWidthPx(207);
        okParams.topMargin = ScreenUtils.scaleWidthPx(407);
        btnOk.setLayoutParams(okParams);
        btnOk.setPadding(0, 0, 0, 0);
        dialogLayout.addView(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int[] bitmapStyleResIdArr = swipePageView.getBitmapStyleResIdArr();
                int page = swipePageView.getCurrentBlockIndex();
                int item = swipePageView.getSelectedPosition();
                // Nothing picked yet: the dialog stays up.
                if (item < 0)
                {
                    return;
                }
                // Templates are indexed three per page, so page 2 with item 1 selects array index
                // 7.
                int selected = 3 * page + item;
                penListener.onToolAction(ToolAction.CHANGE_TEMPLATE,
                        bitmapStyleResIdArr[selected]);
                // A confirmed choice leaves pendingAction as CHANGE_TEMPLATE; only the cancel
                // paths reset it.
                dialog.dismiss();
            }
        });

        Button btnCancel = new Button(this.context);
        StateListDrawable cancelBtnBg = new StateListDrawable();
        cancelBtnBg.addState(new int[]{-android.R.attr.state_pressed},
                this.context.getResources()
                        .getDrawable(ResourceIdsPrimary.templateCancelNormal));
        cancelBtnBg.addState(new int[]{android.R.attr.state_pressed},
                this.context.getResources()
                        .getDrawable(ResourceIdsPrimary.templateCancelPressed));
        btnCancel.setBackground(cancelBtnBg);
        FrameLayout.LayoutParams cancelParams =
                new FrameLayout.LayoutParams(
                        ScreenUtils.scaleWidthPx(106),
                        ScreenUtils.scaleWidthPx(41),
                        Gravity.TOP | Gravity.LEFT);
        cancelParams.leftMargin = ScreenUtils.scaleWidthPx(373);
        cancelParams.topMargin = ScreenUtils.scaleWidthPx(407);
        btnCancel.setLayoutParams(cancelParams);
        btnCancel.setPadding(0, 0, 0, 0);
        dialogLayout.addView(btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // Reset here because dismiss does not fire the cancel listener above.
                pendingAction = ToolAction.NONE;
            }
        });

        // Dims the screen behind the dialog by 0.6; the attributes are changed after show(), so
        // they are written back through setAttributes.
        WindowManager.LayoutParams windowAttrs = dialog.getWindow().getAttributes();
        windowAttrs.dimAmount = 0.6F;
        dialog.getWindow().setAttributes(windowAttrs);
    }

    // ── Public API ──────────────────────────────────────────────

    /** 모든 메뉴 뷰를 숨긴다 */
    public void hideAllMenus()
    {
        // The pen menu and tool box keep their visibility; only the bar, toolbar and magnifier are
        // hidden.
        this.menuBar.setVisibility(View.INVISIBLE);
        this.penToolbar.setVisibility(View.INVISIBLE);
        if (this.touchHelperEnabled)
        {
            this.touchHelper.setVisibility(View.INVISIBLE);
        }
    }

    /** 펜 설정 메뉴를 숨긴다 */
    public void hidePenMenu()
    {
        // 0 is View.VISIBLE. Closing the menu tries to bring the toolbar back, because the long
        // press that opened the menu hid it.
        if (this.penMenu.getVisibility() == 0)
        {
            this.penMenu.setVisibility(View.INVISIBLE);
            showPenToolbarIfReady();
        }
    }

    /** 필기 도구바를 숨긴다 */
    public void hidePenToolbar()
    {
        // Re-captures the magnifier only when the toolbar actually went from visible to hidden; an
        // already hidden toolbar changes nothing.
        if (this.penToolbar.getVisibility() == 0)
        {
            this.penToolbar.setVisibility(View.INVISIBLE);
            if (this.touchHelperEnabled)
            {
                this.touchHelper.captureContent();
            }
        }
    }

    /** 도구 박스를 숨긴다 */
    public void hideToolBox()
    {
        // Releasing item 2 keeps the bar's tool box item in step when the box is closed by another
        // path. The toolbar comes back only in notebook mode, matching attach, which shows it at
        // start only in that mode.
        if (this.toolBox.getVisibility() == 0)
        {
            this.toolBox.setVisibility(View.INVISIBLE);
            this.menuBar.setForceReleaseMenu(2);
            if (this.lectureMode.isNotebookMode())
            {
                showPenToolbarIfReady();
            }
            if (this.touchHelperEnabled)
            {
                this.touchHelper.captureContent();
            }
        }
    }

    /**
     * 강의 모드에 컨트롤러를 연결하고 초기 설정을 수행한다.
     *
     * @param lectureMode 연결할 NoteDocument 인스턴스
     */
    public void attach(NoteDocument lectureMode)
    {
        this.lectureMode = lectureMode;

        // The current pen is pushed to both selectors and applied in full; applyPenState calls the
        // listener, so setPenChangeListener must have run.
        int currentPen = PenStore.getInstance().getCurrentPen();
        this.penMenu.getPenBlockCv().setSelectedPen(currentPen);
        this.penToolbar.setSelectedPen(currentPen);
        applyPenState(currentPen);

        // Added in this order, so the magnifier draws on top, then the toolbar, tool box and pen
        // menu, over the menu bar from the constructor. Nothing is removed first, so a second
        // attach would add the same views again and addView throws IllegalStateException for a
        // view that already has a parent.
        this.container.addView(this.penMenu);
        this.container.addView(this.toolBox);
        this.container.addView(this.penToolbar);
        if (this.touchHelperEnabled)
        {
            this.container.addView(this.touchHelper);
        }

        this.menuBar.setNtbMode(lectureMode.isNotebookMode());

        if (lectureMode.isNotebookMode())
        {
            showPenToolbarIfReady();
        } else
        {
            this.penToolbar.setVisibility(View.INVISIBLE);
        }

        if (lectureMode.isNotebookMode())
        {
            // In notebook mode tool item 6, the one that sends EDIT_RECORDING, is disabled.
            this.toolBox.setItemEnabled(6, false);
        }

        // Fixed-bounds documents lose tool items 2 to 5 (PDF import, template, delete page, add
        // page) and show menu item 11, the SHOW_LINK toggle; other documents hide item 11.
        if (lectureMode.isFixedBounds())
        {
            this.toolBox.setItemEnabled(2, false);
            this.toolBox.setItemEnabled(3, false);
            this.toolBox.setItemEnabled(4, false);
            this.toolBox.setItemEnabled(5, false);
            this.menuBar.setShowItem(11);
            return;
        } else
        {
            this.menuBar.setHideItem(11);
        }
    }

    /**
     * Holds the flag from the last confirmed thumbnail selection; showPageDialog clears it to
     * false.
     */
    public boolean isMultiSelect()
    {
        return this.multiSelect;
    }

    public boolean isMenuItemSelected(int menuId)
    {
        return this.menuBar.isMenuItemSelected(menuId);
    }

    /** 메뉴바, 필기 도구바, 돋보기 뷰를 새로고침한다 */
    public void release()
    {
        // Nothing is removed or freed here; the null checks allow the call while touchHelper is
        // null because the magnifier is disabled.
        if (this.menuBar != null)
        {
            this.menuBar.refreshLayout();
        }
        if (this.penToolbar != null)
        {
            this.penToolbar.refreshLayout();
        }
        if (this.touchHelper != null)
        {
            this.touchHelper.resetPosition();
        }
    }

    /**
     * 메뉴 항목의 선택 상태를 설정한다.
     *
     * @param menuId   메뉴 항목 ID
     * @param selected 선택 상태
     */
    public void setMenuItemChecked(int menuId, boolean selected)
    {
        // The flag is handed to menuBar.setMenuItemDisabled. As in the other public methods that
        // change the bar, the magnifier then re-captures its content.
        this.menuBar.setMenuItemDisabled(menuId, selected);
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 메뉴 항목의 이미지를 변경한다.
     *
     * @param menuId      메뉴 항목 ID
     * @param normalRes   기본 이미지 리소스 ID
     * @param selectedRes 선택 상태 이미지 리소스 ID
     */
    public void setMenuItemState(int menuId, int normalRes, int selectedRes)
    {
        this.menuBar.setMenuItemBitmaps(menuId, normalRes, selectedRes);
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 대기 중인 도구 액션을 설정한다.
     *
     * @param action 설정할 도구 액션
     */
    public void setPendingAction(ToolAction action)
    {
        // Overwrites whatever is pending without checking the current value.
        this.pendingAction = action;
    }

    /**
     * 메뉴 항목을 TRUE로 설정하고 고정한다.
     *
     * @param menuId 메뉴 항목 ID
     */
    public void forceActivateMenu(int menuId)
    {
        this.menuBar.setForceActivateMenu(menuId);
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 지정한 색상으로 펜을 강제 설정한다.
     *
     * @param colorArgb ARGB 색상값
     */
    public void forceClickPenColor(int colorArgb)
    {
        // Closes both panels before forcing the toolbar color, as selectPenTool does.
        hidePenMenu();
        hideToolBox();
        this.penToolbar.setForceClickPenColor(colorArgb);
    }

    /**
     * REC/STOP/NEXT/PREV/LINK 퀵 액션을 해당 메뉴바 항목 선택으로 처리한다.
     *
     * @param action REC, STOP, NEXT, PREV, LINK 중 하나
     */
    public void handleQuickAction(QuickAction action)
    {
        this.hidePenMenu();
        this.hideToolBox();
        // Each handled action becomes a menu bar selection; PEN, HIGHLIGHTER, ERASER and the
        // colors have no case here and only close the panels.
        switch (action)
        {
            case REC:
                this.menuBar.selectMenuItem(4);
                break;
            case STOP:
                this.menuBar.selectMenuItem(5);
                break;
            case NEXT:
                this.menuBar.selectMenuItem(8);
                break;
            case PREV:
                this.menuBar.selectMenuItem(7);
                break;
            case LINK:
                this.menuBar.selectMenuItem(11);
                break;
        }
    }

    /**
     * 메뉴 항목을 FALSE로 설정하고 고정한다.
     *
     * @param menuId 메뉴 항목 ID
     */
    public void forceDisableMenuItem(int menuId)
    {
        this.menuBar.setForceMenuItemDisable(menuId);
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 여러 메뉴 항목을 일괄 비활성화한다.
     *
     * @param menuIds 비활성화할 메뉴 항목 ID 목록
     */
    public void forceDisableMenuItems(ArrayList menuIds)
    {
        // The raw list is cast unchecked: a non-Integer element throws ClassCastException and a
        // null element NullPointerException, after the ids before it were already disabled. The
        // magnifier re-captures once after the whole batch.
        for (Integer id : (ArrayList<Integer>) menuIds)
        {
            this.menuBar.setForceMenuItemDisable(id.intValue());
        }
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 메뉴 항목을 TRUE로 설정하고 고정한다.
     *
     * @param menuId 메뉴 항목 ID
     */
    public void forceEnableMenuItem(int menuId)
    {
        this.menuBar.setForceMenuItemEnable(menuId);
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 여러 메뉴 항목을 일괄 활성화한다.
     *
     * @param menuIds 활성화할 메뉴 항목 ID 목록
     */
    public void forceEnableMenuItems(ArrayList menuIds)
    {
        // Same batch handling and failure behavior as forceDisableMenuItems, enabling instead.
        for (Integer id : (ArrayList<Integer>) menuIds)
        {
            this.menuBar.setForceMenuItemEnable(id.intValue());
        }
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * PEN·HIGHLIGHTER·ERASER 퀵 액션을 처리한다.
     * 펜/하이라이터는 필기 도구를 선택하고 {@code colorArgb} 가 있으면 해당 색으로 강제 설정한다.
     * 지우개는 메뉴바의 지우개 항목을 선택한다.
     *
     * @param action  PEN, HIGHLIGHTER, ERASER 중 하나
     * @param colorArgb ARGB 색상값 (지우개는 0)
     */
    public void selectPenTool(QuickAction action, int colorArgb)
    {
        this.hidePenMenu();
        this.hideToolBox();
        switch (action)
        {
            case PEN:
                // An active eraser is undone first, with item 0 released and the same steps as
                // deselecting it in onMenuItemSelected, including ERASER 0. Then pen type 0 is
                // forced; colorArgb 0 keeps the current color.
                if (this.menuBar.isMenuItemSelected(0))
                {
                    this.menuBar.setForceReleaseMenu(0);
                    this.menuBar.setForceMenuItemEnable(1);
                    this.penListener.onToolAction(ToolAction.ERASER, 0);
                    this.penToolbar.exitForceClickMode();
                }
                this.penToolbar.setForceClickPenType(0);
                if (colorArgb != 0)
                {
                    this.penToolbar.setForceClickPenColor(colorArgb);
                }
                break;
            case HIGHLIGHTER:
                // Same as PEN, but forces pen type 2.
                if (this.menuBar.isMenuItemSelected(0))
                {
                    this.menuBar.setForceReleaseMenu(0);
                    this.menuBar.setForceMenuItemEnable(1);
                    this.penListener.onToolAction(ToolAction.ERASER, 0);
                    this.penToolbar.exitForceClickMode();
                }
                this.penToolbar.setForceClickPenType(2);
                if (colorArgb != 0)
                {
                    this.penToolbar.setForceClickPenColor(colorArgb);
                }
                break;
            case ERASER:
                // The eraser goes through menu bar item 0 instead of the toolbar; colorArgb is
                // ignored.
                this.menuBar.selectMenuItem(0);
                break;
        }
    }

    /**
     * 메뉴 항목의 강제 선택 상태를 해제한다.
     *
     * @param menuId 메뉴 항목 ID
     */
    public void forceReleaseMenu(int menuId)
    {
        this.menuBar.setForceReleaseMenu(menuId);
        if(this.touchHelperEnabled) {
            this.touchHelper.captureContent();
        }
    }

    /**
     * 펜 변경 리스너를 설정한다.
     *
     * @param listener PenChangeListener 인스턴스
     */
    public void setPenChangeListener(PenChangeListener listener)
    {
        // Set this before attach and before any view event; the callbacks call penListener without
        // a null check.
        this.penListener = listener;
    }

    /**
     * 도구박스 항목의 활성 상태를 변경한다.
     *
     * @param itemPos  도구 항목 위치 (0=사진삽입, 1=원점설정, 2=PDF가져오기,
     *                 3=템플릿변경, 4=페이지삭제, 5=페이지추가, 6=녹화편집)
     * @param enabled  활성화 여부
     */
    public void setToolBoxItemState(int itemPos, boolean enabled)
    {
        this.toolBox.setItemEnabled(itemPos, enabled);
    }

    /** 메뉴바를 다시 표시하고 필기 도구바도 함께 표시한다 */
    public void showMenuBar()
    {
        // The magnifier appears only when the bar reports its menu shown, the first condition
        // showPenToolbarIfReady also tests.
        this.menuBar.setVisibility(View.VISIBLE);
        showPenToolbarIfReady();
        if (this.touchHelperEnabled && this.menuBar.isMenuShown())
        {
            this.touchHelper.captureContent();
            this.touchHelper.setVisibility(View.VISIBLE);
        }
    }

    /** 필기 도구바가 숨겨져 있으면 다시 표시를 시도하고, 펜 설정 메뉴를 닫는다 */
    public void refreshMenus()
    {
        // Only a hidden toolbar triggers the re-show attempt and the magnifier capture. The pen
        // menu is then closed directly, not through hidePenMenu, so no second toolbar check runs.
        if (this.penToolbar.getVisibility() != View.VISIBLE)
        {
            showPenToolbarIfReady();
            if (this.touchHelperEnabled)
            {
                this.touchHelper.captureContent();
            }
        }
        if (this.penMenu.isShown())
        {
            this.penMenu.setVisibility(View.INVISIBLE);
        }
    }

    /** 썸네일 다이얼로그를 표시한다 */
    public void showPageDialog()
    {
        // A new dialog is built on every call and replaces the reference; multiSelect stays false
        // until a selection is confirmed.
        this.multiSelect = false;
        this.pageDialog = new ThumbPickerDialog(this.context, this.lectureMode);
        this.pageDialog.setListener(new ThumbPickerDialog.ActionListener()
        {
            @Override
            public void onSelectionConfirm(ArrayList pages, boolean isMultiSelect)
            {
                // The dialog's list is stored as given and returned by getSelectedPages; EXPORT is
                // sent after both fields are set, so the listener can read them.
                selectedPages = pages;
                multiSelect = isMultiSelect;
                penListener.onToolAction(ToolAction.EXPORT, 0);
            }

            @Override
            public void onItemClick(int position)
            {
                // Position 0 disables item 7, the one that sends PREV_PAGE, and any later position
                // enables it; position 3, for example, enables it and sends MOVE_TO_PAGE 3.
                if (position > 0)
                {
                    menuBar.setForceMenuItemEnable(7);
                } else
                {
                    menuBar.setForceMenuItemDisable(7);
                }
                // A click also records MOVE_TO_PAGE as pending and closes the dialog, while
                // onCheckToggle does neither.
                pendingAction = ToolAction.MOVE_TO_PAGE;
                penListener.onToolAction(ToolAction.MOVE_TO_PAGE, position);
                pageDialog.dismiss();
            }

            @Override
            public void onItemLongClick(int position)
            {
                // Asks for deletion of that position without closing the dialog or changing
                // pendingAction.
                penListener.onToolAction(ToolAction.DELETE_PAGE, position);
            }

            @Override
            public void onCheckToggle(int position)
            {
                if (position > 0)
                {
                    menuBar.setForceMenuItemEnable(7);
                } else
                {
                    menuBar.setForceMenuItemDisable(7);
                }
                penListener.onToolAction(ToolAction.MOVE_TO_PAGE, position);
            }
        });
        this.pageDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling clears whatever was pending, including the THUMBNAIL set by menu item
                // 6.
                pendingAction = ToolAction.NONE;
            }
        });
        this.pageDialog.show();
    }

    /** 썸네일 다이얼로그를 닫는다 */
    public void dismissPageDialog()
    {
        // pageDialog is null until showPageDialog has run, so calling this first throws
        // NullPointerException.
        this.pageDialog.dismiss();
        this.pendingAction = ToolAction.NONE;
    }

    public void releasePenToolbar()
    {
        // Releases the eraser item and leaves force click mode, but does not re-enable item 1 or
        // send ERASER 0 as selectPenTool does.
        this.menuBar.setForceReleaseMenu(0);
        this.penToolbar.exitForceClickMode();
    }

    /** 썸네일 다이얼로그가 표시 중이면 그리드 작업을 멈춘다 */
    public void dismissPageDialogIfShowing()
    {
        // Only stops the dialog's grid; the dialog stays open and pendingAction is unchanged.
        if (this.pageDialog != null && this.pageDialog.isShowing()) {
            this.pageDialog.stopGrid();
        }
    }

    /**
     * 현재 대기 중인 도구 액션을 반환한다.
     *
     * @return 대기 중인 ToolAction
     */
    public ToolAction getPendingAction()
    {
        return this.pendingAction;
    }

    /**
     * 썸네일로 선택된 페이지 목록을 반환한다.
     *
     * @return 선택된 ArrayList
     */
    public ArrayList getSelectedPages()
    {
        return this.selectedPages;
    }

    /**
     * 페이지 선택 개수를 반환한다.
     *
     * @return 선택된 Arraylist 크기
     */
    public int getSelectedPageCount()
    {
        // Before any confirmed selection this counts the empty list from the constructor and
        // returns 0.
        return this.selectedPages.size();
    }

}
