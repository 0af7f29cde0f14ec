/*
 * Runs one note page screen. onCreate reads a note from intent extras, checks whether it may be
 * opened, and then builds the page view, the menu bar, the audio recorder, the action item overlay
 * and the media players as children of one FrameLayout. Page moves go through onNextPageRequest,
 * onPrevPageRequest and jumpToPage. While audio is recording, these first stop it and leave
 * pendingPageChange, pendingPageDirection or pendingPage set, so the recorder's save callback can
 * finish the move and resume recording. Pen batches arrive in drawStroke, which clips them to the
 * screen and shows edge hints. Screen video, export, PDF import and action items run through
 * activity results, worker threads and dialogHandler messages that return to the UI thread.
 */
package com.tormelor.edulecture;

import app.res.ActivityStack;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;

import media.ui.ActionItemsView;
import media.ui.BrowserView;
import media.ui.SoundPlayerView;
import media.ui.VideoPlayerView;

import app.media.AudioRecordView;

import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NotePreferences;

import app.storage.AppStorage;
import app.storage.NoteManager;

import app.util.ScreenUtils;
import app.util.ServerAddress;

import app.image.DeviceStorage;
import app.image.PhotoToolController;

import view.NoteView;

import app.pen.PenStatusListener;

import app.dialog.DialogHelper;
import app.dialog.TextInputDialog;
import app.dialog.WaitDialog;

import app.bluetooth.PenConnector;

import app.velsazo.ActionItem;
import app.velsazo.VelsaZoManager;

import feature.PenDeviceBridge;
import feature.PageLayout;
import feature.PageLayoutStore;
import feature.AppState;
import feature.TouchTransform;

import app.alrabex.MotionSampleBatch;
import app.alrabex.PageActivity2;

import R.PenStore;

import androidx.documentfile.provider.DocumentFile;

import app.download.DownloadResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tormelor.edulecture.mp4rec.Mp4RecSrv;
import com.tormelor.edulecture.view.DragPanel;
import com.tormelor.edulecture.view.MessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;

/**
 * 노트 페이지 화면입니다.
 */
public class PageActivity extends PageActivity2
{
    // 초기화 상태 종류
    private enum OpenResult
    {
        /**
         * onCreate starts from this value and lowers it as checks fail. Only this value builds the
         * page UI; each of the other three shows a non-cancelable dialog whose button finishes the
         * activity.
         */
        OPEN_OK,               // 성공
        INCORRECT_NOTE,        // 노트 정보가 틀림
        NO_PERMITION,          // 권한이 없음
        EXPIRE_DATE,           // 유효기간이 지남
    }

    // 화면 컨트롤 상태
    enum ControlState {
        /**
         * setControlState turns each value into lists of menu item indices 0 to 11 to enable or
         * disable. The same indices are passed to the many controlBar.forceEnableMenuItem and
         * forceDisableMenuItem calls in the class, so a change to their meaning has to be made
         * everywhere.
         */
        STANBY,     // 대기화면 처리
        PLAY,       // 재생화면 처리
        REC,        // 녹화화면 처리
        ALL_DISABLE // 전체 disable
    }

    /**
     * Read from ScreenUtils in onCreate, in portrait terms. Code that needs the page's own width
     * and height, such as initActionItemsView, setupPlayers and drawStroke, swaps the two when
     * pageView.isLandscape() is true.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Starts as the SELECTED_NOTE_ID extra and is replaced by the note's own id string on a
     * successful open. onPause uses it as the NotePreferences key for the last page, and
     * setupPlayers uses it as the folder name that holds fbActions.xml.
     */
    private String noteId;

    // 화면 위치 조정용 객체
    private FrameLayout rootLayout;

    // 기능 버튼 영역 객체
    private LectureMenuController controlBar;

    // 노트 표시 영역 객체
    private NoteView pageView;

    // 녹화 / 녹음 영역 객체
    private AudioRecordView recorderView;

    // 에디터 관련
    private PhotoToolController editController;

    // 디바이스 접속 상태 표시용
    private DragPanel toolPanel;

    // 가장자리 표시 객체들
    private FrameLayout leftEdgeHint;
    /**
     * Kept as a field so drawStroke can move the hint strip between the left and right edges by
     * rewriting leftMargin. onConfigurationChanged resizes its height to the new scaled screen
     * height.
     */
    private FrameLayout.LayoutParams leftEdgeParams;
    private FrameLayout topEdgeHint;
    private FrameLayout.LayoutParams topEdgeParams;

    /**
     * Created lazily by onPageDone. onPause and clearPageState dismiss it and set it to null, so
     * the next onPageDone builds a fresh dialog with a new cancel listener.
     */
    private MessageDialog loadingDialog;

    // 저장/내보내기 상태 콜백값
    private DownloadResult.ResultCode saveResult;

    /**
     * Non-cancelable spinner. It is shown while a modified notebook page is saved before a jump or
     * before the exit dialog finishes the activity, and it is dismissed from the worker thread
     * that did the save.
     */
    private ProgressDialog pageJumpDialog;
    /**
     * Shown by the page step methods while a modified notebook page is saved on a worker thread,
     * and dismissed before the step is posted back to the UI thread.
     */
    private WaitDialog busyDialog;

    // 동영상 플레이어 영역 객체
    private VideoPlayerView moviePlayerView;

    // 외부 URL 뷰어 영역 객체
    private BrowserView urlViewer;

    // 사운드 플레이어 영역 객체
    private SoundPlayerView soundPlayerView;

    // 액션아이템 영역 객체
    private ActionItemsView actionItemsView;

    /**
     * Created by startExportNote. progressHandler rewrites its message with the running count, and
     * its dismiss listener reports success. It must exist before the export thread sends
     * PROGRESS_MESSAGE.
     */
    private ProgressDialog saveProgressDialog;
    /**
     * Built when the screen capture consent comes back as request 7000, carrying the result code
     * and data. It is held until the user picks a folder and names the file, and it is then passed
     * to startRecordingService.
     */
    private Intent recServiceIntent;
    /**
     * Created only by initMediaRecorder, which runs only in notebook mode. onDestroy releases it
     * under the same condition, and stopScreenRecording resets it so a later recording can prepare
     * it again.
     */
    private MediaRecorder mediaRecorder;
    private MediaProjectionManager projectionManager;
    /**
     * Set to this at the start of onCreate. Dialogs, toasts and anonymous listeners use it as
     * their context.
     */
    private Context context2;

    /**
     * Chooses how a running audio recording is finished. true means a fresh recording that
     * saveRecording stores; false means the take was started with startAppendRecording and
     * appendTempToRecording adds it to the page's existing audio. resumeRecording and the record
     * choice dialog set it.
     */
    private boolean recordPaused;

    /**
     * Sent with requestPermissions and matched in onRequestPermissionsResult. The screen capture
     * consent uses the literal 7000 instead of one of these fields.
     */
    private final int recPermissionCode = 9101;
    private final int treeRequestCode = 9200;
    private final int pdfRequestCode = 9201;
    private final int pdfDirRequestCode = 9202;
    private final int reservedCode = 5;
    /**
     * what code handled by progressHandler; the export thread sends it with the new progress text
     * under the key PerStr.
     */
    private final int PROGRESS_MESSAGE = 9001;

    // 페이지 관련
    private int currentPageIndex = 0;
    /**
     * Start and end colours for the edge hint gradients. Both have the same RGB; the first has
     * alpha 0x88 and the second alpha 0, so each hint is strongest at the screen border and fades
     * toward the page.
     */
    private int[] gradientColors = { 0x88ff5555, 0x00ff5555 };

    // 초기화 완료 여부
    private boolean isStandaloneMode = false;
    /**
     * true while a page move waits for a recording to be saved. onSaveFinished reads it to carry
     * out the move, and goNextPage, goPrevPage and jumpToPageIndex read it to resume recording
     * after the move. Each of those clears it when it is done.
     */
    private boolean pendingPageChange = false;
    private int pendingPageDirection = 0; // 0: none, 1: next, -1: prev
    /**
     * Set by the exit dialog when it stops a running recording. onSaveFinished then releases the
     * pages and finishes the activity instead of moving pages.
     */
    private boolean isStopRequested = false;
    /**
     * Set by toggleRecording when it begins saving a recording, and cleared by the recorder's stop
     * and save callbacks. onPause polls it and does not return until it is false.
     */
    private boolean isStoppingRecord = false;

    /**
     * Copied from note.isNotebookMode(). It selects the ntb or lec export type, skips creating the
     * audio recorder (so recorderView stays null), creates the screen video recorder, and makes
     * page steps save modified pages first.
     */
    private boolean isNtb = false;
    /**
     * Copied from note.isFixedBounds(). It makes setupPlayers precompute page addresses, lets
     * saveCurrentPageState take a page address without a pen connected, and lets loadPgCalibration
     * build bounds straight from page size and margins when no calibration file exists.
     */
    private boolean currentFixedMode = false;
    /**
     * Copied from note.hasAddressRange(). It controls whether the action item overlay, the movie
     * and sound players and the action menu item 11 exist. It also controls whether page numbers
     * from the device cause jumps and whether item 8 is disabled on the last page.
     */
    private boolean hasFbActions = false;

    // 터치 드래그 gesture 판별용 플래그
    private boolean isTouchDragging = false;

    /**
     * Cancelled before a new notice is made, so repeated taps replace the message instead of
     * queueing toasts.
     */
    private Toast noticeToast = null;
    private String userId = "";
    /**
     * Set in onPause and cleared in onResume. canChangePage refuses every page change while it is
     * set.
     */
    private boolean isPaused = false;
    private Toast warningToast = null;
    /**
     * Zero-based target of a jump that is waiting for a recording save; -1 means none. jumpToPage
     * sets it, onSaveFinished reads it, and saveCurrentPageState and jumpToPageIndex reset it.
     */
    private int pendingPage = -1;

    // 내보내기 정보
    private boolean isExportAll = false;
    /**
     * Expiry text passed to the encrypted export. showExportDialog passes null when no expiry is
     * chosen, otherwise year/month/day with a one-based month.
     */
    private String exportDate = "";
    private String exportFileType = "";
    private String exportFileName = "";

    // 녹화 파일 위치
    Uri pdfUri = null;
    /**
     * Default file name offered for a screen recording. It is taken from the note name and
     * replaced by what the user types.
     */
    private String recordBaseName = "";
    private final String VIDEO_EXTENSION = "mp4";

    /**
     * Created as a field, so it is tied to the activity's thread, and the export worker posts to
     * it to change saveProgressDialog text there. The PerStr entry carries the whole message, not
     * just a number.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROGRESS_MESSAGE) {
                Bundle b = msg.getData();
                String str = b.getString("PerStr");
                saveProgressDialog.setMessage(str);
            }
        }
    };

    /**
     * UI-thread sink for worker threads and callbacks. Each what code from 1001 to 1009 picks an
     * alert. Some codes also release menu item 4, hide the pen toolbar and restore the STANBY menu
     * state, so a failed or finished recording never leaves the record button checked.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A new builder is made for each message because AlertDialog.Builder is used once per
            // show.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
            switch (msg.what) {
                // Sent when openNote fails to give a page. It clears pendingPageChange so a later
                // save callback does not resume recording, and restores STANBY only after the user
                // confirms.
                case 1001:
                    // 페이지 이동 실패 메시지
                    pendingPageChange = false;
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.last_page_error)
                            .setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setControlState(ControlState.STANBY);
                                }
                            }).show();
                    break;
                // Sent when a picked PDF name does not stay directly inside the temp folder, or
                // when saveNoteAs returns a negative result.
                case 1002:
                    // pdf 에러 메시지
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.pdf_import_failed)
                            .setPositiveButton(ResourceIdsSecondary.ok, null).show();
                    break;
                // Sent by the export worker for any failed result. The type name in the message
                // follows isNtb.
                case 1003:
                    // 내보내기 실패
                    String errMsg = isNtb ? getString(ResourceIdsSecondary.export_failed, "NTB") : getString(ResourceIdsSecondary.export_failed, "LEC");
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(errMsg)
                            .setPositiveButton(ResourceIdsSecondary.ok, null).show();
                    break;
                // Sent by onSaveFinished when the recording could not be saved for lack of space.
                case 1004:
                    // 녹음 저장 오류 - 용량 부족
                    controlBar.forceReleaseMenu(4);
                    setControlState(ControlState.STANBY);
                    controlBar.hidePenToolbar();
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.rec_save_failed_memory)
                            .setPositiveButton(ResourceIdsSecondary.ok, null).show();
                    break;
                // Sent when the recorder or screen recorder cannot start. pendingPageChange is
                // cleared so no pending page move resumes recording.
                case 1005:
                    // 녹음 시작 오류
                    pendingPageChange = false;
                    controlBar.forceReleaseMenu(4);
                    setControlState(ControlState.STANBY);
                    controlBar.hidePenToolbar();
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.rec_start_failed)
                            .setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setControlState(ControlState.STANBY);
                                }
                            }).show();
                    break;
                // Sent from onRecordStopped after the recorder has stopped by itself, after the UI
                // was already reset on the UI thread.
                case 1006:
                    // 녹화완료 메시지
                    controlBar.forceReleaseMenu(4);
                    setControlState(ControlState.STANBY);
                    controlBar.hidePenToolbar();
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.rec_completed)
                            .setPositiveButton(ResourceIdsSecondary.ok, null).show();
                    break;
                // Sent by fetchContentUrl when the server answers 200 but the body is empty or
                // equals -1.
                case 1007:
                    builder.setTitle(ResourceIdsSecondary.alert_title)
                            .setMessage(ResourceIdsSecondary.content_not_found)
                            .setPositiveButton(ResourceIdsSecondary.ok, null)
                            .show();
                    break;
                // Sent by fetchContentUrl when no connection object is returned or an exception is
                // thrown.
                case 1008:
                    builder.setTitle(ResourceIdsSecondary.alert_title)
                            .setMessage(ResourceIdsSecondary.connection_failed)
                            .setPositiveButton(ResourceIdsSecondary.ok, null)
                            .show();
                    break;
                // msg.obj must hold the text built by fetchContentUrl from the HTTP status code
                // and message. It fills the placeholder in the http_error string.
                case 1009:
                    String httpErrorMsg = getString(ResourceIdsSecondary.http_error, msg.obj);
                    builder.setTitle(ResourceIdsSecondary.alert_title)
                            .setMessage(httpErrorMsg)
                            .setPositiveButton(ResourceIdsSecondary.ok, null)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * true from startRecordingService until stopScreenRecording. prepareMediaRecorder clears it on
     * failure, which is how startRecordingService detects that prepare went wrong. handleFbAction
     * also reads it to block a second recording.
     */
    private boolean isServiceRecording = false;
    /**
     * Even pixel size chosen by prepareMediaRecorder and sent to the recording service with the
     * encoder surface.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    // 화면 녹화 시작 요청 수신
    private BroadcastReceiver startRecReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the recorder that prepareMediaRecorder already prepared. The broadcast is
            // ignored once isServiceRecording is false, so a late START_REC after
            // stopScreenRecording does not call start on a reset recorder.
            if ("START_REC".equals(intent.getAction()) && isServiceRecording) {
                mediaRecorder.start();
            }
        }
    };

    public PageActivity() {
    }

    /**
     * Reads the extras, decides between an empty calibration screen, a note screen and an error
     * exit, and always registers the START_REC receiver at the end, so onDestroy can unregister it
     * in every case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the activity stack matches the activity's
        // lifetime.
        ActivityStack.getInstance().pushActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        screenWidth = ScreenUtils.windowWidth;
        screenHeight = ScreenUtils.windowHeight;

        context2 = this;
        ScreenUtils.initDisplayMetrics(this);   // 화면제어 시 크기조절을 위해 현재 화면의 크기를 얻기 위해 호출한다.
        Intent intent = getIntent();

        // 전달받은 값 설정하기
        int index = intent.getIntExtra("CURRENTNOTEINDEX", -99);
        int packIndex = intent.getIntExtra("SELECTED_PACK_INDEX", -1);
        noteId = intent.getStringExtra("SELECTED_NOTE_ID");
        int startPage = intent.getIntExtra("START_PAGE_NUM", -99);
        long startAddr = intent.getLongExtra("START_PAGE_ADDRESS", -9999);

        // May be null when the caller did not pass it. fetchContentUrl sends it through
        // String.valueOf, and openTouchnEdu passes it as the account extra.
        userId = intent.getStringExtra("USER_ID"); // 외부 서비스 연동을 위해 전달받은 사용자ID를 저장

        // Root container for every child view. Children added later draw above earlier ones, which
        // is why the page view is added first and players and hints after it.
        rootLayout = new FrameLayout(context2);
        ViewGroup.MarginLayoutParams loparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loparam.setMargins(0, 0, 0, 0);
        rootLayout.setLayoutParams(loparam);

        pageJumpDialog = new ProgressDialog(context2);
        pageJumpDialog.setMessage(context2.getString(ResourceIdsSecondary.moving_page));
        pageJumpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pageJumpDialog.setCancelable(false);

        busyDialog = new WaitDialog(context2);

        NoteDocument note = null;
        // With neither a list index nor a note id, the screen shows no note, only the photo tool
        // in ORIGIN mode. isStandaloneMode makes the configuration, pause and reset code skip the
        // menus and the recorder.
        if (index < 0 && (noteId == null || noteId.isEmpty())) {
            setContentView(rootLayout);
            isStandaloneMode = true;
            editController = new PhotoToolController(this, null);
            editController.setMode(PhotoToolController.ToolMode.ORIGIN);
        } else {
            isStandaloneMode = false;

            // A JSONException leaves note null, which the check below turns into INCORRECT_NOTE.
            try {
                // A list index takes precedence over the id. packIndex -1 reads from the top-level
                // list; any other value first selects that pack.
                if (index >= 0) {
                    if (packIndex == -1) {
                        note = NoteDatabase.getInstance().getNote(index);
                    } else  {
                        note = NoteDatabase.getInstance().getPack(packIndex).getNote(index);
                    }
                } else {
                    note = new NoteDocument(noteId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OpenResult openResult = OpenResult.OPEN_OK;
            // Checks run in order. A null note fails first. A note with hasText(true) and no
            // readable text is refused. If the owner text matches this device's serial, the last
            // allowed date is checked. A readable note owned by another serial opens without a
            // date check.
            if (null == note) {
                openResult = OpenResult.INCORRECT_NOTE;
            } else  if(note.hasText(true)) {
                // 보안 노트인 경우, 권한 체크
                if(!note.hasAnyText()) {
                    // 권한 없음
                    openResult = OpenResult.NO_PERMITION;
                } else {
                    // 읽을 수 있는 경우, 소유자 체크
                    String owner = note.getText(false);
                    if(DeviceStorage.hasSerial(owner)) {
                        // 소유자인 경우, 기간 체크
                        Calendar current = Calendar.getInstance();
                        // The date is built as year/month/day with no zero padding. Calendar.MONTH
                        // is zero-based, so 1 is added, and the third month gives 3 rather than
                        // 03. isBeforeLastDate returning false gives EXPIRE_DATE.
                        if (false == note.isBeforeLastDate(current.get(Calendar.YEAR) + "/" + (current.get(Calendar.MONTH) + 1) + "/" + current.get(Calendar.DAY_OF_MONTH))) {
                            openResult = OpenResult.EXPIRE_DATE;
                        }
                    }
                }
            }

            // 처리 결과에 따라 화면 구성
            switch (openResult) {
                case OPEN_OK: // 초기화 되었음

                    // Replaced with the note's own id so the preferences key and the action folder
                    // name match the note actually opened, even when it was found by list index.
                    noteId = note.getNoteIdString();
                    isNtb = note.isNotebookMode();
                    currentFixedMode = note.isFixedBounds();
                    hasFbActions = note.hasAddressRange();

                    // Order matters. setupPageView creates pageView, which initRecorderView and
                    // initActionItemsView use. The menu controller is created after the page view
                    // so its views sit above it in rootLayout.
                    setupPageView();
                    initRecorderView();
                    pageView.swapNoteManager(note);
                    if(hasFbActions) {
                        initActionItemsView();
                    }
                    initPageViewController();

                    // The photo tool is bound to pageView. Its state is read by canChangePage,
                    // drawStroke, onBackPressed and onDeviceReset.
                    editController = new PhotoToolController(this, pageView);
                    // 에디터 상태변화 콜백 등록
                    editController.setStateListener(new PhotoToolController.StateListener() {
                        @Override
                        public void onStateChanged(PhotoToolController.ToolStatus status) {
                            if(status == PhotoToolController.ToolStatus.STARTED) {
                                setControlState(ControlState.ALL_DISABLE);
                                if(editController.getMode() == PhotoToolController.ToolMode.ORIGIN ||
                                        editController.getMode() == PhotoToolController.ToolMode.PASTE) {
                                    if (controlBar.isMenuItemSelected(11)) {
                                        actionItemsView.setVisibility(View.INVISIBLE);
                                    }
                                    controlBar.hideAllMenus();
                                    setUsePenDetect(false);
                                }
                            } else {
                                if (controlBar.isMenuItemSelected(11)) {
                                    actionItemsView.setVisibility(View.VISIBLE);
                                }
                                setControlState(ControlState.STANBY);
                                controlBar.showMenuBar();
                                setUsePenDetect(true);
                            }
                        }
                    });

                    // 장치 연결 상태 표시
                    toolPanel = new DragPanel(context2, ScreenUtils.scaleBaseHeight);
                    rootLayout.addView(toolPanel);
                    if(isNtb) {
                        if (!isDeviceReady()) {
                            toolPanel.setVisibility(View.VISIBLE);
                        } else {
                            toolPanel.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        toolPanel.setVisibility(View.INVISIBLE);
                    }

                    // recorderView is null for notebooks, so only lecture notes receive the note's
                    // audio format.
                    if(recorderView != null) {
                        recorderView.setRecordSettingData(note.getAudioFormat());
                    }

                    // Called after the page, recorder, overlay, menu and panel are added, so the
                    // first layout already contains them.
                    setContentView(rootLayout);

                    setControlState(ControlState.STANBY);

                    // With a device ready, finger touches are locked out of drawing and toolbox
                    // item 1 shows the device state. Both are reversed by the device attach and
                    // detach callbacks.
                    if(isDeviceReady()) {
                        controlBar.setToolBoxItemState(1,true);
                        pageView.setTouchLocked(true);
                    } else {
                        controlBar.setToolBoxItemState(1,false);
                        pageView.setTouchLocked(false);
                    }

                    // PenStore keeps the pen as an ordinal of NoteView.PenType, so reordering that
                    // enum changes which pen is restored.
                    pageView.setPenType(NoteView.PenType.values()[PenStore.getInstance().getCurrentPen()]);

                    controlBar.attach(pageView.getCurrentNote());

                    // 가장자리 표시 설정
                    leftEdgeHint = new FrameLayout(context2);
                    leftEdgeHint.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors));
                    leftEdgeParams = new FrameLayout.LayoutParams(50, ScreenUtils.scaleBaseHeight);
                    leftEdgeParams.leftMargin = 0;
                    leftEdgeParams.topMargin = 0;
                    leftEdgeHint.setLayoutParams(leftEdgeParams);
                    leftEdgeHint.setVisibility(View.INVISIBLE);
                    rootLayout.addView(leftEdgeHint);

                    topEdgeHint = new FrameLayout(context2);
                    topEdgeHint.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));
                    topEdgeParams = new FrameLayout.LayoutParams(ScreenUtils.scaleBaseWidth, 50);
                    topEdgeParams.leftMargin = 0;
                    topEdgeParams.topMargin = 0;
                    topEdgeHint.setLayoutParams(topEdgeParams);
                    topEdgeHint.setVisibility(View.INVISIBLE);
                    rootLayout.addView(topEdgeHint);

                    // Runs after controlBar and the overlay exist, because it activates menu item
                    // 11 and calls saveCurrentPageState.
                    setupPlayers();

                    // 시작페이지 설정
                    if (startPage < 0) {
                        if (startAddr > 0) {
                            startPage = indexOfAddress(startAddr) + 1;
                        } else {
                            startPage = NotePreferences.getInstance().getInt(noteId);
                        }
                    }

                    // Clamped to the page count, so a stored page from a longer version of the
                    // note opens the last page instead of failing.
                    if (startPage > note.getPageCount()) {
                        startPage = note.getPageCount();
                    }

                    // The pending MOVE_TO_PAGE action is set before the jump because
                    // jumpToPageIndex clears it when done. Page 1 needs no jump.
                    if (startPage > 1) {
                        controlBar.setPendingAction(LectureMenuController.ToolAction.MOVE_TO_PAGE);
                        jumpToPageIndex(startPage - 1);
                    } else {
                        // 액션아이템 처리
                        if (hasFbActions && (currentPageIndex + 1) == pageView.getCurrentNote().getPageCount()) {
                            controlBar.forceDisableMenuItem(8);
                        }
                    }

                    // Calibration comes from one source, checked in this order: a connected pen
                    // loads its calibration file, a ready bridge device loads its own file, and
                    // plain drawing mode maps points saved in ORIGIN_SETTING, where missing keys
                    // read as 0.
                    if (AppState.penConnected) {
                        loadPgCalibration();
                        if (PenConnector.getInstance() != null) {
                            PenConnector.getInstance().setContext(context2);
                            // On reconnect the page is locked to pen input again, the panel is
                            // hidden, the pen operating mode is set and the stream is resumed. A
                            // disconnect only closes an open URL viewer.
                            PenConnector.getInstance().setCallback(new PenConnector.ConnectCallback() {
                                @Override
                                public void onConnected() {
                                    controlBar.setToolBoxItemState(1,true);
                                    pageView.setTouchLocked(true);
                                    toolPanel.setVisibility(View.INVISIBLE);

                                    AppState.penManager.setOpMode((byte)1, new PenStatusListener() {
                                        @Override
                                        public void onPenStatus(short status) {
                                        }
                                    });

                                    startPageSdk();
                                    AppState.penManager.resumeStream(null);
                                }

                                @Override
                                public void onDisconnected() {
                                    if(urlViewer != null && urlViewer.isShown()) {
                                        hideUrlViewer();
                                    }
                                }
                            });
                        }
                    } else if (PenDeviceBridge.ready) {
                        loadNlCalibration();
                    } else if (TouchTransform.drawing) {
                        SharedPreferences originSettings = context2.getSharedPreferences("ORIGIN_SETTING", 0);
                        TouchTransform.setStartPoints(originSettings.getFloat("FIRST_POINT_X", 0), originSettings.getFloat("FIRST_POINT_Y", 0), originSettings
                                .getFloat("SECOND_POINT_X", 0), originSettings.getFloat("SECOND_POINT_Y", 0));
                        TouchTransform.setEndPoints(originSettings.getFloat("FIRST_PEN_X", 0), originSettings.getFloat("FIRST_PEN_Y", 0),
                                originSettings.getFloat("SECOND_PEN_X", 0), originSettings.getFloat("SECOND_PEN_Y", 0));
                        TouchTransform.setPageSize(screenWidth, screenHeight, pageView.isLandscape());
                    }

                    // Only notebooks get a MediaRecorder. onDestroy and the rec action in
                    // handleFbAction test the same condition before touching it.
                    if (isNtbMode()) {
                        initMediaRecorder();
                    }

                    break;

                // Covers every result except OPEN_OK; the inner switch only chooses the message
                // text.
                default:

                    // 초기화 오류
                    String errMsg = "";
                    switch(openResult)
                    {
                        case INCORRECT_NOTE:
                            errMsg = getString(ResourceIdsSecondary.incorrect_note);
                            break;
                        case NO_PERMITION:
                            errMsg = getString(ResourceIdsSecondary.no_permission_note);
                            break;
                        case EXPIRE_DATE:
                            errMsg = getString(ResourceIdsSecondary.expired_note);
                            break;
                        default:
                            break;
                    }

                    // Cleared before the non-cancelable error dialog. The only way out of the
                    // dialog is its button, which finishes the activity.
                    penInputEnabled = false;
                    // 초기화 오류 메시지 표시 후 종료 처리
                    new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                            .setTitle(ResourceIdsSecondary.alert_title)
                            .setMessage(errMsg)
                            .setCancelable(false)
                            .setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            }).show();

                    break;
            }
        }

        // Android 13 and later require an export flag for runtime receivers. RECEIVER_NOT_EXPORTED
        // keeps the START_REC broadcast to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(startRecReceiver, new IntentFilter("START_REC"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(startRecReceiver, new IntentFilter("START_REC"));
        }
    }

    /**
     * Both orientation branches do the same work: remeasure the screen, release the menu layout,
     * resize the device panel and edge hints, and relayout the page. The calibration-only screen
     * only remeasures, since it has no menu or hints.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isStandaloneMode) {
            // 보정 전용 화면에는 메뉴와 가장자리 표시가 없다.
            ScreenUtils.initDisplayMetrics(context2);
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 세로에서 가로로 변경
            ScreenUtils.initDisplayMetrics(context2);
            // Released before the page relayout; the menu bar is rebuilt against the new metrics
            // by code outside this file.
            controlBar.release();

            if(toolPanel != null) {
                toolPanel.refreshLayout(ScreenUtils.scaleBaseHeight);
            }

            // The left hint spans the full new height and the top hint the full new width. Their
            // margins stay where drawStroke last put them.
            leftEdgeParams.height = ScreenUtils.scaleBaseHeight;
            leftEdgeHint.setLayoutParams(leftEdgeParams);

            topEdgeParams.width = ScreenUtils.scaleBaseWidth;
            topEdgeHint.setLayoutParams(topEdgeParams);

            pageView.refreshLayout();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 가로에서 세로로 변경
            ScreenUtils.initDisplayMetrics(context2);
            controlBar.release();

            if(toolPanel != null) {
                toolPanel.refreshLayout(ScreenUtils.scaleBaseHeight);
            }

            leftEdgeParams.height = ScreenUtils.scaleBaseHeight;
            leftEdgeHint.setLayoutParams(leftEdgeParams);

            topEdgeParams.width = ScreenUtils.scaleBaseWidth;
            topEdgeHint.setLayoutParams(topEdgeParams);

            pageView.refreshLayout();
        }
    }

    /**
     * A move is refused while paused, while any menu action is pending, while the recorder panel
     * is shown or playback is not stopped, or while the photo tool has state. userInitiated true
     * refuses any tool state. false still allows ORIGIN mode, because drawStroke passes those
     * batches to the tool.
     */
    private boolean canChangePage(boolean userInitiated) {
        if (isPaused) {
            return false;
        }

        // The standalone calibration screen has no menus.
        if (controlBar != null && controlBar.getPendingAction() != LectureMenuController.ToolAction.NONE) {
            return false;
        }

        // Covers both an open recorder panel and playback that is paused or running, since either
        // would be left playing audio for the wrong page.
        if (recorderView != null && (recorderView.isShown() || recorderView.playState != AudioRecordView.RecordPlayState.PLAY_STOP)) {
            return false;
        }

        if (editController != null && editController.hasState()) {
            if (userInitiated || editController.getMode() != PhotoToolController.ToolMode.ORIGIN) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // 안드로이드 종료 버튼 누를 경우
    @Override
    public void onBackPressed() {
        if (controlBar != null) {
            controlBar.hideAllMenus();
            controlBar.hideToolBox();
        }

        if (moviePlayerView != null && moviePlayerView.isShown()) {
            hideMoviePlayer();
        } else if (urlViewer != null && urlViewer.isShown()) {
            hideUrlViewer();
        } else if (soundPlayerView != null && soundPlayerView.isShown()) {
            hideSoundPlayer();
        } else {
            // 미저장 작업 존재시 확인창표시
            if (editController.hasState() && editController.getMode() == PhotoToolController.ToolMode.ORIGIN) {
                showOriginConfirmDialog(context2);
            } else if (editController.hasState() && editController.getMode() == PhotoToolController.ToolMode.PASTE) {
                showPasteExitDialog(context2);
            } else {
                showExitDialog(context2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request was interrupted, does nothing. Any single
        // denial releases the record item and shows the denial dialog. Recording starts only when
        // every permission was granted.
        if (requestCode == recPermissionCode && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    controlBar.forceReleaseMenu(4);
                    setControlState(ControlState.STANBY);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                    dialog.setTitle(ResourceIdsSecondary.permission_denied_title).setMessage(ResourceIdsSecondary.permission_denied_message).setCancelable(false)
                            .setPositiveButton(ResourceIdsSecondary.confirm, null).show();

                    return;
                }
            }

            startRecording();
        }
    }

    /**
     * Saves the one-based page under noteId so onCreate can reopen it, then closes any open
     * player. Notebooks save the page; lecture notes stop recording or playback through
     * toggleRecording.
     */
    @Override
    protected void onPause() {
        super.onPause();
        NotePreferences.getInstance().putInt(this.noteId, currentPageIndex + 1);

        isPaused = true;

        if (moviePlayerView != null) {
            if (moviePlayerView.isShown()) {
                hideMoviePlayer();
            }
        }

        if (urlViewer != null) {
            if (urlViewer.isShown()) {
                hideUrlViewer();
            }
        }

        if (soundPlayerView != null) {
            if (soundPlayerView.isShown()) {
                hideSoundPlayer();
            }
        }

        if (isNtb) {
            pageView.saveIfModified();
        } else if (!isStandaloneMode) {
            toggleRecording();

            // 녹음 저장이 끝날 때까지 대기
            while (isStoppingRecord) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Releases the recorder and its temp file, deletes the temporary audio folder, stops any
     * screen recording without a result dialog, and unregisters the receiver registered in
     * onCreate, before calling super.
     */
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        if (recorderView != null) {
            recorderView.release();
            recorderView.deleteTempFile();
        }
        if (AppStorage.getTempAudioDir().exists()) {
            AppStorage.deleteRecursively(AppStorage.getTempAudioDir());
        }
        if (isNtbMode()) {
            // Passing null stops and resets the recorder and tells the service to stop, but skips
            // the media scan and the saved-video dialog.
            stopScreenRecording(null);
            mediaRecorder.release();
        }
        unregisterReceiver(startRecReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys turn pages only while audio playback is stopped: down goes to the next
        // page, up to the previous one. In notebook mode recorderView is null, so the keys keep
        // their normal volume behaviour.
        if (recorderView != null && recorderView.playState == AudioRecordView.RecordPlayState.PLAY_STOP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                onNextPageRequest();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                onPrevPageRequest();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // 녹화/재생 중지 처리
    private void toggleRecording() {
        // Ends whichever recorder activity is running. A recording is saved with saveRecording
        // when fresh or appendTempToRecording when appended, and both release menu item 4.
        // Playback is stopped and the play icon restored. The flag is cleared first so onPause
        // only waits when a save was actually started.
        isStoppingRecord = false;

        if (recorderView != null) {
            if ((recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) && recordPaused) {
                isStoppingRecord = true;
                recorderView.saveRecording();
                controlBar.setMenuItemChecked(4, false);
                controlBar.forceReleaseMenu(4);

                // If the pen toolbar was open, eraser mode is turned off and the toolbar released
                // so drawing does not continue in eraser mode after recording.
                if (controlBar.isMenuItemSelected(0)) {
                    pageView.setEraserMode(false);
                    controlBar.releasePenToolbar();
                }

                // 페이지 이동 대기 중이면 모두 비활성화
                if(pendingPageChange && pendingPageDirection != 0) {
                    setControlState( ControlState.ALL_DISABLE );
                } else {
                    setControlState(ControlState.STANBY);
                }
            } else if ((recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) && !recordPaused) {
                isStoppingRecord = true;
                recorderView.appendTempToRecording();
                controlBar.setMenuItemChecked(4, false);
                controlBar.forceReleaseMenu(4);
                if (controlBar.isMenuItemSelected(0)) {
                    pageView.setEraserMode(false);
                    controlBar.releasePenToolbar();
                }

                // 페이지 이동 대기 중이면 모두 비활성화
                if(pendingPageChange && pendingPageDirection != 0) {
                    setControlState( ControlState.ALL_DISABLE );
                } else {
                    setControlState(ControlState.STANBY);
                }

            } else if (recorderView.playState == AudioRecordView.RecordPlayState.PLAY_PAUSE) {
                recorderView.stopPlayback();
                setControlState(ControlState.STANBY);

                if (controlBar.isMenuItemSelected(11)) {
                    actionItemsView.setVisibility(View.VISIBLE);
                }
            } else if (recorderView.playState == AudioRecordView.RecordPlayState.PLAYING) {
                recorderView.stopPlayback();
                // The play item is switched back to its play images because playback was running.
                controlBar.setMenuItemState(3, ResourceIdsPrimary.m_play, ResourceIdsPrimary.m_play2);
                setControlState(ControlState.STANBY);

                if (controlBar.isMenuItemSelected(11)) {
                    actionItemsView.setVisibility(View.VISIBLE);
                }
            }

            // Item 5 is released for every recorder state, including when nothing was running.
            controlBar.forceReleaseMenu(5);
        }
    }

    // 장치 버튼 이벤트 처리
    @Override
    protected void handleKeyAction(int actionCode) {
        // Only device action 1 is handled; it acts as a next-page request. Other codes are
        // ignored.
        if (actionCode == 1) {
            onNextPageRequest();
        }
    }

    // 펜 센서 이벤트 수신시 호출
    @Override
    protected void drawStroke(MotionSampleBatch batch) {
        // While a page change is refused, any stroke in progress is dropped. The warning toast
        // shows only for action 0, the value MotionEvent.ACTION_DOWN also has, so one stroke
        // produces one toast.
        if (!canChangePage(false)) {
            isTouchDragging = false;
            if (batch.getAction() == 0) {
                showCannotChangePageToast();
            }
            return;
        }

        // Converted with no offset, so the event keeps the batch's coordinates, which may lie
        // outside the screen.
        MotionEvent event = batch.toMotionEvent(0, 0);

        // ORIGIN mode of the photo tool receives raw batches; the page gets nothing.
        if (editController.hasState() && editController.getMode() == PhotoToolController.ToolMode.ORIGIN) {
            isTouchDragging = false;
            editController.onPageEvent(batch);
        } else if (!TouchTransform.drawing && !PenDeviceBridge.ready && !AppState.penConnected) {
            isTouchDragging = false;
            dispatchTouchEvent(event);
        } else {
            // With a pen source, lecture notes draw only while the record item 4 is selected;
            // notebooks always draw.
            if (!controlBar.isMenuItemSelected(4) && !isNtb) {
                isTouchDragging = false;
                return;
            }

            // On lift both hints are hidden, and UP reaches the page only when a stroke was
            // started, so a stroke that stayed off the page sends nothing.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                leftEdgeHint.setVisibility(View.INVISIBLE);
                topEdgeHint.setVisibility(View.INVISIBLE);
                if (isTouchDragging) {
                    pageView.dispatchTouchEvent(event);
                }
                isTouchDragging = false;
            } else {
                // Bounds follow the page orientation. In landscape, width and height are swapped
                // before the edge tests.
                int currentWidth = screenWidth;
                int currentHeight = screenHeight;
                if(pageView.isLandscape()) {
                    currentWidth = screenHeight;
                    currentHeight = screenWidth;
                }
                boolean isExcute = false;
                // Each axis is tested apart. x below 0 shows the left hint; x past the width puts
                // the strip at scaleBaseWidth - 50, so a 1280-wide base places it at 1230. Any
                // hint shown marks the sample as off the page.
                if (event.getX() < 0) {
                    leftEdgeHint.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors));
                    leftEdgeParams.leftMargin = 0;
                    leftEdgeHint.setLayoutParams(leftEdgeParams);
                    leftEdgeHint.setVisibility(View.VISIBLE);
                    isExcute = true;
                } else if (event.getX() > currentWidth) {
                    leftEdgeHint.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, gradientColors));
                    leftEdgeParams.leftMargin = ScreenUtils.scaleBaseWidth - 50;
                    leftEdgeHint.setLayoutParams(leftEdgeParams);
                    leftEdgeHint.setVisibility(View.VISIBLE);
                    isExcute = true;
                } else {
                    leftEdgeHint.setVisibility(View.INVISIBLE);
                }

                // Same rule vertically. y past the height moves the top strip to scaleBaseHeight -
                // 50 and flips the gradient so it fades upward.
                if (event.getY() < 0) {
                    topEdgeHint.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));
                    topEdgeParams.topMargin = 0;
                    topEdgeHint.setLayoutParams(topEdgeParams);
                    topEdgeHint.setVisibility(View.VISIBLE);
                    isExcute = true;
                } else if (event.getY() > currentHeight) {
                    topEdgeHint.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors));
                    topEdgeParams.topMargin = ScreenUtils.scaleBaseHeight - 50;
                    topEdgeHint.setLayoutParams(topEdgeParams);
                    topEdgeHint.setVisibility(View.VISIBLE);
                    isExcute = true;
                } else {
                    topEdgeHint.setVisibility(View.INVISIBLE);
                }

                // On the page, the first sample of a run is rewritten to ACTION_DOWN, so a stroke
                // begins where the pen enters. Leaving the page ends it with ACTION_UP at that
                // sample. Moving in, out and back in therefore draws two separate strokes.
                if (!isExcute) {
                    if (!isTouchDragging) {
                        isTouchDragging = true;
                        event.setAction(MotionEvent.ACTION_DOWN);
                    }
                    pageView.dispatchTouchEvent(event);
                } else {
                    if (isTouchDragging) {
                        event.setAction(MotionEvent.ACTION_UP);
                        pageView.dispatchTouchEvent(event);
                    }
                    isTouchDragging = false;
                }
            }
        }
    }

    /**
     * Returns true only when a received page number names another valid page of a note with
     * actions. Code 1169 always returns false. With currentPageIndex 2 and ten pages, number 3
     * gives false (same page), 5 gives true, and 0 or 11 give false.
     */
    @Override
    protected boolean isInsidePageArea(int actionCode, int pageNumber) {
        if (actionCode == 1169) {
            return false;
        }

        if (!hasFbActions) {
            return false;
        }

        return currentPageIndex != (pageNumber - 1) && pageNumber > 0 && pageNumber <= pageView.getCurrentNote().getPageCount();
    }

    // 페이지 번호 수신시 해당 페이지로 이동
    @Override
    protected void jumpToPage(final int pageNumber) {
        // pageNumber is one-based. The work is posted with runOnUiThread so menus and views change
        // on the UI thread whatever thread called.
        pendingPage = -1;
        if (canChangePage(true)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The pending MOVE_TO_PAGE action also makes canChangePage refuse other moves
                    // until jumpToPageIndex or the save callback clears it.
                    controlBar.setPendingAction(LectureMenuController.ToolAction.MOVE_TO_PAGE);
                    // A lecture note that is recording keeps the target in pendingPage and stops
                    // the recording. onSaveFinished then calls jumpToPageIndex(pendingPage) once
                    // the save reports OK.
                    if (!isNtb && recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) {
                        pendingPageChange = true;
                        pendingPage = pageNumber - 1;
                        toggleRecording();
                    } else {
                        jumpToPageIndex(pageNumber - 1);
                    }
                }
            });
        } else {
            showCannotChangePageToast();
        }
    }

    // 다음 페이지 버튼 이벤트 처리
    void onNextPageRequest() {
        // A modified notebook page is saved on a worker thread behind busyDialog before goNextPage
        // runs on the UI thread. A recording lecture note stores direction 1 and stops recording,
        // and onSaveFinished calls goNextPage after a successful save.
        if (isNtb && pageView.isModified()) {
            busyDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    pageView.saveIfModified();
                    busyDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goNextPage();
                        }
                    });
                }
            }).start();
        } else {
            if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) {
                pendingPageChange = true;
                pendingPageDirection = 1;
                toggleRecording();
            } else {
                pendingPageChange = false;
                goNextPage();
            }
        }
    }

    // 다음 버튼 처리 2
    private void goNextPage() {
        // With a following page, openNote runs on the UI thread. On the last page it runs on a
        // worker behind a progress dialog, because the Korean comment says a new page is made
        // there. openNote returns the new index, or a negative value that triggers message 1001.
        if (currentPageIndex + 1 < pageView.getCurrentNote().getPageCount()) {
            int page = pageView.openNote(true, "noname");
            if (page >= 0) {
                currentPageIndex = page;
                if (currentPageIndex == 1) { // Means it flips from the first page to the second page.
                    controlBar.forceEnableMenuItem(7);
                }
                // 액션아이템 처리
                if (hasFbActions && (currentPageIndex + 1) == pageView.getCurrentNote().getPageCount()) {
                    controlBar.forceDisableMenuItem(8);
                }

                // A move that interrupted a recording resumes it on the new page and re-activates
                // item 4; otherwise the play item follows whether the new page has audio.
                if (pendingPageChange) {
                    resumeRecording();
                    controlBar.forceActivateMenu(4);
                } else {
                    updateRecordButtons();
                }
                // Refreshes the action items and the page address for the new index.
                saveCurrentPageState();
            } else {
                dialogHandler.sendEmptyMessage(1001);
            }
            // Cleared after success and failure alike, so a failed move does not resume recording
            // on a later one.
            pendingPageChange = false;
            controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
        } else {
            // 마지막 페이지인 경우 새 페이지를 만든다.
            final ProgressDialog progressDialog = ProgressDialog.show(context2, null, getString(ResourceIdsSecondary.creating_page));
            // The dismiss listener does the recording and menu follow-up that the synchronous
            // branch does inline. It runs when the worker dismisses the dialog.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (pendingPageChange) {
                        resumeRecording();
                        controlBar.forceActivateMenu(4);
                    } else {
                        updateRecordButtons();
                    }
                    pendingPageChange = false;
                    controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
                }
            });
            new Thread(new Runnable() {
                public void run() {
                    // saveCurrentPageState is called on this worker thread; it posts its own view
                    // updates to the UI thread.
                    int page = pageView.openNote(true, "noname");
                    if (page >= 0) {
                        currentPageIndex = page;
                        saveCurrentPageState();
                    } else {
                        dialogHandler.sendEmptyMessage(1001);
                    }
                    // Menu items are touched on the UI thread. This runnable is posted before the
                    // dialog is dismissed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentPageIndex == 1) { // Means it flips from the first page to the second page.
                                controlBar.forceEnableMenuItem(7);
                            }
                            // 액션아이템 처리
                            if (hasFbActions && (currentPageIndex + 1) == pageView.getCurrentNote().getPageCount()) {
                                controlBar.forceDisableMenuItem(8);
                            }
                        }
                    });
                    progressDialog.dismiss();
                }
            }).start();
        }
    }

    // 페이지 변경시 디바이스 설정 정보 재구성
    private void saveCurrentPageState() {
        // Recomputes the state that depends on the current page. For notes with actions, it loads
        // the page's action items and enables item 11 only when any exist. It sets currentAddress
        // from the page address when fixed mode or a pen applies, and to 0 otherwise. It clears
        // pendingPage.
        if (pageCanvas != null && hasFbActions) {
            // Loads the actions for the page id. The overlay refresh and the menu change are then
            // posted to the UI thread, since this method is also called from worker threads.
            pageCanvas.hasPageActions(pageView.getCurrentNote().getPageId(currentPageIndex));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionItemsView.refreshItems();
                    if (actionItemsView.getTotalActionItemCount() > 0) {
                        // 해당페이지에 액션아이템이 있는경우
                        controlBar.forceEnableMenuItem(11);
                    } else {
                        controlBar.forceDisableMenuItem(11);
                    }
                }
            });
        }

        if (pageCanvas != null && (currentFixedMode || AppState.penConnected)) {
            long addr = getPageAddress(currentPageIndex);
            // Any address that is not positive becomes 0, the same value used when no address
            // applies.
            if (addr > 0) {
                currentAddress = addr;
            } else {
                currentAddress = 0;
            }
        } else {
            currentAddress = 0;
        }
        pendingPage = -1;
    }

    // 이전 페이지 버튼 이벤트 처리
    void onPrevPageRequest() {
        // Mirrors onNextPageRequest with direction -1. While recording on the first page nothing
        // happens, so the recording keeps running. When not recording, goPrevPage is called even
        // on the first page and only clears the pending state there.
        if (isNtb && pageView.isModified()) {
            busyDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    pageView.saveIfModified();
                    busyDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goPrevPage();
                        }
                    });
                }
            }).start();
        } else {
            if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) {
                if (currentPageIndex > 0) {
                    pendingPageChange = true;
                    pendingPageDirection = -1;
                    toggleRecording();
                }
            } else {
                pendingPageChange = false;
                goPrevPage();
            }
        }
    }

    // 이전 버튼 처리2
    private void goPrevPage() {
        // openAdjacentNote gives the new current index. Reaching index 0 disables the previous
        // item 7, and leaving the last page of a note with actions enables item 8 again.
        int from = currentPageIndex;
        if (from > 0) {
            currentPageIndex = from - 1;
            currentPageIndex = pageView.openAdjacentNote();
            if (currentPageIndex == 0) {
                controlBar.forceDisableMenuItem(7);
            }
            // 액션아이템 처리
            if (hasFbActions && (from + 1) == pageView.getCurrentNote().getPageCount()) {
                controlBar.forceEnableMenuItem(8);
            }
            if (pendingPageChange) {
                resumeRecording();
                controlBar.forceActivateMenu(4);
            } else {
                updateRecordButtons();
            }
            saveCurrentPageState();
        }
        pendingPageChange = false;
        controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
    }

    // 페이지 변경시 재생 버튼 상태 업데이트
    private void updateRecordButtons() {
        // The play item 3 is enabled only when the current page has a recording; notebooks, which
        // have no recorder, are left alone.
        if (recorderView != null) {
            if (!recorderView.hasRecording()) {
                controlBar.forceDisableMenuItem(3);
            } else {
                controlBar.forceEnableMenuItem(3);
            }
        }
    }

    // 지정 페이지로 이동
    private void jumpToPageIndex(final int index) {
        // index is zero-based. A different page in a modified notebook loads through PageLoader on
        // a worker behind pageJumpDialog. Any other different page opens on this thread. Asking
        // for the current page does not reload it; only the address state is refreshed if it
        // changed.
        int from = currentPageIndex;
        if (from != index) {
            final int count = pageView.getCurrentNote().getPageCount();
            final boolean showProgress = isNtb ? pageView.isModified() : false;
            if (showProgress) {
                pageJumpDialog.show();
                // PageLoader receives the target, the source index and the page count so it can do
                // the menu updates this branch does inline.
                final Runnable r = new PageLoader(this, index, from, count);
                new Thread(r).start();
            } else {
                currentPageIndex = index;
                pageView.openPage(index, true);

                if (pendingPageChange) {
                    resumeRecording();
                    controlBar.forceActivateMenu(4);
                } else {
                    updateRecordButtons();
                }
                pendingPageChange = false;

                // The previous item 7 is enabled when leaving page 0 and disabled when arriving at
                // it.
                if (from == 0 && currentPageIndex > 0) {
                    controlBar.forceEnableMenuItem(7);
                } else if (from > 0 && currentPageIndex == 0) {
                    controlBar.forceDisableMenuItem(7);
                }

                // 액션아이템 처리
                if (hasFbActions) {
                    // Item 8 changes only when the last page is crossed. With 10 pages, 9 to 3
                    // enables it, 3 to 9 disables it, and 2 to 3 leaves it as is.
                    if (((from + 1) == count) && (currentPageIndex + 1 < count)) {
                        controlBar.forceEnableMenuItem(8);
                    } else if (((from + 1) < count) && (currentPageIndex + 1 == count)) {
                        controlBar.forceDisableMenuItem(8);
                    }
                }

                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
                saveCurrentPageState();
            }
        } else {
            // For the same page, state is rebuilt only when currentAddress no longer matches the
            // page's address; either way the pending action is cleared.
            if (currentAddress != getPageAddress(from)) { // 시작주소가 변경된 경우
                saveCurrentPageState();
                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
            } else {
                pendingPage = -1;
                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
            }
        }
    }

    @Override
    protected void onPageDone() {
        // Not shown while finishing. The dialog is reused until onPause or clearPageState drops
        // it, and cancelling it calls requestRefresh.
        if (!isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new MessageDialog(context2);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestRefresh();
                    }
                });
            }
            loadingDialog.show();
        }
    }

    @Override
    protected void applyPenStyle(int type, int color, float width) {
        // Type 1 sets a marker with width and colour, and type 3 sets an eraser with width only.
        // Every other type leaves the pen unchanged.
        if (type == 1) {
            pageView.setPenType(NoteView.PenType.MARKER);
            pageView.setPenWidth(width);
            pageView.setPenColor(color);
        } else if (type == 3) {
            pageView.setPenType(NoteView.PenType.ERASER);
            pageView.setPenWidth(width);
        }
    }

    @Override
    protected void activateDevice(PageActivity2.DeviceType vendor) {
        // pageView is null on the calibration-only and error screens, so device events do nothing
        // there.
        if (pageView != null) {
            pageView.setTouchLocked(true);
            controlBar.setToolBoxItemState(1, true);
            toolPanel.setVisibility(View.INVISIBLE);
            if (vendor == PageActivity2.DeviceType.EQUIL) {
                DialogHelper.showAlertDialog(context2, null, getString(ResourceIdsSecondary.equil_connected));
            } else if (vendor == PageActivity2.DeviceType.NEOLAB) {
                DialogHelper.showAlertDialog(context2, null, getString(ResourceIdsSecondary.neolab_connected));
            } else if (vendor == PageActivity2.DeviceType.PENGEN) {
                DialogHelper.showAlertDialog(context2, null, getString(ResourceIdsSecondary.pengen_connected));
            }
        }
    }

    @Override
    protected void deactivateDevice(PageActivity2.DeviceType vendor) {
        if (pageView != null) {
            pageView.setTouchLocked(false);
            controlBar.setToolBoxItemState(1, false);
            // While recording, the panel shows even for lecture notes; otherwise only a notebook
            // with no device ready shows it. The change is posted to the UI thread.
            if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolPanel.setVisibility(View.VISIBLE);
                    }
                });
            } else if (isNtb && toolPanel != null && !isDeviceReady()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolPanel.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Each vendor type gets its own disconnect alert. One type also resets the eraser size
            // when the view controller's mode is 4.
            if (vendor == PageActivity2.DeviceType.EQUIL) {
                DialogHelper.showAlertDialog(context2, null, getString(ResourceIdsSecondary.equil_disconnected));
                if (TouchTransform.viewController.getMode() == 4) {
                    pageView.resetEraserSize();
                }
            } else if (vendor == PageActivity2.DeviceType.NEOLAB) {
                DialogHelper.showAlertDialog(context2, null, getString(ResourceIdsSecondary.neolab_disconnected));
            }
        }
    }

    @Override
    protected void onDeviceOpened() {
        // Same lock and panel handling as activateDevice, without an alert.
        if (pageView != null) {
            pageView.setTouchLocked(true);
            controlBar.setToolBoxItemState(1, true);
            toolPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDeviceDetached() {
        // Same panel rule as deactivateDevice, but applied directly on the calling thread and
        // without alerts.
        if (pageView != null) {
            pageView.setTouchLocked(false);
            controlBar.setToolBoxItemState(1, false);
            if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) {
                toolPanel.setVisibility(View.VISIBLE);
            } else if (isNtb && toolPanel != null && !isDeviceReady()) {
                toolPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    // 에디터 종료 처리
    @Override
    public void onDeviceReset() {
        // On the calibration-only screen with an active tool, it returns to MainBoardActivity,
        // reusing the existing instance on top of the stack, and closes this screen. Otherwise
        // only the tool state is cleared.
        if (isStandaloneMode && editController.hasState()) {
            Intent intent = new Intent(this, MainBoardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            editController.clearState();
            finish();
        } else {
            editController.clearState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Screen recording takes three steps: consent (7000), folder choice (pdfDirRequestCode),
        // then the name dialog that creates name.mp4 and starts the service. A refusal at either
        // of the first two steps releases item 4 and restores STANBY.
        if (requestCode == 7000) {
            if (resultCode != Activity.RESULT_OK) {
                controlBar.forceReleaseMenu(4);
                setControlState(ControlState.STANBY);
                return;
            }

            // The consent result is stored in the service intent now, because the service is only
            // started after the folder and the name are chosen.
            recServiceIntent = new Intent(context2, Mp4RecSrv.class);
            recServiceIntent.setAction("START_REC");
            recServiceIntent.putExtra("RESULT_CODE", resultCode);
            recServiceIntent.putExtra("INTENT_DATA", data);

            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), pdfDirRequestCode);
            Toast.makeText(context2, ResourceIdsSecondary.select_folder, Toast.LENGTH_SHORT).show();
        }  else if (pdfDirRequestCode == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                controlBar.forceReleaseMenu(4);
                setControlState(ControlState.STANBY);
                return;
            }

            if (data != null) {
                final Uri dirUri = data.getData();
                // The note name is offered as the default file name.
                this.recordBaseName = pageView.getCurrentNote().getNoteName();
                pdfUri = null;

                final TextInputDialog dialog = new TextInputDialog(context2, getString(ResourceIdsSecondary.record_name_title),
                        this.recordBaseName, getString(ResourceIdsSecondary.record_name_hint), true);
                dialog.setCallback(new TextInputDialog.Callback() {
                    @Override
                    public void onCancel() {
                        controlBar.forceReleaseMenu(4);
                        setControlState(ControlState.STANBY);
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String input) {
                        recordBaseName = input;
                        final DocumentFile rootDir = DocumentFile.fromTreeUri(context2, dirUri);
                        // A file that already exists is not overwritten. An alert is shown and the
                        // name dialog is not dismissed in that branch.
                        DocumentFile resolver = rootDir.findFile(recordBaseName + "." + VIDEO_EXTENSION);
                        if (resolver == null || !resolver.exists()) {
                            resolver = rootDir.createFile("*/*", recordBaseName + "." + VIDEO_EXTENSION);
                            // pdfUri holds the new video file's uri; prepareMediaRecorder opens it
                            // for writing inside startRecordingService.
                            pdfUri = resolver.getUri();
                            startRecordingService(recServiceIntent);
                            dialog.dismiss();
                        } else {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                            dlg.setTitle(ResourceIdsSecondary.file_exists_title).setMessage(ResourceIdsSecondary.file_exists_message)
                                    .setPositiveButton("OK", null).show();
                        }
                    }
                });
                dialog.show();
            }
        }  else if (treeRequestCode == requestCode) {
            // Export asks for a name. A single export tests for name.type; a multi-page export
            // tests for a folder with that name, and a plain file with the same name does not
            // count.
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Uri dirUri = data.getData();

                final TextInputDialog dialog = new TextInputDialog(context2, getString(ResourceIdsSecondary.export_name_title), this.exportFileName, getString(ResourceIdsSecondary.export_name_hint), true);
                dialog.setCallback(new TextInputDialog.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String input) {
                        exportFileName = input;
                        final DocumentFile rootDir = DocumentFile.fromTreeUri(context2, dirUri);
                        // 기존 파일 체크
                        DocumentFile resolver = null;
                        if (!controlBar.isMultiSelect()) {
                            resolver = rootDir.findFile(exportFileName + "." + exportFileType);
                            if (resolver == null || !resolver.exists()) {
                                // 내보내기
                                startExportNote(rootDir);
                                dialog.dismiss();
                                return;
                            }
                        } else {
                            resolver = rootDir.findFile(exportFileName);
                            if (resolver == null || !resolver.exists() || !resolver.isDirectory()) {
                                // 내보내기
                                startExportNote(rootDir);
                                dialog.dismiss();
                                return;
                            }
                        }
                        AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                        dlg.setTitle(ResourceIdsSecondary.file_exists_title).setMessage(ResourceIdsSecondary.file_exists_message)
                                .setPositiveButton("OK", null).show();
                    }
                });
                dialog.show();
            }
        } else if (pdfRequestCode == requestCode) {
            // A cancelled PDF pick clears the pending menu action so page changes are allowed
            // again.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                importPdf(uri);
            } else {
                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
            }
        } else {
            // Other request codes go to the superclass and then to the photo tool, which handles
            // its own results and cancellations.
            super.onActivityResult(requestCode, resultCode, data);

            // 에디터로 취소등의 메시지 전달
            editController.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startRecordingService(final Intent intent) {
        // Orientation is locked while recording, and unlocked again on a prepare failure here or
        // in stopScreenRecording.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        isServiceRecording = true;
        prepareMediaRecorder(pdfUri);
        // prepareMediaRecorder clears isServiceRecording when it fails, so this check catches a
        // failed prepare and reports it with message 1005.
        if (!isServiceRecording) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            dialogHandler.sendEmptyMessage(1005);
            return;
        }
        // The service gets the even video size and the recorder's input surface. mediaRecorder
        // itself starts only when START_REC comes back to the receiver.
        intent.putExtra("VIDEO_WIDTH", videoWidth);
        intent.putExtra("VIDEO_HEIGHT", videoHeight);
        intent.putExtra("SURFACE", mediaRecorder.getSurface());

        // Android 8.0 and later need startForegroundService for a service started this way; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // 화면 녹화 종료 및 결과 표시
    void stopScreenRecording(final Uri videoUri) {
        // Stops and resets the recorder only when a recording is running, so this is also safe to
        // call from onDestroy. A non-null uri adds a media scan and a dialog that can open the
        // video in a viewer with read permission.
        if (isServiceRecording) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            isServiceRecording = false;
            mediaRecorder.stop();
            mediaRecorder.reset();
            Intent intent = new Intent(context2, Mp4RecSrv.class);
            intent.setAction("STOP_REC");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        if (videoUri != null) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(videoUri);
            sendBroadcast(scanIntent);
            DocumentFile resolver = DocumentFile.fromSingleUri(context2, videoUri);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
            builder.setMessage(getString(ResourceIdsSecondary.video_saved, resolver.getName())).setPositiveButton(ResourceIdsSecondary.ok, null)
                    .setNeutralButton(ResourceIdsSecondary.play_video, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setDataAndType(videoUri, "video/*");
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(viewIntent);
                        }
                    }).show();
        }
    }

    // 내보내기 시작
    private void startExportNote(final DocumentFile dirResolver) {
        // Builds the output names first. Multi-page exports sort the selected indices and zero-pad
        // one-based numbers to the digit count of the page count. With 120 pages, selected index 4
        // gives name_page005.ntb. A single export uses name.type.
        final boolean multiSelected = controlBar.isMultiSelect();
        final ArrayList<Integer> sel = controlBar.getSelectedPages();
        final int selCount = sel.size();
        final String[] outputName = new String[selCount];
        final int digits = Integer.valueOf(pageView.getCurrentNote().getPageCount()).toString().length();
        if (multiSelected) {
            int[] sorted = new int[selCount];
            for (int i = 0; i < selCount; i++) {
                sorted[i] = sel.get(i);
            }
            Arrays.sort(sorted);
            for (int i = 0; i < selCount; i ++) {
                String formatString = "%s_page%0" + digits + "d.%s";
                outputName[i] = String.format(formatString, exportFileName, Integer.valueOf(sorted[i] + 1), exportFileType);
            }
        } else {
            outputName[0] = exportFileName + "." + exportFileType;
        }

        // Reset before the worker starts; the progress dialog's dismiss listener reads it to
        // decide whether to show the success message.
        saveResult = DownloadResult.ResultCode.OK;

        final String loaderMessage = getString(ResourceIdsSecondary.exporting_file, exportFileType.toUpperCase());
        saveProgressDialog = ProgressDialog.show(context2, null, loaderMessage);
        saveProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (saveResult == DownloadResult.ResultCode.OK) {
                    // 메시지 박스 표시 - 파일이 만들어졌습니다.
                    String title = getString(ResourceIdsSecondary.export_done_title);
                    String message = getString(ResourceIdsSecondary.export_done_message);
                    DialogHelper.showConfirmDialog(context2, title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
        });

        new Thread(new Runnable() {
            public void run() {
                // The worker sorts its own copy so selected[i] pairs with outputName[i], which was
                // built from the same sorted order.
                final int[] selected = new int[sel.size()];
                for (int i = 0; i < sel.size(); i++) {
                    selected[i] = sel.get(i);
                }
                Arrays.sort(selected);

                DocumentFile target;
                if (multiSelected) {
                    // A multi-page export writes one file per page into a new folder with the
                    // export name and stops at the first failure.
                    target = dirResolver.createDirectory(exportFileName);
                    int i = 0;
                    while (i < selCount) {
                        Uri outputUri = target.createFile("*/*", outputName[i]).getUri();
                        // The export-all path writes an encrypted file tied to this device's
                        // serial and the optional expiry date; the other path writes a plain
                        // export.
                        if (isExportAll) {
                            saveResult = NoteManager.getInstance().exportEncrypted(context2, pageView.getCurrentNote(), outputUri, outputName[i], DeviceStorage.getSerial(), exportDate, selected[i]);
                        } else {
                            saveResult = NoteManager.getInstance().exportPlain(context2, pageView.getCurrentNote(), outputUri, outputName[i], selected[i]);
                        }

                        if (saveResult != DownloadResult.ResultCode.OK) {
                            break;
                        }

                        Message msg = progressHandler.obtainMessage();
                        msg.what = PROGRESS_MESSAGE;
                        Bundle data = new Bundle();
                        // i is increased before the text is built, so it shows the count of
                        // finished pages, for example (3/5) after the third page.
                        i++;
                        data.putString("PerStr", loaderMessage + "  ---  (" + i + "/" + selCount + ")");
                        msg.setData(data);

                        progressHandler.sendMessage(msg);
                    }
                } else {
                    target = dirResolver.createFile("*/*", outputName[0]);
                    final Uri outputUri = target.getUri();
                    if (isExportAll) {
                        saveResult = NoteManager.getInstance().exportEncrypted(context2, pageView.getCurrentNote(), outputUri, outputName[0], DeviceStorage.getSerial(), exportDate, selected);
                    } else {
                        saveResult = NoteManager.getInstance().exportPlain(context2, pageView.getCurrentNote(), outputUri, outputName[0], selected);
                    }
                }

                // On failure the folder or file just created is deleted, so no partial export
                // remains.
                if (saveResult != DownloadResult.ResultCode.OK) {
                    target.delete();
                    // 실패 메시지 표시
                    if (saveResult == DownloadResult.ResultCode.FILE_NOT_FOUND) {
                        dialogHandler.sendEmptyMessage(1003);
                    } else {
                        dialogHandler.sendEmptyMessage(1003);
                    }
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        controlBar.refreshMenus();
                    }
                });

                // Dismissing runs the listener, which shows the success dialog only when
                // saveResult is still OK.
                saveProgressDialog.dismiss();
            }
        }).start();
    }

    // PDF 파일 불러오기
    void openPdfPicker() {
        // Asks the document picker for one openable PDF; the result returns as pdfRequestCode.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // 파일 필터
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");

        startActivityForResult(intent, pdfRequestCode);
    }

    // PDF를 가져와서 노트 페이지로 변환한다.
    private void importPdf(Uri uri) {
        // Copies the picked PDF into a cleared temp folder under its display name, then converts
        // it on a worker with percentage progress and moves to the page index saveNoteAs returns.
        // The temp folder is cleared again when the progress dialog closes.
        DocumentFile resolver = DocumentFile.fromSingleUri(context2, uri);
        String temp = resolver.getName();

        AppStorage.clearTempFiles();
        File ft = AppStorage.getTempFilesDir();
        ft.mkdir();

        // getName keeps only the last part of the display name, and isDirectChild then checks that
        // the canonical path is still inside the temp folder. Any other name is refused with
        // message 1002.
        final File outputFile = new File(ft, new File(temp).getName());
        if (!isDirectChild(ft, outputFile)) {
            // pdf 에러 메시지
            dialogHandler.sendEmptyMessage(1002);
            controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
            return;
        }

        final String outputPath = outputFile.getAbsolutePath();
        NoteManager.getInstance().copyFromUri(context2, uri, outputPath);

        final ProgressDialog progress = ProgressDialog.show(context2,
                getString(ResourceIdsSecondary.pdf_import_title), getString(ResourceIdsSecondary.pdf_import_progress) + " 0.0%");
        // Created on the UI thread, so saveNoteAs progress messages carrying PerStr update the
        // dialog there.
        final Handler percentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String tag = getString(ResourceIdsSecondary.pdf_import_progress) + " " + b.getString("PerStr") + "%";
                progress.setMessage(tag);
            }
        };
        progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
                // temp file clear
                AppStorage.clearTempFiles();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 현재 페이지를 저장한다.
                pageView.saveIfModified();

                if (outputPath != null) {
                    int result = pageView.saveNoteAs(outputPath, percentHandler);

                    if (result >= 0) {
                        currentPageIndex = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 첫 페이지가 아닌경우에만 이전 버튼 활성화
                                if (currentPageIndex == 0) {
                                    controlBar.forceDisableMenuItem(7);
                                } else {
                                    controlBar.forceEnableMenuItem(7);
                                }
                            }
                        });
                    } else {
                        // pdf 생성 실패
                        dialogHandler.sendEmptyMessage(1002);
                    }
                }
                progress.dismiss();
            }
        }).start();
    }

    /**
     * Compares canonical paths, so links and .. parts are resolved first. dir/x.pdf gives true;
     * dir/sub/x.pdf and dir/../x.pdf give false; an IOException also gives false.
     */
    private static boolean isDirectChild(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 액션아이템 및 플레이어 초기 설정
     */
    private void setupPlayers() {
        // Binds the shared action manager. For notes with actions it loads fbActions.xml from the
        // note's folder with page size, margins and page-oriented screen size, sets the address
        // range, shows the overlay and adds the movie and sound players above the page. It
        // registers action callbacks when a pen or bridge device is active.
        pageCanvas = VelsaZoManager.getInstance();
        if (hasFbActions) {
            File noteDir = new File(AppStorage.getNotesRoot(), noteId);
            File fbActionPath = new File(noteDir, "fbActions.xml");

            int sw = screenWidth;
            int sh = screenHeight;
            if(pageView.isLandscape()) {
                sw = screenHeight;
                sh = screenWidth;
            }

            pageCanvas.configure(fbActionPath.getAbsolutePath(), pageView.getCurrentNote().getPageWidth(), pageView.getCurrentNote().getPageHeight(),
                    pageView.getCurrentNote().getMarginX(),  pageView.getCurrentNote().getMarginY(),
                    sw, sh);

            baseAddress = pageView.getCurrentNote().getStartAddress();
            endAddress = pageView.getCurrentNote().getStopAddress();

            // 고정 주소 노트인 경우 전체 페이지의 주소값을 미리 계산한다.
            if (currentFixedMode) {
                // Fixed-address notes get every page address computed now, so getPageAddress works
                // for any index later.
                buildPageAddresses(pageView.getCurrentNote().getPageCount());
            }

            // 액션아이템 처리
            controlBar.forceActivateMenu(11);
            actionItemsView.setVisibility(View.VISIBLE);
            actionItemsView.refreshExtraItems();
            // Runs after configure and the address setup so the first page's actions and address
            // are loaded against them.
            saveCurrentPageState();

            // The players are added after the overlay and hints, so they draw above them when
            // visible.
            moviePlayerView = new VideoPlayerView(this);
            moviePlayerView.setVisibility(View.INVISIBLE);
            moviePlayerView.setOnMoviePlayerActionListener(new VideoPlayerView.VideoPlayerListener() {
                @Override
                public void onVideoCompleted() {
                    hideMoviePlayer();
                }

                @Override
                public void onVideoError() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.playback_error).setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideMoviePlayer();
                        }
                    }).show();
                }
            });
            rootLayout.addView(moviePlayerView);

            soundPlayerView = new SoundPlayerView(this);
            soundPlayerView.setOnSoundPlayerActionListener(new SoundPlayerView.SoundPlayerListener() {
                @Override
                public void onSoundCompleted() {
                    hideSoundPlayer();
                }

                @Override
                public void onSoundError() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.playback_error).setCancelable(false).setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideSoundPlayer();
                        }
                    }).show();
                }
            });
            soundPlayerView.setVisibility(View.INVISIBLE);
            rootLayout.addView(soundPlayerView);
        } else if (AppState.penConnected) {
            // Without actions, a connected pen uses one fixed address for base, end and current,
            // so every page maps to the same address.
            baseAddress = 1884628193382400L;
            endAddress = 1884628193382400L;
            currentAddress = 1884628193382400L;
        }
        if (!hasFbActions) {
            // A note without actions leaves no earlier note's actions in force.
            pageCanvas.configure("", 0, 0, 0, 0, 0, 0);
        }

        // Callbacks are registered only when a pen or bridge device can trigger actions.
        if (AppState.penConnected || PenDeviceBridge.ready) {
            initPageSdkCallbacks();
        }
    }

    private void hideMoviePlayer() {
        // The view is stopped and hidden but kept, so openMoviePlayer can reuse it.
        moviePlayerView.stop();
        moviePlayerView.setVisibility(View.INVISIBLE);
    }

    private void hideSoundPlayer() {
        // Released rather than stopped; openSoundPlayer plays into the same view again.
        soundPlayerView.release();
        soundPlayerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Removed and destroyed, then set to null, so the next openUrlViewer builds a fresh viewer.
     */
    private void hideUrlViewer() {
        urlViewer.setVisibility(View.GONE);
        rootLayout.removeView(urlViewer);

        urlViewer.destroyWebView();
        urlViewer = null;
        System.gc();
    }

    // 액션아이템 동작 수신 콜백 등록
    protected void initPageSdkCallbacks() {
        // A cancelled action ends the pending stroke with false. A triggered action ends it with
        // true and then runs the action on the UI thread through dialogHandler, but only when
        // canChangePage allows user moves; otherwise the warning toast shows.
        pageCallback = new VelsaZoManager.ActionListener() {
            @Override
            public void onActionCancelled() {
                finishPendingStroke(false);
            }

            @Override
            public void onActionTriggered(final ActionItem item) {
                finishPendingStroke(true);
                if (canChangePage(true)) {
                    dialogHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFbAction(item);
                        }
                    });
                } else {
                    showCannotChangePageToast();
                }
            }
        };
        pageCanvas.setActionListener(pageCallback);
    }

    /**
     * Posted to the UI thread because pen and action callbacks reach it from other threads. The
     * previous toast is cancelled so rapid strokes show one message.
     */
    private void showCannotChangePageToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (warningToast != null) {
                    warningToast.cancel();
                }
                warningToast = Toast.makeText(context2, ResourceIdsSecondary.cannot_change_page, Toast.LENGTH_SHORT);
                warningToast.show();
            }
        });
    }

    /**
     * 녹화 및 녹음관련 작업
     */
    private void initRecorderView() {
        // Lecture notes only. The listeners tie the recorder back to the menus: playback
        // completion restores the play icon, a stop made by the recorder itself resets the UI and
        // reports completion, and a finished save continues any page move waiting on it.
        if(!isNtb) {
            recorderView = new AudioRecordView(this, pageView);
            recorderView.setVisibility(View.INVISIBLE);
            recorderView.setOnMediaCompleteListener(new AudioRecordView.OnMediaCompleteListener() {
                @Override
                public void onMediaComplete() {
                    // The menus are restored only when the recorder panel is hidden; onUiRequested
                    // covers the panel-visible case.
                    if (recorderView.getVisibility() == View.INVISIBLE) {
                        controlBar.setMenuItemState(3, ResourceIdsPrimary.m_play, ResourceIdsPrimary.m_play2);
                        setControlState(ControlState.STANBY);

                        if (controlBar.isMenuItemSelected(11)) {
                            actionItemsView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            recorderView.setOnRecStoppedListener(new AudioRecordView.OnRecordStopListener() {
                @Override
                public void onRecordStopped() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (toolPanel != null && !isDeviceReady()) {
                                toolPanel.setVisibility(View.INVISIBLE);
                            }

                            // Pending moves are cleared before toggleRecording, so a stop the
                            // recorder made on its own returns to STANBY instead of ALL_DISABLE.
                            pendingPageChange = false;
                            pendingPageDirection = 0;
                            toggleRecording();
                        }
                    });

                    // Runs on the callback's own thread right after the UI work is posted, so
                    // onPause stops waiting as soon as the recorder has stopped.
                    isStoppingRecord = false;
                    dialogHandler.sendEmptyMessage(1006);
                }

                @Override
                public void onSaveFinished(DownloadResult.ResultCode result) {
                    // Checked in this order: a stored direction steps one page, then a stored
                    // pendingPage jumps, and anything else ends the wait. A failed save only
                    // restores STANBY, plus the storage alert for NOT_ENOUGH_SPACE. A next request
                    // while recording thus ends here in goNextPage.
                    if (isStopRequested == false) {
                        if (pendingPageChange && pendingPageDirection != 0 && result == DownloadResult.ResultCode.OK) {
                            if (pendingPageDirection == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        goNextPage();
                                    }
                                });
                            } else if (pendingPageDirection == -1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        goPrevPage();
                                    }
                                });
                            }
                        } else if (pendingPageChange && pendingPage >= 0 && result == DownloadResult.ResultCode.OK) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    jumpToPageIndex(pendingPage);
                                }
                            });
                        } else {
                            pendingPageChange = false;
                            if (result != DownloadResult.ResultCode.OK) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setControlState(ControlState.STANBY);
                                    }
                                });
                                if (result == DownloadResult.ResultCode.NOT_ENOUGH_SPACE) {
                                    dialogHandler.sendEmptyMessage(1004);
                                }
                            }
                        }
                        pendingPageDirection = 0;
                    } else {
                        // Reached after the exit dialog stopped a recording; the pages are
                        // released and the activity finished only now that the save is done.
                        pageView.getCurrentNote().releasePages();
                        PageActivity.this.finish();
                        System.gc();
                    }

                    isStoppingRecord = false;
                }
            });
            recorderView.setOnUiListener(new AudioRecordView.OnUiListener() {
                @Override
                public void onUiRequested() {
                    setControlState(ControlState.STANBY);
                    if (controlBar.isMenuItemSelected(11)) {
                        actionItemsView.setVisibility(View.VISIBLE);
                    }
                }
            });
            rootLayout.addView(recorderView);
        }
    }

    private void initMediaRecorder() {
        // Reused if it already exists. The projection manager is needed to build the screen
        // capture consent intent.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        projectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    private void prepareMediaRecorder(Uri baseUrl) {

        // Each size is made even, so 1081 becomes 1080, because odd encoder sizes can fail, as the
        // comment below says.
        if (ScreenUtils.realWidth % 2 == 0) {
            videoWidth = ScreenUtils.realWidth;
        } else {
            videoWidth = ScreenUtils.realWidth - (ScreenUtils.realWidth % 2);
        }

        if (ScreenUtils.realHeight % 2 == 0) {
            videoHeight = ScreenUtils.realHeight;
        } else {
            videoHeight = ScreenUtils.realHeight - (ScreenUtils.realHeight % 2);
        }

        CamcorderProfile nProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int cw = videoWidth;
        int ch = videoHeight;
        int pw;
        int ph;
        // The high-quality profile's frame is turned to match the screen. A portrait screen gets
        // the narrow side as pw, and a landscape screen gets the wide side.
        if (cw < ch) {
            pw = nProfile.videoFrameWidth;
            ph = nProfile.videoFrameHeight;
            if (pw >= ph) {
                int temp = pw;
                pw = ph;
                ph = temp;
            }
        } else {
            pw = nProfile.videoFrameWidth;
            ph = nProfile.videoFrameHeight;
            if (pw < ph) {
                int temp = pw;
                pw = ph;
                ph = temp;
            }
        }

        // The size is shrunk in two aspect-keeping steps and each result is made even. A 1600x2560
        // screen with a 1920x1080 profile gives pw 1080 and ph 1920: the height becomes
        // 2560*1080/1600 = 1728 and the width 1080. 1728 fits under 1920, so the second step is
        // skipped.
        if (pw < cw) {
            videoHeight = ch * pw / cw;
            videoHeight -= (videoHeight % 2);   // video 너비/높이가 홀수인 경우 오류 발생할 수 있음
            videoWidth = pw;
        }
        if (ph < videoHeight) {
            videoWidth = videoWidth * ph / videoHeight;
            videoWidth -= (videoWidth % 2);
            videoHeight = ph;
        }

        // Sources come before the output format, and the format before the output file and
        // encoders, with prepare last. MediaRecorder's state machine rejects these calls in any
        // other order.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        ParcelFileDescriptor outputFd;
        try {
            // Opened in write mode on the document uri. If it cannot be opened, the recorder is
            // reset and the flag cleared, so startRecordingService reports the failure.
            outputFd = getContentResolver().openFileDescriptor(baseUrl, "w");
            mediaRecorder.setOutputFile(outputFd.getFileDescriptor());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mediaRecorder.reset();
            isServiceRecording = false;
            return;
        }

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncodingBitRate(nProfile.videoBitRate);
        // Fixed 30 frames per second, with the bitrate taken from the same high-quality profile as
        // the size cap.
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaRecorder.reset();
            isServiceRecording = false;
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.reset();
            isServiceRecording = false;
        } finally {
            // Reached after prepare whether it succeeded or not; the early return above skips it
            // because no descriptor was opened there.
            AppStorage.closeQuietly(outputFd);
        }
    }

    private void setupPageView() {
        // Sized to the whole screen and transparent. It is added first, so everything else in
        // rootLayout draws above it.
        pageView = new NoteView(this, screenWidth, screenHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pageView.setLayoutParams(params);
        pageView.setVisibility(View.VISIBLE);
        pageView.setBackgroundColor(Color.TRANSPARENT);
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The menus hide while a touch is down and come back on lift or cancel. Returning
                // false lets the page still handle the touch itself.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    controlBar.showMenuBar();
                } else {
                    controlBar.hideAllMenus();
                    controlBar.hideToolBox();
                }
                return false;
            }
        });
        pageView.setOnNeedUpdateUiListener(new NoteView.OnNeedUpdateListener() {
            @Override
            public void onNeedUpdate() {
                // Clears any pending move and refreshes the play item whenever the page view asks
                // for a UI refresh.
                pendingPageChange = false;
                updateRecordButtons();
            }

            @Override
            public void onMatrixChanged(final Matrix first, final Matrix second, final Matrix third) {
                // Matrix changes can come from outside the UI thread, so they reach the overlay
                // through runOnUiThread, and only when the note has an overlay.
                if (actionItemsView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionItemsView.setMatrices(first, second, third);
                        }
                    });
                }
            }
        });
        // Both z-order flags are off, so the page surface stays below the window's views and the
        // menus, overlay and players stay visible over it.
        pageView.setZOrderOnTop(false);
        pageView.setZOrderMediaOverlay(false);
        rootLayout.addView(pageView);
    }

    private void initPageViewController() {
        // Built after the page view so its views draw above it. Menu actions are sent to a
        // ToolbarActionListener bound to this activity.
        controlBar = new LectureMenuController(context2, rootLayout);
        controlBar.setPenChangeListener(new ToolbarActionListener(this));
    }

    /**
     * 액션아이템 화면 초기 설정
     */
    private void initActionItemsView() {
        // Sized in the page's orientation. Clicks run handleFbAction directly, without the
        // canChangePage check the pen-triggered path uses.
        int sw = screenWidth;
        int sh = screenHeight;
        if (pageView.isLandscape()) {
            sw = screenHeight;
            sh = screenWidth;
        }
        actionItemsView = new ActionItemsView(context2, sw, sh);
        actionItemsView.setOnFbActionItemsViewListener(new ActionItemsView.ActionItemListener() {
            @Override
            public void onActionItemClicked(final ActionItem actionItem) {
                handleFbAction(actionItem);
            }
        });

        rootLayout.addView(actionItemsView);
        actionItemsView.setVisibility(View.INVISIBLE);
    }

    // 녹음 권한 확인 후 녹화 시작
    void requestRecordPermission() {
        // The result returns through onRequestPermissionsResult, which calls startRecording only
        // if every permission was granted. When already granted, recording starts at once.
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                Toast.makeText(context2, ResourceIdsSecondary.record_permission_rationale, Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, recPermissionCode);
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        // Notebooks ask for screen capture consent and mark item 4 checked and item 5 enabled at
        // once. Lecture notes reset the current page's audio, show the panel when no device is
        // ready, and start audio through resumeRecording.
        if (isNtb) {
            requestScreenCapture();
            controlBar.setMenuItemChecked(4, true);
            controlBar.forceEnableMenuItem(5);
        } else {
            pageView.getCurrentNote().getPage(currentPageIndex).resetAudio();
            if (toolPanel != null && !isDeviceReady()) {
                toolPanel.setVisibility(View.VISIBLE);
            }
            resumeRecording();
        }
    }

    private void requestScreenCapture() {
        // The consent screen returns as request 7000 in onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 7000);
    }

    // 녹음 시작 처리
    private void resumeRecording() {
        // A page with no recording starts a fresh one, setting recordPaused, but only from
        // REC_STOP. A page that already has audio opens the choice between overwriting and
        // appending. A start failure is reported with message 1005.
        if (recorderView != null) {
            if (!recorderView.hasRecording()) {
                recordPaused = true;
                if (recorderView.recordState == AudioRecordView.RecordPlayState.REC_STOP) {
                    setControlState(ControlState.REC);
                    controlBar.forceEnableMenuItem(4);
                    controlBar.setMenuItemChecked(4, true);
                    if (recorderView.startRecording() != DownloadResult.ResultCode.OK) {
                        dialogHandler.sendEmptyMessage(1005);
                    }
                }
            } else {
                showRecordChoiceDialog(context2);
            }
        }
    }

    // 내보내기 폴더 선택
    private void openExportFolderPicker(boolean exportAll, String date) {
        // The chosen options are stored in fields because the export only happens after the folder
        // picker returns through treeRequestCode.
        isExportAll = exportAll;
        exportDate = date;
        exportFileName = pageView.getCurrentNote().getNoteName();
        if (isNtb) {
            exportFileType = "ntb";
        } else {
            exportFileType = "lec";
        }
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), treeRequestCode);
        Toast.makeText(context2, ResourceIdsSecondary.select_folder, Toast.LENGTH_SHORT).show();
    }

    // 내보내기 옵션 화면
    void showExportDialog() {
        // The dialog has a yes/no export-all group and a date section. The date section is in the
        // layout only while yes is chosen, and protected notes force yes. OK turns the choices
        // into openExportFolderPicker(exportAll, date), with date null when no expiry is chosen.
        final LinearLayout layout = new LinearLayout(context2);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ScreenUtils.scaleInt(true, 25), 0, ScreenUtils.scaleInt(true, 25), 0);
        int groupWidth = ScreenUtils.scaleInt(true, 533);

        final DatePicker datePicker = new DatePicker(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
        datePicker.setEnabled(false);
        datePicker.setAlpha(0.5f);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);

        final TextView dateLabel = new TextView(context2);
        String label = getString(ResourceIdsSecondary.expire_date_label);
        SpannableString labelText = new SpannableString(label);
        labelText.setSpan(new RelativeSizeSpan(1.1f), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateLabel.setText(labelText);
        dateLabel.setTextColor(Color.LTGRAY);
        dateLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        final FrameLayout dateFrame = new FrameLayout(context2);
        FrameLayout.LayoutParams pickerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        dateFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 날짜 선택기가 너무 크면 높이를 제한한다.
                if (dateFrame.getHeight() > ScreenUtils.scaleWidthPx(330)) {
                    FrameLayout.LayoutParams limited = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleWidthPx(330), Gravity.TOP);
                    datePicker.setLayoutParams(limited);
                }
            }
        });
        dateFrame.setPadding(0, 0, 0, 0);
        datePicker.setLayoutParams(pickerParams);
        dateFrame.addView(datePicker);
        dateFrame.addView(dateLabel);

        final RadioGroup dateGroup = new RadioGroup(context2);
        ViewGroup.MarginLayoutParams dateGroupParams = new FrameLayout.LayoutParams(groupWidth, ScreenUtils.scaleInt(false, 50));
        dateGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), 0, 0, 0);
        dateGroup.setLayoutParams(dateGroupParams);
        dateGroup.setOrientation(LinearLayout.HORIZONTAL);
        String[] dateOptions = {getString(ResourceIdsSecondary.no_expire_date), getString(ResourceIdsSecondary.set_expire_date)};
        for (int i = 0; i < 2; i++) {
            RadioButton button = new RadioButton(context2);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-android.R.attr.state_checked}, context2.getResources().getDrawable(ResourceIdsPrimary.radio_off));
            drawable.addState(new int[]{android.R.attr.state_checked}, context2.getResources().getDrawable(ResourceIdsPrimary.radio_on));
            drawable.setBounds(0, 0, ScreenUtils.scaleInt(true, drawable.getIntrinsicWidth()),
                    ScreenUtils.scaleInt(true, drawable.getIntrinsicHeight()));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setButtonDrawable(new PaintDrawable(Color.TRANSPARENT));
            button.setCompoundDrawablePadding(10);
            button.setCompoundDrawables(drawable, null, null, null);
            button.setPadding(ScreenUtils.scaleInt(true, 0), 0, 0, 0);
            button.setGravity(Gravity.CENTER_VERTICAL);
            SpannableString text = new SpannableString(dateOptions[i]);
            text.setSpan(new RelativeSizeSpan(1.1f), 0, dateOptions[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(text);
            int half = groupWidth / 2;
            button.setMinWidth(half);
            button.setMaxWidth(half);
            button.setTextColor(Color.BLACK);
            dateGroup.addView(button);
        }
        // The first option, no expiry, is checked by default, and the picker starts disabled and
        // faded to match.
        dateGroup.check(dateGroup.getChildAt(0).getId());
        dateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == dateGroup.getChildAt(0).getId()) {
                    datePicker.setEnabled(false);
                    datePicker.setAlpha(0.5f);
                    dateLabel.setTextColor(Color.LTGRAY);
                } else {
                    datePicker.setEnabled(true);
                    datePicker.setAlpha(1.0f);
                    dateLabel.setTextColor(Color.BLACK);
                }
            }
        });

        final RadioGroup allGroup = new RadioGroup(context2);
        ViewGroup.MarginLayoutParams allGroupParams = new FrameLayout.LayoutParams(groupWidth, ScreenUtils.scaleInt(false, 50));
        allGroupParams.setMargins(ScreenUtils.scaleInt(true, 70), 0, 0, 0);
        allGroup.setLayoutParams(allGroupParams);
        allGroup.setOrientation(LinearLayout.HORIZONTAL);
        // Child 0 is yes, meaning the encrypted export-all path; child 1 is no.
        String[] allOptions = {"Yes", "No"};
        for (int i = 0; i < 2; i++) {
            RadioButton button = new RadioButton(context2);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-android.R.attr.state_checked}, context2.getResources().getDrawable(ResourceIdsPrimary.radio_off));
            drawable.addState(new int[]{android.R.attr.state_checked}, context2.getResources().getDrawable(ResourceIdsPrimary.radio_on));
            drawable.setBounds(0, 0, ScreenUtils.scaleInt(true, drawable.getIntrinsicWidth()),
                    ScreenUtils.scaleInt(true, drawable.getIntrinsicHeight()));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setButtonDrawable(new PaintDrawable(Color.TRANSPARENT));
            button.setCompoundDrawablePadding(10);
            button.setCompoundDrawables(drawable, null, null, null);
            button.setPadding(ScreenUtils.scaleInt(true, 0), 0, 0, 0);
            button.setGravity(Gravity.CENTER_VERTICAL);
            SpannableString text = new SpannableString(allOptions[i]);
            text.setSpan(new RelativeSizeSpan(1.1f), 0, allOptions[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(text);
            int half = groupWidth / 2;
            button.setMinWidth(half);
            button.setMaxWidth(half);
            button.setTextColor(Color.BLACK);
            allGroup.addView(button);
        }
        layout.addView(allGroup);

        // Unprotected notes default to no, with the date views left out. Choosing yes adds the
        // date group and frame, and choosing no removes them.
        if (!pageView.getCurrentNote().hasText(true)) {
            allGroup.check(allGroup.getChildAt(1).getId());
            allGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == allGroup.getChildAt(1).getId()) {
                        layout.removeView(dateGroup);
                        layout.removeView(dateFrame);
                    } else {
                        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        dateLabel.setLayoutParams(labelParams);
                        layout.addView(dateGroup);
                        layout.addView(dateFrame);
                    }
                }
            });
        } else {
            // 보안 노트는 항상 전체 내보내기
            allGroup.check(allGroup.getChildAt(0).getId());
            for (int i = 0; i < allGroup.getChildCount(); i++) {
                allGroup.getChildAt(i).setEnabled(false);
            }
            allGroup.setAlpha(0.3f);
            dateLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(dateGroup);
            layout.addView(dateFrame);
        }

        new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog)).setTitle(ResourceIdsSecondary.export_title)
                .setMessage(ResourceIdsSecondary.export_message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean exportAll = allGroup.getCheckedRadioButtonId() == allGroup.getChildAt(0).getId();
                        // The date is built as year/month/day with the zero-based picker month
                        // plus one, matching the format onCreate checks against.
                        String date = dateGroup.getCheckedRadioButtonId() == dateGroup.getChildAt(0).getId() ? null
                                : datePicker.getYear() + "/" + (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth();
                        openExportFolderPicker(exportAll, date);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setView(layout).show();
    }

    /**
     * 녹화 방식 선택 화면 구성
     * @param context
     */
    private void showRecordChoiceDialog(Context context) {
        // All menus are disabled while the dialog is open, and cancelling restores STANBY. The
        // first button starts a fresh recording with recordPaused true, so stopping overwrites the
        // page audio. The second starts an appended take with recordPaused false, so stopping
        // appends it.
        setControlState(ControlState.ALL_DISABLE);
        final FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundResource(ResourceIdsPrimary.rec_choice_bg);

        final FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(269),
                ScreenUtils.scaleWidthPx(208));
        frame.setLayoutParams(frameParam);

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frame, frameParam);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                controlBar.forceReleaseMenu(4);
                if (toolPanel != null && !isDeviceReady()) {
                    toolPanel.setVisibility(View.INVISIBLE);
                }
                setControlState(ControlState.STANBY);
                controlBar.hidePenToolbar();
            }
        });

        Button videoRec = new Button(context);
        StateListDrawable videoStl = new StateListDrawable();
        videoStl.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_rec_video));
        videoStl.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_rec_video_down));
        videoRec.setBackgroundDrawable(videoStl);
        final FrameLayout.LayoutParams videoRecParam = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(183),
                ScreenUtils.scaleWidthPx(36), Gravity.LEFT | Gravity.TOP);
        videoRecParam.leftMargin = ScreenUtils.scaleWidthPx(43);
        videoRecParam.topMargin = ScreenUtils.scaleWidthPx(82);
        videoRec.setLayoutParams(videoRecParam);
        videoRec.setPadding(0, 0, 0, 0);
        videoRec.setText(ResourceIdsSecondary.rec_over_label);
        frame.addView(videoRec);
        videoRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                recordPaused = true;
                if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.REC_STOP) {
                    setControlState(ControlState.REC);
                    controlBar.setMenuItemChecked(4, true);
                    if (recorderView.startRecording() != DownloadResult.ResultCode.OK) {
                        dialogHandler.sendEmptyMessage(1005);
                    }
                }
            }
        });

        Button audioRec = new Button(context);
        StateListDrawable audioStl = new StateListDrawable();
        audioStl.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_rec_audio));
        audioStl.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_rec_audio_down));
        audioRec.setBackgroundDrawable(audioStl);
        final FrameLayout.LayoutParams audioRecParam = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(183),
                ScreenUtils.scaleWidthPx(36), Gravity.LEFT | Gravity.TOP);
        audioRecParam.leftMargin = ScreenUtils.scaleWidthPx(43);
        audioRecParam.topMargin = ScreenUtils.scaleWidthPx(135);
        audioRec.setLayoutParams(audioRecParam);
        audioRec.setPadding(0, 0, 0, 0);
        audioRec.setText(ResourceIdsSecondary.rec_append_label);
        frame.addView(audioRec);
        audioRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                recordPaused = false;
                if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.REC_STOP) {
                    setControlState(ControlState.REC);
                    if (recorderView.startAppendRecording() != DownloadResult.ResultCode.OK) {
                        dialogHandler.sendEmptyMessage(1005);
                    }
                }
            }
        });

        // The window behind the dialog is dimmed to 0.6.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount=0.6f;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * 화면 상태 관련 변경
     * @param state 상태코드 (STANBY, PLAY, REC, ALL_DISABLE)
     */
    private void setControlState(ControlState state) {

        // Disables are applied before enables. STANBY is the only state that depends on note type
        // and recording. With a lecture note on page 0 of 5, a recording and no actions, items 2,
        // 3, 4, 6, 8, 9 and 10 end enabled and 0, 1, 5, 7 and 11 disabled.
        switch(state) {
            case STANBY: {
                ArrayList<Integer> enables;
                ArrayList<Integer> disables;
                if (isNtb) {
                    if(isNtbMode()) {
                        enables = new ArrayList<>(Arrays.asList(0, 2, 4, 6, 9, 10));
                        disables = new ArrayList<>(Arrays.asList(3, 5));
                    } else {
                        enables = new ArrayList<>(Arrays.asList(0, 2, 6, 9, 10));
                        disables = new ArrayList<>(Arrays.asList(3, 4, 5));
                    }
                    // With item 0 selected, item 1 is disabled; otherwise it is enabled.
                    if (controlBar.isMenuItemSelected(0)) {
                        disables.add(1);
                    } else {
                        enables.add(1);
                    }
                } else {
                    enables = new ArrayList<>(Arrays.asList(2, 4, 6, 9, 10));
                    disables = new ArrayList<>(Arrays.asList(0, 1, 5));
                    if(recorderView != null) {
                        if (!recorderView.hasRecording()) {
                            disables.add(3);
                        } else {
                            enables.add(3);
                        }
                    }
                }

                // 첫번째 페이지가 아닌 경우에만 이전 버튼 활성화
                if (currentPageIndex > 0) {
                    enables.add(7);
                } else {
                    disables.add(7);
                }

                // 액션아이템 처리
                if(hasFbActions && actionItemsView != null && actionItemsView.getTotalActionItemCount() > 0) {
                    enables.add(11);
                } else {
                    disables.add(11);
                }

                if(hasFbActions && (currentPageIndex + 1) == pageView.getCurrentNote().getPageCount()) {
                    disables.add(8);
                } else {
                    enables.add(8);
                }

                controlBar.forceDisableMenuItems(disables);
                controlBar.forceEnableMenuItems(enables);
            }
                break;
            case PLAY: {
                // Playback leaves only 5, 9 and 10, plus 3 when the page has a recording, so
                // nothing can change the page during play.
                ArrayList<Integer> enables = new ArrayList<Integer>(Arrays.asList(5, 9, 10));
                ArrayList<Integer> disables = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 4, 6, 7, 8, 11));

                if (recorderView != null) {
                    if (recorderView.hasRecording() == false) {
                        disables.add(3);
                    } else {
                        enables.add(3);
                    }
                }

                controlBar.forceDisableMenuItems(disables);
                controlBar.forceEnableMenuItems(enables);
            } break;
            case REC: {
                // Recording allows pen items 0 and 1 and page moves through 7 and 8, which the
                // page methods handle by stopping and resuming the recording. It then refreshes
                // the menus.
                ArrayList<Integer> enables = new ArrayList<Integer>(Arrays.asList(0, 1, 4, 5, 9, 10));
                ArrayList<Integer> disables = new ArrayList<Integer>(Arrays.asList(2, 3, 6));

                if (currentPageIndex > 0) {
                    enables.add(7);
                } else {
                    disables.add(7);
                }

                if(hasFbActions && actionItemsView != null && actionItemsView.getTotalActionItemCount() > 0) {
                    enables.add(11);
                } else {
                    disables.add(11);
                }

                if(hasFbActions && (currentPageIndex + 1) == pageView.getCurrentNote().getPageCount()) {
                    disables.add(8);
                } else {
                    enables.add(8);
                }

                controlBar.forceDisableMenuItems(disables);
                controlBar.forceEnableMenuItems(enables);
                controlBar.refreshMenus();
            }
                break;
            // Every item is disabled; notebooks also hide the pen toolbar.
            case ALL_DISABLE: {
                ArrayList<Integer> disables = new ArrayList<Integer>(
                        Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));

                controlBar.forceDisableMenuItems(disables);

                if(isNtb) {
                    controlBar.hidePenToolbar();
                }
                break;
            }
            default:
                break;
        }
    }

    // 액션아이템 실행
    private void handleFbAction(ActionItem actionItem) {
        // values must hold at least two entries, because both are read before the code is checked.
        // Code 300 controls tools, using the tool name in the first value and an optional colour
        // in the second. Codes 1001 to 1006 need the network first; the 2000 codes launch external
        // apps.
        int actionType = actionItem.code;
        String[] params = actionItem.values;
        String first = params[0];
        String second = params[1];
        if (actionType != 300) {
            switch (actionType) {
                case 1001:
                    if (checkNetwork()) {
                        openMoviePlayer(first);
                    }
                    break;
                case 1002:
                    if (checkNetwork()) {
                        openUrlViewer(first);
                    }
                    break;
                case 1003:
                    if (checkNetwork()) {
                        fetchContentUrl(first);
                    }
                    break;
                case 1004:
                    if (checkNetwork()) {
                        openSoundPlayer(first);
                    }
                    break;
                case 1005:
                    if (checkNetwork()) {
                        downloadFile(first);
                    }
                    break;
                case 1006:
                    if (checkNetwork()) {
                        openWebLink(first);
                    }
                    break;
                case 2000:
                    openFunnyLang(first);
                    break;
                case 2001:
                    openTouchnEdu(first);
                    break;
                case 2002:
                    openTouchnMath(first);
                    break;
                case 2003:
                case 2004:
                    openDomino(actionType, first);
                    break;
                case 2005:
                    openClassCard(first);
                    break;
                default:
                    break;
            }
        } else {
            // 도구 제어 액션
            String tool = first.toLowerCase();
            if (tool.equals("pen")) {
                // The colour is expected as #RRGGBB. The first character is dropped and #ff is
                // added, so #3366cc becomes #ff3366cc, fully opaque. An empty value passes 0.
                int color = second != null && !second.isEmpty() ? Color.parseColor("#ff" + second.substring(1)) : 0;
                controlBar.selectPenTool(LectureMenuController.QuickAction.PEN, color);
            } else if (tool.equals("highlighter")) {
                int color = second != null && !second.isEmpty() ? Color.parseColor("#ff" + second.substring(1)) : 0;
                controlBar.selectPenTool(LectureMenuController.QuickAction.HIGHLIGHTER, color);
            } else if (tool.equals("eraser")) {
                controlBar.selectPenTool(LectureMenuController.QuickAction.ERASER, 0);
            } else if (tool.equals("black")) {
                controlBar.forceClickPenColor(Color.BLACK);
            } else if (tool.equals("blue")) {
                controlBar.forceClickPenColor(Color.BLUE);
            } else if (tool.equals("red")) {
                controlBar.forceClickPenColor(Color.RED);
            } else if (tool.equals("yellow")) {
                controlBar.forceClickPenColor(Color.YELLOW);
            } else if (tool.equals("green")) {
                controlBar.forceClickPenColor(Color.GREEN);
            } else if (tool.equals("rgb")) {
                if (second != null && !second.isEmpty()) {
                    int parseColor = Color.parseColor("#ff" + second.substring(1));
                    controlBar.forceClickPenColor(parseColor);
                }
            } else if (tool.equals("rec")) {
                // rec does nothing while item 4 is selected. For lecture notes, or while a screen
                // recording runs, the recorder must also be in REC_STOP before the quick action is
                // sent.
                if (!controlBar.isMenuItemSelected(4)) {
                    if (!isNtbMode() || isServiceRecording) {
                        if (recorderView == null || recorderView.recordState != AudioRecordView.RecordPlayState.REC_STOP) {
                            return;
                        }
                    }
                    controlBar.handleQuickAction(LectureMenuController.QuickAction.REC);
                }
            } else if (tool.equals("stop")) {
                controlBar.handleQuickAction(LectureMenuController.QuickAction.STOP);
            } else if (tool.equals("prev")) {
                controlBar.handleQuickAction(LectureMenuController.QuickAction.PREV);
            } else if (tool.equals("next")) {
                controlBar.handleQuickAction(LectureMenuController.QuickAction.NEXT);
            }
        }
    }

    private boolean isNtbMode() {
        if (isNtb) {
            return true;
        }
        return false;
    }

    // 네트워크 연결 확인
    private boolean checkNetwork() {
        // Wi-Fi counts as connected with no message. Mobile data counts as connected and shows a
        // notice toast. Neither shows an alert and returns false.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = true;
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo == null || wifiInfo.getState() != NetworkInfo.State.CONNECTED) {
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                // 모바일 네트워크 사용 안내
                if (noticeToast != null) {
                    noticeToast.cancel();
                }
                noticeToast = Toast.makeText(context2, ResourceIdsSecondary.mobile_network_notice, Toast.LENGTH_SHORT);
                noticeToast.show();
            } else {
                connected = false;
            }
        }
        if (!connected) {
            new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.network_unavailable).setPositiveButton(ResourceIdsSecondary.ok, null).show();
        }
        return connected;
    }

    /**
     * Confirming ends the calibration tool the same way a device reset does.
     */
    private AlertDialog showOriginConfirmDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        builder.setCancelable(true);
        builder.setTitle(getString(ResourceIdsSecondary.origin_exit_title));
        builder.setMessage(getString(ResourceIdsSecondary.origin_exit_message));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ends the tool as a finished calibration does: the standalone screen returns to the board.
                onDeviceReset();
            }
        });

        builder.setNeutralButton("Cancel", null);

        AlertDialog dialog = builder.show();
        return dialog;
    }

    AlertDialog showExitDialog(Context context) {
        // The pending HOME action blocks page changes while the dialog is open; cancelling or
        // Cancel clears it. OK ends a recording through its save, which then finishes in
        // onSaveFinished. A modified notebook is saved on a worker behind pageJumpDialog before
        // finishing. Otherwise playback stops and the activity finishes at once.
        controlBar.setPendingAction(LectureMenuController.ToolAction.HOME);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        builder.setCancelable(true);
        builder.setTitle(getString(ResourceIdsSecondary.exit_title));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
            }
        });
        if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING) {
            builder.setMessage(getString(ResourceIdsSecondary.exit_while_recording));
        } else {
            builder.setMessage(getString(ResourceIdsSecondary.exit_message));
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING && recordPaused) {
                    recorderView.saveRecording();
                    isStopRequested = true;
                } else if (recorderView != null && recorderView.recordState == AudioRecordView.RecordPlayState.RECORDING && !recordPaused) {
                    recorderView.appendTempToRecording();
                    isStopRequested = true;
                } else if(isNtb && pageView.isModified()) {
                    pageJumpDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            pageView.saveIfModified();
                            pageView.getCurrentNote().releasePages();

                            pageJumpDialog.dismiss();
                            PageActivity.this.finish();
                            System.gc();
                        }
                    }).start();
                } else {
                    if (recorderView != null && recorderView.playState == AudioRecordView.RecordPlayState.PLAYING) {
                        recorderView.stopPlayback();
                    }

                    pageView.getCurrentNote().releasePages();
                    PageActivity.this.finish();
                    System.gc();
                }
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
            }
        });

        AlertDialog dialog = builder.show();
        return dialog;
    }

    /**
     * pageIndex is the page to delete. openNoteAt returns the new current index, or a negative
     * value on failure, in which case the index is read back from the note and an alert shown.
     * Closing the dialog clears only a pending DELETE_PAGE action.
     */
    void showDeletePageDialog(Context context, final int pageIndex) {
        final FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundResource(ResourceIdsPrimary.page_delete);

        final FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(532),
                ScreenUtils.scaleWidthPx(289));
        frame.setLayoutParams(frameParam);

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frame, frameParam);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                if (controlBar.getPendingAction() == LectureMenuController.ToolAction.DELETE_PAGE) {
                    controlBar.setPendingAction(LectureMenuController.ToolAction.NONE);
                }
            }
        });

        TextView t = new TextView(context);

        String msg = getString(ResourceIdsSecondary.delete_page_message);
        t.setText(msg);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(21));
        final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(472),
                ScreenUtils.scaleWidthPx(120));
        params.setMargins(ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(73), 0, 0);
        t.setPadding(0, 0, 0, 0);
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(params);
        frame.addView(t);

        Button ok = new Button(context);
        StateListDrawable stl = new StateListDrawable();
        stl.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_delete_ok));
        stl.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_delete_ok_down));
        ok.setBackground(stl);
        final FrameLayout.LayoutParams okparam = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106),
                ScreenUtils.scaleWidthPx(41), Gravity.LEFT | Gravity.TOP);
        okparam.topMargin = ScreenUtils.scaleWidthPx(195);
        okparam.leftMargin = ScreenUtils.scaleWidthPx(110);
        ok.setLayoutParams(okparam);
        ok.setPadding(0, 0, 0, 0);
        frame.addView(ok);

        Button cancel = new Button(context);
        StateListDrawable cstl = new StateListDrawable();
        cstl.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_delete_cancel));
        cstl.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.btn_delete_cancel_down));
        cancel.setBackground(cstl);
        final FrameLayout.LayoutParams cancelparam = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106),
                ScreenUtils.scaleWidthPx(41), Gravity.LEFT | Gravity.TOP);
        cancelparam.topMargin = ScreenUtils.scaleWidthPx(195);
        cancelparam.leftMargin = ScreenUtils.scaleWidthPx(315);
        cancel.setLayoutParams(cancelparam);
        cancel.setPadding(0, 0, 0, 0);
        frame.addView(cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 현재 페이지를 제거한다.
                currentPageIndex = pageView.openNoteAt(pageIndex);

                if(currentPageIndex >= 0) {
                    if (currentPageIndex == 0) {
                        controlBar.forceDisableMenuItem(7);
                    } else {
                        controlBar.forceEnableMenuItem(7);
                    }
                    controlBar.dismissPageDialogIfShowing();
                } else {
                    currentPageIndex = pageView.getCurrentNote().getCurrentIndex();
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.delete_page_failed)
                            .setPositiveButton(ResourceIdsSecondary.ok, null).show();
                }

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private AlertDialog showPasteExitDialog(Context context) {
        // Confirming drops the paste state and redraws the page without it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        builder.setCancelable(true);
        builder.setTitle(ResourceIdsSecondary.paste_exit_title);
        builder.setMessage(ResourceIdsSecondary.paste_exit_message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editController.clearState();
                pageView.redraw();
            }
        });

        builder.setNeutralButton("Cancel", null);

        AlertDialog dialog = builder.show();
        return dialog;
    }

    @Override
    protected void clearPageState() {
        // Drops the loading dialog so the next onPageDone builds a new one.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    // 파일 저장 오류 표시
    private void showSaveErrorDialog(DownloadResult.ResultCode resultCode, String name) {
        // name selects the LEC or NTB wording for the permission cases: the value lec gives LEC,
        // and anything else gives NTB. Result codes not listed fall back to the generic save
        // failure message.
        final Context context = context2;
        String message = "";
        switch(resultCode) {
            case JSON_ERROR:
                message = context.getString(ResourceIdsSecondary.json_error);
                break;

            case NO_PERMITTED:
                if (name.equals("lec")) {
                    message = context.getString(ResourceIdsSecondary.not_permitted, "LEC");
                } else {
                    message = context.getString(ResourceIdsSecondary.not_permitted, "NTB");
                }
                break;

            case NOT_ENOUGH_SPACE:
                message = context.getString(ResourceIdsSecondary.not_enough_space);
                break;

            case WRONG_LEC:
                if (name.equals("lec")) {
                    message = context.getString(ResourceIdsSecondary.not_permitted, "LEC");
                } else {
                    message = context.getString(ResourceIdsSecondary.not_permitted, "NTB");
                }
                break;

            case FILE_NOT_FOUND:
                message = context.getString(ResourceIdsSecondary.file_not_found);
                break;

            case UNKNOWN:
                message = context.getString(ResourceIdsSecondary.unknown_error);
                break;

            default:
                message = context.getString(ResourceIdsSecondary.save_failed);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(ResourceIdsSecondary.alert_title)
                .setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    // 동영상 파일이 URL로 지정된 경우
    private void openMoviePlayer(String videoUrl) {
        // Does nothing for notes without actions, which have no player. While the player is shown
        // and still preparing, a toast replaces the new request. A play call that returns false
        // shows an alert whose button hides the player.
        if (moviePlayerView != null) {
            if (noticeToast != null) {
                noticeToast.cancel();
            }

            if (moviePlayerView.isShown() && !moviePlayerView.isReady()) {
                noticeToast = Toast.makeText(context2, ResourceIdsSecondary.player_preparing, Toast.LENGTH_SHORT);
                noticeToast.show();
            } else {
                moviePlayerView.setVisibility(View.VISIBLE);

                if (!moviePlayerView.play(videoUrl)) {
                    // 재생에러 팝업 표시
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.playback_error).setCancelable(false).setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideMoviePlayer();
                        }
                    }).show();
                }
            }
        }
    }

    // 외부 URL 표시
    private void openUrlViewer(final String url) {
        // A shown viewer is reused and only loads the new URL. Otherwise a new viewer is built,
        // added above the page, and set to close itself through hideUrlViewer.
        if (urlViewer == null || urlViewer.isShown() == false) {
            urlViewer = new BrowserView(PageActivity.this);
            urlViewer.setOnUrlViewerForVideoActionListener(new BrowserView.VideoActionListener() {
                @Override
                public void onAction() {
                    hideUrlViewer();
                }
            });
            rootLayout.addView(urlViewer);
        }

        urlViewer.loadUrl(url);
    }

    // 사운드 재생
    private void openSoundPlayer(String soundUrl) {
        // Same rules as openMoviePlayer for the sound player; it is null for notes without
        // actions.
        if (soundPlayerView != null) {
            if (noticeToast != null) {
                noticeToast.cancel(); // 이전 Toast가 있으면 취소
            }

            // 사운드 플레이어가 아직 준비 중이라면
            if (soundPlayerView.isShown() && !soundPlayerView.isReady()) {
                noticeToast = Toast.makeText(context2, ResourceIdsSecondary.player_preparing, Toast.LENGTH_SHORT);
                noticeToast.show();
            } else {
                soundPlayerView.setVisibility(View.VISIBLE);

                if (!soundPlayerView.play(soundUrl)) {
                    // 재생에러 팝업 표시
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alert_title).setMessage(ResourceIdsSecondary.playback_error).setCancelable(false).setPositiveButton(ResourceIdsSecondary.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideSoundPlayer();
                        }
                    }).show();
                }
            }
        }
    }

    // 콘텐츠 주소를 서버에서 받아 표시
    private void fetchContentUrl(final String contentIndex) {
        // Runs on a new thread. It sends a GET with the URL-encoded user id and content index and
        // reads the body. A non-empty body other than -1 is opened in the URL viewer on the UI
        // thread. An empty or -1 body sends 1007, another status sends 1009, and any exception
        // sends 1008.
        new Thread() {
            @Override
            public void run() {
                try {
                    String address = ServerAddress.of("https://www.content-server.example/sd_data_view.asp?user_id="
                            + URLEncoder.encode(String.valueOf(userId), "UTF-8")
                            + "&sd_con_idx=" + URLEncoder.encode(String.valueOf(contentIndex), "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    if (connection != null) {
                        try {
                            connection.setConnectTimeout(10000);
                            connection.setUseCaches(false);
                            String body = "";
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                while (true) {
                                    String line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    // Lines are joined without separators, so a body split over
                                    // lines becomes one string.
                                    body = body + line;
                                }
                                reader.close();
                                if (body != null && !body.isEmpty() && !body.equals("-1")) {
                                    final String contentUrl = body;
                                    dialogHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openUrlViewer(contentUrl);
                                        }
                                    });
                                    return;
                                }
                                dialogHandler.sendEmptyMessage(1007);
                                return;
                            }
                            String error = "HTTP Error " + connection.getResponseCode() + " - "
                                    + connection.getResponseMessage();
                            Message message = dialogHandler.obtainMessage(1009, error);
                            dialogHandler.sendMessage(message);
                        } catch (Exception e) {
                            dialogHandler.sendEmptyMessage(1008);
                        }
                    } else {
                        dialogHandler.sendEmptyMessage(1008);
                    }
                } catch (Exception e) {
                    dialogHandler.sendEmptyMessage(1008);
                }
            }
        }.start();
    }

    // 파일 받기
    private void downloadFile(final String fileUrl) {

        // Saves the file to the public downloads through NoteManager. Success shows the saved file
        // name; errors go to showSaveErrorDialog with the returned key.
        NoteManager
                .getInstance()
                .downloadToDownloads(context2, fileUrl, new NoteManager.ImportCallback() {
                    @Override
                    public void onResult(boolean isAudio, File output) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog));
                        builder.setTitle(ResourceIdsSecondary.download_done_title).setMessage(context2.getString(ResourceIdsSecondary.download_done_message, output.getName()))
                                .setPositiveButton("Ok", null).show();
                    }

                    @Override
                    public void onError(DownloadResult.ResultCode result, String key) {
                        showSaveErrorDialog(result, key);
                    }
                });
    }

    // 웹 링크 열기
    private void openWebLink(String link) {
        Uri uri = !link.startsWith("http://") && !link.startsWith("https://") ? Uri.parse("http://" + link) : Uri.parse(link);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openTouchnMath(String value) {
        // Starts a fixed external component with the value as an extra. If that app is not
        // installed, ActivityNotFoundException leads to a dialog that offers its store page.
        try {
            ComponentName name = new ComponentName("kr.co.touchnmath", "kr.co.touchnmath.SplashActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(name);
            intent.putExtra("touchnmath", value);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.touchnmath_install_title).setMessage(ResourceIdsSecondary.touchnmath_install_message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context2.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=kr.co.touchnmath")));
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void openClassCard(String setIndex) {
        // Presence is tested through the package's launch intent instead of catching an exception.
        // The set index goes in the query of a custom-scheme URI.
        if (context2.getPackageManager().getLaunchIntentForPackage("classcard.net") != null) {
            Uri uri = Uri.parse("classrunmobile://launch?version=1&set_idx=" + setIndex);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.classcard_install_title).setMessage(ResourceIdsSecondary.classcard_install_message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context2.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=classcard.net")));
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void openDomino(int launchType, String searchWord) {
        try {
            // The action code, 2003 or 2004, is passed on as LAUNCH_TYPE together with the search
            // word.
            ComponentName name = new ComponentName("com.tormelor.domino", "com.tormelor.domino.LaunchActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(name);
            intent.putExtra("LAUNCH_TYPE", launchType);
            intent.putExtra("SEARCH_WORD", searchWord);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.domino_install_title).setMessage(ResourceIdsSecondary.domino_install_message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context2.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.tormelor.domino")));
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void openFunnyLang(String contentId) {
        try {
            // Same launch-or-offer-install pattern, with the content id as the extra.
            ComponentName name = new ComponentName("com.funnylang", "com.funnylang.activity.ExternalLinkActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(name);
            intent.putExtra("cid", contentId);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.funnylang_install_title).setMessage(ResourceIdsSecondary.funnylang_install_message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context2.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.funnylang")));
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void openTouchnEdu(String book) {
        try {
            // Same pattern, sending both the book value and the stored userId.
            ComponentName name = new ComponentName("com.touchnedu.gradea.studyc",
                    "com.touchnedu.gradea.studyc.TouchnEduActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(name);
            intent.putExtra("touchbook", book);
            intent.putExtra("account", userId);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.touchnedu_install_title).setMessage(ResourceIdsSecondary.touchnedu_install_message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context2.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.touchnedu.gradea.studyc")));
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void loadPgCalibration() {
        // A per-note calibration file wins. Without one, fixed-mode notes build bounds straight
        // from page size and margins and return; other notes fall back to a template chosen by
        // orientation. A loaded file is scaled to this screen. If no file loads, the points saved
        // in ORIGIN_SETTING are used.
        pageFile = new File(AppStorage.getNoteDir(pageView.getCurrentNote().getNoteId()), "pg_cal_data.dat");
        if (!pageFile.exists()) {
            if (currentFixedMode) {
                int sw = screenWidth;
                int sh = screenHeight;
                if (pageView.isLandscape()) {
                    sw = screenHeight;
                    sh = screenWidth;
                }

                int pw = pageView.getCurrentNote().getPageWidth();
                int ph = pageView.getCurrentNote().getPageHeight();
                int mx = pageView.getCurrentNote().getMarginX();
                int my = pageView.getCurrentNote().getMarginY();

                RectF viewRect = new RectF();
                // The page rect is inset by the margins. A 2100x2970 page with margins 50 and 60
                // gives (50, 60, 2050, 2910), matched to the full page-oriented screen rect.
                RectF pageRect = new RectF(mx, my, pw - mx, ph - my);
                viewRect.set(0, 0, sw, sh);

                AppState.setViewBounds(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
                AppState.setPageBounds(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom);

                return;
            } else {
                if (pageView.isLandscape() == false) {
                    pageFile = new File(getExternalFilesDir(null), "omni_dot_template" + File.separator + "PG"
                            + File.separator + "cal_port" + File.separator + "pg_cal_data.dat");
                } else {
                    pageFile = new File(getExternalFilesDir(null), "omni_dot_template" + File.separator + "PG"
                            + File.separator + "cal_land" + File.separator + "pg_cal_data.dat");
                }
            }
        }
        if(pageFile.exists()) {
            PageLayout cali = PageLayoutStore.load(pageFile);

            if(cali != null) {
                int width = cali.getWidth();
                int height = cali.getHeight();
                RectF it = cali.getPageRect();
                RectF pt = cali.getViewRect();

                float xrate;
                float yrate;

                // The page rect from the file is scaled from the calibration size to this screen.
                // A file width of 1000 on a 2000-wide screen gives xrate 2, so left 50 becomes
                // 100. The scaled getPageRect values go to setViewBounds, and the unscaled
                // getViewRect values go to setPageBounds.
                if (pageView.isLandscape() == false) {
                    xrate = (float)screenWidth / width;
                    yrate = (float)screenHeight / height;
                } else {
                    xrate = (float)screenHeight / height;
                    yrate = (float)screenWidth / width;
                }

                it.left *= xrate;
                it.right *= xrate;
                it.top *= yrate;
                it.bottom *= yrate;

                AppState.setViewBounds(it.left, it.top, it.right, it.bottom);
                AppState.setPageBounds(pt.left, pt.top, pt.right, pt.bottom);
                return;
            }
        }

        SharedPreferences originSettings = context2.getSharedPreferences("ORIGIN_SETTING", 0);
        AppState.setViewBounds(originSettings.getFloat("FIRST_POINT_X", 0), originSettings.getFloat("FIRST_POINT_Y", 0), originSettings
                .getFloat("SECOND_POINT_X", 0), originSettings.getFloat("SECOND_POINT_Y", 0));
        AppState.setPageBounds(originSettings.getFloat("FIRST_PEN_X", 0), originSettings.getFloat("FIRST_PEN_Y", 0),
                originSettings.getFloat("SECOND_PEN_X", 0), originSettings.getFloat("SECOND_PEN_Y", 0));
    }

    private void loadNlCalibration() {
        // Same flow as loadPgCalibration for the bridge device, without the fixed-mode shortcut,
        // and results go to PenDeviceBridge. pageFile switches to the template only for notes
        // without actions; notes with actions keep the per-note path.
        PageLayout cali = null;

        pageFile = new File(AppStorage.getNoteDir(pageView.getCurrentNote().getNoteId()), "nl_cal_data.dat");
        if (!pageFile.exists()) {
            File templateFile;
            if (pageView.isLandscape() == false) {
                templateFile = new File(getExternalFilesDir(null), "omni_dot_template" + File.separator + "NL" + File.separator + "cal_port"
                        + File.separator + "nl_cal_data.dat");
            } else {
                templateFile = new File(getExternalFilesDir(null), "omni_dot_template" + File.separator + "NL" + File.separator + "cal_land"
                        + File.separator + "nl_cal_data.dat");
            }
            cali = PageLayoutStore.load(templateFile);
            if(!hasFbActions) {
                pageFile = templateFile;
            }
        } else {
            cali = PageLayoutStore.load(pageFile);
        }

        if(cali != null) {
            int width = cali.getWidth();
            int height = cali.getHeight();
            RectF it = cali.getPageRect();
            RectF pt = cali.getViewRect();

            float xrate;
            float yrate;

            if (pageView.isLandscape() == false) {
                xrate = (float)screenWidth / width;
                yrate = (float)screenHeight / height;
            } else {
                xrate = (float)screenHeight / height;
                yrate = (float)screenWidth / width;
            }

            it.left *= xrate;
            it.right *= xrate;
            it.top *= yrate;
            it.bottom *= yrate;

            PenDeviceBridge.setViewBounds(it.left, it.top, it.right, it.bottom);
            PenDeviceBridge.setPageBounds(pt.left, pt.top, pt.right, pt.bottom);

        } else {
            SharedPreferences originSettings = context2.getSharedPreferences("ORIGIN_SETTING", 0);
            PenDeviceBridge.setViewBounds(originSettings.getFloat("FIRST_POINT_X", 0), originSettings.getFloat("FIRST_POINT_Y", 0), originSettings
                    .getFloat("SECOND_POINT_X", 0), originSettings.getFloat("SECOND_POINT_Y", 0));
            PenDeviceBridge.setPageBounds(originSettings.getFloat("FIRST_PEN_X", 0), originSettings.getFloat("FIRST_PEN_Y", 0),
                    originSettings.getFloat("SECOND_PEN_X", 0), originSettings.getFloat("SECOND_PEN_Y", 0));
        }
    }

    // Access for the task classes and ToolbarActionListener of this package.
    static NoteView getPageView(PageActivity pa) { return pa.pageView; }
    /**
     * Static accessors take the activity as an argument and reach its private state. Those that
     * touch views or dialogs follow Android's rule of running on the UI thread, just like the
     * methods they call.
     */
    static LectureMenuController getControlBar(PageActivity pa) { return pa.controlBar; }
    static AudioRecordView getRecorderView(PageActivity pa) { return pa.recorderView; }
    static PhotoToolController getEditController(PageActivity pa) { return pa.editController; }
    static ActionItemsView getActionItemsView(PageActivity pa) { return pa.actionItemsView; }
    static DragPanel getToolPanel(PageActivity pa) { return pa.toolPanel; }
    static ProgressDialog getPageJumpDialog(PageActivity pa) { return pa.pageJumpDialog; }
    static Handler getDialogHandler(PageActivity pa) { return pa.dialogHandler; }
    static Context getContext(PageActivity pa) { return pa.context2; }
    static Uri getPdfUri(PageActivity pa) { return pa.pdfUri; }
    static int getCurrentPageIndex(PageActivity pa) { return pa.currentPageIndex; }
    /**
     * Writes the field only. Menu items 7 and 8, the page address and the action items are not
     * updated, unlike in the page change methods.
     */
    static void setCurrentPageIndex(PageActivity pa, int index) { pa.currentPageIndex = index; }
    static boolean isNtb(PageActivity pa) { return pa.isNtb; }
    static boolean hasFbActions(PageActivity pa) { return pa.hasFbActions; }
    /**
     * These two feed onSaveFinished, which reads them to decide which page move to make after a
     * recording save.
     */
    static void setPendingPageChange(PageActivity pa, boolean pending) { pa.pendingPageChange = pending; }
    static void setPendingDirection(PageActivity pa, int direction) { pa.pendingPageDirection = direction; }
    static void triggerPrevPage(PageActivity pa) { pa.onPrevPageRequest(); }
    static void triggerNextPage(PageActivity pa) { pa.onNextPageRequest(); }
    static void triggerJumpToPage(PageActivity pa, int index) { pa.jumpToPageIndex(index); }
    static void triggerControlState(PageActivity pa, ControlState state) { pa.setControlState(state); }
    static void triggerUpdateRecordButtons(PageActivity pa) { pa.updateRecordButtons(); }
    static void triggerSaveCurrentPageState(PageActivity pa) { pa.saveCurrentPageState(); }
    static void triggerDeletePageDialog(PageActivity pa, Context context, int index) { pa.showDeletePageDialog(context, index); }
    static void triggerExitDialog(PageActivity pa, Context context) { pa.showExitDialog(context); }
    static void triggerRecordPermission(PageActivity pa) { pa.requestRecordPermission(); }
    static void triggerToggleRecording(PageActivity pa) { pa.toggleRecording(); }
    /**
     * A non-null uri makes stopScreenRecording scan the file and show the saved-video dialog.
     */
    static void triggerFinishRecording(PageActivity pa, Uri videoUri) { pa.stopScreenRecording(videoUri); }
    static void triggerOpenPdfPicker(PageActivity pa) { pa.openPdfPicker(); }
    static void triggerExportDialog(PageActivity pa) { pa.showExportDialog(); }
    static void triggerExport(PageActivity pa, boolean exportAll, String date) { pa.openExportFolderPicker(exportAll, date); }
}
