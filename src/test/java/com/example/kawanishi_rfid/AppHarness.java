package com.example.kawanishi_rfid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.mellerix.scannersdk.Common.CommManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.ScannerDevice;
import standin.ScannerLink;
import standin.SystemServer;

/**
 * Starts the app as it starts itself (its manifest, SystemData, MainActivity) with the Bluetooth
 * adapter on, the system-server stand-in at the app's system URL and the scanner stand-in; used by
 * StartApp and the app's tests.
 */
public class AppHarness {
    public static final String SCANNER_ADDRESS = "00:11:22:33:44:55";
    public static final String SCANNER_NAME = "SP1-STANDIN";

    public final ScannerDevice scanner = new ScannerDevice();
    public SystemServer server;
    public ActivityController<MainActivity> main;

    /** Opens the start screen; with withServer false the system server can't be reached. */
    public AppHarness start(boolean withServer) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (withServer) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.system_url);
            server = new SystemServer(SystemServer.portOf(url)).start();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return this;
    }

    /** Connects the scanner stand-in to the socket the start screen listens on, until it is held. */
    public AppHarness connectScanner() throws Exception {
        ScannerLink.connectToListeningSdk(scanner, SCANNER_ADDRESS, SCANNER_NAME, 5000);
        idleUntil(() -> BaseActivity.commScanner != null && scanner.commands().contains("VER"), 10000);
        return this;
    }

    public SystemData systemData() {
        return (SystemData) main.get().getApplication();
    }

    /** Runs the paused main looper until done holds. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the scanner go and resets what the app keeps process-wide, so the next start is new. */
    public void stop() throws Exception {
        if (BaseActivity.commScanner != null) {
            BaseActivity.commScanner.close();
        }
        BaseActivity.commScanner = null;
        ServiceParam.commScanner = null;
        CommManager.removeAcceptStatusListener(main.get());
        CommManager.endAccept();
        scanner.stop();
        if (server != null) {
            server.stop();
        }
        Field instance = LogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ListViewActivity.light_flg = false;
        MainActivity.viewMode = "IsSearch";
        MainActivity.shortPowerLevel = 4;
        MainActivity.longPowerLevel = 30;
    }
}
