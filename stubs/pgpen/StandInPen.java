/*
 * Stand-in for the PENGEN pen, the device behind com.rallavio.lib.streaming: over BLE GATT (model
 * ADP_611, through Robolectric's ShadowBluetoothDevice and ShadowBluetoothGatt) or over an RFCOMM
 * socket (ADP_612, through ShadowBluetoothSocket's streams). It speaks the pen's side of the protocol
 * that PGPenInterface describes: an RTS when the link comes up, its pen info, stream items with
 * sequence numbers and an ack request after each stroke, the items again after a NACK, and an answer
 * to each host message worked out from its own settings. Strokes written while it doesn't stream go
 * to its memory. Not rebuilt: the pattern camera (a test hands it page addresses and coordinates),
 * pairing, sleep timers, firmware update.
 */
package pgpen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import com.rallavio.lib.streaming.ble.PGGattAttributes;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class StandInPen {

    // Device messages; each answer has the id of the host message it answers.
    private static final int PEN_INFO = 0, BATTERY = 1, MEM_USED = 2, MEM_ERASED = 3, SOUND = 4, FLOW = 5,
            OP_MODE = 6, HOVER = 7, ALARM = 8, IDLE_SLEEP = 9, CONNECTION_SLEEP = 10, SLEEP_NOTI = 11, RTS = 12,
            POSITION = 13, NO_POSITION = 14;
    // Host messages that get no answer of their own id.
    private static final int CTS = 12, SEQ_ACK = 13;
    private static final int USB_ERASE_MEMORY = 0x22;
    private static final int PEN_DOWN = 5, PEN_UP = 6;
    private static final int VENDOR_ID = 0x2047, PRODUCT_ID = 0x0611, MEMORY_SIZE = 1024, FORCE = 40, BATTERY_LEVEL = 85;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    private final String name;
    private final long serial;
    private final BluetoothDevice device;
    /** The pen's one thread: everything it sends, and its handling of what it gets. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "StandInPen");
        thread.setDaemon(true);
        return thread;
    });

    private int volume = 2, soundOn = 1, hover, opMode, alarm, memoryUsed;
    private int[] idleSleep = {1, 20}, connectionSleep = {1, 5};
    private int sleepNotify;
    private boolean linkUp, cts, running, corruptNext;
    private byte seq;
    private final List<byte[]> unacked = new ArrayList<>();
    private Link link;
    private Runnable dropLink;

    private interface Link {
        void send(byte[] frame) throws IOException;
    }

    private StandInPen(String address, String name, long serial) {
        this.address = address;
        this.name = name;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** A bonded BLE pen: it shows its streaming service to the GATT connection the app opens. */
    public static StandInPen overBle(String address, String name, long serial) {
        StandInPen pen = new StandInPen(address, name, serial);
        ShadowBluetoothDevice shadow = Shadow.extract(pen.device);
        shadow.setGattConnectionInterceptor(pen::onGattConnection);
        return pen;
    }

    /** A bonded SPP pen: it listens on the RFCOMM socket the app connects. */
    public static StandInPen overSpp(String address, String name, long serial) throws IOException {
        StandInPen pen = new StandInPen(address, name, serial);
        BluetoothSocket socket = pen.device.createRfcommSocketToServiceRecord(SPP_UUID);
        ShadowBluetoothSocket air = Shadow.extract(socket);
        OutputStream toHost = air.getInputStreamFeeder();
        pen.link = frame -> {
            toHost.write(frame);
            toHost.flush();
        };
        // Ending the pen's thread is what ends the app's read of the socket, as a lost link does.
        pen.dropLink = pen.radio::shutdown;
        Thread listener = new Thread(() -> pen.listen(socket, air.getOutputStreamSink()), "StandInPen SPP");
        listener.setDaemon(true);
        listener.start();
        return pen;
    }

    /** Writes one stroke on the page at pageAddress through the points x0, y0, x1, y1, ... */
    public void write(long pageAddress, int... xy) {
        post(() -> {
            item(NO_POSITION, 0, PEN_DOWN);
            for (int i = 0; i + 1 < xy.length; i += 2) {
                item(POSITION, 0, 0, pageAddress, pageAddress >> 8, pageAddress >> 16, pageAddress >> 24,
                        pageAddress >> 32, pageAddress >> 40, pageAddress >> 48, pageAddress >> 56,
                        xy[i], xy[i] >> 8, xy[i + 1], xy[i + 1] >> 8, FORCE);
            }
            item(NO_POSITION, 0, PEN_UP);
            requestAck();
        });
    }

    /** The camera saw no position (reason 0-4). */
    public void noCoord(int reason) {
        post(() -> item(NO_POSITION, 0, reason));
    }

    /** The next frame the pen sends goes out with a wrong crc. */
    public void corruptNext() {
        post(() -> corruptNext = true);
    }

    public void powerOff() {
        post(() -> {
            linkUp = false;
            dropLink.run();
        });
    }

    private void post(Runnable task) {
        try {
            radio.execute(task);
        } catch (RejectedExecutionException e) {
            // the pen is off
        }
    }

    private void onGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                PGGattAttributes.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                PGGattAttributes.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                PGGattAttributes.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt air = Shadow.extract(gatt);
        air.addDiscoverableService(service);
        air.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = air.getGattCallback();
        air.setGattCallback(new Air(app));
        link = frame -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        };
        dropLink = () -> air.notifyDisconnection(address);
        post(() -> air.notifyConnection(address));
    }

    /**
     * Stands between the GATT shadow and the app's callback: the pen sees the app's writes, and the
     * app gets its callbacks on the pen's thread, later, as the Bluetooth stack would deliver them.
     */
    private class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Air(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkUp = false;
                }
                app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            post(() -> {
                app.onDescriptorWrite(gatt, descriptor, status);
                if (notifying) {
                    linkUp();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            post(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                receive(frame);
            });
        }
    }

    /** Reads the app's frames off the socket once the app has connected it. */
    private void listen(BluetoothSocket socket, InputStream fromHost) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        try {
            while (!socket.isConnected() && !radio.isShutdown()) {
                Thread.sleep(5);
            }
            post(this::linkUp);
            while (socket.isConnected() && !radio.isShutdown()) {
                if (fromHost.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                pending.write(buffer, 0, fromHost.read(buffer));
                byte[] bytes = pending.toByteArray();
                int start = 0;
                while (start + 3 <= bytes.length && start + (bytes[start + 2] & 0xFF) + 4 <= bytes.length) {
                    if (bytes[start] != (byte) 0xEF) {
                        start++;
                        continue;
                    }
                    byte[] frame = Arrays.copyOfRange(bytes, start, start + (bytes[start + 2] & 0xFF) + 4);
                    post(() -> receive(frame));
                    start += frame.length;
                }
                pending.reset();
                pending.write(bytes, start, bytes.length - start);
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
        // The app closed the socket: the pen goes quiet.
        radio.shutdown();
    }

    private void linkUp() {
        linkUp = true;
        cts = false;
        answer(RTS, 0, seq);
    }

    /** Handles one frame from the app: 0xEF, flags, len, data, crc. */
    private void receive(byte[] frame) {
        int len = frame[2] & 0xFF;
        if (frame[0] != (byte) 0xEF || len + 4 != frame.length || crc(frame) != frame[len + 3]) {
            return;
        }
        if (frame[3] == 0x10 && len >= 5) {
            hostMessage(frame[5], frame[6], frame[7]);
        } else if ((frame[3] & 0xFF) == USB_ERASE_MEMORY) {
            hostMessage((byte) MEM_ERASED, (byte) 0, (byte) 0);
        }
    }

    private void hostMessage(byte id, byte p1, byte p2) {
        switch (id) {
        case PEN_INFO:
            byte[] info = bytes(new long[] {PEN_INFO, serial, serial >> 8, serial >> 16, serial >> 24, serial >> 32,
                    serial >> 40, serial >> 48, serial >> 56, VENDOR_ID, VENDOR_ID >> 8, PRODUCT_ID, PRODUCT_ID >> 8, 1});
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            info = Arrays.copyOf(info, info.length + nameBytes.length);
            System.arraycopy(nameBytes, 0, info, info.length - nameBytes.length, nameBytes.length);
            send(info);
            break;
        case BATTERY:
            answer(BATTERY, BATTERY_LEVEL);
            break;
        case MEM_USED:
            answer(MEM_USED, memoryUsed * 100 / MEMORY_SIZE);
            break;
        case MEM_ERASED:
            memoryUsed = 0;
            answer(MEM_ERASED);
            break;
        case SOUND:
            if (p1 != 0) {
                volume = p1;
                soundOn = p2;
            }
            answer(SOUND, volume, soundOn);
            break;
        case CTS:
            cts = true;
            // fall through: CTS carries the flow state
        case FLOW:
            running = p1 == 1;
            answer(FLOW, running ? 1 : 0);
            break;
        case OP_MODE:
            if (p1 == 0 || p1 == 1 || p1 == 7) {
                opMode = p1;
            }
            answer(OP_MODE, opMode);
            break;
        case HOVER:
            hover = p1;
            answer(HOVER, hover);
            break;
        case ALARM:
            if ((p1 & 0x10) != 0) {
                alarm = p1 & 1;
            }
            answer(ALARM, alarm);
            break;
        case IDLE_SLEEP:
        case CONNECTION_SLEEP:
            int[] sleep = id == IDLE_SLEEP ? idleSleep : connectionSleep;
            if ((p1 & 0x10) != 0) {
                sleep[0] = p1 & 1;
                sleep[1] = p2 & 0xFF;
            }
            answer(id, sleep[0], sleep[1], sleep[1] >> 8);
            break;
        case SLEEP_NOTI:
            // 2 reads, 1 sets; 0 confirms a sleep notice, which this pen never gives
            if (p1 == 1) {
                sleepNotify = p2;
            }
            if (p1 == 0) {
                answer(SLEEP_NOTI, 2);
            } else {
                answer(SLEEP_NOTI, 0, sleepNotify);
            }
            break;
        case SEQ_ACK:
            acknowledge(p2, p1 == 1);
            break;
        default:
            break;
        }
    }

    private boolean streaming() {
        return linkUp && cts && running && opMode == 1;
    }

    /** A stream item: sent with the next sequence number, or kept in memory while not streaming. */
    private void item(long... data) {
        if (!streaming()) {
            memoryUsed = Math.min(MEMORY_SIZE, memoryUsed + data.length);
            return;
        }
        data[1] = seq++;
        byte[] bytes = bytes(data);
        unacked.add(bytes);
        send(bytes);
    }

    private void requestAck() {
        if (streaming() && !unacked.isEmpty()) {
            answer(RTS, 1, unacked.get(0)[1], unacked.get(unacked.size() - 1)[1]);
        }
    }

    /** The app has every item up to received; after a NACK the rest goes again. */
    private void acknowledge(byte received, boolean ack) {
        for (int i = 0; i < unacked.size(); i++) {
            if (unacked.get(i)[1] == received) {
                unacked.subList(0, i + 1).clear();
                break;
            }
        }
        if (!ack) {
            for (byte[] item : unacked) {
                send(item);
            }
            requestAck();
        }
    }

    private void answer(long... data) {
        send(bytes(data));
    }

    private static byte[] bytes(long[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private void send(byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) 0xFE;
        frame[1] = 0x10;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = (byte) (crc(frame) + (corruptNext ? 1 : 0));
        corruptNext = false;
        try {
            if (linkUp) {
                link.send(frame);
            }
        } catch (IOException e) {
            linkUp = false;
        }
    }

    private static byte crc(byte[] frame) {
        byte crc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            crc += frame[i];
        }
        return crc;
    }
}
