/*
 * Sets up and ends a session between the SDK and a ScannerDevice for the tests that extend this
 * class, and gives them queue and hex helpers. accept() registers a listener, starts the SDK
 * listening, connects the device, and takes the scanner the listener queues; claim() then claims
 * it. endSession() runs after each test. It closes the scanner only if it is still open, ends
 * listening, drops the listener and joins the device's threads. Tags from the RFID delegate go
 * into a queue that next(), quiet() and eventually() wait on with fixed timeouts.
 */
package com.mellerix.scannersdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.mellerix.scannersdk.Common.CommManager;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Common.SDKCommon;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Listener.ScannerAcceptStatusListener;
import com.mellerix.scannersdk.RFID.RFIDData;
import com.mellerix.scannersdk.RFID.RFIDScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ScannerDevice;
import standin.ScannerLink;

/**
 * Shared by the SDK tests: the scanner stand-in, a session with it through the SDK's accept path,
 * and an end that leaves no session, accept thread or device thread behind for the next test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public abstract class ScannerSessionBase {
    protected static final String ADDRESS = "00:11:22:33:44:55", NAME = "SP1-STANDIN";

    protected final ScannerDevice device = new ScannerDevice();
    /** Status events of the scanner accepted last. */
    protected final List<CommConst.ScannerStatus> statuses = new CopyOnWriteArrayList<>();
    protected CommScanner scanner;
    private final BlockingQueue<CommScanner> appeared = new LinkedBlockingQueue<>();
    /**
     * Queues each scanner the accept path announces; endSession removes it again so later sessions
     * do not feed this queue.
     */
    private final ScannerAcceptStatusListener acceptListener = appeared::add;

    @Before
    public void bluetoothOn() {
        // Enables the shadowed default adapter before each test, so the accept path finds
        // Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Listens, connects the stand-in to the listening SDK and returns the scanner that appeared. */
    protected CommScanner accept() throws Exception {
        CommManager.addAcceptStatusListener(acceptListener);
        CommManager.startAccept();
        ScannerLink.connectToListeningSdk(device, ADDRESS, NAME, 5000);
        scanner = appeared.poll(5, TimeUnit.SECONDS);
        assertNotNull("no scanner appeared", scanner);
        scanner.addStatusListener((s, e) -> statuses.add(e.getStatus()));
        return scanner;
    }

    /** accept() and claim. */
    protected CommScanner claim() throws Exception {
        accept().claim();
        return scanner;
    }

    @After
    public void endSession() throws Exception {
        // A scanner never claimed, or already closed by the test, is not closed again.
        if (scanner != null && scanner.sdkCommon.getScannerState() == SDKCommon.ScannerState.OPEN) {
            scanner.close();
        }
        CommManager.endAccept();
        CommManager.removeAcceptStatusListener(acceptListener);
        device.stop();
    }

    /** The tags the scanner reports from now on. */
    protected static BlockingQueue<RFIDData> reported(RFIDScanner rfid) {
        BlockingQueue<RFIDData> tags = new LinkedBlockingQueue<>();
        rfid.setDataDelegate((s, e) -> tags.addAll(e.getRFIDData()));
        return tags;
    }

    protected static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(3, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", item);
        return item;
    }

    /** Whether nothing more arrives within a short while. */
    protected static boolean quiet(BlockingQueue<?> queue) throws InterruptedException {
        // An item that does arrive within the window is taken off the queue.
        return queue.poll(300, TimeUnit.MILLISECONDS) == null;
    }

    protected static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    protected static byte[] hex(String hex) {
        // The length is halved, so an odd final digit is dropped.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    protected static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as two unsigned digits, so -1 gives FF.
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
