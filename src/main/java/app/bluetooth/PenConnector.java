/*
 * Finds a BLE pen, connects to it through the shared pen manager in AppState, and keeps the user
 * informed with progress, alert and retry dialogs. getOrCreate builds the single instance and runs
 * initBluetooth, which loads the last registered pen from preferences and either connects at once
 * or opens a scan list. Scan results, connection timeouts and pen state changes each reach the UI
 * through their own Handler, bound to the thread that created the instance. A successful
 * connection stores the pen's address, name and serial for the next start and notifies the
 * ConnectCallback, which must be set before a connected or disconnected state arrives.
 */
package app.bluetooth;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;
import app.pen.PenConnectListener;
import app.pen.PenInfo;

import app.dialog.DialogHelper;
import app.res.ResourceIdsSecondary;
import app.res.ResourceIdsSingle;
import app.util.ScreenUtils;
import feature.AppState;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class PenConnector {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;

    /**
     * volatile so the double-checked creation in getOrCreate publishes a fully built instance.
     */
    private static volatile PenConnector instance = null;

    private ProgressDialog connectDialog;
    private ProgressDialog searchDialog;
    private ConnectCallback callback;

    /**
     * devices and deviceNames stay index-aligned: entry i in deviceNames labels entry i in
     * devices, and the list's click handler relies on that to map a row back to its device.
     */
    private ArrayList devices;
    private ArrayList deviceNames;
    private Dialog deviceDialog;
    private ListView deviceList;

    /**
     * Keeps startScan from starting a second scan; stopScan and configureScan clear it.
     */
    private boolean scanning = false;

    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback scanCallback = null;
    // 161: clear results, 162: device found, 163: scan finished or failed
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 161:
                    if (deviceNames != null) deviceNames.clear();
                    if (devices != null) devices.clear();
                    break;
                case 162:
                    // A device that reports no name is shown and filtered by its address instead.
                    BluetoothDevice btDevice = (BluetoothDevice) msg.obj;
                    String devName;
                    if (btDevice.getName() != null) {
                        devName = btDevice.getName();
                    } else {
                        devName = btDevice.getAddress();
                    }
                    // Only names containing one of these markers are listed; others are dropped.
                    // The searching dialog closes at the first match so the list under it becomes
                    // visible.
                    if (devName.contains("PGMODEM") || devName.contains("PG MODEM") || devName.contains("611")) {
                        searchDialog.dismiss();
                        // The same device is usually reported many times during a scan; this check
                        // keeps one row per device, and the adapter is rebuilt from the whole name
                        // list.
                        if (!devices.contains(btDevice)) {
                            deviceNames.add(devName);
                            devices.add(btDevice);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, ResourceIdsSingle.listItem, deviceNames);
                            adapter.notifyDataSetChanged();
                            deviceList.setAdapter(adapter);
                        }
                    }
                    break;
                case 163:
                    // 163 comes either from the 30-second timer set in configureScan or from
                    // onScanFailed; it stops scanning and reports the count, e.g. two pens listed
                    // gives the format filled with 2.
                    stopScan();
                    String message = String.format(context.getString(ResourceIdsSecondary.scanResultFormat), deviceNames.size());
                    DialogHelper.showAlertDialog(context, null, message);
                    break;
            }
        };
    };


    private Context context;
    private SharedPreferences prefs;

    /**
     * Set while a connect is in progress (CONNECTING) and cleared on CONNECTED or CONNECT_FAILED,
     * so a DISCONNECTED that arrives while it is still set means the attempt never finished and
     * gets the retry dialog instead of the reconnect prompt.
     */
    private boolean connectFailed = false;
    // 164: connection timed out, 165: connection cancelled by the user
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fires 30 seconds after connectToPen unless a result removed it. After
                // cancelling, a manager still in CONNECTING gets a non-cancellable pending dialog;
                // any other state gets the retry dialog.
                case 164:
                    timeoutHandler.removeMessages(164);
                    AppState.penManager.cancelConnect();
                    if (connectDialog != null) connectDialog.dismiss();
                    AppState.penConnected = false;
                    if (AppState.penManager.getState() == ConnectState.STATE_CONNECTING) {
                        connectDialog = ProgressDialog.show(context, null, context.getString(ResourceIdsSecondary.connectPendingMessage));
                        connectDialog.setCancelable(false);
                        connectDialog.setCanceledOnTouchOutside(false);
                    } else {
                        showRetryDialog(context.getString(ResourceIdsSecondary.connectFailedMessage));
                    }
                    break;
                // Posted when the user cancels the connecting dialog; it follows the timeout path
                // but also drops the pending 164 so the timeout cannot run a second cancel later.
                case 165:
                    timeoutHandler.removeMessages(164);
                    timeoutHandler.removeMessages(165);
                    AppState.penManager.cancelConnect();
                    if (connectDialog != null) connectDialog.dismiss();
                    AppState.penConnected = false;
                    if (AppState.penManager.getState() == ConnectState.STATE_CONNECTING) {
                        connectDialog = ProgressDialog.show(context, null, context.getString(ResourceIdsSecondary.connectPendingMessage));
                        connectDialog.setCancelable(false);
                        connectDialog.setCanceledOnTouchOutside(false);
                    } else {
                        showRetryDialog(context.getString(ResourceIdsSecondary.connectFailedMessage));
                    }
                    break;
            }
        };
    };

    /**
     * Does no work itself; it hands each state to stateHandler so the dialog and field changes run
     * on that handler's thread.
     */
    private PenConnectListener stateListener = new PenConnectListener() {
        @Override
        public void onConnectState(ConnectState state, ConnectFailReason failReason) {
            setConnectState(state);
        }
    };
    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries its own state, so a state set on the pen's thread while an
            // earlier one is handled here is not lost.
            switch ((ConnectState) msg.obj) {
                case STATE_SCANNING:
                    break;
                case STATE_NONE:
                    break;
                case STATE_CONNECTING:
                    // Marks an attempt in progress for the DISCONNECTED case below.
                    connectFailed = true;
                    break;
                case STATE_CONNECTED:
                    connectFailed = false;
                    // Removing the pending timeout keeps a finished connection from being
                    // cancelled 30 seconds later.
                    timeoutHandler.removeMessages(164);
                    SharedPreferences.Editor editor = prefs.edit();
                    // These keys are read back by initBluetooth on the next start to reconnect
                    // without scanning.
                    editor.putString("REGISTERED_PEN_ADDRESS", AppState.penInfo.macAddress);
                    editor.putString("REGISTERED_PEN_NAME", AppState.penInfo.penName);
                    // The serial is in the manager's copy, from the pen info that came with CONNECTED.
                    editor.putString("REGISTERED_PEN_SERIAL", AppState.penManager.firmwareVersion);
                    editor.commit();
                    if (connectDialog != null) connectDialog.dismiss();
                    DialogHelper.showAlertDialog(context, null, context.getString(ResourceIdsSecondary.connectedMessage));
                    AppState.penConnected = true;
                    // callback must be set by now, or this line throws.
                    callback.onConnected();
                    break;
                case STATE_CONNECT_FAILED:
                    // Clears the in-progress marker, cancels the timeout and offers retry or a new
                    // search.
                    connectFailed = false;
                    timeoutHandler.removeMessages(164);
                    if (connectDialog != null) connectDialog.dismiss();
                    AppState.penConnected = false;
                    showRetryDialog(context.getString(ResourceIdsSecondary.connectFailedMessage));
                    break;
                case STATE_DISCONNECTED:
                    timeoutHandler.removeMessages(164);
                    if (connectDialog != null) connectDialog.dismiss();
                    callback.onDisconnected();
                    // Not in a connect attempt means a working link dropped, so the user is asked
                    // to reconnect; otherwise the attempt is treated as failed.
                    if (!connectFailed)
                        showConfirmDialog(context.getString(ResourceIdsSecondary.reconnectPrompt));
                    else
                        showRetryDialog(context.getString(ResourceIdsSecondary.connectFailedMessage));
                    // Reset only after the choice above has used the marker.
                    connectFailed = false;
                    AppState.penConnected = false;
                    break;
            };
        }
    };

    /**
     * Only getOrCreate constructs; the context given here is kept for all later dialogs unless
     * setContext replaces it.
     */
    private PenConnector(Context appContext) {
        context = appContext;
    }

    /**
     * Needs configureScan to have set leScanner and scanCallback first. Marking the pen state
     * SCANNING lets stopScan tell whether it should put the state back.
     */
    private void startScan() {
        if (!scanning && leScanner != null) {
            scanning = true;
            leScanner.startScan(scanCallback);
            AppState.penManager.setPenState(ConnectState.STATE_SCANNING);
        }
    }

    /**
     * Everything here depends on penManager being set; without it the scan keeps running and the
     * flag stays set. Removing queued 161, 162 and 163 stops a stale 30-second timeout or a late
     * device result from acting after the scan ends.
     */
    private void stopScan() {
        if (AppState.penManager != null) {
            if (AppState.penManager.getState2() == ConnectState.STATE_SCANNING)
                AppState.penManager.setPenState(ConnectState.STATE_DISCONNECTED);
            scanHandler.removeMessages(161);
            scanHandler.removeMessages(163);
            scanHandler.removeMessages(162);
            if (searchDialog != null) searchDialog.dismiss();
            scanning = false;
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * OK only closes; retry calls connectToPen again with the current penInfo; search opens the
     * device list for a new scan.
     */
    private void showRetryDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(context.getString(ResourceIdsSecondary.retryLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                connectToPen();
            }
        });
        builder.setNegativeButton(context.getString(ResourceIdsSecondary.searchLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDeviceList();
            }
        });
        builder.show();
    }

    /**
     * Shown after an established link drops; Yes reconnects to the same pen held in penInfo.
     */
    private void showConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        builder.setMessage(message);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                connectToPen();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showDeviceList() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location off overall (Android 10 and later) or the GPS provider off on any version means
        // no scan starts and only an alert is shown.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                !locationManager.isLocationEnabled()) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.locationOffTitle)
                    .setMessage(ResourceIdsSecondary.locationOffMessage)
                    .setCancelable(false).setPositiveButton("OK", null).show();
        } else {
            // Fresh lists and a new list view on each call, so rows from an earlier search never
            // carry over.
            devices = new ArrayList<BluetoothDevice>();
            deviceNames = new ArrayList<String>();

            deviceList = new ListView(context);
            deviceList.setPadding(20,
                    0,
                    20,
                    20);
            deviceList.setBackgroundColor(Color.TRANSPARENT);
            deviceList.setCacheColorHint(0);

            FrameLayout.LayoutParams deviceListParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleInt(false, 400));
            deviceListParam.setMargins(0, 0, 0, 0);
            deviceList.setLayoutParams(deviceListParam);

            deviceDialog = new Dialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));

            String title = context.getString(ResourceIdsSecondary.deviceListTitle);
            deviceDialog.addContentView(deviceList, deviceListParam);
            deviceDialog.show();
            deviceDialog.setTitle(title);
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    // Stops scanning before reading the lists, then copies the chosen device into
                    // the shared penInfo with the model fixed to ADP_611; connectToPen then calls
                    // reset, which closes this dialog.
                    stopScan();
                    AppState.penInfo.macAddress = ((BluetoothDevice)devices.get(position)).getAddress();
                    AppState.penInfo.penName = ((BluetoothDevice)devices.get(position)).getName();
                    AppState.penInfo.penModel = PenInfo.PenModel.ADP_611;
                    connectToPen();
                }
            });
            // Any close of the list, by tap, cancel or reset, ends the scan through this listener.
            deviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopScan();
                }
            });

            // Covers the list until the first matching device arrives; cancelling it closes the
            // list, which through the dismiss listener stops the scan.
            searchDialog = new ProgressDialog(context);
            searchDialog.setMessage(context.getString(ResourceIdsSecondary.searchingMessage));
            searchDialog.setCancelable(true);
            searchDialog.setCanceledOnTouchOutside(false);
            searchDialog.setIndeterminate(true);
            searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    deviceDialog.dismiss();
                }
            });
            searchDialog.show();

            if (deviceNames != null) deviceNames.clear();
            if (devices != null) devices.clear();

            // Starts the scan with a clear, a 30-second stop timer and a fresh scanner.
            configureScan(true);
        };
    }

    /**
     * On devices without BLE only an alert is shown and no prefs, pen manager or scan are set up.
     * Otherwise a stored non-empty address connects directly and an empty or missing one opens the
     * device list.
     */
    private void initBluetooth(Context main) {
        boolean bluetoothSupported = main.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!bluetoothSupported) {
            DialogHelper.showAlertDialog(main, null, main.getString(ResourceIdsSecondary.bleUnsupportedMessage));
        } else {
            prefs = main.getSharedPreferences("PENGEN_PEN_SETTING", Context.MODE_PRIVATE);
            AppState.initPenManager(main);
            AppState.penInfo.macAddress = prefs.getString("REGISTERED_PEN_ADDRESS", "");
            AppState.penInfo.penName = prefs.getString("REGISTERED_PEN_NAME", "");
            // The stored serial fills firmwareVersion, the field CONNECTED saves back from
            // penManager.firmwareVersion.
            AppState.penInfo.firmwareVersion = prefs.getString("REGISTERED_PEN_SERIAL", "Unknown Serial");
            AppState.penInfo.penModel = PenInfo.PenModel.ADP_611;
            String savedPenAddress = AppState.penInfo.macAddress;
            if (savedPenAddress != null && !savedPenAddress.isEmpty())
                connectToPen();
            else
                showDeviceList();
        };
    }

    private void setConnectState(ConnectState state) {
        // The what value is not checked; stateHandler switches on the state carried in obj.
        stateHandler.obtainMessage(2, state).sendToTarget();
    }

    /**
     * Returns null until getOrCreate has run once.
     */
    public static PenConnector getInstance() {
        return instance;
    }

    /**
     * Every call runs initBluetooth with the given context, even when the instance already exists,
     * so each call starts a connect or a scan; the stored context stays the first one passed.
     */
    public static PenConnector getOrCreate(Context context) {
        if (instance == null) {
            synchronized (PenConnector.class) {
                if (instance == null) instance = new PenConnector(context);
            }
        };
        if (instance != null) instance.initBluetooth(context);
        return instance;
    }

    /**
     * Rebuilds the scanner and callbacks each time; a running scan is stopped with the old
     * callback first, since stopScan must be given the same callback that startScan was.
     */
    private void configureScan(boolean enable) {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int RSSI, byte[] scanRecord) {
                Message msg = Message.obtain(scanHandler, 162, device);
                scanHandler.sendMessage(msg);
            }
        };
        if (scanning) {
            if (leScanner != null) leScanner.stopScan(scanCallback);
            scanning = false;
        }
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                scanHandler.sendEmptyMessage(163);
            }
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Every result is posted as 162 with its device; name filtering and duplicate
                // checks happen in scanHandler.
                Message msg = Message.obtain(scanHandler, 162, result.getDevice());
                scanHandler.sendMessage(msg);
            }
        };
        if (enable) {
            // The clear is queued ahead of the 30-second stop timer and the scan start, so results
            // from this scan land in emptied lists.
            scanHandler.sendEmptyMessage(161);
            scanHandler.sendEmptyMessageDelayed(163, 30000L);
            startScan();
        } else {
            stopScan();
        };
    }

    /**
     * Changes the context used for all later dialogs and strings, including those shown by the
     * handlers.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * Closes both scan dialogs, empties the found devices and stops scanning; connectToPen calls
     * it before every attempt.
     */
    public void reset() {
        if (devices != null) devices.clear();
        if (deviceNames != null) deviceNames.clear();
        if (searchDialog != null) searchDialog.dismiss();
        if (deviceDialog != null) deviceDialog.dismiss();
        stopScan();
    }

    /**
     * Connects to whatever pen penInfo holds. The progress dialog can be cancelled, which posts
     * 165; after reset the connect starts and a 164 timeout is queued for 30 seconds later.
     */
    public void connectToPen() {
        connectDialog = ProgressDialog.show(context, null, context.getString(ResourceIdsSecondary.connectingMessage));
        connectDialog.setCancelable(true);
        connectDialog.setCanceledOnTouchOutside(false);
        connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timeoutHandler.sendEmptyMessage(165);
            }
        });
        reset();
        AppState.penManager.connect(AppState.penInfo, stateListener, true, 1);
        timeoutHandler.sendEmptyMessageDelayed(164, 30000L);
    }

    /**
     * Told when a pen connects or an established connection drops; both calls come from
     * stateHandler.
     */
    public interface ConnectCallback {
        void onConnected();
        void onDisconnected();
    }

}
