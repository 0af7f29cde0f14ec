/*
 * Runs the home board screen of a note app. It builds the board and its buttons in code, fills the
 * segment registry from stored note files, and sends launch intents, downloads, picked documents
 * and pen strokes on to PageActivity, PlayerActivity or the note browser dialog. A pen connects
 * along one of three paths picked by pen type: a Bluetooth scan driven by a shared renderer with a
 * 60-second timeout, a scanner session, or a connector whose callback attaches a stream listener.
 * The flags canOpenNote and paused, shared across these paths, block note opening while another
 * flow is active, and pendingAction carries the chosen pen type across permission requests.
 * onCreate must build the layout before initSdk, because the board view and the launch-intent
 * handling both use views made there.
 */
package com.tormelor.edulecture;

import app.res.ActivityStack;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.res.ResourceIdsSingle;

import app.importer.HomeMenuListener;
import app.importer.HomeMenuView;
import app.importer.ImportDialog;
import app.importer.ReleaseInfo;

import app.bluetooth.BluetoothScanner;
import app.bluetooth.OptionsDialog;
import app.bluetooth.PenConnector;

import app.download.DownloadResult.ResultCode;

import app.velsazo.VelsaZoView;

import app.login.LoginSettingDialog;

import app.ui.BoardPanel;
import app.ui.ItemData;

import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NotePack;
import app.note.SegmentRegistry;

import app.dialog.DialogHelper;

import app.storage.AppStorage;
import app.storage.NoteManager;

import app.util.ScreenUtils;

import androidx.documentfile.provider.DocumentFile;

import app.image.DeviceStorage;

import app.pen.PenListener;
import app.pen.PenStatusListener;

import R.PenStore;

import render.PageRenderer;

import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tormelor.edulecture.view.OutlinedButton;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint({ "NewApi", "ShowToast" })
public class MainBoardActivity extends Activity {
    // Permission request codes. permissionRequestLocation serves pen types two and three through
    // requestPenConnection, and its grant ends in runPendingAction. permissionRequestBluetooth
    // serves the Bluetooth scan, and its grant ends in startPenScan. onRequestPermissionsResult
    // picks the continuation by these same values.
    private final int permissionRequestLocation = 9002;
    private final int permissionRequestBluetooth = 9005;
    // Activity request codes that onActivityResult tells apart. Both paths set canOpenNote back to
    // true, undoing the block set by pickDocument and playFromUri.
    private final int requestOpenDocument = 9003;
    private final int requestPlayer = 9004;

    // The extra key and the two reason values that homeKeyReceiver compares against
    // ACTION_CLOSE_SYSTEM_DIALOGS broadcasts.
    private final String reasonKey = "reason";
    private final String recentAppsReason = "recentapps";
    private final String homeKeyReason = "homekey";

    // Pen type codes stored under LAST_CONNECTED_PEN_TYPE. The connect button's switch matches the
    // literals 1, 2 and 3, so these values must stay in step with it. Type one is saved by
    // handlePenMessage on code 15, type two by the scanner's onSuccess and type three by the
    // connector's onConnected.
    private final int penTypeOne = 1;
    private final int penTypeTwo = 2;
    private final int penTypeThree = 3;
    // penTimeoutMessage is the what code that penTimeoutHandler acts on. penTimeoutMillis is 60000
    // ms, so a scan that gets no answer is ended after 60 seconds.
    private final int penTimeoutMessage = 164;
    private final long penTimeoutMillis = 60000;

    // downloadedFilePath is set by the download callback and read by showNoteDialog when it opens
    // an external file. The value -999 means "none" for both velsazoId and pendingAction.
    private String downloadedFilePath = null;
    private String downloadLink = null;
    private int velsazoId = -999;
    private String externalTask = "";
    // Holds the pen type waiting on a permission or Bluetooth check. runPendingAction and every
    // failure path reset it to -999, so a later grant cannot replay an old choice.
    private int pendingAction = -999;
    private String userId = "";

    // canOpenNote is false while the note browser, document picker or player is open. paused
    // mirrors onPause and onResume. penDown marks a stroke between onPendown and onPenup.
    // exitOnDestroy is set only when back leaves the screen, and it makes onDestroy end the
    // process.
    private boolean canOpenNote = true;
    private boolean paused = false;
    private boolean penDown = false;
    private boolean exitOnDestroy = false;

    // Assigned to this activity at the start of onCreate, before buildLayout. Every builder and
    // dialog here relies on that order.
    private Context context;
    private FrameLayout rootLayout;
    private FrameLayout contentLayout;
    private OutlinedButton settingsButton;
    private FrameLayout noticeDot;
    private OutlinedButton newFolderButton;
    private OutlinedButton newNoteButton;
    private OutlinedButton sendPlayButton;
    private OutlinedButton connectPenButton;
    private BoardPanel boardView;
    private HomeMenuView homeMenuView;
    private NoteDatabase dataManager;
    // At most one browser dialog is kept, because showNoteDialog dismisses the old one before
    // making a new one. The 7001 result in onActivityResult forwards to this field.
    private ImportDialog noteBrowserDialog;
    // Null whenever the flip book is not on screen. onBackPressed and onVelsaZoRequested use null
    // to decide whether to close the view or build it.
    private VelsaZoView velsaZoView;
    // Created by startPenScan. It is dismissed by the timeout, by handlePenMessage's result codes
    // and by onDestroy.
    private ProgressDialog progressDialog;
    // The last blocked-open toast is kept so the next one cancels it, which keeps repeated pen
    // taps from queuing a chain of toasts.
    private Toast toast = null;

    // Handler created with the activity and passed to the renderer through setHandler in
    // startPenScan and onResume. It unpacks what, arg1, arg2 and obj into handlePenMessage.
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handlePenMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    };

    // Fires after the delay armed by startPenScan, or at once when the user cancels the progress
    // dialog. It removes any other queued copy so cancel and delay cannot both alert. It then
    // stops and releases the renderer, clears the drawing flag and shows the scan-timeout alert,
    // so a manual cancel shows that same alert.
    private Handler penTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == penTimeoutMessage) {
                this.removeMessages(penTimeoutMessage);
                TouchTransform.viewController.stopRendering();
                TouchTransform.viewController.release();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                TouchTransform.drawing = false;
                DialogHelper.showAlertDialog(context, null, getString(ResourceIdsSecondary.penScanTimeoutMessage));
            }
        }
    };

    // Releases the renderer when the system closes dialogs for the home key or the recent-apps
    // list. Other reasons, a missing reason and a null renderer are all ignored. The receiver is
    // registered in onCreate and unregistered in onDestroy.
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TouchTransform.viewController != null) {
                if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(reasonKey);
                    if (reason != null) {
                        if (reason.equals(homeKeyReason)) {
                            TouchTransform.viewController.release();
                        } else if (reason.equals(recentAppsReason)) {
                            TouchTransform.viewController.release();
                        }
                    }
                }
            }
        }
    };

    // When the connector reports a connection, it sets op mode 1 on the pen manager and makes
    // penEventListener the stream listener under this activity's tag. It then resumes the stream
    // and records pen type three as the last one used. onResume re-attaches this callback after
    // another screen returns.
    private PenConnector.ConnectCallback penConnectionListener = new PenConnector.ConnectCallback() {
        @Override
        public void onConnected() {
            AppState.penManager.setOpMode((byte) 1, new PenStatusListener() {
                @Override
                public void onPenStatus(short status) {
                }
            });
            AppState.penManager.setStreamListener(penEventListener, "MainBoardActivity");
            AppState.penManager.resumeStream(null);
            saveLastPenType(penTypeThree);
        }

        @Override
        public void onDisconnected() {
        }
    };

    // Only the stroke callbacks do work. onPendown starts a stroke and resets pageAddress, each
    // onCoord overwrites it with the latest address, and onPenup resolves the last address to a
    // note and opens it.
    private PenListener penEventListener = new PenListener() {
        @Override
        public int getState() {
            AppState.penConnected = false;
            return 0;
        }

        @Override
        public int onPenFound(long timeMillis, short vendorId, short productId, String serial, String name, int mode) {
            return 0;
        }

        @Override
        public int onCoord(long timeMillis, long address, short x, short y, byte pressure, byte seq, boolean flag) {
            // Only the most recent address survives. For example, a stroke crossing addresses A
            // then B opens the note that holds B.
            pageAddress = address;
            return 0;
        }

        @Override
        public int onPendown(byte seq) {
            penDown = true;
            // -999 marks "no coordinate yet", so a stroke that brings no coordinates fails the
            // positive-address test in onPenup.
            pageAddress = -999;
            return 0;
        }

        @Override
        public int onPenup(byte seq) {
            if (penDown) {
                // The address must be positive and must differ from the one excluded constant. For
                // example, pen-down, no coordinates, then pen-up leaves -999, nothing opens, and
                // penDown is still cleared below.
                if (pageAddress > 0 && pageAddress != 1884628193382400L) {
                    // loadNoteFiles fills the registry from notes that have fixed bounds. A null
                    // or empty name means no known note covers this address, and nothing happens.
                    String noteId = SegmentRegistry.getInstance().getNameAt(pageAddress);
                    if (noteId != null && !noteId.isEmpty()) {
                        openNoteAtAddress(noteId, pageAddress);
                    }
                }
                penDown = false;
            }
            return 0;
        }

        @Override
        public int onNoCoord(short reason, byte seq) {
            return 0;
        }
    };

    // Read and written only by penEventListener's callbacks, which may run before any stroke has
    // set it.
    private long pageAddress;

    // Shared by the home menu and by the pen picker in showPenPicker, so a pen choice from either
    // place goes through the same busy checks.
    private HomeMenuListener homeMenuListener = new HomeMenuListener() {
        @Override
        public void onLoginRequested() {
            new LoginSettingDialog(context).show();
        }

        // Requires a network. The flip book view is created once and reused until closeVelsaZo
        // clears it.
        @Override
        public void onVelsaZoRequested() {
            if (checkNetworkConnected() == true) {
                if (velsaZoView == null) {
                    velsaZoView = new VelsaZoView(context, VelsaZoView.VelsaZoMode.FLIP_BOOK, userId);
                    velsaZoView.setOnVelsaZoActionListener(new VelsaZoView.VelsaZoActionListener() {
                        @Override
                        public void onClose() {
                            closeVelsaZo();
                        }

                        @Override
                        public void onOpenLink(String link, int velsazoId) {
                            // The flip book is closed before the download starts. velsazoId is
                            // stored first because downloadAndCreateNote reads the field.
                            closeVelsaZo();
                            MainBoardActivity.this.velsazoId = velsazoId;
                            downloadAndCreateNote(link);
                        }
                    });
                }

                // rootLayout is a FrameLayout, so this later child draws over the board and the
                // home menu until closeVelsaZo removes it.
                rootLayout.addView(velsaZoView);
            }
        }

        // Type two connects only when the renderer is not drawing and the connector pen is not
        // connected. Otherwise a busy alert is shown, and the disconnect branch releases the
        // device bridge.
        @Override
        public void onPenTypeTwo(boolean connect) {
            if (connect == true) {
                if (TouchTransform.drawing == false && AppState.penConnected == false) {
                    requestPenConnection(penTypeTwo);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(MainBoardActivity.this.getString(ResourceIdsSecondary.penTypeTwoBusyMessage));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            } else {
                PenDeviceBridge.release();
            }
        }

        // Type three connects only when the renderer is not drawing and the device bridge is not
        // ready. The disconnect branch asks the pen manager to disconnect.
        @Override
        public void onPenTypeThree(boolean connect) {
            if (connect == true) {
                if (TouchTransform.drawing == false && PenDeviceBridge.ready == false) {
                    requestPenConnection(penTypeThree);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(MainBoardActivity.this.getString(ResourceIdsSecondary.penTypeThreeBusyMessage));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            } else {
                AppState.penManager.disconnect();
            }
        }

        // The Bluetooth pen connects only when neither the bridge nor the connector pen is active.
        // Turning it off releases the renderer if one exists.
        @Override
        public void onBluetoothToggled(boolean connect) {
            if (connect == true) {
                if (PenDeviceBridge.ready == false && AppState.penConnected == false) {
                    connectBluetoothPen();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(MainBoardActivity.this.getString(ResourceIdsSecondary.bluetoothPenBusyMessage));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            } else if (TouchTransform.viewController != null) {
                TouchTransform.viewController.release();
            }
        }

        // Rereads the NEW_NOTICE flag using the same rule buildLayout applies at startup.
        // INVISIBLE keeps the badge's space in the layout.
        @Override
        public void onNoticeRefresh() {
            SharedPreferences prefs = getSharedPreferences("HOME_SETTING", MODE_PRIVATE);
            boolean hasNotice = prefs.getBoolean("NEW_NOTICE", false);
            if (hasNotice) {
                noticeDot.setVisibility(View.VISIBLE);
            } else {
                noticeDot.setVisibility(View.INVISIBLE);
            }
        }
    };

    // Returns true only when a Bluetooth adapter exists and is on. If it is off, the dialog offers
    // to turn it on but the method still returns false, so the caller stops. The user must press
    // connect again once Bluetooth is up, and any pendingAction set earlier stays as it is.
    private boolean checkBluetoothEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(ResourceIdsSecondary.bluetoothTitle).setMessage(ResourceIdsSecondary.bluetoothUnsupportedMessage).setPositiveButton("OK", null).show();
            return false;
        }

        if (adapter.isEnabled() == true) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(ResourceIdsSecondary.bluetoothTitle).setMessage(ResourceIdsSecondary.bluetoothEnablePrompt).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adapter.enable();
                }
            }).setNegativeButton("No", null).show();
        }
        return false;
    }

    // Checks Wi-Fi first and falls back to mobile data, which counts as connected but shows a
    // toast. For example, Wi-Fi off with mobile on shows the toast and returns true. Neither one
    // connected shows the no-network alert and returns false.
    private boolean checkNetworkConnected() {
        boolean connected = true;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                Toast.makeText(context, ResourceIdsSecondary.mobileNetworkNotice, Toast.LENGTH_SHORT).show();
            } else {
                connected = false;
            }
        }

        if (connected == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(ResourceIdsSecondary.alertTitle).setMessage(ResourceIdsSecondary.noNetworkMessage).setPositiveButton(ResourceIdsSecondary.networkDialogButton, null).show();
        }

        return connected;
    }

    // Each code either continues at once or asks for permissions, with the answer arriving in
    // onRequestPermissionsResult under the same code. On Android 12 and later both codes check
    // only BLUETOOTH_SCAN but request SCAN and CONNECT together. Below that, the Bluetooth code
    // needs nothing and the location code needs fine location.
    private void requestPermissionsFor(int requestCode) {
        switch (requestCode) {
            case permissionRequestBluetooth:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int bluetoothScan = checkSelfPermission("android.permission.BLUETOOTH_SCAN");
                    if (bluetoothScan != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
                        requestPermissions(permissions, permissionRequestBluetooth);
                    } else {
                        startPenScan();
                    }
                } else {
                    startPenScan();
                }
                break;

            case permissionRequestLocation:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int bluetoothScan = checkSelfPermission("android.permission.BLUETOOTH_SCAN");
                    if (bluetoothScan != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
                        requestPermissions(permissions, permissionRequestLocation);
                    } else {
                        runPendingAction();
                    }
                } else {
                    int locationState = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                    if (locationState != PackageManager.PERMISSION_GRANTED) {
                        // The rationale toast appears alongside the request and does not hold it
                        // back.
                        if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                            Toast.makeText(context, ResourceIdsSecondary.locationRationaleMessage, Toast.LENGTH_SHORT).show();
                        }
                        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
                        requestPermissions(permissions, permissionRequestLocation);
                    } else {
                        runPendingAction();
                    }
                }
                break;
        }
    }

    // Removal is posted to rootLayout's queue, so it runs after the current event has returned.
    // This matters because onClose and onOpenLink are called from inside this same view. The
    // posted task reads the field when it runs, and then clears it so onBackPressed and
    // onVelsaZoRequested see no flip book.
    private void closeVelsaZo() {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                rootLayout.removeView(velsaZoView);
                velsaZoView.destroy();
                velsaZoView = null;
            }
        });
    }

    // Type two starts a scanner session and type three starts the connector. Any other value,
    // including -999, does nothing. The reset always runs, so each pending choice runs at most
    // once.
    private void runPendingAction() {
        if (pendingAction == penTypeTwo) {
            startSession();
        } else if (pendingAction == penTypeThree) {
            startPenConnection();
        }

        pendingAction = -999;
    }

    // Shows a cancelable progress dialog, arms the 60-second timeout, and creates or restarts the
    // shared renderer. It then routes the renderer's messages to this activity's handler. On first
    // creation the display size and render settings are set before attach and start, and later
    // calls only restart the existing renderer.
    private void startPenScan() {
        progressDialog = ProgressDialog.show(context, null, context.getString(ResourceIdsSecondary.penScanProgressMessage));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel sends the timeout message with no delay, so cancelling ends up on the
                // same stop-and-release path as a real timeout.
                penTimeoutHandler.sendEmptyMessage(penTimeoutMessage);
            }
        });

        // The timer is armed before the renderer starts, so it covers the whole attempt.
        // handlePenMessage removes it on codes 15, 12 and 32.
        penTimeoutHandler.sendEmptyMessageDelayed(penTimeoutMessage, penTimeoutMillis);
        PageRenderer viewController = TouchTransform.viewController;
        if (viewController == null) {
            TouchTransform.viewController = new PageRenderer(getApplicationContext());
            TouchTransform.viewWidth = ScreenUtils.displayWidth;
            TouchTransform.viewHeight = ScreenUtils.displayHeight;
            TouchTransform.viewController.setQuality(2);
            TouchTransform.viewController.setAntiAlias(false);
            TouchTransform.viewController.setThreadCount(4);
            TouchTransform.viewController.setRenderMode(1);
            TouchTransform.viewController.attach(getApplicationContext());
            TouchTransform.viewController.start();
        } else {
            viewController.restart();
        }

        // Clears the page and error listeners and points the renderer at this handler. onResume
        // repeats the same three calls so routing comes back after another screen has used the
        // renderer.
        if (TouchTransform.viewController != null) {
            TouchTransform.viewController.setPageListener(null);
            TouchTransform.viewController.setErrorListener(null);
            TouchTransform.viewController.setHandler(handler);
        }
    }

    // getInstance(context) creates the scanner, and peekInstance then returns it so the listener
    // can be set. Success records pen type two, and failure is ignored.
    private void startSession() {
        BluetoothScanner.getInstance(context);
        BluetoothScanner.peekInstance().setListener(new BluetoothScanner.ScanListener() {
            @Override
            public void onSuccess() {
                saveLastPenType(penTypeTwo);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    // Creates the connector if needed and hands it penConnectionListener, whose onConnected
    // finishes the setup.
    private void startPenConnection() {
        PenConnector.getOrCreate(context);
        PenConnector.getInstance().setCallback(penConnectionListener);
    }

    // Reads the notices XML file, whose root must be Notices, and returns title, date and body
    // text of the first Notice element. A missing file, an XML error or no Notice element gives
    // null, because both exception types are swallowed.
    private ReleaseInfo parseLatestNotice() {
        ReleaseInfo release = null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(DeviceStorage.noticesFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Notices");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals("Notice")) {
                    parser.require(XmlPullParser.START_TAG, null, "Notice");
                    String title = parser.getAttributeValue(null, "title");
                    String date = parser.getAttributeValue(null, "date");
                    parser.next();
                    // Tabs are removed and the two-character sequence backslash-n becomes a real
                    // newline. For example, a tab, "Line1", backslash-n, "Line2", a newline and a
                    // space become "Line1", newline, "Line2", newline, space before trimming.
                    String link = parser.getText().replace("\t", "").replace("\\n", "\n");
                    // Each pass drops at most one leading newline and one trailing newline or
                    // space, and the loop repeats until none is left. In the example above, the
                    // trailing space goes first and the newline next, leaving "Line1", newline,
                    // "Line2". Leading spaces are kept.
                    while (link.startsWith("\n") || link.endsWith("\n") || link.endsWith(" ")) {
                        if (link.startsWith("\n")) {
                            link = link.substring(1);
                        }

                        if (link.endsWith("\n") || link.endsWith(" ")) {
                            link = link.substring(0, link.length() - 1);
                        }
                    }

                    release = new ReleaseInfo(title, date, link);
                    // The stream is closed before the early return, and the finally block closes
                    // it again quietly.
                    stream.close();
                    return release;
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            AppStorage.closeQuietly(stream);
        }
        return release;
    }

    // Returns -1 when no pen was ever saved, which the connect button treats as "show the picker".
    private int getLastPenType() {
        SharedPreferences prefs = context.getSharedPreferences("EXTERNAL_PEN", MODE_PRIVATE);
        return prefs.getInt("LAST_CONNECTED_PEN_TYPE", -1);
    }

    // Builds the board over the note database. A cell tap opens the page screen for that pack and
    // note index only when free space exceeds the cache limit, and it stops the pen queue thread
    // first. Otherwise a low-storage alert is shown.
    private void initBoardView() {
        boardView = new BoardPanel(context, dataManager, true);
        boardView.setOnBoardActionListener(new BoardPanel.BoardActionListener() {
            @Override
            public void onCellAction(int packIndex, int noteIndex) {
                if (DeviceStorage.getFreeSpace() > DeviceStorage.cacheLimit) {
                    if (AppState.penManager != null) {
                        AppState.penManager.stopQueueThread();
                    }
                    
                    Intent intent = new Intent(context, PageActivity.class);
                    intent.putExtra("CURRENTNOTEINDEX", noteIndex);
                    intent.putExtra("PAGEDEFINE", "RunPageActivity");
                    intent.putExtra("SELECTED_PACK_INDEX", packIndex);
                    // An empty note id and no START_PAGE extras let the page screen select by the
                    // two indices. openNoteAtAddress does the reverse, with -99 indices and a real
                    // id.
                    intent.putExtra("SELECTED_NOTE_ID", "");
                    intent.putExtra("USER_ID", userId);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alertTitle).setMessage(ResourceIdsSecondary.lowStorageMessage).setPositiveButton("OK", null).show();
                }
            }
        });

        contentLayout.addView(boardView);
        // Lays the board out for the current orientation, which needs boardView to exist. onCreate
        // calls this again after initSdk, so it runs twice at startup.
        onConfigurationChanged(getResources().getConfiguration());
    }

    // The root FrameLayout holds contentLayout, with the background and five buttons plus the
    // badge, and then the home menu. Children added later draw on top. The portrait positions set
    // here are repeated in onConfigurationChanged, so both places must change together.
    private void buildLayout() {
        rootLayout = new FrameLayout(context);
        MarginLayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootParams.setMargins(0, 0, 0, 0);
        rootLayout.setLayoutParams(rootParams);

        contentLayout = new FrameLayout(context);
        MarginLayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentParams.setMargins(0, 0, 0, 0);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setBackgroundResource(ResourceIdsPrimary.boardBackgroundPortrait);

        settingsButton = new OutlinedButton(context);
        settingsButton.setOutline(2.0f, Color.BLACK);
        // Button sizes use scaleWidthPx for both sides, so they track screen width. Margins use
        // scaleInt with true for every left margin and false for every top margin.
        LayoutParams settingsParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(86), ScreenUtils.scaleWidthPx(86));
        settingsParams.leftMargin = ScreenUtils.scaleInt(true, 0);
        settingsParams.topMargin = ScreenUtils.scaleInt(false, 45);
        settingsButton.setLayoutParams(settingsParams);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every top button except connect pen leaves board selection mode before acting.
                boardView.exitSelection();
                homeMenuView.showDrawer();
            }
        });

        // Without the pressed state, the first entry matches. Putting the negated state first
        // means the normal image shows unless the button is pressed.
        StateListDrawable settingsBg = new StateListDrawable();
        settingsBg.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.settingsButtonNormal));
        settingsBg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.settingsButtonPressed));
        settingsButton.setBackground(settingsBg);
        settingsButton.setText("Settings");
        settingsButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 3));
        settingsButton.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
        settingsButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        settingsButton.setTypeface(null, Typeface.BOLD);
        settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 15));
        settingsButton.setTextColor(Color.WHITE);

        noticeDot = new FrameLayout(this);
        FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(25), ScreenUtils.scaleWidthPx(25));
        noticeParams.leftMargin = ScreenUtils.scaleInt(true, 10);
        noticeParams.topMargin = ScreenUtils.scaleInt(false, 50);
        noticeDot.setBackgroundResource(ResourceIdsPrimary.noticeBadge);
        noticeDot.setLayoutParams(noticeParams);

        newFolderButton = new OutlinedButton(context);
        newFolderButton.setOutline(2.0f, Color.BLACK);
        LayoutParams levelFolderParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(100), ScreenUtils.scaleWidthPx(86));
        levelFolderParams.leftMargin = ScreenUtils.scaleInt(true, 200);
        levelFolderParams.topMargin = ScreenUtils.scaleInt(false, 45);
        newFolderButton.setLayoutParams(levelFolderParams);
        newFolderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boardView.exitSelection();
                // While a folder is open, no new folder is created. The confirm dialog only
                // informs, and its button does nothing.
                if (boardView.isFolderOpen()) {
                    DialogHelper.showConfirmDialog(context, context.getString(ResourceIdsSecondary.editModeTitle), context.getString(ResourceIdsSecondary.editModeMessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    MainBoardActivity.this.showNewFolderDialog(context);
                }
            }
        });

        StateListDrawable levelFolderBg = new StateListDrawable();
        levelFolderBg.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.newFolderNormal));
        levelFolderBg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.newFolderPressed));
        newFolderButton.setBackground(levelFolderBg);
        newFolderButton.setText("New Folder");
        newFolderButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 3));
        newFolderButton.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
        newFolderButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        newFolderButton.setTypeface(null, Typeface.BOLD);
        newFolderButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 15));
        newFolderButton.setTextColor(Color.WHITE);

        newNoteButton = new OutlinedButton(context);
        newNoteButton.setOutline(2.0f, Color.BLACK);
        LayoutParams newNoteParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(100), ScreenUtils.scaleWidthPx(86));
        newNoteParams.leftMargin = ScreenUtils.scaleInt(true, 340);
        newNoteParams.topMargin = ScreenUtils.scaleInt(false, 45);
        newNoteButton.setLayoutParams(newNoteParams);
        newNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boardView.exitSelection();
                showOpenModeDialog();
            }
        });

        StateListDrawable newNoteBg = new StateListDrawable();
        newNoteBg.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.newNoteNormal));
        newNoteBg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.newNotePressed));
        newNoteButton.setBackground(newNoteBg);
        newNoteButton.setText("New Note");
        newNoteButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 3));
        newNoteButton.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
        newNoteButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        newNoteButton.setTypeface(null, Typeface.BOLD);
        newNoteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 15));
        newNoteButton.setTextColor(Color.WHITE);

        sendPlayButton = new OutlinedButton(context);
        sendPlayButton.setOutline(2.0f, Color.BLACK);
        LayoutParams sendPlayButtonParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(100), ScreenUtils.scaleWidthPx(86));
        sendPlayButtonParams.leftMargin = ScreenUtils.scaleInt(true, 480);
        sendPlayButtonParams.topMargin = ScreenUtils.scaleInt(false, 45);
        sendPlayButton.setLayoutParams(sendPlayButtonParams);
        sendPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boardView.exitSelection();
                pickDocument();
            }
        });

        StateListDrawable sendPlayBg = new StateListDrawable();
        sendPlayBg.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.sendPlayNormal));
        sendPlayBg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.sendPlayPressed));
        sendPlayButton.setBackground(sendPlayBg);
        sendPlayButton.setText("Send & Play");
        sendPlayButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 3));
        sendPlayButton.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
        sendPlayButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sendPlayButton.setTypeface(null, Typeface.BOLD);
        sendPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 15));
        sendPlayButton.setTextColor(Color.WHITE);

        connectPenButton = new OutlinedButton(context);
        connectPenButton.setOutline(2.0f, Color.BLACK);
        LayoutParams connectPenParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(100), ScreenUtils.scaleWidthPx(86));
        // The connect button is placed from the right edge using displayWidth at build time.
        // onConfigurationChanged recomputes it after the metrics refresh.
        connectPenParams.leftMargin = ScreenUtils.displayWidth - ScreenUtils.scaleInt(true, 105);
        connectPenParams.topMargin = ScreenUtils.scaleInt(false, 45);
        connectPenButton.setLayoutParams(connectPenParams);
        connectPenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connects only when no pen path is active. The saved type is replayed, so for
                // example a stored 3 calls requestPenConnection(penTypeThree). No saved type (-1)
                // opens the picker for a first connection.
                if (TouchTransform.drawing == false && PenDeviceBridge.ready == false && AppState.penConnected == false) {
                    int penType = getLastPenType();
                    if (penType > 0) {
                        switch (penType) {
                            case 1:
                                connectBluetoothPen();
                                break;

                            case 2:
                                requestPenConnection(penTypeTwo);
                                break;

                            case 3:
                                requestPenConnection(penTypeThree);
                                break;
                        }
                    } else {
                        showPenPicker(true);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.penBusyTitle).setMessage(ResourceIdsSecondary.penBusyMessage).setPositiveButton("OK", null).show();
                }
            }
        });

        StateListDrawable connectPenBg = new StateListDrawable();
        connectPenBg.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.connectPenNormal));
        connectPenBg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(ResourceIdsPrimary.connectPenPressed));
        connectPenButton.setBackground(connectPenBg);
        connectPenButton.setText("Connect Pen");
        connectPenButton.setPadding(0, 0, 0, ScreenUtils.scaleInt(false, 3));
        connectPenButton.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
        connectPenButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        connectPenButton.setTypeface(null, Typeface.BOLD);
        connectPenButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleInt(true, 15));
        connectPenButton.setTextColor(Color.WHITE);

        // The add order sets the z-order, with the badge above the settings button it overlaps.
        rootLayout.addView(contentLayout);
        contentLayout.addView(settingsButton);
        contentLayout.addView(noticeDot);
        contentLayout.addView(newFolderButton);
        contentLayout.addView(newNoteButton);
        contentLayout.addView(sendPlayButton);
        contentLayout.addView(connectPenButton);

        // Sets the badge's starting visibility from the NEW_NOTICE flag, with the same rule as
        // onNoticeRefresh.
        SharedPreferences prefs = getSharedPreferences("HOME_SETTING", MODE_PRIVATE);
        boolean hasNotice = prefs.getBoolean("NEW_NOTICE", false);
        if (hasNotice) {
            noticeDot.setVisibility(View.VISIBLE);
        } else {
            noticeDot.setVisibility(View.INVISIBLE);
        }

        // The home menu is added after contentLayout so its drawer covers the board.
        // setContentView comes last, once the tree is complete.
        initHomeMenu();
        setContentView(rootLayout);
    }

    private void initHomeMenu() {
        homeMenuView = new HomeMenuView(context);
        homeMenuView.setOnHomeMenuActionListener(homeMenuListener);
        rootLayout.addView(homeMenuView);
    }

    // Clears the registry and rebuilds it from the notes folder. Each file name is parsed as a
    // note, and only notes with fixed bounds register their id and address range. A file that
    // fails JSON parsing is skipped, and a missing folder (null list) leaves the registry empty.
    private void loadNoteFiles() {
        SegmentRegistry.getInstance().clear();
        File[] files = AppStorage.getNotesRoot().listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    NoteDocument document = new NoteDocument(file.getName());
                    if (document.isFixedBounds()) {
                        SegmentRegistry.getInstance().addSegment(document.getNoteIdString(), document.hasAddressRange(), document.getStartAddress(), document.getStopAddress());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Replaces any open browser dialog. Cancel, from either listener, and a finished registration
    // both allow note opening again and clear externalTask. onOpenNote loads the note into the
    // board and gives the result back so the dialog can finish. For an external file,
    // downloadedFilePath must already be set.
    private void showNoteDialog(boolean isExternalFile, boolean isLecFile) {
        if (noteBrowserDialog != null) {
            noteBrowserDialog.dismiss();
            noteBrowserDialog = null;
        }

        noteBrowserDialog = new ImportDialog(context, dataManager, isLecFile);
        noteBrowserDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                canOpenNote = true;
                externalTask = "";
            }
        });

        noteBrowserDialog.setListener(new ImportDialog.ImportListener() {
            @Override
            public void onCancel() {
                canOpenNote = true;
                externalTask = "";
            }

            @Override
            public void onOpenNote(String noteId) {
                // The load result goes straight back to the dialog, which decides what to show
                // from it.
                ResultCode result = boardView.loadFile(noteId);
                noteBrowserDialog.onImportFinished(result);
            }

            @Override
            public void onRegister(ItemData.ItemType type, String name, int index) {
                boardView.addEntry(type, name, index);
                canOpenNote = true;
                externalTask = "";
            }
        });

        if (isExternalFile == false) {
            noteBrowserDialog.show();
        } else {
            noteBrowserDialog.showForPath(downloadedFilePath);
        }
    }

    // Same gates as openNoteAtAddress, but it sends a page number instead of an address and does
    // not stop the pen queue thread. handleLaunchIntent passes an empty id for a missing note,
    // which lands in the note-not-found alert, so the -999 page is never sent.
    private void openNoteWithPage(String noteId, int pageNumber) {
        if (canOpenNote == true && paused == false && boardView.isSelecting() == false) {
            if (noteId != null && noteId.isEmpty() == false) {
                if (DeviceStorage.getFreeSpace() > DeviceStorage.cacheLimit) {   
                    Intent intent = new Intent(context, PageActivity.class);
                    intent.putExtra("CURRENTNOTEINDEX", -99);
                    intent.putExtra("PAGEDEFINE", "RunPageActivity");
                    intent.putExtra("SELECTED_PACK_INDEX", -99);
                    intent.putExtra("SELECTED_NOTE_ID", noteId);
                    intent.putExtra("START_PAGE_NUM", pageNumber);
                    intent.putExtra("USER_ID", userId);
                    startActivity(intent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                            builder.setTitle(ResourceIdsSecondary.alertTitle).setMessage(ResourceIdsSecondary.lowStorageMessage).setPositiveButton("OK", null).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                        builder.setTitle(ResourceIdsSecondary.noteNotFoundTitle).setMessage(ResourceIdsSecondary.noteNotFoundMessage).setPositiveButton("OK", null).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(context, ResourceIdsSecondary.noteOpenBlockedMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    // The picker reuses homeMenuListener, so its choices run the same busy checks as the home
    // menu. The listener is attached after show.
    private void showPenPicker(boolean firstConnection) {
        boardView.exitSelection();
        OptionsDialog optionsDialog = new OptionsDialog(context, firstConnection);
        optionsDialog.show();
        optionsDialog.setListener(homeMenuListener);
    }

    // Launches the page screen only when notes may open, the activity is not paused and the board
    // is not in edit or selection mode. The note id must be non-empty and free space must exceed the cache limit. Both
    // indices are set to -99 and the note is named by id and address instead. Dialogs and toasts
    // go through runOnUiThread, so this can be called from the pen listener without first
    // switching threads.
    private void openNoteAtAddress(String noteId, long startAddress) {
        if (canOpenNote == true && paused == false && boardView.isSelecting() == false) {
            if (noteId != null && noteId.isEmpty() == false) {
                if (DeviceStorage.getFreeSpace() > DeviceStorage.cacheLimit) {
                    // Stops the pen queue thread before the page screen starts, as the board cell
                    // path does. This is skipped when no pen manager exists.
                    if (AppState.penManager != null) {
                        AppState.penManager.stopQueueThread();
                    }

                    Intent intent = new Intent(context, PageActivity.class);
                    intent.putExtra("CURRENTNOTEINDEX", -99);
                    intent.putExtra("PAGEDEFINE", "RunPageActivity");
                    intent.putExtra("SELECTED_PACK_INDEX", -99);
                    intent.putExtra("SELECTED_NOTE_ID", noteId);
                    // Carries the stroke's last address, as a long, in place of a page number.
                    intent.putExtra("START_PAGE_ADDRESS", startAddress);
                    intent.putExtra("USER_ID", userId);
                    startActivity(intent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                            builder.setTitle(ResourceIdsSecondary.alertTitle).setMessage(ResourceIdsSecondary.lowStorageMessage).setPositiveButton("OK", null).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                        builder.setTitle(ResourceIdsSecondary.noteNotFoundTitle).setMessage(ResourceIdsSecondary.noteNotFoundMessage).setPositiveButton("OK", null).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(context, ResourceIdsSecondary.noteOpenBlockedMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    // Type three needs SDK 19 or later and the other types need 21 or later. Failing either check
    // clears pendingAction and shows an alert. Otherwise the type is stored, and only with
    // Bluetooth on does the flow go on. For example, type two on SDK 30 with permissions already
    // granted leads to runPendingAction, then startSession.
    private void requestPenConnection(int penType) {
        if (penType == penTypeThree) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt < 19) {
                pendingAction = -999;
                String message = context.getString(ResourceIdsSecondary.penTypeThreeUnsupportedMessage);
                DialogHelper.showAlertDialog(context, null, message);
                return;
            }
        } else {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt < 21) {
                pendingAction = -999;
                String message = context.getString(ResourceIdsSecondary.penTypeTwoUnsupportedMessage);
                DialogHelper.showAlertDialog(context, null, message);
                return;
            }
        }

        pendingAction = penType;
        if (checkBluetoothEnabled() == true) {
            requestPermissionsFor(permissionRequestLocation);
        }
    }

    private void connectBluetoothPen() {
        // The Bluetooth path continues to startPenScan rather than runPendingAction, so no type is
        // left pending.
        pendingAction = -999;
        if (checkBluetoothEnabled() == true) {
            requestPermissionsFor(permissionRequestBluetooth);
        }
    }

    // Reads the launch extras, with missing strings coming back null and the id defaulting to
    // -999. It then runs the external task. A download imports the link, a note-open task opens
    // the given note and page, and anything else, or no task, may show the notice dialog. A
    // note-open task with a null or empty note id does nothing at all, not even the notice.
    private void handleLaunchIntent() {
        Intent intent = getIntent();
        externalTask = intent.getStringExtra("EXT_TASK");
        downloadLink = intent.getStringExtra("FILE_DOWNLOAD_LINK");
        velsazoId = intent.getIntExtra("FILE_VELSAZO_ID", -999);
        userId = intent.getStringExtra("USER_ID");
        SharedPreferences prefs = getSharedPreferences("HOME_SETTING", MODE_PRIVATE);
        // TOUCH_HELPER gets a default from the screen size only when no value is stored, so a
        // later user choice is never overwritten.
        if (!prefs.contains("TOUCH_HELPER")) {
            boolean isSmallScreen = isSmallScreen();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("TOUCH_HELPER", isSmallScreen);
            editor.commit();
        }

        if (externalTask != null) {
            if (externalTask.equals("DOWNLOAD_AND_CREATE_NOTE") == true) {
                downloadAndCreateNote(downloadLink);
            } else if (externalTask.equals("OPEN_FROM_FUNNY_LANG") == true) {
                String noteId = intent.getStringExtra("NOTE_ID");
                int pageNumber = intent.getIntExtra("PAGE_NO", 0);
                if (noteId != null && noteId.isEmpty() == false) {
                    if (AppStorage.hasNote(noteId)) {
                        openNoteWithPage(noteId, pageNumber);
                    } else {
                        // Opening with an empty id takes the note-not-found alert path in
                        // openNoteWithPage.
                        openNoteWithPage("", -999);
                    }
                }
            } else {
                showNoticeIfNeeded();
            }
        } else {
            showNoticeIfNeeded();
        }
    }

    private void saveLastPenType(int penType) {
        SharedPreferences.Editor editor = context.getSharedPreferences("EXTERNAL_PEN", MODE_PRIVATE).edit();
        editor.putInt("LAST_CONNECTED_PEN_TYPE", penType);
        // commit writes synchronously, so the saved type is in place before the next button press
        // reads it.
        editor.commit();
    }

    // Builds a custom folder dialog with every size scaled from screen width. The dialog is shown
    // first and its field and buttons are added afterwards, into a layout that is already
    // attached.
    private void showNewFolderDialog(Context context) {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(527), ScreenUtils.scaleWidthPx(278));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundResource(ResourceIdsPrimary.folderDialogBackground);
        frameLayout.setLayoutParams(frameParams);

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(1);
        dialog.setCancelable(true);
        dialog.setContentView(frameLayout, frameParams);
        dialog.show();

        final EditText editText = new EditText(context);
        frameParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(420), ScreenUtils.scaleWidthPx(42), Gravity.CENTER_HORIZONTAL);
        frameParams.leftMargin = 0;
        frameParams.topMargin = ScreenUtils.scaleWidthPx(108);
        editText.setBackground(context.getResources().getDrawable(ResourceIdsPrimary.folderNameFieldBackground));
        editText.setLayoutParams(frameParams);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(20));
        editText.setTextColor(Color.rgb(51, 51, 51));
        editText.setSingleLine();
        editText.setHint(getString(ResourceIdsSecondary.folderNameHint));
        editText.setPadding(ScreenUtils.scaleWidthPx(10), 0, ScreenUtils.scaleWidthPx(10), 0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.requestFocus();
        frameLayout.addView(editText);

        Button button1 = new Button(context);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.folderOkNormal));
        stateList.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.folderOkPressed));
        button1.setBackground(stateList);
        frameParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41), Gravity.TOP | Gravity.LEFT);
        frameParams.leftMargin = ScreenUtils.scaleWidthPx(126);
        frameParams.topMargin = ScreenUtils.scaleWidthPx(188);
        button1.setLayoutParams(frameParams);
        button1.setPadding(0, 0, 0, 0);
        frameLayout.addView(button1);
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gives "noname", since a string has zero bytes only when it is
                // empty. A name of only spaces is kept as typed.
                String packName = editText.getText().toString().getBytes().length != 0 ? editText.getText().toString() : "noname";
                NotePack pack = new NotePack(4, null);
                ResultCode result = ResultCode.OK;
                pack.setPackName(packName);

                // The pack file is saved first. On IOException the pack is cleared and the result
                // becomes NOT_ENOUGH_SPACE, which skips the database step.
                try {
                    pack.save();
                } catch (IOException e) {
                    pack.clearAll();
                    result = ResultCode.NOT_ENOUGH_SPACE;
                }

                if (result == ResultCode.OK) {
                    int index = -1;
                    // The pack is then added to the database and the database is saved. On failure
                    // the new entry is discarded by index and the pack is cleared again.
                    try {
                        index = dataManager.addPack(pack);
                        dataManager.save();
                    } catch (IOException e) {
                        dataManager.discardItem(index);
                        result = ResultCode.NOT_ENOUGH_SPACE;
                        pack.clearAll();
                    }
                }

                // The board gains the folder only after both saves succeed, as a FOLDER entry at
                // position 0. Every failure shows the not-enough-space alert.
                if (result == ResultCode.OK) {
                    boardView.addEntry(ItemData.ItemType.FOLDER, packName, 0);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(ResourceIdsSecondary.alertTitle).setMessage(ResourceIdsSecondary.notEnoughSpaceMessage).setPositiveButton("OK", null).show();
                }

                // The dialog closes whatever the outcome.
                dialog.dismiss();
            }
        });

        Button button2 = new Button(context);
        StateListDrawable stateList1 = new StateListDrawable();
        stateList1.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.folderCancelNormal));
        stateList1.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(ResourceIdsPrimary.folderCancelPressed));
        button2.setBackground(stateList1);
        frameParams = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(106), ScreenUtils.scaleWidthPx(41), Gravity.TOP | Gravity.LEFT);
        frameParams.leftMargin = ScreenUtils.scaleWidthPx(292);
        frameParams.topMargin = ScreenUtils.scaleWidthPx(188);
        button2.setLayoutParams(frameParams);
        button2.setPadding(0, 0, 0, 0);
        frameLayout.addView(button2);
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // Darkens the screen behind the dialog to 60 percent dim.
        attributes.dimAmount = 0.6f;
        dialog.getWindow().setAttributes(attributes);
    }

    // NEW_NOTICE_ALERT_SHOW works as a state: 0 shows the notice and moves to 1, 1 shows it only
    // while the notice date is within the last seven days, and 2 never shows it. For example, with
    // state 1 and a notice dated ten days ago, today minus seven days is after that date, so the
    // state becomes 2 and no dialog appears. No notice file returns early with the state
    // unchanged.
    private void showNoticeIfNeeded() {
        SharedPreferences preferences = getSharedPreferences("HOME_SETTING", MODE_PRIVATE);
        int noticeShow = preferences.getInt("NEW_NOTICE_ALERT_SHOW", 0);
        if (noticeShow == 2) {
            return;
        }

        ReleaseInfo release = parseLatestNotice();
        if (release == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (noticeShow != 1) {
            editor.putInt("NEW_NOTICE_ALERT_SHOW", 1);
            editor.commit();
        } else {
            Date todayDate = null;
            Calendar calendar = Calendar.getInstance();
            todayDate = new Date();
            calendar.setTime(todayDate);
            calendar.add(Calendar.DATE, -7);
            if (calendar.getTime().before(release.parseDate())) {
            } else {
                editor.putInt("NEW_NOTICE_ALERT_SHOW", 2);
                editor.commit();
                return;
            }
        }

        // A frame holds a vertical column, with the title and a scrolling body, and the hide
        // checkbox at the bottom. The column's bottom margin of 100 scaled pixels leaves room so
        // the checkbox does not cover the text.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(frameParams);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        MarginLayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, ScreenUtils.scaleWidthPx(100));
        linearLayout.setLayoutParams(params);
        frameLayout.addView(linearLayout);

        TextView textView = new TextView(context);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenUtils.scaleWidthPx(20), ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(20), ScreenUtils.scaleWidthPx(20));
        textView.setLayoutParams(params);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(35));
        textView.setTextColor(Color.BLACK);
        textView.setText("");
        linearLayout.addView(textView);

        ScrollView scrollView = new ScrollView(context);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenUtils.scaleWidthPx(60), ScreenUtils.scaleWidthPx(0), ScreenUtils.scaleWidthPx(20), ScreenUtils.scaleWidthPx(0));
        scrollView.setLayoutParams(params);

        final TextView contentText = new TextView(context);
        contentText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentText.setPadding(0, 0, 0, 0);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(28));
        contentText.setTextColor(Color.rgb(100, 100, 100));
        contentText.setText("");
        contentText.setGravity(Gravity.CENTER_VERTICAL);
        scrollView.addView(contentText);
        linearLayout.addView(scrollView);

        FrameLayout checkLayout = new FrameLayout(context);
        checkLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        final ToggleButton checkButton = new ToggleButton(context);
        checkButton.setBackgroundColor(Color.TRANSPARENT);
        checkButton.setText(context.getString(ResourceIdsSecondary.hideNoticeLabel));
        checkButton.setTextOn(context.getString(ResourceIdsSecondary.hideNoticeLabel));
        checkButton.setTextOff(context.getString(ResourceIdsSecondary.hideNoticeLabel));
        checkButton.setPaintFlags(checkButton.getPaintFlags() | 0x20);
        checkButton.setTextColor(Color.BLACK);
        checkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(30));
        params = new FrameLayout.LayoutParams(ScreenUtils.scaleWidthPx(377), ScreenUtils.scaleWidthPx(50));
        params.setMargins(ScreenUtils.scaleWidthPx(20), ScreenUtils.scaleWidthPx(30), ScreenUtils.scaleWidthPx(20), ScreenUtils.scaleWidthPx(30));
        checkButton.setLayoutParams(params);

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.checkboxUnchecked));
        stateList.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(ResourceIdsPrimary.checkboxChecked));
        // setCompoundDrawables draws using the bounds set here, so the state drawable is scaled
        // from its own size before it is attached.
        stateList.setBounds(0, 0, ScreenUtils.scaleWidthPx(stateList.getIntrinsicWidth()), ScreenUtils.scaleWidthPx(stateList.getIntrinsicHeight()));
        checkButton.setCompoundDrawablePadding(ScreenUtils.scaleWidthPx(10));
        checkButton.setCompoundDrawables(stateList, null, null, null);
        checkButton.setPadding(ScreenUtils.scaleWidthPx(0), 0, 0, 0);
        checkButton.setGravity(Gravity.CENTER_VERTICAL);
        checkLayout.addView(checkButton);
        frameLayout.addView(checkLayout);

        // The date is appended after the title and two spaces, in a smaller grey span.
        SpannableString dateSpan = new SpannableString(release.getDateText());
        int dateLength = dateSpan.length();
        dateSpan.setSpan(new AbsoluteSizeSpan(ScreenUtils.scaleWidthPx(28)), 0, dateLength, 33);
        dateSpan.setSpan(new ForegroundColorSpan(Color.rgb(150, 150, 150)), 0, dateLength, 33);
        textView.setText(release.getTitle() + "  ");
        textView.append(dateSpan);

        // The body is split on newlines and rebuilt line by line. In a line that contains the
        // marker, the first occurrence is painted red and bold. The span covers four characters,
        // the marker's full length.
        String releaseText = release.getLink();
        String[] lines = releaseText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.contains("[\uc911\uc694]") == true) {
                String highlight = "[\uc911\uc694]";
                int start = line.indexOf(highlight);
                int end = start + 4;
                SpannableString span = new SpannableString(line);
                span.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), start, end, 33);
                span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, 33);
                contentText.append(span);
            } else {
                contentText.append(line);
            }

            // A newline goes back between lines but not after the last one. For example, lines "a"
            // and "b" give "a", newline, "b".
            if (lines.length - 1 > i) {
                contentText.append("\n");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(ResourceIdsSecondary.noticeDialogTitle).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK with the checkbox ticked sets state 2. Closing the dialog any other way
                // leaves state 1, so the notice can appear again on a later launch while it is
                // within seven days.
                if (checkButton.isChecked() == true) {
                    editor.putInt("NEW_NOTICE_ALERT_SHOW", 2);
                    editor.commit();
                }
            }
        }).setView(frameLayout).show();
    }

    // Offers two modes in a plain list. Position 0 passes false as isLecFile and position 1 passes
    // true. Note opening is blocked before the browser opens, and the browser's cancel or register
    // resets it.
    private void showOpenModeDialog() {
        String nModeStr = getString(ResourceIdsSecondary.noteModeLabel);
        String ntbModeStr = getString(ResourceIdsSecondary.ntbModeLabel);
        final String[] menuItems = new String[]{nModeStr, ntbModeStr};
        final Dialog dialog = new Dialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        dialog.setCancelable(true);

        ListView listView = new ListView(context);
        listView.setPadding(20, 0, 20, 0);
        MarginLayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        listView.setCacheColorHint(0);
        listView.setLayoutParams(params);

        String title = getString(ResourceIdsSecondary.openModeTitle);
        dialog.addContentView(listView, params);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, ResourceIdsSingle.simpleListItem, menuItems);
        adapter.notifyDataSetChanged();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long idx) {
                dialog.dismiss();
                boolean isNtbMode = position != 0;
                canOpenNote = false;
                showNoteDialog(false, isNtbMode);
            }
        });

        dialog.show();
        // The title is set after show, on the dialog that is already visible.
        dialog.setTitle(title);
    }

    // Downloads and imports using the current velsazoId and userId fields, which is why callers
    // set velsazoId before calling. On success the file path is stored, note opening is blocked
    // and the browser opens on that file.
    private void downloadAndCreateNote(String url) {
        NoteManager.getInstance().downloadAndImport(context, url, velsazoId, userId, new NoteManager.ImportCallback() {
            @Override
            public void onResult(boolean success, File importedFile) {
                String extension = AppStorage.getExtension(importedFile);
                downloadedFilePath = importedFile.getAbsolutePath();
                canOpenNote = false;
                showNoteDialog(true, extension.equals("lec") == false);
            }

            @Override
            public void onError(ResultCode resultCode, String message) {
                String error;
                // Maps each result code to a message. Invalid-lecture, not-permitted and expired
                // messages embed the message text the importer returned, and any unlisted code
                // gets the general download error.
                switch (resultCode) {
                    case URL_ERROR:
                        error = context.getString(ResourceIdsSecondary.urlErrorMessage);
                        break;

                    case WRONG_LEC:
                        error = context.getString(ResourceIdsSecondary.invalidLectureMessage, message);
                        break;

                    case JSON_ERROR:
                        error = context.getString(ResourceIdsSecondary.invalidLectureMessage, message);
                        break;

                    case NOT_ENOUGH_SPACE:
                        error = context.getString(ResourceIdsSecondary.notEnoughSpaceMessage);
                        break;

                    case NO_PERMITTED:
                        error = context.getString(ResourceIdsSecondary.notPermittedMessage, message);
                        break;

                    case EXPIRE_LIMIT:
                        error = context.getString(ResourceIdsSecondary.expiredMessage, message);
                        break;

                    case FILE_NOT_FOUND:
                        error = context.getString(ResourceIdsSecondary.fileNotFoundMessage);
                        break;

                    case FILE_IS_NOT_FOR_IMPORT:
                        error = context.getString(ResourceIdsSecondary.notImportableMessage);
                        break;

                    case IO_EXCEPTION:
                        error = context.getString(ResourceIdsSecondary.ioErrorMessage);
                        break;

                    default:
                        error = context.getString(ResourceIdsSecondary.downloadErrorMessage);
                        break;
                }

                // Temporary cache, temporary files and import files are all cleared before the
                // alert, so a failed import leaves none of them behind.
                AppStorage.clearTempCache();
                AppStorage.clearTempFiles();
                AppStorage.clearImportFiles();
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                builder.setTitle(ResourceIdsSecondary.alertTitle).setMessage(error).setPositiveButton("Ok", null).show();
            }
        });
    }

    // Sets startup order. The storage mode and PDF library come first, then the database, the
    // address registry and the temp-audio cleanup, then the board, and the launch intent last. It
    // comes last because it may open the browser or the page screen, which need the board and the
    // registry.
    private void initSdk() {
        AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
        Global.Init(this, "Example Company", "licensee@company.example", "YOUR_PDF_LICENSE_KEY");
        dataManager = NoteDatabase.getInstance();
        loadNoteFiles();
        AppStorage.clearTempAudio();
        initBoardView();
        handleLaunchIntent();
    }

    // Note opening stays blocked until the player returns through onActivityResult with
    // requestPlayer.
    private void playFromUri(Uri uri, String nameOrPath) {
        canOpenNote = false;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("IS_PLAY_WITH_URI", true);
        intent.putExtra("FILE_NAME_OR_PATH", nameOrPath);
        intent.setData(uri);
        startActivityForResult(intent, requestPlayer);
    }

    // Any openable file of any type can be picked. The choice comes back to onActivityResult under
    // requestOpenDocument.
    private void pickDocument() {
        canOpenNote = false;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, requestOpenDocument);
    }

    // Sends the picked URI through the system chooser, for whatever target the user selects.
    private void shareFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("file/*");
        startActivity(Intent.createChooser(intent, getString(ResourceIdsSecondary.shareChooserTitle)));
    }

    // True for the SMALL and NORMAL size buckets and for an undefined size, whose value 0 is also
    // below LARGE.
    public boolean isSmallScreen() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Acts on messages from the renderer's handler and ignores codes not listed. Code 15 is
    // handled as success: it cancels the timeout, closes the progress dialog, sets drawing and
    // records pen type one. Codes 12 and 32 do the same cleanup but clear drawing and show the
    // failure alert. Code 17 shows a toast for pen types 0, 1 or 2 and stays silent otherwise.
    protected void handlePenMessage(int what, int param1, int param2, Object param3) {
        switch (what) {
            case 15: {
                penTimeoutHandler.removeMessages(penTimeoutMessage);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                TouchTransform.drawing = true;
                DialogHelper.showAlertDialog(context, null, getString(ResourceIdsSecondary.penConnectSuccessMessage));
                saveLastPenType(penTypeOne);
                break;
            }

            case 12: {
                penTimeoutHandler.removeMessages(penTimeoutMessage);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                TouchTransform.drawing = false;
                DialogHelper.showAlertDialog(context, null, getString(ResourceIdsSecondary.penConnectFailedMessage));
                break;
            }

            case 32: {
                penTimeoutHandler.removeMessages(penTimeoutMessage);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                TouchTransform.drawing = false;
                DialogHelper.showAlertDialog(context, null, getString(ResourceIdsSecondary.penConnectFailedMessage));
                break;
            }

            case 17: {
                if (TouchTransform.viewController.getPenType() == 0) {
                    Toast.makeText(this, "smart pen", Toast.LENGTH_SHORT).show();
                } else if (TouchTransform.viewController.getPenType() == 1) {
                    Toast.makeText(this, "lollol pen", Toast.LENGTH_SHORT).show();
                } else if (TouchTransform.viewController.getPenType() == 2) {
                    Toast.makeText(this, "Equil", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    // After the player, the default storage mode returns, with the player's temp files cleared,
    // only when another mode is active. After a pick, a confirm dialog always offers Send, and
    // offers Play only for the lec extension. Request 7001 hands the chosen URI to the open
    // browser dialog.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestPlayer) {
            canOpenNote = true;
            if (AppStorage.isDefaultMode() == false) {
                AppStorage.clearTempPlayer();
                AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
            }
        } else if (requestCode == requestOpenDocument) {
            canOpenNote = true;
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Uri uri = data.getData();
                // The file name comes from the document's display name, and the extension is taken
                // from that name.
                String nameOrPath = DocumentFile.fromSingleUri(context, uri).getName();
                String extension = AppStorage.getExtension(nameOrPath);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                builder.setTitle(ResourceIdsSecondary.sendPlayTitle).setMessage(getString(ResourceIdsSecondary.sendPlayMessage, nameOrPath)).
                        setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shareFile(uri);
                            }
                        }).setNegativeButton("Cancel", null);
                if (extension.equals("lec") == true) {
                    builder.setNeutralButton("Play", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playFromUri(uri, nameOrPath);
                        }
                    });
                }
                builder.show();
            }
        } else if (requestCode == 7001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                noteBrowserDialog.importFromUri(uri);
            }
        }
    }

    // Back closes things in priority order: the flip book, then the menu, then the board's own
    // back handling. Only when none of them handles it does the screen leave, marking the process
    // to exit in onDestroy.
    @Override
    public void onBackPressed() {
        if (velsaZoView != null) {
            closeVelsaZo();
        } else if (homeMenuView.isMenuOpen()) {
            homeMenuView.dismissOverlays();
        } else {
            if (boardView.handleBack()) {
                return;
            }

            exitOnDestroy = true;
            super.onBackPressed();
        }
    }

    // Refreshes display metrics, then sets the background and button positions for the
    // orientation. In landscape the settings button sits at displayHeight minus its height minus
    // 10 unscaled pixels. New folder, new note and send-play are stacked upward from the bottom by
    // scaled 200, 340 and 480 plus their own height, and connect pen goes to the top. Called
    // directly as well, so contentLayout and boardView must already exist.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ScreenUtils.initDisplayMetrics(context);
            contentLayout.setBackgroundResource(ResourceIdsPrimary.boardBackgroundPortrait);

            LayoutParams layoutParams = (FrameLayout.LayoutParams) settingsButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 0);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 45);
            settingsButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) noticeDot.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 10);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 50);
            noticeDot.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) newFolderButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 200);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 45);
            newFolderButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) newNoteButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 340);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 45);
            newNoteButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) sendPlayButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 480);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 45);
            sendPlayButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) connectPenButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.displayWidth - ScreenUtils.scaleInt(true, 105);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 45);
            connectPenButton.setLayoutParams(layoutParams);

            boardView.applyOrientation(newConfig);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ScreenUtils.initDisplayMetrics(context);
            contentLayout.setBackgroundResource(ResourceIdsPrimary.boardBackgroundLandscape);

            LayoutParams layoutParams = (FrameLayout.LayoutParams) settingsButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 17);
            layoutParams.topMargin = ScreenUtils.displayHeight - layoutParams.height - 10;
            settingsButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) noticeDot.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 27);
            // The badge follows the settings button in landscape, offset by a scaled 5 below the
            // button's top.
            layoutParams.topMargin = ScreenUtils.displayHeight - settingsButton.getLayoutParams().height - 10 + ScreenUtils.scaleInt(false, 5);
            noticeDot.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) newFolderButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 10);
            layoutParams.topMargin = ScreenUtils.displayHeight - (ScreenUtils.scaleInt(false, 200) + layoutParams.height);
            newFolderButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) newNoteButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 10);
            layoutParams.topMargin = ScreenUtils.displayHeight - (ScreenUtils.scaleInt(false, 340) + layoutParams.height);
            newNoteButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) sendPlayButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 10);
            layoutParams.topMargin = ScreenUtils.displayHeight - (ScreenUtils.scaleInt(false, 480) + layoutParams.height);
            sendPlayButton.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) connectPenButton.getLayoutParams();
            layoutParams.leftMargin = ScreenUtils.scaleInt(true, 10);
            layoutParams.topMargin = ScreenUtils.scaleInt(false, 15);
            connectPenButton.setLayoutParams(layoutParams);

            boardView.applyOrientation(newConfig);
        }
    }

    // Registers the activity on the shared stack, makes the window full screen and hardware
    // accelerated, and registers the home-key receiver. It then builds views, runs initSdk and
    // applies the current orientation. context must be set before buildLayout, which uses it
    // throughout.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        exitOnDestroy = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from the system and this app.
        registerReceiver(homeKeyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        context = this;
        buildLayout();
        initSdk();
        onConfigurationChanged(getResources().getConfiguration());
    }

    // Tears down the pen: op mode 0 when a pen is connected, then disconnect, queue stop and
    // destroy, with the shared manager nulled. It then saves the pen store, finishes every stacked
    // activity, resets the scanner and connector, cancels the timeout and unregisters the
    // receiver. The process exits only when back set exitOnDestroy.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppState.penConnected == true) {
            AppState.penManager.setOpMode((byte) 0, new PenStatusListener() {
                @Override
                public void onPenStatus(short status) {
                }
            });
        }

        if (AppState.penManager != null) {
            AppState.penManager.disconnect();
            AppState.penManager.stopQueueThread();
            AppState.penManager.destroy();
            AppState.penManager = null;
        }

        PenStore.getInstance().save(context);
        ActivityStack.getInstance().finishAll();
        if (BluetoothScanner.peekInstance() != null) {
            BluetoothScanner.peekInstance().reset();
        }

        if (PenConnector.getInstance() != null) {
            PenConnector.getInstance().reset();
        }

        penTimeoutHandler.removeMessages(penTimeoutMessage);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        unregisterReceiver(homeKeyReceiver);
        if (exitOnDestroy == true) {
            System.exit(0);
        }
    }

    // Blocks note opening through paused, and closes the drawer so it is not left open on return.
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (homeMenuView != null && homeMenuView.isMenuOpen()) {
            homeMenuView.hideDrawer();
        }
    }

    // Any denied permission clears the pending type and shows a non-cancelable alert. All granted
    // continues the flow: runPendingAction for the location code, startPenScan for the Bluetooth
    // code. An empty result array does nothing and leaves pendingAction as it was.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestLocation) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        pendingAction = -999;
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                        builder.setTitle(ResourceIdsSecondary.permissionDeniedTitle).setMessage(ResourceIdsSecondary.permissionDeniedMessage).setCancelable(false).setPositiveButton(ResourceIdsSecondary.permissionDeniedButton, null).show();
                        return;
                    }
                }

                runPendingAction();
            }
        } else if (requestCode == permissionRequestBluetooth) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        pendingAction = -999;
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
                        builder.setTitle(ResourceIdsSecondary.permissionDeniedTitle).setMessage(ResourceIdsSecondary.permissionDeniedMessage).setCancelable(false).setPositiveButton(ResourceIdsSecondary.permissionDeniedButton, null).show();
                        return;
                    }
                }

                startPenScan();
            }
        }
    }

    // Points the renderer back at this handler and re-registers the scanner callback when the
    // bridge is ready. It re-attaches the connector with this context and listener, and restores
    // the stream listener only while a pen is connected. paused is cleared last, so pen opens are
    // still blocked during these steps.
    @Override
    protected void onResume() {
        super.onResume();
        if (TouchTransform.viewController != null) {
            TouchTransform.viewController.setPageListener(null);
            TouchTransform.viewController.setErrorListener(null);
            TouchTransform.viewController.setHandler(handler);
        }

        if (PenDeviceBridge.ready == true) {
            BluetoothScanner.peekInstance().registerCallback();
        }

        if (PenConnector.getInstance() != null) {
            PenConnector.getInstance().setContext(context);
            PenConnector.getInstance().setCallback(penConnectionListener);
            if (AppState.penConnected == true) {
                AppState.penManager.setStreamListener(penEventListener, "MainBoardActivity");
            }
        }

        paused = false;
    }
}
