/*
 * Shows one page of a NoteDocument on a SurfaceView as three stacked bitmaps: the background, the
 * committed ink and a scratch layer for the stroke being drawn. Finger and stylus input either
 * pans and zooms the page or becomes strokes. When recording, each stroke is also stored as
 * timestamped, normalized points that PlaybackTask later replays on its own thread. Screen
 * coordinates go through pageMapMatrix (view pixels to page pixels) and dragMatrix (pan and zoom);
 * drawMatrix combines them for every paint. The replay thread does not paint the surface itself:
 * it queues dirty rectangles that drawHandler merges and paints on the main thread.
 */
package view;

import app.ids.ResourceIds;

import app.drawing.DrawAction;
import app.drawing.PenColor;
import app.drawing.PenStroke;
import app.drawing.StrokePoint;
import app.drawing.TimedSegment;

import app.image.DeviceStorage;
import app.image.PhotoToolController;

import app.note.NotePage;
import app.note.NoteDocument;

import app.storage.AppStorage;

import app.download.DownloadResult;
import app.util.PaintFactory;

import brush.EraserBrush;
import brush.SplineStrokeBrush;
import brush.StrokeBrush;
import brush.TaperedBrush;
import brush.VelocityBrush;

import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Nothing can be drawn before surfaceChanged has run, because the view size, the page map and the
 * page bitmaps are set up there. An openPage call made earlier only stores its index in
 * pendingPageIndex, and recreateBitmaps opens that page later.
 */
public class NoteView extends SurfaceView implements SurfaceHolder.Callback {
    private static Rect viewRect = new Rect();
    private Context context;
    private SurfaceHolder surfaceHolder;
    private PlayerCallback playerCallback;
    private OnNeedUpdateListener updateListener;
    private SeekCompleteListener seekCompleteListener;
    private Thread playThread;
    private NoteDocument noteManager;
    private NotePage currentNote;
    private int viewWidth;
    private int viewHeight;
    /**
     * Background of the current page at page size, rotated for horizontal pages; drawRegion paints
     * it first, and reloadBackground replaces it.
     */
    private Bitmap backgroundBitmap;
    /**
     * Committed ink of the current page at page size. savePage hands it to the NotePage, and
     * redrawPage refills it from the thumbnail or from the saved image.
     */
    private Bitmap pageBitmap;
    /**
     * Scratch layer for the stroke in progress, the same size as pageBitmap; processStroke merges
     * it into the page on touch up and then clears it.
     */
    private Bitmap strokeBitmap;
    /**
     * Has no bitmap until processStroke binds it to the page on the first touch up; an AllClear
     * replay step clears whichever bitmap it was last bound to.
     */
    private Canvas mainCanvas;
    private Canvas strokeCanvas;
    private int pageDefaultWidth;
    private int pageDefaultHeight;
    /**
     * setPenType moves the old value into lastPenType, so setEraserMode(false) can go back to the
     * pen used before the eraser.
     */
    private PenType penType;
    private PenType lastPenType;
    private StrokeBrush currentPen;
    private boolean recording;
    /**
     * Uptime origin for recorded point times. startRecording sets it to now minus the note's
     * elapsed length, so a new recording continues the timeline where the last one ended.
     */
    private long recordStartTime;
    private PenStroke.StrokeBuilder strokeBuilder;
    /**
     * 0 means no gesture. 1 means a single finger, either panning in zoom mode or left over after
     * a two-finger gesture. 2 means two fingers.
     */
    private int touchMode = 0;
    private boolean zoomMode = false;
    private boolean modified = false;
    private float pinchDistance;
    /**
     * The constructor scales this to the page width (for example 23 * 1600 / 800 = 46). Recorded
     * pen widths are divided by it and replayed widths are multiplied by it, so stored sizes do
     * not depend on page width.
     */
    private float scaleFactor = 23;
    private Paint paint = PaintFactory.getBitmapPaint();
    private PhotoToolController toolFunc;
    private boolean forceRedraw = false;
    private boolean surfaceReady = false;
    /**
     * -999 means no page is waiting to be opened.
     */
    private int pendingPageIndex = -999;
    /**
     * The part of the page, in page pixels, that the view shows when dragMatrix is the identity;
     * updatePageMap sets it, and updateMatrix and keepInBounds clamp against it.
     */
    private Rect visibleRect = new Rect();
    /**
     * Scales view pixels to page pixels; finger events are transformed by it, and
     * pageMapInvertMatrix maps back to the screen.
     */
    private Matrix pageMapMatrix = new Matrix();
    private Matrix pageMapInvertMatrix = new Matrix();
    /**
     * dragMatrix followed by pageMapInvertMatrix: it takes page-bitmap pixels through pan and zoom
     * to surface pixels, and is rebuilt by updateDrawMatrix.
     */
    private Matrix drawMatrix = new Matrix();
    /**
     * Pan and zoom in page-pixel units; inverseDragMatrix maps finger points back onto the page
     * for the brush.
     */
    private Matrix dragMatrix;
    private Matrix inverseDragMatrix;
    private PointF zoomStartPoint;
    private PointF zoomCurrentPoint;
    private TouchState touchState = TouchState.ENABLE;
    private Matrix normalizeMatrix;
    /**
     * Dirty rectangles in surface pixels, offered by the replay thread and drained on the main
     * thread by drawHandler; an empty Rect in the queue asks for a full redraw.
     */
    private ConcurrentLinkedQueue<Rect> rectQueue = new ConcurrentLinkedQueue<>();
    /**
     * Never given a size, so queuing it always requests a full redraw.
     */
    private Rect fullRect = new Rect();
    /**
     * A one-shot switch: when false, openNote skips its redraw once and then sets it back to true.
     */
    private boolean refreshOnLoad = true;
    private PointF panStartPoint;
    private boolean touchLocked = false;
    /**
     * Holds one StrokeBrush per PenType, so the width and color chosen for a pen survive switching
     * to another pen and back.
     */
    private Hashtable penCache = new Hashtable();
    private PlaybackTask playbackTask = new PlaybackTask();
    // Message 1000: a page could not be saved.
    private Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // OK repaints and calls updateListener, which must be set by then because it
                    // is called without a null check.
                    new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
                            .setTitle(ResourceIds.warning)
                            .setMessage(ResourceIds.cantSave)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    redraw();
                                    updateListener.onNeedUpdate();
                                }
                            })
                            .show();
                    break;
            }
        }
    };
    // Message 2000: merges the queued dirty rects and redraws them; an empty rect forces a full redraw.
    public Handler drawHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The size is read once, so only the rectangles present when the message runs are
            // merged; anything offered later waits for the next message.
            int queueSize = rectQueue.size();
            if (queueSize > 0) {
                Rect dirtyRect = new Rect();
                for (int i = 0; i < queueSize; i++) {
                    Rect rect = rectQueue.poll();
                    // A full redraw covers every other pending rectangle, so the rest of the queue
                    // is dropped.
                    if (rect.isEmpty()) {
                        rectQueue.clear();
                        redraw();
                        return true;
                    } else if (dirtyRect.isEmpty()) {
                        dirtyRect.set(rect);
                    } else {
                        dirtyRect.union(rect);
                    }
                }
                // For example, (10,10,20,20) and (50,5,60,15) merge into (10,5,60,20), which is
                // painted with a single lockCanvas.
                drawRegion(dirtyRect);
               dirtyRect.setEmpty();
            }
            return true;
        }
    });

    /**
     * width and height are the page size in portrait orientation; horizontal pages swap them
     * wherever bitmaps and maps are built.
     */
    public NoteView(Context context, int width, int height) {
        super(context);
        this.context = context;
        this.surfaceHolder = this.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setFormat(1);
        this.pageDefaultWidth = width;
        this.pageDefaultHeight = height;
        // With a 1600-pixel page width this gives 46, and with 800 it stays at 23.
        scaleFactor = scaleFactor * width / 800;
        dragMatrix = new Matrix();
        inverseDragMatrix = new Matrix();
        panStartPoint = new PointF();
        zoomStartPoint = new PointF();
        zoomCurrentPoint = new PointF();
    }

    /**
     * The translation is applied first, then updateMatrix clamps it so the page cannot be dragged
     * off the visible area.
     */
    private void translateBy(float dx, float dy) {
        dragMatrix.postTranslate(dx, dy);
        updateMatrix();
    }

    // Pen type codes stored in recorded strokes.
    private int penTypeToCode(PenType penTypeId){
        int penCode;
        switch (penTypeId){
            case PEN: penCode = 100; break;
            case BRUSH: penCode = 101; break;
            case MARKER: penCode = 102; break;
            case HIGHLIGHTER: penCode = 103; break;
            case ERASER: penCode = 99; break;
            default: penCode = -1;
        }
        return penCode;
    }
    /**
     * Sizes are given for an 800-pixel-wide page: 20 becomes 40 on a 1600-pixel page.
     */
    private float scaleForPage(float size) {
        return size * pageDefaultWidth / 800;
    }
    /**
     * Creates each brush on first use and caches it. The setOpacity argument equals the PenType
     * ordinal, and startRecording and onTouchEvent read it back through PenType.values() to learn
     * which pen is active.
     */
    private StrokeBrush obtainPen(PenType penTypeId) {
        StrokeBrush sb = (StrokeBrush) this.penCache.get(penTypeId);
        if (sb == null) {
            switch (penTypeId) {
                case PEN:
                    sb = new SplineStrokeBrush();
                    sb.setPrecision(-16777216);
                    sb.setWidth(scaleForPage((float) 1));
                    sb.setOpacity(0);
                    break;
                case BRUSH:
                    sb = new TaperedBrush();
                    sb.setPrecision(-16777216);
                    sb.setWidth(scaleForPage((float) 5));
                    sb.setOpacity(1);
                    break;
                case MARKER:
                    sb = new SplineStrokeBrush();
                    sb.setPrecision(-16777216);
                    sb.setWidth(scaleForPage((float) 20));
                    sb.setOpacity(2);
                    break;
                case HIGHLIGHTER:
                    sb = new VelocityBrush();
                    sb.setPrecision(-256);
                    sb.setWidth(scaleForPage((float) 20));
                    sb.setOpacity(3);
                    break;
                case ERASER:
                    sb = new EraserBrush();
                    sb.setWidth(scaleForPage((float) 20));
                    sb.setOpacity(4);
                    break;
            }
            this.penCache.put(penTypeId, sb);
        }
        return sb;
    }
    /**
     * Same settings as obtainPen, but a new brush every time and nothing cached; replay uses it so
     * replayed strokes do not change the user's pens.
     */
    private StrokeBrush createPen(PenType penType){
        StrokeBrush sb=null;
        switch (penType) {
            case PEN:
                sb = new SplineStrokeBrush();
                sb.setPrecision(-16777216);
                sb.setWidth(scaleForPage((float) 1));
                sb.setOpacity(0);
                break;
            case BRUSH:
                sb = new TaperedBrush();
                sb.setPrecision(-16777216);
                sb.setWidth(scaleForPage((float) 5));
                sb.setOpacity(1);
                break;
            case MARKER:
                sb = new SplineStrokeBrush();
                sb.setPrecision(-16777216);
                sb.setWidth(scaleForPage((float) 20));
                sb.setOpacity(2);
                break;
            case HIGHLIGHTER:
                sb = new VelocityBrush();
                sb.setPrecision(-256);
                sb.setWidth(scaleForPage((float) 20));
                sb.setOpacity(3);
                break;
            case ERASER:
                sb = new EraserBrush();
                sb.setWidth(scaleForPage((float) 20));
                sb.setOpacity(4);
                break;
        }
        return sb;
    }
    /**
     * Any unknown code, including the -1 from penTypeToCode, is read as PEN.
     */
    private PenType penTypeFromCode(int penCode) {
        PenType penType;
        switch (penCode) {
            case 99:
                penType = PenType.ERASER;
                break;
            case 100:
            default:
                penType = PenType.PEN;
                break;
            case 101:
                penType = PenType.BRUSH;
                break;
            case 102:
                penType = PenType.MARKER;
                break;
            case 103:
                penType = PenType.HIGHLIGHTER;
                break;
        }
        return penType;
    }
    /**
     * Does nothing until the surface exists. It swaps the bitmap dimensions for horizontal pages
     * and then either repaints the current page or opens the page that was waiting.
     */
    private void recreateBitmaps() {
        if (this.surfaceReady) {
            if (this.currentNote != null) {
                if (this.pageBitmap != null && !this.pageBitmap.isRecycled()) {
                    this.pageBitmap.recycle();
                    this.pageBitmap = null;
                }
                if (this.strokeBitmap != null && !this.strokeBitmap.isRecycled()) {
                    this.strokeBitmap.recycle();
                    this.strokeBitmap = null;
                }
                if (!this.currentNote.isHorizontal()) {
                    this.pageBitmap = Bitmap.createBitmap(this.pageDefaultWidth, this.pageDefaultHeight, Bitmap.Config.ARGB_8888);
                    this.strokeBitmap = Bitmap.createBitmap(this.pageDefaultWidth, this.pageDefaultHeight, Bitmap.Config.ARGB_8888);
                } else {
                    this.pageBitmap = Bitmap.createBitmap(this.pageDefaultHeight, this.pageDefaultWidth, Bitmap.Config.ARGB_8888);
                    this.strokeBitmap = Bitmap.createBitmap(this.pageDefaultHeight, this.pageDefaultWidth, Bitmap.Config.ARGB_8888);
                }
                this.mainCanvas = new Canvas();
                this.strokeCanvas = new Canvas(this.strokeBitmap);
                // With nothing waiting, the current page is repainted from its thumbnail;
                // otherwise the waiting page is opened and the marker cleared.
                if (this.pendingPageIndex < 0) {
                    this.redrawPage(true);
                } else {
                    this.openPage(this.pendingPageIndex, false);
                    this.pendingPageIndex = -999;
                }
            } else if (this.pendingPageIndex >= 0) {
                this.openPage(this.pendingPageIndex, false);
                this.pendingPageIndex = -999;
            }
        }
    }
    /**
     * With true, the ink comes from the note's thumbnail scaled to page size. With false it comes
     * from the saved image file, or stays empty if that file is absent. In both cases the stroke
     * layer is cleared.
     */
    private void redrawPage(boolean focusable) {
        this.pageBitmap.eraseColor(0);
        Canvas canvas = new Canvas(this.pageBitmap);
        int pageWidth = this.pageBitmap.getWidth();
        int pageHeight = this.pageBitmap.getHeight();
        Bitmap b;
        Rect r = new Rect(0, 0, pageWidth, pageHeight);
        if (!focusable) {
            this.drawSavedImage(canvas);
        } else {
            if (!this.currentNote.isHorizontal()) {
                Bitmap bufImg = Bitmap.createScaledBitmap(this.currentNote.getThumbnail(), this.pageDefaultWidth, this.pageDefaultHeight, true);
                b = bufImg;
            } else {
                Matrix m = new Matrix();
                m.postRotate(90);
                // The thumbnail is scaled to portrait size and then rotated 90 degrees so it fills
                // the landscape page bitmap.
                Bitmap bufImg = Bitmap.createScaledBitmap(this.currentNote.getThumbnail(), this.pageDefaultWidth, this.pageDefaultHeight, true);
                b = Bitmap.createBitmap(bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), m, true);
            }
            canvas.drawBitmap(b, null, r, this.paint);
            b.recycle();
        }
        if (this.strokeBitmap != null) {
            this.strokeBitmap.eraseColor(0);
        }
    }
    /**
     * Clamps dragMatrix so the zoom never drops below 1 and the page never leaves a gap on any
     * side. If the view maps narrower than itself, for example half width at scale 0.5, it scales
     * by vw/vsW = 2, using the larger of the width and height factors.
     */
    private void updateMatrix() {
        int vw = this.viewWidth;
        int vh = this.viewHeight;
        RectF vSize = new RectF((float) 0, (float) 0, (float) vw, (float) vh);
        RectF origviewSize = new RectF(vSize);
        RectF pageSize;
        if (!this.currentNote.isHorizontal()) {
            pageSize = new RectF((float) 0, (float) 0, (float) this.pageDefaultWidth, (float) this.pageDefaultHeight);
        } else {
            pageSize = new RectF((float) 0, (float) 0, (float) this.pageDefaultHeight, (float) this.pageDefaultWidth);
        }
        this.dragMatrix.mapRect(vSize, origviewSize);
        float vsW = vSize.width();
        float vsH = vSize.height();
        float scaleW;
        float scaleH;
        scaleH = scaleW = (float) 1;
        if (vsW < (float) vw) {
            scaleW = ((float) vw) / vsW;
        }
        if (vsH < (float) vh) {
            scaleH = ((float) vh) / vsH;
        }
        float scaleMin = scaleW;
        if (scaleW < scaleH) {
            scaleMin = scaleH;
        }
        this.dragMatrix.postScale(scaleMin, scaleMin);
        this.dragMatrix.mapRect(vSize, origviewSize);
        this.dragMatrix.mapRect(pageSize);
        // A positive left or top offset would show empty space before the page edge, so it is
        // shifted back to 0; for example, a left offset of 30 after zooming gets a -30
        // translation.
        if (vSize.left > (float) 0) {
            this.dragMatrix.postTranslate(-vSize.left, (float) 0);
        }
        if (vSize.top > (float) 0) {
            this.dragMatrix.postTranslate((float) 0, -vSize.top);
        }
        // The page's far edge lies at its scaled width plus the left offset. With visibleRect 800
        // wide, a page scaled to 1600 and left at -900, the edge is at 700, so the page moves 100
        // to the right.
        if (pageSize.width() + vSize.left < this.visibleRect.width()) {
            this.dragMatrix.postTranslate(this.visibleRect.width() - (pageSize.width() + vSize.left), (float) 0);
        }
        if (pageSize.height() + vSize.top < this.visibleRect.height()) {
            this.dragMatrix.postTranslate((float) 0, this.visibleRect.height() - (pageSize.height() + vSize.top));
        }
        // Finger strokes are mapped back onto the page with this inverse, so it must follow every
        // change to dragMatrix.
        this.dragMatrix.invert(this.inverseDragMatrix);
        this.updateDrawMatrix();
    }

    /**
     * Midpoint of the first two pointers; a pinch zooms around this point.
     */
    private void midpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / ((float) 2), (event.getY(0) + event.getY(1)) / ((float) 2));
    }

    /**
     * Listeners get the same Matrix instances this view keeps changing, not snapshots.
     */
    private void updateDrawMatrix() {
        this.drawMatrix.set(this.dragMatrix);
        this.drawMatrix.postConcat(this.pageMapInvertMatrix);
        if (this.updateListener != null) {
            this.updateListener.onMatrixChanged(this.drawMatrix, this.pageMapMatrix, this.inverseDragMatrix);
        }
    }
    /**
     * Distance between the first two pointers: points (0,0) and (30,40) give 50.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((double) ((x * x) + (y * y)));
    }
    /**
     * Recycles the previous background and builds one at page size, rotated for horizontal pages.
     * It ends with updatePageMap because the orientation may have changed with the page.
     */
    private void reloadBackground() {
        if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
            this.backgroundBitmap.recycle();
            this.backgroundBitmap = null;
        }
        if (!this.currentNote.isHorizontal()) {
            Bitmap page = this.currentNote.getBitmap();
            this.backgroundBitmap = Bitmap.createScaledBitmap(page, this.pageDefaultWidth, this.pageDefaultHeight, true);
            // At the page's own size the page's (shared) background comes back: keep a copy to recycle.
            if (this.backgroundBitmap == page) {
                this.backgroundBitmap = this.backgroundBitmap.copy(this.backgroundBitmap.getConfig(), false);
            }
        } else {
            // Horizontal pages are scaled to portrait size first and then rotated 90 degrees, as
            // redrawPage does with the thumbnail.
            Matrix m = new Matrix();
            m.postRotate(90);
            Bitmap bufImg = Bitmap.createScaledBitmap(this.currentNote.getBitmap(), this.pageDefaultWidth, this.pageDefaultHeight, true);
            this.backgroundBitmap = Bitmap.createBitmap(bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), m, true);
        }
        this.updatePageMap();

    }
    /**
     * Horizontal pages are shown rotated by 90 degrees, so the ink is rotated back by -90 before
     * the NotePage stores it in portrait orientation.
     */
    private void savePage(Bitmap party) {
        Bitmap saveBitmap = Bitmap.createBitmap(party);
        if (this.currentNote.isHorizontal()) {
            Matrix m = new Matrix();
            m.postRotate(-90);
            saveBitmap = Bitmap.createBitmap(saveBitmap, 0, 0, saveBitmap.getWidth(), saveBitmap.getHeight(), m, true);
        }
        this.currentNote.drawPage(saveBitmap);
    }
    /**
     * Does nothing until the view has a size. For portrait pages the page width fills the view
     * width: a 1600x2560 page in an 800x1280 view gives scale 2 and visibleRect 1600x2560.
     */
    private void updatePageMap() {
        if (this.viewWidth > 0 && this.viewHeight > 0) {
            float scale;
            if (!this.currentNote.isHorizontal()) {
                scale = ((float) this.pageDefaultWidth) / ((float) this.viewWidth);
                this.visibleRect.set(0, 0, this.pageDefaultWidth, this.pageDefaultWidth * this.viewHeight / this.viewWidth);
            } else {
                // For horizontal pages, a landscape view whose aspect ratio is wider than the page
                // fits the page width (pageDefaultHeight) to the view width. Otherwise the page
                // height is fitted: a 2560x1600 page in a 1280x800 view takes the else branch,
                // with scale 2 and visibleRect 2560x1600.
                if (this.viewHeight <= this.viewWidth && !((((float) this.pageDefaultHeight) / ((float) this.pageDefaultWidth)) >= (((float) this.viewWidth) / ((float) this.viewHeight)))) {
                    scale = ((float) this.pageDefaultHeight) / ((float) this.viewWidth);
                    this.visibleRect.set(0, 0, this.pageDefaultHeight, this.viewHeight * this.pageDefaultHeight / this.viewWidth);
                } else {
                    scale = ((float) this.pageDefaultWidth) / ((float) this.viewHeight);
                    this.visibleRect.set(0, 0, this.viewWidth * this.pageDefaultWidth / this.viewHeight, this.pageDefaultWidth);
                }
            }
            this.pageMapMatrix.reset();
            this.pageMapMatrix.postScale(scale, scale);
            this.pageMapMatrix.invert(this.pageMapInvertMatrix);
            this.updateDrawMatrix();
        }

    }
    /**
     * Pages with a database version below 3 keep the image as a png file, later ones as a dat
     * file; both are decoded through DeviceStorage. If the file is missing, nothing is drawn.
     */
    private void drawSavedImage(Canvas canvas) {
        File icacheFile;
        int version = this.currentNote.getDbVersion();
        if (version < 3) {
            icacheFile = new File(AppStorage.getImageDir(this.currentNote.getUuid()), "pdrawImage.png");
        } else {
            icacheFile = new File(AppStorage.getImageDir(this.currentNote.getUuid()), "pdrawImage.dat");
        }
        if (icacheFile.exists()) {
            Bitmap b;
            Bitmap bufImg = DeviceStorage.decodeBitmap(icacheFile, null);
            if (this.currentNote.isHorizontal()) {
                Matrix m = new Matrix();
                m.postRotate(90);
                bufImg = Bitmap.createScaledBitmap(bufImg, this.pageDefaultWidth, this.pageDefaultHeight, true);
                b = Bitmap.createBitmap(bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), m, true);
            } else {
                b = bufImg;
            }
            int pageWidth = this.pageBitmap.getWidth();
            int pageHeight = this.pageBitmap.getHeight();
            canvas.drawBitmap(b, null, new Rect(0, 0, pageWidth, pageHeight), this.paint);
            b.recycle();
        }
    }
    /**
     * The matrix argument only goes to the brush to map event coordinates: inverseDragMatrix for
     * fingers, null for stylus and replay. The returned rectangle is always converted with the
     * drawMatrix field, so it comes back in surface pixels.
     */
    private Rect processStroke(StrokeBrush strokeBuilder, MotionEvent event, Bitmap page, Matrix drawMatrix) {
        int type = event.getAction();
        // Keeps the stroke layer in every redraw while a stroke is under way; touch up clears the
        // flag again.
        this.forceRedraw = true;
        Rect rect = new Rect();
        // Android action codes: 2 is move, 0 is down, 1 is up.
        if (type == 2) {
            strokeBuilder.onTouchMove(event, drawMatrix);
            rect = strokeBuilder.renderToBitmaps(this.strokeBitmap, page);
        } else if (type == 0) {
            strokeBuilder.onTouchDown(event, drawMatrix);
            // A second-buffer brush starts its stroke layer as a copy of the page.
            if (strokeBuilder.isSecondBuffer()) {
                this.strokeCanvas.drawBitmap(page, 0, 0, this.paint);
            }
        } else if (type == 1) {
            strokeBuilder.onTouchUp(event, drawMatrix);
            rect = strokeBuilder.renderToBitmaps(this.strokeBitmap, page);
            // The page bitmap is bound only now, on touch up, so that the finished stroke layer
            // can be drawn onto it.
            this.mainCanvas.setBitmap(page);
            // For second-buffer brushes the stroke layer is emptied before the merge, so only what
            // renderToBitmaps already put on the page stays.
            if (strokeBuilder.isSecondBuffer()) {
                this.strokeBitmap.eraseColor(0);
            }
            this.mainCanvas.drawBitmap(this.strokeBitmap, 0, 0, this.paint);
            this.strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            this.forceRedraw = false;
        }
        // The rectangle is rounded outward so partly covered pixels are repainted: a mapped
        // left/right of 10.2 and 20.7 become 10 and 21.
        if (!rect.isEmpty()) {
            RectF drawRect = new RectF(rect);
            this.drawMatrix.mapRect(drawRect);
            rect.set((int) Math.floor((double) drawRect.left), (int) Math.floor((double) drawRect.top), (int) Math.ceil((double) drawRect.right), (int) Math.ceil((double) drawRect.bottom));
        }
        return rect;
    }
    /**
     * A null region locks and repaints the whole surface.
     */
    public void redraw() {
        drawRegion(null);
    }
    public void redrawRegion(int left, int top, int right, int bottom) {
        drawRegion(new Rect(left, top, right, bottom));
    }
    /**
     * Tries lockCanvas up to three times and skips the frame if the canvas stays null. Layers are
     * painted bottom to top: background, page ink, then the stroke in progress or the photo tool's
     * state.
     */
    public void drawRegion(Rect region) {
        Canvas canvas = null;
        int tries = 0;
        while (canvas == null) {
            canvas = this.surfaceHolder.lockCanvas(region);
            tries++;
            if (tries == 3) {
                break;
            }
        }
        if (canvas != null) {
            canvas.save();
            canvas.drawColor(-1);
            canvas.drawBitmap(this.backgroundBitmap, this.drawMatrix, this.paint);
            canvas.drawBitmap(this.pageBitmap, this.drawMatrix, this.paint);
            if (this.toolFunc == null || !this.toolFunc.hasState()) {
                // A full redraw with no stroke under way leaves out the stroke layer, which only
                // holds leftovers then.
                if (region != null || this.forceRedraw) {
                    StrokeBrush sb = null;
                    // During replay the replayed pen's current segment is shown instead of the
                    // user's pen.
                    if (this.playbackTask.isRunning()) {
                        sb = this.playbackTask.activePen;
                    } else {
                        sb = this.currentPen;
                    }
                    if (sb != null) {
                        // A second-buffer brush keeps its stroke on a copy of the page, so
                        // strokeBitmap is not painted on top.
                        if (!sb.isSecondBuffer()) {
                            canvas.drawBitmap(this.strokeBitmap, this.drawMatrix, this.paint);
                        }
                        sb.drawCurrentSegment(canvas, this.drawMatrix);
                    }
                }
            } else{
                toolFunc.drawState(canvas);
            }
            canvas.restore();
            this.surfaceHolder.unlockCanvasAndPost(canvas);

        }
    }
    /**
     * Widens the rectangle by one pixel on each side so truncating the float edges cannot leave a
     * sliver unpainted.
     */
    public void redrawRect(RectF r) {
        redrawRegion(((int) r.left) - 1, ((int) r.top) - 1, ((int) r.right) + 1, ((int) r.bottom) + 1);
    }
    /**
     * Turning the mode off goes back to the pen that was set before the eraser.
     */
    public void setEraserMode(boolean toggle) {
        if (toggle) {
            setPenType(PenType.ERASER);
        } else {
            this.setPenType(this.lastPenType);
        }
    }
    public void translateAndRedraw(float dx, float dy) {
        this.translateBy(dx, dy);
        this.redraw();
    }
    /**
     * Inserts a blank page, flushes the page being left and shows the new one. A failed JSON write
     * is only logged. It returns the new current index, or -999 if no page could be inserted.
     */
    public int createNote() {
        NotePage newNote = this.noteManager.insertBlankPage("NoName");
        if (newNote != null) {
            if (this.currentNote != null) {
                this.currentNote.flush();
            }
            this.currentNote = newNote;
            this.modified = false;
            try {
                this.noteManager.writeJson();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.reloadBackground();
            this.redrawPage(true);
            this.redraw();
            if (this.playerCallback != null) {
                this.playerCallback.onNoteChanged(this.currentNote);
            }
            return this.noteManager.getCurrentIndex();
        }
        return -999;
    }
    /**
     * Uses replacePdf with the given path and handler; on any result other than OK it returns -999
     * and changes nothing. Otherwise it reloads and shows the page at the current index.
     */
    public int saveNoteAs(String path, Handler h) {
        DownloadResult.ResultCode resCode = DownloadResult.ResultCode.OK;
        if (this.noteManager != null) {
            resCode = this.noteManager.replacePdf(this.currentNote.isHorizontal(), path, h);
        }
        if (resCode != DownloadResult.ResultCode.OK) {
            return -999;
        }
        try {
            this.noteManager.writeJson();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int index = this.noteManager.getCurrentIndex();
        if (this.currentNote != null) {
            this.currentNote.flush();
        }
        this.currentNote = this.noteManager.getPage(index);
        this.modified = false;
        this.reloadBackground();
        // The ink bitmap exists only while the surface is ready, so it is repainted only then.
        if (this.surfaceReady) {
            this.redrawPage(true);
        }
        this.redraw();
        if (this.playerCallback != null) {
            this.playerCallback.onNoteChanged(this.currentNote);
        }
        return index;
    }
    public boolean isLandscape() {
        return this.currentNote.isHorizontal();
    }
    public boolean isModified() {
        return this.modified;
    }
    /**
     * insPosition places the image in page-bitmap pixels. ratioMatrix scales that to the
     * resolution of the stored background: with a background 800 wide and a page width of 1600 the
     * scale is 0.5. Horizontal backgrounds are rotated to screen orientation for the drawing and
     * rotated back afterwards.
     */
    public void insertImage(Bitmap InsBitmap, Matrix insPosition) {
        Bitmap currentBitmap = currentNote.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Matrix ratioMatrix = new Matrix();
        Matrix rotateMatrix = new Matrix();
        if(currentNote.isHorizontal()) {
            int width = currentBitmap.getWidth();
            int height = currentBitmap.getHeight();
            rotateMatrix.setRotate(90);
            currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, rotateMatrix, true);
            ratioMatrix.setScale((float) currentBitmap.getWidth() / (float) pageDefaultHeight, (float) currentBitmap.getHeight() / (float) pageDefaultWidth);
        }
        else {
            ratioMatrix.setScale((float) currentBitmap.getWidth() / (float) pageDefaultWidth, (float) currentBitmap.getHeight() / (float) pageDefaultHeight);
        }
        // preConcat applies insPosition first, then the scale to the background's resolution.
        ratioMatrix.preConcat(insPosition);
        Canvas canvas = new Canvas(currentBitmap);

        canvas.drawBitmap(InsBitmap, ratioMatrix, paint);
        if(currentNote.isHorizontal()) {
            int width = currentBitmap.getWidth();
            int height = currentBitmap.getHeight();
            rotateMatrix.reset();
            rotateMatrix.postRotate(-90);
            currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, rotateMatrix, true);
        }

        // Only after the new background is stored are the ink and the page saved and the
        // background reloaded; any failure posts message 1000.
        if (currentNote.saveBitmap(currentBitmap)) {
            try {
                savePage(pageBitmap);
                currentNote.save();
                reloadBackground();
            } catch (IOException e) {
                errorHandler.sendEmptyMessage(1000);
            }
        } else {
            errorHandler.sendEmptyMessage(1000);
        }
    }
    /**
     * Before the surface is ready it only records the index, and recreateBitmaps opens that page
     * later. With updateview false the page is loaded without repainting the surface.
     */
    public void openPage(int index, boolean updateview) {
        if (this.surfaceReady) {
            if (this.currentNote != null) {
                this.currentNote.flush();
            }
            this.currentNote = this.noteManager.selectPage(index);
            this.modified = false;
            this.reloadBackground();
            this.redrawPage(true);
            if (updateview) {
                this.redraw();
            }
            if (this.playerCallback != null) {
                this.playerCallback.onNoteChanged(this.currentNote);
            }
            return;
        }
        this.pendingPageIndex = index;
    }
    /**
     * Moves forward with nextPage. At the end it appends a page only when create is true and the
     * document has no address range, and the new page is written to JSON before it is shown.
     * Otherwise it returns the current index without changing the page. Failures return -999.
     */
    public int openNote(boolean create, String title) {
        NotePage newNote = this.noteManager.nextPage();
        if (newNote != null) {
        } else if (!create || this.noteManager.hasAddressRange()) {
            return this.noteManager.getCurrentIndex();
        } else {
            newNote = this.noteManager.appendBlankPage(title);
            if (newNote == null) {
                return -999;
            }
            try {
                this.noteManager.writeJson();
            } catch (IOException e) {
                return -999;
            }
        }
        if (this.currentNote != null) {
            this.currentNote.flush();
        }
        this.currentNote = newNote;
        this.modified = false;
        this.reloadBackground();
        this.redrawPage(true);
        // A false flag skips this one repaint and is reset, so the next load repaints again.
        if (this.refreshOnLoad) {
            this.redraw();
        } else {
            this.refreshOnLoad = true;
        }
        if (this.playerCallback != null) {
            this.playerCallback.onNoteChanged(this.currentNote);
        }
        return this.noteManager.getCurrentIndex();
    }
    /**
     * Only sets the paused flag; the replay thread sees it after its current step and then waits
     * on the lock.
     */
    public boolean pausePlayback() {
        if (this.playbackTask.isPaused()) {
            return false;
        }
        this.playbackTask.pause();
        return true;
    }
    /**
     * Sets the one-shot flag and then moves to the next page without creating one.
     */
    public void setRefreshOnLoad(boolean state) {
        this.refreshOnLoad = state;
        this.openNote(false, null);
    }
    /**
     * Returns false while already playing. A paused replay is woken; otherwise a new thread runs
     * playbackTask from where its state stands.
     */
    public boolean togglePlayback() {
        if (playbackTask.isPlaying()){
            return false;
        }
        if (playbackTask.isPaused()) {
            playbackTask.resume();
        } else {
            // running before the thread starts, so a stop that comes first ends it
            playbackTask.running = true;
            playbackTask.paused = false;
            playThread = new Thread(playbackTask);
            playThread.start();
        }
        return true;
    }

    /**
     * Moves back with previousPage and returns 0 when there is no earlier page.
     */
    public int openAdjacentNote() {
        NotePage newNote = this.noteManager.previousPage();
        if (newNote == null) {
            return 0;
        } else {
            if (this.currentNote != null) {
                this.currentNote.flush();
            }
            this.currentNote = newNote;
            this.modified = false;
            this.reloadBackground();
            this.redrawPage(true);
            this.redraw();

            if (this.playerCallback != null) {
                this.playerCallback.onNoteChanged(this.currentNote);
            }
            return this.noteManager.getCurrentIndex();
        }
    }
    /**
     * Ends a recording and returns false if none is running. A position of 0 or more stores that
     * length as the note's elapsed time and saves the ink and the note. A negative position throws
     * away unsaved records by reloading them. A failed save posts message 1000 and returns false.
     */
    public boolean seekPlayback(long position) {
        if (this.recording) {
            if (position >= 0) {
                try {
                    this.currentNote.setElapsed(position);
                    this.recording = false;
                    if (this.modified) {
                        this.savePage(this.pageBitmap);
                    }
                    this.playbackTask.busy=false;
                    this.redraw();
                    this.currentNote.save();
                } catch (IOException e) {
                    this.errorHandler.sendEmptyMessage(1000);
                    this.redraw();
                    return false;
                }
            } else {
                this.forceRedraw = false;
                // Clearing and reloading the records discards whatever this recording added since
                // they were last saved.
                this.currentNote.clearRecords();
                this.currentNote.loadRecords();
                this.recording = false;
                this.playbackTask.busy=false;
                this.redraw();
            }
            return true;
        }
        return false;
    }
    /**
     * Returns false if already recording. With reset, the note is cleared and a placeholder stroke
     * with two points at times 0 and 1 is recorded; prepareStrokes skips such a first record
     * because it spans less than 5 ms. The page then starts from the saved image; without reset it
     * starts from the thumbnail.
     */
    public boolean startRecording(boolean reset) {
        if (recording) {
            return false;
        }
        recording = true;
        modified = false;
        if (reset) {
            currentNote.clearAll();
            modified = true;
            // The pen's opacity value is its PenType ordinal, which is mapped here to the stored
            // code.
            int penType = penTypeToCode(PenType.values()[this.currentPen.getOpacity()]);
            PenColor color = new PenColor(0);
            float width = this.currentPen.getWidth() / this.scaleFactor;
            strokeBuilder = new PenStroke.StrokeBuilder()
                    .setColor(color)
                    .setPenSize(width)
                    .setPenType(penType);
            StrokePoint start = new StrokePoint(0, 0, 0);
            strokeBuilder.addPoint(start);
            StrokePoint end = new StrokePoint(0, 0, 1);
            strokeBuilder.addPoint(end);
            PenStroke action = strokeBuilder.build();
            long startTime = strokeBuilder.getFirstTime();
            long endTime = strokeBuilder.getLastTime();
            TimedSegment tr = new TimedSegment(startTime, endTime, action);
            this.currentNote.addRecord(tr);
            redrawPage(false);
        } else {
            redrawPage(true);
        }
        playbackTask.busy=true;
        redraw();
        // With an elapsed length of 5000 and an uptime of 20000 this gives 15000, so a point at
        // uptime 20100 is stored at time 5100.
        recordStartTime = SystemClock.uptimeMillis() - currentNote.getElapsed();
        return true;
    }
    /**
     * The eraser must already be in penCache, which happens the first time setPenType selects it;
     * otherwise the cast gives null.
     */
    public void resetEraserSize() {
        ((StrokeBrush) this.penCache.get(PenType.ERASER)).setWidth(this.scaleForPage((float) 20));
    }
    /**
     * After a rotation: lays the view out again and, while a page is shown, maps it to the view's
     * current size.
     */
    public void refreshLayout() {
        requestLayout();
        if (this.surfaceReady && this.currentNote != null) {
            // updateMatrix clamps against visibleRect, so the page map has to be rebuilt first.
            this.updatePageMap();
            this.updateMatrix();
            this.redraw();
        }
    }
    /**
     * Back to no pan and no zoom; the inverse and drawMatrix are rebuilt so touches and painting
     * agree again.
     */
    public void resetDragMatrix() {
        this.dragMatrix.reset();
        this.dragMatrix.invert(this.inverseDragMatrix);
        this.updateDrawMatrix();
        this.redraw();
    }
    /**
     * Only acts in notebook mode and only after input changed the page; a failed save posts
     * message 1000.
     */
    public void saveIfModified() {
        if (this.noteManager.isNotebookMode() && this.modified) {
            this.savePage(this.pageBitmap);
            this.playbackTask.busy=false;
            try {
                this.currentNote.save();
            } catch (IOException e) {
                this.errorHandler.sendEmptyMessage(1000);
            }
            this.modified = false;
        }
    }
    /**
     * Returns the whole NoteDocument, not the page being shown.
     */
    public NoteDocument getCurrentNote() {
        return this.noteManager;
    }
    public long getCurrentPosition() {
        return this.playbackTask.getCurrentTime();
    }
    public Matrix getDragMatrix() {
        return this.dragMatrix;
    }
    /**
     * While recording, this is the live time since recordStartTime; otherwise the note's stored
     * elapsed length.
     */
    public long getDuration() {
        if (this.recording) {
            return SystemClock.uptimeMillis() - this.recordStartTime;
        }
        return this.currentNote.getElapsed();
    }
    public int getPageDefaultHeight() {
        return this.pageDefaultHeight;
    }
    public int getPageDefaultWidth() {
        return this.pageDefaultWidth;
    }
    public Matrix getPageMapInvertMatrix() {
        return this.pageMapInvertMatrix;
    }
    public Matrix getPageMapMatrix() {
        return this.pageMapMatrix;
    }
    public int getViewHeight() {
        return this.viewHeight;
    }
    public int getViewWidth() {
        return this.viewWidth;
    }

    public void startPlaybackAt(long position) {
        playbackTask.startPlayback(position);
    }

    /**
     * Shows the first page of the new document and returns the previous document. It throws
     * IllegalArgumentException when the new one is null or has no pages. Bitmaps are only rebuilt
     * when the surface exists; otherwise surfaceChanged builds them.
     */
    public NoteDocument swapNoteManager(NoteDocument ndm) {
        NoteDocument noteDocument = this.noteManager;
        this.noteManager = ndm;
        if (this.noteManager != null && this.noteManager.getPageCount() > 0) {
            this.noteManager.resetIterator();
            if (this.currentNote != null) {
                this.currentNote.flush();
            }
            this.currentNote = this.noteManager.nextPage();
            this.modified = false;
            if (this.surfaceReady) {
                this.recreateBitmaps();
                this.reloadBackground();
            }
            if (this.playerCallback != null) {
                this.playerCallback.onNoteChanged(this.currentNote);
            }
            return noteDocument;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Stops the replay thread and waits for it to end. It then rewinds the replay state and
     * repaints the page from its thumbnail. It returns whether a replay was running.
     */
    public boolean stopPlayback() throws InterruptedException {
        if (playbackTask.isRunning()) {
            playbackTask.stop();
            playThread.join();
            playThread = null;
            playbackTask.reset();
            this.forceRedraw = false;
            redrawPage(true);
            redraw();
            return true;
        }
        // A replay that reached its end on its own first (its time left there) is rewound too.
        playbackTask.reset();
        return false;
    }
    /**
     * Like stopPlayback but without resetting the replay state or repainting.
     */
    public boolean stopPlaybackThread() throws InterruptedException {
        if (playbackTask.isRunning()) {
            playbackTask.stop();
            playThread.join();
            playThread = null;
            return true;
        } else {
            return false;
        }
    }
    public void setTouchLocked(boolean value) {
        this.touchLocked = value;
    }
    /**
     * Order of handling: unknown sources are ignored, an active photo tool takes all non-stylus
     * input, two-finger gestures or zoom mode pan and zoom, and anything left draws. Drawing
     * happens either in notebook mode or while recording, when it also adds points.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getSource() == InputDevice.SOURCE_UNKNOWN) {
            return false;
        }
        if (this.toolFunc != null && this.toolFunc.hasState() && event.getSource() != InputDevice.SOURCE_STYLUS) {
            this.toolFunc.onTouchEvent(event);
            return true;
        }
        int actionType = event.getAction();
        // Finger events are moved into page pixels here; stylus events go on unchanged, and
        // processStroke gets a null matrix for them.
        if (event.getSource() != InputDevice.SOURCE_STYLUS) {
            event.transform(this.pageMapMatrix);
            // While a finger is down the state is DISABLE_BY_TOUCH, so keepInBounds does not pan
            // under it; a finger up sets it back to ENABLE.
            if (this.touchState != TouchState.DISABLE) {
                if (actionType == 0){
                    this.touchState = TouchState.DISABLE_BY_TOUCH;
                } else if ((actionType == 1)) {
                    this.touchState = TouchState.ENABLE;
                }
            }
        }
        // In normal mode one finger draws and two fingers pan. Masking with 255 strips the pointer
        // index from the action; 5 and 6 are a second pointer going down or up.
        if (!this.zoomMode && event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {
            switch (actionType & 255) {
                case 0:
                    this.touchMode = 0;
                    this.panStartPoint.set(event.getX(), event.getY());
                    break;
                case 1:
                    // The last finger of a two-finger gesture lifts without touching the page.
                    if (this.touchMode == 1) {
                        this.touchMode = 0;
                        return true;
                    }
                    break;
                case 2:
                    // Pans by the change since the last move and then moves the reference point
                    // along.
                    if (this.touchMode == 2) {
                        this.dragMatrix.postTranslate(event.getX() - this.panStartPoint.x, event.getY() - this.panStartPoint.y);
                        this.panStartPoint.set(event.getX(), event.getY());
                        break;
                    }
                    break;
                case 5:
                    this.touchMode = 2;
                    // When not replaying and the pen is a second-buffer brush, a second finger
                    // drops the stroke started by the first one.
                    if (!(this.playbackTask.isRunning() || !this.currentPen.isSecondBuffer())) {
                        this.strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        this.forceRedraw = false;
                    }
                    break;
                case 6:
                    this.touchMode = 1;
                    break;
            }
            // During a gesture the page is clamped and repainted. During replay the repaint goes
            // through drawHandler, with one full redraw replacing any queued rectangles.
            if (this.touchMode != 0) {
                this.updateMatrix();
                if (!this.playbackTask.isRunning()) {
                    this.redraw();
                } else {
                    this.drawHandler.removeMessages(2000);
                    this.rectQueue.clear();
                    this.rectQueue.offer(this.fullRect);
                    this.drawHandler.sendEmptyMessage(2000);
                }
                return true;
            } else if (this.touchLocked) {
                return true;
            }
        }
        // In zoom mode one finger pans and two fingers pinch; the page is never drawn on.
        if (this.zoomMode && event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {
            switch (actionType & 255) {
                case 0:
                    this.touchMode = 1;
                    this.panStartPoint.set(event.getX(), event.getY());
                    break;
                case 6:
                    if (this.touchMode == 1) {
                        this.dragMatrix.postTranslate(event.getX() - this.panStartPoint.x, event.getY() - this.panStartPoint.y);
                    } else if (this.touchMode == 2) {
                        // Lifting a finger applies the last pinch step without saving it, since
                        // the gesture ends here.
                        float newDist = pinchDistance(event);
                        // Pinches closer than 10 pixels are ignored. Moving the fingers from 100
                        // to 150 pixels apart scales by 1.5 around the starting midpoint, after
                        // shifting by how far the midpoint moved.
                        if (newDist > 10.0f) {
                            float factor = newDist / this.pinchDistance;
                            midpoint(this.zoomCurrentPoint, event);
                            this.dragMatrix.postTranslate(this.zoomCurrentPoint.x - this.zoomStartPoint.x, this.zoomCurrentPoint.y - this.zoomStartPoint.y);
                            this.dragMatrix.postScale(factor, factor, this.zoomStartPoint.x, this.zoomStartPoint.y);
                        }
                    }
                    this.touchMode = 0;
                    break;
                case 2:
                    if (this.touchMode == 1) {
                        this.dragMatrix.postTranslate(event.getX() - this.panStartPoint.x, event.getY() - this.panStartPoint.y);
                        this.panStartPoint.set(event.getX(), event.getY());

                    } else if (this.touchMode == 2) {
                        float newDist = pinchDistance(event);
                        if (newDist > 10.0f) {
                            float factor = newDist / this.pinchDistance;
                            midpoint(this.zoomCurrentPoint, event);
                            this.dragMatrix.postTranslate(this.zoomCurrentPoint.x - this.zoomStartPoint.x, this.zoomCurrentPoint.y - this.zoomStartPoint.y);
                            this.dragMatrix.postScale(factor, factor, this.zoomStartPoint.x, this.zoomStartPoint.y);
                            // Saving the new distance and midpoint makes the next move scale only
                            // by its own change.
                            this.pinchDistance = newDist;
                            this.zoomStartPoint.set(this.zoomCurrentPoint);


                        }
                    }
                    break;
                case 5:
                    this.pinchDistance = pinchDistance(event);
                    if (this.pinchDistance > 10.0f) {
                        midpoint(this.zoomStartPoint, event);
                        this.touchMode = 2;
                        break;
                    }
                    break;
            }
            // Clamping after every event keeps the zoom at 1 or more and the page in view.
            this.updateMatrix();
            if (!this.playbackTask.isRunning()) {
                this.redraw();
            } else {
                this.drawHandler.removeMessages(2000);
                this.rectQueue.clear();
                this.rectQueue.offer(this.fullRect);
                this.drawHandler.sendEmptyMessage(2000);
            }
        } else if (this.noteManager.isNotebookMode()) {
            this.modified = true;
            Rect rect = new Rect();
            if (event.getSource() != InputDevice.SOURCE_STYLUS) {
                rect = processStroke(this.currentPen, event, this.pageBitmap, this.inverseDragMatrix);
            } else {
                rect = processStroke(this.currentPen, event, this.pageBitmap, null);
            }
            if (actionType == 0) {
                // At the start of a stroke, when any of these flags is set, the view pans so the
                // pen position stays visible.
                if (TouchTransform.drawing || PenDeviceBridge.ready || AppState.penConnected) {
                    keepInBounds(event.getX(), event.getY());
                }
            }
            if (!rect.isEmpty()) {
                drawRegion(rect);
            }
        } else if (!this.playbackTask.isRunning() && this.recording) {
            this.modified = true;
            Rect rect = new Rect();
            if (event.getSource() != InputDevice.SOURCE_STYLUS) {
                rect = processStroke(this.currentPen, event, this.pageBitmap, this.inverseDragMatrix);
            } else {
                rect = processStroke(this.currentPen, event, this.pageBitmap, null);
            }
            if (actionType == 0) {
                if (TouchTransform.drawing || PenDeviceBridge.ready || AppState.penConnected) {
                    keepInBounds(event.getX(), event.getY());
                }
            }
            if (!rect.isEmpty()) {
                drawRegion(rect);
            }
            // Each touch down starts a new builder with the pen's code, color and width divided by
            // scaleFactor; moves and the up add to it.
            if (actionType == 0) {
                int penType = penTypeToCode(PenType.values()[this.currentPen.getOpacity()]);
                PenColor color = new PenColor(this.currentPen.getPrecision());
                float width = this.currentPen.getWidth() / this.scaleFactor;
                strokeBuilder = new PenStroke.StrokeBuilder()
                        .setColor(color)
                        .setPenSize(width)
                        .setPenType(penType);
            }
            // Android batches move samples into the history; every one is stored so replay follows
            // the exact path.
            int histSize = event.getHistorySize();
            float normX;
            float normY;
            long elapsedTime;
            for (int i = 0; i < histSize; i++) {
                // Points are stored as fractions of the portrait page. A 1600x2560 page stores
                // (800,1280) as (0.5,0.5). For horizontal pages x and y swap: on a 2560x1600
                // landscape bitmap, (2560,400) becomes (0.25,0), and replay maps that back.
                if (!this.currentNote.isHorizontal()) {
                    normX = event.getHistoricalX(i) / ((float) this.pageDefaultWidth);
                    normY = event.getHistoricalY(i) / ((float) this.pageDefaultHeight);
                } else {
                    normX = event.getHistoricalY(i) / ((float) this.pageDefaultWidth);
                    normY = (((float) this.pageDefaultHeight) - event.getHistoricalX(i)) / ((float) this.pageDefaultHeight);
                }
                elapsedTime = event.getHistoricalEventTime(i) - this.recordStartTime;
                StrokePoint sp = new StrokePoint(normX, normY, elapsedTime);
                strokeBuilder.addPoint(sp);
            }
            if (!this.currentNote.isHorizontal()) {
                normX = event.getX() / ((float) this.pageDefaultWidth);
                normY = event.getY() / ((float) this.pageDefaultHeight);
            } else {
                normX = event.getY() / ((float) this.pageDefaultWidth);
                normY = (((float) this.pageDefaultHeight) - event.getX()) / ((float) this.pageDefaultHeight);
            }
            elapsedTime = event.getEventTime() - this.recordStartTime;
            StrokePoint sp = new StrokePoint(normX, normY, elapsedTime);
            strokeBuilder.addPoint(sp);
            // The stroke is recorded on touch up as one record spanning its first to last point
            // time.
            if (actionType == 1) {
                PenStroke action = strokeBuilder.build();
                long startTime = strokeBuilder.getFirstTime();
                long endTime = strokeBuilder.getLastTime();
                TimedSegment tr = new TimedSegment(startTime, endTime, action);
                this.currentNote.addRecord(tr);
            }
        }
        return true;
    }

    /**
     * True when visibleRect is narrower than pageDefaultWidth or shorter than pageDefaultHeight.
     * For a 1600x2560 page in an 800x1000 view the visible area is 1600x2000, so the result is
     * true.
     */
    public boolean isZoomed() {
        return visibleRect.width() < this.pageDefaultWidth || visibleRect.height() < this.pageDefaultHeight;
    }
    /**
     * The ink is saved before the background is reloaded; a failed save posts message 1000 and the
     * new background is still shown.
     */
    public void changePageStyle(int style) {
        currentNote.setBackground(style);
        savePage(pageBitmap);
        try{
            currentNote.save();
        } catch (IOException e) {
            this.errorHandler.sendEmptyMessage(1000);
        }
        this.reloadBackground();
        this.redraw();
    }
    public void setOnNeedUpdateUiListener(OnNeedUpdateListener updateListener) {
        this.updateListener = updateListener;
    }
    public void setOnSeekToCompleteListener(SeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }
    /**
     * Replaces the top 8 bits of the pen's value with a and keeps the low 24: a = 0x80 on
     * 0x12345678 gives 0x80345678.
     */
    public void setPenAlpha(int a){
        if(this.currentPen !=null){
            a = (a << 24) | (this.currentPen.getPrecision() & 0xffffff);
            this.currentPen.setPrecision(a);
        }
    }
    public void setPenColor(int penColor) {
        this.currentPen.setPrecision(penColor);
    }
    /**
     * The pen comes from the shared cache, so width and color changes apply to that pen type until
     * changed again.
     */
    public void setPenType(PenType penType) {
        this.lastPenType = this.penType;
        this.penType = penType;
        this.currentPen = obtainPen(penType);
    }
    /**
     * Widths are given for an 800-pixel page and scaled to the real page width.
     */
    public void setPenWidth(float width) {
        this.currentPen.setWidth(this.scaleForPage(width));
    }
    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }
    public void setToolFunc(PhotoToolController toolFunc) {
        this.toolFunc = toolFunc;
    }
    public void setZoomMode(boolean mode) {
        this.zoomMode = mode;
    }

    /**
     * The first call marks the surface ready and builds the bitmaps, which may open a waiting
     * page, then loads the background; a page must be current or waiting by then. Later calls only
     * rebuild the page map. Any photo-tool state is dropped on every call.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        viewRect.set(0, 0, width, height);
        if (!this.surfaceReady) {
            this.surfaceReady = true;
            this.recreateBitmaps();
            this.reloadBackground();
        } else if (this.currentNote != null) {
            this.updatePageMap();
        }
        this.normalizeMatrix = new Matrix();
        this.normalizeMatrix.setScale(1.0f / ((float) width), 1.0f / ((float) height), 0.0f, 0.0f);
        if (this.toolFunc != null && this.toolFunc.hasState()) {
            this.toolFunc.resetState();
        }
        this.redraw();
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    /**
     * Frees all three bitmaps and flushes the page; the next surfaceChanged builds everything
     * again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.pageBitmap != null && !this.pageBitmap.isRecycled()) {
            this.pageBitmap.recycle();
            this.pageBitmap = null;
        }
        if (this.strokeBitmap != null && !this.strokeBitmap.isRecycled()) {
            this.strokeBitmap.recycle();
            this.strokeBitmap = null;
        }
        if (this.currentNote != null) {
            this.currentNote.flush();
        }
        if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
            this.backgroundBitmap.recycle();
            this.backgroundBitmap = null;
        }
        this.surfaceReady = false;
    }
    /**
     * Acts only in the ENABLE state and only when the page is zoomed. If (xf, yf) is outside the
     * visible region mapped back into page pixels, it pans so the point lands at the region's
     * center, and it returns whether it moved.
     */
    public boolean keepInBounds(float xf, float yf) {
        boolean moved = false;
        if (this.touchState == TouchState.ENABLE) {
            float[] matrix = new float[9];
            this.dragMatrix.getValues(matrix);
            // Index 0 of the matrix values is the x scale, which is taken as the zoom level.
            float currentScale = matrix[0];
            if (isZoomed() || currentScale > 1.0f) {
                RectF rectF = new RectF(this.visibleRect);
                Matrix inverse = new Matrix();
                this.dragMatrix.invert(inverse);
                inverse.mapRect(rectF);
                if (!rectF.contains(xf, yf)) {
                    // At scale 2, with a region center of (400,600) and a point at (900,600), the
                    // shift is (-1000,0), which brings the point to the center before updateMatrix
                    // clamps it.
                    this.translateBy(((rectF.right + rectF.left) / 2 - xf) * currentScale,
                            ((rectF.bottom + rectF.top) / 2 - yf) * currentScale);
                    this.redraw();
                    moved = true;
                }
            }
        }
        return moved;
    }
    /**
     * Clears the page. While recording it also stores an AllClear record at the current time with
     * a single point at (-1,-1). The page is then rebuilt from the saved image.
     */
    public void finishStroke() {
        this.modified = true;
        if (this.recording) {
            int penType = penTypeToCode(PenType.PEN);
            PenColor color = new PenColor(0);
            long elapsedTime = SystemClock.uptimeMillis() - recordStartTime;
            strokeBuilder = new PenStroke.StrokeBuilder()
                    .setColor(color)
                    .setPenSize(0)
                    .setPenType(penType);
            StrokePoint sp = new StrokePoint(-1.0f, -1.0f, elapsedTime);
            strokeBuilder.addPoint(sp);
            PenStroke action = strokeBuilder.buildClear();
            TimedSegment tr = new TimedSegment(elapsedTime, elapsedTime, action);
            this.currentNote.addRecord(tr);
        }
        redrawPage(false);
        redraw();
    }
    public void rewindPlayback() {
        this.playbackTask.rewind();
    }
    public void finishPlayback() {
        playbackTask.finishPlayback();
    }
    public void setPlaybackRange(long start, long end) {
        playbackTask.setRange(start, end);
    }
    /**
     * Deletes the page at addr, writes the JSON (a failure is only logged) and shows whichever
     * page is now current. It returns that index, or -999 if the deletion failed.
     */
    public int openNoteAt(int addr) {
        if (this.noteManager.deletePage(addr)) {
            try {
                this.noteManager.writeJson();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            int index = this.noteManager.getCurrentIndex();
            if (this.currentNote != null) {
                this.currentNote.flush();
            }
            this.currentNote = this.noteManager.getPage(index);
            this.modified = false;
            this.reloadBackground();
            this.redrawPage(true);
            this.redraw();
            if (this.playerCallback != null) {
                this.playerCallback.onNoteChanged(this.currentNote);
            }
            return index;
        }
        return -999;
    }
    /**
     * The ordinals double as the values obtainPen passes to setOpacity, so reordering these
     * constants changes which pen a recording records.
     */
    public enum PenType {
        PEN, BRUSH, MARKER, HIGHLIGHTER, ERASER
    }
    public interface OnNeedUpdateListener {
        void onMatrixChanged(Matrix drawMatrix, Matrix pageMapMatrix, Matrix inverseDragMatrix);
        void onNeedUpdate();
    }
    public interface SeekCompleteListener {
        void onSeekComplete();
    }
    /**
     * ENABLE lets keepInBounds pan; the other two values stop it.
     */
    private enum TouchState {
        ENABLE, DISABLE, DISABLE_BY_TOUCH
    }
    public interface PlayerCallback {
        void onNoteChanged(NotePage notePage);
        void onPlaybackFinished();
        void onPlaybackPaused();
        void onPlaybackResumed();
        void onPlaybackStarted();
        void onPlaybackStopped();

    }
    /**
     * Replays the recorded segments of the current page by feeding synthetic MotionEvents through
     * processStroke. It uses the view's pageBitmap, strokeBitmap and mainCanvas directly and sends
     * repaints through rectQueue and drawHandler. It runs on playThread for playback and on
     * another thread for seeks.
     */
    public class PlaybackTask implements Runnable {
        private final Object lock = new Object();
        private StrokeBrush activePen;
        /**
         * These flags are written on the main thread and read by the replay loop, which is why
         * they are volatile.
         */
        private volatile boolean running;
        private volatile boolean paused;
        private volatile long currentTime;
        private boolean busy = false;
        /**
         * Uptime minus the replay position, so currentTime = now - timeBase; pausing, resuming and
         * seeking all move it.
         */
        private long timeBase;
        private Iterator strokeIterator = null;
        private DrawAction currentStroke = null;
        private boolean strokeStarted = false;
        private Rect dirtyRect = new Rect();
        /**
         * Set during a seek: points are drawn as soon as they are reached, without waiting for
         * their time, and no repaint is queued.
         */
        private boolean skipDrawing = false;
        /**
         * Points at or after this time stop processNextStroke; seeks set it to the target and then
         * to the full length.
         */
        private long playPosition = 0;
        /**
         * Last replayed point in page pixels; after a seek the view pans to keep it visible.
         */
        float touchX = 0;
        float touchY = 0;

        /**
         * Seeks on a new thread. The page is rebuilt from the saved image and every point before
         * time is replayed without delay; then the position is set to the full length so playback
         * can go to the end. seekCompleteListener must be set, since it is called without a null
         * check on that thread. It returns the uptime the seek started.
         */
        private long playFromAsync(long time) {
            this.skipDrawing = true;
            long now = SystemClock.uptimeMillis();
            this.timeBase = now - time;
            this.playPosition = time;
            this.prepareStrokes();
            redrawPage(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (processNextStroke()) {
                    }
                    playPosition = currentNote.getElapsed();
                    if (!keepInBounds(touchX, touchY)) {
                        redraw();
                    }
                    skipDrawing = false;
                    seekCompleteListener.onSeekComplete();
                    currentTime = time;
                }
            }).start();
            return now;
        }

        /**
         * Same seek as playFromAsync, but done on the calling thread before returning.
         */
        private long playFromSync(long time) {
            this.skipDrawing = true;
            long now = SystemClock.uptimeMillis();
            this.timeBase = now - time;
            this.playPosition = time;
            prepareStrokes();
            redrawPage(false);
            while (processNextStroke()) {
            }
            this.playPosition = currentNote.getElapsed();
            if (!keepInBounds(this.touchX, this.touchY)) {
                redraw();
            }
            this.skipDrawing = false;
            seekCompleteListener.onSeekComplete();
            this.currentTime = time;
            return now;
        }

        private synchronized long getCurrentTime() {
            return this.currentTime;
        }

        private synchronized void notifyPaused() {
            if (playerCallback != null) {
                playerCallback.onPlaybackPaused();
            }
        }

        /**
         * Advances the replay by at most one point. It returns false only when no records remain
         * or the next point (line or AllClear) reaches playPosition. currentTime is measured from
         * timeBase on every call.
         */
        private boolean processNextStroke() {
            // Measured anew on every call, so the replay clock keeps running even while a step
            // only waits.
            this.currentTime = SystemClock.uptimeMillis() - this.timeBase;
            if (this.currentStroke == null) {
                if (!this.strokeIterator.hasNext()) {
                    return false;
                }
                TimedSegment tr = (TimedSegment) this.strokeIterator.next();
                this.currentStroke = tr.getAction();
            }
            String type = this.currentStroke.getActionName();
            Bitmap page;
            if (type.equals("line")) {
                PenStroke stroke = (PenStroke) this.currentStroke;
                int action;
                // The first point of a stroke becomes a down, the last one an up, and any other a
                // move.
                if (stroke.isAtStart()) {
                    action = MotionEvent.ACTION_DOWN;
                } else {
                    action = MotionEvent.ACTION_MOVE;
                }
                if (stroke.hasNextPoint()) {
                    StrokePoint sp = stroke.nextPoint();
                    long eventTime = sp.getTime();
                    // A point at or after playPosition ends this run; the stroke is stepped back
                    // so that point comes first next time.
                    if (this.playPosition <= eventTime) {
                        stroke.previousPoint();
                        return false;
                    }
                    if (!stroke.hasNextPoint()) {
                        action = MotionEvent.ACTION_UP;
                    }
                    // If the point is not yet due, the stroke steps back, sleeps 5 ms and returns
                    // true, so the caller's loop polls until the point's time.
                    if (!this.skipDrawing && this.currentTime < eventTime) {
                        try {
                            stroke.previousPoint();
                            Thread.sleep(5);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } else {
                        page = getPageBitmap();

                        touchX = sp.getX();
                        touchY = sp.getY();
                        float next_touchX = touchX;

                        // Converts the stored fractions back to page pixels; for horizontal pages
                        // this undoes the swap made when recording, so (0.25,0) on a 2560x1600
                        // page gives (2560,400).
                        if (!currentNote.isHorizontal()) {
                            touchX = (float) (touchX * pageDefaultWidth);
                            touchY = (float) (touchY * pageDefaultHeight);
                        } else {
                            touchX = (1 - touchY) * pageDefaultHeight;
                            touchY = (next_touchX) * pageDefaultWidth;
                        }
                        MotionEvent me = MotionEvent.obtain(eventTime, eventTime, action, touchX, touchY, 0);
                        // Each replayed stroke gets a new brush with the stored type, color and
                        // width times scaleFactor. Outside a seek, the view pans to keep the
                        // stroke's start visible.
                        if (action == MotionEvent.ACTION_DOWN) {
                            PenType penType = penTypeFromCode(stroke.getPenType());
                            this.activePen = createPen(penType);
                            this.activePen.reset();
                            this.activePen.setWidth((float) stroke.getPenSize() * scaleFactor);
                            this.activePen.setPrecision(stroke.getColorArgb());
                            if (!this.skipDrawing) {
                                keepInBounds(touchX, touchY);
                            }
                        }
                        // Replay points are already in page pixels, so no mapping matrix is
                        // passed.
                        Rect rect = processStroke(this.activePen, me, page, null);
                        if (!(this.skipDrawing || rect.isEmpty())) {
                            rectQueue.offer(rect);
                            // Only one draw message is queued at a time, so rectangles from a
                            // burst of points are merged into one repaint.
                            if (!drawHandler.hasMessages(2000)) {
                                drawHandler.sendEmptyMessage(2000);
                            }
                        }



                        // Events from MotionEvent.obtain must be recycled.
                        me.recycle();
                    }
                } else {
                    // When a stroke runs out, it is rewound for later replays and the next record
                    // is taken on the next call.
                    stroke.rewind();
                    this.currentStroke = null;
                }
            } else
            if (type.equals("AllClear")) {
                PenStroke stroke = (PenStroke) this.currentStroke;
                if (stroke.hasNextPoint()) {
                    long eventTime = stroke.nextPoint().getTime();
                    if (this.playPosition <= eventTime) {
                        stroke.previousPoint();
                        return false;
                    }
                    if (!this.skipDrawing && this.currentTime < eventTime) {
                        try {
                            stroke.previousPoint();
                            Thread.sleep(5);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } else {
                        mainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        if (!this.skipDrawing) {
                            drawHandler.removeMessages(2000);
                            rectQueue.offer(fullRect);
                            drawHandler.sendEmptyMessage(2000);
                        }
                    }
                } else {
                    stroke.rewind();
                    this.currentStroke = null;
                }
            }
            return true;
        }

        /**
         * Shifts timeBase so the time spent paused does not count: paused at 4000 and resumed at
         * uptime 30000 gives 26000.
         */
        private synchronized void resumeAfterWait() {
            this.timeBase = SystemClock.uptimeMillis() - this.currentTime;
            if (playerCallback != null) {
                playerCallback.onPlaybackResumed();
            }
        }

        /**
         * Waits on lock, which the caller holds, until resume or stop wakes it; false when the
         * thread was interrupted.
         */
        private boolean waitForResume() {
            try {
                notifyPaused();
                lock.wait();
                resumeAfterWait();
                return true;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * The flags are cleared before notifyAll, so a thread waiting in waitForResume wakes and
         * then leaves its loops. The stop callback runs on the caller's thread.
         */
        public void stop() {
            this.paused = false;
            this.running = false;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }

            if (playerCallback != null) {
                playerCallback.onPlaybackStopped();
            }

        }

        /**
         * Selects the range 0 to 0, clears the replay state and shows the thumbnail.
         */
        public void rewind() {
            currentNote.select(0, 0);
            reset();
            redrawPage(true);
            redraw();
        }

        /**
         * Ends the selection and replays the whole recording from the saved image, then saves the
         * resulting ink. It then seeks to 0, which rebuilds the page from the saved image, and
         * saves the note; a failed save posts message 1000.
         */
        public void finishPlayback() {
            currentNote.endSelection();
            long elapsed = getDuration();
            this.reset();
            redrawPage(false);
            this.busy = true;
            this.playFromSync(elapsed);
            savePage(pageBitmap);
            this.playFromSync(0);
            this.busy = false;
            try {
                currentNote.save();
            } catch (IOException e) {
                errorHandler.sendEmptyMessage(1000);
            }
            redraw();
        }

        /**
         * Passes the range to the page's selection; nothing is replayed here.
         */
        public void setRange(long p0, long p1) {
            currentNote.select(p0, p1);
        }

        public Bitmap getPageBitmap() {
            return pageBitmap;
        }

        /**
         * Restarts the iterator over the page's records. If the first record is a line lasting
         * under 5 ms, like the placeholder startRecording adds, it is rewound and skipped.
         */
        public void prepareStrokes() {
            reset();
            this.strokeIterator = currentNote.recordIterator();
            if (this.strokeIterator.hasNext()) {
                TimedSegment tr = (TimedSegment) this.strokeIterator.next();
                this.currentStroke = tr.getAction();
                if (this.currentStroke.getActionName().equals("line")) {
                    PenStroke stroke = (PenStroke) this.currentStroke;
                    if (tr.getEndTime() - tr.getStartTime() < 5) {
                        stroke.rewind();
                        this.currentStroke = null;
                    }
                }
            }
        }

        /**
         * Paused only counts while the task is running, so a stale flag after stop reads false.
         */
        public boolean isPaused() {
            return this.paused && this.running;
        }

        public boolean isPlaying() {
            return this.running && !this.paused;
        }

        public boolean isRunning() {
            return this.running;
        }

        public void pause() {
            this.paused = true;
        }

        public void resume() {
            this.paused = false;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

        /**
         * Seeks to time on a background thread; togglePlayback then continues from there.
         */
        public void startPlayback(long time) {
            this.busy = true;
            this.playFromAsync(time);
        }

        /**
         * Clears the iterator and the clock, but leaves playPosition and timeBase alone; run and
         * the seeks set those again.
         */
        public void reset() {
            this.strokeStarted = false;
            this.currentStroke = null;
            this.dirtyRect.setEmpty();
            this.strokeIterator = null;
            this.currentTime = 0;
        }

        /**
         * A fresh start (no iterator) prepares the records and rebuilds the page from the saved
         * image; after a seek it continues from the seek's position. Points are replayed until the
         * records run out, with pauses waiting on the lock. Afterwards the clock runs on to the
         * note's full length.
         */
        @Override
        public void run() {
            this.skipDrawing = false;
            this.busy = true;
            if (this.strokeIterator == null) {
                this.prepareStrokes();
                redrawPage(false);
            }
            redraw();
            // Basing the clock on currentTime makes a seek position the starting point of the
            // replay.
            this.timeBase = SystemClock.uptimeMillis() - this.currentTime;
            if (playerCallback != null) {
                playerCallback.onPlaybackStarted();
            }
            this.playPosition = currentNote.getElapsed();
            while (this.running) {
                boolean hasMore=false;
                while(!this.paused && this.running){
                    hasMore = processNextStroke();
                    if (!hasMore) break;
                }
                // Both the end of the records and a stop leave the loop; only a pause leads to
                // waiting.
                if (!hasMore || !this.running) break;

                synchronized (lock) {
                    if (this.paused && !waitForResume()) return;
                }
            }
            // After the last point the clock keeps counting, in 5 ms steps, until it passes the
            // note's elapsed length, so the reported position reaches the full duration.
            while (true) {
                if (this.running) {
                    // a pause holds this clock too, as it does between strokes
                    synchronized (lock) {
                        if (this.paused && !waitForResume()) return;
                    }
                    this.currentTime = SystemClock.uptimeMillis() - this.timeBase;
                    long et = currentNote.getElapsed();
                    if (this.currentTime > et) break;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // The clock is pinned to the full length, and a stroke cut off part way is rewound for
            // the next replay.
            this.currentTime = currentNote.getElapsed();
            this.strokeIterator = null;
            if (this.currentStroke != null) {
                this.currentStroke.rewind();
                this.currentStroke = null;
            }
            // Still playing here means the replay reached its end rather than being stopped, so it
            // stops itself and reports the finish.
            if (isPlaying()) {
                stop();
                if (playerCallback != null) {
                    playerCallback.onPlaybackFinished();
                }
            }
            this.busy = false;
        }
    }
}
