/*
 * Joins the scanner stand-in (ScannerDevice, which stands in for the handheld barcode + UHF RFID
 * scanner at the device end of the Bluetooth SPP link) to the SDK running under Robolectric:
 * either as the remote device a listening SDK accepts, or on the socket the SDK connected to a
 * bonded device as client. The device reads what the SDK writes (the socket shadow's output sink)
 * and writes what the SDK reads (its input feeder).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

public final class ScannerLink {

    private ScannerLink() {
    }

    /**
     * The SDK listens (CommManager.startAccept): waits for its accept thread's server socket,
     * connects a remote device with this address and name to it, and attaches the stand-in to the
     * socket the SDK will accept. Returns that socket.
     */
    public static BluetoothSocket connectToListeningSdk(ScannerDevice device, String address, String name,
                                                        long timeoutMs) throws Exception {
        BluetoothServerSocket server = (BluetoothServerSocket) poll(() -> {
            Object thread = field(Class.forName("com.mellerix.scannersdk.Common.CommManager"), null,
                    "bluetoothServerThread");
            return thread == null ? null : field(thread.getClass(), thread, "serverSocket");
        }, timeoutMs);
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance(address);
        shadowOf(remote).setName(name);
        BluetoothSocket socket = shadowOf(server).deviceConnected(remote);
        attach(device, socket);
        return socket;
    }

    /** Attaches the stand-in to a socket the SDK uses (for example one the SDK connected as client). */
    public static void attach(ScannerDevice device, BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        device.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }

    /**
     * The SDK connects as client (CommManager.getScanners, then claim): call before claim(); attaches
     * on a background thread as soon as the CommScanner's sdkCommon.serverSocket is set.
     */
    public static void attachWhenConnected(ScannerDevice device, Object commScanner, long timeoutMs) {
        Thread thread = new Thread(() -> {
            try {
                Object common = commScanner.getClass().getField("sdkCommon").get(commScanner);
                attach(device, (BluetoothSocket) poll(() -> common.getClass().getField("serverSocket").get(common),
                        timeoutMs));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "standin-scanner-link");
        thread.setDaemon(true);
        thread.start();
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Object poll(Callable<Object> value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Object v = value.call();
            if (v != null) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }
}
