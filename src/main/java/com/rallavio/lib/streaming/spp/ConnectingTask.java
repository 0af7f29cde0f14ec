/*
 * Runs one connection attempt to the pen's Bluetooth address, reading and overwriting the shared
 * state of the PGSPPInterface it was built with. It sends STATE_CONNECTING and then makes up to
 * mMaxRetry tries. Each try gets the remote device, checks pairing on the first pass only, creates
 * a secure RFComm socket and connects it, then waits one second if the connect failed. A cancel
 * flag on the interface is checked at the top of each pass. A connected socket gets its stream
 * opened, and the connected thread starts when that succeeds; otherwise STATE_CONNECT_FAILED is
 * sent with the last reason matched.
 */
package com.rallavio.lib.streaming.spp;

import app.pen.ConnectFailReason;
import app.pen.ConnectState;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.PGPenInterface;

import java.io.IOException;

/**
 * Runnable that connects to the target device over an RFComm socket
 * and opens its stream
 */
final class ConnectingTask implements Runnable  {

    /**
     * Owner of the adapter, target address, remote device, socket, retry count and cancel flag
     * that this task reads and writes back.
     */
    final PGSPPInterface sppInterface;

    ConnectingTask(PGSPPInterface sppInterface) {
        this.sppInterface = sppInterface;
    }

    @Override
    public final void run() {

        String TAG = "ConnectingThread";
        LOG.i(TAG, "SPP:CONNECT - ++++++++++++++++++++++++++++++++++++++++++");
        LOG.i(TAG, "SPP:CONNECT - Enter connecting thread");
        LOG.i(TAG, "SPP:CONNECT - ++++++++++++++++++++++++++++++++++++++++++");

        int tryCnt = 0;
        // Stays REASON_SOCKET_ERROR unless a connect error message matches one of the words
        // checked below, and a later non-matching failure keeps the earlier match: a timeout on
        // try 1 then an unmatched error on try 2 still reports REASON_TIMEOUT.
        ConnectFailReason reason = ConnectFailReason.REASON_SOCKET_ERROR;
        BluetoothSocket socket = null;

        // Check LOCAL BT adapter & TARGET BT address
        if(this.sppInterface.mBluetoothAdapter == null || this.sppInterface.mTargetBtAddress.equals("00:00:00:00:00:00")) {

            LOG.e(TAG, "SPP:CONNECT - Connect abort due to Bluetooth is nor ready or invalid bt address");
            // Fails before STATE_CONNECTING is sent, with REASON_INVALID_ADDRESS, and makes no
            // tries.
            this.sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                    this.sppInterface.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED,
                            ConnectFailReason.REASON_INVALID_ADDRESS));
            return;
        }

        // Notify
        if( this.sppInterface.mBluetoothAdapter != null && this.sppInterface.mTargetBtAddress != null ) {

            this.sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                    this.sppInterface.new NotifyConnectStateArgs(ConnectState.STATE_CONNECTING, ConnectFailReason.REASON_SOCKET_OPENING));

            // With mMaxRetry at zero or below the loop makes no try, and the checks after it
            // decide on whatever socket the interface already held.
            tryCnt = this.sppInterface.mMaxRetry;
            // Cleared before the loop so a cancel left over from an earlier attempt does not stop
            // this one; a cancel set later takes effect at the next pass, not during a blocking
            // connect.
            this.sppInterface.mbConnReqCancelled = false;
            for (int i = 0; i < tryCnt; i++) {
                        
                if (this.sppInterface.mbConnReqCancelled) {
                    break;
                }
                LOG.e(TAG, "SPP:CONNECT - ----------------------------------");
                LOG.e(TAG, "SPP:CONNECT - Try to connect ----------> " + (i + 1));
                LOG.e(TAG, "SPP:CONNECT - ----------------------------------");

                // Get BT adapter again for initiate..
                if(i > 0) {
                    LOG.i(TAG, "SPP:CONNECT - get BluetoothAdapter againg");
                    // From the second try on, the adapter is fetched again and written back to the
                    // interface before the device is looked up.
                    this.sppInterface.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }

                // Get remote device
                this.sppInterface.mConnectDev = this.sppInterface.mBluetoothAdapter.getRemoteDevice(this.sppInterface.mTargetBtAddress);
                LOG.i(TAG, "SPP:CONNECT - Get remote device address: "+ this.sppInterface.mConnectDev.getAddress());
                LOG.i(TAG, "SPP:CONNECT - ----------------------------------");

                // Check BOND state
                LOG.i(TAG, "SPP:CONNECT - Check Bonding status");
                // Only the first pass stops discovery and checks pairing; an unpaired device fails
                // at once with REASON_DEVICE_IS_NOT_PAIRED and gets no retry.
                if (i == 0) {
                    // Cancel discovery for secure socket
                    LOG.i(TAG, "SPP:CONNECT -    Cancel discovery..");
                    this.sppInterface.mBluetoothAdapter.cancelDiscovery();

                    if (this.sppInterface.mConnectDev.getBondState() != BluetoothDevice.BOND_BONDED) {

                        // Device must be paired before connecting
                        LOG.e(TAG, "SPP:CONNECT -    device is not paired: return!!!");
                        this.sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                                this.sppInterface.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED,
                                        ConnectFailReason.REASON_DEVICE_IS_NOT_PAIRED));
                        return;
                    }
                }

                // Create RFComm socket
                LOG.i(TAG, "SPP:CONNECT - ----------------------------------");
                LOG.i(TAG, "SPP:CONNECT - Create RFComm socket");
                try {
                    // Create secure socket
                    LOG.i(TAG, "SPP:CONNECT -    Create RFComm socket(Secure) for "
                            + this.sppInterface.mConnectDev.getName());
                    // A secure socket for the service UUID, which needs the bonded state checked
                    // on the first pass.
                    socket = this.sppInterface.mConnectDev.createRfcommSocketToServiceRecord(PGSPPInterface.MY_UUID);
                    LOG.i(TAG, "SPP:CONNECT -    RFComme socket for ["
                            + this.sppInterface.mConnectDev.getName() + "] is created");
                }
                catch (IOException ex) {
                    LOG.i(TAG, "SPP:CONNECT -    Failed to create RFcomm socket, Error of " + ex.getMessage());
                    // A failure to create the socket reports STATE_CONNECT_FAILED and moves to the
                    // next try without the one-second wait, so a listener may get several failures
                    // from one attempt.
                    this.sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                            this.sppInterface.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED, ConnectFailReason.REASON_REFUSED));
                    ex.printStackTrace();
                    continue;
                }

                // Connect with socket
                LOG.i(TAG, "SPP:CONNECT - ----------------------------------");
                LOG.i(TAG, "SPP:CONNECT - Connect to RFComm socket");
                // The socket is stored on the interface before connecting, and every check after
                // this point reads it from there.
                this.sppInterface.mConnectSocket = socket;
                try {
                    this.sppInterface.mConnectSocket.connect();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    LOG.e(TAG, "SPP:CONNECT -    +++++++++++++++++++++++++++");
                    LOG.e(TAG, "SPP:CONNECT -    Socket connect error: " + ex.getMessage());
                    LOG.e(TAG, "SPP:CONNECT -    +++++++++++++++++++++++++++");
                    // The reason comes from words in the exception message: "timeout" gives
                    // REASON_TIMEOUT, "refused" REASON_REFUSED, "discovery"
                    // REASON_SERVICE_DISCOVERY_FAILED; any other message leaves the reason as it
                    // was.
                    if (ex.getMessage().contains("timeout")) {
                        reason = ConnectFailReason.REASON_TIMEOUT;
                    } else if (ex.getMessage().contains("refused")) {
                        reason = ConnectFailReason.REASON_REFUSED;
                    } else if(ex.getMessage().contains("discovery")){
                        reason = ConnectFailReason.REASON_SERVICE_DISCOVERY_FAILED;
                    }
                    try {
                        // The failed socket is closed, but the interface still refers to it, so
                        // the isConnected check below is false and the loop goes on.
                        this.sppInterface.mConnectSocket.close();
                    } catch (IOException closeEx) {
                        closeEx.printStackTrace();
                    }

                }
                // The loop ends on the first connected socket; otherwise it waits one second, so
                // three failed tries spend about three seconds waiting plus the connect times.
                if (this.sppInterface.mConnectSocket != null && this.sppInterface.mConnectSocket.isConnected()){
                    break;
                }
                else {
                    try {
                        // An interrupt only cuts the wait short; the loop still goes on to the
                        // next try.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Check socket
        if (this.sppInterface.mConnectSocket != null && this.sppInterface.mConnectSocket.isConnected() == false) {

            // Retries are used up or were cancelled with a socket that never connected, so the
            // failure carries the matched reason.
            this.sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                    this.sppInterface.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED, reason));
            return;
        }

        // Open socket stream
        LOG.i(TAG, "SPP:CONNECT - ----------------------------------");
        LOG.i(TAG, "SPP:CONNECT - Open RFComm socket Stream");
        if( this.sppInterface.mConnectSocket != null && this.sppInterface.mConnectSocket.isConnected()) {

            LOG.i(TAG, "SPP:CONNECT -    Succeed to open RFComm Socket stream");
            // The connected thread starts only when openSocketStream returns true; on false
            // nothing is sent from here.
            if(this.sppInterface.openSocketStream(this.sppInterface.mConnectSocket)) {

                this.sppInterface.createConnectedThread();
            }
        }
        else {

            // Reached when the interface holds no socket at all, for example when no socket was
            // ever stored because the loop made no try.
            this.sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                    this.sppInterface.new NotifyConnectStateArgs(ConnectState.STATE_CONNECT_FAILED, reason));
        }

        // Exit thread
        LOG.i(TAG, "SPP:CONNECT - Exited connecting thread");
        LOG.i(TAG, "SPP:CONNECT - ++++++++++++++++++++++++++++++++++++++++++");
    }
}
