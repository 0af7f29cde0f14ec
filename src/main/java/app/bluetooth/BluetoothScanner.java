/*
 * Scans for Bluetooth LE advertisements, lists the matching devices in a dialog and connects to
 * the one the user picks through PenDeviceBridge. Each getInstance call checks for LE support and
 * location services, opens the device list with a scanning spinner, and starts a 30-second
 * low-latency scan. Scan results arrive on a binder thread and are posted as messages to a
 * main-looper handler, which alone updates the three parallel lists and the ListView. After a pick
 * the scan stops and a connect is issued. Status codes from resultCallback then drive the PIN
 * prompt, the outcome dialogs and the ScanListener.
 */
package app.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.advertisement.AdvertisementParser;
import callback.DataCallback;
import pensdk.ResponseMessage;
import app.res.ResourceIdsSecondary;
import app.res.ResourceIdsSingle;
import app.dialog.DialogHelper;
import app.util.ScreenUtils;
import feature.DeviceConstants;
import feature.PenDeviceBridge;

/**
 * Held as a process-wide singleton; the context, dialogs and lists belong to whichever screen
 * called getInstance last.
 */
public class BluetoothScanner {
    private Context context;
    private ListView listView;
    private ProgressDialog progressDialog;
    private ScanSettings scanSettings;
    private BluetoothAdapter adapter;
    private List scanFilters;
    private BluetoothLeScanner scanner;
    /**
     * Set true when a scan starts and false in stopScan; nothing in this class reads it.
     */
    private boolean scanning = false;
    private ScanHandler handler;
    private static volatile BluetoothScanner instance;
    /**
     * Parsed advertisement strings of devices already listed, used only to skip duplicates.
     */
    private ArrayList entries;
    /**
     * Display labels backing the ListView, kept index-aligned with devices so a clicked position
     * maps to the right item.
     */
    private ArrayList addresses;
    private Dialog listDialog;
    private ArrayList devices;
    /**
     * Spinner shown from connect until resultCallback reports status 2, 3, 4 or 5.
     */
    private ProgressDialog waitDialog;

    /**
     * One found device; data is the parsed advertisement string, which is later passed to connect
     * as its first argument, and requiresPin defaults to true.
     */
    private class ScanResultItem {
        public String data = "";
        public String address = "";
        public String name = "";
        public boolean requiresPin = true;

        private ScanResultItem() {
        }
    }

    private ScanCallback scanCallback;

    // Message codes: 161 scan started, 162 device found, 163 scan timed out
    private class ScanHandler extends Handler {
        public ScanHandler() {
            // Bound to the main looper so list and dialog updates run on the UI thread, whichever
            // thread posts the message.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 161:
                    clearLists();
                    break;
                case 162:
                    ScanResultItem item = (ScanResultItem) msg.obj;
                    String address = "";
                    // The platform may return a null device name, so the label falls back to the
                    // bare data, e.g. "Pen - ABC" versus "ABC".
                    if(item.name != null){
                        address = item.name + " - " + item.data;
                    }else{
                        address = item.data;
                    }
                    // The scanning spinner goes away on the first result, leaving the list
                    // visible; later dismiss calls do nothing.
                    progressDialog.dismiss();
                    // Duplicates are matched on the parsed data, not the MAC address, so repeated
                    // advertisements of one device add a single row.
                    if (!entries.contains(item.data)) {
                        addresses.add(address);
                        devices.add(item);
                        entries.add(item.data);
                        // A new adapter is built over the shared addresses list on every new
                        // device and replaces the old one.
                        ArrayAdapter ar = new ArrayAdapter(context, ResourceIdsSingle.deviceListItem, addresses);
                        ar.notifyDataSetChanged();
                        listView.setAdapter(ar);
                    }
                    break;
                case 163:
                {
                    stopScan();
                    String notice = context.getString(ResourceIdsSecondary.scanFinishedFormat);
                    // The finished notice is formatted with the number of listed devices, e.g. 3
                    // devices fills the format's placeholder with 3.
                    notice = String.format(notice,addresses.size());
                    DialogHelper.showAlertDialog(context,null,notice);
                    break;
                }
            }
        }
    }

    /**
     * Receives connection status from PenDeviceBridge; listener must be set before status 2 or 4
     * arrives, since both call it with no null check.
     */
    private DataCallback resultCallback = new DataCallback() {
        @Override
        public void onResponse(String cmd, ResponseMessage msg) {


            int statusCode = msg.statusCode;
            switch (statusCode) {
                case 2: {
                    PenDeviceBridge.device.onConnected();
                    if (waitDialog != null) waitDialog.dismiss();
                    listener.onSuccess();
                    break;
                }
                case 5: {
                    PenDeviceBridge.ready = true;
                    PenDeviceBridge.device.setPending(false);
                    if (waitDialog != null) waitDialog.dismiss();
                    DialogHelper.showAlertDialog(context,null,context.getString(ResourceIdsSecondary.unlockedMessage));
                    break;
                }
                case 4: {
                    if (waitDialog != null) waitDialog.dismiss();
                    // ready is still true only if an earlier status 5 was seen, so a drop after
                    // unlocking shows "disconnected" while a failed first attempt shows the retry
                    // dialog.
                    if(PenDeviceBridge.ready){
                        DialogHelper.showAlertDialog(context,null,context.getString(ResourceIdsSecondary.disconnectedMessage));
                    }else{
                        showMessage(context.getString(ResourceIdsSecondary.connectFailedMessage));
                    }
                    // Cleared after the message choice above, so the next failure starts from the
                    // not-ready state.
                    PenDeviceBridge.ready = false;
                    listener.onFailure();
                    break;
                }
                case 3: {
                    PenDeviceBridge.ready = false;
                    if (waitDialog != null) waitDialog.dismiss();
                    showMessage(context.getString(ResourceIdsSecondary.invalidPinMessage));
                    break;
                }

                // PIN requested: ask the user while retries remain, otherwise send the default PIN
                case 81: {
                    // If the body lacks either field, the JSONException leaves retries at -1,
                    // which falls through to the default PIN.
                    int retries = -1;
                    int resets = -1;
                    try {
                        JSONObject jsonObject = msg.getBody();
                        retries = jsonObject.getInt("retry_count");
                        resets = jsonObject.getInt("reset_count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (retries > 0) {
                        // The shown count is resets minus retries, e.g. reset_count 5 and
                        // retry_count 3 gives 2. PinDialog shows itself in its constructor, so the
                        // listener is attached right after.
                        final PinDialog pinDialog = new PinDialog(context, context.getString(ResourceIdsSecondary.pinTitle), String.format(context.getString(ResourceIdsSecondary.pinRetriesFormat), (resets - retries)));
                        pinDialog.setListener(new PinDialog.PinListener() {
                            @Override
                            public void onPinEntered(String pin) {
                                PenDeviceBridge.device.sendPin(pin);
                                pinDialog.dismiss();
                            }

                            @Override
                            public void onCancel() {
                                pinDialog.dismiss();
                                // Cancelling PIN entry releases the bridge instead of sending a
                                // PIN.
                                PenDeviceBridge.release();
                            }
                        });
                    } else {
                        PenDeviceBridge.device.sendPin("0000");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Private; only getInstance builds it, once per process.
     */
    private BluetoothScanner(Context context) {
        this.context = context;
        PenDeviceBridge.init();
        adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter.getBluetoothLeScanner();
        // The adapter and low-latency settings are created once and reused for every scan;
        // startScan fetches the LE scanner again each time. scanFilters stays empty, so every
        // advertisement reaches onScanResult and is filtered there.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanFilters = new ArrayList();
        scanCallback = new ScanCallback() {
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                // Each advertisement with a device passes its raw bytes to
                // PenDeviceBridge.sendData, and only a true return lists it.
                if (device != null) {
                    PenDeviceBridge.setPenEnabled(true);
                    if(PenDeviceBridge.sendData(result.getScanRecord().getBytes())){
                        ScanResultItem item = new ScanResultItem();
                        item.data = AdvertisementParser.parse(result.getScanRecord().getBytes());
                        item.address = device.getAddress();
                        item.name = device.getName();
                        item.requiresPin = true;
                        // The first UUID in the advertisement that matches either constant
                        // decides: characteristicUuid means no PIN, serviceUuid means PIN. With no
                        // match or no UUID list, requiresPin stays true.
                        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                        if(uuids != null){
                            for(ParcelUuid uuid : uuids){
                                if(uuid.toString().equals(DeviceConstants.characteristicUuid.toString())){
                                    item.requiresPin = false;
                                    break;
                                }else
                                if(uuid.toString().equals(DeviceConstants.serviceUuid.toString())){
                                    item.requiresPin = true;
                                    break;
                                }
                            }
                        }
                        // Handed to the main-thread handler, because this callback does not run on
                        // the UI thread.
                        Message msg = Message.obtain(handler, 162,item);
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        this.handler = new ScanHandler();
    }

    /**
     * Removing queued 161, 162 and 163 messages means a result already posted will not add a row
     * after the stop, and a pending timeout will not show its notice.
     */
    private void stopScan() {
        handler.removeMessages(161);
        handler.removeMessages(163);
        handler.removeMessages(162);
        if (progressDialog != null)
            progressDialog.dismiss();
        scanning = false;
        if (scanner != null)
            scanner.stopScan(scanCallback);
    }

    /**
     * Null checks cover calls from reset before any list dialog was built.
     */
    private void clearLists() {
        if (addresses != null)
            addresses.clear();
        if (entries != null)
            entries.clear();
        if (devices != null)
            devices.clear();
    }

    /**
     * The wait dialog is shown first so it exists before any status callback can dismiss it.
     */
    private void connect(String uuid,String address,boolean requiresPin) {
        waitDialog = ProgressDialog.show(context, null, context.getString(ResourceIdsSecondary.connectingMessage));
        PenDeviceBridge.connect(uuid, address, requiresPin, resultCallback);
        // reset closes the list and stops the scan once the connect request is issued; dismissing
        // listDialog also triggers its stopScan listener again, which is harmless.
        reset();
    }

    /**
     * Returns the existing instance or null, without creating one or starting a scan.
     */
    public static BluetoothScanner peekInstance(){
        return instance;
    }

    /**
     * Creation is double-checked on the volatile field. Every call, including the first, starts a
     * new scan. Each call replaces the kept context with the one passed in.
     */
    public static BluetoothScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (PenConnector.class) {
                if (instance == null) {
                    instance = new BluetoothScanner(context);
                }
            }
        }
        if (instance != null) {
            instance.context = context;
            instance.checkBluetoothAndScan();
        }
        return instance;
    }

    /**
     * Both buttons dismiss; the second also reopens the device list, which starts a new scan.
     */
    private void showMessage(String msg) {
        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        ad.setMessage(msg);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.setNegativeButton(context.getString(ResourceIdsSecondary.retryLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDeviceDialog();
            }
        });
        ad.show();
    }

    /**
     * Every call builds new lists, ListView and dialogs, so references from an earlier dialog are
     * dropped.
     */
    private void showDeviceDialog() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With && binding tighter than ||, the warning appears if GPS is off on any version, or
        // location is off on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29 && !lm.isLocationEnabled() || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(ResourceIdsSecondary.locationDisabledTitle)
                    .setMessage(ResourceIdsSecondary.locationDisabledMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            entries = new ArrayList();
            devices = new ArrayList();
            addresses = new ArrayList();
            listView = new ListView(context);
            listView.setPadding(20, 0, 20, 20);
            listView.setBackgroundColor(Color.TRANSPARENT);
            listView.setCacheColorHint(Color.TRANSPARENT);
            // The list height is fixed at ScreenUtils.scaleInt(false, 400) and the width fills the
            // dialog.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.scaleInt(false, 400));
            lp.setMargins(0, 0, 0, 0);
            listView.setLayoutParams(lp);
            listDialog = new Dialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
            String titleText = context.getString(ResourceIdsSecondary.deviceListTitle);
            listDialog.addContentView(listView, lp);
            listDialog.show();
            listDialog.setTitle(titleText);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    stopScan();
                    // Valid because handler case 162 appends to devices and addresses together,
                    // keeping positions aligned.
                    ScanResultItem item = (ScanResultItem) devices.get(position);
                    connect(item.data,item.address,item.requiresPin);
                }
            });
            // Closing the list dialog by any route, including reset and the spinner's cancel,
            // stops the scan.
            listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopScan();
                }
            });
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(ResourceIdsSecondary.scanningMessage));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            // Back on the spinner closes the list dialog, which in turn stops the scan through the
            // listener above.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listDialog.dismiss();
                }
            });
            progressDialog.show();
            // Lists are cleared before the scan starts, and case 161 clears them again when the
            // start message is handled.
            clearLists();
            startScan();
        }
    }

    /**
     * Without the LE feature no dialog or scan is started, only a notice.
     */
    private void checkBluetoothAndScan() {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showDeviceDialog();
        } else {
            DialogHelper.showAlertDialog(context,null,context.getString(ResourceIdsSecondary.bleNotSupportedMessage));
        }
    }

    private void startScan() {
        // The scanner is fetched again each time; Android returns null while Bluetooth is off, and
        // then reset closes the dialogs just opened.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            reset();
            return;
        }
        // 161 is queued before the scan starts, so its clear runs ahead of any 162 a result posts.
        handler.sendEmptyMessage(161);
        // Stop scanning after 30 seconds
        handler.sendEmptyMessageDelayed(163, 30000L);
        scanning = true;
        scanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Clears lists, closes both dialogs and stops the scan; safe to call when no scan or dialog
     * exists.
     */
    public void reset() {
        clearLists();
        if (progressDialog != null) progressDialog.dismiss();
        if (listDialog != null) listDialog.dismiss();
        stopScan();
    }

    private ScanListener listener;

    public interface ScanListener {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * Points PenDeviceBridge at resultCallback without starting a connect; the second argument is
     * passed as null.
     */
    public void registerCallback() {
        PenDeviceBridge.setCallbacks(resultCallback, null);
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
