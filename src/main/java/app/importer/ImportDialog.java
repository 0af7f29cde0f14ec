/*
 * Shows a dialog that creates a note and registers it in the note library, either as a blank note
 * styled from a swipeable grid or from a chosen PDF, LEC or NTB file. The OK listener reads the
 * title and style, dismisses the dialog and starts one of two worker threads: one builds an empty
 * note with a first page, and the other converts a PDF or unpacks an archive through importNote.
 * Both threads leave their outcome in the shared note and result fields and then signal
 * ResultHandler, which runs on the main looper. ResultHandler adds and saves the note or shows an
 * error, then clears temporary storage. ProgressHandler, also on the main looper, turns worker
 * messages into progress text, and a file reaches the dialog through importFromUri or showForPath.
 */
package app.importer;

import app.res.ResourceIdsSecondary;
import app.res.ResourceIdsPrimary;

import app.dialog.ConfigChangeLayout;
import app.dialog.RecordSettingsDialog;
import app.download.DownloadResult;
import app.velsazo.VelsaZoManager;
import app.image.DeviceStorage;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NotePage;
import app.note.RecordSettings;
import app.note.SegmentRegistry;
import app.storage.AppStorage;
import app.storage.NoteManager;
import app.ui.ItemData;
import androidx.documentfile.provider.DocumentFile;
import app.util.Delays;
import app.util.ScreenUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.edulecture.view.PageIndicator;
import com.tormelor.edulecture.view.SwipePageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

import org.json.JSONException;

public class ImportDialog extends Dialog {

    /**
     * Root container whose configuration-change callback calls relayoutViews, so every child's
     * scaled size is recomputed when the screen configuration changes.
     */
    private ConfigChangeLayout rootView;
    /**
     * Used without a null check by the Cancel button, the already-imported prompt and
     * ResultHandler, so setListener must be called before the user can reach any of them.
     */
    private ImportListener listener;

    /**
     * Header image drawn at the top of the root; its vertical margin is recomputed in
     * relayoutViews with the same formula as in buildLayout.
     */
    private FrameLayout overlay;
    private EditText titleInput;
    private PageIndicator pageIndicator;
    /**
     * Style grid; the OK listener reads its isShown and isSelected state to decide whether a style
     * must have been picked, and reads its style array to choose styleIndex.
     */
    private SwipePageView pageView;
    /**
     * Shows the chosen file's name; it is empty when no file is chosen and the dialog makes a
     * blank note.
     */
    private TextView fileNameView;
    private ImageView clearButton;
    private Button browseButton;
    private Button okButton;
    private Button cancelButton;
    private Button settingsButton;

    private Context context;
    /**
     * Receives the finished note in ResultHandler through addNote and is then saved; on a save
     * failure the added item is discarded again by position.
     */
    private NoteDatabase library;

    /**
     * Indeterminate and not cancelable by the user; shown by startImportThread or
     * startConvertThread and dismissed only by ResultHandler.
     */
    private ProgressDialog progressDialog;
    private ProgressHandler progressHandler;
    private ResultHandler resultHandler;
    /**
     * Written by the worker threads and read by ResultHandler on the main thread; null there means
     * the import failed and result holds the reason.
     */
    private NoteDocument note;
    /**
     * Audio recording format loaded in the constructor, edited through the Settings button, and
     * passed to both note builders and to importNote.
     */
    private RecordSettings settings;

    /**
     * Grid size passed to both PageIndicator and SwipePageView; gridRows is also the multiplier in
     * the style slot formula of the OK listener.
     */
    private final int gridColumns = 13;
    private final int gridRows = 3;

    /**
     * Written both by onPageChanged, with the current page, and by onItemTapped, with the tapped
     * row; the OK listener uses whichever value was written last.
     */
    private int pageIndex;
    /**
     * Holds the tapped column from onItemTapped and is added to the slot computed in the OK
     * listener.
     */
    private int pageCount;
    /**
     * A value read from the style array at the chosen slot, not the slot itself; it is passed to
     * the note builder and to the page builder.
     */
    private int styleIndex;

    /**
     * Starts as OK and is overwritten by the OK listener, the worker threads, importNote and
     * onImportFinished; ResultHandler reads it only when note is null.
     */
    private DownloadResult.ResultCode result = DownloadResult.ResultCode.OK;
    /**
     * In NTB mode the Settings button stays hidden, LEC files are refused by importFromUri, and
     * importNote is asked to save with its needSave flag set.
     */
    private boolean ntbMode = false;

    /**
     * Null selects the blank-note path; importFromUri and showForPath set it, while the clear icon
     * and ResultHandler set it back to null.
     */
    private String filePath = null;
    /**
     * Lowercased text after the last dot of filePath, set in the OK listener before convertThread
     * starts and reads it.
     */
    private String extension;
    /**
     * Set in the OK listener; it becomes the note name, the first page's folder and the title
     * passed to onRegister.
     */
    private String bookTitle = null;
    /**
     * Together with copiedSize this feeds the percentage of the 9005 progress case; importNote
     * resets both before moving files.
     */
    private long totalSize = 0;
    private long copiedSize = 0;
    /**
     * Set by convertThread before any progress message is posted, and placed in front of every
     * progress text ProgressHandler shows.
     */
    private String progressPrefix = "";

    /**
     * Field initializers, including okClickListener and both threads, run before this body, so
     * buildOkButton receives a non-null listener. Settings are loaded before the layout is built
     * and before the Settings dialog can read them. Both handlers are bound to the main looper
     * whatever thread runs this constructor.
     */
    public ImportDialog(Context context, NoteDatabase library, boolean ntbMode) {
        super(context);

        this.context = context;
        this.library = library;
        this.ntbMode = ntbMode;

        settings = new RecordSettings();
        settings.load(context);

        buildLayout();

        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        totalSize = 0;
        copiedSize = 0;

        progressHandler = new ProgressHandler();
        resultHandler = new ResultHandler();
    }

    /**
     * Validates input, chooses the style, closes this dialog, then starts the blank-note thread,
     * checks an LEC/NTB archive, or starts conversion, depending on filePath and its extension.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Written before any check; the cancel, already-imported-cancel and result paths write
            // 2000 back.
            Delays.taskStatus = 2001;

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Any non-empty title is kept as typed, since a string has zero bytes only when it is
            // empty; an empty field becomes "noname".
            bookTitle = titleInput.getText().toString().getBytes().length != 0 ?
                    titleInput.getText().toString() : "noname";

            // A style must be picked only while the grid is visible, meaning no file is chosen;
            // setPageViewsVisible(false) makes isShown false and skips this prompt.
            if (!pageView.isSelected() && pageView.isShown()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                builder.setMessage(ResourceIdsSecondary.styleNotSelectedMessage)
                        .setPositiveButton("OK",null)
                        .show();

                return;
            }

            // Style resource ids of the grid in slot order; the chosen slot picks one of them.
            int[] styles = pageView.getBitmapStyleResIdArr();
            // With the grid shown, the style slot is row * gridRows + column, taken from
            // onItemTapped; for example row 2, column 1 gives 2*3+1 = 7. With a file chosen the
            // grid is hidden and slot 0 is used.
            int index = pageView.isShown() ? pageIndex * gridRows + pageCount : 0;
            styleIndex = styles[index];

            // The keyboard is hidden with the title field's window token before dismiss removes
            // that window.
            imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);

            // This dialog closes before the work starts; the progress dialog is shown by the start
            // method that follows.
            dismiss();

            if (filePath == null) {
                startImportThread();
            } else {
                // Takes the text after the last dot, lowercased; for example "Notes.v2.NTB" gives
                // "ntb".
                extension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();

                if (extension.equals("lec") || extension.equals("ntb")) {
                    // The archive is opened and checked first; its status decides between
                    // conversion, the already-imported prompt and an immediate error report.
                    final NoteManager.ImportResult importResult = NoteManager.getInstance().openArchive(filePath);

                    switch (importResult.status) {
                        case OK: {
                            startConvertThread();
                            break;
                        }
                        // OK opens the existing note by passing the result's message to
                        // onOpenNote; Cancel clears temporary storage exactly like the Cancel
                        // button does.
                        case NOTE_ALREADY_IMPORTED: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                            builder.setTitle(ResourceIdsSecondary.alreadyImportedTitle)
                                    .setMessage(ResourceIdsSecondary.alreadyImportedMessage)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listener.onOpenNote(importResult.message);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppStorage.clearTempCache();
                                            AppStorage.clearTempFiles();
                                            AppStorage.clearImportFiles();

                                            Delays.taskStatus = 2000;
                                            listener.onCancel();
                                        }
                                    })
                                    .show();
                            break;
                        }
                        // Any other status is stored in result and reported by ResultHandler
                        // without starting a thread.
                        default: {
                            result = importResult.status;
                            resultHandler.sendEmptyMessage(0);
                            break;
                        }
                    }
                } else {
                    // Any other extension goes to convertThread, which acts only on "pdf";
                    // importFromUri accepts only pdf, ntb and lec here.
                    startConvertThread();
                }
            }
        }
    };
    /**
     * Builds a blank note sized to the window with the chosen style and audio format, adds one
     * first page, and always ends by signalling ResultHandler.
     */
    private Thread importThread = new Thread(new Runnable() {
        @Override
        public void run() {
            NoteDocument.Builder noteBuilder = new NoteDocument.Builder()
                    .setNoteName(bookTitle)
                    .setResourceId(styleIndex)
                    .setWidth(ScreenUtils.windowWidth)
                    .setHeight(ScreenUtils.windowHeight)
                    .setNtbMode(ntbMode)
                    .setAudioFormat(settings);
            note = noteBuilder.build();
            // The builder reports its outcome through importResult, which is copied into result
            // for ResultHandler.
            result = noteBuilder.importResult;

            if (result == DownloadResult.ResultCode.OK) {
                // The first page uses bookTitle as its folder and the same style, NTB flag and
                // window size as the note.
                NotePage.NotePageBuilder pageBuilder = new NotePage.NotePageBuilder()
                        .setFolder(bookTitle)
                        .setStyle(styleIndex)
                        .setNtb(ntbMode)
                        .setWidth(ScreenUtils.windowWidth)
                        .setHeight(ScreenUtils.windowHeight);
                NotePage firstPage = pageBuilder.build();

                // When the page cannot be built, the partly created note is deleted, the page
                // builder's status becomes the result, and note is cleared so ResultHandler
                // reports an error.
                if (firstPage != null) {
                    note.appendPage(firstPage);
                } else {
                    if (note != null) note.deleteNote();
                    result = pageBuilder.status;
                    note = null;
                }
            } else {
                // The builder may return a note even when its status is not OK; that note is
                // deleted and dropped.
                if (note != null) note.deleteNote();
                note = null;
            }

            resultHandler.sendEmptyMessage(0);
        }
    });
    /**
     * Converts a chosen PDF into a note, or unpacks an LEC or NTB archive through importNote, then
     * signals ResultHandler.
     */
    private Thread convertThread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (extension.equals("pdf")) {
                progressPrefix = context.getString(ResourceIdsSecondary.pdfImportProgress);
                // The dialog text is set through progressHandler.post so it runs on the main
                // looper rather than on this worker thread.
                progressHandler.post(() -> progressDialog.setMessage(progressPrefix + " 0.0%"));

                NoteDocument.Builder noteBuilder = new NoteDocument.Builder()
                        .setNoteName(bookTitle)
                        .setResourceId(styleIndex)
                        .setWidth(ScreenUtils.windowWidth)
                        .setHeight(ScreenUtils.windowHeight)
                        .setAudioFormat(settings)
                        .setNtbMode(ntbMode);
                try {
                    noteBuilder.setPdfFile(filePath);
                    // The builder receives progressHandler so it can send progress messages, which
                    // ProgressHandler turns into text.
                    note = noteBuilder.buildWithHandler(progressHandler);
                    result = noteBuilder.importResult;
                } catch (IllegalArgumentException e) {
                    // The copied file is gone.
                    result = DownloadResult.ResultCode.FILE_NOT_FOUND;
                }

                // Any non-OK outcome deletes the partly built note so ResultHandler sees null and
                // shows the error for result.
                if (result != DownloadResult.ResultCode.OK) {
                    if (note != null) note.deleteNote();
                    note = null;
                }
            } else if (extension.equals("lec") || extension.equals("ntb")) {
                // The format label "LEC" or "NTB" comes from the file extension and is inserted
                // into the progress text.
                String fmt = extension.equals("lec") ? "LEC" : "NTB";
                progressPrefix = context.getString(ResourceIdsSecondary.noteImportProgress, fmt);
                progressHandler.post(() -> progressDialog.setMessage(progressPrefix));

                // importNote sets result itself and returns null on any failure; ntbMode is passed
                // as its needSave argument.
                note = importNote(filePath, bookTitle, ntbMode, settings);
            }

            resultHandler.sendEmptyMessage(0);
        }
    });

    /**
     * The blank-note path shows a single message line with no title, then starts importThread.
     */
    private void startImportThread() {
        progressDialog.setTitle(null);
        progressDialog.setMessage(context.getString(ResourceIdsSecondary.importingText));
        progressDialog.show();

        importThread.start();
    }

    /**
     * The conversion path shows a title and clears the message; convertThread posts the message
     * text once it knows the format.
     */
    private void startConvertThread() {
        progressDialog.setTitle(context.getString(ResourceIdsSecondary.importingText));
        progressDialog.setMessage(null);
        progressDialog.show();

        convertThread.start();
    }

    // Extracts an LEC/NTB archive into the import area, then moves it into the default storage as a note.
    private NoteDocument importNote(String localPath, String newName, boolean needSave, RecordSettings settings) {
        // Stays null on every failure path, so a null return means result holds the reason.
        NoteDocument doc = null;

        // The storage mode must be IMPORT before the roots are read, so modeRoot and
        // importNotesDir point into the import area.
        AppStorage.setMode(AppStorage.StorageMode.IMPORT);

        File modeRoot = AppStorage.getModeRoot();
        File importNotesDir = AppStorage.getNotesRoot();
        AppStorage.getPagesRoot();

        // The import root is emptied before extraction so the notes directory later holds only the
        // newly extracted note.
        if (modeRoot.exists()) AppStorage.deleteRecursively(modeRoot);

        // Default extraction is tried first; only a WRONG_PASS outcome triggers a retry with
        // secure extraction, and any other failure stops here.
        result = NoteManager.getInstance().extractDefaultWithProgress(localPath, progressHandler);
        if (result == DownloadResult.ResultCode.WRONG_PASS) {
            result = NoteManager.getInstance().extractSecureWithProgress(localPath, progressHandler);
        }
        // Temporary files are cleared after extraction whether or not it succeeded.
        AppStorage.clearTempFiles();

        String id = null;
        if (result == DownloadResult.ResultCode.OK) {
            File[] fileList = importNotesDir.listFiles();
            // The first entry in the notes directory is taken as the note id; because the import
            // root was emptied, it comes from this extraction.
            id = fileList[0].getName();

            try {
                NoteDocument importDoc = new NoteDocument(id);

                // When hasText(true) holds, a note with no text at all is refused as NO_PERMITTED.
                // When text is present and its serial is known to DeviceStorage, the note expires
                // once today is no longer before its last date.
                if (importDoc.hasText(true)) {
                    if (importDoc.hasAnyText()) {
                        String serial = importDoc.getText(false);
                        if (DeviceStorage.hasSerial(serial)) {
                            Calendar calendar = Calendar.getInstance();
                            // Calendar.MONTH counts from zero, so one is added; year, month and
                            // day are joined with slashes without zero padding.
                            String shortDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" +
                                    calendar.get(Calendar.DAY_OF_MONTH);

                            if (!importDoc.isBeforeLastDate(shortDate)) {
                                result = DownloadResult.ResultCode.EXPIRE_LIMIT;
                            }
                        }
                    } else {
                        result = DownloadResult.ResultCode.NO_PERMITTED;
                    }
                }

                if (result == DownloadResult.ResultCode.OK) {
                    // Notes with database version 3 or lower that have an address range get page
                    // size and margins recomputed from the converter's array: index 0 width, 1
                    // height, 2 margin X, 3 margin Y.
                    if (importDoc.getDbVersion() <= 3) {
                        if (importDoc.hasAddressRange()) {
                            LinkedList<String> list = importDoc.getPageIds();
                            double[] dbBounds = VelsaZoManager.getInstance().
                                    convertPenlinker(fileList[0], list.toArray(new String[list.size()]));
                            importDoc.setPageWidth(dbBounds[0]);
                            importDoc.setPageHeight(dbBounds[1]);
                            importDoc.setMarginX(dbBounds[2]);
                            importDoc.setMarginY(dbBounds[3]);
                        }
                    }

                    // saveNote returns the id under which the note is loaded again after the move
                    // into default storage.
                    id = importDoc.saveNote(newName, needSave, settings, progressHandler);
                }
            } catch (JSONException ex) {
                result = DownloadResult.ResultCode.JSON_ERROR;
            } catch (IOException e) {
                result = DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
            }

            // Switching back to DEFAULT before getModeRoot makes targetDir the default root, while
            // modeRoot still holds the import root read earlier.
            AppStorage.setMode(AppStorage.StorageMode.DEFAULT);

            if (result == DownloadResult.ResultCode.OK) {
                // The whole import tree must fit in free space before anything is moved; otherwise
                // NOT_ENOUGH_SPACE is reported and nothing is copied.
                if (DeviceStorage.getSize(modeRoot) > DeviceStorage.getFreeSpace()) {
                    result = DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
                } else {
                    // totalSize is set to the import tree's size and copiedSize starts at zero, so
                    // the 9005 progress case counts from 0% against this size.
                    totalSize = DeviceStorage.getSize(modeRoot);
                    copiedSize = 0;
                    File targetDir = AppStorage.getModeRoot();
                    try {
                        // FileNotFoundException is caught before IOException because it is a
                        // subclass, so a missing file gets its own result code.
                        NoteManager.getInstance().moveNoteFiles(modeRoot, targetDir);

                        try {
                            // The note is reloaded by id from default storage, and that reloaded
                            // document is the one returned.
                            doc = new NoteDocument(id);
                        } catch (JSONException e) {
                            result = DownloadResult.ResultCode.JSON_ERROR;
                        }
                    } catch (FileNotFoundException ex) {
                        result = DownloadResult.ResultCode.FILE_NOT_FOUND;
                    } catch (IOException e) {
                        result = DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
                    }
                }
            }
        } else {
            AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
        }

        // The import root is deleted on every path, including success after its files were moved.
        AppStorage.deleteRecursively(modeRoot);

        // A note with fixed bounds registers its id, address-range flag and start and stop
        // addresses with SegmentRegistry.
        if (doc != null && doc.isFixedBounds()) {
            SegmentRegistry.getInstance().addSegment(doc.getNoteIdString(), doc.hasAddressRange(), doc.getStartAddress(), doc.getStopAddress());
        }

        return doc;
    }

    /**
     * Builds the file row: a field showing the chosen file name, a clear icon that returns to
     * blank-note mode, and a browse button that opens the system picker.
     */
    private void buildFileRow() {
        fileNameView = new TextView(context);

        // The third argument is a gravity value; 1 is Gravity.CENTER_HORIZONTAL.
        FrameLayout.LayoutParams fileNameLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 371), ScreenUtils.scaleInt(false, 42), 1);
        fileNameLp.topMargin = ScreenUtils.scaleInt(false, 163);
        fileNameView.setBackground(context.getResources().getDrawable(ResourceIdsPrimary.inputBackground));
        fileNameView.setLayoutParams(fileNameLp);
        fileNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 20));
        fileNameView.setTextColor(0xff333333);
        fileNameView.setSingleLine();
        fileNameView.setHint(context.getString(ResourceIdsSecondary.fileNameHint));
        fileNameView.setPadding(ScreenUtils.scaleInt(true, 8), 0, ScreenUtils.scaleInt(true, 35), 0);
        fileNameView.setGravity(Gravity.CENTER_VERTICAL);
        fileNameView.setEllipsize(TextUtils.TruncateAt.END);
        // A repeat limit of -1 scrolls without end; the view must be selected for a marquee to
        // run, and a tap switches the ellipsize mode to MARQUEE.
        fileNameView.setMarqueeRepeatLimit(-1);
        fileNameView.setHorizontallyScrolling(true);
        fileNameView.setSelected(true);
        fileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        });
        rootView.addView(fileNameView);

        clearButton = new ImageView(context);

        FrameLayout.LayoutParams deleteRowLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 17), ScreenUtils.scaleInt(false, 17), 1);
        deleteRowLp.leftMargin = ScreenUtils.scaleInt(true, 170);
        deleteRowLp.topMargin = ScreenUtils.scaleInt(false, 175);
        clearButton.setLayoutParams(deleteRowLp);
        clearButton.setBackgroundResource(ResourceIdsPrimary.clearIcon);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing resets filePath to null, so the next OK builds a blank note; the
                // Settings button returns unless in NTB mode, and the style grid is shown again.
                fileNameView.setEllipsize(TextUtils.TruncateAt.END);
                fileNameView.setText(null);
                filePath = null;

                if (!ntbMode) settingsButton.setVisibility(View.VISIBLE);

                setPageViewsVisible(true);
            }
        });
        rootView.addView(clearButton);

        browseButton = new Button(context);

        // Both pressed and unpressed states use the same image, so the browse button looks the
        // same when pressed.
        StateListDrawable image = new StateListDrawable();
        image.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.browseIcon));
        image.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.browseIcon));
        browseButton.setBackground(image);

        FrameLayout.LayoutParams browseButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 45), ScreenUtils.scaleInt(false, 45), Gravity.LEFT | Gravity.TOP);
        browseButtonLp.leftMargin = ScreenUtils.scaleInt(true, 550);
        browseButtonLp.topMargin = ScreenUtils.scaleInt(false, 162);
        browseButton.setLayoutParams(browseButtonLp);
        browseButton.setPadding(0, 0, 0, 0);
        rootView.addView(browseButton);
        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
    }

    /**
     * Creates the root at 683 by 606 scaled units, sets up the window, and then adds every child
     * view.
     */
    private void buildLayout() {
        rootView = new ConfigChangeLayout(context);
        rootView.setBackgroundResource(ResourceIdsPrimary.dialogBackground);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 683), ScreenUtils.scaleInt(false, 606));
        rootView.setLayoutParams(rootParams);
        rootView.setOnConfigurationChangedListener(new ConfigChangeLayout.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                relayoutViews();
            }
        });

        overlay = new FrameLayout(context);
        overlay.setBackgroundResource(ResourceIdsPrimary.headerIcon);

        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(64), ScreenUtils.scaleWidthPx(53), 1);
        // The top margin is 16 scaled units plus half the gap between the header height scaled
        // vertically and scaled by width, centring the image in that band; for example 60 and 50
        // px give 16 scaled units plus 5 px.
        overlayLp.setMargins(0, ScreenUtils.scaleInt(false, 16) + (ScreenUtils.scaleInt(false, 53) - ScreenUtils.scaleWidthPx(53)) / 2, 0, 0);
        overlay.setLayoutParams(overlayLp);
        rootView.addView(overlay);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must run before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(true);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);

        setContentView(rootView, rootParams);

        // In a FrameLayout later children draw on top, so this call order sets the stacking; the
        // clear icon added in buildFileRow sits above the file name field.
        buildTitleInput();
        buildPageViews();
        buildFileRow();
        buildOkButton();
        buildCancelButton();
        buildSettingsButton();
    }

    private void buildTitleInput() {
        titleInput = new EditText(context);

        // The title field is 371 by 42 scaled units, centred horizontally at 108 scaled units from
        // the top.
        FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 371), ScreenUtils.scaleInt(false, 42), Gravity.CENTER_HORIZONTAL);
        nameLp.topMargin = ScreenUtils.scaleInt(false, 108);
        titleInput.setBackground(context.getResources().getDrawable(ResourceIdsPrimary.inputBackground));
        titleInput.setLayoutParams(nameLp);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 20));
        titleInput.setTextColor(0xff333333);
        titleInput.setSingleLine();
        titleInput.setHint(context.getString(ResourceIdsSecondary.titleHint));
        titleInput.setPadding(10, 0, 10, 0);
        titleInput.setGravity(Gravity.CENTER_VERTICAL);
        rootView.addView(titleInput);
    }

    /**
     * Builds the page indicator and the swipeable style grid and links them through the
     * page-change listener; taps record the chosen row and column.
     */
    private void buildPageViews() {
        pageIndicator = new PageIndicator(context, ScreenUtils.scaleInt(false, 10), gridColumns, gridRows, ScreenUtils.scaleInt(false, 496));
        rootView.addView(pageIndicator);

        pageView = new SwipePageView(context, ScreenUtils.scaleInt(true, 462), ScreenUtils.scaleInt(false, 178),
                gridColumns, gridRows, ScreenUtils.scaleInt(true, 122), ScreenUtils.scaleInt(false, 188), ScreenUtils.scaleInt(true, 48));

        FrameLayout.LayoutParams pagerLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 462), ScreenUtils.scaleInt(false, 178), Gravity.CENTER_HORIZONTAL);
        pagerLp.topMargin = ScreenUtils.scaleInt(false, 265);
        pageView.setLayoutParams(pagerLp);
        rootView.addView(pageView);
        pageView.setOnPageChangeListener(new SwipePageView.PageChangeListener() {

            @Override
            public void onPageChanged(int pageIndex) {
                // Stores the current page and moves the indicator dots to match it.
                ImportDialog.this.pageIndex = pageIndex;
                pageIndicator.setIndicatorPosition(pageIndex);
            }

            @Override
            public void onItemTapped(int row, int column) {
                // A tap overwrites pageIndex with the row and stores the column in pageCount; the
                // OK listener combines them.
                pageIndex = row;
                pageCount = column;
            }
        });
    }

    /**
     * Cancel clears temporary, cache and import storage, closes the dialog, writes 2000 to the
     * task status and tells the listener.
     */
    private void buildCancelButton() {
        cancelButton = new Button(context);

        StateListDrawable image = new StateListDrawable();
        image.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelNormal));
        image.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.cancelPressed));
        cancelButton.setBackground(image);

        FrameLayout.LayoutParams cancelButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
        cancelButtonLp.leftMargin = ScreenUtils.scaleInt(true, 370);
        cancelButtonLp.topMargin = ScreenUtils.scaleInt(false, 524);
        cancelButton.setLayoutParams(cancelButtonLp);
        cancelButton.setPadding(0, 0, 0, 0);
        rootView.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppStorage.clearTempCache();
                AppStorage.clearTempFiles();
                AppStorage.clearImportFiles();

                dismiss();

                Delays.taskStatus = 2000;
                listener.onCancel();
            }
        });
    }

    /**
     * The OK button simply delegates to okClickListener, which holds all import logic.
     */
    private void buildOkButton() {
        okButton = new Button(context);

        StateListDrawable image = new StateListDrawable();
        image.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okNormal));
        image.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.okPressed));
        okButton.setBackground(image);

        FrameLayout.LayoutParams okButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
        okButtonLp.leftMargin = ScreenUtils.scaleInt(true, 204);
        okButtonLp.topMargin = ScreenUtils.scaleInt(false, 524);
        okButton.setLayoutParams(okButtonLp);
        okButton.setPadding(0, 0, 0, 0);
        rootView.addView(okButton);
        okButton.setOnClickListener(okClickListener);
    }

    /**
     * Opens a recording-settings dialog prefilled with the current format; confirming stores and
     * saves the values so the next constructor's load sees them, while cancelling changes nothing.
     */
    private void buildSettingsButton() {
        settingsButton = new Button(context);

        StateListDrawable image = new StateListDrawable();
        image.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.settingsNormal));
        image.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.settingsPressed));
        settingsButton.setBackground(image);

        FrameLayout.LayoutParams okButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
        okButtonLp.leftMargin = ScreenUtils.scaleInt(true, 500);
        okButtonLp.topMargin = ScreenUtils.scaleInt(false, 524);
        settingsButton.setLayoutParams(okButtonLp);
        settingsButton.setText("Settings");
        settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 18));
        settingsButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 5));
        settingsButton.setTextColor(Color.WHITE);
        rootView.addView(settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RecordSettingsDialog dialog = new RecordSettingsDialog(context,
                        settings.getSampleRate(), settings.getChannels(), settings.getBitsPerSample());
                dialog.setListener(new RecordSettingsDialog.Listener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm(int sampleRate, short channels, short bitsPerSample) {
                        settings.set(sampleRate, channels, bitsPerSample);
                        settings.save(context);
                    }
                });
                dialog.show();
            }
        });

        // In NTB mode the button is INVISIBLE, so it keeps its place but cannot be seen or tapped.
        if (ntbMode) settingsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds every child's layout parameters from current ScreenUtils scaling after a
     * configuration change; the Settings button is resized only outside NTB mode.
     */
    private void relayoutViews() {
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 683), ScreenUtils.scaleInt(false, 606));
        rootView.setLayoutParams(rootParams);

        FrameLayout.LayoutParams overlayLp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        overlayLp.setMargins(0, ScreenUtils.scaleInt(false, 16) + (ScreenUtils.scaleInt(false, 53) - ScreenUtils.scaleWidthPx(53)) / 2, 0, 0);
        overlay.setLayoutParams(overlayLp);

        FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 371), ScreenUtils.scaleInt(false, 41), Gravity.CENTER_HORIZONTAL);
        nameLp.topMargin = ScreenUtils.scaleInt(false, 108);
        titleInput.setLayoutParams(nameLp);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 20));

        // The indicator and the grid have their own update methods because they also size their
        // inner items, not just their outer frame.
        pageIndicator.updateLayout(context, ScreenUtils.scaleInt(false, 10), ScreenUtils.scaleInt(false, 496));
        pageView.reconfigure(context, ScreenUtils.scaleInt(true, 462), ScreenUtils.scaleInt(false, 178),
                ScreenUtils.scaleInt(true, 122), ScreenUtils.scaleInt(false, 188), ScreenUtils.scaleInt(true, 48));
        FrameLayout.LayoutParams pagerLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 462), ScreenUtils.scaleInt(false, 178), Gravity.CENTER_HORIZONTAL);
        pagerLp.topMargin = ScreenUtils.scaleInt(false, 265);
        pageView.setLayoutParams(pagerLp);

        FrameLayout.LayoutParams fileNameLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 371), ScreenUtils.scaleInt(false, 41), 1);
        fileNameLp.topMargin = ScreenUtils.scaleInt(false, 163);
        fileNameView.setLayoutParams(fileNameLp);
        fileNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 20));
        fileNameView.setPadding(ScreenUtils.scaleInt(true, 8), 0, ScreenUtils.scaleInt(true, 35), 0);
        fileNameView.setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams deleteRowLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 17), ScreenUtils.scaleInt(false, 17), 1);
        deleteRowLp.leftMargin = ScreenUtils.scaleInt(true, 170);
        deleteRowLp.topMargin = ScreenUtils.scaleInt(false, 175);
        clearButton.setLayoutParams(deleteRowLp);

        FrameLayout.LayoutParams browseButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 45), ScreenUtils.scaleInt(false, 45), Gravity.LEFT | Gravity.TOP);
        browseButtonLp.leftMargin = ScreenUtils.scaleInt(true, 550);
        browseButtonLp.topMargin = ScreenUtils.scaleInt(false, 162);
        browseButton.setLayoutParams(browseButtonLp);

        FrameLayout.LayoutParams okButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
        okButtonLp.leftMargin = ScreenUtils.scaleInt(true, 204);
        okButtonLp.topMargin = ScreenUtils.scaleInt(false, 524);
        okButton.setLayoutParams(okButtonLp);

        FrameLayout.LayoutParams cancelButtonLp = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
        cancelButtonLp.leftMargin = ScreenUtils.scaleInt(true, 370);
        cancelButtonLp.topMargin = ScreenUtils.scaleInt(false, 524);
        cancelButton.setLayoutParams(cancelButtonLp);

        if (!ntbMode) {
            FrameLayout.LayoutParams okButtonLp_sub = new FrameLayout.LayoutParams(ScreenUtils.scaleInt(true, 106), ScreenUtils.scaleInt(false, 41), Gravity.LEFT | Gravity.TOP);
            okButtonLp_sub.leftMargin = ScreenUtils.scaleInt(true, 500);
            okButtonLp_sub.topMargin = ScreenUtils.scaleInt(false, 524);
            settingsButton.setLayoutParams(okButtonLp_sub);
            settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 18));
            settingsButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 5));
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layout keeps its space; isShown then returns false,
     * which the OK listener uses to skip the style check and use slot 0.
     */
    private void setPageViewsVisible(boolean v) {
        if (v) {
            pageIndicator.setVisibility(View.VISIBLE);
            pageView.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.INVISIBLE);
            pageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the system document picker for any MIME type; the context must be an Activity, and the
     * result goes to that Activity with request code 7001, not to this dialog.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        ((Activity) context).startActivityForResult(intent, 7001);
    }

    /**
     * OK and FILE_NOT_FOUND both start conversion; any other code is stored in result and shown by
     * ResultHandler without starting a thread.
     */
    public void onImportFinished(DownloadResult.ResultCode resultCode) {
        if (resultCode == DownloadResult.ResultCode.OK || resultCode == DownloadResult.ResultCode.FILE_NOT_FOUND) {
            startConvertThread();
        } else {
            result = resultCode;
            resultHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Accepts a picked document, copies it into the temp files directory, and switches the dialog
     * to file mode; unsupported types only show an error.
     */
    public void importFromUri(Uri uri) {
        DocumentFile resolver = DocumentFile.fromSingleUri(context, uri);
        // Wrapping the display name in a File keeps only its last path segment.
        String fileName = new File(resolver.getName()).getName();

        int dotIndex = fileName.lastIndexOf(".");
        String ext = fileName.substring(dotIndex + 1).toLowerCase();

        // PDF and NTB are always accepted; LEC only outside NTB mode.
        if (ext.equals("pdf") || ext.equals("ntb") || (!ntbMode && ext.equals("lec"))) {
            // Temporary files are cleared first so the copy is the only file there; mkdir's result
            // is not checked.
            AppStorage.clearTempFiles();
            File tempDir = AppStorage.getTempFilesDir();
            tempDir.mkdir();

            File tempFile = new File(tempDir, fileName);
            NoteManager.getInstance().copyFromUri(context, uri, tempFile.getAbsolutePath());
            filePath = tempFile.getAbsolutePath();

            // Fills the title only when the user left it empty, using the name without its
            // extension; "Week 3.pdf" gives "Week 3".
            if (titleInput.getText().length() < 1)
                titleInput.setText(fileName.substring(0, dotIndex));

            fileNameView.setEllipsize(TextUtils.TruncateAt.END);
            fileNameView.setText(fileName);

            // Choosing an LEC file hides the Settings button.
            if (ext.equals("lec")) settingsButton.setVisibility(View.INVISIBLE);

            setPageViewsVisible(false);
        } else {
            String message_ext = "";
            // The error text differs by mode because NTB mode also refuses LEC files.
            if (ntbMode) {
                message_ext = context.getString(ResourceIdsSecondary.unsupportedFileNtbMessage);
            } else {
                message_ext = context.getString(ResourceIdsSecondary.unsupportedFileMessage);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(ResourceIdsSecondary.errorTitle)
                    .setMessage(message_ext)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Bound to the main looper so worker threads can hand over results and all UI work and library
     * updates happen on the main thread.
     */
    private class ResultHandler extends Handler {

        public ResultHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // filePath is cleared first so a later OK without a new file builds a blank note.
            filePath = null;

            progressDialog.dismiss();

            if (note != null) {
                // The returned position is kept so the item can be discarded if saving the library
                // fails.
                int position = library.addNote(note);
                try {
                    // A failed JSON write is only printed; the library save still runs.
                    note.writeJson();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    library.save();
                    // The item type reported to the listener follows the note's own notebook mode.
                    if (note.isNotebookMode())
                        listener.onRegister(ItemData.ItemType.NOTE_BOOK, bookTitle, note.getPageCount());
                    else
                        listener.onRegister(ItemData.ItemType.NOTE, bookTitle, note.getPageCount());
                } catch (IOException e) {
                    // When the library cannot be saved, the note files are deleted, the added item
                    // is removed, and a not-enough-space error is shown.
                    note.deleteNote();
                    library.discardItem(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.errorTitle)
                            .setMessage(ResourceIdsSecondary.notEnoughSpaceMessage)
                            .setPositiveButton("OK", null)
                            .show();
                }
            } else {
                // The format label follows ntbMode, not the imported file's extension.
                String fmt = "";
                if (ntbMode) {
                    fmt = "NTB";
                } else {
                    fmt = "LEC";
                }

                String message = "";
                // WRONG_PASS and NO_PERMITTED share one message, as do JSON_ERROR and
                // FILE_NOT_FOUND; codes not listed leave the message empty.
                switch (result) {
                    case JSON_ERROR:
                        message = context.getString(ResourceIdsSecondary.fileErrorMessage);
                        break;

                    case NOT_ENOUGH_SPACE:
                        message = context.getString(ResourceIdsSecondary.notEnoughSpaceMessage);
                        break;

                    case WRONG_PASS:
                        message = context.getString(ResourceIdsSecondary.noPermissionMessage, fmt);
                        break;

                    case PDF_ERROR:
                        message = context.getString(ResourceIdsSecondary.pdfErrorMessage);
                        break;

                    case NO_PERMITTED:
                        message = context.getString(ResourceIdsSecondary.noPermissionMessage, fmt);
                        break;

                    case EXPIRE_LIMIT:
                        message = context.getString(ResourceIdsSecondary.expiredMessage, fmt);
                        break;

                    case OLD_VER_VELSAZO:
                        message = context.getString(ResourceIdsSecondary.oldVelsazoMessage);
                        break;

                    case WRONG_LEC:
                        message = context.getString(ResourceIdsSecondary.wrongLecMessage, fmt);
                        break;

                    case FILE_NOT_FOUND:
                        message = context.getString(ResourceIdsSecondary.fileErrorMessage);
                        break;

                    case UNKNOWN:
                        message = context.getString(ResourceIdsSecondary.unknownErrorMessage);
                        break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                builder.setTitle(ResourceIdsSecondary.errorTitle)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }

            // Temporary, cache and import files are cleared after every outcome, and the task
            // status is set back to idle.
            AppStorage.clearTempCache();
            AppStorage.clearTempFiles();
            AppStorage.clearImportFiles();

            Delays.taskStatus = 2000;
        }
    }

    /**
     * Bound to the main looper so workers can send progress while the dialog text is updated on
     * the main thread.
     */
    private class ProgressHandler extends Handler {

        public ProgressHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // Cases 9000 to 9004 add a stage label and the sender's "PerStr" text after
            // progressPrefix; case 9005 computes its own percentage.
            switch (message.what) {
                case 9000:
                    progressDialog.setMessage(progressPrefix + " " + message.getData().getString("PerStr") + "%");
                    break;

                case 9001:
                    progressDialog.setMessage(progressPrefix + "\nConverting data : " + message.getData().getString("PerStr") + "%");
                    break;

                case 9002:
                    progressDialog.setMessage(progressPrefix + "\nPreparing data : " + message.getData().getString("PerStr") + "%");
                    break;

                case 9003:
                    progressDialog.setMessage(progressPrefix + "\nRegistering book data : " + message.getData().getString("PerStr") + "%");
                    break;

                case 9004:
                    progressDialog.setMessage(progressPrefix + "\nRegistering action data : " + message.getData().getString("PerStr") + "%");
                    break;

                case 9005:
                    // Copied bytes add up across messages, so copiedSize must start at zero for
                    // each move, as importNote sets it.
                    copiedSize += message.getData().getLong("CopySize");

                    // p counts tenths of a percent; copying 2,345 of 10,000 bytes gives
                    // 2,345*1000/10,000 = 234, shown as "23.4%". The multiply runs in long before
                    // the divide.
                    int p = (int) (copiedSize * 1000 / totalSize);
                    progressDialog.setMessage(progressPrefix + "\nCreating note data : " + p / 10 + "." + p % 10 + "%");
                    break;
            }
        }
    }

    /**
     * Must be called before the dialog is used, since the listener is called without a null check.
     */
    public void setListener(ImportListener l) {
        listener = l;
    }

    /**
     * Uses the given path directly without copying it, fills the title and file name, hides the
     * grid, and shows the dialog. The show listener clicks OK at once, so the import starts with
     * no user input.
     */
    public void showForPath(String path) {
        filePath = path;
        File file = new File(filePath);
        String fileName = file.getName();

        int dotIndex = fileName.lastIndexOf(".");
        // Fills the title only when it is empty, using the name without its extension;
        // "Lecture.lec" gives "Lecture".
        if (titleInput.getText().length() < 1) titleInput.setText(fileName.substring(0, dotIndex));

        fileNameView.setEllipsize(TextUtils.TruncateAt.END);
        fileNameView.setText(fileName);

        String ext = fileName.substring(dotIndex + 1).toLowerCase();
        // For an LEC file the Settings button is hidden, as importFromUri also does.
        if (ext.equals("lec")) settingsButton.setVisibility(View.INVISIBLE);

        setPageViewsVisible(false);

        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                okButton.performClick();
            }
        });

        show();
    }

    /**
     * Callbacks are made from button clicks and from ResultHandler, all on the main thread.
     */
    public interface ImportListener {
        void onOpenNote(String noteId);

        void onRegister(ItemData.ItemType type, String title, int pageCount);

        void onCancel();
    }
}
