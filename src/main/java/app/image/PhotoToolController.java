/*
 * Runs the page screen's photo-insert and pen-origin tools as a small state machine held in one
 * state field. setMode hides any previous ToolState, builds the one for the requested mode, shows
 * it and reports STARTED to the listener; clearState hides it and reports STOPPED. The host
 * forwards touches, pen batches, drawing and activity results here, and the controller passes the
 * first three to the current state. For photos, the chooser dialog starts a camera or gallery
 * activity, onActivityResult decodes and straightens the image into pastedBitmap and switches to
 * PASTE, where the user places it before NoteView.insertImage runs on a worker thread. The origin
 * states line up targets on screen with pen points and store the result in preferences, a page
 * layout file or a calibrator before asking the activity to reset the device.
 */
package app.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.ids.AttributeIds;
import app.ids.ResourceIds;
import app.note.BitmapCache;
import app.alrabex.MotionSampleBatch;
import app.alrabex.PageActivity2;
import app.alrabex.PointCalibrator;
import app.storage.AppStorage;
import feature.AppState;
import feature.PageLayout;
import feature.PageLayoutStore;
import feature.PenDeviceBridge;
import feature.TouchTransform;
import view.NoteView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds at most one active ToolState. pastedBitmap is the only data passed between steps of the
 * photo flow: onActivityResult fills it, PasteState draws and inserts it, and the apply path
 * recycles it and sets it to null. The origin states keep their own handle and pen points and
 * write results out only when the last point is captured.
 */
public class PhotoToolController {

	/**
	 * Only PHOTO, ORIGIN and PASTE have a case in setMode; for the other values the state field
	 * keeps whatever object it held, while mode still records the value passed.
	 */
	public enum ToolMode {
		PHOTO, ORIGIN, PDF_INSERT, SEND, CHANGE_TEMPLATE, DELETE_PAGE, ADD_PAGE, PASTE
	}

	/**
	 * STARTED is sent after setMode leaves a non-null state and calls show; STOPPED is sent by
	 * every clearState call, even one made while no state was active.
	 */
	public enum ToolStatus {
		STARTED, STOPPED
	}

	/**
	 * The hosting activity supplies context, strings, the content resolver, overlay views, the
	 * page file and the onDeviceReset call that each origin state makes after saving.
	 */
	private PageActivity2 pageView;
	/**
	 * Null when the controller is built without an editor; for ORIGIN, setMode then picks the
	 * crosshair state, the only origin state that does not call into the editor.
	 */
	private NoteView pageEditor;
	/**
	 * The single active tool; null while no tool runs, which makes the forwarding methods do
	 * nothing.
	 */
	private ToolState state;
	/**
	 * Shared by onActivityResult, which decodes into it, and PasteState, which reads it on the UI
	 * thread and on the insert thread; the apply path recycles it and sets it to null once
	 * insertImage has returned.
	 */
	private Bitmap pastedBitmap;
	private StateListener listener;
	/**
	 * Mirrors the last setMode argument, so getMode can report a mode even when no state was built
	 * for it; clearState resets it to null.
	 */
	private ToolMode mode;

	public interface StateListener {
		void onStateChanged(ToolStatus status);
	}

	/**
	 * The editor learns about this controller through setToolFunc and gets background colour 0,
	 * which is fully transparent ARGB, so the page beneath shows through.
	 */
	public PhotoToolController(PageActivity2 view, NoteView editor) {

		this.pageView = view;

		if (editor != null) {
			this.pageEditor = editor;
			this.pageEditor.setBackgroundColor(0);
			this.pageEditor.setToolFunc(this);
		}
	}

	/**
	 * Every hook is an empty default, so a subclass overrides only what it needs: setMode calls
	 * show after building a state, hide runs before the state is replaced or cleared, reset comes
	 * from resetState, draw from drawState, and handleTouch and onPageEvent from the controller's
	 * forwarding methods.
	 */
	public abstract class ToolState {
		public void handleTouch(MotionEvent event) {

		}

		public void show() {

		}

		public void hide() {

		}

		public void draw(Canvas canvas) {

		}

		public void reset() {

		}

		public void onPageEvent(MotionSampleBatch batch) {

		}

	}

	/**
	 * A null title or null button text leaves that part out, so callers can ask for fewer than
	 * three buttons. The builder works in a Holo light dialog theme wrapped around the given
	 * context, and builder.show creates and displays the dialog in one step, so the returned
	 * dialog is already on screen when callers attach listeners to it.
	 */
	private AlertDialog buildDialog(Context context, String title, View contentView, String positiveText,
			DialogInterface.OnClickListener positiveListener, String neutralText,
			DialogInterface.OnClickListener neutralListener, String negativeText,
			DialogInterface.OnClickListener negativeListener) {
		int theme = android.R.style.Theme_Holo_Light_Dialog;
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		if (title != null) {
			builder.setTitle(title);
		}
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, positiveListener);
		}
		if (neutralText != null) {
			builder.setNeutralButton(neutralText, neutralListener);
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}

		AlertDialog dialog = builder.show();
		return dialog;
	}

	/**
	 * Request 19824 is the gallery pick started by launchGallery and 19825 the camera capture
	 * started by launchCamera. Both decode into pastedBitmap, turn it upright and switch to PASTE,
	 * or show imageLoadFailed and clear the tool when decoding gave nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled camera or gallery result removes the temp camera file and ends the tool;
		// results of other requests leave the tool as it is.
		if (resultCode != Activity.RESULT_CANCELED) {

			if (requestCode == 19824) { // Picture 가져오기
				try {
					pastedBitmap = null;
					BitmapFactory.Options opt = new BitmapFactory.Options();

					// Each OutOfMemoryError raises inSampleSize by one and decodes again. The
					// decoder treats values of 1 or less as full size, so the first retry (0 to 1)
					// repeats the full-size decode and the second (2) halves width and height,
					// which quarters the memory needed.
					while (true) {
						// A fresh stream is opened on every attempt, because the previous one was
						// consumed by the failed decode and closed in the finally block.
						InputStream istream = this.pageView.getContentResolver().openInputStream(data.getData());
						try {
							pastedBitmap = BitmapFactory.decodeStream(istream, null, opt);
							break;
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							opt.inSampleSize++;
						} finally {
							if (istream != null) {
								istream.close();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (pastedBitmap != null) {

					// MediaStore reports the image's rotation in degrees in its ORIENTATION
					// column; a null cursor or an empty result leaves orientation at 0, and the
					// bitmap is used as decoded.
					Cursor c = this.pageView.getContentResolver().query(data.getData(),
							new String[] { MediaStore.Images.Media.ORIENTATION }, null, null, null);

					int orientation = 0;

					if (c != null) {
						if (c.getCount() > 0) {
							c.moveToFirst();
							orientation = c.getInt(0);
						}

						c.close();
					}

					if (orientation != 0) {
						Matrix oldTrans = new Matrix();
						// createBitmap with a matrix sizes the new bitmap to the rotated bounds,
						// so the pivot only affects placement and a 90 degree turn swaps the
						// sides, e.g. 4000x3000 becomes 3000x4000.
						oldTrans.setRotate(orientation, pastedBitmap.getWidth() / 2.f, pastedBitmap.getHeight() / 2.f);
						pastedBitmap = Bitmap.createBitmap(pastedBitmap, 0, 0, pastedBitmap.getWidth(),
								pastedBitmap.getHeight(), oldTrans, true);
					}

					this.setMode(ToolMode.PASTE);
				} else {
					Toast.makeText(this.pageView, this.pageView.getString(ResourceIds.imageLoadFailed), Toast.LENGTH_SHORT).show();
					clearState();
				}

			} else if (requestCode == 19825) { // 사진 촬영
				// launchCamera passed this same file to the camera as EXTRA_OUTPUT, so the
				// full-size capture is read from the file rather than from the result intent.
				File tempImageFile = AppStorage.getTempCamFile();

				this.pastedBitmap = null;
				BitmapFactory.Options opt = new BitmapFactory.Options();

				// Same sample-size retry as the gallery branch, but decodeFile reopens the path
				// itself, so no stream handling is needed.
				while (true) {
					try {
						this.pastedBitmap = BitmapFactory.decodeFile(tempImageFile.getAbsolutePath(), opt);
						break;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						opt.inSampleSize++;
					}
				}

				if (this.pastedBitmap != null) {

					try {

						int exifOrientation;

						ExifInterface explOri = new ExifInterface(tempImageFile.getAbsolutePath());
						// A missing tag gives -1; the switch turns only the 90, 180 and 270 degree
						// codes into angles, so -1, normal and the mirrored codes all leave
						// rotationAngle at 0.
						exifOrientation = explOri.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

						int rotationAngle = 0;

						switch (exifOrientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotationAngle = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotationAngle = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotationAngle = 270;
							break;
						}

						Matrix matrix = new Matrix();
						matrix.setRotate(rotationAngle, (float) pastedBitmap.getWidth() / 2,
								(float) pastedBitmap.getHeight() / 2);
						// Runs even for 0 degrees, where the identity rotation keeps the image as
						// it is.
						pastedBitmap = Bitmap.createBitmap(pastedBitmap, 0, 0, pastedBitmap.getWidth(),
								pastedBitmap.getHeight(), matrix, true);

					} catch (IOException e) {
						e.printStackTrace();
					}

					this.setMode(ToolMode.PASTE);

				} else {
					Toast.makeText(this.pageView, this.pageView.getString(ResourceIds.imageLoadFailed), Toast.LENGTH_SHORT).show();
					clearState();
				}

				// Runs after both success and failure, so the capture file does not outlive the
				// decode.
				AppStorage.clearTempCam();
			}

		} else if (requestCode == 19824 || requestCode == 19825) {
			AppStorage.clearTempCam();
			this.clearState();
		}
	}

	/**
	 * Needs at least two pointers. atan2 of the vector from pointer 1 to pointer 0 gives degrees
	 * in (-180, 180]; e.g. dx = 10 and dy = 10 give 45. PasteState rotates by the change in this
	 * value, so only differences matter.
	 */
	private static float computeRotationAngle(MotionEvent event) {
		float dx = (event.getX(0) - event.getX(1));
		float dy = (event.getY(0) - event.getY(1));

		return (float) Math.toDegrees(Math.atan2(dy, dx));
	}

	/**
	 * Writes into the caller's point instead of allocating; e.g. pointers at (100, 200) and (300,
	 * 400) give (200, 300).
	 */
	private static void computeMidpoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2.0f;
		float y = (event.getY(0) + event.getY(1)) / 2.0f;

		point.set(x, y);
	}

	/**
	 * Euclidean distance between the first two pointers; e.g. offsets of 3 and 4 give 5.
	 * PasteState divides the current spacing by the spacing at POINTER_DOWN to get the pinch
	 * scale.
	 */
	private static float computeSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Origin states call this from hide so the full-screen overlay stops drawing and taking
	 * touches; a view without a parent is left alone.
	 */
	private static void detachView(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}

	/**
	 * Only PasteState overrides handleTouch; the origin states take input through their own
	 * overlay views or through pen batches.
	 */
	public void onTouchEvent(MotionEvent event) {
		if (this.state != null) {
			this.state.handleTouch(event);
		}
	}

	/**
	 * Pen batches drive the origin states' point capture; PhotoChooserState and PasteState do not
	 * override this hook.
	 */
	public void onPageEvent(MotionSampleBatch batch) {
		if (this.state != null) {
			this.state.onPageEvent(batch);
		}
	}

	public void setStateListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * Lets the current state redo its layout: PasteState leaves scroll mode and rebuilds its
	 * button row, and the handle-based origin states rebuild their mapping from the editor's
	 * current page map and re-lay their button.
	 */
	public void resetState() {
		if (this.state != null) {
			this.state.reset();
		}
	}

	/**
	 * The old state is hidden first so its overlay view is removed before the new state adds its
	 * own.
	 */
	public void setMode(ToolMode mode) {

		if (this.state != null) {
			this.state.hide();
		}

		switch (mode) {

		case PHOTO:
			this.state = new PhotoChooserState();
			break;

		case ORIGIN:

			// ORIGIN picks its calibration UI by priority: TouchTransform.drawing, then
			// PenDeviceBridge.ready, then AppState.penConnected, and otherwise the full-screen
			// crosshair. Without a page view (the standalone screen) only the crosshair can run.
			if (pageEditor == null) {
				this.state = new OriginCrosshairState();
			} else if (TouchTransform.drawing) {
				this.state = new OriginFourPointState();
			} else {
				if (PenDeviceBridge.ready) {
					this.state = new OriginRectState();
				} else {
					if (AppState.penConnected) {
						this.state = new OriginPointState();
					} else {
						this.state = new OriginCrosshairState();
					}
				}
			}

			break;

		case PASTE:
			this.state = new PasteState();
			break;
		}

		// Recorded after the switch, also for modes that built no state.
		this.mode = mode;

		// show runs only when a state exists; for PASTE it fits the image to the page, and for the
		// origin states it adds the overlay view.
		if (this.state != null) {
			this.state.show();

			if (this.listener != null) {
				this.listener.onStateChanged(ToolStatus.STARTED);
			}
		}
	}

	/**
	 * hide runs while the field still points at the old object; after nulling, drawState must not
	 * be called until a new mode is set.
	 */
	public void clearState() {
		if (this.state != null) {
			this.state.hide();
		}

		this.state = null;
		this.mode = null;

		if (this.listener != null) {
			this.listener.onStateChanged(ToolStatus.STOPPED);
		}
	}

	/**
	 * Calls the state without a null check, so the host must check hasState first.
	 */
	public void drawState(Canvas canvas) {
		this.state.draw(canvas);
	}

	public ToolMode getMode() {
		return this.mode;
	}

	public boolean hasState() {
		return this.state != null;
	}

	/**
	 * All work happens in the constructor, so the dialog appears during setMode, before show is
	 * called. Camera and gallery launch activities whose results come back through
	 * onActivityResult; until then this state stays current, and cancel or back ends the tool.
	 */
	private class PhotoChooserState extends ToolState {

		public PhotoChooserState() {
			super();

			String strTitle = pageView.getString(ResourceIds.photoDialogTitle);
			String strCameraBtn = pageView.getString(ResourceIds.photoCamera);
			String strGalleryBtn = pageView.getString(ResourceIds.photoGallery);
			String strExitBtn = pageView.getString(ResourceIds.cancel);

			AlertDialog dialog = buildDialog(pageView, strTitle, null, strCameraBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					this.launchCamera();
				}

				// Any old capture file is deleted first so a stale image cannot be decoded if the
				// camera writes nothing. The file is shared as a FileProvider URI under the
				// authority package name plus ".fileprovider", with read permission granted to the
				// camera app.
				private void launchCamera() {
					AppStorage.clearTempCam();

					File tempImageFile = AppStorage.getTempCamFile();
					Uri tempImageFileUri = FileProvider.getUriForFile(pageView,
							pageView.getApplicationContext().getPackageName() + ".fileprovider", tempImageFile);

					Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageFileUri);
					imgCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					pageView.startActivityForResult(imgCaptureIntent, 19825);
				}

			}, strGalleryBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					this.launchGallery();
				}

				// The picked item's URI comes back in the result intent, which the 19824 branch
				// opens through the content resolver.
				private void launchGallery() {
					Intent pictureActionIntent = new Intent(Intent.ACTION_PICK);
					pictureActionIntent.setType("vnd.android.cursor.dir/image");

					pageView.startActivityForResult(pictureActionIntent, 19824);
				}

			}, strExitBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearState();
				}
			});

			// Back or a tap outside the dialog ends the tool like the cancel button, so no chooser
			// state is left without a dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					clearState();
				}
			});
		}
	}

	/**
	 * transform maps bitmap pixels to page coordinates. For drawing it is followed by the editor's
	 * drag matrix and the inverse page map to reach the screen, while touches go the other way
	 * through the page map. Buttons live in screen coordinates, which is why handleTouch reads
	 * them before converting the event.
	 */
	public class PasteState extends ToolState {

		private Bitmap scrollIcon, moveIcon, toggleIcon, confirmIcon;
		private RectF hintRect, confirmRect, snapRotateRect, flipHorizontalRect, flipVerticalRect, scrollToggleRect;
		private Matrix transform;
		/**
		 * 0 means ready for a one-finger drag, 1 a one-finger drag in progress, 2 a two-finger
		 * pinch, and 3 to 7 the button code hitTestButton returned at ACTION_DOWN.
		 */
		private int dragMode;
		private final int handleSize = 70;
		/**
		 * Baselines taken at POINTER_DOWN; each pinch MOVE is measured against them rather than
		 * against the previous MOVE.
		 */
		private float startScale, startSpan, startAngle;
		/**
		 * Snapshot of transform at the start of a gesture; MOVE rebuilds transform from it, so one
		 * gesture's changes do not pile up frame after frame.
		 */
		private Matrix startMatrix;
		/**
		 * firstTouch is the page-space anchor of a one-finger drag, secondTouch the pinch midpoint
		 * at POINTER_DOWN, and midTouch the current pinch midpoint.
		 */
		private PointF firstTouch, secondTouch, midTouch;
		/**
		 * While true, MOVE events leave the image where it is.
		 */
		private boolean locked;
		private Paint bitmapPaint, textPaint, highlightTextPaint, fillPaint;
		private Paint dashedBlackPaint, dashedWhitePaint;
		private float scale; // 화면에 따라서 비율 설정
		private boolean scrollMode; // scroll모드 설정 변수
		/**
		 * Scratch matrix reused by draw and handleTouch for the full bitmap-to-screen mapping.
		 */
		private Matrix tempMatrix;
		/**
		 * Any message shows the apply dialog; ACTION_UP on the confirm button sends one instead of
		 * opening the dialog in the middle of touch handling.
		 */
		private Handler handler;

		public PasteState() {
			super();

			this.transform = new Matrix();
			dragMode = 0;
			this.startSpan = 1.0f;
			this.startMatrix = new Matrix();
			this.firstTouch = new PointF();
			this.secondTouch = new PointF();
			this.midTouch = new PointF();
			this.locked = false;
			this.textPaint = new Paint();
			this.highlightTextPaint = new Paint();
			this.fillPaint = new Paint();
			this.scale = 1.0f;
			this.scrollMode = false;
			this.tempMatrix = new Matrix();
			this.handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {

					String title = pageView.getString(ResourceIds.pasteDialogTitle);
					String btnPositive = pageView.getString(ResourceIds.pasteApply);
					String btnNeutral = pageView.getString(ResourceIds.pasteContinue);
					String btnNegative = pageView.getString(ResourceIds.cancel);

					// Apply inserts the image and ends the tool, continue only closes the dialog
					// so editing goes on, and cancel drops the image and ends the tool.
					buildDialog(pageView, title, null, btnPositive, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							// 붙여넣기 이미지를 페이지에 삽입

							if (pastedBitmap != null && !pastedBitmap.isRecycled()) {
								// The progress dialog stays up while the worker thread inserts.
								// dismiss is called from that thread, and Dialog delivers the
								// dismiss callback on its own thread, so the cleanup below runs on
								// the UI thread.
								final ProgressDialog progress = ProgressDialog.show(pageView, null,
										pageView.getString(ResourceIds.pasteSaving));
								progress.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// clearState comes first so the state is gone before the
										// bitmap is recycled and no later drawState can draw it.
										clearState();
										pastedBitmap.recycle(); // 붙여넣기 된
																// bitmap은 더 이상 필요
																// 없으므로 oom을 예방하기
																// 위해서...
										pastedBitmap = null;
										pageEditor.redraw(); // 종료하면서 화면 다시그림
									}
								});

								// 별도의 쓰레드에서 이미지 삽입 작업 수행
								new Thread(new Runnable() {

									@Override
									public void run() {
										// Runs on a separate thread. pastedBitmap is recycled
										// in the dismiss listener after the state is cleared,
										// which relies on insertImage being done with it when
										// it returns.
										RectF rect = new RectF(0, 0, pastedBitmap.getWidth(), pastedBitmap.getHeight());
										transform.mapRect(rect); // transform를
																	// 적용한 후
																	// rect를
																	// 반환하는 것

										pageEditor.insertImage(pastedBitmap, transform); // page에 image를
																				// 붙여넣기함.

										progress.dismiss();
									}
								}).start();

							} else { // image 첨부가 안 되었을 경우
								// Reached when the bitmap is missing or already recycled; the tool
								// ends without inserting anything.
								clearState();
								pageEditor.redraw(); // 종료하면서 화면 다시그림
							}
						}
					}, btnNeutral, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// PasteState stays current, so the user can keep moving the image and
							// press confirm again.
							dialog.dismiss();
							pageEditor.redraw();
						}
					}, btnNegative, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							clearState();
							pageEditor.redraw(); // 종료하면서 화면 다시그림
						}
					});

					return true;
				}
			});

			this.scrollMode = false;

			// Resetting the editor's drag matrix gives draw and handleTouch a known starting
			// offset when they fold it into the screen mapping.
			pageEditor.resetDragMatrix();

			// 휴대폰의 사이즈를 구함
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) pageView.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			int widthPixel = metrics.widthPixels;
			int heightPixel = metrics.heightPixels;

			// 너비나 높이 중 짧은 쪽으로 비율 설정합니다.
			if (heightPixel > widthPixel) {
				// Scale is the shorter screen side over 800; e.g. 1080x1920 gives 1.35, so text
				// becomes 27 px and the icons and button row grow by the same factor.
				this.scale = widthPixel / (float) 800;
			} else {
				this.scale = heightPixel / (float) 800;
			}

			dashedBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Black and white use the same 3 px dash pattern, the white one offset by 3, so the
			// two strokes fill each other's gaps and the border shows on both light and dark
			// pages.
			this.dashedBlackPaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
			this.dashedBlackPaint.setStyle(Paint.Style.STROKE);
			this.dashedBlackPaint.setColor(Color.BLACK);

			dashedWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.dashedWhitePaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 3));
			this.dashedWhitePaint.setStyle(Paint.Style.STROKE);
			this.dashedWhitePaint.setColor(Color.WHITE);

			this.bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

			this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.textPaint.setColor(Color.WHITE);
			this.textPaint.setTextSize(20.f * scale); // 글자크기 설정
			this.textPaint.setTextAlign(Paint.Align.LEFT);

			this.highlightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.highlightTextPaint.setColor(Color.rgb(158, 243, 67));
			this.highlightTextPaint.setTextSize(20.f * scale); // 글자크기 설정
			this.highlightTextPaint.setTextAlign(Paint.Align.LEFT);

			this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.fillPaint.setColor(Color.argb(200, 100, 100, 100));
			this.fillPaint.setStyle(Paint.Style.FILL);

			// Icons come from the shared BitmapCache keyed by resource name; the scaling below
			// assigns new bitmaps to the fields and leaves the cached ones unchanged.
			this.moveIcon = BitmapCache.getInstance()
					.get(pageView.getResources().getResourceName(AttributeIds.pasteMoveIcon));
			this.scrollIcon = BitmapCache.getInstance()
					.get(pageView.getResources().getResourceName(AttributeIds.pasteScrollIcon));
			this.confirmIcon = BitmapCache.getInstance()
					.get(pageView.getResources().getResourceName(AttributeIds.pasteConfirmIcon));
			this.toggleIcon = BitmapCache.getInstance()
					.get(pageView.getResources().getResourceName(AttributeIds.pasteToggleIcon));

			// scale이 1이 아닐 경우 icon의 크기를 변경해줌
			if (this.scale != 1.0f) {

				this.moveIcon = Bitmap.createScaledBitmap(this.moveIcon, (int) (this.moveIcon.getWidth() * this.scale),
						(int) (this.moveIcon.getHeight() * this.scale), true);
				this.scrollIcon = Bitmap.createScaledBitmap(this.scrollIcon,
						(int) (this.scrollIcon.getWidth() * this.scale),
						(int) (this.scrollIcon.getHeight() * this.scale), true);
				this.confirmIcon = Bitmap.createScaledBitmap(this.confirmIcon,
						(int) (this.confirmIcon.getWidth() * this.scale),
						(int) (this.confirmIcon.getHeight() * this.scale), true);
				this.toggleIcon = Bitmap.createScaledBitmap(this.toggleIcon,
						(int) (this.toggleIcon.getWidth() * this.scale),
						(int) (this.toggleIcon.getHeight() * this.scale), true);
			}

			// Must run after icon scaling, because the button row is centred on moveIcon's scaled
			// width.
			this.layoutButtons();
		}

		/**
		 * Tested in screen coordinates and in order, so the first matching rectangle wins; the
		 * scroll toggle counts only while the editor is zoomed. The returned codes are stored in
		 * dragMode, which is why they start at 3, above the drag values 0 to 2.
		 */
		private int hitTestButton(float x, float y) {
			if (this.confirmRect.contains(x, y)) {
				return 3;
			} else if (this.snapRotateRect.contains(x, y)) {
				return 4;
			} else if (this.flipHorizontalRect.contains(x, y)) {
				return 5;
			} else if (this.flipVerticalRect.contains(x, y)) {
				return 6;
			} else if (pageEditor.isZoomed() && this.scrollToggleRect.contains(x, y)) {
				return 7;
			}

			return 0;
		}

		/**
		 * Moves the image so at least offset pixels of its page bounding box stay on the page. The
		 * running gesture's anchor moves by the same amount, because MOVE rebuilds transform as
		 * startMatrix plus finger minus anchor; without that, the next MOVE would undo the
		 * correction.
		 */
		private void clampToPage() {
			
			// Bitmap이 페이지를 벗어나지 않도록 위치를 보정한다. (사방으로 10 * scale 만큼 여유를 둔다)
			int offset = (int) (10 * this.scale); 
			// Example: scale 1.35 gives offset 13; on an 800 wide page, a box whose right edge is
			// at 5 moves right by 8, and one whose left edge is at 790 moves left by 3 to the
			// limit 787.
			RectF pastedArea = new RectF(0, 0, pastedBitmap.getWidth(), pastedBitmap.getHeight());
			
			this.transform.mapRect(pastedArea);
			
			int lMost;
			int uMost;
			
			// In landscape the page's default width and height swap roles, so the limits follow
			// the rotated page.
			if (!pageEditor.isLandscape()) {
				lMost = pageEditor.getPageDefaultWidth() - offset;
				uMost = pageEditor.getPageDefaultHeight() - offset;
			} else {
				lMost = pageEditor.getPageDefaultHeight() - offset;
				uMost = pageEditor.getPageDefaultWidth() - offset;
			}

			if (pastedArea.right <= offset) {
				this.transform.postTranslate(offset - pastedArea.right, 0);
				
				// 보정한 만큼 터치 기준점도 이동시킨다.
				if (this.dragMode == 1) {
					this.firstTouch.x -= (offset - pastedArea.right);
				} else if (this.dragMode == 2) {
					this.secondTouch.x -= (offset - pastedArea.right);
				}
			} else if (pastedArea.left >= lMost) {
				this.transform.postTranslate(lMost - pastedArea.left, 0);
				
				// 보정한 만큼 터치 기준점도 이동시킨다.
				if (this.dragMode == 1) {
					this.firstTouch.x -= (lMost - pastedArea.left);
				} else if (this.dragMode == 2) {
					this.secondTouch.x -= (lMost - pastedArea.left);
				}
			}

			if (pastedArea.bottom <= offset) {
				this.transform.postTranslate(0, offset - pastedArea.bottom);
				
				// 보정한 만큼 터치 기준점도 이동시킨다.
				if (this.dragMode == 1) {
					this.firstTouch.y -= offset - pastedArea.bottom;
				} else if (this.dragMode == 2) {
					this.secondTouch.y -= offset - pastedArea.bottom;
				}
			} else if (pastedArea.top >= uMost) {
				this.transform.postTranslate(0, uMost - pastedArea.top);
				
				// 보정한 만큼 터치 기준점도 이동시킨다.
				if (this.dragMode == 1) {
					this.firstTouch.y -= uMost - pastedArea.top;
				} else if (this.dragMode == 2) {
					this.secondTouch.y -= uMost - pastedArea.top;
				}
			}
		}

		/**
		 * The row is centred on the hint icon's width, and the five buttons, each 70*scale wide,
		 * are packed against its right end, with the hint text filling the rest. Example: screen
		 * width 1080, icon 540 wide, scale 1.35: left 270 and right 810, confirm spans 337.5 to
		 * 432, and the toggle ends at 810, all between y 13.5 and 108.
		 */
		private void layoutButtons() {

			// 버튼 사이즈를 설정하기 위해 휴대폰의 사이즈를 구함
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) pageView.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			int widthPixel = metrics.widthPixels;

			int left = (widthPixel - this.moveIcon.getWidth()) / 2;
			int right = left + this.moveIcon.getWidth();

			// 각각의 버튼 위치들을 지정
			this.hintRect = new RectF(left, 10 * this.scale, right - 350 * this.scale, 80 * this.scale);
			this.confirmRect = new RectF(right - 350 * this.scale, 10 * this.scale, right - 280 * this.scale, 80 * this.scale); // 350-280
			this.snapRotateRect = new RectF(right - 280 * this.scale, 10 * this.scale, right - 210 * this.scale, 80 * this.scale);// 280-210
			this.flipHorizontalRect = new RectF(right - 210 * this.scale, 10 * this.scale, right - 140 * this.scale,80 * this.scale);// 210-140
			this.flipVerticalRect = new RectF(right - 140 * this.scale, 10 * this.scale, right - 70 * this.scale,80 * this.scale);// 140-70
			// When the editor is not zoomed this slot shows the confirm icon, but hitTestButton
			// ignores it then.
			this.scrollToggleRect = new RectF(right - 70 * this.scale, 10 * this.scale, right - 0 * this.scale,80 * this.scale);
		}

		/**
		 * Needs pastedBitmap, so it can only run while PasteState is current, before the apply
		 * path recycles the image.
		 */
		@Override
		public void draw(Canvas canvas) { 
			
			// 붙여넣기 이미지의 변환에 drag matrix와 page map 역행렬을 적용해 화면 좌표로 옮긴다.
			RectF bounds = new RectF(0, 0, pastedBitmap.getWidth(), pastedBitmap.getHeight());
			
			// Same bitmap-to-screen chain that handleTouch uses, so the dashed box, the bitmap and
			// the redraw regions line up.
			this.tempMatrix.set(this.transform);
			this.tempMatrix.postConcat(pageEditor.getDragMatrix());
			this.tempMatrix.postConcat(pageEditor.getPageMapInvertMatrix());
			this.tempMatrix.mapRect(bounds);

			// 이미지 영역을 점선으로 표시
			canvas.drawRect(bounds, this.dashedBlackPaint);
			canvas.drawRect(bounds, this.dashedWhitePaint);

			canvas.drawBitmap(pastedBitmap, this.tempMatrix, this.bitmapPaint);
			canvas.drawBitmap(this.moveIcon, this.hintRect.left, this.hintRect.top, this.bitmapPaint);

			// The rightmost slot changes with zoom: the scroll or toggle icon while zoomed, the
			// confirm icon otherwise.
			if (pageEditor.isZoomed()) {

				// scroll mode에 따른 icon 변경부분
				if (this.scrollMode) {
					canvas.drawBitmap(this.toggleIcon, this.scrollToggleRect.left, this.scrollToggleRect.top,
							this.bitmapPaint);
				} else {
					canvas.drawBitmap(this.scrollIcon, this.scrollToggleRect.left, this.scrollToggleRect.top,
							this.bitmapPaint);
				}
			} else {
				canvas.drawBitmap(this.confirmIcon, this.scrollToggleRect.left, this.scrollToggleRect.top,
						this.bitmapPaint);
			}

			// text의 글자 크기가 변경되기 때문에 textSize를 이용한 y값 변경
			int textY = Math.round(this.hintRect.height() / 4 + this.textPaint.getTextSize() * 0.30f);

			if (pageEditor.isZoomed()) {
				if (this.scrollMode) {

					// scroll mode 일 때 1 finger 글자 색 변경
					
					canvas.drawText("Page scroll : 1 finger", this.hintRect.left + 40 * this.scale, this.hintRect.top
							+ textY, this.highlightTextPaint);
				} else {

					canvas.drawText("Move : 1 finger", this.hintRect.left + 40 * this.scale, this.hintRect.top + textY,
							this.textPaint);
				}
			} else {

				canvas.drawText("Move : 1 finger", this.hintRect.left + 40 * this.scale, this.hintRect.top + textY, this.textPaint);
			}

			// scroll mode 와 상관없이 화면 표시
			canvas.drawText("Zoom and Rotate : 2 fingers", this.hintRect.left + 40 * this.scale, this.hintRect.top
					+ this.hintRect.height() * 0.5f + textY, this.textPaint);

		}

		/**
		 * Button hits use screen coordinates read before the event is converted; everything else,
		 * including the pinch helpers, reads page coordinates afterwards. The image's screen area
		 * is taken before and after the change and their union is redrawn, so the old position is
		 * erased too.
		 */
		@Override
		public void handleTouch(MotionEvent event) {

			// 버튼 판정에 사용하는 화면 좌표
			float xTouch = event.getX();
			float yTouch = event.getY();

			// action의 종류
			int actionCode = event.getAction();

			// event를 페이지 좌표로 변환
			event.transform(pageEditor.getPageMapMatrix());
			
			float xPageTouch = event.getX();
			float yPageTouch = event.getY();


				RectF prevArea = new RectF();
				int w = pastedBitmap.getWidth();
				int h = pastedBitmap.getHeight();
				RectF visibleArea = new RectF(0, 0, w, h);
				RectF pastedArea = new RectF(0, 0, w, h);

				// Page-space bounds before this event; flips and snap rotate pivot on its centre.
				this.transform.mapRect(pastedArea);

				// 변경 전 화면 영역
				this.tempMatrix.set(this.transform);
				this.tempMatrix.postConcat(pageEditor.getDragMatrix());
				this.tempMatrix.postConcat(pageEditor.getPageMapInvertMatrix());
				this.tempMatrix.mapRect(visibleArea);
				// Grows the box by 2 px on each side so the antialiased dashed border is included
				// in the redraw.
				visibleArea.inset(-2, -2);
				prevArea.set(visibleArea);

				switch (actionCode & MotionEvent.ACTION_MASK) {

				// 첫번째 손가락이 화면을 누를 때
				case MotionEvent.ACTION_DOWN: {

					// Every gesture starts from a snapshot of the current placement.
					this.startMatrix.set(this.transform);

					// 첫번째 손가락이 화면을 눌렀을 때 어떠한 button 공간인지 확인
					if ((this.dragMode = hitTestButton(xTouch, yTouch)) == 0) {
						this.firstTouch.set(xPageTouch, yPageTouch);
						this.dragMode = 0;
					}

					break;
				}

				// DOWN 이벤트 이후에 다른 터치가 눌린 경우 호출된다.
				case MotionEvent.ACTION_POINTER_DOWN: {
					// Entering a pinch sets dragMode to 2 even if the first finger was on a
					// button, and POINTER_UP then sets it to 0, so a two-finger gesture never
					// fires a button on release.
					this.startSpan = PhotoToolController.computeSpacing(event);
					this.startAngle = PhotoToolController.computeRotationAngle(event);
					this.startScale = 1.0f;
					this.startMatrix.set(this.transform);

					PhotoToolController.computeMidpoint(this.secondTouch, event);
					this.dragMode = 2;
					break;
				}

				// 두번째 손가락이 화면을 뗀 경우 호출된다.
				case MotionEvent.ACTION_POINTER_UP: {
					// Dropping back to 0 makes the next MOVE re-anchor on the remaining finger, so
					// the image does not jump to where the pinch left the old anchor.
					this.startMatrix.set(this.transform);
					this.dragMode = 0;
					break;
				}

				// 손가락을 드래그할 때 호출되는 것.
				case MotionEvent.ACTION_MOVE: {

					if (!this.locked) {
						// The first MOVE only records the anchor; movement starts from the second.
						if (this.dragMode == 0) {

							// 한 손가락 움직일 때
							this.firstTouch.set(xPageTouch, yPageTouch);
							this.dragMode = 1;

						} else if (this.dragMode == 1) {

							// In scroll mode one finger pans the page rather than the image,
							// re-anchoring each step because translateAndRedraw takes incremental
							// deltas.
							if (!this.scrollMode) {
								// 손가락 움직인 영역만큼 pastedBitmap 이동
								this.transform.set(this.startMatrix);
								this.transform.postTranslate(xPageTouch - this.firstTouch.x, yPageTouch - this.firstTouch.y);

								// page 범위 밖으로 나가지 않도록 보정
								this.clampToPage();
								
							} else {

								pageEditor.translateAndRedraw(xPageTouch - this.firstTouch.x, yPageTouch - this.firstTouch.y);
								this.firstTouch.set(xPageTouch, yPageTouch);
							}

						} else if (this.dragMode == 2) {

							// Scales by current span over start span about the start midpoint,
							// moves by the midpoint's shift, then rotates by the angle change
							// about the current midpoint. Example: spans 200 then 300 give 1.5,
							// and angles 10 then 40 degrees add 30 degrees.
							float newSpan = PhotoToolController.computeSpacing(event);
							
							// drag matrix의 이동량을 구해 확대/회전 중심에서 빼준다.
							float[] values = {0, 0};
							pageEditor.getDragMatrix().mapPoints(values);
							
							this.transform.set(this.startMatrix);
							
							this.startScale = newSpan / this.startSpan;
							this.transform.postScale(this.startScale, this.startScale, this.secondTouch.x - values[0], this.secondTouch.y - values[1]);

							PhotoToolController.computeMidpoint(this.midTouch, event);
							this.transform.postTranslate(this.midTouch.x - this.secondTouch.x, this.midTouch.y - this.secondTouch.y);

							float newAngle = PhotoToolController.computeRotationAngle(event);
							this.transform.postRotate(newAngle - this.startAngle, this.midTouch.x - values[0], this.midTouch.y - values[1]);

							// page 범위 밖으로 나가지 않도록 보정
							this.clampToPage();
						}
					}

					break;
				}

				// 손가락을 화면에서 떼면 특정 버튼에 대한 작업을 수행한다.
				case MotionEvent.ACTION_UP: {

					int btnId = this.hitTestButton(xTouch, yTouch);
					
					// The action runs only if the finger lifts over some button, and it is chosen
					// by the code stored at ACTION_DOWN, so pressing one button and lifting over
					// another still runs the first.
					if (btnId != 0) {
						switch (this.dragMode) {
						
						case 3: {
							
							// confirm 버튼 클릭하였을 경우 -> 확인 dialog 출력
							this.handler.sendEmptyMessage(1445);
							break;
						}

						case 4: { // snap rotate

							// Reads the current rotation from the matrix and turns by the
							// remainder to the nearest right angle. Android stores a turn of t as
							// MSCALE_X = s cos t and MSKEW_X = -s sin t, so angle is -t. Example
							// with no flip and t = 70: angle -70, base -90, remainder 20, so the
							// image ends at 90 degrees; t = 30 gives base 0 and ends at 0. A flip
							// reverses the sign of the remainder.
							this.transform.set(this.startMatrix);

							float[] values = new float[9];
							this.transform.getValues(values);

							float mScaleX = values[Matrix.MSCALE_X];
							float mScaleY = values[Matrix.MSCALE_Y];
							float angle = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X], mScaleX));

							float baseAngle = Math.round(angle / 90) * 90;

							if (mScaleX * mScaleY >= 0) {
								baseAngle = angle - baseAngle;
							} else {
								baseAngle = baseAngle - angle;
							}

							// 이미지 중심을 기준으로 회전
							this.transform.postRotate(baseAngle, pastedArea.centerX(), pastedArea.centerY());
							break;
						}

						// Mirrors left to right around the box centre, starting from the DOWN
						// snapshot, which still equals transform because MOVE ignores button
						// codes.
						case 5: {
							this.transform.set(this.startMatrix);
							this.transform.postScale(-1.f, 1.f, pastedArea.centerX(), pastedArea.centerY());

							break;
						}

						// Mirrors top to bottom around the box centre in the same way.
						case 6: {
							this.transform.set(this.startMatrix);
							this.transform.postScale(1.f, -1.f, pastedArea.centerX(), pastedArea.centerY());
							break;
						}

						// Only the button row is redrawn, since the image itself does not move.
						case 7: {

							// scroll상태 전환
							this.scrollMode = !this.scrollMode;

							RectF rect = new RectF(this.hintRect);
							rect.union(this.scrollToggleRect);
							pageEditor.redrawRect(rect);

							break;
						}

						}
					}

					// Every release ends the gesture, so the next DOWN begins from a clean
					// dragMode.
					this.dragMode = 0;

					break;
				}
				}

				// 변경 전후 영역을 합쳐서 화면을 갱신한다.
				visibleArea.set(0, 0, w, h);

				this.tempMatrix.set(this.transform);
				this.tempMatrix.postConcat(pageEditor.getDragMatrix());
				this.tempMatrix.postConcat(pageEditor.getPageMapInvertMatrix());
				this.tempMatrix.mapRect(visibleArea);
				visibleArea.inset(-2, -2);

				prevArea.union(visibleArea);
				pageEditor.redrawRect(prevArea);
		}

		/**
		 * Starts from identity, placing the image at the page origin, and shrinks it uniformly
		 * only when a side exceeds the page. Example: a 3000x2000 image on an 800x1280 portrait
		 * page gives factors 0.267 and 0.64; the smaller wins, so the image fills 800x533.
		 */
		@Override
		public void show() {
			// 이미지가 페이지보다 크면 페이지에 맞게 축소한다.
			this.transform.reset();
			
			int imageWidth = pastedBitmap.getWidth();
			int imageHeight = pastedBitmap.getHeight();
			int pageWidth;
			int pageHeight;

			if (!pageEditor.isLandscape()) {
				pageWidth = pageEditor.getPageDefaultWidth();
				pageHeight = pageEditor.getPageDefaultHeight();
			} else {
				pageWidth = pageEditor.getPageDefaultHeight();
				pageHeight = pageEditor.getPageDefaultWidth();
			}

			// 이미지가 page사이즈보다 클 경우 scaleFactor가 1보다 작다.
			float scaleFactorX = (imageWidth > pageWidth) ? (float) pageWidth / (float) imageWidth : 1.0f;
			float scaleFactorY = (imageHeight > pageHeight) ? (float) pageHeight / (float) imageHeight : 1.0f;

			if (scaleFactorX < 1.0f || scaleFactorY < 1.0f) {
				float scaleFactor = (scaleFactorX < scaleFactorY) ? scaleFactorX : scaleFactorY;
				this.transform.postScale(scaleFactor, scaleFactor);
			}

			pageEditor.redraw();

		}


		@Override
		public void reset() {
			this.scrollMode = false;
			this.layoutButtons();
		}
	}

	/**
	 * Chosen while TouchTransform.drawing is set. Two handles, handlePoints 0 and 2, mark opposite
	 * corners of a page rectangle that the user drags into place; tapping the button enters
	 * pageScrollMode, after which a pen tap at each corner is recorded from onPageEvent. The page
	 * rectangle and pen points then go to preferences and TouchTransform, and the activity is
	 * asked to reset the device.
	 */
	public class OriginFourPointState extends ToolState {

		private QuadHandleView handleView;

		/**
		 * Set once both pen corners are captured; onPageEvent then ignores further batches until
		 * show clears it.
		 */
		private boolean dragging;
		/**
		 * Set on a pen DOWN and cleared on the matching UP, so repeated DOWNs do not re-highlight
		 * and an UP without a DOWN is ignored.
		 */
		private boolean pendingTouch;

		/**
		 * One paint per handle, whose colour shows its stage: green idle, red while pressed by
		 * finger or pen, blue while waiting for the pen, black otherwise during capture.
		 */
		private Paint[] linePaints;
		/**
		 * Which corner the pen is expected at next: 0 for the first, 1 for the second.
		 */
		private int activeHandle;
		/**
		 * Page coordinates of the rectangle's corners, clockwise from top-left; only slots 0 to 3
		 * are used, and only 0 and 2 are dragged.
		 */
		private PointF handlePoints[];
		/**
		 * Screen positions of the same corners, rebuilt by mapHandlesToScreen.
		 */
		private PointF screenPoints[];
		/**
		 * Pen coordinates taken from the batches, filled out as a rectangle once the second corner
		 * arrives.
		 */
		private PointF originalPoints[];

		/**
		 * Screen-to-page mapping: the editor's page map, followed by the inverted drag matrix once
		 * the page has been panned; inverseMatrix holds its inverse.
		 */
		private Matrix mapMatrix;
		private Matrix inverseMatrix;
		private Matrix dragMatrix;
		
		private Paint strokePaint;
		private int handleRadius;
		private float scale;
		private boolean pageScrollMode;
		/**
		 * Subtracted from every drawn y; it is set to 0 here and in reset.
		 */
		private int pageOffset;
		private int pageWidth, pageHeight;

		public OriginFourPointState() {

			super();

			this.dragging = false;
			this.pendingTouch = false;
			
			this.linePaints = new Paint[2];
			this.activeHandle = 0;
			
			this.handlePoints = new PointF[9];
			this.screenPoints = new PointF[9];
			this.originalPoints = new PointF[9];
			this.scale = 1.f;
			this.pageScrollMode = false;
			this.pageOffset = 0;

			this.mapMatrix = new Matrix();
			this.inverseMatrix = new Matrix();
			this.dragMatrix = new Matrix();
			
			// With the drag matrix reset, the starting mapping is the plain page map.
			pageEditor.resetDragMatrix();
			
			this.pageWidth = pageEditor.getPageDefaultWidth();
			this.pageHeight = pageEditor.getPageDefaultHeight();
			// Scale follows the page width, not the screen; e.g. a 1600 wide page gives scale 2
			// and a handle radius of 160.
			this.scale = this.pageWidth / (float) 800;
			this.handleRadius = (int) (80 * this.scale);

			for (int i = 0; i < this.linePaints.length; ++i) {
				this.linePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.linePaints[i].setStrokeWidth(1.0f);
				this.linePaints[i].setStyle(Paint.Style.STROKE);
				this.linePaints[i].setColor(Color.GREEN);
			}

			this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.strokePaint.setStrokeWidth(1.0f);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setColor(Color.RED);

			SharedPreferences prefs = pageView.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
			
			// 저장된 영역을 불러오고, 없으면 페이지 크기의 15% ~ 85% 영역을 사용한다.
			float topLeftX = prefs.getFloat("FIRST_POINT_X", this.pageWidth * 0.15f);
			float topLeftY = prefs.getFloat("FIRST_POINT_Y", this.pageHeight * 0.15f);
			float bottomRightX = prefs.getFloat("SECOND_POINT_X", this.pageWidth * 0.85f);
			float bottomRightY = prefs.getFloat("SECOND_POINT_Y", this.pageHeight * 0.85f);
						
			// All nine slots get objects first so the originalPoints writes at activeHandle plus 2
			// find an existing point.
			for (int halfThird = 0; halfThird < 9; halfThird++) {
				this.handlePoints[halfThird] = new PointF();
				this.originalPoints[halfThird] = new PointF();
			}
			
			/* AxisAligned Bounding Box 4개의 꼭지점 */
			if (!pageEditor.isLandscape()) {
				this.handlePoints[0] = new PointF(topLeftX, topLeftY);
				this.handlePoints[1] = new PointF(bottomRightX, topLeftY);
				this.handlePoints[2] = new PointF(bottomRightX, bottomRightY);
				this.handlePoints[3] = new PointF(topLeftX, bottomRightY);
			} else {
				// In landscape the stored portrait rectangle is turned onto the rotated page with
				// x = pageHeight - y and y = x. Example, pageHeight 2400 and stored (240, 360) to
				// (1360, 2040): handle 0 becomes (360, 240) and handle 2 becomes (2040, 1360).
				this.handlePoints[0] = new PointF(this.pageHeight - bottomRightY, topLeftX);
				this.handlePoints[1] = new PointF(this.pageHeight - topLeftY, topLeftX);
				this.handlePoints[2] = new PointF(this.pageHeight - topLeftY, bottomRightX);
				this.handlePoints[3] = new PointF(this.pageHeight - bottomRightY, bottomRightX);
			}

			this.updateInverseMatrix();
			this.mapHandlesToScreen();
		}

		/**
		 * Only the four corners are mapped from page to screen through inverseMatrix; drawing then
		 * uses screen slots 0 and 2.
		 */
		private void mapHandlesToScreen() {

			float[] dst = { this.handlePoints[0].x, this.handlePoints[0].y, this.handlePoints[1].x,
					this.handlePoints[1].y, this.handlePoints[2].x, this.handlePoints[2].y, this.handlePoints[3].x,
					this.handlePoints[3].y };

			this.inverseMatrix.mapPoints(dst);

			for (int i = 0; i < 4; i++) {
				this.screenPoints[i] = new PointF(dst[i * 2], dst[i * 2 + 1]);
			}
		}

		/**
		 * Rebuilds the mapping from the editor's page map alone, dropping any pan offset added
		 * later.
		 */
		private void updateInverseMatrix() {
			this.mapMatrix.set(pageEditor.getPageMapMatrix());
			this.mapMatrix.invert(this.inverseMatrix);
		}

		/**
		 * The overlay fills the activity's content area above the page and takes all touches while
		 * shown.
		 */
		@Override
		public void show() {

			this.dragging = false;

			this.handleView = new QuadHandleView(pageView);
			pageView.addContentView(this.handleView, this.handleView.getLayoutParams());
			this.handleView.invalidate();
		}

		/**
		 * Hidden before removal so it disappears even if detaching does nothing.
		 */
		@Override
		public void hide() {
			this.handleView.setVisibility(View.GONE);
			detachView(this.handleView);
		}

		/**
		 * Like the constructor, drops any pan offset from the mapping and re-lays the button for
		 * the current screen.
		 */
		@Override
		public void reset() {
			this.updateInverseMatrix();
			this.mapHandlesToScreen();
			this.pageOffset = 0;
			this.handleView.layoutButton();
			this.handleView.invalidate();
		}

		/**
		 * Pen input counts only between the button tap that sets pageScrollMode and completion,
		 * which sets dragging.
		 */
		@Override
		public void onPageEvent(MotionSampleBatch batch) {

			if (this.dragging || !this.pageScrollMode) {
				return;
			}

			if (batch.getAction() == MotionEvent.ACTION_DOWN) {

				if (!this.pendingTouch) {
					this.pendingTouch = true;

					if (this.activeHandle == 0) {
						this.linePaints[0].setColor(Color.RED);
					} else {
						this.linePaints[1].setColor(Color.RED);
					}

					this.handleView.invalidate();
				}

			} else if (batch.getAction() == MotionEvent.ACTION_UP) {

				if (this.pendingTouch) {

					this.pendingTouch = false;

					// First corner: the pen point is stored and the highlight passes to handle 1.
					// When keepInBounds returns true, the mapping is rebuilt from the editor's
					// current drag matrix so the handles redraw at their new screen positions.
					if (this.activeHandle == 0) {

						this.originalPoints[this.activeHandle].x = batch.getSecondX();
						this.originalPoints[this.activeHandle].y = batch.getSecondY();

						// 첫 번째 지점 입력 완료, 두 번째 지점 강조
						this.linePaints[0].setColor(Color.BLACK);
						this.linePaints[0].setStrokeWidth(1.0f);
						this.linePaints[0].setAlpha(255);

						this.linePaints[1].setColor(Color.BLUE);
						this.linePaints[1].setStrokeWidth(3.0f);
						this.linePaints[1].setAlpha(150);

						this.activeHandle++;

						// ORIGIN 1 선택하고 ORIGIN 2 가 페이지 바깥에 있을 경우
						if (pageEditor.keepInBounds(this.handlePoints[2].x, this.handlePoints[2].y)) {

							// Matrix.invert can write into the matrix it reads, so dragMatrix
							// becomes the inverse of the editor's pan.
							this.dragMatrix.set(pageEditor.getDragMatrix());
							this.dragMatrix.invert(this.dragMatrix);

							this.mapMatrix.set(pageEditor.getPageMapMatrix());
							this.mapMatrix.postConcat(this.dragMatrix);
							this.mapMatrix.invert(this.inverseMatrix);

							// handlePoints 포인트들 drag 매트릭스 적용해서 변환
							this.mapHandlesToScreen();
						}

						this.handleView.invalidate();

					} else {

						// Second corner, with activeHandle at 1: slot 2 gets the pen point, and
						// slots 1 and 3 are completed as (x2, y0) and (x0, y2), so the four pen
						// points form an axis-aligned rectangle.
						this.originalPoints[this.activeHandle + 1].x = batch.getSecondX();
						this.originalPoints[this.activeHandle + 1].y = batch.getSecondY();

						this.originalPoints[this.activeHandle].x = batch.getSecondX();
						this.originalPoints[this.activeHandle].y = this.originalPoints[this.activeHandle - 1].y;
						this.originalPoints[this.activeHandle + 2].x = this.originalPoints[this.activeHandle - 1].x;
						this.originalPoints[this.activeHandle + 2].y = batch.getSecondY();

						this.linePaints[1].setColor(Color.BLACK);
						// Handles 1 and 3 are rebuilt from 0 and 2, since only those two were
						// dragged.
						this.handlePoints[1] = new PointF(this.handlePoints[2].x, this.handlePoints[0].y);
						this.handlePoints[3] = new PointF(this.handlePoints[0].x, this.handlePoints[2].y);
						
						this.handleView.invalidate();
						this.activeHandle = 0;
						this.dragging = true;

						float firstViewX;
						float firstViewY;

						float secondViewX;
						float secondViewY;

						float firstX;
						float firstY;

						float secondX;
						float secondY;

						/* 세로 모드 */
						if (!pageEditor.isLandscape()) {

							firstViewX = this.handlePoints[0].x;
							firstViewY = this.handlePoints[0].y;

							secondViewX = this.handlePoints[2].x;
							secondViewY = this.handlePoints[2].y;

							firstX = this.originalPoints[0].x;
							firstY = this.originalPoints[0].y;

							secondX = this.originalPoints[2].x;
							secondY = this.originalPoints[2].y;

						} else {

							// In landscape the handle corners go back to portrait page coordinates
							// with x = y and y = pageHeight - x, the reverse of the constructor.
							// Example, pageHeight 2400: handles (360, 240) and (2040, 1360) give
							// (240, 360) and (1360, 2040).
							firstViewX = this.handlePoints[0].y;
							firstViewY = this.pageHeight - this.handlePoints[2].x;

							secondViewX = this.handlePoints[2].y;
							secondViewY = this.pageHeight - this.handlePoints[0].x;

							// For this mode the pen rectangle is turned a quarter about its centre
							// by swapping its half-extents. Example: pen corners (100, 200) and
							// (500, 400) give centre (300, 300), rx 200 and ry 100, and new
							// corners (200, 100) and (400, 500).
							if (TouchTransform.viewController.getMode() == 4) {

								float mx = (this.originalPoints[0].x + this.originalPoints[2].x) / (float) 2;
								float my = (this.originalPoints[0].y + this.originalPoints[2].y) / (float) 2;

								float rx = Math.abs(this.originalPoints[0].x - this.originalPoints[2].x) / (float) 2;
								float ry = Math.abs(this.originalPoints[0].y - this.originalPoints[2].y) / (float) 2;

								float centerX;
								float centerY;

								float radiusX;
								float radiusY;

								if (this.originalPoints[2].x > this.originalPoints[0].x) {

									centerX = mx - ry;
									radiusX = mx + ry;

								} else {

									centerX = mx + ry;
									radiusX = mx - ry;
								}

								if (this.originalPoints[2].y > this.originalPoints[0].y) {

									centerY = my - rx;
									radiusY = my + rx;

								} else {

									centerY = my + rx;
									radiusY = my - rx;
								}

								firstX = centerX;
								firstY = centerY;
								secondX = radiusX;
								secondY = radiusY;

							} else {

								// Otherwise the pen corners are crossed: (x2, y0) and (x0, y2).
								firstX = this.originalPoints[2].x;
								firstY = this.originalPoints[0].y;
								secondX = this.originalPoints[0].x;
								secondY = this.originalPoints[2].y;
							}
						}

						/* 읽어온 Point들로 보정 */
						SharedPreferences.Editor editor = pageView
								.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE).edit();

						editor.putFloat("FIRST_POINT_X", firstViewX);
						editor.putFloat("FIRST_POINT_Y", firstViewY);

						editor.putFloat("SECOND_POINT_X", secondViewX);
						editor.putFloat("SECOND_POINT_Y", secondViewY);

						editor.putFloat("FIRST_PEN_X", firstX);
						editor.putFloat("FIRST_PEN_Y", firstY);

						editor.putFloat("SECOND_PEN_X", secondX);
						editor.putFloat("SECOND_PEN_Y", secondY);

						editor.commit();

						// The same corners go to TouchTransform together with the page size and
						// orientation, then onDeviceReset lets the activity react.
						TouchTransform.setStartPoints(firstViewX, firstViewY, secondViewX, secondViewY);
						TouchTransform.setEndPoints(firstX, firstY, secondX, secondY);
						TouchTransform.setPageSize(this.pageWidth, this.pageHeight, pageEditor.isLandscape());

						pageView.onDeviceReset();
					}
				}
			}
		}

		/**
		 * Full-screen transparent overlay for the four-point state. Its touch listener either
		 * drags a handle, presses the instruction button or pans the page, and it reads and writes
		 * the enclosing state's fields directly.
		 */
		protected class QuadHandleView extends View {

			/**
			 * dragging is set while a handle is held; selected is set while a press that began on
			 * the button is still down.
			 */
			private boolean dragging;
			private boolean selected;

			private float downX;
			private float downY;

			/**
			 * The handle being held, 0 or 1, or -1 when none.
			 */
			private int index;
			private float lastX;
			private float lastY;

			private Paint textPaint;
			private Paint fillPaint;
			private RectF buttonRect;

			public QuadHandleView(Context context) {

				super(context);

				this.dragging = false;
				this.selected = false;
				
				this.index = -1;

				this.textPaint = new Paint();
				this.fillPaint = new Paint();
				this.buttonRect = new RectF();
				
				setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.TRANSPARENT);

				this.layoutButton();

				// 텍스트 출력설정
				this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.textPaint.setColor(Color.WHITE);
				this.textPaint.setTextSize(25.f * scale);
				this.textPaint.setTextAlign(Paint.Align.CENTER);

				// 객체 채색설정
				this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.fillPaint.setColor(Color.argb(200, 100, 100, 100));
				this.fillPaint.setStyle(Paint.Style.FILL);

				this.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Three frames are used: originalX/Y are screen coordinates for the
						// button, xx/yy pass only through the page map and give pan deltas, and
						// viewX/Y pass through mapMatrix, which includes the pan, for handle
						// tests.
						float originalX = event.getX();
						float originalY = event.getY();

						float[] pageHit = { originalX, originalY };

						pageEditor.getPageMapMatrix().mapPoints(pageHit);
						float xx = pageHit[0];
						float yy = pageHit[1];

						event.transform(mapMatrix);

						float viewX = event.getX();
						float viewY = event.getY();

						int hitTest = findHandle(viewX, viewY);
						int eventAction = event.getAction();

						// A press on a handle starts a drag; a press elsewhere arms the button
						// only if it lands inside buttonRect and capture has not begun.
						if (eventAction == MotionEvent.ACTION_DOWN && hitTest >= 0) {

							dragging = true;
							index = hitTest;

						} else if (eventAction == MotionEvent.ACTION_DOWN && !pageScrollMode) {

							if (buttonRect.contains(originalX, originalY)) {
								selected = true;
							}
						}

						if (dragging && !pageScrollMode) {

							switch (eventAction) {

							case MotionEvent.ACTION_DOWN: {

								lastX = viewX;
								lastY = viewY;

								linePaints[index].setColor(Color.RED);
								linePaints[index].setStrokeWidth(3.0f);
								linePaints[index].setAlpha(150);

								// On press the handle jumps to one scaled radius above the finger
								// so the finger does not cover it. For the second handle the jump
								// is skipped when the finger's y less one radius lies within two
								// radii below the first handle.
								if (index == 1 && handlePoints[0].y + handleRadius * 2 > viewY - handleRadius) {
									break;
								}

								float[] values = new float[9];
								mapMatrix.getValues(values);
								float scaleY = values[Matrix.MSCALE_Y];
								handlePoints[index * 2].y = viewY - handleRadius * scaleY + pageOffset;
								mapHandlesToScreen();
								handleView.invalidate();

								break;
							}

							case MotionEvent.ACTION_UP: {

								dragging = false;
								linePaints[index].setColor(Color.GREEN);
								linePaints[index].setStrokeWidth(1.0f);
								linePaints[index].setAlpha(255);
								index = -1;
								handleView.invalidate();

								break;
							}

							case MotionEvent.ACTION_MOVE:

								// x and y are accepted separately, each only if it keeps the first
								// handle at least two radii left of and above the second. Example:
								// radius 160 and handle 2 at x 1360, so moving handle 0 to x 1250
								// is refused because 1250 + 320 exceeds 1360. lastX and lastY
								// advance only on acceptance, so the finger must come back past
								// the limit before the handle follows again.
								float moveTmpX = handlePoints[index * 2].x + (viewX - lastX);
								float moveTmpY = handlePoints[index * 2].y + (viewY - lastY);
								if ((index == 0) && (moveTmpX + handleRadius * 2) <= handlePoints[2].x
										|| (index == 1) && (handlePoints[0].x + handleRadius * 2) <= moveTmpX) {

									handlePoints[index * 2].x = moveTmpX;
									lastX = viewX;
								}

								if ((index == 0) && (moveTmpY + handleRadius * 2) <= handlePoints[2].y
										|| (index == 1) && (handlePoints[0].y + handleRadius * 2) <= moveTmpY) {

									handlePoints[index * 2].y = moveTmpY;
									lastY = viewY;
								}

								mapHandlesToScreen();
								handleView.invalidate();
								break;
							}

						} else if (selected) {

							if (buttonRect.contains(originalX, originalY)) {

								if (eventAction == MotionEvent.ACTION_UP) {

									pageScrollMode = true;
									selected = false;

									linePaints[0].setColor(Color.BLUE);
									linePaints[0].setStrokeWidth(3.0f);
									linePaints[0].setAlpha(150);

									linePaints[1].setColor(Color.BLACK);

									// ORIGIN 1 이 화면 밖에 있을 경우 화면 안에 있도록 변경
									if (pageEditor.keepInBounds(handlePoints[0].x, handlePoints[0].y)) {

										dragMatrix.set(pageEditor.getDragMatrix());
										dragMatrix.invert(dragMatrix);

										mapMatrix.set(pageEditor.getPageMapMatrix());
										mapMatrix.postConcat(dragMatrix);
										mapMatrix.invert(inverseMatrix);

										// handlePoints 포인트들 drag 매트릭스 적용해서 변환
										mapHandlesToScreen();
									}

									handleView.invalidate();
								}

							} else {
								selected = false;
								downX = xx;
								downY = yy;
							}

						} else if (!dragging && !pageScrollMode) {

							// Each MOVE pans by the change since the last event, then rebuilds
							// mapMatrix and its inverse from the editor's updated drag matrix, so
							// the handles stay fixed to the page.
							switch (eventAction) {

							case MotionEvent.ACTION_DOWN:
								downX = xx;
								downY = yy;
								break;

							case MotionEvent.ACTION_MOVE:
								pageEditor.translateAndRedraw(xx - downX, yy - downY);

								// pageEditor의 dragMatrix 갱신
								dragMatrix.set(pageEditor.getDragMatrix());
								dragMatrix.invert(dragMatrix);

								// mapMatrix 갱신
								mapMatrix.set(pageEditor.getPageMapMatrix());
								mapMatrix.postConcat(dragMatrix);
								mapMatrix.invert(inverseMatrix);

								// handlePoints 포인트들 drag 매트릭스 적용해서 변환
								mapHandlesToScreen();

								handleView.invalidate();
								downX = xx;
								downY = yy;
								break;
							}
						}

						// Every event is consumed, so no touch reaches the page below.
						return true;
					}
				});
			}

			/**
			 * Tests a square of one radius on each side around handle 0 and then handle 2,
			 * returning the handle number 0 or 1; where the squares overlap the first handle wins.
			 */
			private int findHandle(float x, float y) {
				for (int i = 0; i < 2; i++) {
					if ((Math.abs(x - handlePoints[i * 2].x) <= handleRadius)
							&& (Math.abs(y - handlePoints[i * 2].y) <= handleRadius)) {
						return i;
					}
				}
				return -1;
			}

			/**
			 * The held or pen-awaited handle gets a faint box (alpha 85), and other handles get a
			 * normal box only before capture. Ring radii use integer division, e.g. radius 160
			 * gives 20, 40 and 60, and the cross spans one radius.
			 */
			private void drawHandle(Canvas canvas, int i, Paint paint) {

				if (index == i || (pageScrollMode && activeHandle == i)) {

					// valid Alpha 0-255
					this.fillPaint.setAlpha(85);
					canvas.drawRoundRect(
							new RectF(screenPoints[i * 2].x - handleRadius / 2,
									screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
									screenPoints[i * 2].x + handleRadius / 2,
									screenPoints[i * 2].y + handleRadius / 2 - pageOffset), 10, 10, this.fillPaint);
					// fillPaint is shared with the button background, so its alpha is put back.
					this.fillPaint.setAlpha(200);

				} else if (!pageScrollMode) {

					canvas.drawRoundRect(
							new RectF(screenPoints[i * 2].x - handleRadius / 2,
									screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
									screenPoints[i * 2].x + handleRadius / 2,
									screenPoints[i * 2].y + handleRadius / 2 - pageOffset), 10, 10, this.fillPaint);
				}

				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius / 8, paint);
				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius * 2 / 8,
						paint);
				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius * 3 / 8,
						paint);

				canvas.drawLine(screenPoints[i * 2].x - handleRadius / 2, screenPoints[i * 2].y - pageOffset,
						screenPoints[i * 2].x + handleRadius / 2, screenPoints[i * 2].y - pageOffset, paint);
				canvas.drawLine(screenPoints[i * 2].x, screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
						screenPoints[i * 2].x, screenPoints[i * 2].y + handleRadius / 2 - pageOffset, paint);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				
				// The red outline appears only before capture; once capture starts, the button
				// text switches to the four-point prompt.
				super.onDraw(canvas);

				if (!pageScrollMode) {

					canvas.drawRect(screenPoints[0].x, screenPoints[0].y - pageOffset, screenPoints[2].x, screenPoints[2].y
							- pageOffset, strokePaint);
				}

				for (int i = 0; i < linePaints.length; i++) {
					this.drawHandle(canvas, i, linePaints[i]);
				}
				
				canvas.drawRoundRect(this.buttonRect, 20, 20, this.fillPaint);

				if (!pageScrollMode) {
					canvas.drawText(pageView.getString(ResourceIds.originSetupLine1), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 - (int) (10 * scale), this.textPaint);
					canvas.drawText(pageView.getString(ResourceIds.originSetupLine2), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 + (int) (25 * scale), this.textPaint);

				} else {
					canvas.drawText(pageView.getString(ResourceIds.originFourPointLine1), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 - (int) (10 * scale), this.textPaint);
					canvas.drawText(pageView.getString(ResourceIds.originFourPointLine2), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 + (int) (25 * scale), this.textPaint);
				}
			}

			/* 안내 버튼 영역 설정 */
			public void layoutButton() {

				// The button is 760*scale wide, centred, from y 10*scale to 100*scale. Example:
				// width 1080 and scale 1 give left 160 and right 920; widthPixels / 2 is integer
				// division.
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) pageView.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(metrics);

				float left = metrics.widthPixels / 2 - 380 * scale;
				this.buttonRect.set(left, 10 * scale, metrics.widthPixels - left, 100 * scale);
			}
		}
	}

	/**
	 * Chosen when PenDeviceBridge.ready is set and TouchTransform.drawing is not. Works like the
	 * four-point state, but takes its starting rectangle from PenDeviceBridge.getVisibleRect,
	 * saves to the page's PageLayout file when there is one, and passes the result to
	 * PenDeviceBridge.
	 */
	public class OriginRectState extends ToolState {

		private RectHandleView handleView;

		private boolean dragging;
		private boolean pendingTouch;

		private Paint[] linePaints;
		private int activeHandle;
		private PointF handlePoints[];
		private PointF screenPoints[];
		private PointF originalPoints[];

		private Matrix mapMatrix;
		private Matrix inverseMatrix;
		private Matrix dragMatrix;
		
		private Paint strokePaint;
		private int handleRadius;
		private float scale;
		private boolean pageScrollMode;
		private int pageOffset;
		private int pageWidth, pageHeight;

		public OriginRectState() {

			super();

			this.dragging = false;
			this.pendingTouch = false;
			
			this.linePaints = new Paint[2];
			this.activeHandle = 0;
			
			this.handlePoints = new PointF[9];
			this.screenPoints = new PointF[9];
			this.originalPoints = new PointF[9];
			this.scale = 1.f;
			this.pageScrollMode = false;
			this.pageOffset = 0;

			this.mapMatrix = new Matrix();
			this.inverseMatrix = new Matrix();
			this.dragMatrix = new Matrix();
			
			pageEditor.resetDragMatrix();
			
			this.pageWidth = pageEditor.getPageDefaultWidth();
			this.pageHeight = pageEditor.getPageDefaultHeight();
			this.scale = this.pageWidth / (float) 800;
			this.handleRadius = (int) (80 * this.scale);

			for (int i = 0; i < this.linePaints.length; ++i) {
				this.linePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.linePaints[i].setStrokeWidth(1.0f);
				this.linePaints[i].setStyle(Paint.Style.STROKE);
				this.linePaints[i].setColor(Color.GREEN);
			}

			this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.strokePaint.setStrokeWidth(1.0f);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setColor(Color.RED);

			// The start has three sources: without a visible rect the stored preferences are used,
			// a visible rect with an existing page file is used as given, and otherwise a 15%
			// margin is applied on every side.
			RectF surfaceRect = PenDeviceBridge.getVisibleRect();
			float firstViewX, firstViewY, secondViewX, secondViewY;
			
			float w = this.pageWidth;
			float h = this.pageHeight;
	
			// In landscape only the limits swap; unlike the four-point state, the corners are used
			// without rotation.
			if (pageEditor.isLandscape()) {
				w = this.pageHeight;
				h = this.pageWidth;
			}
			
			if (surfaceRect != null) {
				
				File file = pageView.getPageFile();
				
				if (file != null && file.exists()) {
					firstViewX = surfaceRect.left;
					firstViewY = surfaceRect.top;
					secondViewX = surfaceRect.right;
					secondViewY = surfaceRect.bottom;
					
					// Out-of-range edges are replaced: a negative left or top becomes a 15%
					// margin, and a right or bottom past the page mirrors the left or top margin.
					// Example, w = 1600: left -5 becomes 240, and right 1700 becomes 1360.
					if (firstViewX < 0)
						firstViewX = w * 0.15f;
					if (secondViewX > w)
						secondViewX = w - firstViewX;
					if (firstViewY < 0)
						firstViewY = h * 0.15f;
					if (secondViewY > h)
						secondViewY = h - firstViewY;
					
				} else {
					firstViewX = w * 0.15f;
					firstViewY = h * 0.15f;
					secondViewX = w - firstViewX;
					secondViewY = h - firstViewY;
				}
				
			} else {
				SharedPreferences prefs = pageView.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
				firstViewX = prefs.getFloat("FIRST_POINT_X", w * 0.15f);
				firstViewY = prefs.getFloat("FIRST_POINT_Y", h * 0.15f);
				secondViewX = prefs.getFloat("SECOND_POINT_X", w * 0.85f);
				secondViewY = prefs.getFloat("SECOND_POINT_Y", h * 0.85f);
			}
						
			for (int halfThird = 0; halfThird < 9; halfThird++) {
				this.handlePoints[halfThird] = new PointF();
				this.originalPoints[halfThird] = new PointF();
			}	
			
			/* AxisAligned Bounding Box 4개의 꼭지점 */
			this.handlePoints[0] = new PointF(firstViewX, firstViewY);
			this.handlePoints[1] = new PointF(secondViewX, firstViewY);
			this.handlePoints[2] = new PointF(secondViewX, secondViewY);
			this.handlePoints[3] = new PointF(firstViewX, secondViewY);

			this.updateInverseMatrix();
			this.mapHandlesToScreen();
		}

		private void mapHandlesToScreen() {

			float[] dst = { this.handlePoints[0].x, this.handlePoints[0].y, this.handlePoints[1].x,
					this.handlePoints[1].y, this.handlePoints[2].x, this.handlePoints[2].y, this.handlePoints[3].x,
					this.handlePoints[3].y };

			this.inverseMatrix.mapPoints(dst);

			for (int i = 0; i < 4; i++) {
				this.screenPoints[i] = new PointF(dst[i * 2], dst[i * 2 + 1]);
			}
		}

		private void updateInverseMatrix() {
			this.mapMatrix.set(pageEditor.getPageMapMatrix());
			this.mapMatrix.invert(this.inverseMatrix);
		}

		@Override
		public void show() {

			this.dragging = false;

			this.handleView = new RectHandleView(pageView);
			pageView.addContentView(this.handleView, this.handleView.getLayoutParams());
			this.handleView.invalidate();
		}

		@Override
		public void hide() {
			this.handleView.setVisibility(View.GONE);
			detachView(this.handleView);
		}

		@Override
		public void reset() {
			this.updateInverseMatrix();
			this.mapHandlesToScreen();
			this.pageOffset = 0;
			this.handleView.layoutButton();
			this.handleView.invalidate();
		}

		@Override
		public void onPageEvent(MotionSampleBatch batch) {

			if (this.dragging || !this.pageScrollMode) {
				return;
			}

			if (batch.getAction() == MotionEvent.ACTION_DOWN) {

				if (!this.pendingTouch) {
					this.pendingTouch = true;

					if (this.activeHandle == 0) {
						this.linePaints[0].setColor(Color.RED);
					} else {
						this.linePaints[1].setColor(Color.RED);
					}

					this.handleView.invalidate();
				}

			} else if (batch.getAction() == MotionEvent.ACTION_UP) {

				if (this.pendingTouch) {

					this.pendingTouch = false;

					if (this.activeHandle == 0) {

						this.originalPoints[this.activeHandle].x = batch.getSecondX();
						this.originalPoints[this.activeHandle].y = batch.getSecondY();

						// 첫 번째 지점 입력 완료, 두 번째 지점 강조
						this.linePaints[0].setColor(Color.BLACK);
						this.linePaints[0].setStrokeWidth(1.0f);
						this.linePaints[0].setAlpha(255);

						this.linePaints[1].setColor(Color.BLUE);
						this.linePaints[1].setStrokeWidth(3.0f);
						this.linePaints[1].setAlpha(150);

						this.activeHandle++;

						// ORIGIN 1 선택하고 ORIGIN 2 가 페이지 바깥에 있을 경우
						if (pageEditor.keepInBounds(this.handlePoints[2].x, this.handlePoints[2].y)) {

							this.dragMatrix.set(pageEditor.getDragMatrix());
							this.dragMatrix.invert(this.dragMatrix);

							this.mapMatrix.set(pageEditor.getPageMapMatrix());
							this.mapMatrix.postConcat(this.dragMatrix);
							this.mapMatrix.invert(this.inverseMatrix);

							// handlePoints 포인트들 drag 매트릭스 적용해서 변환
							this.mapHandlesToScreen();
						}

						this.handleView.invalidate();

					} else {

						this.originalPoints[this.activeHandle + 1].x = batch.getSecondX();
						this.originalPoints[this.activeHandle + 1].y = batch.getSecondY();

						this.originalPoints[this.activeHandle].x = batch.getSecondX();
						this.originalPoints[this.activeHandle].y = this.originalPoints[this.activeHandle - 1].y;
						this.originalPoints[this.activeHandle + 2].x = this.originalPoints[this.activeHandle - 1].x;
						this.originalPoints[this.activeHandle + 2].y = batch.getSecondY();

						this.linePaints[1].setColor(Color.BLACK);
						this.handlePoints[1] = new PointF(this.handlePoints[2].x, this.handlePoints[0].y);
						this.handlePoints[3] = new PointF(this.handlePoints[0].x, this.handlePoints[2].y);
						
						this.handleView.invalidate();
						this.activeHandle = 0;
						this.dragging = true;

						/* 읽어온 Point들로 보정 */
						float firstPenX = this.handlePoints[0].x;
						float firstPenY = this.handlePoints[0].y;

						float secondPenX = this.handlePoints[2].x;
						float secondPenY = this.handlePoints[2].y;

						// With a page file, the layout and page size are stored with that file
						// through PageLayoutStore; otherwise the same values go to the shared
						// preferences.
						File file = pageView.getPageFile();
						if (file != null) {
							PageLayout info = new PageLayout();
							info.setPageRect(firstPenX, firstPenY, secondPenX, secondPenY);
							info.setViewRect(this.originalPoints[0].x, this.originalPoints[0].y,
									this.originalPoints[2].x, this.originalPoints[2].y);
							info.setSize(this.pageWidth, this.pageHeight);
							
							PageLayoutStore.save(file, info);
							
						} else {
							SharedPreferences.Editor editor = pageView
									.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE).edit();
	
							editor.putFloat("FIRST_POINT_X", firstPenX);
							editor.putFloat("FIRST_POINT_Y", firstPenY);
	
							editor.putFloat("SECOND_POINT_X", secondPenX);
							editor.putFloat("SECOND_POINT_Y", secondPenY);
	
							editor.putFloat("FIRST_PEN_X", this.originalPoints[0].x);
							editor.putFloat("FIRST_PEN_Y", this.originalPoints[0].y);
	
							editor.putFloat("SECOND_PEN_X", this.originalPoints[2].x);
							editor.putFloat("SECOND_PEN_Y", this.originalPoints[2].y);
	
							editor.commit();
						}
						
						// The bridge gets both rectangles before the activity resets the device.
						PenDeviceBridge.setViewBounds(firstPenX, firstPenY, secondPenX, secondPenY);
						PenDeviceBridge.setPageBounds(this.originalPoints[0].x, this.originalPoints[0].y,
								this.originalPoints[2].x, this.originalPoints[2].y);
						pageView.onDeviceReset();
					}
				}
			}
		}

		/**
		 * Same overlay behaviour as the four-point state's view, working on this state's fields;
		 * only the prompt strings differ once capture starts.
		 */
		protected class RectHandleView extends View {

			private boolean dragging;
			private boolean selected;

			private float downX;
			private float downY;

			private int index;
			private float lastX;
			private float lastY;

			private Paint textPaint;
			private Paint fillPaint;
			private RectF buttonRect;

			public RectHandleView(Context context) {

				super(context);

				this.dragging = false;
				this.selected = false;
				
				this.index = -1;

				this.textPaint = new Paint();
				this.fillPaint = new Paint();
				this.buttonRect = new RectF();
				
				setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.TRANSPARENT);

				this.layoutButton();

				// 텍스트 출력설정
				this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.textPaint.setColor(Color.WHITE);
				this.textPaint.setTextSize(25.f * scale);
				this.textPaint.setTextAlign(Paint.Align.CENTER);

				// 객체 채색설정
				this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.fillPaint.setColor(Color.argb(200, 100, 100, 100));
				this.fillPaint.setStyle(Paint.Style.FILL);

				this.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						float originalX = event.getX();
						float originalY = event.getY();

						float[] pageHit = { originalX, originalY };

						pageEditor.getPageMapMatrix().mapPoints(pageHit);
						float xx = pageHit[0];
						float yy = pageHit[1];

						// As in the four-point overlay, viewX/Y come through mapMatrix, which
						// includes any pan, while xx/yy use only the page map for pan deltas.
						event.transform(mapMatrix);

						float viewX = event.getX();
						float viewY = event.getY();

						int hitTest = findHandle(viewX, viewY);
						int eventAction = event.getAction();

						if (eventAction == MotionEvent.ACTION_DOWN && hitTest >= 0) {

							dragging = true;
							index = hitTest;

						} else if (eventAction == MotionEvent.ACTION_DOWN && !pageScrollMode) {

							if (buttonRect.contains(originalX, originalY)) {
								selected = true;
							}
						}

						if (dragging && !pageScrollMode) {

							switch (eventAction) {

							case MotionEvent.ACTION_DOWN: {

								lastX = viewX;
								lastY = viewY;

								linePaints[index].setColor(Color.RED);
								linePaints[index].setStrokeWidth(3.0f);
								linePaints[index].setAlpha(150);

								// Same jump rule as the four-point overlay: the handle sits one
								// scaled radius above the finger, and the second handle's jump is
								// skipped near the first.
								if (index == 1 && handlePoints[0].y + handleRadius * 2 > viewY - handleRadius) {
									break;
								}

								float[] values = new float[9];
								mapMatrix.getValues(values);
								float scaleY = values[Matrix.MSCALE_Y];
								handlePoints[index * 2].y = viewY - handleRadius * scaleY + pageOffset;
								mapHandlesToScreen();
								handleView.invalidate();

								break;
							}

							case MotionEvent.ACTION_UP: {

								dragging = false;
								linePaints[index].setColor(Color.GREEN);
								linePaints[index].setStrokeWidth(1.0f);
								linePaints[index].setAlpha(255);
								index = -1;
								handleView.invalidate();

								break;
							}

							case MotionEvent.ACTION_MOVE:

								float moveTmpX = handlePoints[index * 2].x + (viewX - lastX);
								float moveTmpY = handlePoints[index * 2].y + (viewY - lastY);
								// Same per-axis minimum gap of two radii between the handles as
								// the four-point overlay.
								if ((index == 0) && (moveTmpX + handleRadius * 2) <= handlePoints[2].x
										|| (index == 1) && (handlePoints[0].x + handleRadius * 2) <= moveTmpX) {

									handlePoints[index * 2].x = moveTmpX;
									lastX = viewX;
								}

								if ((index == 0) && (moveTmpY + handleRadius * 2) <= handlePoints[2].y
										|| (index == 1) && (handlePoints[0].y + handleRadius * 2) <= moveTmpY) {

									handlePoints[index * 2].y = moveTmpY;
									lastY = viewY;
								}

								mapHandlesToScreen();
								handleView.invalidate();
								break;
							}

						} else if (selected) {

							if (buttonRect.contains(originalX, originalY)) {

								if (eventAction == MotionEvent.ACTION_UP) {

									pageScrollMode = true;
									selected = false;

									linePaints[0].setColor(Color.BLUE);
									linePaints[0].setStrokeWidth(3.0f);
									linePaints[0].setAlpha(150);

									linePaints[1].setColor(Color.BLACK);

									// ORIGIN 1 이 화면 밖에 있을 경우 화면 안에 있도록 변경
									if (pageEditor.keepInBounds(handlePoints[0].x, handlePoints[0].y)) {

										dragMatrix.set(pageEditor.getDragMatrix());
										dragMatrix.invert(dragMatrix);

										mapMatrix.set(pageEditor.getPageMapMatrix());
										mapMatrix.postConcat(dragMatrix);
										mapMatrix.invert(inverseMatrix);

										// handlePoints 포인트들 drag 매트릭스 적용해서 변환
										mapHandlesToScreen();
									}

									handleView.invalidate();
								}

							} else {
								selected = false;
								downX = xx;
								downY = yy;
							}

						} else if (!dragging && !pageScrollMode) {

							switch (eventAction) {

							case MotionEvent.ACTION_DOWN:
								downX = xx;
								downY = yy;
								break;

							case MotionEvent.ACTION_MOVE:
								// Pans by the change since the last event and rebuilds the mapping
								// so the handles stay on their page positions.
								pageEditor.translateAndRedraw(xx - downX, yy - downY);

								// pageEditor의 dragMatrix 갱신
								dragMatrix.set(pageEditor.getDragMatrix());
								dragMatrix.invert(dragMatrix);

								// mapMatrix 갱신
								mapMatrix.set(pageEditor.getPageMapMatrix());
								mapMatrix.postConcat(dragMatrix);
								mapMatrix.invert(inverseMatrix);

								// handlePoints 포인트들 drag 매트릭스 적용해서 변환
								mapHandlesToScreen();

								handleView.invalidate();
								downX = xx;
								downY = yy;
								break;
							}
						}

						return true;
					}
				});
			}

			/**
			 * Returns 0 or 1 for handles 0 and 2; the first match wins.
			 */
			private int findHandle(float x, float y) {
				for (int i = 0; i < 2; i++) {
					if ((Math.abs(x - handlePoints[i * 2].x) <= handleRadius)
							&& (Math.abs(y - handlePoints[i * 2].y) <= handleRadius)) {
						return i;
					}
				}
				return -1;
			}

			private void drawHandle(Canvas canvas, int i, Paint paint) {

				if (index == i || (pageScrollMode && activeHandle == i)) {

					// valid Alpha 0-255
					this.fillPaint.setAlpha(85);
					canvas.drawRoundRect(
							new RectF(screenPoints[i * 2].x - handleRadius / 2,
									screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
									screenPoints[i * 2].x + handleRadius / 2,
									screenPoints[i * 2].y + handleRadius / 2 - pageOffset), 10, 10, this.fillPaint);
					this.fillPaint.setAlpha(200);

				} else if (!pageScrollMode) {

					canvas.drawRoundRect(
							new RectF(screenPoints[i * 2].x - handleRadius / 2,
									screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
									screenPoints[i * 2].x + handleRadius / 2,
									screenPoints[i * 2].y + handleRadius / 2 - pageOffset), 10, 10, this.fillPaint);
				}

				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius / 8, paint);
				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius * 2 / 8,
						paint);
				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius * 3 / 8,
						paint);

				canvas.drawLine(screenPoints[i * 2].x - handleRadius / 2, screenPoints[i * 2].y - pageOffset,
						screenPoints[i * 2].x + handleRadius / 2, screenPoints[i * 2].y - pageOffset, paint);
				canvas.drawLine(screenPoints[i * 2].x, screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
						screenPoints[i * 2].x, screenPoints[i * 2].y + handleRadius / 2 - pageOffset, paint);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				
				super.onDraw(canvas);

				if (!pageScrollMode) {

					canvas.drawRect(screenPoints[0].x, screenPoints[0].y - pageOffset, screenPoints[2].x, screenPoints[2].y
							- pageOffset, strokePaint);
				}

				for (int i = 0; i < linePaints.length; i++) {
					this.drawHandle(canvas, i, linePaints[i]);
				}
				
				canvas.drawRoundRect(this.buttonRect, 20, 20, this.fillPaint);

				if (!pageScrollMode) {
					canvas.drawText(pageView.getString(ResourceIds.originSetupLine1), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 - (int) (10 * scale), this.textPaint);
					canvas.drawText(pageView.getString(ResourceIds.originSetupLine2), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 + (int) (25 * scale), this.textPaint);

				} else {
					canvas.drawText(pageView.getString(ResourceIds.originRectLine1), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 - (int) (10 * scale), this.textPaint);
					canvas.drawText(pageView.getString(ResourceIds.originRectLine2), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 + (int) (25 * scale), this.textPaint);
				}
			}

			/* 안내 버튼 영역 설정 */
			public void layoutButton() {

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) pageView.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(metrics);

				// Same 760*scale wide centred button as the other overlays.
				float left = metrics.widthPixels / 2 - 380 * scale;
				this.buttonRect.set(left, 10 * scale, metrics.widthPixels - left, 100 * scale);
			}
		}
	}

	/**
	 * Chosen when AppState.penConnected is set and neither TouchTransform.drawing nor
	 * PenDeviceBridge.ready is. Same flow and storage as the rect state, but the starting
	 * rectangle comes from AppState.getVisibleRect and the result goes to AppState.
	 */
	public class OriginPointState extends ToolState {

		private PointHandleView handleView;

		private boolean dragging;
		private boolean pendingTouch;

		private Paint[] linePaints;
		private int activeHandle;
		private PointF handlePoints[];
		private PointF screenPoints[];
		private PointF originalPoints[];

		private Matrix mapMatrix;
		private Matrix inverseMatrix;
		private Matrix dragMatrix;

		private Paint strokePaint;
		private int handleRadius;
		private float scale;
		private boolean pageScrollMode;
		private int pageOffset;
		private int pageWidth, pageHeight;

		public OriginPointState() {

			super();

			this.dragging = false;
			this.pendingTouch = false;
			
			this.linePaints = new Paint[2];
			this.activeHandle = 0;
			
			this.handlePoints = new PointF[9];
			this.screenPoints = new PointF[9];
			this.originalPoints = new PointF[9];
			this.scale = 1.f;
			this.pageScrollMode = false;
			this.pageOffset = 0;

			this.mapMatrix = new Matrix();
			this.inverseMatrix = new Matrix();
			this.dragMatrix = new Matrix();
			
			pageEditor.resetDragMatrix();
			
			this.pageWidth = pageEditor.getPageDefaultWidth();
			this.pageHeight = pageEditor.getPageDefaultHeight();
			this.scale = this.pageWidth / (float) 800;
			this.handleRadius = (int) (80 * this.scale);

			for (int i = 0; i < this.linePaints.length; ++i) {
				this.linePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.linePaints[i].setStrokeWidth(1.0f);
				this.linePaints[i].setStyle(Paint.Style.STROKE);
				this.linePaints[i].setColor(Color.GREEN);
			}

			this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.strokePaint.setStrokeWidth(1.0f);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setColor(Color.RED);
			
			// Same three start sources as the rect state: stored preferences without a visible
			// rect, the visible rect with an existing page file, and otherwise 15% margins.
			RectF surfaceRect = AppState.getVisibleRect();
			float firstViewX, firstViewY, secondViewX, secondViewY;
			
			float w = this.pageWidth;
			float h = this.pageHeight;
	
			if (pageEditor.isLandscape()) {
				w = this.pageHeight;
				h = this.pageWidth;
			}
			
			if (surfaceRect != null) {
				
				File file = pageView.getPageFile();
				
				if (file != null && file.exists()) {
					firstViewX = surfaceRect.left;
					firstViewY = surfaceRect.top;
					secondViewX = surfaceRect.right;
					secondViewY = surfaceRect.bottom;
					
					// Negative edges become a 15% margin and edges past the page mirror that
					// margin, as in the rect state.
					if (firstViewX < 0)
						firstViewX = w * 0.15f;
					if (secondViewX > w)
						secondViewX = w - firstViewX;
					if (firstViewY < 0)
						firstViewY = h * 0.15f;
					if (secondViewY > h)
						secondViewY = h - firstViewY;
					
				} else {
					firstViewX = w * 0.15f;
					firstViewY = h * 0.15f;
					secondViewX = w - firstViewX;
					secondViewY = h - firstViewY;
				}
				
			} else {
				SharedPreferences prefs = pageView.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
				firstViewX = prefs.getFloat("FIRST_POINT_X", w * 0.15f);
				firstViewY = prefs.getFloat("FIRST_POINT_Y", h * 0.15f);
				secondViewX = prefs.getFloat("SECOND_POINT_X", w * 0.85f);
				secondViewY = prefs.getFloat("SECOND_POINT_Y", h * 0.85f);
			}
						
			for (int halfThird = 0; halfThird < 9; halfThird++) {
				this.handlePoints[halfThird] = new PointF();
				this.originalPoints[halfThird] = new PointF();
			}
			
			/* AxisAligned 사각형 으로 4개 꼭지점 좌표 설정 */		
			this.handlePoints[0] = new PointF(firstViewX, firstViewY);
			this.handlePoints[1] = new PointF(secondViewX, firstViewY);
			this.handlePoints[2] = new PointF(secondViewX, secondViewY);
			this.handlePoints[3] = new PointF(firstViewX, secondViewY);

			this.updateInverseMatrix();
			this.mapHandlesToScreen();
		}

		private void mapHandlesToScreen() {

			float[] dst = { this.handlePoints[0].x, this.handlePoints[0].y, this.handlePoints[1].x,
					this.handlePoints[1].y, this.handlePoints[2].x, this.handlePoints[2].y, this.handlePoints[3].x,
					this.handlePoints[3].y };

			this.inverseMatrix.mapPoints(dst);

			for (int i = 0; i < 4; i++) {
				this.screenPoints[i] = new PointF(dst[i * 2], dst[i * 2 + 1]);
			}
		}

		private void updateInverseMatrix() {
			this.mapMatrix.set(pageEditor.getPageMapMatrix());
			this.mapMatrix.invert(this.inverseMatrix);
		}

		@Override
		public void show() {

			this.dragging = false;

			this.handleView = new PointHandleView(pageView);
			pageView.addContentView(this.handleView, this.handleView.getLayoutParams());
			this.handleView.invalidate();
		}

		@Override
		public void hide() {
			this.handleView.setVisibility(View.GONE);
			detachView(this.handleView);
		}

		@Override
		public void reset() {
			this.updateInverseMatrix();
			this.mapHandlesToScreen();
			this.pageOffset = 0;
			this.handleView.layoutButton();
			this.handleView.invalidate();
		}

		@Override
		public void onPageEvent(MotionSampleBatch batch) {

			if (this.dragging || !this.pageScrollMode) {
				return;
			}

			if (batch.getAction() == MotionEvent.ACTION_DOWN) {

				if (!this.pendingTouch) {
					this.pendingTouch = true;

					if (this.activeHandle == 0) {
						this.linePaints[0].setColor(Color.RED);
					} else {
						this.linePaints[1].setColor(Color.RED);
					}

					this.handleView.invalidate();
				}

			} else if (batch.getAction() == MotionEvent.ACTION_UP) {

				if (this.pendingTouch) {

					this.pendingTouch = false;

					if (this.activeHandle == 0) {

						this.originalPoints[this.activeHandle].x = batch.getSecondX();
						this.originalPoints[this.activeHandle].y = batch.getSecondY();

						// 사각형 모양 설정
						this.linePaints[0].setColor(Color.BLACK);
						this.linePaints[0].setStrokeWidth(1.0f);
						this.linePaints[0].setAlpha(255);

						this.linePaints[1].setColor(Color.BLUE);
						this.linePaints[1].setStrokeWidth(3.0f);
						this.linePaints[1].setAlpha(150);

						this.activeHandle++;

						// ORIGIN 1 선택하고 ORIGIN 2 가 페이지 바깥에 있을 경우
						if (pageEditor.keepInBounds(this.handlePoints[2].x, this.handlePoints[2].y)) {

							this.dragMatrix.set(pageEditor.getDragMatrix());
							this.dragMatrix.invert(this.dragMatrix);

							this.mapMatrix.set(pageEditor.getPageMapMatrix());
							this.mapMatrix.postConcat(this.dragMatrix);
							this.mapMatrix.invert(this.inverseMatrix);

							// handlePoints 포인트들 drag 매트릭스 적용해서 변환
							this.mapHandlesToScreen();
						}

						this.handleView.invalidate();

					} else {

						// 선택된 두 위치를 저장
						this.originalPoints[this.activeHandle + 1].x = batch.getSecondX();
						this.originalPoints[this.activeHandle + 1].y = batch.getSecondY();

						this.originalPoints[this.activeHandle].x = batch.getSecondX();
						this.originalPoints[this.activeHandle].y = this.originalPoints[this.activeHandle - 1].y;
						this.originalPoints[this.activeHandle + 2].x = this.originalPoints[this.activeHandle - 1].x;
						this.originalPoints[this.activeHandle + 2].y = batch.getSecondY();

						this.linePaints[1].setColor(Color.BLACK);
						this.handlePoints[1] = new PointF(this.handlePoints[2].x, this.handlePoints[0].y);
						this.handlePoints[3] = new PointF(this.handlePoints[0].x, this.handlePoints[2].y);

						this.handleView.invalidate();
						this.activeHandle = 0;
						this.dragging = true;
						
						float firstPenX = this.handlePoints[0].x;
						float firstPenY = this.handlePoints[0].y;

						float secondPenX = this.handlePoints[2].x;
						float secondPenY = this.handlePoints[2].y;

						// With a page file, the layout is stored alongside it; otherwise the
						// preference keys read by the constructor are updated.
						File file = pageView.getPageFile();
						if (file != null) {
							PageLayout info = new PageLayout();
							info.setPageRect(firstPenX, firstPenY, secondPenX, secondPenY);
							info.setViewRect(this.originalPoints[0].x, this.originalPoints[0].y,
									this.originalPoints[2].x, this.originalPoints[2].y);
							info.setSize(this.pageWidth, this.pageHeight);
							PageLayoutStore.save(file, info);
							
						} else {
							SharedPreferences.Editor editor = pageView
									.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE).edit();
	
							/* 읽어온 Point들로 보정 */
							editor.putFloat("FIRST_POINT_X", firstPenX);
							editor.putFloat("FIRST_POINT_Y", firstPenY);
	
							editor.putFloat("SECOND_POINT_X", secondPenX);
							editor.putFloat("SECOND_POINT_Y", secondPenY);
	
							editor.putFloat("FIRST_PEN_X", this.originalPoints[0].x);
							editor.putFloat("FIRST_PEN_Y", this.originalPoints[0].y);
	
							editor.putFloat("SECOND_PEN_X", this.originalPoints[2].x);
							editor.putFloat("SECOND_PEN_Y", this.originalPoints[2].y);
	
							editor.commit();
						}
						
						// AppState gets the page and pen rectangles before the activity resets the
						// device.
						AppState.setViewBounds(firstPenX, firstPenY, secondPenX, secondPenY);
						AppState.setPageBounds(this.originalPoints[0].x, this.originalPoints[0].y,
								this.originalPoints[2].x, this.originalPoints[2].y);
						pageView.onDeviceReset();
					}
				}
			}
		}

		/**
		 * Same overlay behaviour as the other handle views, bound to this state's fields and
		 * prompt strings.
		 */
		protected class PointHandleView extends View {

			private boolean dragging;
			private boolean selected;

			private float downX;
			private float downY;

			private int index;
			private float lastX;
			private float lastY;

			private Paint textPaint;
			private Paint fillPaint;
			private RectF buttonRect;

			public PointHandleView(Context context) {

				super(context);

				this.dragging = false;
				this.selected = false;
				
				this.index = -1;

				this.textPaint = new Paint();
				this.fillPaint = new Paint();
				this.buttonRect = new RectF();
				
				setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.TRANSPARENT);

				this.layoutButton();

				// 텍스트 출력설정
				this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.textPaint.setColor(Color.WHITE);
				this.textPaint.setTextSize(25.f * scale);
				this.textPaint.setTextAlign(Paint.Align.CENTER);

				// 객체 채색설정
				this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.fillPaint.setColor(Color.argb(200, 100, 100, 100));
				this.fillPaint.setStyle(Paint.Style.FILL);

				this.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						float originalX = event.getX();
						float originalY = event.getY();

						float[] pageHit = { originalX, originalY };

						pageEditor.getPageMapMatrix().mapPoints(pageHit);
						float xx = pageHit[0];
						float yy = pageHit[1];

						event.transform(mapMatrix);

						float viewX = event.getX();
						float viewY = event.getY();

						int hitTest = findHandle(viewX, viewY);
						int eventAction = event.getAction();

						if (eventAction == MotionEvent.ACTION_DOWN && hitTest >= 0) {

							dragging = true;
							index = hitTest;

						} else if (eventAction == MotionEvent.ACTION_DOWN && !pageScrollMode) {

							if (buttonRect.contains(originalX, originalY)) {
								selected = true;
							}
						}

						if (dragging && !pageScrollMode) {

							switch (eventAction) {

							case MotionEvent.ACTION_DOWN: {

								lastX = viewX;
								lastY = viewY;

								linePaints[index].setColor(Color.RED);
								linePaints[index].setStrokeWidth(3.0f);
								linePaints[index].setAlpha(150);

								if (index == 1 && handlePoints[0].y + handleRadius * 2 > viewY - handleRadius) {
									break;
								}

								// mapMatrix의 Y축 scale 값만 꺼내옴.
								float[] values = new float[9];
								mapMatrix.getValues(values);
								float scaleY = values[Matrix.MSCALE_Y];
								// The handle is placed one scaled radius above the finger, so the
								// finger does not hide it.
								handlePoints[index * 2].y = viewY - handleRadius * scaleY + pageOffset;
								mapHandlesToScreen();
								handleView.invalidate();

								break;
							}

							case MotionEvent.ACTION_UP: {

								dragging = false;
								linePaints[index].setColor(Color.GREEN);
								linePaints[index].setStrokeWidth(1.0f);
								linePaints[index].setAlpha(255);
								index = -1;
								handleView.invalidate();

								break;
							}

							case MotionEvent.ACTION_MOVE:

								float moveTmpX = handlePoints[index * 2].x + (viewX - lastX);
								float moveTmpY = handlePoints[index * 2].y + (viewY - lastY);
								// Each axis moves only while the two-radius gap between the
								// handles holds.
								if ((index == 0) && (moveTmpX + handleRadius * 2) <= handlePoints[2].x
										|| (index == 1) && (handlePoints[0].x + handleRadius * 2) <= moveTmpX) {

									handlePoints[index * 2].x = moveTmpX;
									lastX = viewX;
								}

								if ((index == 0) && (moveTmpY + handleRadius * 2) <= handlePoints[2].y
										|| (index == 1) && (handlePoints[0].y + handleRadius * 2) <= moveTmpY) {

									handlePoints[index * 2].y = moveTmpY;
									lastY = viewY;
								}

								mapHandlesToScreen();
								handleView.invalidate();
								break;
							}

						} else if (selected) {

							if (buttonRect.contains(originalX, originalY)) {

								if (eventAction == MotionEvent.ACTION_UP) {

									pageScrollMode = true;
									selected = false;

									linePaints[0].setColor(Color.BLUE);
									linePaints[0].setStrokeWidth(3.0f);
									linePaints[0].setAlpha(150);

									linePaints[1].setColor(Color.BLACK);

									// ORIGIN 1 이 화면 밖에 있을 경우 화면 안에 있도록 변경
									if (pageEditor.keepInBounds(handlePoints[0].x, handlePoints[0].y)) {

										dragMatrix.set(pageEditor.getDragMatrix());
										dragMatrix.invert(dragMatrix);

										mapMatrix.set(pageEditor.getPageMapMatrix());
										mapMatrix.postConcat(dragMatrix);
										mapMatrix.invert(inverseMatrix);

										// handlePoints 포인트들 drag 매트릭스 적용해서 변환
										mapHandlesToScreen();
									}

									handleView.invalidate();
								}

							} else {
								selected = false;
								downX = xx;
								downY = yy;
							}

						} else if (!dragging && !pageScrollMode) {

							switch (eventAction) {

							case MotionEvent.ACTION_DOWN:
								downX = xx;
								downY = yy;
								break;

							case MotionEvent.ACTION_MOVE:
								pageEditor.translateAndRedraw(xx - downX, yy - downY);

								// pageEditor의 dragMatrix 갱신
								dragMatrix.set(pageEditor.getDragMatrix());
								dragMatrix.invert(dragMatrix);

								// mapMatrix 갱신
								mapMatrix.set(pageEditor.getPageMapMatrix());
								mapMatrix.postConcat(dragMatrix);
								mapMatrix.invert(inverseMatrix);

								// handlePoints 포인트들 drag 매트릭스 적용해서 변환
								mapHandlesToScreen();

								handleView.invalidate();
								downX = xx;
								downY = yy;
								break;
							}
						}

						return true;
					}
				});
			}

			/**
			 * Returns 0 or 1 for handles 0 and 2; the first match wins.
			 */
			private int findHandle(float x, float y) {
				for (int i = 0; i < 2; i++) {
					if ((Math.abs(x - handlePoints[i * 2].x) <= handleRadius)
							&& (Math.abs(y - handlePoints[i * 2].y) <= handleRadius)) {
						return i;
					}
				}
				return -1;
			}

			private void drawHandle(Canvas canvas, int i, Paint paint) {

				if (index == i || (pageScrollMode && activeHandle == i)) {

					// valid Alpha 0-255
					this.fillPaint.setAlpha(85);
					canvas.drawRoundRect(
							new RectF(screenPoints[i * 2].x - handleRadius / 2,
									screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
									screenPoints[i * 2].x + handleRadius / 2,
									screenPoints[i * 2].y + handleRadius / 2 - pageOffset), 10, 10, this.fillPaint);
					this.fillPaint.setAlpha(200);

				} else if (!pageScrollMode) {

					canvas.drawRoundRect(
							new RectF(screenPoints[i * 2].x - handleRadius / 2,
									screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
									screenPoints[i * 2].x + handleRadius / 2,
									screenPoints[i * 2].y + handleRadius / 2 - pageOffset), 10, 10, this.fillPaint);
				}

				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius / 8, paint);
				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius * 2 / 8,
						paint);
				canvas.drawCircle(screenPoints[i * 2].x, screenPoints[i * 2].y - pageOffset, handleRadius * 3 / 8,
						paint);

				canvas.drawLine(screenPoints[i * 2].x - handleRadius / 2, screenPoints[i * 2].y - pageOffset,
						screenPoints[i * 2].x + handleRadius / 2, screenPoints[i * 2].y - pageOffset, paint);
				canvas.drawLine(screenPoints[i * 2].x, screenPoints[i * 2].y - handleRadius / 2 - pageOffset,
						screenPoints[i * 2].x, screenPoints[i * 2].y + handleRadius / 2 - pageOffset, paint);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				
				super.onDraw(canvas);

				if (!pageScrollMode) {

					canvas.drawRect(screenPoints[0].x, screenPoints[0].y - pageOffset, screenPoints[2].x, screenPoints[2].y
							- pageOffset, strokePaint);
				}

				for (int i = 0; i < linePaints.length; i++) {
					this.drawHandle(canvas, i, linePaints[i]);
				}

				canvas.drawRoundRect(this.buttonRect, 20, 20, this.fillPaint);

				if (!pageScrollMode) {
					canvas.drawText(pageView.getString(ResourceIds.originSetupLine1), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 - (int) (10 * scale), this.textPaint);
					canvas.drawText(pageView.getString(ResourceIds.originSetupLine2), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 + (int) (25 * scale), this.textPaint);

				} else {
					canvas.drawText(pageView.getString(ResourceIds.originPointLine1), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 - (int) (10 * scale), this.textPaint);
					canvas.drawText(pageView.getString(ResourceIds.originPointLine2), (this.buttonRect.left + this.buttonRect.right) / 2,
							(this.buttonRect.top + this.buttonRect.bottom) / 2 + (int) (25 * scale), this.textPaint);
				}
			}

			/* 안내 버튼 영역 설정 */
			public void layoutButton() {

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) pageView.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(metrics);

				// Same 760*scale wide centred button as the other overlays.
				float left = metrics.widthPixels / 2 - 380 * scale;
				this.buttonRect.set(left, 10 * scale, metrics.widthPixels - left, 100 * scale);
			}
		}
	}

	/**
	 * Four targets are placed at 15% and 85% of the screen size on a full-screen white view. Each
	 * pen DOWN highlights the current target in red, and each UP records the pen point and moves
	 * the crosshair to the next target. After the fourth, targets and pen points go to
	 * PointCalibrator. It needs no editor, so it is the origin state used without one.
	 */
	public class OriginCrosshairState extends ToolState {

		private CrosshairView crosshairView;

		private boolean dragging;
		private boolean pendingTouch;

		/**
		 * The target being captured, 0 to 3.
		 */
		private int activeIndex;
		/**
		 * Four target points as x, y pairs in screen pixels, clockwise from top-left.
		 */
		private float[] handlePoints;
		/**
		 * Pen coordinates recorded for each target, in the same pair layout.
		 */
		private float[] screenPoints;

		private Paint linePaint;
		private Paint textPaint;

		private float touchX;
		private float touchY;

		/**
		 * True while the pen is down on the current target; both draw paths pick red or blue from
		 * it.
		 */
		private boolean highlighted;

		private int screenWidth, screenHeight;

		public OriginCrosshairState() {

			super();

			this.dragging = false;
			this.pendingTouch = false;

			this.activeIndex = 0;
			this.handlePoints = new float[8];
			this.screenPoints = new float[8];

			this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.linePaint.setStrokeWidth(1.0f);
			this.linePaint.setStyle(Paint.Style.STROKE);

			this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.textPaint.setTextSize(20.f);
			this.textPaint.setColor(Color.BLACK);

			// 휴대폰의 사이즈 받아옴
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) pageView.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);

			this.screenWidth = metrics.widthPixels;
			this.screenHeight = metrics.heightPixels;

			// Example: a 1080x1920 screen gives targets (162, 288), (918, 288), (918, 1632) and
			// (162, 1632).
			float left = this.screenWidth * 0.15f;
			float top = this.screenHeight * 0.15f;
			float right = this.screenWidth * 0.85f;
			float bottom = this.screenHeight * 0.85f;

			this.handlePoints = new float[] { left, top, right, top, right, bottom, left, bottom };
		}

		/**
		 * 십자선의 위치와 강조 여부를 설정하고 화면을 갱신한다.
		 * 
		 * @param x
		 * @param y
		 * @param high
		 *            터치 여부에 따라 색을 지정
		 */
		private void moveTo(float x, float y, boolean high) {

			this.touchX = x;
			this.touchY = y;

			this.highlighted = high;
			this.crosshairView.invalidate();
		}

		/**
		 * Same crosshair as CrosshairView.onDraw, for when the host draws the state onto its
		 * canvas with drawState.
		 */
		@Override
		public void draw(Canvas canvas) {

			if (this.highlighted) {
				this.linePaint.setColor(Color.RED);
			} else {
				this.linePaint.setColor(Color.BLUE);
			}

			canvas.drawCircle(this.touchX, this.touchY, 10, this.linePaint);
			canvas.drawCircle(this.touchX, this.touchY, 20, this.linePaint);
			canvas.drawCircle(this.touchX, this.touchY, 30, this.linePaint);

			canvas.drawLine(this.touchX - 40, this.touchY, this.touchX + 40, this.touchY, this.linePaint);
			canvas.drawLine(this.touchX, this.touchY - 40, this.touchX, this.touchY + 40, this.linePaint);
		}

		@Override
		public void show() {

			this.dragging = false;

			this.crosshairView = new CrosshairView(pageView);
			pageView.addContentView(this.crosshairView, this.crosshairView.getLayoutParams());

			// Before any pen input the crosshair waits, not highlighted, at the first target.
			this.moveTo(this.handlePoints[0], this.handlePoints[1], false);
		}

		@Override
		public void hide() {
			this.crosshairView.setVisibility(View.GONE);
			detachView(this.crosshairView);
		}

		// 네 지점을 차례로 눌러 화면 좌표와 입력 좌표를 맞춘다.
		@Override
		public void onPageEvent(MotionSampleBatch batch) {

			// No completion flag is checked here: after the fourth target activeIndex is back at
			// 0, so the next pen tap starts a new round.
			int eventAction = batch.getAction();

			switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				// Repeated DOWNs before an UP are ignored.
				if (!pendingTouch) {
					pendingTouch = true;

					if (this.activeIndex == 0) {
						moveTo(this.handlePoints[0], this.handlePoints[1], true);
					} else if (activeIndex == 1) {
						moveTo(this.handlePoints[2], this.handlePoints[3], true);
					} else if (activeIndex == 2) {
						moveTo(this.handlePoints[4], this.handlePoints[5], true);
					} else if (activeIndex == 3) {
						moveTo(this.handlePoints[6], this.handlePoints[7], true);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				if (pendingTouch) {

					pendingTouch = false;

					// Stores the pen point for the current target, then the branches below move
					// the crosshair to the next target.
					screenPoints[this.activeIndex * 2] = batch.getSecondX();
					screenPoints[this.activeIndex * 2 + 1] = batch.getSecondY();

					if (this.activeIndex == 0) {
						moveTo(this.handlePoints[2], this.handlePoints[3], false);
					} else if (activeIndex == 1) {
						moveTo(this.handlePoints[4], this.handlePoints[5], false);
					} else if (activeIndex == 2) {
						moveTo(this.handlePoints[6], this.handlePoints[7], false);
					} else if (activeIndex == 3) {

						// screenPoints starts as zeros, so only a NaN from the batch stops here;
						// activeIndex stays at 3, and the next tap retries the last target.
						for (float screenPoint : screenPoints) {
							if (Float.isNaN(screenPoint))
								return;
						}
						
						// Targets and pen points go to PointCalibrator in the same corner order,
						// so each pen point pairs with the target shown when it was tapped.
						PointCalibrator.getInstance().setOriginPoints(
								new PointF(handlePoints[0], handlePoints[1]),
								new PointF(handlePoints[2], this.handlePoints[3]),
								new PointF(handlePoints[4], this.handlePoints[5]),
								new PointF(handlePoints[6], this.handlePoints[7]) );
						
						PointCalibrator.getInstance().saveCalibration(new PointF(screenPoints[0], screenPoints[1]),
								new PointF(screenPoints[2], screenPoints[3]), new PointF(screenPoints[4], screenPoints[5]),
								new PointF(screenPoints[6], screenPoints[7]));

						this.activeIndex = 0;
						this.dragging = true;

						pageView.onDeviceReset();
						return;
					}

					this.activeIndex++;
				}
				break;
			}
		}

		/**
		 * Opaque white, so the page is hidden while calibrating. The crosshair has rings of 10, 20
		 * and 30 px and arms reaching 40 px each way, not scaled to the screen.
		 */
		protected class CrosshairView extends View {

			public CrosshairView(Context context) {

				super(context);

				setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.WHITE);

			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				if (highlighted) {
					linePaint.setColor(Color.RED);
				} else {
					linePaint.setColor(Color.BLUE);
				}

				canvas.drawCircle(touchX, touchY, 10, linePaint);
				canvas.drawCircle(touchX, touchY, 20, linePaint);
				canvas.drawCircle(touchX, touchY, 30, linePaint);

				canvas.drawLine(touchX - 40, touchY, touchX + 40, touchY, linePaint);
				canvas.drawLine(touchX, touchY - 40, touchX, touchY + 40, linePaint);
			}
		}
	}
}
